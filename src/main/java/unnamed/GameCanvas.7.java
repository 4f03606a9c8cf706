package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static Font font = smallFont;

  /**
   * Width of one CJK glyph in the shared font.
   */
  public static final int cjkCharWidth = font.charWidth('中');
  public static final int fontHeight;
  public Graphics graphics;
  public static Main game;

  public static boolean isMenuOpen;
  public static boolean awaitingInput;
  public static boolean isGameOver;

  public static int kind;

  public static Board dialog;

  public static Item[] quickSlots;

  public int bonusAttack;

  public Cursor cursor;

  public int[] colors = { 16777215, 16777215 };

  public static final short[] shortTable;

  public static int cellCount;

  public static int gridWidth;

  public static int gridHeight;

  public static short[][][] itemGrid;

  public static int state;

  public static int bonusA;

  public static int bonusB;

  public static int bonusC;

  public static boolean isSelectMode;

  public static int panelWidth;

  public static int panelX;

  public static int panelY;

  public static int iconOffsetX;

  public static int currentMp;

  public static int baseHp;

  public static int gold;

  public static Item equippedSkill;

  public static Item armorSlot;

  public static Vector activeSprites;

  public static Vector armorList;

  public static Vector activeSkills;

  public static Vector activeRoles;

  public static Vector bagItems;

  private static final int[] iconIndexByType;

  private static Cursor armorCursor;

  private static Cursor itemCursor;

  public static TextPanel renderer;

  private static Cursor bagScroll;

  public static int bagColumns;

  public static int confirmWidth;

  public static int confirmHeight;

  public static int buyCount;

  public static boolean isConfirmFocused;

  public static Item refineTarget;
  public static Item equipTarget;

  public static int battleMaxY;
  public static int battleMinY;

  public static boolean equipPending;

  public static int frameCounter2;

  public static Stack actionStack;

  public static final String[] itemNames2;

  public static boolean insufficientGold;

  /**
   * In select mode this shows the equipped armor, otherwise the entry under the cursor. That needs
   * armorList to be non-empty.
   */
  private static void drawEquipPanel(Graphics g) {
    Item item;
    if (!isSelectMode)
      item = (Item)armorList.elementAt(armorCursor.getIndex());
    else {
      item = armorSlot;
    }

    int startX = panelX + 30;
    int startY = panelY + 32;
    int bgColor = 11172148;

    g.setColor(bgColor);
    g.fillRect(panelX + 12, startY - 3, panelWidth - 24, 68);

    TextRenderer.drawString(g, item.info.name, startX, startY, 0, 0, 16777215);
    g.drawImage(loadImage(iconIndexByType[item.info.power]), panelX + panelWidth - 60 - iconOffsetX, startY, 0);

    int infoX = startX - 10;
    int infoY = startY + 16;

    String[] labels = { "防御", "品质", "注魂" };
    String[] qualities = { "无", "一般", "较好", "优良", "精致", "极品" };
        String[] values = { new StringBuffer().append(item.statAt(item.level)).append("").toString(), qualities[item.info.quality], elementName(item.soul) };

    int lineHeight = TextRenderer.lineHeight + 2;
    for (int i = 0; i < labels.length; i++) {
      TextRenderer.drawString(g, labels[i], infoX, infoY + i * lineHeight, 0, 0, 
        16777215);

      if (i == 0)
        ImageText.drawNumber(g, infoX + 50, infoY + i * lineHeight, 0, loadImage(36), 
          String.valueOf(item.statAt(item.level)));
      else if (i == 1) {
        // Quality 1 selects the first 13-px row of the strip. For example, quality 3 starts at y
        // 26.
        drawImageRegion(g, loadImage(50), 0, (item.info.quality - 1) * 13, 26, 13, 
          0, infoX + 50, infoY + i * lineHeight, 0);
      }
      else if (i == 2)
      {
        Image image = loadImage(80);
        // a soul value of -1 uses the last row of the strip
        int idx = item.soul == -1 ? 5 : item.soul;
        drawImageRegion(g, image, 0, idx * 13, 26, 13, 0, infoX + 50, 
          infoY + i * lineHeight, 0);
      }
    }

    infoX = startX - 14;
    infoY = startY + 70;
    // Equipment rows are 15 px tall with 4 visible. The skill list uses 19 px.
    armorCursor.drawScrollBar(g, infoX - 4, infoY, 4, 63, 5061168);

    if (!isSelectMode) {
      g.setColor(bgColor);
      g.fillRect(infoX, infoY + armorCursor.row * 15, 145, 19);
    }

    // Rows past the end of the list show a placeholder instead of an item.
    for (int i = 0; i < 4; i++)
      if (armorCursor.top + i < armorList.size()) {
        item = (Item)armorList.elementAt(armorCursor.top + i);
        g.setColor(bgColor);
        g.fillRect(infoX + 6, infoY + 3 + i * 15, 13, 13);

        if (item == armorSlot) g.drawImage(loadImage(31), infoX + 6, 
            infoY + 3 + i * 15, 0);

        // Five level pips spaced 19 px apart, filled up to item.level.
        for (int j = 0; j < 5; j++) {
          g.setColor(5061168);
          g.fillRect(infoX + 6 + 14 + 6 + j * 19, infoY + 3 + i * 15 + 2, 17, 
            9);
          if (j < item.level) {
            g.setColor(58623);
            g.fillRect(infoX + 6 + 14 + 6 + j * 19 + 1, 
              infoY + 3 + i * 15 + 2 + 1, 15, 7);
          }

        }

      } else {
        g.setColor(5061168);
        TextRenderer.drawString(g, "- - -? ? ?- - -", panelX + panelWidth / 2, infoY + 3 + i * 15, 1, 0, 
          5061168);
      }

    if (!isSelectMode)
      g.drawImage(loadImage(32), infoX, infoY + armorCursor.row * 15, 0);
  }

  private static void drawSkillPanel(Graphics g)
  {
    int startX = panelX + 30;
    int startY = panelY + 32;
    int bgColor = 11172148;

    int infoX = startX - 14;
    int infoY = startY;

    itemCursor.drawScrollBar(g, infoX - 4, infoY, 3, 76, 5061168);

    if (!isSelectMode) {
      g.setColor(bgColor);
      g.fillRect(infoX, infoY + itemCursor.row * 19, 145, 19);
    }

    for (int i = 0; i < 4; i++)
      if (itemCursor.top + i < activeSkills.size()) {
        Bonus skill = (Bonus)activeSkills.elementAt(itemCursor.top + i);
        g.setColor(bgColor);
        g.fillRect(infoX + 12, infoY + 3 + i * 19, 13, 13);

        drawImageRegion(g, loadImage(23), skill.icon * 16, 0, 16, 16, 0, 
          infoX + 12, 
          infoY + 3 + i * 19, 0);

        for (int j = 0; j < 5; j++) {
          g.setColor(5061168);
          g.fillRect(infoX + 12 + 20 + j * 19, infoY + 3 + i * 19 + 2, 17, 
            9);
          if (j < skill.level) {
            g.setColor(58623);
            g.fillRect(infoX + 12 + 20 + j * 19 + 1, infoY + 3 + i * 19 + 3, 15, 
              7);
          }
        }
      }
      else {
        g.setColor(5061168);
        TextRenderer.drawString(g, "- - -? ? ?- - -", panelX + panelWidth / 2, infoY + 3 + i * 19, 1, 0, 
          5061168);
      }

    // The description box is cleared every frame. Text is drawn only when not in select mode.
    g.setColor(5061168);
    g.fillRect(panelX + 16, panelY + 118, panelWidth - 32, 45);

    if (!isSelectMode)
    {
      g.drawImage(loadImage(32), infoX, infoY + itemCursor.row * 19, 0);
      renderer.draw(g, 14530926);
      renderer.update();
    }
  }

  /**
   * Only sets the text. The area matches the box filled in drawSkillPanel.
   */
  private static void drawSelectedSkillInfo() {
    renderer.setText(((Bonus)activeSkills.elementAt(itemCursor.getIndex())).getDescription(), panelX + 16, panelY + 118, 
      panelWidth - 32, 45, font);
  }

  /**
   * Indices below activeRoles.size() are equipment cells and index 24 onward is bag item idx-24,
   * while drawBag treats indices from bagColumns*3 as the item row. Both agree only when
   * bagColumns is 8. Indices in between clear the text.
   */
  private static void drawHoveredItemInfo() {
    int idx = bagScroll.getIndex();
    if (idx < activeRoles.size())
      renderer.setText(
        ((Item)activeRoles.elementAt(idx)).getDescription(), panelX + 19, panelY + 84, 
        134, 46, font);
    else if ((idx >= 24) && (idx < 24 + bagItems.size()))
      renderer.setText(
        ((Item)bagItems.elementAt(idx - 24)).getDescription(), panelX + 19, panelY + 84, 
        134, 46, font);
    else
      renderer.clear();
  }

  private static void drawBag(Graphics g)
  {
    int slots = bagColumns * 3;

    // Cells are 16 px wide with 1-px gaps, so the grid is 17*n-1 wide. For example, 8 columns give
    // 135 px, centred inside panelWidth.
    int startX = 
      panelX + (
      panelWidth - (bagColumns - 1 + 16 * bagColumns)) / 2;
    int startY = panelY + 28;
    int bgColor = 11172148;

    for (int i = 0; i < bagColumns; i++) {
      for (int j = 0; j < 3; j++) {
        int x = startX + i * 17;
        int y = startY + j * 17;
        g.setColor(bgColor);
        g.fillRect(x, y, 16, 16);

        // Row-major index, matching the / and % used for the cursor border below.
        int idx = j * bagColumns + i;
        if (idx < activeRoles.size()) {
          Item item = (Item)activeRoles.elementAt(idx);
          drawImageRegion(g, loadImage(22), 16 * item.info.icon, 0, 
            16, 16, 0, x, 
            y, 0);
        }

      }

    }

    int rectY = startY + 54;
    int rectW = 17 * bagColumns;
    g.setColor(bgColor);
    g.fillRect(startX, rectY, rectW, 48);

    if (!isSelectMode) {
      renderer.draw(g, 14530926);
      renderer.update();
    }

    int moneyY = rectY + 48 + 6;
    // Anchor 24 is TOP|RIGHT, so the money icon ends at the right edge of the grid.
    g.drawImage(loadImage(29), startX + rectW, moneyY, 24);
    TextRenderer.drawString(g, "背包", startX, moneyY, 0, 0, 0);

    ImageText.drawNumber(g, startX + rectW, moneyY + 10 - 2, 40, loadImage(36), 
      String.valueOf(gold));

    int itemY = moneyY + 6 + 10;

    for (int i = 0; i < bagColumns; i++) {
      g.setColor(bgColor);
      int x = startX + i * 17;
      g.fillRect(x, itemY, 16, 16);

      if (i < bagItems.size()) {
        Item item = (Item)bagItems.elementAt(i);
        drawImageRegion(g, loadImage(22), 16 * item.info.icon, 0, 16, 16, 0, 
          x, itemY, 0);
        // Anchor 40 places the stack count at the cell's bottom-right corner.
        ImageText.drawNumber(g, x + 16, itemY + 16, 40, loadImage(37), 
          String.valueOf(item.count));
      }
    }

    if (!isSelectMode) {
      // Indices from bagColumns*3 onward sit on the item row, and their column is the index modulo
      // bagColumns.
      drawBorder(g, 
        startX + 17 * (bagScroll.getIndex() % bagColumns), 
        bagScroll.getIndex() >= slots ? itemY : startY + 17 * (bagScroll.getIndex() / bagColumns), 16, 16);
    }
  }

  /**
   * Gold is deducted only after the item is actually added or registered. Categories 0, 1, 2 and 5
   * stack in the bag, while 3 and 4 are one-of-a-kind and refuse a second purchase.
   */
  private static boolean buyItem(Item item, int count)
  {
    // pay type 0 is bought with gold
    if (item.info.payType == 0) {
      int total = count * item.getPrice();
      if (gold >= total) {
        switch (item.info.category) {
        case 0:
        case 1:
        case 2:
        case 5:
          if (addItem(item, count))
            gold -= total;
          else {
            return false;
          }
          break;
        case 3:
          if (!activeSprites.contains(item)) {
            activeSprites.addElement(item);
            gold -= total;
          } else {
            actionStack.push(new TimedPopup("无需购买"));
            return false;
          }break;
        case 4:
          if (!armorList.contains(item)) {
            armorList.addElement(item);
            gold -= total;
          }
          else {
            actionStack.push(new TimedPopup("无需购买"));
            return false;
          }
        }

        actionStack.push(new TimedPopup("购买成功"));
        return true;
      }

      actionStack.push(new TimedPopup("金币不足"));

      // The popup appears either way. The flag is raised only when shortTable[0] is at least 32.
      if (shortTable[0] >= 32) {
        insufficientGold = true;
      }
      return false;
    }

    // Items not paid in gold always return false here. Only id 31 triggers anything.
    switch (item.info.id) {
    case 31:
      tryPurchase(4);

      break;
    }
    return false;
  }

  /**
   * An entry with the same info.id absorbs the whole count or none of it, up to maxCount.
   * Otherwise the bag receives item.copy() with its count set, not the passed item.
   */
  public static boolean addItem(Item item, int count)
  {
    if (hasItemOfSameKind(item)) {
      // Non-null whenever hasItemOfSameKind just returned true, since both search bagItems.
      Item existing = findOwnedSkill(item);
      if (existing.info.maxCount >= existing.count + count) {
        existing.count += count;
        return true;
      }

      showToast("已达上限", 2);
      return false;
    }

    Item newItem = item.copy();
    newItem.count = count;
    bagItems.addElement(newItem);
    return true;
  }

  public static void useReviveItem()
  {
    if (hasItemOfSameKind(quickSlots[3])) {
      useItem(quickSlots[3]);
    } else if (shortTable[0] > 32)
    {
      Cursor cursor = 
        new Cursor(itemNames2.length, 5, true);

      String[] options = { "是否购买自动复活", "连发3级" };
      OptionDialog pt = 
        new OptionDialog(cursor, itemNames2, 
        options, 160, 120, TextRenderer.charWidth * 12, 16, 8, 17, 
        9);
      actionStack.push(pt);
    } else {
      actionStack.push(new TimedPopup("难道这就是失败的滋味吗", 30));
      isGameOver = true;
    }
  }

  /**
   * Centred on the point 160,120. The arrows appear only while buyCount can still move within
   * 1..maxCount.
   */
  private static void drawEnhancePanel(Graphics g) {
    Item item = (Item)activeRoles.elementAt(bagScroll.getIndex());

    int fontColor = 5061168;
    int widgetBorderColor = 11172148;

    int startX = 160 - confirmWidth / 2;
    int startY = 120 - confirmHeight / 2;

    g.setColor(5259061);
    g.fillRect(startX - 2, startY - 2, confirmWidth + 4, confirmHeight + 4);

    g.setColor(16768908);
    g.fillRect(startX, startY, confirmWidth, confirmHeight);

    int x = startX + 10;
    int y = startY + 10;
    // Centring multiplies the character count by charWidth, which assumes fixed-width glyphs.
    TextRenderer.drawString(g, item.info.name, 160 - 
      item.info.name.length() * TextRenderer.charWidth / 2, y, 0, 0, fontColor);

    y += TextRenderer.lineHeight + 4;
    int w = TextRenderer.drawString(g, "数量：", x, y, 0, 0, fontColor);

    g.setColor(widgetBorderColor);
    g.fillRect(x + w + 10, y, 30, TextRenderer.lineHeight);

    if (buyCount > 1) {
      drawImageRegion(g, loadImage(33), 0, 0, 5, 9, 0, x + w + 10, 
        y + 2, 0);
    }
    if (buyCount < item.info.maxCount) {
      drawImageRegion(g, loadImage(33), 0, 0, 5, 9, 2, 
        x + w + 10 + 20 + 5, y + 2, 0);
    }
    TextRenderer.drawString(g, new StringBuffer().append(buyCount).append("").toString(), x + w + 20, y, 0, 0, 16777215);

    y += TextRenderer.lineHeight + 4;
    w = TextRenderer.drawString(g, "合计： ", x, y, 0, 0, fontColor);
    // The total turns red when it exceeds the gold held.
    boolean g2e = buyCount * item.getPrice() > gold;
    TextRenderer.drawString(g, new StringBuffer().append(buyCount * item.getPrice()).append("").toString(), x + w, y, 0, 0, 
      g2e ? 16711680 : 
      fontColor);

    drawConfirmButtons(g, y + TextRenderer.lineHeight + 8, fontColor, isConfirmFocused);
  }

  /**
   * battleMaxY and battleMinY serve as the panel's width and height.
   */
  private static void drawRefinePanel(Graphics g) {
    int startX = 160 - battleMaxY / 2;
    int startY = 120 - battleMinY / 2;
    drawFrame(g, startX, startY, battleMaxY, battleMinY);

    g.setColor(5259061);
    g.fillRect(startX, startY, battleMaxY, 
      battleMinY);

    g.setColor(16768908);
    g.fillRect(startX + 2, startY + 2, battleMaxY - 4, 
      battleMinY - 4);

    int fontColor = 5061168;

    startX += 8;
    String name = refineTarget.info.name + " (Lv:" + refineTarget.level + ")";
    startY += 8;
    TextRenderer.drawString(g, name, 160, startY, 1, 0, fontColor);

    startY += TextRenderer.lineHeight + 4;

    TextRenderer.drawString(g, "<炼化后的效果>", 160, startY, 1, 
      0, fontColor);
    startY += TextRenderer.lineHeight + 4;
    int w = TextRenderer.drawString(g, new StringBuffer().append(refineTarget.info.category != 4 ? "攻击" : 
      "防御").append(":").append(refineTarget.statAt(refineTarget.level)).append(
      " -> ").toString(), startX, startY, 0, 0, fontColor);

    TextRenderer.drawString(g,  "" + refineTarget.statAt(refineTarget.level + 1), startX + w, 
      startY, 0, 0, 16732172);
    startY += TextRenderer.lineHeight + 4;
    TextRenderer.drawString(g, new StringBuffer().append("注魂:").append(elementName(refineTarget.soul)).toString(), startX, startY, 
      0, 0, fontColor);
    startY += TextRenderer.lineHeight + 4;
    w = TextRenderer.drawString(g, "消耗:", startX, startY, 0, 0, fontColor);
    TextRenderer.drawString(g, equipTarget.info.name, startX + w, startY, 0, 0, 51174);
    startY += TextRenderer.lineHeight + 4;
    w = TextRenderer.drawString(g, "成功率:", startX, startY, 0, 0, fontColor);
    TextRenderer.drawString(g, new StringBuffer().append(equipTarget.info.value).append("%").toString(), startX + w, startY, 0, 0, 
      16732172);
    startY += 20;
    drawConfirmButtons(g, startY, fontColor, equipPending);
  }

  /**
   * The highlight sits on the confirm row when selected, otherwise one lineHeight+4 lower on
   * cancel.
   */
  private static void drawConfirmButtons(Graphics g, int y, int fontColor, boolean confirmSelected)
  {
    g.setColor(5259061);
    g.drawRect(130, y - 3, 60, TextRenderer.charWidth * 3);

    g.setColor(9473334);
    g.fillRect(160 - TextRenderer.charWidth * 2, y + (confirmSelected ? 0 : TextRenderer.lineHeight + 4), TextRenderer.charWidth * 4, TextRenderer.charWidth);
    drawBorder(g, 160 - TextRenderer.charWidth * 2, y + (confirmSelected ? 0 : TextRenderer.lineHeight + 4), TextRenderer.charWidth * 4, TextRenderer.charWidth);

    TextRenderer.drawString(g, "确定", 160 - TextRenderer.charWidth, y, 0, 0, 
      confirmSelected ? 16777215 : fontColor);
    TextRenderer.drawString(g, "取消", 160 - TextRenderer.charWidth, y + TextRenderer.lineHeight + 4, 0, 0, 
      confirmSelected ? fontColor : 16777215);
  }

  /**
   * Saves the clip and restores it at the end. Each edge repeats 25-px tiles width/25+1 times and
   * clips the overflow. For example, height 100 draws 5 tiles, clipped to 92 px.
   */
  public static void drawFrame(Graphics g, int x, int y, int width, int height)
  {
    Image img = loadImage(71);
    drawImageRegion(g, img, 0, 0, 11, 11, 0, x - 7, y - 7, 20);
    drawImageRegion(g, img, 0, 0, 11, 11, 2, x + width + 7, y - 7, 24);
    drawImageRegion(g, img, 0, 0, 11, 11, 1, x - 7, y + height + 7, 36);
    drawImageRegion(g, img, 0, 0, 11, 11, 3, x + width + 7, y + height + 7, 
      40);

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    img = loadImage(53);

    g.setClip(x - 6, y + 11 - 7, 6, height - 8);
    for (int i = 0; i < height / 25 + 1; i++)
      drawImageRegion(g, img, 0, 0, 6, 25, 0, x, y + 11 - 
        7 + i * 25, 24);
    g.setClip(x + width, y + 11 - 7, 6, height - 8);
    for (int i = 0; i < height / 25 + 1; i++) {
      drawImageRegion(g, img, 0, 0, 6, 25, 3, x + width, y + 11 - 
        7 + i * 25, 20);
    }

    img = loadImage(54);
    g.setClip(x + 11 - 7, y - 6, width - 8, 6);
    for (int i = 0; i < width / 25 + 1; i++)
      drawImageRegion(g, img, 0, 0, 25, 6, 0, 
        x + 11 - 7 + i * 25, y, 36);
    g.setClip(x + 11 - 7, y + height, width - 8, 6);
    for (int i = 0; i < width / 25 + 1; i++) {
      drawImageRegion(g, img, 0, 0, 25, 6, 3, 
        x + 11 - 7 + i * 25, y + height, 20);
    }

    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * frameCounter2 is shared and advances on every call, so drawing several borders in one frame
   * speeds up the pulse for all of them.
   */
  public static void drawBorder(Graphics g, int x, int y, int width, int height) {
    Image img = loadImage(3);
    int dx = 3;int dy = 3;
    // corners pull in by one pixel for half of each 11-frame cycle
    frameCounter2 += 1;
    if (frameCounter2 > 10)
      frameCounter2 = 0;
    else if (frameCounter2 > 5) {
      dx--;
      dy--;
    }
    drawImageRegion(g, img, 0, 0, 10, 10, 0, x - dx, y - dy, 20);
    drawImageRegion(g, img, 0, 0, 10, 10, 2, x + width + dx, y - dy, 
      24);
    drawImageRegion(g, img, 0, 0, 10, 10, 1, x - dx, y + height + dy, 
      36);
    drawImageRegion(g, img, 0, 0, 10, 10, 3, x + width + dx, y + height + dy, 
      40);
  }

  /**
   * Paints from the bottom of the stack up, so the top dialog is drawn last and ends up in front.
   */
  private static boolean drawDialogs(Graphics g) {
    if (actionStack.isEmpty()) {
      return false;
    }

    for (int i = 0; i < actionStack.size(); i++) {
      Dialog p = (Dialog)actionStack.elementAt(i);
      p.paint(g);
    }
    return true;
  }

  /**
   * Only the top dialog is updated, so dialogs underneath stay frozen until it is popped.
   */
  private static boolean updateTopDialog() {
    if (actionStack.isEmpty()) {
      return false;
    }

    Dialog dialog = (Dialog)actionStack.peek();
    dialog.update();
    return true;
  }

  /**
   * previous selects the slot being replaced. The level check runs before any slot changes.
   */
  private static void equipItem(Item item, Item previous) {
    if (item == previous) {
      showToast("已装备", 0);
    } else {
      if (Unit.leader.level < item.info.requiredLevel) {
        actionStack.push(new TimedPopup(
          new StringBuffer().append("需要人物等级[").append(item.info.requiredLevel).append("]级").toString()));
        return;
      }if (previous == equippedSkill) {
        equippedSkill = item;
        setIcon(item.info.iconId);
      } else if (previous == armorSlot) {
        armorSlot = item;
      }
      showToast("装备成功", 0);
    }
  }

  /**
   * Effect types 12 and 13 scale by power as a percent. For example, hpMax 500 with power 30 heals
   * 150.
   */
  private static void useItem(Item item)
  {
    switch (item.info.category) {
    case 0:
      int amount = 0;
      if (item.info.effectType == 12)
        amount = Unit.leader.hpMax * item.info.power / 100;
      else if (item.info.effectType == 0) {
        amount = item.info.value;
      }
      if (Unit.leader.hp < Unit.leader.hpMax) {
        Unit.leader.heal(amount);
        consumeItem(item);
      } else {
        showToast("生命值已满", 0);
      }break;
    case 1:
      amount = 0;
      if (item.info.effectType == 13)
        amount = baseHp * item.info.power / 100;
      else if (item.info.effectType == 0) {
        amount = item.info.value;
      }
      // MP is clamped to baseHp. For example, 80 + 50 with baseHp 100 gives 100.
      if (currentMp < baseHp) {
        currentMp += amount;
        if (currentMp > baseHp) {
          currentMp = baseHp;
        }
        consumeItem(item);
      } else {
        showToast("战气值已满", 0);
      }break;
    case 5:
      // The token is consumed before the revive, so it cannot be used twice for one death.
      if (Unit.leader.hp <= 0) {
        consumeItem(item);
        reviveOnSpot();
        actionStack.push(new TimedPopup("[替身令牌]^死亡后立即原地复活^大丈夫行走江湖有备无患", 60));
      }
      else {
        actionStack.push(new TimedPopup("该物品在死亡状态自动使用"));
      }break;
    default:
      actionStack.push(new TimedPopup("无法使用"));
    }
  }

  /**
   * Refills HP and MP and starts the 200-tick revive timer before the phase change.
   */
  private static void reviveOnSpot() {
    Unit.leader.hp = Unit.leader.hpMax;
    currentMp = baseHp;
    Unit.reviveTimer = 200;
    state = 10;
    Unit.leader.setPhase(1);
  }

  /**
   * The item must be in the bag. Its entry is dropped once the count reaches zero, which is what
   * hasItemOfSameKind relies on.
   */
  private static void consumeItem(Item item) {
    Item item1 = findOwnedSkill(item);
    item1.count -= 1;
    if (item1.count <= 0)
      bagItems.removeElement(item1);
  }

  /**
   * Matches by info.id, not identity, so two Item objects of one kind count as the same.
   */
  private static boolean hasItemOfSameKind(Item item)
  {
    for (int i = 0; i < bagItems.size(); i++) {
      Item e = (Item)bagItems.elementAt(i);
      if (e.info.id == item.info.id) return true;
    }
    return false;
  }
}
