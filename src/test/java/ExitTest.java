import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, the title menu's last entry, ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet()
	{
		// Twelve frames let the title give way to its menu before keys take effect.
		MainCanvas c = Harness.start();
		Harness.frames(12);
		Harness.key(c.keyFire);
		// Up from the first entry wraps round to the last one, Exit.
		Harness.key(c.keyUp);
		Harness.key(c.keyFire);
		assertNotSame(Harness.game, MIDletBridge.getCurrentMIDlet());
	}
}
