package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: holds the shared game state and drives startup and level loading.
public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font = smallFont;
    /**
     * Measured once from the class font when the class loads, so changing font later does not
     * update this width.
     */
    public static final int cjkCharWidth = font.charWidth('\u4e2d');
    public static final int fontHeight;
    public static boolean fastLoop;
    public static Image backBuffer2;
    public Graphics graphics;
    public static Main game;
    public boolean paused;
    public static boolean dirty;
    public static boolean isMenuOpen;
    public static boolean needsRefresh;
    public static boolean hasNextLevel;
    public static boolean awaitingInput;
    public static int chapter;
    public static int currentLevel;
    public static int mapOffsetY;
    public static int menuSelection;
    public static int startZ;
    public static int[] startXs;
    public static int[] colors2;
    public static Board dialog;
    public static Item[] quickSlots;
    public static int frameCounter3;
    public static Cursor2 cursor3;
    public int cursorIndex;
    public int bonusAttack;
    public int frameCount;
    public Cursor cursor;
    public static Unit[] sprites;
    public static int spriteCount;
    public static boolean blackout;
    public int frameCount2 = 0;
    public int[] gradientColors = {51, 4};
    public int[] colors = {16777215, 16777215};
    public static final short[] shortTable;
    public static int kind;
    public static int equipPage;
    public static int cellCount;
    public static short[][][] itemGrid;
    public static short[] rowBuffer;
    public static boolean dialogOpen;
    public static boolean commandPending;
    public static int roundIndex;
    public static int battleRound;
    public static Unit focusSprite;
    public static Unit activeSprite;
    public static long lastTickTime;
    public static Vector messageQueue;
    public static boolean autoPlay;
    public int counter;
    public static int state;
    private int lastKeyCode;
    private int keyCode;
    public int scrollOffset;
    public boolean busy;
    public static boolean loading;
    public boolean exiting;
    public static boolean autoSave;
    public static boolean fadeDone;
    public static int cameraScale;
    public static int cursorY;
    public static int bonusA;
    public static int bonusB;
    public static int[] fadeBuffer;
    public static boolean hasOverlay;
    public static int flashCount;
    public static byte bgmTrack;
    public static byte sfxTrack;
    public static byte keyPhase;
    public static boolean fadeActive;
    public static int fadeStep;
    public static int cursor2;
    public static final byte[] paletteA;
    public static final byte[] paletteB;
    public static boolean boundsEnabled;
    public static short[] bounds;
    public static int cameraX;
    public static int cameraY;
    public static int lastCommand;
    public static int commandDelay;
    public static int shakeTime;
    public static Unit cameraTarget;
    public static int cameraSpeed;
    public static int defaultWait;
    public static int cooldown;
    public static boolean cameraSettled;
    public static int animFrames;
    public static int animStep;
    public static boolean useBuffer;
    public static short[][][] tileLayers;
    public static Image[] tileImages;
    public static byte[] tileWidths;
    public static boolean mapReady;
    public static boolean wideMap;
    public static int layerCount;
    public static short[] layerCols;
    public static short[] layerRows;
    public static byte[] tileW;
    public static byte[] tileH;
    public static byte[] layerTypes;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int backTileWidth;
    public static int backTileHeight;
    public static int mapHeight;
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
    public static int shortTableCount;
    public static short[] shortTableValues;
    public static int[] overrideX;
    public static int[] overrideY;
    public static int[] entryOffsets;
    public static short[] entryPartsA;
    public static short[] entryPartsB;
    public static int groupCount;
    public static short[] groupIds;
    public static short[] groupSizes;
    public static short[][] groupItems;
    public static byte[][][] groupData;
    public static int scratchA;
    public static int scratchB;
    public static boolean battleActive;
    public static boolean flagK;
    public static boolean flagL;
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
    public static boolean flagA;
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
    public int frameCounter = 2;
    public static int snapX;
    public static int snapY;
    public static boolean flagP;
    public static boolean bgActive;
    public static int bgFrame;
    public static int bgCycle;
    public static int bgCycleMax;
    public static int[] bgColors;
    public static Vector floaters;
    public static int floatLife;
    public static int vignetteOffset;
    public static int vignetteTimer;
    public static final int textY;
    public static final int titleY;
    private static String[] lines;
    public static boolean inCutscene;
    private static String messageTitle;
    private static int messageX;
    private static int textTop;
    private static int messageY;
    private static int messageElapsed;
    private static int linesPerPage;
    private static int lineTotal;
    private static int pageStart;
    public static Vector wrapLines;
    public static String title;
    public static int titleIcon;
    public static int messageDuration;
    public static int messageTimer;
    public static boolean skipCutscene;
    public static StringBuffer buildBuf;
    public static Vector markers;
    public static int markStart;
    public static int markX;
    public static int markLen;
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
    public static boolean inMenuTransition;
    public static int menuTransitionStep;
    public static int gridOffsetX;
    public static boolean inDialog;
    public static int messageType;
    public static int messagePosition;
    public static int messageTicks;
    public static boolean messageCentered;
    public static short messageHoldTicks;
    public static Vector toastTexts;
    public static Vector toastPos;
    public static int toastSpacing;
    public static int difficulty;
    public static Cursor mainMenu;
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
    public static int baseHp;
    public static int attack;
    public static int gold;
    public static Vector effectQueue;
    public static Vector itemSlots;
    public static Vector skillSlots;
    public static int itemIndex;
    public static int skillIndex;
    public static Item equippedSkill;
    public static Item armorSlot;
    public static Vector activeSprites;
    public static Vector armorList;
    public static Vector activeSkills;
    public static Vector activeRoles;
    public static Vector bagItems;
    public static int[] soulCosts;
    public static int[] slotCounts;
    public static String[] elementNames;
    public static int[][] groupSlots;
    public static int displayLevel;
    public static int barCurrent;
    public static int barMax;
    public static int[] iconIds;
    public static int currentIconIndex;
    public static int autoSupplyTicks;
    private static final int[] levelValues;
    private static Cursor skillMenu;
    private static Cursor armorCursor;
    private static Cursor itemCursor;
    public static TextPanel renderer;
    private static Cursor bagScroll;
    public static int bagColumns;
    public static int[] roleIds;
    public static boolean skillDetailOpen;
    public static int confirmWidth;
    public static int confirmMax;
    public static int buyCount;
    public static boolean isConfirmFocused;
    public static boolean purchasePending;
    public static Item refineTarget;
    public static Item equipTarget;
    public static Item pendingPurchase;
    public static Item soulTarget;
    public static int soulType;
    public static int battleMaxY;
    public static int battleMinY;
    public static boolean equipPending;
    public static int frameCounter2;
    public static Stack actionStack;
    public static final String[] storyMenu;
    public static final String[] chapterNames;
    public static final String[] mainMenu2;
    public static final String[] saveNames;
    public static final String[] skillNames;
    public static final String[] weaponNames;
    public static final String[] itemNames;
    public static final String[] keyNames;
    public static final String[] confirmOptions;
    public static final String[] stoneNames;
    public static final String[] soulNames;
    public static final String[] itemNames2;
    public static boolean boughtPass;
    public static boolean boughtVip;
    public static boolean insufficientGold;
    public static String title2;
    public static boolean busy2;
    public static boolean flagF;
    public Counter gSave1;
    public Counter gSave2;
    public Counter activeSaveSlot = null;
    public int menuLeft = 4;
    public int menuTop = 0;
    public int cellSize = 16;
    public static boolean isHovering;
    public int menuOffsetY = 0;
    public int menuVelocity = 0;
    public static Unit bossUnit;
    /**
     * Four groups of eight-int rows, with 8, 9, 9 and 10 rows. Code that indexes this table must
     * respect each group's own row count.
     */
    public int[][][] skillTable = {{{1, 0, 1, 2, 0, 1, 0, 0}, {2, 0, 2, 0, 1, 0, 0, 1}, {3, 1, 2, 0, 0, 0, 1, 1},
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
    public int cellHeight2 = 26;
    public int cellSpacing = 10;
    public int cellPadding = 2;
    /**
     * Derived when the instance is built: 26 - 2 * 2 = 22. Changing cellHeight2 or cellPadding
     * later does not update it.
     */
    public int innerCellHeight = cellHeight2 - cellPadding * 2;
    public int boardScrollX = 0;
    public int boardScrollY = 0;
    public static int dexterity;
    public static int[] cellHealth;
    public static boolean[] cellActive;
    public static int[] cellMaxHealth;
    public static int[] cellThreshold;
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
    public static int lastKeyX;
    public static int lastKeyY;
    public static int defaultMenuAction;
    public static boolean pendingSoundAction;
    private static String[] wrappedLines;
    private static int textCharIndex;
    public static Vector lineBuffer;
    private static String textValue;
    private static int textWidth;
    private static int linesRemaining;
    private static int linesPerPage2;
    private static int visibleLineCount;
    private static int lineTimer;
    public static int textReturnScreen;
    public static int comboCount;
    public static int comboTimer;
    public Unit battleSprite;
    public static boolean effectActive;
    public static int effectMode;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectSize;
    public static int effectCount;
    private static int snowCell;
    private static int snowCols;
    private static int snowRows;
    private static int[] rainX;
    private static int[] rainY;
    private static int[] rainLength;
    private static int[] rainOffset;
    private static boolean[] snowDrifting;
    public int fB;

    static {
        font.charWidth('A');
        fontHeight = font.getHeight();
        fastLoop = false;
        isMenuOpen = true;
        hasNextLevel = true;
        mapOffsetY = -1;
        menuSelection = -1;
        startZ = -1;
        cursor3 = new Cursor2();
        sprites = new Unit[300];
        // Twenty slots. clearJTable zeroes index 0 and indices 3 and up, but leaves indices 1 and
        // 2 as they are.
        shortTable = new short[20];
        equipPage = -1;
        cellCount = -1;
        dialogOpen = false;
        messageQueue = new Vector();
        state = 7;
        fadeDone = true;
        cameraScale = 1;
        // One int per pixel of the 320x240 screen: 320 * 240 = 76800.
        fadeBuffer = new int[76800];
        sfxTrack = -1;
        keyPhase = 0;
        paletteA = new byte[]{10, -8, 5, -5, 2, -2};
        paletteB = new byte[]{1, -1, 1, -1};
        boundsEnabled = false;
        bounds = new short[4];
        cameraSpeed = 3;
        defaultWait = 1;
        cooldown = 12;
        useBuffer = true;
        // One cache slot per image path, so an index into ImageList.paths also indexes this cache.
        imageCache = new Object[ImageList.paths.length];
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
        // Two lines of text with 1px spacing each, plus a 10px margin. titleY mirrors this
        // distance up from the bottom of the 240px screen.
        textY = (font.getHeight() + 1) * 2 + 10;
        titleY = 240 - textY;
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
        baseHp = 200;
        attack = 100;
        gold = 1000;
        effectQueue = new Vector();
        itemSlots = new Vector();
        skillSlots = new Vector();
        itemIndex = 0;
        skillIndex = 0;
        activeSprites = new Vector();
        armorList = new Vector();
        activeSkills = new Vector();
        activeRoles = new Vector();
        bagItems = new Vector();
        soulCosts = new int[]{2000, 3000, 4000, 5000, 6000};
        slotCounts = new int[]{-1, -1, -1, -1, -1};
        elementNames = new String[]{"\u9752\u9f99", "\u767d\u864e", "\u6731\u96c0", "\u7384\u6b66", "\u9e92\u9e9f"};
        groupSlots = new int[][]{{0, 1}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}};
        iconIds = new int[]{72, 73, 74, 75, 76};
        levelValues = new int[]{5, 6, 7, 8, 9, 10, 11, 12};
        renderer = new TextPanel();
        bagColumns = 8;
        roleIds = new int[]{0, 1, 2, 6, 7, 8, 18, 19, 20, 21, 23, 29, 30};
        confirmWidth = 100;
        confirmMax = 100;
        buyCount = 1;
        isConfirmFocused = true;
        purchasePending = false;
        battleMaxY = 160;
        battleMinY = 150;
        equipPending = true;
        actionStack = new Stack();
        String[] scoreMenu = {"\u79ef\u5206\u5956\u52b1", "\u79ef\u5206\u67e5\u8be2", "\u79ef\u5206\u89c4\u5219",
                "QQ\u793e\u533a"};
        storyMenu = new String[]{"\u52c7\u58eb\u5956\u52b1", "\u5148\u950b\u5956\u52b1", "\u731b\u5c06\u5956\u52b1",
                "\u65e0\u53cc\u5956\u52b1"};
        chapterNames = new String[]{"\u864e\u7262\u5173", "\u5e38\u5c71", "\u4e0b\u90b3\u57ce\u5916", "\u4e0b\u90b3"};
        mainMenu2 = new String[]{"\u4e24\u4e07\u94f6\u4e24", "\u9b3c\u795e\u5957\u88c5", "\u8fde\u53475\u7ea7",
                "\u8d85\u7ea7\u70bc\u5316\u77f3", "\u5929\u4e0b\u65e0\u53cc"};
        saveNames = new String[]{"\u9053\u5177\u5546\u5e97", "\u4fdd\u5b58\u8fdb\u5ea6", "\u5730\u56fe\u63d0\u793a",
                "\u6e38\u620f\u97f3\u4e50", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        skillNames = new String[]{"\u4f7f\u7528", "\u53d6\u6d88"};
        weaponNames = new String[]{"\u70bc\u5316", "\u6ce8\u9b42", "\u88c5\u5907", "\u53d6\u6d88"};
        itemNames = new String[]{"\u5347\u7ea7", "\u8bbe\u7f6e", "\u53d6\u6d88"};
        keyNames = new String[]{"1", "3", "7", "9"};
        confirmOptions = new String[]{"\u786e\u5b9a", "\u53d6\u6d88"};
        stoneNames = new String[]{"\u8d85\u7ea7\u70bc\u5316\u77f3(100%\u6210\u529f\u7387)",
                "\u5927\u70bc\u5316\u77f3(50%\u6210\u529f\u7387)", "\u5c0f\u70bc\u5316\u77f3(30%\u6210\u529f\u7387)"};
        soulNames = new String[]{"\u9752\u9f99\u4e4b\u9b42(10%\u4e2d\u6bd2)", "\u767d\u864e\u4e4b\u9b42(10%\u66b4\u51fb)",
                "\u6731\u96c0\u4e4b\u9b42(5%\u5438\u8840)", "\u7384\u6b66\u4e4b\u9b42(5%\u7834\u9632)",
                "\u9e92\u9e9f\u4e4b\u9b42(5%\u6655\u7729)"};
        itemNames2 = new String[]{"\u662f", "\u5426"};
        title2 = "\u79ef\u5206\u89c4\u5219:^\u89d2\u8272\u7b49\u7ea7\uff1a\u6bcf\u7ea730\u5206^\u6700\u9ad8\u751f\u547d\uff1a\u6bcf5\u70b9\u7ed91\u5206^\u83b7\u5f97\u6b66\u5668\u6570\uff1a\u6bcf\u4ef6300\u5206^\u83b7\u5f97\u9632\u5177\u6570\uff1a\u6bcf\u4ef6300\u5206";
        String[] tradeOptions = {"\u8d2d\u4e70", "\u5356\u51fa"};
        cellHealth = new int[5];
        cellActive = new boolean[5];
        cellMaxHealth = new int[5];
        cellThreshold = new int[5];
        defaultMenuAction = 1;
        lineBuffer = new Vector();
        effectCount = 20;
        snowCell = 25;
    }

    /**
     * Returns the canvas registered in Main, not the static game field.
     */
    public static GameCanvas getGame() {
        return Main.canvas;
    }

    /**
     * Order matters here. game is set before Board receives main, and the back buffer and its
     * Graphics exist before clearScreen and setState use them. The game thread starts last, so
     * run() only sees fields that are fully set.
     */
    public GameCanvas(Main main) {
        game = main;
        dialog = new Board(main, this, "GSsms", 23, 82);
        previousScreen = 1;
        backBuffer2 = Image.createImage(320, 240);
        graphics = backBuffer2.getGraphics();
        clearScreen(graphics);
        gSave1 = new Counter("GSave1");
        gSave2 = new Counter("GSave2");
        TextRenderer.load("/fonts.bin");
        setState(1, 6, (Object[])null);
        ((Canvas)this).setFullScreenMode(true);
        clearJTable();
        this.helpText[0] = readTextResource("/help.txt");
        this.helpText[1] = readTextResource("/about.txt");
        (new Thread(this)).start();
    }

    /**
     * Resets only indices 0 and 3 and up; indices 1 and 2 keep their values across this call.
     */
    private static void clearJTable() {
        shortTable[0] = 0;

        for(int index = 3; index < shortTable.length; ++index) {
            shortTable[index] = 0;
        }

    }

    /**
     * A collection runs before every command, including the ones that do nothing (45, 47, 49).
     * This frees memory before a load such as runFrame or initGame.
     */
    private void handleCommand(int command) {
        System.gc();
        switch(command) {
            case 1:
                loadImage(51);
                return;
            case 10:
                this.runFrame();
                break;
            case 45:
                return;
            case 47:
                return;
            case 49:
                return;
            case 50:
                initGame();
                return;
            default:
                break;
        }

    }

    /**
     * Drops every frame reference of the battle sprite before dropping the sprite itself. Then,
     * whatever the action, it clears the image cache and requests a collection.
     */
    private void handleKeyAction(int action) {
        int index;
        switch(action) {
            case 4:
                if (battleSprite != null) {
                    for(index = 0; index < battleSprite.frames.length; ++index) {
                        battleSprite.frames[index] = null;
                    }

                    battleSprite = null;
                }

                clearAnimCache();
                break;
            case 10:
            case 13:
                this.resetState2();
                break;
            default:
                break;
        }

        clearImageCache();
        System.gc();
    }

    /**
     * Builds one Item per ItemTable entry. ItemTable therefore needs more entries than the largest
     * roleIds value (30), and at least 5 for the non-VIP slot. activeRoles is appended to without
     * being cleared, so each call adds the roles again. runFrame calls this only while
     * hasNextLevel is true, then clears that flag.
     */
    private static void loadGameData() {
        ItemTable.load();
        EnemyTable.load("/Enemy.bin");
        SkillTable.load("/Skill.bin");
        FeeTable.load("/Fee.bin");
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
    private static void createHolders() {
        bagScroll = new Cursor(32, 32, true);
        skillMenu = new Cursor(activeSprites.size(), 4, false);
        itemCursor = new Cursor(activeSkills.size(), 4, false);
        armorCursor = new Cursor(armorList.size(), 4, false);
        mainMenu = new Cursor(5, 5, true);
    }

    /**
     * New-game reset. Every item returns to its defaults, and the starting equipment is
     * quickSlots[5] plus quickSlots[17] with slot -1. Every skill goes back to level 0, and the
     * four quick slots are emptied with -1.
     */
    private static void resetState() {
        for(int index = 0; index < quickSlots.length; ++index) {
            quickSlots[index].reset();
        }

        activeSprites.removeAllElements();
        armorList.removeAllElements();
        activeSprites.addElement(quickSlots[5]);
        armorList.addElement(quickSlots[17]);
        equippedSkill = (Item)activeSprites.elementAt(0);
        equippedSkill.slot = -1;
        armorSlot = (Item)armorList.elementAt(0);
        armorSlot.slot = -1;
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
    private void runFrame() {
        needsRefresh = false;
        comboCount = 0;
        comboTimer = 0;
        // The static tables and cursors are built once; hasNextLevel is then cleared so later
        // calls skip this step.
        if (hasNextLevel) {
            loadGameData();
            createHolders();
            hasNextLevel = false;
            mapOffsetY = -1;
            menuSelection = -1;
        }

        // isMenuOpen marks a new game: state is reset, gold is set to 4000, and current MP is
        // filled from baseHp. It is cleared at the end of this method, so the next call counts as
        // a level change.
        if (isMenuOpen) {
            mapOffsetY = -1;
            menuSelection = -1;
            resetState();
            clearJTable();
            resetFade();
            displayLevel = 1;
            dexterity = 1;
            chapter = 0;
            shortTable[0] = 0;
            barCurrent = 0;
            barMax = 0;
            gold = 4000;
            currentMp = baseHp;
            initCellArrays();
        }

        // Save data is applied after any new-game reset so that the loaded values win.
        // awaitingInput is cleared so the save is loaded only once.
        if (activeSaveSlot != null && awaitingInput) {
            mapOffsetY = -1;
            menuSelection = -1;
            initCellArrays();
            loadArchive(activeSaveSlot);
            awaitingInput = false;
        }

        initObjectPool();
        loadCompressedData(chapter);
        int header;
        int groups;
        // The header must be parsed before the groups, and the groups before the scripts, because
        // each result feeds the next call.
        loadScripts(groups = parseGroups(header = parseHeader()));

        for(int index = 0; index < shortTableValues.length; ++index) {
            short animId;
            loadAnim(animId = shortTableValues[index]);
            loadAnimImages(animId, false);
        }

        loadMapLayers(0, chapter);
        initMapSize();
        visibleCount = 0;
        activeCount = 0;
        // Sized after loadCompressedData, which sets entryCount. Every entry starts at -1, meaning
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
            sprite.enter();
            // A position override applies only if load or enter changed this entry away from -1,
            // and never to type-2 sprites.
            if (overrideX[index] != -1 && sprite.type != 2) {
                sprite.x = overrideX[index];
                sprite.posX = startXs[index];
                sprite.posY = colors2[index];
                sprite.posZ = 0;
            }

            collectVisible(index);
            activeCount++;
        }

        // -1 in either value means no spawn point, and the player keeps the position the map gave
        // it. Both values must be set for the override to apply.
        if (mapOffsetY != -1 && menuSelection != -1) {
            Unit.player.posX = mapOffsetY;
            Unit.player.posY = menuSelection;
            Unit.player.posZ = 0;
        }

        // The camera follows only after the spawn override, so it uses the player's final
        // position.
        followSprite(Unit.player, true);
        // On a new game the level comes from displayLevel and the resulting attack is saved. On a
        // level change, stats are reloaded first and then the saved attack is written back, so the
        // carried-over value overrides the recalculated one.
        if (isMenuOpen) {
            Unit.player.level = (byte)displayLevel;
            Unit.player.loadStats();
            updateLevelLabel();
            Unit.resetPlayer();
            attack = Unit.player.attack;
        } else {
            Unit.player.loadStats();
            updateLevelLabel();
            Unit.player.attack = attack;
        }

        // With DebugConfig.enabled, images are not preloaded and the overlay is not prepared.
        if (!DebugConfig.enabled) {
            preloadImages();
            prepareOverlay();
        }

        applyFade(currentIconIndex);
        // startFade runs only on level changes, not on a new game. isMenuOpen is still true at
        // this point for a new game, so it must be checked before it is cleared below.
        if (!isMenuOpen) {
            startFade(bonusB);
        }

        isMenuOpen = false;
    }

}
