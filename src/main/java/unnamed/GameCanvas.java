package unnamed;

import game.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: holds the shared game state and drives startup and level loading.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The system face in plain style and small size.
     */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font = smallFont;
    /**
     * Measured once from the class font when the class loads, so changing font later does not
     * update this width.
     */
    public static final int cjkCharWidth = font.charWidth('\u4e2d');
    public static final int fontHeight;
    public static boolean fastLoop;
    public static Image screenBuffer;
    public Graphics graphics;
    public static Main midlet;
    public boolean paused;
    public static boolean quitRequested;
    public static boolean newGame;
    public static boolean needsRefresh;
    public static boolean gameDataPending;
    public static boolean awaitingInput;
    public static int chapter;
    public static int currentLevel;
    public static int spawnX;
    public static int spawnY;
    public static int spawnFacing;
    public static int[] startXs;
    public static int[] startYs;
    public static Board dialog;
    public static Item[] quickSlots;
    public static int frameCount;
    public static Cursor2 cursor3;
    public int menuSlide;
    public int menuSlideSpeed;
    public int highlightOffset;
    public Cursor menuCursor;
    public static Unit[] sprites;
    public static int spriteCount;
    public static boolean blackout;
    public int splashTimer = 0;
    /**
     * splashImages and splashColors are parallel arrays with one entry per 40-frame splash; both
     * colours are 0xFFFFFF.
     */
    public int[] splashImages = {51, 4};
    public int[] splashColors = {16777215, 16777215};
    /**
     * Script variables, indexed by command operands and limited to 16 bits.
     */
    public static final short[] shortTable;
    public static int scriptCount;
    /**
     * scriptIndex is the running script and commandIndex its command index; both are -1 when no
     * script runs.
     */
    public static int scriptIndex;
    public static int commandIndex;
    /**
     * Loaded scripts as [script][command][opcode, operands...].
     */
    public static short[][][] scripts;
    public static short[] dialogIds;
    public static boolean dialogOpen;
    public static boolean eventStarted;
    public static int animRepeat;
    public static int animPlays;
    public static Unit focusSprite;
    public static Unit animSprite;
    public static long waitStart;
    public static Vector dialogQueue;
    // Set by hideNotify and showNotify on the platform's thread and read by the game thread's
    // wait loop in run(); volatile, so the loop sees showNotify's change instead of spinning on.
    public static volatile boolean canvasHidden;
    public int savedState;
    public static int state;
    private int previousState;
    private int nextState;
    public int transitionFlags;
    public boolean handlersDone;
    public static boolean loading;
    public boolean showLoading;
    public static boolean fading;
    public static boolean fadeDone;
    public static int fadeMode;
    /**
     * Fade progress, 0 to 10 in modes 0, 1, 4 and 5.
     */
    public static int fadeProgress;
    public static int fadeBarWidth;
    public static int fadeInMode;
    public static int[] fadeBuffer;
    public static boolean hintVisible;
    public static String hintText;
    public static boolean isGameOver;
    public static int attackBonus;
    public static boolean comboFinished;
    public static boolean warningActive;
    public static int hintTimer;
    public static int flashCount;
    /**
     * Shake state: shakePattern is the pattern, shakeRepeats the cycles left (-1 endless),
     * shakeIndex the index within the pattern.
     */
    public static byte shakeIndex;
    public static byte shakePattern;
    public static byte shakeRepeats;
    public static boolean shakeDone;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static final byte[] strongShakeOffsets;
    public static final byte[] lightShakeOffsets;
    public static boolean boundsEnabled;
    public static short[] bounds;
    public static int cameraX;
    public static int cameraY;
    /**
     * focusX and focusY form the camera focus point in map pixels.
     */
    public static int focusX;
    public static int focusY;
    public static int shakeTime;
    public static Unit cameraTarget;
    public static int cameraSpeed;
    public static int defaultCameraSpeed;
    public static int normalCameraSpeed;
    public static boolean cameraSettled;
    public static int tileWidthShift;
    public static int tileHeightShift;
    public static boolean useBuffer;
    public static short[][][] tileLayers;
    public static Image[] tileImages;
    public static byte[] tilesetColumns;
    public static boolean mapDirty;
    public static boolean wideMap;
    public static int layerCount;
    public static short[] layerHeights;
    public static short[] layerWidths;
    public static byte[] tileW;
    public static byte[] tileH;
    public static byte[] layerTypes;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int backBufferWidth;
    public static int backBufferHeight;
    public static int mapTileRows;
    public static int mapTileCols;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int viewTileRows;
    public static int viewTileCols;
    public static int cachedLeft;
    public static int cachedRight;
    public static int cachedTop;
    public static int cachedBottom;
    public static int gridHeight;
    public static int gridWidth;
    public static int cellWidth;
    public static int cellHeight;
    public static int layer2PixelWidth;
    public static String[] strings;
    public static byte[] dataBytes;
    public static int byteTableCount;
    public static byte[] byteTable;
    public static int entryCount;
    public static int levelAnimCount;
    public static short[] levelAnimIds;
    public static int[] overrideX;
    public static int[] overrideY;
    public static int[] entryOffsets;
    public static short[] entryHitBoxes;
    public static short[] entryHurtBoxes;
    public static int groupCount;
    public static short[] groupLengths;
    public static short[] groupSizes;
    public static short[][] groupMemberIds;
    public static byte[][][] groupTracks;
    public static int cutsceneGroup;
    public static int cutsceneStep;
    public static boolean cutsceneActive;
    public static boolean cutscenePaused;
    public static boolean cutsceneSkipping;
    public static Image[] animImages;
    public static AnimationData[] anims;
    public static int animCount;
    public static int[] animFlags;
    public static final Object[] imageCache;
    public static Unit[] allSprites;
    public static Unit[] visibleObjects;
    public static int visibleCount;
    public static int activeCount;
    public static int poolSize;
    public static int freeIndex;
    public static int pendingAdds;
    public static byte[] indexBuffer;
    public static int indexCount;
    public static boolean soundOn;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int keyTapped;
    public static int keyPrev;
    public static int keyFrames;
    public static int keyState;
    public static int[] keyRing;
    public static int keyTail;
    public static int keyHead;
    public static int keyRepeat;
    public int buttonMargin = 2;
    public static int nudgeX;
    public static int nudgeY;
    public static boolean vignetteActive;
    public static boolean screenFlashActive;
    public static int screenFlashFrame;
    public static int screenFlashCycle;
    public static int screenFlashCycleMax;
    public static int[] screenFlashColors;
    public static Vector floaters;
    public static int floatLife;
    public static int vignetteOffset;
    public static int vignetteTimer;
    public static final int textPanelHeight;
    public static final int panelTop;
    private static String[] lines;
    public static boolean speechActive;
    private static String messageText;
    private static int messageX;
    private static int textTop;
    private static int lineWidth;
    private static int textOffset;
    private static int linesPerPage;
    private static int lineTotal;
    private static int pageStart;
    public static Vector wrapLines;
    public static String title;
    public static int portraitId;
    public static int revealTarget;
    public static int messageTimer;
    public static boolean bubbleOnly;
    public static StringBuffer buildBuf;
    public static Vector markers;
    public static int markLine;
    public static int markX;
    public static int markStartChar;
    public static int markEnd;
    public static boolean inMarker;
    public static boolean markerWrapped;
    public static int[][] markerRanges;
    public static int[][] lineColors;
    public static int textHeight;
    public static int lineGap;
    public static int msgY;
    public static int msgMode;
    public static String[] msgLines;
    public static int msgTimer;
    public static boolean inMessageScreen;
    public static int messageScreenKind;
    public static int taskTextId;
    public static boolean messageVisible;
    public static int messageMode;
    public static int messageAlign;
    public static int messageAge;
    public static boolean messageCentered;
    public static short messageDuration;
    public static Vector toastTexts;
    public static Vector toastPos;
    public static int toastSpacing;
    public static int mapMode;
    public static Cursor tabCursor;
    public static boolean isSelectMode;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelX;
    public static int panelY;
    public static int iconOffsetX;
    public static int iconOffsetY;
    public static int topBarX;
    public static int topBarY;
    public static int currentMp;
    public static int maxMp;
    public static int savedHp;
    public static int gold;
    public static Vector effects;
    public static Vector bulletPool;
    public static Vector shotPool;
    public static int bulletIndex;
    public static int shotIndex;
    public static Item weaponSlot;
    public static Item armorSlot;
    public static Vector activeSprites;
    public static Vector armorList;
    public static Vector activeSkills;
    public static Vector activeRoles;
    public static Vector bagItems;
    public static int[] soulCosts;
    /**
     * This holds the bonus id bound to each key cell, with -1 meaning empty. slotCooldowns and
     * skillCost are parallel arrays indexed by the same cell.
     */
    public static int[] slotSkillIds;
    public static String[] elementNames;
    public static int[][] comboTables;
    public static int displayLevel;
    public static int experience;
    public static int expRequired;
    public static int[] iconIds;
    public static int currentIconIndex;
    public static int supplyTicks;
    private static final int[] powerIconIds;
    private static Cursor weaponCursor;
    private static Cursor armorCursor;
    private static Cursor skillListCursor;
    public static TextPanel renderer;
    private static Cursor bagCursor;
    public static int bagColumns;
    public static int[] roleIds;
    public static boolean amountSelecting;
    public static int confirmWidth;
    public static int confirmHeight;
    public static int buyCount;
    public static boolean amountConfirmed;
    public static boolean confirmVisible;
    public static Item refineTarget;
    public static Item refineStone;
    public static Item pendingPurchase;
    public static Item soulTarget;
    public static int soulType;
    public static int refinePanelWidth;
    public static int refinePanelHeight;
    public static boolean refineConfirmed;
    public static int borderPulse;
    public static Stack actionStack;
    public static final String[] rewardMenu;
    public static final String[] chapterNames;
    public static final String[] mainMenu2;
    public static final String[] pauseMenuOptions;
    public static final String[] bagItemOptions;
    public static final String[] equipOptions;
    public static final String[] skillOptions;
    public static final String[] keyNames;
    public static final String[] confirmOptions;
    public static final String[] stoneNames;
    public static final String[] soulNames;
    public static final String[] itemNames2;
    public static boolean boughtPass;
    public static boolean boughtVip;
    public static boolean insufficientGold;
    public static String scoreRulesText;
    // used as operation mutex
    public static boolean busy2;
    public static boolean unitsFrozen;
    public Counter saveSlot1;
    public Counter saveSlot2;
    /**
     * This is set when a slot is picked in menuId 10, and is used by save, refine and delete.
     */
    public Counter activeSaveSlot = null;
    public int sidePanelX = 4;
    public int sidePanelY = 0;
    public int cellSize = 16;
    public static boolean panelsHidden;
    public int sidePanelOffsetY = 0;
    public int sidePanelSpeed = 0;
    public static Unit bossUnit;
    /**
     * Four groups of eight-int rows, with 8, 9, 9 and 10 rows. Code that indexes this table must
     * respect each group's own row count.
     */
    public int[][][] mapLayouts = {{{1, 0, 1, 2, 0, 1, 0, 0}, {2, 0, 2, 0, 1, 0, 0, 1}, {3, 1, 2, 0, 0, 0, 1, 1},
            {4, 2, 2, 1, 0, 0, 1, 1}, {5, 3, 2, 0, 0, 0, 1, 1}, {6, 4, 2, 0, 1, 0, 1, 0}, {7, 4, 1, 0, 1, 1, 0, 0},
            {8, 4, 0, 1, 0, 1, 0, 0}},
            {{19, 0, 0, 1, 0, 1, 0, 0}, {18, 0, 1, 0, 1, 1, 0, 0}, {17, 0, 2, 0, 1, 0, 0, 1}, {11, 1, 2, 2, 0, 0, 1, 1},
            {12, 2, 2, 0, 0, 0, 1, 1}, {13, 3, 2, 0, 1, 0, 1, 0}, {14, 3, 1, 0, 0, 1, 0, 1}, {15, 4, 1, 0, 1, 0, 1, 0},
            {16, 4, 0, 1, 0, 1, 0, 0}},
            {{22, 0, 2, 2, 0, 1, 0, 0}, {23, 0, 3, 0, 1, 0, 0, 1}, {24, 1, 3, 0, 1, 0, 1, 0}, {25, 1, 2, 0, 0, 1, 0, 1},
            {26, 2, 2, 0, 1, 0, 1, 1}, {27, 2, 1, 0, 1, 1, 0, 0}, {28, 2, 0, 1, 0, 1, 0, 0}, {29, 3, 2, 0, 1, 0, 1, 0},
            {30, 3, 1, 1, 0, 1, 0, 0}},
            {{32, 4, 0, 2, 0, 1, 0, 0}, {33, 4, 1, 0, 1, 1, 0, 0}, {34, 4, 2, 0, 1, 0, 1, 0}, {35, 3, 2, 0, 0, 0, 1, 1},
            {36, 2, 2, 0, 0, 0, 1, 1}, {37, 1, 2, 1, 0, 1, 0, 1}, {38, 1, 3, 0, 1, 0, 1, 0}, {39, 0, 3, 1, 1, 0, 0, 1},
            {40, 0, 2, 1, 1, 1, 0, 0}, {41, 0, 1, 1, 0, 1, 0, 0}}};
    /**
     * Instance initializers run after the static block, so panelX and panelY are already set here:
     * boardLeft is 72 + 20 = 92 and boardTop is 18 + 60 = 78.
     */
    public int boardLeft = panelX + 20;
    public int boardTop = panelY + 60;
    public int boardCellSize = 26;
    public int connectorLength = 10;
    public int cellPadding = 2;
    /**
     * Derived when the instance is built: 26 - 2 * 2 = 22. Changing boardCellSize or cellPadding
     * later does not update it.
     */
    public int innerCellSize = boardCellSize - cellPadding * 2;
    public int boardScrollX = 0;
    public int boardScrollY = 0;
    public static int auraTimer;
    public static int[] skillCooldowns;
    public static boolean[] skillReady;
    public static int[] slotCooldowns;
    public static int[] skillCost;
    public int[] cellFillPixels;
    public int[] cellBackPixels;
    public static int tickCount;
    public static int bonusFlag;
    private String[] menuItems;
    public Scene sceneHandler;
    /**
     * Placeholder text only; the constructor replaces both entries with the contents of /help.txt
     * and /about.txt.
     */
    public String[] helpText = {"", "<\u6e38\u620f\u540d\u79f0>\r\n\u5415\u5e03\u4f20-\u771f\u4e09\u56fd\u65e0\u53cc"};
    public int previousScreen;
    public int backgroundColor = 11702608;
    public static int musicTrack;
    public static int musicLoops;
    public static int chapterTrack;
    public static boolean pendingSoundAction;
    private static String[] wrappedLines;
    private static int textCharIndex;
    public static Vector lineBuffer;
    private static String textContent;
    private static int textWidth;
    private static int linesRemaining;
    private static int textLinesPerPage;
    private static int visibleLineCount;
    private static int lineTimer;
    public static int textReturnScreen;
    public static int comboCount;
    public static int comboTimer;
    public Unit titleSprite;
    public static boolean effectActive;
    // 0 - snow, 1 - rain, 2 - light beam
    public static int effectMode;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectSize;
    public static int effectCount;
    private static int snowCell;
    private static int snowCols;
    private static int snowRows;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSize;
    private static int[] particleDrift;
    private static boolean[] snowDrifting;
    public int checksum;

    static {
        font.charWidth('A');
        fontHeight = font.getHeight();
        fastLoop = false;
        newGame = true;
        gameDataPending = true;
        spawnX = -1;
        spawnY = -1;
        spawnFacing = -1;
        cursor3 = new Cursor2();
        sprites = new Unit[300];
        // Twenty slots. clearScriptVars zeroes index 0 and indices 3 and up, but leaves indices 1 and
        // 2 as they are.
        shortTable = new short[20];
        scriptIndex = -1;
        commandIndex = -1;
        dialogOpen = false;
        dialogQueue = new Vector();
        state = 7;
        fadeDone = true;
        fadeMode = 1;
        // One int per pixel of the 320x240 screen: 320 * 240 = 76800.
        fadeBuffer = new int[76800];
        shakePattern = -1;
        shakeRepeats = 0;
        strongShakeOffsets = new byte[]{10, -8, 5, -5, 2, -2};
        lightShakeOffsets = new byte[]{1, -1, 1, -1};
        boundsEnabled = false;
        bounds = new short[4];
        cameraSpeed = 3;
        defaultCameraSpeed = 1;
        normalCameraSpeed = 12;
        useBuffer = true;
        // One cache slot per image path, so an index into ImagePathTable.imagePaths also indexes this cache.
        imageCache = new Object[ImagePathTable.imagePaths.length];
        poolSize = 240;
        keyRing = new int[32];
        // Quarter-wave sine table scaled by 4096
        int[] sineTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265,
                1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349,
                2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
                3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
                3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086,
                4090, 4093, 4095, 4096};
        floaters = new Vector();
        floatLife = -6;
        vignetteOffset = -24;
        vignetteTimer = 0;
        // Two lines of text with 1px spacing each, plus a 10px margin. panelTop mirrors this
        // distance up from the bottom of the 240px screen.
        textPanelHeight = (font.getHeight() + 1) * 2 + 10;
        panelTop = 240 - textPanelHeight;
        wrapLines = new Vector();
        buildBuf = new StringBuffer();
        markers = new Vector();
        lineGap = 1;
        toastTexts = new Vector();
        toastPos = new Vector();
        toastSpacing = fontHeight + 2;
        panelWidth = 176;
        panelHeight = 204;
        // Shift binds looser than minus, so this is (320 - 176) >> 1 = 72, which centres the
        // panel. Likewise panelY = (240 - 204) >> 1 = 18.
        panelX = 320 - panelWidth >> 1;
        panelY = 240 - panelHeight >> 1;
        iconOffsetX = 12;
        iconOffsetY = 36;
        // Centres a 160px bar inside the panel: (176 - 160) / 2 + 72 = 80.
        topBarX = (panelWidth - 160) / 2 + panelX;
        topBarY = panelY + 12;
        currentMp = 100;
        maxMp = 200;
        savedHp = 100;
        gold = 1000;
        effects = new Vector();
        bulletPool = new Vector();
        shotPool = new Vector();
        bulletIndex = 0;
        shotIndex = 0;
        activeSprites = new Vector();
        armorList = new Vector();
        activeSkills = new Vector();
        activeRoles = new Vector();
        bagItems = new Vector();
        soulCosts = new int[]{2000, 3000, 4000, 5000, 6000};
        slotSkillIds = new int[]{-1, -1, -1, -1, -1};
        elementNames = new String[]{"\u9752\u9f99", "\u767d\u864e", "\u6731\u96c0", "\u7384\u6b66", "\u9e92\u9e9f"};
        comboTables = new int[][]{{0, 1}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}};
        iconIds = new int[]{72, 73, 74, 75, 76};
        powerIconIds = new int[]{5, 6, 7, 8, 9, 10, 11, 12};
        renderer = new TextPanel();
        bagColumns = 8;
        roleIds = new int[]{0, 1, 2, 6, 7, 8, 18, 19, 20, 21, 23, 29, 30};
        confirmWidth = 100;
        confirmHeight = 100;
        buyCount = 1;
        amountConfirmed = true;
        confirmVisible = false;
        refinePanelWidth = 160;
        refinePanelHeight = 150;
        refineConfirmed = true;
        actionStack = new Stack();
        String[] scoreMenu = {"\u79ef\u5206\u5956\u52b1", "\u79ef\u5206\u67e5\u8be2", "\u79ef\u5206\u89c4\u5219",
                "QQ\u793e\u533a"};
        rewardMenu = new String[]{"\u52c7\u58eb\u5956\u52b1", "\u5148\u950b\u5956\u52b1", "\u731b\u5c06\u5956\u52b1",
                "\u65e0\u53cc\u5956\u52b1"};
        chapterNames = new String[]{"\u864e\u7262\u5173", "\u5e38\u5c71", "\u4e0b\u90b3\u57ce\u5916", "\u4e0b\u90b3"};
        mainMenu2 = new String[]{"\u4e24\u4e07\u94f6\u4e24", "\u9b3c\u795e\u5957\u88c5", "\u8fde\u53475\u7ea7",
                "\u8d85\u7ea7\u70bc\u5316\u77f3", "\u5929\u4e0b\u65e0\u53cc"};
        pauseMenuOptions = new String[]{"\u9053\u5177\u5546\u5e97", "\u4fdd\u5b58\u8fdb\u5ea6", "\u5730\u56fe\u63d0\u793a",
                "\u6e38\u620f\u97f3\u4e50", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        bagItemOptions = new String[]{"\u4f7f\u7528", "\u53d6\u6d88"};
        equipOptions = new String[]{"\u70bc\u5316", "\u6ce8\u9b42", "\u88c5\u5907", "\u53d6\u6d88"};
        skillOptions = new String[]{"\u5347\u7ea7", "\u8bbe\u7f6e", "\u53d6\u6d88"};
        keyNames = new String[]{"1", "3", "7", "9"};
        confirmOptions = new String[]{"\u786e\u5b9a", "\u53d6\u6d88"};
        stoneNames = new String[]{"\u8d85\u7ea7\u70bc\u5316\u77f3(100%\u6210\u529f\u7387)",
                "\u5927\u70bc\u5316\u77f3(50%\u6210\u529f\u7387)", "\u5c0f\u70bc\u5316\u77f3(30%\u6210\u529f\u7387)"};
        soulNames = new String[]{"\u9752\u9f99\u4e4b\u9b42(10%\u4e2d\u6bd2)", "\u767d\u864e\u4e4b\u9b42(10%\u66b4\u51fb)",
                "\u6731\u96c0\u4e4b\u9b42(5%\u5438\u8840)", "\u7384\u6b66\u4e4b\u9b42(5%\u7834\u9632)",
                "\u9e92\u9e9f\u4e4b\u9b42(5%\u6655\u7729)"};
        itemNames2 = new String[]{"\u662f", "\u5426"};
        scoreRulesText = "\u79ef\u5206\u89c4\u5219:^\u89d2\u8272\u7b49\u7ea7\uff1a\u6bcf\u7ea730\u5206^\u6700\u9ad8\u751f\u547d\uff1a\u6bcf5\u70b9\u7ed91\u5206^\u83b7\u5f97\u6b66\u5668\u6570\uff1a\u6bcf\u4ef6300\u5206^\u83b7\u5f97\u9632\u5177\u6570\uff1a\u6bcf\u4ef6300\u5206";
        String[] tradeOptions = {"\u8d2d\u4e70", "\u5356\u51fa"};
        skillCooldowns = new int[5];
        skillReady = new boolean[5];
        slotCooldowns = new int[5];
        skillCost = new int[5];
        chapterTrack = 1;
        lineBuffer = new Vector();
        effectCount = 20;
        snowCell = 25;
    }

    /**
     * Returns the canvas registered in Main, not the static midlet field.
     */
    public static GameCanvas getGame() {
        return Main.canvas;
    }

    /**
     * Order matters here. midlet is set before Board receives main, and the back buffer and its
     * Graphics exist before clearScreen and setState use them. The game thread starts last, so
     * run() only sees fields that are fully set.
     */
    public GameCanvas(Main main) {
        midlet = main;
        dialog = new Board(main, this, "GSsms", 23, 82);
        previousScreen = 1;
        screenBuffer = Image.createImage(320, 240);
        graphics = screenBuffer.getGraphics();
        clearScreen(graphics);
        saveSlot1 = new Counter("GSave1");
        saveSlot2 = new Counter("GSave2");
        TextRenderer.load("/fonts.bin");
        setState(1, 6, null);
        setFullScreenMode(true);
        clearScriptVars();
        this.helpText[0] = readTextResource("/help.txt");
        this.helpText[1] = readTextResource("/about.txt");
        (new Thread(this)).start();
    }

    /**
     * Resets only indices 0 and 3 and up; indices 1 and 2 keep their values across this call.
     */
    private static void clearScriptVars() {
        shortTable[0] = 0;

        for(int index = 3; index < shortTable.length; ++index) {
            shortTable[index] = 0;
        }

    }

    /**
     * A collection runs before every command, including the ones that do nothing (45, 47, 49).
     * This frees memory before a load such as loadChapter or initTitleScreen.
     */
    private void enterState(int newState) {
        System.gc();
        switch(newState) {
            case 1:
                loadImage(51);
                return;
            case 10:
                this.loadChapter();
                break;
            case 45:
                return;
            case 47:
                return;
            case 49:
                return;
            case 50:
                initTitleScreen();
                return;
            default:
                break;
        }

    }

    /**
     * Leaving state 4 drops every frame reference of titleSprite before dropping the sprite
     * itself. Then, whatever the old state, it clears the image cache and requests a collection.
     */
    private void leaveState(int oldState) {
        int index;
        switch(oldState) {
            case 4:
                if (titleSprite != null) {
                    for(index = 0; index < titleSprite.images.length; ++index) {
                        titleSprite.images[index] = null;
                    }

                    titleSprite = null;
                }

                freeAnimationCache();
                break;
            case 10:
            case 13:
                this.resetLevel();
                break;
            default:
                break;
        }

        freeImageCache();
        System.gc();
    }

    /**
     * Builds one Item per ItemTable entry. ItemTable therefore needs more entries than the largest
     * roleIds value (30), and at least 5 for the non-VIP slot. activeRoles is appended to without
     * being cleared, so each call adds the roles again. loadChapter calls this only while
     * gameDataPending is true, then clears that flag.
     */
    private static void loadGameData() {
        ItemTable.load();
        EnemyTable.load("/Enemy.bin");
        SkillTable.load("/Skill.bin");
        Product.load("/Fee.bin");
        boughtPass = dialog.isActivated(5);
        boughtVip = dialog.isActivated(7);
        quickSlots = new Item[ItemTable.entries.length];

        for(int index = 0; index < quickSlots.length; ++index) {
            quickSlots[index] = new Item(ItemTable.entries[index]);
        }

        // Without the VIP activation, quickSlots[4] goes ahead of the fixed roles, which shifts
        // every later role index by one.
        if (!boughtVip) {
            activeRoles.addElement(quickSlots[4]);
        }

        for(int index = 0; index < roleIds.length; ++index) {
            activeRoles.addElement(quickSlots[roleIds[index]]);
        }

        activeSkills.removeAllElements();

        for(int index = 0; index < SkillTable.skills.length; ++index) {
            activeSkills.addElement(SkillTable.skills[index]);
        }

    }

    /**
     * The cursor sizes use the vector sizes at the moment of this call. It must run after
     * loadGameData has filled activeSkills.
     */
    private static void createCursors() {
        bagCursor = new Cursor(32, 32, true);
        weaponCursor = new Cursor(activeSprites.size(), 4, false);
        skillListCursor = new Cursor(activeSkills.size(), 4, false);
        armorCursor = new Cursor(armorList.size(), 4, false);
        tabCursor = new Cursor(5, 5, true);
    }

    /**
     * New-game reset. Every item returns to its defaults, and the starting equipment is
     * quickSlots[5] plus quickSlots[17] with soul -1. Every skill goes back to level 0, and
     * skills 0 to 3 are unbound from the skill cells with assignSlot(index, -1).
     */
    private static void resetForNewGame() {
        for(int index = 0; index < quickSlots.length; ++index) {
            quickSlots[index].reset();
        }

        activeSprites.removeAllElements();
        armorList.removeAllElements();
        activeSprites.addElement(quickSlots[5]);
        armorList.addElement(quickSlots[17]);
        weaponSlot = (Item)activeSprites.elementAt(0);
        weaponSlot.soul = -1;
        armorSlot = (Item)armorList.elementAt(0);
        armorSlot.soul = -1;
        activeSkills.removeAllElements();

        for(int index = 0; index < SkillTable.skills.length; ++index) {
            SkillTable.skills[index].level = 0;
            SkillTable.skills[index].refresh();
            activeSkills.addElement(SkillTable.skills[index]);
        }

        bagItems.removeAllElements();
        currentIconIndex = 0;

        for(int index = 0; index < 4; ++index) {
            assignSlot(index, -1);
        }

    }

    /**
     * Loads the current chapter. New-game and save-slot state is applied first, then the map and
     * its sprites are built, and the player is positioned last.
     */
    private void loadChapter() {
        needsRefresh = false;
        comboCount = 0;
        comboTimer = 0;
        // The static tables and cursors are built once; gameDataPending is then cleared so later
        // calls skip this step.
        if (gameDataPending) {
            loadGameData();
            createCursors();
            gameDataPending = false;
            spawnX = -1;
            spawnY = -1;
        }

        // newGame marks a new game: state is reset, gold is set to 4000, and current MP is
        // filled from maxMp. It is cleared at the end of this method, so the next call counts as
        // a level change.
        if (newGame) {
            spawnX = -1;
            spawnY = -1;
            resetForNewGame();
            clearScriptVars();
            startFadeOut();
            displayLevel = 1;
            auraTimer = 1;
            chapter = 0;
            shortTable[0] = 0;
            experience = 0;
            expRequired = 0;
            gold = 4000;
            currentMp = maxMp;
            initCellArrays();
        }

        // Save data is applied after any new-game reset so that the loaded values win.
        // awaitingInput is cleared so the save is loaded only once.
        if (activeSaveSlot != null && awaitingInput) {
            spawnX = -1;
            spawnY = -1;
            initCellArrays();
            loadArchive(activeSaveSlot);
            awaitingInput = false;
        }

        initSpritePool();
        loadDataBytes(chapter);
        // The header must be parsed before the groups, and the groups before the scripts, because
        // each result feeds the next call.
        loadScripts(parseGroupData(parseHeader()));

        for(int index = 0; index < levelAnimIds.length; ++index) {
            short animId;
            loadAnim(animId = levelAnimIds[index]);
            loadAnimImages(animId, false);
        }

        loadMapLayers(0, chapter);
        initMapSize();
        visibleCount = 0;
        activeCount = 0;
        // Sized after parseHeader, which sets entryCount. Every entry starts at -1, meaning
        // no override.
        overrideX = new int[entryCount];
        overrideY = new int[entryCount];

        int index;
        for(index = 0; index < entryCount; ++index) {
            overrideX[index] = -1;
            overrideY[index] = 0;
        }

        for(index = 0; index < entryCount; ++index) {
            Unit sprite;
            (sprite = allSprites[index]).load(index);
            sprite.init();
            // A position override applies only if load or enter changed this entry away from -1,
            // and never to type-2 sprites.
            if (overrideX[index] != -1 && sprite.type != 2) {
                sprite.x = overrideX[index];
                sprite.x = startXs[index];
                sprite.y = startYs[index];
                sprite.z = 0;
            }

            detectVisibility(index);
            activeCount++;
        }

        // -1 in either value means no spawn point, and the player keeps the position the map gave
        // it. Both values must be set for the override to apply.
        if (spawnX != -1 && spawnY != -1) {
            Unit.leader.x = spawnX;
            Unit.leader.y = spawnY;
            Unit.leader.z = 0;
        }

        // The camera follows only after the spawn override, so it uses the player's final
        // position.
        followSprite(Unit.leader, true);
        // On a new game the level comes from displayLevel and the resulting HP is kept in savedHp. On a
        // level change, stats are reloaded first and then the carried HP is written back, so the
        // carried-over value overrides the recalculated one.
        if (newGame) {
            Unit.leader.level = (byte)displayLevel;
            Unit.leader.applyProfile();
            updateExpRequired();
            Unit.restoreLeader();
            savedHp = Unit.leader.hp;
        } else {
            Unit.leader.applyProfile();
            updateExpRequired();
            Unit.leader.hp = savedHp;
        }

        // With DebugConfig.skipPreload, images are not preloaded and the overlay is not prepared.
        if (!DebugConfig.skipPreload) {
            preloadImages();
            createHudSprites();
        }

        setIcon(currentIconIndex);
        // startFade runs only on level changes, not on a new game. newGame is still true at
        // this point for a new game, so it must be checked before it is cleared below.
        if (!newGame) {
            startFade(fadeInMode);
        }

        newGame = false;
    }

    private static void createHudSprites() {
        createSprite(92, 0, false);
        createSprite(63, 0, false);
        // mapMode 1 gets only the first two sprites. Other modes also get 10 item slots and 5
        // skill slots, each created and activated.
        switch (mapMode) {
            case 1:
                return;
            default:
                {
                    createSprite(64, 0, false);
                    createSprite(93, 0, false);
                    createSprite(89, 0, false);
                    createSprite(28, 0, false);
                    // setSize pads with nulls, which the loops below then fill.
                    bulletPool.setSize(10);
                    shotPool.setSize(5);
                    for (int i = 0; i < bulletPool.size(); i++) {
                        Unit slot;
                        (slot = createSprite(67, 0, true)).activate();
                        bulletPool.setElementAt(slot, i);
                    }
                    for (int i = 0; i < shotPool.size(); i++) {
                        Unit slot;
                        (slot = createSprite(68, 0, true)).activate();
                        shotPool.setElementAt(slot, i);
                    }
                    return;
                }
        }
    }

    private static void preloadImages() {
        loadImage(27);
        loadImage(28);
        loadImage(29);
        loadImage(30);
        loadImage(31);
        loadImage(32);
        loadImage(2);
        loadImage(36);
        loadImage(37);
        loadImage(40);
        loadImage(38);
        loadImage(78);
        loadImage(58);
        loadImage(59);
        loadImage(60);
        loadImage(61);
        loadImage(21);
        loadImage(22);
        loadImage(23);
    }

    private static void resetLevel() {
        cutsceneActive = false;
        effects.removeAllElements();
        vignetteActive = false;
        bossUnit = null;
        bulletPool.removeAllElements();
        tickCount = 0;
        releaseMapData();
        freeHeaderData();
        freeAnimationCache();
        unloadMap();
        freeSprites();
        resetCamera();
        freeParticles();
        stopScript();
        boundsEnabled = false;
        clearGroupData();
        effects.removeAllElements();
        bulletPool.removeAllElements();
        shotPool.removeAllElements();
        actionStack.removeAllElements();
    }

    private void drawFrame(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        // Audio and frameCount advance every frame, even while paused.
        updateMusic();
        frameCount++;
        graphics.setFont(font);
        // The full 320x240 clip is restored so a clip left by the previous frame doesn't limit
        // drawing.
        graphics.setClip(0, 0, 320, 240);
        fillBackground(graphics, 0);
        if (paused) {
            graphics.setColor(16777215);
            // Subtraction binds before the shift, so x = (320 - width) / 2; a 48-pixel string
            // starts at 136. Anchor 20 is TOP|LEFT.
            graphics.drawString("\u6682\u505c", 320 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 120, 20);
            drawRightButton(graphics);
            return;
        }
        switch (state) {
            case 1:
                drawSplash(graphics);
                return;
            case 2:
                fillBackground(graphics, 0);
                drawSoundPrompt(graphics);
                // Either choice moves on to state 50; only soundOn differs.
                if (isPressed(32)) {
                    soundOn = true;
                    getGame().setState(50, 7, null);
                    return;
                }
                if (isPressed(64)) {
                    soundOn = false;
                    getGame().setState(50, 7, null);
                    return;
                }
                break;
            case 4:
            case 50:
                {
                    drawTitle(graphics);
                    drawMainMenu(graphics);
                    drawDialogs(graphics);
                    return;
                }
            case 5:
                drawTextPanelScreen(graphics);
                sceneHandler.update();
                return;
            case 6:
                drawTextPanelScreen(graphics);
                sceneHandler.update();
                return;
            case 8:
                drawScene(graphics);
                drawMapBoard(graphics);
                return;
            case 9:
                drawScene(graphics);
                drawOverlays(graphics);
                return;
            case 10:
                {
                    drawScene(graphics);
                    // While a dialog takes the frame, sprites and key handling stop, but the HUD,
                    // dialogs and overlays still draw.
                    if (!updateTopDialog()) {
                        updateSprites();
                        // Soft keys, confirm and the pause menu are ignored while input is locked,
                        // during dialogue, or while the leader has flag 8.
                        if (!cutsceneActive && !speechActive && !Unit.leader.hasState(8)) {
                            if (isPressed(1048576)) {
                                openMap();
                            } else if (isPressed(524288)) {
                                showTaskPrompt();
                            } else if (isPressed(32)) {
                                openMenu();
                            } else if (isPressed(64)) {
                                Cursor cursor = new Cursor(pauseMenuOptions.length, pauseMenuOptions.length, true);
                                actionStack.push(new OptionDialog(cursor, pauseMenuOptions, 160, 120, TextRenderer.charWidth * 10, 16, 6, 16, 9));
                            }
                        }
                    }
                    drawSidePanel(graphics);
                    drawBossHealth(graphics);
                    drawDialogs(graphics);
                    drawOverlays(graphics);
                    return;
                }
            case 13:
                {
                    drawScene(graphics);
                    drawDialogs(graphics);
                    // The scene waits for the dialogs and isGameOver. A missing save in the active
                    // slot is flagged before returning to state 10. The reload carries savedHp, which
                    // is refilled so the leader does not come back with the 0 he died with.
                    if (!updateTopDialog() && isGameOver) {
                        if (!activeSaveSlot.exists()) {
                            newGame = true;
                        }
                        savedHp = Unit.leader.hpMax;
                        getGame().setState(10, 7, null);
                        return;
                    }
                    break;
                }
            case 14:
                return;
            case 35:
                return;
            case 41:
                {
                    drawScene(graphics);
                    handleInput();
                    drawScreen(graphics);
                    drawDialogs(graphics);
                    drawOverlays(graphics);
                    return;
                }
            case 43:
                drawScene(graphics);
                drawOverlays(graphics);
                return;
            case 44:
                drawScene(graphics);
                drawChoiceMenu(graphics);
                updateChoiceMenu();
                drawOverlays(graphics);
                return;
            case 45:
                return;
            case 46:
                drawSoundScreen(graphics);
                updateSoundScreen();
                return;
            case 47:
                return;
            case 48:
                return;
            case 49:
                // State 49 goes back to the splash state.
                setState(1, 6, null);
                return;
            case 51:
                drawPauseScreen(graphics);
                resumeFromPause();
                return;
            case 52:
                drawStatusScreen(graphics);
                returnToSavedScreen();
                return;
            case 53:
            case 54:
            case 55:
                {
                    drawScene(graphics);
                    drawDialogs(graphics);
                    break;
                }
            case 56:
                drawExitConfirm(graphics);
                return;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        drawBuffer(graphics);
    }

    private static void drawBuffer(Graphics graphics) {
        graphics.drawImage(screenBuffer, 0, 0, 0);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRect(0, 0, 320, 240);
    }

    private void drawTitle(Graphics graphics) {
        Image prompt = loadImage(25);
        graphics.drawImage(loadImage(63), 0, 0, 0);
        titleSprite.paint(graphics);
        titleSprite.tick();
        if (state != 50) {
            return;
        }
        // In state 50, action 0 plays once, then action 1 takes over and the prompt appears.
        switch (titleSprite.getAnimation()) {
            case 0:
                if (titleSprite.animDone) {
                    titleSprite.setAction(1, false);
                    return;
                }
                break;
            default:
                // blinking "press any key" prompt
                if (frameCount % 20 > 10) {
                    // Anchor 33 is BOTTOM|HCENTER, putting the prompt's bottom centre at (160,
                    // 215).
                    graphics.drawImage(prompt, 160, 215, 33);
                }
                // In state 4 the title keeps drawing, but without the prompt.
                if (anyPressed()) {
                    state = 4;
                }
                break;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        if (state != 4) {
            return;
        }
        // Anchor 17 is TOP|HCENTER, so the panel top sits at 240 - menuSlide, which is 23 at rest.
        graphics.drawImage(loadImage(43), 160, 240 - menuSlide, 17);
        if (menuSlide < 217) {
            // menu panel slides in from the bottom
            menuSlideSpeed += 2;
            // The speed grows by 2 per frame, so from 0 the slide is n(n+1) after n frames: 210
            // after 14, then clamped to 217 on the 15th.
            menuSlide += menuSlideSpeed;
            if (menuSlide > 217) {
                menuSlide = 217;
                return;
            }
        } else {
            Image menuImage = loadImage(44);
            Image highlightImage = loadImage(42);
            int menuY = 240 - menuSlide + 20;
            // Rows are 103/5 apart in integer math, so index 2 sits 41 - 3 = 38 below menuY. The
            // width highlightOffset + 93 starts at 0 after a move and grows 12 per frame, clamping
            // to 93 on the 8th frame.
            drawImageRegion(graphics, highlightImage, 0, 0, highlightOffset + 93, 23, Sprite.TRANS_NONE, 114, menuY + menuCursor.getIndex() * 103 / 5 - 3, 20);
            graphics.drawImage(menuImage, 160, menuY, 17);
            if (highlightOffset < 0) {
                highlightOffset += 12;
                if (highlightOffset > 0) {
                    highlightOffset = 0;
                }
            }
            // An open dialog takes the keys, so cursor and selection wait.
            if (updateTopDialog()) {
                return;
            }
            if (isPressed(4)) {
                menuCursor.move(-1);
                highlightOffset = -93;
                return;
            }
            if (isPressed(8)) {
                menuCursor.move(1);
                highlightOffset = -93;
                return;
            }
            if (isPressed(64)) {
                return;
            }
            if (isPressed(48)) {
                switch (menuCursor.getIndex()) {
                    case 0:
                        {
                            // Each label stays a placeholder unless its slot is set; a set slot is
                            // loaded and shows the first entry of getValues().
                            String[] names = {"\u7a7a", "\u7a7a"};
                            if (saveSlot1.exists()) {
                                saveSlot1.load();
                                int level = saveSlot1.getValues()[0];
                                names[0] = new StringBuffer().append("\u7b49\u7ea7").append(level).toString();
                            }
                            if (saveSlot2.exists()) {
                                saveSlot2.load();
                                int level = saveSlot2.getValues()[0];
                                names[1] = new StringBuffer().append("\u7b49\u7ea7").append(level).toString();
                            }
                            Cursor cursor = new Cursor(names.length, 5, true);
                            OptionDialog slotDialog = new OptionDialog(cursor, names, "\u9009\u62e9\u5b58\u6863", 160, 120, TextRenderer.charWidth * 12, 4, 4, 10, 9);
                            actionStack.push(slotDialog);
                            return;
                        }
                    case 1:
                        openSoundScreen();
                        return;
                    case 2:
                        openHelpScreen();
                        return;
                    case 3:
                        openAboutScreen();
                        return;
                    // Cursor index 4 or higher opens the exit confirmation.
                    default:
                        state = 56;
                        break;
                }
            }
        }
    }

    public static void addEffect(int x, int y, int type, int action) {
        Unit effect;
        (effect = createSprite(type, 0, false)).setAction(action, true);
        effect.setState(16, false);
        effect.x = x;
        effect.y = y;
        effects.addElement(effect);
    }

    private static void drawEffects(Graphics graphics) {
        if (effects.isEmpty()) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            Unit effect;
            if ((effect = (Unit) effects.elementAt(i)).animDone) {
                effects.removeElementAt(i);
            } else {
                effect.paint(graphics);
                effect.tick();
            }
        }
    }

    private void drawOverlays(Graphics graphics) {
        if (fading) {
            updateFade();
        }
        drawFade(graphics);
        drawToasts(graphics);
        if (messageVisible) {
            drawMessage(graphics);
            updatePopup();
        } else if (speechActive) {
            if (!bubbleOnly) {
                drawText(graphics);
                checkTextSkip();
            }
        } else if (inMessageScreen) {
            switch (messageScreenKind) {
                case 0:
                    updateMessage();
                    drawMsgBox(graphics);
                    break;
                case 1:
                    drawTextWithHeader(graphics);
                    updateTextScroll();
                    break;
                default:
                    break;
            }
        }
        if (hintVisible) {
            drawHint(graphics);
        }
    }

    private static void collectVisible() {
        visibleCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            Unit sprite;
            // A sprite is drawn only if its index is 0 or more, hasState(80) is false, it has an
            // anim with bit 0 of anim.flags clear, and isOffscreen() is false.
            if ((sprite = sprites[i]).index > -1 && !sprite.hasState(80) && sprite.anim != null && (sprite.anim.flags & 1) == 0 && !sprite.isOffscreen()) {
                visibleObjects[visibleCount] = sprite;
                visibleCount++;
            }
        }
    }

    private void updateSprites() {
        // While frozen, nothing advances, including the camera, shake, effects and timers.
        if (unitsFrozen) {
            return;
        }
        spriteCount = 0;
        // Pending sprites are swapped into slots activeCount..activeCount+pendingAdds-1. This
        // keeps allSprites[0, activeCount) as the active range, with each index equal to its array
        // position.
        if (pendingAdds > 0) {
            // move newly added sprites into the active range
            for (int i = 0; i < pendingAdds; i++) {
                int slot = i + activeCount;
                swapObjects(allSprites, slot, freeIndex);
                allSprites[slot].index = slot;
                // After the swap, the freeIndex slot holds what used to be in the target slot, and
                // that entry is reset.
                allSprites[freeIndex].reset();
                freeIndex++;
            }
            activeCount += pendingAdds;
            pendingAdds = 0;
        }
        // mapMode 2 updates every active sprite. Otherwise only near sprites update, plus those
        // with active set or isTrigger() true.
        boolean updateAll = mapMode == 2;
        for (int i = 0; i < activeCount; i++) {
            Unit sprite = allSprites[i];
            if (updateAll || sprite.active || !sprite.shouldCull() || sprite.isTrigger()) {
                if (sprite.canUpdate()) {
                    // Owned sprites (shots, effects) think here too; child sprites also think
                    // through their parent's children loop.
                    sprite.update();
                    if (sprite.subUnitCount > 0) {
                        for (int j = 0; j < sprite.subUnits.length; j++) {
                            if (sprite.subUnits[j] != null) {
                                sprite.subUnits[j].update();
                            }
                        }
                    }
                }
                // sprites is rebuilt from zero each frame and includes updated sprites that are
                // not alive.
                sprites[spriteCount++] = sprite;
            }
        }
        // Flagged sprites are removed only after every sprite has thought this frame.
        for (int i = 0; i < activeCount; i++) {
            Unit sprite;
            if ((sprite = allSprites[i]).hasState(64)) {
                deleteObject(sprite.index);
            }
        }
        collectVisible();
        // The sort bounds are inclusive, and the guard keeps an empty list from passing -1.
        if (visibleCount > 0) {
            sortByDepth(visibleObjects, 0, visibleCount - 1);
        }
        updateCamera(false);
        updateShake();
        updateEffects();
        updateComboTimer();
        updatePanelVisibility();
    }

    private static void drawBlackout(Graphics graphics) {
        if (!blackout) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
    }

    private void drawScene(Graphics graphics) {
        // Exceptions from drawMap are dropped so the blackout, sprites and overlays still draw.
        try {
            drawMap(graphics);
        } catch (Exception ignored) {}
        drawBlackout(graphics);
        if (effectActive && effectMode == 1) {
            graphics.setColor(13434879);
            for (int i = 0; i < effectCount; i++) {
                // -1 marks an unused ring. Rings are drawn in screen coordinates with the stored
                // point as the top-left of the bounding box, in colour 0xCCFFFF.
                if (effectX[i] != -1) {
                    graphics.drawArc(effectX[i] - getViewX(), effectY[i] - getViewY(), effectSize[i], effectSize[i], 0, 360);
                }
            }
        }
        // Sprites draw in sorted order, so later ones cover earlier ones.
        for (int i = 0; i < visibleCount; i++) {
            visibleObjects[i].paint(graphics);
        }
        drawSceneEffects(graphics);
    }

    private void drawSplash(Graphics graphics) {
        // each splash image is shown for 40 frames
        graphics.setColor(splashColors[splashTimer / 40]);
        graphics.fillRect(0, 0, 320, 240);
        graphics.drawImage(loadImage(splashImages[splashTimer / 40]), 160, 120, 3);
        // With two images at 40 frames each, the timer covers 0..39 and 40..79. The state changes
        // when 79 is tested, so the index never reaches 2.
        if (splashTimer++ >= 40 * splashImages.length - 1) {
            state = 2;
        }
    }

    private void renderFrame() {
        drawFrame(graphics);
        if (loading) {
            runTransition(graphics);
            return;
        }
        // serviceRepaints blocks until the pending paint has run, so the next drawFrame doesn't
        // overwrite the buffer while it is being copied.
        repaint();
        serviceRepaints();
    }

    public final void run() {
        while (!quitRequested) {
            if (canvasHidden) {
                continue;
            }
            // A 30 ms frame sleeps 20 ms; a frame over 50 ms only yields. fastLoop sleeps 1 ms
            // regardless.
            long startTime = System.currentTimeMillis();
            updateKeys();
            renderFrame();
            long elapsed = System.currentTimeMillis() - startTime;
            try {
                if (!fastLoop) {
                    // keep a frame time of about 50 ms
                    if (elapsed > 50L) {
                        Thread.yield();
                        continue;
                    }
                    Thread.sleep(50L - elapsed);
                    continue;
                }
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The midlet is told to quit only after the loop sees quitRequested.
        midlet.quit();
    }

    // Runs one script command; ss[0] is the command code, the rest are its arguments.
    private static void runEvent(short[] ss) {
        // Commands that take time share one protocol. While eventStarted is set, the first call
        // starts the action, clears the flag and returns. Later calls poll and fall through to
        // advanceScript only when the action is done. A bare return keeps the same command current
        // for the next frame.
        switch (ss[0]) {
            case 5:
                if (eventStarted) {
                    textCharIndex = 0;
                    Unit.clearBubbles();
                    eventStarted = false;
                    bubbleOnly = false;
                    // ss[3] picks a portrait image; values outside 1..7 leave it at -1.
                    int portrait = -1;
                    switch (ss[3]) {
                        case 1:
                            portrait = 67;
                            break;
                        case 2:
                            portrait = 65;
                            break;
                        case 3:
                            portrait = 64;
                            break;
                        case 4:
                            portrait = 69;
                            break;
                        case 5:
                            portrait = 70;
                            break;
                        case 6:
                            portrait = 66;
                            break;
                        case 7:
                            portrait = 68;
                            break;
                        default:
                            break;
                    }
                    // ss[4] of -1 means no speech bubble. Otherwise ss[5] names the speaker, ss[6]
                    // == 0 makes the line bubble-only, and any earlier bubble on the speaker is
                    // released before the new one replaces it.
                    if (ss[4] != -1) {
                        if (ss[6] == 0) {
                            bubbleOnly = true;
                        } else {
                            bubbleOnly = false;
                        }
                        Unit speaker;
                        if ((speaker = getObjectById(ss[5])).bubble != null) {
                            speaker.bubble.remove();
                        }
                        speaker.bubble = spawnObject(63, 0);
                        if (speaker.bubble != null) {
                            speaker.bubble.activate();
                            speaker.bubble.setAnimation(speaker.bubble.getAnimation(), true, true);
                            speaker.bubble.x = speaker.x;
                            // The bubble is placed 55 pixels above the speaker's position.
                            speaker.bubble.y = speaker.y - 55;
                            // ss[4] of 0 maps to action 10 and 1..10 map to actions 0..9; other
                            // values keep the spawned bubble's current action.
                            switch (ss[4]) {
                                case 0:
                                    speaker.bubble.setAction(10, true);
                                    break;
                                case 1:
                                    speaker.bubble.setAction(0, true);
                                    break;
                                case 2:
                                    speaker.bubble.setAction(1, true);
                                    break;
                                case 3:
                                    speaker.bubble.setAction(2, true);
                                    break;
                                case 4:
                                    speaker.bubble.setAction(3, true);
                                    break;
                                case 5:
                                    speaker.bubble.setAction(4, true);
                                    break;
                                case 6:
                                    speaker.bubble.setAction(5, true);
                                    break;
                                case 7:
                                    speaker.bubble.setAction(6, true);
                                    break;
                                case 8:
                                    speaker.bubble.setAction(7, true);
                                    break;
                                case 9:
                                    speaker.bubble.setAction(8, true);
                                    break;
                                case 10:
                                    speaker.bubble.setAction(9, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A bubble-only line opens no dialogue box; the command waits until the
                    // bubble's animation ends and the bubble clears speechActive.
                    if (bubbleOnly) {
                        speechActive = true;
                        return;
                    }
                    showText(getString(ss[1]), getString(ss[2]), portrait);
                    return;
                }
                // In the waiting phase the command ends once speechActive is false.
                if (!speechActive) {
                    break;
                }
                return;
            case 6:
                if (eventStarted) {
                    eventStarted = false;
                    showToast(getString(ss[1]), ss[2]);
                    return;
                }
                if (!messageVisible) {
                    break;
                }
                return;
            case 7:
                if (eventStarted) {
                    eventStarted = false;
                    textCharIndex = 0;
                    // Any ss[1] other than 0 or -1 selects the header message. Its y is 170 minus
                    // the header image height, so a 30-pixel header puts it at 140, and no header
                    // image gives 170.
                    if (ss[1] != 0 && ss[1] != -1) {
                        Image header = getHeaderImage();
                        startText(getString(ss[2]), 270, 170 - (header == null ? 0 : header.getHeight()), ss[1]);
                        return;
                    }
                    showMessage(ss[3], getString(ss[2]));
                    return;
                }
                if (!inMessageScreen) {
                    break;
                }
                return;
            case 8:
                {
                    // Mode 0 sets the effect mode and 1 stops it; other values change nothing but
                    // still advance.
                    short command = ss[1];
                    short mode = ss[2];
                    if (command == 0) {
                        setEffectMode(mode);
                    } else if (command == 1) {
                        stopEffect();
                    }
                    advanceScript();
                    return;
                }
            case 9:
                {
                    Unit sprite;
                    (sprite = getObjectById(ss[1])).setState(8, ss[2] == 0);
                    sprite.setState(16, ss[3] == 0);
                    sprite.setState(128, ss[4] == 1);
                    break;
                }
            case 10:
                {
                    // ss[1] == 0 sets flag 8 on the leader and on every trait-4 sprite not in
                    // phase 4; any other value clears it. Null slots are skipped, and every
                    // affected sprite goes back to phase 1.
                    boolean dormant = ss[1] == 0;
                    for (int i = 0; i < allSprites.length; i++) {
                        Unit sprite;
                        if ((sprite = allSprites[i]) != null && sprite.hasAnimFlag(4) && sprite.state != 4) {
                            sprite.setMode(1);
                            sprite.setState(8, dormant);
                        }
                    }
                    Unit.leader.setState(8, dormant);
                    Unit.leader.setMode(1);
                    break;
                }
            case 11:
                if (eventStarted) {
                    startFade(ss[1]);
                    eventStarted = false;
                    return;
                }
                if (fadeDone) {
                    break;
                }
                return;
            case 12:
                switch (ss[1]) {
                    case 0:
                        if (eventStarted) {
                            // Shake and flash call advanceScript themselves and always return, so
                            // they never reach the shared advanceScript at the end.
                            startShake(0, ss[2], true);
                            eventStarted = false;
                            return;
                        }
                        if (shakeDone) {
                            advanceScript();
                            return;
                        }
                        break;
                    case 1:
                        if (eventStarted) {
                            startScreenFlash(ss[2], new int[]{16777215, 16711935});
                            eventStarted = false;
                            return;
                        }
                        if (!screenFlashActive) {
                            advanceScript();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                return;
            case 14:
                taskTextId = ss[1];
                break;
            case 15:
                advanceScript();
                return;
            case 16:
                {
                    // Audio is reset every time, but the track changes only when ss[2] == 0.
                    Audio.reset();
                    short track = ss[1];
                    if (ss[2] == 0) {
                        musicTrack = track;
                        musicLoops = -1;
                        chapterTrack = track;
                        pendingSoundAction = true;
                    }
                    advanceScript();
                    return;
                }
            case 19:
                {
                    short itemIndex = ss[1];
                    short amount = ss[3];
                    // Only mode 1 adds the item; other modes just advance.
                    switch (ss[2]) {
                        case 1:
                            {
                                addItem(quickSlots[itemIndex], amount);
                                break;
                            }
                        default:
                            break;
                    }
                    advanceScript();
                    return;
                }
            case 20:
                auraTimer = ss[1];
                break;
            case 21:
                {
                    Unit sprite;
                    (sprite = findObjectById(ss[1])).x = ss[2];
                    sprite.y = ss[3];
                    for (int i = 0; i < sprite.subUnits.length; i++) {
                        if (sprite.subUnits[i] != null) {
                            sprite.subUnits[i].x = sprite.x;
                            sprite.subUnits[i].y = sprite.y;
                        }
                    }
                    advanceScript();
                    return;
                }
            case 22:
                chapter = ss[1];
                newGame = false;
                spawnX = ss[2];
                spawnY = ss[3];
                spawnFacing = ss[4];
                // Values 0..3 are copied into mapMode; any other value keeps the current mode.
                switch (ss[5]) {
                    case 0:
                        mapMode = 0;
                        break;
                    case 1:
                        mapMode = 1;
                        break;
                    case 2:
                        mapMode = 2;
                        break;
                    case 3:
                        mapMode = 3;
                        break;
                    default:
                        break;
                }
                // This returns without advanceScript; the state change takes over from here.
                getGame().setState(10, 7, null);
                return;
            case 23:
                {
                    boolean skippable = true;
                    if (eventStarted) {
                        animSprite = findObjectById(ss[1]);
                        // ss[4] is optional. Only a command of five or more elements with ss[4] ==
                        // 1 makes the animation unskippable.
                        if (ss.length >= 5 && ss[4] == 1) {
                            skippable = false;
                        }
                        animRepeat = ss[3];
                        animPlays = 0;
                        animSprite.setAction(ss[2], true);
                        animSprite.skippable = skippable;
                        switch (animSprite.type) {
                            case 4:
                                animSprite.facing = Unit.dirLookup(animSprite.getAnimation(), 4);
                                break;
                            default:
                                break;
                        }
                        eventStarted = false;
                        return;
                    }
                    // animPlays grows by one on each poll that sees animDone set, and the command
                    // ends once it reaches ss[3]; an ss[3] of 0 ends at the first poll. With no
                    // animSprite the command is simply advanced.
                    if (animSprite != null) {
                        if (animPlays >= animRepeat) {
                            break;
                        }
                        if (animSprite.animDone) {
                            animPlays++;
                            return;
                        }
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 24:
                {
                    Unit target;
                    if (ss[1] == -1) {
                        target = null;
                    } else {
                        target = getObjectById(ss[1]);
                    }
                    short targetX = ss[2];
                    short targetY = ss[3];
                    if (eventStarted) {
                        // An ss[5] of zero or less uses defaultCameraSpeed, and the speed returns
                        // to normalCameraSpeed on arrival. ss[1] == -1 moves to (ss[2], ss[3])
                        // instead of following a sprite.
                        cameraSpeed = ss[5] <= 0 ? defaultCameraSpeed : ss[5];
                        if (target != null) {
                            followSprite(target, ss[4] != 0);
                        } else {
                            moveCameraTo(targetX, targetY, ss[4] != 0);
                        }
                        eventStarted = false;
                        return;
                    }
                    if (cameraSettled) {
                        cameraSpeed = normalCameraSpeed;
                        break;
                    }
                    return;
                }
            case 25:
                {
                    // The delay is in milliseconds from the first call and is checked once per
                    // frame. With 50 ms frames a delay of 120 ends on the third poll, about 150 ms
                    // in.
                    short delay = ss[1];
                    if (eventStarted) {
                        waitStart = System.currentTimeMillis();
                        eventStarted = false;
                        return;
                    }
                    if (System.currentTimeMillis() - waitStart >= delay) {
                        break;
                    }
                    return;
                }
            case 26:
                {
                    // Both values are percentages of the maximum, and -1 leaves a value unchanged.
                    // Integer division truncates: hpMax 250 at 33 gives 82.
                    short hpPercent = ss[1];
                    short mpPercent = ss[2];
                    if (hpPercent != -1) {
                        Unit.leader.hp = Unit.leader.hpMax * hpPercent / 100;
                    }
                    if (mpPercent != -1) {
                        currentMp = maxMp * mpPercent / 100;
                    }
                    advanceScript();
                    return;
                }
            case 27:
                {
                    short itemIndex = ss[1];
                    short level = ss[2];
                    // The level is set only on an item already in the inventory, on the stored
                    // element itself.
                    if (activeSprites.contains(quickSlots[itemIndex])) {
                        ((Item) activeSprites.elementAt(activeSprites.indexOf(quickSlots[itemIndex]))).level = level;
                    }
                    advanceScript();
                    return;
                }
            case 28:
                return;
            case 29:
                break;
            case 31:
                setSkillLevel(ss[1], ss[2], ss[3]);
                break;
            case 32:
                if (eventStarted) {
                    eventStarted = false;
                    short purchaseId = ss[1];
                    // Only purchase id 5 (tested as 6) is handled. If board flag 6 is set it
                    // writes 130 into eventValues[1] and advances; otherwise it requests the
                    // purchase and stays current.
                    switch (purchaseId + 1) {
                        case 6:
                            {
                                if (dialog.hasFlag(6)) {
                                    shortTable[1] = 130;
                                    advanceScript();
                                    return;
                                }
                                tryPurchase(purchaseId + 1);
                                return;
                            }
                        default:
                            return;
                    }
                }
                return;
            case 33:
                {
                    short level = ss[1];
                    // Timers reset only when the level number actually changes.
                    if (level != currentLevel) {
                        resetTimers();
                    }
                    currentLevel = level;
                    break;
                }
            case 34:
                showChapterSelect();
                break;
            case 35:
                getGame().showSaveConfirm();
                break;
            default:
                break;
        }
        advanceScript();
    }

    private static void resetTimers() {
        Unit.leader.hp = Unit.leader.hpMax;
        currentMp = maxMp;
        // skillReady must be at least as long as skillCooldowns.
        for (int i = 0; i < skillCooldowns.length; ++i) {
            skillCooldowns[i] = 0;
            skillReady[i] = true;
        }
    }

    /**
     * Reads the script block at offset: a byte with the script count, then per script a big-endian
     * short kept in dialogIds, a short command count, and the commands. Returns the offset just
     * past the block. An offset of 0 means there is no block; it returns 1 and leaves scripts as
     * it was. The message queue is cleared in both cases.
     */
    private static int loadScripts(int offset) {
        GameCanvas.dialogQueue.removeAllElements();
        if (offset == 0) {
            return offset + 1;
        }
        scriptCount = GameCanvas.readByte(dataBytes, offset);
        GameCanvas.scripts = new short[scriptCount][][];
        GameCanvas.dialogIds = new short[scriptCount];
        int pos = offset + 1;
        for (int i = 0; i < GameCanvas.scripts.length; ++i) {
            GameCanvas.dialogIds[i] = GameCanvas.readShort(dataBytes, pos);
            pos += 2;
            int commandCount = GameCanvas.readShort(dataBytes, pos);
            pos += 2;
            GameCanvas.scripts[i] = new short[commandCount][];
            int j = 0;
            while (j < commandCount) {
                // The opcode is a signed byte, so a stored 0xFF arrives as -1, the no-op case in
                // executeCommand.
                byte opcode = GameCanvas.readByte(dataBytes, pos);
                ++pos;
                // The stored byte counts operands only; one more slot holds the opcode. Opcode 2
                // with one operand takes 1 + 1 + 2 = 4 bytes and becomes a short[2] {2, target}.
                int length = 1 + GameCanvas.readByte(dataBytes, pos);
                ++pos;
                GameCanvas.scripts[i][j] = new short[length];
                GameCanvas.scripts[i][j][0] = opcode;
                int k = 1;
                while (k < GameCanvas.scripts[i][j].length) {
                    GameCanvas.scripts[i][j][k] = GameCanvas.readShort(dataBytes, pos);
                    pos += 2;
                    ++k;
                }
                ++j;
            }
        }
        return pos;
    }

    public static void startScript(int script, int unused) {
        GameCanvas.dialogOpen = true;
        GameCanvas.scriptIndex = script;
        GameCanvas.commandIndex = 0;
        GameCanvas.eventStarted = true;
    }

    private static void stopScript() {
        GameCanvas.dialogOpen = false;
        GameCanvas.commandIndex = -1;
        GameCanvas.scriptIndex = -1;
        GameCanvas.eventStarted = false;
    }

    public static void runScript() {
        if (!GameCanvas.dialogOpen) {
            return;
        }
        // Reruns the current command. startScript sets the index to 0 without executing anything
        // itself.
        GameCanvas.executeCommand(GameCanvas.scripts[GameCanvas.scriptIndex][GameCanvas.commandIndex]);
    }

    // Opcodes: -1 and 3 do nothing, 0 updates a variable, 1 jumps to the last operand when
    // the comparison fails, 2 jumps, 4 ends the script and enters an object; others are
    // handled by runEvent.
    private static void executeCommand(short[] command) {
        short op;
        int mode = 0;
        switch (command[0]) {
            case -1: {
                GameCanvas.advanceScript();
                return;
            }
            case 0: {
                op = command[2];
                mode = command[3];
                // Mode 0 takes a literal from operand 4, mode 1 a variable index from operand 5.
                // Other modes leave the variable unchanged but still advance.
                switch (mode) {
                    case 0: {
                        GameCanvas.shortTable[command[1]] = GameCanvas.computeValue(GameCanvas.shortTable[command[1]], op, command[4]);
                        break;
                    }
                    case 1: {
                        GameCanvas.shortTable[command[1]] = GameCanvas.computeValue(GameCanvas.shortTable[command[1]], op, GameCanvas.shortTable[command[5]]);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                GameCanvas.advanceScript();
                return;
            }
            case 1: {
                boolean passed = false;
                short var = command[1];
                op = command[2];
                mode = command[3];
                switch (mode) {
                    case 0: {
                        passed = GameCanvas.compareValues(GameCanvas.shortTable[var], op, command[4]);
                        break;
                    }
                    case 1: {
                        passed = GameCanvas.compareValues(GameCanvas.shortTable[var], op, GameCanvas.shortTable[command[5]]);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (passed) {
                    GameCanvas.advanceScript();
                    return;
                }
                // The jump target is stored one short of the command wanted, because advanceScript
                // adds one before running. A target of 5 resumes at command 6.
                GameCanvas.commandIndex = command[command.length - 1];
                GameCanvas.advanceScript();
                return;
            }
            case 2: {
                // Same off-by-one as the conditional jump: operand 5 continues at index 6.
                GameCanvas.commandIndex = command[1];
                GameCanvas.advanceScript();
                return;
            }
            case 3: {
                GameCanvas.advanceScript();
                return;
            }
            case 4: {
                // The script is stopped before the object is entered, so a script that activate
                // starts is not cleared afterwards.
                GameCanvas.stopScript();
                if (GameCanvas.focusSprite != null) {
                    GameCanvas.focusSprite.leave();
                    animSprite = null;
                }
                Unit unit = GameCanvas.findObjectById(command[1]);
                unit.init();
                unit.activate();
                return;
            }
            default: {
                GameCanvas.runEvent(command);
                return;
            }
        }
    }

    private static void advanceScript() {
        GameCanvas.eventStarted = true;
        ++GameCanvas.commandIndex;
        // Execution stops once the index passes the script's last command. Each command runs
        // inside the call of the one before it, so the call depth grows by one per command until
        // some command returns without advancing.
        if (GameCanvas.commandIndex < GameCanvas.scripts[GameCanvas.scriptIndex].length) {
            GameCanvas.executeCommand(GameCanvas.scripts[GameCanvas.scriptIndex][GameCanvas.commandIndex]);
            return;
        }
        GameCanvas.stopScript();
    }

    /**
     * Ops 0 to 5 are <, <=, >, >=, ==, !=. Any other op returns false, which makes opcode 1 jump.
     */
    private static boolean compareValues(int value, int op, int operand) {
        switch (op) {
            case 0: {
                if (value < operand) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (value <= operand) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (value > operand) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (value >= operand) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (value == operand) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (value != operand) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static short computeValue(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 2: {
                result = value - operand;
                break;
            }
            case 6: {
                result = value + operand;
                break;
            }
            case 5: {
                result = value % operand;
                break;
            }
            case 3: {
                result = value * operand;
                break;
            }
            case 8: {
                result = value & operand;
                break;
            }
            case 11: {
                // Bitwise NOT of the operand; the old value is ignored.
                result = operand ^ -1;
                break;
            }
            case 4: {
                // Ops 4 and 5 throw ArithmeticException when the operand is 0.
                result = value / operand;
                break;
            }
            case 12: {
                result = value << operand;
                break;
            }
            case 13: {
                result = value >> operand;
                break;
            }
            case 7: {
                // Absolute value of the operand; the old value is ignored. Ops 1 and 6 both add,
                // op 0 assigns, and an unknown op returns the value unchanged.
                result = Math.abs(operand);
                break;
            }
            case 1: {
                result = value + operand;
                break;
            }
            case 10: {
                result = value ^ operand;
                break;
            }
            case 0: {
                result = operand;
                break;
            }
            case 9: {
                result = value | operand;
                break;
            }
        }
        // Only results above 32767 throw. Results below -32768 are truncated by the cast instead,
        // so -32769 becomes 32767.
        if (result > Short.MAX_VALUE) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) result;
    }

    /**
     * The platform calls this when the canvas is hidden. Audio is paused and the game state is
     * saved.
     */
    public final void hideNotify() {
        GameCanvas.canvasHidden = true;
        Audio.pauseAll();
        pauseState();
    }

    public final void showNotify() {
        GameCanvas.canvasHidden = false;
        GameCanvas.pendingSoundAction = true;
        GameCanvas.resetKeys();
    }

    private void pauseState() {
        // The saved state is kept only when not already paused. Without this check a second hide
        // would overwrite it with 51.
        if (GameCanvas.state == 51 || GameCanvas.state == 48) return;
        this.savedState = GameCanvas.state;
        GameCanvas.state = 51;
    }

    private void drawPauseScreen(Graphics graphics) {
        GameCanvas.clearBackground(graphics);
        GameCanvas.drawBackIcon(graphics);
        Util.drawOutlinedText(graphics, "暂停", 160, 120, 33, 0xFFFFFF, 0);
    }

    private void resumeFromPause() {
        // Restores the state saved by pauseState.
        if (GameCanvas.isPressed(64)) {
            GameCanvas.state = this.savedState;
            this.savedState = -1;
            GameCanvas.pendingSoundAction = true;
        }
    }

    private void setState(int newState, int flags, Object[] args) {
        GameCanvas.resetKeys();
        this.transitionFlags = flags;
        this.nextState = newState;
        this.previousState = GameCanvas.state;
        // Flag bits: 1 shows the loading screen, 2 runs leaveState with the previous state, 4
        // runs enterState with the new state. Flags 5 show loading and run only enterState.
        this.showLoading = (flags & 1) != 0;
        this.resetTransition();
    }

    private void resetTransition() {
        this.handlersDone = false;
        GameCanvas.loading = true;
    }

    private void runTransition(Graphics graphics) {
        this.drawLoadingScreen(graphics);
        this.repaint();
        if (!this.handlersDone) {
            if ((this.transitionFlags & 2) != 0) {
                this.leaveState(this.previousState);
            }
            // Runs between leaving the old state and entering the new one, while both may still
            // hold large data.
            System.gc();
            if ((this.transitionFlags & 4) != 0) {
                this.enterState(this.nextState);
            }
            this.handlersDone = true;
        }
        // handlersDone is set just above in the same call, so this block always runs and a
        // transition completes within one runTransition.
        if (this.handlersDone) {
            this.showLoading = false;
            GameCanvas.loading = false;
            GameCanvas.resetKeys();
            GameCanvas.state = this.nextState;
            GameCanvas.musicTrack = -1;
            GameCanvas.musicLoops = -1;
            GameCanvas.pendingSoundAction = true;
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        if (!this.showLoading) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        Util.drawOutlinedText(graphics, "读取中...", 160, 120, 17, 7426864, 0xFFFFFF);
    }

    private static void startFadeOut() {
        // Starts mode 1 already at step 10, so the first updateFade finishes it and drawFade then
        // blacks out the whole screen.
        GameCanvas.fadeMode = 1;
        GameCanvas.fadeProgress = 10;
        GameCanvas.fading = true;
        GameCanvas.fadeDone = false;
    }

    /**
     * Mode 0 and 4 count down from 10, modes 1 and 5 count up from 0, mode 3 closes side bars from
     * 0 to 160, and mode 2 opens them from 160. Leader state 8 also stops the camera from matching
     * the leader's speed.
     */
    private static void startFade(int mode) {
        Unit.leader.setState(8, true);
        GameCanvas.fadeMode = mode;
        GameCanvas.fading = true;
        GameCanvas.fadeDone = false;
        switch (GameCanvas.fadeMode) {
            case 0: {
                GameCanvas.fadeProgress = 10;
                return;
            }
            case 1: {
                GameCanvas.fadeProgress = 0;
                GameCanvas.fadeInMode = 0;
                return;
            }
            case 3: {
                GameCanvas.fadeProgress = 0;
                GameCanvas.fadeBarWidth = 0;
                GameCanvas.fadeInMode = 2;
                return;
            }
            case 5: {
                GameCanvas.fadeProgress = 0;
                GameCanvas.fadeInMode = 4;
                return;
            }
            case 2: {
                GameCanvas.fadeBarWidth = 160;
                return;
            }
            case 4: {
                GameCanvas.fadeProgress = 10;
                return;
            }
        }
    }

    private static void updateFade() {
        if (GameCanvas.fading) {
            switch (GameCanvas.fadeMode) {
                case 0: {
                    GameCanvas.fadeProgress -= 1;
                    if (GameCanvas.fadeProgress >= 0) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.fading = false;
                    GameCanvas.fadeProgress = 0;
                    return;
                }
                case 1: {
                    GameCanvas.fadeProgress += 1;
                    if (GameCanvas.fadeProgress < 10) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.fading = false;
                    GameCanvas.fadeProgress = 10;
                    return;
                }
                case 3: {
                    GameCanvas.fadeBarWidth += 10;
                    if (GameCanvas.fadeBarWidth < 160) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.fading = false;
                    GameCanvas.fadeProgress = 0;
                    return;
                }
                case 2: {
                    GameCanvas.fadeBarWidth -= 10;
                    if (GameCanvas.fadeBarWidth > 0) break;
                    GameCanvas.fadeDone = true;
                    GameCanvas.fading = false;
                    GameCanvas.fadeProgress = 10;
                    return;
                }
                case 5: {
                    if (GameCanvas.fadeProgress >= 10) {
                        GameCanvas.fadeDone = true;
                        GameCanvas.fading = false;
                        GameCanvas.fadeProgress = 10;
                        return;
                    }
                    GameCanvas.fadeProgress += 1;
                    for (int i = 0; i < GameCanvas.fadeBuffer.length; ++i) {
                        // Alpha rises in tenths of 255 over black. At step 5 it is 255*5/10 = 127,
                        // so 0x7F000000. Multiply and divide bind before the shift.
                        GameCanvas.fadeBuffer[i] = 255 * GameCanvas.fadeProgress / 10 << 24;
                    }
                    return;
                }
                case 4: {
                    if (GameCanvas.fadeProgress <= 0) {
                        GameCanvas.fadeDone = true;
                        GameCanvas.fading = false;
                        GameCanvas.fadeProgress = 0;
                        return;
                    }
                    GameCanvas.fadeProgress -= 1;
                    for (int i = 0; i < GameCanvas.fadeBuffer.length; ++i) {
                        GameCanvas.fadeBuffer[i] = 255 * GameCanvas.fadeProgress / 10 << 24;
                    }
                    return;
                }
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        switch (GameCanvas.fadeMode) {
            case 0:
            case 1: {
                graphics.setColor(0);
                // Progress as a 16.16 fraction: step 5 of 10 is 32768.
                int scale = Math.min(GameCanvas.fadeProgress * 65536 / 10, 65536);
                if (!GameCanvas.fadeDone) {
                    // 15 x 20 grid of blocks, each grown by the fade progress (16.16 fixed point)
                    for (int row = 0; row < 20; ++row) {
                        for (int col = 0; col < 15; ++col) {
                            // 320/15 is not whole, so widths alternate to tile the screen exactly:
                            // x = 0, 21, 42 gives widths 21, 21, 22. Rows are exactly 12 high.
                            int x = col * 320 / 15;
                            int y = row * 240 / 20;
                            int width = (col + 1) * 320 / 15 - x;
                            int height = (row + 1) * 240 / 20 - y;
                            // Cells grow faster the larger row*col is, so the bottom-right fills
                            // first. At half progress (32768) cell (19,14) gets 32768 +
                            // 2*32768*266/64, capped at 65536. Row 0 and column 0 grow with plain
                            // progress. The largest product, 2*65536*266, still fits in an int.
                            int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                            graphics.fillRect(x + 0, y + 0, width * cellScale / 65536, height * cellScale / 65536);
                        }
                    }
                    break;
                }
                // Only odd modes leave the screen black once the fade is done. Mode 0 draws
                // nothing after it ends.
                if (GameCanvas.fadeMode % 2 == 1) {
                    graphics.fillRect(0, 0, 320, 240);
                    return;
                }
                break;
            }
            case 2: 
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.fadeBarWidth, 240);
                graphics.fillRect(320 - GameCanvas.fadeBarWidth, 0, GameCanvas.fadeBarWidth, 240);
                return;
            }
            case 4: 
            case 5: {
                // fadeBuffer must hold at least 320*240 = 76800 ints.
                graphics.drawRGB(GameCanvas.fadeBuffer, 0, 320, 0, 0, 320, 240, true);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void drawFlash(Graphics graphics) {
        // Alternates black and white on each call.
        if (GameCanvas.flashCount % 2 == 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0xFFFFFF);
        }
        graphics.fillRect(0, 0, 320, 240);
        GameCanvas.flashCount = GameCanvas.flashCount + 1;
    }

    private static void startShake(int pattern, int repeats, boolean force) {
        if (repeats < -1) {
            return;
        }
        // A new shake starts only when the shaker is idle, or when it is forced and the current
        // pattern is not 0. Repeat counts below -1 are ignored.
        if (GameCanvas.shakeDone || force && GameCanvas.shakePattern != 0) {
            GameCanvas.shakePattern = (byte) pattern;
            GameCanvas.shakeRepeats = (byte) repeats;
            GameCanvas.shakeIndex = 0;
            GameCanvas.shakeDone = false;
        }
    }

    public static void triggerShake() {
        GameCanvas.startShake(1, 1, true);
    }

    private static void updateShake() {
        if (GameCanvas.shakeRepeats != 0) {
            byte offsetX = 0;
            byte offsetY = 0;
            byte[] pattern = null;
            switch (GameCanvas.shakePattern) {
                case 4: {
                    pattern = new byte[]{1, -1};
                    break;
                }
                case 5: {
                    pattern = new byte[]{1, 0};
                    break;
                }
                case 3: {
                    pattern = new byte[]{1, -1, -1, 0, 0, 0};
                    offsetX = pattern[GameCanvas.shakeIndex];
                    offsetY = pattern[GameCanvas.shakeIndex];
                    break;
                }
                case 0: {
                    pattern = strongShakeOffsets;
                    offsetX = strongShakeOffsets[GameCanvas.shakeIndex];
                    offsetY = strongShakeOffsets[GameCanvas.shakeIndex];
                    break;
                }
                case 1: {
                    pattern = lightShakeOffsets;
                    offsetX = lightShakeOffsets[GameCanvas.shakeIndex];
                    offsetY = lightShakeOffsets[GameCanvas.shakeIndex];
                }
            }
            GameCanvas.shakeOffsetX = offsetX;
            GameCanvas.shakeOffsetY = offsetY;
            // The index is compared before it is incremented, so every pattern entry is used once
            // per cycle. For a 2-entry pattern, index 0 moves on to 1, and index 1 wraps to 0 and
            // ends the cycle.
            if (GameCanvas.shakeIndex++ > pattern.length - 2) {
                GameCanvas.shakeIndex = 0;
                // A count of -1 never reaches 0, so the shake repeats until startShake replaces
                // it. Otherwise shakeDone turns true only when the last cycle ends, which marks
                // the shaker idle.
                if (GameCanvas.shakeRepeats == -1) {
                    GameCanvas.shakeDone = false;
                } else {
                    GameCanvas.shakeRepeats = (byte) (GameCanvas.shakeRepeats - 1);
                    GameCanvas.shakeDone = false;
                    if (GameCanvas.shakeRepeats == 0) {
                        GameCanvas.shakeRepeats = 0;
                        GameCanvas.shakeDone = true;
                    }
                }
                GameCanvas.shakeOffsetX = 0;
                GameCanvas.shakeOffsetY = 0;
            }
        }
    }

    /**
     * Adds the shake offset and clamps to 0..mapPixelWidth.
     */
    public static int getViewX() {
        int result = GameCanvas.cameraX + GameCanvas.shakeOffsetX;
        if (result < 0) {
            result = 0;
        } else if (result > GameCanvas.mapPixelWidth) {
            result = GameCanvas.mapPixelWidth;
        }
        return result;
    }

    public static int getViewY() {
        int result = GameCanvas.cameraY + GameCanvas.shakeOffsetY;
        if (result < 0) {
            result = 0;
        } else if (result > GameCanvas.mapPixelHeight) {
            result = GameCanvas.mapPixelHeight;
        }
        return result;
    }

    private static void resetCamera() {
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraTarget = null;
    }

    public static void followSprite(Unit unit, boolean immediate) {
        GameCanvas.cameraTarget = unit;
        GameCanvas.mapDirty = immediate;
        GameCanvas.cameraSettled = immediate;
        GameCanvas.updateCamera(immediate);
    }

    private static void moveCameraTo(int x, int y, boolean immediate) {
        // Drops the follow target, which would otherwise overwrite the fixed point on the next
        // update.
        if (GameCanvas.cameraTarget != null) {
            GameCanvas.cameraTarget = null;
        }
        GameCanvas.focusX = x;
        GameCanvas.focusY = y;
        GameCanvas.mapDirty = immediate;
        GameCanvas.cameraSettled = immediate;
        GameCanvas.updateCamera(immediate);
    }

    private static void updateCamera(boolean immediate) {
        int moved;
        if (GameCanvas.cameraTarget != null) {
            GameCanvas.focusX = GameCanvas.cameraTarget.x;
            GameCanvas.focusY = GameCanvas.cameraTarget.y;
        }
        // The focus point is centred on the 320x240 screen, then clamped to [min, max]. With no
        // bounds on a 640 px wide map, the camera origin stays within 0..320.
        int targetX = GameCanvas.focusX - 160;
        // bounds holds minX, minY, maxX, maxY for the camera origin.
        short min = GameCanvas.boundsEnabled ? GameCanvas.bounds[0] : 0;
        int max = GameCanvas.boundsEnabled ? GameCanvas.bounds[2] : GameCanvas.mapPixelWidth - 320;
        if (targetX < min) {
            targetX = min;
        } else if (targetX >= max) {
            targetX = max;
        }
        int targetY = GameCanvas.focusY - 120;
        min = GameCanvas.boundsEnabled ? GameCanvas.bounds[1] : 0;
        max = GameCanvas.boundsEnabled ? GameCanvas.bounds[3] : GameCanvas.mapPixelHeight - 240;
        if (targetY < min) {
            targetY = min;
        } else if (targetY >= max) {
            targetY = max;
        }
        if (GameCanvas.shakeTime > 0) {
            // Odd counts move down 4 and even counts up 4. In immediate mode the result is
            // overwritten below, so the shake only shows while easing.
            GameCanvas.cameraY += GameCanvas.shakeTime % 2 == 1 ? 4 : -4;
            GameCanvas.shakeTime = GameCanvas.shakeTime - 1;
        }
        if (immediate) {
            GameCanvas.cameraX = targetX;
            GameCanvas.cameraY = targetY;
            // Stores the clamped centre, so the next eased move starts from a reachable focus
            // point.
            GameCanvas.focusX = targetX + 160;
            GameCanvas.focusY = targetY + 120;
        } else {
            int dx = targetX - GameCanvas.cameraX;
            int dy = targetY - GameCanvas.cameraY;
            int speedX = GameCanvas.cameraSpeed;
            int speedY = GameCanvas.cameraSpeed;
            // keep up with the leader when it moves faster than the camera
            if (!Unit.leader.hasState(8)) {
                speedX = speedX < Math.abs(Unit.leader.moveX + Unit.leader.velX + Unit.leader.pushVelX) ? Math.abs(Unit.leader.moveX + Unit.leader.velX + Unit.leader.pushVelX) : speedX;
                speedY = speedY < Math.abs(Unit.leader.moveY + Unit.leader.velZ + Unit.leader.pushVelY) ? Math.abs(Unit.leader.moveY + Unit.leader.velZ + Unit.leader.pushVelY) : speedY;
            }
            if (dx > 0) {
                moved = GameCanvas.cameraX + speedX;
                GameCanvas.cameraX = moved;
                if (moved > targetX) {
                    GameCanvas.cameraX = targetX;
                }
            } else if (dx < 0) {
                moved = GameCanvas.cameraX - speedX;
                GameCanvas.cameraX = moved;
                if (moved < targetX) {
                    GameCanvas.cameraX = targetX;
                }
            }
            if (dy > 0) {
                moved = GameCanvas.cameraY + speedY;
                GameCanvas.cameraY = moved;
                if (moved > targetY) {
                    GameCanvas.cameraY = targetY;
                }
            } else if (dy < 0) {
                moved = GameCanvas.cameraY - speedY;
                GameCanvas.cameraY = moved;
                if (moved < targetY) {
                    GameCanvas.cameraY = targetY;
                }
            }
        }
        // Within one pixel on both axes counts as settled.
        if (Math.abs(targetX - GameCanvas.cameraX) <= 1 && Math.abs(targetY - GameCanvas.cameraY) <= 1) {
            GameCanvas.cameraSettled = true;
        } else {
            GameCanvas.cameraSettled = false;
        }
    }

    private static void unloadMap() {
        GameCanvas.tilesetColumns = null;
        GameCanvas.layerHeights = null;
        GameCanvas.layerWidths = null;
        GameCanvas.tileW = null;
        GameCanvas.tileH = null;
        GameCanvas.tileLayers = null;
    }

    private static void loadMapLayers(int map, int entry) {
        DataInputStream dataInputStream = null;
        try {
            int row = 0;
            dataInputStream = GameCanvas.openEntryStream("/p" + map + ".bin", entry);
            GameCanvas.layerCount = dataInputStream.readUnsignedByte();
            GameCanvas.layerTypes = new byte[GameCanvas.layerCount];
            GameCanvas.layerHeights = new short[GameCanvas.layerCount];
            GameCanvas.layerWidths = new short[GameCanvas.layerCount];
            GameCanvas.tileW = new byte[GameCanvas.layerCount];
            GameCanvas.tileH = new byte[GameCanvas.layerCount];
            GameCanvas.tileLayers = new short[GameCanvas.layerCount][][];
            int layer = 0;
            while (layer < GameCanvas.layerCount) {
                GameCanvas.layerTypes[layer] = dataInputStream.readByte();
                // The first short is the layer's width in tiles and sizes the inner dimension, the
                // second its height and the outer one.
                GameCanvas.layerWidths[layer] = dataInputStream.readShort();
                GameCanvas.layerHeights[layer] = dataInputStream.readShort();
                GameCanvas.tileW[layer] = dataInputStream.readByte();
                GameCanvas.tileH[layer] = dataInputStream.readByte();
                GameCanvas.tileLayers[layer] = new short[GameCanvas.layerHeights[layer]][GameCanvas.layerWidths[layer]];
                // the last layer is stored as bytes, the others as shorts
                if (layer + 1 == GameCanvas.layerCount) {
                    row = 0;
                    while (row < GameCanvas.layerHeights[layer]) {
                        int col = 0;
                        while (col < GameCanvas.layerWidths[layer]) {
                            // Stored bytes are signed, so values 128 to 255 become negative
                            // shorts.
                            GameCanvas.tileLayers[layer][row][col] = dataInputStream.readByte();
                            ++col;
                        }
                        ++row;
                    }
                } else {
                    row = 0;
                    while (row < GameCanvas.layerHeights[layer]) {
                        int col = 0;
                        while (col < GameCanvas.layerWidths[layer]) {
                            GameCanvas.tileLayers[layer][row][col] = dataInputStream.readShort();
                            ++col;
                        }
                        ++row;
                    }
                }
                ++layer;
            }
        }
        catch (Exception exception) {
            GameCanvas.logError(exception);
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException e) {}
            }
        }
    }

    private static void loadTileImages(boolean packed) {
        // Loads only when the cache is empty. releaseMapData clears it and unloadMap does not, so
        // only the former forces a reload.
        if (GameCanvas.tileImages == null) {
            GameCanvas.tileImages = new Image[ResourceTable.imageIds[GameCanvas.chapter].length];
            GameCanvas.tilesetColumns = new byte[GameCanvas.tileImages.length];
            int index = 0;
            while (index < GameCanvas.tileImages.length) {
                try {
                    int imageId = ResourceTable.imageIds[GameCanvas.chapter][index];
                    // Consecutive equal ids share one Image.
                    if (index > 0 && ResourceTable.imageIds[GameCanvas.chapter][index - 1] == imageId) {
                        GameCanvas.tileImages[index] = GameCanvas.tileImages[index - 1];
                    } else if (packed) {
                        DataInputStream dataInputStream = null;
                        try {
                            dataInputStream = GameCanvas.openEntryStream("/bi.bin", imageId);
                            int size = dataInputStream.readUnsignedShort();
                            byte[] data = new byte[size];
                            dataInputStream.readFully(data);
                            GameCanvas.tileImages[index] = Image.createImage(data, 0, size);
                        }
                        catch (Exception exception) {}
                        finally {
                            if (dataInputStream != null) {
                                try {
                                    dataInputStream.close();
                                }
                                catch (IOException e) {}
                            }
                        }
                    } else {
                        GameCanvas.tileImages[index] = Image.createImage("/" + ResourceTable.imageNames[imageId]);
                    }
                }
                catch (IOException e) {
                    new StringBuffer().append("!!! /").append(ResourceTable.imageNames[ResourceTable.imageIds[GameCanvas.chapter][index]]).toString();
                    GameCanvas.logError(e);
                }
                // Tiles per image row, e.g. a 160 px image with 16 px tiles gives 10. tileW is
                // indexed by image position, so image i pairs with layer i. The byte cast holds at
                // most 127.
                GameCanvas.tilesetColumns[index] = (byte) (GameCanvas.tileImages[index].getWidth() / GameCanvas.tileW[index]);
                ++index;
            }
        }
    }

    private static void initMapSize() {
        // Reads layers 0 and 2 and the last layer, so the map needs at least three layers.
        GameCanvas.wideMap = GameCanvas.layerTypes[GameCanvas.layerCount - 1] == 1;
        GameCanvas.mapTileRows = GameCanvas.layerHeights[0];
        GameCanvas.mapTileCols = GameCanvas.layerWidths[0];
        GameCanvas.tileWidth = GameCanvas.tileW[0];
        GameCanvas.tileHeight = GameCanvas.tileH[0];
        GameCanvas.mapPixelWidth = GameCanvas.mapTileCols * GameCanvas.tileWidth;
        GameCanvas.mapPixelHeight = GameCanvas.mapTileRows * GameCanvas.tileHeight;
        GameCanvas.gridHeight = GameCanvas.layerHeights[2];
        GameCanvas.gridWidth = GameCanvas.layerWidths[2];
        GameCanvas.cellWidth = GameCanvas.tileW[2];
        GameCanvas.cellHeight = GameCanvas.tileH[2];
        GameCanvas.layer2PixelWidth = GameCanvas.gridWidth * GameCanvas.cellWidth;
        // Rounds the buffer up to whole tiles with at least one spare tile. With 16 px tiles: 320
        // becomes 336 (21 tiles). With 24 px tiles: 320 + 8 = 328, then 13*24 + 24 = 336. A tile
        // size of 0 throws ArithmeticException.
        GameCanvas.backBufferWidth = 320 + 320 % GameCanvas.tileWidth;
        GameCanvas.backBufferWidth = (GameCanvas.backBufferWidth / GameCanvas.tileWidth) * GameCanvas.tileWidth + GameCanvas.tileWidth;
        GameCanvas.backBufferHeight = 240 + 240 % GameCanvas.tileHeight;
        GameCanvas.backBufferHeight = (GameCanvas.backBufferHeight / GameCanvas.tileHeight) * GameCanvas.tileHeight + GameCanvas.tileHeight;
        GameCanvas.viewTileRows = GameCanvas.backBufferHeight / GameCanvas.tileHeight;
        GameCanvas.viewTileCols = GameCanvas.backBufferWidth / GameCanvas.tileWidth;
        if (GameCanvas.useBuffer) {
            GameCanvas.backBuffer = Image.createImage(GameCanvas.backBufferWidth, GameCanvas.backBufferHeight);
            GameCanvas.backGraphics = GameCanvas.backBuffer.getGraphics();
        }
        GameCanvas.loadTileImages(false);
        if (GameCanvas.wideMap) {
            GameCanvas.tileWidthShift = 4;
            GameCanvas.tileHeightShift = 3;
        } else {
            GameCanvas.tileWidthShift = 4;
            GameCanvas.tileHeightShift = 4;
        }
        GameCanvas.mapDirty = true;
    }

    private static void releaseMapData() {
        GameCanvas.tileLayers = null;
        GameCanvas.tileImages = null;
        GameCanvas.layerHeights = null;
        GameCanvas.layerWidths = null;
        GameCanvas.tileW = null;
        GameCanvas.tileH = null;
        GameCanvas.backBuffer = null;
        GameCanvas.backGraphics = null;
    }


  private static void drawMap(Graphics g) {
    if (tileImages == null) {
      return;
    }

    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    int viewX = getViewX();
    int viewY = getViewY();

    int startX = viewX >> tileWidthShift;
    int endX = viewX + 320 >> tileWidthShift;
    int startY = viewY / tileHeight;
    int endY = viewY + 240 >> tileHeightShift;

    if (startY < 0) {
      startY = 0;
    }
    if (endY >= mapTileRows) {
      endY = mapTileRows - 1;
    }
    if (startX < 0) {
      startX = 0;
    }
    if (endX >= mapTileCols) {
      endX = mapTileCols - 1;
    }
    // mapDirty forces a full redraw of the visible tiles; after that only the newly exposed
    // columns or rows are drawn into the wrapping buffer, and the cached bounds follow the view.
    if (useBuffer) {
      if (mapDirty) {
        cachedLeft = startX;
        cachedRight = endX;
        cachedTop = startY;
        cachedBottom = endY;
        drawTileLayers(backGraphics, cachedLeft, cachedTop,
                       cachedRight, cachedBottom, true, 0, 0);
        mapDirty = false;
      } else {
        // only redraw the columns and rows that scrolled into view
        if (startX != cachedLeft || endX != cachedRight) {
          if (endX > cachedRight) {
            drawTileLayers(backGraphics, cachedRight + 1,
                           startY, endX, endY, true, 0, 0);
          } else {
            drawTileLayers(backGraphics, startX, startY,
                           cachedLeft - 1, endY, true, 0, 0);
          }
          cachedLeft = startX;
          cachedRight = endX;
        }
        if (startY != cachedTop || endY != cachedBottom) {
          if (endY > cachedBottom) {
            drawTileLayers(backGraphics, startX, cachedBottom + 1,
                           endX, endY, true, 0, 0);
          } else {
            drawTileLayers(backGraphics, startX, startY,
                           endX, cachedTop - 1, true, 0, 0);
          }
          cachedTop = startY;
          cachedBottom = endY;
        }
      }

      // the back buffer wraps around, so the view may need up to four pieces
      int srcX = viewX % backBufferWidth;
      int srcY = viewY % backBufferHeight;
      int srcEndX = (viewX + 320) % backBufferWidth;
      int srcEndY = (viewY + 240) % backBufferHeight;
      if (srcEndX > srcX) {
        if (srcEndY > srcY) {
          drawImageRegion(g, backBuffer, srcX, srcY, 320, 240, Sprite.TRANS_NONE,
                        0, 0, 0);
        } else {
          drawImageRegion(g, backBuffer, srcX, srcY, 320, 240 - srcEndY,
                        Sprite.TRANS_NONE,
                        0, 0, 0);
          drawImageRegion(g, backBuffer, srcX, 0, 320, srcEndY,
                        Sprite.TRANS_NONE,
                        0, 240 - srcEndY, 0);
        }
      } else {
        if (srcEndY > srcY) {
          drawImageRegion(g, backBuffer, srcX, srcY, 320 - srcEndX, 240,
                        Sprite.TRANS_NONE,
                        0, 0, 0);
          drawImageRegion(g, backBuffer, 0, srcY, srcEndX, 240,
                        Sprite.TRANS_NONE,
                        320 - srcEndX, 0, 0);
        } else {
          drawImageRegion(g, backBuffer, srcX, srcY, 320 - srcEndX,
                        240 - srcEndY, Sprite.TRANS_NONE,
                        0, 0, 0);
          drawImageRegion(g, backBuffer, srcX, 0, 320 - srcEndX, srcEndY,
                        Sprite.TRANS_NONE,
                        0, 240 - srcEndY, 0);
          drawImageRegion(g, backBuffer, 0, srcY, srcEndX, 240 - srcEndY,
                        Sprite.TRANS_NONE,
                        320 - srcEndX, 0, 0);
          drawImageRegion(g, backBuffer, 0, 0, srcEndX, srcEndY,
                        Sprite.TRANS_NONE,
                        320 - srcEndX, 240 - srcEndY, 0);
        }
      }
    } else {
      drawTileLayers(g, startX, startY, endX, endY, false, viewX, viewY);
    }
    // The clip is reset to the size it had on entry, with its origin at 0,0.
    g.setClip(0, 0, oldClipWidth, oldClipHeight);
  }

  // Each cell holds the tile index + 1 in the low 12 bits and the transform in the high 4 bits.
  private static void drawTileLayers(Graphics g, int left, int top, int right, int bottom,
      boolean buffered, int viewX, int viewY) {
    g.setColor(0);
    if (buffered) {
      for (int row = top; row <= bottom; row++) {
        for (int col = left; col <= right; col++) {
          short cell0 = tileLayers[0][row][col];
          // A cell of 0 gives tile -1 and draws nothing. Example: cell 0x2005 is tile 4 with
          // transform 2; with 8 tileset columns and a shift of 4, the source is (64,0).
          int tile0 = (cell0 & 0xfff) - 1;
          int transform0 = (cell0 & 0xf000) >> 12;
          int destX0 = col % viewTileCols << tileWidthShift;
          int destY0 = row % viewTileRows << tileHeightShift;
          int srcX0 = tile0 % tilesetColumns[0] << tileWidthShift;
          int srcY0 = tile0 / tilesetColumns[0] << tileHeightShift;
          if (tile0 >= 0) {
            drawImageRegion(g, tileImages[0], srcX0, srcY0, tileWidth, tileHeight, transform0, destX0, destY0, 0);
          }
          short cell1 = tileLayers[1][row][col];
          int tile1 = (cell1 & 0xfff) - 1;
          int transform1 = (cell1 & 0xf000) >> 12;
          int destX1 = col % viewTileCols << tileWidthShift;
          int destY1 = row % viewTileRows << tileHeightShift;
          int srcX1 = tile1 % tilesetColumns[1] << tileWidthShift;
          int srcY1 = tile1 / tilesetColumns[1] << tileHeightShift;
          if (tile1 >= 0) {
            drawImageRegion(g, tileImages[1], srcX1, srcY1, tileWidth, tileHeight, transform1, destX1, destY1, 0);
          }
        }
      }
    } else {
      for (int row = top; row <= bottom; row++) {
        for (int col = left; col <= right; col++) {
          short cell0 = tileLayers[0][row][col];
          int tile0 = (cell0 & 0xfff) - 1;
          int transform0 = (cell0 & 0xf000) >> 12;
          int destX0 = col * tileWidth - viewX;
          int destY0 = row * tileHeight - viewY;
          int srcX0 = tile0 % tilesetColumns[0] << tileWidthShift;
          int srcY0 = tile0 / tilesetColumns[0] << tileHeightShift;
          if (tile0 >= 0) {
            drawImageRegion(g, tileImages[0], srcX0, srcY0, tileWidth, tileHeight, transform0, destX0, destY0, 0);
          }
          short cell1 = tileLayers[1][row][col];
          int tile1 = (cell1 & 0xfff) - 1;
          int transform1 = (cell1 & 0xf000) >> 12;
          int destX1 = (col << tileWidthShift) - viewX;
          int destY1 = (row << tileHeightShift) - viewY;
          int srcX1 = tile1 % tilesetColumns[1] << tileWidthShift;
          int srcY1 = tile1 / tilesetColumns[1] << tileHeightShift;
          if (tile1 >= 0) {
            drawImageRegion(g, tileImages[1], srcX1, srcY1, tileWidth, tileHeight, transform1, destX1, destY1, 0);
          }
        }
      }
    }
  }

  // Finds the diamond-shaped cell under a pixel; returns column << 16 | row.
  private static int cellKey(int x, int y) {
    int col = 0;
    int row = 0;
    int centerX = ((x / cellWidth) * cellWidth) + (cellWidth / 2);
    int centerY = ((y / cellHeight) * cellHeight) +
        (cellHeight / 2);
    int offsetX = ((x - centerX) * cellHeight) / 2;
    int offsetY = ((y - centerY) * cellWidth) / 2;
    if (Math.abs(offsetX) + Math.abs(offsetY) <=
        (cellWidth * cellHeight) / 4) {
      col = x / cellWidth;
      row = (y / cellHeight) * 2;
    } else {
      x = x - (cellWidth / 2);
      y = y - (cellHeight / 2);
      col = x / cellWidth;
      row = ((y / cellHeight) * 2) + 1;
    }
    return (col << 16) | row;
  }

  private static int tileKey(int x, int y) {
    return x / tileWidth << 16 | y / tileHeight;
  }

  /**
   * In grid mode x and y are tile coordinates; otherwise they are pixels. Layer 2 uses the
   * gridWidth by gridHeight grid, diamond-shaped when isIsometric. Returns the cell value minus 1,
   * and 1 for any point outside the map or grid.
   */
  public static int getTile(int x, int y, int layer, boolean isIsometric, boolean grid) {
	    if (grid) {
	      if (x >= 0 && y >= 0 && x < mapTileCols && y < mapTileRows) {
	        return tileLayers[layer][y][x] - 1;
	      }
	      return 1;
	    }
	    // Pixel bounds are inclusive; a point on the far edge still falls through to the tile
	    // range check below.
	    if (x >= 0 && y >= 0 && x <= mapPixelWidth && y <= mapPixelHeight) {
	      if (layer == 2) {
	        int cell = tileKey(x, y);
	        if (isIsometric) {
	          cell = cellKey(x, y);
	        }
	        int col = (cell & 0xffff0000) >> 16;
	        int row = cell & 0xffff;
	        if (col >= 0 && row >= 0 && col < gridWidth && row < gridHeight) {
	          return tileLayers[layer][row][col] - 1;
	        }
	        return 1;
	      }
	      int cell = tileKey(x, y);
	      int col = (cell & 0xffff0000) >> 16;
	      int row = cell & 0xffff;
	      if (col >= 0 && row >= 0 && col < mapTileCols && row < mapTileRows) {
	        return tileLayers[layer][row][col] - 1;
	      }
	      return 1;
	    }
	    return 1;
	 }

  public static String getString(int idx) {
    // Without a loaded table each call reopens s.bin, skips its leading count and reads idx
    // strings in sequence, so the cost grows with idx. On failure the empty string is returned.
    if (strings != null) {
      return strings[idx];
    }
    String s = "";
    DataInputStream is = new DataInputStream(
        "".getClass().getResourceAsStream("/s.bin"));
    try {
      is.readUnsignedShort();
      for (int i = 0; i < idx; i++) {
        is.readUTF();
      }
      s = is.readUTF();
    } catch (Exception e) {
      logError(e);
    } finally {
      try {
        is.close();
        indexBuffer = null;
      } catch (IOException ignored) {}
    }
    return s;
  }

  private static void loadDataBytes(int idx) {
    DataInputStream is = null;
    try {
      is = openEntryStream("/c.bin", idx);
      int size = entrySize(idx);
      dataBytes = new byte[size];
      is.readFully(dataBytes, 0, size);
    } catch (Exception e) {
      logError(e);
    } finally {
      if (is != null) {
        try {
          is.close();
          indexBuffer = null;
        } catch (IOException ignored) {}
      }
    }
  }

  /**
   * Layout: a byte count and that many bytes, a 2-byte count and that many big-endian shorts, then
   * a 2-byte entry count and the entries. Each entry holds eight shorts at bytes 16..31. Returns
   * the position just after the last entry.
   */
  private static int parseHeader() {
    int pos = 0;
    byteTableCount = readByte(dataBytes, 0);
    pos++;
    byteTable = new byte[byteTableCount];
    for (int i = 0; i < byteTableCount; i++) {
      byteTable[i] = readByte(dataBytes, pos);
      pos++;
    }
    levelAnimCount = readBigEndian(dataBytes, pos, 2);
    pos += 2;
    levelAnimIds = new short[levelAnimCount];
    for (int i = 0; i < levelAnimCount; i++) {
      levelAnimIds[i] = (short) readBigEndian(dataBytes, pos, 2);
      pos += 2;
    }
    entryCount = readBigEndian(dataBytes, pos, 2);
    pos += 2;
    entryOffsets = new int[entryCount];
    entryHitBoxes = new short[entryCount * 4];
    entryHurtBoxes = new short[entryCount * 4];
    for (int i = 0; i < entryCount; i++) {
      entryOffsets[i] = pos;
      entryHitBoxes[i * 4] = (short) readBigEndian(dataBytes, pos + 12 + 3 + 1, 2);
      entryHitBoxes[i * 4 + 1] = (short) readBigEndian(dataBytes, pos + 14 + 3 + 1, 2);
      entryHitBoxes[i * 4 + 2] = (short) readBigEndian(dataBytes, pos + 16 + 3 + 1, 2);
      entryHitBoxes[i * 4 + 3] = (short) readBigEndian(dataBytes, pos + 18 + 3 + 1, 2);
      entryHurtBoxes[i * 4] = (short) readBigEndian(dataBytes, pos + 20 + 3 + 1, 2);
      entryHurtBoxes[i * 4 + 1] = (short) readBigEndian(dataBytes, pos + 22 + 3 + 1, 2);
      entryHurtBoxes[i * 4 + 2] = (short) readBigEndian(dataBytes, pos + 24 + 3 + 1, 2);
      entryHurtBoxes[i * 4 + 3] = (short) readBigEndian(dataBytes, pos + 26 + 3 + 1, 2);
      // each entry starts with its length, excluding a 16 byte header
      pos += 16 + readBigEndian(dataBytes, pos, 2);
    }
    // The first entryCount pool slots count as active from the start.
    activeCount = entryCount;
    return pos;
  }

  private static void freeHeaderData() {
    byteTableCount = 0;
    byteTable = null;
    entryCount = 0;
    levelAnimCount = 0;
    levelAnimIds = null;
    entryOffsets = null;
    entryHitBoxes = null;
  }

  private static void clearGroupData() {
    groupCount = 0;
    groupLengths = null;
    groupSizes = null;
    groupMemberIds = null;
    groupTracks = null;
  }

  /**
   * Counts are read as signed bytes, so each must stay within 0..127. Returns the position after
   * the group block, or pos + 1 when there are no groups.
   */
  private static int parseGroupData(int pos) {
    groupCount = readByte(dataBytes, pos);
    if (groupCount == 0) {
      return pos + 1;
    }
    pos++;
    groupLengths = new short[groupCount];
    groupSizes = new short[groupCount];
    groupMemberIds = new short[groupCount][];
    groupTracks = new byte[groupCount][][];
    for (int i = 0; i < groupCount; i++) {
      groupLengths[i] = readShort(dataBytes, pos);
      pos += 2;
      byte size = readByte(dataBytes, pos);
      pos++;
      groupSizes[i] = size;
      groupMemberIds[i] = new short[size];
      groupTracks[i] = new byte[size][];
      for (int j = 0; j < size; j++) {
        groupMemberIds[i][j] = readShort(dataBytes, pos);
        pos += 2;
        byte records = readByte(dataBytes, pos);
        pos++;
        // 10 bytes per record
        groupTracks[i][j] = new byte[records * 10];
        copyBytes(dataBytes, pos, groupTracks[i][j]);
        pos += groupTracks[i][j].length;
      }
    }
    return pos;
  }

  private static void freeAnimationCache() {
    if (animImages != null) {
      for (int i = 0; i < animImages.length; i++) {
        animImages[i] = null;
      }
    }
    animImages = null;

    if (anims != null) {
      for (int i = 0; i < anims.length; i++) {
        if (anims[i] != null) {
          anims[i] = null;
        }
        anims[i] = null;
      }
    }
    anims = null;

    animCount = 0;
    animFlags = null;
  }

  /**
   * The table size is read once from the leading short of a.bin; each entry is then loaded on
   * first use and kept until freeAnimationCache.
   */
  private static AnimationData loadAnim(int idx) {
    DataInputStream is = null;
    if (anims == null) {
      try {
        is = openResource("/a.bin");
        animCount = is.readShort();
        anims = new AnimationData[animCount];
        animFlags = new int[animCount];
      } catch (Exception e) {
        // the table stays unloaded
      } finally {
        if (is != null) {
          try {
            is.close();
            is = null;
            indexBuffer = null;
          } catch (IOException ignored) {}
        }
      }
    }
    try {
      if (anims[idx] == null) {
        if (DebugConfig.warnLateLoads && !loading) {
          System.err.println("anim should be load in loading: " + idx);
        }
        is = openEntryStream("/a.bin", idx);
        // Each anim entry starts with a 2-byte value that the loader skips.
        is.readUnsignedShort();
        AnimationData anim = new AnimationData();
        anim.load(is);
        anims[idx] = anim;
        animFlags[idx] = anim.flags;
      }
    } catch (Exception e) {
      logError(e);
    } finally {
      if (is != null) {
        try {
          is.close();
          indexBuffer = null;
        } catch (IOException ignored) {}
      }
    }
    return anims[idx];
  }

  /**
   * anims[idx] must already be loaded, as createSprite ensures by calling loadAnim first. Images
   * are shared by id across every anim that lists them.
   */
  private static void loadAnimImages(int idx, boolean packed) {
    if (animImages == null) {
      animImages = new Image[ResourceTable.animImagePaths.length];
    }
    AnimationData anim = anims[idx];
    // anims with the low flag bit set keep no images
    if ((anim.flags & 0x1) == 0x0) {
      for (int j = 0; j < anim.imageIndexes.length; j++) {
        int id = anim.imageIndexes[j];
        if (animImages[id] == null) {
          if (packed) {
        	  DataInputStream is = null;
        	  try {
        		  is = openEntryStream("/ai.bin", id);
        		  // Each image entry is a 2-byte length followed by that many bytes of encoded
        		  // image data.
        		  int length = is.readUnsignedShort();
        		  byte[] data = new byte[length];
        		  is.readFully(data);
        		  animImages[id] = Image.createImage(data, 0, length);
        	  } catch (Exception e) {
        		  // the image stays unloaded
        	  } finally {
        		  if (is != null) {
        			  try {
        				  is.close();
        				  indexBuffer = null;
        			  } catch (IOException ignored) {}
        		  }
        	  }
          } else {
            try {
              animImages[id] = Image.createImage("/" + ResourceTable.animImagePaths[id]);
              ResourceTable.animImagePaths[id].endsWith("weapon_01.png");
            } catch (Exception ignored) {
              // A 1x1 placeholder keeps later drawing from meeting a null image.
              animImages[id] = Image.createImage(1, 1);
            }
          }
        }
      }
      // hand the loaded images to every sprite that uses this anim
      for (int i = 0; i < activeCount; i++) {
        if (allSprites[i] != null && allSprites[i].anim != null && allSprites[i].type == idx) {
          allSprites[i].images = new Image[anim.imageIndexes.length];
          for (int j = 0; j < anim.imageIndexes.length; j++) {
            allSprites[i].images[j] = animImages[anim.imageIndexes[j]];
          }
        }
      }
    }
  }

  /**
   * A failed load is cached as a 1x1 placeholder, so it is not retried until freeImageCache.
   */
  private static Image loadImage(int idx) {
    if (imageCache[idx] == null) {
      if (DebugConfig.warnLateLoads && !loading) {
        System.err.println("Image should be load in loading: " + ImagePathTable.imagePaths[idx]);
      }
      try {
        imageCache[idx] = Image.createImage(ImagePathTable.imagePaths[idx]);
      } catch (IOException e) {
        imageCache[idx] = Image.createImage(1, 1);
      }
    }
    return (Image) imageCache[idx];
  }

  private static void freeImageCache() {
    for (int i = 0; i < imageCache.length; i++) {
      imageCache[i] = null;
    }
  }

  private static void freeSprites() {
    visibleCount = 0;
    activeCount = 0;
    if (allSprites != null) {
      for (int i = 0; i < allSprites.length; i++) {
        if (allSprites[i] != null) {
          allSprites[i].free();
          allSprites[i] = null;
        }
      }
    }

    visibleObjects = null;
    allSprites = null;

    if (sprites != null) {
        for (int i = 0; i < sprites.length; i++) {
          if (sprites[i] != null) {
            sprites[i].free();
            sprites[i] = null;
          }
        }
      }

    if (Unit.leader != null) {
      Unit.leader.free();
      Unit.leader = null;
    }
  }

  /**
   * Every slot is prebuilt with index -1 to mark it unused; freeIndex starts past the end because
   * spawning takes slots from the top down.
   */
  private static void initSpritePool() {
    visibleCount = 0;
    activeCount = 0;
    allSprites = new Unit[poolSize];
    visibleObjects = new Unit[poolSize];
    for (int i = 0; i < poolSize; i++) {
      allSprites[i] = new Unit();
      allSprites[i].index = -1;
    }
    freeIndex = poolSize;
    pendingAdds = 0;
  }

  /**
   * Returns null once active plus pending sprites reach poolSize - 2. Example: with a pool of 50,
   * the 49th request fails. Sprites that are not pooled are new objects outside the pool.
   */
  private static Unit createSprite(int idx, int subAnim, boolean pooled) {
    loadAnim(idx);
    loadAnimImages(idx, false);
    Unit s;
    if (pooled) {
      if (activeCount + pendingAdds >= poolSize - 2) {
        return null;
      }
      // pooled sprites are taken from the end of the pool
      freeIndex--;
      if (allSprites[freeIndex] == null) {
        allSprites[freeIndex] = new Unit();
      }
      s = allSprites[freeIndex].spawn(freeIndex, idx, subAnim);
      s.init();
      pendingAdds++;
    } else {
      s = new Unit();
      s.spawn(freeIndex, idx, subAnim);
    }
    return s;
  }

  public static Unit spawnObject(int idx, int subAnim) {
    return createSprite(idx, subAnim, true);
  }

  private static void swapObjects(Unit[] objs, int i, int j) {
    Unit temp = objs[j];
    objs[j] = objs[i];
    objs[i] = temp;
  }

  public static Unit getObjectById(int idx) {
      return findObjectById(idx);
  }

  /**
   * Scans every slot, used or not, and returns the first match; it needs allSprites and all of its
   * slots to be non-null.
   */
  public static Unit findObjectById(int idx) {
    for (int i = 0; i < allSprites.length; i++) {
      if (idx == allSprites[i].unitId) {
        return allSprites[i];
      }
    }
    return null;
  }

  private static void deleteObject(int idx) {
    // Header entries keep their slot: they are freed and put into state 28 rather than removed, so
    // slot numbers below entryCount stay fixed.
    if (idx < entryCount) {
      allSprites[idx].free();
      allSprites[idx].index = idx;
      allSprites[idx].setState(28, true);
    } else {
      // The removed unit is swapped up one slot per pass to the end of the active range.
      for (int i = idx; i < activeCount && idx < activeCount; i++) {
        allSprites[i + 1].index--;
        allSprites[i].index = -1;
        allSprites[i].free();
        Unit temp = allSprites[i + 1];
        allSprites[i + 1] = allSprites[i];
        allSprites[i] = temp;
      }
      activeCount--;
    }
  }

  /**
   * Adds the sprite only if its slot is in use, it is not in state 80, and its anim has the low
   * flag bit clear. The caller resets visibleCount before a pass, and capacity is poolSize.
   */
  private static void detectVisibility(int i) {
    Unit spr = allSprites[i];
    if (spr.index > -1) {
      if (!spr.hasState(80)) {
        if (spr.anim != null && (spr.anim.flags & 0x1) == 0) {
          visibleObjects[visibleCount] = spr;
          visibleCount++;
        }
      }
    }
  }

  public static void logError(Exception e) {
    e.printStackTrace();
  }

  /**
   * Getting the class from a String resolves the name from the root of the resources.
   */
  public static final DataInputStream openResource(String name) {
    return new DataInputStream(name.getClass().getResourceAsStream(name));
  }

  public static final void closeResource(InputStream in) {
    try {
      if (in != null) {
        in.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // The file starts with an index of 6-byte records: a 4-byte end offset and a 2-byte alias.
  // An end offset of -1 marks an entry without data of its own.
  private static DataInputStream openEntryStream(String name, int idx) throws Exception {
    DataInputStream is = new DataInputStream(name.getClass().getResourceAsStream(name));
    indexCount = is.readUnsignedShort();
    indexBuffer = new byte[indexCount * 6];
    is.readFully(indexBuffer, 0, indexCount * 6);
    short alias = (short) readBigEndian(indexBuffer, idx * 6 + 4, 2);
    int offset;
    // An alias of -1 means the entry uses its own data, starting where the previous entry ends;
    // otherwise it shares the data of the aliased entry. Entries with a -1 end offset are stepped
    // back over until a real end offset is found.
    if (alias == -1) {
      offset = idx > 0 ? readBigEndian(indexBuffer, (idx - 1) * 6, 4) : 0;
      int prev = idx - 1;
      while (offset == -1) {
        offset = readBigEndian(indexBuffer, prev * 6, 4);
        prev--;
      }
    } else {
      offset = alias > 0 ? readBigEndian(indexBuffer, (alias - 1) * 6, 4) : 0;
      int prev = alias - 1;
      while (offset == -1) {
        offset = readBigEndian(indexBuffer, prev * 6, 4);
        prev--;
      }
    }
    is.skipBytes(offset);
    return is;
  }

  /**
   * This reads the index left by the last openEntryStream call, so it must run before the stream
   * is closed, which clears indexBuffer.
   */
  private static int entrySize(int idx) {
    // An aliased entry has the size of the entry whose data it shares.
    short alias = (short) readBigEndian(indexBuffer, idx * 6 + 4, 2);
    if (alias != -1) {
      return entrySize(alias);
    }
    int start = 0;
    if (idx > 0) {
      start = readBigEndian(indexBuffer, (idx - 1) * 6, 4);
    }
    // Entries with a -1 end offset are stepped back over, as openEntryStream does.
    for (int prev = idx - 2; start == -1; prev--) {
      start = readBigEndian(indexBuffer, prev * 6, 4);
    }
    return readBigEndian(indexBuffer, idx * 6, 4) - start;
  }

  /**
   * Unsigned bytes are joined high byte first. Example: {0x01, 0x2C} gives 300, and four 0xFF
   * bytes give -1, which is how empty index entries are recognised.
   */
  public static final int readBigEndian(byte[] bytes, int offset, int length) {
    int value = 0;
    for (int i = 0; i < length; i++) {
      value = value << 8 | bytes[offset + i] & 0xff;
    }
    return value;
  }

  /**
   * The result is signed: {0xFF, 0xFE} gives -2.
   */
  public static short readShort(byte[] bytes, int offset) {
    return (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 0xff));
  }

  public static byte readByte(byte[] bytes, int offset) {
    return bytes[offset];
  }

  /**
   * Copies exactly dest.length bytes, so the caller sizes dest to the record length.
   */
  private static byte[] copyBytes(byte[] src, int offset, byte[] dest) {
    System.arraycopy(src, offset, dest, 0, dest.length);
    return dest;
  }


    public static void resetKeys() {
        // Keys pressed this frame are also reported as released before every bit is cleared.
        keysReleased |= keysPressed;
        keyPrev = 0;
        keyTapped = 0;
        keysPressed = 0;
        keysHeld = 0;
        keyFrames = 0;
        keyState = 0;
        // keyRing must hold at least 32 entries, the same modulus pushKey and popKey use.
        for (int i = 0; i < 32; ++i) keyRing[i] = 0;
        keyHead = 0;
        keyTail = 0;
    }

    // Queues a key state in a 32-entry ring buffer; drops it when the buffer is full.
    private static boolean pushKey(int key) {
        // One slot always stays empty so that full and empty differ, which leaves room for 31
        // queued states. A dropped state is not lost for good, since keyState keeps the bits and
        // the next push carries them.
        if ((keyTail + 1) % 32 == keyHead) return false;
        keyRing[keyTail] = key;
        keyTail = (keyTail + 1) % 32;
        return true;
    }

    private static int popKey() {
        // With nothing queued, the live keyState is returned again, so a held key reads as held
        // every frame.
        if (keyTail == keyHead) return keyState;
        int key = keyRing[keyHead];
        keyHead = (keyHead + 1) % 32;
        return key;
    }

    // Derives pressed/released edges and detects a quick second press of the same key.
    private static void updateKeys() {
        // Counts down from the 10 set by keyPressed, then cycles 2, 1, 0.
        if (keyRepeat <= 0) keyRepeat = 2;
        else if (keyRepeat > 0) --keyRepeat;
        int current = popKey();
        // Edges come from last frame's held set. For example, held 0x4 and current 0x14 give
        // pressed 0x10 and released 0.
        keysPressed = (~keysHeld) & current;
        keysReleased = keysHeld & (~current);
        keysHeld = current;
        ++keyFrames;
        if (keysPressed != 0) {
            // A tap needs the same key set pressed again fewer than 4 frames after the previous
            // press. Clearing keyPrev makes a third quick press start over instead of tapping
            // again.
            if (keyPrev != 0 && keyFrames < 4 && keyPrev == keysPressed) {
                keyTapped = keysPressed;
                keyPrev = 0;
                return;
            }
            // keyFrames counts frames since the last press, and the tap window above reads it.
            keyFrames = 0;
            keyTapped = 0;
            keyPrev = keysPressed;
            return;
        }
        // keyTapped lasts exactly one frame.
        if (keyTapped != 0) keyTapped = 0;
    }

    public static boolean isHeld(int key) {
        return (keysHeld & key) != 0;
    }

    private static boolean anyPressed() {
        return keysPressed != 0;
    }

    public static boolean isPressed(int key) {
        return (keysPressed & key) != 0;
    }

    public final void keyPressed(int keyCode) {
        keyRepeat = 10;
        pressKey(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releaseKey(mapKeyCode(keyCode));
    }

    public final void pointerPressed(int x, int y) {
        // Two 80x80 zones in the bottom corners of the 320x240 screen send codes -6 and -7.
        // Because they go through keyPressed, they also reload keyRepeat.
        if (inRect(x, y, 0, 160, 80, 80)) {
            keyPressed(-6);
            return;
        }
        if (inRect(x, y, 240, 160, 80, 80)) keyPressed(-7);
    }

    public final void pointerReleased(int x, int y) {
        if (inRect(x, y, 0, 160, 80, 80)) {
            keyReleased(-6);
            return;
        }
        if (inRect(x, y, 240, 160, 80, 80)) keyReleased(-7);
    }

    private static boolean inRect(int x, int y, int left, int top, int width, int height) {
        return x < left + width && x >= left && y >= top && y < top + height;
    }

    private static void pressKey(int key) {
        keyState |= key;
        pushKey(keyState);
    }

    private static void releaseKey(int key) {
        keyState &= ~key;
        pushKey(keyState);
    }

    // Maps a device key code to the game's key bit.
    private int mapKeyCode(int keyCode) {
        // Each digit, '*' and '#' shares its bit with a lowercase ASCII letter code, so either key
        // gives the same bit.
        switch (keyCode) {
            case KEY_POUND:
            case 106:
                return 0x100000;
            case KEY_STAR:
            case 117:
                return 0x80000;
            case KEY_NUM0:
            case 109:
                return 0x10000;
            case KEY_NUM1:
            case 114:
                return 0x1000;
            case KEY_NUM2:
            case 116:
                return 4;
            case KEY_NUM3:
            case 121:
                return 0x2000;
            case KEY_NUM4:
            case 102:
                return 1;
            case KEY_NUM5:
            case 103:
                return 0x10;
            case KEY_NUM6:
            case 104:
                return 2;
            case KEY_NUM7:
            case 118:
                return 0x4000;
            case KEY_NUM8:
            case 98:
                return 0x8;
            case KEY_NUM9:
            case 110:
                return 0x8000;
            default:
                try {
                    // Game actions UP, LEFT, RIGHT, DOWN and FIRE give the same bits as the 2, 4,
                    // 6, 8 and 5 keys. getGameAction throws on codes the device does not know;
                    // that is ignored and the raw code is tried next.
                    switch (getGameAction(keyCode)) {
                        case UP:
                            return 4;
                        case LEFT:
                            return 1;
                        case RIGHT:
                            return 2;
                        case DOWN:
                            return 8;
                        case FIRE:
                            return 16;
                    }
                } catch (Exception ignored) {
                }
                // Negative codes, such as -6 and -7 from pointer presses, are matched by
                // magnitude. Bits 0x20 and 0x40 come only from this path.
                switch (Math.abs(keyCode)) {
                    case 5:
                    case 20:
                        return 0x10;
                    case 6:
                    case 22:
                        return 0x20;
                    case 7:
                    case 21:
                        return 0x40;
                }
                // An unknown key gives 0, so the pushed state is the unchanged keyState.
                return 0;
        }
    }

    public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        int offset = transformOffset(anchor, transform, width, height);
        int dstX = x - ((short) (offset >> 16) & 0xFFFF);
        // The x offset is read unsigned from the high half and the y offset sign-extended from the
        // low half, then the region is drawn with TOP|LEFT (20). For example, anchor 40
        // (BOTTOM|RIGHT) on a 45x23 region moves the corner 45 left and 23 up.
        int dstY = y - ((offset & 0xFFFF) << 16 >> 16);
        try {
            // An exception from drawRegion, such as a region outside the image, skips this draw
            // only.
            graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, 20);
        } catch (Exception ignored) {
        }
    }

    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
    }

    // Returns the anchor offset of a region, x in the high 16 bits and y in the low 16 bits.
    private static int transformOffset(int anchor, int transform, int width, int height) {
        int offX = 0;
        int offY = 0;
        // Transforms with bit 4 set swap width and height, so anchors work on the turned size.
        if ((transform & 4) != 0) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        // BASELINE (64) is rejected with IllegalArgumentException, and drawImageRegion calls this
        // outside its try, so that exception reaches the caller.
        if ((anchor & Graphics.BASELINE) != 0) throw new IllegalArgumentException();
        if ((anchor & Graphics.HCENTER) != 0) offX = width >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) offX = width;
        if ((anchor & Graphics.VCENTER) != 0) offY = height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) offY = height;
        return offX << 16 | offY;
    }

    private void drawRightButton(Graphics graphics) {
        drawImageRegion(graphics, loadImage(60), 45, 0, 45, 23, Sprite.TRANS_NONE, 320 - buttonMargin - sidePanelY, 240 - buttonMargin, 40);
    }

    private void drawLeftButton(Graphics graphics) {
        drawImageRegion(graphics, loadImage(60), 0, 0, 45, 23, Sprite.TRANS_NONE, buttonMargin + sidePanelY, 240 - buttonMargin, 36);
    }

    private static void drawConfirmIcon(Graphics graphics) {
        graphics.drawImage(loadImage(52), 7, 233, 36);
    }

    private static void drawBackIcon(Graphics graphics) {
        graphics.drawImage(loadImage(1), 313, 233, 40);
    }

    private static void drawCancelIcon(Graphics graphics) {
        graphics.drawImage(loadImage(77), 313, 233, 40);
    }

    private void drawSoundPrompt(Graphics graphics) {
        clearBackground(graphics);
        Util.drawOutlinedText(graphics, "是否开启声音？", 160, 120, 33, 16777215, 0);
        graphics.setColor(16711680);
        graphics.drawString("关闭声音运行会更流畅", 160, 120 + graphics.getFont().getHeight() + 1, 33);
        drawConfirmIcon(graphics);
        drawCancelIcon(graphics);
    }

    public static int toLocalX(int x) {
        return x - getViewX();
    }

    public static int toLocalY(int y) {
        return y - getViewY();
    }

    public static int toScreenY(int y) {
        return y - getViewY();
    }

    // Scans tiles along a horizontal or vertical segment and returns the highest value found;
    // with a unit given, also sets a nudge toward the open side when only one end is blocked.
    public static int maxTileOnSegment(int x1, int y1, int x2, int y2, Unit unit) {
        int tmp;
        // A segment with x1 == x2 is walked vertically; any other is walked horizontally along y1.
        // The ends are put in order first.
        if (x1 == x2) {
            if (y1 > y2) {
                tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            int best = -1;
            // Samples step by tileHeight, and the far end is always sampled exactly. For example,
            // y1 0, y2 40 and tileHeight 16 sample 0, 16, 32 and 40. tileHeight must be above zero
            // for the walk to reach y2.
            int y = y1;
            while (true) {
                boolean atEnd = false;
                if (y >= y2) {
                    y = y2;
                    atEnd = true;
                }
                int value;
                if ((value = Unit.collisionTileAt(x1, y)) > best) best = value;
                if (atEnd) break;
                y += tileHeight;
            }
            // The unit only switches this part on; none of its fields are read. If neither case
            // below holds, nudgeX and nudgeY keep their earlier values.
            if (unit != null) {
                if (!Unit.isBlocked(Unit.collisionTileAt(x1, y1))) {
                    if (Unit.isBlocked(Unit.collisionTileAt(x1, y1 + 15))) {
                        nudgeX = 0;
                        nudgeY = 3;
                    }
                } else if (!Unit.isBlocked(Unit.collisionTileAt(x1, y2))) {
                    if (Unit.isBlocked(Unit.collisionTileAt(x1, y2 - 15))) {
                        nudgeX = 0;
                        nudgeY = -3;
                    }
                } else {
                    nudgeX = 0;
                    nudgeY = 0;
                }
            }
            return best;
        }
        if (x1 > x2) {
            tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        int best = -1;
        int x = x1;
        while (true) {
            boolean atEnd = false;
            if (x >= x2) {
                x = x2;
                atEnd = true;
            }
            int value;
            if ((value = Unit.collisionTileAt(x, y1)) > best) best = value;
            if (atEnd) break;
            x += tileWidth;
        }
        if (unit != null) {
            if (!Unit.isBlocked(Unit.collisionTileAt(x1, y1))) {
                if (Unit.isBlocked(Unit.collisionTileAt(x1 + 15, y1))) {
                    nudgeX = 3;
                    nudgeY = 0;
                }
            } else if (!Unit.isBlocked(Unit.collisionTileAt(x2, y1))) {
                if (Unit.isBlocked(Unit.collisionTileAt(x2 - 15, y1))) {
                    nudgeX = -3;
                    nudgeY = 0;
                }
            } else {
                nudgeX = 0;
                nudgeY = 0;
            }
        }
        return best;
    }

    // Quicksort by draw depth.
    private static void sortByDepth(Unit[] units, int lo, int hi) {
        int left = lo;
        int right = hi;
        // Sorts ascending by depthOffset + y. lo and hi must be valid indices, and equal keys may
        // change order.
        int pivot = units[((lo + hi) / 2)].depthOffset + units[((lo + hi) / 2)].y;
        while (true) {
            while (units[left].depthOffset + units[left].y < pivot && left < hi) ++left;
            while (units[right].depthOffset + units[right].y > pivot && right > lo) --right;
            if (left <= right) {
                Unit temp = units[left];
                units[left] = units[right];
                units[right] = temp;
                ++left;
                --right;
            }
            if (left <= right) continue;
            break;
        }
        if (lo < right) sortByDepth(units, lo, right);
        if (hi > left) sortByDepth(units, left, hi);
    }

    public static void startScreenFlash(int cycleMax, int[] colors) {
        screenFlashCycle = 0;
        screenFlashCycleMax = cycleMax;
        // screenFlashFrame starts at -1, so advanceScreenFlash must run before the first draw; its
        // first step selects index 0.
        screenFlashFrame = -1;
        screenFlashActive = true;
        screenFlashColors = colors;
    }

    private static void drawScreenFlash(Graphics graphics) {
        int color;
        // 0xFF00FF marks a frame without a fill
        if ((color = screenFlashColors[screenFlashFrame]) != 16711935) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 320, 240);
        }
    }

    private static void advanceScreenFlash() {
        // screenFlashCycle counts full passes through screenFlashColors, and the effect ends on the
        // first step after it passes cycleMax.
        if (screenFlashCycle > screenFlashCycleMax) {
            screenFlashActive = false;
            return;
        }
        ++screenFlashFrame;
        if (screenFlashFrame >= screenFlashColors.length) {
            screenFlashFrame = 0;
            ++screenFlashCycle;
        }
    }

    private static void drawSceneEffects(Graphics graphics) {
        if (effectActive) drawEffectMode(graphics);
        if (screenFlashActive) drawScreenFlash(graphics);
        if (vignetteActive) drawVignette(graphics);
        drawEffects(graphics);
        drawFloaters(graphics);
    }

    private static void drawFloaters(Graphics graphics) {
        drawComboCount(graphics);
        for (int index = 0; index < floaters.size(); ++index) {
            int[] floater = (int[]) floaters.elementAt(index);
            // Floater layout is value, x, y, vertical step, horizontal drift, kind. kind indexes
            // this table, so it must be 0, 1 or 2.
            int[] digitImageIds = new int[]{40, 38, 39};
            Util.drawNumber(graphics, floater[1] - getViewX() + floater[4], floater[2] - getViewY(), 33, loadImage(digitImageIds[floater[5]]), String.valueOf(floater[0]), 10);
            if (floater[5] == 2) {
                // Kind 2 adds an image 4 pixels per digit left of the number, e.g. 12 pixels for
                // "123".
                graphics.drawImage(loadImage(0), floater[1] - getViewX() + floater[4] - String.valueOf(floater[0]).length() * 80 / 20, floater[2] - getViewY(), 40);
            }
            // y moves by the step, which grows by one each frame. Drift grows away from zero, so a
            // start of 0 drifts left and a positive start drifts right.
            floater[2] += floater[3];
            ++floater[3];
            if (floater[4] > 0) ++floater[4];
            else --floater[4];
            // Kind 2 is removed once its step passes 0; other kinds once it passes -floatLife / 2.
            if (floater[3] > (floater[5] > 1 ? 0 : -floatLife / 2)) {
                floaters.removeElementAt(index);
                --index;
            }
        }
    }

    public static void addFloater(int value, int x, int y, int kind) {
        // The vertical step starts at floatLife.
        floaters.addElement(new int[]{value, x, y, floatLife, Util.random(0, 1), kind});
    }

    private static void drawLightBeam(Graphics graphics) {
        drawImageRegion(graphics, loadImage(26), 0, 0, 170, 164, Sprite.TRANS_MIRROR, 320, 0, 24);
    }

    private static void drawVignette(Graphics graphics) {
        Image image = loadImage(2);
        int offsetX = vignetteOffset;
        int offsetY = vignetteOffset;
        int spanX = 320 - offsetX * 2;
        int spanY = 240 - offsetY * 2;
        // One 108x99 corner image is drawn four times, mirrored or rotated (transforms 0, 2, 1,
        // 3), each anchored to its own screen corner. A negative vignetteOffset pushes the copies
        // past the screen edge.
        drawImageRegion(graphics, image, 0, 0, 108, 99, Sprite.TRANS_NONE, offsetX, offsetY, 20);
        drawImageRegion(graphics, image, 0, 0, 108, 99, Sprite.TRANS_MIRROR, offsetX + spanX, offsetY, 24);
        drawImageRegion(graphics, image, 0, 0, 108, 99, Sprite.TRANS_MIRROR_ROT180, offsetX, offsetY + spanY, 36);
        drawImageRegion(graphics, image, 0, 0, 108, 99, Sprite.TRANS_ROT180, offsetX + spanX, offsetY + spanY, 40);
    }

    private static void updateVignette() {
        // From -24 the corners slide in 8 a frame and reach the edge in 3 frames. The effect ends
        // on each sixth tick of vignetteTimer, which is never reset here, and the offset is
        // rewound to -24.
        if (vignetteOffset < 0) vignetteOffset += 8;
        if (++vignetteTimer % 6 == 0) {
            vignetteActive = false;
            vignetteOffset = -24;
        }
    }

    private static void updateEffects() {
        if (screenFlashActive) advanceScreenFlash();
        if (vignetteActive) updateVignette();
        if (effectActive) updateEffectMode();
    }

    private static void showText(String title, String text, int portrait) {
        startText(title, text, portrait, 11, panelTop + 5, 298, textPanelHeight - 10);
    }

    private static void startText(String title, String text, int portrait, int messageX, int textTop, int wrapWidth, int boxHeight) {
        GameCanvas.messageX = messageX;
        GameCanvas.textTop = textTop;
        speechActive = true;
        messageVisible = false;
        GameCanvas.title = title;
        messageText = text;
        textOffset = 0;
        // Each text line takes the font height plus 1 pixel.
        linesPerPage = boxHeight / (font.getHeight() + 1);
        portraitId = portrait;
        pageStart = 0;
        layoutText(wrapWidth);
    }

    // Wraps the message into lines; text between '[' and ']' is drawn in red, '^' breaks the line.
    private static boolean layoutText(int wrapWidth) {
        if (messageText == null) return true;
        boolean finished = false;
        lineWidth = wrapWidth;
        wrapLines.removeAllElements();
        markers.removeAllElements();
        inMarker = false;
        markerWrapped = false;
        buildBuf.delete(0, buildBuf.length());
        // finished is true only when the offset already sits at or past the last char.
        if (textOffset >= messageText.length() - 1) finished = true;
        int pos = textOffset;
        while (pos < messageText.length()) {
            char ch;
            if ((ch = messageText.charAt(pos)) == '[' && !inMarker) {
                inMarker = true;
                markLine = wrapLines.size();
                // Each marker entry holds line index, pixel x of its start, and start and end char
                // index within that line. A '[' inside a marker and a ']' outside one are kept as
                // plain text.
                markX = font.stringWidth(buildBuf.toString());
                markStartChar = buildBuf.length();
            } else if (ch == ']' && inMarker) {
                inMarker = false;
                if (markerWrapped) {
                }
                markEnd = buildBuf.length();
                markers.addElement(new int[]{markLine, markX, markStartChar, markEnd});
                if (pos >= messageText.length() - 1 && (buildBuf.length() * cjkCharWidth > wrapWidth - font.charWidth('汉') || pos == messageText.length() - 1 || ch == '^')) {
                    wrapLines.addElement(buildBuf.toString());
                    if (inMarker) {
                        markerWrapped = true;
                        markEnd = buildBuf.length();
                        markers.addElement(new int[]{markLine, markX, markStartChar, markEnd});
                        markLine = wrapLines.size();
                        markX = 0;
                        markStartChar = 0;
                    }
                    buildBuf.delete(0, buildBuf.length());
                }
            } else {
                if (ch != '^') buildBuf.append(ch);
                // Wrapping counts every char as cjkCharWidth wide and keeps one wide char of
                // margin. For example, a width of 12 with wrapWidth 298 ends a line at 24 chars.
                // '^' is not stored but still ends a line, and the last char always ends one.
                if (buildBuf.length() * cjkCharWidth > wrapWidth - font.charWidth('汉') || pos == messageText.length() - 1 || ch == '^') {
                    wrapLines.addElement(buildBuf.toString());
                    // A marker still open at a line end is closed there and reopened at column 0
                    // of the next line.
                    if (inMarker) {
                        markerWrapped = true;
                        markEnd = buildBuf.length();
                        markers.addElement(new int[]{markLine, markX, markStartChar, markEnd});
                        markLine = wrapLines.size();
                        markX = 0;
                        markStartChar = 0;
                    }
                    buildBuf.delete(0, buildBuf.length());
                }
            }
            ++pos;
            ++textOffset;
        }
        ++textOffset;
        lines = null;
        lines = new String[wrapLines.size()];
        for (int index = 0; index < lines.length; ++index) {
            lines[index] = (String) wrapLines.elementAt(index);
        }
        markerRanges = null;
        markerRanges = new int[markers.size()][];
        for (int index = 0; index < markerRanges.length; ++index) {
            markerRanges[index] = (int[]) markers.elementAt(index);
        }
        lineTotal = lines.length;
        messageTimer = -20;
        // Each line needs lineWidth timer units to show. Starting at -20, the timer reaches 0 on
        // drawText's first +20 step, so that frame shows nothing.
        revealTarget = wrapLines.size() * lineWidth;
        lineColors = new int[lines.length][];
        for (int index = 0; index < lineColors.length; ++index) {
            lineColors[index] = new int[lines[index].length()];
        }
        for (int index = 0; index < markerRanges.length; ++index) {
            int start = markerRanges[index][2];
            int end = markerRanges[index][3];
            for (int k = start; k < end; ++k) {
                // Marked chars become red (0xFF0000); the rest stay 0.
                lineColors[markerRanges[index][0]][k] = 16711680;
            }
        }
        return finished;
    }

    // Draws the text box; each line is revealed by widening its clip as the timer runs.
    private static void drawText(Graphics graphics) {
        int left = messageX;
        int top = textTop - 1;
        if (messageTimer <= revealTarget) messageTimer += 20;
        // A portraitId of -1 means no portrait.
        if (portraitId != -1) graphics.drawImage(loadImage(portraitId), 320, 200, 40);
        drawPanelBox(graphics, 7, panelTop, 306, textPanelHeight - 7);
        int titleWidth = font.stringWidth(title);
        drawPanelBox(graphics, 7, panelTop - font.getHeight() - 18 + 0, titleWidth + 12, font.getHeight() + 8);
        graphics.setColor(0);
        graphics.drawString(title, 13, panelTop - font.getHeight() - 7 - 6 + 0, 20);
        for (int line = pageStart; line < pageStart + linesPerPage; ++line) {
            if (line >= lines.length) return;
            // The clip width is how far the timer has passed this line's start at line *
            // lineWidth. Lines therefore appear one after another, left to right, at 20 pixels a
            // frame.
            graphics.setClip(left, top + line % linesPerPage * (font.getHeight() + 1), messageTimer - line * lineWidth, font.getHeight() + 1);
            drawColoredLine(graphics, lines[line], lineColors[line], left, top + line % linesPerPage * (font.getHeight() + 1));
        }
    }

    private static void drawColoredLine(Graphics graphics, String text, int[] colors, int x, int y) {
        int lastColor = -1;
        for (int k = 0; k < text.length(); ++k) {
            if (lastColor != colors[k]) {
                lastColor = colors[k];
                graphics.setColor(lastColor);
            }
            // Chars use the fixed cjkCharWidth step that layoutText assumed when wrapping. The
            // colour is set only when it changes.
            graphics.drawChar(text.charAt(k), x + k * cjkCharWidth, y, 20);
        }
    }

    private static void checkTextSkip() {
        if (isPressed(16)) scrollText();
    }

    // First press reveals the whole page, later presses turn pages until the text ends.
    private static void scrollText() {
        if (messageTimer <= revealTarget) {
            messageTimer = revealTarget + 1;
            return;
        }
        pageStart += linesPerPage;
        if (pageStart >= lineTotal) {
            speechActive = false;
            // State 9 is set by showTaskPrompt, and finishing its text moves to state 10.
            if (state == 9) state = 10;
        }
    }

    // Splits text into lines that fit the width; '^' and '\n' force a break.
    private static String[] wrapText(Font font, String text, int width) {
        // wrapLines is scratch shared with layoutText. Each method copies it into an array before
        // returning, so no result is kept in the vector.
        wrapLines.removeAllElements();
        String partial = "";
        for (int k = 0; k < text.length(); ++k) {
            partial = new StringBuffer().append(partial).append(text.substring(k, k + 1)).toString();
            // Unlike layoutText, this measures real string width. '^' and '\n' end the line and
            // are dropped, and the last char always ends one.
            if (text.charAt(k) == '^' || text.charAt(k) == '\n' || font.stringWidth(partial) > width - font.charWidth('汉') || k == text.length() - 1) {
                if (text.charAt(k) == '\n' || text.charAt(k) == '^') {
                    partial = partial.substring(0, partial.length() - 1);
                }
                wrapLines.addElement(partial);
                partial = "";
            }
        }
        String[] wrapped = new String[wrapLines.size()];
        for (int k = 0; k < wrapped.length; ++k) wrapped[k] = (String) wrapLines.elementAt(k);
        // Gaps come only between lines, so empty text gives -lineGap.
        textHeight = (font.getHeight() + lineGap) * wrapped.length - lineGap;
        return wrapped;
    }

    private static void drawMsgLines(Graphics graphics, int x, int y) {
        for (int k = 0; k < msgLines.length; ++k) {
            graphics.drawString(msgLines[k], x, y + k * (font.getHeight() + lineGap), 20);
        }
    }

    private static void showMessage(int mode, String text) {
        inMessageScreen = true;
        messageScreenKind = 0;
        msgLines = wrapText(font, text, 300);
        msgMode = mode;
        msgTimer = 0;
        switch (mode) {
            case 0:
                // Shift binds looser than minus, so this is (240 - textHeight) / 2; e.g. text 40
                // high starts at y 100.
                msgY = 240 - textHeight >> 1;
                return;
            case 1:
                // Mode 1 starts one font height below the screen and slides up 10 a frame in
                // updateMessage.
                msgY = font.getHeight() + 240;
                break;
        }
    }

    private static void drawMsgBox(Graphics graphics) {
        graphics.setColor(8273245);
        drawMsgLines(graphics, 10, msgY);
    }

    private static void updateMessage() {
        switch (msgMode) {
            case 0:
                // After about 30 frames the transition ends.
                if (msgTimer++ > 30) {
                    inMessageScreen = false;
                    return;
                }
                break;
            case 1:
                if (msgY > 240 - textHeight >> 1) {
                    msgY -= 10;
                    return;
                }
                msgY = 240 - textHeight >> 1;
                if (msgTimer++ > 30) inMessageScreen = false;
                break;
        }
    }

    private static void showTaskPrompt() {
        speechActive = true;
        state = 9;
        showText("任务提示", getString(taskTextId), -1);
    }

    // Hint id n is string n of /s.bin; it stays up for 40 frames.
    private static void showHint(int id) {
        hintText = getString(id);
        hintTimer = 0;
        hintVisible = true;
    }

    private static void drawHint(Graphics graphics) {
        drawPanelBox(graphics, 40, 100, 240, 40);
        TextRenderer.drawString(graphics, hintText, 160, 114, 1, 0, 5061168);
        if (hintTimer++ >= 40) {
            hintVisible = false;
        }
    }

    public static void showToast(String text, int position) {
        if (position == 3) {
            // Position 3 toasts stack upward from y 210, rising by toastSpacing for each toast
            // already shown. Other positions go to showPopup.
            int y = 210 - fontHeight - toastSpacing * toastTexts.size();
            toastTexts.addElement(text);
            toastPos.addElement(new int[]{320, y, 0});
            return;
        }
        showPopup(text, 290, 1, position, false);
    }

    private static void drawToasts(Graphics graphics) {
        for (int index = 0; index < toastTexts.size(); ++index) {
            String text = (String) toastTexts.elementAt(index);
            int[] pos = (int[]) toastPos.elementAt(index);
            int textWidth = font.stringWidth(text);
            graphics.setColor(16768908);
            // The box's right edge is pos[0], with 4 pixels of padding on each side. pos[2] counts
            // frames, and the toast is removed after 20.
            graphics.fillRect(pos[0] - textWidth - 4, pos[1], textWidth + 8, fontHeight);
            graphics.setColor(11172148);
            graphics.drawRect(pos[0] - textWidth - 4, pos[1], textWidth + 8, fontHeight);
            graphics.setColor(5061168);
            graphics.drawString(text, pos[0] - 2, pos[1], 24);
            if (pos[2] < 20) ++pos[2];
            else {
                toastTexts.removeElementAt(index);
                toastPos.removeElementAt(index);
                --index;
            }
        }
    }

    /**
     * The text width is capped at 280 on the 320-pixel screen and centred: a width of 280 puts the
     * text at x = 20. Mode 2 leaves messageVisible as it is; other modes show the message.
     */
    public static void showPopup(String msg, int type, int mode, int position, boolean centered) {
        int width = font.stringWidth(msg);
        if (width > 280) {
            width = 280;
        }
        messageCentered = centered;
        messageX = (320 - width) >> 1;
        messageMode = mode;
        if (mode != 2) {
            messageVisible = true;
        }
        messageAlign = position;
        messageText = msg;
        textOffset = 0;
        messageAge = 0;
        // Layout comes before the duration count, which reads lines.
        layoutText(width);
        messageDuration = 0;
        // display time grows with the number of characters
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].length(); j++) {
                messageDuration += 2;
            }
        }
        // Two ticks per character, scaled by 8/5, at least 24: 10 characters give 20 * 8 / 5 = 32
        // ticks, and 5 characters give 16, raised to 24. Past about 10,000 characters the cast to
        // short wraps.
        messageDuration = (short) ((messageDuration * 8) / 5);
        if (messageDuration < 24) {
            messageDuration = 24;
        }
    }

    /**
     * Position 0 centres the block vertically in 240 pixels, 1 puts it at y = 40, 2 ends it at y =
     * 200, and any other value keeps y = 50. With three lines and a 16-pixel font the block is 51
     * high, so position 0 starts it at (240 - 51) >> 1 = 94.
     */
    public static void drawMessage(Graphics gfx) {
        int x = messageX;
        int y = 50;
        int totalHeight = lines.length * (font.getHeight() + 1);
        switch (messageAlign) {
            case 0:
                y = (240 - totalHeight) >> 1;
                break;
            case 1:
                y = 40;
                break;
            case 2:
                y = 200 - totalHeight;
                break;
        }
        if (messageTimer <= revealTarget) {
            messageTimer += 20;
        }

        // The box reaches 11 pixels beyond the text on each side and 5 above and below.
        drawPanelBox(gfx, messageX - 11, y - 5, lineWidth + 22, totalHeight + 10);

        for (int i = 0; i < lines.length; i++) {
            // Single lines and centred messages are centred line by line, assuming every character
            // is as wide as cjkCharWidth; other lines start at messageX.
            if (lines.length == 1 || messageCentered) {
                x = (320 - cjkCharWidth * lines[i].length()) >> 1;
            }

            // lineColors needs at least one entry per line.
            drawColoredLine(gfx, lines[i], lineColors[i], x, y + i * (font.getHeight() + 1));
        }
    }

    /**
     * Modes 0 and 1 hide the message once its age passes the duration; any other mode never
     * expires here. Mode 0 returns on that frame without finishing the reveal.
     */
    private static void updatePopup() {
        messageAge++;
        switch (messageMode) {
            case 0:
                if (messageAge > messageDuration) {
                    messageVisible = false;
                    return;
                }
                break;
            case 1:
                if (messageAge > messageDuration) {
                    messageVisible = false;
                }
                break;
        }
        // Jumps the reveal to complete, so the 20-step growth in drawMessage only shows between
        // updates.
        messageTimer = revealTarget + 1;
    }

    private static void drawPanelBackground(Graphics gfx, int x, int y) {
        gfx.drawImage(loadImage(28), x, y, 0);
    }

    private static void drawPanelBox(Graphics gfx, int x, int y, int w, int h) {
        gfx.setColor(16768908);
        gfx.fillRect(x, y, w, h);
        drawFrame(gfx, x, y, w, h);
    }

    private static void focusPanel() {
        isSelectMode = false;
    }

    private static void focusTabBar() {
        isSelectMode = true;
    }

    /**
     * Clears the dialog stack so no leftover dialog takes input in the new state, and reloads the
     * leader's stats for display.
     */
    private static void openMenu() {
        state = 41;
        isSelectMode = true;
        busy2 = false;
        tabCursor.reset();
        refreshHero();
        actionStack.removeAllElements();
    }

    private static void openMap() {
        state = 8;
        actionStack.removeAllElements();
    }

    private static void drawScreen(Graphics gfx) {
        drawPanelBackground(gfx, panelX, panelY);
        drawTopBar(gfx, topBarX, topBarY);

        // Tabs are 0 stats, 1 weapons, 2 armor, 3 skills and 4 bag; any other index draws only the
        // header and tab bar.
        switch (tabCursor.getIndex()) {
            case 0:
                drawStatsPanel(gfx);
                break;
            case 1:
                drawWeaponPanel(gfx);
                if (confirmVisible) {
                    drawRefinePanel(gfx);
                }
                break;
            case 2:
                drawArmorPanel(gfx);
                if (confirmVisible) {
                    drawRefinePanel(gfx);
                }
                break;
            case 3:
                drawSkillPanel(gfx);
                break;
            case 4:
                drawBag(gfx);
                if (amountSelecting) {
                    drawAmountPanel(gfx);
                }
                break;
        }
    }

    /**
     * An open dialog takes all input first; the menu itself only reacts when updateTopDialog
     * returns false.
     */
    private static void handleInput() {
        if (updateTopDialog()) {
            return;
        }
        // The first input frame without a dialog shows hint 1 once.
        if (insufficientGold) {
            insufficientGold = false;
            showHint(1);
        }
        if (isSelectMode) {
            if (isPressed(1)) {
                tabCursor.move(-1);
            } else if (isPressed(2)) {
                tabCursor.move(1);
            } else if (isPressed(64)) {
                state = 10;
            } else if (isPressed(8)) {
                // The stats tab keeps focus on the tab bar; every other tab moves focus into its
                // panel. The weapon and armor cursors are rebuilt on entry so their size matches
                // the current lists, with four visible rows.
                if (tabCursor.getIndex() != 0) {
                    focusPanel();
                }
                switch (tabCursor.getIndex()) {
                    case 1:
                        weaponCursor = new Cursor(activeSprites.size(), 4, false);
                        break;
                    case 2:
                        armorCursor = new Cursor(armorList.size(), 4, false);
                        break;
                    case 3:
                        showSkillDescription();
                        break;
                    case 4:
                        drawHoveredItemInfo();
                        break;
                }
            }
        } else {
            switch (tabCursor.getIndex()) {
                case 0:
                    if (isPressed(64)) {
                        focusTabBar();
                    }
                    break;
                case 1:
                    if (confirmVisible) {
                        if (isPressed(64)) {
                            confirmVisible = false;
                        } else if (isPressed(8) || isPressed(4)) {
                            // Either vertical key flips the yes/no choice.
                            refineConfirmed = !refineConfirmed;
                        } else if (isPressed(48)) {
                            confirmVisible = false;
                            if (refineConfirmed) {
                                // Refines refineTarget with refineStone when the choice is
                                // confirmed: the stone is used up and a roll decides the level.
                                getGame().refineEquipment(refineTarget, refineStone);
                            }
                        }
                        break;
                    }
                    if (isPressed(8)) {
                        weaponCursor.move(1);
                    } else if (isPressed(4)) {
                        // At the first row, focus returns to the tab bar and the move(-1) still
                        // runs.
                        if (weaponCursor.getIndex() == 0) {
                            focusTabBar();
                        }
                        weaponCursor.move(-1);
                    } else if (isPressed(48)) {
                        Cursor selector = new Cursor(equipOptions.length, 5, true);
                        // The eighth argument differs per caller: 0 for weapons, 1 for armor, 2
                        // for skills, 5 for stored items.
                        OptionDialog dialog = new OptionDialog(selector, equipOptions, 160, 120, TextRenderer.charWidth * 4, 2, 2, 0, 9);
                        actionStack.push(dialog);
                    } else if (isPressed(64)) {
                        focusTabBar();
                        weaponCursor.reset();
                    }
                    break;
                case 2:
                    if (confirmVisible) {
                        if (isPressed(64)) {
                            confirmVisible = false;
                        } else if (isPressed(8) || isPressed(4)) {
                            refineConfirmed = !refineConfirmed;
                        } else if (isPressed(48)) {
                            confirmVisible = false;
                            if (refineConfirmed) {
                                getGame().refineEquipment(refineTarget, refineStone);
                            }
                        }
                        break;
                    }
                    if (isPressed(8)) {
                        armorCursor.move(1);
                    } else if (isPressed(4)) {
                        if (armorCursor.getIndex() == 0) {
                            focusTabBar();
                        }
                        armorCursor.move(-1);
                    } else if (isPressed(48)) {
                        Cursor selector = new Cursor(equipOptions.length, 5, true);
                        OptionDialog dialog = new OptionDialog(selector, equipOptions, 160, 120, TextRenderer.charWidth * 4, 2, 2, 1, 9);
                        actionStack.push(dialog);
                    } else if (isPressed(64)) {
                        focusTabBar();
                        armorCursor.reset();
                    }
                    break;
                case 3:
                    if (isPressed(8)) {
                        if (!skillListCursor.move(1)) {
                            showSkillDescription();
                        }
                    } else if (isPressed(4)) {
                        if (skillListCursor.getIndex() == 0) {
                            focusTabBar();
                        }
                        if (!skillListCursor.move(-1)) {
                            showSkillDescription();
                        }
                    } else if (isPressed(48)) {
                        Cursor selector = new Cursor(skillOptions.length, 5, true);
                        OptionDialog dialog = new OptionDialog(selector, skillOptions, 160, 120, TextRenderer.charWidth * 4, 2, 2, 2, 9);
                        actionStack.push(dialog);
                    } else if (isPressed(64)) {
                        focusTabBar();
                        skillListCursor.reset();
                    }
                    break;
                case 4:
                    if (!amountSelecting) {
                        if (isPressed(8)) {
                            // The bag is a grid: vertical keys step a whole row of bagColumns,
                            // horizontal keys step one slot. With 6 columns, up from slot 9 goes
                            // to slot 3, and up from slot 3 resets the cursor and returns to the
                            // tab bar.
                            bagCursor.move(bagColumns);
                            drawHoveredItemInfo();
                        } else if (isPressed(4)) {
                            if (bagCursor.getIndex() < bagColumns) {
                                bagCursor.reset();
                                focusTabBar();
                            } else {
                                bagCursor.move(-bagColumns);
                            }
                            drawHoveredItemInfo();
                        } else if (isPressed(1)) {
                            bagCursor.move(-1);
                            drawHoveredItemInfo();
                        } else if (isPressed(2)) {
                            bagCursor.move(1);
                            drawHoveredItemInfo();
                        } else if (isPressed(64)) {
                            focusTabBar();
                            bagCursor.reset();
                        } else if (isPressed(48)) {
                            // Slots below activeRoles.size() are shop goods and slots from 24 up
                            // hold stored items; a slot between the two does nothing. An item with
                            // info.id 4 shows hint 7 instead of an amount prompt.
                            if (bagCursor.getIndex() < activeRoles.size()) {
                                Item item = (Item) activeRoles.elementAt(bagCursor.getIndex());
                                if (item.info.id == 4) {
                                    showHint(7);
                                } else {
                                    // The amount prompt starts at 1 with the confirm choice on.
                                    amountSelecting = true;
                                    amountConfirmed = true;
                                    buyCount = 1;
                                }
                            } else if (bagCursor.getIndex() >= 24 && bagCursor.getIndex() < bagItems.size() + 24) {
                                // slots from 24 on hold the stored items
                                Cursor selector = new Cursor(bagItemOptions.length, 5, true);
                                OptionDialog dialog = new OptionDialog(selector, bagItemOptions, 160, 120, TextRenderer.charWidth * 4, 2, 2, 5, 9);
                                actionStack.push(dialog);
                            }
                        }
                    } else {
                        // Amount selection only starts from a slot holding shop goods, so this
                        // index is in range while it lasts.
                        Item item = (Item) activeRoles.elementAt(bagCursor.getIndex());
                        if (isPressed(64)) {
                            amountSelecting = false;
                        } else if (isHeld(2)) {
                            if (buyCount < item.info.maxCount) {
                                ++buyCount;
                            }
                        } else if (isHeld(1)) {
                            if (buyCount > 1) {
                                --buyCount;
                            }
                        } else if (isPressed(4)) {
                            amountConfirmed = !amountConfirmed;
                        } else if (isPressed(8)) {
                            amountConfirmed = !amountConfirmed;
                        } else if (isPressed(48)) {
                            amountSelecting = false;
                            if (amountConfirmed) {
                                buyItem(item, buyCount);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private static void drawTopBar(Graphics gfx, int x, int y) {
        Image img = loadImage(27);
        drawImageRegion(gfx, img, 160, 0, 160, 14, Sprite.TRANS_NONE, x, y, 20);
        // Image 27 holds the idle bar in its right half and 32-pixel selected tabs in its left
        // half; tab 2 is cut from x = 64 and drawn 64 pixels into the bar. Anchor 20 is TOP |
        // LEFT.
        int tabOffset = tabCursor.row * 32;
        drawImageRegion(gfx, img, tabOffset, 0, 32, 14, Sprite.TRANS_NONE, x + tabOffset, y, 20);

        drawImageRegion(gfx, loadImage(30), 0, 0, 37, 17, Sprite.TRANS_NONE, panelX + 20, panelY + 178, 0);
        // Anchor 24 is TOP | RIGHT, so the right half of image 30 ends 20 pixels inside the
        // panel's right edge.
        drawImageRegion(gfx, loadImage(30), 37, 0, 37, 17, Sprite.TRANS_NONE, panelX + panelWidth - 20, panelY + 178, 24);
    }

    private static void refreshHero() {
        Unit.leader.applyProfile();
    }

    private static void setIcon(int index) {
        Unit.leader.images[1] = null;
        Unit.leader.images[1] = loadImage(iconIds[index]);
        currentIconIndex = index;
    }

    private static void updateExpRequired() {
        String label = "Lv";
        String num = String.valueOf(Unit.leader.level);
        // The requirement comes from table 0 under the key "Lv" with the level number.
        expRequired = Formula.evaluate(Util.replace(label, num, Resources.profiles[0].expFormula));
    }

    /**
     * The boost triples the gain before it is added. The result is always false.
     */
    public static boolean addExperience(int amount) {
        if (boughtPass) {
            amount *= 3;
        }

        experience += amount;
        checkLevelUp();
        return false;
    }

    /**
     * Each pass overwrites exp with the current requirement and runs one level check, so one level
     * per pass while below 99; exp gathered before the call is discarded.
     */
    private static void addExperienceTimes(int times) {
        for (int i = 0; i < times; i++) {
            experience = expRequired;
            checkLevelUp();
        }
    }

    /**
     * Recursion lets one large gain climb several levels, one call per level. At level 99 it
     * returns at once and exp keeps growing.
     */
    private static void checkLevelUp() {
        if (Unit.leader.level >= 99)
            return;
        if (experience >= expRequired) {
            Unit.spawnEffect(Unit.leader, 93, Unit.leader.x, Unit.leader.y, 0);
            Unit.leader.level++;
            displayLevel = Unit.leader.level;
            Unit.leader.applyProfile();
            recalculateStats();
            // The requirement just met is subtracted before it is refreshed for the new level.
            experience -= expRequired;
            updateExpRequired();
            // A level-up fully heals the leader to the newly computed maximum.
            Unit.leader.hp = Unit.leader.hpMax;
            savedHp = Unit.leader.hpMax;
            showToast("\u7b49\u7ea7\u63d0\u5347", 2);
            checkLevelUp();
        }
    }

    /**
     * Every stat is reset from its base value first, so calling this again never compounds earlier
     * bonuses. Percentage bonuses apply in list order on the running value and truncate: two +10%
     * attack bonuses on 100 give 110, then 121. Type 4 adds critical flatly; other types and
     * bonuses with fewer than one stack are ignored. Both equipped items must be non-null here.
     */
    private static void recalculateStats() {
        Unit.leader.attack = Unit.leader.baseAttack;
        Unit.leader.armor = Unit.leader.baseArmor;
        Unit.leader.hpMax = Unit.leader.baseHpMax;
        Unit.leader.critical = Unit.leader.baseCritical;
        Unit.leader.evasion = Unit.leader.baseEvasion;

        int attack = Unit.leader.attack;
        int hpMax = Unit.leader.hpMax;
        int armor = Unit.leader.armor;
        int critical = Unit.leader.critical;
        int evasion = Unit.leader.evasion;

        for (int i = 0; i < activeSkills.size(); i++) {
            Bonus bonus = (Bonus) activeSkills.elementAt(i);
            if (bonus.level < 1) {
                continue;
            }

            int amount = bonus.bonus;

            switch (bonus.bonusType) {
                case 1:
                    hpMax += (hpMax * amount) / 100;
                    break;
                case 2:
                    attack += (attack * amount) / 100;
                    break;
                case 3:
                    armor += (armor * amount) / 100;
                    break;
                case 4:
                    critical += amount;
                    break;
            }
        }

        int totalAttack = attack + weaponSlot.getValue(weaponSlot.level);
        int totalArmor = armor + armorSlot.getValue(armorSlot.level);

        if (weaponSlot.soul == 1) {
            evasion += 10;
        }
        if (armorSlot.soul == 1) {
            evasion += 10;
        }
        if (auraTimer != 0) {
            // The attack buff adds half the total, equipment included, truncated: 101 becomes 151.
            totalAttack += totalAttack / 2;
        }

        Unit.leader.attack = totalAttack;
        Unit.leader.armor = totalArmor;
        Unit.leader.hpMax = hpMax;
        Unit.leader.critical = critical;
        Unit.leader.evasion = evasion;
        savedHp = Unit.leader.hp;
    }

    /**
     * Works while HP is at most 40% of the maximum, truncated: 39 for a maximum of 99. Every 10th
     * call uses an item matching quick slot 0, else slot 1; every 200th call warns when slot 0 has
     * none. The counter only advances while HP is low and is never reset here.
     */
    public static void autoSupply() {
        if (Unit.leader.hp <= (Unit.leader.hpMax * 40) / 100) {
            supplyTicks++;
            if (supplyTicks % 10 == 0) {
                if (hasItemOfSameKind(quickSlots[0])) {
                    useItem(findOwnedSkill(quickSlots[0]));
                    showToast("\u81ea\u52a8\u8865\u7ed9", 2);
                } else if (hasItemOfSameKind(quickSlots[1])) {
                    useItem(findOwnedSkill(quickSlots[1]));
                    showToast("\u81ea\u52a8\u8865\u7ed9", 2);
                }
            }
            if (supplyTicks % 200 == 0) {
                if (!hasItemOfSameKind(quickSlots[0])) {
                    showToast("[\u8865\u7ed9\u54c1]\u4e0d\u8db3", 2);
                }
            }
        }
    }

    private static void drawStatsPanel(Graphics gfx) {
        int startX = panelX + iconOffsetX;
        int startY = panelY + iconOffsetY;

        int cellX = startX;
        int cellY = startY;
        int bgColor = 11172148;

        gfx.drawImage(loadImage(13), cellX, cellY, 0);
        cellX += 60;
        cellX += 4;
        cellY += 8;

        String[] labels = {"\u7b49\u7ea7", "\u751f\u547d", "\u6218\u6c14"};
        String[] values = {Unit.leader.level + "", Unit.leader.hp + "/" + Unit.leader.hpMax, currentMp + "/" + maxMp};

        Image digitsFont = loadImage(36);

        int lineSpacing = TextRenderer.lineHeight + 2;
        for (int i = 0; i < labels.length; i++) {
            int lineY = cellY + i * lineSpacing;
            gfx.setColor(bgColor);
            gfx.fillRect(cellX - 2, lineY, 90, TextRenderer.lineHeight);

            TextRenderer.drawString(gfx, labels[i], cellX, cellY + i * lineSpacing, 0, 0, 16777215);

            int valueX = cellX + 54;
            int valueY = cellY + i * lineSpacing + 2;

            // Anchor 17 is TOP | HCENTER, centring each value at valueX.
            Util.drawNumber(gfx, valueX, valueY, 17, digitsFont, values[i]);
        }

        cellX = startX + 10;
        cellY = startY + 60 + 2;

        String[] statLabels = {"\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f"};
        int[] statValues = {Unit.leader.attack, Unit.leader.getArmor(), Unit.leader.getCritical(), Unit.leader.getEvasion()};

        for (int i = 0; i < statLabels.length; i++) {
            int y = cellY + i * lineSpacing + 2;
            int lineY = cellY + i * lineSpacing;
            gfx.setColor(bgColor);
            gfx.fillRect(cellX - 2, lineY, 136, TextRenderer.lineHeight);

            TextRenderer.drawString(gfx, statLabels[i], cellX, cellY + i * lineSpacing, 0, 0, 15578213);

            int numberRightX = cellX + 126;

            // Anchor 24 is TOP | RIGHT, so the stat numbers line up on their right edge.
            Util.drawNumber(gfx, numberRightX, y, 24, digitsFont, String.valueOf(statValues[i]));
        }

        gfx.drawImage(loadImage(29), cellX + 126, panelY + 157, 24);

        // Anchor 40 is BOTTOM | RIGHT for the gold amount.
        Util.drawNumber(gfx, cellX + 120, panelY + 165, 40, digitsFont, String.valueOf(gold));
    }

    /**
     * Inside the panel the highlighted list entry is shown, which requires weapons to be
     * non-empty; on the tab bar the equipped weapon is shown.
     */
    private static void drawWeaponPanel(Graphics gfx) {
        Item weapon;
        if (!isSelectMode) {
            weapon = (Item) activeSprites.elementAt(weaponCursor.getIndex());
        } else {
            weapon = weaponSlot;
        }

        int textX = panelX + 30;
        int nameY = panelY + 32;

        int panelColor = 11172148;
        gfx.setColor(panelColor);
        gfx.fillRect(panelX + 12, nameY - 3, panelWidth - 24, 68);

        TextRenderer.drawString(gfx, weapon.info.name, textX, nameY, 0, 0, 16777215);

        int iconX = (panelX + panelWidth - 60) - iconOffsetX;
        gfx.drawImage(loadImage(powerIconIds[weapon.info.power]), iconX, nameY, 0);

        int infoX = textX - 10;
        int infoY = nameY + 16;
        String[] labels = {"\u653b\u51fb", "\u54c1\u8d28", "\u6ce8\u9b42"};
        String[] qualities = {"\u65e0", "\u4e00\u822c", "\u8f83\u597d", "\u4f18\u826f", "\u7cbe\u81f4", "\u6781\u54c1"};
        String[] values = {weapon.getValue(weapon.level) + "", qualities[weapon.info.quality], getSoulName(weapon.soul)};

        int lineSpacing = TextRenderer.lineHeight + 2;

        for (int i = 0; i < labels.length; i++) {
            TextRenderer.drawString(gfx, labels[i], infoX, infoY + i * lineSpacing, 0, 0, 16777215);

            int rightX = infoX + 50;
            int rowY = infoY + i * lineSpacing;
            if (i == 0) {
                Util.drawNumber(gfx, rightX, rowY, 0, loadImage(36), String.valueOf(weapon.getValue(weapon.level)));
            } else if (i == 1) {
                // Quality 1 is the first 13-pixel row of image 50.
                int qualityIndex = weapon.info.quality - 1;
                drawImageRegion(gfx, loadImage(50), 0, qualityIndex * 13, 26, 13, Sprite.TRANS_NONE, rightX, rowY, 0);
            } else if (i == 2) {
                Image soulImage = loadImage(80);
                int soulIndex = weapon.soul;
                // A soul of -1 uses row 5 of the soul image.
                if (soulIndex == -1) {
                    soulIndex = 5;
                }

                drawImageRegion(gfx, soulImage, 0, soulIndex * 13, 26, 13, Sprite.TRANS_NONE, rightX, rowY, 0);
            }
        }

        int listX = textX - 14;
        int listY = nameY + 70;

        weaponCursor.drawScrollBar(gfx, listX - 4, listY, 4, 63, 5061168);
        if (!isSelectMode) {
            gfx.setColor(11172148);
            gfx.fillRect(listX, listY + weaponCursor.row * 15, 145, 15);
        }

        // Four rows from weaponCursor.top, 15 pixels apart; rows past the end of the list draw a
        // placeholder.
        for (int row = 0; row < 4; row++) {
            int index = weaponCursor.top + row;
            if (index < activeSprites.size()) {
                Item sword = (Item) activeSprites.elementAt(index);
                int col = listX + 6;
                int y = listY + 3;

                gfx.setColor(panelColor);
                gfx.fillRect(col, y + row * 15, 13, 13);

                if (sword == weaponSlot) {
                    gfx.drawImage(loadImage(31), col, y + row * 15, 0);
                }

                // Five level pips, filled while s < level, so any level of 5 or more fills all of
                // them.
                for (int s = 0; s < 5; s++) {
                    gfx.setColor(5061168);
                    gfx.fillRect(col + 20 + s * 19, y + row * 15 + 2, 17, 9);
                    if (s < sword.level) {
                        gfx.setColor(58623);
                        gfx.fillRect(col + 20 + s * 19 + 1, y + row * 15 + 2 + 1, 15, 7);
                    }
                }
            } else {
                gfx.setColor(5061168);
                TextRenderer.drawString(gfx, "- - -? ? ?- - -", panelX + panelWidth / 2, listY + 3 + row * 15, 1, 0, 5061168);
            }
        }

        if (!isSelectMode) {
            gfx.drawImage(loadImage(32), listX, listY + weaponCursor.row * 15, 0);
        }
    }


  /**
   * In select mode this shows the equipped armor, otherwise the entry under the cursor. That needs
   * armorList to be non-empty.
   */
  private static void drawArmorPanel(Graphics g) {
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
    g.drawImage(loadImage(powerIconIds[item.info.power]), panelX + panelWidth - 60 - iconOffsetX, startY, 0);

    int infoX = startX - 10;
    int infoY = startY + 16;

    String[] labels = { "防御", "品质", "注魂" };
    String[] qualities = { "无", "一般", "较好", "优良", "精致", "极品" };
        String[] values = { new StringBuffer().append(item.getValue(item.level)).append("").toString(), qualities[item.info.quality], getSoulName(item.soul) };

    int lineSpacing = TextRenderer.lineHeight + 2;
    for (int i = 0; i < labels.length; i++) {
      TextRenderer.drawString(g, labels[i], infoX, infoY + i * lineSpacing, 0, 0, 
        16777215);

      if (i == 0)
        Util.drawNumber(g, infoX + 50, infoY + i * lineSpacing, 0, loadImage(36), 
          String.valueOf(item.getValue(item.level)));
      else if (i == 1) {
        // Quality 1 selects the first 13-px row of the strip. For example, quality 3 starts at y
        // 26.
        drawImageRegion(g, loadImage(50), 0, (item.info.quality - 1) * 13, 26, 13, 
          Sprite.TRANS_NONE, infoX + 50, infoY + i * lineSpacing, 0);
      }
      else if (i == 2)
      {
        Image image = loadImage(80);
        // a soul value of -1 uses the last row of the strip
        int idx = item.soul == -1 ? 5 : item.soul;
        drawImageRegion(g, image, 0, idx * 13, 26, 13, Sprite.TRANS_NONE, infoX + 50, 
          infoY + i * lineSpacing, 0);
      }
    }

    infoX = startX - 14;
    infoY = startY + 70;
    // Equipment rows are 15 px tall with 4 visible. The skill list uses 19 px.
    armorCursor.drawScrollBar(g, infoX - 4, infoY, 4, 63, 5061168);

    if (!isSelectMode) {
      g.setColor(bgColor);
      g.fillRect(infoX, infoY + armorCursor.row * 15, 145, 15);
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

    skillListCursor.drawScrollBar(g, infoX - 4, infoY, 3, 76, 5061168);

    if (!isSelectMode) {
      g.setColor(bgColor);
      g.fillRect(infoX, infoY + skillListCursor.row * 19, 145, 19);
    }

    for (int i = 0; i < 4; i++)
      if (skillListCursor.top + i < activeSkills.size()) {
        Bonus skill = (Bonus)activeSkills.elementAt(skillListCursor.top + i);
        g.setColor(bgColor);
        g.fillRect(infoX + 12, infoY + 3 + i * 19, 13, 13);

        drawImageRegion(g, loadImage(23), skill.id * 16, 0, 16, 16, Sprite.TRANS_NONE, 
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
      g.drawImage(loadImage(32), infoX, infoY + skillListCursor.row * 19, 0);
      renderer.draw(g, 14530926);
      renderer.update();
    }
  }

  /**
   * Only sets the text. The area matches the box filled in drawSkillPanel.
   */
  private static void showSkillDescription() {
    renderer.setText(((Bonus)activeSkills.elementAt(skillListCursor.getIndex())).getDescription(), panelX + 16, panelY + 118, 
      panelWidth - 32, 45, font);
  }

  /**
   * Indices below activeRoles.size() are the shop's cells and index 24 onward is bag item idx-24,
   * while drawBag treats indices from bagColumns*3 as the item row. Both agree only when
   * bagColumns is 8. Indices in between clear the text.
   */
  private static void drawHoveredItemInfo() {
    int idx = bagCursor.getIndex();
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
            16, 16, Sprite.TRANS_NONE, x, 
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

    Util.drawNumber(g, startX + rectW, moneyY + 10 - 2, 40, loadImage(36), 
      String.valueOf(gold));

    int itemY = moneyY + 6 + 10;

    for (int i = 0; i < bagColumns; i++) {
      g.setColor(bgColor);
      int x = startX + i * 17;
      g.fillRect(x, itemY, 16, 16);

      if (i < bagItems.size()) {
        Item item = (Item)bagItems.elementAt(i);
        drawImageRegion(g, loadImage(22), 16 * item.info.icon, 0, 16, 16, Sprite.TRANS_NONE, 
          x, itemY, 0);
        // Anchor 40 places the stack count at the cell's bottom-right corner.
        Util.drawNumber(g, x + 16, itemY + 16, 40, loadImage(37), 
          String.valueOf(item.count));
      }
    }

    if (!isSelectMode) {
      // Indices from bagColumns*3 onward sit on the item row, and their column is the index modulo
      // bagColumns.
      drawBorder(g, 
        startX + 17 * (bagCursor.getIndex() % bagColumns), 
        bagCursor.getIndex() >= slots ? itemY : startY + 17 * (bagCursor.getIndex() / bagColumns), 16, 16);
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
  private static void drawAmountPanel(Graphics g) {
    Item item = (Item)activeRoles.elementAt(bagCursor.getIndex());

    int fontColor = 5061168;
    int fieldColor = 11172148;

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

    g.setColor(fieldColor);
    g.fillRect(x + w + 10, y, 30, TextRenderer.lineHeight);

    if (buyCount > 1) {
      drawImageRegion(g, loadImage(33), 0, 0, 5, 9, Sprite.TRANS_NONE, x + w + 10, 
        y + 2, 0);
    }
    if (buyCount < item.info.maxCount) {
      drawImageRegion(g, loadImage(33), 0, 0, 5, 9, Sprite.TRANS_MIRROR, 
        x + w + 10 + 20 + 5, y + 2, 0);
    }
    TextRenderer.drawString(g, new StringBuffer().append(buyCount).append("").toString(), x + w + 20, y, 0, 0, 16777215);

    y += TextRenderer.lineHeight + 4;
    w = TextRenderer.drawString(g, "合计： ", x, y, 0, 0, fontColor);
    // The total turns red when it exceeds the gold held.
    boolean overBudget = buyCount * item.getPrice() > gold;
    TextRenderer.drawString(g, new StringBuffer().append(buyCount * item.getPrice()).append("").toString(), x + w, y, 0, 0, 
      overBudget ? 16711680 : 
      fontColor);

    drawConfirmButtons(g, y + TextRenderer.lineHeight + 8, fontColor, amountConfirmed);
  }

  /**
   * refinePanelWidth and refinePanelHeight are the panel's size.
   */
  private static void drawRefinePanel(Graphics g) {
    int startX = 160 - refinePanelWidth / 2;
    int startY = 120 - refinePanelHeight / 2;
    drawFrame(g, startX, startY, refinePanelWidth, refinePanelHeight);

    g.setColor(5259061);
    g.fillRect(startX, startY, refinePanelWidth, 
      refinePanelHeight);

    g.setColor(16768908);
    g.fillRect(startX + 2, startY + 2, refinePanelWidth - 4, 
      refinePanelHeight - 4);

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
      "防御").append(":").append(refineTarget.getValue(refineTarget.level)).append(
      " -> ").toString(), startX, startY, 0, 0, fontColor);

    TextRenderer.drawString(g,  "" + refineTarget.getValue(refineTarget.level + 1), startX + w, 
      startY, 0, 0, 16732172);
    startY += TextRenderer.lineHeight + 4;
    TextRenderer.drawString(g, new StringBuffer().append("注魂:").append(getSoulName(refineTarget.soul)).toString(), startX, startY, 
      0, 0, fontColor);
    startY += TextRenderer.lineHeight + 4;
    w = TextRenderer.drawString(g, "消耗:", startX, startY, 0, 0, fontColor);
    TextRenderer.drawString(g, refineStone.info.name, startX + w, startY, 0, 0, 51174);
    startY += TextRenderer.lineHeight + 4;
    w = TextRenderer.drawString(g, "成功率:", startX, startY, 0, 0, fontColor);
    TextRenderer.drawString(g, new StringBuffer().append(refineStone.info.value).append("%").toString(), startX + w, startY, 0, 0, 
      16732172);
    startY += 20;
    drawConfirmButtons(g, startY, fontColor, refineConfirmed);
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
    drawImageRegion(g, img, 0, 0, 11, 11, Sprite.TRANS_NONE, x - 7, y - 7, 20);
    drawImageRegion(g, img, 0, 0, 11, 11, Sprite.TRANS_MIRROR, x + width + 7, y - 7, 24);
    drawImageRegion(g, img, 0, 0, 11, 11, Sprite.TRANS_MIRROR_ROT180, x - 7, y + height + 7, 36);
    drawImageRegion(g, img, 0, 0, 11, 11, Sprite.TRANS_ROT180, x + width + 7, y + height + 7, 
      40);

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    img = loadImage(53);

    g.setClip(x - 6, y + 11 - 7, 6, height - 8);
    for (int i = 0; i < height / 25 + 1; i++)
      drawImageRegion(g, img, 0, 0, 6, 25, Sprite.TRANS_NONE, x, y + 11 - 
        7 + i * 25, 24);
    g.setClip(x + width, y + 11 - 7, 6, height - 8);
    for (int i = 0; i < height / 25 + 1; i++) {
      drawImageRegion(g, img, 0, 0, 6, 25, Sprite.TRANS_ROT180, x + width, y + 11 - 
        7 + i * 25, 20);
    }

    img = loadImage(54);
    g.setClip(x + 11 - 7, y - 6, width - 8, 6);
    for (int i = 0; i < width / 25 + 1; i++)
      drawImageRegion(g, img, 0, 0, 25, 6, Sprite.TRANS_NONE, 
        x + 11 - 7 + i * 25, y, 36);
    g.setClip(x + 11 - 7, y + height, width - 8, 6);
    for (int i = 0; i < width / 25 + 1; i++) {
      drawImageRegion(g, img, 0, 0, 25, 6, Sprite.TRANS_ROT180, 
        x + 11 - 7 + i * 25, y + height, 20);
    }

    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * borderPulse is shared and advances on every call, so drawing several borders in one frame
   * speeds up the pulse for all of them.
   */
  public static void drawBorder(Graphics g, int x, int y, int width, int height) {
    Image img = loadImage(3);
    int dx = 3;int dy = 3;
    // corners pull in by one pixel for half of each 11-frame cycle
    borderPulse += 1;
    if (borderPulse > 10)
      borderPulse = 0;
    else if (borderPulse > 5) {
      dx--;
      dy--;
    }
    drawImageRegion(g, img, 0, 0, 10, 10, Sprite.TRANS_NONE, x - dx, y - dy, 20);
    drawImageRegion(g, img, 0, 0, 10, 10, Sprite.TRANS_MIRROR, x + width + dx, y - dy, 
      24);
    drawImageRegion(g, img, 0, 0, 10, 10, Sprite.TRANS_MIRROR_ROT180, x - dx, y + height + dy, 
      36);
    drawImageRegion(g, img, 0, 0, 10, 10, Sprite.TRANS_ROT180, x + width + dx, y + height + dy, 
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
      }if (previous == weaponSlot) {
        weaponSlot = item;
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
        amount = maxMp * item.info.power / 100;
      else if (item.info.effectType == 0) {
        amount = item.info.value;
      }
      // MP is clamped to maxMp. For example, 80 + 50 with maxMp 100 gives 100.
      if (currentMp < maxMp) {
        currentMp += amount;
        if (currentMp > maxMp) {
          currentMp = maxMp;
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
    currentMp = maxMp;
    Unit.invincibleTime = 200;
    state = 10;
    Unit.leader.setMode(1);
  }

  /**
   * The item must be in the bag. Its entry is dropped once the count reaches zero, which is what
   * hasItemOfSameKind relies on.
   */
  private static void consumeItem(Item item) {
    Item bagItem = findOwnedSkill(item);
    bagItem.count -= 1;
    if (bagItem.count <= 0)
      bagItems.removeElement(bagItem);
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


    private void showSaveConfirm() {

        String[] saveOptions;
        // A new slot shows a confirm label; an existing one shows an overwrite label, so the
        // player is warned before replacing data.
        if (!this.activeSaveSlot.exists()) {
            saveOptions = new String[]{"确定", "取消"};
        } else {
            saveOptions = new String[]{"覆盖", "取消"};
        }

        Cursor menuCursor = new Cursor(saveOptions.length, 5, true);
        OptionDialog optionDialog = new OptionDialog(menuCursor, saveOptions,
                "是否保存?", 160, 120,
                (10 * TextRenderer.charWidth), 4, 4, 15, 9);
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
                (10 * TextRenderer.charWidth), 12, 6, 19, 9);
        actionStack.push(optionDialog);
    }

    private boolean loadArchive(Counter saveSlot) {

        int[] saveData = null;

        if (saveSlot.exists()) {

            int dataIndex = 0;

            saveSlot.load();
            saveData = saveSlot.getValues();

            // The reads below must follow the exact order the save writer used. Fields 0 to 11 are
            // fixed, and the weapon count is at index 12. Each weapon or armor record is then
            // three ints: quickSlots index, refine level, soul. With 2 weapons the armor count sits
            // at 13 + 2*3 = 19.
            displayLevel = saveData[dataIndex++];
            chapter = saveData[dataIndex++];
            auraTimer = saveData[dataIndex++];
            currentLevel = saveData[dataIndex++];
            mapMode = saveData[dataIndex++];
            taskTextId = saveData[dataIndex++];
            gold = saveData[dataIndex++];
            savedHp = saveData[dataIndex++];
            currentMp = saveData[dataIndex++];
            experience = saveData[dataIndex++];
            shortTable[0] = (short) saveData[dataIndex++];
            currentIconIndex = saveData[dataIndex++];
            int weaponCount = saveData[dataIndex++];

            activeSprites.removeAllElements();
            for (int i = 0; i < weaponCount; i++) {
                Item weaponItem = quickSlots[saveData[dataIndex++]];
                weaponItem.level = saveData[dataIndex++];
                weaponItem.soul = saveData[dataIndex++];
                activeSprites.addElement(weaponItem);
            }

            int armorCount = saveData[dataIndex++];
            armorList.removeAllElements();

            for (int i = 0; i < armorCount; i++) {
                Item armorItem = quickSlots[saveData[dataIndex++]];
                armorItem.level = saveData[dataIndex++];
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
            for (int i = 0; i < slotSkillIds.length; i++) {
                slotCooldowns[i] = 0;
                skillCost[i] = 0;
                slotSkillIds[i] = -1;
            }

            for (int i = 0; i < 4; i++) {
                // Each cell stores an index into activeSkills, or -1 for an empty cell.
                int skillIndex = saveData[dataIndex++];
                if (skillIndex != -1) {
                    assignSlot(skillIndex, i);
                }
            }

            // These are indices into the lists rebuilt above, so both lists must be filled before
            // this point.
            weaponSlot = (Item) activeSprites.elementAt(saveData[dataIndex++]);
            armorSlot = (Item) armorList.elementAt(saveData[dataIndex++]);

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
            if ((bagItem = (Item) bagItems.elementAt(i)).info.id == item.info.id) {
                return bagItem;
            }
        }
        return null;
    }

    private static String getSoulName(int id) {

        // -1 means no soul, shown with the empty label.
        if (id != -1) {
            return elementNames[id];
        } else {
            return "空";
        }
    }

    private static void upgradeSkill(Bonus skill) {

        // Upgrades stay locked until shortTable[0] exceeds 32.
        if (shortTable[0] <= 32) {
            showToast("技能未开启", 0);
            return;
        }

        if (gold >= skill.upgradeCost) {
            // Gold is deducted only when the upgrade is allowed, and the bonus is refreshed so
            // cost and cooldown reflect the new level.
            if (skill.tryLevelUp()) {
                gold -= skill.upgradeCost;
                showToast("升级成功", 0);
                skill.refresh();
                showSkillDescription();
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

    private static void setSkillLevel(int skillIndex, int level, int slot) {
        // An out-of-range index is ignored without touching any slot.
        if (skillIndex < 0 || skillIndex >= activeSkills.size()) {
            return;
        }

        Bonus skill = (Bonus) activeSkills.elementAt(skillIndex);
        skill.level = level;
        skill.refresh();
        if (level == 0) {
            skill.level = 0;
            skill.refresh();
            showSkillDescription();
        }
        assignSlot(skillIndex, slot);
    }

    /**
     * A cell holds a bonus id, with -1 meaning empty. Slot -1 removes the bonus from every cell
     * and zeroes that cell's cooldown and cost. Slots 0 to 3 first clear the id from any other
     * cell, so one bonus occupies at most one cell. Any other slot value changes nothing.
     */
    private static void assignSlot(int skillIndex, int slot) {
        Bonus bonus = (Bonus) activeSkills.elementAt(skillIndex);

        switch (slot) {
            case -1 -> {
                for (int i = 0; i < slotSkillIds.length; i++) {
                    if (slotSkillIds[i] == bonus.id) {
                        slotSkillIds[i] = -1;
                        slotCooldowns[i] = 0;
                        skillCost[i] = 0;
                    }
                }
            }
            case 0 -> {
                for (int i = 0; i < slotSkillIds.length; i++) {
                    if (slotSkillIds[i] == bonus.id) {
                        slotSkillIds[i] = -1;
                    }
                }
                slotSkillIds[0] = bonus.id;
                slotCooldowns[0] = bonus.cooldown;
                skillCost[0] = bonus.cost;
            }
            case 1 -> {
                for (int i = 0; i < slotSkillIds.length; i++) {
                    if (slotSkillIds[i] == bonus.id) {
                        slotSkillIds[i] = -1;
                    }
                }
                slotSkillIds[1] = bonus.id;
                slotCooldowns[1] = bonus.cooldown;
                skillCost[1] = bonus.cost;
            }
            case 2 -> {
                for (int i = 0; i < slotSkillIds.length; i++) {
                    if (slotSkillIds[i] == bonus.id) {
                        slotSkillIds[i] = -1;
                    }
                }
                slotSkillIds[2] = bonus.id;
                slotCooldowns[2] = bonus.cooldown;
                skillCost[2] = bonus.cost;
            }
            case 3 -> {
                for (int i = 0; i < slotSkillIds.length; i++) {
                    if (slotSkillIds[i] == bonus.id) {
                        slotSkillIds[i] = -1;
                    }
                }
                slotSkillIds[3] = bonus.id;
                slotCooldowns[3] = bonus.cooldown;
                skillCost[3] = bonus.cost;
            }
        }
    }

    private void refineEquipment(Item equipment, Item stone) {

        // The stone is consumed before the roll, so a failed refine still costs it.
        Item stoneItem = findOwnedSkill(stone);
        consumeItem(stoneItem);

        short successRate = stoneItem.info.value;

        if (Util.random(0, 100) <= successRate) {
            equipment.level++;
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
                Item selectedWeapon = (Item) activeSprites.elementAt(weaponCursor.getIndex());

                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        refineTarget = selectedWeapon;
                        if (refineTarget.level >= 5) {
                            actionStack.push(new TimedPopup("已到顶级,无法炼化"));
                            // This break leaves only the inner switch.
                            break;
                        }
                        Cursor stoneCursor = new Cursor(stoneNames.length, 5, true);
                        OptionDialog stoneDialog = new OptionDialog(stoneCursor,
                                stoneNames, "选择炼化石", 160, 120,
                                150, 4, 8, 6, 9);
                        actionStack.push(stoneDialog);
                    }
                    case 1 -> {
                        soulTarget = selectedWeapon;
                        Cursor soulCursor = new Cursor(soulNames.length, 3, true);
                        OptionDialog soulDialog = new OptionDialog(soulCursor,
                                soulNames, "选择注魂", 160, 120,
                                150, 8, 8, 8, 9);
                        actionStack.push(soulDialog);
                    }
                    // Index 2 equips the selected weapon in place of the one currently equipped.
                    case 2 -> equipItem(selectedWeapon, weaponSlot);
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
                        if (refineTarget.level >= 5) {
                            actionStack.push(new TimedPopup("已到顶级,无法炼化"));
                            break;
                        }
                        Cursor stoneCursor = new Cursor(stoneNames.length, 5, true);
                        OptionDialog stoneDialog = new OptionDialog(stoneCursor,
                                stoneNames, "选择强化石", 160, 120,
                                176, 4, 8, 6, 9);
                        actionStack.push(stoneDialog);
                    }
                    case 1 -> {
                        soulTarget = selectedArmor;
                        Cursor soulCursor = new Cursor(soulNames.length, 3, true);
                        OptionDialog soulDialog = new OptionDialog(soulCursor,
                                soulNames, "选择注魂", 160, 120,
                                150, 8, 8, 8, 9);
                        actionStack.push(soulDialog);
                    }
                    case 2 -> equipItem(selectedArmor, armorSlot);
                    case 3 -> {
                    }
                }
            }
            case 2 -> {
                actionStack.pop();
                Bonus selectedSkill = (Bonus) activeSkills.elementAt(skillListCursor.getIndex());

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
                                TextRenderer.charWidth * (costInfo.length() + 1), 2, 2, 3, 9);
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
                        upgradeSkill((Bonus) activeSkills.elementAt(skillListCursor.getIndex()));
                }
            }
            case 4 -> {
                actionStack.pop();
                // The cursor index of the key dialog is used directly as the cell number, 0 to 3.
                assignSlot(skillListCursor.getIndex(), currentCursor.getIndex());
                showToast("设置成功", 0);
            }
            case 22 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        Cursor rewardCursor = new Cursor(rewardMenu.length,
                                rewardMenu.length, true);
                        OptionDialog rewardDialog = new OptionDialog(rewardCursor,
                                rewardMenu, 160, 120, TextRenderer.charWidth * 10,
                                16, 6, 23, 9);
                        actionStack.push(rewardDialog);
                    }
                    case 1 -> state = 55;
                    case 2 -> {
                        state = 54;
                        renderer.setText(scoreRulesText, panelX + 10, panelY + 40,
                                panelWidth - 20, 120, font);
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
                actionStack.pop();
                Unit choice = Unit.menuChoices[currentCursor.getIndex()];
                if (choice != null) {
                    choice.activate();
                }
            }
            case 5 -> {
                Item selectedBagItem = (Item) bagItems.elementAt(bagCursor.getIndex() - 24);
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
                    confirmVisible = true;
                    refineConfirmed = true;
                    refineStone = findOwnedSkill(quickSlots[itemIndex]);
                    break;
                }

                Cursor itemCursor = new Cursor(itemNames2.length, 5, true);
                String[] purchaseOptions = new String[]{"材料不足",
                    "是否自动购买?"};
                OptionDialog itemDialog = new OptionDialog(itemCursor,
                        itemNames2, purchaseOptions, 160, 120,
                        TextRenderer.charWidth * 12, 16, 8, 7, 9);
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

                Cursor confirmCursor = new Cursor(itemNames2.length, 5, true);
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
                OptionDialog confirmDialog = new OptionDialog(confirmCursor, itemNames2,
                        messages, 160, 120,
                        TextRenderer.charWidth * 12, 16, 8, 9, 9);
                actionStack.push(confirmDialog);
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
                            TextRenderer.charWidth * 10, 4, 4, 11, 9);
                    actionStack.push(slotDialog);
                } else {
                    String[] savedSlotOptions = new String[]{"进入游戏", "删除存档"};
                    Cursor optionCursor = new Cursor(savedSlotOptions.length, 5, true);
                    OptionDialog optionDialog = new OptionDialog(optionCursor,
                            savedSlotOptions, 160, 120,
                            TextRenderer.charWidth * 10, 4, 4, 12, 9);
                    actionStack.push(optionDialog);
                    awaitingInput = true;
                }
            }
            case 11 -> {
                actionStack.pop();
                switch (currentCursor.getIndex()) {
                    case 0 -> {
                        newGame = true;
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
                        newGame = false;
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
                                mainMenu2, 160, 120, TextRenderer.charWidth * 10, 16, 6, 21, 9);
                        actionStack.push(mainYesNo);
                    }
                    case 1 -> showSaveConfirm();
                    case 2 -> openMap();
                    case 3 -> openSoundScreen();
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
                spawnX = -1;
                spawnY = -1;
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
        boolean purchaseResult = dialog.request(productId, productName, priceCode, getGame());
        return purchaseResult;
    }

    //
    // Save game data into a counter/record
    //
    private void saveGame(Counter target, boolean showNotice) {
        // The order of writes below is the save layout, so any reader has to consume the values in
        // exactly this order. The fixed 255-slot buffer throws ArrayIndexOutOfBoundsException if
        // the lists together need more slots.
        int[] values = new int[255];
        int index = 0;

        values[index++] = Unit.leader.level;
        values[index++] = chapter;
        values[index++] = auraTimer;
        values[index++] = currentLevel;
        values[index++] = mapMode;
        values[index++] = taskTextId;
        values[index++] = gold;
        values[index++] = savedHp;
        values[index++] = currentMp;
        values[index++] = experience;
        values[index++] = shortTable[0];
        values[index++] = currentIconIndex;

        values[index++] = activeSprites.size();
        for (int i = 0; i < activeSprites.size(); i++) {
            Item item = (Item) activeSprites.elementAt(i);
            values[index++] = item.info.id;
            values[index++] = item.level;
            values[index++] = item.soul;
        }

        values[index++] = armorList.size();
        for (int i = 0; i < armorList.size(); i++) {
            Item item = (Item) armorList.elementAt(i);
            values[index++] = item.info.id;
            values[index++] = item.level;
            values[index++] = item.soul;
        }

        // Only the levels are written here, with no count in front, so a reader must already know
        // how many skills activeSkills holds.
        for (int i = 0; i < activeSkills.size(); i++) {
            Bonus bonus = (Bonus) activeSkills.elementAt(i);
            values[index++] = bonus.level;
        }

        for (int i = 0; i < 4; i++) {
            values[index++] = slotSkillIds[i];
        }

        // indexOf gives -1 when the item is not in the list, and that -1 is stored as is.
        values[index++] = activeSprites.indexOf(weaponSlot);
        values[index++] = armorList.indexOf(armorSlot);

        values[index++] = bagItems.size();
        for (int i = 0; i < bagItems.size(); i++) {
            Item item = (Item) bagItems.elementAt(i);
            values[index++] = item.info.id;
            values[index++] = item.count;
        }

        values[index++] = checksum;

        // The record keeps only the slots actually filled. For example, 12 header values plus one
        // empty list gives a record shorter than 255.
        int[] trimmed = new int[index];
        System.arraycopy(values, 0, trimmed, 0, index);
        target.setValues(trimmed);
        target.save();

        if (showNotice) {
            actionStack.push(new TimedPopup("保存成功"));
        }
    }

    private static void drawChoiceMenu(Graphics graphics) {
        drawDialogs(graphics);
    }

    private static void updateChoiceMenu() {
        if (!updateTopDialog()) {
            state = 10;
        }
    }

    //
    // Draw the side panel UI (HP/MP, state slots, etc.)
    //
    private void drawSidePanel(Graphics graphics) {
        int hpBarHeight = 5;
        int mpBarHeight = 5;

        // Smooth out the panels' slide motion before drawing
        if (panelsHidden && sidePanelSpeed < 13) {
            sidePanelSpeed++;
            sidePanelOffsetY = sidePanelOffsetY - sidePanelSpeed;
        }

        if (!panelsHidden && sidePanelSpeed > 0) {
            sidePanelOffsetY = sidePanelOffsetY + sidePanelSpeed;
            sidePanelSpeed--;
        }
        sidePanelY = sidePanelOffsetY;

        recalculateStats();

        graphics.drawImage(loadImage(58), sidePanelX, sidePanelY, 0);
        int hpColor = 0xBF3C15;
        // The HP bar blinks on alternate frames once HP drops below a third of max.
        if (Unit.leader.hp < Unit.leader.hpMax / 3 && frameCount % 2 == 0) {
            hpColor = 0;
        }
        drawBar(graphics, hpColor, Unit.leader.hp, Unit.leader.hpMax, sidePanelX + 54, sidePanelY + 14, 58, hpBarHeight); // HP
        drawBar(graphics, 0x47A4B5, currentMp, maxMp, sidePanelX + 61, sidePanelY + 22, 58, mpBarHeight); // MP
        if (currentMp == maxMp && frameCount % 2 == 0) {
            graphics.setColor(0xF0F0F0);
            graphics.drawRect(sidePanelX + 61, sidePanelY + 22, 57, mpBarHeight - 1);
        }
        Util.drawNumber(graphics, sidePanelX + 16, sidePanelY + 37, 0, loadImage(18), String.valueOf(displayLevel));

        // This is the vertical position of the lower panel, which moves opposite to the top one.
        // Fully slid away it is 200 + 91 = 291, below the 240-pixel screen.
        int lowerPanelY = 200 - sidePanelOffsetY;
        int expBarOffsetX = 8;
        graphics.drawImage(loadImage(61), 92, lowerPanelY, 0);

        int energyColor = 0x368C11;
        drawBar(graphics, energyColor, experience, expRequired, 92 + expBarOffsetX, lowerPanelY + 32, 120, 2);
        int[][] cellOffsets = {{11, 14}, {34, 14}, {88, 14}, {111, 14}, {60, 5}};
        int tileWidth = cellSize;
        int cellCount = slotCooldowns.length;
        // cellOffsets has five rows, so slotCooldowns must not be longer than five. slotSkillIds,
        // skillCost and skillCooldowns must be at least as long as slotCooldowns.
        for (int i = 0; i < cellCount; i++) {
            int drawX = 92 + cellOffsets[i][0] - 1;
            int drawY = lowerPanelY + cellOffsets[i][1] - 1;
            // A skill id of -1 marks an empty cell, which gets no icon and no fill.
            if (slotSkillIds[i] != -1) {
                drawImageRegion(graphics, loadImage(23), slotSkillIds[i] * tileWidth, 0, tileWidth, 16, Sprite.TRANS_NONE, drawX, drawY, 0);
                // The host's drawRGB does not clip, so overlays of a panel sliding off the bottom
                // of the screen are left out.
                if (currentMp < skillCost[i] && drawY + cellSize <= 240) {
                    graphics.drawRGB(cellBackPixels, 0, cellSize, drawX, drawY, cellSize, cellSize, true);
                }
                // This continue also skips the extra overlay for index 4 whenever that cell's max
                // is not positive.
                if (slotCooldowns[i] <= 0 || drawY + cellSize > 240) {
                    continue;
                }
                // The fill is drawn from the bottom up in proportion to the cooldown left. For
                // example, 8 of 16 left in a 16-pixel cell gives 8 pixels, drawn from drawY + 8.
                int fillHeight = skillCooldowns[i] * tileWidth / slotCooldowns[i];
                graphics.drawRGB(cellFillPixels, 0, cellSize, drawX, drawY + cellSize - fillHeight, cellSize, fillHeight, true);
            }
            if (i == 4) {
                int altDrawY = lowerPanelY + 5;
                if (currentMp != maxMp && altDrawY + cellSize <= 240) {
                    graphics.drawRGB(cellBackPixels, 0, cellSize, 152, altDrawY, cellSize, cellSize, true);
                }
                if (slotCooldowns[i] > 0 && altDrawY + cellSize <= 240) {
                    int fillHeight = skillCooldowns[i] * tileWidth / slotCooldowns[i];
                    graphics.drawRGB(cellFillPixels, 0, cellSize, 152, altDrawY + cellSize - fillHeight, cellSize, fillHeight, true);
                }
            }
        }
        // The icon strip is split evenly across the five cells: 25 / 5 = 5 pixels each.
        int iconWidth = 25 / cellOffsets.length;
        for (int i = 0; i < cellOffsets.length; i++) {
            drawImageRegion(graphics, loadImage(62), i * iconWidth, 0, iconWidth, 7, Sprite.TRANS_NONE, 92 + cellOffsets[i][0] - 2, lowerPanelY + cellOffsets[i][1] - 2, 0);
        }
    }

    //
    // Update panelsHidden, which slides the side panels away
    //
    private static void updatePanelVisibility() {
        // The panels slide away while the leader has state 8, or when the leader is drawn within
        // 40 pixels of the top or more than 200 pixels down the screen.
        if (Unit.leader.hasState(8) || Unit.leader.y - getViewY() > 200 || Unit.leader.y - getViewY() < 40) {
            panelsHidden = true;
        } else {
            panelsHidden = false;
        }
    }

    //
    // Draw a progress bar filled in proportion to value / max
    //
    private static void drawBar(Graphics graphics, int color, int value, int max, int x, int y, int width, int height) {
        // A non-positive max returns early, which avoids the division below.
        if (max <= 0) {
            return;
        }
        // Clamping keeps the fill inside the bar. For example, width 58 with value 30 of max 90
        // fills 58*30/90 = 19 pixels.
        if (value > max) {
            value = max;
        } else if (value < 0) {
            value = 0;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, width * value / max, height);
    }

    private void drawBossHealth(Graphics graphics) {
        // The boss bar is shown only when mapMode is 2.
        if (GameCanvas.mapMode != 2) {
            return;
        }
        if (GameCanvas.bossUnit != null && GameCanvas.bossUnit.hp > 0 && !Unit.leader.hasState(8)) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(20, 180, 280, 6);
            int hpColor = 0xBF3C15;
            // The boss bar blinks below a quarter of max HP, a lower threshold than the leader's
            // one third.
            if (GameCanvas.bossUnit.hp < GameCanvas.bossUnit.hpMax / 4 && frameCount % 2 == 0) {
                hpColor = 0;
            }
            drawBar(graphics, hpColor, GameCanvas.bossUnit.hp, GameCanvas.bossUnit.hpMax, 20, 180, 280, 6);
            graphics.setColor(0);
            graphics.drawRect(20, 180, 280, 6);
        }
    }

    //
    // Draw the map board (map-style node UI)
    //
    private void drawMapBoard(Graphics graphics) {
        // In each row, [0] is compared with chapter, [1] and [2] are the grid column and row, [3]
        // is 1 for a boss cell or 2 for home, and [4] to [7] flag connectors on the top, bottom,
        // left and right edges.
        int[][] cells = mapLayouts[GameCanvas.currentLevel];
        int bgColor = 11172148;
        int cellColor = 9289341;
        int strokeColor = 5259061;

        // Draw the frame and canvas background
        graphics.drawImage(loadImage(28), panelX, panelY, 0);

        Image hereIcon = loadImage(57);
        Image bossIcon = loadImage(56);
        Image homeIcon = loadImage(14);
        graphics.setColor(strokeColor);
        graphics.fillRect(boardLeft - 5 - 2, boardTop - 5 - 2, 146, 90);

        graphics.setColor(bgColor);
        graphics.fillRect(boardLeft - 5, boardTop - 5, 142, 86);
        // Clipping keeps scrolled cells inside the 142x86 board area. The clip is reset to the
        // full screen before the legend is drawn.
        graphics.setClip(boardLeft - 5, boardTop - 5, 142, 86);

        int maxRight = 0;
        int maxBottom = 0;
        int minLeft = 0;
        int minTop = 0;

        // Draw each grid cell and connectors
        for (int i = 0; i < cells.length; i++) {
            int cellX = boardLeft + boardCellSize * cells[i][1] + boardScrollX;
            int cellY = boardTop + boardCellSize * cells[i][2] + boardScrollY;
            // The minimums start from the first cell rather than 0, because cells scrolled right
            // would otherwise never lower them. The maximums start at 0, which is below any
            // on-screen position.
            if (i == 0) {
                minLeft = cellX;
                minTop = cellY;
            }

            maxRight = Math.max(maxRight, cellX);
            maxBottom = Math.max(maxBottom, cellY);
            minLeft = Math.min(minLeft, cellX);
            minTop = Math.min(minTop, cellY);

            if (cells[i][4] == 1) {
                graphics.setColor(cellColor);
                graphics.fillRect(cellX + (boardCellSize - connectorLength) / 2, cellY, connectorLength, cellPadding);
            }
            if (cells[i][5] == 1) {
                graphics.setColor(cellColor);
                graphics.fillRect(cellX + (boardCellSize - connectorLength) / 2, cellY + innerCellSize + cellPadding, connectorLength, cellPadding);
            }
            if (cells[i][6] == 1) {
                graphics.setColor(cellColor);
                graphics.fillRect(cellX, cellY + (boardCellSize - connectorLength) / 2, cellPadding, connectorLength);
            }
            if (cells[i][7] == 1) {
                graphics.setColor(cellColor);
                graphics.fillRect(cellX + cellPadding + innerCellSize, cellY + (boardCellSize - connectorLength) / 2, cellPadding, connectorLength);
            }
            graphics.setColor(cellColor);
            if (cells[i][3] == 1) {
                graphics.setColor(0x9C1818);
            }
            graphics.fillRect(cellX + cellPadding, cellY + cellPadding, innerCellSize, innerCellSize);

            graphics.setColor(strokeColor);
            graphics.drawRect(cellX + cellPadding, cellY + cellPadding, innerCellSize, innerCellSize);
            if (cells[i][3] == 1) {
                graphics.drawImage(bossIcon, cellX + boardCellSize / 2, cellY + boardCellSize / 2, 33);
            } else if (cells[i][3] == 2) {
                graphics.drawImage(homeIcon, cellX + boardCellSize / 2, cellY + boardCellSize / 2, 33);
            }
            // The marker for the current chapter shows on three frames out of every six.
            if (cells[i][0] == GameCanvas.chapter && frameCount % 6 >= 3) {
                graphics.drawImage(hereIcon, cellX + boardCellSize / 2, cellY + boardCellSize / 2, 17);
            }
        }

        // Draw the board legend labels
        graphics.setClip(0, 0, 320, 240);
        int labelX = boardLeft;
        int labelY = boardTop + 86;
        TextRenderer.drawText(graphics, "按方向键移动地图", 160, boardTop - 20, 1, 0, 0, bgColor);
        labelX += TextRenderer.drawText(graphics, "主城", labelX, labelY, 0, 0, 0, bgColor);
        graphics.drawImage(homeIcon, labelX, labelY, 0);
        labelX += 21;
        labelX += TextRenderer.drawText(graphics, "主角", labelX, labelY, 0, 0, 0, bgColor);
        graphics.drawImage(hereIcon, labelX, labelY, 0);
        labelX += 21;
        labelX += TextRenderer.drawText(graphics, "BOSS", labelX, labelY, 0, 0, 0, bgColor);
        graphics.drawImage(bossIcon, labelX, labelY, 0);

        // Allow keyboard panning of the map
        if (isHeld(2)) {
            // Panning moves 8 pixels per frame, and only while content still reaches past the
            // board edge by more than an 8-pixel margin, so the map cannot be pushed fully out of
            // view.
            if (maxRight + boardCellSize > boardLeft + 142 - 5 - 8) {
                boardScrollX = boardScrollX - 8;
            }
        } else if (isHeld(1)) {
            if (minLeft < boardLeft - 5 + 8) {
                boardScrollX = boardScrollX + 8;
            }
        } else if (isHeld(8)) {
            if (maxBottom + boardCellSize > boardTop + 86 - 5 - 8) {
                boardScrollY = boardScrollY - 8;
            }
        } else if (isHeld(4)) {
            if (minTop < boardTop - 5 + 8) {
                boardScrollY = boardScrollY + 8;
            }
        } else if (isPressed(1048640)) {
            state = 10;
        }
    }

    //
    // Initialize tile pixel caches for side panel cells
    //
    private void initCellArrays() {
        cellFillPixels = new int[cellSize * cellSize];
        cellBackPixels = new int[cellFillPixels.length];

        for (int i = 0; i < cellFillPixels.length; i++) {
            // The high byte 0x88 makes both overlays partly transparent, because drawRGB is called
            // with alpha processing on.
            cellFillPixels[i] = 0x88000000;
            cellBackPixels[i] = 0x88FF0000;
        }
        for (int i = 0; i < skillCooldowns.length; i++) {
            skillCooldowns[i] = 0;
            skillReady[i] = true;
            // -1 leaves every slot empty until something assigns it.
            slotSkillIds[i] = -1;
            slotCooldowns[i] = 0;
            skillCost[i] = 0;
        }
    }

    private void drawStatusScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(-1);
        for (int i = 0; i < menuItems.length; i++) {
            graphics.drawString(menuItems[i], 160 - (GameCanvas.font.stringWidth(menuItems[i]) >> 1), 50 + i * GameCanvas.font.getHeight(), 0);
        }
        drawBackIcon(graphics);
    }

    private void returnToSavedScreen() {
        if ((GameCanvas.isPressed(64))) {
            state = savedState;
        }
    }

    private void drawTextPanelScreen(Graphics graphics) {
        clearBackground(graphics);
        graphics.setClip(0, 0, 320, 240);
        sceneHandler.paint(graphics);
        graphics.setClip(0, 0, 320, 240);
        drawBackIcon(graphics);
    }

    private void drawExitConfirm(Graphics graphics) {
        clearBackground(graphics);
        drawBackIcon(graphics);
        drawConfirmIcon(graphics);
        graphics.setColor(backgroundColor);
        graphics.drawString("是否退出?", 160, 120, 0x21);
        if (isPressed(32)) {
            GameCanvas.quitRequested = true;
            return;
        }
        if (isPressed(64)) {
            state = 4;
            return;
        }
    }

    private void openSoundScreen() {
        previousScreen = state;
        state = 46;
    }

    private void openHelpScreen() {
        if (sceneHandler == null) {
            sceneHandler = new Scene();
        }
        // The height is rounded down to whole lines of font height + 2, plus 4 pixels. With a
        // 16-pixel font: 195/18 = 10 lines, 180 + 4 = 184.
        sceneHandler.setup(20, 20, 280, 195 / (font.getHeight() + 2) * (font.getHeight() + 2) + 4, font, helpText[0], backgroundColor, true, true);
        previousScreen = state;
        state = 6;
    }

    private void openAboutScreen() {
        if (sceneHandler == null) {
            sceneHandler = new Scene();
        }
        sceneHandler.setup(20, 20, 280, 195 / (font.getHeight() + 2) * (font.getHeight() + 2) + 4, font, helpText[1], backgroundColor, true, true);
        previousScreen = state;
        state = 5;
    }

    private static void clearBackground(Graphics graphics) {
        graphics.setColor(0x211515);
        graphics.fillRect(0, 0, 320, 240);
        drawFrame(graphics, 7, 7, 306, 226);
    }

    private void drawSoundScreen(Graphics graphics) {
        clearBackground(graphics);
        graphics.setColor(backgroundColor);
        graphics.drawString("声音:", 140, 120, 40);
        graphics.drawString(soundOn ? "开" : "关", 180, 120, 36);
        drawConfirmIcon(graphics);
        drawBackIcon(graphics);
    }

    private void updateSoundScreen() {
        if (GameCanvas.isPressed(32) || GameCanvas.isPressed(16) || GameCanvas.isPressed(4) || GameCanvas.isPressed(2) || GameCanvas.isPressed(8)) {
            soundOn = !soundOn;
            if (soundOn) {
                GameCanvas.pendingSoundAction = true;
            } else {
                Audio.stopAll();
            }
            // Keys are cleared so the same press is not handled again on the next frame.
            GameCanvas.resetKeys();
        }
        if (GameCanvas.isPressed(64)) {
            state = previousScreen;
            GameCanvas.resetKeys();
        }
    }

    private static void updateMusic() {
        // While muted, pendingSoundAction stays set, so the choice is applied after unmuting.
        if (Audio.muted) {
            return;
        }
        if (pendingSoundAction) {
            pendingSoundAction = false;
            // States 5, 6 and 46 leave musicTrack and musicLoops unchanged, so whatever was chosen
            // before is replayed.
            switch (state) {
                default:
                    musicTrack = -1;
                    musicLoops = -1;
                    break;
                case 5:
                case 6:
                case 46:
                    break;
                case 45:
                    musicTrack = 2;
                    musicLoops = -1;
                    break;
                case 10:
                case 41:
                case 42:
                case 48:
                    musicTrack = chapterTrack;
                    musicLoops = -1;
                    break;
                case 4:
                case 50:
                    musicTrack = 1;
                    musicLoops = -1;
                    break;
            }
            if (soundOn) {
                if (musicTrack != -1) {
                    Audio.play(musicTrack, musicLoops);
                } else {
                    Audio.stop();
                }
            } else {
                Audio.stop();
            }
        }
    }

    private static Image getHeaderImage() {
        return null;
    }

    private static void startText(String content, int wrapWidth, int totalHeight, int returnScreen) {
        inMessageScreen = true;
        messageScreenKind = 1;
        textCharIndex = 0;
        textContent = content;
        textWidth = wrapWidth;
        // This gives lines per page. For example, a total of 120 with a 15-pixel font gives 120 /
        // 16 = 7 lines.
        linesRemaining = totalHeight / (GameCanvas.font.getHeight() + 1);
        textLinesPerPage = linesRemaining;
        textReturnScreen = returnScreen;
        wrapNextLines();
    }

    private static boolean wrapNextLines() {
        boolean finished;
        if (textContent == null) {
            return true;
        }
        finished = false;
        lineBuffer.removeAllElements();
        String line = "";
        // This is tested before wrapping. The call that produces the last page still returns
        // false, and only the next call returns true.
        if (textCharIndex >= textContent.length() - 1) {
            finished = true;
        }
        linesRemaining = textLinesPerPage;
        for (int i = textCharIndex; i < textContent.length() && linesRemaining > 0; i++) {
            line = line + textContent.substring(i, i + 1);
            // '^' and '\n' force a break and are dropped from the line. Width breaks leave one
            // wide glyph of margin. The last character always closes the line.
            if (textContent.charAt(i) == '^' || textContent.charAt(i) == '\n' || GameCanvas.font.stringWidth(line) > textWidth - GameCanvas.font.charWidth('\u6c49') || i == textContent.length() - 1) {
                if (textContent.charAt(i) == '\n' || textContent.charAt(i) == '^') {
                    line = line.substring(0, line.length() - 1);
                }
                lineBuffer.addElement(line);
                line = "";
                linesRemaining--;
                if (linesRemaining == 0) {
                    break;
                }
            }
            textCharIndex++;
        }
        // A page break exits the loop before the index moves, so this step skips the character
        // that ended the page. When the text runs out, it pushes the index past the end so the
        // next call reports finished.
        textCharIndex++;
        wrappedLines = null;
        wrappedLines = new String[lineBuffer.size()];
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = (String) lineBuffer.elementAt(i);
        }
        // -1 hides every line so that the reveal starts over on each page.
        visibleLineCount = -1;
        lineTimer = 0;
        return finished;
    }

    private static void drawWrappedText(Graphics graphics, int x, int y) {
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < wrappedLines.length; i++) {
            // Lines not yet revealed get an empty clip, so they are not drawn. The clip is left
            // set after the loop.
            if (visibleLineCount >= i) {
                graphics.setClip(x, y + i * (GameCanvas.font.getHeight() + 1), textWidth, graphics.getFont().getHeight() + 1);
            } else {
                graphics.setClip(0, 0, 0, 0);
            }
            graphics.setColor(0x7E3D5D);
            graphics.drawString(wrappedLines[i], x, y + i * (GameCanvas.font.getHeight() + 1), 20);
        }
    }

    private static void drawTextWithHeader(Graphics graphics) {
        Image header;
        if ((header = getHeaderImage()) != null) {
            graphics.drawImage(header, 160, 34, 17);
        }
        // Text starts 10 pixels below the header, or at y = 44 when there is no header.
        drawWrappedText(graphics, 25, 34 + (header != null ? header.getHeight() : 0) + 10);
    }

    private static void updateTextScroll() {
        // One more line is revealed every 6 frames.
        if (visibleLineCount < textLinesPerPage - 1) {
            lineTimer++;
            if (lineTimer == 6) {
                visibleLineCount++;
                lineTimer = 0;
            }
        }
        // The first press reveals the whole page and the next one turns it. The test uses the full
        // page size, so a short final page still has to be revealed through textLinesPerPage - 1
        // before it turns.
        if (GameCanvas.isPressed(16) || GameCanvas.isHeld(16)) {
            if (visibleLineCount == textLinesPerPage - 1) {
                if (wrapNextLines()) {
                    GameCanvas.inMessageScreen = false;
                }
            } else {
                visibleLineCount = textLinesPerPage - 1;
            }
        }
    }

    public static void addCombo() {
        comboCount = comboCount + 1;
        // Each hit restarts a 60-frame window. The count resets to 0 once the window runs out.
        comboTimer = 60;
    }

    private static void drawComboCount(Graphics graphics) {
        if (comboCount <= 0) {
            return;
        }
        graphics.drawImage(loadImage(78), 320, 60, 10);
        Util.drawNumber(graphics, 286, 50, 10, loadImage(41), String.valueOf(comboCount), 10);
    }

    private static void updateComboTimer() {
        if (comboTimer > 0) {
            comboTimer--;
            return;
        }
        comboCount = 0;
    }

    private void initTitleScreen() {
        initSpritePool();
        loadImage(63);
        loadImage(25);
        loadImage(42);
        loadImage(43);
        loadImage(44);
        loadImage(35);
        menuCursor = new Cursor(5, 5, true);
        titleSprite = createSprite(101, 0, false);
        titleSprite.x = 160;
        titleSprite.y = 100;
        menuSlide = 0;
    }

    private static void setEffectMode(int mode) {
        effectMode = mode;
        switch (effectMode) {
            case 0: {
                initSnow();
                break;
            }
            case 1: {
                initRain();
                break;
            }
            case 2: {
                loadImage(26);
                break;
            }
            default:
                break;
        }
        // The effect is marked active even for modes that need no setup.
        effectActive = true;
    }

    private static void drawEffectMode(Graphics graphics) {
        switch (effectMode) {
            case 0: {
                drawSnow(graphics);
                return;
            }
            case 1: {
                drawRain(graphics);
                return;
            }
            case 2: {
                drawLightBeam(graphics);
                break;
            }
        }
    }

    private static void stopEffect() {
        effectActive = false;
    }

    private static void drawRain(Graphics graphics) {
        int offset;
        graphics.setColor(0xCCFFFF);
        for (int i = 0; i < particleX.length; i++) {
            // These loops wrap the x position into 0..320 however far the view has moved. The
            // streak is drawn in world coordinates minus the view, slanting 2 pixels left.
            for (offset = particleDrift[i] - getViewX(); particleX[i] + offset < 0; offset += 320) {
            }
            for (; particleX[i] + offset > 320; offset -= 320) {
            }
            graphics.drawLine(particleX[i] + offset, particleY[i] - getViewY(), particleX[i] + offset - 2, particleY[i] - getViewY() + particleSize[i]);
        }
    }

    private static void drawSnow(Graphics graphics) {
        for (int i = 0; i < particleX.length; i++) {
            int offset;
            offset = particleDrift[i] - getViewX();
            while (particleX[i] + offset < 0) {
                offset += 320;
            }
            while (particleX[i] + offset > 320) {
                offset -= 320;
            }
            drawStar(graphics, particleX[i] + offset, particleY[i] - getViewY(), particleSize[i]);
        }
    }


	/**
	 * Runs once per frame for the current effectMode. The arrays must come from an init call,
	 * because after freeParticles they are null and this throws.
	 */
	private static void updateEffectMode()
	{
		switch(effectMode)
		{
		case 0: // snow
			for(int i=0; i<particleX.length; i++)
			{
				// Fall speed grows with flake length: a length of 16 falls 4 px per frame.
				particleY[i] += particleSize[i] >> 2;
				if(snowDrifting[i])
				{
					if(--particleDrift[i] <= 0)
						snowDrifting[i] = false;
				}
				else
				{
					// Drift swings between 0 and length << 2, so a flake of length 5 sways over 20
					// px.
					if(++particleDrift[i] >= (particleSize[i] << 2))
						snowDrifting[i] = true;
				}
				// A particle more than 240 px below the view top respawns above the view.
				if(particleY[i] - getViewY() > 240)
				{
					particleY[i] = getViewY() - Util.random(0, snowCell * 2);
					particleSize[i] = 4 + Util.random(0, 16);
				}
			}
			break;
		case 1: // rain
			int effectIndex = 0;
			for(int i=0; i<particleX.length; i++)
			{
				particleY[i] += 16;
				particleDrift[i] -= 2;
				if(particleY[i] - getViewY() > 240)
				{
					particleDrift[i] = 0;
					particleY[i] = getViewY() - Util.random(0, snowCell * 2);
					particleSize[i] = Util.random(6, 10);
				}
				// Higher indices are more likely to leave a splash.
				if(Util.random(0, particleX.length) < i)
				{
					// Only the first effectCount - 1 splash slots are ever filled.
					if(effectIndex < effectCount - 1)
					{
						// A slot still growing is not reused, but effectIndex advances past it
						// anyway.
						if(effectSize[effectIndex] == 0)
						{
						effectX[effectIndex] = particleX[i] + particleDrift[i];
						effectY[effectIndex] = particleY[i];
						particleDrift[i] = 0;
						particleY[i] = getViewY() - Util.random(0, snowCell * 2);
						particleSize[i] = Util.random(6, 10);
						}
						effectIndex ++;
					}
				}
			}
			// Each splash grows one step per frame. When it reaches 4 it is cleared and its slot
			// frees up.
			for(int i=0; i<effectCount; i++)
			{
				if(effectSize[i] < 4)
					effectSize[i]++;
				else
				{
					effectX[i] = -1;
					effectSize[i] = 0;
				}
			}
			break;
		}
	}

	private static void initRain()
	{
		snowCell = 35;
		// Only this initializer sizes the splash arrays, which the rain branch indexes.
		effectX = new int[effectCount];
		effectY = new int[effectCount];
		effectSize = new int[effectCount];
		// One particle per cell of a 320x240 area: 76800 / 1225 = 62 here, and 76800 / 625 = 122
		// with a cell of 25.
		particleX = new int[(240 * 320) / (snowCell * snowCell)];
		particleY = new int[particleX.length];
		particleSize = new int[particleX.length];
		particleDrift = new int[particleX.length];
		snowDrifting = new boolean[particleX.length];
		snowCols = 320 / snowCell;
		snowRows = 240 / snowCell;
		for(int i=0; i<particleY.length; i++)
		{
			particleY[i] = (i / snowCols * snowCell) + Util.random(0, snowCell) + getViewY();
			particleX[i] = (i % snowRows * snowCell * 2) + Util.random(0, snowCell) + getViewX() - 160;
			particleSize[i] = 4 + Util.random(0, 2);
			particleDrift[i] = particleSize[i];
		}
	}

	private static void initSnow()
	{
		snowCell = 25;
		particleX = new int[(240 * 320) / (snowCell * snowCell)];
		particleY = new int[particleX.length];
		particleSize = new int[particleX.length];
		particleDrift = new int[particleX.length];
		snowDrifting = new boolean[particleX.length];
		snowCols = 320 / snowCell;
		snowRows = 240 / snowCell;
		for(int i=0; i<particleY.length; i++)
		{
			particleY[i] = (i / snowCols * snowCell) + Util.random(0, snowCell) + getViewY();
			particleX[i] = (i % snowRows * snowCell * 2) + Util.random(0, snowCell) + getViewX() - 160;
			particleSize[i] = 4 + Util.random(0, 16);
			particleDrift[i] = particleSize[i];
		}
	}

	private static void freeParticles()
	{
		particleX = null;
		particleY = null;
		particleSize = null;
		particleDrift = null;
		snowDrifting = null;
		effectActive = false;
	}

	// draws a white particle whose shape grows with size
	private static void drawStar(Graphics g, int x, int y, int size)
	{
		g.setColor(0xFFFFFF);
		// Sizes 0-3 draw nothing, and sizes of 20 or more match no case and draw nothing too.
		switch(size / 4)
		{
		case 0:
			break;
		case 1:
			g.drawLine(x, y, x, y);
			break;
		case 2:
			g.drawLine(x, y, x + 1, y + 1);
			g.drawLine(x, y, x - 1, y + 1);
			break;
		case 3:
			g.fillRect(x, y, 2, 2);
			break;
		case 4:
			// The pre-increments shift only the square. The decrements put the cross back at the
			// given x, y.
			g.fillRect(++x, ++y, 2, 2);
			g.drawLine(--x, --y, x + 3, y + 3);
			g.drawLine(x, y + 3, x + 3, y);
			break;
		}
	}

	public final void handleEvent(Board evt) {
		// The mutex is released first, for every event, even those that match no case.
		busy2 = false;
		switch(evt.kind)
		{
		default:
			switch(evt.code)
			{
			case 6:
				// The table entry is set before advanceScript so the script reads the new value.
				shortTable[1] = 0x84;
				advanceScript();
				break;
			}
			break;
		case 1:
			switch(evt.code)
			{
			case 1:
				gold += 20000;
				addItem(quickSlots[3], 1);
				evt.finish();
				break;
			case 2:
				quickSlots[10].owned = 1;
				quickSlots[22].owned = 1;
				activeSprites.addElement(quickSlots[10]);
				armorList.addElement(quickSlots[22]);
				evt.finish();
				break;
			case 3:
				addExperienceTimes(5);
				addItem(quickSlots[3], 1);
				evt.finish();
				break;
			case 4:
				addItem(quickSlots[31], 3);
				addItem(quickSlots[3], 1);
				evt.finish();
				break;
			case 5:
				boughtPass = true;
				break;
			case 6:
				shortTable[1] = 0x82;
				advanceScript();
				break;
			case 7:
				boughtVip = true;
				activeRoles.removeElement(quickSlots[4]);
				drawHoveredItemInfo();
				break;
			case 8:
				// The stack must not be empty here. The pop happens before the revive.
				actionStack.pop();
				reviveOnSpot();
				addExperienceTimes(3);
				evt.finish();
				break;
			case 9:
				activeSprites.addElement(quickSlots[9]);
				equipItem(quickSlots[9], weaponSlot);
				evt.finish();
				break;
			case 10:
				activeSprites.addElement(quickSlots[11]);
				equipItem(quickSlots[11], weaponSlot);
				evt.finish();
				break;
			case 11:
				activeSprites.addElement(quickSlots[12]);
				equipItem(quickSlots[12], weaponSlot);
				evt.finish();
				break;
			}
			break;
		}
	}

	private static String readTextResource(String path) {
		DataInputStream in = null;
		try {
			in = new DataInputStream("".getClass().getResourceAsStream(path));

			// skip the 3-byte header before the text
			in.skipBytes(3);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c = 0;
			while (true) {
				if ((c = in.read()) != -1) {
					baos.write(c);
				} else {
					break;
				}
			}
			byte[] bytes = baos.toByteArray();

			return new String(bytes, "UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResource(in);
		}
		// Reached only when reading or decoding threw.
		return null;
	}
}
