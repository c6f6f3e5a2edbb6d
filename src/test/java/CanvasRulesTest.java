import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the title jobs rest on: play time, text wrapping, map ranks. */
public class CanvasRulesTest
{
	static MainCanvas c;

	@BeforeClass
	public static void startGame()
	{
		c = Harness.start();
	}

	@Test
	public void playTimeAddsTheSessionToTheSlotWithCarries()
	{
		c.playTimes = new int[][] {{0, 59, 50}, {2, 0, 0}};
		c.timeReset = false;
		c.selectedSave = 0;
		c.startTime = 0;
		c.currentTime = 15000;
		c.updatePlayTime(0);
		assertArrayEquals(new int[] {1, 0, 5}, c.playTimes[0]);
		// A new game's first save starts from 0:00:00 instead of the selected slot's time.
		c.timeReset = true;
		c.currentTime = 3725000;
		c.updatePlayTime(1);
		assertArrayEquals(new int[] {1, 2, 5}, c.playTimes[1]);
	}

	@Test
	public void wrapTextBreaksAtMarkersAndWidth()
	{
		String[] lines = c.wrapText("ab|cd", 0);
		assertArrayEquals(new String[] {"ab", "cd"}, lines);
		String long20 = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341";
		lines = c.wrapText(long20, 130);
		assertTrue(lines.length >= 2);
		assertTrue(lines[0].length() < 20);
	}

	@Test
	public void splitTextLinesPagesTwoLinesAPage()
	{
		String[] lines = c.splitTextLines(0, "a|b|c|d|e");
		assertEquals(5, lines.length);
		assertEquals("e", lines[4]);
		assertEquals(3, c.dialogPageCount);
		assertEquals(0, c.dialogPage);
	}

	@Test
	public void stageRankSplitsTheMapCode()
	{
		assertEquals(0, c.getStageRank(100));
		assertEquals(1, c.getStageRank(117));
		assertEquals(2, c.getStageRank(120));
		assertEquals(1, c.getStageRank(1015));
		assertEquals(2, c.getStageRank(1004));
	}
}
