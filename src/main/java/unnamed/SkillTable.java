package unnamed;

import java.io.DataInputStream;

/**
 * The skill table.
 *
 * /Skill.bin, big-endian: u16 count, then count records of
 *   UTF name, UTF description,
 *   s16 bonusType, bonusBase, bonusStep, costBase, costStep, cooldownBase, cooldownStep,
 *       upgradeBase, upgradeStep.
 * A skill's id is its record index. The first four records are the active skills (bonusType 0)
 * for player states 11, 10, 9 and 12; the rest are passives. Every skill starts at level 0.
 */
public class SkillTable {
    public static Bonus[] skills;

    public static void load(String path) {
        DataInputStream in = null;
        try {
            in = GameCanvas.openResource(path);
            Bonus[] table = new Bonus[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                Bonus b = new Bonus();
                b.id = i;
                b.name = in.readUTF();
                b.description = in.readUTF();
                b.bonusType = in.readShort();
                b.bonusBase = in.readShort();
                b.bonusStep = in.readShort();
                b.costBase = in.readShort();
                b.costStep = in.readShort();
                b.cooldownBase = in.readShort();
                b.cooldownStep = in.readShort();
                b.upgradeBase = in.readShort();
                b.upgradeStep = in.readShort();
                b.refresh();
                table[i] = b;
            }
            skills = table;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameCanvas.closeResource(in);
        }
    }
}
