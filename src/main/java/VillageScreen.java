/*
 * Runs the village map and the buildings reached from it (two shop screens, an equipment-and-gem
 * workshop and an inn), along with quest dialogs, sea fares, scripted scenes and the closing
 * credits, as one state machine keyed on screenState, menuState and a numeric command held in
 * state. handleKey and handleTap turn key presses into command codes passed to handleMoveKey, but
 * only while state is 999, the idle value; update raises further codes from frame timers. Each
 * paint runs updateBase and update, draws the map and the panel for the current screen and menu
 * state, then calls processCommand. processCommand performs the pending command and in most
 * branches returns state to 999 with handleMoveKey(999, true); some branches instead leave a
 * follow-up code for the next frame. The workshop keeps its working data in this class's fields
 * and edits the bag through GameData.inventory, four Vectors indexed in parallel, so a bag row
 * must always be added or removed in all four together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single instance serves the village map and every building screen: instead of switching screen
 * objects, it swaps screenState and menuState and frees or reloads the map and panel images around
 * each switch.
 */
public class VillageScreen extends BaseScreen {

    //──────────────────────────────────────────────
    //  子状态编号常量
    //──────────────────────────────────────────────

    public final short menuKeyA = 110;
    /**
     * Numbers 110 to 129 match the workshop and inn menuState values tested as literals in
     * handleKey, paint and update: 110 slot selection, 113 recipe list, 115 message, 116 and 121
     * yes/no, 117 and 122 running, 118 and 123 result, 119 nothing to enhance, and 124 to 129 the
     * inn prompts and results. 151 is a screenState used by the later scripted scenes, and 163 is
     * the inn fade.
     */
    public final short menuKeyB = 113;
    public final short menuKeyC = 114;
    public final short menuKeyD = 115;
    public final short menuKeyE = 116;
    public final short menuKeyF = 117;
    public final short menuKeyG = 118;
    public final short menuKeyH = 119;
    public final short menuKeyI = 120;
    public final short menuKeyJ = 121;
    public final short menuKeyK = 122;
    public final short menuKeyL = 123;
    public final short menuKeyM = 124;
    public final short menuKeyN = 125;
    public final short menuKeyO = 126;
    public final short menuKeyP = 128;
    public final short menuKeyQ = 129;
    public final short menuKeyR = 151;
    public final short menuKeyS = 163;

    //──────────────────────────────────────────────
    //  实例字段
    //──────────────────────────────────────────────

    /** 强化槽图标、左右箭头图标、备用图片 */
    Image[] upgradeIcons, arrowImages, spareImages;

    /** 强化界面附加图片 */
    Image[] menuImages;

    /** 本次强化所需金钱 */
    short pendingCost;

    /** 两个强化槽所选物品的列表索引（-1 为空） */
    short[] selectedSlots;

    /** 加工配方：[材料种数, 材料ID, 数量, 材料ID, 数量, ...] */
    short[] materialRequirements;

    /** 各材料当前库存数量 */
    short[] materialCounts;

    /** 两个强化槽的费用/等级值 */
    int[] enhanceLevels;

    /** 强化槽物品在背包中的位置 */
    int selectedBagRow;

    /** 物品当前等级 */
    int selectedGrade;

    /** 两个强化槽的物品ID */
    int[] selectedItemIds;

    /** 决定强化成功率的等级档位 */
    int successRateTier;

    /** 两颗宝石中较高的等级 */
    int bestLevel;

    /** 出售数量 */
    int sellCount;

    /** 工坊功能：0 强化装备，1 强化宝石，2 镶嵌宝石，3 加工宝石 */
    int enhanceMode;

    /** 过场镜头移动方向 [当前方向, 起始方向] */
    int[] scrollLimits;

    /** 列表/强化槽显示文字 */
    String[] menuLabels;

    /** 材料名称数组 */
    String[] materialNames;

    /** 强化结果信息文字 */
    String resultMessage;

    /** 强化结果标志（成功/失败） */
    boolean enhanceSuccess;

    /** 是否已触发特殊 NPC 剧情 */
    boolean questTriggered;

    /** 当前强化槽/列表行 */
    short cursorRow;

    /** 第一、第二列表的光标行 */
    short primaryCursor, secondaryCursor;

    /** 强化动画计时 */
    int blinkTimer;

    /** 数量选择 */
    int selectedCount;

    /** 备用计数器 */
    int spareCounter;

    /** 菜单选项索引 */
    int choiceIndex;

    /** 休息时的渐暗步数 */
    int fadeStep;

    //──────────────────────────────────────────────
    //  构造
    //──────────────────────────────────────────────

    public VillageScreen(MainCanvas canvas, int baseX, int baseY) {
        // baseX and baseY are the panel origin; every frame, highlight bar and text line drawn by
        // the building panels below is placed relative to them.
        this.canvas = canvas;
        this.baseX = baseX;
        this.baseY = baseY;
        // pendingCost starts at zero so the first check in code 49 (gold minus pendingCost) passes
        // until an item has been placed in a slot.
        this.pendingCost = 0;

        // 强化相关数值初始化
        this.enhanceLevels = new int[]{0, 0};
        this.selectedBagRow = 0;
        this.selectedGrade = 0;
        // selectedSlots, menuLabels and the workshop images are not created here. They are only
        // made when a workshop mode is entered through code 35 or 37, which is why drawMenuFrame
        // returns early while menuLabels is still null.
        this.selectedItemIds = new int[]{0, 0};
        this.successRateTier = 0;
        this.bestLevel = 0;
        this.enhanceMode = 0;
        // questTriggered lets checkNearbyNpc run its NPC 9014 check only once per VillageScreen
        // instance. It becomes true on the first approach whether or not the script actually
        // started.
        this.questTriggered = false;

        // 滚动/光标初始化
        this.cursorRow = 0;
        this.primaryCursor = 0;
        this.secondaryCursor = 0;

        // 计数器初始化
        this.blinkTimer = 0;
        this.selectedCount = 0;
        this.spareCounter = 0;
        this.choiceIndex = 0;
        // fadeStep drives the inn darkening: update counts it toward 10 while menuState is 163,
        // and drawFade turns it into the fill value.
        this.fadeStep = 0;
    }

    //──────────────────────────────────────────────

    public void handleKey(int key) {
        // ready is set by paint on the first main-map frame and cleared by code 103 when a
        // cutscene starts, so no key is taken while a scene is being prepared.
        if (!ready) return;
        // A key is only taken when no command is pending (state 999) and subState is also 999. A
        // key can therefore start at most one command per frame, because processCommand returns
        // state to 999 only after it finishes.
        if (state == 999 && subState == 999) {
            // While the pause menu is open every key goes to the pause handler, so none of the
            // screen branches below can fire behind it.
            if (canvas.paused) {
                handleKeyPaused(key);
                return;
            }

            // ─── 按界面分支 ───

            if (screenState == stateMain) {
                // 地图行走
                if (key == canvas.keyLeftSoft) {
                    // On the map the left soft key requests code 3, which clears some hint ids and
                    // opens the main menu; the right soft key requests 995, which opens the pause
                    // menu.
                    handleMoveKey(3, false);
                } else if (key == canvas.keyRightSoft) {
                    handleMoveKey(995, false);
                } else if (key == canvas.keyUp || key == canvas.keyDown || key == canvas.keyLeft
                        || key == canvas.keyRight || key == canvas.key2 || key == canvas.key4 || key == canvas.key6
                        || key == canvas.key8 || key == canvas.key0) {
                    // Direction keys and key 0 go to handleAction for walking. Every remaining key
                    // goes to handleTap, which handles talking, shops and the exit zone.
                    handleAction(0, key);
                } else {
                    // Fire and 5 are among the keys that reach handleTap; handleTap picks the
                    // building or dialog from the nearby NPC's type.
                    handleTap(0, key);
                }

            } else if (screenState == stateWeaponShop || screenState == stateGoodsShop) {
                // 商店
                if (menuState == stateMenu) {
                    // In a shop's top menu the right soft key requests 23, which frees every panel
                    // resource and reloads the map. Fire requests 97, which starts talking to the
                    // NPC stored in GameData.nearbyNpc.
                    if (key == canvas.keyRightSoft) {
                        handleMoveKey(23, false);
                    } else if (key == canvas.keyFire || key == canvas.key5) {
                        handleMoveKey(97, false);
                    }

                } else if (menuState == stateTrade || menuState == stateQuestDetail) {
                    // The quest and trade sub-screens share these handlers in every building, so
                    // the same keys behave the same in shops, the workshop and the inn.
                    moveSelection(key);

                } else if (menuState == 114 || menuState == subStateC || menuState == subStateD) {
                    // menuState 114, subStateC and subStateD are message or chat views; any
                    // confirm key requests 99, which sets menuState back to stateMenu.
                    handleConfirmKey(key);

                } else if (menuState == stateTalk) {
                    handleQuestChatKey(key);

                } else if (menuState == stateQuestList) {
                    // Only fire, 5, 8, 2, up, down and the right soft key are passed on, so any
                    // other key leaves the quest list unchanged.
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.key8 || key == canvas.keyDown
                            || key == canvas.key2 || key == canvas.keyUp || key == canvas.keyRightSoft) {
                        handleQuestListKey(key);
                    }

                } else if (menuState == stateAlert) {
                    // An alert closes with 93, which calls finishQuestDialog.
                    if (key == canvas.keyFire || key == canvas.key5) {
                        handleMoveKey(93, false);
                    }

                } else if (menuState == stateScript && (key == canvas.keyFire || key == canvas.key5)) {
                    // Inside a scripted scene, fire requests 110, which advances one dialog page.
                    handleMoveKey(110, false);
                }

            } else if (screenState == stateWorkshop) {
                // 宝石工坊
                if (menuState == stateMenu) {
                    // The workshop's top menu has a single entry, so only the right soft key
                    // (leave) and fire are handled here.
                    if (key == canvas.keyRightSoft) {
                        handleMoveKey(23, false);
                    } else if (key == canvas.keyFire || key == canvas.key5) {
                        // itemCode is filled from choiceIndex before talking starts: choiceIndex 0
                        // gives 35 and 1 gives 37. Those are the same numbers as the codes that
                        // enter the equipment and gem enhancement modes.
                        itemCode = 35 + choiceIndex * 2;
                        handleMoveKey(97, false);
                    }

                } else if (menuState == 110) {
                    // 选择强化槽中的物品
                    if (key == canvas.keyUp || key == canvas.key2 || key == canvas.keyDown || key == canvas.key8) {
                        // pendingKey keeps the pressed key because the command that uses it runs
                        // later, inside processCommand: 61 switches slot rows and 45 moves through
                        // the current list.
                        pendingKey = key;
                        handleMoveKey(61, false);
                    } else if (key == canvas.keyLeft || key == canvas.key4 || key == canvas.keyRight
                            || key == canvas.key6) {
                        pendingKey = key;
                        // Left and right move the list cursor for the active slot row (code 45).
                        // Up and down, above, switch between the two slot rows (code 61).
                        handleMoveKey(45, false);
                    } else if (key == canvas.keyFire || key == canvas.key5) {
                        // Fire puts the highlighted list item into the active slot and recomputes
                        // the cost (code 47). Key 1 checks the conditions and asks for
                        // confirmation (code 49).
                        handleMoveKey(47, false);
                    } else if (key == canvas.key1) {
                        handleMoveKey(49, false);
                    } else if (key == canvas.key3 || key == canvas.keyRightSoft) {
                        // Key 3 and the right soft key request 51; processCommand has no action of
                        // its own for code 51.
                        handleMoveKey(51, false);
                    }

                } else if (menuState == 115) {
                    // After a workshop message, any confirm key requests 53, which returns to the
                    // slot screen (110) or, in mode 3, to the recipe list (113).
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
                        handleMoveKey(53, false);
                    }

                } else if (menuState == 116 || menuState == 121) {
                    // 是/否 确认
                    if (key == canvas.key1
                            || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 0)) {
                        // Key 1, or fire while the highlighted answer is row 0, confirms. Code 55
                        // resets blinkTimer and starts the running animation (117, or 122 for
                        // crafting), after which update performs the actual work.
                        handleMoveKey(55, false);
                    } else if (key == canvas.key3 || key == canvas.keyRightSoft
                            || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 1)) {
                        // Key 3, the right soft key, or fire on row 1 declines through 53, which
                        // leaves the slots and the pending cost unchanged.
                        handleMoveKey(53, false);
                    } else if (key == canvas.keyLeft || key == canvas.key4) {
                        // With a limit of 1 the wrap helpers move the highlighted answer between
                        // yes (0) and no (1), the only two rows the fire tests above look at.
                        selectedSlotsRow = canvas.decrementWrap(selectedSlotsRow, 1);
                    } else if (key == canvas.keyRight || key == canvas.key6) {
                        selectedSlotsRow = canvas.incrementWrap(selectedSlotsRow, 1);
                    }

                } else if (menuState == 118) {
                    // 显示强化结果
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
                        // Closing a result re-enters the same mode: 35 and 37 rebuild both item
                        // lists from the bag that just changed, and mode 2 requests 39. Mode 3
                        // results use menuState 123 instead and never reach this branch.
                        if (enhanceMode == 0) {
                            handleMoveKey(35, false);
                        } else if (enhanceMode == 1) {
                            handleMoveKey(37, false);
                        } else if (enhanceMode == 2) {
                            handleMoveKey(39, false);
                        }
                    }

                } else if (menuState == 119) {
                    // menuState 119 is the message that nothing can be enhanced; any key requests
                    // 51.
                    handleMoveKey(51, false);

                } else if (menuState == 113) {
                    // 选择加工配方
                    if (key == canvas.key0) {
                        selectedCount = canvas.decrementWrap(selectedCount, 1);
                    } else if (key == canvas.keyUp || key == canvas.key2 || key == canvas.keyDown
                            || key == canvas.key8) {
                        pendingKey = key;
                        handleMoveKey(65, false);
                    } else if (key == canvas.keyFire || key == canvas.key5) {
                        // Fire requests 67, which checks the bag against the selected recipe's
                        // three material amounts before asking for confirmation.
                        handleMoveKey(67, false);
                    } else if (key == canvas.keyRightSoft) {
                        handleMoveKey(51, false);
                    }

                } else if (menuState == 120) {
                    // menuState 120 is the "not enough materials" or "bag full" message; closing
                    // it requests 73, which returns to the recipe list without reloading it.
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
                        handleMoveKey(73, false);
                    }

                } else if (menuState == 123) {
                    // Closing a crafting result requests 71, which reruns loadRecipe. This is
                    // needed because crafting zeroes the amounts in materialRequirements while it
                    // consumes them.
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
                        handleMoveKey(71, false);
                    }

                } else if (menuState == stateTrade || menuState == stateQuestDetail) {
                    // These shared dialog branches repeat the shop handling, because the
                    // workshop's NPC can also open quests and chats through code 97.
                    moveSelection(key);

                } else if (menuState == 114 || menuState == subStateC || menuState == subStateD) {
                    handleConfirmKey(key);

                } else if (menuState == stateTalk) {
                    handleQuestChatKey(key);

                } else if (menuState == stateQuestList) {
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.key8 || key == canvas.keyDown
                            || key == canvas.key2 || key == canvas.keyUp || key == canvas.keyRightSoft) {
                        handleQuestListKey(key);
                    }

                } else if (menuState == stateAlert && (key == canvas.keyFire || key == canvas.key5)) {
                    handleMoveKey(93, false);
                }

            } else if (screenState == stateInn) {
                // 旅馆
                if (menuState == stateMenu) {
                    // The inn menu has two entries, tracked by choiceIndex: 0 rest and 1 talk.
                    if (key == canvas.keyRightSoft) {
                        handleMoveKey(23, false);
                    } else if (key == canvas.keyUp || key == canvas.key2) {
                        // With a limit of 1, up and down cycle choiceIndex between the two entries
                        // that drawInnScreen highlights.
                        choiceIndex = canvas.decrementWrap(choiceIndex, 1);
                    } else if (key == canvas.keyDown || key == canvas.key8) {
                        choiceIndex = canvas.incrementWrap(choiceIndex, 1);
                    } else if (key == canvas.keyFire || key == canvas.key5) {
                        // Entry 0 requests 81, which opens the rest prompt (126). Entry 1 requests
                        // 97, which starts the same NPC talk used by the shops.
                        if (choiceIndex == 0) {
                            handleMoveKey(81, false);
                        } else if (choiceIndex == 1) {
                            handleMoveKey(97, false);
                        }
                    }

                } else if (menuState == 124) {
                    // 是否绑定
                    if (key == canvas.key1
                            || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 0)) {
                        // Confirming the bind prompt requests 79, which sets the respawn point
                        // from the region and town. Declining requests 77, which goes back to the
                        // inn menu.
                        handleMoveKey(79, false);
                    } else if (key == canvas.key3 || key == canvas.keyRightSoft
                            || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 1)) {
                        handleMoveKey(77, false);
                    } else if (key == canvas.keyLeft || key == canvas.key4) {
                        selectedSlotsRow = canvas.decrementWrap(selectedSlotsRow, 1);
                    } else if (key == canvas.keyRight || key == canvas.key6) {
                        selectedSlotsRow = canvas.incrementWrap(selectedSlotsRow, 1);
                    }

                } else if (menuState == 125) {
                    if (key == canvas.keyFire) {
                        // Only fire closes the bind result here; update also closes it with code
                        // 80 once messageTimer runs out.
                        handleMoveKey(80, false);
                    }

                } else if (menuState == 126) {
                    // 是否休息
                    if (key == canvas.key1
                            || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 0)) {
                        // Confirming the rest prompt requests 87, which charges level times 5 gold
                        // and refills hp and mp, or shows message 3 if the gold is short.
                        handleMoveKey(87, false);
                    } else if (key == canvas.key3 || key == canvas.keyRightSoft
                            || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 1)) {
                        handleMoveKey(77, false);
                    } else if (key == canvas.keyLeft || key == canvas.key4) {
                        selectedSlotsRow = canvas.decrementWrap(selectedSlotsRow, 1);
                    } else if (key == canvas.keyRight || key == canvas.key6) {
                        selectedSlotsRow = canvas.incrementWrap(selectedSlotsRow, 1);
                    }

                } else if (menuState == 128 || menuState == 129) {
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
                        // The rest result (129) and the "not enough gold" message (128) both
                        // return to the inn menu through 77.
                        handleMoveKey(77, false);
                    }

                } else if (menuState == stateTrade || menuState == stateQuestDetail) {
                    moveSelection(key);

                } else if (menuState == 114 || menuState == subStateC || menuState == subStateD) {
                    handleConfirmKey(key);

                } else if (menuState == stateTalk) {
                    handleQuestChatKey(key);

                } else if (menuState == stateQuestList) {
                    if (key == canvas.keyFire || key == canvas.key5 || key == canvas.key8 || key == canvas.keyDown
                            || key == canvas.key2 || key == canvas.keyUp || key == canvas.keyRightSoft) {
                        handleQuestListKey(key);
                    }

                } else if (menuState == stateAlert && (key == canvas.keyFire || key == canvas.key5)) {
                    handleMoveKey(93, false);
                }

            } else if (screenState == stateTrade || screenState == stateQuestDetail) {
                // 任务详情
                if (menuState == stateTrade || menuState == stateQuestDetail) {
                    // On the standalone quest detail screen, up and down page through the text;
                    // detailPage is held between 0 and detailPageMax.
                    if (key == canvas.keyUp || key == canvas.key2) {
                        if (detailPage > 0) {
                            detailPage--;
                        }
                    } else if (key == canvas.keyDown || key == canvas.key8) {
                        if (detailPage < detailPageMax) {
                            detailPage++;
                        }
                    } else if (key == canvas.key1) {
                        // Key 1 accepts: 89 on the trade view, 1005 on the quest view. Key 3 and
                        // the right soft key close: 91 or 1003.
                        if (menuState == stateTrade) {
                            handleMoveKey(89, false);
                        } else {
                            handleMoveKey(1005, false);
                        }
                    } else if (key == canvas.key3 || key == canvas.keyRightSoft) {
                        if (menuState == stateTrade) {
                            handleMoveKey(91, false);
                        } else {
                            handleMoveKey(1003, false);
                        }
                    }
                } else if (menuState == stateAlert && (key == canvas.keyFire || key == canvas.key5)) {
                    handleMoveKey(93, false);
                }

            } else if (screenState == 114 || screenState == subStateC || screenState == subStateD) {
                // Screens 114, subStateC and subStateD are chat or message screens. Any confirm
                // key requests 103, which ends the dialog and either starts a pending cutscene or
                // returns to the map.
                if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
                    handleMoveKey(103, false);
                }

            } else if (screenState == stateTalk) {
                // 任务对话
                if (menuState == stateScript) {
                    // During an NPC talk that has turned into a script, fire advances the script
                    // (110). Otherwise fire turns the chat page below.
                    if (key == canvas.keyFire || key == canvas.key5) {
                        handleMoveKey(110, false);
                    }
                } else if (key == canvas.keyFire || key == canvas.key5) {
                    // The page counter is stepped forward first and stepped back when it reaches
                    // dialogPageCount, so drawing stays on the last valid page while 107 or 108 is
                    // handled.
                    canvas.dialogPage++;
                    if (canvas.dialogPage == canvas.dialogPageCount) {
                        canvas.dialogPage--;
                        // A finished quest requests 108, which starts the scripted dialog.
                        // Otherwise 107 makes processCommand call talkToNpc, endScript and
                        // closeDialog.
                        if (checkQuestDone(GameData.nearbyNpc)) {
                            handleMoveKey(108, false);
                        } else {
                            handleMoveKey(107, false);
                        }
                    }
                }

            } else if (screenState == stateFareSelect) {
                // 选择目的地
                if (key == canvas.keyRightSoft) {
                    // On the fare list, the right soft key requests 115, which frees the travel
                    // images and returns to the map. Up and down wrap fareIndex over fareCount
                    // destinations.
                    handleMoveKey(115, false);
                } else if (key == canvas.keyUp || key == canvas.key2) {
                    fareIndex = canvas.decrementWrap(fareIndex, fareCount);
                } else if (key == canvas.keyDown || key == canvas.key8) {
                    fareIndex = canvas.incrementWrap(fareIndex, fareCount);
                } else if (key == canvas.keyFire || key == canvas.key5) {
                    // The fare is only tested here, not deducted. For example, 50 gold against a
                    // fare of 60 gives -10 and requests 903, the "cannot pay" message. With 80
                    // gold, onVoyage is set and 902 opens the confirmation.
                    if (GameData.gold - fares[fareIndex] >= 0) {
                        GameData.onVoyage = true;
                        handleMoveKey(902, false);
                    } else {
                        handleMoveKey(903, false);
                    }
                }

            } else if (screenState == stateFareConfirm) {
                if (key == canvas.key1
                        || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 0)) {
                    // The fare leaves GameData.gold only when yes is chosen. Code 899 then
                    // releases the menu images and starts the voyage animation.
                    GameData.gold -= fares[fareIndex];
                    handleMoveKey(899, false);
                } else if (key == canvas.key3 || key == canvas.keyRightSoft
                        || ((key == canvas.keyFire || key == canvas.key5) && selectedSlotsRow == 1)) {
                    // Declining requests 905, which clears onVoyage again and returns to the map.
                    handleMoveKey(905, false);
                } else if (key == canvas.keyLeft || key == canvas.key4) {
                    selectedSlotsRow = canvas.decrementWrap(selectedSlotsRow, 1);
                } else if (key == canvas.keyRight || key == canvas.key6) {
                    selectedSlotsRow = canvas.incrementWrap(selectedSlotsRow, 1);
                }

            } else if (screenState == stateFareDenied) {
                if (key == canvas.keyFire || key == canvas.key5) {
                    handleMoveKey(905, false);
                }

            } else if (screenState == stateScript) {
                // Script 2002 is the camera tour run by update, and it ends itself by requesting
                // 110 there. Fire is ignored for that script so the tour cannot be cut short.
                if ((key == canvas.keyFire || key == canvas.key5) && scriptId != 2002) {
                    handleMoveKey(110, false);
                }

            } else if (screenState == 151) {
                // On screen 151 fire picks the next step by script: 256 to 273 and 276 to 289 read
                // the next entry of the closing sequence (119), 274 finishes the game (121) and
                // 290 starts the credits (125). Script 275 has no branch, so fire does nothing for
                // it.
                if (key == canvas.keyFire || key == canvas.key5) {
                    if (scriptId >= 256 && scriptId <= 273 || scriptId >= 276 && scriptId <= 289) {
                        handleMoveKey(119, false);
                    } else if (scriptId == 274) {
                        handleMoveKey(121, false);
                    } else if (scriptId == 290) {
                        handleMoveKey(125, false);
                    }
                }

            } else if (screenState == stateInfo) {
                // The info screen closes only on key 0 or the right soft key, through 909.
                if (key == canvas.key0 || key == canvas.keyRightSoft) {
                    handleMoveKey(909, false);
                }

            } else if (screenState == stateCredits) {
                // Only fire skips the credits; code 127 clears the epilogue flag and returns to
                // the map with music.
                if (key == canvas.keyFire) {
                    handleMoveKey(127, false);
                }

            } else if (screenState == statePopup) {
                if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
                    // A popup that stored a follow-up command (savedCommand other than 999), or
                    // whose NPC has no quests, closes through 129. Otherwise 1007 opens that NPC's
                    // quest list.
                    if (savedCommand != 999) {
                        handleMoveKey(129, false);
                    } else if (actors[GameData.nearbyNpc].questCount == 0) {
                        handleMoveKey(129, false);
                    } else {
                        handleMoveKey(1007, false);
                    }
                }

            } else if (screenState == stateQuestList) {
                if (key == canvas.keyFire || key == canvas.key5 || key == canvas.key8 || key == canvas.keyDown
                        || key == canvas.key2 || key == canvas.keyUp || key == canvas.keyRightSoft) {
                    handleQuestListKey(key);
                }

            } else if (screenState == stateMessage && (key == canvas.keyFire || key == canvas.key5)) {
                // Closing a message runs runMessageAction through 1009.
                handleMoveKey(1009, false);
            }
        }
    }

    /**
     * Same paging and accept/close mapping as the stateTrade branch of handleKey, shared by the
     * shops, workshop and inn. The nesting checks up/2 first, then down/8, then keys 1 and 3.
     */
    public void moveSelection(int key) {
        // Keys that match none of the tests are ignored, so detailPage never leaves the range 0 to
        // detailPageMax.
        if (key != canvas.keyUp && key != canvas.key2) {
            if (key != canvas.keyDown && key != canvas.key8) {
                if (key == canvas.key1) {
                    if (menuState == stateTrade) {
                        handleMoveKey(89, false);
                    } else {
                        handleMoveKey(1005, false);
                    }
                } else if (key == canvas.key3 || key == canvas.keyRightSoft) {
                    if (menuState == stateTrade) {
                        handleMoveKey(91, false);
                    } else {
                        handleMoveKey(1003, false);
                    }
                }
            } else if (detailPage < detailPageMax) {
                detailPage++;
            }
        } else if (detailPage > 0) {
            detailPage--;
        }
    }

    /**
     * Closes message and chat views inside a building: code 99 only sets menuState back to
     * stateMenu and leaves the screen as it is.
     */
    public void handleConfirmKey(int key) {
        if (key == canvas.keyFire || key == canvas.key5 || key == canvas.keyRightSoft) {
            handleMoveKey(99, false);
        }
    }

    /**
     * Stops the hero when given a direction key on the map while he stands or walks. Codes 900 and
     * 901 are excluded so the two-frame save sequence that follows the voyage is not replaced by
     * 993.
     */
    public void handleDirectionRelease(int key) {
        if (screenState == stateMain && (key == canvas.keyUp || key == canvas.key2 || key == canvas.keyLeft
                || key == canvas.key4 || key == canvas.keyDown || key == canvas.key8 || key == canvas.keyRight
                || key == canvas.key6) && (actors[0].action == actionStand || actors[0].action == actionWalk)
                && state != 900 && state != 901) {
            handleMoveKey(993, false);
        }
    }

    public void paint(Graphics graphics) {
        this.graphics = graphics;
        // updateBase and update run before any drawing. A command that a timer raises in update is
        // therefore executed by processCommand later in this same paint.
        updateBase();
        update();
        System.out.println(new StringBuffer().append("GVillage_gFlag===").append(screenState).toString());
        System.out.println(new StringBuffer().append("gState==").append(menuState).toString());
        // The loading screen draws nothing of its own. It only requests code 1, which
        // processCommand runs at the end of this frame to load the map, actors, sprites and UI.
        if (screenState == stateLoading) {
            handleMoveKey(1, false);
        }
        // The map layers are drawn back to front: ground, map layer, tiles, actors and overlay.
        // The NPC name band, effects and HUD come after, so they always sit on top of the actors.
        if (screenState != stateLoading && screenState != stateCredits) {
            this.graphics.setColor(0);
            drawMap();
            drawMapLayer();
            drawTiles();
            drawActors();
            if (screenState == stateEvent) {
                drawEvent();
            }
            drawOverlay();
            if (screenState == stateTravel) {
                drawTravel(travelTarget);
            }
            drawNpcName();
            drawEffectsLayer(0);
            drawHud();
            // The mini map is only drawn on the plain map screen, never over a building panel or
            // dialog.
            if (screenState == stateMain) {
                drawMiniMap();
            }
        }
        // nearbyNpc is recomputed every main-map frame before processCommand runs, so handleTap
        // and the talk codes always use the NPC found on the last drawn frame.
        if (screenState == stateMain) {
            drawStatus(true, true, false);
            checkNearbyNpc();
        }
        // Below, each building draws its own frame and panel. The shop branch at the end handles
        // stateWeaponShop and stateGoodsShop together.
        if (screenState != stateWeaponShop && screenState != stateGoodsShop) {
            if (screenState == stateWorkshop) {
                // The workshop's top menu uses a short frame. Every other workshop state draws the
                // full slot panel, except the message, result, dialog and quest states, which draw
                // their own boxes.
                if (menuState == stateMenu) {
                    canvas.drawFrame(baseX + 10, baseY + 56, 155, 54, 1);
                } else if (menuState != 119 && menuState != 117 && menuState != 118 && menuState != 122
                        && menuState != 123 && menuState != 114 && menuState != stateTalk && menuState != stateAlert
                        && menuState != subStateD && menuState != subStateC && menuState != stateScript
                        && menuState != stateQuestList) {
                    drawMenuFrame(0, 1);
                }
                drawJewelShopScreen(1);
                if (menuState != 119 && menuState != 117 && menuState != 118 && menuState != 122 && menuState != 123
                        && menuState != 114 && menuState != stateTalk && menuState != stateAlert
                        && menuState != subStateD && menuState != subStateC && menuState != stateScript
                        && menuState != stateQuestList) {
                    // The soft key image is left out in exactly the message, result and dialog
                    // states that the frame test above also excludes.
                    this.graphics.drawImage(canvas.softKeyImage, MainCanvas.screenWidth - 27,
                            MainCanvas.screenHeight - 14, 0);
                }
            } else if (screenState == stateInn) {
                // The inn menu frame grows by three lineGap steps to fit the two entries. The bind
                // and rest prompts use the taller frame in the final else branch.
                if (menuState == stateMenu) {
                    canvas.drawFrame(baseX + 10, baseY + 63, 155, 54 + canvas.lineGap * 3, 1);
                } else if (menuState != 124 && menuState != 125 && menuState != 126 && menuState != 129) {
                    if (menuState != 128 && menuState != 114 && menuState != stateTalk && menuState != stateAlert
                            && menuState != subStateD && menuState != subStateC && menuState != stateScript
                            && menuState != stateQuestList && menuState != 163) {
                        drawMenuFrame(0, 1);
                    }
                } else {
                    // The four prompt and result states 124, 125, 126 and 129 share this taller
                    // frame, whose height is 72 plus three lineGap.
                    canvas.drawFrame(baseX + 10, baseY + 70, 155, 72 + canvas.lineGap * 3, 1);
                }
                drawInnScreen(9);
                if (menuState != 128 && menuState != 114 && menuState != stateTalk && menuState != stateAlert
                        && menuState != subStateD && menuState != subStateC && menuState != stateScript
                        && menuState != stateQuestList && menuState != 163) {
                    this.graphics.drawImage(canvas.softKeyImage, MainCanvas.screenWidth - 27,
                            MainCanvas.screenHeight - 14, 0);
                }
            } else if (screenState != stateTrade && screenState != stateQuestDetail) {
                // Screens other than trade and quest detail are handled here: 114 and stateTalk
                // draw chat or script dialog, and subStateC, subStateD and stateFareDenied draw a
                // message box.
                if (screenState != 114 && screenState != stateTalk) {
                    if (screenState != subStateD && screenState != subStateC && screenState != stateFareDenied) {
                        if (screenState == statePopup) {
                            drawPopup();
                        } else if (screenState == stateFareSelect) {
                            drawFareList();
                        } else if (screenState == stateFareConfirm) {
                            drawFareConfirm();
                        } else if (screenState == stateScript) {
                            if (scriptId != 2000 && scriptId != 2002 && scriptId != 2009) {
                                drawDialog();
                            }
                        } else if (screenState == 151) {
                            drawEvent();
                        } else if (screenState == stateInfo) {
                            drawInfo();
                            this.graphics.drawImage(canvas.softKeyImage, MainCanvas.screenWidth - 27,
                                    MainCanvas.screenHeight - 14, 0);
                        } else if (screenState == stateCredits) {
                            drawCredits();
                        } else if (screenState == stateQuestList) {
                            drawQuestList(9);
                            this.graphics.drawImage(canvas.softKeyImage, MainCanvas.screenWidth - 27,
                                    MainCanvas.screenHeight - 14, 0);
                        } else if (screenState == stateMessage) {
                            drawMessageBox();
                        }
                    } else {
                        drawMessageBox();
                    }
                } else if (screenState == stateTalk && menuState == stateScript && state != 107 && state != 109) {
                    // During a talk that became a script, the script dialog box is drawn. Codes
                    // 107 and 109 are the moments the talk is being wound up, so the chat view is
                    // kept for them.
                    drawDialog();
                } else {
                    drawChat();
                }
            } else if (menuState != stateTrade && menuState != stateQuestDetail) {
                if (menuState == stateAlert) {
                    drawMessageBox();
                }
            } else {
                drawQuestDetail();
                this.graphics.drawImage(canvas.softKeyImage, MainCanvas.screenWidth - 27,
                        MainCanvas.screenHeight - 14, 0);
            }
        } else {
            // Shop screens: the single-entry top menu gets a short frame, and the remaining states
            // except dialogs and messages get drawMenuFrame with style 9.
            if (menuState == stateMenu) {
                canvas.drawFrame(baseX + 10, baseY + 71, 155, 54, 1);
            } else if (menuState != 114 && menuState != stateTalk && menuState != stateAlert && menuState != subStateD
                    && menuState != subStateC && menuState != stateScript && menuState != stateQuestList) {
                drawMenuFrame(0, 9);
            }
            drawShopScreen(9);
        }
        // The pause menu and its cursor are drawn after the screen, so they cover everything drawn
        // above.
        if (canvas.paused) {
            drawPauseMenu();
            drawPauseCursor();
        }
        // The first main-map frame sets ready, which is the flag handleKey checks;
        // canvas.firstFrame stops this from happening again.
        if (screenState == stateMain && !canvas.firstFrame) {
            canvas.firstFrame = true;
            ready = true;
        }
        // The transition and fade are drawn before processCommand, and the toast and soft keys
        // after it. Commands executed this frame therefore cannot be hidden under a fade drawn
        // later in the same paint.
        drawTransition();
        drawScreenFade();
        processCommand();
        drawToast();
        if (!canvas.paused) {
            drawSoftKeys();
        }
        // “待续”提示，约 30 帧后切换界面
        if (toBeContinued) {
            continueTimer++;
            if (continueTimer < 30) {
                // The full-screen fill uses an ARGB value through BaseScreen.fillRect, then the
                // centred caption is drawn on top of it.
                BaseScreen.fillRect(this.graphics, -805306368, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.drawString("\u5f85\u7eed", MainCanvas.screenWidth / 2 - 10,
                        MainCanvas.screenHeight / 2 - 20 + canvas.fontOffset, 0);
            } else {
                // The screen state is set before changeScreen, so the pending screen starts from
                // stateAfterContinue.
                setScreenState(stateAfterContinue);
                canvas.changeScreen(canvas.pendingScreen);
                continueTimer = 0;
                toBeContinued = false;
            }
        }
    }

    /** 执行 state 中待处理的命令 */
    public void processCommand() {
        // Code 1 is the full load run once from the loading screen. setLoadingStep reports
        // progress 1 to 9 in the same order as the steps below.
        if (state == 1) {
            canvas.setLoadingStep(1);
            // A new game loads map 0 and, when the epilogue flag is set, starts script 275 on the
            // event screen. A continued game instead rebuilds actors, effects, the saved map and
            // the NPC placement.
            if (canvas.newGame) {
                canvas.setLoadingStep(2);
                loadMap(0);
                canvas.setLoadingStep(3);
                canvas.newGame = false;
                if (canvas.epilogue) {
                    startScript(275, 0, 0);
                    setScreenState(stateEvent);
                }
                canvas.setLoadingStep(4);
            } else {
                // On a resumed game the NPC data must be loaded before placeNpcs, which positions
                // the NPCs from it.
                canvas.setLoadingStep(2);
                loadActors();
                loadEffects();
                loadSavedMap(0);
                canvas.setLoadingStep(3);
                loadNpcData();
                placeNpcs();
                canvas.setLoadingStep(4);
            }
            // Sprites, UI and the camera are set up on both paths. The key state is cleared so
            // that a key held during loading does not act on the first map frame.
            loadSprites();
            canvas.setLoadingStep(5);
            loadUi();
            canvas.setLoadingStep(6);
            initCamera();
            hudFlag = 0;
            canvas.loadingActive = false;
            canvas.clearKeys();
            canvas.loadingStep = 99;
            canvas.setLoadingStep(7);
            // Until prologueDone is set, the game starts script 2000 and requests 108. Code 108
            // raises 2000 to 2001 before loading its chat lines.
            if (GameData.prologueDone == 0) {
                startScript(2000, 27, 27);
                handleMoveKey(108, false);
                setScreenState(stateScript);
            } else if (screenState != stateEvent) {
                setScreenState(stateMain);
            }
            updateVisibility();
            canvas.setLoadingStep(8);
            GameData.encounterPending = false;
            GameData.onVoyage = false;
            // state is only reset to 999 when 108 was not just requested, so the prologue's 108
            // survives to be run on the next frame.
            if (state != 108) {
                state = 999;
            }
            finishLoading();
            canvas.setLoadingStep(9);
            // lastKey is set to 99 so that no earlier key value is carried into the first frame
            // after loading.
            canvas.lastKey = 99;
            canvas.playBgm();
        } else if (state == 3) {
            // Some hint ids are cleared before the main menu opens; code 995 clears the same ids
            // except 89 and 90.
            if (hintId >= 1 && hintId <= 14 || hintId == 24 || hintId == 89 || hintId == 90) {
                hintId = -1;
            }
            openMainMenu();
        } else if (state == 5) {
            // Entering a shop stops the hero and sets the standing frame, so he is not left in
            // mid-step when the map returns.
            stopWalking();
            this.actors[0].action = actionStand;
            this.actors[0].frame = 0;
            // releaseMap and System.gc run before the menu text is loaded, so the map's memory can
            // be reclaimed before the shop panel is built.
            releaseMap();
            System.gc();
            loadMenuText(0);
            choiceIndex = 0;
            resetCursor();
            // Code 5 opens stateWeaponShop and code 7 opens stateGoodsShop; both start on the top
            // menu with choiceIndex 0 and the cursor reset.
            setScreenState(stateWeaponShop);
            setMenuState(stateMenu);
            handleMoveKey(999, true);
        } else if (state == 7) {
            stopWalking();
            this.actors[0].action = actionStand;
            this.actors[0].frame = 0;
            releaseMap();
            System.gc();
            loadMenuText(0);
            choiceIndex = 0;
            resetCursor();
            setScreenState(stateGoodsShop);
            setMenuState(stateMenu);
            handleMoveKey(999, true);
        } else if (state == 9) {
            // Code 9 only asks for a garbage collection. Codes 10 and 11, 17 to 21, 26 to 29, 41
            // and 51 pass through this method with no action.
            System.gc();
        } else if (state != 10 && state != 11) {
            if (state == 13) {
                // Code 13 shows the status view, and 15 closes a sub-menu and returns to the
                // building's top menu.
                showStatus();
                handleMoveKey(999, true);
            } else if (state == 15) {
                closeSubMenu();
                setMenuState(stateMenu);
                handleMoveKey(999, true);
            } else if (state != 17 && state != 18 && state != 19 && state != 20 && state != 21) {
                if (state == 23) {
                    // Leaving a building (23) drops every panel image, menu text and list,
                    // collects garbage, reloads the map and collects again. Memory is freed before
                    // the map is loaded back in.
                    releaseEnhanceAssets();
                    panelImage = null;
                    menuImages = null;
                    canvas.menuText = null;
                    secondaryItems = null;
                    primaryItems = null;
                    secondarySlots = null;
                    primarySlots = null;
                    upgradeIcons = null;
                    menuLabels = null;
                    releaseMenuImages();
                    System.gc();
                    reloadMap();
                    System.gc();
                    setScreenState(stateMain);
                    handleMoveKey(999, true);
                } else if (state == 25) {
                    // Code 25 prepares a sale. A locked item (itemLocked equal to 1) skips all of
                    // this, so tradeFlag and the price are left as they were.
                    if (itemLocked[this.primaryIndex] != 1) {
                        // 任务需要的物品不可出售
                        int sellable = 1;
                        // Every quest whose state is not 8001 lists three required item ids; the
                        // item cannot be sold if any of them matches its id. Later quests do not
                        // reset sellable, so one match is enough.
                        for (int quest = 0; quest < GameData.quests.size(); quest++) {
                            for (int k = 0; k < 3; k++) {
                                if (GameData.questStates[quest] != 8001) {
                                    short required = GameData.questItems[quest][k];
                                    if (required == ((Integer) GameData.inventory[0].elementAt(this.primaryIndex))
                                            .shortValue()) {
                                        sellable = 0;
                                    }
                                }
                            }
                        }
                        // tradeFlag 1 with the yes row highlighted opens the sale. Ids up to 1599
                        // always sell one at a time; other ids sell the whole stack count from
                        // inventory column 1.
                        if (sellable != 0) {
                            tradeFlag = 1;
                            selectedSlotsRow = 0;
                            if (screenState == stateWeaponShop || screenState == stateGoodsShop) {
                                if (currentItemId <= 1599) {
                                    sellCount = 1;
                                } else {
                                    sellCount = ((Integer) GameData.inventory[1].elementAt(this.primaryIndex))
                                            .intValue();
                                }
                            }
                            // The price is 2 percent of an item stat: itemStats[7] for ids 3240 to
                            // 3248 and 3424 to 3437, itemStats[9] for everything else. For
                            // example, 1250 × 20 / 1000 = 25.
                            if (primaryItems[this.primaryIndex] >= 3240 && primaryItems[this.primaryIndex] <= 3248
                                    || primaryItems[this.primaryIndex] >= 3424
                                            && primaryItems[this.primaryIndex] <= 3437) {
                                sellPrice = itemStats[7] * 20 / 1000;
                            } else {
                                sellPrice = itemStats[9] * 20 / 1000;
                            }
                            // Integer division can give 0 for cheap items (for example 40 × 20 /
                            // 1000 = 0), so the price is raised to at least 1.
                            if (sellPrice == 0) {
                                sellPrice = 1;
                            }
                        }
                    }
                    handleMoveKey(999, true);
                } else if (state != 26 && state != 27 && state != 28 && state != 29) {
                    if (state == 31) {
                        stopWalking();
                        this.actors[0].action = actionStand;
                        this.actors[0].frame = 0;
                        releaseMap();
                        System.gc();
                        loadMenuText(1);
                        choiceIndex = 0;
                        resetCursor();
                        setScreenState(stateWorkshop);
                        setMenuState(stateMenu);
                        handleMoveKey(999, true);
                    } else if (state == 33) {
                        stopWalking();
                        this.actors[0].action = actionStand;
                        this.actors[0].frame = 0;
                        releaseMap();
                        System.gc();
                        loadMenuText(2);
                        choiceIndex = 0;
                        resetCursor();
                        setScreenState(stateInn);
                        setMenuState(stateMenu);
                        handleMoveKey(999, true);
                    } else if (state != 35 && state != 37) {
                        if (state == 39) {
                            if (primaryItems.length > 0 && secondaryItems.length > 0) {}
                        } else if (state != 41) {
                            if (state == 43) {
                                setMenuState(114);
                                handleMoveKey(999, true);
                            } else if (state == 45) {
                                // Code 45 moves the list cursor for the active slot row. Row 0
                                // scrolls the primary list and row 1 the secondary list in modes 0
                                // to 2, and mode 3 scrolls neither. The item under the cursor is
                                // then loaded for the preview with loadItemInfo mode 102.
                                if (enhanceMode != 0 && enhanceMode != 1 && enhanceMode != 2 || cursorRow != 0) {
                                    if (enhanceMode != 0 && enhanceMode != 1 || cursorRow != 1) {
                                        if (enhanceMode == 2 && cursorRow == 1) {
                                            scrollList(secondaryItems, secondaryCursor, secondaryScroll);
                                            loadItemInfo(secondaryItems[secondaryIndex],
                                                    ((Integer) secondarySlots.elementAt(secondaryIndex)).shortValue(),
                                                    102, true, true);
                                        }
                                    } else {
                                        scrollList(secondaryItems, secondaryCursor, secondaryScroll);
                                        if (secondaryItems[secondaryIndex] >= 0 && secondaryItems[secondaryIndex] < 1600) {
                                            short slot = ((Integer) secondarySlots.elementAt(secondaryIndex))
                                                    .shortValue();
                                            loadItemInfo(secondaryItems[secondaryIndex], slot, 102, true, true);
                                        } else {
                                            loadItemInfo(secondaryItems[secondaryIndex],
                                                    ((Integer) secondarySlots.elementAt(secondaryIndex)).shortValue(),
                                                    102, true, true);
                                        }
                                    }
                                } else {
                                    // scrollList writes its result back into primaryIndex or
                                    // secondaryIndex, depending on cursorRow. The preview below
                                    // reads the index it just set.
                                    scrollList(primaryItems, primaryCursor, primaryScroll);
                                    short slot = ((Integer) primarySlots.elementAt(this.primaryIndex)).shortValue();
                                    loadItemInfo(primaryItems[this.primaryIndex], slot, 102, true, true);
                                }
                                handleMoveKey(999, true);
                            } else if (state == 47) {
                                // 把当前物品放入强化槽并计算费用
                                int position = -1;
                                short itemId;
                                short index;
                                // Code 47 places the previewed item into the active slot. Row 1 in
                                // modes 0 to 2 takes it from the secondary list; every other case
                                // takes it from the primary list.
                                if (enhanceMode != 0 && enhanceMode != 1 && enhanceMode != 2 || cursorRow != 1) {
                                    itemId = primaryItems[this.primaryIndex];
                                    index = this.primaryIndex;
                                } else {
                                    itemId = secondaryItems[secondaryIndex];
                                    index = secondaryIndex;
                                }
                                // The slot label depends on the id range: ids 2200 to 2399 show
                                // "[grade]name", ids 3432 to 3437 show the name alone, and all
                                // others prefix itemStats[0] before "[grade]name". An itemGrade of
                                // -1 is shown as 1.
                                if (itemId >= 2200 && itemId <= 2399) {
                                    if (itemGrade == -1) {
                                        itemGrade = 1;
                                    }
                                    menuLabels[cursorRow] = new StringBuffer().append("[").append(itemGrade).append("]")
                                            .append(canvas.selectedItemName).toString();
                                } else if (itemId >= 3432 && itemId <= 3437) {
                                    menuLabels[cursorRow] = canvas.selectedItemName;
                                } else {
                                    if (itemGrade == -1) {
                                        itemGrade = 1;
                                    }
                                    menuLabels[cursorRow] = new StringBuffer().append(itemStats[0]).append("[")
                                            .append(itemGrade).append("]").append(canvas.selectedItemName).toString();
                                }
                                // selectedSlots keeps the list index, not the bag row. Later codes
                                // translate it to a bag row through primarySlots or
                                // secondarySlots.
                                selectedSlots[cursorRow] = index;
                                if (enhanceMode == 0) {
                                    // In mode 0 the cost is based on the item's stats and scaled
                                    // by its grade, and successRateTier remembers the grade for
                                    // rollSuccess.
                                    if (cursorRow == 0) {
                                        enhanceLevels[0] = enhanceCost(itemStats);
                                        selectedBagRow = ((Integer) primarySlots.elementAt(selectedSlots[0])).intValue();
                                        selectedGrade = inventoryField(2, selectedBagRow);
                                        successRateTier = selectedGrade;
                                        if (selectedGrade != 9) {
                                            // For grades below 9 the cost becomes base × grade ×
                                            // 10 / 100: a base of 500 at grade 3 costs 500 × 30 /
                                            // 100 = 150. Grade 9 keeps the full base, and grade 0
                                            // gives 0.
                                            enhanceLevels[0] = enhanceLevels[0] * (selectedGrade * 10) / 100;
                                        }
                                    }
                                } else if (enhanceMode == 1) {
                                    // In mode 1 each slot's level is the gem's grade. Ids 3435 to
                                    // 3437 in slot 1 always count as level 1, and rollSuccess also
                                    // treats those ids specially.
                                    if (cursorRow == 0) {
                                        selectedBagRow = ((Integer) primarySlots.elementAt(selectedSlots[0])).intValue();
                                        selectedGrade = inventoryField(2, selectedBagRow);
                                        selectedItemIds[cursorRow] = primaryItems[selectedSlots[cursorRow]];
                                        enhanceLevels[cursorRow] = selectedGrade;
                                    } else if (cursorRow == 1) {
                                        selectedBagRow = ((Integer) secondarySlots.elementAt(selectedSlots[1]))
                                                .intValue();
                                        selectedGrade = inventoryField(2, selectedBagRow);
                                        selectedItemIds[cursorRow] = secondaryItems[selectedSlots[cursorRow]];
                                        int baseId = inventoryField(0, selectedBagRow);
                                        if (baseId >= 3435 && baseId <= 3437) {
                                            enhanceLevels[cursorRow] = 1;
                                        } else {
                                            enhanceLevels[cursorRow] = selectedGrade;
                                        }
                                    }
                                } else if (enhanceMode == 2) {
                                    // In mode 2 both slots get a cost from enhanceCost, and slot
                                    // 0's grade also becomes the tier used by rollSuccess.
                                    if (cursorRow == 0) {
                                        enhanceLevels[0] = enhanceCost(itemStats);
                                        selectedBagRow = ((Integer) primarySlots.elementAt(selectedSlots[0])).intValue();
                                        selectedGrade = inventoryField(2, selectedBagRow);
                                        successRateTier = selectedGrade;
                                    } else if (cursorRow == 1) {
                                        enhanceLevels[1] = enhanceCost(itemStats);
                                    }
                                }
                                // pendingCost is only recomputed once both slots are filled. In
                                // modes 0 and 1 it is also skipped when both slots hold the same
                                // item id, so it keeps its previous value.
                                if (selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                                    if (enhanceMode == 0 && primaryItems[selectedSlots[0]] != secondaryItems[selectedSlots[1]]) {
                                        pendingCost = (short) enhanceLevels[0];
                                    } else if (enhanceMode == 1
                                            && primaryItems[selectedSlots[0]] != secondaryItems[selectedSlots[1]]) {
                                        // Mode 1 charges 10 gold per combined level: levels 3 and
                                        // 2 cost (3 + 2) × 10 = 50. The (short) cast keeps 16
                                        // bits, so totals above 32767 wrap.
                                        pendingCost = (short) ((enhanceLevels[0] + enhanceLevels[1]) * 10);
                                    } else if (enhanceMode == 2) {
                                        // Mode 2 charges 10 percent of each slot's cost, with each
                                        // share truncated: costs 400 and 255 give 40 + 25 = 65.
                                        pendingCost = (short) (enhanceLevels[0] * 10 / 100 + enhanceLevels[1] * 10 / 100);
                                    }
                                }
                                handleMoveKey(999, true);
                            } else if (state == 49) {
                                // 检查强化条件
                                int[] grades = new int[2];
                                // Code 49 checks the conditions before confirmation. Mode 1
                                // compares the two gems' grades, and mode 0 compares their bag
                                // rows.
                                if (enhanceMode == 1 && selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                                    grades[0] = inventoryField(2,
                                            ((Integer) primarySlots.elementAt(selectedSlots[0])).intValue());
                                    grades[1] = inventoryField(2,
                                            ((Integer) secondarySlots.elementAt(selectedSlots[1])).intValue());
                                }
                                int[] slots = {0, 0};
                                if (enhanceMode == 0 && selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                                    slots[0] = ((Integer) primarySlots.elementAt(selectedSlots[0])).intValue();
                                    slots[1] = ((Integer) secondarySlots.elementAt(selectedSlots[1])).intValue();
                                }
                                // Gold is tested first, even when a slot is still empty. An empty
                                // selection has pendingCost 0, so it passes this test and gets the
                                // empty-slot message further down.
                                if (GameData.gold - pendingCost < 0) {
                                    messageId = 3;
                                    canvas.layoutText(canvas.readLine("/data/chat/alert.txt", messageId, 50), 25, 2, 3);
                                    messageTimer = 0;
                                    setMenuState(115);
                                } else if (selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                                    // In mode 0 the same bag row placed in both slots is refused
                                    // with message 13, because it would be both the item and its
                                    // own material.
                                    if (enhanceMode != 2 && enhanceMode != 1
                                            && primaryItems[selectedSlots[0]] == secondaryItems[selectedSlots[1]]
                                            && slots[0] == slots[1] && selectedSlots[0] != -1
                                            && selectedSlots[1] != -1) {
                                        messageId = 13;
                                        canvas.layoutText(canvas.readLine("/data/chat/alert.txt", messageId, 50), 25, 2,
                                                3);
                                        messageTimer = 0;
                                        setMenuState(115);
                                    } else if (enhanceMode == 1
                                            && primaryItems[selectedSlots[0]] == secondaryItems[selectedSlots[1]]
                                            && grades[0] == grades[1] && selectedSlots[0] != -1
                                            && selectedSlots[1] != -1) {
                                        // In mode 1 two gems with the same id and the same grade
                                        // are refused with message 14.
                                        messageId = 14;
                                        messageTimer = 0;
                                        setMenuState(115);
                                    } else {
                                        // All checks passed: the yes/no prompt opens with yes (row
                                        // 0) highlighted.
                                        selectedSlotsRow = 0;
                                        setMenuState(116);
                                    }
                                } else {
                                    // An empty slot selects message 8 or 9. In mode 2 the message
                                    // follows whichever slot is empty, with slot 0 tested first.
                                    if (enhanceMode == 0) {
                                        messageId = 8;
                                    } else if (enhanceMode == 1) {
                                        messageId = 9;
                                    } else if (enhanceMode == 2) {
                                        if (selectedSlots[0] == -1) {
                                            messageId = 8;
                                        } else if (selectedSlots[1] == -1) {
                                            messageId = 9;
                                        }
                                    }
                                    canvas.layoutText(canvas.readLine("/data/chat/alert.txt", messageId, 50), 25, 2, 3);
                                    messageTimer = 0;
                                    setMenuState(115);
                                }
                                handleMoveKey(999, true);
                            } else if (state != 51) {
                                if (state == 53) {
                                    // Code 53 returns to the list screen of the current mode: the
                                    // recipe list (113) for crafting and the slot screen (110)
                                    // otherwise.
                                    if (screenState == stateWorkshop) {
                                        if (enhanceMode == 3) {
                                            setMenuState(113);
                                        } else {
                                            setMenuState(110);
                                        }
                                    }
                                    handleMoveKey(999, true);
                                } else if (state == 55) {
                                    // blinkTimer restarts at 0 so that update waits a full cycle,
                                    // and drawMenuFrame blinks, before the enhancement actually
                                    // runs.
                                    blinkTimer = 0;
                                    if (screenState == stateWorkshop) {
                                        if (enhanceMode == 3) {
                                            setMenuState(122);
                                        } else {
                                            setMenuState(117);
                                        }
                                    }
                                    handleMoveKey(999, true);
                                } else {
                                    if (state == 57) {
                                        // 强化装备
                                        GameData.gold -= pendingCost;
                                        // Gold is already deducted at this point, so a failed roll
                                        // still costs money. successRateTier and the slot-1
                                        // material decide the chance.
                                        rollSuccess(0);
                                        // Equipment slots 0 to 7 hold item ids; a match means the
                                        // hero is wearing this exact item.
                                        refreshItem(primaryItems[selectedSlots[0]], -1, true);
                                        int slot = ((Integer) primarySlots.elementAt(selectedSlots[0])).intValue();
                                        int equipped = 0;
                                        // Equipment slots 0 to 7 are compared with the id in the
                                        // item's bag row; the first match is enough to count the
                                        // item as worn.
                                        for (int k = 0; k < 8; k++) {
                                            if (GameData.equipment[k] == inventoryField(0, slot)) {
                                                equipped = 1;
                                                break;
                                            }
                                        }
                                        // A worn item is loaded under mode 101 and stats
                                        // recalculated before its grade changes. After the new
                                        // grade is loaded under mode 102 below, stats are
                                        // recalculated again, so the hero's stats follow the new
                                        // grade.
                                        if (equipped != 0) {
                                            loadItemInfo(primaryItems[selectedSlots[0]], (short) slot, 101, true, true);
                                            recalcStats();
                                        }
                                        // Success raises the grade by one up to 9, and failure
                                        // lowers it by one down to 1. For example, grade 4 becomes
                                        // 5 on success, and grade 1 stays 1 on failure.
                                        if (enhanceSuccess) {
                                            if (itemGrade < 9) {
                                                itemGrade++;
                                            }
                                            resultMessage = "\u5f3a\u5316\u6210\u529f";
                                        } else if (!enhanceSuccess) {
                                            if (itemGrade > 1) {
                                                itemGrade--;
                                            }
                                            resultMessage = "\u5f3a\u5316\u5931\u8d25";
                                        }
                                        loadItemInfo(primaryItems[selectedSlots[0]], (short) slot, 102, true, false);
                                        if (equipped != 0) {
                                            recalcStats();
                                        }
                                        // The new grade is written to inventory column 2 of the
                                        // item's bag row. The label is rebuilt so the result
                                        // screen shows it.
                                        GameData.inventory[2].setElementAt(new Integer(itemGrade), slot);
                                        menuLabels[0] = new StringBuffer().append(itemStats[0]).append("[")
                                                .append(itemGrade).append("]").append(canvas.selectedItemName)
                                                .toString();
                                        // The material is always used up. A stack of ids 3432 to
                                        // 3434 with more than one item loses one; anything else
                                        // loses its whole row.
                                        int materialSlot = ((Integer) secondarySlots.elementAt(selectedSlots[1]))
                                                .intValue();
                                        int removeMaterial = 1;
                                        if (secondaryItems[selectedSlots[1]] >= 3432
                                                && secondaryItems[selectedSlots[1]] <= 3434) {
                                            int count = ((Integer) GameData.inventory[1].elementAt(materialSlot))
                                                    .intValue();
                                            if (count > 1) {
                                                count--;
                                                GameData.inventory[1].setElementAt(new Integer(count), materialSlot);
                                                removeMaterial = 0;
                                            }
                                        }
                                        if (removeMaterial != 0) {
                                            // removeSocketedJewel runs before the row is taken out
                                            // of the four columns, so it can still read the row
                                            // and renumber the equipment links that point past it.
                                            removeSocketedJewel(materialSlot, secondaryItems[selectedSlots[1]]);
                                            for (int k = 0; k < 4; k++) {
                                                GameData.inventory[k].removeElementAt(materialSlot);
                                            }
                                        }
                                        // Item ids 200 to 349 that reach grade 9 complete mission
                                        // 6.
                                        if (primaryItems[selectedSlots[0]] >= 200 && primaryItems[selectedSlots[0]] <= 349
                                                && itemGrade == 9) {
                                            canvas.completeMission(6);
                                        }
                                        // The bag is sorted after the material row is removed,
                                        // then the game and records are saved. The stale slot
                                        // indexes in selectedSlots are not used again before code
                                        // 35 rebuilds the lists.
                                        sortInventory(1);
                                        saveGame(canvas.lastSlot);
                                        canvas.saveRecords();
                                        pendingCost = 0;
                                        setMenuState(118);
                                        handleMoveKey(999, true);
                                        return;
                                    }
                                    if (state == 59) {
                                        // 强化宝石
                                        short itemId = -1;
                                        int position = -1;
                                        // Code 59 combines two gems. rollSuccess(1) sets the
                                        // chance from both levels, or from a special id in slot 1.
                                        rollSuccess(1);
                                        int stored = 0;
                                        if (enhanceSuccess) {
                                            itemId = primaryItems[selectedSlots[0]];
                                            // On success the new gem takes the slot 0 gem's id,
                                            // one grade above slot 0's level, capped at 9: level 4
                                            // gives grade 5, and level 9 stays 9.
                                            if (enhanceLevels[0] < 9) {
                                                jewelGrade = (short) (enhanceLevels[0] + 1);
                                            } else {
                                                jewelGrade = 9;
                                            }
                                            resultMessage = "\u5f3a\u5316\u5b9d\u77f3\u6210\u529f";
                                        } else if (!enhanceSuccess) {
                                            resultMessage = "\u5f3a\u5316\u5b9d\u77f3\u5931\u8d25";
                                        }
                                        // slots holds the two gems' bag rows. A row set to -1
                                        // below is one that was reused for the new gem and must
                                        // not be consumed.
                                        int[] slots = {-1, -1};
                                        slots[0] = ((Integer) primarySlots.elementAt(selectedSlots[0])).intValue();
                                        slots[1] = ((Integer) secondarySlots.elementAt(selectedSlots[1])).intValue();
                                        if (enhanceSuccess) {
                                            int freeSlot = -1;
                                            int k = 0;
                                            // The loop runs only once. The scan steps k past each
                                            // row with a different id, a different grade or a full
                                            // stack. The first matching row gains one and the loop
                                            // stops; if no row matches, the placement branch below
                                            // runs once.
                                            while (true) {
                                                if (k < GameData.inventory[0].size()) {
                                                    short entryId = inventoryField(0, k);
                                                    short entryCount = inventoryField(1, k);
                                                    short entryGrade = inventoryField(2, k);
                                                    if (itemId != entryId || jewelGrade != entryGrade
                                                            || entryCount >= maxStack) {
                                                        k++;
                                                        continue;
                                                    }
                                                    short newCount = (short) (entryCount + 1);
                                                    GameData.inventory[1].setElementAt(new Integer(newCount), k);
                                                    stored = 1;
                                                }
                                                // With no stack to join, the new gem is appended
                                                // while the bag holds fewer than bagPages × 7 rows.
                                                // Appending at the end leaves the two source row
                                                // numbers valid.
                                                if (stored == 0) {
                                                    int size = GameData.inventory[0].size();
                                                    if (size < GameData.bagPages * 7) {
                                                        GameData.inventory[0].addElement(new Integer(itemId));
                                                        GameData.inventory[1].addElement(new Integer(1));
                                                        GameData.inventory[2].addElement(new Integer(jewelGrade));
                                                        GameData.inventory[3].addElement(new Integer(-1));
                                                        stored = 1;
                                                        break;
                                                    }
                                                    // In a full bag, a source gem that is alone in its
                                                    // row can be replaced in place. Its slots entry
                                                    // becomes -1 so the consume loop below skips it.
                                                    if (((Integer) GameData.inventory[1].elementAt(slots[0]))
                                                            .intValue() == 1) {
                                                        GameData.inventory[0].setElementAt(new Integer(itemId), slots[0]);
                                                        GameData.inventory[1].setElementAt(new Integer(1), slots[0]);
                                                        GameData.inventory[2].setElementAt(new Integer(jewelGrade),
                                                                slots[0]);
                                                        GameData.inventory[3].setElementAt(new Integer(-1), slots[0]);
                                                        stored = 1;
                                                        slots[0] = -1;
                                                        break;
                                                    }
                                                    if (((Integer) GameData.inventory[1].elementAt(slots[1]))
                                                            .intValue() == 1) {
                                                        GameData.inventory[0].setElementAt(new Integer(itemId), slots[1]);
                                                        GameData.inventory[1].setElementAt(new Integer(1), slots[1]);
                                                        GameData.inventory[2].setElementAt(new Integer(jewelGrade),
                                                                slots[1]);
                                                        GameData.inventory[3].setElementAt(new Integer(-1), slots[1]);
                                                        stored = 1;
                                                        slots[1] = -1;
                                                    }
                                                }
                                                // Every path reaches this break, including a row
                                                // that was found and incremented, so the loop never
                                                // runs a second time.
                                                break;
                                            }
                                        }
                                        // The gold is only charged if the new gem found a place.
                                        // If it did not, message 0 is shown and both sources are
                                        // left untouched.
                                        if (enhanceSuccess) {
                                            if (stored != 0) {
                                                GameData.gold -= pendingCost;
                                                int removeFlag = 0;
                                                // Each remaining source loses one. A source that
                                                // held a single gem loses its whole row after its
                                                // equipment links are renumbered.
                                                for (int k = 0; k < 2; k++) {
                                                    // A stacked source gem loses one; a single one
                                                    // loses its row.
                                                    if (slots[k] != -1) {
                                                        removeFlag = inventoryField(1, slots[k]) > 1 ? 0 : 1;
                                                        GameData.inventory[1].setElementAt(new Integer(inventoryField(1, slots[k]) - 1), slots[k]);
                                                    }
                                                    if (slots[k] != -1 && removeFlag != 0) {
                                                        removeSocketedJewel(slots[k], -1);
                                                        for (int m = 0; m < 4; m++) {
                                                            GameData.inventory[m].removeElementAt(slots[k]);
                                                        }
                                                        // Removing slot 0's row shifts every later row up by
                                                        // one. For example, with sources at rows 4 and 9,
                                                        // removing row 4 moves slot 1 to row 8.
                                                        if (k == 0 && slots[0] < slots[1]) {
                                                            slots[1]--;
                                                        }
                                                    }
                                                }
                                                // The result label is built from the new gem's id
                                                // and grade. The -1 bag row tells loadItemInfo that
                                                // no particular row is meant.
                                                loadItemInfo(itemId, (short) -1, 102, false, false);
                                                menuLabels[0] = new StringBuffer().append("[").append(jewelGrade)
                                                        .append("]").append(canvas.selectedItemName).toString();
                                                setMenuState(118);
                                            } else {
                                                messageId = 0;
                                                messageTimer = 0;
                                                setMenuState(115);
                                            }
                                        } else {
                                            // A failed combine still charges the cost and consumes
                                            // both source gems in the same way, but creates
                                            // nothing.
                                            GameData.gold -= pendingCost;
                                            int removeFlag = 0;
                                            int removedSlot = -1;
                                            for (int k = 0; k < 2; k++) {
                                                removeFlag = inventoryField(1, slots[k]) > 1 ? 0 : 1;
                                                GameData.inventory[1].setElementAt(new Integer(inventoryField(1, slots[k]) - 1), slots[k]);
                                                if (removeFlag != 0) {
                                                    removeSocketedJewel(slots[k], -1);
                                                    for (int m = 0; m < 4; m++) {
                                                        GameData.inventory[m].removeElementAt(slots[k]);
                                                    }
                                                    if (k == 0 && slots[0] < slots[1]) {
                                                        slots[1]--;
                                                    }
                                                }
                                            }
                                            setMenuState(118);
                                        }
                                        // Both outcomes are saved immediately, and pendingCost
                                        // returns to 0 for the next selection.
                                        saveGame(canvas.lastSlot);
                                        pendingCost = 0;
                                        handleMoveKey(999, true);
                                    } else if (state == 61) {
                                        // 切换强化槽
                                        if (pendingKey != canvas.keyUp && pendingKey != canvas.key2) {
                                            // Code 61 switches between the two slot rows. The
                                            // preview then shows the item under that row's own
                                            // list cursor, so each row keeps its place in its
                                            // list.
                                            if (pendingKey == canvas.keyDown || pendingKey == canvas.key8) {
                                                cursorRow = (short) canvas.incrementWrap(cursorRow, 1);
                                            }
                                        } else {
                                            cursorRow = (short) canvas.decrementWrap(cursorRow, 1);
                                        }
                                        if (enhanceMode == 0) {
                                            if (cursorRow == 0) {
                                                short slot = ((Integer) primarySlots.elementAt(this.primaryIndex))
                                                        .shortValue();
                                                loadItemInfo(primaryItems[this.primaryIndex], slot, 102, true, true);
                                            } else if (cursorRow == 1) {
                                                short slot = ((Integer) secondarySlots.elementAt(secondaryIndex))
                                                        .shortValue();
                                                if (secondaryItems[secondaryIndex] >= 0
                                                        && secondaryItems[secondaryIndex] < 1600) {
                                                    loadItemInfo(secondaryItems[secondaryIndex], slot, 102, true, true);
                                                } else {
                                                    loadItemInfo(secondaryItems[secondaryIndex], slot, 102, true, true);
                                                }
                                            }
                                        } else if (enhanceMode == 1) {
                                            if (cursorRow == 0) {
                                                loadItemInfo(primaryItems[this.primaryIndex],
                                                        ((Integer) primarySlots.elementAt(this.primaryIndex))
                                                                .shortValue(),
                                                        102, true, true);
                                            } else if (cursorRow == 1) {
                                                loadItemInfo(secondaryItems[secondaryIndex],
                                                        ((Integer) secondarySlots.elementAt(secondaryIndex))
                                                                .shortValue(),
                                                        102, true, true);
                                            }
                                        } else if (enhanceMode == 2) {
                                            if (cursorRow == 0) {
                                                short slot = ((Integer) primarySlots.elementAt(this.primaryIndex))
                                                        .shortValue();
                                                loadItemInfo(primaryItems[this.primaryIndex], slot, 102, true, true);
                                            } else if (cursorRow == 1) {
                                                loadItemInfo(secondaryItems[secondaryIndex],
                                                        ((Integer) secondarySlots.elementAt(secondaryIndex))
                                                                .shortValue(),
                                                        102, true, true);
                                            }
                                        }
                                        handleMoveKey(999, true);
                                    } else if (state == 63) {
                                        // 镶嵌宝石
                                        GameData.gold -= pendingCost;
                                        // Code 63 sockets a gem. It uses the same roll as
                                        // equipment enhancement: material ids 3432 to 3434 or the
                                        // tier of the item in slot 0.
                                        rollSuccess(0);
                                        if (enhanceSuccess) {
                                            resultMessage = "\u9576\u5d4c\u5b9d\u77f3\u6210\u529f";
                                            int equipped = 0;
                                            int position = -1;
                                            int flag = 1;
                                            // slot is the equipment's bag row, and column 1 of
                                            // that row is read as its socketed gem id, -1 when
                                            // empty.
                                            short slot = ((Integer) primarySlots.elementAt(selectedSlots[0]))
                                                    .shortValue();
                                            int linkedJewel = inventoryField(1, slot);
                                            inventoryField(3, slot);
                                            // Equipment slots 8 to 15 hold bag row numbers, so a
                                            // worn item is found by comparing its row, not its id.
                                            for (int k = 0; k < 8; k++) {
                                                if (GameData.equipment[k + 8] == slot) {
                                                    equipped = 1;
                                                    break;
                                                }
                                            }
                                            // For a worn item, stats are recalculated after
                                            // loading the item, and its current gem if it has one,
                                            // under mode 101. They are recalculated again after
                                            // loading the item under 102 and the new gem under
                                            // 101, so the change reaches the hero's stats.
                                            if (equipped != 0) {
                                                if (linkedJewel != -1) {
                                                    loadItemInfo(primaryItems[selectedSlots[0]], slot, 101, true, true);
                                                    loadJewelInfo((short) linkedJewel, 102);
                                                    recalcStats();
                                                } else {
                                                    loadItemInfo(primaryItems[selectedSlots[0]], slot, 101, true, true);
                                                    recalcStats();
                                                }
                                                loadItemInfo(primaryItems[selectedSlots[0]], slot, 102, true, true);
                                                short materialSlot = ((Integer) secondarySlots.elementAt(selectedSlots[1]))
                                                        .shortValue();
                                                loadItemInfo(secondaryItems[selectedSlots[1]], materialSlot, 101, true,
                                                        true);
                                                recalcStats();
                                            }
                                            // The gem's id is written into column 1 of the
                                            // equipment row and itemGrade into column 3; column 1
                                            // is where code 63 reads the socketed gem back.
                                            GameData.inventory[1].setElementAt(
                                                    new Integer(secondaryItems[selectedSlots[1]]), slot);
                                            GameData.inventory[3].setElementAt(new Integer(itemGrade), slot);
                                        } else if (!enhanceSuccess) {
                                            resultMessage = "\u9576\u5d4c\u5b9d\u77f3\u5931\u8d25";
                                        }
                                        // The gem is used up either way: a stacked one loses one, a
                                        // single one loses its row.
                                        int gemSlot = ((Integer) secondarySlots.elementAt(selectedSlots[1])).intValue();
                                        // The gem row's count is decremented first. A count that
                                        // drops below 1 removes the row through
                                        // removeSocketedJewel and all four columns.
                                        GameData.inventory[1].setElementAt(new Integer(inventoryField(1, gemSlot) - 1), gemSlot);
                                        if (inventoryField(1, gemSlot) < 1) {
                                            removeSocketedJewel(gemSlot, -1);
                                            for (int m = 0; m < 4; m++) {
                                                GameData.inventory[m].removeElementAt(gemSlot);
                                            }
                                        }
                                        // Sockets are saved with the records whatever the result,
                                        // then the result screen (118) opens.
                                        saveGame(canvas.lastSlot);
                                        canvas.saveRecords();
                                        setMenuState(118);
                                        handleMoveKey(999, true);
                                    } else if (state == 65) {
                                        // 配方列表滚动，每屏 4 行
                                        if (pendingKey != canvas.keyUp && pendingKey != canvas.key2) {
                                            // Code 65 scrolls a four-row recipe window. Down first
                                            // moves the cursor to row 3, then scrolls listTop
                                            // while items remain, and finally wraps to the top
                                            // with the labels reloaded.
                                            if (pendingKey == canvas.keyDown || pendingKey == canvas.key8) {
                                                if (cursorRow < 3) {
                                                    cursorRow++;
                                                } else if (listTop < primaryItems.length - 4) {
                                                    listTop++;
                                                    shiftLabels(1);
                                                } else {
                                                    // With 10 recipes, pressing down at listTop 6 and
                                                    // row 3 (item 9) wraps to listTop 0 and row 0, and
                                                    // shiftLabels(2) rereads all four labels.
                                                    cursorRow = 0;
                                                    listTop = 0;
                                                    shiftLabels(2);
                                                }
                                            }
                                        } else if (cursorRow > 0) {
                                            cursorRow--;
                                        } else if (listTop > 0) {
                                            // Scrolling up moves the labels down one place, and
                                            // the new top row is filled below. Pressing up at the
                                            // very top wraps to listTop length - 4 and row 3.
                                            listTop--;
                                            shiftLabels(0);
                                        } else {
                                            // shiftLabels(2) reads four rows starting at listTop,
                                            // so this list is expected to hold at least four
                                            // recipes.
                                            listTop = primaryItems.length - 4;
                                            cursorRow = 3;
                                            shiftLabels(2);
                                        }
                                        // The selected recipe is the window top plus the cursor
                                        // row. Its materials are loaded by loadRecipe before the
                                        // label is refreshed.
                                        this.primaryIndex = (short) (listTop + cursorRow);
                                        updateItemPreview(false, false, false);
                                        loadRecipe();
                                        int nameIndex = primaryItems[this.primaryIndex] % itemsPerFile;
                                        int fileIndex = primaryItems[this.primaryIndex] / itemsPerFile;
                                        canvas.layoutText(canvas.readLine(new StringBuffer()
                                                .append("/data/item/item_name_").append(fileIndex).append(".txt")
                                                .toString(), nameIndex, 12), 12, 1, 104);
                                        // Only the label under the cursor is rewritten. After a
                                        // one-step scroll, this fills the edge row that
                                        // shiftLabels left holding its old neighbour.
                                        menuLabels[cursorRow] = canvas.parsedText;
                                        handleMoveKey(999, true);
                                    } else if (state == 67) {
                                        // Amounts sit at indices 2, 4 and 6 of
                                        // materialRequirements and stock at materialCounts 0 to 2.
                                        // A pair with amount 0 is met by the zero count that
                                        // loadRecipe leaves.
                                        if (materialCounts[0] >= materialRequirements[2]
                                                && materialCounts[1] >= materialRequirements[4]
                                                && materialCounts[2] >= materialRequirements[6]) {
                                            if (screenState == stateWorkshop) {
                                                selectedSlotsRow = 0;
                                                setMenuState(121);
                                            }
                                        } else {
                                            // Message 10 reports the shortage, and menuState 120
                                            // closes back to the recipe list through 73.
                                            messageId = 10;
                                            messageTimer = 0;
                                            if (screenState == stateWorkshop) {
                                                setMenuState(120);
                                            }
                                        }
                                        handleMoveKey(999, true);
                                    } else if (state == 69) {
                                        // 加工宝石 / 烹饪
                                        enhanceSuccess = true;
                                        // Crafting always succeeds. The product first tries to
                                        // join a stack of the same id at grade 1 that is not full.
                                        int stored = 0;
                                        short itemId = primaryItems[this.primaryIndex];
                                        short grade = 0;
                                        if (enhanceSuccess) {
                                            if (screenState == stateWorkshop) {
                                                resultMessage = "\u52a0\u5de5\u5b9d\u77f3\u6210\u529f";
                                            } else if (screenState == stateInn) {
                                                resultMessage = "\u70f9\u996a\u5b8c\u6210";
                                            }
                                            int k = 0;
                                            while (true) {
                                                if (k >= GameData.inventory[0].size()) {
                                                    break;
                                                }
                                                short entryId = inventoryField(0, k);
                                                short entryCount = inventoryField(1, k);
                                                // The workshop compares the row's grade column. The
                                                // inn treats every row as grade 1, so any unfilled
                                                // stack of the same id can take a cooked item.
                                                if (screenState == stateWorkshop) {
                                                    grade = inventoryField(2, k);
                                                } else if (screenState == stateInn) {
                                                    grade = 1;
                                                }
                                                // Rows with another id, another grade or a full
                                                // stack are skipped. The first fitting row gains one
                                                // and the search stops.
                                                if (primaryItems[this.primaryIndex] != entryId || grade != 1
                                                        || entryCount >= maxStack) {
                                                    k++;
                                                    continue;
                                                }
                                                short newCount = (short) (entryCount + 1);
                                                GameData.inventory[1].setElementAt(new Integer(newCount), k);
                                                stored = 1;
                                                break;
                                            }
                                            if (stored == 0) {
                                                int size = GameData.inventory[0].size();
                                                // Without a stack, a new row is appended while the
                                                // bag has fewer than bagPages × 7 rows. The workshop
                                                // stores grade 1 and the inn stores itemStats[0] in
                                                // the grade column.
                                                if (size < GameData.bagPages * 7) {
                                                    GameData.inventory[0].addElement(new Integer(itemId));
                                                    GameData.inventory[1].addElement(new Integer(1));
                                                    if (screenState == stateWorkshop) {
                                                        GameData.inventory[2].addElement(new Integer(1));
                                                    } else if (screenState == stateInn) {
                                                        GameData.inventory[2].addElement(new Integer(itemStats[0]));
                                                    }
                                                    GameData.inventory[3].addElement(new Integer(-1));
                                                    stored = 1;
                                                }
                                            }
                                            // If there is no room at all, message 0 is shown; in
                                            // the workshop menuState 120 then also stops the
                                            // material consumption below.
                                            if (stored == 0) {
                                                messageId = 0;
                                                messageTimer = 0;
                                                if (screenState == stateWorkshop) {
                                                    setMenuState(120);
                                                }
                                            }
                                        }
                                        // Materials are only taken once the product has a place.
                                        // The loop relies on code 67 having confirmed the stock,
                                        // because it only ends when all three amounts reach zero.
                                        if (menuState != 120) {
                                            int consumed = 0;
                                            int done = 0;
                                            while (done == 0) {
                                                // Each pass walks the bag for every material and
                                                // takes what each matching row holds until the
                                                // amount in materialRequirements reaches 0. This
                                                // zeroes the recipe array, which is why code 71
                                                // reloads it.
                                                for (int m = 0; m < materialRequirements[0]; m++) {
                                                    int e = 0;
                                                    while (true) {
                                                        if (e >= GameData.inventory[0].size()) {
                                                            break;
                                                        }
                                                        short entryId = inventoryField(0, e);
                                                        short entryCount = inventoryField(1, e);
                                                        if (entryId == materialRequirements[1 + m * 2]
                                                                && materialRequirements[2 + m * 2] > 0) {
                                                            // Need 5 with rows holding 3 and 4: the first row
                                                            // gives 3, leaving 2 needed, and reaches 0. The next
                                                            // row gives 2 and keeps 2.
                                                            if (entryCount >= materialRequirements[2 + m * 2]) {
                                                                short used = materialRequirements[2 + m * 2];
                                                                materialRequirements[2 + m * 2] = 0;
                                                                entryCount = (short) (entryCount - used);
                                                            } else {
                                                                materialRequirements[2 + m * 2] = (short) (materialRequirements[2
                                                                        + m * 2] - entryCount);
                                                                entryCount = 0;
                                                            }
                                                            // A used-up row leaves the bag; the next
                                                            // row moves up to index e.
                                                            if (entryCount == 0) {
                                                                // The emptied row is removed from all four columns
                                                                // and e is not advanced, because the following row
                                                                // has moved up into index e.
                                                                removeSocketedJewel(e, entryId);
                                                                for (int k = 0; k < 4; k++) {
                                                                    GameData.inventory[k].removeElementAt(e);
                                                                }
                                                                continue;
                                                            }
                                                            // A row that keeps some items gets its reduced count
                                                            // written back before the scan moves on.
                                                            GameData.inventory[1].setElementAt(new Integer(entryCount), e);
                                                        }
                                                        e++;
                                                    }
                                                    // The recipe is finished once the three amounts are
                                                    // zero. Recipes with fewer materials keep 0 in their
                                                    // unused amount positions.
                                                    if (materialRequirements[2] == 0 && materialRequirements[4] == 0
                                                            && materialRequirements[6] == 0) {
                                                        done = 1;
                                                        break;
                                                    }
                                                }
                                            }
                                            // The result is saved before the result screen (123)
                                            // opens, so an interrupted game cannot keep both the
                                            // product and the materials.
                                            saveGame(canvas.lastSlot);
                                            canvas.saveRecords();
                                            if (screenState == stateWorkshop) {
                                                setMenuState(123);
                                            }
                                        }
                                        handleMoveKey(999, true);
                                    } else if (state == 71) {
                                        // loadRecipe must be rerun after crafting, because the
                                        // consumption loop zeroed the amounts that code 67 checks.
                                        loadRecipe();
                                        if (screenState == stateWorkshop) {
                                            setMenuState(113);
                                        }
                                        handleMoveKey(999, true);
                                    } else if (state == 73) {
                                        if (screenState == stateWorkshop) {
                                            setMenuState(113);
                                        }
                                        handleMoveKey(999, true);
                                    } else if (state == 75) {
                                        selectedSlotsRow = 0;
                                        setMenuState(124);
                                        handleMoveKey(999, true);
                                    } else if (state == 77) {
                                        // Codes 77 and 80 both return an inn prompt or result to
                                        // the inn's top menu.
                                        setMenuState(stateMenu);
                                        handleMoveKey(999, true);
                                    } else if (state == 79) {
                                        // 绑定复活点
                                        int base = (GameData.regionId + 1) * 100;
                                        // The respawn point packs the region and town into one
                                        // number, (regionId + 1) × 100 + townId; for example,
                                        // region 2 and town 5 give 305.
                                        GameData.respawnPoint = (short) (base + GameData.townId);
                                        setMenuState(125);
                                        messageTimer = 0;
                                        handleMoveKey(999, true);
                                    } else if (state == 80) {
                                        setMenuState(stateMenu);
                                        handleMoveKey(999, true);
                                    } else if (state == 81) {
                                        selectedSlotsRow = 0;
                                        setMenuState(126);
                                        handleMoveKey(999, true);
                                    } else if (state == 87) {
                                        // 付费休息，恢复体力与魔力
                                        int gold = GameData.gold;
                                        // Resting costs level × 5 gold, so level 12 pays 60.
                                        // Current hp and mp (index 0) are set to their maximum
                                        // (index 1).
                                        if (gold - GameData.level * 5 >= 0) {
                                            int current = GameData.gold;
                                            GameData.gold = current - GameData.level * 5;
                                            int[] hp = GameData.hp;
                                            hp[0] = GameData.hp[1];
                                            int[] mp = GameData.mp;
                                            mp[0] = GameData.mp[1];
                                            setMenuState(129);
                                            handleMoveKey(999, true);
                                        } else {
                                            // Short of gold, message 3 is shown under menuState
                                            // 128, and update closes it back to the menu when
                                            // messageTimer runs out.
                                            messageId = 3;
                                            messageTimer = 0;
                                            setMenuState(128);
                                            handleMoveKey(999, true);
                                        }
                                    } else if (state == 88) {
                                        // Code 88 is requested by update after the inn fade
                                        // (menuState 163) has run ten steps. It charges and heals
                                        // the same way as 87 but without the gold test.
                                        int gold = GameData.gold;
                                        GameData.gold = gold - GameData.level * 5;
                                        int[] hp = GameData.hp;
                                        hp[0] = GameData.hp[1];
                                        int[] mp = GameData.mp;
                                        mp[0] = GameData.mp[1];
                                        setMenuState(129);
                                        handleMoveKey(999, true);
                                    } else if (state == 89) {
                                        // Code 89 shows the nearby NPC's quest detail from the
                                        // trade view, and 91 and 93 wind up the quest dialog.
                                        showQuestDetail(GameData.nearbyNpc, 0);
                                        handleMoveKey(999, true);
                                    } else if (state == 91) {
                                        finishQuestDialog();
                                        handleMoveKey(999, true);
                                    } else if (state == 93) {
                                        finishQuestDialog();
                                        handleMoveKey(999, true);
                                    } else if (state == 95) {
                                        // Opening the trade view frees the map first; the list
                                        // cursor starts at the top.
                                        releaseMap();
                                        System.gc();
                                        prepareTrade(GameData.nearbyNpc);
                                        setScreenState(stateTrade);
                                        setMenuState(stateTrade);
                                        listTop = 0;
                                        listCursor = 0;
                                        handleMoveKey(999, true);
                                    } else if (state == 96) {
                                        // 打开 NPC 的任务列表
                                        stopWalking();
                                        // Code 96 builds the nearby NPC's quest list. It is
                                        // reached from handleTap, from code 97 and from the popup.
                                        this.actors[0].action = actionStand;
                                        this.actors[0].frame = 0;
                                        // questIds is sized to the NPC's questCount. collectQuests
                                        // receives the NPC index minus one, the same offset that
                                        // npcIds uses because actors[0] is the hero.
                                        questIds = new int[this.actors[GameData.nearbyNpc].questCount];
                                        int previous = GameData.nearbyNpc - 1;
                                        collectQuests(previous, GameData.nearbyNpc, 1);
                                        listCursor = 0;
                                        listTop = 0;
                                        // Only slots 0, 1 and 6 to 9 of questImages are loaded
                                        // here; drawQuestDetail uses slots 8 and 9 for its tabs.
                                        questImages = new Image[10];
                                        questImages[0] = canvas.loadImage("/img/ui_text/46");
                                        questImages[1] = canvas.loadImage("/img/ui_text/47");
                                        questImages[6] = canvas.loadImage("/img/ui/23");
                                        questImages[7] = canvas.loadImage("/img/ui/24");
                                        questImages[8] = canvas.loadImage("/img/ui_text/72");
                                        questImages[9] = canvas.loadImage("/img/ui_text/73");
                                        // An NPC with one quest goes straight to its detail. With
                                        // several quests, the list opens first, and 1001 then
                                        // opens the detail of the chosen row.
                                        if (this.actors[GameData.nearbyNpc].questCount == 1) {
                                            initQuestList(this.actors[GameData.nearbyNpc].questCount, 1, questIds[0]);
                                            loadQuestDetail(questIds[listTop + listCursor], 1);
                                            captionImage = canvas.loadImage("/img/ui_text/14");
                                            // screenState changes only when starting from the map.
                                            // Inside a building only menuState changes, so the
                                            // building panel stays underneath.
                                            if (screenState == stateMain) {
                                                setScreenState(stateQuestDetail);
                                            }
                                            setMenuState(stateQuestDetail);
                                        } else {
                                            initQuestList(this.actors[GameData.nearbyNpc].questCount, 2, 0);
                                            if (screenState == stateMain) {
                                                setScreenState(stateQuestList);
                                            }
                                            setMenuState(stateQuestList);
                                        }
                                        handleMoveKey(999, true);
                                    } else if (state == 97) {
                                        // An NPC with a chat id (anything but -1 and -2) opens a
                                        // chat instead of quests. chatId / 40 picks the chat file
                                        // and chatId % 40 the entry: id 85 reads entry 5 of file
                                        // 2.
                                        if (this.actors[GameData.nearbyNpc].chatId != -1
                                                && this.actors[GameData.nearbyNpc].chatId != -2) {
                                            // labelTimer 99 marks the name band as already
                                            // expired, so the NPC name is drawn as soon as the map
                                            // returns.
                                            labelTimer = 99;
                                            int line = this.actors[GameData.nearbyNpc].chatId % 40;
                                            StringBuffer buffer = new StringBuffer().append("/data/quest_com_chat_");
                                            canvas.loadChat(line, buffer.append(this.actors[GameData.nearbyNpc].chatId / 40)
                                                    .append(".txt").toString(), 108);
                                            chatLine = 0;
                                            setMenuState(stateTalk);
                                        } else if (this.actors[GameData.nearbyNpc].questLink != -1) {
                                            handleMoveKey(96, false);
                                        } else {
                                            openTrade(520);
                                            setMenuState(114);
                                        }
                                        // 999 is requested only if code 96 was not just requested
                                        // above, so that request survives to the next frame.
                                        if (state != 96) {
                                            handleMoveKey(999, true);
                                        }
                                    } else if (state == 99) {
                                        setMenuState(stateMenu);
                                        handleMoveKey(999, true);
                                    } else if (state == 101) {
                                        stopWalking();
                                        this.actors[0].action = actionStand;
                                        this.actors[0].frame = 0;
                                        // On the map, talking to an NPC without chat or quests
                                        // opens the trade message, with 520 for npcType 3 and 0
                                        // otherwise. Both the screen and the menu become 114.
                                        if (this.actors[GameData.nearbyNpc].npcType == 3) {
                                            openTrade(520);
                                        } else {
                                            openTrade(0);
                                        }
                                        setScreenState(114);
                                        setMenuState(114);
                                        handleMoveKey(999, true);
                                    } else if (state == 103) {
                                        // 结束对话后准备过场动画
                                        canvas.scrollText = null;
                                        // Code 103 ends a dialog. A pending event loads that
                                        // scene's three animation frames and its start position;
                                        // with nothing pending, the map returns.
                                        if (eventPending) {
                                            if (scriptId == 251) {
                                                effectImages = new Image[3];
                                                for (int k = 0; k < 3; k++) {
                                                    effectImages[k] = canvas.loadImage(new StringBuffer()
                                                            .append("/img/mon/34_").append(9 + k).toString());
                                                }
                                                // Script 251's effect enters from below the screen
                                                // and moves up 12 pixels per frame to its start
                                                // point.
                                                effectCoords = new int[2];
                                                effectCoords[0] = cameraOffset[0] + 168 + tileSize / 2;
                                                effectCoords[1] = cameraOffset[1] + 264 + tileSize / 2 + tileSize * 2;
                                                animFrame = 0;
                                                // animFrames counts the 12-pixel steps to the bottom
                                                // edge. With screenHeight 208 and y 180, animFrames
                                                // is 28 / 12 + 1 = 3, and y becomes 216; drawEvent
                                                // subtracts animFrame × 12, giving 216, 204, 192 and
                                                // 180.
                                                animFrames = (MainCanvas.screenHeight - effectCoords[1]) / 12 + 1;
                                                effectCoords[1] = effectCoords[1] + animFrames * 12;
                                            } else if (scriptId != 252 && scriptId != 253) {
                                                // Script 254 uses two figures; for 252 and 253, the
                                                // else branch below sets up an entry from the right.
                                                if (scriptId == 254) {
                                                    effectImages = new Image[3];
                                                    // The two image-loading calls are wrapped in
                                                    // initCrcTable and clearCrcTable, and loadImage
                                                    // receives the file name with its extension.
                                                    canvas.initCrcTable();
                                                    for (int k = 0; k < 3; k++) {
                                                        effectImages[k] = loadImage(new StringBuffer()
                                                                .append("/img/mon/4_").append(k).append(".png")
                                                                .toString(), 0, -1, -1, -1);
                                                    }
                                                    canvas.clearCrcTable();
                                                    effectCoords = new int[4];
                                                    effectCoords[1] = cameraOffset[1] + 312;
                                                    effectCoords[3] = effectCoords[1] + tileSize;
                                                    animFrame = 0;
                                                    // The two figures start left of the hero and walk
                                                    // right. With the hero at x 120, animFrames is 96 /
                                                    // 12 + 1 = 9 and the lead starts at 96 - 108 = -12,
                                                    // ending at 96; the second figure trails 12 pixels
                                                    // behind.
                                                    animFrames = (this.actors[0].pos[0] - 24) / 12 + 1;
                                                    effectCoords[0] = this.actors[0].pos[0] - 24 - animFrames * 12;
                                                    effectCoords[2] = effectCoords[0] - 12;
                                                } else if (scriptId == 20000) {
                                                    // Script 20000 requests 117 instead of a scene,
                                                    // which reloads the NPCs and returns to the map on
                                                    // the next frame.
                                                    handleMoveKey(117, false);
                                                }
                                            } else {
                                                // Scripts 252 and 253 share frames 0 to 2 and differ
                                                // only in start point. Each enters from the right
                                                // edge and moves left 12 pixels per frame.
                                                effectImages = new Image[3];
                                                for (int k = 0; k < 3; k++) {
                                                    effectImages[k] = canvas.loadImage(new StringBuffer()
                                                            .append("/img/mon/34_").append(k).toString());
                                                }
                                                effectCoords = new int[2];
                                                if (scriptId == 252) {
                                                    effectCoords[0] = cameraOffset[0] + 168 + tileSize / 2 + 1;
                                                    effectCoords[1] = cameraOffset[1] + 216 + tileSize / 2 + 1;
                                                } else {
                                                    effectCoords[0] = cameraOffset[0] + 240 + tileSize / 2 + 1;
                                                    effectCoords[1] = cameraOffset[1] + 144 + tileSize / 2 + 1;
                                                }
                                                animFrame = 0;
                                                // As with 251, the start x is pushed right by
                                                // animFrames × 12 so that drawEvent, subtracting
                                                // animFrame × 12, brings the effect back to its
                                                // start point.
                                                animFrames = (MainCanvas.screenWidth - effectCoords[0]) / 12 + 1;
                                                effectCoords[0] = effectCoords[0] + animFrames * 12;
                                            }
                                            // Unless 117 was just requested, input is blocked
                                            // (ready false) and the event screen opens. update
                                            // then runs the animation and requests the follow-up
                                            // code.
                                            if (state != 117) {
                                                ready = false;
                                                setScreenState(stateEvent);
                                            }
                                        } else {
                                            setScreenState(stateMain);
                                        }
                                        // The 999 reset is skipped after a 117 request, so that
                                        // request survives to run on the next frame.
                                        if (state != 117) {
                                            handleMoveKey(999, true);
                                        }
                                    } else if (state == 105) {
                                        stopWalking();
                                        this.actors[0].action = actionStand;
                                        this.actors[0].frame = 0;
                                        labelTimer = 99;
                                        // Code 105 opens an NPC chat from the map, using the same
                                        // file and entry split as code 97.
                                        int line = this.actors[GameData.nearbyNpc].chatId % 40;
                                        StringBuffer buffer = new StringBuffer().append("/data/quest_com_chat_");
                                        canvas.loadChat(line, buffer.append(this.actors[GameData.nearbyNpc].chatId / 40)
                                                .append(".txt").toString(), 108);
                                        chatLine = 0;
                                        setScreenState(stateTalk);
                                        setMenuState(stateTalk);
                                        handleMoveKey(999, true);
                                    } else if (state != 107 && state != 109) {
                                        if (state == 108) {
                                            // Scripts 2000 and 2009 are raised to 2001 and 2010
                                            // before their chat lines load, so the dialog starts
                                            // with the following script's text.
                                            if (scriptId == 2000 || scriptId == 2009) {
                                                scriptId++;
                                            }
                                            // The listed scripts load their lines from
                                            // script_chat_quest.txt at chatIndex. Other scripts
                                            // keep whatever lines are already loaded.
                                            if (scriptId == 21 || scriptId == 23 || scriptId == 26 || scriptId == 27
                                                    || scriptId == 32 || scriptId == 34 || scriptId == 35
                                                    || scriptId == 41 || scriptId == 42 || scriptId == 2001
                                                    || scriptId == 2010) {
                                                canvas.loadChat(chatIndex, "/data/script_chat_quest.txt", 107);
                                            }
                                            updateQuestMarker();
                                            startDialog();
                                            // Script 34 on a repeated play (playCount at least 1)
                                            // shows the quest marker straight away.
                                            if (scriptId == 34 && canvas.playCount >= 1 && !canvas.paused) {
                                                questMarker = true;
                                            }
                                            setMenuState(stateScript);
                                            handleMoveKey(999, true);
                                        } else if (state == 110) {
                                            // 剧情对话翻页，到最后一页时推进剧情
                                            canvas.dialogPage++;
                                            // On the last page the script chain decides what
                                            // follows. Script 21 leads to 22, and so on. The ids
                                            // listed in the else branch end the talk through 107
                                            // or 109, and 37, 38, 40, 45, 2007 and 2012 end the
                                            // script.
                                            if (canvas.dialogPage == canvas.dialogPageCount) {
                                                if (scriptId == 21) {
                                                    startScript(22, 1, 1);
                                                } else if (scriptId != 22 && scriptId != 25 && scriptId != 26
                                                        && scriptId != 31 && scriptId != 32 && scriptId != 34
                                                        && scriptId != 36 && scriptId != 41 && scriptId != 43) {
                                                    // Scripts 37, 38, 40, 45, 2007 and 2012 end the
                                                    // scene: on the map it returns to stateMain, and
                                                    // inside a building to the top menu. Finishing 2007
                                                    // records prologueDone.
                                                    if (scriptId != 37 && scriptId != 38 && scriptId != 40
                                                            && scriptId != 45 && scriptId != 2007 && scriptId != 2012) {
                                                        // Each remaining script starts its successor with
                                                        // the two chat indexes given here; an id that is not
                                                        // listed just stays on its last page.
                                                        if (scriptId == 23) {
                                                            startScript(24, 3, 3);
                                                        } else if (scriptId == 24) {
                                                            startScript(25, 4, 4);
                                                        } else if (scriptId == 27) {
                                                            startScript(28, 7, 7);
                                                        } else if (scriptId == 28) {
                                                            startScript(29, 8, 8);
                                                        } else if (scriptId == 29) {
                                                            startScript(30, 9, 9);
                                                        } else if (scriptId == 30) {
                                                            startScript(31, 10, 10);
                                                        } else if (scriptId == 35) {
                                                            startScript(36, 15, 15);
                                                        } else if (scriptId == 39) {
                                                            startScript(40, 19, 19);
                                                        } else if (scriptId == 42) {
                                                            startScript(43, 22, 22);
                                                        } else if (scriptId == 44) {
                                                            startScript(45, 25, 25);
                                                        } else if (scriptId == 2001) {
                                                            // Script 2001 hands over to the 2002 camera tour:
                                                            // the page counters reset to a single page, and both
                                                            // scrollLimits entries take the hero's facing as the
                                                            // starting direction.
                                                            scriptId++;
                                                            canvas.dialogPage = 0;
                                                            canvas.dialogPageCount = 1;
                                                            scrollLimits = new int[2];
                                                            scrollLimits[0] = scrollLimits[1] = this.actors[0].direction;
                                                        } else if (scriptId == 2002) {
                                                            startScript(2003, 29, 29);
                                                        } else if (scriptId == 2003) {
                                                            startScript(2005, 30, 30);
                                                        } else if (scriptId == 2005) {
                                                            startScript(2007, 31, 31);
                                                        } else if (scriptId == 2010) {
                                                            startScript(2011, 33, 33);
                                                        } else if (scriptId == 2011) {
                                                            startScript(2012, 34, 34);
                                                        }
                                                    } else {
                                                        endScript();
                                                        if (screenState != stateWeaponShop && screenState != stateGoodsShop
                                                                && screenState != stateWorkshop && screenState != stateInn) {
                                                            if (scriptId == 2007) {
                                                                GameData.prologueDone = 1;
                                                            }
                                                            setScreenState(stateMain);
                                                        } else {
                                                            setMenuState(stateMenu);
                                                        }
                                                    }
                                                } else {
                                                    if (screenState == stateTalk) {
                                                        handleMoveKey(107, false);
                                                    } else {
                                                        handleMoveKey(109, false);
                                                    }
                                                    // scriptId 9999 tells drawDialog to draw nothing
                                                    // while the talk is wound up by 107 or 109.
                                                    scriptId = 9999;
                                                }
                                                // The scripts that were just started load their
                                                // lines here. Scripts 30 on a repeated play also
                                                // show the quest marker.
                                                if (scriptId == 22 || scriptId == 24 || scriptId == 25 || scriptId == 28
                                                        || scriptId == 29 || scriptId == 30 || scriptId == 31
                                                        || scriptId == 36 || scriptId == 40 || scriptId == 43
                                                        || scriptId == 45 || scriptId >= 2003 && scriptId <= 2007
                                                        || scriptId >= 2010 && scriptId <= 2012) {
                                                    canvas.loadChat(chatIndex, "/data/script_chat_quest.txt", 107);
                                                }
                                                if (scriptId == 30 && canvas.playCount >= 1 && !canvas.paused) {
                                                    questMarker = true;
                                                }
                                            }
                                            updateQuestMarker();
                                            // The reset is skipped if 107 or 109 replaced state,
                                            // or while scriptId is still 2001.
                                            if (state == 110 && scriptId != 2001) {
                                                handleMoveKey(999, true);
                                            }
                                        } else if (state == 111) {
                                            // Code 111 puts the hero into the scripted pose; frame
                                            // -1 and pose 2 are the values the scripted action
                                            // uses.
                                            this.actors[0].action = actionScripted;
                                            this.actors[0].frame = -1;
                                            this.actors[0].pose = 2;
                                            handleMoveKey(999, true);
                                        } else if (state == 113) {
                                            // Code 113 opens the fare list from the exit zone, and
                                            // 115 closes it, freeing the travel images.
                                            loadFares();
                                            resetCursor();
                                            setScreenState(stateFareSelect);
                                            handleMoveKey(999, true);
                                        } else if (state == 115) {
                                            releaseMenuImages();
                                            travelImages = null;
                                            travelData = null;
                                            setScreenState(stateMain);
                                            handleMoveKey(999, true);
                                        } else if (state == 117) {
                                            // 重新加载 NPC，保留主角位置和朝向
                                            if (canvas.savedActor == null) {
                                                // savedActor is created only once and then reused.
                                                // It holds the hero's position and facing while all
                                                // actors are rebuilt.
                                                canvas.savedActor = new Actor();
                                            }
                                            canvas.savedActor.pos[0] = this.actors[0].pos[0];
                                            canvas.savedActor.pos[1] = this.actors[0].pos[1];
                                            canvas.savedActor.direction = this.actors[0].direction;
                                            // The NPC tables and images are dropped before they
                                            // are reloaded, so the new placement cannot mix with
                                            // the old one.
                                            this.actors = null;
                                            npcImages = null;
                                            GameData.npcIds = null;
                                            GameData.npcData = null;
                                            loadActors();
                                            loadNpcData();
                                            placeNpcs();
                                            // The hero is placed back where he stood and facing
                                            // the same way. The event flag is cleared before the
                                            // camera is rebuilt around him.
                                            this.actors[0].pos[0] = canvas.savedActor.pos[0];
                                            this.actors[0].pos[1] = canvas.savedActor.pos[1];
                                            System.out.println(new StringBuffer()
                                                    .append(" ch[0].cXY[0] = gm.ch.cXY[0]====")
                                                    .append(this.actors[0].pos[0]).toString());
                                            this.actors[0].direction = canvas.savedActor.direction;
                                            eventPending = false;
                                            initCamera();
                                            setScreenState(stateMain);
                                            handleMoveKey(999, true);
                                        } else if (state == 119) {
                                            // Code 119 advances the closing sequence. Scripts 254,
                                            // 275 and 287 move on at once; others move on only
                                            // after their last page.
                                            canvas.dialogPage++;
                                            if (canvas.dialogPage == canvas.dialogPageCount || scriptId == 254
                                                    || scriptId == 275 || scriptId == 287) {
                                                // The next script's id and chat indexes are row
                                                // scriptId - 254 of script_info_end.txt; script 260
                                                // reads row 6.
                                                short[] next = canvas.readShorts("/data/script_info_end.txt", 3,
                                                        scriptId - 254);
                                                startScript(next[0], next[1], next[2]);
                                                if (scriptId == 274) {
                                                    canvas.scrollText = new String[11];
                                                    for (int k = 0; k < 11; k++) {
                                                        canvas.setStageText(
                                                                canvas.readLine("/data/script_chat_end2.txt", k, 24), 24,
                                                                1, 201, k);
                                                    }
                                                } else if (scriptId == 287) {
                                                    canvas.scrollText = new String[8];
                                                    for (int k = 0; k < 8; k++) {
                                                        canvas.setStageText(canvas.readLine(
                                                                "/data/script_chat_end2.txt", k + 12, 24), 24, 1, 201, k);
                                                    }
                                                } else {
                                                    // Other scripts read their dialog from
                                                    // script_chat_end.txt. Scripts 256 and 276 also
                                                    // start the dialog and switch to screen 151, where
                                                    // fire advances them.
                                                    canvas.loadChat(chatIndex, "/data/script_chat_end.txt", 164);
                                                    // Script 276 moves the hero up by animFrame tiles,
                                                    // the same distance drawEvent drew him walking
                                                    // during script 275.
                                                    if (scriptId == 256 || scriptId == 276) {
                                                        if (scriptId != 256 && scriptId == 276) {
                                                            this.actors[0].pos[1] = (short) (this.actors[0].pos[1]
                                                                    - animFrame * tileSize);
                                                        }
                                                        updateQuestMarker();
                                                        startDialog();
                                                        setScreenState(151);
                                                    }
                                                }
                                            }
                                            handleMoveKey(999, true);
                                        } else if (state == 121) {
                                            // Code 121 finishes the game and moves straight to 123
                                            // without going through 999. The 123 branch then runs
                                            // on the next frame.
                                            canvas.finishGame();
                                            state = 123;
                                        } else if (state != 123 && state != 125) {
                                            if (state == 127) {
                                                // Code 127 closes the credits: the epilogue flag is
                                                // cleared, the credit image is dropped and the map
                                                // music restarts.
                                                canvas.epilogue = false;
                                                effectImages = null;
                                                setScreenState(stateMain);
                                                canvas.playBgm();
                                                handleMoveKey(999, true);
                                            } else if (state == 129) {
                                                // Code 129 closes a popup and restores the screen,
                                                // the menu and the command it saved, using 999 for
                                                // "none saved". Each saved value is reset to 999
                                                // once used.
                                                captionImage = null;
                                                closePopup();
                                                if (savedScreenState != 999) {
                                                    setScreenState(savedScreenState);
                                                    savedScreenState = 999;
                                                }
                                                if (savedMenuState != 999) {
                                                    setMenuState(savedMenuState);
                                                    savedMenuState = 999;
                                                }
                                                if (savedCommand != 999) {
                                                    state = savedCommand;
                                                }
                                                // A restored 103 or 117 is left in state to run on
                                                // the next frame; any other value returns to idle.
                                                if (state != 103 && state != 117) {
                                                    handleMoveKey(999, true);
                                                }
                                            } else if (state != 131 && state != 137 && state != 139 && state != 141) {
                                                if (state == 899) {
                                                    // Code 899 starts a voyage: the menu images are
                                                    // freed and the travel animation plays on
                                                    // stateTravel, with no particular target.
                                                    releaseMenuImages();
                                                    prepareVoyage();
                                                    travelTarget = -1;
                                                    loadTravelAnimation(24, false);
                                                    setScreenState(stateTravel);
                                                    handleMoveKey(999, false);
                                                } else if (state == 900) {
                                                    // Code 900 only steps to 901, so the save in 901
                                                    // happens one frame later.
                                                    state++;
                                                } else if (state == 901) {
                                                    // Code 901 stops the music and saves progress, then
                                                    // returns state directly to 999.
                                                    canvas.stopMusic();
                                                    saveProgress();
                                                    state = 999;
                                                } else if (state == 902) {
                                                    releaseMenuImages();
                                                    // Code 902 opens the fare confirmation with yes
                                                    // highlighted. Code 903 shows message 23 on
                                                    // stateFareDenied, which update closes through 905.
                                                    selectedSlotsRow = 0;
                                                    setScreenState(stateFareConfirm);
                                                    handleMoveKey(999, true);
                                                } else if (state == 903) {
                                                    releaseMenuImages();
                                                    messageId = 23;
                                                    messageTimer = 0;
                                                    setScreenState(stateFareDenied);
                                                    handleMoveKey(999, true);
                                                } else if (state == 905) {
                                                    // Code 905 cancels the voyage flag that the fare
                                                    // list set, then returns to the map.
                                                    GameData.onVoyage = false;
                                                    releaseMenuImages();
                                                    setScreenState(stateMain);
                                                    handleMoveKey(999, true);
                                                } else if (state != 907) {
                                                    if (state == 913) {
                                                        // Code 913 repeats the tap for the stored key, and
                                                        // 909 closes the info screen.
                                                        repeatTap(pendingKey);
                                                        handleMoveKey(999, true);
                                                    } else if (state != 915) {
                                                        if (state == 909) {
                                                            closeInfo();
                                                            handleMoveKey(999, true);
                                                        } else if (state == 990) {
                                                            // Code 990 returns to the title screen.
                                                            returnToTitle();
                                                            handleMoveKey(999, true);
                                                        } else if (state == 993) {
                                                            // Code 993 halts walking when a direction key is let
                                                            // go.
                                                            stopWalking();
                                                            this.actors[0].action = actionStand;
                                                            this.actors[0].frame = 0;
                                                            handleMoveKey(999, true);
                                                        } else if (state == 995) {
                                                            // 打开暂停菜单
                                                            stopWalking();
                                                            // Opening the pause menu stops the hero, clears some
                                                            // hint ids and stops the music. pauseState 1000 and
                                                            // row 0 start the pause menu at its first entry.
                                                            this.actors[0].action = actionStand;
                                                            this.actors[0].frame = 0;
                                                            if (hintId >= 1 && hintId <= 14 || hintId == 24) {
                                                                hintId = -1;
                                                            }
                                                            canvas.stopMusic();
                                                            resetCursor();
                                                            canvas.paused = true;
                                                            pauseState = 1000;
                                                            selectedSlotsRow = 0;
                                                            handleMoveKey(999, true);
                                                        } else if (state == 1000) {
                                                            // Code 1000 closes the quest list: on the map it
                                                            // returns to stateMain, and inside a building only
                                                            // to the building's top menu.
                                                            questIds = null;
                                                            closePopup();
                                                            questImages = null;
                                                            if (screenState == stateQuestList) {
                                                                setScreenState(stateMain);
                                                            } else {
                                                                setMenuState(stateMenu);
                                                            }
                                                            handleMoveKey(999, true);
                                                        } else if (state == 1001) {
                                                            // Code 1001 opens the detail of the quest at listTop
                                                            // + listCursor, the row under the cursor.
                                                            loadQuestDetail(questIds[listTop + listCursor], 1);
                                                            captionImage = canvas.loadImage("/img/ui_text/14");
                                                            if (screenState == stateQuestList) {
                                                                setScreenState(stateQuestDetail);
                                                            }
                                                            setMenuState(stateQuestDetail);
                                                            handleMoveKey(999, true);
                                                        } else if (state == 1003) {
                                                            // Closing the detail of an NPC's only quest ends the
                                                            // whole quest dialog. With several quests it goes
                                                            // back to the list.
                                                            if (this.actors[GameData.nearbyNpc].questCount == 1) {
                                                                finishQuestDialog();
                                                            } else {
                                                                if (screenState == stateQuestDetail) {
                                                                    setScreenState(stateQuestList);
                                                                }
                                                                setMenuState(stateQuestList);
                                                            }
                                                            handleMoveKey(999, true);
                                                        } else if (state == 1005) {
                                                            // Code 1005 accepts the quest under the list cursor
                                                            // from the detail view.
                                                            showQuestDetail(listTop + listCursor, 1);
                                                            handleMoveKey(999, true);
                                                        } else if (state == 1007) {
                                                            closePopup();
                                                            questIds = null;
                                                            // Code 1007 rebuilds the quest list for the nearby
                                                            // NPC after a popup closes, always starting from the
                                                            // first row.
                                                            questIds = new int[this.actors[GameData.nearbyNpc].questCount];
                                                            int previous = GameData.nearbyNpc - 1;
                                                            collectQuests(previous, GameData.nearbyNpc, 1);
                                                            initQuestList(this.actors[GameData.nearbyNpc].questCount, 2, 0);
                                                            listCursor = 0;
                                                            listTop = 0;
                                                            // Without a saved screen, screenState is set
                                                            // straight to the quest list; otherwise the saved
                                                            // screen is restored and cleared.
                                                            if (savedScreenState == 999) {
                                                                screenState = stateQuestList;
                                                            } else {
                                                                setScreenState(savedScreenState);
                                                                savedScreenState = 999;
                                                            }
                                                            menuState = stateQuestList;
                                                            handleMoveKey(999, true);
                                                        } else if (state == 1009) {
                                                            // Code 1009 runs the action tied to the closed
                                                            // message.
                                                            runMessageAction();
                                                            handleMoveKey(999, true);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Codes 123 and 125 both drop the scene's effect data
                                            // and close the dialog and script first.
                                            effectImages = null;
                                            effectCoords = null;
                                            closeDialog();
                                            endScript();
                                            if (state == 123) {
                                                canvas.epilogue = true;
                                                saveProgress();
                                            } else if (state == 125) {
                                                // 片尾感谢字幕
                                                animFrame = 0;
                                                // The credits run for 366 frames. drawCredits raises
                                                // the text 2 pixels per frame, so it moves up 732
                                                // pixels in all.
                                                animFrames = 366;
                                                canvas.scrollText = new String[2];
                                                for (int k = 0; k < 2; k++) {
                                                    canvas.setStageText(canvas.readLine("/data/thanks.txt", k, 18), 18, 1, 201,
                                                            k);
                                                }
                                                // The credit image and the sound are prepared before
                                                // the screen changes, so the first credit frame
                                                // already has them.
                                                effectImages = new Image[1];
                                                effectImages[0] = canvas.loadImage("/img/ui/63");
                                                canvas.playSound(true, 15, canvas.musicVolume);
                                                setScreenState(stateCredits);
                                            }
                                            // After 123 state is set straight to idle. 125 goes
                                            // through handleMoveKey like the other codes.
                                            if (state == 123) {
                                                state = 999;
                                            } else {
                                                handleMoveKey(999, true);
                                            }
                                        }
                                    } else {
                                        // Codes 107 and 109 end a talk: talkToNpc acts on the
                                        // nearby NPC, then the script and dialog are closed.
                                        talkToNpc(GameData.nearbyNpc);
                                        endScript();
                                        closeDialog();
                                        handleMoveKey(999, true);
                                    }
                                }
                            }
                        }
                    } else {
                        // 进入强化界面
                        loadEnhanceAssets();
                        // Codes 35 and 37 enter an enhancement mode. The bag, icon, slot and arrow
                        // images are loaded fresh each time, because leaving (23) releases them.
                        loadArrowImages();
                        panelImage = canvas.loadImage("/img/ui/41");
                        // The two-entry menuImages array is created empty here.
                        menuImages = new Image[2];
                        if (state == 35 || state == 37) {}
                        // The lists are built from two id ranges: 0 to 1599 for mode 0 and 2200 to
                        // 2399 for mode 1.
                        if (enhanceMode == 0) {
                            collectItems(0, 1599, 1);
                            collectItems(0, 1599, 3);
                        } else if (enhanceMode == 1) {
                            collectItems(2200, 2399, 1);
                            collectItems(2200, 2399, 4);
                        }
                        // The screen opens only when both lists have entries. Both slots start
                        // empty (-1), the cursor starts on slot 0, and both list positions start
                        // at the top.
                        if (primaryItems.length > 0 && secondaryItems.length > 0) {
                            upgradeIcons = new Image[2];
                            menuLabels = new String[2];
                            if (enhanceMode == 0) {
                                menuLabels[0] = "\u6b32\u5f3a\u5316\u88c5\u5907";
                                menuLabels[1] = "\u5f3a\u5316\u6750\u6599";
                            } else {
                                menuLabels[0] = "\u6b32\u5f3a\u5316\u5b9d\u77f3";
                                menuLabels[1] = "\u5f3a\u5316\u6750\u6599";
                            }
                            // -1 in selectedSlots marks an empty slot; codes 47, 49 and
                            // drawMenuFrame all test for it.
                            selectedSlots = new short[]{-1, -1};
                            enhanceSuccess = false;
                            cursorRow = 0;
                            this.primaryIndex = 0;
                            primaryScroll = 0;
                            primaryCursor = 0;
                            secondaryIndex = 0;
                            secondaryScroll = 0;
                            secondaryCursor = 0;
                            // The first primary item is loaded for the preview. Both branches here
                            // do the same thing.
                            if (enhanceMode == 0 && cursorRow == 0) {
                                short slot = ((Integer) primarySlots.elementAt(this.primaryIndex)).shortValue();
                                loadItemInfo(primaryItems[this.primaryIndex], slot, 102, true, true);
                            } else {
                                short slot = ((Integer) primarySlots.elementAt(this.primaryIndex)).shortValue();
                                loadItemInfo(primaryItems[this.primaryIndex], slot, 102, true, true);
                            }
                            // Clearing pendingCost makes the cost line read 0 until both slots are
                            // filled again.
                            pendingCost = 0;
                            setMenuState(110);
                            handleMoveKey(999, true);
                        } else if (menuState == 118) {
                            // Re-entering while a result is on screen sets state to 51 directly,
                            // with no 999 reset.
                            state = 51;
                        } else {
                            // With an empty list, message 4 or 5 explains which mode has nothing
                            // to work on, and menuState 119 shows it.
                            if (enhanceMode == 0) {
                                messageId = 4;
                            } else if (enhanceMode == 1) {
                                messageId = 5;
                            }
                            // Alert text is read from line messageId of alert.txt and laid out
                            // before messageTimer restarts, so the box shows the new text for its
                            // full time.
                            canvas.layoutText(canvas.readLine("/data/chat/alert.txt", messageId, 50), 25, 2, 3);
                            messageTimer = 0;
                            setMenuState(119);
                            handleMoveKey(999, true);
                        }
                    }
                }
            }
        }
    }

    public void handleTap(int mode, int key) {
        // Keys 1, 3, 7 and 9 are stored in pendingKey and request 131; any other non-fire key does
        // nothing here.
        if (key != canvas.keyFire && key != canvas.key5) {
            if (key == canvas.key1 || key == canvas.key3 || key == canvas.key7 || key == canvas.key9) {
                this.pendingKey = key;
                handleMoveKey(131, false);
            }
        } else if (GameData.nearbyNpc > -1) {
            // 按 NPC 类型决定交互方式
            if (actors[GameData.nearbyNpc].npcType == 0 || actors[GameData.nearbyNpc].npcType == 15) {
                // Fire picks the interaction from the nearby NPC's npcType: 0 and 15 open
                // stateGoodsShop (7), and 1, 2, 4, 16 and 17 open stateWeaponShop (5).
                handleMoveKey(7, false);
            } else if (actors[GameData.nearbyNpc].npcType == 1 || actors[GameData.nearbyNpc].npcType == 2
                    || actors[GameData.nearbyNpc].npcType == 4 || actors[GameData.nearbyNpc].npcType == 16
                    || actors[GameData.nearbyNpc].npcType == 17) {
                handleMoveKey(5, false);
            } else if (actors[GameData.nearbyNpc].npcType == 5) {
                // npcType 5 opens the inn (33) and 6 the workshop (31).
                handleMoveKey(33, false);
            } else if (actors[GameData.nearbyNpc].npcType == 6) {
                handleMoveKey(31, false);
            } else if (actors[GameData.nearbyNpc].chatId != -1 && actors[GameData.nearbyNpc].chatId != -2) {
                // Other NPCs open their chat if they have one, then their quests, and otherwise
                // the trade message. npcType 14 gets nothing.
                handleMoveKey(105, false);
            } else if (actors[GameData.nearbyNpc].questLink != -1) {
                handleMoveKey(96, false);
            } else if (actors[GameData.nearbyNpc].npcType != 14) {
                handleMoveKey(101, false);
            }
        } else if (exitZone[0] != -1 && exitZone[1] != -1 && this.actors[0].pos[0] >= cameraOffset[0] + exitZone[0]
                && this.actors[0].pos[0] <= cameraOffset[0] + exitZone[0] + 36
                && this.actors[0].pos[1] >= cameraOffset[1] + exitZone[1]
                && this.actors[0].pos[1] <= cameraOffset[1] + exitZone[1] + 36) {
            // With no NPC nearby, fire inside the 36 × 36 pixel exit zone opens the fare list. The
            // zone is stored relative to the map and shifted by cameraOffset to compare with the
            // hero's screen position; -1 disables it.
            handleMoveKey(113, false);
        }
        // Every code that opens a screen or dialog from the map also stops the hero and resets him
        // to the standing frame.
        if (state == 7 || state == 5 || state == 33 || state == 31 || state == 105 || state == 96 || state == 101
                || state == 113 || state == 131) {
            stopWalking();
            this.actors[0].action = actionStand;
            this.actors[0].frame = 0;
        }
    }

    /** 查找主角附近 4 格内的 NPC */
    public void checkNearbyNpc() {
        // The search box reaches four tiles in each direction; with 24-pixel tiles that is 96
        // pixels.
        int rangeX = tileSize * 4;
        int rangeY = tileSize * 4;
        // nearbyNpc is cleared first so that -1 means no NPC is near.
        GameData.nearbyNpc = -1;
        // Actors 1 to npcCounts[0] are the NPCs, because index 0 is the hero. The first one inside
        // the box wins, even if a later one is closer.
        for (int k = 1; k < GameData.npcCounts[0] + 1; k++) {
            if (actors[k].pos[0] >= actors[0].pos[0] - rangeX && actors[k].pos[0] <= actors[0].pos[0] + rangeX
                    && actors[k].pos[1] >= actors[0].pos[1] - rangeY && actors[k].pos[1] <= actors[0].pos[1] + rangeY) {
                GameData.nearbyNpc = k;
                break;
            }
        }
        // npcIds is indexed from 0 for actor 1, hence the -1.
        if (GameData.nearbyNpc > -1) {
            short[] ids = GameData.npcIds;
            if (ids[GameData.nearbyNpc - 1] == 9014 && !questTriggered) {
                // NPC 9014 starts script 2009 only when flags[20] is 1; its 108 request then loads
                // the script's dialog.
                if (GameData.flags[20] == 1) {
                    actors[0].action = actionStand;
                    actors[0].frame = 0;
                    stopWalking();
                    startScript(2009, 32, 32);
                    setScreenState(stateScript);
                    handleMoveKey(108, false);
                }
                // questTriggered is set even when the flag was not 1, so this NPC is checked only
                // on its first approach.
                questTriggered = true;
            }
        }
    }

    /** 读取当前配方的材料需求与库存 */
    public void loadRecipe() {
        // The recipe row is the product id modulo itemsPerFile, so recipes are numbered like the
        // item name lines.
        tempCount = primaryItems[primaryIndex] % itemsPerFile;
        // materialCounts holds three totals. The recipe row read below is seven shorts: the number
        // of materials, then up to three id and amount pairs.
        materialCounts = new short[3];
        // The workshop reads jewel recipes and the inn reads cooking recipes, in the same
        // seven-value layout.
        if (screenState == stateWorkshop) {
            materialRequirements = canvas.readShorts("/data/item/jewel_material_no.txt", 7, tempCount);
        } else if (screenState == stateInn) {
            materialRequirements = canvas.readShorts("/data/item/cooking_material_no.txt", 7, tempCount);
        }
        // Every bag row whose id matches a material adds its count, so several stacks of one
        // material are summed.
        itemCode = 0;
        for (int k = 0; k < GameData.inventory[0].size(); k++) {
            itemCode = inventoryField(0, k);
            for (int m = 0; m < materialRequirements[0]; m++) {
                if (itemCode == materialRequirements[1 + m * 2]) {
                    tempCount = inventoryField(1, k);
                    // A count of -1 is skipped so that it cannot lower a total.
                    if (tempCount != -1) {
                        materialCounts[m] = (short) (materialCounts[m] + tempCount);
                    }
                }
            }
        }
        // Material names are read with the same file and line split as item names, one per
        // material in the recipe.
        materialNames = new String[materialRequirements[0]];
        for (int m = 0; m < materialRequirements[0]; m++) {
            itemFileIndex = (short) (materialRequirements[1 + m * 2] / itemsPerFile);
            itemCode = (short) (materialRequirements[1 + m * 2] % itemsPerFile);
            canvas.layoutText(canvas.readLine(new StringBuffer().append("/data/item/item_name_").append(itemFileIndex)
                    .append(".txt").toString(), itemCode, 12), 12, 1, 104);
            materialNames[m] = canvas.parsedText;
        }
    }

    /** 列表滚动时移动显示文字：0 下移，1 上移，2 重新读取 */
    public void shiftLabels(int mode) {
        // Mode 0 moves the four labels down one row for an upward scroll, leaving row 0 to be
        // refilled by the caller. Mode 1 moves them up, leaving row 3 to be refilled.
        if (mode == 0) {
            for (int k = 3; k > 0; k--) {
                menuLabels[k] = menuLabels[k - 1];
            }
        } else if (mode == 1) {
            for (int k = 0; k < 3; k++) {
                menuLabels[k] = menuLabels[k + 1];
            }
        } else if (mode == 2) {
            // Mode 2 rereads all four labels from listTop to listTop + 3; it is used after a wrap,
            // when no label can be reused.
            tempCount = 0;
            for (int row = this.listTop; row < this.listTop + 4; row++) {
                itemCode = primaryItems[row] % itemsPerFile;
                int fileIndex = primaryItems[row] / itemsPerFile;
                canvas.layoutText(canvas.readLine(new StringBuffer().append("/data/item/item_name_").append(fileIndex)
                        .append(".txt").toString(), itemCode, 12), 12, 1, 104);
                menuLabels[tempCount] = canvas.parsedText;
                tempCount++;
            }
        }
    }

    /**
     * Loads a building's top-menu text from line index of menu_list.txt. Index 0 is used by the
     * shops, 1 by the workshop and 2 by the inn.
     */
    public void loadMenuText(int index) {
        canvas.layoutText(canvas.readLine("/data/chat/menu_list.txt", index, 40), 8, 5, 2);
    }

    /** 每帧更新计时器与自动推进的状态 */
    public void update() {
        // The timers and the automatic advances below stop while the game is paused.
        if (!canvas.paused) {
            // messageTimer counts up to 20 after a message is shown with messageTimer 0. On the
            // next frame it becomes 99 and the open message is closed automatically, about 21
            // frames after it appeared.
            if (messageTimer < 20) {
                messageTimer++;
            } else {
                messageTimer = 99;
                // The automatic close only happens while no command is pending. Otherwise it is
                // tried again on each later frame, because 99 keeps failing the under-20 test.
                if (state == 999) {
                    // Each building closes its own message states with the same codes its keys
                    // use: for example 53 for workshop message 115 and 77 for inn message 128.
                    if (screenState == stateWorkshop) {
                        if (menuState == 115) {
                            handleMoveKey(53, false);
                        } else if (menuState == 120) {
                            handleMoveKey(73, false);
                        } else if (menuState == 119) {
                            handleMoveKey(51, false);
                        } else if (menuState == stateAlert) {
                            handleMoveKey(93, false);
                        } else if (menuState == subStateD) {
                            handleMoveKey(99, false);
                        }
                    } else if (screenState == stateInn) {
                        if (menuState == 128) {
                            handleMoveKey(77, false);
                        } else if (menuState == stateAlert) {
                            handleMoveKey(93, false);
                        } else if (menuState == subStateD) {
                            handleMoveKey(99, false);
                        } else if (menuState == 125) {
                            handleMoveKey(80, false);
                        }
                    } else if (screenState != stateWeaponShop && screenState != stateGoodsShop) {
                        // Outside the buildings, the "cannot pay" fare message, popups and
                        // subStateD close by themselves. The popup picks 129 or 1007 the same way
                        // as its fire key.
                        if (screenState == stateFareDenied) {
                            handleMoveKey(905, false);
                        } else if (screenState == statePopup) {
                            if (savedCommand != 999) {
                                handleMoveKey(129, false);
                            } else if (actors[GameData.nearbyNpc].questCount == 0) {
                                handleMoveKey(129, false);
                            } else {
                                handleMoveKey(1007, false);
                            }
                        } else if (screenState == subStateD) {
                            handleMoveKey(103, false);
                        }
                    } else if (menuState == stateAlert) {
                        handleMoveKey(93, false);
                    } else if (menuState == subStateD) {
                        handleMoveKey(99, false);
                    }
                }
            }
            // On the map labelTimer counts to 20 and then stays at 99. drawNpcName only shows the
            // name once it is 99.
            if (screenState == stateMain) {
                if (labelTimer < 20) {
                    labelTimer++;
                } else {
                    labelTimer = 99;
                }
            }
            // cursorBlink cycles 0 to 5 in every building screen.
            if (screenState == stateWeaponShop || screenState == stateWorkshop || screenState == stateInn
                    || screenState == stateGoodsShop) {
                if (cursorBlink < 5) {
                    cursorBlink++;
                } else {
                    cursorBlink = 0;
                }
            }
            // While the workshop shows its running state (117 or 122), blinkTimer steps with the
            // wrap helper. When it reaches 29, the action for the mode runs: 57 equipment, 59
            // gems, 63 sockets, 69 crafting.
            if (screenState == stateWorkshop) {
                if (menuState == 117 || menuState == 122) {
                    blinkTimer = canvas.incrementWrap(blinkTimer, 29);
                    if (blinkTimer == 29) {
                        if (enhanceMode == 0) {
                            handleMoveKey(57, false);
                        } else if (enhanceMode == 1) {
                            handleMoveKey(59, false);
                        } else if (enhanceMode == 2) {
                            handleMoveKey(63, false);
                        } else if (enhanceMode == 3) {
                            handleMoveKey(69, false);
                        }
                    }
                }
            } else if (screenState == stateInn) {
                // The inn fade adds one step per frame up to 10 and then requests 88, which
                // charges and heals.
                if (menuState == 163) {
                    if (fadeStep < 10) {
                        fadeStep++;
                    } else {
                        handleMoveKey(88, false);
                    }
                }
            } else if (screenState == stateEvent) {
                // Event scenes advance one frame at a time up to animFrames. Script 254 then
                // continues the closing sequence, 275 also sets hudFlag, and 251 to 253 reload the
                // NPCs through 117.
                if (animFrame < animFrames) {
                    animFrame++;
                } else if (scriptId == 254) {
                    handleMoveKey(119, false);
                } else if (scriptId == 275) {
                    hudFlag = 99;
                    handleMoveKey(119, false);
                } else if (scriptId >= 251 && scriptId <= 253) {
                    handleMoveKey(117, false);
                }
            } else if (screenState == stateCredits) {
                // The credits end with 127 once all animFrames have played, just as if fire had
                // been pressed.
                if (animFrame < animFrames) {
                    animFrame++;
                } else {
                    handleMoveKey(127, false);
                }
            } else if (screenState == stateScript && scriptId == 2002) {
                // 开场镜头沿四个方向绕行一周
                int shiftX = 0;
                // shiftX and shiftY collect this frame's camera movement, so the actors can be
                // moved by the same amount afterwards.
                int shiftY = 0;
                int moved = 0;
                // The tour moves the camera one tile per frame in the direction held in
                // scrollLimits[0]: 0 +x, 1 -y, 2 -x, 3 +y. When a direction is blocked, it turns
                // to the next one, with 3 wrapping to 0.
                if (scrollLimits[0] == 0) {
                    // Direction 0 moves while cameraOffset[0] stays below -tileSize. tileOffset[0]
                    // decreases when the offset meets the remainder tested here, keeping the tile
                    // window in step with the camera.
                    if (cameraOffset[0] + tileSize < 0) {
                        moved = 1;
                        if (cameraOffset[0] % 24 == -1 && tileOffset[0] > 0) {
                            tileOffset[0]--;
                        }
                        cameraOffset[0] = (short) (cameraOffset[0] + tileSize);
                        shiftX = tileSize;
                    } else if (scrollLimits[0] == 3) {
                        scrollLimits[0] = 0;
                    } else {
                        scrollLimits[0]++;
                    }
                }
                // Direction 1 stops at scrollBounds[3]. Turning here or at direction 3 is where
                // the tour checks for a return to its starting direction and requests 110 to end.
                if (scrollLimits[0] == 1) {
                    if (cameraOffset[1] - tileSize >= scrollBounds[3]) {
                        moved = 1;
                        if (cameraOffset[1] % 24 == -17 && tileOffset[1] + viewTiles[0] < mapTiles[0]) {
                            tileOffset[1]++;
                        }
                        cameraOffset[1] = (short) (cameraOffset[1] - tileSize);
                        shiftY = -tileSize;
                    } else {
                        if (scrollLimits[0] == 3) {
                            scrollLimits[0] = 0;
                        } else {
                            scrollLimits[0]++;
                        }
                        // Starting in direction 2, for example, the tour runs 2, 3, 0 and 1, and
                        // ends when turning from 1 brings it back to 2.
                        if (scrollLimits[0] == scrollLimits[1]) {
                            moved = 0;
                            handleMoveKey(110, false);
                        }
                    }
                }
                // Once 110 has been requested this frame, direction 2 does not move, so the camera
                // stops where the tour ended.
                if (scrollLimits[0] == 2 && state != 110) {
                    if (cameraOffset[0] - tileSize >= scrollBounds[1]) {
                        moved = 1;
                        if (cameraOffset[0] % 24 == -17 && tileOffset[0] + viewTiles[1] < mapTiles[1]) {
                            tileOffset[0]++;
                        }
                        cameraOffset[0] = (short) (cameraOffset[0] - tileSize);
                        shiftX = -tileSize;
                    } else if (scrollLimits[0] == 3) {
                        scrollLimits[0] = 0;
                    } else {
                        scrollLimits[0]++;
                    }
                }
                // Direction 3 mirrors direction 1: it moves while cameraOffset[1] stays below
                // -tileSize and turns when blocked.
                if (scrollLimits[0] == 3) {
                    if (cameraOffset[1] + tileSize < 0) {
                        moved = 1;
                        if (cameraOffset[1] % 24 == -1 && tileOffset[1] > 0) {
                            tileOffset[1]--;
                        }
                        cameraOffset[1] = (short) (cameraOffset[1] + tileSize);
                        shiftY = tileSize;
                    } else {
                        // As in direction 1, the turn here is followed by the test for the
                        // starting direction.
                        if (scrollLimits[0] == 3) {
                            scrollLimits[0] = 0;
                        } else {
                            scrollLimits[0]++;
                        }
                        if (scrollLimits[0] == scrollLimits[1]) {
                            moved = 0;
                            handleMoveKey(110, false);
                        }
                    }
                }
                // The hero and every NPC are moved by the camera shift, so they stay fixed on the
                // map while the view pans.
                if (moved != 0) {
                    for (int k = 0; k < GameData.npcCounts[0] + 1; k++) {
                        this.actors[k].pos[0] = (short) (this.actors[k].pos[0] + shiftX);
                        this.actors[k].pos[1] = (short) (this.actors[k].pos[1] + shiftY);
                    }
                }
            }
        }
    }

    /** 左右键在列表中移动：cursor 为可见行，scroll 为滚动量 */
    public void scrollList(short[] items, short cursor, short scroll) {
        // cursor and scroll are copies. The results are written back below to the primary or
        // secondary fields, depending on which slot row is active.
        if (pendingKey != canvas.keyLeft && pendingKey != canvas.key4) {
            // A list of up to three items only moves the cursor. Longer lists move the cursor to
            // column 3, then scroll while scroll is below length - 7, then move the cursor on to
            // the last item.
            if (pendingKey == canvas.keyRight || pendingKey == canvas.key6) {
                // With 10 items, pressing right from the start gives cursor 1, 2, 3, then scroll
                // 1, 2, 3, then cursor 4, 5, 6. Index 6 + 3 = 9 is the last item.
                if (items.length <= 3) {
                    if (cursor < items.length - 1) {
                        cursor++;
                    }
                } else if (cursor < 3) {
                    cursor++;
                } else if (cursor == 3) {
                    // The scroll stops at length - 7. After that the cursor may pass column 3, but
                    // only while the next index is still inside the list.
                    if (scroll < items.length - 7) {
                        scroll++;
                    } else if (cursor + 1 < items.length - scroll) {
                        // For lists of 4 to 7 items there is nothing to scroll, so this branch
                        // moves the cursor past column 3.
                        cursor++;
                    }
                } else if (cursor > 3 && cursor + scroll < items.length - 1) {
                    // Past column 3, the cursor stops at the last index, where cursor + scroll
                    // equals length - 1.
                    cursor++;
                }
            }
        } else if (items.length <= 3) {
            // Left mirrors right: the cursor drops to column 3, then the scroll goes back to 0,
            // then the cursor moves on to 0.
            if (cursor > 0) {
                cursor--;
            }
        } else if (cursor > 0 && cursor < 3) {
            cursor--;
        } else if (cursor == 3) {
            // At column 3 the scroll is undone first, so a list returns to its start view before
            // the cursor leaves column 3.
            if (scroll > 0) {
                scroll--;
            } else {
                cursor--;
            }
        } else if (cursor > 3) {
            cursor--;
        }
        // The active slot row decides which list receives the result: row 1 in modes 0 to 2 is the
        // secondary list, and everything else is the primary list.
        if (enhanceMode != 0 && enhanceMode != 1 && enhanceMode != 2 || cursorRow != 1) {
            this.primaryCursor = cursor;
            this.primaryScroll = scroll;
            // The list index is scroll plus cursor, the same sum codes 45 and 47 read back.
            primaryIndex = (short) (this.primaryScroll + this.primaryCursor);
        } else {
            secondaryCursor = cursor;
            secondaryScroll = scroll;
            secondaryIndex = (short) (secondaryScroll + secondaryCursor);
        }
    }

    /** 按材料与等级计算成功率并掷骰 */
    public void rollSuccess(int mode) {
        // One roll is drawn per attempt and compared with chance; success means the roll is
        // strictly below chance.
        roll = canvas.randomInt(100);
        // chance stays 0 when no rule applies, for example tier 0 in mode 0, so no non-negative
        // roll can succeed.
        int chance = 0;
        if (mode == 0) {
            // In mode 0, material ids 3432, 3433 and 3434 fix the chance at 60, 80 and 100. Other
            // materials use the item's grade tier.
            if (secondaryItems[selectedSlots[1]] == 3432) {
                chance = 60;
            } else if (secondaryItems[selectedSlots[1]] == 3433) {
                chance = 80;
            } else if (secondaryItems[selectedSlots[1]] == 3434) {
                chance = 100;
            } else if (successRateTier == 1) {
                // The tier table falls from 100 at grade 1 through 80, 60, 40, 20, 10 and 5 to 2
                // at grade 8.
                chance = 100;
            } else if (successRateTier == 2) {
                chance = 80;
            } else if (successRateTier == 3) {
                chance = 60;
            } else if (successRateTier == 4) {
                chance = 40;
            } else if (successRateTier == 5) {
                chance = 20;
            } else if (successRateTier == 6) {
                chance = 10;
            } else if (successRateTier == 7) {
                chance = 5;
            } else if (successRateTier == 8) {
                chance = 2;
            } else if (successRateTier == 9) {
                // Grade 9 gets -1, below any non-negative roll, so an item at the top grade never
                // succeeds.
                chance = -1;
            }
            // For example, material 3433 with a roll of 79 succeeds, and with a roll of 80 it
            // fails.
            if (roll < chance) {
                enhanceSuccess = true;
            } else {
                enhanceSuccess = false;
            }
        } else if (mode == 1) {
            // Mode 1 weights the higher gem level by 9 and the lower by 1. bestLevel keeps the
            // higher level.
            if (enhanceLevels[0] >= enhanceLevels[1]) {
                bestLevel = enhanceLevels[0];
                // Levels 3 and 2 give 100 - (2 + 27) = 71, and two level 9 gems give 100 - (9 +
                // 81) = 10.
                chance = 100 - (enhanceLevels[1] + enhanceLevels[0] * 9);
            } else if (enhanceLevels[0] < enhanceLevels[1]) {
                bestLevel = enhanceLevels[1];
                chance = 100 - (enhanceLevels[0] + enhanceLevels[1] * 9);
            }
            // Slot-1 ids 3435, 3436 and 3437 replace the computed chance with 60, 80 and 100.
            if (secondaryItems[selectedSlots[1]] == 3435) {
                chance = 60;
            } else if (secondaryItems[selectedSlots[1]] == 3436) {
                chance = 80;
            } else if (secondaryItems[selectedSlots[1]] == 3437) {
                chance = 100;
            }
            if (roll < chance) {
                enhanceSuccess = true;
            } else {
                enhanceSuccess = false;
            }
        }
    }

    /**
     * Loads the bag images, the item icons, four slot frame images (ui 81 to 84) and the slot
     * cursor. Code 23 releases them again through releaseEnhanceAssets.
     */
    public void loadEnhanceAssets() {
        loadBagImages();
        loadItemIcons();
        slotImages = new Image[4];
        for (int k = 0; k < 4; k++) {
            slotImages[k] = canvas.loadImage(new StringBuffer().append("/img/ui/").append(81 + k).toString());
        }
        cursorImage = canvas.loadImage("/img/no/15");
    }

    /**
     * Also drops the arrow images, so every entry into a mode must reload them, as code 35 and 37
     * do with loadArrowImages.
     */
    public void releaseEnhanceAssets() {
        releaseBagImages();
        releaseArrowImages();
        slotImages = null;
        cursorImage = null;
    }

    /**
     * Image 0 is the left list arrow and image 1 the right; drawArrows anchors them at the left
     * and right of the item row.
     */
    public void loadArrowImages() {
        arrowImages = new Image[2];
        arrowImages[0] = canvas.loadImage("/img/ui/47");
        arrowImages[1] = canvas.loadImage("/img/ui/48");
    }

    /**
     * Dropping the array is all that is needed here; the images are reloaded on the next entry
     * into a mode.
     */
    public void releaseArrowImages() {
        arrowImages = null;
    }

    /** 根据剧情进度设置任务提示标记 */
    public void updateQuestMarker() {
        // Both markers start cleared, so any script not listed below shows neither.
        arrowIndex = -1;
        pointerIndex = -1;
        // Scripts 30, 35 and 41 use pointer 0; 32 uses pointer 2; 21, 26, 27, 29 and 34 use
        // pointer 3; 24 uses arrow 0; 28 and 31 use arrow 1; 22 and 36 use arrow 2.
        if (scriptId != 30 && scriptId != 35 && scriptId != 41) {
            if (scriptId == 32) {
                pointerIndex = 2;
            } else if (scriptId != 21 && scriptId != 26 && scriptId != 27 && scriptId != 29 && scriptId != 34) {
                if (scriptId == 24) {
                    arrowIndex = 0;
                } else if (scriptId != 28 && scriptId != 31) {
                    if (scriptId == 22 || scriptId == 36) {
                        arrowIndex = 2;
                    }
                } else {
                    arrowIndex = 1;
                }
            } else {
                pointerIndex = 3;
            }
        } else {
            pointerIndex = 0;
        }
    }

    /** 背包格 slot 被移除时，卸下镶在其中的宝石并修正后续索引 */
    public void removeSocketedJewel(int slot, int itemId) {
        // Equipment slots 8 to 15 hold bag row numbers. Any slot pointing at the row being removed
        // is unequipped, after its item is loaded under mode 101 and stats recalculated.
        for (int k = 8; k < 16; k++) {
            if (GameData.equipment[k] == slot) {
                loadItemInfo((short) itemId, (short) slot, 101, true, true);
                recalcStats();
                // Both halves of the pair are cleared: slot k - 8 holds the item id and slot k
                // holds its row.
                GameData.equipment[k - 8] = -1;
                GameData.equipment[k] = -1;
            }
        }
        // Rows after the removed one move up by one, so every link to a later row is lowered. A
        // link to row 7 becomes 6 when row 4 is removed.
        for (int k = 8; k < 16; k++) {
            if (GameData.equipment[k] > slot) {
                GameData.equipment[k]--;
            }
        }
    }

    /**
     * Draws the hero and NPCs in drawOrder, so actors are painted in the order given by that table
     * and later ones overlap earlier ones.
     */
    public void drawActors() {
        for (int k = 0; k < GameData.npcCounts[0] + 1; k++) {
            // drawIndex 0 is the hero; any other index is an NPC, whose data row is drawIndex - 1.
            drawIndex = drawOrder[k];
            this.drawX = actors[drawIndex].pos[0];
            this.drawY = actors[drawIndex].pos[1];
            if (drawIndex == 0) {
                // The hero is drawn while walking, or while standing unless the epilogue is
                // playing script 275, when drawEvent draws him. Other actions leave him to other
                // drawing code.
                if ((!canvas.epilogue || canvas.epilogue && scriptId != 275) && actors[0].action == actionStand
                        || actors[0].action == actionWalk) {
                    drawShadow(actors[0].pos[0], actors[0].pos[1] + 3);
                    // Shadow layers 0 and 1 are drawn before and after the hero only while
                    // layerDepth is 4 or less.
                    if (layerDepth <= 4) {
                        drawShadowLayer(0);
                    }
                    // A standing hero with walkFrame / 3 equal to 0 uses the standing frame; every
                    // other case uses the walking sprite.
                    if (actors[drawIndex].action == actionStand && walkFrame / 3 == 0) {
                        drawPlayerStanding();
                    } else {
                        drawPlayer();
                    }
                    if (layerDepth <= 4) {
                        drawShadowLayer(1);
                    }
                }
            } else {
                drawShadow(this.drawX, this.drawY + 3);
                // npcType 14 is drawn at its position. Type 13 and every type from 15 up use image
                // 13, shifted 5 pixels left and 9 down.
                if (actors[drawIndex].npcType == 14) {
                    this.graphics.drawImage(npcImages[actors[drawIndex].npcType], this.drawX, this.drawY,
                            Graphics.HCENTER | Graphics.BOTTOM);
                } else if (actors[drawIndex].npcType == 13) {
                    this.graphics.drawImage(npcImages[actors[drawIndex].npcType], this.drawX - 5, this.drawY + 9,
                            Graphics.HCENTER | Graphics.BOTTOM);
                } else if (actors[drawIndex].npcType >= 15) {
                    this.graphics.drawImage(npcImages[13], this.drawX - 5, this.drawY + 9,
                            Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    this.graphics.drawImage(npcImages[actors[drawIndex].npcType], this.drawX, this.drawY,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
                // The quest marker sits above the NPC at the height given by column 9 of its
                // npcData row.
                drawNpcMarker(drawIndex, this.drawX, this.drawY - GameData.npcData[drawIndex - 1][9]);
            }
        }
    }

    /**
     * The shop top menu has one highlighted entry, menuText[0]; the other states show the quest
     * detail, a message box, chat, dialog or the quest list.
     */
    public void drawShopScreen(int style) {
        // The highlight bar and the text share the same y, baseY + 78, so the entry sits inside
        // the bar.
        if (menuState == stateMenu) {
            canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], baseX + 36,
                    baseY + 78 + 0 * canvas.lineHeight, 104);
            this.graphics.setColor(0);
            this.graphics.setColor(16510917);
            this.graphics.drawString(canvas.menuText[0], MainCanvas.screenWidth / 2,
                    baseY + 78 + 0 * canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        } else if (menuState != stateTrade && menuState != stateQuestDetail) {
            // The message states draw a box. menuState 114 and talks other than 107 and 109 draw
            // chat; scripts and the quest list draw their own views.
            if (menuState != stateAlert && menuState != subStateD && menuState != subStateC) {
                if (menuState != 114 && (menuState != stateTalk || state == 107 || state == 109)) {
                    if (menuState == stateScript) {
                        drawDialog();
                    } else if (menuState == stateQuestList) {
                        drawQuestList(9);
                    }
                } else {
                    drawChat();
                }
            } else {
                drawMessageBox();
            }
        } else {
            drawQuestDetail();
        }
        // The soft key image is drawn in the states where the right soft key acts, and is left off
        // over messages, chat and scripts.
        if (menuState != stateAlert && menuState != subStateD && menuState != subStateC && menuState != stateScript
                && menuState != 114 && (menuState != stateTalk || state == 107 || state == 109)) {
            this.graphics.drawImage(canvas.softKeyImage, MainCanvas.screenWidth - 27, MainCanvas.screenHeight - 14, 0);
        }
    }

    /**
     * Workshop panel dispatch: the top menu bar, message 119, the running or result view for 117
     * and 118, message 120, and the shared quest, message and chat views. Recipe states 113, 121,
     * 122 and 123 draw nothing here.
     */
    public void drawJewelShopScreen(int style) {
        // The nested tests walk from the workshop's own menu states down to the shared dialog
        // states, so each state falls into exactly one drawing call.
        if (menuState != stateMenu && menuState != 119) {
            if (menuState != 117 && menuState != 118) {
                if (menuState != 113 && menuState != 120 && menuState != 121) {
                    if (menuState != 122 && menuState != 123) {
                        if (menuState != stateTrade && menuState != stateQuestDetail) {
                            if (menuState != stateAlert && menuState != subStateD && menuState != subStateC) {
                                if (menuState != 114 && (menuState != stateTalk || state == 107 || state == 109)) {
                                    if (menuState == stateQuestList) {
                                        drawQuestList(9);
                                    }
                                } else {
                                    drawChat();
                                }
                            } else {
                                drawMessageBox();
                            }
                        } else {
                            drawQuestDetail();
                        }
                    }
                } else if (menuState == 120) {
                    drawMessageBox();
                }
            } else {
                // For 117 and 118, drawMenuFrame mode 1 draws the blinking in-progress text or the
                // result and new label.
                drawMenuFrame(1, style);
            }
        } else if (menuState == stateMenu) {
            // The workshop's single menu entry sits at baseY + 61, and its text is raised by
            // fontOffset instead of lowered as in the shops.
            canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], baseX + 41,
                    baseY + 61 + 0 * canvas.lineHeight, 94);
            this.graphics.setColor(0);
            this.graphics.setColor(16510917);
            this.graphics.drawString(canvas.menuText[0], MainCanvas.screenWidth / 2,
                    baseY + 61 + 0 * canvas.lineHeight - canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        } else if (menuState == 119) {
            // menuState 119 is the "nothing to enhance" message prepared on entry.
            drawMessageBox();
        }
    }

    /** 工坊面板：mode 0 为两个强化槽、当前列表与费用，mode 1 为强化动画与结果；其他界面只画外框 */
    public void drawMenuFrame(int mode, int style) {
        // The frame is always drawn. The slot contents need the workshop screen and the labels
        // that entering a mode creates.
        canvas.drawFrame(baseX + 4, baseY + 24, 168, 160, style);
        if (screenState != stateWorkshop || menuLabels == null) {
            return;
        }
        // Rows are measured from y = baseY + 36 in lineHeight steps: slot 0 at 0, slot 1 at 3, the
        // preview at cursorRow × 3 + 1, the yes/no at 5, the cost at 6 and the key hints at 7.
        int y = baseY + 36;
        if (mode == 1) {
            // The enhancement blinks while it runs, and the result shows the item's new label.
            this.graphics.setColor(16445378);
            // With blinkTimer counting up, the text shows while blinkTimer % 10 is below 5, so it
            // is 5 frames on and 5 frames off.
            if (menuState == 117 && blinkTimer % 10 < 5) {
                this.graphics.drawString("强化中", MainCanvas.screenWidth / 2, y + canvas.lineHeight * 2,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuState == 118) {
                // The result screen shows the message chosen by codes 57, 59 or 63, and label 0
                // rebuilt with the new grade.
                this.graphics.drawString(resultMessage, MainCanvas.screenWidth / 2, y + canvas.lineHeight,
                        Graphics.HCENTER | Graphics.TOP);
                this.graphics.drawString(menuLabels[0], MainCanvas.screenWidth / 2, y + canvas.lineHeight * 3,
                        Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        // The panel image hangs above the frame, anchored at its bottom edge on the frame's top
        // line.
        this.graphics.drawImage(panelImage, MainCanvas.screenWidth / 2, baseY + 24, Graphics.HCENTER | Graphics.BOTTOM);
        for (int k = 0; k < 2; k++) {
            // Only the active slot row gets the highlight bar and cursor, and its label is drawn
            // in the brighter colour.
            if (k == cursorRow) {
                canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], baseX + 12,
                        y + k * canvas.lineHeight * 3, 152);
                this.graphics.drawImage(cursorImage, baseX + 14, y + k * canvas.lineHeight * 3 + 4,
                        Graphics.LEFT | Graphics.TOP);
            }
            // A filled slot shows its frame image.
            if (selectedSlots[k] != -1) {
                // Slot images are indexed by slot number, so slot 0 and slot 1 each show their own
                // frame image when filled.
                this.graphics.drawImage(slotImages[k], baseX + 150, y + k * canvas.lineHeight * 3 - 2,
                        Graphics.LEFT | Graphics.TOP);
            }
            this.graphics.setColor(k == cursorRow ? 16510917 : 7102787);
            this.graphics.drawString(menuLabels[k], baseX + 24, y + k * canvas.lineHeight * 3 + canvas.fontOffset,
                    Graphics.LEFT | Graphics.TOP);
        }
        // The item under the current row's list cursor, in its bag cell with its icon, between the
        // list arrows.
        int itemY = y + canvas.lineHeight * (cursorRow * 3 + 1);
        // The preview sits one line below the active slot's label. With cursorRow 1 it is drawn at
        // y + 4 × lineHeight, inside that slot's three-line block.
        this.graphics.drawImage(bagImage, baseX + 30, itemY + 2, Graphics.LEFT | Graphics.TOP);
        this.graphics.drawImage(itemIcons[itemKind(currentItemId)], baseX + 32, itemY + 4, Graphics.LEFT | Graphics.TOP);
        // An offset of 70 puts the arrows 70 pixels either side of the screen centre, around the
        // centred item name.
        drawArrows(itemY + 2, 70);
        this.graphics.setColor(16445378);
        this.graphics.drawString(canvas.selectedItemName, MainCanvas.screenWidth / 2, itemY + canvas.fontOffset,
                Graphics.HCENTER | Graphics.TOP);
        // The cost line shows pendingCost next to the current gold, the two values that code 49
        // compares.
        this.graphics.drawString("费用 " + pendingCost + "  金钱 " + GameData.gold,
                MainCanvas.screenWidth / 2, y + canvas.lineHeight * 6, Graphics.HCENTER | Graphics.TOP);
        this.graphics.drawString("5.放入 1.强化 3.离开", MainCanvas.screenWidth / 2,
                y + canvas.lineHeight * 7, Graphics.HCENTER | Graphics.TOP);
        // Message 115 and the yes/no of 116 are drawn over the slot panel. The yes/no highlights
        // selectedSlotsRow, the row handleKey toggles.
        if (menuState == 115) {
            drawMessageBox();
        } else if (menuState == 116) {
            drawChoice("1.\u662f", "3.\u5426", MainCanvas.screenWidth / 2 - 40, MainCanvas.screenWidth / 2 + 40,
                    y + canvas.lineHeight * 5, selectedSlotsRow);
        }
    }

    /**
     * Inn panel dispatch: the two-entry menu, the bind and rest prompts and results (124 to 129),
     * the shared quest, message and chat views, and the fade (163).
     */
    public void drawInnScreen(int style) {
        // States outside the inn's own list fall through to the shared dialog views; the fade is
        // the last case tested.
        if (menuState != stateMenu && menuState != 124 && menuState != 125 && menuState != 126 && menuState != 128
                && menuState != 129) {
            if (menuState != stateTrade && menuState != stateQuestDetail) {
                if (menuState != stateAlert && menuState != subStateD && menuState != subStateC) {
                    if (menuState != 114 && (menuState != stateTalk || state == 107 || state == 109)) {
                        if (menuState == stateQuestList) {
                            drawQuestList(9);
                        } else if (menuState == 163) {
                            drawFade();
                        }
                    } else {
                        drawChat();
                    }
                } else {
                    drawMessageBox();
                }
            } else {
                drawQuestDetail();
            }
        } else if (menuState == stateMenu) {
            // The highlight bar moves with choiceIndex, one lineHeight per entry, starting at
            // baseY + 68.
            canvas.drawHighlight(9207904, highlightColors[0], highlightColors[1], baseX + 36,
                    baseY + 68 + choiceIndex * canvas.lineHeight, 114);
            this.graphics.setColor(0);
            // Both entries are drawn, and the one matching choiceIndex uses the brighter colour.
            for (int k = 0; k < 2; k++) {
                if (k == choiceIndex) {
                    this.graphics.setColor(16510917);
                } else {
                    this.graphics.setColor(7102787);
                }
                this.graphics.drawString(canvas.menuText[k], MainCanvas.screenWidth / 2,
                        baseY + 68 + k * canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (menuState == 124) {
            drawBindPrompt();
        } else if (menuState == 125) {
            drawBindDone();
        } else if (menuState == 126) {
            drawRestPrompt();
        } else if (menuState == 128) {
            drawMessageBox();
        } else if (menuState == 129) {
            drawRestDone();
        }
    }

    /**
     * Draws the two-line bind question with the yes/no pair 60 pixels either side of centre; the
     * highlight follows selectedSlotsRow.
     */
    public void drawBindPrompt() {
        this.graphics.setColor(16445378);
        this.graphics.drawString("\u5728\u8fd9\u4e2a\u6751\u5b50", MainCanvas.screenWidth / 2,
                baseY + 79 + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        this.graphics.drawString("\u7ed1\u5b9a\u5417\uff1f", MainCanvas.screenWidth / 2,
                baseY + 79 + canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        drawChoice("1.\u662f", "3.\u5426", MainCanvas.screenWidth / 2 - 60, MainCanvas.screenWidth / 2 + 60,
                baseY + 79 + canvas.lineHeight * 2 + canvas.fontOffset, selectedSlotsRow);
    }

    /**
     * Draws the two-line bind confirmation shown under menuState 125 until fire or the message
     * timer closes it.
     */
    public void drawBindDone() {
        this.graphics.setColor(16445378);
        this.graphics.drawString("\u7ed1\u5b9a", MainCanvas.screenWidth / 2, baseY + 88 + canvas.fontOffset,
                Graphics.HCENTER | Graphics.TOP);
        this.graphics.drawString("\u662f", MainCanvas.screenWidth / 2,
                baseY + 88 + canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shows the rest price with the same level × 5 formula that code 87 charges, so the prompt and
     * the charge always agree.
     */
    public void drawRestPrompt() {
        this.graphics.setColor(16445378);
        String text = new StringBuffer().append(GameData.level * 5).append(" \u652f\u4ed8\u91d1\u94b1").toString();
        this.graphics.drawString(text, MainCanvas.screenWidth / 2, baseY + 79 + canvas.fontOffset,
                Graphics.HCENTER | Graphics.TOP);
        this.graphics.drawString("\u8981\u4f11\u606f\u5417\uff1f", MainCanvas.screenWidth / 2,
                baseY + 79 + canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        drawChoice("1.\u662f", "3.\u5426", MainCanvas.screenWidth / 2 - 60, MainCanvas.screenWidth / 2 + 60,
                baseY + 79 + canvas.lineHeight * 2, selectedSlotsRow);
    }

    /**
     * Darkens the screen while the inn rest runs.
     */
    public void drawFade() {
        // The value passed falls by 20 per step: 255 at step 0, 155 at step 5 and 55 at step 10,
        // the last step before update requests 88.
        int alpha = 255 - fadeStep * 20;
        fillTranslucent(0, alpha, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Draws the two-line rest result shown under menuState 129.
     */
    public void drawRestDone() {
        this.graphics.setColor(16445378);
        this.graphics.drawString("\u4f53\u529b\u5168\u90e8", MainCanvas.screenWidth / 2, baseY + 88 + canvas.fontOffset,
                Graphics.HCENTER | Graphics.TOP);
        this.graphics.drawString("\u6062\u590d\u4e86\u3002", MainCanvas.screenWidth / 2,
                baseY + 88 + canvas.lineHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The left arrow is anchored by its left edge and the right arrow by its right edge, so both
     * sit offset pixels from the centre.
     */
    public void drawArrows(int y, int offset) {
        this.graphics.drawImage(arrowImages[0], MainCanvas.screenWidth / 2 - offset, y, Graphics.LEFT | Graphics.TOP);
        this.graphics.drawImage(arrowImages[1], MainCanvas.screenWidth / 2 + offset, y, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws the quest frame with the two tab images loaded into questImages slots 8 and 9 by code
     * 96.
     */
    public void drawQuestDetail() {
        drawQuestFrame(1);
        drawTabs(1, questImages[8], questImages[9]);
    }

    /**
     * Draws the nearby NPC's name in a band near the top of the map.
     */
    public void drawNpcName() {
        // The name appears only on the plain map, unpaused, once labelTimer has reached 99. That
        // is about 20 frames after arriving, or at once after a chat has set it.
        if (GameData.nearbyNpc > -1 && screenState == stateMain && !this.canvas.paused && labelTimer == 99) {
            if (hudFlag != 99) {
                hudFlag = 99;
            }
            // The band is one line plus 2 pixels tall at y 38, and the name is drawn at y 39 plus
            // fontOffset.
            fillTranslucent(0, 155, 0, 38, MainCanvas.screenWidth, this.canvas.lineHeight + 2);
            this.graphics.setColor(16777215);
            System.out.println(new StringBuffer().append("n.playRangeIn==").append(GameData.nearbyNpc).toString());
            this.graphics.drawString(actors[GameData.nearbyNpc].name, MainCanvas.screenWidth / 2,
                    39 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** 绘制剧情过场（251 以后的脚本） */
    public void drawEvent() {
        // drawX and drawY are reset each call, so scripts that do not set them draw with no shift.
        drawX = 0;
        drawY = 0;
        if (scriptId >= 251 && scriptId <= 253) {
            if (scriptId == 251) {
                // Script 251 moves up 12 pixels per frame and 252 and 253 move left, both from the
                // far-off starts set up in code 103.
                drawY = animFrame * 12;
            } else if (scriptId == 252 || scriptId == 253) {
                drawX = animFrame * 12;
            }
            drawEffectFrame(animFrame, effectCoords[0] - drawX, effectCoords[1] - drawY);
        } else if (scriptId >= 254 && scriptId <= 274) {
            // Scripts 254 to 274 draw the two figures stepping right 12 pixels per frame from the
            // coordinates set up in code 103.
            for (int k = 0; k < 2; k++) {
                drawEffectFrame(animFrame, effectCoords[k * 2] + animFrame * 12, effectCoords[k * 2 + 1]);
            }
            // Scripts 256 to 273 keep the dialog box on screen, and 274 covers the scene with a
            // black screen and its 11 scroll lines.
            if (scriptId >= 256 && scriptId < 274) {
                drawDialog();
            } else if (scriptId == 274) {
                canvas.fillRect(0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                this.graphics.setColor(16777215);
                for (int k = 0; k < 11; k++) {
                    this.graphics.drawString(this.canvas.scrollText[k], baseX + 19,
                            baseY + 13 + k * this.canvas.lineHeight + this.canvas.fontOffset,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (scriptId >= 275) {
            // From script 275 on, six figures stand at map positions taken from effectCoords pairs
            // and shifted by cameraOffset, each with a shadow.
            for (int k = 0; k < 6; k++) {
                drawShadow(cameraOffset[0] + effectCoords[k * 2], cameraOffset[1] + effectCoords[k * 2 + 1] + 3);
                this.graphics.drawImage(effectImages[k], cameraOffset[0] + effectCoords[k * 2],
                        cameraOffset[1] + effectCoords[k * 2 + 1], Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (scriptId == 275) {
                // During script 275 the hero walks up one tile per frame, and his shadow moves
                // with him.
                drawShadow(actors[0].pos[0], actors[0].pos[1] - animFrame * tileSize + 3);
                // The walk cycle repeats every four frames: frames 0 and 2 use the base sprite, 1
                // uses base + 1 and 3 uses base + 2. Each facing has three sprites, so facing 2 on
                // frame 3 uses spriteBase + 8.
                if (animFrame % 4 != 0 && animFrame % 4 != 2) {
                    if (animFrame % 4 == 1) {
                        short x = actors[0].pos[0];
                        int y = actors[0].pos[1] - animFrame * tileSize;
                        drawSprite(x, y, GameData.spriteBase + 1 + actors[0].direction * 3, false);
                    } else if (animFrame % 4 == 3) {
                        short x = actors[0].pos[0];
                        int y = actors[0].pos[1] - animFrame * tileSize;
                        drawSprite(x, y, GameData.spriteBase + 2 + actors[0].direction * 3, false);
                    }
                } else {
                    short x = actors[0].pos[0];
                    int y = actors[0].pos[1] - animFrame * tileSize;
                    drawSprite(x, y, GameData.spriteBase + actors[0].direction * 3, false);
                }
            }
            // Scripts 276 to 286 and 289 show the dialog, with 289 on a black screen. Scripts 287
            // and 290 draw their own text on black, and 275 and 288 show only the figures.
            if (!(scriptId >= 276 & scriptId <= 286) && (scriptId < 289 || scriptId > 289)) {
                if (scriptId == 287 || scriptId == 290) {
                    canvas.fillRect(0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    this.graphics.setColor(16777215);
                    if (scriptId == 287) {
                        for (int k = 0; k < 8; k++) {
                            this.graphics.drawString(this.canvas.scrollText[k], baseX + 19,
                                    baseY + 37 + k * this.canvas.lineHeight + this.canvas.fontOffset,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (scriptId == 290) {
                        for (int k = 0; k < 2; k++) {
                            // Script 290 shows two centred lines per page, and a line past the end
                            // of dialogLines on the last page is skipped.
                            if (this.canvas.dialogPage * 2 + k <= this.canvas.dialogLines.length - 1) {
                                this.graphics.drawString(this.canvas.dialogLines[this.canvas.dialogPage * 2 + k].trim(),
                                        MainCanvas.screenWidth / 2,
                                        MainCanvas.screenHeight / 2 - 6 + k * this.canvas.lineHeight
                                                + this.canvas.fontOffset,
                                        Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                }
            } else {
                // The range 289 to 289 matches only script 289, which gets a black background
                // behind its dialog.
                if (scriptId >= 289 && scriptId <= 289) {
                    canvas.fillRect(0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                }
                drawDialog();
            }
        }
    }

    /** 按帧号绘制三帧循环的特效图 */
    public void drawEffectFrame(int frame, int x, int y) {
        // Frames cycle image 0, 1, 0, 2 over frame % 4, so frame 5 (5 % 4 = 1) shows image 1 and
        // frame 7 shows image 2.
        if (frame % 4 != 0 && frame % 4 != 2) {
            if (frame % 4 == 1) {
                this.graphics.drawImage(effectImages[1], x, y, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (frame % 4 == 3) {
                this.graphics.drawImage(effectImages[2], x, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else {
            this.graphics.drawImage(effectImages[0], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** 绘制剧情对话框，说话人姓名按脚本编号决定 */
    public void drawDialog() {
        // scriptId 9999 marks a talk that is being wound up, and nothing is drawn for it.
        if (scriptId != 9999) {
            // The box spans the screen width at the bottom: a name line above two text lines, with
            // 12 pixels of padding.
            canvas.drawFrame(0, MainCanvas.screenHeight - this.canvas.lineHeight * 3 - 12, MainCanvas.screenWidth,
                    this.canvas.lineHeight * 3 + 12, 2);
            this.graphics.setColor(0);
            // The speaker name sits on the box's top line, and the two text lines are drawn two
            // and one lines above the bottom.
            int nameY = MainCanvas.screenHeight - this.canvas.lineHeight * 3 - 11 + this.canvas.fontOffset;
            // Scripts 21 to 42 in this list, and odd scripts from 256 up, share one fixed speaker
            // name. Further groups follow: 256, 258, 264, 268, 270 and 272; 260, 262 and 266; 276,
            // 280 and 282; 278 and 284; and 286.
            if (scriptId != 21 && scriptId != 23 && scriptId != 25 && scriptId != 26 && scriptId != 27 && scriptId != 29
                    && scriptId != 30 && scriptId != 32 && scriptId != 34 && scriptId != 35 && scriptId != 38
                    && scriptId != 39 && scriptId != 41 && scriptId != 42 && (scriptId < 256 || scriptId % 2 != 1)) {
                if (scriptId != 256 && scriptId != 258 && scriptId != 264 && scriptId != 268 && scriptId != 270
                        && scriptId != 272) {
                    if (scriptId != 260 && scriptId != 262 && scriptId != 266) {
                        if (scriptId != 276 && scriptId != 280 && scriptId != 282) {
                            if (scriptId != 278 && scriptId != 284) {
                                // Any other script shows the nearby NPC's name, if there is one.
                                if (scriptId == 286) {
                                    this.graphics.drawString("\u5e02\u6c11", 15, nameY, Graphics.LEFT | Graphics.TOP);
                                } else if (GameData.nearbyNpc > -1) {
                                    if (this.actors[GameData.nearbyNpc].name != "") {
                                        String name = new StringBuffer().append("")
                                                .append(this.actors[GameData.nearbyNpc].name).append("").toString();
                                        this.graphics.drawString(name, 15, nameY, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            } else {
                                this.graphics.drawString("\u8bf6\u5229", 15, nameY, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            this.graphics.drawString("\u6d77\u56e0\u514b", 15, nameY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        this.graphics.drawString("\u54c8\u574e", 15, nameY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    this.graphics.drawString("\u8003\u535a\u6797", 15, nameY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                this.graphics.drawString("\u7c73\u4e3d\u5a05\u5a1c", 15, nameY, Graphics.LEFT | Graphics.TOP);
            }
            this.graphics.setColor(16777215);
            for (int k = 0; k < 2; k++) {
                System.out.println("3");
                // On a last page with an odd number of lines, the second slot is skipped instead
                // of reading past the array.
                if (this.canvas.dialogPage * 2 + k <= this.canvas.dialogLines.length - 1) {
                    this.graphics.drawString(this.canvas.dialogLines[k + this.canvas.dialogPage * 2], 10,
                            MainCanvas.screenHeight - this.canvas.lineHeight * 2 - 4 + k * this.canvas.lineHeight
                                    + this.canvas.fontOffset,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /** 绘制滚动的片尾字幕 */
    public void drawCredits() {
        // Draws the closing credits on a black screen.
        canvas.fillRect(0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The text is clipped to a 120-pixel band starting at baseY + 40, so lines appear and
        // vanish at the band's edges.
        this.graphics.setClip(0, baseY + 40, MainCanvas.screenWidth, 120);
        this.graphics.setColor(16777215);
        for (int k = 0; k < this.canvas.scrollText.length; k++) {
            this.graphics.drawString(this.canvas.scrollText[k].trim(), MainCanvas.screenWidth / 2,
                    baseY + 160 + k * this.canvas.lineHeight - animFrame * 2 + this.canvas.fontOffset,
                    Graphics.HCENTER | Graphics.TOP);
        }
        // The clip is reset before the corner image, so the image is not cut off by the text band.
        this.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.graphics.drawImage(effectImages[0], MainCanvas.screenWidth - 29, MainCanvas.screenHeight - 9,
                Graphics.LEFT | Graphics.TOP);
    }
}
