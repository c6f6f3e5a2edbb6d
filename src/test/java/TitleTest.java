/*
 * Drives the title screen of a running game through Harness key presses, checking fields on
 * MainCanvas and TitleScreen and the text drawn on screen. Class setup starts the game once, waits
 * twelve frames, checks that the intro is showing, then presses fire. All tests share that one
 * canvas and title screen, so before each test the menu is reset to entry 0, and tests then open
 * entries by index. Some tests write save, mission or option records and reload them to check that
 * the values persist.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the title menu's jobs, through the real MIDlet. */
public class TitleTest
{
	/**
	 * Shared by every test, so state left by one test carries into the next.
	 */
	static MainCanvas c;
	static TitleScreen t;

	@BeforeClass
	public static void startGame()
	{
		c = Harness.start();
		Harness.frames(12);
		t = c.titleScreen;
		assertEquals(c.stateTitleMenu, c.currentScreen);
		assertEquals(t.stateIntro, t.mode);
		Harness.key(c.keyFire);
	}

	/** Back to the title menu with entry 0 selected. */
	@Before
	public void backToMenu()
	{
		// A single right-soft press is expected to leave any sub-screen.
		if (t.subState != t.stateMenu)
		{
			Harness.key(c.keyRightSoft);
		}
		// Capped at six presses, the menu's entry count, so the loop ends even if the selection
		// never reaches 0.
		for (int i = 0; i < 6 && t.selectedSlot != 0; i++)
		{
			Harness.key(c.keyUp);
		}
	}

	/**
	 * Relies on backToMenu leaving entry 0 selected; for example, open(2) presses down twice and
	 * then fire.
	 */
	static void open(int entry)
	{
		for (int i = 0; i < entry; i++)
		{
			Harness.key(c.keyDown);
		}
		Harness.key(c.keyFire);
	}

	@Test
	public void fireOnTheIntroOpensTheMenuAndUpDownWrapOverSixEntries()
	{
		assertEquals(t.stateMenu, t.mode);
		assertEquals(t.stateMenu, t.subState);
		// Up from entry 0 wraps to 5, and two downs from 5 wrap through 0 to 1.
		Harness.key(c.keyUp);
		assertEquals(5, t.selectedSlot);
		Harness.key(c.keyDown);
		Harness.key(c.keyDown);
		assertEquals(1, t.selectedSlot);
	}

	@Test
	public void continueListsSavedSlotsAndIgnoresAnEmptyOne()
	{
		// A game saved in slot 0 on map 17 of area 0 at level 5 after 1:02:03.
		c.resetGameState();
		GameData.level = 5;
		c.saveGameState(c.savedPos, c.slotBuffer1, c.slotBuffer3, c.savedDirection, 0);
		c.saveSlots[0] = 0;
		c.saveSlots[1] = 17;
		c.saveSlots[2] = -1;
		c.playTimes[0] = new int[] {1, 2, 3};
		c.saveRecords();
		c.loadAllSaves();
		open(1);
		assertEquals(t.stateContinue, t.subState);
		assertTrue(Harness.shows("\u6751\u5e841"));
		assertTrue(Harness.shows("5/01:02:03"));
		assertTrue(Harness.shows("\u8bb0\u5f55\u7a7a\u95f4 2"));
		// The second slot holds no save, so firing on it stays on the continue list.
		Harness.key(c.keyDown);
		assertEquals(1, c.slotCursor);
		Harness.key(c.keyFire);
		assertEquals(c.stateTitleMenu, c.currentScreen);
		assertEquals(t.stateContinue, t.subState);
	}

	@Test
	public void helpPagesScrollAndPageAndReadingAllOfThemEarnsMedalZero()
	{
		c.missionFlags[0] = 0;
		open(2);
		assertEquals(t.stateHelp, t.subState);
		assertTrue(Harness.shows("\u57fa\u672c\u64cd\u4f5c"));
		assertTrue(Harness.shows("1/13"));
		// Twenty downs reach the bottom of each page, where scroll stops at rows minus six: a
		// 10-row page ends at 4, and a page of six rows or fewer stays at 0. Right after page 12
		// wraps to page 0.
		for (int page = 0; page < 13; page++)
		{
			for (int i = 0; i < 20; i++)
			{
				Harness.key(c.keyDown);
			}
			assertEquals(Math.max(0, c.helpPageRows[page] - 6), c.listScroll);
			assertEquals(1, c.helpPageRead[page]);
			assertTrue(Harness.shows(c.mapNames[c.helpPageRows[page] - 1]));
			Harness.key(c.keyRight);
		}
		assertEquals(0, c.helpPage);
		Harness.key(c.keyLeft);
		assertEquals(12, c.helpPage);
		Harness.key(c.keyRightSoft);
		assertEquals(1, c.missionFlags[0]);
		// Clearing the flag in memory and then reloading proves that leaving help saved the medal.
		c.missionFlags[0] = 0;
		c.loadMissions();
		assertEquals(1, c.missionFlags[0]);
	}

	@Test
	public void leavingHelpBeforeEveryPageIsReadEarnsNoMedal()
	{
		c.missionFlags[0] = 0;
		c.saveMissions();
		open(2);
		Harness.key(c.keyRight);
		Harness.key(c.keyRightSoft);
		assertEquals(0, c.missionFlags[0]);
		// Leaving help drops the per-page read record.
		assertNull(c.helpPageRead);
	}

	@Test
	public void settingsChangeSpeedAndSoundAndAreKeptOnLeaving()
	{
		c.speedLevel = 2;
		c.musicVolume = 1;
		open(3);
		assertEquals(t.stateSettings, t.subState);
		Harness.key(c.keyFire);
		// Two fire presses take speed from 2 to 0.
		Harness.key(c.keyFire);
		assertEquals(0, c.speedLevel);
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		assertEquals(0, c.musicVolume);
		assertTrue(c.soundChanged);
		Harness.key(c.keyRightSoft);
		assertFalse(c.soundChanged);
		// Overwriting both values before reloading shows that leaving the settings wrote them out.
		c.speedLevel = 3;
		c.musicVolume = 1;
		c.loadOptions();
		assertEquals(0, c.speedLevel);
		assertEquals(0, c.musicVolume);
	}

	@Test
	public void aboutShowsFourPagesOfFiveLines()
	{
		open(4);
		assertEquals(t.stateAbout, t.subState);
		assertTrue(Harness.shows("1/4"));
		assertTrue(Harness.shows("\u5173\u4e8e\u672c\u6e38\u620f"));
		// Left from page 1 wraps to the last page.
		Harness.key(c.keyLeft);
		assertTrue(Harness.shows("4/4"));
		assertTrue(Harness.shows("\u611f\u8c22\u6e38\u73a9"));
	}
}
