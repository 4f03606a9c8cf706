package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: key-state buffering, pointer hit tests, tile snapping, screen effects,
// floating numbers, text boxes and toasts.
public final class GameCanvas extends Canvas implements Runnable {
    public static Font font = defaultFont;
    public static final int cjkCharWidth = font.charWidth('中');
    public static final int fontHeight;
    public static Image backBuffer;
    public Graphics g;
    public static Main game;
    public static int menuSelection;
    public static int menuScroll;
    public static int[] settings;
    public static Board dialog;
    public static Item[] quickSlots;
    public static Cursor2 cursor3;
    public int cursorIndex;
    public int bonusAttack;
    public int frameCount;
    public Cursor cursor;
    public static Unit[] sprites;
    public static int spriteCount;
    public static short[] mapData;
    public static boolean dialogOpen;
    public static boolean commandPending;
    public static int turnCount;
    public static int battleRound;
    public static Unit focusSprite;
    public static Unit activeSprite;
    public static long lastTickTime;
    public static Vector messageQueue;
    public static boolean autoPlay;
    public int counter;
    public static int state;
    public static int cameraScale;
    public static int cameraSpeed;
    public static int tileWidth;
    public static int tileHeight;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int keyTapped;
    public static int keyPrev;
    public static int keyFrames;
    public static int keyState;
    public static int[] keyRing;
    public static int keyTail;
    public static int keyHead;
    public static int keyRepeat;
    public int buttonMargin = 2;
    public static int snapX;
    public static int snapY;
    public static boolean vignetteActive;
    public static boolean bgActive;
    public static int bgFrame;
    public static int bgCycle;
    public static int bgCycleMax;
    public static int[] bgColors;
    public static Vector floaters;
    public static int floatLife;
    public static int vignetteOffset;
    public static int vignetteTimer;
    public static final int panelHeight;
    public static final int panelTop;
    private static String[] lines;
    public static boolean inCutscene;
    private static String messageText;
    private static int messageX;
    private static int textTop;
    private static int lineWidth;
    private static int textOffset;
    private static int linesPerPage;
    private static int lineTotal;
    private static int pageStart;
    public static Vector wrapLines;
    public static String title;
    public static int titleIcon;
    public static int messageDuration;
    public static int messageTimer;
    public static StringBuffer buildBuf;
    public static Vector markers;
    public static int markStart;
    public static int markX;
    public static int markLen;
    public static int markEnd;
    public static boolean inMarker;
    public static boolean markerWrapped;
    public static int[][] markerRanges;
    public static int[][] lineColors;
    public static int textHeight;
    public static int lineGap;
    public static int msgY;
    public static int msgMode;
    public static String[] msgLines;
    public static int msgTimer;
    public static boolean inMenuTransition;
    public static int menuTransitionStep;
    public static int taskIndex;
    public static boolean inDialog;
    public static Vector toastTexts;
    public static Vector toastPos;
    public static int toastSpacing;
    public int buttonOffset = 0;
    public static boolean effectActive;

    public static void resetKeys() {
        // Keys pressed this frame are also reported as released before every bit is cleared.
        keysReleased |= keysPressed;
        keyPrev = 0;
        keyTapped = 0;
        keysPressed = 0;
        keysHeld = 0;
        keyFrames = 0;
        keyState = 0;
        // keyRing must hold at least 32 entries, the same modulus pushKey and popKey use.
        for (int i = 0; i < 32; ++i) keyRing[i] = 0;
        keyHead = 0;
        keyTail = 0;
    }

    // Queues a key state in a 32-entry ring buffer; drops it when the buffer is full.
    private static boolean pushKey(int key) {
        // One slot always stays empty so that full and empty differ, which leaves room for 31
        // queued states. A dropped state is not lost for good, since keyState keeps the bits and
        // the next push carries them.
        if ((keyTail + 1) % 32 == keyHead) return false;
        keyRing[keyTail] = key;
        keyTail = (keyTail + 1) % 32;
        return true;
    }

    private static int popKey() {
        // With nothing queued, the live keyState is returned again, so a held key reads as held
        // every frame.
        if (keyTail == keyHead) return keyState;
        int key = keyRing[keyHead];
        keyHead = (keyHead + 1) % 32;
        return key;
    }

    // Derives pressed/released edges and detects a quick second press of the same key.
    private static void updateKeys() {
        // Counts down from the 10 set by keyPressed, then cycles 2, 1, 0.
        if (keyRepeat <= 0) keyRepeat = 2;
        else if (keyRepeat > 0) --keyRepeat;
        int current = popKey();
        // Edges come from last frame's held set. For example, held 0x4 and current 0x14 give
        // pressed 0x10 and released 0.
        keysPressed = (~keysHeld) & current;
        keysReleased = keysHeld & (~current);
        keysHeld = current;
        ++keyFrames;
        if (keysPressed != 0) {
            // A tap needs the same key set pressed again fewer than 4 frames after the previous
            // press. Clearing keyPrev makes a third quick press start over instead of tapping
            // again.
            if (keyPrev != 0 && keyFrames < 4 && keyPrev == keysPressed) {
                keyTapped = keysPressed;
                keyPrev = 0;
                return;
            }
            // keyFrames counts frames since the last press, and the tap window above reads it.
            keyFrames = 0;
            keyTapped = 0;
            keyPrev = keysPressed;
            return;
        }
        // keyTapped lasts exactly one frame.
        if (keyTapped != 0) keyTapped = 0;
    }

    public static boolean isHeld(int key) {
        return (keysHeld & key) != 0;
    }

    private static boolean anyPressed() {
        return keysPressed != 0;
    }

    public static boolean isPressed(int key) {
        return (keysPressed & key) != 0;
    }

    public final void keyPressed(int keyCode) {
        keyRepeat = 10;
        pressKey(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releaseKey(mapKeyCode(keyCode));
    }

    public final void pointerPressed(int x, int y) {
        // Two 80x80 zones in the bottom corners of the 320x240 screen send codes -6 and -7.
        // Because they go through keyPressed, they also reload keyRepeat.
        if (inRect(x, y, 0, 160, 80, 80)) {
            keyPressed(-6);
            return;
        }
        if (inRect(x, y, 240, 160, 80, 80)) keyPressed(-7);
    }

    public final void pointerReleased(int x, int y) {
        if (inRect(x, y, 0, 160, 80, 80)) {
            keyReleased(-6);
            return;
        }
        if (inRect(x, y, 240, 160, 80, 80)) keyReleased(-7);
    }

    private static boolean inRect(int x, int y, int left, int top, int width, int height) {
        return x <= left + width && x >= left && y >= top && y < top + height;
    }

    private static void pressKey(int key) {
        keyState |= key;
        pushKey(keyState);
    }

    private static void releaseKey(int key) {
        keyState &= ~key;
        pushKey(keyState);
    }

    // Maps a device key code to the game's key bit.
    private int mapKeyCode(int keyCode) {
        // Each digit, '*' and '#' shares its bit with a lowercase ASCII letter code, so either key
        // gives the same bit.
        switch (keyCode) {
            case 35:
            case 106:
                return 0x100000;
            case 42:
            case 117:
                return 0x80000;
            case 48:
            case 109:
                return 0x10000;
            case 49:
            case 114:
                return 0x1000;
            case 50:
            case 116:
                return 4;
            case 51:
            case 121:
                return 0x2000;
            case 52:
            case 102:
                return 1;
            case 53:
            case 103:
                return 0x10;
            case 54:
            case 104:
                return 2;
            case 55:
            case 118:
                return 0x4000;
            case 56:
            case 98:
                return 0x8;
            case 57:
            case 110:
                return 0x8000;
            default:
                try {
                    // Game actions UP, LEFT, RIGHT, DOWN and FIRE give the same bits as the 2, 4,
                    // 6, 8 and 5 keys. getGameAction throws on codes the device does not know;
                    // that is ignored and the raw code is tried next.
                    switch (getGameAction(keyCode)) {
                        case 1:
                            return 4;
                        case 2:
                            return 1;
                        case 5:
                            return 2;
                        case 6:
                            return 8;
                        case 8:
                            return 16;
                    }
                } catch (Exception ignored) {
                }
                // Negative codes, such as -6 and -7 from pointer presses, are matched by
                // magnitude. Bits 0x20 and 0x40 come only from this path.
                switch (Math.abs(keyCode)) {
                    case 5:
                    case 20:
                        return 0x10;
                    case 6:
                    case 22:
                        return 0x20;
                    case 7:
                    case 21:
                        return 0x40;
                }
                // An unknown key gives 0, so the pushed state is the unchanged keyState.
                return 0;
        }
    }

    public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        int offset = transformOffset(anchor, transform, width, height);
        int dstX = x - ((short) (offset >> 16) & 0xFFFF);
        // The x offset is read unsigned from the high half and the y offset sign-extended from the
        // low half, then the region is drawn with TOP|LEFT (20). For example, anchor 40
        // (BOTTOM|RIGHT) on a 45x23 region moves the corner 45 left and 23 up.
        int dstY = y - ((offset & 0xFFFF) << 16 >> 16);
        try {
            // An exception from drawRegion, such as a region outside the image, skips this draw
            // only.
            graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, 20);
        } catch (Exception ignored) {
        }
    }

    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
    }

    // Returns the anchor offset of a region, x in the high 16 bits and y in the low 16 bits.
    private static int transformOffset(int flags, int transform, int width, int height) {
        int offX = 0;
        int offY = 0;
        // Transforms with bit 4 set swap width and height, so anchors work on the turned size.
        if ((transform & 4) != 0) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        // BASELINE (64) is rejected with IllegalArgumentException, and drawImageRegion calls this
        // outside its try, so that exception reaches the caller.
        if ((flags & 64) != 0) throw new IllegalArgumentException();
        if ((flags & 1) != 0) offX = width >> 1;
        else if ((flags & 8) != 0) offX = width;
        if ((flags & 2) != 0) offY = height >> 1;
        else if ((flags & 32) != 0) offY = height;
        return offX << 16 | offY;
    }

    private void drawRightButton(Graphics graphics) {
        drawImageRegion(graphics, loadImage(60), 45, 0, 45, 23, 0, 320 - buttonMargin - buttonOffset, 240 - buttonMargin, 40);
    }

    private void drawLeftButton(Graphics graphics) {
        drawImageRegion(graphics, loadImage(60), 0, 0, 45, 23, 0, buttonMargin + buttonOffset, 240 - buttonMargin, 36);
    }

    private static void drawHelpIcon(Graphics graphics) {
        graphics.drawImage(loadImage(52), 7, 233, 36);
    }

    private static void drawHomeIcon(Graphics graphics) {
        graphics.drawImage(loadImage(1), 313, 233, 40);
    }

    private static void drawSettingsIcon(Graphics graphics) {
        graphics.drawImage(loadImage(77), 313, 233, 40);
    }

    private void drawSoundPrompt(Graphics graphics) {
        clearBackground(graphics);
        ImageText.drawOutlinedText(graphics, "是否开启声音？", 160, 120, 33, 16777215, 0);
        graphics.setColor(16711680);
        graphics.drawString("关闭声音运行会更流畅", 160, 120 + graphics.getFont().getHeight() + 1, 33);
        drawHelpIcon(graphics);
        drawSettingsIcon(graphics);
    }

    public static int toLocalX(int x) {
        return x - getViewX();
    }

    public static int toLocalY(int y) {
        return y - getViewY();
    }

    public static int toScreenY(int y) {
        return y - getViewY();
    }

    // Scans tiles along a horizontal or vertical segment and returns the highest value found;
    // with a unit given, also sets a nudge toward the open side when only one end is blocked.
    public static int snapTileHeight(int x1, int y1, int x2, int y2, Unit unit) {
        int tmp;
        // A segment with x1 == x2 is walked vertically; any other is walked horizontally along y1.
        // The ends are put in order first.
        if (x1 == x2) {
            if (y1 > y2) {
                tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            int best = -1;
            // Samples step by tileHeight, and the far end is always sampled exactly. For example,
            // y1 0, y2 40 and tileHeight 16 sample 0, 16, 32 and 40. tileHeight must be above zero
            // for the walk to reach y2.
            int y = y1;
            while (true) {
                boolean atEnd = false;
                if (y >= y2) {
                    y = y2;
                    atEnd = true;
                }
                int value;
                if ((value = Unit.distance(x1, y)) > best) best = value;
                if (atEnd) break;
                y += tileHeight;
            }
            // The unit only switches this part on; none of its fields are read. If neither case
            // below holds, snapX and snapY keep their earlier values.
            if (unit != null) {
                if (!Unit.isBlocked(Unit.distance(x1, y1))) {
                    int edgeTile;
                    if (Unit.isBlocked(edgeTile = Unit.distance(x1, y1 + 15))) {
                        snapX = 0;
                        snapY = 3;
                    }
                } else if (!Unit.isBlocked(Unit.distance(x1, y2))) {
                    int edgeTile;
                    if (Unit.isBlocked(edgeTile = Unit.distance(x1, y2 - 15))) {
                        snapX = 0;
                        snapY = -3;
                    }
                } else {
                    snapX = 0;
                    snapY = 0;
                }
            }
            return best;
        }
        if (x1 > x2) {
            tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        int best = -1;
        int x = x1;
        while (true) {
            boolean atEnd = false;
            if (x >= x2) {
                x = x2;
                atEnd = true;
            }
            int value;
            if ((value = Unit.distance(x, y1)) > best) best = value;
            if (atEnd) break;
            x += tileWidth;
        }
        if (unit != null) {
            if (!Unit.isBlocked(Unit.distance(x1, y1))) {
                int edgeTile;
                if (Unit.isBlocked(edgeTile = Unit.distance(x1 + 15, y1))) {
                    snapX = 3;
                    snapY = 0;
                }
            } else if (!Unit.isBlocked(Unit.distance(x2, y1))) {
                int edgeTile;
                if (Unit.isBlocked(edgeTile = Unit.distance(x2 - 15, y1))) {
                    snapX = -3;
                    snapY = 0;
                }
            } else {
                snapX = 0;
                snapY = 0;
            }
        }
        return best;
    }

    // Quicksort by draw depth.
    private static void sortTiles(Unit[] units, int lo, int hi) {
        int left = lo;
        int right = hi;
        Object unused = null;
        // Sorts ascending by delay + posY. lo and hi must be valid indices, and equal keys may
        // change order.
        int pivot = units[((lo + hi) / 2)].delay + units[((lo + hi) / 2)].posY;
        while (true) {
            while (units[left].delay + units[left].posY < pivot && left < hi) ++left;
            while (units[right].delay + units[right].posY > pivot && right > lo) --right;
            if (left <= right) {
                Unit temp = units[left];
                units[left] = units[right];
                units[right] = temp;
                ++left;
                --right;
            }
            if (left <= right) continue;
            break;
        }
        if (lo < right) sortTiles(units, lo, right);
        if (hi > left) sortTiles(units, left, hi);
    }

    public static void startBackground(int cycleMax, int[] colors) {
        bgCycle = 0;
        bgCycleMax = cycleMax;
        // bgFrame starts at -1, so advanceBackground must run before the first draw; its first
        // step selects index 0.
        bgFrame = -1;
        bgActive = true;
        bgColors = colors;
    }

    private static void drawBackground2(Graphics graphics) {
        int color;
        // 0xFF00FF marks a frame without a fill
        if ((color = bgColors[bgFrame]) != 16711935) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 320, 240);
        }
    }

    private static void advanceBackground() {
        // bgCycle counts full passes through bgColors, and the effect ends on the first step after
        // it passes cycleMax.
        if (bgCycle > bgCycleMax) {
            bgActive = false;
            return;
        }
        ++bgFrame;
        if (bgFrame >= bgColors.length) {
            bgFrame = 0;
            ++bgCycle;
        }
    }

    private static void drawLayers(Graphics graphics) {
        if (effectActive) drawEffectMode(graphics);
        if (bgActive) drawBackground2(graphics);
        if (vignetteActive) drawVignette(graphics);
        drawSprites(graphics);
        drawFloaters(graphics);
    }

    private static void drawFloaters(Graphics graphics) {
        drawComboCount(graphics);
        for (int index = 0; index < floaters.size(); ++index) {
            int[] floater = (int[]) floaters.elementAt(index);
            // Floater layout is value, x, y, vertical step, horizontal drift, kind. kind indexes
            // this table, so it must be 0, 1 or 2.
            int[] colorIndex = new int[]{40, 38, 39};
            ImageText.drawImageNumber(graphics, floater[1] - getViewX() + floater[4], floater[2] - getViewY(), 33, loadImage(colorIndex[floater[5]]), String.valueOf(floater[0]), 10);
            if (floater[5] == 2) {
                // Kind 2 adds an image 4 pixels per digit left of the number, e.g. 12 pixels for
                // "123".
                graphics.drawImage(loadImage(0), floater[1] - getViewX() + floater[4] - String.valueOf(floater[0]).length() * 80 / 20, floater[2] - getViewY(), 40);
            }
            // y moves by the step, which grows by one each frame. Drift grows away from zero, so a
            // start of 0 drifts left and a positive start drifts right.
            floater[2] += floater[3];
            ++floater[3];
            if (floater[4] > 0) ++floater[4];
            else --floater[4];
            // Kind 2 is removed once its step passes 0; other kinds once it passes -floatLife / 2.
            if (floater[3] > (floater[5] > 1 ? 0 : -floatLife / 2)) {
                floaters.removeElementAt(index);
            }
        }
    }

    public static void addFloater(int value, int x, int y, int kind) {
        // The vertical step starts at floatLife.
        floaters.addElement(new int[]{value, x, y, floatLife, ImageText.randomInt(0, 1), kind});
    }

    private static void drawTitleBar(Graphics graphics) {
        drawImageRegion(graphics, loadImage(26), 0, 0, 170, 164, 2, 320, 0, 24);
    }

    private static void drawVignette(Graphics graphics) {
        Image image = loadImage(2);
        int offsetX = vignetteOffset;
        int offsetY = vignetteOffset;
        int spanX = 320 - offsetX * 2;
        int spanY = 240 - offsetY * 2;
        // One 108x99 corner image is drawn four times, mirrored or rotated (transforms 0, 2, 1,
        // 3), each anchored to its own screen corner. A negative vignetteOffset pushes the copies
        // past the screen edge.
        drawImageRegion(graphics, image, 0, 0, 108, 99, 0, offsetX, offsetY, 20);
        drawImageRegion(graphics, image, 0, 0, 108, 99, 2, offsetX + spanX, offsetY, 24);
        drawImageRegion(graphics, image, 0, 0, 108, 99, 1, offsetX, offsetY + spanY, 36);
        drawImageRegion(graphics, image, 0, 0, 108, 99, 3, offsetX + spanX, offsetY + spanY, 40);
    }

    private static void updateVignette() {
        // From -24 the corners slide in 8 a frame and reach the edge in 3 frames. The effect ends
        // on each sixth tick of vignetteTimer, which is never reset here, and the offset is
        // rewound to -24.
        if (vignetteOffset < 0) vignetteOffset += 8;
        if (++vignetteTimer % 6 == 0) {
            vignetteActive = false;
            vignetteOffset = -24;
        }
    }

    private static void updateEffects() {
        if (bgActive) advanceBackground();
        if (vignetteActive) updateVignette();
        if (effectActive) updateEffectMode();
    }

    private static void showText(String title, String text, int icon) {
        startText(title, text, icon, 11, panelTop + 5, 298, panelHeight - 10);
    }

    private static void startText(String title, String text, int icon, int messageX, int textTop, int wrapWidth, int boxHeight) {
        GameCanvas.messageX = messageX;
        GameCanvas.textTop = textTop;
        inCutscene = true;
        inDialog = false;
        GameCanvas.title = title;
        messageText = text;
        textOffset = 0;
        // Each text line takes the font height plus 1 pixel.
        linesPerPage = boxHeight / (font.getHeight() + 1);
        titleIcon = icon;
        pageStart = 0;
        layoutText(wrapWidth);
    }

    // Wraps the message into lines; text between '[' and ']' is drawn in red, '^' breaks the line.
    private static boolean layoutText(int wrapWidth) {
        if (messageText == null) return true;
        boolean finished = false;
        lineWidth = wrapWidth;
        wrapLines.removeAllElements();
        markers.removeAllElements();
        inMarker = false;
        markerWrapped = false;
        buildBuf.delete(0, buildBuf.length());
        // finished is true only when the offset already sits at or past the last char.
        if (textOffset >= messageText.length() - 1) finished = true;
        int pos = textOffset;
        while (pos < messageText.length()) {
            char ch;
            if ((ch = messageText.charAt(pos)) == '[' && !inMarker) {
                inMarker = true;
                markStart = wrapLines.size();
                // Each marker entry holds line index, pixel x of its start, and start and end char
                // index within that line. A '[' inside a marker and a ']' outside one are kept as
                // plain text.
                markX = font.stringWidth(buildBuf.toString());
                markLen = buildBuf.length();
            } else if (ch == ']' && inMarker) {
                inMarker = false;
                if (markerWrapped) {
                }
                markEnd = buildBuf.length();
                markers.addElement(new int[]{markStart, markX, markLen, markEnd});
                if (pos >= messageText.length() - 1 && (buildBuf.length() * cjkCharWidth > wrapWidth - font.charWidth('汉') || pos == messageText.length() - 1 || ch == '^')) {
                    wrapLines.addElement(buildBuf.toString());
                    if (inMarker) {
                        markerWrapped = true;
                        markEnd = buildBuf.length();
                        markers.addElement(new int[]{markStart, markX, markLen, markEnd});
                        markStart = wrapLines.size();
                        markX = 0;
                        markLen = 0;
                    }
                    buildBuf.delete(0, buildBuf.length());
                }
            } else {
                if (ch != '^') buildBuf.append(ch);
                // Wrapping counts every char as cjkCharWidth wide and keeps one wide char of
                // margin. For example, a width of 12 with wrapWidth 298 ends a line at 24 chars.
                // '^' is not stored but still ends a line, and the last char always ends one.
                if (buildBuf.length() * cjkCharWidth > wrapWidth - font.charWidth('汉') || pos == messageText.length() - 1 || ch == '^') {
                    wrapLines.addElement(buildBuf.toString());
                    // A marker still open at a line end is closed there and reopened at column 0
                    // of the next line.
                    if (inMarker) {
                        markerWrapped = true;
                        markEnd = buildBuf.length();
                        markers.addElement(new int[]{markStart, markX, markLen, markEnd});
                        markStart = wrapLines.size();
                        markX = 0;
                        markLen = 0;
                    }
                    buildBuf.delete(0, buildBuf.length());
                }
            }
            ++pos;
            ++textOffset;
        }
        ++textOffset;
        lines = (String[]) null;
        lines = new String[wrapLines.size()];
        for (int index = 0; index < lines.length; ++index) {
            lines[index] = (String) wrapLines.elementAt(index);
        }
        markerRanges = (int[][]) null;
        markerRanges = new int[markers.size()][];
        for (int index = 0; index < markerRanges.length; ++index) {
            markerRanges[index] = (int[]) markers.elementAt(index);
        }
        lineTotal = lines.length;
        messageTimer = -20;
        // Each line needs lineWidth timer units to show. Starting at -20, the timer reaches 0 on
        // drawText's first +20 step, so that frame shows nothing.
        messageDuration = wrapLines.size() * lineWidth;
        lineColors = new int[lines.length][];
        for (int index = 0; index < lineColors.length; ++index) {
            lineColors[index] = new int[lines[index].length()];
        }
        for (int index = 0; index < markerRanges.length; ++index) {
            int start = markerRanges[index][2];
            int end = markerRanges[index][3];
            for (int k = start; k < end; ++k) {
                // Marked chars become red (0xFF0000); the rest stay 0.
                lineColors[markerRanges[index][0]][k] = 16711680;
            }
        }
        return finished;
    }

    // Draws the text box; each line is revealed by widening its clip as the timer runs.
    private static void drawText(Graphics graphics) {
        int left = messageX;
        int top = textTop - 1;
        if (messageTimer <= messageDuration) messageTimer += 20;
        // A titleIcon of -1 means no icon.
        if (titleIcon != -1) graphics.drawImage(loadImage(titleIcon), 320, 200, 40);
        drawPanelBox(graphics, 7, panelTop, 306, panelHeight - 7);
        int titleWidth = font.stringWidth(title);
        drawPanelBox(graphics, 7, panelTop - font.getHeight() - 18 + 0, titleWidth + 12, font.getHeight() + 8);
        graphics.setColor(0);
        graphics.drawString(title, 13, panelTop - font.getHeight() - 7 - 6 + 0, 20);
        for (int line = pageStart; line < pageStart + linesPerPage; ++line) {
            if (line >= lines.length) return;
            // The clip width is how far the timer has passed this line's start at line *
            // lineWidth. Lines therefore appear one after another, left to right, at 20 pixels a
            // frame.
            graphics.setClip(left, top + line % linesPerPage * (font.getHeight() + 1), messageTimer - line * lineWidth, font.getHeight() + 1);
            drawColoredLine(graphics, lines[line], lineColors[line], left, top + line % linesPerPage * (font.getHeight() + 1));
        }
    }

    private static void drawColoredLine(Graphics graphics, String text, int[] colors, int x, int y) {
        int lastColor = -1;
        for (int k = 0; k < text.length(); ++k) {
            if (lastColor != colors[k]) {
                lastColor = colors[k];
                graphics.setColor(lastColor);
            }
            // Chars use the fixed cjkCharWidth step that layoutText assumed when wrapping. The
            // colour is set only when it changes.
            graphics.drawChar(text.charAt(k), x + k * cjkCharWidth, y, 20);
        }
    }

    private static void checkTextSkip() {
        if (isPressed(16)) scrollText();
    }

    // First press reveals the whole page, later presses turn pages until the text ends.
    private static void scrollText() {
        if (messageTimer <= messageDuration) {
            messageTimer = messageDuration + 1;
            return;
        }
        pageStart += linesPerPage;
        if (pageStart >= lineTotal) {
            inCutscene = false;
            // State 9 is set by showTaskPrompt, and finishing its text moves to state 10.
            if (state == 9) state = 10;
        }
    }

    // Splits text into lines that fit the width; '^' and '\n' force a break.
    private static String[] wrapText(Font font, String text, int width) {
        Object unused = null;
        // wrapLines is scratch shared with layoutText. Each method copies it into an array before
        // returning, so no result is kept in the vector.
        wrapLines.removeAllElements();
        String partial = "";
        for (int k = 0; k < text.length(); ++k) {
            partial = new StringBuffer().append(partial).append(text.substring(k, k + 1)).toString();
            // Unlike layoutText, this measures real string width. '^' and '\n' end the line and
            // are dropped, and the last char always ends one.
            if (text.charAt(k) == '^' || text.charAt(k) == '\n' || font.stringWidth(partial) > width - font.charWidth('汉') || k == text.length() - 1) {
                if (text.charAt(k) == '\n' || text.charAt(k) == '^') {
                    partial = partial.substring(0, partial.length() - 1);
                }
                wrapLines.addElement(partial);
                partial = "";
            }
        }
        String[] lines = new String[wrapLines.size()];
        for (int k = 0; k < lines.length; ++k) lines[k] = (String) wrapLines.elementAt(k);
        // Gaps come only between lines, so empty text gives -lineGap.
        textHeight = (font.getHeight() + lineGap) * lines.length - lineGap;
        return lines;
    }

    private static void drawMsgLines(Graphics graphics, int x, int y) {
        for (int k = 0; k < msgLines.length; ++k) {
            graphics.drawString(msgLines[k], x, y + k * (font.getHeight() + lineGap), 20);
        }
    }

    private static void showMessage(int mode, String text) {
        inMenuTransition = true;
        menuTransitionStep = 0;
        msgLines = wrapText(font, text, 300);
        msgMode = mode;
        msgTimer = 0;
        switch (mode) {
            case 0:
                // Shift binds looser than minus, so this is (240 - textHeight) / 2; e.g. text 40
                // high starts at y 100.
                msgY = 240 - textHeight >> 1;
                return;
            case 1:
                // Mode 1 starts one font height below the screen and slides up 10 a frame in
                // updateMessage.
                msgY = font.getHeight() + 240;
                break;
        }
    }

    private static void drawMsgBox(Graphics graphics) {
        graphics.setColor(8273245);
        drawMsgLines(graphics, 10, msgY);
    }

    private static void updateMessage() {
        switch (msgMode) {
            case 0:
                // After about 30 frames the transition ends.
                if (msgTimer++ > 30) {
                    inMenuTransition = false;
                    return;
                }
                break;
            case 1:
                if (msgY > 240 - textHeight >> 1) {
                    msgY -= 10;
                    return;
                }
                msgY = 240 - textHeight >> 1;
                if (msgTimer++ > 30) inMenuTransition = false;
                break;
        }
    }

    private static void showTaskPrompt() {
        inCutscene = true;
        state = 9;
        showText("任务提示", getString(taskIndex), -1);
    }

    public static void showToast(String text, int kind) {
        if (kind == 3) {
            // Kind 3 toasts stack upward from y 210, rising by toastSpacing for each toast already
            // shown. Other kinds go to showPopup.
            int y = 210 - fontHeight - toastSpacing * toastTexts.size();
            toastTexts.addElement(text);
            toastPos.addElement(new int[]{320, y, 0});
            return;
        }
        showPopup(text, 290, 1, kind, false);
    }

    private static void drawToasts(Graphics graphics) {
        for (int index = 0; index < toastTexts.size(); ++index) {
            String text = (String) toastTexts.elementAt(index);
            int[] pos = (int[]) toastPos.elementAt(index);
            int textWidth = font.stringWidth(text);
            graphics.setColor(16768908);
            // The box's right edge is pos[0], with 4 pixels of padding on each side. pos[2] counts
            // frames, and the toast is removed after 20.
            graphics.fillRect(pos[0] - textWidth - 4, pos[1], textWidth + 8, fontHeight);
            graphics.setColor(11172148);
            graphics.drawRect(pos[0] - textWidth - 4, pos[1], textWidth + 8, fontHeight);
            graphics.setColor(5061168);
            graphics.drawString(text, pos[0] - 2, pos[1], 24);
            if (pos[2] < 20) ++pos[2];
            else {
                toastTexts.removeElementAt(index);
                toastPos.removeElementAt(index);
            }
        }
    }
}
