import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the title menu's jobs, through the real MIDlet. */
public class TitleTest
{
	static MainCanvas c;

	@BeforeClass
	public static void startGame()
	{
		c = Harness.start();
		Harness.frames(12);
	}

	@Test
	public void startsAtTheIntroAndFireOpensTheMenu()
	{
		assertEquals(c.stateSave, c.currentScreen);
		assertEquals(c.battleScreen.stateIntro, c.battleScreen.mode);
		Harness.key(c.keyFire);
		assertEquals(c.battleScreen.stateLoad, c.battleScreen.mode);
		assertEquals(c.battleScreen.stateLoad, c.battleScreen.subState);
	}
}
