import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village's story jobs, through the real MIDlet, on one game in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
	static MainCanvas c;
	static VillageScreen v;

	@BeforeClass
	public static void startGame()
	{
		c = Harness.start();
		Harness.frames(12);
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		Harness.frames(4);
		c.keyPressed(c.keyUp);
		Harness.frames(40);
		c.keyReleased(c.keyUp);
		Harness.frames(12);
		v = c.villageScreen;
	}

	/** Fire until the dialog or script leaves the given screen, at most n times. */
	static void fireThrough(int screen, int n)
	{
		for (int i = 0; i < n && v.screenState == screen; i++)
		{
			Harness.key(c.keyFire);
			Harness.frames(60);
		}
	}

	@Test
	public void a_aFirstPlayShowsThePrologueOnce()
	{
		assertEquals(v.stateScript, v.screenState);
		assertEquals(2001, v.scriptId);
		assertTrue(Harness.shows("\u8fd9\u91cc\u662f\u6d77"));
		fireThrough(v.stateScript, 20);
		System.out.println("SCRIPT " + v.scriptId + " " + v.screenState + " " + GameData.lastCol);
		assertEquals(v.stateMain, v.screenState);
		assertEquals(1, GameData.lastCol);
	}
}
