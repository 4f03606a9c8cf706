package unnamed;

/**
 * Generated name tables for the images in the resource root. Names carry no leading '/'. The
 * files come from the resource generator, which must list the same names in the same order.
 */
public final class ResourceTable {
    /** Images of the animations, indexed by AnimationData.imageIndexes. */
    public static final String[] animImagePaths = {
        "u_player.png",
        // The player's slot 1, swapped at run time for /weapon_01..05.png, so it keeps their layout.
        "weapon_01.png",
        "u_enemy.png",
        "u_shooter.png",
        "u_boss.png",
        "u_turret.png",
        "fx_hit.png",
        "fx_boss.png",
        "fx_bullet.png",
        "fx_bubble.png",
        "fx_pickup.png",
        "fx_skill.png",
        "u_title.png"
    };

    /** Tile images, 16 px wide with 16x16 tiles stacked downwards. */
    public static final String[] imageNames = {
        "tile_0.png",
        "tile_1.png"
    };

    /** Tile image ids for map layers 0 and 1 of each chapter, 0 to 41. */
    public static final int[][] imageIds = new int[42][];

    static {
        int[] tiles = {0, 1};
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = tiles;
        }
    }

    private ResourceTable() {
    }
}
