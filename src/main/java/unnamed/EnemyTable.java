package unnamed;

import java.io.DataInputStream;

/**
 * Loads the unit profiles into Resources.profiles.
 *
 * /Enemy.bin, big-endian: u16 count, then count records of
 *   s16 type, UTF name, UTF hpFormula, UTF attackFormula, UTF armorFormula, UTF expFormula,
 *   s16 critical, accuracy, evasion, chaseSpeed, wanderSpeed, sightRange, attackRange, attackDelay,
 *   3 x (s16 dropId, dropChance, dropAnim).
 * The first record must be the player's (type 4): its expFormula is the exp needed per level.
 */
public class EnemyTable {
    public static void load(String path) {
        DataInputStream in = null;
        try {
            in = GameCanvas.openResource(path);
            Resources[] table = new Resources[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                Resources r = new Resources();
                r.type = in.readShort();
                r.name = in.readUTF();
                r.hpFormula = in.readUTF();
                r.attackFormula = in.readUTF();
                r.armorFormula = in.readUTF();
                r.expFormula = in.readUTF();
                r.critical = in.readShort();
                r.accuracy = in.readShort();
                r.evasion = in.readShort();
                r.chaseSpeed = in.readShort();
                r.wanderSpeed = in.readShort();
                r.sightRange = in.readShort();
                r.attackRange = in.readShort();
                r.attackDelay = in.readShort();
                r.dropId1 = in.readShort();
                r.dropChance1 = in.readShort();
                r.dropAnim1 = in.readShort();
                r.dropId2 = in.readShort();
                r.dropChance2 = in.readShort();
                r.dropAnim2 = in.readShort();
                r.dropId3 = in.readShort();
                r.dropChance3 = in.readShort();
                r.dropAnim3 = in.readShort();
                table[i] = r;
            }
            Resources.profiles = table;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameCanvas.closeResource(in);
        }
    }
}
