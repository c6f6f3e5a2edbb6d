import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map-scene base that VillageScreen and BattleScene extend: map, camera, actors, commands,
 * HUD, menus, items, quests and dialogs.
 *
 * A map is /data/map/a(area)/m(map).txt, rows of {..}: a header {cols, rows, entries, links,
 * exitX, exitY}, then one {x, y, direction} per entry point, one {x, y, w, h, area, map, entry}
 * per link (all in 24-pixel map tiles), then three layers of rows x cols tiles: ground, objects
 * and overlay. Its NPCs are in m(map)_npc.txt: a header {count}, then one {id, npcType, x, y,
 * direction, chatId, questLink, questCount, name line, marker height} per NPC.
 */
public class BaseScreen
{
	MainCanvas canvas;
	Graphics graphics;
	/**
	 * Menu frames and lists are drawn relative to this corner.
	 */
	int baseX, baseY;

	// Screen and menu states. They stay clear of the literal numbers VillageScreen compares
	// menuState and screenState with (110 to 163).
	public final int stateMain        = 1;
	public final int stateLoading     = 2;
	public final int stateWeaponShop       = 3;
	public final int stateGoodsShop        = 4;
	public final int stateWorkshop      = 5;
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
	public final int stateTrade       = 19;
	public final int stateQuestDetail = 20;
	public final int subStateC        = 21;
	public final int subStateD        = 22;
	public final int stateTalk        = 23;
	public final int stateAlert       = 24;
	int stateAfterContinue = stateMain;

	// Actor actions
	public final int actionStand    = 0;
	public final int actionWalk     = 1;
	public final int actionScripted = 2;

	/** Directions: 0 up, 1 down, 2 left, 3 right. */
	static final int[] STEP_X = {0, 0, -1, 1};
	static final int[] STEP_Y = {-1, 1, 0, 0};
	/** Map tiles are 24 pixels; the lead walks tileSize pixels a frame. */
	static final int TILE = 24;

	/** The queued command (999 idle), run once per frame. */
	int state = 999;
	/** The map-change fade: 999 idle, else the frames run so far. */
	int subState = 999;
	int screenState = stateLoading;
	int menuState = stateMenu;
	boolean ready = false;
	int pendingKey;
	/**
	 * 999 in a saved slot means nothing is saved there.
	 */
	int savedCommand = 999, savedScreenState = 999, savedMenuState = 999;
	/** What the paused menu shows: 0 main menu, 1 status, 2 save slots, 1000 pause menu. */
	int pauseState;

	// Map and camera
	int tileSize = 8;
	int[] tileOffset = new int[2];
	/** Visible rows and columns. */
	int[] viewTiles = new int[2];
	/** Map rows and columns. */
	int[] mapTiles = new int[2];
	/** Where the map's top-left corner is on screen (0 or below). */
	int[] cameraOffset = new int[2];
	/** {0, lowest x offset, 0, lowest y offset}. */
	int[] scrollBounds = new int[4];
	int[] exitZone = {-1, -1};
	/** Overlay tile under the lead: 1 to 4 is low cover drawn over its feet, more covers it. */
	int layerDepth;
	short[][] ground, objects, overlay, entries, links;
	Image[] groundImages, objectImages, overlayImages;
	String mapName;
	int linkTaken = -1;
	int fadeIn;

	// Actors
	Actor[] actors;
	int[] drawOrder;
	int drawIndex, drawX, drawY;
	int walkFrame;
	Image[] npcImages, heroImages;
	Image markImage;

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
	String toast;
	int toastTimer;
	String[] messageText;
	int messageLine = -1;

	// Items and trade
	short[] primaryItems, secondaryItems;
	Vector primarySlots, secondarySlots;
	short primaryIndex, secondaryIndex, primaryScroll, secondaryScroll;
	int listTop, listCursor, selectedSlotsRow;
	int itemCode, currentItemId, sellPrice, tempCount, roll;
	/** 1: a sale priced by command 25 waits for key 1; 2 and 3: command 25 is pricing a row. */
	int tradeFlag;
	short itemFileIndex, itemGrade, jewelGrade;
	int[] itemStats = new int[10];
	int[] itemLocked;
	int itemsPerFile = 100;
	int maxStack = 99;
	/** Sign of the loaded stats: -1 to take them off the lead (mode 101), 1 to put them on. */
	int statSign = 1;
	/** The service that follows a service NPC's talk, 0 none. */
	int afterTalk;
	int tradeReturn;
	String[] tradeNames;
	Image bagImage;
	Image[] itemIcons;

	// Quests, scripts, fares
	int[] questIds;
	String[] questNames, questLines, fareNames;
	int questShown;
	String popupText;
	short[][] fareRows;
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
		// Image.createRGBImage rejects a zero or negative size, so empty rectangles return early.
		if (width <= 0 || height <= 0)
		{
			return;
		}
		// One int per pixel is allocated on every call, so a full-screen fill costs screenWidth *
		// screenHeight ints.
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] = argb;
		}
		// processAlpha is true, so the top byte of argb is the pixel alpha.
		g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void fillTranslucent(int color, int alpha, int x, int y, int width, int height)
	{
		// color must fit in 24 bits, or its high bits mix into the alpha; white (16777215) at
		// alpha 60 gives 0x3CFFFFFF.
		fillRect(graphics, (alpha << 24) | color, x, y, width, height);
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
	public short inventoryField(int field, int row)
	{
		// The vectors must hold Integer objects, or this cast throws.
		return ((Integer) GameData.inventory[field].elementAt(row)).shortValue();
	}

	/**
	 * Loads a PNG through MainCanvas.loadAndDecodeFile (mirror / recolour), or as it is for mode -1.
	 */
	public Image loadImage(String path, int mode, int colorCount, int colorRow, int monsterId)
	{
		try
		{
			// A negative mode reads the raw file bytes and skips all decoding.
			byte[] data = mode < 0 ? canvas.readResourceBytes(path) : canvas.loadAndDecodeFile(path, mode, colorCount, colorRow, monsterId);
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			// Any read or decode failure yields null, so callers have to test the image before
			// drawing it.
			return null;
		}
	}

	//--------------------
	// Map
	//--------------------

	String mapPath(String suffix)
	{
		return "/data/map/a" + GameData.regionId + "/m" + GameData.townId + suffix + ".txt";
	}

	/** Reads the current map's layers, entries, links and exit zone, and its tile images. */
	void readMap()
	{
		short[] head = canvas.readShorts(mapPath(""), 6, 0);
		int cols = head[0], rows = head[1];
		// The matrix is at least 7 wide because link rows have 7 values. Its row count is header +
		// entries + links + three layers: a 20 x 15 map with 2 entries and 3 links reads 1 + 2 + 3
		// + 45 = 51 rows.
		short[][] all = canvas.parseShortMatrix(mapPath(""), 1 + head[2] + head[3] + rows * 3, Math.max(cols, 7));
		// Index 0 holds rows and index 1 holds columns, the reverse of the header's order.
		mapTiles[0] = rows;
		mapTiles[1] = cols;
		entries = new short[head[2]][];
		links = new short[head[3]][];
		ground = new short[rows][];
		objects = new short[rows][];
		overlay = new short[rows][];
		int r = 1;
		for (int i = 0; i < entries.length; i++)
			entries[i] = all[r++];
		for (int i = 0; i < links.length; i++)
			links[i] = all[r++];
		for (int i = 0; i < rows; i++)
			ground[i] = all[r++];
		for (int i = 0; i < rows; i++)
			objects[i] = all[r++];
		for (int i = 0; i < rows; i++)
			overlay[i] = all[r++];
		exitZone[0] = head[4];
		exitZone[1] = head[5];
		// This is the lowest camera offset. A map narrower than the screen gets 0 and never
		// scrolls; a 240-pixel screen over 20 columns gives 240 - 480 = -240.
		scrollBounds[1] = Math.min(0, MainCanvas.screenWidth - cols * TILE);
		scrollBounds[3] = Math.min(0, MainCanvas.screenHeight - rows * TILE);
		// The +2 covers the part tiles at both edges while the camera sits mid-tile; a 320-pixel
		// height gives 13 + 2 = 15 rows.
		viewTiles[0] = Math.min(rows, MainCanvas.screenHeight / TILE + 2);
		viewTiles[1] = Math.min(cols, MainCanvas.screenWidth / TILE + 2);
		reloadMap();
	}

	/** Tile images: ground g(id), objects o(id), overlay v(id), under /img/map/. */
	public void reloadMap()
	{
		groundImages = loadTiles("g", ground, 0);
		objectImages = loadTiles("o", objects, 1);
		overlayImages = loadTiles("v", overlay, 1);
	}

	Image[] loadTiles(String kind, short[][] layer, int first)
	{
		// Tile ids index a 16-slot array, so every layer's ids must stay within 0 to 15.
		Image[] images = new Image[16];
		for (int y = 0; y < layer.length; y++)
			for (int x = 0; x < layer[y].length; x++)
				if (layer[y][x] >= first && images[layer[y][x]] == null)
					images[layer[y][x]] = canvas.loadImage("/img/map/" + kind + layer[y][x]);
		return images;
	}

	/** Frees the tile images while a full-screen menu covers the map. */
	public void releaseMap()
	{
		groundImages = objectImages = overlayImages = null;
	}

	/**
	 * Enters the current map fresh, the lead at entry canvas.entryIndex (a new game, a map link or
	 * an arrival), and saves the game to the slot in play.
	 */
	public void loadMap(int link)
	{
		// Order matters here. The actors must exist before placeLead, and npcData must be read
		// before placeNpcs.
		loadActors();
		loadEffects();
		readMap();
		short[] entry = entries[canvas.entryIndex];
		// The feet go to the tile's centre, 4 pixels above its bottom; entry (3, 5) gives map (84,
		// 140).
		placeLead(entry[0] * TILE + TILE / 2, entry[1] * TILE + TILE - 4, entry[2]);
		loadNpcData();
		placeNpcs();
		// lastSlot stays -1 until a slot is chosen, and then nothing is saved.
		if (canvas.lastSlot >= 0)
		{
			saveGame(canvas.lastSlot);
			canvas.saveRecords();
		}
	}

	/** Reopens a saved game's map with the lead where it was saved (savedPos, savedDirection). */
	public void loadSavedMap(int mode)
	{
		// Only the map is read here, so the actors must already exist.
		readMap();
		// A negative saved x means no position was kept, so the lead starts at entry 0.
		if (canvas.savedPos[0] < 0)
		{
			short[] entry = entries[0];
			placeLead(entry[0] * TILE + TILE / 2, entry[1] * TILE + TILE - 4, entry[2]);
		}
		else
		{
			// A negative direction is taken as 0, since directions index STEP_X and STEP_Y.
			placeLead(canvas.savedPos[0], canvas.savedPos[1], Math.max(0, canvas.savedDirection));
		}
	}

	void placeLead(int mapX, int mapY, int direction)
	{
		// Screen position is map position plus cameraOffset. The short cast limits it to
		// -32768..32767.
		actors[0].pos[0] = (short) (mapX + cameraOffset[0]);
		actors[0].pos[1] = (short) (mapY + cameraOffset[1]);
		actors[0].direction = direction;
	}

	/** Moves the camera so that the lead is as near the middle as the map edges allow. */
	public void initCamera()
	{
		// This is the offset that puts the lead mid-screen, clamped to the map edges. A 240-pixel
		// screen, lead at map x 300 and bounds [-240, 0] give 120 - 300 = -180.
		int x = Math.max(scrollBounds[1], Math.min(0, MainCanvas.screenWidth / 2 - (actors[0].pos[0] - cameraOffset[0])));
		int y = Math.max(scrollBounds[3], Math.min(0, MainCanvas.screenHeight / 2 - (actors[0].pos[1] - cameraOffset[1])));
		for (int k = 0; k < actors.length; k++)
		{
			// Every actor moves by the change in offset, so all map positions stay as they were.
			actors[k].pos[0] = (short) (actors[k].pos[0] + x - cameraOffset[0]);
			actors[k].pos[1] = (short) (actors[k].pos[1] + y - cameraOffset[1]);
		}
		cameraOffset[0] = x;
		cameraOffset[1] = y;
	}

	/** Sorts the actors by their feet for drawing and finds the cover under the lead. */
	public void updateVisibility()
	{
		for (int k = 0; k < actors.length; k++)
			drawOrder[k] = k;
		// Insertion sort is stable, so actors with equal feet keep index order, the lead first.
		for (int i = 1; i < actors.length; i++)
			for (int k = i; k > 0 && actors[drawOrder[k]].pos[1] < actors[drawOrder[k - 1]].pos[1]; k--)
			{
				int t = drawOrder[k];
				drawOrder[k] = drawOrder[k - 1];
				drawOrder[k - 1] = t;
			}
		// The value is -1 off the map and 0 with no cover.
		layerDepth = tileAt(overlay, actors[0].pos[0] - cameraOffset[0], actors[0].pos[1] - cameraOffset[1]);
	}

	int tileAt(short[][] layer, int mapX, int mapY)
	{
		// Negatives are tested first because integer division truncates toward zero: -1 / 24 is 0
		// and would read tile 0.
		if (mapX < 0 || mapY < 0 || mapY / TILE >= mapTiles[0] || mapX / TILE >= mapTiles[1])
			return -1;
		return layer[mapY / TILE][mapX / TILE];
	}

	/** Water (2), rock (3) and walls (6), any object and any NPC block the way. */
	boolean passable(int mapX, int mapY)
	{
		int g = tileAt(ground, mapX, mapY);
		if (g < 0 || g == 2 || g == 3 || g == 6 || tileAt(objects, mapX, mapY) != 0)
			return false;
		// Actors from 1 are NPCs. One within 12 pixels on both axes of the target point blocks it.
		for (int k = 1; k < actors.length; k++)
			if (Math.abs(actors[k].pos[0] - cameraOffset[0] - mapX) < 12 && Math.abs(actors[k].pos[1] - cameraOffset[1] - mapY) < 12)
				return false;
		return true;
	}

	/** One step of the lead; a step into a link starts the fade to the linked map. */
	void stepLead(int dx, int dy)
	{
		// Only the target feet point is tested, not a box around the lead.
		int mapX = actors[0].pos[0] - cameraOffset[0] + dx * tileSize;
		int mapY = actors[0].pos[1] - cameraOffset[1] + dy * tileSize;
		if (!passable(mapX, mapY))
			return;
		actors[0].pos[0] = (short) (actors[0].pos[0] + dx * tileSize);
		actors[0].pos[1] = (short) (actors[0].pos[1] + dy * tileSize);
		// The camera recentres after every step, which also shifts every NPC's screen position.
		initCamera();
		// The loop does not stop at a match, so where links overlap the last one wins linkTaken.
		for (int i = 0; i < links.length; i++)
		{
			short[] l = links[i];
			// These are map coordinates, so the camera move above does not change them. The link
			// covers columns l[0] to l[0] + l[2] - 1.
			if (mapX / TILE >= l[0] && mapX / TILE < l[0] + l[2] && mapY / TILE >= l[1] && mapY / TILE < l[1] + l[3])
			{
				stopWalking();
				actors[0].action = actionStand;
				linkTaken = i;
				// From here updateBase only counts subState up, and drawTransition enters the new
				// map.
				subState = 0;
			}
		}
	}

	/**
	 * Enters the map GameData now names, in the scene its rank picks (MainCanvas.getStageRank);
	 * loadMap saves the game there once it is loaded.
	 */
	public void saveProgress()
	{
		stopWalking();
		// This key counts regions from 1: region 0, town 3 gives 103. Rank 1 opens the village
		// scene, anything else the battle scene.
		GameData.mapRank = (short) canvas.getStageRank((GameData.regionId + 1) * 100 + GameData.townId);
		canvas.newGame = true;
		canvas.changeScreen(GameData.mapRank == 1 ? canvas.stateVillage : canvas.stateBattle);
	}

	/**
	 * Saves the game in a slot: the lead's place, then MainCanvas.saveGameState, the play time and
	 * the save list entry that Continue shows. With no slot chosen yet (-1) nothing is written.
	 */
	public void saveGame(int slot)
	{
		if (slot < 0)
			return;
		// The position is stored in map coordinates, so it does not depend on where the camera
		// was.
		canvas.savedPos[0] = (short) (actors[0].pos[0] - cameraOffset[0]);
		canvas.savedPos[1] = (short) (actors[0].pos[1] - cameraOffset[1]);
		canvas.savedDirection = (short) actors[0].direction;
		canvas.saveGameState(canvas.savedPos, canvas.slotBuffer1, canvas.slotBuffer3, canvas.savedDirection, slot);
		canvas.currentTime = System.currentTimeMillis();
		canvas.updatePlayTime(slot);
		canvas.startTime = canvas.currentTime;
		// Slot s uses saveSlots[2s] and [2s + 1], and its level sits at [4 + s]. That layout fits
		// slots 0 and 1, matching the two rows of the save menu.
		canvas.saveSlots[slot * 2] = 0;
		// The list entry is region * 100 + town: region 1, town 2 gives 102. This differs from the
		// rank key above.
		canvas.saveSlots[slot * 2 + 1] = GameData.regionId * 100 + GameData.townId;
		canvas.saveSlots[4 + slot] = GameData.level;
		canvas.lastSlot = slot;
	}

	//--------------------
	// Actors
	//--------------------

	/** The lead and one actor per NPC of the current map. */
	public void loadActors()
	{
		GameData.npcCounts = canvas.readShorts(mapPath("_npc"), 1, 0);
		// The +1 is the lead at index 0.
		actors = new Actor[GameData.npcCounts[0] + 1];
		for (int k = 0; k < actors.length; k++)
			actors[k] = new Actor();
		drawOrder = new int[actors.length];
	}

	public void loadNpcData()
	{
		GameData.nearbyNpc = -1;
		int n = GameData.npcCounts[0];
		// Row 0 is the {count} header, so NPC k is matrix row k + 1.
		short[][] rows = canvas.parseShortMatrix(mapPath("_npc"), n + 1, 10);
		GameData.npcData = new short[n][];
		GameData.npcIds = new short[n];
		npcImages = new Image[15];
		for (int k = 0; k < n; k++)
		{
			GameData.npcData[k] = rows[k + 1];
			GameData.npcIds[k] = rows[k + 1][0];
			// Types 15 and up share image 13, which keeps the index inside the 15-slot array.
			int type = rows[k + 1][1] >= 15 ? 13 : rows[k + 1][1];
			if (npcImages[type] == null)
				npcImages[type] = canvas.loadImage("/img/npc/" + type);
		}
	}

	public void placeNpcs()
	{
		for (int k = 1; k < actors.length; k++)
		{
			// Actor k is NPC row k - 1.
			short[] row = GameData.npcData[k - 1];
			Actor a = actors[k];
			a.npcType = row[1];
			a.pos[0] = (short) (row[2] * TILE + TILE / 2 + cameraOffset[0]);
			a.pos[1] = (short) (row[3] * TILE + TILE - 4 + cameraOffset[1]);
			a.direction = row[4];
			a.chatId = row[5];
			a.questLink = row[6];
			a.questCount = row[7];
			a.name = canvas.readLine("/data/map/a" + GameData.regionId + "/npc_name.txt", row[8], 12);
			a.action = actionStand;
		}
	}

	/** The quest marker drawn over NPCs that have quests. */
	public void loadEffects()
	{
		markImage = canvas.loadImage("/img/map/mark");
	}

	/** The lead's twelve frames: three per direction, standing first. */
	public void loadSprites()
	{
		heroImages = new Image[12];
		for (int i = 0; i < 12; i++)
			heroImages[i] = canvas.loadImage("/img/hero/" + i);
	}

	/** The highlight bar's ends and the map's name for the HUD. */
	public void loadUi()
	{
		highlightColors = new Image[] {canvas.loadImage("/img/ui/21"), canvas.loadImage("/img/ui/22")};
		mapName = canvas.readLine("/data/map/a" + GameData.regionId + "/map_name.txt", GameData.townId, 15);
		fadeIn = 8;
	}

	public void finishLoading()
	{
		canvas.stopLoading();
		System.gc();
	}

	/** Starts the lead walking the way a direction key points (0 opens the info screen). */
	public void handleAction(int mode, int key)
	{
		// Key 0 queues command 907 and sets no direction, so the lead keeps its action.
		int dir = -1;
		if (key == canvas.keyUp || key == canvas.key2)
			dir = 0;
		else if (key == canvas.keyDown || key == canvas.key8)
			dir = 1;
		else if (key == canvas.keyLeft || key == canvas.key4)
			dir = 2;
		else if (key == canvas.keyRight || key == canvas.key6)
			dir = 3;
		else if (key == canvas.key0)
			handleMoveKey(907, false);
		if (dir >= 0)
		{
			actors[0].direction = dir;
			actors[0].action = actionWalk;
		}
	}

	/** Keys 1, 3, 7 and 9 step the lead once on the diagonal. */
	public void repeatTap(int key)
	{
		int dx = key == canvas.key1 || key == canvas.key7 ? -1 : 1;
		int dy = key == canvas.key1 || key == canvas.key3 ? -1 : 1;
		stepLead(dx, 0);
		// The second step is skipped once the first has entered a link and started the fade.
		if (subState == 999)
			stepLead(0, dy);
	}

	/**
	 * This only rewinds the walk animation; the actor's action is left unchanged.
	 */
	public void stopWalking()
	{
		walkFrame = 0;
	}

	/**
	 * Runs before each frame's commands: walks the lead, runs the map-change fade, hands a
	 * service talk on to its service, has command 25 price a row offered for sale, and runs the
	 * commands that the scenes queue and leave to the base (51 closes the workshop screen, 131
	 * diagonal step, 907 info screen).
	 */
	public void updateBase()
	{
		// There are no actors before a map is loaded. A paused canvas freezes walking, fades and
		// queued commands.
		if (actors == null || canvas.paused)
			return;
		// While the fade runs, nothing else in the base moves.
		if (subState != 999)
		{
			subState++;
			return;
		}
		if (screenState == stateTravel)
		{
			// After the last frame, 900 is queued only while no other command waits, so it is
			// queued once.
			if (animFrame < animFrames)
				animFrame++;
			else if (state == 999)
				handleMoveKey(900, false);
		}
		if (actors[0].action == actionWalk && screenState == stateMain)
		{
			// walkFrame runs 0 to 5, and walkFrame / 3 picks the first or second walking frame of
			// a direction.
			walkFrame = (walkFrame + 1) % 6;
			stepLead(STEP_X[actors[0].direction], STEP_Y[actors[0].direction]);
		}
		// This is one else-if chain, so at most one of these hand-offs happens per frame, a
		// pending service first.
		if (afterTalk != 0 && state == 999 && menuState == stateMenu)
		{
			handleMoveKey(afterTalk, false);
			afterTalk = 0;
		}
		else if (tradeFlag == 2 && state == 999)
		{
			tradeFlag = 3;
			handleMoveKey(25, false);
		}
		else if (tradeFlag == 3 && state == 999)
		{
			tradeFlag = 0;
			alert(1);
		}
		else if (state == 51)
		{
			setMenuState(stateMenu);
			handleMoveKey(999, true);
		}
		else if (state == 131)
		{
			repeatTap(pendingKey);
			handleMoveKey(999, true);
		}
		else if (state == 907)
		{
			setScreenState(stateInfo);
			handleMoveKey(999, true);
		}
		updateVisibility();
	}

	//--------------------
	// Drawing
	//--------------------

	void drawLayer(short[][] layer, Image[] images, int from, int to)
	{
		// cameraOffset is 0 or negative, so this is the first visible tile; offset -50 gives tile
		// 2.
		tileOffset[0] = -cameraOffset[0] / TILE;
		tileOffset[1] = -cameraOffset[1] / TILE;
		// The loop stops at the map edge, so viewTiles past the last row or column never index
		// out.
		for (int y = tileOffset[1]; y < Math.min(mapTiles[0], tileOffset[1] + viewTiles[0]); y++)
			for (int x = tileOffset[0]; x < Math.min(mapTiles[1], tileOffset[0] + viewTiles[1]); x++)
			{
				int t = layer[y][x];
				// The from..to range lets the overlay be drawn in two passes. Released or failed
				// images are skipped.
				if (t >= from && t <= to && images != null && images[t] != null)
					graphics.drawImage(images[t], cameraOffset[0] + x * TILE, cameraOffset[1] + y * TILE, Graphics.LEFT | Graphics.TOP);
			}
	}

	/** The ground. */
	public void drawMap()
	{
		// The screen is cleared black first, because a map smaller than the screen leaves a
		// border.
		canvas.fillRect(0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		drawLayer(ground, groundImages, 0, 15);
	}

	/** Objects: houses, trees, counters. */
	public void drawMapLayer()
	{
		drawLayer(objects, objectImages, 1, 15);
	}

	/** Low cover (overlay 1 to 4: tall grass) and the tiles where the map links on. */
	public void drawTiles()
	{
		drawLayer(overlay, overlayImages, 1, 4);
		for (int i = 0; i < links.length; i++)
		{
			short[] l = links[i];
			fillTranslucent(16777215, 60, cameraOffset[0] + l[0] * TILE, cameraOffset[1] + l[1] * TILE, l[2] * TILE, l[3] * TILE);
		}
	}

	/** High cover (overlay 5 and up: roofs, treetops) over the actors. */
	public void drawOverlay()
	{
		drawLayer(overlay, overlayImages, 5, 15);
	}

	/** Layer 0 under the lead (its cover's shade), layer 1 over its feet (the cover itself). */
	public void drawShadowLayer(int layer)
	{
		// With no cover (0) or off the map (-1), nothing is drawn.
		if (layerDepth <= 0)
			return;
		if (layer == 0)
			fillTranslucent(0, 80, actors[0].pos[0] - 9, actors[0].pos[1] - 3, 18, 6);
		else
			fillTranslucent(3381555, 200, actors[0].pos[0] - 10, actors[0].pos[1] - layerDepth * 3, 20, layerDepth * 3);
	}

	public void drawShadow(int x, int y)
	{
		fillTranslucent(0, 90, x - 7, y - 3, 14, 4);
	}

	/**
	 * The talk prompt over the lead while an NPC is in reach, and a story script's markers
	 * (updateQuestMarker): the quest mark over NPC pointerIndex + 1, an arrow the way arrowIndex
	 * points.
	 */
	public void drawEffectsLayer(int layer)
	{
		// pointerIndex counts NPCs from 0, and the matching actor is one higher.
		if (pointerIndex >= 0 && pointerIndex + 1 < actors.length && markImage != null)
			graphics.drawImage(markImage, actors[pointerIndex + 1].pos[0], actors[pointerIndex + 1].pos[1] - 34, Graphics.HCENTER | Graphics.BOTTOM);
		if (arrowIndex >= 0)
		{
			graphics.setColor(16510917);
			// arrowIndex must be 0 to 3; the characters follow the direction order up, down, left,
			// right.
			graphics.drawString("\u2191\u2193\u2190\u2192".substring(arrowIndex, arrowIndex + 1), actors[0].pos[0], actors[0].pos[1] - 52, Graphics.HCENTER | Graphics.TOP);
		}
		if (screenState == stateMain && GameData.nearbyNpc > -1 && !canvas.paused)
		{
			graphics.setColor(16777215);
			graphics.drawString("!", actors[0].pos[0], actors[0].pos[1] - 40, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void drawSprite(short x, int y, int frame, boolean mirror)
	{
		if (heroImages[frame] != null)
			graphics.drawRegion(heroImages[frame], 0, 0, heroImages[frame].getWidth(), heroImages[frame].getHeight(), mirror ? 2 : 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public void drawPlayer()
	{
		// Walking frame = spriteBase + direction * 3 + 1 + walkFrame / 3; direction 2 with
		// walkFrame 4 gives spriteBase + 8.
		drawSprite(actors[0].pos[0], actors[0].pos[1], GameData.spriteBase + actors[0].direction * 3 + 1 + walkFrame / 3, false);
	}

	public void drawPlayerStanding()
	{
		drawSprite(actors[0].pos[0], actors[0].pos[1], GameData.spriteBase + actors[0].direction * 3, false);
	}

	/** The quest marker over an NPC that has quests to give. */
	public void drawNpcMarker(int npc, int x, int y)
	{
		if (actors[npc].questCount > 0 && markImage != null)
			graphics.drawImage(markImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/** The top bar: the map's name, hidden while an NPC's name shows. */
	public void drawHud()
	{
		// hudFlag 99 hides the top bar, and it is cleared as soon as no NPC is near.
		if (GameData.nearbyNpc == -1)
			hudFlag = 0;
		if (hudFlag != 99 && screenState == stateMain)
		{
			fillTranslucent(0, 120, 0, 0, MainCanvas.screenWidth, 36);
			graphics.setColor(16445378);
			graphics.drawString(mapName, 4, 2 + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Level, hp and mp bars and gold in the top bar. */
	public void drawStatus(boolean hp, boolean mp, boolean gold)
	{
		if (hudFlag == 99)
			return;
		graphics.setColor(16777215);
		graphics.drawString("Lv" + GameData.level, 96, 2 + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
		if (hp)
			drawBar(4, 22, GameData.hp, 14431277);
		if (mp)
			drawBar(60, 22, GameData.mp, 3364300);
		if (gold)
			graphics.drawString(GameData.gold + "G", 116, 18 + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
	}

	void drawBar(int x, int y, int[] value, int color)
	{
		canvas.fillRect(0, x, y, 52, 6);
		// Fill = 50 * current / max. max is at least 1 to avoid division by zero, and a negative
		// current draws nothing; hp 30 of 120 is 12 pixels.
		canvas.fillRect(color, x + 1, y + 1, 50 * Math.max(0, value[0]) / Math.max(1, value[1]), 4);
	}

	/** The whole map in the top right corner, with the lead as a white dot. */
	public void drawMiniMap()
	{
		if (hudFlag == 99)
			return;
		// The map is 2 pixels per 24-pixel tile, hence the division by 12 below; map x 300 is 25
		// pixels in.
		int w = mapTiles[1] * 2, h = mapTiles[0] * 2, x = MainCanvas.screenWidth - w - 2;
		fillTranslucent(0, 140, x, 2, w, h);
		canvas.fillRect(16777215, x + (actors[0].pos[0] - cameraOffset[0]) / 12, 2 + (actors[0].pos[1] - cameraOffset[1]) / 12, 2, 2);
	}

	public void drawSoftKeys()
	{
		if (screenState == stateMain)
		{
			graphics.setColor(16777215);
			graphics.drawString("\u83dc\u5355", 2, MainCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("\u6682\u505c", MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** A short notice in the middle of the screen, for some frames. */
	public void drawToast()
	{
		if (toastTimer > 0)
		{
			toastTimer--;
			fillTranslucent(0, 180, 0, MainCanvas.screenHeight / 2 - 10, MainCanvas.screenWidth, 20);
			graphics.setColor(16777215);
			graphics.drawString(toast, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The fade to black while leaving by a map link; once dark, the linked map is entered. This
	 * runs late in the frame, after the scene's own first-frame work, so the old scene does not
	 * touch the canvas once the new one is built.
	 */
	public void drawTransition()
	{
		if (subState == 999)
			return;
		// Alpha rises 42 a frame, reaching 252 at frame 6. The map changes at frame 7.
		fillTranslucent(0, Math.min(255, subState * 42), 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (subState > 6)
		{
			// Link columns 4 to 6 are the target area, map and entry.
			short[] l = links[linkTaken];
			GameData.regionId = l[4];
			GameData.townId = l[5];
			canvas.entryIndex = l[6];
			// The fade is cleared before the change, so the new map does not inherit it.
			subState = 999;
			saveProgress();
		}
	}

	/** The fade in after arriving. */
	public void drawScreenFade()
	{
		if (fadeIn > 0 && screenState != stateLoading)
			fillTranslucent(0, fadeIn-- * 30, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/** Two choices side by side; the selected one in light text on the highlight bar. */
	public void drawChoice(String yes, String no, int yesX, int noX, int y, int selected)
	{
		int x = selected == 0 ? yesX : noX;
		canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], x - 30, y, 60);
		graphics.setColor(selected == 0 ? 16510917 : 7102787);
		graphics.drawString(yes, yesX, y, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(selected == 1 ? 16510917 : 7102787);
		graphics.drawString(no, noX, y, Graphics.HCENTER | Graphics.TOP);
	}

	public void resetCursor()
	{
		listTop = listCursor = selectedSlotsRow = detailPage = 0;
		primaryIndex = secondaryIndex = primaryScroll = secondaryScroll = 0;
	}

	//--------------------
	// Menus on the map (shown while canvas.paused)
	//--------------------

	/** The main menu: status or save. */
	public void openMainMenu()
	{
		stopWalking();
		actors[0].action = actionStand;
		canvas.paused = true;
		pauseState = 0;
		selectedSlotsRow = 0;
		handleMoveKey(999, true);
	}

	public void showStatus()
	{
		pauseState = 1;
	}

	public void closeSubMenu()
	{
		pauseState = 0;
		selectedSlotsRow = 0;
	}

	public void returnToTitle()
	{
		canvas.stopMusic();
		canvas.changeScreen(canvas.stateTitleMenu);
	}

	/** Up and down pick a row, fire takes it, the right soft key steps back or resumes. */
	public void handleKeyPaused(int key)
	{
		// On the status screen any key queues command 15.
		if (pauseState == 1)
		{
			handleMoveKey(15, false);
		}
		else if (key == canvas.keyUp || key == canvas.key2 || key == canvas.keyDown || key == canvas.key8)
		{
			selectedSlotsRow = canvas.incrementWrap(selectedSlotsRow, 1);
		}
		else if (key == canvas.keyRightSoft || key == canvas.keyLeftSoft)
		{
			if (pauseState == 2)
				closeSubMenu();
			else
				resume();
		}
		else if (key == canvas.keyFire || key == canvas.key5)
		{
			if (pauseState == 1000)
			{
				if (selectedSlotsRow == 0)
					resume();
				else
					handleMoveKey(990, false);
			}
			else if (pauseState == 0)
			{
				if (selectedSlotsRow == 0)
					handleMoveKey(13, false);
				else
				{
					pauseState = 2;
					// The cursor opens on the slot last saved, or slot 0 if none.
					selectedSlotsRow = Math.max(0, canvas.lastSlot);
				}
			}
			else if (pauseState == 2)
			{
				saveGame(selectedSlotsRow);
				canvas.saveRecords();
				toast = "\u4fdd\u5b58\u5b8c\u6210";
				toastTimer = 12;
				closeSubMenu();
			}
		}
	}

	void resume()
	{
		canvas.paused = false;
		// Only the pause menu (1000) restarts the music on resume.
		if (pauseState == 1000)
			canvas.playBgm();
	}

	public void drawPauseMenu()
	{
		String[] rows;
		if (pauseState == 1000)
			rows = new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u6807\u9898"};
		else if (pauseState == 0)
			rows = new String[] {"\u72b6\u6001", "\u4fdd\u5b58\u8fdb\u5ea6"};
		else if (pauseState == 2)
			rows = new String[] {"\u8bb0\u5f55 1", "\u8bb0\u5f55 2"};
		else
			rows = new String[] {"\u7b49\u7ea7 " + GameData.level, "\u4f53\u529b " + GameData.hp[0] + "/" + GameData.hp[1],
				"\u9b54\u529b " + GameData.mp[0] + "/" + GameData.mp[1], "\u91d1\u94b1 " + GameData.gold};
		canvas.drawFrame(baseX + 28, baseY + 60, 120, rows.length * canvas.lineHeight + 16, 1);
		for (int i = 0; i < rows.length; i++)
		{
			// The status rows are plain text and never highlighted.
			graphics.setColor(pauseState != 1 && i == selectedSlotsRow ? 16510917 : 7102787);
			graphics.drawString(rows[i], MainCanvas.screenWidth / 2, baseY + 68 + i * canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void drawPauseCursor()
	{
		if (pauseState != 1)
		{
			graphics.setColor(16510917);
			graphics.drawRect(baseX + 34, baseY + 67 + selectedSlotsRow * canvas.lineHeight, 107, canvas.lineHeight);
		}
	}

	/**
	 * At the end of an NPC's chat: true when a quest turned in to this NPC has its items in the
	 * bag and a completion script, which then starts (its chat line is the script's id less 21).
	 */
	public boolean checkQuestDone(int npc)
	{
		int q = readyQuest(npc);
		// -1 in the script column means the quest has no completion script.
		if (q < 0 || questInfo(q)[5] < 0)
			return false;
		int script = questInfo(q)[5];
		startScript(script, script - 21, script - 21);
		return true;
	}

	/**
	 * Quest q's row of /data/quest_info.txt: {giver NPC id, turn-in NPC id, item id, item count,
	 * reward gold, completion script or -1, story flag set when it is finished}.
	 */
	short[] questInfo(int q)
	{
		// The row is the quest id held at index q, not q itself. The file is read again on every
		// call.
		return canvas.readShorts("/data/quest_info.txt", 7, ((Integer) GameData.quests.elementAt(q)).intValue());
	}

	/** The taken quest (an index of GameData.quests) turned in to NPC npc with its items held, or -1. */
	int readyQuest(int npc)
	{
		for (int q = 0; q < GameData.quests.size(); q++)
			if (GameData.questStates[q] != 8001 && questInfo(q)[1] == GameData.npcIds[npc - 1] && bagCount(GameData.questItems[q][0]) >= GameData.questItems[q][3])
				return q;
		return -1;
	}

	int bagCount(int id)
	{
		int n = 0;
		for (int row = 0; row < GameData.inventory[0].size(); row++)
			if (inventoryField(0, row) == id)
				n += Math.max(1, inventoryField(1, row));
		return n;
	}

	/** Takes a quest's items from the bag, pays its reward, sets its flag and marks it finished. */
	void finishQuest(int q)
	{
		short[] info = questInfo(q);
		int need = GameData.questItems[q][3];
		// The scan runs from the last row, so removing a row never shifts one still to visit.
		for (int row = GameData.inventory[0].size() - 1; row >= 0 && need > 0; row--)
			if (inventoryField(0, row) == GameData.questItems[q][0])
			{
				int count = Math.max(1, inventoryField(1, row));
				if (count > need)
					GameData.inventory[1].setElementAt(new Integer(count - need), row);
				else
				{
					// The four vectors are parallel and must lose the same row together.
					for (int k = 0; k < 4; k++)
						GameData.inventory[k].removeElementAt(row);
					// Equipment slots 8 to 15 hold bag rows, so rows after the removed one move
					// down by one.
					for (int k = 8; k < 16; k++)
						if (GameData.equipment[k] > row)
							GameData.equipment[k]--;
				}
				// need can go below 0 when a stack covers more than is left, and that ends the
				// loop.
				need -= count;
			}
		GameData.gold += info[4];
		GameData.flags[info[6]] = 1;
		GameData.questStates[q] = 8001;
		toast = "\u4efb\u52a1\u5b8c\u6210 +" + info[4];
		toastTimer = 12;
	}

	/** Back to a shop's top menu, or to the map. */
	public void closeDialog()
	{
		if (screenState == stateWeaponShop || screenState == stateGoodsShop || screenState == stateWorkshop || screenState == stateInn)
			setMenuState(stateMenu);
		else
			setScreenState(stateMain);
	}

	public void closeInfo()
	{
		setScreenState(stateMain);
	}

	public void closePopup()
	{
		popupText = null;
	}

	/**
	 * Lists the bag rows whose id is in first..last: kind 1 into the primary list, kinds 3 and 4
	 * into the secondary list, which also takes the enhance stones (3432 to 3434, kind 3) or the
	 * gem stones (3435 to 3437, kind 4).
	 */
	public void collectItems(int first, int last, int kind)
	{
		Vector slots = new Vector();
		// The stones are three consecutive ids from here: 3432 for kind 3, 3435 otherwise.
		int stone = kind == 3 ? 3432 : 3435;
		for (int row = 0; row < GameData.inventory[0].size(); row++)
		{
			int id = inventoryField(0, row);
			// && binds before ||, so stones join any list except kind 1.
			if (id >= first && id <= last || kind != 1 && id >= stone && id <= stone + 2)
				slots.addElement(new Integer(row));
		}
		// items[i] is the id of bag row slots[i].
		short[] items = new short[slots.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = inventoryField(0, ((Integer) slots.elementAt(i)).intValue());
		if (kind == 1)
		{
			primaryItems = items;
			primarySlots = slots;
		}
		else
		{
			secondaryItems = items;
			secondarySlots = slots;
		}
	}

	/** The quests NPC npc gives: questCount ids from its questLink on. */
	public void collectQuests(int dataRow, int npc, int mode)
	{
		// The caller sizes questIds; it receives that many consecutive ids from questLink.
		for (int i = 0; i < questIds.length; i++)
			questIds[i] = actors[npc].questLink + i;
	}

	/** The talk box: the NPC's name and the page's two lines of canvas.dialogLines. */
	public void drawChat()
	{
		int top = MainCanvas.screenHeight - canvas.lineHeight * 3 - 12;
		canvas.drawFrame(0, top, MainCanvas.screenWidth, canvas.lineHeight * 3 + 12, 2);
		graphics.setColor(0);
		// nearbyNpc is an actor index, and 0 (the lead) or -1 shows no name.
		if (GameData.nearbyNpc > 0)
			graphics.drawString(actors[GameData.nearbyNpc].name, 15, top + 1 + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(16777215);
		for (int k = 0; k < 2; k++)
			if (canvas.dialogPage * 2 + k < canvas.dialogLines.length)
				graphics.drawString(canvas.dialogLines[canvas.dialogPage * 2 + k], 10, top + 8 + (k + 1) * canvas.lineHeight + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
	}

	public void drawFareConfirm()
	{
		canvas.drawFrame(baseX + 10, baseY + 70, 155, canvas.lineHeight * 3 + 16, 1);
		graphics.setColor(16445378);
		graphics.drawString(fareNames[fareIndex] + " " + fares[fareIndex] + "\u91d1\u94b1", MainCanvas.screenWidth / 2, baseY + 78 + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
		drawChoice("1.\u662f", "3.\u5426", MainCanvas.screenWidth / 2 - 40, MainCanvas.screenWidth / 2 + 40, baseY + 78 + canvas.lineHeight * 2, selectedSlotsRow);
	}

	public void drawFareList()
	{
		canvas.drawFrame(baseX + 4, baseY + 40, 168, (fares.length + 2) * canvas.lineHeight + 12, 1);
		for (int i = 0; i < fares.length; i++)
		{
			int y = baseY + 48 + i * canvas.lineHeight;
			if (i == fareIndex)
				canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], baseX + 12, y, 152);
			graphics.setColor(i == fareIndex ? 16510917 : 7102787);
			graphics.drawString(fareNames[i], baseX + 24, y + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
			graphics.drawString(fares[i] + "", baseX + 160, y + canvas.fontOffset, Graphics.RIGHT | Graphics.TOP);
		}
		graphics.setColor(16445378);
		graphics.drawString("\u91d1\u94b1 " + GameData.gold, MainCanvas.screenWidth / 2, baseY + 52 + fares.length * canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
	}

	/** The quest log: every quest taken, with its state. */
	public void drawInfo()
	{
		canvas.drawFrame(baseX + 4, baseY + 24, 168, 120, 1);
		graphics.setColor(16445378);
		graphics.drawString("\u4efb\u52a1", MainCanvas.screenWidth / 2, baseY + 30 + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
		for (int q = 0; q < GameData.quests.size(); q++)
		{
			int id = ((Integer) GameData.quests.elementAt(q)).intValue();
			graphics.drawString(canvas.readLine("/data/quest_name.txt", id, 20) + questMark(id), baseX + 20, baseY + 32 + (q + 1) * canvas.lineHeight + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Line messageId of /data/chat/alert.txt in a box. */
	public void drawMessageBox()
	{
		// The text is wrapped again only when messageId changes.
		if (messageLine != messageId)
		{
			messageText = canvas.wrapText(canvas.readLine("/data/chat/alert.txt", messageId, 50), 130);
			messageLine = messageId;
		}
		int h = messageText.length * canvas.lineHeight + 16;
		int top = MainCanvas.screenHeight / 2 - h / 2;
		canvas.drawFrame(baseX + 10, top, 155, h, 1);
		graphics.setColor(16445378);
		for (int i = 0; i < messageText.length; i++)
			graphics.drawString(messageText[i], MainCanvas.screenWidth / 2, top + 8 + i * canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
	}

	public void drawPopup()
	{
		canvas.drawFrame(baseX + 18, baseY + 70, 140, canvas.lineHeight * 2 + 16, 1);
		graphics.setColor(16445378);
		graphics.drawString(popupText, MainCanvas.screenWidth / 2, baseY + 78 + canvas.lineHeight / 2 + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The detail screens: the trade list (stateTrade) or a quest's detail (stateQuestDetail), four
	 * lines a page.
	 */
	public void drawQuestFrame(int style)
	{
		canvas.drawFrame(baseX + 4, baseY + 24, 168, 160, style);
		if (menuState == stateTrade)
			drawTrade();
		else if (questLines != null)
		{
			graphics.setColor(16445378);
			graphics.drawString(canvas.readLine("/data/quest_name.txt", questShown, 20) + questMark(questShown), MainCanvas.screenWidth / 2, baseY + 30 + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < 4 && detailPage * 4 + i < questLines.length; i++)
				graphics.drawString(questLines[detailPage * 4 + i], baseX + 16, baseY + 34 + (i + 1) * canvas.lineHeight + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("1.\u63a5\u53d7  3.\u8fd4\u56de", MainCanvas.screenWidth / 2, baseY + 164 + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** Seven rows of goods (price) and bag items (count), the cursor on detailPage. */
	void drawTrade()
	{
		// The window of 7 rows keeps the cursor on its fourth row where the ends allow. Page 10 of
		// 0..20 shows 7 to 13, and page 19 shows 14 to 20.
		int top = Math.max(0, Math.min(detailPage - 3, detailPageMax - 6));
		for (int i = top; i <= Math.min(detailPageMax, top + 6); i++)
		{
			int y = baseY + 40 + (i - top) * canvas.lineHeight;
			// Goods come first. The primary list takes every bag row, so the index after the goods
			// is the bag row itself.
			boolean good = i < secondaryItems.length;
			int id = good ? secondaryItems[i] : primaryItems[i - secondaryItems.length];
			if (i == detailPage)
				canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], baseX + 12, y, 152);
			if (itemIcons != null && itemIcons[itemKind(id)] != null)
				graphics.drawImage(itemIcons[itemKind(id)], baseX + 24, y + 2, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(i == detailPage ? 16510917 : 7102787);
			graphics.drawString((good ? "\u4e70 " : "\u5356 ") + tradeNames[i], baseX + 36, y + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
			// Materials and stones show price column 7, everything else column 9. Counts show only
			// when positive, so equipment (-1) shows none.
			String right = good ? "" + canvas.parseIntRow(itemFile("item_info", id), 10, id % itemsPerFile)[id >= 3240 && id <= 3248 || id >= 3424 && id <= 3437 ? 7 : 9]
				: inventoryField(1, i - secondaryItems.length) > 0 ? "x" + inventoryField(1, i - secondaryItems.length) : "";
			graphics.drawString(right, baseX + 160, y + canvas.fontOffset, Graphics.RIGHT | Graphics.TOP);
		}
		graphics.setColor(16445378);
		String foot = "\u91d1\u94b1 " + GameData.gold + "  1.\u53d6  3.\u79bb\u5f00";
		if (tradeFlag == 1)
			foot = "\u51fa\u552e\u5f97 " + sellPrice * (currentItemId <= 1599 ? 1 : inventoryField(1, primaryIndex)) + "?  1.\u662f  3.\u5426";
		graphics.drawString(foot, MainCanvas.screenWidth / 2, baseY + 164 + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
	}

	int itemKind(int id)
	{
		// Ids below 400 are kind 0, below 1600 kind 1, 2200 to 2399 kind 2, and the rest kind 3;
		// 2250 is kind 2.
		return id < 400 ? 0 : id < 1600 ? 1 : id >= 2200 && id < 2400 ? 2 : 3;
	}

	/** The NPC's quests, five rows, in a framed panel (whatever the caller's style). */
	public void drawQuestList(int style)
	{
		canvas.drawFrame(baseX + 4, baseY + 24, 168, 120, 1);
		for (int i = listTop; i < Math.min(questIds.length, listTop + 5); i++)
		{
			int y = baseY + 40 + (i - listTop) * canvas.lineHeight;
			if (i - listTop == listCursor)
				canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], baseX + 12, y, 152);
			graphics.setColor(i - listTop == listCursor ? 16510917 : 7102787);
			graphics.drawString(questNames[i] + questMark(questIds[i]), baseX + 24, y + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** " (taken)" or " (done)" after a quest's name. */
	String questMark(int questId)
	{
		// Integer.equals compares values, so a new Integer finds the stored id.
		int q = GameData.quests.indexOf(new Integer(questId));
		return q < 0 ? "" : GameData.questStates[q] == 8001 ? " \u5b8c\u6210" : " \u8fdb\u884c\u4e2d";
	}

	/** The two tab images over the detail frame. */
	public void drawTabs(int tab, Image left, Image right)
	{
		if (left != null && right != null)
		{
			graphics.drawImage(left, baseX + 12, baseY + 10, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(right, baseX + 164, baseY + 10, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/** The sea and the ship; at the last frame the voyage arrives (commands 900, 901). */
	public void drawTravel(int target)
	{
		canvas.fillRect(3364300, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// The x runs linearly from start to end over animFrames; -20 to 260 in 10 frames is 120 at
		// frame 5. animFrames must not be 0.
		int x = travelData[0] + (travelData[1] - travelData[0]) * animFrame / animFrames;
		graphics.drawImage(travelImages[0], x, MainCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** The lead leaves any scripted pose and the camera comes back to it. */
	public void endScript()
	{
		actors[0].action = actionStand;
		initCamera();
	}

	/** An item's enhance cost before its grade: its price. */
	public int enhanceCost(int[] stats)
	{
		return stats[9];
	}

	/**
	 * Key 3 or a closed message on a detail screen: on the trade screen it closes the message or
	 * drops the offered sale, else goes back to the shop's menu; on a quest's detail it closes a
	 * message, else closes the detail.
	 */
	public void finishQuestDialog()
	{
		if (screenState == stateTrade)
		{
			// The trade list stays open, and any offered sale is dropped.
			if (menuState == stateAlert || tradeFlag == 1)
			{
				tradeFlag = 0;
				setMenuState(stateTrade);
			}
			else
			{
				releaseMenuImages();
				questImages = null;
				setScreenState(tradeReturn);
				setMenuState(stateMenu);
			}
		}
		else if (menuState == stateAlert)
		{
			setMenuState(stateQuestDetail);
		}
		else
		{
			questImages = null;
			if (screenState == stateQuestDetail)
				setScreenState(stateMain);
			else
				setMenuState(stateMenu);
		}
	}

	/** A service NPC's chat inside its menu: fire pages on; past the last page as on the map. */
	public void handleQuestChatKey(int key)
	{
		if (key == canvas.keyFire || key == canvas.key5)
		{
			canvas.dialogPage++;
			// Past the last page the page stays on the last one. 108 follows when a completion
			// script started, else 107.
			if (canvas.dialogPage == canvas.dialogPageCount)
			{
				canvas.dialogPage--;
				handleMoveKey(checkQuestDone(GameData.nearbyNpc) ? 108 : 107, false);
			}
		}
	}

	/** Up and down move the cursor (five rows show), fire opens a quest, the right soft key closes. */
	public void handleQuestListKey(int key)
	{
		// The cursor works on the absolute row i.
		int i = listTop + listCursor;
		if (key == canvas.keyUp || key == canvas.key2)
			i = Math.max(0, i - 1);
		else if (key == canvas.keyDown || key == canvas.key8)
			i = Math.min(questIds.length - 1, i + 1);
		else if (key == canvas.keyFire || key == canvas.key5)
			handleMoveKey(1001, false);
		else if (key == canvas.keyRightSoft)
			handleMoveKey(1000, false);
		// The row is kept inside a window of five. listTop 0 with i = 5 becomes listTop 1 with
		// cursor 4.
		listTop = Math.max(0, Math.min(listTop, i));
		listTop = Math.max(listTop, i - 4);
		listCursor = i - listTop;
	}

	/** The list's names (/data/quest_name.txt), from its top. */
	public void initQuestList(int count, int mode, int questId)
	{
		questNames = new String[count];
		for (int i = 0; i < count; i++)
			questNames[i] = canvas.readLine("/data/quest_name.txt", questIds[i], 20);
		detailPage = 0;
	}

	public void loadBagImages()
	{
		bagImage = canvas.loadImage("/img/ui/42");
	}

	/**
	 * The quay's voyages: /data/map/a(area)/m(map)_fare.txt, a header {count}, then one {area, map,
	 * entry, price, name line of fare_name.txt} each.
	 */
	public void loadFares()
	{
		int n = canvas.readShorts(mapPath("_fare"), 1, 0)[0];
		short[][] rows = canvas.parseShortMatrix(mapPath("_fare"), n + 1, 5);
		fareRows = new short[n][];
		fares = new int[n];
		fareNames = new String[n];
		for (int i = 0; i < n; i++)
		{
			fareRows[i] = rows[i + 1];
			fares[i] = rows[i + 1][3];
			fareNames[i] = canvas.readLine("/data/map/a" + GameData.regionId + "/fare_name.txt", rows[i + 1][4], 12);
		}
		fareIndex = 0;
		// fareCount is the last index, not the number of fares.
		fareCount = n - 1;
	}

	/** Icons by kind: 0 weapons, 1 other equipment, 2 gems, 3 the rest. */
	public void loadItemIcons()
	{
		itemIcons = new Image[4];
		for (int i = 0; i < 4; i++)
			itemIcons[i] = canvas.loadImage("/img/item/" + i);
	}

	/**
	 * An item's name into canvas.selectedItemName and, when asked, its grade from bag row row and
	 * its stats (row id % itemsPerFile of /data/item/item_info_(id / itemsPerFile).txt:
	 * {level, attack, defence, hp, mp, 0, 0, material price, 0, price}), the first four raised by
	 * a tenth a grade above 1. Mode 101 loads them to be taken off the lead, 102 to be put on.
	 */
	public void loadItemInfo(short itemId, short row, int mode, boolean stats, boolean readGrade)
	{
		currentItemId = itemId;
		canvas.layoutText(canvas.readLine(itemFile("item_name", itemId), itemId % itemsPerFile, 12), 12, 1, 101);
		// Without a grade read, the previous item's itemGrade stays in use.
		if (readGrade && row >= 0)
			itemGrade = inventoryField(2, row);
		if (stats)
		{
			itemStats = canvas.parseIntRow(itemFile("item_info", itemId), 10, itemId % itemsPerFile);
			for (int i = 1; i <= 4; i++)
				itemStats[i] = itemStats[i] * (9 + Math.max(1, itemGrade)) / 10;
		}
		// Every mode but 101 adds the stats.
		statSign = mode == 101 ? -1 : 1;
	}

	String itemFile(String kind, int itemId)
	{
		// With 100 items a file, id 3435 is row 35 of item_info_34.txt.
		return "/data/item/" + kind + "_" + itemId / itemsPerFile + ".txt";
	}

	public void loadJewelInfo(short jewelId, int mode)
	{
		loadItemInfo(jewelId, (short) -1, mode, true, false);
	}

	/** A quest's text (/data/quest_detail.txt), four lines a page. */
	public void loadQuestDetail(int questId, int mode)
	{
		questLines = canvas.wrapText(canvas.readLine("/data/quest_detail.txt", questId, 100), 130);
		questShown = questId;
		detailPage = 0;
		// Pages are 0 to detailPageMax; 9 lines give pages 0 to 2.
		detailPageMax = (questLines.length - 1) / 4;
	}

	/** The ship crossing the screen in frames frames (right to left when back). */
	public void loadTravelAnimation(int frames, boolean back)
	{
		travelImages = new Image[] {canvas.loadImage("/img/ship")};
		// The ship starts 20 pixels off one edge and ends 20 pixels past the other.
		travelData = new short[] {(short) (back ? MainCanvas.screenWidth + 20 : -20), (short) (back ? -20 : MainCanvas.screenWidth + 20)};
		animFrame = 0;
		animFrames = frames;
	}

	/**
	 * A service NPC's talk: line chat % 40 of /data/quest_com_chat_(chat / 40).txt. In a shop, the
	 * workshop or the inn the service follows once the talk is closed (updateBase): the trade
	 * screen (95), the workshop mode in itemCode, the inn's binding (75). On the map, once both
	 * village quests are done (story flags 20 and 21) and the game is not yet finished (flag 22),
	 * the talk starts the end sequence (script 254).
	 */
	public void openTrade(int chat)
	{
		canvas.loadChat(chat % 40, "/data/quest_com_chat_" + chat / 40 + ".txt", 108);
		// This is cleared first so that an earlier service never follows this talk.
		afterTalk = 0;
		if (screenState == stateWeaponShop || screenState == stateGoodsShop)
			afterTalk = 95;
		else if (screenState == stateWorkshop)
			afterTalk = itemCode;
		else if (screenState == stateInn)
			afterTalk = 75;
		else if (GameData.flags[20] == 1 && GameData.flags[21] == 1 && GameData.flags[22] == 0)
			startScript(254, 0, 0);
	}

	/**
	 * The trade screen's rows: the shop's goods (row npcType of /data/item/shop_list.txt, {count,
	 * id, id, ...}) to buy, then every bag row to sell; the equipped rows are locked.
	 */
	public void prepareTrade(int npc)
	{
		// A row holds 10 values, the count and then at most 9 goods.
		short[] goods = canvas.readShorts("/data/item/shop_list.txt", 10, actors[npc].npcType);
		secondaryItems = new short[goods[0]];
		System.arraycopy(goods, 1, secondaryItems, 0, goods[0]);
		// Leaving the trade screen returns to this state.
		tradeReturn = screenState;
		loadItemIcons();
		questImages = new Image[10];
		questImages[8] = canvas.loadImage("/img/ui_text/72");
		questImages[9] = canvas.loadImage("/img/ui_text/73");
		listTrade();
	}

	void listTrade()
	{
		collectItems(0, 32767, 1);
		itemLocked = new int[primaryItems.length];
		// An empty slot (-1) or a row past the list locks nothing.
		for (int k = 8; k < 16; k++)
			if (GameData.equipment[k] >= 0 && GameData.equipment[k] < itemLocked.length)
				itemLocked[GameData.equipment[k]] = 1;
		tradeNames = new String[secondaryItems.length + primaryItems.length];
		for (int i = 0; i < tradeNames.length; i++)
		{
			int id = i < secondaryItems.length ? secondaryItems[i] : primaryItems[i - secondaryItems.length];
			tradeNames[i] = canvas.readLine(itemFile("item_name", id), id % itemsPerFile, 12);
		}
		tradeFlag = 0;
		// The cursor is pulled back when a sale shortens the list.
		detailPageMax = tradeNames.length - 1;
		detailPage = Math.min(detailPage, detailPageMax);
	}

	/** Buys one of a good for its price (stat 7 for materials and stones, else stat 9). */
	void buy(short id)
	{
		loadItemInfo(id, (short) -1, 102, true, false);
		int price = id >= 3240 && id <= 3248 || id >= 3424 && id <= 3437 ? itemStats[7] : itemStats[9];
		// Message 3 shows when gold is short, and message 0 when the bag is full.
		if (GameData.gold < price)
			alert(3);
		else if (!addItem(id))
			alert(0);
		else
		{
			GameData.gold -= price;
			listTrade();
		}
	}

	/**
	 * Puts an item in the bag: equipment (ids to 1599) takes a row of its own, {id, -1, grade 1,
	 * -1}; others stack up to maxStack, then take a new row {id, 1, -1, -1}. The bag holds
	 * GameData.bagPages pages of 7 rows.
	 */
	boolean addItem(short id)
	{
		// Only non-equipment (ids above 1599) looks for a stack, so equipment goes straight to a
		// new row.
		for (int row = 0; id > 1599 && row < GameData.inventory[0].size(); row++)
			if (inventoryField(0, row) == id && inventoryField(1, row) < maxStack)
			{
				GameData.inventory[1].setElementAt(new Integer(inventoryField(1, row) + 1), row);
				return true;
			}
		// The bag holds bagPages * 7 rows; 3 pages hold 21.
		if (GameData.inventory[0].size() >= GameData.bagPages * 7)
			return false;
		GameData.inventory[0].addElement(new Integer(id));
		GameData.inventory[1].addElement(new Integer(id > 1599 ? 1 : -1));
		GameData.inventory[2].addElement(new Integer(id > 1599 ? -1 : 1));
		GameData.inventory[3].addElement(new Integer(-1));
		return true;
	}

	/** Sells the row command 25 priced: one piece of equipment, or the whole stack. */
	void sell()
	{
		// This relies on currentItemId and primaryIndex as set when the row was offered. Any
		// loadItemInfo since then changes what is sold.
		int count = currentItemId <= 1599 ? 1 : inventoryField(1, primaryIndex);
		GameData.gold += sellPrice * count;
		for (int k = 0; k < 4; k++)
			GameData.inventory[k].removeElementAt(primaryIndex);
		// Slots pointing past the removed row move down by one, as the bag closes up.
		for (int k = 8; k < 16; k++)
			if (GameData.equipment[k] > primaryIndex)
				GameData.equipment[k]--;
		listTrade();
	}

	/** Line line of /data/chat/alert.txt in a message box over the current screen. */
	void alert(int line)
	{
		messageId = line;
		messageTimer = 0;
		setMenuState(stateAlert);
	}

	/** The chosen fare's destination becomes the current map, entered at its arrival entry. */
	public void prepareVoyage()
	{
		short[] fare = fareRows[fareIndex];
		GameData.regionId = fare[0];
		GameData.townId = fare[1];
		canvas.entryIndex = fare[2];
	}

	/** Adds the loaded item's stats to the lead's equipment bonuses, or takes them off (101). */
	public void recalcStats()
	{
		// Bonuses 6 to 11 take item stats 1 to 6. Putting on and taking off only cancel when both
		// load the same grade.
		for (int i = 0; i < 6; i++)
			GameData.stats[6 + i] += statSign * itemStats[1 + i];
	}

	/** Reloads an item's name, grade and stats; row -1 takes the first bag row holding it. */
	public void refreshItem(short itemId, int row, boolean stats)
	{
		// The loop stops at the first matching row. With no match, row stays -1 and no grade is
		// read.
		for (int r = 0; row < 0 && r < GameData.inventory[0].size(); r++)
			if (inventoryField(0, r) == itemId)
				row = r;
		loadItemInfo(itemId, (short) row, 102, stats, true);
	}

	public void releaseBagImages()
	{
		bagImage = null;
	}

	public void releaseMenuImages()
	{
		itemIcons = null;
	}

	/** Closes a message over a detail screen and goes back to the screen under it. */
	public void runMessageAction()
	{
		setScreenState(savedScreenState);
		setMenuState(savedMenuState);
		// 999 marks that nothing is saved any more.
		savedScreenState = savedMenuState = 999;
	}

	/**
	 * Key 1 on a detail screen. Mode 0, the trade screen: buys the good under the cursor, offers
	 * a bag row for sale (command 25 prices it) or sells the offered row. Mode 1, quest index of
	 * the list: takes it (GameData.quests, questStates, questItems), or turns it in when
	 * this NPC takes it and its items are in the bag.
	 */
	public void showQuestDetail(int index, int mode)
	{
		if (mode == 0)
		{
			if (tradeFlag == 1)
				sell();
			else if (detailPage < secondaryItems.length)
				buy(secondaryItems[detailPage]);
			else
			{
				// The bag row is the cursor row less the number of goods.
				primaryIndex = (short) (detailPage - secondaryItems.length);
				loadItemInfo(primaryItems[primaryIndex], primaryIndex, 102, true, true);
				// At 2, the next idle frame in updateBase queues command 25 to price this row.
				tradeFlag = 2;
			}
			return;
		}
		int questId = questIds[index];
		int q = GameData.quests.indexOf(new Integer(questId));
		// nearbyNpc is an actor index here, not an NPC row.
		boolean single = actors[GameData.nearbyNpc].questCount == 1;
		savedScreenState = screenState == stateQuestDetail ? (single ? stateQuestDetail : 999) : screenState;
		savedMenuState = single ? stateQuestDetail : 999;
		// At most 8 quests are held; a ninth new quest falls to message 0.
		if (q < 0 && GameData.quests.size() < 8)
		{
			short[] info = canvas.readShorts("/data/quest_info.txt", 7, questId);
			q = GameData.quests.size();
			GameData.quests.addElement(new Integer(questId));
			GameData.questStates[q] = 0;
			GameData.questItems[q][0] = info[2];
			// Columns 1 and 2 are not read from the quest's row and start at -1.
			GameData.questItems[q][1] = GameData.questItems[q][2] = -1;
			GameData.questItems[q][3] = info[3];
			popupText = "接受任务 " + questNames[index];
		}
		else if (q >= 0 && GameData.questStates[q] != 8001 && readyQuest(GameData.nearbyNpc) == q)
		{
			finishQuest(q);
			popupText = toast;
		}
		else
		{
			savedScreenState = screenState;
			savedMenuState = menuState;
			// The messages are 0 for a quest that cannot be taken, 11 for one done, and 2 for one
			// taken whose items are not all held.
			messageId = q < 0 ? 0 : GameData.questStates[q] == 8001 ? 11 : 2;
			setScreenState(stateMessage);
			return;
		}
		messageTimer = 0;
		setScreenState(statePopup);
	}

	/** Sorts the bag rows by id (mode 1 up, -1 down); the equipped rows follow their items. */
	public void sortInventory(int mode)
	{
		int n = GameData.inventory[0].size();
		int[] order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		for (int i = 1; i < n; i++)
			for (int k = i; k > 0 && inventoryField(0, order[k]) * mode < inventoryField(0, order[k - 1]) * mode; k--)
			{
				int t = order[k];
				order[k] = order[k - 1];
				order[k - 1] = t;
			}
		Vector[] sorted = new Vector[4];
		for (int f = 0; f < 4; f++)
		{
			sorted[f] = new Vector();
			for (int i = 0; i < n; i++)
				sorted[f].addElement(GameData.inventory[f].elementAt(order[i]));
		}
		// Each equipped slot follows its row to the row's new position.
		for (int k = 8; k < 16; k++)
			for (int i = 0; i < n; i++)
				if (GameData.equipment[k] == order[i])
				{
					GameData.equipment[k] = (short) i;
					break;
				}
		// The vectors are replaced. Row numbers held elsewhere, such as primarySlots, keep the old
		// order until relisted.
		GameData.inventory = sorted;
	}

	/** The lead stands still while a dialog shows, from its first page. */
	public void startDialog()
	{
		stopWalking();
		// A scripted action is left as it is.
		if (actors[0].action == actionWalk)
			actors[0].action = actionStand;
		canvas.dialogPage = 0;
	}

	/**
	 * Starts script id; its text is line chat of the script's chat file (the callers pass the
	 * same line twice), which the caller loads. The end sequence's first scripts (251 to 254)
	 * play a cutscene once their dialog closes; the epilogue (275) sets up its figures.
	 */
	public void startScript(int id, int chat, int sameChat)
	{
		scriptId = id;
		chatIndex = chat;
		eventPending = id >= 251 && id <= 254;
		if (id == 275)
		{
			// The epilogue: the first six NPCs of the map see the lead off as it walks up.
			effectImages = new Image[6];
			effectCoords = new int[12];
			// The map must have at least six NPCs, with their images loaded by loadNpcData. These
			// points are map coordinates, without the camera offset.
			for (int k = 0; k < 6; k++)
			{
				short[] row = GameData.npcData[k];
				effectImages[k] = npcImages[row[1] >= 15 ? 13 : row[1]];
				effectCoords[k * 2] = row[2] * TILE + TILE / 2;
				effectCoords[k * 2 + 1] = row[3] * TILE + TILE - 4;
			}
			animFrame = 0;
			animFrames = 6;
		}
	}

	/** After an NPC's chat (and any completion script): finishes the quest turned in to it. */
	public void talkToNpc(int npc)
	{
		int q = readyQuest(npc);
		if (q >= 0)
			finishQuest(q);
	}

	/** Loads the primary list's selected item for the preview: its name, and its stats if asked. */
	public void updateItemPreview(boolean stats, boolean readGrade, boolean icon)
	{
		// Row -1 means no grade is read even when readGrade is true, so the last itemGrade is
		// used.
		loadItemInfo(primaryItems[primaryIndex], (short) -1, 102, stats, readGrade);
	}
}
