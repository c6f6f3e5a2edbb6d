import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map-scene base that VillageScreen and BattleScene extend: map, camera, actors, commands,
 * HUD, menus, items, quests and dialogs.
 */
public class BaseScreen
{
	MainCanvas canvas;
	Graphics graphics;
	int baseX, baseY;

	// Screen and menu states. They stay clear of the literal numbers VillageScreen compares
	// menuState and screenState with (110 to 163).
	public final int stateMain        = 1;
	public final int stateLoading     = 2;
	public final int stateTitle       = 3;
	public final int stateNone        = 4;
	public final int stateBattle      = 5;
	public final int stateInn         = 6;
	public final int stateEvent       = 7;
	public final int stateTravel      = 8;
	public final int stateCredits     = 9;
	public final int stateScript      = 10;
	public final int stateInfo        = 11;
	public final int statePopup       = 12;
	public final int stateQuestList   = 13;
	public final int stateMessage     = 14;
	public final int stateFareSelect  = 15;
	public final int stateFareConfirm = 16;
	public final int stateFareDenied  = 17;
	public final int stateMenu        = 18;
	public final int subStateA        = 19;
	public final int subStateB        = 20;
	public final int subStateC        = 21;
	public final int subStateD        = 22;
	public final int subStateE        = 23;
	public final int subStateG        = 24;
	int stateAfterContinue = stateMain;

	// Actor actions
	public final int actionStand    = 0;
	public final int actionWalk     = 1;
	public final int actionScripted = 2;

	/** The queued command (999 idle), run once per frame by processCommand/updateBase. */
	int state = 999;
	int subState = 999;
	int screenState = stateLoading;
	int menuState = stateMenu;
	boolean ready = false;
	int pendingKey;
	int savedCommand = 999, savedScreenState = 999, savedMenuState = 999;
	int pauseState;

	// Map and camera
	int tileSize = 24;
	int[] tileOffset = new int[2];
	int[] viewTiles = new int[2];
	int[] mapTiles = new int[2];
	int[] cameraOffset = new int[2];
	int[] scrollBounds = new int[4];
	int[] exitZone = {-1, -1};
	int layerDepth;

	// Actors
	Actor[] actors;
	int[] drawOrder;
	int drawIndex, drawX, drawY;
	int walkFrame;
	Image[] npcImages;

	// HUD, timers, messages
	int animFrame, animFrames;
	int labelTimer = 99, messageTimer = 99, cursorBlink, continueTimer, hudFlag, hintId = -1;
	int messageId;
	boolean toBeContinued, eventPending, questMarker;
	int arrowIndex = -1, pointerIndex = -1;
	/** Left and right end images of the highlight bar. */
	Image[] highlightColors;
	Image cursorImage, captionImage, panelImage;
	Image[] slotImages, effectImages, questImages;
	int[] effectCoords;

	// Items and trade
	short[] primaryItems, secondaryItems;
	Vector primarySlots, secondarySlots;
	short primaryIndex, secondaryIndex, primaryScroll, secondaryScroll;
	int listTop, listCursor, selectedSlotsRow;
	int itemCode, currentItemId, sellPrice, tradeFlag, tempCount, roll;
	short itemFileIndex, itemGrade, jewelGrade;
	int[] itemStats = new int[10];
	int[] itemLocked;
	int itemsPerFile = 100;
	int maxStack = 99;

	// Quests, scripts, fares
	int[] questIds;
	int detailPage, detailPageMax;
	int scriptId = 9999, chatIndex, chatLine;
	int fareIndex, fareCount;
	int[] fares;
	int travelTarget;
	Image[] travelImages;
	short[] travelData;

	/**
	 * Fills a rectangle with a translucent ARGB colour.
	 */
	public static void fillRect(Graphics g, int argb, int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0)
		{
			return;
		}
		int[] row = new int[width * height];
		for (int i = 0; i < row.length; i++)
		{
			row[i] = argb;
		}
		g.drawRGB(row, 0, width, x, y, width, height, true);
	}

	/**
	 * Queues command n and locks input; (999, true) goes back to idle with input ready.
	 */
	public void handleMoveKey(int n, boolean unlock)
	{
		state = n;
		ready = unlock;
	}

	public void setScreenState(int s)
	{
		screenState = s;
	}

	public void setMenuState(int s)
	{
		menuState = s;
	}

	/** One of the four parallel bag vectors (id, count, grade, socket) at a row. */
	public short inventoryEntry(int field, int row)
	{
		return ((Integer) GameData.eventQueues[field].elementAt(row)).shortValue();
	}

	public short inventoryField(int field, int row)
	{
		return inventoryEntry(field, row);
	}

	/**
	 * Loads a PNG through MainCanvas.loadAndDecodeFile (mirror / recolour), or as it is for mode -1.
	 */
	public Image loadImage(String path, int mode, int colorCount, int colorRow, int monsterId)
	{
		try
		{
			byte[] data = mode < 0 ? canvas.readResourceBytes(path) : canvas.loadAndDecodeFile(path, mode, colorCount, colorRow, monsterId);
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void stopWalking()
	{
		walkFrame = 0;
	}

	public void applyEquipment()
	{
		// gap: written by the village services issue
	}

	public boolean checkQuestDone(int npc)
	{
		// gap: written by the village story issue
		return false;
	}

	public void closeDialog()
	{
		// gap: written by the village story issue
	}

	public void closeInfo()
	{
		// gap: written by the village story issue
	}

	public void closePopup()
	{
		// gap: written by the village story issue
	}

	public void closeSubMenu()
	{
		// gap: written by the scene core issue
	}

	public void collectItems(int firstId, int lastId, int list)
	{
		// gap: written by the village services issue
	}

	public void collectQuests(int first, int npc, int mode)
	{
		// gap: written by the village story issue
	}

	public void drawChat()
	{
		// gap: written by the village story issue
	}

	public void drawChoice(String yes, String no, int yesX, int noX, int y, int selected)
	{
		// gap: written by the scene core issue
	}

	public void drawEffectsLayer(int layer)
	{
		// gap: written by the scene core issue
	}

	public void drawFareConfirm()
	{
		// gap: written by the village story issue
	}

	public void drawFareList()
	{
		// gap: written by the village story issue
	}

	public void drawHud()
	{
		// gap: written by the scene core issue
	}

	public void drawInfo()
	{
		// gap: written by the village story issue
	}

	public void drawMap()
	{
		// gap: written by the scene core issue
	}

	public void drawMapLayer()
	{
		// gap: written by the scene core issue
	}

	public void drawMenuFrame(int mode, int style)
	{
		// gap: written by the village services issue
	}

	public void drawMessageBox()
	{
		// gap: written by the village story issue
	}

	public void drawMiniMap()
	{
		// gap: written by the scene core issue
	}

	public void drawNpcMarker(int npc, int x, int y)
	{
		// gap: written by the scene core issue
	}

	public void drawOverlay()
	{
		// gap: written by the scene core issue
	}

	public void drawPauseCursor()
	{
		// gap: written by the scene core issue
	}

	public void drawPauseMenu()
	{
		// gap: written by the scene core issue
	}

	public void drawPlayer()
	{
		// gap: written by the scene core issue
	}

	public void drawPlayerStanding()
	{
		// gap: written by the scene core issue
	}

	public void drawPopup()
	{
		// gap: written by the village story issue
	}

	public void drawQuestFrame(int style)
	{
		// gap: written by the village story issue
	}

	public void drawQuestList(int style)
	{
		// gap: written by the village story issue
	}

	public void drawScreenFade()
	{
		// gap: written by the scene core issue
	}

	public void drawShadow(int x, int y)
	{
		// gap: written by the scene core issue
	}

	public void drawShadowLayer(int layer)
	{
		// gap: written by the scene core issue
	}

	public void drawSoftKeys()
	{
		// gap: written by the scene core issue
	}

	public void drawSprite(short x, int y, int frame, boolean mirror)
	{
		// gap: written by the scene core issue
	}

	public void drawStatus(boolean hp, boolean mp, boolean gold)
	{
		// gap: written by the scene core issue
	}

	public void drawTabs(int tab, Image left, Image right)
	{
		// gap: written by the village story issue
	}

	public void drawTiles()
	{
		// gap: written by the scene core issue
	}

	public void drawToast()
	{
		// gap: written by the scene core issue
	}

	public void drawTransition()
	{
		// gap: written by the scene core issue
	}

	public void drawTravel(int target)
	{
		// gap: written by the village story issue
	}

	public void endScript()
	{
		// gap: written by the village story issue
	}

	public int enhanceCost(int[] stats)
	{
		// gap: written by the village services issue
		return 0;
	}

	public void fillTranslucent(int color, int alpha, int x, int y, int width, int height)
	{
		// gap: written by the scene core issue
	}

	public void finishLoading()
	{
		// gap: written by the scene core issue
	}

	public void finishQuestDialog()
	{
		// gap: written by the village story issue
	}

	public void handleAction(int mode, int key)
	{
		// gap: written by the scene core issue
	}

	public void handleKeyPaused(int key)
	{
		// gap: written by the scene core issue
	}

	public void handleQuestChatKey(int key)
	{
		// gap: written by the village story issue
	}

	public void handleQuestListKey(int key)
	{
		// gap: written by the village story issue
	}

	public void initCamera()
	{
		// gap: written by the scene core issue
	}

	public void initQuestList(int count, int mode, int questId)
	{
		// gap: written by the village story issue
	}

	public void loadActors()
	{
		// gap: written by the scene core issue
	}

	public void loadBagImages()
	{
		// gap: written by the village services issue
	}

	public void loadEffects()
	{
		// gap: written by the scene core issue
	}

	public void loadFares()
	{
		// gap: written by the village story issue
	}

	public void loadItemIcons()
	{
		// gap: written by the village services issue
	}

	public void loadItemInfo(short itemId, short row, int mode, boolean stats, boolean name)
	{
		// gap: written by the village services issue
	}

	public void loadJewelInfo(short jewelId, int mode)
	{
		// gap: written by the village services issue
	}

	public void loadMap(int link)
	{
		// gap: written by the scene core issue
	}

	public void loadNpcData()
	{
		// gap: written by the scene core issue
	}

	public void loadQuestDetail(int questId, int mode)
	{
		// gap: written by the village story issue
	}

	public void loadSavedMap(int mode)
	{
		// gap: written by the scene core issue
	}

	public void loadSprites()
	{
		// gap: written by the scene core issue
	}

	public void loadTravelAnimation(int frames, boolean back)
	{
		// gap: written by the village story issue
	}

	public void loadUi()
	{
		// gap: written by the scene core issue
	}

	public void openMainMenu()
	{
		// gap: written by the scene core issue
	}

	public void openTrade(int line)
	{
		// gap: written by the village services issue
	}

	public void placeNpcs()
	{
		// gap: written by the scene core issue
	}

	public void prepareTrade(int npc)
	{
		// gap: written by the village services issue
	}

	public void prepareVoyage()
	{
		// gap: written by the village story issue
	}

	public void recalcStats()
	{
		// gap: written by the village services issue
	}

	public void refreshItem(short itemId, int row, boolean stats)
	{
		// gap: written by the village services issue
	}

	public void releaseBagImages()
	{
		// gap: written by the village services issue
	}

	public void releaseMap()
	{
		// gap: written by the scene core issue
	}

	public void releaseMenuImages()
	{
		// gap: written by the village services issue
	}

	public void reloadMap()
	{
		// gap: written by the scene core issue
	}

	public void repeatTap(int key)
	{
		// gap: written by the scene core issue
	}

	public void resetCursor()
	{
		// gap: written by the scene core issue
	}

	public void returnToTitle()
	{
		// gap: written by the scene core issue
	}

	public void runMessageAction()
	{
		// gap: written by the village story issue
	}

	public void saveGame(int slot)
	{
		// gap: written by the scene core issue
	}

	public void saveProgress()
	{
		// gap: written by the scene core issue
	}

	public void showQuestDetail(int npc, int mode)
	{
		// gap: written by the village story issue
	}

	public void showStatus()
	{
		// gap: written by the scene core issue
	}

	public void sortInventory(int mode)
	{
		// gap: written by the village services issue
	}

	public void startDialog()
	{
		// gap: written by the village story issue
	}

	public void startScript(int id, int chatFirst, int chatLast)
	{
		// gap: written by the village story issue
	}

	public void talkToNpc(int npc)
	{
		// gap: written by the village story issue
	}

	public void updateBase()
	{
		// gap: written by the scene core issue
	}

	public void updateItemPreview(boolean a, boolean b, boolean c)
	{
		// gap: written by the village services issue
	}

	public void updateVisibility()
	{
		// gap: written by the scene core issue
	}
}
