package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's shared state as statics and drives menus through actionStack. The top of
 * actionStack is the dialog currently shown.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Font font = GameCanvas.smallFont;
    public static final int cjkCharWidth = font.charWidth('中');
    public static final int fontHeight;
    public static Image image;
    public static Main midlet;
    public static boolean active;
    public static boolean isMenuOpen;
    public static boolean awaitingInput;
    public static int chapter;
    public static int currentLevel;
    public static int resumeX;
    public static int resumeY;
    public static int[] values;
    public static Payment payment;
    public static Item[] quickSlots;
    public Cursor cursor;
    public static final short[] shortTable;
    public static int state;
    public static int timer;
    public static int selection;
    public static int scroll;
    public static byte mode;
    public static int step;
    public static int progress;
    public static int botLevel;
    public static int width;
    public static int x;
    public static int y;
    public static int currentMp;
    public static int attack;
    public static int gold;
    public static Item equippedSkill;
    public static Item EquipmentData;
    public static Vector activeSprites;
    public static Vector armorList;
    public static Vector activeSkills;
    public static Vector bagItems;
    public static int[] soulCosts;
    /**
     * This holds the bonus id bound to each key cell, with -1 meaning empty. slotCooldowns and
     * slotCosts are parallel arrays indexed by the same cell.
     */
    public static int[] cellThreshold;
    public static String[] elementNames;
    public static int displayLevel;
    public static int barCurrent;
    public static int currentIconIndex;
    private static Cursor skillMenu;
    private static Cursor armorCursor;
    private static Cursor itemCursor;
    public static TextBox renderer;
    private static Cursor bagScroll;
    public static boolean purchasePending;
    public static Item refineTarget;
    public static Item equipTarget;
    public static Item pendingPurchase;
    public static Item soulTarget;
    public static int soulType;
    public static boolean equipPending;
    public static Stack actionStack;
    public static final String[] storyMenu;
    public static final String[] chapterNames;
    public static final String[] mainMenu2;
    public static final String[] keyNames;
    public static final String[] confirmOptions;
    public static final String[] stoneNames;
    public static final String[] soulNames;
    public static final String[] itemNames2;
    public static boolean boughtPass;
    public static boolean boughtVip;
    public static boolean insufficientGold;
    public static String title2;
    public static boolean busy2;
    public Counter saveSlot1;
    public Counter saveSlot2;
    /**
     * This is set when a slot is picked in menuId 10, and is used by save, refine and delete.
     */
    public Counter activeSaveSlot = null;
    public static int dexterity;
    public static int[] slotCooldowns;
    public static int[] slotCosts;
    public int checksum;

    private void showSaveConfirm() {

        String[] menuItems;
        // A new slot shows a confirm label; an existing one shows an overwrite label, so the
        // player is warned before replacing data.
        if (!this.activeSaveSlot.exists()) {
            menuItems = new String[]{"确定", "取消"};
        } else {
            menuItems = new String[]{"覆盖", "取消"};
        }

        Cursor menuCursor = new Cursor(menuItems.length, 5, true);
        OptionDialog optionDialog = new OptionDialog(menuCursor, menuItems,
                "是否保存?", 160, 120,
                (10 * FontRenderer.charWidth), 4, 4, 15, 9);
        actionStack.push(optionDialog);
    }

    private static void showChapterSelect() {

        int chapterIndex = 0;
        int[] thresholds = {0, 36, 70, 100};

        // The thresholds ascend, so the last one reached wins. A value of 70 gives index 2 and
        // lists three chapters. A value below 36, including a negative one, still lists the first
        // chapter.
        for (int i = 0; i < thresholds.length; i++) {
            if (shortTable[0] >= thresholds[i]) {
                chapterIndex = i;
            }
        }

        String[] names = new String[chapterIndex + 1];
        for (int i = 0; i < names.length; i++) {
            names[i] = chapterNames[i];
        }

        Cursor menuCursor = new Cursor(names.length, 5, true);
        OptionDialog optionDialog = new OptionDialog(menuCursor, names, "选择章节",
                160, 120,
                (10 * FontRenderer.charWidth), 12, 6, 19, 9);
        actionStack.push(optionDialog);
    }

    private boolean loadArchive(Counter saveSlot) {

        int[] saveData = null;

        if (saveSlot.exists()) {

            int dataIndex = 0;

            saveSlot.load();
            saveData = saveSlot.getData();

            // The reads below must follow the exact order the save writer used. Fields 0 to 11 are
            // fixed, and the active skill count is at index 12. Each skill or armor record is then
            // three ints: quickSlots index, refine level, soul. With 2 skills the armor count sits
            // at 13 + 2*3 = 19.
            displayLevel = saveData[dataIndex++];
            chapter = saveData[dataIndex++];
            dexterity = saveData[dataIndex++];
            currentLevel = saveData[dataIndex++];
            botLevel = saveData[dataIndex++];
            progress = saveData[dataIndex++];
            gold = saveData[dataIndex++];
            attack = saveData[dataIndex++];
            currentMp = saveData[dataIndex++];
            barCurrent = saveData[dataIndex++];
            shortTable[0] = (short) saveData[dataIndex++];
            currentIconIndex = saveData[dataIndex++];
            int activeSkillCount = saveData[dataIndex++];

            activeSprites.removeAllElements();
            for (int i = 0; i < activeSkillCount; i++) {
                Item skillItem = quickSlots[saveData[dataIndex++]];
                skillItem.refineLevel = saveData[dataIndex++];
                skillItem.soul = saveData[dataIndex++];
                activeSprites.addElement(skillItem);
            }

            int armorCount = saveData[dataIndex++];
            armorList.removeAllElements();

            for (int i = 0; i < armorCount; i++) {
                Item armorItem = quickSlots[saveData[dataIndex++]];
                armorItem.refineLevel = saveData[dataIndex++];
                armorItem.soul = saveData[dataIndex++];
                armorList.addElement(armorItem);
            }

            // No count is stored for skill levels; one int is read per entry of activeSkills. The
            // list's size must therefore match the one used when saving, or every later field
            // shifts.
            for (int i = 0; i < activeSkills.size(); i++) {
                Bonus skill = (Bonus) activeSkills.elementAt(i);
                skill.level = saveData[dataIndex++];
                skill.refresh();
            }

            // All four cells are cleared first because assignSlot only clears cells holding the
            // same bonus id. Without this, cells from the previous session would survive a load.
            for (int i = 0; i < cellThreshold.length; i++) {
                slotCooldowns[i] = 0;
                slotCosts[i] = 0;
                cellThreshold[i] = -1;
            }

            for (int i = 0; i < 4; i++) {
                // Each cell stores an index into activeSkills, or -1 for an empty cell.
                int cellSlot = saveData[dataIndex++];
                if (cellSlot != -1) {
                    assignSlot(cellSlot, i);
                }
            }

            // These are indices into the lists rebuilt above, so both lists must be filled before
            // this point.
            equippedSkill = (Item) activeSprites.elementAt(saveData[dataIndex++]);
            EquipmentData = (Item) armorList.elementAt(saveData[dataIndex++]);

            bagItems.removeAllElements();
            int bagCount = saveData[dataIndex++];

            // Each bag entry is a pair: a quickSlots index and the value handed to addItem.
            for (int i = 0; i < bagCount; i++) {
                Item bagItem = quickSlots[saveData[dataIndex++]];
                addItem(bagItem, saveData[dataIndex++]);
            }

            // The checksum is the last int and is not advanced past.
            this.checksum = saveData[dataIndex];
        }

        actionStack.push(new TimedPopup("成功读取存档"));

        if (saveData == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches by template id and returns the bag's own instance, the first one found. Returns null
     * when none is owned.
     */
    private static Item findOwnedSkill(Item item) {
        for (int i = 0; i < bagItems.size(); i++) {
            Item bagItem;
            if ((bagItem = (Item) bagItems.elementAt(i)).template.id == item.template.id) {
                return bagItem;
            }
        }
        return null;
    }

    private static String getItemNameById(int id) {

        // -1 means no soul, shown with the empty label.
        if (id != -1) {
            return elementNames[id];
        } else {
            return "空";
        }
    }

    private static void upgradeItem(Bonus item) {

        // Upgrades stay locked until shortTable[0] exceeds 32.
        if (shortTable[0] <= 32) {
            showToast("技能未开启", 0);
            return;
        }

        if (gold >= item.upgradeCost) {
            // Gold is deducted only when the upgrade is allowed, and the bonus is refreshed so
            // cost and cooldown reflect the new level.
            if (item.canUpgrade()) {
                gold -= item.upgradeCost;
                showToast("升级成功", 0);
                item.refresh();
                drawSelectedSkillInfo();
            } else {
                showToast("无法升级", 0);
                return;
            }
        } else {
            actionStack.push(new TimedPopup("金币不足"));
            if (shortTable[0] < 32) {
                return;
            }
            insufficientGold = true;
        }
    }

    private static void setItemLevel(int itemIndex, int level, int slot) {
        // An out-of-range index is ignored without touching any slot.
        if (itemIndex < 0 || itemIndex >= activeSkills.size()) {
            return;
        }

        Bonus item = (Bonus) activeSkills.elementAt(itemIndex);
        item.level = level;
        item.refresh();
        if (level == 0) {
            item.level = 0;
            item.refresh();
            drawSelectedSkillInfo();
        }
        assignSlot(itemIndex, slot);
    }

    /**
     * A cell holds a bonus id, with -1 meaning empty. Slot -1 removes the bonus from every cell
     * and zeroes that cell's cooldown and cost. Slots 0 to 3 first clear the id from any other
     * cell, so one bonus occupies at most one cell. Any other slot value changes nothing.
     */
    private static void assignSlot(int itemIndex, int slot) {
        Bonus bonus = (Bonus) activeSkills.elementAt(itemIndex);

        switch (slot) {
            case -1 -> {
                for (int i = 0; i < cellThreshold.length; i++) {
                    if (cellThreshold[i] == bonus.id) {
                        cellThreshold[i] = -1;
                        slotCooldowns[i] = 0;
                        slotCosts[i] = 0;
                    }
                }
            }
            case 0 -> {
                for (int i = 0; i < cellThreshold.length; i++) {
                    if (cellThreshold[i] == bonus.id) {
                        cellThreshold[i] = -1;
                    }
                }
                cellThreshold[0] = bonus.id;
                slotCooldowns[0] = bonus.cooldown;
                slotCosts[0] = bonus.cost;
            }
            case 1 -> {
                for (int i = 0; i < cellThreshold.length; i++) {
                    if (cellThreshold[i] == bonus.id) {
                        cellThreshold[i] = -1;
                    }
                }
                cellThreshold[1] = bonus.id;
                slotCooldowns[1] = bonus.cooldown;
                slotCosts[1] = bonus.cost;
            }
            case 2 -> {
                for (int i = 0; i < cellThreshold.length; i++) {
                    if (cellThreshold[i] == bonus.id) {
                        cellThreshold[i] = -1;
                    }
                }
                cellThreshold[2] = bonus.id;
                slotCooldowns[2] = bonus.cooldown;
                slotCosts[2] = bonus.cost;
            }
            case 3 -> {
                for (int i = 0; i < cellThreshold.length; i++) {
                    if (cellThreshold[i] == bonus.id) {
                        cellThreshold[i] = -1;
                    }
                }
                cellThreshold[3] = bonus.id;
                slotCooldowns[3] = bonus.cooldown;
                slotCosts[3] = bonus.cost;
            }
        }
    }

    private void refineSkill(Item skill, Item stone) {

        // The stone is consumed before the roll, so a failed refine still costs it.
        Item stoneItem = findOwnedSkill(stone);
        consumeItem(stoneItem);

        short successRate = stoneItem.template.successRate;

        if (MathUtil.random(0, 100) <= successRate) {
            skill.refineLevel++;
            actionStack.push(new TimedPopup("恭喜您,炼化成功!已自动保存"));
        } else {
            actionStack.push(new TimedPopup("很遗憾!炼化失败!已自动保存"));
        }
        // Saving after the roll writes whichever outcome happened, so reloading returns the
        // post-roll state.
        saveGame(activeSaveSlot, false);
    }

    /**
     * soulType indexes soulCosts and becomes the item's soul value. Gold is only deducted when it
     * covers the full cost.
     */
    private static boolean injectSoul(Item eq, int soulType) {

        if (gold >= soulCosts[soulType]) {
            gold -= soulCosts[soulType];
            eq.soul = soulType;
            actionStack.push(new TimedPopup("注魂成功"));
            return true;
        } else {
            actionStack.push(new TimedPopup("金币不足"));
            // The shortage flag is raised only once shortTable[0] has reached 32.
            if (shortTable[0] >= 32) {
                insufficientGold = true;
            }
            return false;
        }
    }

    /**
     * menuId identifies which dialog produced the choice. Most branches pop that dialog first, so
     * any follow-up dialog lands on the menu beneath it.
     */
    public final void handleMenu(int menuId, Cursor cursor) {

        Cursor currentCursor = cursor;

        switch (menuId) {
            case 0 -> {
                actionStack.pop();
                Item selectedSkill = (Item) activeSprites.elementAt(skillMenu.getIndex());

                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        refineTarget = selectedSkill;
                        if (refineTarget.refineLevel >= 5) {
                            actionStack.push(new TimedPopup("已到顶级,无法炼化"));
                            // This break leaves only the inner switch.
                            break;
                        }
                        Cursor skillCursor = new Cursor(stoneNames.length, 5, true);
                        OptionDialog skillDialog = new OptionDialog(skillCursor,
                                stoneNames, "选择炼化石", 160, 120,
                                150, 4, 8, 6, 9);
                        actionStack.push(skillDialog);
                    }
                    case 1 -> {
                        soulTarget = selectedSkill;
                        Cursor skillCursor = new Cursor(soulNames.length, 3, true);
                        OptionDialog skillDialog = new OptionDialog(skillCursor,
                                soulNames, "选择注魂", 160, 120,
                                150, 8, 8, 8, 9);
                        actionStack.push(skillDialog);
                    }
                    // Index 2 applies the selected skill against the one currently equipped.
                    case 2 -> applyRefine(selectedSkill, equippedSkill);
                    case 3 -> {
                    }
                }
            }
            case 1 -> {
                actionStack.pop();
                Item selectedArmor = (Item) armorList.elementAt(armorCursor.getIndex());

                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        refineTarget = selectedArmor;
                        if (refineTarget.refineLevel >= 5) {
                            actionStack.push(new TimedPopup("已到顶级,无法炼化"));
                            break;
                        }
                        Cursor armorCursor = new Cursor(stoneNames.length, 5, true);
                        OptionDialog armorDialog = new OptionDialog(armorCursor,
                                stoneNames, "选择强化石", 160, 120,
                                176, 4, 8, 6, 9);
                        actionStack.push(armorDialog);
                    }
                    case 1 -> {
                        soulTarget = selectedArmor;
                        Cursor armorCursor = new Cursor(soulNames.length, 3, true);
                        OptionDialog armorDialog = new OptionDialog(armorCursor,
                                soulNames, "选择注魂", 160, 120,
                                150, 8, 8, 8, 9);
                        actionStack.push(armorDialog);
                    }
                    case 2 -> applyRefine(selectedArmor, EquipmentData);
                    case 3 -> {
                    }
                }
            }
            case 2 -> {
                actionStack.pop();
                Bonus selectedSkill = (Bonus) activeSkills.elementAt(itemCursor.getIndex());

                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        if (selectedSkill.level >= 5) {
                            showToast("无法升级", 0);
                            break;
                        }
                        int upgradeCost = selectedSkill.upgradeCost;
                        Cursor costCursor = new Cursor(confirmOptions.length, 5, true);
                        // The dialog width is one char wider than the message, so it grows with
                        // the number of digits in the cost.
                        String costInfo = "消耗" + upgradeCost + "金币?";
                        OptionDialog costDialog = new OptionDialog(costCursor,
                                confirmOptions, costInfo, 160, 120,
                                FontRenderer.charWidth * (costInfo.length() + 1), 2, 2, 3, 9);
                        actionStack.push(costDialog);
                    }
                    case 1 -> {
                        if (selectedSkill.isActive()) {
                            if (selectedSkill.level >= 1) {
                                // Only active skills with level 1 or more can be bound to a key.
                                // The chosen key comes back as menuId 4.
                                Cursor keyCursor = new Cursor(keyNames.length, 5, true);
                                OptionDialog keyDialog = new OptionDialog(keyCursor,
                                        keyNames, "按键", 160, 120,
                                        100, 4, 4, 4);
                                actionStack.push(keyDialog);
                            } else {
                                showToast("请先升级此技能", 0);
                            }
                        } else {
                            showToast("被动技能无法设置按键", 0);
                        }
                    }
                    case 2 -> {
                    }
                }
            }
            case 3 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 ->
                        upgradeItem((Bonus) activeSkills.elementAt(itemCursor.getIndex()));
                }
            }
            case 4 -> {
                actionStack.pop();
                // The cursor index of the key dialog is used directly as the cell number, 0 to 3.
                assignSlot(itemCursor.getIndex(), currentCursor.getIndex());
                showToast("设置成功", 0);
            }
            case 22 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        Cursor storyCursor = new Cursor(storyMenu.length,
                                storyMenu.length, true);
                        OptionDialog storyDialog = new OptionDialog(storyCursor,
                                storyMenu, 160, 120, FontRenderer.charWidth * 10,
                                16, 6, 23, 9);
                        actionStack.push(storyDialog);
                    }
                    case 1 -> state = 55;
                    case 2 -> {
                        state = 54;
                        renderer.setText(title2, x + 10, y + 40,
                                width - 20, 120, font);
                    }
                }
            }
            case 23 -> {
                switch (currentCursor.getIndex()) {
                    case 0 ->
                        actionStack.push(new TimedPopup("上传积分超过1500分，给予[勇士奖励]：[包子*5]"));
                    case 1 ->
                        actionStack.push(new TimedPopup("上传积分超过3000分，给予[先锋奖励]：[烤肉*5]"));
                    case 2 ->
                        actionStack.push(new TimedPopup("上传积分超过5000分，给予[猛将奖励]：[小炼化石*5]"));
                    case 3 ->
                        actionStack.push(new TimedPopup("上传积分超过8000分，给予[无双奖励]：[大炼化石*5]"));
                }
            }

            case 14 -> {
            }
            case 5 -> {
                Item selectedBagItem = (Item) bagItems.elementAt(bagScroll.getIndex() - 24);
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> useItem(selectedBagItem);
                }
            }
            case 6 -> {
                actionStack.pop();
                int itemIndex = 0;
                switch (currentCursor.getIndex()) {
                    // The three choices map to fixed quickSlots entries, in reverse order.
                    case 0 -> itemIndex = 31;
                    case 1 -> itemIndex = 30;
                    case 2 -> itemIndex = 29;
                }

                // If the material is already owned, no dialog is shown; the pending flags and
                // target are set for later handling.
                if (hasItemOfSameKind(quickSlots[itemIndex])) {
                    purchasePending = true;
                    equipPending = true;
                    equipTarget = findOwnedSkill(quickSlots[itemIndex]);
                    break;
                }

                Cursor itemCursor = new Cursor(itemNames2.length, 5, true);
                String[] purchaseOptions = new String[]{"材料不足",
                    "是否自动购买?"};
                OptionDialog itemDialog = new OptionDialog(itemCursor,
                        itemNames2, purchaseOptions, 160, 120,
                        FontRenderer.charWidth * 12, 16, 8, 7, 9);
                // This is remembered for menuId 7, which buys one unit on confirm.
                pendingPurchase = quickSlots[itemIndex];
                actionStack.push(itemDialog);
            }
            case 7 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> buyItem(pendingPurchase, 1);
                }
            }
            case 8 -> {
                actionStack.pop();
                // This is remembered for menuId 9, which performs the injection.
                soulType = currentCursor.getIndex();

                if (soulTarget.soul == soulType) {
                    actionStack.push(new TimedPopup("已注入此魂"));
                    break;
                }

                Cursor dialogCursor = new Cursor(itemNames2.length, 5, true);
                String confirmMessage;

                // A soul of -1 means none has been injected yet.
                if (soulTarget.soul == -1) {
                    confirmMessage = "空->" + elementNames[soulType];
                } else {
                    confirmMessage = elementNames[soulTarget.soul]
                            + "->" + elementNames[soulType];
                }

                String[] messages = new String[]{confirmMessage,
                    "消耗" + soulCosts[soulType] + "金币?"};
                OptionDialog dialog = new OptionDialog(dialogCursor, itemNames2,
                        messages, 160, 120,
                        FontRenderer.charWidth * 12, 16, 8, 9, 9);
                actionStack.push(dialog);
            }
            case 9 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> injectSoul(soulTarget, soulType);
                }
            }
            case 10 -> {
                Counter[] saveSlots = {saveSlot1, saveSlot2};
                int slotIndex = currentCursor.getIndex();
                // The chosen slot is kept so that later save, load and delete actions use it. The
                // slot list itself is not popped here.
                activeSaveSlot = saveSlots[slotIndex];

                if (!saveSlots[slotIndex].exists()) {
                    String[] slotOptions = new String[]{"新游戏", "返回"};
                    Cursor slotCursor = new Cursor(slotOptions.length, 5, true);
                    OptionDialog slotDialog = new OptionDialog(slotCursor,
                            slotOptions, 160, 120,
                            FontRenderer.charWidth * 10, 4, 4, 11, 9);
                    actionStack.push(slotDialog);
                } else {
                    String[] optionMessages = new String[]{"进入游戏", "删除存档"};
                    Cursor optionCursor = new Cursor(optionMessages.length, 5, true);
                    OptionDialog optionDialog = new OptionDialog(optionCursor,
                            optionMessages, 160, 120,
                            FontRenderer.charWidth * 10, 4, 4, 12, 9);
                    actionStack.push(optionDialog);
                    awaitingInput = true;
                }
            }
            case 11 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        isMenuOpen = true;
                        setState(10, 7, null);
                        // The second pop also removes the slot list that menuId 10 left on the
                        // stack.
                        actionStack.pop();
                    }
                }
            }
            case 12 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        isMenuOpen = false;
                        setState(10, 7, null);
                        actionStack.pop();
                    }
                    case 1 -> {
                        // This pops the slot list before showing the result.
                        actionStack.pop();
                        activeSaveSlot.delete();
                        actionStack.push(new TimedPopup("删除成功"));
                    }
                }
            }
            case 15 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> saveGame(activeSaveSlot, true);
                }
            }
            case 16 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        Cursor mainMenuCursor = new Cursor(
                                mainMenu2.length, mainMenu2.length, true);
                        OptionDialog mainYesNo = new OptionDialog(mainMenuCursor,
                                mainMenu2, 160, 120, FontRenderer.charWidth * 10, 16, 6, 21, 9);
                        actionStack.push(mainYesNo);
                    }
                    case 1 -> showSaveConfirm();
                    case 2 -> returnToMain();
                    case 3 -> openOptionsScreen();
                    case 4 -> {
                        Cursor exitCursor = new Cursor(confirmOptions.length, 5, true);
                        OptionDialog exitDialog = new OptionDialog(exitCursor,
                                confirmOptions, new String[]{"退出前请及时存档", "是否退出?"},
                                160, 120, 160, 2, 8, 18, 9);
                        actionStack.push(exitDialog);
                    }
                }
            }
            case 17 -> {
                switch (currentCursor.getIndex()) {
                    // The first choice requests product 8. Any other choice closes the dialog and
                    // re-enters state 10.
                    case 0 ->
                        tryPurchase(8);
                    default -> {
                        actionStack.pop();
                        awaitingInput = true;
                        getGame().setState(10, 7, null);
                    }
                }
            }
            case 18 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        GameCanvas.getGame().setState(50, 7, null);
                    }
                }
            }
            case 19 -> {
                actionStack.pop();
                // -1 marks that no resume position is kept, so the chapter starts fresh.
                resumeX = -1;
                resumeY = -1;
                int selectedChapter = currentCursor.getIndex();
                // The dialog lists only unlocked chapters, so the index stays within this table.
                // It maps the pick to a starting chapter value; picking the third chapter sets
                // chapter to 22.
                int[] chapterLevels = {1, 11, 22, 32};
                chapter = chapterLevels[selectedChapter];
                getGame().setState(10, 7, null);
            }
            case 21 -> {
                // Choice n requests product n + 1.
                switch (currentCursor.getIndex()) {

                    case 0 ->
                        tryPurchase(1);
                    case 1 ->
                        tryPurchase(2);
                    case 2 ->
                        tryPurchase(3);
                    case 3 ->
                        tryPurchase(4);
                    case 4 ->
                        tryPurchase(5);

                }
            }
        }
    }

    /**
     * busy2 blocks re-entry while a purchase is being handled. Every early refusal below clears it
     * again. Product ids are 1-based: id 1 reads products[0].
     */
    public static boolean tryPurchase(int productId) {
        if (busy2) {
            return false;
        }

        busy2 = true;
        String productName = (Product.products[productId - 1]).name;
        byte priceCode = (Product.products[productId - 1]).priceCode;

        // Arrow cases do not fall through. A product that passes its check continues on to the
        // payment request.
        switch (productId) {
            case 2 -> {
                if (activeSprites.contains(quickSlots[10])) {
                    actionStack.push(new TimedPopup("已购买"));
                    busy2 = false;
                    return false;
                }
            }
            case 5 -> {
                if (boughtPass) {
                    busy2 = false;
                    actionStack.push(new TimedPopup("已购买"));
                    return false;
                }
            }
            case 3 -> {
                if (Unit.leader.level >= 99) {
                    actionStack.push(new TimedPopup("等级已达上限"));
                    busy2 = false;
                    return false;
                }
            }
            case 4 -> {
                if (hasItemOfSameKind(quickSlots[31])) {
                    Item skill = findOwnedSkill(quickSlots[31]);
                    // The cap only applies when the item is already owned. A first purchase is
                    // never refused here.
                    if (skill.count >= 99) {
                        actionStack.push(new TimedPopup("已达上限"));
                        busy2 = false;
                        return false;
                    }
                }
            }
            case 7 -> {
                if (boughtVip) {
                    actionStack.push(new TimedPopup("已购买"));
                    busy2 = false;
                    return false;
                }
            }
            case 8 -> {
                // the leader is still alive, so no revive purchase is needed
                if (Unit.leader.hp > 0) {
                    actionStack.pop();
                    return true;
                }
            }
        }

        // busy2 is left set once the request is made.
        boolean purchaseResult = payment.request(productId, productName, priceCode, getGame());
        return purchaseResult;
    }
}
