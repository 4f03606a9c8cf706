package unnamed;

/**
 * An owned item: per-copy state over a shared template.
 */
public class Item {
    public ItemTable info;
    /** Refine level 0..5; also picks the weapon's combo table. */
    public int level;
    /** Injected soul 0..4 (dragon, tiger, bird, tortoise, qilin), -1 = none. */
    public int soul;
    /** Stack size in the bag. */
    public int count;
    public int owned;
    public int state;

    public Item(ItemTable tpl) {
        info = tpl;
        reset();
    }

    /** New-game defaults. */
    public void reset() {
        level = 0;
        soul = -1;
        count = 0;
        owned = 0;
        state = 0;
    }

    public Item copy() {
        Item item = new Item(info);
        item.level = level;
        item.soul = soul;
        item.count = count;
        item.owned = owned;
        item.state = state;
        return item;
    }

    public int getPrice() {
        return info.price;
    }

    /** Attack (weapon) or defence (armour) at refine level lvl. */
    public int getValue(int lvl) {
        return info.value + info.growth * lvl;
    }

    /** Text for the description box; '^' breaks the line. */
    public String getDescription() {
        StringBuffer text = new StringBuffer(info.description);
        if (info.category == 3) {
            text.append("^\u653b\u51fb:").append(getValue(level));
        } else if (info.category == 4) {
            text.append("^\u9632\u5fa1:").append(getValue(level));
        }
        if (info.payType == 0 && info.price > 0) {
            text.append("^\u4ef7\u683c:").append(info.price).append("\u91d1\u5e01");
        }
        return text.toString();
    }
}
