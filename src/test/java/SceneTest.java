/*
 * Plays one game through the real MIDlet: New Game into the field, walking, the village and one of
 * its NPCs, the pause menu and a save, then the title, Continue, and a walk back to the field.
 * Every test shares the static canvas set once by startGame. The name-ascending order makes each
 * step start where the previous one left the lead, camera and menus. Positions are checked in map
 * pixels (the lead's screen position minus the camera offset), written as tile times 24 plus an
 * offset.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game from New Game on, through the real MIDlet: the field, walking, the village, an NPC, the
 * menus, saving, the title and Continue. The steps run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest
{
	static MainCanvas c;

	@BeforeClass
	public static void startGame()
	{
		c = Harness.newGame();
	}

	static BaseScreen scene()
	{
		// Only the village is a VillageScreen; every other state, the field included, is read from
		// battleScene.
		return c.currentScreen == c.stateVillage ? (BaseScreen) c.villageScreen : c.battleScene;
	}

	static int mapX()
	{
		// Subtracting the camera offset turns the lead's screen position into a map position, e.g.
		// 5 * 24 + 12 = 132 is column 5, 12 pixels in.
		return scene().actors[0].pos[0] - scene().cameraOffset[0];
	}

	static int mapY()
	{
		return scene().actors[0].pos[1] - scene().cameraOffset[1];
	}

	/** Holds a direction key for some frames. */
	static void walk(int key, int frames)
	{
		c.keyPressed(key);
		Harness.frames(frames);
		// The two frames after the release let the stand pose set in before the next assertion
		// reads it.
		c.keyReleased(key);
		Harness.frames(2);
	}

	@Test
	public void a_newGameReachesTheFieldAndTheLeadWalksFourWays()
	{
		assertEquals(c.stateBattle, c.currentScreen);
		// Region and town packed as (regionId + 1) * 100 + townId: 100 is region 0, town 0, and
		// 117 later is region 0, town 17.
		assertEquals(100, (GameData.regionId + 1) * 100 + GameData.townId);
		assertEquals(scene().stateMain, scene().screenState);
		assertEquals(5 * 24 + 12, mapX());
		assertEquals(12 * 24 + 20, mapY());
		// One frame of holding a direction moves the lead 16 pixels, e.g. 12 * 24 + 20 to 12 * 24
		// + 4.
		walk(c.keyUp, 1);
		assertEquals(12 * 24 + 4, mapY());
		walk(c.keyDown, 1);
		assertEquals(12 * 24 + 20, mapY());
		walk(c.keyRight, 1);
		assertEquals(5 * 24 + 28, mapX());
		walk(c.keyLeft, 1);
		assertEquals(5 * 24 + 12, mapX());
		assertEquals(scene().actionStand, scene().actors[0].action);
	}

	@Test
	public void b_theLeadStopsAtRockAndTheCameraFollows()
	{
		// Down is blocked here, so four frames of pressing leave the lead on the same row and
		// offset.
		walk(c.keyDown, 4);
		assertEquals(12 * 24 + 20, mapY());
		int camera = scene().cameraOffset[1];
		// Ten frames up scroll the map: cameraOffset[1] grows while the lead is held at half the
		// screen height.
		walk(c.keyUp, 10);
		assertTrue(scene().cameraOffset[1] > camera);
		assertEquals(MainCanvas.screenHeight / 2, scene().actors[0].pos[1]);
	}

	@Test
	public void c_walkingUpThePathLeadsIntoTheVillage()
	{
		// Marking the prologue seen keeps the village from opening on its script, so the walk
		// lands in stateMain.
		GameData.prologueDone = 1;
		walk(c.keyUp, 40);
		Harness.frames(12);
		assertEquals(c.stateVillage, c.currentScreen);
		assertEquals(117, (GameData.regionId + 1) * 100 + GameData.townId);
		assertEquals(1, GameData.mapRank);
		assertEquals(scene().stateMain, scene().screenState);
		assertEquals(7 * 24 + 12, mapX());
		assertEquals(10 * 24 + 20, mapY());
	}

	@Test
	public void d_standingByAnNpcShowsItsName()
	{
		// Walking on up and waiting brings the lead beside NPC 1, whose name is then among the
		// drawn strings.
		walk(c.keyUp, 25);
		Harness.frames(22);
		assertEquals(1, GameData.nearbyNpc);
		assertTrue(Harness.shows("\u6742\u8d27\u5546"));
	}

	@Test
	public void e_theMainMenuShowsTheStatusAndSaves()
	{
		Harness.key(c.keyLeftSoft);
		assertTrue(c.paused);
		Harness.key(c.keyFire);
		assertTrue(Harness.shows("\u7b49\u7ea7 1"));
		Harness.key(c.keyFire);
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		Harness.key(c.keyFire);
		assertTrue(Harness.shows("\u4fdd\u5b58\u5b8c\u6210"));
		assertEquals(0, c.lastSlot);
		// The 17 in saveSlots[1] is the same 17 as the village's townId.
		assertEquals(17, c.saveSlots[1]);
		Harness.key(c.keyRightSoft);
		assertFalse(c.paused);
	}

	@Test
	public void f_hidingThePhonePausesUntilFire()
	{
		// hideNotify stops drawing; one frame shows the resume prompt, and a fire press sets
		// canDraw again.
		c.hideNotify();
		Harness.frame();
		assertTrue(Harness.shows("\u6309\u786e\u8ba4\u952e"));
		c.keyPressed(c.keyFire);
		Harness.frame();
		assertTrue(c.canDraw);
	}

	@Test
	public void g_thePauseMenuReturnsToTheTitleAndContinueReopensTheSave()
	{
		// This is the position the e_ save holds; the three-frame walk is not saved, so Continue
		// must put the lead back here.
		int x = mapX(), y = mapY();
		walk(c.keyDown, 3);
		Harness.key(c.keyRightSoft);
		assertEquals(1000, scene().pauseState);
		Harness.key(c.keyDown);
		Harness.key(c.keyFire);
		Harness.frames(4);
		assertEquals(c.stateTitleMenu, c.currentScreen);
		c.loadAllSaves();
		assertEquals(1, c.titleScreen.selectedSlot);
		Harness.key(c.keyFire);
		assertTrue(Harness.shows("\u6751\u5e841"));
		assertTrue(Harness.shows("1/00:00:"));
		Harness.key(c.keyFire);
		Harness.frames(4);
		assertEquals(c.stateVillage, c.currentScreen);
		assertEquals(x, mapX());
		assertEquals(y, mapY());
	}

	@Test
	public void h_theVillageLinksBackToTheField()
	{
		// Thirty frames down leave the village by its lower path and arrive in the field at tile
		// 5, 1.
		walk(c.keyDown, 30);
		Harness.frames(12);
		assertEquals(c.stateBattle, c.currentScreen);
		assertEquals(100, (GameData.regionId + 1) * 100 + GameData.townId);
		assertEquals(5 * 24 + 12, mapX());
		assertEquals(1 * 24 + 20, mapY());
	}
}
