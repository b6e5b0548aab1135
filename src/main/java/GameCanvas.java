import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen Nokia canvas that also runs as a Runnable; nearly all game, menu and match state
 * lives in static fields, so only one instance is meaningful at a time.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // -- Static fields --

    public static Graphics screenGraphics;
    private static int flipFlag;
    private static long previousTime;
    public static long currentTime;
    public static long frameDelta;
    public static int frameCounter;
    public static int commandCode;
    public static int selectedIndex;

    private static int animFrame3;
    private static int animFrameTarget;
    private static boolean redrawRequested;
    private static boolean firstPaint;
    private static int[] slotFlagBuffer;
    public static int difficulty2;
    private static int firstRun;
    private static int displayScore;
    private static int timersFrozen;
    private static int saveFlagsExtra;
    private static int dataSource;
    public static int currentPlayer;
    private static int saveSubversion;
    public static int frameCounter2;
    public static int difficulty3;
    public static int pendingCount;
    private static int introShown;
    public static int lastIndex;
    public static int mapIndex;
    private static int saveFieldC;
    public static int count;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    public static int counterR;
    public static int counterS;
    public static boolean paused2;
    public static boolean helpPending;
    public static byte[] matchScores;
    public static byte[] playerStats;
    public static long achievementFlags;
    public static byte[] buffer;
    public static byte[] imageData;
    private static byte[] difficultyBonus;
    public static int[] cursorValues;
    public static byte[] cacheBytes;

    private static byte[] altStringTable;
    private static int menuChoice;

    private static int prevKeys;
    private static int inputState;

    private static int queueHead;
    private static int queueTail;
    /**
     * keyEventMasks, keyEventTypes and keyCodeQueue all get a fixed capacity of 16 when the class
     * loads. Their lengths should stay in step if any of them is resized.
     */
    private static int[] keyEventMasks = new int[16];
    private static int[] keyEventTypes = new int[16];
    private static int eventCount;

    private static int[] keyCodeQueue = new int[16];

    private static int fieldCellsY;
    private static int fieldCellsX;

    static int currentStateValue;

    // Cached name hashes
    private static int startGameId = "StartGame".hashCode();
    private static int subStep;
    /**
     * The ids come from String.hashCode, whose formula is fixed by the Java language. The values
     * are therefore the same on every VM, and they only match ids computed from the identical
     * string.
     */
    public static final int loadMenuId = "LoadMenu".hashCode();
    private static int loadTarget;
    private static int loadStep;

    public static Image backgroundImage;
    private static Image cachedImage;
    public static Image alternateImage;
    private static AnimationPlayer activeWidget;
    private static Image backImage2;
    public static Image backImage;
    public static AnimationPlayer menuModel;
    private static byte[] archiveData;
    public static byte[] dataBlock;

    public static final int menuGameHash = "MenuGame".hashCode();
    public static int currentScreen;
    public static int returnState;
    private static int nextState;
    private static int cheatIndex;
    public static boolean cheatEnabled;
    public static int cursorRow;
    public static int menuSelection;
    public static int itemCount;
    public static int currentRound;
    public static int rankIndex;
    private static int savedRow;
    private static int savedOffset;
    private static int savedRound;
    public static int homeTeam;
    public static int awayTeam;
    private static int homeFlag;
    private static int awayFlag;
    private static int cursorX;
    private static int cursorY;
    private static boolean needsListRefresh;
    public static String currentLabel;
    public static int activeUnit;
    public static int health;
    static short[][][] tileMap;
    private static int[] matchList;
    private static boolean homeSideSelected;
    private static int[] helpTextIndices;
    private static int[] groupIndex;
    private static int[] slotList;
    static int[] rowOffsets;
    private static int[] menuIds;
    private static int[] labelIndicesO;
    private static int[] labelIndicesP;
    private static int[] labelIndicesQ;
    private static int[] labelIndicesR;
    private static int[] labelIds;
    private static int[] teamNameIds;
    static int[] colOffsets;
    private static int[] shortNameIds;
    private static int[] playerNameIds;
    private static int[] groupNameIds;
    /**
     * Eight rows of four that together hold each value from 0 to 31 exactly once. For example,
     * cellTable[7][0] is 0 and cellTable[4][0] is 31. The field is final, but the inner arrays can
     * still be written.
     */
    public static final int[][] cellTable = {{24, 28, 5, 3}, {10, 29, 16, 30}, {17, 1, 12, 21}, {9, 8, 22, 4}, {31, 2, 19, 18}, {6, 20, 14, 26}, {15, 25, 11, 13}, {0, 7, 23, 27}};
    private static int progressId;
    private static int exitId;
    public static long lastActionTime;
    public static int lastKeyCode;
    public static boolean flagAD;
    static int[] menuItemIndices;
    private static int[] labelIndicesZ;
    static int[] tableAF;
    static int[] tableAG;
    static int[] tableAH;
    static int[] tableAI;
    private static int[] labelIndicesA;
    private static int[] colorGB;
    static int[] tableAJ;
    static int[] tableAK;

    static int[] tableAL;
    static int[] selectionPath;

    private static Image splashImage;
    public static int scrollY;
    public static String titleText;
    private static int menuSelection2;

    private static short[][] mapCells;

    private static int currentResource;
    private static InputStream resourceStream;
    private static int resourceLength;
    private static byte[] resourceBuffer;
    private static boolean[] lockFlags;

    private static int currentSound;
    private static long lastStopTime;
    public static int currentMusic;
    private static int firstSound;

    public static AnimationPlayer regularFont;
    public static AnimationPlayer backdropModel;
    private static AnimationPlayer symbolFont;
    public static AnimationPlayer activeFont;
    public static AnimationPlayer leftModel;
    public static AnimationPlayer rightModel;
    public static AnimationPlayer spriteSetOverlay;
    public static AnimationPlayer bottomModel;

    public static boolean[] fireHeld;
    public static int[] fireTarget;

    private static int queueSize;

    private static int activeSpriteGroup;
    public static AnimationPlayer upperHud;
    public static AnimationPlayer lowerHud;
    public static AnimationPlayer overlayModel;
    public static int cameraX;
    public static int cameraY;
    public static int deltaX;
    public static int deltaY;
    private static int cameraVelX;
    private static int cameraVelY;
    public static long cameraTimer;
    public static int pointerX;

    public static int focusY;
    public static int centerXBase;
    public static int centerXScale;
    public static int centerXOffset;
    public static int centerYOffset;

    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static boolean clipActive;

    public static boolean attackReady;
    public static int dialogType;
    public static int menuItemCount;
    public static int menuPhase;
    public static int transitionDelay;
    public static String[] menuLabels;

    public static String[] labelsAT;
    public static String dialogTitle;
    public static int selectedMenuId;
    public static long menuStartTick;
    public static boolean reversedView;
    public static int focusedItem;
    public static byte licenseState;
    private static int animTickX;
    private static int animTickY;
    private static boolean animPhaseX;
    private static boolean animPhaseY;
    public static boolean menuPending;
    // Message captions
    public static String[] labelsBB;
    private static boolean backgroundDirty;
    public static boolean flagBC;
    public static String homeFirstName;
    public static String awayLastName;
    public static String homeLastName;
    public static String awayFirstName;
    public static int countBH;
    public static int countBI;
    public static int phase;
    public static int stage;
    public static int countBL;
    public static int countBM;
    public static int countBN;
    public static int countBO;
    public static int colorTheme;
    public static int focusIndex;
    public static int lastSelection;
    public static int gameState;
    public static int countBT;
    public static int countBU;
    public static boolean flagBV;
    public static int difficulty;
    public static int savedScreen;
    public static int savedSubScreen;
    public static int savedSelection;
    public static int busyFlag;
    private static int slotCount;
    public static int activeUnit2;
    public static int pendingAction;
    public static int countBD;
    public static int countBE;
    public static int focusedSlot;
    public static int cameraLocked;
    public static byte[] dataBH;
    public static byte[] defaultBuffers;
    public static byte[] dataBJ;
    public static byte[] savedBufferA;
    public static byte[] savedBufferB;
    public static byte[] savedBufferC;
    public static int[] keyHistory;
    public static int countBO2;
    public static boolean idleFlag;
    public static boolean gameOver;
    public static long elapsedTicks;
    public static long bonusPoints;
    public static boolean bonusActive;
    public static boolean flagBU;
    public static boolean flagBV2;
    public static boolean locked;
    public static boolean autoPlay;
    public static boolean menuActive;
    public static boolean flipSides;
    public static byte[] paletteData;
    public static int countCB;
    public static int animFrame;
    public static int countCD;
    public static long effectTimer;
    private static long idleTimer;
    private static long lastKeyBits;
    public static long timeCF;
    public static int countCG;
    public static boolean flagCH;
    public static boolean spawnPending;
    public static boolean refreshPending;
    public static boolean keyLeftHeld;
    public static boolean confirmRequest;
    public static boolean flagCM;
    public static boolean spawnNeeded;
    public static boolean paused;
    public static boolean flagCP;
    public static boolean flagCQ;
    public static boolean flagCR;
    public static boolean hasTarget;
    public static boolean flagCT;
    public static long timeCU;
    public static int loadPhase;
    public static int delayFlag;
    public static int countCX;
    public static int actionState;
    public static long shakeTimer;
    public static long timeCA;
    public static long cooldownTimer;
    public static int scoreBand;
    public static boolean flagA;
    public static boolean effectActive;
    public static int scrollMode;

    public static int cameraAngle;
    public static int aimAngle;
    public static int countCI;
    public static boolean flagCJ2;
    public static int movingUnit;
    public static int countCL;
    public static int attackerUnit;
    public static int countCN;
    public static int countCO;
    public static int consecutiveHits;
    public static int selectedSlot;
    public static int countCR;
    public static boolean flagCS2;
    private static int counterHF;
    private static int counterHG;
    private static int counterHH;
    public static long savedTimer;
    public static int savedScroll;
    public static int savedFlag;
    public static int countCW2;
    public static int countCX2;
    public static int countCY2;
    public static int countCZ;
    public static boolean flagDA;
    public static boolean endShown;
    public static boolean flagDC;
    public static boolean flagDD;
    public static boolean flagDE;
    public static boolean flagDF;
    public static boolean flagDG;
    public static boolean flagDH;
    public static boolean flagDI;
    public static boolean flagDJ;
    public static int countDK;
    public static int countDL;
    public static int countDM;
    public static int[][] gridDN;
    private static int randomMode;
    public static boolean flagDO;
    public static boolean flagDP;
    public static int countDQ;
    public static int countDR;
    public static int countDS;
    public static int countDT;
    private static int currentPreset;
    public static AnimationPlayer statsModel;
    public static Image hudImage;
    static int countDW;
    private static int shiftX;
    public static int originX;
    private static int shiftY;
    private static int shiftZ;
    private static int counterHN;
    public static int cameraX2;
    public static int cameraY2;
    public static int savedX;
    public static int focusY2;
    public static int countDC;
    public static int countDD;
    public static int countDE;
    private static int counterHO;
    private static int counterHP;
    public static long bounceSpeed;
    public static long turnTimer;
    private static int animCode;
    private static int counterHR;
    public static int flags;
    public static boolean ballMoving;
    private static boolean ballLanded;
    public static boolean ballStopped;
    private static boolean cursorVisible;
    public static AnimationPlayer cameraModel;
    private static int counterHU;
    public static int bounceCount;
    // Parallel arrays for entity tracking
    public static int[] tableDM;

    public static byte[][] unitStats;
    public static int[] cellTypes;
    public static int[] itemOffsets;
    public static int[] velX;
    public static int[] velY;
    public static int[] animFrame2;
    public static int[] animTimer;
    public static int[] animCounts;
    public static int[] animOffsets;
    public static int[] animSpeeds;
    public static int[] posX;
    public static int[] posY;
    public static int[] tileSizes;
    public static int[] unitSpriteAlt;
    public static int[] spawnX;
    public static int[] spawnY;
    public static int[] lastX;
    public static int[] lastY;
    public static int[] unitGroup;
    public static byte[] hp;
    public static long[] cooldownTimer2;
    public static int[] unitOwner;
    public static int[] unitIsPlayer;
    public static int[] layerLoops;
    public static int[] layerWeights;
    public static int[] attackRange;
    public static short[][] meshVertices;
    public static int[] actionCount;
    public static int[][][] actions;
    public static int[] chosenAction;
    public static int[] materialOffsets;
    public static int[] attackCounter;
    public static int[] spriteIndex;
    public static int[] textureWidths;
    public static byte[] spriteGroup;
    public static int[] textureHeights;
    public static boolean[] hasArmor;
    public static boolean[] moving;
    public static boolean[] textureDirty;
    public static int[] unitFlags;

    public static AnimationPlayer[] animations;
    public static int[] clipStarts;
    public static int[] clipEnds;
    public static int[] unitKind;
    public static int[] clipFlags;
    public static int[][] pathX;
    public static int[][] pathY;
    public static int[] eventTimes;
    public static int[] eventIds;
    public static int[] soundIds;
    public static int[] soundVolumes;
    public static boolean hasCaptain;
    private static boolean cancelled;
    private static AnimationData animator;
    private static byte[] animData;
    public static int[] activeNodeIds;
    public static int[] groupBase;
    public static int[] baseX;
    public static int[] actorIds;
    public static int[] actorX;
    public static int[] actorY;
    public static boolean[] activeMask;
    public static int[] actorHealth;
    public static int[] actorTargets;
    public static int[] actorAngles;
    public static int[] actorSpeeds;
    public static short[][][] actorPaths;
    public static byte[] actorKinds;
    public static int[] actorLevels;
    public static int[] groupKind;
    public static int[] playerSide;
    public static int[] spawnIds;

    public static int[] spawnCounts;
    public static byte[][] spawnData;
    public static int[] groupPhase;
    public static int[] groupDone;
    public static int[] groupLocked;
    public static int[] comboTimes;
    public static short[] comboIds;
    public static int pendingIndex;
    private static int[] playOrder;
    static int orderStart;
    static int orderEnd;
    private static boolean soundReady;
    private static Object[] soundPlayers;
    private static Player activePlayer;
    private static boolean soundOn;
    private static int activeTrack;

    static {
        byte[] leftColumns = {13, 10, 9};
        byte[] rightColumns = {12, 11, 5};
        byte[] rightColumnsCopy = {12, 11, 5};
        // Twelve ascending entries starting at 0. Any change must keep them ascending, since each
        // entry is greater than the one before it, for example 0, 115, 230.
        helpTextIndices = new int[]{0, 115, 230, 327, 429, 517, 626, 739, 818, 897, 990, 1085};
        byte[] rowStarts = {0, 12, 23};
        // groupIndex and slotList both have 14 entries. Code that indexes one with a position
        // taken from the other relies on the lengths staying equal.
        groupIndex = new int[]{0, 4, 8, 1, 5, 8, 10, 10, 9, 6, 2, 9, 7, 3};
        slotList = new int[]{0, 1, 4, 5, 8, 8, 10, 10, 9, 9, 6, 7, 2, 3};
        // Sixteen entries, where -1 appears only at indices 9, 11, 13 and 15. A reader must check
        // for -1 before using an entry as an array index.
        rowOffsets = new int[]{3, 5, 2, 4, 9, 11, 8, 10, 1, -1, 0, -1, 7, -1, 6, -1};
        int[] colorCycle = {4156, 3163835, 8066, 8066, 3163835, 4156};
        menuIds = new int[]{774, 1453, 801};
        labelIndicesO = new int[]{1495, 1498};
        labelIndicesP = new int[]{1482, 1489};
        labelIndicesQ = new int[]{888, 893, 897};
        labelIndicesR = new int[]{914, 921, 928};
        // The seven ids are symmetric around index 3 (2520, 2524, 2529, 2535, 2529, 2524, 2520),
        // so index i and index 6 - i give the same id.
        labelIds = new int[]{2520, 2524, 2529, 2535, 2529, 2524, 2520};
        int[] shortLabelIds = {47, 52};
        int[] longLabelIds = {1399, 1417, 1425, 1433};
        byte[] teamOrder = {14, 28, 10, 19, 6, 25, 30, 7, 32, 21, 15, 5, 26, 16, 17, 1, 18, 9, 2, 8, 24, 3, 29, 20, 4, 31, 11,
                23, 22, 12, 27, 13};
        // teamNameIds and colOffsets start with identical contents but are separate arrays.
        // Writing to one does not change the other.
        teamNameIds = new int[]{1553, 1559, 1565, 1571, 1579, 1587, 1594, 1605, 1615, 1624, 1631, 1637, 1645, 1654, 1661, 1669,
                1676, 1684, 1689, 1695, 1703, 1712, 1721, 1729, 1734, 1741, 1750, 1757, 1766, 1775, 1782, 1789};
        colOffsets = new int[]{1553, 1559, 1565, 1571, 1579, 1587, 1594, 1605, 1615, 1624, 1631, 1637, 1645, 1654, 1661, 1669,
                1676, 1684, 1689, 1695, 1703, 1712, 1721, 1729, 1734, 1741, 1750, 1757, 1766, 1775, 1782, 1789};
        int[] teamColorLabelIds = {1931, 1939, 1931, 1931, 1931, 1925, 1931, 1931, 1931, 1925, 1925, 1925, 1931, 1939, 1931, 1931,
                1931, 1939, 1931, 1939, 1931, 1931, 1944, 1925, 1925, 1931, 1939, 1925, 1931, 1931, 1944, 1925};
        // Thirty-two entries spaced exactly 4 apart, from 1797 up to 1921. This matches the 32
        // entries of teamNameIds, so the same team index fits both.
        shortNameIds = new int[]{1797, 1801, 1805, 1809, 1813, 1817, 1821, 1825, 1829, 1833, 1837, 1841, 1845, 1849, 1853, 1857,
                1861, 1865, 1869, 1873, 1877, 1881, 1885, 1889, 1893, 1897, 1901, 1905, 1909, 1913, 1917, 1921};
        int[] statusLabelIds = {2183, 2191, 2199};
        // Forty-two entries, which is more than the 32 team entries, so a team index alone does
        // not cover the whole range.
        playerNameIds = new int[]{1953, 1957, 1961, 1965, 1970, 1975, 1980, 1985, 1990, 1995, 2000, 2005, 2011, 2017, 2023, 2029,
                2035, 2041, 2046, 2051, 2056, 2061, 2067, 2073, 2079, 2085, 2091, 2097, 2103, 2109, 2115, 2120, 2125,
                2130, 2135, 2141, 2147, 2153, 2159, 2165, 2171, 2177};
        int[] pairLabelIds = {1417, 1425};
        groupNameIds = new int[]{2430, 2436, 2442, 2447};
        int[] teamConferenceFlags = {0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 1, 0};
        int[] extraLabelIds = {2320, 2328, 2404, 2414, 1425};
        int[][] formationSlots = {{0, 1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 2, 3, -1, -1, -1, -1, -1, -1},
                {2, 4, 5, 6, 7, 8, -1, -1, -1, -1}, {23, 24, -1, -1, -1, -1, -1, -1, -1, -1},
                {12, 14, 15, 16, 17, 18, 19, 20, 21, 22}};
        int[] formationSizes = {2, 4, 6, 2, 10};
        progressId = "LoadGame".hashCode();
        exitId = "InGame".hashCode();
        int[] positionOffsets = {1366, 1417, 1472};
        menuItemIndices = new int[]{210, 234, 200, 1996, 217};
        labelIndicesZ = new int[]{283, 286};
        tableAF = new int[]{381, 387, 394};
        tableAG = new int[]{1515, 1569, 1623};
        tableAH = new int[]{1806, 1854, 1924};
        tableAI = new int[]{1676, 1707, 1753};
        labelIndicesA = new int[]{270, 277};
        colorGB = new int[]{8066, 10543328, 16777088};
        tableAJ = new int[]{1350, 1354, 1358, 1362};
        tableAK = new int[]{642, 649, 653, 628, 657, 649, 653, 628, 661, 653, 649, 628, 666, 653, 394, 672, 624, 628, 632,
                635, 530, 524, 628, 682};
        tableAL = new int[]{493, 501, 509, 552, 561, 541};
        selectionPath = new int[]{550, -45, -550, -25, 325, -25, 550, -45, -550, -25, -375, -25, 550, -45, 550, -45, 260, -25, 0,
                -325, -550, -25, 550, -45, -550, -25, 260, -25, -375, -25};
        splashImage = null;
        // Starts at -1, a value outside every array index range, so no track is taken as current
        // before the first assignment.
        currentMusic = -1;
        animPhaseX = false;
        animPhaseY = false;
        menuPending = false;
        (new int[1])[0] = 2548;
        byte[] messageGroups = {0, 0, 1, 2, 3, 3, 3, 7, 7, 5, 6, 5, 14, 4, 14, 12, 12, 12, 10, 10, 10, 8, 9, 15, 17, 18, 19, 16};
        // Captions are looked up by position, so duplicates are kept on purpose. Indices 10 and 14
        // both read "IT'S GOOD", and indices 6 and 16 both read "NO GOOD". Removing a duplicate
        // would shift every later index.
        labelsBB = new String[]{"TOUCHDOWN", "1ST DOWN", "FUMBLE", "OUT OF BOUNDS", "SACKED", "TACKLED", "NO GOOD",
                "DELAY OF GAME", "INTERCEPTION", "INCOMPLETE", "IT'S GOOD", "4TH DOWN", "SAFETY", "TURNOVER ON DOWNS",
                "IT'S GOOD", "FAIR CATCH", "NO GOOD", "2 MIN WARNING", "YOU WIN", "YOU LOSE", "SELECT YOUR PLAY",
                "TIMEOUT", "OFFSIDE", "2 POINTS CONVERSION"};
        // These assignments run in textual order after the field declarations, so they override
        // the default values the fields got at declaration.
        flagBC = false;
        countDW = 0;
        soundReady = false;
    }

    // Appends a code to the 8-entry ring buffer; fails when it is full
    private static boolean enqueue(int code) {
        // One slot always stays empty so that a full buffer can be told apart from an empty one
        // (head == tail), which leaves room for 7 codes. Addition binds tighter than &, so this
        // reads ((tail + 1) & 7). With head 3 and tail 2, the buffer counts as full.
        if ((animFrameTarget + 1 & 7) == animFrame3) {
            return false;
        } else {
            // slotFlagBuffer must hold at least 8 ints before the first call, because the tail
            // index ranges over 0..7.
            slotFlagBuffer[animFrameTarget] = code;
            // The mask wraps the tail from 7 back to 0 without a branch. This works only because
            // the capacity is a power of two.
            animFrameTarget = (animFrameTarget + 1) & 7;
            return true;
        }
    }

    /**
     * Drops pending key input and resets the code queue around the current head, then appends the
     * given code after the slot at the head.
     */
    public static void postEvent(int code) {
        clearKeys();
        // The tail is placed one past the head, so the queue now counts exactly one entry:
        // whatever was already stored at slot animFrame3.
        animFrameTarget = animFrame3 + 1 & 7;
        // (h + 1) & 7 never equals h for any int h, so every call sets redrawRequested.
        if (animFrame3 != animFrameTarget) {
            redrawRequested = true;
        }
        // After the reset the full test compares (h + 2) & 7 with h, which never matches, so this
        // enqueue always succeeds and its result can be ignored.
        enqueue(code);
    }
}
