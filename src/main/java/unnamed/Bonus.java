package unnamed;

/**
 * One skill of the skill tree at its current level. Active skills (bonusType 0) go on keys
 * 1/3/7/9 and raise attack by bonus percent while they run; passives add bonus to the stat
 * named by bonusType. Values grow linearly with the level; level 0 means not learnt.
 */
public class Bonus {
    private static final String[] EFFECT_NAMES = {"\u4f24\u5bb3+", "\u751f\u547d+", "\u653b\u51fb+",
            "\u9632\u5fa1+", "\u66b4\u51fb+"};

    /** Index in SkillTable.skills; also the icon cell in icon_skill.png. Actives are 0..3. */
    public int id;
    public String name;
    public String description;
    /** 0..5. */
    public int level;
    /** 0 active, 1 HP %, 2 attack %, 3 armour %, 4 critical +. */
    public int bonusType;
    /** Attack percent of an active skill while it runs; a passive's gain (see bonusType). */
    public int bonus;
    /** Rage spent per use. */
    public int cost;
    /** Frames before the skill is ready again. */
    public int cooldown;
    /** Gold for the next level. */
    public int upgradeCost;

    // Table values: the bonus, cost and cooldown at level 1 and the change per level after it;
    // the upgrade cost at level 0 and its change per level.
    public int bonusBase, bonusStep;
    public int costBase, costStep;
    public int cooldownBase, cooldownStep;
    public int upgradeBase, upgradeStep;

    public boolean isActive() {
        return bonusType == 0;
    }

    /**
     * Raises the level by one unless it is already 5; returns whether it did. The caller pays
     * and then calls refresh().
     */
    public boolean tryLevelUp() {
        if (level >= 5) {
            return false;
        }
        level++;
        return true;
    }

    /** Recomputes the level-dependent values after level has changed. */
    public void refresh() {
        upgradeCost = upgradeBase + upgradeStep * level;
        if (level < 1) {
            bonus = 0;
            cost = costBase;
            cooldown = cooldownBase;
            return;
        }
        bonus = bonusBase + bonusStep * (level - 1);
        cost = costBase + costStep * (level - 1);
        cooldown = cooldownBase + cooldownStep * (level - 1);
    }

    /** Text for the description box; '^' breaks the line. */
    public String getDescription() {
        StringBuffer text = new StringBuffer(name);
        text.append(" Lv").append(level).append('^').append(description);
        text.append('^').append(EFFECT_NAMES[bonusType]).append(bonus);
        if (bonusType != 4) {
            text.append('%');
        }
        if (isActive()) {
            text.append(" \u6218\u6c14").append(cost);
        }
        return text.toString();
    }
}
