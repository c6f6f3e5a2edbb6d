/*
 * Checks movement blocking and the save round trip on a canvas that Harness.newGame starts as a
 * new game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the scene core rests on: what blocks the lead, and what a save keeps. */
public class CoreRulesTest
{
	static MainCanvas c;

	@BeforeClass
	public static void startGame()
	{
		c = Harness.newGame();
	}

	@Test
	public void rockWaterTreesAndTheMapEdgeBlockTheWay()
	{
		BattleScene b = c.battleScene;
		// Points are written as cell*24+12, the middle of a 24-pixel cell; only the first is open,
		// and y -4 lies above the map.
		assertTrue(b.passable(5 * 24 + 12, 11 * 24 + 12));
		assertFalse(b.passable(0 * 24 + 12, 5 * 24 + 12));
		assertFalse(b.passable(9 * 24 + 12, 2 * 24 + 12));
		assertFalse(b.passable(2 * 24 + 12, 3 * 24 + 12));
		assertFalse(b.passable(5 * 24 + 12, -4));
		assertFalse(b.passable(12 * 24 + 4, 5 * 24 + 12));
	}

	@Test
	public void aSaveKeepsEveryField()
	{
		// Resetting first gives known values to every field that the test leaves alone.
		c.resetGameState();
		GameData.townId = 17;
		GameData.regionId = 2;
		GameData.respawnPoint = 317;
		GameData.prologueDone = 1;
		GameData.colCount = 4;
		GameData.stats[3] = 9;
		GameData.hp[0] = 120;
		GameData.mp[1] = 80;
		GameData.gold = 4321;
		GameData.level = 7;
		GameData.rangeBounds[1] = 55;
		GameData.rangeSteps[0] = 6;
		GameData.equipment[3] = 400;
		GameData.equipment[11] = 2;
		GameData.bagPages = 4;
		GameData.maxDistance = 12;
		GameData.flags[20] = 1;
		GameData.shortTableA[15] = 8;
		GameData.questStates[7] = 8001;
		GameData.shortTableC[0] = 5;
		GameData.questItems[7][8] = 3206;
		// Each of the four inventory lists gets its own number (1, 11, 21 and 31), so swapped
		// lists would fail.
		for (int k = 0; k < 4; k++)
			GameData.inventory[k].addElement(new Integer(10 * k + 1));
		GameData.quests.addElement(new Integer(3));
		GameData.emptyMarker = 2;
		GameData.noneIndex = 6;
		GameData.pauseFlag = 1;
		c.savedPos[0] = 100;
		c.savedPos[1] = 200;
		c.savedDirection = 3;
		// Saves into slot 1 with the lead's position and facing. The second reset then clears the
		// static GameData fields, so the asserts can pass only through loadGameState.
		c.saveGameState(c.savedPos, c.slotBuffer1, c.slotBuffer3, c.savedDirection, 1);
		c.resetGameState();
		c.loadGameState(1);
		// Every value set above must come back, including the nested questItems entry and the
		// canvas's saved position and direction.
		assertEquals(17, GameData.townId);
		assertEquals(2, GameData.regionId);
		assertEquals(317, GameData.respawnPoint);
		assertEquals(1, GameData.prologueDone);
		assertEquals(4, GameData.colCount);
		assertEquals(9, GameData.stats[3]);
		assertEquals(120, GameData.hp[0]);
		assertEquals(80, GameData.mp[1]);
		assertEquals(4321, GameData.gold);
		assertEquals(7, GameData.level);
		assertEquals(55, GameData.rangeBounds[1]);
		assertEquals(6, GameData.rangeSteps[0]);
		assertEquals(400, GameData.equipment[3]);
		assertEquals(2, GameData.equipment[11]);
		assertEquals(4, GameData.bagPages);
		assertEquals(12, GameData.maxDistance);
		assertEquals(1, GameData.flags[20]);
		assertEquals(8, GameData.shortTableA[15]);
		assertEquals(8001, GameData.questStates[7]);
		assertEquals(5, GameData.shortTableC[0]);
		assertEquals(3206, GameData.questItems[7][8]);
		for (int k = 0; k < 4; k++)
			assertEquals(new Integer(10 * k + 1), GameData.inventory[k].elementAt(0));
		assertEquals(new Integer(3), GameData.quests.elementAt(0));
		assertEquals(2, GameData.emptyMarker);
		assertEquals(6, GameData.noneIndex);
		assertEquals(1, GameData.pauseFlag);
		assertEquals(100, c.savedPos[0]);
		assertEquals(200, c.savedPos[1]);
		assertEquals(3, c.savedDirection);
	}
}
