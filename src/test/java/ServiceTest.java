/*
 * Drives the shop, workshop and inn through real key presses on one game that starts in the
 * village with the prologue marked seen. The tests run in name order and share the bag, gold and
 * menu state. Each test backs out of its service so the next can talk to another NPC. Gold carries
 * over from test to test: 20 after the shop, 10 after the workshop, then 5 and 4 at the inn. The
 * last test saves, goes to the title and uses Continue to check the bag.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village's shop, workshop and inn, through the real MIDlet, on one game in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest
{
	static MainCanvas c;
	static VillageScreen v;

	@BeforeClass
	public static void intoTheVillage()
	{
		v = Harness.intoTheVillage(true);
		c = Harness.canvas;
	}

	static int bagRow(int id)
	{
		// Returns the first bag row holding the id, or -1 when no row does.
		for (int row = 0; row < GameData.inventory[0].size(); row++)
			if (v.inventoryField(0, row) == id)
				return row;
		return -1;
	}

	/** Moves the trade cursor to a row. */
	static void tradeRow(int row)
	{
		// The trade cursor is detailPage, and bag rows come after the shop's goods at offset 3, as
		// the callers add. Each direction gets at most 20 presses, and the assertion fails if the
		// row is never reached.
		for (int i = 0; i < 20 && v.detailPage > row; i++)
			Harness.key(c.keyUp);
		for (int i = 0; i < 20 && v.detailPage < row; i++)
			Harness.key(c.keyDown);
		assertEquals(row, v.detailPage);
	}

	@Test
	public void a_theShopTalksThenTradesBuysAndSells()
	{
		Harness.talkTo(1);
		assertEquals(v.stateGoodsShop, v.screenState);
		Harness.key(c.keyFire);
		assertEquals(114, v.menuState);
		assertTrue(Harness.shows("\u6b22\u8fce\u5149\u4e34"));
		Harness.key(c.keyFire);
		assertEquals(v.stateTrade, v.screenState);
		assertEquals(v.stateTrade, v.menuState);
		// Sell the ten waters (price 150: 3 gold each), then buy two breads at 5.
		tradeRow(3 + bagRow(3206));
		// The first key 1 only prices the water (tradeFlag 1, 3 gold each); the second sells all
		// ten for the 30 gold asserted.
		Harness.key(c.key1);
		Harness.frames(2);
		assertEquals(1, v.tradeFlag);
		assertEquals(3, v.sellPrice);
		Harness.key(c.key1);
		assertEquals(30, GameData.gold);
		assertEquals(-1, bagRow(3206));
		tradeRow(0);
		// Two breads at 5 each take the gold from 30 to 20.
		Harness.key(c.key1);
		Harness.key(c.key1);
		assertEquals(20, GameData.gold);
		assertEquals(2, v.inventoryField(1, bagRow(3201)));
	}

	@Test
	public void b_theShopRefusesShortGoldAndEquippedItems()
	{
		// Row 2 costs more than the 20 gold held: the alert shows, the gold is unchanged, and fire
		// returns to the trade list.
		tradeRow(2);
		Harness.key(c.key1);
		assertEquals(v.stateAlert, v.menuState);
		assertTrue(Harness.shows("\u91d1\u94b1\u4e0d\u8db3"));
		assertEquals(20, GameData.gold);
		Harness.key(c.keyFire);
		assertEquals(v.stateTrade, v.menuState);
		// The equipped sword is refused with the alert instead of being priced.
		tradeRow(3 + bagRow(200));
		Harness.key(c.key1);
		Harness.frames(2);
		assertEquals(v.stateAlert, v.menuState);
		assertTrue(Harness.shows("\u8fd9\u4e2a\u7269\u54c1\u4e0d\u80fd\u51fa\u552e"));
		Harness.key(c.keyFire);
		// Key 3 leaves the trade for the shop's menu, and right soft leaves the shop for the map.
		Harness.key(c.key3);
		assertEquals(v.stateGoodsShop, v.screenState);
		assertEquals(v.stateMenu, v.menuState);
		Harness.key(c.keyRightSoft);
		assertEquals(v.stateMain, v.screenState);
	}

	@Test
	public void c_theWorkshopEnhancesTheWeaponWithAMaterial()
	{
		Harness.talkTo(4);
		assertEquals(v.stateWorkshop, v.screenState);
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		assertEquals(110, v.menuState);
		// Key 1 shows the prompt in state 115, and after 25 frames the menu is back at 110 without
		// a key.
		Harness.key(c.key1);
		assertEquals(115, v.menuState);
		assertTrue(Harness.shows("\u8bf7\u653e\u5165\u8981\u5f3a\u5316\u7684\u88c5\u5907"));
		Harness.frames(25);
		assertEquals(110, v.menuState);
		// The sword into slot 0, the hat (row 2 of the materials) into slot 1.
		Harness.key(c.keyFire);
		Harness.key(c.keyDown);
		Harness.key(c.keyRight);
		Harness.key(c.keyRight);
		Harness.key(c.keyFire);
		// The cost of 10 is shown before confirming; key 1 confirms twice, and 35 frames play out
		// the enhancing. The sword reaches grade 2, the hat row is gone, and gold drops from 20 to
		// 10.
		assertEquals(10, v.pendingCost);
		Harness.key(c.key1);
		assertEquals(116, v.menuState);
		Harness.key(c.key1);
		Harness.frames(35);
		assertEquals(118, v.menuState);
		assertTrue(Harness.shows("\u5f3a\u5316\u6210\u529f"));
		assertEquals(2, v.inventoryField(2, bagRow(200)));
		assertEquals(-1, bagRow(800));
		assertEquals(10, GameData.gold);
		// A new game has no slot yet, so the enhancement's save writes nothing: record 1 stays empty.
		c.saveData = null;
		// saveData is cleared first, so a null after readRecord means nothing was read, not a
		// leftover value.
		c.readRecord(MainCanvas.SAVE_DATA_SIZE, "DF2_data0");
		assertNull(c.saveData);
		Harness.key(c.keyFire);
		assertEquals(110, v.menuState);
		Harness.key(c.key3);
		assertEquals(v.stateMenu, v.menuState);
		Harness.key(c.keyRightSoft);
	}

	@Test
	public void d_theInnRestsBindsAndRefusesShortGold()
	{
		GameData.hp[0] = 10;
		Harness.talkTo(3);
		assertEquals(v.stateInn, v.screenState);
		Harness.key(c.keyFire);
		assertEquals(126, v.menuState);
		Harness.key(c.key1);
		assertEquals(129, v.menuState);
		// Resting refills hp[0] from 10 to 300 for 5 gold, from 10 to 5.
		assertEquals(300, GameData.hp[0]);
		assertEquals(5, GameData.gold);
		Harness.key(c.keyFire);
		// Down and fire pick the next inn entry; key 1 there binds the respawn point to this
		// village, 117.
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		assertEquals(124, v.menuState);
		Harness.key(c.key1);
		assertEquals(125, v.menuState);
		assertEquals(117, GameData.respawnPoint);
		Harness.key(c.keyFire);
		Harness.key(c.keyUp);
		// With 4 gold, one short of the 5 a rest took, key 1 shows the refusal and the gold stays
		// at 4.
		GameData.gold = 4;
		Harness.key(c.keyFire);
		Harness.key(c.key1);
		assertEquals(128, v.menuState);
		assertTrue(Harness.shows("\u91d1\u94b1\u4e0d\u8db3"));
		assertEquals(4, GameData.gold);
		Harness.key(c.keyFire);
		Harness.key(c.keyRightSoft);
	}

	@Test
	public void e_theBagIsAsItWasAfterContinue()
	{
		// Saves from the pause menu before leaving, so that Continue reopens this bag.
		Harness.key(c.keyLeftSoft);
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		Harness.key(c.keyRightSoft);
		int rows = GameData.inventory[0].size();
		int breads = v.inventoryField(1, bagRow(3201));
		v = Harness.backToTitleAndContinue();
		// The row count, the bread count, the sword's grade 2 and the 4 gold all come back from
		// the save.
		assertEquals(rows, GameData.inventory[0].size());
		assertEquals(breads, v.inventoryField(1, bagRow(3201)));
		assertEquals(2, v.inventoryField(2, bagRow(200)));
		assertEquals(4, GameData.gold);
	}
}
