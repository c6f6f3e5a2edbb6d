/*
 * Runs the title flow: an intro picture, then a six-entry main menu whose entries open sub-screens
 * or start a new game. Key presses never change screens directly; handleKey records a numbered
 * request in nextState and clears transitionReady, which blocks further keys. paint animates,
 * draws the current mode and sub-screen, then calls updateState, which performs the pending
 * request (loading or dropping images, calling into MainCanvas) and resets nextState to 999 with
 * transitionReady true. Starting a new game frees the title images, seeds the starting bag and
 * equipment in GameData, and hands control to the battle scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen {
	Graphics graphics;
	MainCanvas game;
	public final int headerY = 90;
	public final int stateIntro = 1;
	public final int stateMenu = 3;
	public final int stateSelect = 14;
	public final int stateNewGame = 20;
	public final int stateContinue = 21;
	public final int stateHelp = 22;
	public final int stateSettings = 23;
	public final int stateExit = 25;
	public final int stateAbout = 24;
	public final int stateNone = 99;
	Image[] backgroundImages;
	Image[] titleImages;
	Image[] menuImages;
	Image[] optionImages;
	Image[] iconImages;
	Image[] extraImages;
	/**
	 * Top-level screen: stateIntro or stateMenu.
	 */
	int mode;
	/**
	 * Which menu screen is shown while in stateMenu; sub-screens are numbered stateNewGame plus
	 * the menu entry index, and stateSelect marks the step right after the intro.
	 */
	int subState;
	int originX;
	int originY;
	/**
	 * Pending transition code for updateState; 999 means none.
	 */
	int nextState = 999;
	/**
	 * Key saved for updateState to act on; 999 after it has been consumed.
	 */
	int pendingKey;
	/**
	 * While false, handleKey ignores input, so a request cannot be overwritten before updateState
	 * has run it.
	 */
	boolean transitionReady = true;
	int tickA = 0;
	int scrollIndex = 0;
	int textWidth = 0;
	int animFrame = 0;
	int slotOffsetY = 0;
	int cursorIndex = 0;
	int delayCounter = 0;
	int pulseTick = 0;
	int selectedSlot = 0;
	/**
	 * Two bouncing counters stored as pairs: even index is the value (0 to 15), the following odd
	 * index its direction, 0 rising and 1 falling.
	 */
	int[] columnValues;
	int pageIndex = 0;
	int wrapOffset = 0;
	int fadeCounter = 0;
	/**
	 * Lifts the title picture: it is drawn at y = 135 - panelHeight, so 80 gives y 55 and 130
	 * (setDelay) gives y 5.
	 */
	int panelHeight = 80;
	/**
	 * Selector widening level from -1 to 4; a menu move drops it to -1 and updateAnimation grows
	 * it back one step per frame.
	 */
	int highlightLevel = 4;
	int breatheStep = 0;
	int breatheDirection = 0;
	int retryCount = 0;
	int lastKey = 0;
	int flashTick = 0;
	int alphaValue = 255;

	/**
	 * originX and originY shift the layout; vertical positions use twice originY.
	 */
	public TitleScreen(MainCanvas game, int originX, int originY) {
		this.columnValues = new int[]{0, 0, 0, 0};
		this.game = game;
		this.originX = originX;
		this.originY = originY;
	}

	public void handleKey(int key) {
		// Both conditions are needed: state 3 chains into state 4 still with transitionReady
		// false, so input stays locked across both frames.
		if (this.nextState != 999 || !this.transitionReady) {
			return;
		}

		if (this.mode == stateIntro) {
			if (key == this.game.keyFire) {
				// Request 1 leaves the intro for the menu; updateState loads the menu art over the
				// next frames.
				this.setNextState(stateIntro, false);
			}
		} else if (this.mode == stateMenu) {
			// In the menu list, fire or 5 opens the selected entry, the up and down keys move the
			// highlight, and keyRightSoft returns to the intro.
			if (subState == stateMenu) {
				this.pendingKey = key;
				if (key == this.game.keyFire || key == this.game.key5) {
					// Request 5 opens whatever entry selectedSlot holds.
					this.setNextState(5, false);
				} else if (key == this.game.keyUp || key == this.game.key2 || key == this.game.keyDown || key == this.game.key8) {
					this.setNextState(3, false);
				} else if (key == this.game.keyRightSoft) {
					this.setNextState(stateExit, false);
				}
			} else if (subState == stateContinue) {
				// In every sub-screen, keyRightSoft goes back to the main menu through state 7; other
				// keys are stored in pendingKey for updateState to forward.
				if (key == this.game.keyRightSoft) {
					this.setNextState(7, false);
				} else if (key == this.game.keyFire || key == this.game.key5 || key == this.game.keyUp || key == this.game.key2 || key == this.game.keyDown || key == this.game.key8) {
					this.pendingKey = key;
					this.setNextState(17, false);
				}
			} else if (subState == stateHelp) {
				if (key == this.game.keyRightSoft) {
					this.setNextState(7, false);
				} else if (key == this.game.keyFire || key == this.game.key5 || key == this.game.keyLeft || key == this.game.key4 || key == this.game.keyRight || key == this.game.key6 || key == this.game.keyUp || key == this.game.key2 || key == this.game.keyDown || key == this.game.key8) {
					this.pendingKey = key;
					this.setNextState(13, false);
				}
			} else if (subState == stateSettings) {
				if (key == this.game.keyRightSoft) {
					this.setNextState(7, false);
				} else {
					// Option keys go straight to MainCanvas without a transition, so settings
					// change within the same frame.
					this.game.handleOptionKey(key);
				}
			} else if (subState == stateAbout) {
				if (key == this.game.keyRightSoft) {
					this.setNextState(7, false);
				} else if (key == this.game.keyFire || key == this.game.key5 || key == this.game.keyRight || key == this.game.key6) {
					// incrementWrap's bound is the last page: pages 0 to 3, the four the label counts.
					this.pageIndex = this.game.incrementWrap(this.pageIndex, 3);
				} else if (key == this.game.keyLeft || key == this.game.key4) {
					this.pageIndex = this.game.decrementWrap(this.pageIndex, 3);
				}
			}
		}
	}

	public void paint(Graphics graphics) {
		this.graphics = graphics;
		// Order matters: animation first, then drawing, then updateState, so a request made during
		// a frame takes effect only after that frame is drawn.
		this.updateAnimation();
		if (this.mode == stateIntro) {
			this.drawTitle();
		} else if (this.mode == stateMenu) {
			this.drawBanner();
			// Menu items sit 33 pixels below the top while a new game loads, and 17 pixels below
			// it everywhere else.
			this.slotOffsetY = 33;
			if (subState != stateNewGame) {
				this.resetAlpha();
				this.slotOffsetY = 17;
			}
			if (subState == stateMenu || subState == stateExit) {
				this.drawMenu();
			} else if (subState == stateContinue) {
				this.drawContinue();
				this.graphics.drawImage(this.game.softKeyImage, MainCanvas.screenWidth - 27, MainCanvas.screenHeight - 14, 0);
			} else if (subState == stateHelp) {
				this.drawHelp();
				this.graphics.drawImage(this.game.softKeyImage, MainCanvas.screenWidth - 27, MainCanvas.screenHeight - 14, 0);
			} else if (subState == stateSettings) {
				this.drawSettings();
				this.graphics.drawImage(this.game.softKeyImage, MainCanvas.screenWidth - 27, MainCanvas.screenHeight - 14, 0);
			} else if (subState == stateAbout) {
				this.drawAbout();
				this.graphics.drawImage(this.game.softKeyImage, MainCanvas.screenWidth - 27, MainCanvas.screenHeight - 14, 0);
			}
		}
		// Runs after drawing so images released here are not needed again until the next paint.
		this.updateState();
	}

	public void updateState() {
		// Intro finished: swap to the banner and small title art and enter stateSelect;
		// updateAnimation then sees stateSelect and queues request 2 on the next frame.
		if (this.nextState == stateIntro) {
			this.releaseTitleImages();
			this.loadBannerImage();
			this.loadSmallTitleImages();
			this.fadeCounter = 0;
			this.game.loadSendCount();
			this.setMode(stateMenu);
			this.setSubState(stateSelect);
			this.setNextState(999, true);
		} else if (this.nextState == 2) {
			this.loadMenuImages();
			this.game.loadHeaderImages();
			this.loadOptionImages();
			// The highlight starts on entry 0 only when saveSlots 0 and 2 both hold -1; otherwise
			// it starts on entry 1.
			if (this.game.saveSlots[0] == -1 && this.game.saveSlots[2] == -1) {
				this.selectedSlot = 0;
			} else {
				this.selectedSlot = 1;
			}
			this.game.loadSendCount();
			this.setMode(stateMenu);
			this.setSubState(stateMenu);
			this.setNextState(999, true);
		} else if (this.nextState == 3) {
			if (this.pendingKey == this.game.keyUp || this.pendingKey == this.game.key2) {
				// Bound 5 is the last entry, so the highlight wraps over entries 0 to 5, the six
				// images drawMenu shows.
				this.selectedSlot = this.game.decrementWrap(this.selectedSlot, 5);
			} else if (this.pendingKey == this.game.keyDown || this.pendingKey == this.game.key8) {
				this.selectedSlot = this.game.incrementWrap(this.selectedSlot, 5);
			}
			// Shrinks the selector to its narrowest so it visibly grows into the new entry.
			this.highlightLevel = -1;
			this.pendingKey = 999;
			this.setNextState(4, false);
		} else if (this.nextState == 4) {
			this.setSubState(stateMenu);
			this.setNextState(999, true);
		} else if (this.nextState == 5) {
			// Entry 0 starts a game; each entry opens sub-screen stateNewGame plus its index, for
			// example entry 2 gives 22, the help screen.
			if (this.selectedSlot == 0) {
				this.game.lastSlot = -1;
				this.game.startLoading();
				this.setSubState(stateNewGame);
				// Request 15 is left in place with transitionReady false, so the check below does
				// not clear it and input stays locked while the game loads on the next frame.
				this.setNextState(15, false);
			} else if (this.selectedSlot == 1) {
				this.game.loadMapNames();
				this.game.slotCursor = 0;
			} else if (this.selectedSlot == 2) {
				this.game.helpPage = 0;
				this.game.listScroll = 0;
				// Loads the first help page; its text is read to helpPageRows of that page times
				// 20 and laid out 20 per row.
				this.game.layoutText(this.game.readLine("/data/method_" + this.game.helpPage + ".txt", 0, this.game.helpPageRows[this.game.helpPage] * 20), 20, this.game.helpPageRows[this.game.helpPage], 3);
				this.game.loadBottomIcons();
				// Fresh per-visit record of help pages; state 7 checks it and then drops it.
				this.game.helpPageRead = new int[13];
			} else if (this.selectedSlot == 3) {
				this.game.optionRow = 0;
				this.game.loadMenuIcons();
			} else if (this.selectedSlot == 4) {
				this.pageIndex = 0;
				this.loadIconImages();
				this.game.layoutText(this.game.readLine("/data/com_info.txt", 0, this.headerY), 18, 5, 0);
			} else if (this.selectedSlot == 5) {
				this.game.midlet.destroyApp(true);
			}
			// For entry 0 this sets stateNewGame again, matching the value set just above.
			this.setSubState(this.selectedSlot + stateNewGame);
			this.pendingKey = 999;
			if (this.nextState != 15) {
				this.setNextState(999, true);
			}
		} else if (this.nextState == 7) {
			// Leaving any sub-screen saves options and frees the sub-screen art before returning
			// to the menu list.
			this.game.saveOptions();
			this.releaseIconImages();
			this.game.unloadMenuIcons();
			this.game.unloadBottomIcons();
			if (subState == stateHelp) {
				this.game.checkAllHelpRead();
				this.game.helpPageRead = null;
			} else if (subState == stateSettings && this.game.soundChanged) {
				// Restarts sound 15 only when the settings screen changed the sound option.
				this.game.playSound(true, 15, this.game.musicVolume);
				this.game.soundChanged = false;
			}
			this.setSubState(stateMenu);
			this.setNextState(999, true);
		} else if (this.nextState == 13) {
			this.game.handleHelpKey(this.pendingKey);
			this.setNextState(999, true);
		} else if (this.nextState == 15) {
			// Each release is followed by a loading step, so the loading display advances as
			// memory is freed.
			this.game.setLoadingStep(1);
			this.releaseSmallTitleImages();
			this.game.setLoadingStep(2);
			this.releaseMenuImages();
			this.game.setLoadingStep(3);
			this.game.unloadHeaderImages();
			this.game.setLoadingStep(4);
			this.releaseBannerImage();
			this.game.setLoadingStep(5);
			this.releaseOptionImages();
			this.game.setLoadingStep(6);
			// Game state is reset before the bag is seeded, so the rows added below are written on
			// top of it.
			this.game.resetGameState();
			this.game.setLoadingStep(7);
			// Seeds six bag rows; each row appends one element to each of the four inventory
			// vectors so their indices stay aligned. equipment must already be allocated by now,
			// or these writes throw NullPointerException.
			GameData.rowCount = 0;
			GameData.inventory[0].addElement(new Integer(200));
			// Each item put into equipment slot k also gets slot k + 8 set to 0 to 3, the
			// positions its row takes when the vectors start empty; item 200 lands at position 0
			// and slot 9 gets 0.
			GameData.equipment[1] = 200;
			GameData.equipment[9] = 0;
			GameData.inventory[1].addElement(new Integer(-1));
			GameData.inventory[2].addElement(new Integer(1));
			GameData.inventory[3].addElement(new Integer(-1));
			GameData.prologueDone = 0;
			GameData.inventory[0].addElement(new Integer(400));
			GameData.inventory[1].addElement(new Integer(-1));
			GameData.inventory[2].addElement(new Integer(1));
			GameData.inventory[3].addElement(new Integer(-1));
			GameData.equipment[2] = 400;
			GameData.equipment[10] = 1;
			GameData.inventory[0].addElement(new Integer(800));
			GameData.inventory[1].addElement(new Integer(-1));
			GameData.inventory[2].addElement(new Integer(1));
			GameData.inventory[3].addElement(new Integer(-1));
			GameData.equipment[4] = 800;
			GameData.equipment[12] = 2;
			GameData.inventory[0].addElement(new Integer(1000));
			GameData.inventory[1].addElement(new Integer(-1));
			GameData.inventory[2].addElement(new Integer(1));
			GameData.inventory[3].addElement(new Integer(-1));
			GameData.equipment[5] = 1000;
			GameData.equipment[13] = 3;
			GameData.inventory[0].addElement(new Integer(3200));
			// These last two rows differ from the four equipped ones: 10 in the second vector and
			// -1 in the third, and no equipment slot refers to them.
			GameData.inventory[1].addElement(new Integer(10));
			GameData.inventory[2].addElement(new Integer(-1));
			GameData.inventory[3].addElement(new Integer(-1));
			GameData.inventory[0].addElement(new Integer(3206));
			GameData.inventory[1].addElement(new Integer(10));
			GameData.inventory[2].addElement(new Integer(-1));
			GameData.inventory[3].addElement(new Integer(-1));
			this.game.setLoadingStep(8);
			this.game.newGame = true;
			this.game.spareImages = null;
			this.game.imageCache = null;
			// Starts the play clock just before the screen change.
			this.game.startTime = System.currentTimeMillis();
			this.game.timeReset = true;
			this.game.setLoadingStep(9);
			// 99 is set after step 9 and marks loading as finished.
			this.game.loadingStep = 99;
			this.game.changeScreen(this.game.stateBattle);
			// The battle scene is started only after changeScreen has switched to it.
			this.game.battleScene.start();
			this.setNextState(999, true);
		} else if (this.nextState == 17) {
			this.game.handleContinueKey(this.pendingKey, 0);
			this.setNextState(999, true);
		} else if (this.nextState == stateExit) {
			// Returning to the intro drops all menu art and reloads the full title set, then
			// restores panelHeight to 80.
			this.releaseBannerImage();
			this.releaseMenuImages();
			this.game.unloadHeaderImages();
			this.releaseOptionImages();
			this.releaseSmallTitleImages();
			this.loadTitleImages();
			this.fadeCounter = 0;
			this.panelHeight = 80;
			this.setMode(stateIntro);
			this.setNextState(999, true);
		}
	}

	public void setMode(int n) {
		this.mode = n;
	}

	public void setSubState(int n) {
		subState = n;
	}

	/**
	 * Every transition goes through here; passing false locks input until a later call passes
	 * true.
	 */
	public void setNextState(int n, boolean bl) {
		this.nextState = n;
		this.transitionReady = bl;
	}

	public void updateAnimation() {
		// pulseTick cycles 0 to 5, the bound being its last value.
		this.pulseTick = this.game.incrementWrap(this.pulseTick, 5);
		if (this.mode == stateMenu) {
			// breatheStep rises to 6, flips direction, falls to 0 and flips again, so it runs
			// 0..6..0; the selector fill uses 120 + breatheStep * 5, from 120 to 150.
			if (this.breatheDirection == 0) {
				if (this.breatheStep < 6) {
					++this.breatheStep;
				} else {
					this.breatheDirection = 1;
				}
			} else if (this.breatheDirection == 1) {
				if (this.breatheStep > 0) {
					--this.breatheStep;
				} else {
					this.breatheDirection = 0;
				}
			}
			// stateSelect is a one-frame holding step; queueing request 2 here makes the menu art
			// load on the frame after the intro ends.
			if (subState == stateSelect) {
				this.setNextState(2, false);
			}
			for (int i = 0; i < 2; ++i) {
				// Each value bounces between 0 and 15: on reaching 15 while rising it steps to 14
				// and turns to falling; on reaching 0 while falling it steps to 1 and turns to
				// rising.
				if (this.columnValues[i * 2 + 1] == 0) {
					if (this.columnValues[i * 2] < 15) {
						this.columnValues[i * 2] += 1;
					} else {
						this.columnValues[i * 2] += -1;
						this.columnValues[i * 2 + 1] = 1;
					}
				} else if (this.columnValues[i * 2 + 1] == 1) {
					if (this.columnValues[i * 2] > 0) {
						this.columnValues[i * 2] += -1;
					} else {
						this.columnValues[i * 2] += 1;
						this.columnValues[i * 2 + 1] = 0;
					}
				}
			}
			if (this.highlightLevel < 4) {
				++this.highlightLevel;
			}
		}
	}

	public void loadTitleImages() {
		this.loadBannerImage();
		// Only indexes 0 and 6 are filled; drawTitle uses those two.
		this.titleImages = new Image[7];
		this.titleImages[0] = this.game.loadImage("/img/title/5");
		this.titleImages[6] = this.game.loadImage("/img/title/12");
	}

	public void releaseTitleImages() {
		titleImages = null;
	}

	public void loadBannerImage() {
		this.backgroundImages = new Image[1];
		this.backgroundImages[0] = this.game.loadImage("/img/title/14");
	}

	public void releaseBannerImage() {
		this.backgroundImages = null;
	}

	public void loadMenuImages() {
		// Twelve slots are made but only 0 to 5 are loaded here, one image per menu entry.
		this.menuImages = new Image[12];
		for (int i = 0; i < 6; ++i) {
			this.menuImages[i] = this.game.loadImage("/img/title/m_" + i);
		}
	}

	public void releaseMenuImages() {
		menuImages = null;
	}

	public void loadSmallTitleImages() {
		// Smaller title set used in the menu; only index 0 is filled.
		this.titleImages = new Image[3];
		this.titleImages[0] = this.game.loadImage("/img/title/5");
	}

	public void releaseSmallTitleImages() {
		titleImages = null;
	}

	public void loadOptionImages() {
		this.optionImages = new Image[2];
		for (int i = 0; i < 2; ++i) {
			// Loads m_14 and m_15 into indexes 0 and 1, the left and right selector markers.
			this.optionImages[i] = this.game.loadImage("/img/title/m_" + (14 + i));
		}
	}

	public void releaseOptionImages() {
		optionImages = null;
	}

	public void loadIconImages() {
		this.iconImages = new Image[9];
		// Only indexes 3 and 4 are filled; drawAbout uses them around the page label.
		this.iconImages[3] = this.game.loadImage("/img/title/m_22");
		this.iconImages[4] = this.game.loadImage("/img/title/m_23");
	}

	public void releaseIconImages() {
		iconImages = null;
	}

	public void setDelay() {
		panelHeight = 130;
	}

	public void drawBanner() {
		this.graphics.drawImage(this.backgroundImages[0], 0, 0, 4 | Graphics.TOP);
	}

	public void drawTitle() {
		this.drawBanner();
		this.drawTitleText();
		this.graphics.drawImage(this.titleImages[6], MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 44, 1 | Graphics.TOP);
	}

	public void drawTitleText() {
		this.drawImageAt(this.titleImages[0], this.alphaValue, MainCanvas.screenWidth / 2, 135 - this.panelHeight, 1 | Graphics.TOP, this.graphics);
	}

	public void drawMenu() {
		if (subState == stateMenu) {
			this.drawSelector(this.selectedSlot);
		}
		for (int i = 0; i < 6; ++i) {
			// Entries are 17 pixels apart starting 44 below the panel top, so entry 5 sits at top
			// + 129.
			this.graphics.drawImage(this.menuImages[i], MainCanvas.screenWidth / 2, this.originY * 2 + this.slotOffsetY + 44 + i * 17, 1 | Graphics.TOP);
		}
	}

	public void drawSelector(int n) {
		// The bar stays centred while it grows: x is half the width less 24 + level * 4 and the
		// width is 48 + level * 8, so at level 4 it spans 80 pixels from half width - 40.
		this.fillRect(65535, MainCanvas.screenWidth / 2 - 24 - this.highlightLevel * 4, this.originY * 2 + this.slotOffsetY + 44 + n * 17, 48 + this.highlightLevel * 8, 16, 120 + this.breatheStep * 5);
		// Both markers move out by level * 4 with the bar edges, so they stay the same distance
		// from the ends.
		this.graphics.drawImage(this.optionImages[0], MainCanvas.screenWidth / 2 - 45 - this.highlightLevel * 4, this.originY * 2 + this.slotOffsetY + 32 + n * 17, 4 | Graphics.TOP);
		this.graphics.drawImage(this.optionImages[1], MainCanvas.screenWidth / 2 + 19 + this.highlightLevel * 4, this.originY * 2 + this.slotOffsetY + 32 + n * 17, 4 | Graphics.TOP);
	}

	public void drawArrows(int n, int n2, int n3) {
		// pulseTick / 2 picks the marker image, so each image is held for two ticks.
		this.graphics.drawImage(this.optionImages[this.pulseTick / 2], n, n3, 4 | Graphics.BOTTOM);
		this.graphics.drawImage(this.optionImages[this.pulseTick / 2], n2, n3, 4 | Graphics.BOTTOM);
	}

	public void resetAlpha() {
		if (subState == stateSelect) {
			// Full opacity is restored only during the stateSelect step, just as the menu first
			// opens.
			this.alphaValue = 255;
		}
	}

	public void drawContinue() {
		this.game.drawTitleBar(this.menuImages[this.selectedSlot], this.originX + 5, this.originY * 2 + this.slotOffsetY, 166, 140);
		// Save slots are drawn with cursor slotCursor, which entry 1 reset to 0 when it opened
		// this screen.
		this.game.drawSaveSlots(this.game.headerImages[4], this.game.headerImages[5], this.originY * 2 + this.slotOffsetY, 0, this.game.slotCursor);
	}

	public void setHighlightColor(int n, int n2) {
		if (n == this.lastKey) {
			// Uses the bright colour for the row matching lastKey and the dim colour for any
			// other.
			this.graphics.setColor(16577220);
		} else {
			this.graphics.setColor(7168321);
		}
	}

	public void drawHelp() {
		this.game.drawTitleBar(this.menuImages[this.selectedSlot], this.originX + 5, this.originY * 2 + this.slotOffsetY, 166, 170);
		this.game.drawHelpPage(this.originY * 2 + this.slotOffsetY - 2);
	}

	public void drawSettings() {
		this.game.drawTitleBar(this.menuImages[this.selectedSlot], this.originX + 5, this.originY * 2 + this.slotOffsetY, 166, 170);
		this.game.drawOptionMenu(this.game.headerImages[4], this.game.headerImages[5], this.originY * 2 + this.slotOffsetY - 5);
	}

	public void drawAbout() {
		this.game.drawTitleBar(this.menuImages[this.selectedSlot], this.originX + 5, this.originY * 2 + this.slotOffsetY, 166, 172);
		this.graphics.setColor(16445378);
		for (int i = 0; i < 5; ++i) {
			this.graphics.drawString(this.game.titleLines[i + this.pageIndex * 5].trim(), MainCanvas.screenWidth / 2, this.originY * 2 + this.slotOffsetY + 32 + i * this.game.lineHeight + this.game.fontOffset, 1 | Graphics.TOP);
		}
		this.graphics.drawImage(this.iconImages[3], this.originX + 66, this.originY * 2 + this.slotOffsetY + 154, 4 | Graphics.TOP);
		// Page number is shown counting from 1, so page index 0 reads 1/4.
		this.graphics.drawString(this.pageIndex + 1 + "/4", this.originX + 83, this.originY * 2 + this.slotOffsetY + 149, 4 | Graphics.TOP);
		this.graphics.drawImage(this.iconImages[4], this.originX + 110, this.originY * 2 + this.slotOffsetY + 154, 4 | Graphics.TOP);
	}

	public void drawPanel(Image image, Image image2, int n, int n2) {
		this.textWidth = 0;
		// Widths above 110 widen the strip by half the excess on each side; width 130 gives
		// textWidth 10, so the strip starts at originX + 16 and is 124 + 2 * 10 = 144 wide, while
		// 110 or less gives 124 from originX + 26.
		if (n > 110) {
			this.textWidth = (n - 110) / 2;
		}
		this.game.fillRect(0, this.originX + 26 - this.textWidth, this.originY * 2 + this.slotOffsetY + 1, 150 + this.textWidth - (26 - this.textWidth), 16);
		this.graphics.drawImage(this.menuImages[this.selectedSlot], MainCanvas.screenWidth / 2, this.originY * 2 + this.slotOffsetY + 3, 1 | Graphics.TOP);
		this.graphics.drawImage(image, this.originX + 35, this.originY * 2 + this.slotOffsetY + 4, 4 | Graphics.TOP);
		this.graphics.drawImage(image2, this.originX + 124, this.originY * 2 + this.slotOffsetY + 4, 4 | Graphics.TOP);
		this.graphics.drawImage(this.menuImages[14], this.originX + 33, this.originY * 2 + this.slotOffsetY + 17, 4 | Graphics.TOP);
	}

	public void fillRect(int n, int n2, int n3, int n4, int n5, int n6) {
		// Adding Integer.MIN_VALUE sets the top bit of the colour, making its alpha byte 0x80;
		// 65535 becomes 0x8000FFFF.
		BaseScreen.fillRect(this.graphics, Integer.MIN_VALUE + n, n2, n3, n4, n5);
	}

	public void drawImageAt(Image image, int n, int n2, int n3, int n4, Graphics graphics) {
		graphics.drawImage(image, n2, n3, n4);
	}

}
