package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
     */
    public static Font systemFont = Font.getFont(0, 0, 8);
    public static Font font = systemFont;
    /**
     * Width of one full-width CJK character, used to centre message lines by character count.
     */
    public static final int cjkCharWidth = font.charWidth('\u4e2d');
    public static final int fontHeight;
    public Graphics graphics;
    public static Main main;
    public static boolean dirty;
    public static boolean paused;
    public static int frameCount;
    public static Item[] quickSlots;
    public int offsetX;
    public int offsetY;
    public int keyCode;
    public Cursor menuCursor;
    public static boolean initialized;
    public int loadStep = 0;
    public int[] bannerIds = {51, 4};
    public int[] bannerColors = {16777215, 16777215};
    public static final short[] mapData;
    public static int mapCols;
    public static int mapRows;
    public static int mapTile;
    public int stateTimer;
    public static int gameState;
    public boolean shown;
    public boolean needsRepaint;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int pressedKeys;
    public static int heldKeys;
    public static int releasedKeys;
    public static int lastKey;
    private static String[] lines;
    private static String messageText;
    private static int messageX;
    private static int messageWidth;
    private static int messageScroll;
    public static int revealTarget;
    public static int revealProgress;
    public static int[][] lineColors;
    public static boolean messageVisible;
    public static int messageMode;
    public static int messageAlign;
    public static int messageAge;
    public static boolean messageCentered;
    public static short messageDuration;
    public static Cursor tabCursor;
    public static boolean tabFocused;
    public static int panelWidth;
    public static int panelX;
    public static int panelY;
    public static int panelPadX;
    public static int panelPadY;
    public static int tabBarX;
    public static int tabBarY;
    public static int spirit;
    public static int spiritMax;
    public static int hpGauge;
    public static int gold;
    public static Item equippedWeapon;
    public static Item equippedArmor;
    public static Vector weapons;
    public static Vector armors;
    public static Vector bonuses;
    public static Vector bagItems;
    public static Vector storedItems;
    public static int displayedLevel;
    public static int exp;
    public static int expRequired;
    public static int[] portraitIds;
    public static int portraitIndex;
    public static int supplyTicks;
    private static final int[] itemIconIds;
    private static Cursor weaponCursor;
    private static Cursor armorCursor;
    private static Cursor skillCursor;
    private static Cursor bagCursor;
    public static int bagColumns;
    public static boolean amountSelecting;
    public static int selectedAmount;
    public static boolean amountConfirmed;
    public static boolean confirmVisible;
    public static Item exchangeFrom;
    public static Item exchangeTo;
    public static boolean confirmYes;
    public static Stack dialogStack;
    public static final String[] storedOptions;
    public static final String[] equipOptions;
    public static final String[] skillOptions;
    public static boolean expBoost;
    public static boolean firstMenuHint;
    public static boolean menuPending;
    public static int attackBuff;

    /**
     * The text width is capped at 280 on the 320-pixel screen and centred: a width of 280 puts the
     * text at x = 20. Mode 2 leaves messageVisible as it is; other modes show the message.
     */
    public static void showMessage(String msg, int type, int mode, int position, boolean centered) {
        int width = font.stringWidth(msg);
        if (width > 280) {
            width = 280;
        }
        messageCentered = centered;
        messageX = (320 - width) >> 1;
        messageMode = mode;
        if (mode != 2) {
            messageVisible = true;
        }
        messageAlign = position;
        messageText = msg;
        messageScroll = 0;
        messageAge = 0;
        // Layout comes before the duration count, which reads lines.
        layoutText(width);
        messageDuration = 0;
        // display time grows with the number of characters
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].length(); j++) {
                messageDuration += 2;
            }
        }
        // Two ticks per character, scaled by 8/5, at least 24: 10 characters give 20 * 8 / 5 = 32
        // ticks, and 5 characters give 16, raised to 24. Past about 10,000 characters the cast to
        // short wraps.
        messageDuration = (short) ((messageDuration * 8) / 5);
        if (messageDuration < 24) {
            messageDuration = 24;
        }
    }

    /**
     * Position 0 centres the block vertically in 240 pixels, 1 puts it at y = 40, 2 ends it at y =
     * 200, and any other value keeps y = 50. With three lines and a 16-pixel font the block is 51
     * high, so position 0 starts it at (240 - 51) >> 1 = 94.
     */
    public static void drawMessage(Graphics gfx) {
        int x = messageX;
        int y = 50;
        int totalHeight = lines.length * (font.getHeight() + 1);
        switch (messageAlign) {
            case 0:
                y = (240 - totalHeight) >> 1;
                break;
            case 1:
                y = 40;
                break;
            case 2:
                y = 200 - totalHeight;
                break;
        }
        if (revealProgress <= revealTarget) {
            revealProgress += 20;
        }

        // The box reaches 11 pixels beyond the text on each side and 5 above and below.
        drawPanelBox(gfx, messageX - 11, y - 5, messageWidth + 22, totalHeight + 10);

        for (int i = 0; i < lines.length; i++) {
            // Single lines and centred messages are centred line by line, assuming every character
            // is as wide as cjkCharWidth; other lines start at messageX.
            if (lines.length == 1 || messageCentered) {
                x = (320 - cjkCharWidth * lines[i].length()) >> 1;
            }

            // lineColors needs at least one entry per line.
            drawColoredLine(gfx, lines[i], lineColors[i], x, y + i * (font.getHeight() + 1));
        }
    }

    /**
     * Modes 0 and 1 hide the message once its age passes the duration; any other mode never
     * expires here. Mode 0 returns on that frame without finishing the reveal.
     */
    private static void updateMessage() {
        messageAge++;
        switch (messageMode) {
            case 0:
                if (messageAge > messageDuration) {
                    messageVisible = false;
                    return;
                }
                break;
            case 1:
                if (messageAge > messageDuration) {
                    messageVisible = false;
                }
                break;
        }
        // Jumps the reveal to complete, so the 20-step growth in drawMessage only shows between
        // updates.
        revealProgress = revealTarget + 1;
    }

    private static void drawHeaderIcon(Graphics gfx, int x, int y) {
        gfx.drawImage(loadImage(28), x, y, 0);
    }

    private static void drawPanelBox(Graphics gfx, int x, int y, int w, int h) {
        gfx.setColor(16768908);
        gfx.fillRect(x, y, w, h);
        drawFrame(gfx, x, y, w, h);
    }

    private static void hideMenu() {
        tabFocused = false;
    }

    private static void showMenu() {
        tabFocused = true;
    }

    /**
     * Clears the dialog stack so no leftover dialog takes input in the new state, and reloads the
     * leader's stats for display.
     */
    private static void openMenu() {
        gameState = 41;
        tabFocused = true;
        menuPending = false;
        tabCursor.reset();
        refreshHero();
        dialogStack.removeAllElements();
    }

    private static void returnToMain() {
        gameState = 8;
        dialogStack.removeAllElements();
    }

    private static void drawScreen(Graphics gfx) {
        drawHeaderIcon(gfx, panelX, panelY);
        drawTopBar(gfx, tabBarX, tabBarY);

        // Tabs are 0 stats, 1 weapons, 2 armor, 3 skills and 4 bag; any other index draws only the
        // header and tab bar.
        switch (tabCursor.getIndex()) {
            case 0:
                drawStatsPanel(gfx);
                break;
            case 1:
                drawWeaponPanel(gfx);
                if (confirmVisible) {
                    drawConfirmPanel(gfx);
                }
                break;
            case 2:
                drawEquipPanel(gfx);
                if (confirmVisible) {
                    drawConfirmPanel(gfx);
                }
                break;
            case 3:
                drawSkillPanel(gfx);
                break;
            case 4:
                drawBag(gfx);
                if (amountSelecting) {
                    drawAmountPanel(gfx);
                }
                break;
        }
    }

    /**
     * An open dialog takes all input first; the menu itself only reacts when updateTopDialog
     * returns false.
     */
    private static void handleInput() {
        if (updateTopDialog()) {
            return;
        }
        // The first input frame without a dialog shows hint 1 once.
        if (firstMenuHint) {
            firstMenuHint = false;
            showHint(1);
        }
        if (tabFocused) {
            if (isPressed(1)) {
                tabCursor.move(-1);
            } else if (isPressed(2)) {
                tabCursor.move(1);
            } else if (isPressed(64)) {
                gameState = 10;
            } else if (isPressed(8)) {
                // The stats tab keeps focus on the tab bar; every other tab moves focus into its
                // panel. The weapon and armor cursors are rebuilt on entry so their size matches
                // the current lists, with four visible rows.
                if (tabCursor.getIndex() != 0) {
                    hideMenu();
                }
                switch (tabCursor.getIndex()) {
                    case 1:
                        weaponCursor = new Cursor(weapons.size(), 4, false);
                        break;
                    case 2:
                        armorCursor = new Cursor(armors.size(), 4, false);
                        break;
                    case 3:
                        updateSkillInfo();
                        break;
                    case 4:
                        updateItemInfo();
                        break;
                }
            }
        } else {
            switch (tabCursor.getIndex()) {
                case 0:
                    if (isPressed(64)) {
                        showMenu();
                    }
                    break;
                case 1:
                    if (confirmVisible) {
                        if (isPressed(64)) {
                            confirmVisible = false;
                        } else if (isPressed(8) || isPressed(4)) {
                            // Either vertical key flips the yes/no choice.
                            confirmYes = !confirmYes;
                        } else if (isPressed(48)) {
                            confirmVisible = false;
                            if (confirmYes) {
                                // Swaps whatever exchangeFrom and exchangeTo hold when the choice
                                // is confirmed.
                                getInstance().exchangeItems(exchangeFrom, exchangeTo);
                            }
                        }
                        break;
                    }
                    if (isPressed(8)) {
                        weaponCursor.move(1);
                    } else if (isPressed(4)) {
                        // At the first row, focus returns to the tab bar and the move(-1) still
                        // runs.
                        if (weaponCursor.getIndex() == 0) {
                            showMenu();
                        }
                        weaponCursor.move(-1);
                    } else if (isPressed(48)) {
                        Cursor selector = new Cursor(equipOptions.length, 5, true);
                        // The eighth argument differs per caller: 0 for weapons, 1 for armor, 2
                        // for skills, 5 for stored items.
                        OptionDialog dialog = new OptionDialog(selector, equipOptions, 160, 120, TextRenderer.padding * 4, 2, 2, 0, 9);
                        dialogStack.push(dialog);
                    } else if (isPressed(64)) {
                        showMenu();
                        weaponCursor.reset();
                    }
                    break;
                case 2:
                    if (confirmVisible) {
                        if (isPressed(64)) {
                            confirmVisible = false;
                        } else if (isPressed(8) || isPressed(4)) {
                            confirmYes = !confirmYes;
                        } else if (isPressed(48)) {
                            confirmVisible = false;
                            if (confirmYes) {
                                getInstance().exchangeItems(exchangeFrom, exchangeTo);
                            }
                        }
                        break;
                    }
                    if (isPressed(8)) {
                        armorCursor.move(1);
                    } else if (isPressed(4)) {
                        if (armorCursor.getIndex() == 0) {
                            showMenu();
                        }
                        armorCursor.move(-1);
                    } else if (isPressed(48)) {
                        Cursor selector = new Cursor(equipOptions.length, 5, true);
                        OptionDialog dialog = new OptionDialog(selector, equipOptions, 160, 120, TextRenderer.padding * 4, 2, 2, 1, 9);
                        dialogStack.push(dialog);
                    } else if (isPressed(64)) {
                        showMenu();
                        armorCursor.reset();
                    }
                    break;
                case 3:
                    if (isPressed(8)) {
                        if (!skillCursor.move(1)) {
                            updateSkillInfo();
                        }
                    } else if (isPressed(4)) {
                        if (skillCursor.getIndex() == 0) {
                            showMenu();
                        }
                        if (!skillCursor.move(-1)) {
                            updateSkillInfo();
                        }
                    } else if (isPressed(48)) {
                        Cursor selector = new Cursor(skillOptions.length, 5, true);
                        OptionDialog dialog = new OptionDialog(selector, skillOptions, 160, 120, TextRenderer.padding * 4, 2, 2, 2, 9);
                        dialogStack.push(dialog);
                    } else if (isPressed(64)) {
                        showMenu();
                        skillCursor.reset();
                    }
                    break;
                case 4:
                    if (!amountSelecting) {
                        if (isPressed(8)) {
                            // The bag is a grid: vertical keys step a whole row of bagColumns,
                            // horizontal keys step one slot. With 6 columns, up from slot 9 goes
                            // to slot 3, and up from slot 3 resets the cursor and returns to the
                            // tab bar.
                            bagCursor.move(bagColumns);
                            updateItemInfo();
                        } else if (isPressed(4)) {
                            if (bagCursor.getIndex() < bagColumns) {
                                bagCursor.reset();
                                showMenu();
                            } else {
                                bagCursor.move(-bagColumns);
                            }
                            updateItemInfo();
                        } else if (isPressed(1)) {
                            bagCursor.move(-1);
                            updateItemInfo();
                        } else if (isPressed(2)) {
                            bagCursor.move(1);
                            updateItemInfo();
                        } else if (isPressed(64)) {
                            showMenu();
                            bagCursor.reset();
                        } else if (isPressed(48)) {
                            // Slots below bagItems.size() are bag items and slots from 24 up hold
                            // stored items; a slot between the two does nothing. Kind 4 items show
                            // hint 7 instead of an amount prompt.
                            if (bagCursor.getIndex() < bagItems.size()) {
                                Item item = (Item) bagItems.elementAt(bagCursor.getIndex());
                                if (item.template.kind == 4) {
                                    showHint(7);
                                } else {
                                    // The amount prompt starts at 1 with the confirm choice on.
                                    amountSelecting = true;
                                    amountConfirmed = true;
                                    selectedAmount = 1;
                                }
                            } else if (bagCursor.getIndex() >= 24 && bagCursor.getIndex() < storedItems.size() + 24) {
                                // slots from 24 on hold the stored items
                                Cursor selector = new Cursor(storedOptions.length, 5, true);
                                OptionDialog dialog = new OptionDialog(selector, storedOptions, 160, 120, TextRenderer.padding * 4, 2, 2, 5, 9);
                                dialogStack.push(dialog);
                            }
                        }
                    } else {
                        // Amount selection only starts from a slot holding a bag item, so this
                        // index is in range while it lasts.
                        Item item = (Item) bagItems.elementAt(bagCursor.getIndex());
                        if (isPressed(64)) {
                            amountSelecting = false;
                        } else if (isHeld(2)) {
                            if (selectedAmount < item.template.maxCount) {
                                ++selectedAmount;
                            }
                        } else if (isHeld(1)) {
                            if (selectedAmount > 1) {
                                --selectedAmount;
                            }
                        } else if (isPressed(4)) {
                            amountConfirmed = !amountConfirmed;
                        } else if (isPressed(8)) {
                            amountConfirmed = !amountConfirmed;
                        } else if (isPressed(48)) {
                            amountSelecting = false;
                            if (amountConfirmed) {
                                consumeItem(item, selectedAmount);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private static void drawTopBar(Graphics gfx, int x, int y) {
        Image img = loadImage(27);
        drawImageRegion(gfx, img, 160, 0, 160, 14, 0, x, y, 20);
        // Image 27 holds the idle bar in its right half and 32-pixel selected tabs in its left
        // half; tab 2 is cut from x = 64 and drawn 64 pixels into the bar. Anchor 20 is TOP |
        // LEFT.
        int tabOffset = tabCursor.selected * 32;
        drawImageRegion(gfx, img, tabOffset, 0, 32, 14, 0, x + tabOffset, y, 20);

        drawImageRegion(gfx, loadImage(30), 0, 0, 37, 17, 0, panelX + 20, panelY + 178, 0);
        // Anchor 24 is TOP | RIGHT, so the right half of image 30 ends 20 pixels inside the
        // panel's right edge.
        drawImageRegion(gfx, loadImage(30), 37, 0, 37, 17, 0, panelX + panelWidth - 20, panelY + 178, 24);
    }

    private static void refreshHero() {
        Unit.leader.loadStats();
    }

    private static void setIcon(int index) {
        Unit.leader.images[1] = null;
        Unit.leader.images[1] = loadImage(portraitIds[index]);
        portraitIndex = index;
    }

    private static void updateExpRequired() {
        String label = "Lv";
        String num = String.valueOf(Unit.leader.level);
        // The requirement comes from table 0 under the key "Lv" with the level number.
        expRequired = TextParser.toInt(ImageText.lookup(label, num, Resources.tables[0].data));
    }

    /**
     * The boost triples the gain before it is added. The result is always false.
     */
    public static boolean addExperience(int amount) {
        if (expBoost) {
            amount *= 3;
        }

        exp += amount;
        checkLevelUp();
        return false;
    }

    /**
     * Each pass overwrites exp with the current requirement and runs one level check, so one level
     * per pass while below 99; exp gathered before the call is discarded.
     */
    private static void addExperienceTimes(int times) {
        for (int i = 0; i < times; i++) {
            exp = expRequired;
            checkLevelUp();
        }
    }

    /**
     * Recursion lets one large gain climb several levels, one call per level. At level 99 it
     * returns at once and exp keeps growing.
     */
    private static void checkLevelUp() {
        if (Unit.leader.level >= 99)
            return;
        if (exp >= expRequired) {
            Unit.playEffect(Unit.leader, 93, Unit.leader.x, Unit.leader.y, 0);
            Unit.leader.level++;
            displayedLevel = Unit.leader.level;
            Unit.leader.loadStats();
            recalculateStats();
            // The requirement is refreshed for the new level before it is subtracted from exp.
            updateExpRequired();
            // A level-up fully heals the leader to the newly computed maximum.
            Unit.leader.hp = Unit.leader.hpMax;
            hpGauge = Unit.leader.hpMax;
            showToast("\u7b49\u7ea7\u63d0\u5347", 2);
            exp -= expRequired;
            checkLevelUp();
        }
    }

    /**
     * Every stat is reset from its base value first, so calling this again never compounds earlier
     * bonuses. Percentage bonuses apply in list order on the running value and truncate: two +10%
     * attack bonuses on 100 give 110, then 121. Type 4 adds critical flatly; other types and
     * bonuses with fewer than one stack are ignored. Both equipped items must be non-null here.
     */
    private static void recalculateStats() {
        Unit.leader.attack = Unit.leader.baseAttack;
        Unit.leader.armor = Unit.leader.baseArmor;
        Unit.leader.hpMax = Unit.leader.baseHpMax;
        Unit.leader.critical = Unit.leader.baseCritical;
        Unit.leader.evasion = Unit.leader.baseEvasion;

        int attack = Unit.leader.attack;
        int hpMax = Unit.leader.hpMax;
        int armor = Unit.leader.armor;
        int critical = Unit.leader.critical;
        int evasion = Unit.leader.evasion;

        for (int i = 0; i < bonuses.size(); i++) {
            Bonus bonus = (Bonus) bonuses.elementAt(i);
            if (bonus.stacks < 1) {
                continue;
            }

            int amount = bonus.amount;

            switch (bonus.bonusType) {
                case 1:
                    hpMax += (hpMax * amount) / 100;
                    break;
                case 2:
                    attack += (attack * amount) / 100;
                    break;
                case 3:
                    armor += (armor * amount) / 100;
                    break;
                case 4:
                    critical += amount;
                    break;
            }
        }

        int totalAttack = attack + equippedWeapon.getValue(equippedWeapon.level);
        int totalArmor = armor + equippedArmor.getValue(equippedArmor.level);

        if (equippedWeapon.soul == 1) {
            evasion += 10;
        }
        if (equippedArmor.soul == 1) {
            evasion += 10;
        }
        if (attackBuff != 0) {
            // The attack buff adds half the total, equipment included, truncated: 101 becomes 151.
            totalAttack += totalAttack / 2;
        }

        Unit.leader.attack = totalAttack;
        Unit.leader.armor = totalArmor;
        Unit.leader.hpMax = hpMax;
        Unit.leader.critical = critical;
        Unit.leader.evasion = evasion;
        hpGauge = Unit.leader.hp;
    }

    /**
     * Works while HP is at most 40% of the maximum, truncated: 39 for a maximum of 99. Every 10th
     * call uses an item matching quick slot 0, else slot 1; every 200th call warns when slot 0 has
     * none. The counter only advances while HP is low and is never reset here.
     */
    public static void autoSupply() {
        if (Unit.leader.hp <= (Unit.leader.hpMax * 40) / 100) {
            supplyTicks++;
            if (supplyTicks % 10 == 0) {
                if (hasItemOfSameKind(quickSlots[0])) {
                    Item item = quickSlots[0];
                    useItem(findOwnedItem(item));
                    showToast("\u81ea\u52a8\u8865\u7ed9", 2);
                } else if (hasItemOfSameKind(quickSlots[1])) {
                    Item item = quickSlots[1];
                    useItem(findOwnedItem(item));
                    showToast("\u81ea\u52a8\u8865\u7ed9", 2);
                }
            }
            if (supplyTicks % 200 == 0) {
                if (!hasItemOfSameKind(quickSlots[0])) {
                    showToast("[\u8865\u7ed9\u54c1]\u4e0d\u8db3", 2);
                }
            }
        }
    }

    private static void drawStatsPanel(Graphics gfx) {
        int startX = panelX + panelPadX;
        int startY = panelY + panelPadY;

        int cellX = startX;
        int cellY = startY;
        int hpColor = 11172148;

        gfx.drawImage(loadImage(13), cellX, cellY, 0);
        cellX += 60;
        cellX += 4;
        cellY += 8;

        String[] labels = {"\u7b49\u7ea7", "\u751f\u547d", "\u6218\u6c14"};
        String[] values = {Unit.leader.level + "", Unit.leader.hp + "/" + Unit.leader.hpMax, spirit + "/" + spiritMax};

        Image digitsFont = loadImage(36);

        int lineSpacing = TextRenderer.lineHeight + 2;
        for (int i = 0; i < labels.length; i++) {
            int lineY = cellY + i * lineSpacing;
            gfx.setColor(hpColor);
            gfx.fillRect(cellX - 2, lineY, 90, TextRenderer.lineHeight);

            TextRenderer.draw(gfx, labels[i], cellX, cellY + i * lineSpacing, 0, 0, 16777215);

            int valueX = cellX + 54;
            int valueBaseline = cellY + i * lineSpacing + 2;

            // Anchor 17 is TOP | HCENTER, centring each value at valueX.
            ImageText.draw(gfx, valueX, valueBaseline, 17, digitsFont, values[i]);
        }

        cellX = startX + 10;
        cellY = startY + 60 + 2;

        String[] statLabels = {"\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f"};
        int[] statValues = {Unit.leader.attack, Unit.leader.getArmor(), Unit.leader.getCritical(), Unit.leader.getEvasion()};

        for (int i = 0; i < statLabels.length; i++) {
            int y = cellY + i * lineSpacing + 2;
            int lineY = cellY + i * lineSpacing;
            gfx.setColor(hpColor);
            gfx.fillRect(cellX - 2, lineY, 136, TextRenderer.lineHeight);

            TextRenderer.draw(gfx, statLabels[i], cellX, cellY + i * lineSpacing, 0, 0, 15578213);

            int numberRightX = cellX + 126;

            // Anchor 24 is TOP | RIGHT, so the stat numbers line up on their right edge.
            ImageText.draw(gfx, numberRightX, y, 24, digitsFont, String.valueOf(statValues[i]));
        }

        gfx.drawImage(loadImage(29), cellX + 126, panelY + 157, 24);

        // Anchor 40 is BOTTOM | RIGHT for the gold amount.
        ImageText.draw(gfx, cellX + 120, panelY + 165, 40, digitsFont, String.valueOf(gold));
    }

    /**
     * Inside the panel the highlighted list entry is shown, which requires weapons to be
     * non-empty; on the tab bar the equipped weapon is shown.
     */
    private static void drawWeaponPanel(Graphics gfx) {
        Item weapon;
        if (!tabFocused) {
            weapon = (Item) weapons.elementAt(weaponCursor.getIndex());
        } else {
            weapon = equippedWeapon;
        }

        int textX = panelX + 30;
        int textY = panelY + 32;

        int panelColor = 11172148;
        gfx.setColor(panelColor);
        gfx.fillRect(panelX + 12, textY - 3, panelWidth - 24, 68);

        TextRenderer.draw(gfx, weapon.template.name, textX, textY, 0, 0, 16777215);

        int iconX = (panelX + panelWidth - 60) - panelPadX;
        gfx.drawImage(loadImage(itemIconIds[weapon.template.iconIndex]), iconX, textY, 0);

        int infoX = textX - 10;
        int infoY = textY + 16;
        String[] labels = {"\u653b\u51fb", "\u54c1\u8d28", "\u6ce8\u9b42"};
        String[] qualities = {"\u65e0", "\u4e00\u822c", "\u8f83\u597d", "\u4f18\u826f", "\u7cbe\u81f4", "\u6781\u54c1"};
        String[] values = {weapon.getValue(weapon.level) + "", qualities[weapon.template.quality], elementName(weapon.soul)};

        int lineHeight = TextRenderer.lineHeight + 2;

        for (int i = 0; i < labels.length; i++) {
            TextRenderer.draw(gfx, labels[i], infoX, infoY + i * lineHeight, 0, 0, 16777215);

            int rightX = infoX + 50;
            int baseline = infoY + i * lineHeight;
            if (i == 0) {
                ImageText.draw(gfx, rightX, baseline, 0, loadImage(36), String.valueOf(weapon.getValue(weapon.level)));
            } else if (i == 1) {
                // Quality 1 is the first 13-pixel row of image 50.
                int qualityIndex = weapon.template.quality - 1;
                drawImageRegion(gfx, loadImage(50), 0, qualityIndex * 13, 26, 13, 0, rightX, baseline, 0);
            } else if (i == 2) {
                Image soulImage = loadImage(80);
                int soulIndex = weapon.soul;
                // A soul of -1 uses row 5 of the soul image.
                if (soulIndex == -1) {
                    soulIndex = 5;
                }

                drawImageRegion(gfx, soulImage, 0, soulIndex * 13, 26, 13, 0, rightX, baseline, 0);
            }
        }

        int listX = textX - 14;
        int listY = textY + 70;

        weaponCursor.drawScrollBar(gfx, listX - 4, listY, 4, 63, 5061168);
        if (!tabFocused) {
            gfx.setColor(11172148);
            gfx.fillRect(listX, listY + weaponCursor.selected * 15, 145, 19);
        }

        // Four rows from weaponCursor.top, 15 pixels apart; rows past the end of the list draw a
        // placeholder.
        for (int row = 0; row < 4; row++) {
            int index = weaponCursor.top + row;
            if (index < weapons.size()) {
                Item sword = (Item) weapons.elementAt(index);
                int col = listX + 6;
                int y = listY + 3;

                gfx.setColor(panelColor);
                gfx.fillRect(col, y + row * 15, 13, 13);

                if (sword == equippedWeapon) {
                    gfx.drawImage(loadImage(31), col, y + row * 15, 0);
                }

                // Five level pips, filled while s < level, so any level of 5 or more fills all of
                // them.
                for (int s = 0; s < 5; s++) {
                    gfx.setColor(5061168);
                    gfx.fillRect(col + 20 + s * 19, y + row * 15 + 2, 17, 9);
                    if (s < sword.level) {
                        gfx.setColor(58623);
                        gfx.fillRect(col + 20 + s * 19 + 1, y + row * 15 + 2 + 1, 15, 7);
                    }
                }
            } else {
                gfx.setColor(5061168);
                TextRenderer.draw(gfx, "- - -? ? ?- - -", panelX + panelWidth / 2, listY + 3 + row * 15, 1, 0, 5061168);
            }
        }

        if (!tabFocused) {
            gfx.drawImage(loadImage(32), listX, listY + weaponCursor.selected * 15, 0);
        }
    }
}
