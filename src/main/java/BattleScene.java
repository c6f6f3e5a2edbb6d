/*
 * Runs the field-map scene: renderFrame draws the map, the lead and the HUD, then runCommand acts
 * on the numeric state code, while the key handlers pass new codes to handleMoveKey. State 999
 * means idle: loading ends by setting it, and key input is ignored until both state and subState
 * hold it and the first main frame has set ready.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The field-map scene (map ranks 0 and 2): the lead walks the map, opens the menus and leaves by
 * its links.
 */
public class BattleScene extends BaseScreen
{
	public BattleScene(MainCanvas canvas, int baseX, int baseY)
	{
		this.canvas = canvas;
		this.baseX = baseX;
		this.baseY = baseY;
	}

	/** New Game: the first map starts loading at once (a continued game's first frame does it). */
	public void start()
	{
		handleMoveKey(1, false);
	}

	public void renderFrame(Graphics g)
	{
		graphics = g;
		updateBase();
		// A continued game arrives here in the loading state with the idle code, so its first
		// frame requests code 1, which is the loading branch of runCommand.
		if (screenState == stateLoading && state == 999)
		{
			handleMoveKey(1, false);
		}
		if (screenState == stateMain)
		{
			drawMap();
			drawMapLayer();
			drawTiles();
			drawShadow(actors[0].pos[0], actors[0].pos[1] + 3);
			drawShadowLayer(0);
			// The standing image is used only while the lead stands and walkFrame is below 3;
			// otherwise the walking image is drawn.
			if (actors[0].action == actionStand && walkFrame / 3 == 0)
			{
				drawPlayerStanding();
			}
			else
			{
				drawPlayer();
			}
			drawShadowLayer(1);
			drawOverlay();
			drawHud();
			drawMiniMap();
			drawStatus(true, true, false);
		}
		if (canvas.paused)
		{
			drawPauseMenu();
			drawPauseCursor();
		}
		// Runs once: canvas.firstFrame stays set, so ready turns true on the first main-state
		// frame and key input starts being accepted.
		if (screenState == stateMain && !canvas.firstFrame)
		{
			canvas.firstFrame = true;
			ready = true;
		}
		drawTransition();
		drawScreenFade();
		runCommand();
		drawToast();
		if (!canvas.paused)
		{
			drawSoftKeys();
		}
	}

	/** The commands this scene queues: load, the menus, stopping and returning to the title. */
	void runCommand()
	{
		if (state == 1)
		{
			if (canvas.newGame)
			{
				loadMap(0);
				canvas.newGame = false;
			}
			else
			{
				loadActors();
				loadEffects();
				loadSavedMap(0);
				loadNpcData();
				placeNpcs();
			}
			loadSprites();
			loadUi();
			initCamera();
			canvas.loadingActive = false;
			// Keys pressed during loading are dropped before the scene goes live.
			canvas.clearKeys();
			canvas.loadingStep = 99;
			setScreenState(stateMain);
			updateVisibility();
			state = 999;
			finishLoading();
			canvas.playBgm();
		}
		else if (state == 3)
		{
			openMainMenu();
		}
		else if (state == 13)
		{
			showStatus();
			handleMoveKey(999, true);
		}
		else if (state == 15)
		{
			closeSubMenu();
			handleMoveKey(999, true);
		}
		else if (state == 990)
		{
			returnToTitle();
			handleMoveKey(999, true);
		}
		else if (state == 993 || state == 995)
		{
			stopWalking();
			actors[0].action = actionStand;
			actors[0].frame = 0;
			// Code 995 also stops the music and opens the pause menu at its first row.
			if (state == 995)
			{
				canvas.stopMusic();
				resetCursor();
				canvas.paused = true;
				pauseState = 1000;
				selectedSlotsRow = 0;
			}
			handleMoveKey(999, true);
		}
	}

	public void onKeyPressed(int key)
	{
		if (!ready || state != 999 || subState != 999)
		{
			return;
		}
		if (canvas.paused)
		{
			handleKeyPaused(key);
		}
		else if (key == canvas.keyLeftSoft)
		{
			handleMoveKey(3, false);
		}
		else if (key == canvas.keyRightSoft)
		{
			handleMoveKey(995, false);
		}
		else if (key == canvas.key1 || key == canvas.key3 || key == canvas.key7 || key == canvas.key9)
		{
			pendingKey = key;
			handleMoveKey(131, false);
		}
		else if (key != canvas.key0)
		{
			handleAction(0, key);
		}
	}

	public void onKeyReleased(int key)
	{
		// Releasing a key while the lead walks and no command is pending passes 993, and
		// runCommand's 993 branch stops the walk.
		if (screenState == stateMain && actors[0].action == actionWalk && state == 999)
		{
			handleMoveKey(993, false);
		}
	}
}
