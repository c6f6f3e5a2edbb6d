/*
 * Checks title-side helpers of a started canvas: play-time accumulation, text wrapping and paging,
 * map-code ranks, PNG mirroring and stopping music. Harness.start builds the single canvas that
 * all tests share, so each test first sets the fields it reads.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.zip.Inflater;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the title jobs rest on: play time, text wrapping, map ranks, images and music. */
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
		// Slot 0 holds 0:59:50, and a session of 15000 ms adds 15 s, carrying into 1:00:05.
		c.currentTime = 15000;
		c.updatePlayTime(0);
		assertArrayEquals(new int[] {1, 0, 5}, c.playTimes[0]);
		// A new game's first save starts from 0:00:00 instead of the selected slot's time.
		c.timeReset = true;
		// 3725000 ms is 3725 s, which counted from 0:00:00 gives 1:02:05.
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
		// Five marker-separated lines at two a page give three pages, starting on page 0.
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

	@Test
	public void aMirroredImageWithHighPixelBytesStillInflates() throws Exception
	{
		// /img/mon/4_0.png: 20 x 20, its IDAT length field at 48 and its first scanline at 63.
		byte[] png = c.readResourceBytes("/img/mon/4_0.png");
		// Each 21-byte row is a filter byte plus 20 pixel bytes, and the pixel bytes get 129 to
		// 148, which are negative as Java bytes.
		for (int row = 0; row < 20; row++)
			for (int x = 1; x <= 20; x++)
				png[63 + row * 21 + x] = (byte) (128 + x);
		c.initCrcTable();
		byte[] mirrored = c.mirrorPng(png, 0, true);
		c.clearCrcTable();
		// After mirroring, the first pixel of the row holds what was its last, 148.
		assertEquals((byte) 148, mirrored[64]);
		Inflater inflater = new Inflater();
		// The deflate data starts at 56, right after the length field and chunk type, and it must
		// still inflate through to its end.
		inflater.setInput(mirrored, 56, 431);
		inflater.inflate(new byte[1024]);
		assertTrue(inflater.finished());
	}

	@Test
	public void stoppingTheMusicClosesTheOldPlayer()
	{
		final Vector calls = new Vector();
		MidiBackgroundPlayer music = new MidiBackgroundPlayer();
		// The proxy records the name of each method called on the player, so the test can see
		// whether stop closed it.
		music.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.addElement(method.getName());
				return null;
			}
		});
		music.stop();
		assertTrue(calls.contains("close"));
	}
}
