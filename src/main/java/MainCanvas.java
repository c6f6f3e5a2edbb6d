/*
 * Drives a full-screen MIDP game canvas. A Timer fires RefreshTask objects, and each one calls
 * run, which schedules the next task and asks for a repaint. paint and keyPressed then branch on
 * currentScreen and pass the work to the stage, title, battle or village screen object.
 * changeScreen builds the object for the new state and drops references to some of the others.
 * Persistence uses RecordStore records for options, mission flags, the save-slot index, play times
 * and 1350-int slot records, all through the shared saveData buffer that readRecord fills and
 * writeRecord drains. The rest of the class covers text and number resource parsers, line
 * wrapping, and PNG byte patching: row flipping, palette recolouring, and rewriting the CRC-32 and
 * Adler-32 checksums.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run is not started on its own thread here; RefreshTask calls it on the Timer thread for each
 * refresh.
 */
public class MainCanvas extends Canvas implements Runnable
{
	//--------------------
	// Fields
	//--------------------
	Display display;							// 显示控制
	/**
	 * paint stores its Graphics here. Helpers called outside paint, such as drawLoadingStep
	 * through setLoadingStep, draw on whatever Graphics the last paint left behind.
	 */
	Graphics graphics;							// 画板
	GGame midlet;
	StageScreen stageScreen;
	TitleScreen titleScreen; // 主菜单/其他界面
	BattleScene battleScene;      // 战场
	VillageScreen villageScreen;

	MidiBackgroundPlayer music; // 音乐/背景控制
	GameData gameData;
	Actor savedActor;

	Random random = new Random();  // 随机数生成
	Thread thread;                 // 线程
	Timer timer;                   // 定时计时

	// MIDlet 按键码
	public final int keyUp       = -1;
	public final int keyDown     = -2;
	public final int keyLeft     = -3;
	public final int keyRight    = -4;
	public final int keyFire      = -5;
	public final int keyLeftSoft  = -6;
	public final int keyRightSoft = -7;
	public final int keyUpCode    = 90;
	public final int keyBackslash = 92;
	public final int keyStar      = 42;
	public final int keyHash      = 35;
	/**
	 * The digit keys hold the character codes '0' to '9', which keyPressed receives for number
	 * keys. This lets checks such as key5 or key2 accept a digit alongside fire or a direction.
	 */
	public int key0               = '0';
	public int key1               = '1';
	public int key2               = '2';
	public int key3               = '3';
	public int key4               = '4';
	public int key5               = '5';
	public int key6               = '6';
	public int key7               = '7';
	public int key8               = '8';
	public int key9               = '9';

	/**
	 * currentScreen holds one of these values. stateTitleIntro and stateEnding are never stored,
	 * because changeScreen records both as stateTitleMenu.
	 */
	public final int stateTitle   = 1;
	public final int stateLoad    = 2;
	public final int stateTitleIntro    = 3;
	public final int stateTitleMenu    = 4;
	public final int stateEnding  = 12;
	public final int stateMission = 11;
	public final int stateBattle  = 6;
	public final int stateVillage  = 7;
	public final int stateExit    = 99;


	public static final int rowHeight = 24;
	public static int       defaultCharWidth;           // 默认字符宽度
	/**
	 * Starts at 0, which matches no branch in paint or keyPressed, so nothing is drawn or
	 * dispatched until a state is set.
	 */
	int currentScreen = 0;  // 当前状态
	int pendingScreen = 0;
	/**
	 * Filled by initCrcTable. crc32 indexes it directly, so the table must be built before
	 * mirrorPng or writePalette runs.
	 */
	int[] crcTable;
	/**
	 * Static and fixed to 176 by 220 in the constructor. computeOffsets centres a 176 by 202
	 * layout within them.
	 */
	static int screenWidth;
	static int screenHeight;
	Image loadingImage;
	Image backImage;
	Image frameImage;
	Image[] menuIcons;
	Image[] bottomIcons;
	Image[] spareImages;
	/**
	 * On an Error while loading an image, loadImage replaces this array and spareImages with fresh
	 * empty arrays of 385 and 320 entries.
	 */
	Image[] imageCache;
	Image[] iconImages;
	Image[] clockImages;
	Image cornerIcon;
	Image[] headerImages;
	Image[] extraImages;
	// 刷新间隔（ms）
	int[] delayTable = new int[] {210, 160, 110, 55, 5};
	/**
	 * Kept in 0 to 3 by incrementWrap and decrementWrap with max 3. It is stored as the first int
	 * of the options record, and drawOptionMenu fills that many speed cells.
	 */
	int   speedLevel      = 2;
	/**
	 * Toggled between 0 and 1. playSound passes it as the gain, and drawOptionMenu shows icon 11
	 * for 0 and icon 10 otherwise.
	 */
	int   musicVolume  = 1;
	int   soundOn      = 1;  //音效开关
	int   levelSetting = 1;
	int   speedSetting = 0;
	/**
	 * Shared buffer for every record method. readRecord only replaces it when a record exists, so
	 * each loader sets it back to null after copying, which makes a later null check mean that no
	 * record was found.
	 */
	int[] saveData;
	/**
	 * resumeFromPause restarts music in battle or village only when this is 99.
	 */
	int   subState     = 0;
	int   volumeSetting = 0;
	int   pendingAction = 0;
	int   offsetX          = 0, offsetY = 0;
	boolean paused         = false, loadingActive = false, newGame = false, mapStarted = false, resumeFlag = false;
	boolean exitRequested  = false, firstFrame    = true, soundChanged = false, timeReset = false;
	String[]  titleLines;
	String[]  helpLines;
	String    selectedItemName;
	String    subtitle;
	String    parsedText;
	String[]  menuText;
	String[]  mapNames;
	String[]  dialogLines;
	String[]  scrollText;
	String[]  stageHints;
	String[]  noticeLines;
	String[]  creditLines;
	String[]  stageCodes;
	String    statusText;
	String    promptText;
	String[]  optionLabels;
	int frameCounter          = 0;
	int optionRow             = 0;
	int helpPage            = 0;
	int slotCursor           = 0;
	int[] helpPageRead;
	/**
	 * 999 means no key. In the mission state keyPressed stores each code here, and clearKeys puts
	 * 999 back.
	 */
	int lastKey               = 999;
	int heldKey;
	int dialogPage            = 0;
	int dialogPageCount       = 0;
	int    ticks               = 0;
	long   startTime           = 0L;
	long   currentTime         = 0L;
	/**
	 * Text rows on each of the thirteen help pages. Six rows fit on screen, so rows minus 6 is the
	 * last scroll position; a 20-row page scrolls from 0 to 14.
	 */
	int[]  helpPageRows = new int[]{
		20, 8, 11, 7, 10, 8, 9, 8, 9, 11, 10, 7, 6, 
	};
	int listScroll = 0;
	/**
	 * 99 hides the loading screen. Values 1 to 8 are the progress steps drawn by drawLoadingStep.
	 */
	int loadingStep = 99;
	int[] sendCounts;
	short[] slotBuffer1 = new short[] {0, 0};
	/**
	 * loadGameState restores ints 0 and 1 of a slot record here, and ints 2 and 3 into
	 * slotBuffer1. resetGameState sets savedPos to -1 and -1.
	 */
	short[] savedPos = new short[] {-1, -1};
	short[] slotBuffer3 = new short[] {-1, -1};
	short savedDirection = -1;
	short hintIndex = 0;
	short selectedSlot = -1;
	int entryIndex    = 0;
	boolean showHint = false;
	boolean showDialog = false;
	boolean inputLocked = false;
	boolean autoMode = false;
	/**
	 * Six ints. Indices 0 to 3 are two pairs of existence flag (-1 when empty) and map code, one
	 * pair per slot. Indices 4 and 5 hold each slot's level, rebuilt by loadAllSaves and never
	 * saved.
	 */
	int[] saveSlots;
	/**
	 * Per slot, hours, minutes and seconds played, written by updatePlayTime and stored flat by
	 * saveRecords.
	 */
	int[][] playTimes;
	int lastSlot                  = -1;
	int       selectedSave = -1;
	/**
	 * Thirteen ints, set to 1 once completeMission marks a mission. Always allocated by
	 * loadMissions, all 0 when no record exists.
	 */
	int[] missionFlags;
	String inputText;
	int inputLength = 0;
	/**
	 * Set to false by hideNotify. paint then shows the pause text, and keyPressed only waits for
	 * fire.
	 */
	boolean canDraw = true;
	Font font;
	boolean useSmallFont = false;
	/**
	 * Refreshed from the font at the start of every paint. drawHighlight uses it as the bar height
	 * and drawHelpPage as the row spacing.
	 */
	int lineHeight;
	int textOffset = 0;
	int lineGap = 4;
	/**
	 * Added to every text y position in the menu and save-slot drawing.
	 */
	int fontOffset = 0;
	// Runtime/memory stats
	Runtime runtime;
	long    totalMemoryKb, freeMemoryKb, usedMemoryKb;
	public Image softKeyImage;
	boolean epilogue = false;
	int playCount = 0;
	/**
	 * Stops music. If the player is walking on the main village or battle screen and the game is
	 * not paused, it also stops the walk and sets the actor to stand at frame 0, so the actor does
	 * not keep walking while the canvas is hidden.
	 */
	protected void hideNotify()
	{
		music.stop();
		if (currentScreen == stateVillage && villageScreen.screenState == villageScreen.stateMain && villageScreen.actors[0].action == villageScreen.actionWalk && !paused)
		{
			villageScreen.stopWalking();
			villageScreen.actors[0].action = villageScreen.actionStand;
			villageScreen.actors[0].frame = 0;
		}
		else if (currentScreen == stateBattle && battleScene.screenState == battleScene.stateMain && battleScene.actors[0].action == battleScene.actionWalk && !paused)
		{
			battleScene.stopWalking();
			battleScene.actors[0].action = battleScene.actionStand;
			battleScene.actors[0].frame = 0;
		}
		// With canDraw false, paint shows the pause text and keyPressed only reacts to fire, which
		// calls resumeFromPause to resume.
		canDraw = false;
	}

	public void drawPauseMenu()
	{
		fillRect(0, 0, 0, 240, 320);
		graphics.setColor(16445378);
		graphics.drawString("\u6309\u786e\u8ba4\u952e", screenWidth / 2, screenHeight / 2 + 5, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("\u7ee7\u7eed\u6e38\u620f", screenWidth / 2, screenHeight / 2 + 5 + 25, Graphics.HCENTER | Graphics.TOP);

	}

	/**
	 * Re-enables drawing. When the game is not paused, it replays sound 18 in menu states above
	 * stateLoad, and in battle or village only when subState is 99.
	 */
	public void resumeFromPause()
	{
		canDraw = true;
		if (!paused)
			if (currentScreen == stateBattle || currentScreen == stateVillage)
			{
				if (subState == 99)
					playSound(true, 18, musicVolume);
			}
			else if (currentScreen > stateLoad)
			{
				playSound(true, 18, musicVolume);
			}
	}

	/**
	 * Does nothing. Resuming waits for the fire key, which keyPressed routes to resumeFromPause
	 * while canDraw is false.
	 */
	protected void showNotify()
	{
	}

	/**
	 * 构造器
	 * @param midlet
	 */
	public MainCanvas (GGame midlet)
	{
		// 初始化MIDlet和画面
		this.midlet = midlet;
		canDraw = true;
		setFullScreenMode(true);
		// The size is fixed rather than taken from the device. computeOffsets then gives offsetX
		// 176 - 176 = 0 and offsetY (220 - 202) / 2 = 9.
		screenWidth = 176;
		screenHeight = 220;
		computeOffsets();
		// A negative argument measures the default font's width of one wide character.
		// splitTextLines uses that width for its line budget.
		setCharWidth(-1);

		// 初始化Image
		clockImages = new Image[3];
		// Loads three frames from /img/ui/25.png to /img/ui/27.png. drawLoadingStep alternates
		// frames 0 and 1 with the step and always draws frame 2 as the bar.
		for (int i = 0; i < clockImages.length; i++)
		{
			clockImages[i] = loadImage("/img/ui/" + (25 + i) );
		}

		// 创建计时器
		timer = new Timer();
		// Only this first task is scheduled here. Each run schedules the next one-shot task, so
		// this single call starts the whole refresh chain.
		timer.schedule(new RefreshTask(this, this), 1000); // 1000毫秒后首次刷新
	}

	/**
	 * Draws at once, with the Graphics kept from the last paint, instead of waiting for repaint,
	 * because callers set steps in the middle of a long load.
	 */
	public void setLoadingStep(int step)
	{
		this.loadingStep = step;
		drawLoadingStep();
	}

	/**
	 * 当前区号与地图号是否为特殊地图
	 * @return
	 */
	public boolean isSpecialMap()
	{
		// True for exactly twelve region and town pairs, five of them in region 8. playBgm tests
		// the same pairs before choosing sound 22, so a change to one list needs the same change
		// in the other.
		boolean pending = false;
		if (GameData.regionId == 1 && GameData.townId == 17 || GameData.regionId == 2 && GameData.townId == 13 || GameData.regionId == 3 && GameData.townId == 15 || GameData.regionId == 4 && GameData.townId == 14
		        || GameData.regionId == 5 && GameData.townId == 16 || GameData.regionId == 6 && GameData.townId == 21 || GameData.regionId == 7 && GameData.townId == 18 || GameData.regionId == 8 && GameData.townId == 3
		        || GameData.regionId == 8 && GameData.townId == 7 || GameData.regionId == 8 && GameData.townId == 11 || GameData.regionId == 8 && GameData.townId == 15 || GameData.regionId == 8 && GameData.townId == 16)
		{
			pending = true;
		}
		return pending;
	}

	/**
	 * helpPageRead must exist with at least 13 entries. completeMission only writes the record the
	 * first time, so calling this again after all pages are read costs nothing.
	 */
	public void checkAllHelpRead()
	{
		boolean allCleared = true;
		// Thirteen flags, one per helpPageRows entry. When all of them are set, mission 0 completes.
		for (int i = 0; i < 13; i++)
		{
			if (helpPageRead[i] == 0)
			{
				allCleared = false;
				break;
			}
		}
		if (allCleared)
		{
			completeMission(0);
		}
	}

	/**
	 * 线程实现方法,渲染界面
	 */
	public void run()
	{

		// The post-increment compares the old value, so the counter climbs to 601 before it resets
		// to 0.
		if (repaintTick++ > 600)
		{
			repaintTick = 0;
		}
		if (currentScreen == stateTitle || currentScreen == stateTitleIntro || currentScreen == stateTitleMenu)
		{
			// Title states use delayTable[4], which is 5 ms. The loading state uses the same 5 ms
			// written as a literal.
			timer.schedule(new RefreshTask(this, this), delayTable[4]);
		}
		else if (currentScreen == stateLoad)
		{
			timer.schedule(new RefreshTask(this, this), 5);
		}
		else
		{
			// speedLevel stays in 0 to 3 (incrementWrap with max 3), so the index falls in 1 to 4 of
			// delayTable, from 160 ms down to 5 ms.
			timer.schedule(new RefreshTask(this, this), delayTable[speedLevel + 1]);
		}
		// repaint only queues a paint, and paint then runs on the UI thread. The next task is
		// already scheduled, so a slow paint does not stop the chain.
		repaint();
		try
		{
			Thread.sleep(5);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * 按键捕获
	 * @param keyCode
	 */
	protected void keyPressed(int keyCode)
	{
		if (canDraw)
		{
			// Keys are ignored during loading.
			if (currentScreen == stateLoad)
			{
			}

			else if (currentScreen == stateTitleMenu)
			{
				titleScreen.handleKey(keyCode);
			}
			else if (currentScreen == stateBattle)
			{
				battleScene.onKeyPressed(keyCode);
			}
			else if (currentScreen == stateVillage)
			{
				villageScreen.handleKey(keyCode);
			}
			else if (currentScreen == stateMission)
			{
				// The mission state only records the code; no handler is called from here.
				lastKey = keyCode;
			}

		}
		else if (keyCode == keyFire)
		{
			resumeFromPause();
		}
	}

	/**
	 * 按键捕获
	 * @param keyCode
	 */
	protected void keyReleased(int keyCode)
	{
		// Only battle and village receive releases. Unlike keyPressed, this does not check
		// canDraw.
		if (currentScreen == stateBattle)
		{
			battleScene.onKeyReleased(keyCode);
		}
		else if (currentScreen == stateVillage)
		{
			villageScreen.handleDirectionRelease(keyCode);
		}
	}

	/**
	 * Translates device codes into the game's own codes: up -1 to 1, left -3 to 2, right -4 to 5,
	 * down -2 to 6, fire -5 to 8, left soft -6 to 90, right soft -7 to 92, -8 to 99, and 0 or -10
	 * to 130. Any other code, such as a digit character, is returned unchanged.
	 */
	public int mapKeyCode(int keyCode)
	{
		switch (keyCode)
		{
			case -8:
				return 99;

			case 0:
			case -10:
				return 130;

			case -1:
				return 1;

			case -2:
				return 6;

			case -3:
				return 2;

			case -4:
				return 5;

			case -5:
				return 8;

			case -6:
				return keyUpCode;

			case -7:
				return 92;

		}
		return keyCode;
	}

	/**
	 * 画布绘制
	 * @param g
	 */
	public void paint(Graphics g)
	{
		try
		{
			graphics = g;
			// Font.getFont(0, 0, 8) is the system face, plain style, small size. The font and
			// lineHeight are reset on every paint, so a screen that changes the font only affects
			// that frame.
			font = Font.getFont(0, 0, 8);
			g.setFont(font);
			lineHeight = font.getHeight();
			if (canDraw)
			{
				if (currentScreen == stateTitle)
				{
					// The first paint in the title state builds the stage screen through
					// changeScreen and draws nothing in that frame.
					changeScreen(stateLoad);
				}
				else if (currentScreen == stateLoad)
				{
					stageScreen.render(g);
				}
				else if (currentScreen == stateTitleIntro || currentScreen == stateTitleMenu || currentScreen == stateMission)
				{
					titleScreen.paint(g);
				}
				else if (currentScreen == stateBattle)
				{
					battleScene.renderFrame(g);
				}
				else if (currentScreen == stateVillage)
				{
					villageScreen.paint(g);
				}
				if (loadingActive)
				{
					onLoadTick();
				}
			}
			else
			{
				drawPauseMenu();
			}
		}
		catch (Exception e) {
			// An exception from any screen's paint is printed and the frame is dropped instead of
			// leaving paint.
			e.printStackTrace();
		}
	}
	public static int repaintTick = 0;
	/**
	 * Runs garbage collection, then writes used and free memory in KB into a 180 by 20 white
	 * strip. It leaves the clip set to that strip.
	 */
	void drawMemoryUsage()
	{
		System.gc();
		runtime = Runtime.getRuntime();
		totalMemoryKb = runtime.totalMemory() / 1024;
		freeMemoryKb = runtime.freeMemory() / 1024;
		usedMemoryKb = totalMemoryKb - freeMemoryKb;

		graphics.setColor(255, 255, 255);
		graphics.setClip(0, 0, 180, 20);
		graphics.fillRect(0, 0, 180, 20);
		graphics.setColor(255, 0, 0);
		graphics.drawString("use=" + usedMemoryKb + "  free=" + freeMemoryKb, 0, 1, 0);

	}

	public void computeOffsets()
	{
		// Centres the 176 by 202 layout. A positive difference is halved; for example, a 240-pixel
		// width gives (240 - 176) / 2 = 32. A negative difference is kept whole, so a smaller
		// screen shifts the layout by the full amount.
		offsetX = screenWidth - 176;
		if (offsetX > 0)
		{
			offsetX /= 2;
		}
		offsetY = screenHeight - 202;
		if (offsetY > 0)
		{
			offsetY /= 2;
		}
	}

	/**
	 * @param screen
	 */
	public void changeScreen(int screen)
	{
		// Case numbers match the state constants. Screens 3 and 12 end up stored as
		// stateTitleMenu, so their keys and paint go to titleScreen.
		switch (screen)
		{
				// 初始化主菜单
			case 1:
				// State 1 reads the slot index, options and mission flags, then creates the music
				// player. playSound, stopMusic and hideNotify all call music, so this case has to
				// run before any of them.
				loadAllSaves();
				loadOptions();
				loadMissions();
				music = new MidiBackgroundPlayer();
				break;

			case 2:
				stageScreen = new StageScreen(this, offsetX, offsetY);
				stageScreen.setMode(stageScreen.stateStart);
				stageScreen.load();
				break;

			case 3:
				// Drops the stage screen so its resources can be collected once the title screen
				// takes over.
				stageScreen = null;
				titleScreen = new TitleScreen(this, offsetX, offsetY);
				titleScreen.loadTitleImages();
				titleScreen.setMode(titleScreen.stateIntro);
				playSound(true, 15, musicVolume);
				break;

			case 4:
				villageScreen = null;
				battleScene = null;
				titleScreen = new TitleScreen(this, offsetX, offsetY);
				titleScreen.loadBannerImage();
				titleScreen.loadSmallTitleImages();

				titleScreen.setMode(titleScreen.headerY);
				titleScreen.setNextState(2, false);
				titleScreen.setDelay();
				titleScreen.fadeCounter = 40;
				// Returning to the main menu clears paused, so resumeFromPause will replay menu
				// music.
				paused = false;
				playSound(true, 15, musicVolume);
				break;

				// 战斗
			case 6:
				// The other screens are released before System.gc so their memory can be reclaimed
				// before the battle scene allocates its own.
				stageScreen = null;
				villageScreen = null;
				titleScreen = null;

				System.gc();                                      // 清空垃圾缓存
				stopMusic();
				firstFrame = false;
				battleScene = new BattleScene(this, offsetX, offsetY);
				battleScene.setScreenState(battleScene.stateLoading);
				break;

			// Unlike the battle case, music is not stopped here.
			case 7:
				stageScreen = null;
				battleScene = null;
				titleScreen = null;

				System.gc();                                      // 清空垃圾缓存
				firstFrame = false;
				villageScreen = new VillageScreen(this, offsetX, offsetY);
				villageScreen.setScreenState(villageScreen.stateLoading);
				break;

			// Case 12 needs titleScreen to exist already. It only switches that screen's
			// sub-state.
			case 12:
				titleScreen.setSubState(titleScreen.stateMenu);
				break;

			case 99:

				// Runs the MIDlet's cleanup with the unconditional flag, then tells the platform
				// the application has ended.
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				break;
		}

		// Loaded on the first screen change and kept after that. loadImage returns null instead of
		// throwing, so a missing image is simply tried again on the next change.
		if (softKeyImage == null)
		{
			try
			{
				softKeyImage = loadImage("/img/ui/114");
			}
			catch (Exception ex)
			{
			}
		}
		if (!(screen == stateTitleIntro || screen == stateEnding))
			currentScreen = screen;
		else
			currentScreen = stateTitleMenu;
	}

	/**
	 * 完成目标任务
	 *
	 * @param index 任务序号
	 */
	public void completeMission(int index)
	{
		// Only the first completion of each mission writes the record; repeated calls do nothing.
		if (missionFlags[index] == 0)
		{
			missionFlags[index] = 1;
			saveMissions();
		}
	}

	/**
	 * 随机生成数实现
	 * @param number 最大数值
	 * @return      生成的数字
	 */
	public int randomInt(int number)
	{
		// nextInt() % number lies between -(number - 1) and number - 1, and negation folds it into
		// 0 to number - 1. For example, -7 % 5 gives -2, which becomes 2. A number of 0 throws
		// ArithmeticException.
		int ran = random.nextInt() % number;
		if (ran < 0)
		{
			ran = -ran;
		}
		return (ran);
	}

	/**
	 * 加载图片
	 * @param path
	 * @return
	 */
	public Image loadImage(String path)
	{
		// Appends .png to the path and returns null if creation throws an Exception. On an Error
		// such as OutOfMemoryError, it drops both image caches, runs garbage collection,
		// reallocates them empty and tries once more.
		Image image = null;
		try
		{
			image = Image.createImage(path + ".png");
		}
		catch (Exception e)
		{
		}
		catch (Error error)
		{
			imageCache = null;
			spareImages = null;
			System.gc();
			imageCache = new Image[385];
			spareImages = new Image[320];
			try
			{
				image = Image.createImage(path + ".png");
			}
			catch (Exception ex1)
			{
			}
		}
		return image;

	}

	public void clearKeys()
	{
		lastKey = 999;
		heldKey = 0;
	}

	/**
	 * The main story is over: one more play through, and story flag 22 keeps the end sequence
	 * from starting again.
	 */
	public void finishGame()
	{
		playCount++;
		GameData.flags[22] = 1;
	}

	public void startLoading()
	{
		// paint checks loadingActive on every frame; stopLoading clears it and releases the image.
		loadingActive = true;
		loadingImage = loadImage("/img/load");
	}

	public void stopLoading()
	{
		loadingActive = false;
		loadingImage = null;
	}

	public void loadHeaderImages()
	{
		// Seven slots: 0 to 3 hold title images m_16 to m_19, 4 and 5 hold ui 21 and 22, and 6
		// holds ui 16. drawTitleBar reads slots 0 to 3 and 6, so this must run before it.
		headerImages = new Image[7];
		for (int i = 0; i < 4; i++)
		{
			headerImages[i] = loadImage("/img/title/m_" + (16 + i));
		}
		headerImages[4] = loadImage("/img/ui/21");
		headerImages[5] = loadImage("/img/ui/22");
		headerImages[6] = loadImage("/img/ui/16");
	}

	public void unloadHeaderImages()
	{
		headerImages = null;
	}

	public void loadBottomIcons()
	{
		// Sixteen slots, of which only 3, 4 and 6 are filled. drawHelpPage draws 3 and 4, and
		// draws 6 as the tens digit for pages 10 to 13.
		bottomIcons = new Image[16];
		bottomIcons[3] = loadImage("/img/title/m_22");
		bottomIcons[4] = loadImage("/img/title/m_23");
		bottomIcons[6] = loadImage("/img/title/m_25");
	}

	public void unloadBottomIcons()
	{
		bottomIcons = null;
	}

	public void loadMenuIcons()
	{
		// Slots 2 to 11 get m_21 to m_30, and slots 0, 1 and 12 stay null. drawOptionMenu reads
		// slots 3, 4 and 8 to 11.
		menuIcons = new Image[13];
		for (int i = 2; i < 12; i++)
		{
			menuIcons[i] = loadImage("/img/title/m_" + (i + 19));
		}
	}

	public void unloadMenuIcons()
	{
		menuIcons = null;
	}

	/**
	 * Returns patched PNG bytes from a resource. Mode 0 flips the rows, mode 1 flips and then
	 * recolours, and mode 2 recolours without flipping. Any exception gives null.
	 */
	public byte[] loadAndDecodeFile(String path, int mode, int colorCount, int colorRow, int monsterId)
	{
		byte[] encoded = null;
		try
		{
			byte[] raw = readResourceBytes(path);
			if (mode == 0)
			{
				encoded = mirrorPng(raw, 0, true);
			}
			if (mode == 1)
			{
				encoded = recolorMonsterSprite(null, mirrorPng(raw, 0, true), colorCount, colorRow, monsterId);
			}
			else if (mode == 2)
			{
				encoded = recolorMonsterSprite(null, raw, colorCount, colorRow, monsterId);
			}
		}
		catch (Exception ex)
		{
		}
		return encoded;
	}

	/**
	 * Row 0 of the monster's colour file lists the colours to match, and the row numbered by mode
	 * lists their replacements at the same positions. A palette entry equal to row-0 value j takes
	 * replacement j, and entries with no match stay 0. writePalette only accepts the result when
	 * the PNG's palette has exactly colorCount entries; otherwise the result is null.
	 */
	public byte[] recolorMonsterSprite(String colToggle, byte[] sprite, int colorCount, int mode, int monsterId)
	{
		byte[] result = null;
		int[][] colorPairs = new int[1][colorCount];
		int[][] sourceColors = new int[1][colorCount];
		int[] spriteData = new int[colorCount];
		colorPairs[0] = parseIntRow("/data/mon/mon_color_chg_" + monsterId + ".txt", colorCount, 0);
		sourceColors[0] = parseIntRow("/data/mon/mon_color_chg_" + monsterId + ".txt", colorCount, mode);
		try
		{
			int[] intSprite = readPalette(sprite);
			for (int i = 0; i < intSprite.length; i++)
			{
				for (int j = 0; j < colorCount; j++)
				{
					if (intSprite[i] == colorPairs[0][j])
					{
						spriteData[i] = sourceColors[0][j];
						break;
					}
				}
			}
			if (sprite != null)
			{
				result = writePalette(sprite, spriteData);
			}
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * Steps down and wraps 0 to max. For example, (0, 3) gives 3 and (2, 3) gives 1.
	 */
	public int decrementWrap(int value, int max)
	{
		if (value > 0)
		{
			value--;
		}
		else
		{
			value = max;
		}

		return value;
	}

	/**
	 * Steps up and wraps max, or anything above it, to 0. For example, (3, 3) gives 0 and (1, 3)
	 * gives 2.
	 */
	public int incrementWrap(int value, int max)
	{
		if (value < max)
		{
			value++;
		}
		else
		{
			value = 0;
		}

		return value;
	}

	public void handleContinueKey(int i, int j)
	{
		if (i == keyFire || i == key5)
		{
			// Only a slot whose existence flag is not -1 can be loaded. The setLoadingStep calls
			// between steps redraw the loading dots as progress.
			if (saveSlots[slotCursor * 2] != -1)
			{
				lastSlot = slotCursor;
				selectedSave = lastSlot;
				setLoadingStep(1);
				resetGameState();
				setLoadingStep(2);
				loadGameState(slotCursor);
				setLoadingStep(3);
				mapStarted = true;
				paused = false;
				// Starts the session clock that updatePlayTime measures against currentTime.
				startTime = System.currentTimeMillis();
				setLoadingStep(4);
				setLoadingStep(5);
				// Cleared so that getStageRank alone decides the rank for the loaded map.
				GameData.mapRank = 0;
				// The map code is (regionId + 1) * 100 + townId. For example, regionId 2 and
				// townId 13 give 313. getStageRank splits that back as table 2, index 13,
				// which gives 0, a battle map.
				int i1 = ((GameData.regionId + 1) * 100) + GameData.townId;
				GameData.mapRank = (short)getStageRank(i1);
				setLoadingStep(6);
				stopMusic();
				setLoadingStep(7);
				// Rank 1 opens the village screen; ranks 0 and 2 both open the battle scene.
				if (GameData.mapRank == 1)
					changeScreen(stateVillage);
				else
					changeScreen(stateBattle);

				setLoadingStep(8);
				// Returning to 99 stops drawLoadingStep from drawing over the new screen.
				loadingStep = 99;
			}
		}
		else if (i == -1 || i == key2)
		{
			slotCursor = decrementWrap(slotCursor, 1);
		}
		else if (i == -2 || i == key8)
		{
			slotCursor = decrementWrap(slotCursor, 1);
		}
	}

	/**
	 * 关卡说明界面的按键处理
	 * @param keyCode
	 */
	public void handleHelpKey(int keyCode)
	{
		// Fire, 5, -4 and 6 move to the next of the thirteen pages (0 to 12); -3 and 4 move back.
		// Six rows fit on screen, so a page of six rows or fewer counts as read as soon as it is
		// shown.
		if (keyCode == -5 || keyCode == key5 || keyCode == -4 || keyCode == key6)
		{
			helpPage = incrementWrap(helpPage, 12);
			if (helpPageRows[helpPage] - 6 <= 0)
			{
				helpPageRead[helpPage] = 1;
			}
		}
		else if (keyCode == -3 || keyCode == key4)
		{
			helpPage = decrementWrap(helpPage, 12);
			if (helpPageRows[helpPage] - 6 <= 0)
			{
				helpPageRead[helpPage] = 1;
			}
		}
		else if (keyCode == -1 || keyCode == key2)
		{
			if (listScroll > 0)
			{
				listScroll--;
			}
		}
		else if (keyCode == -2 || keyCode == key8)
		{
			if (listScroll < helpPageRows[helpPage] - 6)
			{
				listScroll++;
			}
			// Reaching the last scroll position marks a long page as read; for a 20-row page that
			// happens at listScroll 14.
			if (listScroll == helpPageRows[helpPage] - 6)
			{
				helpPageRead[helpPage] = 1;
			}
		}
		if (keyCode == -5 || keyCode == key5 || keyCode == -4 || keyCode == key6 || keyCode == -3 || keyCode == key4)
		{
			listScroll = 0;
			layoutText(readLine("/data/method_" + helpPage + ".txt", 0, helpPageRows[helpPage] * 20), 20, helpPageRows[helpPage], 3);
		}
	}

	/**
	 * 设置界面的按键处理
	 * @param keyCode
	 */
	public void handleOptionKey(int keyCode)
	{
		// Two rows: row 0 cycles speedLevel through 0 to 3, and row 1 toggles musicVolume. Changes
		// are only kept in memory until saveOptions writes them.
		if (keyCode == -1 || keyCode == key2)
		{
			optionRow = decrementWrap(optionRow, 1);
		}
		else if (keyCode == -2 || keyCode == key8)
		{
			optionRow = incrementWrap(optionRow, 1);
		}
		else if (keyCode == -5 || keyCode == key5 || keyCode == -4 || keyCode == key6)
		{
			if (optionRow == 0)
			{
				speedLevel = incrementWrap(speedLevel, 3);
			}
			else if (optionRow == 1)
			{
				musicVolume = incrementWrap(musicVolume, 1);
				// Replays sound 18 at the new volume so the change is heard right away.
				// soundChanged records that the volume was touched.
				playSound(true, 18, musicVolume);
				soundChanged = true;
			}
		}
		else if (keyCode == -3 || keyCode == key4)
		{
			if (optionRow == 0)
			{
				speedLevel = decrementWrap(speedLevel, 3);
			}
			else if (optionRow == 1)
			{
				musicVolume = decrementWrap(musicVolume, 1);
				playSound(true, 18, musicVolume);
				soundChanged = true;
			}
		}
	}

	/**
	 * 按当前区域与地图播放对应音乐
	 */
	public void playBgm()
	{
		// mapRank holds the rank from getStageRank. On ordinary maps, the special map codes
		// from isSpecialMap take sound 22 before the per-area choice.
		if (GameData.mapRank == 0)
		{
			if (GameData.regionId == 1 && GameData.townId == 17 || GameData.regionId == 2 && GameData.townId == 13 || GameData.regionId == 3 && GameData.townId == 15 || GameData.regionId == 4 && GameData.townId == 14
			        || GameData.regionId == 5 && GameData.townId == 16 || GameData.regionId == 6 && GameData.townId == 21 || GameData.regionId == 7 && GameData.townId == 18 || GameData.regionId == 8 && GameData.townId == 3
			        || GameData.regionId == 8 && GameData.townId == 7 || GameData.regionId == 8 && GameData.townId == 11 || GameData.regionId == 8 && GameData.townId == 15 || GameData.regionId == 8 && GameData.townId == 16)
			{
				playSound(true, 22, musicVolume);
			}
			else if (GameData.regionId == 0 || GameData.regionId == 3)
			{
				playSound(true, 18, musicVolume);
			}
			else if (GameData.regionId == 1)
			{
				playSound(true, 19, musicVolume);
			}
			else if (GameData.regionId == 2 || GameData.regionId == 4 || GameData.regionId == 5 || GameData.regionId == 7)
			{
				playSound(true, 20, musicVolume);
			}
			else if (GameData.regionId == 6 || GameData.regionId == 8 || GameData.regionId == 9)
			{
				playSound(true, 21, musicVolume);
			}
		}
		else if (GameData.mapRank == 1)
		{
			// Rank 1 maps, which are villages, play 16, and rank 2 maps play 17. Any other rank
			// leaves the current music alone.
			playSound(true, 16, musicVolume);
		}
		else if (GameData.mapRank == 2)
		{
			playSound(true, 17, musicVolume);
		}
	}

	/**
	 * 播放声音（音效开启时，且编号大于14并排除23、24、89、90）
	 */
	public void playSound(boolean loop, int soundId, int mode)
	{
		// mode is used both as the gain and as the play argument. music must already exist, which
		// changeScreen(1) ensures.
		boolean playable = false;
		if (soundOn == 1 && soundId > 14 && soundId != 23 && soundId != 24 && soundId != 89 && soundId != 90)
		{
			playable = true;
		}
		if (playable)
		{
			music.setGain(mode);
			music.play(loop, soundId, mode);
		}
	}

	public void stopMusic()
	{
		music.stop();
	}

	void enterLoadMenu()
	{
		changeScreen(12);
	}

	/**
	 * color is a packed 0xRRGGBB value, as Graphics.setColor(int) expects.
	 */
	public void fillRect(int color, int x, int y, int width, int height)
	{
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public void onLoadTick()
	{
	}

	/**
	 * 绘制读取进度画面
	 */
	public void drawLoadingStep()
	{
		// 99 means no loading screen. Below that the clock frame alternates with the step, and
		// each of 9 dots turns light once its step has passed.
		if (loadingStep < 99)
		{
			fillRect(0, 0, 0, screenWidth, screenHeight);
			graphics.drawImage(clockImages[loadingStep % 2], offsetX + 64, offsetY + 67, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(clockImages[2], offsetX + 54, offsetY + 120, Graphics.LEFT | Graphics.TOP);
			for (int i = 0; i < 9; i++)
			{
				// Dot i takes the first colour while loadingStep - 1 <= i. At step 3, for example,
				// dots 0 and 1 take the second colour and dots 2 to 8 the first.
				if (loadingStep - 1 <= i)
				{
					fillRect(4736582, offsetX + 88 + i * 4, offsetY + 124, 2, 2);
				}
				else
				{
					fillRect(16777215, offsetX + 88 + i * 4, offsetY + 124, 2, 2);
				}
			}
		}
	}

	/**
	 * 绘制单行选中条
	 */
	public void drawHighlight(int color, Image left, Image right, int x, int y, int width)
	{
		// The bar is one lineHeight tall. The end images sit 1 pixel down, with the right one at x
		// + width - 10.
		fillRect(color, x, y, width, lineHeight);
		graphics.drawImage(left, x, y + 1, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(right, x + width - 10, y + 1, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * 绘制双行选中条
	 */
	public void drawDoubleHighlight(int color, Image left, Image right, int x, int y, int width)
	{
		// A 36-pixel bar for the two-line slot entries, with end images repeated at y + 2 and y +
		// 21.
		fillRect(color, x, y, width, 36);
		graphics.drawImage(left, x, y + 2, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(left, x, y + 21, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(right, x + width - 10, y + 2, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(right, x + width - 10, y + 21, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * 绘制存档列表
	 */
	public void drawSaveSlots(Image left, Image right, int y, int mode, int selected)
	{
		// Selections 0 and 1 are the two slots and get double bars 44 pixels apart. Values 2 and
		// up get single bars from y + 98, 30 pixels apart.
		String[] timeParts = {"", "", ""};
		if (selected < 2)
		{
			drawDoubleHighlight(9207904, left, right, offsetX + 13, y + 25 + selected * 44, 152);
		}
		else
		{
			drawHighlight(9207904, left, right, offsetX + 13, y + 98 + (selected - 2) * 30, 152);
		}
		for (int i = 0; i < 2; i++)
		{
			if (i == selected)
			{
				graphics.setColor(16445378);
			}
			else
			{
				graphics.setColor(7168321);
			}
			// An empty slot shows a label with its number. A filled slot shows its map name, if
			// mapNames reaches that index, and a line built from level and zero-padded play time;
			// level 7 after 1 hour 5 minutes 9 seconds reads 7/01:05:09.
			if (saveSlots[i * 2] == -1)
			{
				graphics.drawString("\u8bb0\u5f55\u7a7a\u95f4 " + (i + 1), screenWidth / 2, y + 30 + i * 46 + fontOffset, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				if (i < mapNames.length)
				{
					graphics.drawString(mapNames[i], offsetX + 45, y + 25 + i * 44 + fontOffset, Graphics.LEFT | Graphics.TOP);
				}
				for (int j = 0; j < 3; j++)
				{
					if (playTimes[i][j] >= 10)
					{
						timeParts[j] = String.valueOf(playTimes[i][j]);
					}
					else
					{
						timeParts[j] = "0" + String.valueOf(playTimes[i][j]);
					}
				}
				graphics.drawString(saveSlots[4 + i] + "/" + timeParts[0] + ":" + timeParts[1] + ":" + timeParts[2], offsetX + 45, y + 45 + i * 44 + fontOffset, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * 绘制关卡详情
	 * @param offset 偏移行
	 */
	public void drawHelpPage(int offset)
	{
		graphics.setColor(16445378);
		graphics.drawString(mapNames[0].trim(), screenWidth / 2, offset + 25 + fontOffset, Graphics.HCENTER | Graphics.TOP);
		int i = 1;
		// Shows the title line, then up to five text lines from listScroll + 1. Missing lines are
		// skipped.
		for (int counter2 = listScroll + 1; counter2 < listScroll + 6; counter2++)
		{
			if (counter2 >= mapNames.length)
			{
				continue;
			}
			graphics.drawString(mapNames[counter2], offsetX + 14, offset + 27 + i++ * lineHeight + fontOffset, Graphics.LEFT | Graphics.TOP);
		}

		// The bar runs from 0 to rows minus 6. drawProgressBar draws nothing when max is 0 or
		// less, which is the case when the page fits on screen.
		drawProgressBar(offsetX + 149, offset + 42, 82, listScroll, helpPageRows[helpPage] - 6);
		graphics.drawImage(bottomIcons[3], offsetX + 66, offset + 154, Graphics.LEFT | Graphics.TOP);
		// The page number is split into an image tens digit and a text units digit. helpPage 11 is
		// page 12, so bottomIcons[6] is drawn and then "2/13".
		if ((helpPage + 1) / 10 > 0)
		{
			graphics.drawImage(bottomIcons[5 + (helpPage + 1) / 10], offsetX + 77, offset + 154, Graphics.LEFT | Graphics.TOP);
		}
		graphics.drawString(new StringBuffer().append((helpPage + 1) % 10).append("/13").toString(), offsetX + 83, offset + 149, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(bottomIcons[4], offsetX + 110, offset + 154, Graphics.LEFT | Graphics.TOP);

	}

	/**
	 * 绘制滚动条
	 * @param x       偏移量
	 * @param y       偏移量
	 * @param length  滚动条长度
	 * @param current 当前进度
	 * @param max     最大进度
	 */
	public void drawProgressBar(int x, int y, int length, int current, int max)
	{
		// The thumb position goes through a whole-number percentage. With length 82, current 7 and
		// max 14, the percentage is 50 and the offset is (82 - 9) * 50 / 100 = 36; at 100 percent
		// the 7-pixel thumb ends inside the 82-pixel track.
		int counter6 = 0;
		int counter7 = 0;
		if (max > 0)
		{
			fillRect(2694666, x, y, 2, length);
			counter6 = current * 100 / max;
			counter7 = (length - 9) * counter6 / 100;
			fillRect(2694666, x - 1, y + 1 + counter7, 4, 7);
			fillRect(16445377, x, y + 2 + counter7, 2, 5);
		}
	}

	/**
	 * 绘制设置菜单
	 * @param bg     选中条左图
	 * @param border 选中条右图
	 * @param y      偏移位置
	 */
	public void drawOptionMenu(Image bg, Image border, int y)
	{
		// Rows sit 20 pixels apart, starting at y + 55. Both rows draw arrow images at x + 104 and
		// x + 136.
		drawHighlight(9207904, bg, border, offsetX + 13, y + 55 + optionRow * 20, 152);
		for (int i = 1; i < 3; i++)
		{
			graphics.drawImage(menuIcons[3], offsetX + 104, y + 39 + i * 20, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(menuIcons[4], offsetX + 136, y + 39 + i * 20, Graphics.LEFT | Graphics.TOP);
		}

		setRowColor(optionRow, 0);
		graphics.drawString("\u8fd0\u884c\u901f\u5ea6", offsetX + 20, y + 54 + fontOffset, Graphics.LEFT | Graphics.TOP);
		setRowColor(optionRow, 1);
		graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e", offsetX + 20, y + 74 + fontOffset, Graphics.LEFT | Graphics.TOP);
		for (int j = 0; j < 3; j++)
		{
			graphics.drawImage(menuIcons[8], offsetX + 115, y + 59, Graphics.LEFT | Graphics.TOP);
			// A cell is filled for each level below speedLevel, so speedLevel 2 fills the cells at
			// x + 119 and x + 123 and leaves x + 127 empty.
			if (speedLevel > j)
			{
				graphics.drawImage(menuIcons[8], offsetX + 115 + j * 4 + 4, y + 59, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				graphics.drawImage(menuIcons[9], offsetX + 115 + j * 4 + 4, y + 59, Graphics.LEFT | Graphics.TOP);
			}
		}

		if (musicVolume == 0)
		{
			graphics.drawImage(menuIcons[11], offsetX + 115, y + 77, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			graphics.drawImage(menuIcons[10], offsetX + 115, y + 77, Graphics.LEFT | Graphics.TOP);
		}

	}

	/**
	 * 切换颜色
	 *
	 * @param row 当前选中行
	 * @param j   待绘制行
	 */
	public void setRowColor(int row, int j)
	{
		// The selected row gets the highlight colour, and every other row the dimmer text colour.
		if (row == j)
		{
			graphics.setColor(16445378);
		}
		else
		{
			graphics.setColor(7168321);
		}
	}

	private static final int PANEL_BORDERED = 1;
	private static final int PANEL_STANDARD = 2;

	/**
	 * Styles 0 and 1 draw the same three nested fills, and style 1 adds a hatched inner border.
	 * Style 2 draws an outline, side strips and a 60-pixel hatched band, with cornerIcon loaded on
	 * first use. Style 3 is like style 1 with a different hatch colour. Any other style draws
	 * nothing.
	 */
	public void drawFrame(int x, int y, int width, int height, int style)
	{
		switch (style)
		{
			case 0:
			case PANEL_BORDERED:
				fillRect(0, x, y, width, height);
				fillRect(3943956, x + 2, y + 2, width - 4, height - 4);
				fillRect(16445378, x + 3, y + 3, width - 6, height - 6);
				if (style == PANEL_BORDERED)
				{
					drawHatchedRect(3943956, x + 5, y + 5, width - 10, height - 10);
				}
				break;

			case PANEL_STANDARD:
				if (cornerIcon == null)
				{
					cornerIcon = loadImage("/img/ui/16");
				}
				graphics.setColor(3943956);
				graphics.drawRect(x, y, width - 1, height - 1);
				graphics.drawRect(x + 1, y + 1, width - 3, height - 1);
				fillRect(16445378, x + 2, y + 2, width - 2, lineHeight + 3);
				fillRect(16445378, x + 2, y + 2, 5, height - 2);
				fillRect(16445378, (x + width) - 5 - 2, y + 2, 5, height - 2);
				fillRect(16445378, x + 2, (y + height) - 5, width - 4, 3);
				drawHatchedRect(0, x + 4, y + lineHeight + 2, width - 8, 60);
				graphics.drawImage(cornerIcon, x + 5, y + 9, Graphics.LEFT | Graphics.TOP);
				graphics.drawImage(cornerIcon, (x + width) - 10, y + 9, Graphics.LEFT | Graphics.TOP);
				break;

			case 3:
				fillRect(0, x, y, width, height);
				fillRect(3943956, x + 2, y + 2, width - 4, height - 4);
				fillRect(16445378, x + 3, y + 3, width - 6, height - 6);
				drawHatchedRect(16771996, x + 5, y + 5, width - 10, height - 10);
				break;
		}

	}

	/**
	 * 绘制边框带杂斑
	 * @param color  颜色
	 * @param x      偏移坐标
	 * @param y      偏移坐标
	 * @param width  绘制宽度
	 * @param height 绘制高度
	 */
	public void drawHatchedRect(int color, int x, int y, int width, int height)
	{
		// Fills the middle band, then places 3-pixel-wide blocks down both edges every 6 pixels.
		// With height 20, max2 is 3 + 1 = 4, giving blocks at 0, 6, 12 and 18; the last one is cut
		// to 20 - 18 = 2 pixels.
		fillRect(color, x + 3, y, width - 6, height);
		int max2 = height / 6;
		if (height % 6 > 0)
		{
			max2++;
		}
		int height2 = 0;

		for (int i2 = 0; i2 < max2; i2++)
		{
			height2 = 3;
			if ( (y + i2 * 6) + 3 > y + height)
			{
				height2 = (y + height) - (y + i2 * 6);
				fillRect(color, x, y + i2 * 6, 3, height2);
				fillRect(color, (x + width) - 3, y + i2 * 6, 3, height2);
			}
			else
			{
				fillRect(color, x, y + i2 * 6, 3, height2);
				fillRect(color, (x + width) - 3, y + i2 * 6, 3, height2);
			}
		}

	}

	public void drawTitleBar(Image image, int x, int y, int width, int height)
	{
		// loadHeaderImages must run first. The title image is centred on the screen width rather
		// than on the bar.
		fillRect(0, x, y, width, height);
		fillRect(16445378, x + 1, y + 1, width - 2, height - 2);
		fillRect(3747604, x + 42, y + 4, 81, 19);
		drawHatchedRect(3747604, x + 4, y + 23, width - 8, height - 27);
		graphics.drawImage(headerImages[0], x + 42, y + 4, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(headerImages[1], x + 36, y + 17, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(headerImages[2], x + 117, y + 4, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(headerImages[3], x + 123, y + 17, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(headerImages[6], x + 4, y + 5, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(headerImages[6], (x + width) - 9, y + 5, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(image, screenWidth / 2, y + 6, Graphics.HCENTER | Graphics.TOP);

	}

	/**
	 * 按地图编号（(区号+1)*100+图号）返回地图类型，1 时进入村庄场景
	 */
	public int getStageRank(int i)
	{
		// Splits the code back into table and index and returns 0, 1 or 2, with 0 for any code not
		// listed. For example, 118 is table 0, index 18, rank 1, and 1017 is table 9, index 17,
		// rank 2.
		int result = 0;
		int tableIdx = 0;
		int index = 0;
		tableIdx = (i / 100) - 1;
		index = i % 100;
		if (tableIdx == 0)
		{
			if (index >= 17 && index <= 19)
				result = 1;
			else if (index >= 20 && index <= 24)
				result = 2;
		}
		else if (tableIdx == 1)
		{
			if (index >= 18 && index <= 21)
				result = 1;
		}
		else if (tableIdx == 2)
		{
			if (index >= 14 && index <= 16)
				result = 1;
			else if (index >= 17 && index <= 21)
				result = 2;
		}
		else if (tableIdx == 3)
		{
			if (index >= 16 && index <= 19)
				result = 1;
			else if (index >= 20 && index <= 27)
				result = 2;
		}
		else if (tableIdx == 4)
		{
			if (index >= 15 && index <= 17)
				result = 1;
			else if (index >= 18 && index <= 27)
				result = 2;
		}
		else if (tableIdx == 5)
		{
			if (index >= 17 && index <= 19)
				result = 1;
			else if (index >= 20 && index <= 29)
				result = 2;
		}
		else if (tableIdx == 6)
		{
			if (index >= 22 && index <= 23)
				result = 1;
		}
		else if (tableIdx == 7)
		{
			if (index >= 19 && index <= 22)
				result = 1;
			else if (index >= 23 && index <= 34)
				result = 2;
		}
		else if (tableIdx == 8)
		{
			if (index >= 17 && index <= 19)
				result = 1;
		}
		else if (tableIdx == 9)
		{
			if (index >= 15 && index <= 16)
				result = 1;
			else if (index == 4 || index == 9 || index == 14 || index >= 17 && index <= 43)
				result = 2;
		}
		return result;
	}

	/**
	 * 重置游戏状态
	 */
	public void resetGameState()
	{
		// Sets up a fresh game. loadGameState depends on it: loadGameState writes into the arrays
		// allocated here and appends to inventory and quests without clearing them, so this must
		// run just before each load.
		GameData.rowCount = 0;
		GameData.colCount = 0;
		GameData.prologueDone = 0;
		GameData.mapRank = 0;
		GameData.regionId = 0;
		GameData.townId = 0;
		GameData.respawnPoint = 117;
		for (int m = 0; m < 6; m++)
		{
			GameData.stats[m] = 5;
		}

		for (int m = 6; m < 12; m++)
		{
			GameData.stats[m] = 0;
		}
		GameData.stats[12] = -1;
		GameData.hp[0] = GameData.hp[1] = 300;
		GameData.mp[0] = GameData.mp[1] = 72;
		GameData.gold = 0;
		GameData.level = 1;
		GameData.rangeBounds[0] = 0;
		GameData.rangeBounds[1] = 100;
		GameData.rangeSteps[0] = 0;
		GameData.rangeSteps[1] = 1000;
		if (GameData.equipment == null)
			GameData.equipment = new short[16];
		for (int i = 0; i < 16; i++)
			GameData.equipment[i] = -1;
		GameData.bagPages = 3;
		GameData.inventory = null;
		GameData.inventory = new Vector[4];
		for (int i = 0; i < 4; i++)
			GameData.inventory[i] = new Vector();
		GameData.markerIndex = -1;
		GameData.maxDistance = 0;
		GameData.invalidIndex = -1;
		GameData.npcIds = null;
		GameData.npcCounts = null;
		GameData.shortTableG = null;
		GameData.shortTableH = null;
		GameData.shortTableI = null;
		GameData.shortTableJ = null;
		GameData.shortTableC = null;
		GameData.questStates = null;
		GameData.shortTableA = null;
		GameData.flags = null;
		GameData.npcData = GameData.shortGridC = GameData.questItems = null;
		// 789 flags, 16 entries in A, and 8 each in questStates and C, matching the ranges
		// saveGameState and loadGameState copy.
		GameData.flags = new short[789];
		GameData.shortTableA = new short[16];
		GameData.questStates = new short[8];
		GameData.shortTableC = new short[8];
		GameData.questItems = new short[8][9];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 9; j++)
				GameData.questItems[i][j] = -1;
		GameData.quests = new Vector();
		GameData.sentinelPair[0] = -1;
		GameData.sentinelPair[1] = -1;
		GameData.emptyMarker = -1;
		GameData.noneIndex = -1;
		GameData.pauseFlag = 0;
		// Also clears the per-session flags and sets firstFrame back to true, so the next scene
		// starts as a first entry.
		timeReset = soundChanged = exitRequested = resumeFlag = mapStarted = newGame = loadingActive = paused = false;
		firstFrame = true;
		slotBuffer1[1] = slotBuffer1[0] = 0;
		savedPos[1] = savedPos[0] = (short)-1;
		slotBuffer3[1] = slotBuffer3[0] = (short)-1;
		savedDirection = (short)-1;
		hintIndex = 0;
		selectedSlot = (short)-1;
		entryIndex = 0;

	}

	/**
	 * 加载地图名
	 */
	public void loadMapNames()
	{
		mapNames = new String[2 + 1];
		for (int l1 = 0; l1 < 2; l1++)
		{
			if (saveSlots[l1 * 2] != -1)
			{
				String a1 = readLine(new StringBuffer().append("/data/map/a").append(saveSlots[l1 * 2 + 1] / 100).append("/map_name.txt").toString(), saveSlots[l1 * 2 + 1] % 100, 15);
				setMapName(a1, 15, 1, l1);
			}
		}
	}

	/**
	 * 更新游戏时间
	 * @param i
	 */
	public void updatePlayTime(int i)
	{
		// currentTime must be set by the caller, because this method does not read the clock.
		// Elapsed seconds are added to the time stored for selectedSave and written to slot i,
		// with i of -1 treated as 0.
		long l = (currentTime - startTime) / 1000;
		int n = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int lastH = 0;
		int lastM = 0;
		int lastS = 0;
		int temp = 0;
		int temp2 = 0;
		hour = (int)(l / 3600);
		n = (int)(l % 3600);
		minute = n / 60;
		second = n % 60;
		if (i == -1)
			i = 0;
		// timeReset starts the count from zero. Otherwise the base is the previously selected
		// slot's time, so saving to a different slot carries that time over.
		if (timeReset)
		{
			lastH = 0;
			lastM = 0;
			lastS = 0;
			selectedSave = i;
			timeReset = false;
		}
		else
		{
			lastH = playTimes[selectedSave][0];
			lastM = playTimes[selectedSave][1];
			lastS = playTimes[selectedSave][2];
			selectedSave = i;
		}
		// Seconds and minutes carry into the next unit. For example, 0:59:50 plus 75 seconds gives
		// 5 seconds carrying 1, then 59 + 1 + 1 = 61 minutes, which becomes 1 minute carrying 1,
		// for 1:01:05.
		if (lastS + second < 60)
		{
			playTimes[i][2] = lastS + second;
			temp2 = 0;
		}
		else
		{
			playTimes[i][2] = (lastS + second) % 60;
			temp2 = (lastS + second) / 60;
		}
		if (lastM + minute + temp2 < 60)
		{
			playTimes[i][1] = lastM + minute + temp2;
			temp = 0;
		}
		else
		{
			playTimes[i][1] = (lastM + minute + temp2) % 60;
			temp = (lastM + minute + temp2) / 60;
		}
		playTimes[i][0] = lastH + hour + temp;
	}

	/**
	 * 保存槽信息
	 */
	public void saveRecords()
	{
		// Only the four existence and map-code ints are stored; loadAllSaves rebuilds the levels
		// in entries 4 and 5. Play times follow, flattened row by row.
		saveData = new int[4];
		for (int c = 0; c < saveData.length; c++)
		{
			saveData[c] = saveSlots[c];
		}
		writeRecord(saveData.length, "DF2_saveExist");
		saveData = null;
		saveData = new int[6];
		for (int c1 = 0; c1 < 2; c1++)
		{
			for (int c2 = 0; c2 < 3; c2++)
			{
				saveData[c1 * 3 + c2] = playTimes[c1][c2];
			}
		}
		writeRecord(saveData.length, "DF2_saveTime");
		saveData = null;
	}

	public void loadAllSaves()
	{
		// Slots default to -1. Play times are read only when the slot index record exists.
		readRecord(4, "DF2_saveExist");
		saveSlots = new int[6];
		playTimes = new int[2][3];
		for (int count = 0; count < saveSlots.length; count++)
		{
			saveSlots[count] = -1;
		}
		if (saveData != null)
		{
			for (int p = 0; p < 4; p++)
			{
				saveSlots[p] = saveData[p];
			}
			saveData = null;
			readRecord(6, "DF2_saveTime");
			if (saveData != null)
			{
				for (int q = 0; q < 2; q++)
				{
					for (int r = 0; r < 3; r++)
					{
						playTimes[q][r] = saveData[q * 3 + r];
					}

				}

				saveData = null;
			}
		}
		// The reset gives loadGameState freshly allocated arrays and empty vectors before it fills
		// them.
		resetGameState();
		// Loading each existing slot just to read level leaves GameData holding the last slot
		// loaded.
		if (saveSlots[0] != -1)
		{
			loadGameState(0);
			saveSlots[4] = GameData.level;
		}
		if (saveSlots[2] != -1)
		{
			loadGameState(1);
			saveSlots[5] = GameData.level;
		}
	}

	public void saveOptions()
	{
		// Eight ints in a fixed order that loadOptions reads back by position. The last one is
		// always written as 0.
		saveData = new int[8];
		saveData[0] = speedLevel;
		saveData[1] = musicVolume;
		saveData[2] = levelSetting;
		saveData[3] = soundOn;
		saveData[4] = speedSetting;
		saveData[5] = volumeSetting;
		saveData[6] = pendingAction;
		saveData[7] = 0;
		writeRecord(saveData.length, "DF2_Option");
		saveData = null;
	}

	public void loadOptions()
	{
		int n2 = 0;
		readRecord(8, "DF2_Option");
		if (saveData != null)
		{
			speedLevel = saveData[0];
			musicVolume = saveData[1];
			levelSetting = saveData[2];
			soundOn = saveData[3];
			speedSetting = saveData[4];
			volumeSetting = saveData[5];
			pendingAction = saveData[6];
			n2 = saveData[7];
			saveData = null;
		}
	}

	static final int MISSION_DATA_SIZE = 13;

	public void saveMissions()
	{
		saveData = new int[MISSION_DATA_SIZE];
		for (int i = 0; i < saveData.length; i++)
		{
			saveData[i] = missionFlags[i];
		}
		writeRecord(saveData.length, "DF2_Mission");
		saveData = null;
	}

	public void loadMissions()
	{
		readRecord(MISSION_DATA_SIZE, "DF2_Mission");
		missionFlags = new int[MISSION_DATA_SIZE];
		if (saveData != null)
		{
			for (int i = 0; i < MISSION_DATA_SIZE; i++)
			{
				missionFlags[i] = saveData[i];
			}
			saveData = null;
		}
	}

	static final int SAVE_DATA_SIZE = 1350;

	/**
	 * Slot record layout, 1350 ints. 0 to 6 are the three pairs and the short. 7 to 11 are the map
	 * and level fields. 12 to 24 are stats. 25 to 34 are the paired sizes and ranges. 35 to
	 * 50 are equipment. 101 is bagPages and 192 is maxDistance. 194 to 982 are flags.
	 * 983 to 998 are A, 999 to 1006 are questStates, 1007 to 1014 are C, and 1015 to 1086 are the
	 * 8x9 questItems. 1087 to 1338 hold the four inventory vectors and 1339 to 1346 the quests.
	 * 1347 to 1349 hold the last three fields. loadGameState must read the same offsets.
	 */
	public void saveGameState(short[] first, short second[], short third[], short fourth, int slot)
	{
		// Ints that the layout does not cover stay 0 in the written record.
		saveData = new int[SAVE_DATA_SIZE];
		saveData[0] = first[0];
		saveData[1] = first[1];
		saveData[2] = second[0];
		saveData[3] = second[1];
		saveData[4] = third[0];
		saveData[5] = third[1];
		saveData[6] = fourth;
		saveData[7] = GameData.townId;
		saveData[8] = GameData.regionId;
		saveData[9] = GameData.respawnPoint;
		saveData[10] = GameData.prologueDone;
		saveData[11] = GameData.colCount;
		for (int i = 0; i < 13; i++)
			saveData[12 + i] = GameData.stats[i];

		saveData[25] = GameData.hp[0];
		saveData[26] = GameData.hp[1];
		saveData[27] = GameData.mp[0];
		saveData[28] = GameData.mp[1];
		saveData[29] = GameData.gold;
		saveData[30] = GameData.level;
		saveData[31] = GameData.rangeBounds[0];
		saveData[32] = GameData.rangeBounds[1];
		saveData[33] = GameData.rangeSteps[0];
		saveData[34] = GameData.rangeSteps[1];
		for (int j = 0; j < 16; j++)
			saveData[35 + j] = GameData.equipment[j];

		saveData[101] = GameData.bagPages;
		saveData[192] = GameData.maxDistance;
		for (int k = 0; k < 789; k++)
			saveData[194 + k] = GameData.flags[k];

		for (int l = 0; l < 16; l++)
			saveData[983 + l] = GameData.shortTableA[l];

		for (int i1 = 0; i1 < 8; i1++)
			saveData[999 + i1] = GameData.questStates[i1];

		for (int j1 = 0; j1 < 8; j1++)
			saveData[1007 + j1] = GameData.shortTableC[j1];

		for (int k1 = 0; k1 < 8; k1++)
		{
			for (int l1 = 0; l1 < 9; l1++)
				saveData[1015 + k1 * 9 + l1] = GameData.questItems[k1][l1];

		}

		// The four vectors are parallel, and the first one's size decides how many entries are
		// kept, up to 63 (63 times 4 = 252 ints, 1087 to 1338). Unused entries are written as -1,
		// which loadGameState skips.
		int l2 = GameData.inventory[0].size();
		for (int j2 = 0; j2 < 63; j2++)
			if (j2 < l2)
			{
				saveData[1087 + j2 * 4] = (Integer)GameData.inventory[0].elementAt(j2);
				saveData[1088 + j2 * 4] = (Integer)GameData.inventory[1].elementAt(j2);
				saveData[1089 + j2 * 4] = (Integer)GameData.inventory[2].elementAt(j2);
				saveData[1090 + j2 * 4] = (Integer)GameData.inventory[3].elementAt(j2);
			}
			else
			{
				saveData[1087 + j2 * 4] = -1;
				saveData[1088 + j2 * 4] = -1;
				saveData[1089 + j2 * 4] = -1;
				saveData[1090 + j2 * 4] = -1;
			}

		// Up to eight quest ids, with -1 filling the unused entries.
		l2 = GameData.quests.size();
		for (int k2 = 0; k2 < 8; k2++)
			if (k2 < l2)
				saveData[1339 + k2] = (Integer)GameData.quests.elementAt(k2);
			else
				saveData[1339 + k2] = -1;

		saveData[1347] = GameData.emptyMarker;
		saveData[1348] = GameData.noneIndex;
		saveData[1349] = GameData.pauseFlag;
		writeRecord(SAVE_DATA_SIZE, new StringBuffer().append("DF2_data").append(slot).toString());
		saveData = null;
	}

	public void loadGameState(int i)
	{
		// With no record, GameData keeps whatever resetGameState or an earlier load left in it.
		readRecord(SAVE_DATA_SIZE, new StringBuffer().append("DF2_data").append(i).toString());
		if (saveData != null)
		{
			// The first two ints go to savedPos and the next two to slotBuffer1, in that order.
			savedPos[0] = (short)saveData[0];
			savedPos[1] = (short)saveData[1];
			slotBuffer1[0] = (short)saveData[2];
			slotBuffer1[1] = (short)saveData[3];
			slotBuffer3[0] = (short)saveData[4];
			slotBuffer3[1] = (short)saveData[5];
			savedDirection = (short)saveData[6];
			GameData.townId = (short)saveData[7];
			GameData.regionId = (short)saveData[8];
			GameData.respawnPoint = (short)saveData[9];
			GameData.prologueDone = (short)saveData[10];
			GameData.colCount = (short)saveData[11];
			for (int k = 0; k < 13; k++)
				GameData.stats[k] = saveData[12 + k];

			GameData.hp[0] = saveData[25];
			GameData.hp[1] = saveData[26];
			GameData.mp[0] = saveData[27];
			GameData.mp[1] = saveData[28];
			GameData.gold = saveData[29];
			GameData.level = saveData[30];
			GameData.rangeBounds[0] = saveData[31];
			GameData.rangeBounds[1] = saveData[32];
			GameData.rangeSteps[0] = saveData[33];
			GameData.rangeSteps[1] = saveData[34];
			for (int l = 0; l < 16; l++)
				GameData.equipment[l] = (short)saveData[35 + l];

			GameData.bagPages = (short)saveData[101];
			GameData.maxDistance = saveData[192];
			for (int i1 = 0; i1 < 789; i1++)
				GameData.flags[i1] = (short)saveData[194 + i1];

			for (int j1 = 0; j1 < 16; j1++)
				GameData.shortTableA[j1] = (short)saveData[983 + j1];

			for (int k1 = 0; k1 < 8; k1++)
				GameData.questStates[k1] = (short)saveData[999 + k1];

			for (int l1 = 0; l1 < 8; l1++)
				GameData.shortTableC[l1] = (short)saveData[1007 + l1];

			for (int idx1 = 0; idx1 < 8; idx1++)
			{
				for (int idx2 = 0; idx2 < 9; idx2++)
					GameData.questItems[idx1][idx2] = (short)saveData[1015 + idx1 * 9 + idx2];

			}

			for (int i1 = 0; i1 < 63; i1++)
			{
				// An entry is restored only when its first int is not -1. All four vectors receive
				// one element each, so they stay the same length.
				if (saveData[1087 + i1 * 4] != -1)
				{
					GameData.inventory[0].addElement(new Integer(saveData[1087 + i1 * 4]));
					GameData.inventory[1].addElement(new Integer(saveData[1088 + i1 * 4]));
					GameData.inventory[2].addElement(new Integer(saveData[1089 + i1 * 4]));
					GameData.inventory[3].addElement(new Integer(saveData[1090 + i1 * 4]));
				}
			}

			for (int j1 = 0; j1 < 8; j1++)
				if (saveData[1339 + j1] != -1)
					GameData.quests.addElement(new Integer(saveData[1339 + j1]));

			GameData.emptyMarker = (short)saveData[1347];
			GameData.noneIndex = saveData[1348];
			GameData.pauseFlag = (short)saveData[1349];
			saveData = null;
		}
	}

	public void loadSendCount()
	{
		// Three counters, all 0 when no record exists.
		readRecord(3, "sendCount.txt");
		sendCounts = new int[3];
		if (saveData != null)
		{
			for (int i = 0; i < 3; i++)
			{
				sendCounts[i] = saveData[i];
			}
			saveData = null;
		}
	}

	public void saveSendCount()
	{
		saveData = new int[3];
		for (int i = 0; i < saveData.length; i++)
		{
			saveData[i] = sendCounts[i];
		}
		writeRecord(saveData.length, "sendCount.txt");
	}

	/**
	 * 写入记录
	 * @param size
	 * @param recordName
	 */
	public void writeRecord(int size, String recordName)
	{
		// Encodes the first size ints of saveData as 4-byte big-endian values. It overwrites
		// record 1 if the store has one and adds it otherwise, and any failure is silently
		// dropped. saveData must hold at least size ints.
		byte data[] = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			data = new byte[size * 4];
			for (int i = 0; i < size; i++)
			{
				byte d[] = new byte[4];
				d = intToBytes(saveData[i]);
				System.arraycopy(d, 0, data, i * 4, d.length);
			}
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * 读取记录
	 * @param size
	 * @param recordName
	 */
	public void readRecord(int size, String recordName)
	{
		// Decodes record 1 into a new saveData of size ints. saveData is replaced before decoding,
		// so a record shorter than size * 4 bytes throws partway through and leaves the remaining
		// entries 0.
		byte d[] = new byte[size * 4];
		RecordStore rs = null;
		try
		{
			RecordStore store = null;
			rs = RecordStore.openRecordStore(recordName, true);
			if (rs.getNumRecords() > 0)
			{
				store = rs;
				ByteArrayInputStream dataBas = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream data = new DataInputStream(dataBas);
				byte[] buffer = new byte[data.available()];
				data.read(buffer, 0, buffer.length);
				saveData = new int[size];
				for (int i = 0; i < saveData.length; i++)
				{
					byte b[] = new byte[4];
					System.arraycopy(buffer, i * 4, b, 0, b.length);
					saveData[i] = bytesToInt(b);
				}
				data.close();
				dataBas.close();
				data = null;
				dataBas = null;
				store.closeRecordStore();
				rs = null;
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// With no records, or after a read that threw, the store is still open here.
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * 读取文本文件中指定的一行
	 *
	 * @param filePath
	 * @param line
	 * @param stringType
	 * @return
	 */
	public String readLine(String filePath, int line, int stringType)
	{
		InputStream in = null;
		byte info[] = null;
		int mark[] = new int[4];
		mark[1] = 1;
		mark[3] = 0;
		String s = null;
		try
		{
			in = getClass().getResourceAsStream(filePath);
			info = new byte[in.available()];
			in.read(info);
			in.close();
			for (int i = 0; i < info.length; i++)
				if (info[i] == 13)
				{
					mark[3]++;
					if (mark[3] - 1 == line)
						s = new String(info, mark[0], mark[1] - 1, "UTF-8").trim();
					mark[0] += mark[1] + 1;
					mark[1] = 0;
				}
				else
				{
					mark[1]++;
				}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception ex1)
			{
			}
			in = null;
		}
		info = null;
		return (s);
	}

	/**
	 * Splits at '\n', '\\' and '|'. It also starts a new line before a non-space character once
	 * the measured width plus 5 reaches i, and i of 0 turns width wrapping off. With i of 0,
	 * "ab|cd" gives "ab" and "cd". Widths come from the default font, not the paint font.
	 */
	String[] wrapText(String s, int i)
	{
		char letter = ' ';
		Vector strVec = new Vector();
		StringBuffer string = new StringBuffer();
		int fontWidth = 0;
		for (int i4 = 0; i4 < s.length(); i4++)
		{
			letter = s.charAt(i4);
			if (letter == '\n' || letter == '\\' || letter == '|')
			{
				strVec.addElement(string.toString());
				string = new StringBuffer();
				fontWidth = 0;
			}
			else
			{
				if (fontWidth + 5 >= i && letter != ' ' && i != 0)
				{
					strVec.addElement(string.toString());
					string = new StringBuffer();
					fontWidth = 0;
				}
				// On the last character, the text is pushed only if the line already has width. A
				// one-character string therefore ends with an empty list, and the fallback below
				// returns the whole string.
				if (i4 == s.length() - 1)
				{
					if (fontWidth != 0)
					{
						string.append(letter);
						strVec.addElement(string.toString());
					}
				}
				else
				{
					fontWidth += Font.getDefaultFont().charWidth(letter);
					string.append(letter);
				}
			}
		}

		if (strVec.size() == 0)
		{
			strVec.addElement(s);
		}
		String g[] = new String[strVec.size()];
		strVec.copyInto(g);
		strVec = null;
		string = null;
		return (g);
	}

	/**
	 * With j of 1, the text is stored unwrapped. With j of 31, it is split only at separators; any
	 * other j wraps at width 130, and the wrapped array replaces the j-sized one. k picks the
	 * target: 0 to 3 are line arrays, and 101 to 104 keep only the first line, with 103 trimmed.
	 * An exception leaves the target unchanged.
	 */
	public void layoutText(String s, int i, int j, int k)
	{
		String es[] = null;
		try
		{
			String as[] = new String[j];
			if (j != 1)
			{
				if (j == 31)
				{
					es = wrapText(s, 0);
					as = es;
				}
				else
				{
					as = wrapText(s, 130);
				}
			}
			else
			{
				for (int i2 = 0; i2 < j; i2++)
				{
					as[i2] = s;
				}

			}
			s = null;
			if (k == 0)
			{
				titleLines = null;
				titleLines = as;
			}
			else if (k == 1)
			{
				helpLines = null;
				helpLines = as;
			}
			else if (k == 2)
			{
				menuText = null;
				menuText = as;
			}
			else if (k == 3)
			{
				mapNames = null;
				mapNames = as;
			}
			else if (k == 101)
			{
				selectedItemName = null;
				selectedItemName = as[0];
			}
			else if (k == 102)
			{
				subtitle = null;
				subtitle = as[0];
			}
			else if (k == 103)
			{
				subtitle = null;
				subtitle = as[0].trim();
			}
			else if (k == 104)
			{
				parsedText = null;
				parsedText = as[0];
			}
			as = null;
			es = null;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * 设置地图名字
	 * @param name
	 * @param a1
	 * @param a2
	 * @param a3
	 */
	public void setMapName(String name, int a1, int a2, int a3)
	{
		// An index past the end, or a null mapNames, is ignored.
		try
		{
			mapNames[a3] = name;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * 设置关卡文字
	 * @param s
	 * @param i
	 * @param j
	 * @param k
	 * @param l
	 */
	public void setStageText(String s, int i, int j, int k, int l)
	{
		// Wraps at width 140 unless j is 1. k 201, 204 and 207 write entry l of scrollText,
		// stageCodes and stageHints, which must already exist. 202 and 203 replace notice and
		// credit lines, 205 sets promptText, and 204 and 205 are trimmed.
		String as[] = null;
		try
		{
			String as1[] = new String[j];
			if (j != 1)
			{
				as = wrapText(s, 140);
				as1 = as;
			}
			else
			{
				for (int m2 = 0; m2 < j; m2++)
				{
					as1[m2] = s;
				}

			}
			if (k == 201)
			{
				scrollText[l] = as1[0];
			}
			else if (k == 202)
			{
				noticeLines = null;
				noticeLines = as1;
			}
			else if (k == 203)
			{
				creditLines = null;
				creditLines = as1;
			}
			else if (k == 204)
			{
				stageCodes[l] = as1[0].trim();
			}
			else if (k == 205)
			{
				promptText = null;
				promptText = as1[0].trim();
			}
			else if (k == 207)
			{
				stageHints[l] = as1[0];
			}
			as1 = null;
			as = null;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * @param filePath
	 * @return
	 */
	public byte[] readResourceBytes(String filePath)
	{
		// getResourceAsStream returns null for a missing path, so the read throws, the catch
		// swallows it, and the method returns null.
		byte data[] = null;
		InputStream input = null;
		try
		{
			input = getClass().getResourceAsStream(filePath);
			data = new byte[input.available()];
			input.read(data);
			input.close();
		}
		catch (Exception exception)
		{
		}
		finally
		{
			try
			{
				input.close();
			}
			catch (Exception exception1)
			{
			}
			input = null;
		}
		return data;
	}

	/**
	 * 解析二维数组
	 * @param filePath
	 * @return
	 */
	public short[][] parseShortMatrix(String filePath, int x, int y)
	{
		// Each {...} group fills one row, with commas splitting the values; "{1, 2}{3,4}" gives
		// [[1,2],[3,4]]. Commas outside braces are ignored. A bad number or an overflowing row
		// stops parsing and returns the rows filled so far.
		short result[][] = new short[x][y];
		try
		{
			short s1 = 0;
			int i1 = 0;
			int j1 = 0;
			boolean valid = false;
			int row = 0;
			byte data[] = readResourceBytes(filePath);
			for (int l1 = 0; l1 < data.length; l1++)
				switch (data[l1])
				{
					case 123: // '{'
						valid = true;
						i1 = l1 + 1;
						j1 = 0;
						break;

					case 44: // ','
						if (valid)
						{
							s1 = Short.parseShort(new String(data, i1, l1 - i1).trim());
							result[row][j1++] = s1;
							i1 = l1 + 1;
						}
						break;

					case 125: // '}'
						s1 = Short.parseShort(new String(data, i1, l1 - i1).trim());
						result[row][j1] = s1;
						valid = false;
						row++;
						break;
				}
			data = null;
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * 抽取短整型
	 * @param filePath
	 * @param indexCount
	 * @param indexLength 行号，999 表示全部行
	 * @return
	 */
	public short[] readShorts(String filePath, int indexCount, int indexLength)
	{
		// Rows are counted by closing braces, and only the row numbered indexLength is stored; row
		// 1 of "{1,2}{3,4}" gives [3,4]. With 999 every row writes into the same indices, so later
		// rows overwrite earlier ones.
		short result[] = new short[indexCount];
		try
		{
			short i1 = 0;
			int k1 = 0;
			int rowIdx = 0;
			boolean valid = false;
			int row = 0;
			boolean trueRow = false;
			byte data[] = readResourceBytes(filePath);
			for (int n1 = 0; n1 < data.length; n1++)
			{
				trueRow = false;
				if (indexLength == 999 || indexLength == row)
					trueRow = true;
				switch (data[n1])
				{
					case 123: // '{'
						valid = true;
						k1 = n1 + 1;
						rowIdx = 0;
						break;

					case 44: // ','
						if (trueRow)
						{
							if (!valid)
								break;
							i1 = Short.parseShort(new String(data, k1, n1 - k1).trim());
							result[rowIdx] = i1;
						}
						rowIdx++;
						k1 = n1 + 1;
						break;

					case 125: // '}'
						if (trueRow)
						{
							i1 = Short.parseShort(new String(data, k1, n1 - k1).trim());
							result[rowIdx] = i1;
						}
						valid = false;
						row++;
						break;
				}
			}
			data = null;
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * 解析整型数据
	 * @param filePath
	 * @param rowCount
	 * @param rowIndex 行号，999 表示全部行
	 * @return
	 */
	public int[] parseIntRow(String filePath, int rowCount, int rowIndex)
	{
		// Same row selection as readShorts, but the values are parsed as int.
		int result[] = new int[rowCount];
		try
		{
			int i1 = 0;
			int k1 = 0;
			int rowIdx = 0;
			boolean valid = false;
			int row = 0;
			boolean trueRow = false;
			byte data[] = readResourceBytes(filePath);
			for (int n1 = 0; n1 < data.length; n1++)
			{
				trueRow = false;
				if (rowIndex == 999 || rowIndex == row)
					trueRow = true;
				switch (data[n1])
				{

					case 123: // '{'
						valid = true;
						k1 = n1 + 1;
						rowIdx = 0;
						break;

					case 44: // ','
						if (trueRow)
						{
							if (!valid)
								break;
							i1 = Integer.parseInt(new String(data, k1, n1 - k1).trim());
							result[rowIdx] = i1;
						}
						rowIdx++;
						k1 = n1 + 1;
						break;

					case 125: // '}'
						if (trueRow)
						{
							i1 = Integer.parseInt(new String(data, k1, n1 - k1).trim());
							result[rowIdx] = i1;
						}
						valid = false;
						row++;
						break;

				}
			}
			data = null;
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * 解析整型二维数组
	 * @param datapath
	 * @param fieldSize
	 * @param playerProp
	 * @return
	 */
	public int[][] parseIntMatrix(String datapath, int fieldSize, int playerProp)
	{
		// Same brace-and-comma format as parseShortMatrix, but the values are parsed as int.
		int i1 = 0;
		int result[][] = new int[fieldSize][playerProp];
		try
		{
			int k2 = 0;
			boolean valid = false;
			int row = 0;
			int col = 0;
			byte data[] = readResourceBytes(datapath);
			for (int l2 = 0; l2 < data.length; l2++)
				switch (data[l2])
				{

					case 123: // '{'
						valid = true;
						k2 = l2 + 1;
						col = 0;
						break;

					case 44: // ','
						if (valid)
						{
							i1 = Integer.parseInt(new String(data, k2, l2 - k2).trim());
							result[row][col++] = i1;
							k2 = l2 + 1;
						}
						break;

					case 125: // '}'
						i1 = Integer.parseInt(new String(data, k2, l2 - k2).trim());
						result[row][col] = i1;
						valid = false;
						row++;
						break;

				}
			data = null;
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * 把字节中的文本解析为整数
	 * @param data
	 * @param start
	 * @param len
	 * @return
	 */
	public int parseIntText(byte data[], int start, int len)
	{
		// If UTF-8 decoding fails, strData stays null and Integer.parseInt throws
		// NumberFormatException to the caller, because this method does not catch it.
		String strData = null;
		int intData = 0;
		try
		{
			strData = new String(data, start, len, "UTF-8").trim();
		}
		catch (Exception ex)
		{
		}
		intData = Integer.parseInt(strData);
		strData = null;
		return intData;
	}

	/**
	 * 生成CRC32查表
	 */
	public void initCrcTable()
	{
		// Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, the CRC used by
		// PNG chunks.
		int nn = 0;
		int pp = 0;
		crcTable = new int[256];
		do
		{
			pp = nn;
			for (int p = 0; p < 8; p++)
			{
				if ( (pp & 1) == 1)
				{
					pp >>>= 1;
					pp ^= 0xedb88320;
				}
				else
				{
					pp >>>= 1;
				}
			}
			crcTable[nn] = pp;
			nn++;
		}
		while (nn < 256);

	}

	public void clearCrcTable()
	{
		crcTable = null;
	}

	/**
	 * 处理PNG数据块并重算校验
	 *
	 * @param data
	 * @param modeIndex
	 * @param sourceImage
	 * @return
	 */
	public byte[] mirrorPng(byte[] data, int modeIndex, boolean sourceImage)
	{
		// Copies the PNG and reverses each row's pixel bytes in place. That only works when IDAT
		// holds a single stored, uncompressed deflate block with one byte per pixel. Row r starts
		// after its filter byte at p[4] + 1 + r * (width + 1); with width 16, row 2 starts at p[4]
		// + 35.
		byte result[] = null;
		int p[] = null;
		p = readPngHeader(data);
		result = new byte[data.length];
		System.arraycopy(data, 0, result, 0, result.length);
		int p0 = 0;
		int p1 = 0;
		int pp = 0;
		switch (modeIndex)
		{
			case 0:
				// 每行像素左右翻转
				for (p1 = 0; p1 < p[1]; p1++)
				{
					p0 = p[4] + 1 + p1 * (p[0] + 1);
					for (pp = 0; pp < p[0]; pp++)
					{
						result[p0 + pp] = data[p0 + p[0] - pp - 1];
					}
				}
				break;

		}
		// The Adler-32 is rewritten only when sourceImage is true. The chunk CRC covers the type
		// and data and is always rewritten, at p[4] + p[5] + 4, which equals p[2] + 8 + p[3], just
		// after the chunk data.
		if (sourceImage)
		{
			writeAdler32(result, p[2], p[3]);
		}
		byte pBytes[] = crcBytes(result, p[2] + 4, p[3] + 4);
		System.arraycopy(pBytes, 0, result, p[4] + p[5] + 4, 4);
		p = null;
		pBytes = null;
		return result;
	}

	private int crc32(byte data[], int offset, int length)
	{
		int i = -1;
		for (int i1 = 0; i1 < length; i1++)
		{
			// >>> binds tighter than ^, so each step is table[(crc ^ byte) & 0xff] ^ (crc >>> 8).
			// It starts from -1 and inverts at the end, as standard CRC-32 does.
			i = crcTable[ (i ^ data[i1 + offset]) & 0xff] ^ i >>> 8;
		}
		i = ~i;
		return i;
	}

	/**
	 * CRC32校验转为4字节
	 * @return
	 */
	public byte[] crcBytes(byte data[], int offset, int length)
	{
		int i = crc32(data, offset, length);
		byte datab[] = intToBytes(i);
		return datab;
	}

	/**
	 * Width and height come from the IHDR fields at bytes 16 to 23. p[2] is where the IDAT chunk
	 * starts and p[3] its data length. p[4] skips length, type, the 2-byte zlib header and the
	 * 5-byte stored-block header (15 bytes) to reach the first raw byte. p[5] removes those 7
	 * header bytes and the 4-byte Adler-32 from the length (11 bytes).
	 */
	private int[] readPngHeader(byte data[])
	{
		int p[] = null;
		p = new int[6];
		byte d0[] = new byte[4];
		d0[0] = data[16];
		d0[1] = data[17];
		d0[2] = data[18];
		d0[3] = data[19];
		p[0] = bytesToInt(d0);
		d0[0] = data[20];
		d0[1] = data[21];
		d0[2] = data[22];
		d0[3] = data[23];
		p[1] = bytesToInt(d0);
		p[2] = findIdatChunk(data);
		d0[0] = data[p[2]];
		d0[1] = data[p[2] + 1];
		d0[2] = data[p[2] + 2];
		d0[3] = data[p[2] + 3];
		p[3] = bytesToInt(d0);
		p[4] = p[2] + 15;
		p[5] = p[3] - 11;
		d0 = null;
		return p;
	}

	/**
	 * Searches from byte 48 for the IDAT type bytes and returns the offset of the chunk's length
	 * field, 4 bytes earlier, or -1 when the search finds none.
	 */
	private int findIdatChunk(byte data[])
	{
		for (int d = 48; d < data.length; d++)
		{
			if (data[d] == 73 && data[d + 1] == 68 && data[d + 2] == 65 && data[d + 3] == 84)
			{
				return d - 4;
			}
		}

		return -1;
	}

	/**
	 * Adler-32 with modulus 65521 over the raw block bytes. It is written big-endian into the last
	 * 4 bytes of the chunk data.
	 */
	private void writeAdler32(byte data[], int k, int length)
	{
		int a1 = 1;
		int a2 = 0;
		for (int i = k + 15; i < (k + 15) + length - 11; i++)
		{
			a1 += data[i] & 0xff;
			a2 += a1;
			a1 %= 0xfff1;
			a2 %= 0xfff1;
		}

		a2 <<= 16;
		a2 |= a1;
		byte dd[] = intToBytes(a2);
		System.arraycopy(dd, 0, data, k + length + 4, 4);
		dd = null;
	}

	/**
	 * Big-endian; for example, 258 gives {0, 0, 1, 2}, and bytesToInt reverses it.
	 */
	public byte[] intToBytes(int i)
	{
		byte dd[] = new byte[4];
		dd[0] = (byte)(i >> 24);
		dd[1] = (byte)(i >> 16);
		dd[2] = (byte)(i >> 8);
		dd[3] = (byte)i;
		return dd;
	}

	public int bytesToInt(byte d0[])
	{
		int i = 0;
		i = (d0[0] << 24 & 0xff000000) | (d0[1] << 16 & 0xff0000) | (d0[2] << 8 & 0xff00) | (d0[3] & 0xff);
		return i;
	}

	/**
	 *
	 * @param bytes
	 * @return
	 */
	public static int[] bytesToIntArray(byte[] bytes)
	{
		int size = bytes.length / 4;
		int[] result = new int[size];
		for (int i = 0; i < result.length; i++)
		{
		}
		return result;
	}

	/**
	 *
	 * @param intArray
	 * @return
	 */
	public static byte[] intArrayToBytes(int[] intArray)
	{
		int size = intArray.length * 4;
		byte[] result = new byte[size];
		for (int i = 0; i < intArray.length; i++)
		{
		}
		return result;
	}

	/**
	 * 读取调色板颜色
	 * @param bytes
	 * @return
	 */
	public int[] readPalette(byte[] bytes)
	{
		// Assumes PLTE directly follows IHDR, so PLTE's length ends at byte 36, its type fills 37
		// to 40, and RGB triples start at 41. Each colour is packed as 0xRRGGBB.
		int count = getPaletteSize(bytes);
		int[] ints = new int[count];
		byte[] buffer = new byte[4];
		for (int i = 0; i < ints.length; i++)
		{
			buffer[0] = (byte)0;
			buffer[1] = bytes[41 + 3 * i];
			buffer[2] = bytes[42 + 3 * i];
			buffer[3] = bytes[43 + 3 * i];
			ints[i] = bytesToInt(buffer);
		}
		return ints;
	}

	public int getPaletteSize(byte[] bytes)
	{
		// Reads only the low length byte, and as a signed value, so counts are right only for
		// palettes under 128 bytes, which is 42 colours or fewer.
		return bytes[36] / 3;
	}

	/**
	 * 写回调色板颜色
	 * @param sourceBytes
	 * @param ints
	 * @return
	 */
	public byte[] writePalette(byte[] sourceBytes, int[] ints)
	{
		// Changes sourceBytes in place, writing the low three bytes of each int as RGB. A count
		// mismatch leaves the bytes untouched and returns null.
		byte[] resultBytes = null;
		int count = getPaletteSize(sourceBytes);
		if (count == ints.length)
		{
			for (int i = 0; i < ints.length; i++)
			{
				byte[] bytes = intToBytes(ints[i]);
				System.arraycopy(bytes, 1, sourceBytes, 41 + i * 3, 3);
			}
			resultBytes = updateChecksum(sourceBytes);
		}
		return resultBytes;
	}

	private byte[] updateChecksum(byte[] sourceBytes)
	{
		int count = getPaletteSize(sourceBytes);
		// The CRC covers the 4 type bytes and the palette data, and it is stored right after the
		// data.
		byte[] crcBytes = crcBytes(sourceBytes, 37, 4 + count * 3);
		System.arraycopy(crcBytes, 0, sourceBytes, 41 + count * 3, 4);
		return sourceBytes;
	}

	/**
	 * Type 0 inserts "0" after the first three characters of a 10-character code: "1234567890"
	 * becomes "12304567890". Other lengths are returned unchanged. Type 1 keeps three characters,
	 * parses the rest to drop leading zeros, and drops the first character if the result is over
	 * 10 long, so "12304567890" becomes "1234567890" again. A remainder outside int range throws.
	 */
	public static String formatCode(String number, int type)
	{
		String number1 = null;
		if (type == 0)
		{
			switch (number.length())
			{
				case 10:
					number1 = number.substring(0, 3);
					number1 = new StringBuffer().append(number1).append("0").append(number.substring(3, 10)).toString();
					break;

				case 11:
					number1 = number;
					break;

				default:
					number1 = number;
					break;
			}
		}
		else
		{
			number1 = number.substring(0, 3);
			String number2 = number.substring(3, number.length());
			number2 = new StringBuffer().append("").append(Integer.parseInt(number2)).toString();
			number1 = new StringBuffer().append(number1).append(number2).toString();
			if (number1.length() > 10)
			{
				number1 = number1.substring(1, number1.length());
			}
			number2 = null;
		}

		String numberOut = number1;
		return numberOut;
	}

	/**
	 * 读取一行文字并按宽度分行
	 */
	public void loadChat(int line, String path, int type)
	{
		// Loads one line into mapNames, splits it to the canvas width minus 100 into dialogLines,
		// and then clears mapNames.
		layoutText(readLine(path, line, type), type, 1, 3);
		// mapNames is cleared afterwards, so a call here discards any help text or slot names it
		// was holding.
		dialogLines = splitTextLines(screenWidth - 100, mapNames[0].trim());
		mapNames = null;
	}

	/**
	 * 设置默认字体宽度
	 *
	 * @param fontLength 字体长度
	 */
	public void setCharWidth(int fontLength)
	{
		// A positive value overrides the width, and anything else measures one wide character in
		// the default font.
		if (fontLength > 0)
		{
			defaultCharWidth = fontLength;
		}
		else
		{
			defaultCharWidth = Font.getDefaultFont().charWidth('\u5f3a');
		}
	}

	/**
	 * @param fontLength
	 * @param content
	 * @return
	 */
	public String[] splitTextLines(int fontLength, String content)
	{
		// The line budget is counted in encoded bytes: width 76 with character width 12 gives 76 /
		// 12 * 2 = 12 bytes. A new line starts at '|', at '$', or once the budget is reached, and
		// a leading separator is dropped. A fontLength of 0 or less removes the limit.
		if (defaultCharWidth == 0)
		{
			setCharWidth(-1);
		}
		Vector result = new Vector ();
		int everyLine = 9999999;
		if (fontLength > 0)
		{
			everyLine = fontLength / defaultCharWidth * 2;
		}
		int aPos = 0;
		for (int pos = 0; pos <= content.length(); pos ++)
		{
			boolean isPut = false;
			if (pos == content.length())
			{
				isPut = true;
			}
			else if (content.charAt(pos) == '|' || content.charAt(pos) == '$')
			{
				isPut = true;
			}
			else if (content.substring(aPos, pos).getBytes().length >= everyLine)
			{
				isPut = true;
			}
			if (isPut)
			{
				char prefix = content.charAt(aPos);
				if (prefix == '|' || prefix == '$')
				{
					aPos++;
				}
				result.addElement(content.substring(aPos, pos).trim());
				aPos = pos;
			}
		}
		String[] lines = new String[result.size()];
		for (int counter0 = 0; counter0 < result.size(); counter0 ++)
		{
			lines[counter0] = new String(new StringBuffer().append("").append((String)result.elementAt(counter0)).toString());
		}
		// Dialog shows two lines per page, so 5 lines give 3 pages. The page index goes back to
		// the first page.
		dialogPage = 0;
		dialogPageCount = lines.length / 2;
		if (lines.length % 2 == 1)
		{
			dialogPageCount++;
		}
		return lines;
	}

	/**
	 * One-shot timer task. Only the second constructor argument is kept as the canvas to drive,
	 * and construction sleeps 5 ms on the calling thread.
	 */
	static class RefreshTask extends TimerTask
	{
		MainCanvas owner;

		public RefreshTask(MainCanvas owner, MainCanvas owner2)
		{
			this.owner = owner2;
			try
			{
				Thread.sleep(5);
			}
			catch (Exception exception)
			{
			}
		}

		/**
		 * Runs on the Timer thread. owner.run schedules the next task, so the tasks chain one
		 * after another instead of repeating on a fixed period.
		 */
		public void run()
		{
			owner.run();
		}
	}

}
