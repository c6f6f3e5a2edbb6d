/*
 * Checks quest turn-in and fare rules on one village scene with the prologue marked seen. The
 * quest list, the bag and the gold are cleared before each test. askTheElder takes the elder's
 * first quest and then asks to turn it in, so each quest test only sets up the bag first.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the story jobs rest on, on a live village scene. */
public class StoryRulesTest
{
	static MainCanvas c;
	static VillageScreen v;

	@BeforeClass
	public static void intoTheVillage()
	{
		v = Harness.intoTheVillage(true);
		c = Harness.canvas;
	}

	@Before
	public void freshQuests()
	{
		GameData.quests.removeAllElements();
		for (int k = 0; k < 4; k++)
			GameData.inventory[k].removeAllElements();
		GameData.gold = 0;
	}

	/** Takes the elder's first quest, then asks to turn it in. */
	static void askTheElder()
	{
		Harness.talkTo(6);
		Harness.key(c.keyFire);
		Harness.key(c.key1);
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		Harness.key(c.key1);
	}

	@Test
	public void itemsOfTwoRowsCountAndAreTakenFromBoth()
	{
		// Two rows of one 3200 each, with a socketed row between them: both are taken for the two
		// the quest wants, and 50 gold is paid. Only the middle row remains, and its equipment
		// entry 10 moves from row 1 to row 0.
		Harness.bagRow(3200, 1, -1);
		Harness.bagRow(400, -1, -1);
		Harness.bagRow(3200, 1, -1);
		GameData.equipment[10] = 1;
		askTheElder();
		assertEquals(8001, GameData.questStates[0]);
		assertEquals(50, GameData.gold);
		assertEquals(1, GameData.inventory[0].size());
		assertEquals(0, GameData.equipment[10]);
		Harness.key(c.keyFire);
		Harness.key(c.keyRightSoft);
	}

	@Test
	public void turningInTooFewItemsShowsAMessageAndGoesBackToTheDetail()
	{
		// A single 3200 is one short: the message shows, quest state stays 0, and the bag keeps
		// its row.
		Harness.bagRow(3200, 1, -1);
		askTheElder();
		assertEquals(v.stateMessage, v.screenState);
		assertTrue(Harness.shows("\u7269\u54c1\u8fd8\u4e0d\u591f"));
		assertEquals(0, GameData.questStates[0]);
		Harness.key(c.keyFire);
		assertEquals(v.stateQuestDetail, v.screenState);
		assertEquals(1, GameData.inventory[0].size());
		Harness.key(c.key3);
		Harness.key(c.keyRightSoft);
	}

	@Test
	public void theFareListWrapsAndGoldGoesOnlyOnConfirm()
	{
		GameData.gold = 100;
		// Puts the lead on the quay tile 2, 9; up from the first fare wraps the index to 1, and
		// down goes back to 0.
		v.actors[0].pos[0] = (short) (v.cameraOffset[0] + 2 * 24 + 12);
		v.actors[0].pos[1] = (short) (v.cameraOffset[1] + 9 * 24 + 20);
		Harness.frames(2);
		Harness.key(c.keyFire);
		assertEquals(v.stateFareSelect, v.screenState);
		Harness.key(c.keyUp);
		assertEquals(1, v.fareIndex);
		Harness.key(c.keyDown);
		assertEquals(0, v.fareIndex);
		// Fire only reaches the confirm; key 3 backs out, so no gold is taken and no voyage
		// starts.
		Harness.key(c.keyFire);
		assertEquals(100, GameData.gold);
		Harness.key(c.key3);
		assertEquals(v.stateMain, v.screenState);
		assertEquals(100, GameData.gold);
		assertFalse(GameData.onVoyage);
	}
}
