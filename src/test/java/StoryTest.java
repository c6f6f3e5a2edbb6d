/*
 * Plays the village's story through real key presses on one game entered without the prologue
 * marked seen, so the first test sees it play. The tests run in name order and build on each
 * other: the prologue, a save and Continue, a villager's chat, the elder's two quests, the script
 * they unlock, the boat fares, the end sequence with credits, and a Continue onto the island. The
 * scene is read again from the canvas after travel or Continue, since v must be the VillageScreen
 * the canvas holds.
 */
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
		v = Harness.intoTheVillage(false);
		c = Harness.canvas;
	}

	/** Fire until the screen leaves the given state, at most n times. */
	static void fireThrough(int screen, int n)
	{
		// Each press gets 60 frames for text or timed steps to finish. The loop stops once the
		// state changes or after n presses, and the caller's assertion catches a screen that never
		// left.
		for (int i = 0; i < n && v.screenState == screen; i++)
		{
			Harness.key(c.keyFire);
			Harness.frames(60);
		}
	}

	/** Puts the lead on the village's quay. */
	static void toTheQuay()
	{
		// Tile 2, 9, 12 and 20 pixels in, plus the camera offset to turn map pixels into the
		// screen position.
		v.actors[0].pos[0] = (short) (v.cameraOffset[0] + 2 * 24 + 12);
		v.actors[0].pos[1] = (short) (v.cameraOffset[1] + 9 * 24 + 20);
		Harness.frames(2);
	}

	static int count(int id)
	{
		// Sums the counts of every row with the id, so a split stack counts in full.
		int n = 0;
		for (int row = 0; row < GameData.inventory[0].size(); row++)
			if (v.inventoryField(0, row) == id)
				n += v.inventoryField(1, row);
		return n;
	}

	@Test
	public void a_aFirstPlayShowsThePrologue()
	{
		// The prologue is script 2001; firing through it returns to the map and sets prologueDone.
		assertEquals(v.stateScript, v.screenState);
		assertEquals(2001, v.scriptId);
		assertTrue(Harness.shows("\u8fd9\u91cc\u662f\u6d77"));
		fireThrough(v.stateScript, 20);
		assertEquals(v.stateMain, v.screenState);
		assertEquals(1, GameData.prologueDone);
	}

	@Test
	public void b_aSavedGameDoesNotRepeatIt()
	{
		// The game is saved to slot 0 and the records are written before Continue; the reopened
		// scene stays on the map with scriptId 9999.
		v.saveGame(0);
		c.saveRecords();
		v = Harness.backToTitleAndContinue();
		assertEquals(v.stateMain, v.screenState);
		assertEquals(9999, v.scriptId);
	}

	@Test
	public void c_talkingToAVillagerPagesItsChat()
	{
		Harness.talkTo(5);
		assertEquals(v.stateTalk, v.screenState);
		assertTrue(Harness.shows("\u4eca\u5929\u5929\u6c14"));
		// Each fire turns one page of the chat, and the press after the last page returns to the
		// map.
		int pages = c.dialogPageCount;
		assertTrue(pages > 1);
		Harness.key(c.keyFire);
		assertEquals(1, c.dialogPage);
		for (int i = 1; i < pages; i++)
			Harness.key(c.keyFire);
		assertEquals(v.stateMain, v.screenState);
	}

	@Test
	public void d_aQuestIsTakenListedAndFinishedWithItsItems()
	{
		// The elder lists both quests. Fire opens the first, key 1 accepts it, and fire returns to
		// the list, which marks it in progress. Right soft and 0 show it on the info screen, and 0
		// closes that screen.
		Harness.talkTo(6);
		assertEquals(v.stateQuestList, v.screenState);
		assertTrue(Harness.shows("\u6536\u96c6\u836f\u8349"));
		assertTrue(Harness.shows("\u9001\u9762\u5305"));
		Harness.key(c.keyFire);
		assertEquals(v.stateQuestDetail, v.screenState);
		Harness.key(c.key1);
		assertEquals(v.statePopup, v.screenState);
		assertTrue(Harness.shows("\u63a5\u53d7\u4efb\u52a1"));
		Harness.key(c.keyFire);
		assertEquals(v.stateQuestList, v.screenState);
		assertTrue(Harness.shows("\u6536\u96c6\u836f\u8349 \u8fdb\u884c\u4e2d"));
		Harness.key(c.keyRightSoft);
		Harness.key(c.key0);
		assertEquals(v.stateInfo, v.screenState);
		assertTrue(Harness.shows("\u6536\u96c6\u836f\u8349 \u8fdb\u884c\u4e2d"));
		Harness.key(c.key0);
		// The new game's bag holds ten herbs: the elder takes two and pays 50.
		Harness.talkTo(6);
		Harness.key(c.keyFire);
		Harness.key(c.key1);
		assertTrue(Harness.shows("\u4efb\u52a1\u5b8c\u6210"));
		assertEquals(50, GameData.gold);
		assertEquals(8, count(3200));
		assertEquals(8001, GameData.questStates[0]);
		Harness.key(c.keyFire);
		Harness.key(c.keyRightSoft);
		assertEquals(v.stateMain, v.screenState);
	}

	@Test
	public void e_aQuestTurnedInByChatPlaysItsScriptAndEndsOnTheMap()
	{
		// Down picks the elder's second quest, which is accepted here and turned in through
		// villager 5.
		Harness.talkTo(6);
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		Harness.key(c.key1);
		Harness.key(c.keyFire);
		Harness.key(c.keyRightSoft);
		// Without the bread the villager only chats.
		Harness.talkTo(5);
		fireThrough(v.stateTalk, 10);
		assertEquals(0, GameData.questStates[1]);
		Harness.bagRow(3201, 1, -1);
		// With one bread, the chat leads to script 21, which completes quest 1: 30 gold more (50
		// to 80), the bread taken and flag 20 set.
		Harness.talkTo(5);
		for (int i = 0; i < 10 && v.scriptId != 21; i++)
			Harness.key(c.keyFire);
		assertEquals(21, v.scriptId);
		assertEquals(v.stateScript, v.menuState);
		fireThrough(v.stateTalk, 10);
		assertEquals(v.stateMain, v.screenState);
		assertEquals(8001, GameData.questStates[1]);
		assertEquals(80, GameData.gold);
		assertEquals(0, count(3201));
		assertEquals(1, GameData.flags[20]);
	}

	@Test
	public void f_theFinishedQuestStartsTheScriptOfNpc9014()
	{
		// Standing a tile below actor 8 is enough: with quest 1 finished, script 2010 starts
		// without a key and ends with scriptId 2012.
		v.actors[0].pos[0] = v.actors[8].pos[0];
		v.actors[0].pos[1] = (short) (v.actors[8].pos[1] + 24);
		Harness.frames(3);
		assertEquals(v.stateScript, v.screenState);
		assertEquals(2010, v.scriptId);
		fireThrough(v.stateScript, 10);
		assertEquals(v.stateMain, v.screenState);
		assertEquals(2012, v.scriptId);
	}

	@Test
	public void g_aFareTooDearIsRefusedAndAPaidOneArrives()
	{
		toTheQuay();
		Harness.key(c.keyFire);
		assertEquals(v.stateFareSelect, v.screenState);
		assertTrue(Harness.shows("\u5c0f\u5c9b"));
		// With 50 gold, down and fire pick the second fare, which is refused; fire returns to the
		// map with the gold kept.
		GameData.gold = 50;
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		assertEquals(v.stateFareDenied, v.screenState);
		assertTrue(Harness.shows("\u8239\u8d39\u4e0d\u8db3"));
		Harness.key(c.keyFire);
		assertEquals(v.stateMain, v.screenState);
		assertEquals(50, GameData.gold);
		// Fire twice reaches the first fare's confirm; key 1 pays 20 (50 to 30), and 30 frames of
		// travel arrive at 118.
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		assertEquals(v.stateFareConfirm, v.screenState);
		assertEquals(50, GameData.gold);
		Harness.key(c.key1);
		assertEquals(30, GameData.gold);
		assertEquals(v.stateTravel, v.screenState);
		Harness.frames(30);
		assertEquals(118, (GameData.regionId + 1) * 100 + GameData.townId);
		v = c.villageScreen;
		assertEquals(v.stateMain, v.screenState);
		// And back, arriving on the village's quay.
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		Harness.key(c.key1);
		Harness.frames(30);
		v = c.villageScreen;
		assertEquals(117, (GameData.regionId + 1) * 100 + GameData.townId);
		assertEquals(2 * 24 + 12, v.actors[0].pos[0] - v.cameraOffset[0]);
		assertEquals(10, GameData.gold);
		// Arriving saved the game to the slot in play: Continue reopens the quay, the fares paid.
		GameData.gold = 99;
		v = Harness.backToTitleAndContinue();
		assertEquals(117, (GameData.regionId + 1) * 100 + GameData.townId);
		assertEquals(2 * 24 + 12, v.actors[0].pos[0] - v.cameraOffset[0]);
		assertEquals(10, GameData.gold);
	}

	@Test
	public void h_theEndSequenceAndTheCreditsRunToTheEnd()
	{
		// On each visit, coming near NPC 9014 replays its script first; then fire talks to it.
		Harness.talkTo(8);
		// Once the replayed script ends, fire talks to actor 8, and fire again starts event 254,
		// which moves to script 256 after 40 frames; fire steps on to 274 and its closing text.
		fireThrough(v.stateScript, 10);
		Harness.key(c.keyFire);
		assertEquals(114, v.screenState);
		Harness.key(c.keyFire);
		assertEquals(v.stateEvent, v.screenState);
		assertEquals(254, v.scriptId);
		Harness.frames(40);
		assertEquals(151, v.screenState);
		assertEquals(256, v.scriptId);
		for (int i = 0; i < 12 && v.scriptId != 274; i++)
			Harness.key(c.keyFire);
		assertEquals(274, v.scriptId);
		assertTrue(Harness.shows("\u6751\u5b50\u6062\u590d\u4e86\u5e73\u9759"));
		// The last fire starts the epilogue and counts one finished play. Fire moves on to the
		// credits, and 380 frames later the scene is back on the map with the epilogue off.
		Harness.key(c.keyFire);
		Harness.frames(6);
		v = c.villageScreen;
		assertTrue(c.epilogue);
		assertEquals(1, c.playCount);
		Harness.frames(20);
		for (int i = 0; i < 30 && v.screenState != v.stateCredits; i++)
			Harness.key(c.keyFire);
		assertEquals(v.stateCredits, v.screenState);
		Harness.frames(80);
		assertTrue(Harness.shows("\u611f\u8c22\u6e38\u73a9"));
		Harness.frames(300);
		assertEquals(v.stateMain, v.screenState);
		assertFalse(c.epilogue);
	}

	@Test
	public void i_continuingOnTheIslandAfterStandingByAVillagerGoesOn()
	{
		// Sailing to the island saves it to the slot in play.
		GameData.gold = 50;
		toTheQuay();
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		Harness.key(c.key1);
		Harness.frames(30);
		// A new game, standing by the villager; then Continue, onto the island, which has no NPCs.
		Harness.key(c.keyRightSoft);
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		Harness.frames(4);
		Harness.key(c.keyUp);
		Harness.key(c.keyFire);
		Harness.frames(4);
		// With prologueSeen true, the new game walks straight into the village without the
		// prologue.
		v = Harness.upIntoTheVillage(true);
		v.actors[0].pos[0] = v.actors[5].pos[0];
		v.actors[0].pos[1] = (short) (v.actors[5].pos[1] + 24);
		Harness.frames(2);
		// nearbyNpc is still 5 from the village when Continue opens the island; the pause menu
		// opening there shows that play goes on.
		assertEquals(5, GameData.nearbyNpc);
		v = Harness.backToTitleAndContinue();
		assertEquals(118, (GameData.regionId + 1) * 100 + GameData.townId);
		Harness.key(c.keyLeftSoft);
		assertTrue(c.paused);
	}
}
