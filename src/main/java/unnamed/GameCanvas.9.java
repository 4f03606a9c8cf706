package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font font = GameCanvas.defaultFont;
    /**
     * Measured on a full-width CJK glyph, so this is the width of one wide character.
     */
    public static final int charWidth = GameCanvas.font.charWidth('\u4e2d');
    public static final int charHeight;
    public static Image bufferImage;
    public static Main midlet;
    public static boolean dirty;
    public static int chapter;
    public static int currentLevel;
    public static int tickCount;
    public static int[] statTable;
    public static MapLayer mapLayer;
    public static int frameCounter3;
    public int cursorIndex;
    public int bonusAttack;
    public Cursor cursor;
    public static Unit[] sprites;
    public static final short[] shortTable;
    public static short[][][] itemGrid;
    public static short[] shortValues;
    public static boolean dialogOpen;
    public static boolean paused;
    public static int roundIndex;
    public static int roundCount;
    public static Unit activeSprite;
    public static Unit cameraTarget;
    public static long lastFrameTime;
    public static Vector messageQueue;
    public static boolean loading;
    public int savedState;
    public static int state;
    public boolean initialized;
    public static boolean shaking;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static byte moveDirection;
    public static byte faceDirection;
    public static boolean autoMode;
    public static int targetX;
    public static int targetY;
    public static final byte[] offsetsX;
    public static final byte[] offsetsY;
    public static boolean victory;
    public static short[] levelData;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCols;
    public static int tileRows;
    public static int tileSize;
    public static Unit selectedUnit;
    public static int spawnX;
    public static int spawnY;
    public static boolean flagA;
    public static boolean inMenuTransition;
    public static int menuTransitionStep;
    public static int gridOffsetX;
    public static int difficulty;
    public static int panelX;
    public static int panelY;
    public static int currentMp;
    public static int baseHp;
    public static int attack;
    public static int gold;
    public static Item equippedSkill;
    public static Item armorSlot;
    public static Vector activeSprites;
    public static Vector armorList;
    public static Vector activeSkills;
    public static Vector bagItems;
    public static int[] slotCounts;
    public static int displayLevel;
    public static int barCurrent;
    public static int barMax;
    public static int currentIconIndex;
    public static Stack actionStack;
    public int menuLeft = 4;
    public int menuTop = 0;
    public int cellSize = 16;
    public static boolean isHovering;
    public int menuOffsetY = 0;
    public int menuVelocity = 0;
    public static Unit bossUnit;
    /**
     * These take panelX and panelY as they stand when the canvas is constructed.
     */
    public int boardLeft = GameCanvas.panelX + 20;
    public int boardTop = GameCanvas.panelY + 60;
    public int cellHeight2 = 26;
    public int cellSpacing = 10;
    public int cellPadding = 2;
    /**
     * This is computed once at construction: 26 - 2*2 = 22. Changing cellHeight2 or cellPadding
     * later does not update it.
     */
    public int innerCellHeight = cellHeight2 - cellPadding * 2;
    public int boardScrollX = 0;
    public int boardScrollY = 0;
    public static int dexterity;
    public static int[] cellHealth;
    public static boolean[] cellActive;
    public static int[] cellMaxHealth;
    public static int[] cellThreshold;
    public int[] cellFillPixels;
    public int[] cellBackPixels;
    private String[] menuItems;
    public Scene sceneHandler;
    public String[] helpText = {"", "<游戏名称>\r\n吕布传-真三国无双"};
    public int previousScreen;
    public int backgroundColor = 11702608;
    public static int lastKeyX;
    public static int lastKeyY;
    public static int defaultMenuAction;
    public static boolean pendingSoundAction;
    private static String[] wrappedLines;
    private static int textCharIndex;
    public static Vector lineBuffer;
    private static String textContent;
    private static int textWidth;
    private static int linesRemaining;
    private static int linesPerPage2;
    private static int visibleLineCount;
    private static int lineTimer;
    public static int textReturnScreen;
    public static int comboCount;
    public static int comboTimer;
    public Unit battleSprite;
    public static boolean effectActive;
    public static int effectMode;
    private static int[] rainX;
    private static int[] rainY;
    private static int[] rainLength;
    private static int[] rainOffset;
    public int checksum;

    //
    // Save game data into a counter/record
    //
    private void saveGame(Counter target, boolean showNotice) {
        // The order of writes below is the save layout, so any reader has to consume the values in
        // exactly this order. The fixed 255-slot buffer throws ArrayIndexOutOfBoundsException if
        // the lists together need more slots.
        int[] values = new int[255];
        int index = 0;

        values[index++] = Unit.leader.level;
        values[index++] = chapter;
        values[index++] = dexterity;
        values[index++] = currentLevel;
        values[index++] = difficulty;
        values[index++] = gridOffsetX;
        values[index++] = gold;
        values[index++] = attack;
        values[index++] = currentMp;
        values[index++] = barCurrent;
        values[index++] = shortTable[0];
        values[index++] = currentIconIndex;

        values[index++] = activeSprites.size();
        for (int i = 0; i < activeSprites.size(); i++) {
            Item item = (Item) activeSprites.elementAt(i);
            values[index++] = item.type.id;
            values[index++] = item.level;
            values[index++] = item.exp;
        }

        values[index++] = armorList.size();
        for (int i = 0; i < armorList.size(); i++) {
            Item item = (Item) armorList.elementAt(i);
            values[index++] = item.type.id;
            values[index++] = item.level;
            values[index++] = item.exp;
        }

        // Only the levels are written here, with no count in front, so a reader must already know
        // how many skills activeSkills holds.
        for (int i = 0; i < activeSkills.size(); i++) {
            Bonus bonus = (Bonus) activeSkills.elementAt(i);
            values[index++] = bonus.level;
        }

        for (int i = 0; i < 4; i++) {
            values[index++] = slotCounts[i];
        }

        // indexOf gives -1 when the item is not in the list, and that -1 is stored as is.
        values[index++] = activeSprites.indexOf(equippedSkill);
        values[index++] = armorList.indexOf(armorSlot);

        values[index++] = bagItems.size();
        for (int i = 0; i < bagItems.size(); i++) {
            Item item = (Item) bagItems.elementAt(i);
            values[index++] = item.type.id;
            values[index++] = item.count;
        }

        values[index++] = checksum;

        // The record keeps only the slots actually filled. For example, 12 header values plus one
        // empty list gives a record shorter than 255.
        int[] trimmed = new int[index];
        System.arraycopy(values, 0, trimmed, 0, index);
        target.setValues(trimmed);
        target.save();

        if (showNotice) {
            actionStack.push(new TimedPopup("保存成功"));
        }
    }

    private static void drawTitle(Graphics graphics) {
        drawDialogs(graphics);
    }

    private static void clearIdleTimer() {
        if (!updateTopDialog()) {
            state = 10;
        }
    }

    //
    // Draw the side panel UI (HP/MP, state slots, etc.)
    //
    private void drawSidePanel(Graphics graphics) {
        int hpBarHeight = 5;
        int mpBarHeight = 5;

        // Smooth out panel hover motion before drawing
        if (isHovering && menuVelocity < 13) {
            menuVelocity++;
            menuOffsetY = menuOffsetY - menuVelocity;
        }

        if (!isHovering && menuVelocity > 0) {
            menuOffsetY = menuOffsetY + menuVelocity;
            menuVelocity--;
        }
        menuTop = menuOffsetY;

        recalculateStats();

        graphics.drawImage(loadImage(58), menuLeft, menuTop, 0);
        int hpColor = 0xBF3C15;
        // The HP bar blinks on alternate frames once HP drops below a third of max.
        if (Unit.leader.hp < Unit.leader.hpMax / 3 && frameCounter3 % 2 == 0) {
            hpColor = 0;
        }
        drawBar(graphics, hpColor, Unit.leader.hp, Unit.leader.hpMax, menuLeft + 54, menuTop + 14, 58, hpBarHeight); // HP
        drawBar(graphics, 0x47A4B5, currentMp, baseHp, menuLeft + 61, menuTop + 22, 58, mpBarHeight); // MP
        if (currentMp == baseHp && frameCounter3 % 2 == 0) {
            graphics.setColor(0xF0F0F0);
            graphics.drawRect(menuLeft + 61, menuTop + 22, 57, mpBarHeight - 1);
        }
        ImageText.drawText(graphics, menuLeft + 16, menuTop + 37, 0, loadImage(18), String.valueOf(displayLevel));

        // This is the vertical position of the lower panel, which moves opposite to the top one.
        // At full hover it is 200 + 91 = 291, below the 240-pixel screen.
        int xOffset = 200 - menuOffsetY;
        int yOffset = 8;
        graphics.drawImage(loadImage(61), 92, xOffset, 0);

        int energyColor = 0x368C11;
        drawBar(graphics, energyColor, barCurrent, barMax, 92 + yOffset, xOffset + 32, 120, 2);
        int[][] cellOffsets = {{11, 14}, {34, 14}, {88, 14}, {111, 14}, {60, 5}};
        int tileWidth = cellSize;
        int cellCount = cellMaxHealth.length;
        // cellOffsets has five rows, so cellMaxHealth must not be longer than five. slotCounts and
        // cellThreshold must be at least as long as cellMaxHealth.
        for (int i = 0; i < cellCount; i++) {
            int drawX = 92 + cellOffsets[i][0] - 1;
            int drawY = xOffset + cellOffsets[i][1] - 1;
            // A slot count of -1 marks an empty cell, which gets no icon and no fill.
            if (slotCounts[i] != -1) {
                drawImageRegion(graphics, loadImage(23), slotCounts[i] * tileWidth, 0, tileWidth, 16, 0, drawX, drawY, 0);
                if (currentMp < cellThreshold[i]) {
                    graphics.drawRGB(cellBackPixels, 0, cellSize, drawX, drawY, cellSize, cellSize, true);
                }
                // This continue also skips the extra overlay for index 4 whenever that cell's max
                // is not positive.
                if (cellMaxHealth[i] <= 0) {
                    continue;
                }
                // The fill is drawn from the bottom up in proportion to health. For example, 8 of
                // 16 health in a 16-pixel cell gives 8 pixels, drawn from drawY + 8.
                int fillHeight = cellHealth[i] * tileWidth / cellMaxHealth[i];
                graphics.drawRGB(cellFillPixels, 0, cellSize, drawX, drawY + cellSize - fillHeight, cellSize, fillHeight, true);
            }
            if (i == 4) {
                int altDrawY = xOffset + 5;
                if (currentMp != baseHp) {
                    graphics.drawRGB(cellBackPixels, 0, cellSize, 152, altDrawY, cellSize, cellSize, true);
                }
                if (cellMaxHealth[i] > 0) {
                    int fillHeight = cellHealth[i] * tileWidth / cellMaxHealth[i];
                    graphics.drawRGB(cellFillPixels, 0, cellSize, 152, altDrawY + cellSize - fillHeight, cellSize, fillHeight, true);
                }
            }
        }
        // The icon strip is split evenly across the five cells: 25 / 5 = 5 pixels each.
        int iconWidth = 25 / cellOffsets.length;
        for (int i = 0; i < cellOffsets.length; i++) {
            drawImageRegion(graphics, loadImage(62), i * iconWidth, 0, iconWidth, 7, 0, 92 + cellOffsets[i][0] - 2, xOffset + cellOffsets[i][1] - 2, 0);
        }
    }

    //
    // Update the hover state used by the side panel
    //
    private static void updateHoverState() {
        // The panels slide away while the leader has state 8, or when the leader is drawn within
        // 40 pixels of the top or more than 200 pixels down the screen.
        if (Unit.leader.hasState(8) || Unit.leader.y - getViewY() > 200 || Unit.leader.y - getViewY() < 40) {
            isHovering = true;
        } else {
            isHovering = false;
        }
    }

    //
    // Draw a progress bar filled in proportion to value / max
    //
    private static void drawBar(Graphics graphics, int color, int value, int max, int x, int y, int width, int height) {
        // A non-positive max returns early, which avoids the division below.
        if (max <= 0) {
            return;
        }
        // Clamping keeps the fill inside the bar. For example, width 58 with value 30 of max 90
        // fills 58*30/90 = 19 pixels.
        if (value > max) {
            value = max;
        } else if (value < 0) {
            value = 0;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, width * value / max, height);
    }

    private void drawBossHealth(Graphics graphics) {
        // The boss bar is shown only when difficulty is 2.
        if (GameCanvas.difficulty != 2) {
            return;
        }
        if (GameCanvas.bossUnit != null && GameCanvas.bossUnit.hp > 0 && !Unit.leader.hasState(8)) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(20, 180, 280, 6);
            int hpColor = 0xBF3C15;
            // The boss bar blinks below a quarter of max HP, a lower threshold than the leader's
            // one third.
            if (GameCanvas.bossUnit.hp < GameCanvas.bossUnit.hpMax / 4 && frameCounter3 % 2 == 0) {
                hpColor = 0;
            }
            drawBar(graphics, hpColor, GameCanvas.bossUnit.hp, GameCanvas.bossUnit.hpMax, 20, 180, 280, 6);
            graphics.setColor(0);
            graphics.drawRect(20, 180, 280, 6);
        }
    }

    //
    // Draw the skill board (map-style node UI)
    //
    private void drawSkillBoard(Graphics graphics) {
        // In each row, [0] is compared with chapter, [1] and [2] are the grid column and row, [3]
        // is 1 for a boss cell or 2 for home, and [4] to [7] flag connectors on the top, bottom,
        // left and right edges.
        int[][] data = skillTable[GameCanvas.currentLevel];
        int bgColor = 11172148;
        int borderColor = 9289341;
        int strokeColor = 5259061;

        // Draw the frame and canvas background
        graphics.drawImage(loadImage(28), panelX, panelY, 0);

        Image hereIcon = loadImage(57);
        Image bossIcon = loadImage(56);
        Image homeIcon = loadImage(14);
        graphics.setColor(strokeColor);
        graphics.fillRect(boardLeft - 5 - 2, boardTop - 5 - 2, 146, 90);

        graphics.setColor(bgColor);
        graphics.fillRect(boardLeft - 5, boardTop - 5, 142, 86);
        // Clipping keeps scrolled cells inside the 142x86 board area. The clip is reset to the
        // full screen before the legend is drawn.
        graphics.setClip(boardLeft - 5, boardTop - 5, 142, 86);

        int maxRight = 0;
        int maxBottom = 0;
        int minLeft = 0;
        int minTop = 0;

        // Draw each grid cell and connectors
        for (int i = 0; i < data.length; i++) {
            int cellX = boardLeft + cellHeight2 * data[i][1] + boardScrollX;
            int cellY = boardTop + cellHeight2 * data[i][2] + boardScrollY;
            // The minimums start from the first cell rather than 0, because cells scrolled right
            // would otherwise never lower them. The maximums start at 0, which is below any
            // on-screen position.
            if (i == 0) {
                minLeft = cellX;
                minTop = cellY;
            }

            maxRight = Math.max(maxRight, cellX);
            maxBottom = Math.max(maxBottom, cellY);
            minLeft = Math.min(minLeft, cellX);
            minTop = Math.min(minTop, cellY);

            if (data[i][4] == 1) {
                graphics.setColor(borderColor);
                graphics.fillRect(cellX + (cellHeight2 - cellSpacing) / 2, cellY, cellSpacing, cellPadding);
            }
            if (data[i][5] == 1) {
                graphics.setColor(borderColor);
                graphics.fillRect(cellX + (cellHeight2 - cellSpacing) / 2, cellY + innerCellHeight + cellPadding, cellSpacing, cellPadding);
            }
            if (data[i][6] == 1) {
                graphics.setColor(borderColor);
                graphics.fillRect(cellX, cellY + (cellHeight2 - cellSpacing) / 2, cellPadding, cellSpacing);
            }
            if (data[i][7] == 1) {
                graphics.setColor(borderColor);
                graphics.fillRect(cellX + cellPadding + innerCellHeight, cellY + (cellHeight2 - cellSpacing) / 2, cellPadding, cellSpacing);
            }
            graphics.setColor(borderColor);
            if (data[i][3] == 1) {
                graphics.setColor(0x9C1818);
            }
            graphics.fillRect(cellX + cellPadding, cellY + cellPadding, innerCellHeight, innerCellHeight);

            graphics.setColor(strokeColor);
            graphics.drawRect(cellX + cellPadding, cellY + cellPadding, innerCellHeight, innerCellHeight);
            if (data[i][3] == 1) {
                graphics.drawImage(bossIcon, cellX + cellHeight2 / 2, cellY + cellHeight2 / 2, 33);
            } else if (data[i][3] == 2) {
                graphics.drawImage(homeIcon, cellX + cellHeight2 / 2, cellY + cellHeight2 / 2, 33);
            }
            // The marker for the current chapter shows on three frames out of every six.
            if (data[i][0] == GameCanvas.chapter && frameCounter3 % 6 >= 3) {
                graphics.drawImage(hereIcon, cellX + cellHeight2 / 2, cellY + cellHeight2 / 2, 17);
            }
        }

        // Draw the board legend labels
        graphics.setClip(0, 0, 320, 240);
        int labelX = boardLeft;
        int labelY = boardTop + 86;
        TextRenderer.drawText(graphics, "按方向键移动地图", 160, boardTop - 20, 1, 0, 0, bgColor);
        labelX += TextRenderer.drawText(graphics, "主城", labelX, labelY, 0, 0, 0, bgColor);
        graphics.drawImage(homeIcon, labelX, labelY, 0);
        labelX += 21;
        labelX += TextRenderer.drawText(graphics, "主角", labelX, labelY, 0, 0, 0, bgColor);
        graphics.drawImage(hereIcon, labelX, labelY, 0);
        labelX += 21;
        labelX += TextRenderer.drawText(graphics, "BOSS", labelX, labelY, 0, 0, 0, bgColor);
        graphics.drawImage(bossIcon, labelX, labelY, 0);

        // Allow keyboard panning of the map
        if (isHeld(2)) {
            // Panning moves 8 pixels per frame, and only while content still reaches past the
            // board edge by more than an 8-pixel margin, so the map cannot be pushed fully out of
            // view.
            if (maxRight + cellHeight2 > boardLeft + 142 - 5 - 8) {
                boardScrollX = boardScrollX - 8;
            }
        } else if (isHeld(1)) {
            if (minLeft < boardLeft - 5 + 8) {
                boardScrollX = boardScrollX + 8;
            }
        } else if (isHeld(8)) {
            if (maxBottom + cellHeight2 > boardTop + 86 - 5 - 8) {
                boardScrollY = boardScrollY - 8;
            }
        } else if (isHeld(4)) {
            if (minTop < boardTop - 5 + 8) {
                boardScrollY = boardScrollY + 8;
            }
        } else if (isPressed(1048640)) {
            state = 10;
        }
    }

    //
    // Initialize tile pixel caches for side panel cells
    //
    private void initCellArrays() {
        cellFillPixels = new int[cellSize * cellSize];
        cellBackPixels = new int[cellFillPixels.length];

        for (int i = 0; i < cellFillPixels.length; i++) {
            // The high byte 0x88 makes both overlays partly transparent, because drawRGB is called
            // with alpha processing on.
            cellFillPixels[i] = 0x88000000;
            cellBackPixels[i] = 0x88FF0000;
        }
        for (int i = 0; i < cellHealth.length; i++) {
            cellHealth[i] = 0;
            cellActive[i] = true;
            // -1 leaves every slot empty until something assigns it.
            slotCounts[i] = -1;
            cellMaxHealth[i] = 0;
            cellThreshold[i] = 0;
        }
    }

    private void drawStatusScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(-1);
        for (int i = 0; i < menuItems.length; i++) {
            graphics.drawString(menuItems[i], 160 - (GameCanvas.font.stringWidth(menuItems[i]) >> 1), 50 + i * GameCanvas.font.getHeight(), 0);
        }
        drawHomeIcon(graphics);
    }

    private void returnToSavedScreen() {
        if ((GameCanvas.isPressed(64))) {
            state = savedState;
        }
    }

    private void drawTextPanelScreen(Graphics graphics) {
        clearBackground(graphics);
        graphics.setClip(0, 0, 320, 240);
        sceneHandler.paint(graphics);
        graphics.setClip(0, 0, 320, 240);
        drawHomeIcon(graphics);
    }

    private void drawExitConfirm(Graphics graphics) {
        clearBackground(graphics);
        drawHomeIcon(graphics);
        drawHelpIcon(graphics);
        graphics.setColor(backgroundColor);
        graphics.drawString("是否退出?", 160, 120, 0x21);
        if (isPressed(32)) {
            GameCanvas.dirty = true;
            return;
        }
        if (isPressed(64)) {
            state = 4;
            return;
        }
    }

    private void openOptionsScreen() {
        previousScreen = state;
        state = 46;
    }

    private void openHelpScreen() {
        if (sceneHandler == null) {
            sceneHandler = new Scene();
        }
        // The height is rounded down to whole lines of font height + 2, plus 4 pixels. With a
        // 16-pixel font: 195/18 = 10 lines, 180 + 4 = 184.
        sceneHandler.setup(20, 20, 280, 195 / (font.getHeight() + 2) * (font.getHeight() + 2) + 4, font, helpText[0], backgroundColor, true, true);
        previousScreen = state;
        state = 6;
    }

    private void openAboutScreen() {
        if (sceneHandler == null) {
            sceneHandler = new Scene();
        }
        sceneHandler.setup(20, 20, 280, 195 / (font.getHeight() + 2) * (font.getHeight() + 2) + 4, font, helpText[1], backgroundColor, true, true);
        previousScreen = state;
        state = 5;
    }

    private static void clearBackground(Graphics graphics) {
        graphics.setColor(0x211515);
        graphics.fillRect(0, 0, 320, 240);
        drawFrame(graphics, 7, 7, 306, 226);
    }

    private void drawSoundScreen(Graphics graphics) {
        clearBackground(graphics);
        graphics.setColor(backgroundColor);
        graphics.drawString("声音:", 140, 120, 40);
        graphics.drawString(flagA ? "开" : "关", 180, 120, 36);
        drawHelpIcon(graphics);
        drawHomeIcon(graphics);
    }

    private void updateSoundScreen() {
        if (GameCanvas.isPressed(32) || GameCanvas.isPressed(16) || GameCanvas.isPressed(4) || GameCanvas.isPressed(2) || GameCanvas.isPressed(8)) {
            flagA = !flagA;
            if (flagA) {
                GameCanvas.pendingSoundAction = true;
            } else {
                Audio.stopAll();
            }
            // Keys are cleared so the same press is not handled again on the next frame.
            GameCanvas.resetKeys();
        }
        if (GameCanvas.isPressed(64)) {
            state = previousScreen;
            GameCanvas.resetKeys();
        }
    }

    private static void applySoundChoice() {
        // While muted, pendingSoundAction stays set, so the choice is applied after unmuting.
        if (Audio.muted) {
            return;
        }
        if (pendingSoundAction) {
            pendingSoundAction = false;
            // States 5, 6 and 46 leave lastKeyX and lastKeyY unchanged, so whatever was chosen
            // before is replayed.
            switch (state) {
                default:
                    lastKeyX = -1;
                    lastKeyY = -1;
                    break;
                case 5:
                case 6:
                case 46:
                    break;
                case 45:
                    lastKeyX = 2;
                    lastKeyY = -1;
                    break;
                case 10:
                case 41:
                case 42:
                case 48:
                    lastKeyX = defaultMenuAction;
                    lastKeyY = -1;
                    break;
                case 4:
                case 50:
                    lastKeyX = 1;
                    lastKeyY = -1;
                    break;
            }
            if (flagA) {
                if (lastKeyX != -1) {
                    Audio.play(lastKeyX, lastKeyY);
                } else {
                    Audio.stop();
                }
            } else {
                Audio.stop();
            }
        }
    }

    private static Image getHeaderImage() {
        return null;
    }

    private static void startText(String content, int height, int totalHeight, int returnScreen) {
        inMenuTransition = true;
        menuTransitionStep = 1;
        textCharIndex = 0;
        textContent = content;
        // The second argument is the wrap width in pixels, not a height.
        textWidth = height;
        // This gives lines per page. For example, a total of 120 with a 15-pixel font gives 120 /
        // 16 = 7 lines.
        linesRemaining = totalHeight / (GameCanvas.font.getHeight() + 1);
        linesPerPage2 = linesRemaining;
        textReturnScreen = returnScreen;
        wrapNextLines();
    }

    private static boolean wrapNextLines() {
        boolean finished;
        if (textContent == null) {
            return true;
        }
        finished = false;
        lineBuffer.removeAllElements();
        String line = "";
        // This is tested before wrapping. The call that produces the last page still returns
        // false, and only the next call returns true.
        if (textCharIndex >= textContent.length() - 1) {
            finished = true;
        }
        linesRemaining = linesPerPage2;
        for (int i = textCharIndex; i < textContent.length() && linesRemaining > 0; i++) {
            line = line + textContent.substring(i, i + 1);
            // '^' and '\n' force a break and are dropped from the line. Width breaks leave one
            // wide glyph of margin. The last character always closes the line.
            if (textContent.charAt(i) == '^' || textContent.charAt(i) == '\n' || GameCanvas.font.stringWidth(line) > textWidth - GameCanvas.font.charWidth('\u6c49') || i == textContent.length() - 1) {
                if (textContent.charAt(i) == '\n' || textContent.charAt(i) == '^') {
                    line = line.substring(0, line.length() - 1);
                }
                lineBuffer.addElement(line);
                line = "";
                linesRemaining--;
                if (linesRemaining == 0) {
                    break;
                }
            }
            textCharIndex++;
        }
        // A page break exits the loop before the index moves, so this step skips the character
        // that ended the page. When the text runs out, it pushes the index past the end so the
        // next call reports finished.
        textCharIndex++;
        wrappedLines = null;
        wrappedLines = new String[lineBuffer.size()];
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = (String) lineBuffer.elementAt(i);
        }
        // -1 hides every line so that the reveal starts over on each page.
        visibleLineCount = -1;
        lineTimer = 0;
        return finished;
    }

    private static void drawWrappedText(Graphics graphics, int x, int y) {
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < wrappedLines.length; i++) {
            // Lines not yet revealed get an empty clip, so they are not drawn. The clip is left
            // set after the loop.
            if (visibleLineCount >= i) {
                graphics.setClip(x, y + i * (GameCanvas.font.getHeight() + 1), textWidth, graphics.getFont().getHeight() + 1);
            } else {
                graphics.setClip(0, 0, 0, 0);
            }
            graphics.setColor(0x7E3D5D);
            graphics.drawString(wrappedLines[i], x, y + i * (GameCanvas.font.getHeight() + 1), 20);
        }
    }

    private static void drawTextWithHeader(Graphics graphics) {
        Image header;
        if ((header = getHeaderImage()) != null) {
            graphics.drawImage(header, 160, 34, 17);
        }
        // Text starts 10 pixels below the header, or at y = 44 when there is no header.
        drawWrappedText(graphics, 25, 34 + (header != null ? header.getHeight() : 0) + 10);
    }

    private static void updateTextScroll() {
        // One more line is revealed every 6 frames.
        if (visibleLineCount < linesPerPage2 - 1) {
            lineTimer++;
            if (lineTimer == 6) {
                visibleLineCount++;
                lineTimer = 0;
            }
        }
        // The first press reveals the whole page and the next one turns it. The test uses the full
        // page size, so a short final page still has to be revealed through linesPerPage2 - 1
        // before it turns.
        if (GameCanvas.isPressed(16) || GameCanvas.isHeld(16)) {
            if (visibleLineCount == linesPerPage2 - 1) {
                if (wrapNextLines()) {
                    GameCanvas.inMenuTransition = false;
                }
            } else {
                visibleLineCount = linesPerPage2 - 1;
            }
        }
    }

    public static void addCombo() {
        comboCount = comboCount + 1;
        // Each hit restarts a 60-frame window. The count resets to 0 once the window runs out.
        comboTimer = 60;
    }

    private static void drawComboCount(Graphics graphics) {
        if (comboCount <= 0) {
            return;
        }
        graphics.drawImage(loadImage(78), 320, 60, 10);
        ImageText.drawTextSpaced(graphics, 286, 50, 10, loadImage(41), String.valueOf(comboCount), 10);
    }

    private static void updateComboTimer() {
        if (comboTimer > 0) {
            comboTimer--;
            return;
        }
        comboCount = 0;
    }

    private void initGame() {
        initObjectPool();
        loadImage(63);
        loadImage(25);
        loadImage(42);
        loadImage(43);
        loadImage(44);
        loadImage(35);
        cursor = new Cursor(5, 5, true);
        battleSprite = createObject(101, 0, false);
        battleSprite.x = 160;
        battleSprite.y = 100;
        cursorIndex = 0;
    }

    private static void setEffectMode(int mode) {
        effectMode = mode;
        switch (effectMode) {
            case 0: {
                initSparseSnow();
                break;
            }
            case 1: {
                initDenseSnow();
                break;
            }
            case 2: {
                loadImage(26);
                break;
            }
            default:
                break;
        }
        // The effect is marked active even for modes that need no setup.
        effectActive = true;
    }

    private static void drawEffectMode(Graphics graphics) {
        switch (effectMode) {
            case 0: {
                drawSnow(graphics);
                return;
            }
            case 1: {
                drawRain(graphics);
                return;
            }
            case 2: {
                drawModeScreen(graphics);
                break;
            }
        }
    }

    private static void stopEffect() {
        effectActive = false;
    }

    private static void drawRain(Graphics graphics) {
        int offset;
        graphics.setColor(0xCCFFFF);
        for (int i = 0; i < rainX.length; i++) {
            // These loops wrap the x position into 0..320 however far the view has moved. The
            // streak is drawn in world coordinates minus the view, slanting 2 pixels left.
            for (offset = rainOffset[i] - getViewX(); rainX[i] + offset < 0; offset += 320) {
            }
            for (; rainX[i] + offset > 320; offset -= 320) {
            }
            graphics.drawLine(rainX[i] + offset, rainY[i] - getViewY(), rainX[i] + offset - 2, rainY[i] - getViewY() + rainLength[i]);
        }
    }

    private static void drawSnow(Graphics graphics) {
        for (int i = 0; i < rainX.length; i++) {
            int offset;
            offset = rainOffset[i] - getViewX();
            if (rainX[i] + offset < 0) {
                offset += 320;
            }
            if (rainX[i] + offset > 320) {
                offset -= 320;
            }
            drawStar(graphics, rainX[i] + offset, rainY[i] - getViewY(), rainLength[i]);
        }
    }

}
