package unnamed;

// Build switches; both off in a release build.
public class DebugConfig {
    /** Skips image preloading and overlay setup when a level loads. */
    public static boolean skipPreload = false;
    /** Warns about resources loaded outside a loading screen. */
    public static boolean warnLateLoads = false;
}
