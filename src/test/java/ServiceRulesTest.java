/*
 * Checks the village's selling, enhancing, gem, socket, crafting and buying rules by setting
 * VillageScreen fields directly and running numbered commands on one live village scene. The class
 * setup enters the village once with the prologue marked seen. Before each test, the bag's four
 * row vectors, the sixteen equipment entries and the quest list are cleared, so each test builds
 * only the rows it needs. A row added with Harness.bagRow holds id, count, grade and socket at the
 * same index in the four vectors.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the village services rest on, on a live village scene. */
public class ServiceRulesTest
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
	public void emptyBag()
	{
		// The four vectors are parallel columns of one table, so all four are cleared together to
		// keep rows aligned.
		for (int k = 0; k < 4; k++)
			GameData.inventory[k].removeAllElements();
		for (int k = 0; k < 16; k++)
			GameData.equipment[k] = -1;
		GameData.quests.removeAllElements();
	}

	/** Command 25 on bag row 0 of a one-row list. */
	static void price(int id, int stat7, int stat9, int locked)
	{
		// The item sits on bag row 0 as the only primary item; tradeFlag and sellPrice are reset
		// so the results come from command 25 alone.
		Harness.bagRow(id, 1, -1);
		v.primaryItems = new short[] {(short) id};
		v.primaryIndex = 0;
		v.itemLocked = new int[] {locked};
		v.itemStats = new int[10];
		v.itemStats[7] = stat7;
		v.itemStats[9] = stat9;
		v.tradeFlag = 0;
		v.sellPrice = 0;
		run(25);
	}

	@Test
	public void sellingPaysTwoPercentOfTheRightStatAndAtLeastOne()
	{
		// Two percent of 2500 gives 50; 3432 is priced from stat 7, while 200 is priced from stat
		// 9, where 40 gives 0.8 and is raised to the floor of 1.
		price(3432, 2500, 0, 0);
		assertEquals(1, v.tradeFlag);
		assertEquals(50, v.sellPrice);
		// Within a test, emptyBag is called by hand between cases, since @Before runs only once
		// per test.
		emptyBag();
		price(200, 0, 40, 0);
		assertEquals(1, v.sellPrice);
	}

	@Test
	public void lockedAndQuestItemsAreNotOffered()
	{
		price(200, 0, 500, 1);
		assertEquals(0, v.tradeFlag);
		emptyBag();
		// Taken quest 0 wants 3201: while its state is 0 the item is held back, and once the state
		// is 8001 it is offered again.
		GameData.quests.addElement(new Integer(0));
		GameData.questStates[0] = 0;
		GameData.questItems[0][1] = 3201;
		price(3201, 0, 500, 0);
		assertEquals(0, v.tradeFlag);
		GameData.questStates[0] = 8001;
		price(3201, 0, 500, 0);
		assertEquals(1, v.tradeFlag);
	}

	@Test
	public void enhanceChancesFollowTheTierUnlessAStoneSetsThem()
	{
		v.selectedSlots = new short[] {0, 0};
		v.secondaryItems = new short[] {400};
		v.successRateTier = 1;
		// Twenty rolls at tier 1 all succeed and twenty at tier 9 all fail; with 3434 as the
		// material, the roll succeeds even at tier 9.
		for (int i = 0; i < 20; i++)
		{
			v.rollSuccess(0);
			assertTrue(v.enhanceSuccess);
		}
		v.successRateTier = 9;
		for (int i = 0; i < 20; i++)
		{
			v.rollSuccess(0);
			assertFalse(v.enhanceSuccess);
		}
		v.secondaryItems = new short[] {3434};
		v.rollSuccess(0);
		assertTrue(v.enhanceSuccess);
	}

	/** Bag rows 0 and 1 as the workshop's two lists, each chosen into its slot. */
	static void slots(int first, int second)
	{
		// Slot 0 draws from bag row 0 and slot 1 from bag row 1 through the two slot vectors;
		// menuLabels gets two fresh entries.
		v.primaryItems = new short[] {(short) first};
		v.secondaryItems = new short[] {(short) second};
		v.primarySlots = new Vector();
		v.primarySlots.addElement(new Integer(0));
		v.secondarySlots = new Vector();
		v.secondarySlots.addElement(new Integer(1));
		v.selectedSlots = new short[] {0, 0};
		v.menuLabels = new String[2];
	}

	static void run(int command)
	{
		// The command number goes to handleMoveKey first, then processCommand is called; every
		// command test here uses this order.
		v.handleMoveKey(command, false);
		v.processCommand();
	}

	/** Command 57 on a sword of some grade with the given material and tier. */
	static void enhance(int grade, int material, int tier)
	{
		// Row 0 is the sword at the given grade, and row 1 is one unit of the material.
		Harness.bagRow(200, -1, grade);
		Harness.bagRow(material, 1, -1);
		slots(200, material);
		v.successRateTier = tier;
		run(57);
	}

	@Test
	public void gradesStayBetweenOneAndNine()
	{
		// Grade 9 with 3434 succeeds but stays at 9; grade 1 with 400 at tier 9 fails and stays at
		// 1; grade 4 with 3434 rises to 5.
		enhance(9, 3434, 9);
		assertTrue(v.enhanceSuccess);
		assertEquals(9, v.inventoryField(2, 0));
		emptyBag();
		enhance(1, 400, 9);
		assertFalse(v.enhanceSuccess);
		assertEquals(1, v.inventoryField(2, 0));
		emptyBag();
		enhance(4, 3434, 9);
		assertEquals(5, v.inventoryField(2, 0));
	}

	/** Command 59 on a gem stack of some count, with a second gem, both at one level. */
	static void enhanceGems(int gem, int count, int second, int level)
	{
		Harness.bagRow(gem, count, 1);
		Harness.bagRow(second, 1, 1);
		slots(gem, second);
		v.enhanceLevels = new int[] {level, level};
		run(59);
	}

	@Test
	public void gemEnhancingUsesUpOneOfEachSourceGemWhetherItWorksOrNot()
	{
		// Two 3436 at level 1 with a 3437: one 3436 is used, leaving a count of 1 on row 0, and a
		// new row of 3436 at grade 2 is added. 3435 with 3432 at level 10 fails, yet both single
		// gems are used and the bag empties.
		enhanceGems(3436, 2, 3437, 1);
		assertTrue(v.enhanceSuccess);
		assertEquals(2, GameData.inventory[0].size());
		assertEquals(1, v.inventoryField(1, 0));
		assertEquals(3436, v.inventoryField(0, 1));
		assertEquals(2, v.inventoryField(2, 1));
		emptyBag();
		enhanceGems(3435, 1, 3432, 10);
		assertFalse(v.enhanceSuccess);
		assertEquals(0, GameData.inventory[0].size());
	}

	@Test
	public void socketingSetsTheGemIntoTheItemInSlotZeroAndUsesItUp()
	{
		// Rows are the sword, gem 3435 and item 400. primaryIndex points at 400, but the gem goes
		// to row 0, the item in slot 0, whose field 1 changes from -1 to the gem id. The gem row
		// is removed, so 400 moves up to row 1.
		Harness.bagRow(200, -1, 1);
		Harness.bagRow(3435, 1, 1);
		Harness.bagRow(400, -1, 1);
		slots(200, 3435);
		v.primaryItems = new short[] {200, 400};
		v.primarySlots.addElement(new Integer(2));
		v.primaryIndex = 1;
		v.successRateTier = 1;
		run(63);
		assertEquals(3435, v.inventoryField(1, 0));
		assertEquals(2, GameData.inventory[0].size());
		assertEquals(-1, v.inventoryField(1, 1));
	}

	@Test
	public void craftingTakesTheRecipesMaterialsFromTheBag()
	{
		int screen = v.screenState;
		// Command 69 runs with the screen switched to stateWorkshop, which is restored afterwards.
		// 3432 is split over rows of 1 and 2: taking 2 leaves one row of 1, the 3433 row goes, and
		// the crafted 3435 is appended.
		v.screenState = v.stateWorkshop;
		Harness.bagRow(3432, 1, 1);
		Harness.bagRow(3432, 2, 1);
		Harness.bagRow(3433, 1, 1);
		v.primaryItems = new short[] {3435};
		v.primaryIndex = 0;
		v.materialRequirements = new short[] {2, 3432, 2, 3433, 1, 0, 0};
		run(69);
		v.screenState = screen;
		assertEquals(2, GameData.inventory[0].size());
		assertEquals(3432, v.inventoryField(0, 0));
		assertEquals(1, v.inventoryField(1, 0));
		assertEquals(3435, v.inventoryField(0, 1));
	}

	@Test
	public void removingASocketedRowClearsItsPairAndShiftsLaterRows()
	{
		// Equipment entries 1, 2 and 4 hold item ids, and entries 9, 10 and 12, eight apart, hold
		// their bag rows. Removing row 1 (id 400) clears entries 2 and 10, leaves row 0's pair 9
		// alone, and moves the later pair 12 from row 2 to row 1.
		Harness.bagRow(200, -1, 1);
		Harness.bagRow(400, -1, 1);
		Harness.bagRow(800, -1, 1);
		GameData.equipment[1] = 200;
		GameData.equipment[9] = 0;
		GameData.equipment[2] = 400;
		GameData.equipment[10] = 1;
		GameData.equipment[4] = 800;
		GameData.equipment[12] = 2;
		v.removeSocketedJewel(1, 400);
		assertEquals(-1, GameData.equipment[2]);
		assertEquals(-1, GameData.equipment[10]);
		assertEquals(0, GameData.equipment[9]);
		assertEquals(1, GameData.equipment[12]);
	}

	@Test
	public void buyingStacksToMaxStackAndStopsAtAFullBag()
	{
		// A row of 99 breads takes no more: the first buy opens a new row with 1, and the second
		// adds to it. The bag is then filled to bagPages * 7 rows (21). Buying the next good finds
		// no row to use, so the alert shows and the count stays 21.
		Harness.bagRow(3201, 99, -1);
		Harness.talkTo(1);
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		GameData.gold = 100;
		Harness.key(c.key1);
		assertEquals(2, GameData.inventory[0].size());
		assertEquals(1, v.inventoryField(1, 1));
		for (int i = 2; i < GameData.bagPages * 7; i++)
			Harness.bagRow(200, -1, 1);
		Harness.key(c.key1);
		assertEquals(2, v.inventoryField(1, 1));
		Harness.key(c.keyDown);
		Harness.key(c.key1);
		assertEquals(v.stateAlert, v.menuState);
		assertTrue(Harness.shows("\u80cc\u5305\u5df2\u6ee1"));
		assertEquals(21, GameData.inventory[0].size());
	}
}
