package unnamed;

import java.io.DataInputStream;

/**
 * An item template, and the static table of all of them.
 *
 * /Item.bin, big-endian: u16 count, then count records of
 *   UTF name, UTF description,
 *   s16 category, payType, price, maxCount, quality, power, value, effectType,
 *       requiredLevel, iconId, icon, growth.
 * A template's id is its record index (the quickSlots index the game and the save use).
 */
public class ItemTable {
    public static ItemTable[] entries;

    public int id;
    public String name;
    public String description;
    /** 0 HP potion, 1 rage potion, 2 material, 3 weapon, 4 armour, 5 revive token. */
    public int category;
    /** 0 = bought with gold; anything else is sold by SMS. */
    public int payType;
    /** Gold per unit. */
    public int price;
    /** Largest stack in the bag. */
    public int maxCount;
    /** 1..5, the row of the quality strip; 0 = none. */
    public int quality;
    /** Gear: equipment icon index (0..7). Potions: percent healed for effect types 12 and 13. */
    public int power;
    /** Potions: amount healed for effect type 0. Stones: success percent. Gear: stat at level 0. */
    public short value;
    /** 0 flat (value), 12 HP percent, 13 rage percent (power). */
    public int effectType;
    public int requiredLevel;
    /** Weapon art 0..4 for the player's weapon image. */
    public int iconId;
    /** 16-px cell in icon_item.png. */
    public int icon;
    /** Gear stat added per refine level. */
    public int growth;

    public static void load() {
        DataInputStream in = null;
        try {
            in = GameCanvas.openResource("/Item.bin");
            ItemTable[] table = new ItemTable[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                ItemTable t = new ItemTable();
                t.id = i;
                t.name = in.readUTF();
                t.description = in.readUTF();
                t.category = in.readShort();
                t.payType = in.readShort();
                t.price = in.readShort();
                t.maxCount = in.readShort();
                t.quality = in.readShort();
                t.power = in.readShort();
                t.value = in.readShort();
                t.effectType = in.readShort();
                t.requiredLevel = in.readShort();
                t.iconId = in.readShort();
                t.icon = in.readShort();
                t.growth = in.readShort();
                table[i] = t;
            }
            entries = table;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameCanvas.closeResource(in);
        }
    }
}
