package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font font = systemFont;
    /**
     * The width is measured once, at class load, using a single CJK character.
     */
    public static final int cjkCharWidth = font.charWidth('\u4e2d');
    public static final int fontHeight;
    public static boolean fastMode;
    public static Image bufferImage;
    public Graphics bufferGraphics;
    public static Main midlet;
    public boolean paused;
    public static boolean quitRequested;
    public static boolean saveMissing;
    public static boolean soundLoaded;
    public static boolean sceneDone;
    public static int chapter;
    public static int currentLevel;
    public static int spawnX;
    public static int spawnY;
    public static int spawnDirection;
    public static int[] keyCodes;
    public static Board board;
    public static Item[] itemTable;
    public static int frameCount;
    public static Stage stage;
    public int menuSlide;
    public int menuSlideSpeed;
    public int highlightOffset;
    public Cursor menuCursor;
    public static Unit[] sprites;
    public static int spriteCount;
    public static boolean blackout;
    public int splashTimer = 0;
    /**
     * splashImages and splashColors are parallel arrays with one entry per 40-frame splash; both
     * colours are 0xFFFFFF.
     */
    public int[] splashImages = {51, 4};
    public int[] splashColors = {16777215, 16777215};
    public static final short[] eventValues;
    public static int mapWidth;
    public static int mapHeight;
    public static short[][][] scriptData;
    public static short[] currentScript;
    public static boolean scriptRunning;
    public static boolean eventStarted;
    public static int animRepeat;
    public static int animCount;
    public static Unit cameraSprite;
    public static Unit animSprite;
    public static long waitStart;
    public static Vector eventQueue;
    public static boolean suspended;
    public int menuIndex;
    public static int state;
    public boolean menuVisible;
    public static boolean directFlush;
    public boolean dialogVisible;
    public static boolean fadeActive;
    public static boolean fadeDone;
    public static int gold;
    public static boolean hintVisible;
    public static byte keyState;
    public static byte prevKeyState;
    public static byte keyRepeat;
    public static boolean shakeDone;
    public static int viewWidth;
    public static int viewHeight;
    public static final byte[] attackTable;
    public static final byte[] defenseTable;
    public static boolean menuOpen;
    public static short[] mapTiles;
    public static int cameraStep;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static Unit followTarget;
    public static int cameraSpeed;
    public static int defaultCameraSpeed;
    public static int normalCameraSpeed;
    public static boolean cameraArrived;
    public static boolean inputLocked;
    public static Unit[] allSprites;
    public static Unit[] visibleSprites;
    public static int visibleCount;
    public static int activeCount;
    public static int freeIndex;
    public static int pendingCount;
    public static boolean soundOn;
    public static boolean battleActive;
    public static boolean flashing;
    public static boolean dialogueActive;
    public static boolean bubbleOnly;
    public static boolean messageActive;
    public static int messageType;
    public static int sceneParam;
    public static boolean toastActive;
    public static int mapMode;
    public static int mp;
    public static int maxMp;
    public static Vector effects;
    public static Vector itemSlots;
    public static Vector skillSlots;
    public static Vector inventory;
    public static Stack dialogStack;
    public static final String[] pauseMenuItems;
    public static boolean frozen;
    public SaveSlot saveSlot1;
    public SaveSlot saveSlot2;
    public SaveSlot activeSaveSlot = null;
    public static Unit lockedTarget;
    public static int storyFlag;
    public static int battleCounter;
    public SceneHandler sceneHandler;
    public static int requestedTrack;
    public static int playingTrack;
    public static int lastTrack;
    public static boolean musicChanged;
    public static int textScroll;
    public Unit titleSprite;
    public static boolean ringsVisible;
    public static int ringMode;
    public static int[] ringX;
    public static int[] ringY;
    public static int[] ringSize;
    public static int ringCount;

    private static void createHudSprites() {
        createSprite(92, 0, false);
        createSprite(63, 0, false);
        // mapMode 1 gets only the first two sprites. Other modes also get 10 item slots and 5
        // skill slots, each created and activated.
        switch (mapMode) {
            case 1:
                return;
            default:
                {
                    createSprite(64, 0, false);
                    createSprite(93, 0, false);
                    createSprite(89, 0, false);
                    createSprite(28, 0, false);
                    // setSize pads with nulls, which the loops below then fill.
                    itemSlots.setSize(10);
                    skillSlots.setSize(5);
                    for (int i = 0; i < itemSlots.size(); i++) {
                        Unit slot;
                        (slot = createSprite(67, 0, true)).activate();
                        itemSlots.setElementAt(slot, i);
                    }
                    for (int i = 0; i < skillSlots.size(); i++) {
                        Unit slot;
                        (slot = createSprite(68, 0, true)).activate();
                        skillSlots.setElementAt(slot, i);
                    }
                    return;
                }
        }
    }

    private static void preloadImages() {
        loadImage(27);
        loadImage(28);
        loadImage(29);
        loadImage(30);
        loadImage(31);
        loadImage(32);
        loadImage(2);
        loadImage(36);
        loadImage(37);
        loadImage(40);
        loadImage(38);
        loadImage(78);
        loadImage(58);
        loadImage(59);
        loadImage(60);
        loadImage(61);
        loadImage(21);
        loadImage(22);
        loadImage(23);
    }

    private static void resetLevel() {
        inputLocked = false;
        effects.removeAllElements();
        battleActive = false;
        lockedTarget = null;
        itemSlots.removeAllElements();
        battleCounter = 0;
        clearMap();
        clearHeader();
        clearAnimations();
        clearCells();
        clearSpriteData();
        clearStats();
        clearPalette();
        clearEvents();
        menuOpen = false;
        clearGroups();
        effects.removeAllElements();
        itemSlots.removeAllElements();
        skillSlots.removeAllElements();
        dialogStack.removeAllElements();
    }

    private void drawFrame(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        // Audio and frameCount advance every frame, even while paused.
        updateAudio();
        frameCount++;
        graphics.setFont(font);
        // The full 320x240 clip is restored so a clip left by the previous frame doesn't limit
        // drawing.
        graphics.setClip(0, 0, 320, 240);
        fillBackground(graphics, 0);
        if (paused) {
            graphics.setColor(16777215);
            // Subtraction binds before the shift, so x = (320 - width) / 2; a 48-pixel string
            // starts at 136. Anchor 20 is TOP|LEFT.
            graphics.drawString("\u6682\u505c", 320 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 120, 20);
            drawPauseHint(graphics);
            return;
        }
        switch (state) {
            case 1:
                drawSplash(graphics);
                return;
            case 2:
                fillBackground(graphics, 0);
                drawSoundPrompt(graphics);
                // Either choice moves on to state 50; only soundOn differs.
                if (isKeyPressed(32)) {
                    soundOn = true;
                    getInstance().setState(50, 7, null);
                    return;
                }
                if (isKeyPressed(64)) {
                    soundOn = false;
                    getInstance().setState(50, 7, null);
                    return;
                }
                break;
            case 4:
            case 50:
                {
                    drawTitle(graphics);
                    drawMainMenu(graphics);
                    drawDialogs(graphics);
                    return;
                }
            case 5:
                drawTextPanel(graphics);
                sceneHandler.update();
                return;
            case 6:
                drawTextPanel(graphics);
                sceneHandler.update();
                return;
            case 8:
                drawScene(graphics);
                drawTurnMenu(graphics);
                return;
            case 9:
                drawScene(graphics);
                drawOverlays(graphics);
                return;
            case 10:
                {
                    drawScene(graphics);
                    // While a dialog takes the frame, sprites and key handling stop, but the HUD,
                    // dialogs and overlays still draw.
                    if (!updateDialogs()) {
                        updateSprites();
                        // Soft keys, confirm and the pause menu are ignored while input is locked,
                        // during dialogue, or while the leader has flag 8.
                        if (!inputLocked && !dialogueActive && !Unit.leader.hasFlag(8)) {
                            if (isKeyPressed(1048576)) {
                                handleLeftSoftKey();
                            } else if (isKeyPressed(524288)) {
                                handleRightSoftKey();
                            } else if (isKeyPressed(32)) {
                                handleConfirm();
                            } else if (isKeyPressed(64)) {
                                Cursor cursor = new Cursor(pauseMenuItems.length, pauseMenuItems.length, true);
                                dialogStack.push(new DialogueBox(cursor, pauseMenuItems, 160, 120, TextRenderer.size * 10, 16, 6, 16, 9));
                            }
                        }
                    }
                    drawHud(graphics);
                    drawBossBar(graphics);
                    drawDialogs(graphics);
                    drawOverlays(graphics);
                    return;
                }
            case 13:
                {
                    drawScene(graphics);
                    drawDialogs(graphics);
                    // The scene waits for the dialogs and sceneDone. A missing save in the active
                    // slot is flagged before returning to state 10.
                    if (!updateDialogs() && sceneDone) {
                        if (!activeSaveSlot.isSet()) {
                            saveMissing = true;
                        }
                        getInstance().setState(10, 7, null);
                        return;
                    }
                    break;
                }
            case 14:
                return;
            case 35:
                return;
            case 41:
                {
                    drawScene(graphics);
                    updateTrade();
                    drawTradeScreen(graphics);
                    drawDialogs(graphics);
                    drawOverlays(graphics);
                    return;
                }
            case 43:
                drawScene(graphics);
                drawOverlays(graphics);
                return;
            case 44:
                drawScene(graphics);
                drawGallery(graphics);
                updateGallery();
                drawOverlays(graphics);
                return;
            case 45:
                return;
            case 46:
                drawSettings(graphics);
                updateSettings();
                return;
            case 47:
                return;
            case 48:
                return;
            case 49:
                // State 49 goes back to the splash state.
                setState(1, 6, null);
                return;
            case 51:
                drawRanking(graphics);
                updateRanking();
                return;
            case 52:
                drawStatusScreen(graphics);
                updateStatusScreen();
                return;
            case 53:
            case 54:
            case 55:
                {
                    drawScene(graphics);
                    drawDialogs(graphics);
                    break;
                }
            case 56:
                drawExitConfirm(graphics);
                return;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        drawBuffer(graphics);
    }

    private static void drawBuffer(Graphics graphics) {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRect(0, 0, 320, 240);
    }

    private void drawTitle(Graphics graphics) {
        Image prompt = loadImage(25);
        graphics.drawImage(loadImage(63), 0, 0, 0);
        titleSprite.draw(graphics);
        titleSprite.nextFrame();
        if (state != 50) {
            return;
        }
        // In state 50, action 0 plays once, then action 1 takes over and the prompt appears.
        switch (titleSprite.getAction()) {
            case 0:
                if (titleSprite.finished) {
                    titleSprite.setAction(1, false);
                    return;
                }
                break;
            default:
                // blinking "press any key" prompt
                if (frameCount % 20 > 10) {
                    // Anchor 33 is BOTTOM|HCENTER, putting the prompt's bottom centre at (160,
                    // 215).
                    graphics.drawImage(prompt, 160, 215, 33);
                }
                // In state 4 the title keeps drawing, but without the prompt.
                if (anyKeyPressed()) {
                    state = 4;
                }
                break;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        if (state != 4) {
            return;
        }
        // Anchor 17 is TOP|HCENTER, so the panel top sits at 240 - menuSlide, which is 23 at rest.
        graphics.drawImage(loadImage(43), 160, 240 - menuSlide, 17);
        if (menuSlide < 217) {
            // menu panel slides in from the bottom
            menuSlideSpeed += 2;
            // The speed grows by 2 per frame, so from 0 the slide is n(n+1) after n frames: 210
            // after 14, then clamped to 217 on the 15th.
            menuSlide += menuSlideSpeed;
            if (menuSlide > 217) {
                menuSlide = 217;
                return;
            }
        } else {
            Image menuImage = loadImage(44);
            Image highlightImage = loadImage(42);
            int menuY = 240 - menuSlide + 20;
            // Rows are 103/5 apart in integer math, so index 2 sits 41 - 3 = 38 below menuY. The
            // width highlightOffset + 93 starts at 0 after a move and grows 12 per frame, clamping
            // to 93 on the 8th frame.
            drawImageRegion(graphics, highlightImage, 0, 0, highlightOffset + 93, 23, 0, 114, menuY + menuCursor.getIndex() * 103 / 5 - 3, 20);
            graphics.drawImage(menuImage, 160, menuY, 17);
            if (highlightOffset < 0) {
                highlightOffset += 12;
                if (highlightOffset > 0) {
                    highlightOffset = 0;
                }
            }
            // An open dialog takes the keys, so cursor and selection wait.
            if (updateDialogs()) {
                return;
            }
            if (isKeyPressed(4)) {
                menuCursor.move(-1);
                highlightOffset = -93;
                return;
            }
            if (isKeyPressed(8)) {
                menuCursor.move(1);
                highlightOffset = -93;
                return;
            }
            if (isKeyPressed(64)) {
                return;
            }
            if (isKeyPressed(48)) {
                switch (menuCursor.getIndex()) {
                    case 0:
                        {
                            // Each label stays a placeholder unless its slot is set; a set slot is
                            // loaded and shows the first entry of getLevels().
                            String[] names = {"\u7a7a", "\u7a7a"};
                            if (saveSlot1.isSet()) {
                                saveSlot1.load();
                                int level = saveSlot1.getLevels()[0];
                                names[0] = new StringBuffer().append("\u7b49\u7ea7").append(level).toString();
                            }
                            if (saveSlot2.isSet()) {
                                saveSlot2.load();
                                int level = saveSlot2.getLevels()[0];
                                names[1] = new StringBuffer().append("\u7b49\u7ea7").append(level).toString();
                            }
                            Cursor cursor = new Cursor(names.length, 5, true);
                            DialogueBox dialog = new DialogueBox(cursor, names, "\u9009\u62e9\u5b58\u6863", 160, 120, TextRenderer.size * 12, 4, 4, 10, 9);
                            dialogStack.push(dialog);
                            return;
                        }
                    case 1:
                        openOptions();
                        return;
                    case 2:
                        openHelp();
                        return;
                    case 3:
                        openAbout();
                        return;
                    // Cursor index 4 or higher opens the exit confirmation.
                    default:
                        state = 56;
                        break;
                }
            }
        }
    }

    public static void addEffect(int x, int y, int type, int action) {
        Unit effect;
        (effect = createSprite(type, 0, false)).setAction(action, true);
        effect.setFlag(16, false);
        effect.x = x;
        effect.y = y;
        effects.addElement(effect);
    }

    private static void drawEffects(Graphics graphics) {
        if (effects.isEmpty()) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            Unit effect;
            if ((effect = (Unit) effects.elementAt(i)).finished) {
                effects.removeElementAt(i);
            } else {
                effect.draw(graphics);
                effect.nextFrame();
            }
        }
    }

    private void drawOverlays(Graphics graphics) {
        if (fadeActive) {
            updateFade();
        }
        drawFade(graphics);
        drawNotices(graphics);
        if (toastActive) {
            drawToast(graphics);
            updateToast();
        } else if (dialogueActive) {
            if (!bubbleOnly) {
                drawDialogue(graphics);
                updateDialogue();
            }
        } else if (messageActive) {
            switch (messageType) {
                case 0:
                    updateMessage();
                    drawMessageBox(graphics);
                    break;
                case 1:
                    drawHeaderMessage(graphics);
                    updateHeaderMessage();
                    break;
                default:
                    break;
            }
        }
        if (hintVisible) {
            drawHint(graphics);
        }
    }

    private static void collectVisible() {
        visibleCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            Unit sprite;
            // A sprite is drawn only if its index is 0 or more, hasFlag(80) is false, it has info
            // with bit 0 of flags clear, and it is not hidden.
            if ((sprite = sprites[i]).index > -1 && !sprite.hasFlag(80) && sprite.info != null && (sprite.info.flags & 1) == 0 && !sprite.isHidden()) {
                visibleSprites[visibleCount] = sprite;
                visibleCount++;
            }
        }
    }

    private void updateSprites() {
        // While frozen, nothing advances, including the camera, shake, effects and timers.
        if (frozen) {
            return;
        }
        spriteCount = 0;
        // Pending sprites are swapped into slots activeCount..activeCount+pendingCount-1. This
        // keeps allSprites[0, activeCount) as the active range, with each index equal to its array
        // position.
        if (pendingCount > 0) {
            // move newly added sprites into the active range
            for (int i = 0; i < pendingCount; i++) {
                int slot = i + activeCount;
                swapSprites(allSprites, slot, freeIndex);
                allSprites[slot].index = slot;
                // After the swap, the freeIndex slot holds what used to be in the target slot, and
                // that entry is reset.
                allSprites[freeIndex].reset();
                freeIndex++;
            }
            activeCount += pendingCount;
            pendingCount = 0;
        }
        // mapMode 2 updates every active sprite. Otherwise only near sprites update, plus those
        // marked alwaysActive or pinned.
        boolean updateAll = mapMode == 2;
        for (int i = 0; i < activeCount; i++) {
            Unit sprite = allSprites[i];
            if (updateAll || sprite.alwaysActive || !sprite.isFarAway() || sprite.isPinned()) {
                if (sprite.isAlive()) {
                    // Sprites with an owner don't think on their own here; child sprites think
                    // through their parent's children loop.
                    if (sprite.owner == null) {
                        sprite.think();
                    }
                    if (sprite.childCount > 0) {
                        for (int j = 0; j < sprite.children.length; j++) {
                            if (sprite.children[j] != null) {
                                sprite.children[j].think();
                            }
                        }
                    }
                }
                // sprites is rebuilt from zero each frame and includes updated sprites that are
                // not alive.
                sprites[spriteCount++] = sprite;
            }
        }
        // Flagged sprites are removed only after every sprite has thought this frame.
        for (int i = 0; i < activeCount; i++) {
            Unit sprite;
            if ((sprite = allSprites[i]).hasFlag(64)) {
                removeSprite(sprite.index);
            }
        }
        collectVisible();
        // The sort bounds are inclusive, and the guard keeps an empty list from passing -1.
        if (visibleCount > 0) {
            sortSprites(visibleSprites, 0, visibleCount - 1);
        }
        updateCamera(false);
        updateShake();
        updateEffects();
        updateTimers();
        updateHoverState();
    }

    private static void drawBlackout(Graphics graphics) {
        if (!blackout) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
    }

    private void drawScene(Graphics graphics) {
        // Exceptions from drawMap are dropped so the blackout, sprites and overlays still draw.
        try {
            drawMap(graphics);
        } catch (Exception e1) {}
        drawBlackout(graphics);
        if (ringsVisible && ringMode == 1) {
            graphics.setColor(13434879);
            for (int i = 0; i < ringCount; i++) {
                // -1 marks an unused ring. Rings are drawn in screen coordinates with the stored
                // point as the top-left of the bounding box, in colour 0xCCFFFF.
                if (ringX[i] != -1) {
                    graphics.drawArc(ringX[i] - getCameraX(), ringY[i] - getCameraY(), ringSize[i], ringSize[i], 0, 360);
                }
            }
        }
        // Sprites draw in sorted order, so later ones cover earlier ones.
        for (int i = 0; i < visibleCount; i++) {
            visibleSprites[i].draw(graphics);
        }
        drawParticles(graphics);
        drawWeather(graphics);
        drawForeground(graphics);
    }

    private void drawSplash(Graphics graphics) {
        // each splash image is shown for 40 frames
        graphics.setColor(splashColors[splashTimer / 40]);
        graphics.fillRect(0, 0, 320, 240);
        graphics.drawImage(loadImage(splashImages[splashTimer / 40]), 160, 120, 3);
        // With two images at 40 frames each, the timer covers 0..39 and 40..79. The state changes
        // when 79 is tested, so the index never reaches 2.
        if (splashTimer++ >= 40 * splashImages.length - 1) {
            state = 2;
        }
    }

    private void renderFrame() {
        drawFrame(bufferGraphics);
        if (directFlush) {
            flushGraphics(bufferGraphics);
            return;
        }
        // serviceRepaints blocks until the pending paint has run, so the next drawFrame doesn't
        // overwrite the buffer while it is being copied.
        repaint();
        serviceRepaints();
    }

    public final void run() {
        while (!quitRequested) {
            if (suspended) {
                continue;
            }
            // A 30 ms frame sleeps 20 ms; a frame over 50 ms only yields. fastMode sleeps 1 ms
            // regardless.
            long startTime = System.currentTimeMillis();
            updateInput();
            renderFrame();
            long elapsed = System.currentTimeMillis() - startTime;
            try {
                if (!fastMode) {
                    // keep a frame time of about 50 ms
                    if (elapsed > 50L) {
                        Thread.yield();
                        continue;
                    }
                    Thread.sleep(50L - elapsed);
                    continue;
                }
                Thread.sleep(1L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // The midlet is told to quit only after the loop sees quitRequested.
        midlet.quit();
    }

    // Runs one script command; ss[0] is the command code, the rest are its arguments.
    private static void runEvent(short[] ss) {
        // Commands that take time share one protocol. While eventStarted is set, the first call
        // starts the action, clears the flag and returns. Later calls poll and fall through to
        // advanceEvent only when the action is done. A bare return keeps the same command current
        // for the next frame.
        switch (ss[0]) {
            case 5:
                if (eventStarted) {
                    textScroll = 0;
                    Unit.clearBubbles();
                    eventStarted = false;
                    bubbleOnly = false;
                    // ss[3] picks a portrait image; values outside 1..7 leave it at -1.
                    int portrait = -1;
                    switch (ss[3]) {
                        case 1:
                            portrait = 67;
                            break;
                        case 2:
                            portrait = 65;
                            break;
                        case 3:
                            portrait = 64;
                            break;
                        case 4:
                            portrait = 69;
                            break;
                        case 5:
                            portrait = 70;
                            break;
                        case 6:
                            portrait = 66;
                            break;
                        case 7:
                            portrait = 68;
                            break;
                        default:
                            break;
                    }
                    // ss[4] of -1 means no speech bubble. Otherwise ss[5] names the speaker, ss[6]
                    // == 0 makes the line bubble-only, and any earlier bubble on the speaker is
                    // released before the new one replaces it.
                    if (ss[4] != -1) {
                        if (ss[6] == 0) {
                            bubbleOnly = true;
                        } else {
                            bubbleOnly = false;
                        }
                        Unit speaker;
                        if ((speaker = getSpriteById(ss[5])).bubble != null) {
                            speaker.bubble.release();
                        }
                        speaker.bubble = spawnSprite(63, 0);
                        if (speaker.bubble != null) {
                            speaker.bubble.activate();
                            speaker.bubble.startAnimation();
                            speaker.bubble.x = speaker.x;
                            // The bubble is placed 55 pixels above the speaker's position.
                            speaker.bubble.y = speaker.y - 55;
                            // ss[4] of 0 maps to action 10 and 1..10 map to actions 0..9; other
                            // values keep the spawned bubble's current action.
                            switch (ss[4]) {
                                case 0:
                                    speaker.bubble.setAction(10, true);
                                    break;
                                case 1:
                                    speaker.bubble.setAction(0, true);
                                    break;
                                case 2:
                                    speaker.bubble.setAction(1, true);
                                    break;
                                case 3:
                                    speaker.bubble.setAction(2, true);
                                    break;
                                case 4:
                                    speaker.bubble.setAction(3, true);
                                    break;
                                case 5:
                                    speaker.bubble.setAction(4, true);
                                    break;
                                case 6:
                                    speaker.bubble.setAction(5, true);
                                    break;
                                case 7:
                                    speaker.bubble.setAction(6, true);
                                    break;
                                case 8:
                                    speaker.bubble.setAction(7, true);
                                    break;
                                case 9:
                                    speaker.bubble.setAction(8, true);
                                    break;
                                case 10:
                                    speaker.bubble.setAction(9, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A bubble-only line opens no dialogue box, but dialogueActive is still set,
                    // so the command waits until that flag is cleared.
                    if (bubbleOnly) {
                        dialogueActive = true;
                        return;
                    }
                    showDialogue(getText(ss[1]), getText(ss[2]), portrait);
                    return;
                }
                // In the waiting phase the command ends once dialogueActive is false.
                if (!dialogueActive) {
                    break;
                }
                return;
            case 6:
                if (eventStarted) {
                    eventStarted = false;
                    showToast(getText(ss[1]), ss[2]);
                    return;
                }
                if (!toastActive) {
                    break;
                }
                return;
            case 7:
                if (eventStarted) {
                    eventStarted = false;
                    textScroll = 0;
                    // Any ss[1] other than 0 or -1 selects the header message. Its y is 170 minus
                    // the header image height, so a 30-pixel header puts it at 140, and no header
                    // image gives 170.
                    if (ss[1] != 0 && ss[1] != -1) {
                        Image header = getHeaderImage();
                        showHeaderMessage(getText(ss[2]), 270, 170 - (header == null ? 0 : header.getHeight()), ss[1]);
                        return;
                    }
                    showMessage(ss[3], getText(ss[2]));
                    return;
                }
                if (!messageActive) {
                    break;
                }
                return;
            case 8:
                {
                    // Mode 0 sets the effect mode and 1 stops it; other values change nothing but
                    // still advance.
                    short command = ss[1];
                    short mode = ss[2];
                    if (command == 0) {
                        setEffectMode(mode);
                    } else if (command == 1) {
                        stopEffect();
                    }
                    advanceEvent();
                    return;
                }
            case 9:
                {
                    Unit sprite;
                    (sprite = getSpriteById(ss[1])).setFlag(8, ss[2] == 0);
                    sprite.setFlag(16, ss[3] == 0);
                    sprite.setFlag(128, ss[4] == 1);
                    break;
                }
            case 10:
                {
                    // ss[1] == 0 sets flag 8 on the leader and on every trait-4 sprite not in
                    // phase 4; any other value clears it. Null slots are skipped, and every
                    // affected sprite goes back to phase 1.
                    boolean hidden = ss[1] == 0;
                    for (int i = 0; i < allSprites.length; i++) {
                        Unit sprite;
                        if ((sprite = allSprites[i]) != null && sprite.hasTrait(4) && sprite.phase != 4) {
                            sprite.setPhase(1);
                            sprite.setFlag(8, hidden);
                        }
                    }
                    Unit.leader.setFlag(8, hidden);
                    Unit.leader.setPhase(1);
                    break;
                }
            case 11:
                if (eventStarted) {
                    startFade(ss[1]);
                    eventStarted = false;
                    return;
                }
                if (fadeDone) {
                    break;
                }
                return;
            case 12:
                switch (ss[1]) {
                    case 0:
                        if (eventStarted) {
                            // Shake and flash call advanceEvent themselves and always return, so
                            // they never reach the shared advanceEvent at the end.
                            startShake(0, ss[2], true);
                            eventStarted = false;
                            return;
                        }
                        if (shakeDone) {
                            advanceEvent();
                            return;
                        }
                        break;
                    case 1:
                        if (eventStarted) {
                            startFlash(ss[2], new int[]{16777215, 16711935});
                            eventStarted = false;
                            return;
                        }
                        if (!flashing) {
                            advanceEvent();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                return;
            case 14:
                sceneParam = ss[1];
                break;
            case 15:
                advanceEvent();
                return;
            case 16:
                {
                    // Audio is reset every time, but the track changes only when ss[2] == 0.
                    Audio.reset();
                    short track = ss[1];
                    if (ss[2] == 0) {
                        requestedTrack = track;
                        playingTrack = -1;
                        lastTrack = track;
                        musicChanged = true;
                    }
                    advanceEvent();
                    return;
                }
            case 19:
                {
                    short itemIndex = ss[1];
                    short amount = ss[3];
                    // Only mode 1 adds the item; other modes just advance.
                    switch (ss[2]) {
                        case 1:
                            {
                                addItem(itemTable[itemIndex], amount);
                                break;
                            }
                        default:
                            break;
                    }
                    advanceEvent();
                    return;
                }
            case 20:
                storyFlag = ss[1];
                break;
            case 21:
                {
                    Unit sprite;
                    (sprite = findSprite(ss[1])).x = ss[2];
                    sprite.y = ss[3];
                    for (int i = 0; i < sprite.children.length; i++) {
                        if (sprite.children[i] != null) {
                            sprite.children[i].x = sprite.x;
                            sprite.children[i].y = sprite.y;
                        }
                    }
                    advanceEvent();
                    return;
                }
            case 22:
                chapter = ss[1];
                saveMissing = false;
                spawnX = ss[2];
                spawnY = ss[3];
                spawnDirection = ss[4];
                // Values 0..3 are copied into mapMode; any other value keeps the current mode.
                switch (ss[5]) {
                    case 0:
                        mapMode = 0;
                        break;
                    case 1:
                        mapMode = 1;
                        break;
                    case 2:
                        mapMode = 2;
                        break;
                    case 3:
                        mapMode = 3;
                        break;
                    default:
                        break;
                }
                // This returns without advanceEvent; the state change takes over from here.
                getInstance().setState(10, 7, null);
                return;
            case 23:
                {
                    boolean skippable = true;
                    if (eventStarted) {
                        animSprite = findSprite(ss[1]);
                        // ss[4] is optional. Only a command of five or more elements with ss[4] ==
                        // 1 makes the animation unskippable.
                        if (ss.length >= 5 && ss[4] == 1) {
                            skippable = false;
                        }
                        animRepeat = ss[3];
                        animCount = 0;
                        animSprite.setAction(ss[2], true);
                        animSprite.skippable = skippable;
                        switch (animSprite.type) {
                            case 4:
                                animSprite.facing = Unit.facingFor(animSprite.getAction(), 4);
                                break;
                            default:
                                break;
                        }
                        eventStarted = false;
                        return;
                    }
                    // animCount grows by one on each poll that sees finished set, and the command
                    // ends once it reaches ss[3]; an ss[3] of 0 ends at the first poll. With no
                    // animSprite the command is simply advanced.
                    if (animSprite != null) {
                        if (animCount >= animRepeat) {
                            break;
                        }
                        if (animSprite.finished) {
                            animCount++;
                            return;
                        }
                        return;
                    }
                    advanceEvent();
                    return;
                }
            case 24:
                {
                    Unit target;
                    if (ss[1] == -1) {
                        target = null;
                    } else {
                        target = getSpriteById(ss[1]);
                    }
                    short targetX = ss[2];
                    short targetY = ss[3];
                    if (eventStarted) {
                        // An ss[5] of zero or less uses defaultCameraSpeed, and the speed returns
                        // to normalCameraSpeed on arrival. ss[1] == -1 moves to (ss[2], ss[3])
                        // instead of following a sprite.
                        cameraSpeed = ss[5] <= 0 ? defaultCameraSpeed : (int) ss[5];
                        if (target != null) {
                            followSprite(target, ss[4] != 0);
                        } else {
                            moveCameraTo(targetX, targetY, ss[4] != 0);
                        }
                        eventStarted = false;
                        return;
                    }
                    if (cameraArrived) {
                        cameraSpeed = normalCameraSpeed;
                        break;
                    }
                    return;
                }
            case 25:
                {
                    // The delay is in milliseconds from the first call and is checked once per
                    // frame. With 50 ms frames a delay of 120 ends on the third poll, about 150 ms
                    // in.
                    short delay = ss[1];
                    if (eventStarted) {
                        waitStart = System.currentTimeMillis();
                        eventStarted = false;
                        return;
                    }
                    if (System.currentTimeMillis() - waitStart >= delay) {
                        break;
                    }
                    return;
                }
            case 26:
                {
                    // Both values are percentages of the maximum, and -1 leaves a value unchanged.
                    // Integer division truncates: maxHp 250 at 33 gives 82.
                    short hpPercent = ss[1];
                    short mpPercent = ss[2];
                    if (hpPercent != -1) {
                        Unit.leader.hp = Unit.leader.maxHp * hpPercent / 100;
                    }
                    if (mpPercent != -1) {
                        mp = maxMp * mpPercent / 100;
                    }
                    advanceEvent();
                    return;
                }
            case 27:
                {
                    short itemIndex = ss[1];
                    short level = ss[2];
                    // The level is set only on an item already in the inventory, on the stored
                    // element itself.
                    if (inventory.contains(itemTable[itemIndex])) {
                        Item item;
                        (item = (Item) inventory.elementAt(inventory.indexOf(itemTable[itemIndex]))).level = level;
                    }
                    advanceEvent();
                    return;
                }
            case 28:
                return;
            case 29:
                break;
            case 31:
                setItemLevel(ss[1], ss[2], ss[3]);
                break;
            case 32:
                if (eventStarted) {
                    eventStarted = false;
                    short purchaseId = ss[1];
                    // Only purchase id 5 (tested as 6) is handled. If board flag 6 is set it
                    // writes 130 into eventValues[1] and advances; otherwise it requests the
                    // purchase and stays current.
                    switch (purchaseId + 1) {
                        case 6:
                            {
                                if (board.hasFlag(6)) {
                                    eventValues[1] = 130;
                                    advanceEvent();
                                    return;
                                }
                                requestPurchase(purchaseId + 1);
                                return;
                            }
                        default:
                            return;
                    }
                }
                return;
            case 33:
                {
                    short level = ss[1];
                    // Timers reset only when the level number actually changes.
                    if (level != currentLevel) {
                        resetTimers();
                    }
                    currentLevel = level;
                    break;
                }
            case 34:
                showChapterSelect();
                break;
            case 35:
                getInstance().showSaveConfirm();
                break;
            default:
                break;
        }
        advanceEvent();
    }
}
