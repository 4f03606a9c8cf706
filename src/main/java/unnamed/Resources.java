package unnamed;

/**
 * The combat profile of one unit type. Stats are formulas in the unit's level: the text "Lv" is
 * replaced by the level's digits and the result goes to Formula.evaluate. Filled by EnemyTable.
 */
public class Resources {
    /** Every profile; profiles[0] is the player's (type 4). */
    public static Resources[] profiles;

    public int type;
    public String name;
    public String hpFormula;
    public String attackFormula;
    public String armorFormula;
    /** Exp given when killed; for the player (profiles[0]), exp needed to leave level Lv. */
    public String expFormula;
    /** Percent. */
    public int critical;
    /** Percent; a hit lands below accuracy - evasion (at least 25). */
    public int accuracy;
    public int evasion;
    /** Pixels per frame while chasing, and while patrolling or wandering. */
    public int chaseSpeed;
    public int wanderSpeed;
    /** In 16-px tiles. */
    public int sightRange;
    public int attackRange;
    /** Frames between attacks. */
    public int attackDelay;
    /** Loot slots, rolled in order: dropId 0 = gold, n = item n-1; chance in percent; action of the pickup. */
    public int dropId1, dropChance1, dropAnim1;
    public int dropId2, dropChance2, dropAnim2;
    public int dropId3, dropChance3, dropAnim3;

    /** The profile of a unit type, or null if it has none. */
    public static Resources forType(int unitType) {
        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i].type == unitType) {
                return profiles[i];
            }
        }
        return null;
    }
}
