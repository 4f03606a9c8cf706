package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a 320x240 screen. State lives in static fields: a script interpreter, screen fades,
 * shake, camera following and tile map loading.
 */
public final class GameCanvas
        extends Canvas implements Runnable {
    public static Font font = smallFont;
    public static final int cjkCharWidth = font.charWidth('中');
    public static final int fontHeight;
    public static Image backBuffer2;
    public static boolean isMenuOpen;
    public static boolean hasNextLevel;
    public static int chapter;
    public static int[] colors2;
    public static Board dialog;
    public static Item[] quickSlots;
    public static Cursor2 cursor3;
    public int cursorIndex;
    public int bonusAttack;
    public int frameCount;
    public Cursor cursor;
    public static Unit[] sprites;
    public static int spriteCount;
    public static boolean blackout;
    public int frameCount2 = 0;
    /**
     * Script variables, indexed by command operands and limited to 16 bits.
     */
    public static final short[] shortTable;
    public static int kind;
    /**
     * equipPage is the running script and cellCount its command index; both are -1 when no script
     * runs.
     */
    public static int equipPage;
    public static int cellCount;
    /**
     * Loaded scripts as [script][command][opcode, operands...].
     */
    public static short[][][] itemGrid;
    public static short[] rowBuffer;
    public static boolean dialogOpen;
    public static boolean commandPending;
    public static Unit focusSprite;
    public static Unit activeSprite;
    public static long lastTickTime;
    public static Vector messageQueue;
    public static boolean autoPlay;
    public int counter;
    public static int state;
    private int lastKeyCode;
    private int keyCode;
    public int scrollOffset;
    public boolean busy;
    public static boolean loading;
    public boolean exiting;
    public static boolean autoSave;
    public static boolean fadeDone;
    public static int cameraScale;
    /**
     * Fade progress, 0 to 10 in modes 0, 1, 4 and 5.
     */
    public static int cursorY;
    public static int bonusA;
    public static int bonusB;
    public static int[] fadeBuffer;
    public static int flashCount;
    /**
     * Shake state: sfxTrack is the pattern, keyPhase the cycles left (-1 endless), bgmTrack the
     * index within the pattern.
     */
    public static byte bgmTrack;
    public static byte sfxTrack;
    public static byte keyPhase;
    public static boolean fadeActive;
    public static int fadeStep;
    public static int cursor2;
    public static final byte[] paletteA;
    public static final byte[] paletteB;
    public static boolean boundsEnabled;
    public static short[] bounds;
    public static int cameraX;
    public static int cameraY;
    /**
     * lastCommand and commandDelay form the camera focus point in map pixels.
     */
    public static int lastCommand;
    public static int commandDelay;
    public static int shakeTime;
    public static Unit cameraTarget;
    public static int cameraSpeed;
    public static boolean cameraSettled;
    public static int animFrames;
    public static int animStep;
    public static boolean useBuffer;
    public static short[][][] tileLayers;
    public static Image[] tileImages;
    public static byte[] tileWidths;
    public static boolean mapReady;
    public static boolean wideMap;
    public static int layerCount;
    public static short[] layerCols;
    public static short[] layerRows;
    public static byte[] tileW;
    public static byte[] tileH;
    public static byte[] layerTypes;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int backTileWidth;
    public static int backTileHeight;
    public static int mapHeight;
    public static int mapTileCols;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int viewTileRows;
    public static int viewTileCols;
    public static int gridHeight;
    public static int gridWidth;
    public static int cellWidth;
    public static int cellHeight;
    public static int layer2PixelWidth;
    public static byte[] dataBytes;
    public static int currentMp;
    public static int baseHp;
    public static int[] cellHealth;
    public static boolean[] cellActive;
    public static int lastKeyX;
    public static int lastKeyY;
    public static boolean pendingSoundAction;

    private static void resetTimers() {
        Unit.leader.hp = Unit.leader.hpMax;
        currentMp = baseHp;
        // cellActive must be at least as long as cellHealth.
        for (int i = 0; i < cellHealth.length; ++i) {
            cellHealth[i] = 0;
            cellActive[i] = true;
        }
    }

    /**
     * Reads the script block at offset: a byte with the script count, then per script a big-endian
     * short kept in rowBuffer, a short command count, and the commands. Returns the offset just
     * past the block. An offset of 0 means there is no block; it returns 1 and leaves itemGrid as
     * it was. The message queue is cleared in both cases.
     */
    private static int loadScripts(int offset) {
        GameCanvas.messageQueue.removeAllElements();
        if (offset == 0) {
            return offset + 1;
        }
        kind = GameCanvas.readByteAt(dataBytes, offset);
        short[][][] scripts = new short[kind][][];
        GameCanvas.itemGrid = scripts;
        GameCanvas.rowBuffer = new short[kind];
        int pos = offset + 1;
        for (int i = 0; i < GameCanvas.itemGrid.length; ++i) {
            GameCanvas.rowBuffer[i] = GameCanvas.readBigEndianShort(dataBytes, pos);
            short[][][] grid = GameCanvas.itemGrid;
            pos += 2;
            int commandCount = GameCanvas.readBigEndianShort(dataBytes, pos);
            pos += 2;
            grid[i] = new short[commandCount][];
            int j = 0;
            while (j < commandCount) {
                // The opcode is a signed byte, so a stored 0xFF arrives as -1, the no-op case in
                // executeCommand.
                byte opcode = GameCanvas.readByteAt(dataBytes, pos);
                ++pos;
                // The stored byte counts operands only; one more slot holds the opcode. Opcode 2
                // with one operand takes 1 + 1 + 2 = 4 bytes and becomes a short[2] {2, target}.
                int length = 1 + GameCanvas.readByteAt(dataBytes, pos);
                ++pos;
                GameCanvas.itemGrid[i][j] = new short[length];
                GameCanvas.itemGrid[i][j][0] = (short) opcode;
                int k = 1;
                while (k < GameCanvas.itemGrid[i][j].length) {
                    short value = GameCanvas.readBigEndianShort(dataBytes, pos);
                    GameCanvas.itemGrid[i][j][k] = value;
                    pos += 2;
                    ++k;
                }
                ++j;
            }
        }
        return pos;
    }

    public static void startScript(int script, int unused) {
        GameCanvas.dialogOpen = true;
        GameCanvas.equipPage = script;
        GameCanvas.cellCount = 0;
        GameCanvas.commandPending = true;
    }

    private static void stopScript() {
        GameCanvas.dialogOpen = false;
        GameCanvas.cellCount = -1;
        GameCanvas.equipPage = -1;
        GameCanvas.commandPending = false;
    }

    public static void runScript() {
        if (!GameCanvas.dialogOpen) {
            return;
        }
        // Reruns the current command. startScript sets the index to 0 without executing anything
        // itself.
        short[] command = GameCanvas.itemGrid[GameCanvas.equipPage][GameCanvas.cellCount];
        GameCanvas.executeCommand(command);
    }

    // Opcodes: -1 and 3 do nothing, 0 updates a variable, 1 jumps to the last operand when
    // the comparison fails, 2 jumps, 4 ends the script and enters an object; others are
    // handled by runExtendedCommand.
    private static void executeCommand(short[] command) {
        short op;
        int mode = 0;
        switch (command[0]) {
            case -1: {
                GameCanvas.advanceScript();
                return;
            }
            case 0: {
                op = command[2];
                mode = command[3];
                // Mode 0 takes a literal from operand 4, mode 1 a variable index from operand 5.
                // Other modes leave the variable unchanged but still advance.
                switch (mode) {
                    case 0: {
                        short[] vars = GameCanvas.shortTable;
                        int index = command[1];
                        short result = GameCanvas.computeValue(GameCanvas.shortTable[command[1]], op, command[4]);
                        vars[index] = result;
                        break;
                    }
                    case 1: {
                        short[] vars = GameCanvas.shortTable;
                        int index = command[1];
                        short result = GameCanvas.computeValue(GameCanvas.shortTable[command[1]], op, GameCanvas.shortTable[command[5]]);
                        vars[index] = result;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                GameCanvas.advanceScript();
                return;
            }
            case 1: {
                boolean passed = false;
                short var = command[1];
                op = command[2];
                mode = command[3];
                switch (mode) {
                    case 0: {
                        passed = GameCanvas.compareValues(GameCanvas.shortTable[var], op, command[4]);
                        break;
                    }
                    case 1: {
                        passed = GameCanvas.compareValues(GameCanvas.shortTable[var], op, GameCanvas.shortTable[command[5]]);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (passed) {
                    GameCanvas.advanceScript();
                    return;
                }
                // The jump target is stored one short of the command wanted, because advanceScript
                // adds one before running. A target of 5 resumes at command 6.
                GameCanvas.cellCount = command[command.length - 1];
                GameCanvas.advanceScript();
                return;
            }
            case 2: {
                // Same off-by-one as the conditional jump: operand 5 continues at index 6.
                GameCanvas.cellCount = command[1];
                GameCanvas.advanceScript();
                return;
            }
            case 3: {
                GameCanvas.advanceScript();
                return;
            }
            case 4: {
                // The script is stopped before the object is entered, so a script that onTouch may
                // start is not cleared afterwards.
                GameCanvas.stopScript();
                if (GameCanvas.focusSprite != null) {
                    GameCanvas.focusSprite.leave();
                    activeSprite = null;
                }
                Unit unit = GameCanvas.findObjectById(command[1]);
                unit.enter();
                unit.onTouch();
                return;
            }
            default: {
                GameCanvas.runExtendedCommand(command);
                return;
            }
        }
    }

    private static void advanceScript() {
        GameCanvas.commandPending = true;
        ++GameCanvas.cellCount;
        // Execution stops once the index reaches the script's last entry, so the final command of
        // each script is never run from here. Each command runs inside the call of the one before
        // it, so the call depth grows by one per command until some command returns without
        // advancing.
        if (GameCanvas.cellCount < GameCanvas.itemGrid[GameCanvas.equipPage].length - 1) {
            short[] command = GameCanvas.itemGrid[GameCanvas.equipPage][GameCanvas.cellCount];
            GameCanvas.executeCommand(command);
            return;
        }
        GameCanvas.stopScript();
    }

    /**
     * Ops 0 to 5 are <, <=, >, >=, ==, !=. Any other op returns false, which makes opcode 1 jump.
     */
    private static boolean compareValues(int value, int op, int operand) {
        switch (op) {
            case 0: {
                if (value < operand) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (value <= operand) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (value > operand) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (value >= operand) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (value == operand) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (value != operand) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static short computeValue(int value, int op, int operand) {
        int sum;
        int result = value;
        switch (op) {
            case 2: {
                result = value - operand;
                break;
            }
            case 6: {
                sum = value + operand;
                result = sum;
                break;
            }
            case 5: {
                result = value % operand;
                break;
            }
            case 3: {
                result = value * operand;
                break;
            }
            case 8: {
                result = value & operand;
                break;
            }
            case 11: {
                // Bitwise NOT of the operand; the old value is ignored.
                result = operand ^ -1;
                break;
            }
            case 4: {
                // Ops 4 and 5 throw ArithmeticException when the operand is 0.
                result = value / operand;
                break;
            }
            case 12: {
                result = value << operand;
                break;
            }
            case 13: {
                result = value >> operand;
                break;
            }
            case 7: {
                // Absolute value of the operand; the old value is ignored. Ops 1 and 6 both add,
                // op 0 assigns, and an unknown op returns the value unchanged.
                result = Math.abs(operand);
                break;
            }
            case 1: {
                sum = value + operand;
                result = sum;
                break;
            }
            case 10: {
                result = value ^ operand;
                break;
            }
            case 0: {
                result = operand;
                break;
            }
            case 9: {
                int or = value | operand;
                result = or;
                break;
            }
        }
        // Only results above 32767 throw. Results below -32768 are truncated by the cast instead,
        // so -32769 becomes 32767.
        if (result > Short.MAX_VALUE) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) result;
    }

    /**
     * The platform calls this when the canvas is hidden. Audio is paused and the game state is
     * saved.
     */
    public final void hideNotify() {
        GameCanvas.autoPlay = true;
        Audio.pauseAll();
        pauseState();
    }

    public final void showNotify() {
        GameCanvas.autoPlay = false;
        GameCanvas.pendingSoundAction = true;
        GameCanvas.resetKeys();
    }

    private void pauseState() {
        // The saved state is kept only when not already paused. Without this check a second hide
        // would overwrite it with 51.
        if (GameCanvas.state == 51 || GameCanvas.state == 48) return;
        this.counter = GameCanvas.state;
        GameCanvas.state = 51;
    }

    private void drawPauseScreen(Graphics graphics) {
        GameCanvas.clearBackground(graphics);
        GameCanvas.drawHomeIcon(graphics);
        ImageText.drawText(graphics, "暂停", 160, 120, 33, 0xFFFFFF, 0);
    }

    private void resumeFromPause() {
        // Restores the state saved by pauseState.
        if (GameCanvas.isPressed(64)) {
            GameCanvas.state = this.counter;
            this.counter = -1;
            GameCanvas.pendingSoundAction = true;
        }
    }

    private void setState(int keyCode, int scrollOffset, Object[] args) {
        GameCanvas.resetKeys();
        this.scrollOffset = scrollOffset;
        this.keyCode = keyCode;
        this.lastKeyCode = GameCanvas.state;
        // Flag bits: 1 shows the loading screen, 2 runs handleKeyAction with the previous state, 4
        // runs handleCommand with the new state. Flags 5 show loading and run only handleCommand.
        this.exiting = (scrollOffset & 1) != 0;
        this.resetTransition();
    }

    private void resetTransition() {
        this.busy = false;
        GameCanvas.loading = true;
    }

    private void render(Graphics graphics) {
        this.drawLoading2(graphics);
        this.repaint();
        if (!this.busy) {
            if ((this.scrollOffset & 2) != 0) {
                this.handleKeyAction(this.lastKeyCode);
            }
            // Runs between leaving the old state and entering the new one, while both may still
            // hold large data.
            System.gc();
            if ((this.scrollOffset & 4) != 0) {
                this.handleCommand(this.keyCode);
            }
            this.busy = true;
        }
        // busy is set just above in the same call, so this block always runs and a transition
        // completes within one render.
        if (this.busy) {
            this.exiting = false;
            GameCanvas.loading = false;
            GameCanvas.resetKeys();
            GameCanvas.state = this.keyCode;
            GameCanvas.lastKeyX = -1;
            GameCanvas.lastKeyY = -1;
            GameCanvas.pendingSoundAction = true;
        }
    }

    private void drawLoading2(Graphics graphics) {
        if (!this.exiting) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        ImageText.drawText(graphics, "读取中...", 160, 120, 17, 7426864, 0xFFFFFF);
    }

    private static void startFadeOut() {
        // Starts mode 1 already at step 10, so the first updateFade finishes it and drawFade then
        // blacks out the whole screen.
        GameCanvas.cameraScale = 1;
        GameCanvas.cursorY = 10;
        GameCanvas.autoSave = true;
        GameCanvas.fadeDone = false;
    }

    /**
     * Mode 0 and 4 count down from 10, modes 1 and 5 count up from 0, mode 3 closes side bars from
     * 0 to 160, and mode 2 opens them from 160. Leader state 8 also stops the camera from matching
     * the leader's speed.
     */
    private static void startFade(int mode) {
        Unit.leader.setState(8, true);
        GameCanvas.cameraScale = mode;
        GameCanvas.autoSave = true;
        GameCanvas.fadeDone = false;
        switch (GameCanvas.cameraScale) {
            case 0: {
                GameCanvas.cursorY = 10;
                return;
            }
            case 1: {
                GameCanvas.cursorY = 0;
                GameCanvas.bonusB = 0;
                return;
            }
            case 3: {
                GameCanvas.cursorY = 0;
                GameCanvas.bonusA = 0;
                GameCanvas.bonusB = 2;
                return;
            }
            case 5: {
                GameCanvas.cursorY = 0;
                GameCanvas.bonusB = 4;
                return;
            }
            case 2: {
                GameCanvas.bonusA = 160;
                return;
            }
            case 4: {
                GameCanvas.cursorY = 10;
                return;
            }
        }
    }

    private static void updateFade() {
        if (GameCanvas.autoSave) {
            switch (GameCanvas.cameraScale) {
                case 0: {
                    int step = GameCanvas.cursorY;
                    GameCanvas.cursorY = step - 1;
                    if (GameCanvas.cursorY >= 0) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.autoSave = false;
                    GameCanvas.cursorY = 0;
                    return;
                }
                case 1: {
                    GameCanvas.cursorY += 1;
                    if (GameCanvas.cursorY < 10) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.autoSave = false;
                    GameCanvas.cursorY = 10;
                    return;
                }
                case 3: {
                    GameCanvas.bonusA += 10;
                    if (GameCanvas.bonusA < 160) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.autoSave = false;
                    GameCanvas.cursorY = 0;
                    return;
                }
                case 2: {
                    GameCanvas.bonusA -= 10;
                    if (GameCanvas.bonusA > 0) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.autoSave = false;
                    GameCanvas.cursorY = 10;
                    return;
                }
                case 5: {
                    if (GameCanvas.cursorY >= 10) {
                        GameCanvas.fadeDone = true;
                        GameCanvas.autoSave = false;
                        GameCanvas.cursorY = 10;
                        return;
                    }
                    int step = GameCanvas.cursorY;
                    GameCanvas.cursorY = step + 1;
                    for (int i = 0; i < GameCanvas.fadeBuffer.length; ++i) {
                        // Alpha rises in tenths of 255 over black. At step 5 it is 255*5/10 = 127,
                        // so 0x7F000000. Multiply and divide bind before the shift.
                        GameCanvas.fadeBuffer[i] = 255 * GameCanvas.cursorY / 10 << 24;
                    }
                    return;
                }
                case 4: {
                    if (GameCanvas.cursorY <= 0) {
                        GameCanvas.fadeDone = true;
                        GameCanvas.autoSave = false;
                        GameCanvas.cursorY = 0;
                        return;
                    }
                    int step = GameCanvas.cursorY;
                    GameCanvas.cursorY = step - 1;
                    for (int i = 0; i < GameCanvas.fadeBuffer.length; ++i) {
                        GameCanvas.fadeBuffer[i] = 255 * GameCanvas.cursorY / 10 << 24;
                    }
                    return;
                }
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        switch (GameCanvas.cameraScale) {
            case 0:
            case 1: {
                graphics.setColor(0);
                // Progress as a 16.16 fraction: step 5 of 10 is 32768.
                int scale = Math.min(GameCanvas.cursorY * 65536 / 10, 65536);
                if (!GameCanvas.fadeDone) {
                    // 15 x 20 grid of blocks, each grown by the fade progress (16.16 fixed point)
                    for (int row = 0; row < 20; ++row) {
                        for (int col = 0; col < 15; ++col) {
                            // 320/15 is not whole, so widths alternate to tile the screen exactly:
                            // x = 0, 21, 42 gives widths 21, 21, 22. Rows are exactly 12 high.
                            int x = col * 320 / 15;
                            int y = row * 240 / 20;
                            int width = (col + 1) * 320 / 15 - x;
                            int height = (row + 1) * 240 / 20 - y;
                            // Cells grow faster the larger row*col is, so the bottom-right fills
                            // first. At half progress (32768) cell (19,14) gets 32768 +
                            // 2*32768*266/64, capped at 65536. Row 0 and column 0 grow with plain
                            // progress. The largest product, 2*65536*266, still fits in an int.
                            int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                            graphics.fillRect(x + 0, y + 0, width * cellScale / 65536, height * cellScale / 65536);
                        }
                    }
                    break;
                }
                // Only odd modes leave the screen black once the fade is done. Mode 0 draws
                // nothing after it ends.
                if (GameCanvas.cameraScale % 2 == 1) {
                    graphics.fillRect(0, 0, 320, 240);
                    return;
                }
                break;
            }
            case 2: 
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.bonusA, 240);
                graphics.fillRect(320 - GameCanvas.bonusA, 0, GameCanvas.bonusA, 240);
                return;
            }
            case 4: 
            case 5: {
                // fadeBuffer must hold at least 320*240 = 76800 ints.
                graphics.drawRGB(GameCanvas.fadeBuffer, 0, 320, 0, 0, 320, 240, true);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void drawFlash(Graphics graphics) {
        // Alternates black and white on each call.
        if (GameCanvas.flashCount % 2 == 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0xFFFFFF);
        }
        graphics.fillRect(0, 0, 320, 240);
        GameCanvas.flashCount = GameCanvas.flashCount + 1;
    }

    private static void startShake(int pattern, int repeats, boolean force) {
        if (repeats < -1) {
            return;
        }
        // A new shake starts only when the shaker is idle, or when it is forced and the current
        // pattern is not 0. Repeat counts below -1 are ignored.
        if (GameCanvas.fadeActive || force && GameCanvas.sfxTrack != 0) {
            GameCanvas.sfxTrack = (byte) pattern;
            GameCanvas.keyPhase = (byte) repeats;
            GameCanvas.bgmTrack = 0;
            GameCanvas.fadeActive = false;
        }
    }

    public static void triggerShake() {
        GameCanvas.startShake(1, 1, true);
    }

    private static void updateShake() {
        if (GameCanvas.keyPhase != 0) {
            byte offsetX = 0;
            byte offsetY = 0;
            byte[] pattern = null;
            switch (GameCanvas.sfxTrack) {
                case 4: {
                    pattern = new byte[]{1, -1};
                    break;
                }
                case 5: {
                    pattern = new byte[]{1, 0};
                    break;
                }
                case 3: {
                    pattern = new byte[]{1, -1, -1, 0, 0, 0};
                    offsetX = pattern[GameCanvas.bgmTrack];
                    offsetY = pattern[GameCanvas.bgmTrack];
                    break;
                }
                case 0: {
                    pattern = paletteA;
                    offsetX = paletteA[GameCanvas.bgmTrack];
                    offsetY = paletteA[GameCanvas.bgmTrack];
                    break;
                }
                case 1: {
                    pattern = paletteB;
                    offsetX = paletteB[GameCanvas.bgmTrack];
                    offsetY = paletteB[GameCanvas.bgmTrack];
                }
            }
            GameCanvas.fadeStep = offsetX;
            GameCanvas.cursor2 = offsetY;
            // The index is compared before it is incremented, so every pattern entry is used once
            // per cycle. For a 2-entry pattern, index 0 moves on to 1, and index 1 wraps to 0 and
            // ends the cycle.
            if (GameCanvas.bgmTrack++ > pattern.length - 2) {
                GameCanvas.bgmTrack = 0;
                // A count of -1 never reaches 0, so the shake repeats until startShake replaces
                // it. Otherwise fadeActive turns true only when the last cycle ends, which marks
                // the shaker idle.
                if (GameCanvas.keyPhase == -1) {
                    GameCanvas.fadeActive = false;
                } else {
                    GameCanvas.keyPhase = (byte) (GameCanvas.keyPhase - 1);
                    GameCanvas.fadeActive = false;
                    if (GameCanvas.keyPhase == 0) {
                        GameCanvas.keyPhase = 0;
                        GameCanvas.fadeActive = true;
                    }
                }
                GameCanvas.fadeStep = 0;
                GameCanvas.cursor2 = 0;
            }
        }
    }

    /**
     * Adds the shake offset and clamps to 0..mapPixelWidth.
     */
    public static int getViewX() {
        int x;
        int result = x = GameCanvas.cameraX + GameCanvas.fadeStep;
        if (x < 0) {
            result = 0;
        } else if (x > GameCanvas.mapPixelWidth) {
            result = GameCanvas.mapPixelWidth;
        }
        return result;
    }

    public static int getViewY() {
        int y;
        int result = y = GameCanvas.cameraY + GameCanvas.cursor2;
        if (y < 0) {
            result = 0;
        } else if (y > GameCanvas.mapPixelHeight) {
            result = GameCanvas.mapPixelHeight;
        }
        return result;
    }

    private static void resetCamera() {
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraTarget = null;
    }

    public static void followSprite(Unit unit, boolean immediate) {
        GameCanvas.cameraTarget = unit;
        GameCanvas.mapReady = immediate;
        GameCanvas.cameraSettled = immediate;
        GameCanvas.updateCamera(immediate);
    }

    private static void moveCameraTo(int x, int y, boolean immediate) {
        // Drops the follow target, which would otherwise overwrite the fixed point on the next
        // update.
        if (GameCanvas.cameraTarget != null) {
            GameCanvas.cameraTarget = null;
        }
        GameCanvas.lastCommand = x;
        GameCanvas.commandDelay = y;
        GameCanvas.mapReady = immediate;
        GameCanvas.cameraSettled = immediate;
        GameCanvas.updateCamera(immediate);
    }

    private static void updateCamera(boolean immediate) {
        int moved;
        if (GameCanvas.cameraTarget != null) {
            GameCanvas.lastCommand = GameCanvas.cameraTarget.posX;
            GameCanvas.commandDelay = GameCanvas.cameraTarget.posY;
        }
        // The focus point is centred on the 320x240 screen, then clamped to [min, max-1]. With no
        // bounds on a 640 px wide map, the camera origin stays within 0..319.
        int targetX = GameCanvas.lastCommand - 160;
        // bounds holds minX, minY, maxX, maxY for the camera origin.
        short min = GameCanvas.boundsEnabled ? GameCanvas.bounds[0] : (short) 0;
        int max = GameCanvas.boundsEnabled ? (int) GameCanvas.bounds[2] : GameCanvas.mapPixelWidth - 320;
        if (targetX < min) {
            targetX = min;
        } else if (targetX >= max) {
            targetX = max - 1;
        }
        int targetY = GameCanvas.commandDelay - 120;
        min = GameCanvas.boundsEnabled ? GameCanvas.bounds[1] : (short) 0;
        max = GameCanvas.boundsEnabled ? (int) GameCanvas.bounds[3] : GameCanvas.mapPixelHeight - 240;
        if (targetY < min) {
            targetY = min;
        } else if (targetY >= max) {
            targetY = max - 1;
        }
        if (GameCanvas.shakeTime > 0) {
            // Odd counts move down 4 and even counts up 4. In immediate mode the result is
            // overwritten below, so the shake only shows while easing.
            GameCanvas.cameraY += GameCanvas.shakeTime % 2 == 1 ? 4 : -4;
            GameCanvas.shakeTime = GameCanvas.shakeTime - 1;
        }
        if (immediate) {
            GameCanvas.cameraX = targetX;
            GameCanvas.cameraY = targetY;
            // Stores the clamped centre, so the next eased move starts from a reachable focus
            // point.
            GameCanvas.lastCommand = targetX + 160;
            GameCanvas.commandDelay = targetY + 120;
        } else {
            int dx = targetX - GameCanvas.cameraX;
            int dy = targetY - GameCanvas.cameraY;
            int speedX = GameCanvas.cameraSpeed;
            int speedY = GameCanvas.cameraSpeed;
            // keep up with the leader when it moves faster than the camera
            if (!Unit.leader.hasState(8)) {
                int leaderSpeedX = speedX < Math.abs(Unit.leader.moveX + Unit.leader.velX + Unit.leader.pushVelX) ? Math.abs(Unit.leader.moveX + Unit.leader.velX + Unit.leader.pushVelX) : speedX;
                speedX = leaderSpeedX;
                moved = speedY < Math.abs(Unit.leader.moveY + Unit.leader.velZ + Unit.leader.pushVelY) ? Math.abs(Unit.leader.moveY + Unit.leader.velZ + Unit.leader.pushVelY) : speedY;
                speedY = moved;
            }
            if (dx > 0) {
                moved = GameCanvas.cameraX + speedX;
                GameCanvas.cameraX = moved;
                if (moved > targetX) {
                    GameCanvas.cameraX = targetX;
                }
            } else if (dx < 0) {
                moved = GameCanvas.cameraX - speedX;
                GameCanvas.cameraX = moved;
                if (moved < targetX) {
                    GameCanvas.cameraX = targetX;
                }
            }
            if (dy > 0) {
                moved = GameCanvas.cameraY + speedY;
                GameCanvas.cameraY = moved;
                if (moved > targetY) {
                    GameCanvas.cameraY = targetY;
                }
            } else if (dy < 0) {
                moved = GameCanvas.cameraY - speedY;
                GameCanvas.cameraY = moved;
                if (moved < targetY) {
                    GameCanvas.cameraY = targetY;
                }
            }
        }
        // Within one pixel on both axes counts as settled.
        if (Math.abs(targetX - GameCanvas.cameraX) <= 1 && Math.abs(targetY - GameCanvas.cameraY) <= 1) {
            GameCanvas.cameraSettled = true;
        } else {
            GameCanvas.cameraSettled = false;
        }
    }

    private static void unloadMap() {
        GameCanvas.tileWidths = null;
        GameCanvas.layerCols = null;
        GameCanvas.layerRows = null;
        GameCanvas.tileW = null;
        GameCanvas.tileH = null;
        GameCanvas.tileLayers = null;
    }

    private static void loadMapLayers(int map, int entry) {
        DataInputStream dataInputStream = null;
        try {
            int row = 0;
            dataInputStream = GameCanvas.openEntryStream("/p" + map + ".bin", entry);
            GameCanvas.layerCount = dataInputStream.readUnsignedByte();
            GameCanvas.layerTypes = new byte[GameCanvas.layerCount];
            GameCanvas.layerCols = new short[GameCanvas.layerCount];
            GameCanvas.layerRows = new short[GameCanvas.layerCount];
            GameCanvas.tileW = new byte[GameCanvas.layerCount];
            GameCanvas.tileH = new byte[GameCanvas.layerCount];
            GameCanvas.tileLayers = new short[GameCanvas.layerCount][][];
            int layer = 0;
            while (layer < GameCanvas.layerCount) {
                GameCanvas.layerTypes[layer] = dataInputStream.readByte();
                // The first short goes to layerRows and sizes the inner dimension, the second to
                // layerCols and the outer one. initMapSize reads layerCols as the row count,
                // matching this.
                GameCanvas.layerRows[layer] = dataInputStream.readShort();
                GameCanvas.layerCols[layer] = dataInputStream.readShort();
                GameCanvas.tileW[layer] = dataInputStream.readByte();
                GameCanvas.tileH[layer] = dataInputStream.readByte();
                GameCanvas.tileLayers[layer] = new short[GameCanvas.layerCols[layer]][GameCanvas.layerRows[layer]];
                // the last layer is stored as bytes, the others as shorts
                if (layer + 1 == GameCanvas.layerCount) {
                    row = 0;
                    while (row < GameCanvas.layerCols[layer]) {
                        int col = 0;
                        while (col < GameCanvas.layerRows[layer]) {
                            // Stored bytes are signed, so values 128 to 255 become negative
                            // shorts.
                            GameCanvas.tileLayers[layer][row][col] = (short) dataInputStream.readByte();
                            ++col;
                        }
                        ++row;
                    }
                } else {
                    row = 0;
                    while (row < GameCanvas.layerCols[layer]) {
                        int col = 0;
                        while (col < GameCanvas.layerRows[layer]) {
                            GameCanvas.tileLayers[layer][row][col] = dataInputStream.readShort();
                            ++col;
                        }
                        ++row;
                    }
                }
                ++layer;
            }
        }
        catch (Exception exception) {
            GameCanvas.logError(exception);
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException e) {}
            }
        }
    }

    private static void loadTileImages(boolean packed) {
        // Loads only when the cache is empty. releaseMapData clears it and unloadMap does not, so
        // only the former forces a reload.
        if (GameCanvas.tileImages == null) {
            GameCanvas.tileImages = new Image[ResourceTable.imageIds[GameCanvas.chapter].length];
            GameCanvas.tileWidths = new byte[GameCanvas.tileImages.length];
            int index = 0;
            while (index < GameCanvas.tileImages.length) {
                try {
                    int imageId = ResourceTable.imageIds[GameCanvas.chapter][index];
                    // Consecutive equal ids share one Image.
                    if (index > 0 && ResourceTable.imageIds[GameCanvas.chapter][index - 1] == imageId) {
                        GameCanvas.tileImages[index] = GameCanvas.tileImages[index - 1];
                    } else if (packed) {
                        DataInputStream dataInputStream = null;
                        try {
                            dataInputStream = GameCanvas.openEntryStream("/bi.bin", imageId);
                            int size = dataInputStream.readUnsignedShort();
                            byte[] data = new byte[size];
                            dataInputStream.read(data);
                            GameCanvas.tileImages[index] = Image.createImage(data, 0, size);
                        }
                        catch (Exception exception) {}
                        finally {
                            if (dataInputStream != null) {
                                try {
                                    dataInputStream.close();
                                }
                                catch (IOException e) {}
                            }
                        }
                    } else {
                        GameCanvas.tileImages[index] = Image.createImage("/" + ResourceTable.imageNames[imageId]);
                    }
                }
                catch (IOException e) {
                    new StringBuffer().append("!!! /").append(ResourceTable.imageNames[ResourceTable.imageIds[GameCanvas.chapter][index]]).toString();
                    GameCanvas.logError(e);
                }
                // Tiles per image row, e.g. a 160 px image with 16 px tiles gives 10. tileW is
                // indexed by image position, so image i pairs with layer i. The byte cast holds at
                // most 127.
                GameCanvas.tileWidths[index] = (byte) (GameCanvas.tileImages[index].getWidth() / GameCanvas.tileW[index]);
                ++index;
            }
        }
    }

    private static void initMapSize() {
        // Reads layers 0 and 2 and the last layer, so the map needs at least three layers.
        GameCanvas.wideMap = GameCanvas.layerTypes[GameCanvas.layerCount - 1] == 1;
        GameCanvas.mapHeight = GameCanvas.layerCols[0];
        GameCanvas.mapTileCols = GameCanvas.layerRows[0];
        GameCanvas.tileWidth = GameCanvas.tileW[0];
        GameCanvas.tileHeight = GameCanvas.tileH[0];
        GameCanvas.mapPixelWidth = GameCanvas.mapTileCols * GameCanvas.tileWidth;
        GameCanvas.mapPixelHeight = GameCanvas.mapHeight * GameCanvas.tileHeight;
        GameCanvas.gridHeight = GameCanvas.layerCols[2];
        GameCanvas.gridWidth = GameCanvas.layerRows[2];
        GameCanvas.cellWidth = GameCanvas.tileW[2];
        GameCanvas.cellHeight = GameCanvas.tileH[2];
        GameCanvas.layer2PixelWidth = GameCanvas.gridHeight * GameCanvas.cellWidth;
        // Rounds the buffer up to whole tiles with at least one spare tile. With 16 px tiles: 320
        // becomes 336 (21 tiles). With 24 px tiles: 320 + 8 = 328, then 13*24 + 24 = 336. A tile
        // size of 0 throws ArithmeticException.
        GameCanvas.backTileWidth = 320 + 320 % GameCanvas.tileWidth;
        GameCanvas.backTileWidth = (GameCanvas.backTileWidth / GameCanvas.tileWidth) * GameCanvas.tileWidth + GameCanvas.tileWidth;
        GameCanvas.backTileHeight = 240 + 240 % GameCanvas.tileHeight;
        GameCanvas.backTileHeight = (GameCanvas.backTileHeight / GameCanvas.tileHeight) * GameCanvas.tileHeight + GameCanvas.tileHeight;
        GameCanvas.viewTileRows = GameCanvas.backTileHeight / GameCanvas.tileHeight;
        GameCanvas.viewTileCols = GameCanvas.backTileWidth / GameCanvas.tileWidth;
        if (GameCanvas.useBuffer) {
            GameCanvas.backBuffer = Image.createImage(GameCanvas.backTileWidth, GameCanvas.backTileHeight);
            GameCanvas.backGraphics = GameCanvas.backBuffer.getGraphics();
        }
        GameCanvas.loadTileImages(false);
        if (GameCanvas.wideMap) {
            GameCanvas.animFrames = 4;
            GameCanvas.animStep = 3;
        } else {
            GameCanvas.animFrames = 4;
            GameCanvas.animStep = 4;
        }
        GameCanvas.mapReady = true;
    }

    private static void releaseMapData() {
        GameCanvas.tileLayers = null;
        GameCanvas.tileImages = null;
        GameCanvas.layerCols = null;
        GameCanvas.layerRows = null;
        GameCanvas.tileW = null;
        GameCanvas.tileH = null;
        GameCanvas.backBuffer = null;
        GameCanvas.backGraphics = null;
    }
}
