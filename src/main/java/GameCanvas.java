import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen Nokia canvas that also runs as a Runnable; nearly all game, menu and match state
 * lives in static fields, so only one instance is meaningful at a time.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // -- Static fields --

    public static Graphics screenGraphics;
    private static int runFlags;
    private static long previousTime;
    public static long currentTime;
    public static long frameDelta;
    public static int frameCounter;
    public static int rightSoftKeyId;
    public static int leftSoftKeyId;

    private static int stateQueueHead;
    private static int stateQueueTail;
    private static boolean stateChangePending;
    private static boolean firstPaint;
    private static int[] stateQueue;
    public static int gameMode;
    private static int firstRun;
    private static int minFrameTime;
    private static int timersFrozen;
    private static int saveFlagsExtra;
    private static int dataSource;
    public static int soundOff;
    private static int saveSubversion;
    public static int frameCounter2;
    public static int quickDifficulty;
    public static int quickMatchLength;
    private static int leagueSaved;
    public static int leagueDifficulty;
    public static int leagueMatchLength;
    private static int leagueUserTeam;
    public static int count;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    public static int selectedLeagueMatch;
    public static int selectedCupMatch;
    public static boolean contentDirty;
    public static boolean screenDirty;
    public static byte[] matchScores;
    public static byte[] playerStats;
    public static long achievementFlags;
    public static byte[] buffer;
    public static byte[] imageData;
    private static byte[] difficultyBonus;
    public static int[] cupQualifiers;
    public static byte[] stringTable;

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

    private static int fieldWidthCells;
    private static int fieldHeightCells;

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
    private static Image mainMenuImage;
    public static Image leagueBackgroundImage;
    private static AnimationPlayer activeWidget;
    private static Image loadingImage;
    public static Image backImage;
    public static AnimationPlayer menuModel;
    private static byte[] teamRatingData;
    public static byte[] leagueFixtures;

    public static final int menuGameHash = "MenuGame".hashCode();
    public static int currentScreen;
    public static int returnState;
    private static int nextState;
    private static int cheatIndex;
    public static boolean cheatEnabled;
    public static int cursorRow;
    public static int menuSelection;
    public static int itemCount;
    public static int pageIndex;
    public static int pageCount;
    private static int savedRow;
    private static int savedOffset;
    private static int savedPage;
    public static int homeTeam;
    public static int awayTeam;
    private static int homeKit;
    private static int awayKit;
    private static int dialogTitleId;
    private static int dialogMessageId;
    private static boolean needsListRefresh;
    public static String currentLabel;
    public static int activeUnit;
    public static int helpPageIndex;
    static short[][][] divisionStandings;
    private static int[] matchList;
    private static boolean editingAwayTeam;
    private static int[] helpTextIndices;
    private static int[] bracketMatchSlots;
    private static int[] bracketPageMatches;
    static int[] bracketSeeds;
    private static int[] optionIds;
    private static int[] onOffLabelIds;
    private static int[] labelIndicesP;
    private static int[] difficultyLabelIds;
    private static int[] matchLengthLabelIds;
    private static int[] roundNameIds;
    private static int[] teamNameIds;
    static int[] teamLabelIds;
    private static int[] shortNameIds;
    private static int[] playerNameIds;
    private static int[] groupNameIds;
    /**
     * Eight rows of four that together hold each value from 0 to 31 exactly once. For example,
     * divisionTeams[7][0] is 0 and divisionTeams[4][0] is 31. The field is final, but the inner arrays can
     * still be written.
     */
    public static final int[][] divisionTeams = {{24, 28, 5, 3}, {10, 29, 16, 30}, {17, 1, 12, 21}, {9, 8, 22, 4}, {31, 2, 19, 18}, {6, 20, 14, 26}, {15, 25, 11, 13}, {0, 7, 23, 27}};
    private static int loadGameId;
    private static int inGameId;
    public static long lastActionTime;
    public static int lastKeyCode;
    public static boolean flagAD;
    static int[] menuItemIndices;
    private static int[] matchOnOffLabelIds;
    static int[] tableAF;
    static int[] tableAG;
    static int[] tableAH;
    static int[] tableAI;
    private static int[] labelIndicesA;
    private static int[] dotColors;
    static int[] tableAJ;
    static int[] tableAK;

    static int[] tableAL;
    static int[] selectionPath;

    private static Image splashImage;
    public static int scrollY;
    public static String creditsText;
    private static int prematchChoice;

    private static short[][] resourceTable;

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

    public static boolean[] receiverQueuedFlags;
    public static int[] receiverUnits;

    private static int receiverCount;

    private static int activeSpriteGroup;
    public static AnimationPlayer upperHud;
    public static AnimationPlayer lowerHud;
    public static AnimationPlayer overlayModel;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int cameraVelX;
    private static int cameraVelY;
    public static long cameraTimer;
    public static int pointerX;

    public static int focusY;
    public static int fieldPixelHeight;
    public static int fieldPixelWidth;
    public static int viewOffsetX;
    public static int viewOffsetY;

    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static boolean clipActive;

    public static boolean cameraShaking;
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
    public static int previousCursorRow;
    public static byte licenseState;
    private static int animTickX;
    private static int animTickY;
    private static boolean animPhaseX;
    private static boolean animPhaseY;
    public static boolean menuPending;
    // Message captions
    public static String[] messageCaptions;
    private static boolean menuMusicPending;
    public static boolean flagBC;
    public static String homeTeamName;
    public static String awayTeamName;
    public static String homeShortName;
    public static String awayShortName;
    public static int countBH;
    public static int countBI;
    public static int phase;
    public static int stage;
    public static int countBL;
    public static int kickDistanceRoll;
    public static int countBN;
    public static int countBO;
    public static int playKind;
    public static int playColumn;
    public static int playRow;
    public static int gameState;
    public static int countBT;
    public static int countBU;
    public static boolean userPlaysHome;
    public static int difficulty;
    public static int savedPlayColumn;
    public static int savedPlayKind;
    public static int savedPlayRow;
    public static int savedChoiceState;
    private static int catchRadiusBands;
    public static int activeUnit2;
    public static int kickDowned;
    public static int countBD;
    public static int countBE;
    public static int focusedSlot;
    public static int cameraLocked;
    public static byte[] dataBH;
    public static byte[] defaultBuffers;
    public static byte[] kickPlayCount;
    public static byte[] savedBufferA;
    public static byte[] savedBufferB;
    public static byte[] savedBufferC;
    public static int[] keyHistory;
    public static int countBO2;
    public static boolean idleFlag;
    public static boolean looseBallGrounded;
    public static long elapsedTicks;
    public static long bonusPoints;
    public static boolean bonusActive;
    public static boolean flagBU;
    public static boolean flagBV2;
    public static boolean locked;
    public static boolean pauseMenuOpen;
    public static boolean menuActive;
    public static boolean flipSides;
    public static byte[] paletteData;
    public static int kickoffSide;
    public static int animFrame;
    public static int countCD;
    public static long playClock;
    private static long idleTimer;
    private static long lastKeyBits;
    public static long timeCF;
    public static int countCG;
    public static boolean flagCH;
    public static boolean spawnPending;
    public static boolean refreshPending;
    public static boolean exitConfirmOpen;
    public static boolean quitConfirmOpen;
    public static boolean flagCM;
    public static boolean spawnNeeded;
    public static boolean paused;
    public static boolean flagCP;
    public static boolean flagCQ;
    public static boolean flagCR;
    public static boolean fumbleLoose;
    public static boolean flagCT;
    public static long timeCU;
    public static int matchState;
    public static int pauseReturnState;
    public static int currentHalf;
    public static int currentDown;
    public static long shakeTimer;
    public static long gameClock;
    public static long cooldownTimer;
    public static int distanceToGo;
    public static boolean flagA;
    public static boolean playClockRunning;
    public static int scrollMode;

    public static int scrimmageLine;
    public static int aimAngle;
    public static int seriesStartLine;
    public static boolean flagCJ2;
    public static int interceptingUnit;
    public static int captionId;
    public static int tacklerUnit;
    public static int passReceiver;
    public static int countCO;
    public static int catchStreak;
    public static int selectedSlot;
    public static int countCR;
    public static boolean playSuggested;
    private static int suggestedPlayKind;
    private static int suggestedPlayColumn;
    private static int suggestedPlayRow;
    public static long savedTimer;
    public static int savedScrimmageLine;
    public static int savedFlag;
    public static int countCW2;
    public static int countCX2;
    public static int countCY2;
    public static int countCZ;
    public static boolean twoMinuteWarningShown;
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
    public static int[][] driftingDots;
    private static int randomMode;
    public static boolean flagDO;
    public static boolean flagDP;
    public static int countDQ;
    public static int countDR;
    public static int countDS;
    public static int countDT;
    private static int ballThrower;
    public static AnimationPlayer statsModel;
    public static Image hudImage;
    static int countDW;
    private static int ballVelX;
    public static int ballVelY;
    private static int launchVelX;
    private static int launchVelY;
    private static int ballDirection;
    public static int ballX;
    public static int ballY;
    public static int ballTargetX;
    public static int ballTargetY;
    public static int launchStartY;
    public static int ballScreenX;
    public static int ballScreenY;
    private static int raisedBallScreenX;
    private static int raisedBallScreenY;
    public static long ballVerticalSpeed;
    public static long ballHeight;
    private static int animCode;
    private static int flightSteps;
    public static int flags;
    public static boolean ballMoving;
    private static boolean snapTossed;
    public static boolean ballStopped;
    private static boolean ballOnScreen;
    public static AnimationPlayer ballSprite;
    private static int ballHeightShift;
    public static int bounceCount;
    // Parallel arrays for entity tracking
    public static int[] tableDM;

    public static byte[][] unitStats;
    public static int[] unitStates;
    public static int[] savedStates;
    public static int[] velX;
    public static int[] velY;
    public static int[] savedVelX;
    public static int[] savedVelY;
    public static int[] facingMasks;
    public static int[] savedFacings;
    public static int[] fallPoses;
    public static int[] posX;
    public static int[] posY;
    public static int[] screenPosX;
    public static int[] screenPosY;
    public static int[] moveTargetX;
    public static int[] moveTargetY;
    public static int[] lastX;
    public static int[] lastY;
    public static int[] unitGroup;
    public static byte[] reachedPoints;
    public static long[] stateTimers;
    public static int[] partnerIds;
    public static int[] unitIsPlayer;
    public static int[] followerCounts;
    public static int[] layerWeights;
    public static int[] maxSpeeds;
    public static short[][] meshVertices;
    public static int[] actionCount;
    public static int[][][] actions;
    public static int[] chosenAction;
    public static int[] materialOffsets;
    public static int[] attackCounter;
    public static int[] spriteIndex;
    public static int[] poseVariants;
    public static byte[] spriteGroup;
    public static int[] textureHeights;
    public static boolean[] throwReleased;
    public static boolean[] throwInProgress;
    public static boolean[] onScreen;
    public static int[] unitFlags;

    public static AnimationPlayer[] animations;
    public static int[] positionCodes;
    public static int[] pathLengths;
    public static int[] unitKind;
    public static int[] clipFlags;
    public static int[][] pathX;
    public static int[][] pathY;
    public static int[] zoneRadii;
    public static int[] eventIds;
    public static int[] soundIds;
    public static int[] soundVolumes;
    public static boolean ballKicked;
    private static boolean passRequested;
    private static AnimationData animator;
    private static byte[] animData;
    public static int[] ballCarriers;
    public static int[] opponentGroups;
    public static int[] formationX;
    public static int[] formationY;
    public static int[] updateModes;
    public static int[] receiverCounts;
    public static boolean[] userSides;
    public static int[] actorHealth;
    public static int[] actorTargets;
    public static int[] actorAngles;
    public static int[] actorSpeeds;
    public static short[][][] rosters;
    public static byte[] teamScores;
    public static int[] actorLevels;
    public static int[] groupKind;
    public static int[] playerSide;
    public static int[] spawnIds;

    public static int[] spawnCounts;
    public static byte[][] playData;
    public static int[] groupPhase;
    public static int[] groupDone;
    public static int[] playTypes;
    public static int[] playIds;
    public static short[] comboIds;
    public static int pendingIndex;
    private static int[] playOrder;
    static int firstUpdateSlot;
    static int updateSlotCount;
    private static boolean soundReady;
    private static Object[] soundData;
    private static Player activePlayer;
    private static boolean paintPending;
    private static int notifyCountdown;

    public static int matchPeriod;
    public static final int UNITS_PER_SIDE = 8;

    static {
        // Twelve ascending entries starting at 0. Any change must keep them ascending, since each
        // entry is greater than the one before it, for example 0, 115, 230.
        helpTextIndices = new int[]{0, 115, 230, 327, 429, 517, 626, 739, 818, 897, 990, 1085};
        // bracketMatchSlots and bracketPageMatches both have 14 entries. Code that indexes one with a position
        // taken from the other relies on the lengths staying equal.
        bracketMatchSlots = new int[]{0, 4, 8, 1, 5, 8, 10, 10, 9, 6, 2, 9, 7, 3};
        bracketPageMatches = new int[]{0, 1, 4, 5, 8, 8, 10, 10, 9, 9, 6, 7, 2, 3};
        // Sixteen entries, where -1 appears only at indices 9, 11, 13 and 15. A reader must check
        // for -1 before using an entry as an array index.
        bracketSeeds = new int[]{3, 5, 2, 4, 9, 11, 8, 10, 1, -1, 0, -1, 7, -1, 6, -1};
        optionIds = new int[]{774, 1453, 801};
        onOffLabelIds = new int[]{1495, 1498};
        labelIndicesP = new int[]{1482, 1489};
        difficultyLabelIds = new int[]{888, 893, 897};
        matchLengthLabelIds = new int[]{914, 921, 928};
        // The seven ids are symmetric around index 3 (2520, 2524, 2529, 2535, 2529, 2524, 2520),
        // so index i and index 6 - i give the same id.
        roundNameIds = new int[]{2520, 2524, 2529, 2535, 2529, 2524, 2520};
        // teamNameIds and teamLabelIds start with identical contents but are separate arrays.
        // Writing to one does not change the other.
        teamNameIds = new int[]{1553, 1559, 1565, 1571, 1579, 1587, 1594, 1605, 1615, 1624, 1631, 1637, 1645, 1654, 1661, 1669,
                1676, 1684, 1689, 1695, 1703, 1712, 1721, 1729, 1734, 1741, 1750, 1757, 1766, 1775, 1782, 1789};
        teamLabelIds = new int[]{1553, 1559, 1565, 1571, 1579, 1587, 1594, 1605, 1615, 1624, 1631, 1637, 1645, 1654, 1661, 1669,
                1676, 1684, 1689, 1695, 1703, 1712, 1721, 1729, 1734, 1741, 1750, 1757, 1766, 1775, 1782, 1789};
        // Thirty-two entries spaced exactly 4 apart, from 1797 up to 1921. This matches the 32
        // entries of teamNameIds, so the same team index fits both.
        shortNameIds = new int[]{1797, 1801, 1805, 1809, 1813, 1817, 1821, 1825, 1829, 1833, 1837, 1841, 1845, 1849, 1853, 1857,
                1861, 1865, 1869, 1873, 1877, 1881, 1885, 1889, 1893, 1897, 1901, 1905, 1909, 1913, 1917, 1921};
        // Forty-two entries, which is more than the 32 team entries, so a team index alone does
        // not cover the whole range.
        playerNameIds = new int[]{1953, 1957, 1961, 1965, 1970, 1975, 1980, 1985, 1990, 1995, 2000, 2005, 2011, 2017, 2023, 2029,
                2035, 2041, 2046, 2051, 2056, 2061, 2067, 2073, 2079, 2085, 2091, 2097, 2103, 2109, 2115, 2120, 2125,
                2130, 2135, 2141, 2147, 2153, 2159, 2165, 2171, 2177};
        groupNameIds = new int[]{2430, 2436, 2442, 2447};
        loadGameId = "LoadGame".hashCode();
        inGameId = "InGame".hashCode();
        menuItemIndices = new int[]{210, 234, 200, 1996, 217};
        matchOnOffLabelIds = new int[]{283, 286};
        tableAF = new int[]{381, 387, 394};
        tableAG = new int[]{1515, 1569, 1623};
        tableAH = new int[]{1806, 1854, 1924};
        tableAI = new int[]{1676, 1707, 1753};
        labelIndicesA = new int[]{270, 277};
        dotColors = new int[]{8066, 10543328, 16777088};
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
        // Captions are looked up by position, so duplicates are kept on purpose. Indices 10 and 14
        // both read "IT'S GOOD", and indices 6 and 16 both read "NO GOOD". Removing a duplicate
        // would shift every later index.
        messageCaptions = new String[]{"TOUCHDOWN", "1ST DOWN", "FUMBLE", "OUT OF BOUNDS", "SACKED", "TACKLED", "NO GOOD",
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
        if ((stateQueueTail + 1 & 7) == stateQueueHead) {
            return false;
        } else {
            // stateQueue must hold at least 8 ints before the first call, because the tail
            // index ranges over 0..7.
            stateQueue[stateQueueTail] = code;
            // The mask wraps the tail from 7 back to 0 without a branch. This works only because
            // the capacity is a power of two.
            stateQueueTail = (stateQueueTail + 1) & 7;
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
        // whatever was already stored at slot stateQueueHead.
        stateQueueTail = stateQueueHead + 1 & 7;
        // (h + 1) & 7 never equals h for any int h, so every call sets stateChangePending.
        if (stateQueueHead != stateQueueTail) {
            stateChangePending = true;
        }
        // After the reset the full test compares (h + 2) & 7 with h, which never matches, so this
        // enqueue always succeeds and its result can be ignored.
        enqueue(code);
    }



   // Dispatches an event to the current state: 3 enters, 2 paints, 1 updates, 5 leaves.
   private void handleStateEvent(int event) {
      // The current state is identified by a String.hashCode value. String.hashCode is fully
      // specified, so these ids are stable across runs and devices.
      int flag = stateQueue[stateQueueHead];
      int code = event;
      currentStateValue = flag;
      if (flag == startGameId) {
         int kind = code;
         if (code == 3) {
            subStep = 0;
            resourceTable = null;
            rightSoftKeyId = -1;
            leftSoftKeyId = -1;
            minFrameTime = 100;
            clearKeys();
         } else if (kind == 2) {
            // The solid fill is only painted while subStep is 1, that is, between the first and
            // second update after entering.
            if (subStep == 1) {
               screenGraphics.setColor(928335);
               screenGraphics.fillRect(0, 0, 128, 160);
            }
         } else {
            if (kind != 1) {
               if (kind == 5) {
                  clearKeys();
               }

               return;
            }

            if (subStep == 0) {
               initResourceTable();
               loadingImage = loadImage(0, false, 1);
               initFonts();
               altStringTable = loadBytes(4, true, 0);
            } else if (subStep == 1) {
               activeWidget = loadPaletteSprite(1, 10, false, 0, 0, false);
               // This increment plus the one below moves subStep from 1 straight to 3. The subStep
               // 2 step never runs, and the next update goes directly to the menu-load branch.
               ++subStep;
            } else if (subStep == 3) {
               currentScreen = 0;
               nextState = 2;
               menuMusicPending = true;
               dialogTitleId = 57;
               dialogMessageId = 96;
               postEvent(loadMenuId);
            }

            drawScreenBackground();
            // Every update advances the step. From subStep 4 on, updates only redraw the
            // background.
            ++subStep;
         }
      } else {
         if (flag == loadMenuId) {
            handleLoadEvent(code);
            return;
         }

         if (flag == menuGameHash) {
            handleMenu(code);
            return;
         }

         if (flag == loadGameId) {
            int kind = code;
            if (code == 3) {
               loadStep = 0;
               loadTarget = 32;
               contentDirty = true;
            } else if (kind == 2) {
               int total;
               // A non-positive target falls back to loadStep + 4 so the division below never
               // divides by zero. With the target of 32 and loadStep 16, the bar shows 50%.
               if ((total = loadTarget) <= 0) {
                  total = loadStep + 4;
               }

               // contentDirty is set on enter and cleared here, so the matchup screen is drawn once and
               // later paints only redraw the progress bar.
               if (contentDirty) {
                  contentDirty = false;
                  screenGraphics.setClip(0, 0, 128, 160);
                  drawBackdrop(screenGraphics);
                  screenGraphics.setColor(2440533);
                  drawTitle(screenGraphics, 0, 2, 128);
                  drawText(screenGraphics, "TEAM MATCHUP", 64, 12, 12, 1);
                  drawText(screenGraphics, "VS", 64, 80, 12, 1);
                  drawText(screenGraphics, new StringBuffer().append(homeShortName).append(" ").append(homeTeamName).toString(), 2, 49, 12, 4);
                  drawText(screenGraphics, new StringBuffer().append(awayShortName).append(" ").append(awayTeamName).toString(), 123, 120, 12, 8);
               }

               drawProgressBar(screenGraphics, 135, loadStep * 100 / total, "LOADING");
            } else {
               if (kind != 1) {
                  if (kind == 5) {
                     System.gc();
                  }

                  return;
               }

               // Each update runs one step and then increments loadStep. The 32 steps, 0 to 31,
               // match loadTarget, and step 31 hands over to inGameId.
               if (loadStep <= 0) {
                  backImage = null;
                  // backdropModel must be non-null on entry, because it is released without a
                  // check. Menu resources are freed before the per-unit arrays below are
                  // allocated, so both never sit in the heap together.
                  backdropModel.release();
                  backdropModel = null;

                  // Frame 0 of the menu model is kept and frames 1 to 8 are dropped.
                  for(int i = 1; i < 9; ++i) {
                     menuModel.data.frames[i] = null;
                  }

                  // Per-unit tables are parallel arrays indexed by unit slot, so all of them must
                  // keep the same length of 16.
                  unitStats = new byte[16][];
                  unitStates = new int[16];
                  savedStates = new int[16];
                  velX = new int[16];
                  velY = new int[16];
                  savedVelX = new int[16];
                  savedVelY = new int[16];
                  facingMasks = new int[16];
                  savedFacings = new int[16];
                  fallPoses = new int[16];
                  posX = new int[16];
                  posY = new int[16];
                  screenPosX = new int[16];
                  screenPosY = new int[16];
                  moveTargetX = new int[16];
                  moveTargetY = new int[16];
                  lastX = new int[16];
                  lastY = new int[16];
                  unitGroup = new int[16];
                  reachedPoints = new byte[16];
                  stateTimers = new long[16];
                  partnerIds = new int[16];
                  unitIsPlayer = new int[16];
                  followerCounts = new int[16];
                  layerWeights = new int[16];
                  maxSpeeds = new int[16];
                  meshVertices = new short[2][];
                  actionCount = new int[16];
                  actions = new int[16][][];
                  chosenAction = new int[16];
                  materialOffsets = new int[16];
                  attackCounter = new int[16];
                  spriteIndex = new int[16];
                  spriteGroup = new byte[16];
                  poseVariants = new int[16];
                  textureHeights = new int[16];
                  throwReleased = new boolean[16];
                  throwInProgress = new boolean[16];
                  onScreen = new boolean[16];
                  unitFlags = new int[16];
                  animations = new AnimationPlayer[16];
                  positionCodes = new int[16];
                  pathLengths = new int[16];
                  unitKind = new int[16];
                  clipFlags = new int[16];
                  pathX = new int[16][];
                  pathY = new int[16][];
                  zoneRadii = new int[16];
                  eventIds = new int[16];
                  soundIds = new int[16];
                  soundVolumes = new int[16];
               } else if (loadStep <= 1) {
                  animData = loadBytes(0, true, 6);
               } else {
                  int[] offsets;
                  if (loadStep <= 2) {
                     (offsets = new int[2])[0] = (homeTeam << 1) + homeKit;
                     offsets[1] = (awayTeam << 1) + awayKit;
                     int animId = lookupAnimationId(6, 0);
                     animator = AnimationData.create(animData, animId, true, 0, offsets);
                     // The raw bytes are dropped as soon as the loader holds what it needs, so the
                     // gc after this step can reclaim them.
                     animData = null;
                  } else if (loadStep <= 12) {
                     // Steps 3 to 12 load parts 0 to 9.
                     int step = loadStep - 3;
                     animator.loadPart(step);
                  } else if (loadStep <= 22) {
                     // Steps 13 to 22 build parts 0 to 9. Building only starts after every part is
                     // loaded.
                     int step = loadStep - 13;
                     animator.buildPart(step);
                  } else if (loadStep <= 23) {
                     initAnimators();
                  } else if (loadStep <= 24) {
                     overlayModel = loadSprite(0, 2, true, false);
                  } else if (loadStep <= 25) {
                     hudImage = loadImage(0, false, 3);
                     bottomModel = loadSprite(1, 3, true, false);
                     statsModel = loadSprite(2, 3, true, true);
                  } else if (loadStep <= 26) {
                     ballSprite = loadSprite(0, 4, true, true);
                     resetBall();
                     receiverUnits = new int[5];
                     receiverQueuedFlags = new boolean[5];
                     animData = loadBytes(1, false, 4);
                     (offsets = new int[2])[0] = 0;
                     offsets[1] = 1;
                     int animId = lookupAnimationId(4, 1);
                     animator = AnimationData.create(animData, animId, true, 0, offsets);
                     animData = null;
                     // The loader is finished before any player is built from it. The cache and
                     // loader are released only after all three players exist.
                     animator.finish();
                     leftModel = new AnimationPlayer(animator, 0);
                     rightModel = new AnimationPlayer(animator, 1);
                     spriteSetOverlay = new AnimationPlayer(animator, 1);
                     AnimationData.clearCache();
                     animator = null;
                     receiverCount = 0;
                     clearReceiverQueue();
                     animFrame = 0;
                     paused = false;
                     upperHud = loadSprite(2, 4, true, false);
                     lowerHud = loadSprite(2, 4, true, true);
                     upperHud.setAnimation(0);
                     lowerHud.setAnimation(1);
                  } else if (loadStep <= 27) {
                     if (gameMode != 3) {
                     }
                  } else if (loadStep <= 28) {
                     stringTable = loadBytes(0, true, 5);
                  } else if (loadStep <= 29) {
                     // The first match always uses mode 0. Later matches pick a random mode.
                     if (firstRun == 0) {
                        firstRun = 1;
                        randomMode = 0;
                     } else {
                        // Masking off the sign bit keeps the remainder non-negative. The result is
                        // always 0, 1 or 2.
                        randomMode = ((GloftNF11.random.nextInt() & 2147483647) % 21) % 3;
                     }

                     // With gameMode at 1, mode 2 is only allowed once selectedLeagueMatch reaches 175.
                     if (gameMode == 1 && randomMode == 2 && selectedLeagueMatch < 175) {
                        randomMode = 0;
                     }

                     switch(randomMode) {
                     case 0:
                        resetCamera();
                        break;
                     case 1:
                        resetCamera();
                        break;
                     case 2:
                        resetCamera();
                     }

                     paletteData = new byte[16];
                  } else if (loadStep <= 30) {
                     ballCarriers = new int[2];
                     opponentGroups = new int[2];
                     formationX = new int[2];
                     formationY = new int[2];
                     updateModes = new int[2];
                     receiverCounts = new int[2];
                     userSides = new boolean[2];
                     actorHealth = new int[2];
                     actorTargets = new int[2];
                     actorAngles = new int[2];
                     actorSpeeds = new int[2];
                     rosters = new short[2][][];
                     teamScores = new byte[2];
                     actorLevels = new int[2];
                     groupKind = new int[2];
                     playerSide = new int[2];
                     spawnIds = new int[2];
                     spawnCounts = new int[2];
                     playData = new byte[69][];
                     groupPhase = new int[2];
                     groupDone = new int[2];
                     playTypes = new int[2];
                     playIds = new int[2];
                     comboIds = new short[2];
                     playOrder = new int[2];
                  } else if (loadStep <= 31) {
                     clearKeys();
                     // The final step clears input and switches to inGameId. Keys held during
                     // loading do not register as fresh presses there.
                     postEvent(inGameId);
                     matchState = 0;
                     AnimationData.clearCache();
                     loadPlayTemplates();
                  }
               }

               ++loadStep;
               // Garbage is collected after every step so each step starts with the previous
               // step's temporaries reclaimed.
               System.gc();
            }
         } else if (flag == inGameId) {
            int kind = code;
            if (code == 3) {
               // The camera target and the stored deltas both start at (0, 2000).
               jumpCamera(0, 2000);
               lastActionTime = currentTime;
               lastKeyCode = 7;
               cameraTargetX = 0;
               cameraTargetY = 2000;
               // One random value is drawn and discarded, advancing the shared generator once per
               // entry.
               GloftNF11.random.nextInt();
            } else if (kind != 2 && kind == 1) {
               GameLoop.update();
            }
         }
      }

   }

   public static boolean isKeyHeld(int mask) {
      return (inputState & mask) != 0;
   }

   public static boolean isNewlyPressed(int mask) {
      // This is true only for keys in mask that are down now but were up on the previous frame,
      // that is, new presses.
      return (inputState & (~prevKeys) & mask) != 0;
   }

   /**
    * This is true if any key went down since the previous frame.
    */
   public static boolean hasNewKeys() {
      return (inputState & (~prevKeys)) != 0;
   }

   /**
    * Resetting both inputState and prevKeys means a key still held after this call is not reported
    * as a new press until it is released and pressed again.
    */
   public static void clearKeys() {
      queueTail = 0;
      queueHead = 0;
      inputState = 0;
      prevKeys = 0;
      eventCount = 0;
   }

   // Ring buffer of 16 entries; a full queue drops all pending input.
   private static void queueKeyEvent(int keyCode, int type) {
      // One slot always stays empty so that head == tail means empty; 15 events fit. When the
      // queue is full, all pending events and the held and previous key states are wiped, not just
      // the new event.
      if (((queueTail + 1) & 15) == queueHead) {
         clearKeys();
      } else if (keyCode > 0 && keyCode < 16777216) {
         // Only key codes from 1 to 16777215 are queued. The type's low bit goes into the sign
         // bit, so type 1 with key code 5 is stored as 0x80000005.
         keyEventMasks[queueTail] = (type << 31) | keyCode;
         keyEventTypes[queueTail] = type;
         queueTail = (queueTail + 1) & 15;
      }
   }

   /**
    * Indexes outside 0 to 10 return an empty name.
    */
   private static String getResourceName(int index) {
      switch(index) {
      case 0:
         return "resources0";
      case 1:
         return "resources1";
      case 2:
         return "resources2";
      case 3:
         return "resources3";
      case 4:
         return "resources4";
      case 5:
         return "resources5";
      case 6:
         return "resources6";
      case 7:
         return "resources7";
      case 8:
         return "resources8";
      case 9:
         return "resources9";
      case 10:
         return "resources10";
      default:
         return "";
      }
   }

   /**
    * Each group maps its indexes onto its own block of ids. Group 10 gives 0 to 4, group 0 gives 5
    * to 9, group 1 gives 10 to 13, group 6 gives 14, group 2 gives 15, group 3 gives 16 to 18,
    * group 4 gives 19 to 21, group 5 gives 22, group 7 gives index + 23 (up to 91), and group 8
    * gives index + 92 (up to 99). Group 9, unknown groups and out-of-range indexes return -1.
    */
   private static int lookupAnimationId(int group, int index) {
      switch(group) {
      case 0:
         int selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 5;
         case 1:
            return 6;
         case 2:
            return 7;
         case 3:
            return 8;
         case 4:
            return 9;
         default:
            return index;
         }
      case 1:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 10;
         case 1:
            return 11;
         case 2:
            return 12;
         case 3:
            return 13;
         default:
            return index;
         }
      case 2:
         selector = index;
         index = -1;
         if (selector == 0) {
            return 15;
         }

         return index;
      case 3:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 16;
         case 1:
            return 17;
         case 2:
            return 18;
         default:
            return index;
         }
      case 4:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 19;
         case 1:
            return 20;
         case 2:
            return 21;
         default:
            return index;
         }
      case 5:
         if (index == 0) {
            return 22;
         }

         return -1;
      case 6:
         if (index == 0) {
            return 14;
         }

         return -1;
      case 7:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 23;
         case 1:
            return 24;
         case 2:
            return 25;
         case 3:
            return 26;
         case 4:
            return 27;
         case 5:
            return 28;
         case 6:
            return 29;
         case 7:
            return 30;
         case 8:
            return 31;
         case 9:
            return 32;
         case 10:
            return 33;
         case 11:
            return 34;
         case 12:
            return 35;
         case 13:
            return 36;
         case 14:
            return 37;
         case 15:
            return 38;
         case 16:
            return 39;
         case 17:
            return 40;
         case 18:
            return 41;
         case 19:
            return 42;
         case 20:
            return 43;
         case 21:
            return 44;
         case 22:
            return 45;
         case 23:
            return 46;
         case 24:
            return 47;
         case 25:
            return 48;
         case 26:
            return 49;
         case 27:
            return 50;
         case 28:
            return 51;
         case 29:
            return 52;
         case 30:
            return 53;
         case 31:
            return 54;
         case 32:
            return 55;
         case 33:
            return 56;
         case 34:
            return 57;
         case 35:
            return 58;
         case 36:
            return 59;
         case 37:
            return 60;
         case 38:
            return 61;
         case 39:
            return 62;
         case 40:
            return 63;
         case 41:
            return 64;
         case 42:
            return 65;
         case 43:
            return 66;
         case 44:
            return 67;
         case 45:
            return 68;
         case 46:
            return 69;
         case 47:
            return 70;
         case 48:
            return 71;
         case 49:
            return 72;
         case 50:
            return 73;
         case 51:
            return 74;
         case 52:
            return 75;
         case 53:
            return 76;
         case 54:
            return 77;
         case 55:
            return 78;
         case 56:
            return 79;
         case 57:
            return 80;
         case 58:
            return 81;
         case 59:
            return 82;
         case 60:
            return 83;
         case 61:
            return 84;
         case 62:
            return 85;
         case 63:
            return 86;
         case 64:
            return 87;
         case 65:
            return 88;
         case 66:
            return 89;
         case 67:
            return 90;
         case 68:
            return 91;
         default:
            return index;
         }
      case 8:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 92;
         case 1:
            return 93;
         case 2:
            return 94;
         case 3:
            return 95;
         case 4:
            return 96;
         case 5:
            return 97;
         case 6:
            return 98;
         case 7:
            return 99;
         default:
            return index;
         }
      case 9:
         return -1;
      case 10:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 3;
         case 4:
            return 4;
         default:
            return index;
         }
      default:
         return -1;
      }
   }

   /**
    * This runs 10 loading steps, 0 to 9. Each update runs one step and then increments loadStep,
    * and the last step switches to menuGameHash.
    */
   private static void handleLoadEvent(int event) {
      if (event == 3) {
         loadStep = 0;
         loadTarget = 10;
         System.gc();
         contentDirty = true;
      } else if (event == 2) {
         drawScreenBackground();
         clearJunk();
         stopSound(currentMusic);
         // The bar reaches 100% only once loadStep hits 10, after the final step has run. For
         // example, after step 4 it shows 50%.
         drawProgressBar(screenGraphics, 135, loadStep * 100 / loadTarget, "LOADING");
      } else if (event == 1) {
         switch(loadStep) {
         // Any existing menu model is released before it is reloaded, so two copies never coexist.
         // This case falls through into the empty case 2.
         case 1:
            if (menuModel == null) {
               menuModel = loadPaletteSprite(0, 0, false, 0, 0, false);
            } else {
               menuModel.release();
               menuModel = null;
               menuModel = loadPaletteSprite(0, 0, false, 0, 0, false);
            }
         case 2:
         default:
            break;
         case 3:
            backgroundImage = loadImage(2, true, 10);
            mainMenuImage = loadImage(3, true, 10);
            leagueBackgroundImage = loadImage(4, true, 10);
            initFonts();
            break;
         case 4:
            if (Edition.hasBackImage()) {
               backImage = loadImage(3, true, 0);
            }
            break;
         case 5:
            teamRatingData = loadBytes(1, false, 1);
            break;
         case 6:
            leagueFixtures = loadBytes(2, false, 1);
            break;
         case 7:
            stringTable = loadBytes(3, true, 1);
            break;
         case 9:
            AnimationData.clearCache();

            try {
               // When pauseReturnState is set, the menu is held back one second. An interrupt only cuts
               // the wait short and loading carries on.
               if (pauseReturnState != 0) {
                  Thread.sleep(1000L);
               }
            } catch (InterruptedException interrupted) {
               interrupted.printStackTrace();
            }

            clearKeys();
            postEvent(menuGameHash);
            menuMusicPending = true;
         }

         System.gc();
         ++loadStep;
      } else if (event == 5) {
         System.gc();
      }

   }



    // Event 3 resets the team selection, 2 paints the current menu state, 1 updates it from key input.
    private static void handleMenu(int event) {
        if (event == 3) {
            homeTeam = 0;
            awayTeam = 0;
            editingAwayTeam = false;
            return;
        }
        // Paint pass: draws the current state only, and some cases also set soft keys or clear the
        // redraw flags.
        if (event == 2) {
            switch (currentScreen) {
                case 1:
                    refreshBackdrop(screenGraphics);
                    MenuHelper.drawDialog(screenGraphics, dialogTitleId, dialogMessageId);
                    return;
                case 2:
                    // On the first content paint of the splash, data is saved with false and the
                    // list position recorded. The menu music starts at most once.
                    if (contentDirty) {
                        // With no saved record yet (a first run) the league starts empty.
                        if (!persistState(false)) {
                            resetGameState();
                        }
                        soundOff = cursorRow + menuSelection;
                        if (menuMusicPending) {
                            playSoundOn(0, false, 2);
                            menuMusicPending = false;
                        }
                        contentDirty = false;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    try {
                        if (splashImage == null) {
                            splashImage = Image.createImage("/128.160splash.png");
                        }
                        screenGraphics.drawImage(splashImage, 0, 0, 0);
                    } catch (Exception ignored) {}
                    drawText(screenGraphics, "a 2010 ACME GAMES", 64, 133, 12, 1);
                    // The prompt blinks: it shows when frameCounter % 10 is 4..9, which is six
                    // frames in ten.
                    if (frameCounter % 10 > 3) {
                        drawText(screenGraphics, "PRESS 5", 64, 160, 12, 1);
                        return;
                    }
                    break;
                case 4:
                    {
                        refreshBackdrop(screenGraphics);
                        if (!ExtraMode.isEnabled()) {
                            MenuHelper.drawMenu(screenGraphics, 7, 675);
                            return;
                        }
                        MenuHelper.drawMenu(screenGraphics, 7, 488);
                        return;
                    }
                case 11:
                    refreshBackdrop(screenGraphics);
                    // contentDirty repaints the rating chart, and screenDirty also repaints the
                    // four panels and the title. The team boxes and arrows are repainted every
                    // frame.
                    if (contentDirty) {
                        if (screenDirty) {
                            drawLabel(screenGraphics, 5, 20, 44, 12, 1517140);
                            drawLabel(screenGraphics, 79, 20, 44, 13, 1517140);
                            drawLabel(screenGraphics, 5, 62, 44, 10, 1517140);
                            drawLabel(screenGraphics, 79, 62, 44, 10, 1517140);
                        }
                        screenGraphics.setClip(0, 78, 128, 47);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(2245768);
                        screenGraphics.fillRoundRect(1, 77, 126, 70, 3, 3);
                        drawText(screenGraphics, "P1", 27, 31, 12, 1);
                        drawText(screenGraphics, "HOME", 27, 71, 12, 1);
                        drawText(screenGraphics, "CPU", 102, 31, 12, 1);
                        drawText(screenGraphics, "AWAY", 102, 71, 12, 1);
                        // rating chart: one axis per attribute
                        screenGraphics.setColor(13421772);
                        screenGraphics.fillTriangle(64, 82, 94, 112, 64, 112);
                        screenGraphics.fillTriangle(64, 142, 94, 112, 64, 112);
                        screenGraphics.fillTriangle(64, 142, 34, 112, 64, 112);
                        screenGraphics.fillTriangle(64, 82, 34, 112, 64, 112);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawLine(94, 112, 34, 112);
                        screenGraphics.drawLine(64, 82, 64, 142);
                        drawText(screenGraphics, "OVE", 77, 88, 12, 1);
                        drawText(screenGraphics, "OFF", 104, 117, 12, 1);
                        drawText(screenGraphics, "DEF", 77, 147, 12, 1);
                        drawText(screenGraphics, "SP", 30, 117, 12, 1);
                        screenGraphics.setColor(16777011);
                        int homeTop = 112;
                        int homeRight = 64;
                        int homeBottom = 112;
                        int homeLeft = 64;
                        int awayTop = 112;
                        int awayRight = 64;
                        int awayBottom = 112;
                        int awayLeft = 64;
                        // teamRatingData holds four bytes per team, indexed team * 4 + stat. Stats
                        // 0..3 push the top, right, bottom and left corners, in the same order as
                        // the OVE, OFF, DEF and SP labels.
                        for (int stat = 0; stat < 4; stat++) {
                            byte homeValue;
                            if ((homeValue = teamRatingData[(homeTeam << 2) + stat]) < 50) {
                                homeValue = 50;
                            }
                            if (homeValue > 100) {
                                homeValue = 100;
                            }
                            // Ratings are clamped to 50..100 and scaled to 0..27 pixels from the
                            // chart centre (64,112). For example 80 gives 30 * 27 / 50 = 16. The
                            // grey diamond reaches 30 pixels, so even 100 stays inside it.
                            int homeExtent = (homeValue - 50) * 27 / 50;
                            if (stat == 0) {
                                homeTop -= homeExtent;
                            } else if (stat == 1) {
                                homeRight += homeExtent;
                            } else if (stat == 2) {
                                homeBottom += homeExtent;
                            } else if (stat == 3) {
                                homeLeft -= homeExtent;
                            }
                            byte awayValue;
                            if ((awayValue = teamRatingData[(awayTeam << 2) + stat]) < 50) {
                                awayValue = 50;
                            }
                            if (awayValue > 100) {
                                awayValue = 100;
                            }
                            int awayExtent = (awayValue - 50) * 27 / 50;
                            if (stat == 0) {
                                awayTop -= awayExtent;
                            } else if (stat == 1) {
                                awayRight += awayExtent;
                            } else if (stat == 2) {
                                awayBottom += awayExtent;
                            } else if (stat == 3) {
                                awayLeft -= awayExtent;
                            }
                        }
                        // Each outline is drawn five times: at its base position and shifted one
                        // pixel right, left, down and up. This gives a thicker line. Home uses
                        // this colour and away the next one.
                        screenGraphics.setColor(16711731);
                        screenGraphics.drawLine(64, homeTop, homeRight, 112);
                        screenGraphics.drawLine(homeRight, 112, 64, homeBottom);
                        screenGraphics.drawLine(64, homeBottom, homeLeft, 112);
                        screenGraphics.drawLine(homeLeft, 112, 64, homeTop);
                        screenGraphics.drawLine(65, homeTop, homeRight + 1, 112);
                        screenGraphics.drawLine(homeRight + 1, 112, 65, homeBottom);
                        screenGraphics.drawLine(65, homeBottom, homeLeft + 1, 112);
                        screenGraphics.drawLine(homeLeft + 1, 112, 65, homeTop);
                        screenGraphics.drawLine(63, homeTop, homeRight - 1, 112);
                        screenGraphics.drawLine(homeRight - 1, 112, 63, homeBottom);
                        screenGraphics.drawLine(63, homeBottom, homeLeft - 1, 112);
                        screenGraphics.drawLine(homeLeft - 1, 112, 63, homeTop);
                        screenGraphics.drawLine(64, homeTop + 1, homeRight, 113);
                        screenGraphics.drawLine(homeRight, 113, 64, homeBottom + 1);
                        screenGraphics.drawLine(64, homeBottom + 1, homeLeft, 113);
                        screenGraphics.drawLine(homeLeft, 113, 64, homeTop + 1);
                        screenGraphics.drawLine(64, homeTop - 1, homeRight, 111);
                        screenGraphics.drawLine(homeRight, 111, 64, homeBottom - 1);
                        screenGraphics.drawLine(64, homeBottom - 1, homeLeft, 111);
                        screenGraphics.drawLine(homeLeft, 111, 64, homeTop - 1);
                        screenGraphics.setColor(13311);
                        screenGraphics.drawLine(64, awayTop, awayRight, 112);
                        screenGraphics.drawLine(awayRight, 112, 64, awayBottom);
                        screenGraphics.drawLine(64, awayBottom, awayLeft, 112);
                        screenGraphics.drawLine(awayLeft, 112, 64, awayTop);
                        screenGraphics.drawLine(65, awayTop, awayRight + 1, 112);
                        screenGraphics.drawLine(awayRight + 1, 112, 65, awayBottom);
                        screenGraphics.drawLine(65, awayBottom, awayLeft + 1, 112);
                        screenGraphics.drawLine(awayLeft + 1, 112, 65, awayTop);
                        screenGraphics.drawLine(63, awayTop, awayRight - 1, 112);
                        screenGraphics.drawLine(awayRight - 1, 112, 63, awayBottom);
                        screenGraphics.drawLine(63, awayBottom, awayLeft - 1, 112);
                        screenGraphics.drawLine(awayLeft - 1, 112, 63, awayTop);
                        screenGraphics.drawLine(64, awayTop + 1, awayRight, 113);
                        screenGraphics.drawLine(awayRight, 113, 64, awayBottom + 1);
                        screenGraphics.drawLine(64, awayBottom + 1, awayLeft, 113);
                        screenGraphics.drawLine(awayLeft, 113, 64, awayTop + 1);
                        screenGraphics.drawLine(64, awayTop - 1, awayRight, 111);
                        screenGraphics.drawLine(awayRight, 111, 64, awayBottom - 1);
                        screenGraphics.drawLine(64, awayBottom - 1, awayLeft, 111);
                        screenGraphics.drawLine(awayLeft, 111, 64, awayTop - 1);
                        if (screenDirty) {
                            drawTitle(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, getStringById(1538), 64, 12, 12, 1);
                        }
                        contentDirty = false;
                        screenDirty = false;
                    }
                    if (frameCounter % 20 > 10) {
                        screenGraphics.setColor(928335);
                    } else {
                        screenGraphics.setColor(0);
                    }
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.setColor(4156);
                    // The phase cycles through 1, 2, 3, 4, 0, so (phase >> 1) moves the arrows by
                    // 0..2 pixels.
                    if (animTickX++ >= 4) {
                        animTickX = 0;
                    }
                    screenGraphics.setColor(2245768);
                    screenGraphics.fillRoundRect(2, 36, 52, 23, 3, 3);
                    screenGraphics.fillRoundRect(72, 36, 53, 23, 3, 3);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRoundRect(2, 36, 52, 23, 3, 3);
                    screenGraphics.drawRoundRect(72, 36, 53, 23, 3, 3);
                    drawText(screenGraphics, getStringById(teamNameIds[homeTeam]), 30, 53, 12, 1);
                    drawText(screenGraphics, getStringById(teamNameIds[awayTeam]), 101, 53, 12, 1);
                    // This clears the strip between the two team boxes so the moving arrow leaves
                    // no trail.
                    screenGraphics.setClip(56, 37, 16, 23);
                    drawBackdrop(screenGraphics);
                    screenGraphics.setClip(0, 0, 128, 160);
                    if (editingAwayTeam) {
                        drawArrow(screenGraphics, 67 - (animTickX >> 1), 48, 8, 5, true);
                        drawArrow(screenGraphics, 101, 39 - (animTickX >> 1), 1, 5, true);
                        drawArrow(screenGraphics, 101, 57 + (animTickX >> 1), 4, 5, true);
                        return;
                    }
                    drawArrow(screenGraphics, 60 + (animTickX >> 1), 48, 2, 5, true);
                    drawArrow(screenGraphics, 27, 38 - (animTickX >> 1), 1, 5, true);
                    drawArrow(screenGraphics, 27, 58 + (animTickX >> 1), 4, 5, true);
                    return;
                case 16:
                    refreshBackdrop(screenGraphics);
                    MenuHelper.drawMenu(screenGraphics, 8, 1039);
                    return;
                case 18:
                    {
                        refreshBackdrop(screenGraphics);
                        Graphics screen = screenGraphics;
                        // The 128x730 credits image is rendered once and cached in MenuHelper.
                        // Pressing back in state 18 drops it, so the next visit rebuilds it from
                        // freshly read text.
                        if (MenuHelper.creditsImage == null) {
                            (MenuHelper.creditsGraphics = (MenuHelper.creditsImage = Image.createImage(128, 730)).getGraphics()).setColor(2245768);
                            MenuHelper.creditsGraphics.fillRect(0, 0, 128, 730);
                            // the credits text holds a placeholder that is replaced by the MIDlet version
                            int placeholder = (creditsText = creditsText.replace('$', 'a')).indexOf(37);
                            String version;
                            // When the descriptor has no MIDlet-Version, "0.0.0" is inserted
                            // instead.
                            if ((version = GloftNF11.instance.getAppProperty("MIDlet-Version")) == null) {
                                version = "0.0.0";
                            }
                            // This cuts out the '%' and the two characters after it, so the text
                            // must hold '%' followed by at least two characters. For example
                            // "v%xx." with version 1.2.0 becomes "v1.2.0.".
                            creditsText = new StringBuffer().append(creditsText.substring(0, placeholder)).append(version)
                                    .append(creditsText.substring(placeholder + 3)).toString();
                            drawWrappedText(MenuHelper.creditsGraphics, creditsText, 64, 0, 128, 730, 9, 1);
                        }
                        if (contentDirty) {
                            drawTitle(screen, 0, 2, 128);
                            drawText(screen, getStringById(472), 64, 12, 12, 1);
                            screen.setClip(0, 22, 128, 116);
                            screen.setColor(2245768);
                            screen.fillRect(0, 22, 128, 116);
                            // The image starts with its top at y=138, the bottom of the 22..138
                            // clip window, and rises as scrollY goes negative.
                            screen.drawImage(MenuHelper.creditsImage, 0, 138 + scrollY, 0);
                        }
                        return;
                    }
                case 20:
                    rightSoftKeyId = -1;
                    refreshBackdrop(screenGraphics);
                    MenuHelper.drawMenu(screenGraphics, 8, 1075);
                    return;
                case 23:
                    refreshBackdrop(screenGraphics);
                    if (contentDirty) {
                        // While the list content is redrawn, homeTeam follows the highlighted row
                        // so the chosen team's data is current.
                        homeTeam = menuSelection + cursorRow;
                    }
                    screenGraphics.setClip(0, 0, 128, 160);
                    MenuHelper.drawMenu(screenGraphics, 5, 1538);
                    return;
                case 35:
                    refreshBackdrop(screenGraphics);
                    if (contentDirty) {
                        if (screenDirty) {
                            drawTitle(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, getStringById(1087), 64, 12, 12, 1);
                        }
                        screenGraphics.setClip(25, 17, 77, 13);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawText(screenGraphics, getStringById(teamLabelIds[pageIndex]), 64, 30, 13, 1);
                        screenGraphics.setClip(0, 33, 128, 84);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawText(screenGraphics, getStringById(2216), 4, 48, 13, 4);
                        drawText(screenGraphics, getStringById(2222), 20, 48, 13, 4);
                        drawText(screenGraphics, getStringById(2227), 50, 48, 13, 4);
                        drawText(screenGraphics, getStringById(2231), 89, 48, 13, 4);
                        for (int row = 0; row < 5; row++) {
                            // Rows are 12 px apart starting at y=53. For example, row 2 draws its
                            // bar at 77 and its text at 87.
                            int rowY = 58 + row * 12;
                            rowY -= 5;
                            int matchIndex = menuSelection + row;
                            // negative entries are away matches
                            int match = matchList[matchIndex];
                            String prefix = "VS";
                            byte opponent = leagueFixtures[(Math.abs(match) << 2) + 1];
                            if (match < 0) {
                                prefix = "AT";
                                opponent = leagueFixtures[Math.abs(match) << 2];
                            }
                            try {
                                byte matchDay = leagueFixtures[(Math.abs(match) << 2) + 2];
                                if (row == cursorRow) {
                                    drawTabLight(screenGraphics, 10, rowY, 107, 10);
                                }
                                drawText(screenGraphics, new StringBuffer().append("").append(matchIndex + 1).toString(), 6, rowY + 10, 12, 4);
                                drawText(screenGraphics, getStringById(playerNameIds[matchDay]), 20, rowY + 10, 12, 4);
                                drawText(screenGraphics, new StringBuffer().append(prefix).append(" ").append(getStringById(shortNameIds[opponent])).toString(), 50,
                                        rowY + 10, 12, 4);
                            } catch (Exception ignored) {}
                            // The result letter is from the listed team's view. For an away
                            // fixture (match < 0), a higher home score counts as a loss.
                            if (matchScores[Math.abs(match) * 10] >= 0) {
                                String outcome;
                                if (matchScores[Math.abs(match) * 10] > matchScores[Math.abs(match) * 10 + 1]) {
                                    if (match < 0) {
                                        outcome = "L";
                                    } else {
                                        outcome = "W";
                                    }
                                } else if (matchScores[Math.abs(match) * 10] < matchScores[Math.abs(match) * 10 + 1]) {
                                    if (match < 0) {
                                        outcome = "W";
                                    } else {
                                        outcome = "L";
                                    }
                                } else {
                                    outcome = "D";
                                }
                                drawText(screenGraphics, new StringBuffer().append(outcome).append(matchScores[Math.abs(match) * 10]).append("-")
                                        .append(matchScores[Math.abs(match) * 10 + 1]).toString(), 104, rowY + 10, 12, 1);
                            } else {
                                drawText(screenGraphics, "-", 104, rowY + 10, 12, 1);
                            }
                        }
                        contentDirty = false;
                        screenDirty = false;
                    }
                    drawArrow(screenGraphics, 10, 25, 8, 5, true);
                    drawArrow(screenGraphics, 118, 25, 2, 5, true);
                    drawArrow(screenGraphics, 64, 33, 1, 5, true);
                    drawArrow(screenGraphics, 64, 122, 4, 5, true);
                    return;
                case 39:
                    refreshBackdrop(screenGraphics);
                    if (contentDirty) {
                        drawTitle(screenGraphics, 0, 2, 128);
                        drawText(screenGraphics, getStringById(1341), 64, 12, 12, 1);
                        screenGraphics.setClip(0, 99, 128, 32);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        for (int option = 0; option < 2; option++) {
                            screenGraphics.setClip(0, 0, 128, 160);
                            if (option == cursorRow) {
                                drawTabLight(screenGraphics, 11, 102 + option * 13, 104, 10);
                            }
                            if (option == 0) {
                                drawText(screenGraphics, getStringById(1358), 64, 112, 12, 1);
                            } else {
                                drawText(screenGraphics, getStringById(1368), 64, 125, 12, 1);
                            }
                        }
                        drawText(screenGraphics, "VS", 64, 44, 12, 1);
                        drawText(screenGraphics, getStringById(teamLabelIds[leagueFixtures[selectedLeagueMatch << 2]]), 64, 30, 12, 1);
                        drawText(screenGraphics, getStringById(teamLabelIds[leagueFixtures[(selectedLeagueMatch << 2) + 1]]), 64, 56, 12, 1);
                        contentDirty = false;
                        screenDirty = false;
                        return;
                    }
                    break;
                case 50:
                    refreshBackdrop(screenGraphics);
                    if (contentDirty) {
                        // sort the group by points, then by goal difference
                        int[] order = {0, 1, 2, 3};
                        int swapped = 1;
                        while (swapped != 0) {
                            swapped = 0;
                            for (int pos = 0; pos < 3; pos++) {
                                int next = pos + 1;
                                // The sort key is (column 1 * 4 + column 3) * 1000 + column 4. For
                                // example 3, 1 and +5 give 13005. Column 4 only breaks ties while
                                // it stays within ±999. This is a descending bubble sort that
                                // swaps only on strictly smaller keys, so equal keys keep table
                                // order.
                                if (((divisionStandings[pageIndex][order[pos]][1] << 2) + divisionStandings[pageIndex][order[pos]][3]) * 1000 + divisionStandings[pageIndex][order[pos]][4]
                                        < ((divisionStandings[pageIndex][order[next]][1] << 2) + divisionStandings[pageIndex][order[next]][3]) * 1000 + divisionStandings[pageIndex][order[next]][4]) {
                                    int tmp = order[pos];
                                    order[pos] = order[next];
                                    order[next] = tmp;
                                    swapped = 1;
                                }
                            }
                        }
                        screenGraphics.setClip(0, 36, 128, 70);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        if (screenDirty) {
                            drawTitle(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, new StringBuffer().append(getStringById(408)).append(" ").append(getStringById(1101)).toString(), 64, 12, 12,
                                    1);
                        }
                        drawText(screenGraphics, getStringById(2486), 14, 63, 12, 1);
                        drawText(screenGraphics, getStringById(2207), 42, 63, 12, 1);
                        drawText(screenGraphics, getStringById(2492), 93, 63, 12, 1);
                        drawText(screenGraphics, getStringById(2462), 119, 63, 12, 1);
                        String title;
                        // There are eight groups. Indices 0..3 and 4..7 use different heading
                        // texts but share the same four group names through bracketMatchSlots % 4.
                        if (pageIndex < 4) {
                            title = new StringBuffer().append(getStringById(2422)).append(" ").append(getStringById(groupNameIds[pageIndex % 4])).toString();
                        } else {
                            title = new StringBuffer().append(getStringById(2426)).append(" ").append(getStringById(groupNameIds[pageIndex % 4])).toString();
                        }
                        drawText(screenGraphics, title, 64, 49, 12, 1);
                        for (int rank = 0; rank < 4; rank++) {
                            short team = divisionStandings[pageIndex][order[rank]][0];
                            String mark = "";
                            if (rank == 0) {
                                // Columns 1, 2 and 3 together count games played, and 16 means the
                                // leader has played them all. Otherwise the leader is marked when
                                // its column 1 exceeds what the runner-up could reach by adding
                                // all its remaining games. For example, a runner-up with 3 in
                                // column 1 and 14 played can reach 3 + 2 = 5, so a leader with 6 is
                                // marked.
                                if (divisionStandings[pageIndex][order[rank]][1] + divisionStandings[pageIndex][order[rank]][2] + divisionStandings[pageIndex][order[rank]][3] == 16) {
                                    mark = "Z-";
                                } else if (divisionStandings[pageIndex][order[rank]][1] > divisionStandings[pageIndex][order[rank + 1]][1]
                                        + (16 - (divisionStandings[pageIndex][order[rank + 1]][1] + divisionStandings[pageIndex][order[rank + 1]][2] + divisionStandings[pageIndex][order[rank + 1]][3]))) {
                                    mark = "X-";
                                }
                            } else if (rank < 3 && findNextLeagueMatch() > 255) {
                                MenuHelper.loadCupData();
                                for (int slot = 0; slot < 12; slot++) {
                                    if (cupQualifiers[slot] == team) {
                                        mark = "Y-";
                                    }
                                }
                            }
                            int rowY = 75 + rank * 9;
                            if (rank == cursorRow) {
                                drawTabLight(screenGraphics, 10, rowY - 10, 107, 10);
                            }
                            drawText(screenGraphics, new StringBuffer().append("").append(rank + 1).toString(), 14, rowY, 12, 1);
                            drawText(screenGraphics, new StringBuffer().append(mark).append(getStringById(shortNameIds[team])).toString(), 31, rowY, 12, 4);
                            drawText(screenGraphics, new StringBuffer().append("").append(divisionStandings[pageIndex][order[rank]][1]).append("-")
                                    .append(divisionStandings[pageIndex][order[rank]][2]).append("-").append(divisionStandings[pageIndex][order[rank]][3]).toString(), 93, rowY, 12,
                                    1);
                            drawText(screenGraphics, new StringBuffer().append("").append(divisionStandings[pageIndex][order[rank]][4]).toString(), 116, rowY, 12, 1);
                        }
                        contentDirty = false;
                        screenDirty = false;
                    }
                    drawArrow(screenGraphics, 15, 44, 8, 5, true);
                    drawArrow(screenGraphics, 113, 44, 2, 5, true);
                    drawArrow(screenGraphics, 64, 30, 1, 5, true);
                    drawArrow(screenGraphics, 64, 111, 4, 5, true);
                    return;
                case 54:
                    refreshBackdrop(screenGraphics);
                    drawHelpPopup(screenGraphics);
                    return;
                case 56:
                    refreshBackdrop(screenGraphics);
                    if (contentDirty) {
                        screenGraphics.setClip(0, 0, 128, 140);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawTitle(screenGraphics, 0, 2, 128);
                        drawText(screenGraphics, getStringById(1111), 64, 12, 12, 1);
                        drawArrow(screenGraphics, 5, 25, 8, 5, true);
                        drawArrow(screenGraphics, 123, 25, 2, 5, true);
                        drawWrappedText(screenGraphics, getStringById(5690), 64, 15, 128, 20, 9, 1);
                        int roundSlot;
                        // Pages 0..2 and 4..6 show the two halves of the bracket and page 3 shows
                        // the final. roundSlot is the column 0..2 of the current page within its
                        // half.
                        if (pageIndex < 3) {
                            roundSlot = pageIndex;
                        } else {
                            roundSlot = pageIndex - 4;
                        }
                        if (pageIndex == 3) {
                            // final
                            drawText(screenGraphics, getStringById(roundNameIds[3]), 64, 50, 12, 1);
                            screenGraphics.setColor(15897615);
                            screenGraphics.fillRect(21, 85, 3, 27);
                            screenGraphics.fillRect(104, 85, 3, 27);
                            screenGraphics.fillRect(21, 110, 86, 3);
                            screenGraphics.setColor(15897615);
                            screenGraphics.fillRect(22, 86, 1, 25);
                            screenGraphics.fillRect(105, 86, 1, 25);
                            screenGraphics.fillRect(22, 111, 85, 1);
                            for (int slot = 0; slot < 3; slot++) {
                                if (slot == 1) {
                                    drawGradientBar(screenGraphics, 43, 75 + 30 * (slot % 2), 42, 10, 0);
                                } else {
                                    drawGradientBar(screenGraphics, 2 + slot * 40, 75 + 30 * (slot % 2), 42, 10, 6);
                                }
                            }
                            // The final is cup match 10: buffer[40..43] hold its two teams and
                            // their scores.
                            if (buffer[40] >= 0) {
                                drawText(screenGraphics, getStringById(shortNameIds[buffer[40]]), 15, 84, 12, 1);
                            } else {
                                drawText(screenGraphics, "-", 15, 84, 12, 1);
                            }
                            if (buffer[42] >= 0) {
                                drawText(screenGraphics, new StringBuffer().append("").append(buffer[42]).toString(), 31, 84, 12, 1);
                            }
                            if (buffer[41] >= 0) {
                                drawText(screenGraphics, getStringById(shortNameIds[buffer[41]]), 98, 84, 12, 1);
                            } else {
                                drawText(screenGraphics, "-", 98, 84, 12, 1);
                            }
                            if (buffer[43] >= 0) {
                                drawText(screenGraphics, new StringBuffer().append("").append(buffer[43]).toString(), 116, 84, 12, 1);
                            }
                            // The winner line compares the two scores, and an equal score shows
                            // the second team.
                            if (buffer[42] >= 0) {
                                if (buffer[42] > buffer[43]) {
                                    drawText(screenGraphics, getStringById(shortNameIds[buffer[40]]), 64, 115, 12, 1);
                                } else {
                                    drawText(screenGraphics, getStringById(shortNameIds[buffer[41]]), 64, 115, 12, 1);
                                }
                            } else {
                                drawText(screenGraphics, "-", 64, 115, 12, 1);
                            }
                        } else {
                            for (int slot = 0; slot < 6; slot++) {
                                int side = slot / 3;
                                int level;
                                int boxStyle;
                                if (pageIndex < 3) {
                                    // level mirrors between the halves. The first half puts column
                                    // 0 at level 2 and the second half puts column 2 there. Boxes
                                    // sit 14 px per level above (side 0) or below (side 1) y=75.
                                    // For example, side 0 at level 2 gives boxes at 75 - 28 - 6 =
                                    // 41 and 53.
                                    level = 2 - slot % 3;
                                    if (roundSlot == slot % 3 && side == cursorRow || roundSlot == 2 && slot % 3 == 2) {
                                        boxStyle = 6;
                                    } else {
                                        boxStyle = 0;
                                    }
                                } else {
                                    level = slot % 3;
                                    if (roundSlot == slot % 3 && side == cursorRow || roundSlot == 0 && slot % 3 == 0) {
                                        boxStyle = 6;
                                    } else {
                                        boxStyle = 0;
                                    }
                                }
                                int direction;
                                int firstTeam;
                                int secondTeam;
                                // Side 0 is drawn above the centre line and lists the pairing's
                                // two teams in the opposite order to side 1.
                                if (side == 0) {
                                    direction = -1;
                                    firstTeam = 1;
                                    secondTeam = 0;
                                } else {
                                    direction = 1;
                                    firstTeam = 0;
                                    secondTeam = 1;
                                }
                                drawGradientBar(screenGraphics, 5 + slot % 3 * 42 - 5, 75 + direction * level * 14 - 6, 40, 10, boxStyle);
                                drawGradientBar(screenGraphics, 5 + slot % 3 * 42 - 5, 75 + direction * level * 14 + 6, 40, 10, boxStyle);
                                // bracketMatchSlots holds eight entries per half (pageIndex / 4 picks
                                // the half), and six of them are used here. Each entry is a cup
                                // match whose four buffer bytes are two team indices and then
                                // their scores.
                                if (buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + firstTeam] >= 0) {
                                    drawText(screenGraphics, getStringById(shortNameIds[buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + firstTeam]]), 5 + slot % 3 * 42 + 13 - 5,
                                            84 + direction * level * 14 - 6, 12, 1);
                                } else {
                                    drawText(screenGraphics, "-", 5 + slot % 3 * 42 + 13, 84 + direction * level * 14 - 6, 12, 1);
                                }
                                if (buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + firstTeam + 2] >= 0) {
                                    drawText(screenGraphics, new StringBuffer().append("")
                                            .append(buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + firstTeam + 2]).toString(),
                                            5 + slot % 3 * 42 + 30 - 5 - 2, 84 + direction * level * 14 - 6, 12, 1);
                                }
                                if (buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + secondTeam] >= 0) {
                                    drawText(screenGraphics, getStringById(shortNameIds[buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + secondTeam]]), 5 + slot % 3 * 42 + 13 - 5,
                                            84 + direction * level * 14 + 6, 12, 1);
                                } else {
                                    drawText(screenGraphics, "-", 5 + slot % 3 * 42 + 13, 84 + direction * level * 14 + 6, 12, 1);
                                }
                                if (buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + secondTeam + 2] >= 0) {
                                    drawText(screenGraphics, new StringBuffer().append("")
                                            .append(buffer[(bracketMatchSlots[(pageIndex / 4 << 3) + slot] << 2) + secondTeam + 2]).toString(),
                                            5 + slot % 3 * 42 + 30 - 5 - 2, 84 + direction * level * 14 + 6, 12, 1);
                                }
                            }
                        }
                        contentDirty = false;
                        screenDirty = false;
                    }
                    if (frameCounter % 10 > 3) {
                        screenGraphics.setColor(16777088);
                        return;
                    }
                    screenGraphics.setColor(8626597);
                    return;
                case 58:
                    refreshBackdrop(screenGraphics);
                    if (contentDirty) {
                        drawTitle(screenGraphics, 0, 2, 128);
                        drawText(screenGraphics, getStringById(1111), 64, 12, 12, 1);
                        screenGraphics.setClip(0, 99, 128, 32);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        for (int option = 0; option < 2; option++) {
                            screenGraphics.setClip(0, 0, 128, 160);
                            if (option == cursorRow) {
                                drawTabLight(screenGraphics, 11, 102 + option * 13, 104, 10);
                            }
                            if (option == 0) {
                                drawText(screenGraphics, getStringById(1358), 64, 112, 12, 1);
                            } else {
                                drawText(screenGraphics, getStringById(1368), 64, 125, 12, 1);
                            }
                        }
                        drawText(screenGraphics, "VS", 64, 44, 12, 1);
                        drawText(screenGraphics, getStringById(teamLabelIds[buffer[selectedCupMatch << 2]]), 64, 30, 12, 1);
                        drawText(screenGraphics, getStringById(teamLabelIds[buffer[(selectedCupMatch << 2) + 1]]), 64, 56, 12, 1);
                        contentDirty = false;
                        screenDirty = false;
                        return;
                    }
                    break;
                case 63:
                    if (nextState != 3 && nextState != 10) {
                        leftSoftKeyId = 10;
                    }
                    refreshBackdrop(screenGraphics);
                    if (contentDirty) {
                        if (screenDirty) {
                            drawTitle(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, getStringById(449), 64, 12, 12, 1);
                        }
                        for (int option = 0; option < 3; option++) {
                            // Only the previously and currently highlighted rows are repainted,
                            // unless a full redraw is pending.
                            if (option == previousCursorRow || option == cursorRow || screenDirty) {
                                screenGraphics.setClip(0, 66 + option * 13 - 1, 128, 15);
                                drawBackdrop(screenGraphics);
                                screenGraphics.setClip(0, 0, 128, 160);
                            }
                            if (option == cursorRow) {
                                currentLabel = getStringById(optionIds[option]);
                                drawTabLight(screenGraphics, 12, 59 + option * 13, 103, 10);
                                // The option arrows use the same five-step cycle as the team
                                // arrows and move by 0..2 pixels.
                                if (animTickY++ >= 4) {
                                    animTickY = 0;
                                }
                                drawArrowBorder(screenGraphics, 115 + (animTickY >> 1), 59 + option * 13 + 5, 2, 5, 16777215);
                                drawArrowBorder(screenGraphics, 76 - (animTickY >> 1), 59 + option * 13 + 5, 8, 5, 16777215);
                                drawText(screenGraphics, getLabel(optionIds[option]), 97, 66 + option * 13 + 3, 12, 1);
                                drawText(screenGraphics, currentLabel, 69, 66 + option * 13 + 3, 12, 8);
                            } else if (option == previousCursorRow || screenDirty) {
                                drawTabDark(screenGraphics, 12, 59 + option * 13, 103, 10);
                                drawText(screenGraphics, getLabel(optionIds[option]), 97, 66 + option * 13 + 3, 12, 1);
                                drawText(screenGraphics, getStringById(optionIds[option]), 69, 66 + option * 13 + 3, 12, 8);
                            }
                        }
                    }
                    drawArrow(screenGraphics, 64, 50, 1, 5, true);
                    drawArrow(screenGraphics, 64, 105, 4, 5, true);
                    return;
                case 70:
                    ExtraMode.paint(screenGraphics);
                    break;
                case 73:
                    refreshBackdrop(screenGraphics);
                    screenGraphics.setColor(2245768);
                    screenGraphics.fillRoundRect(1, 27, 126, 33, 3, 3);
                    drawText(screenGraphics, getStringById(teamNameIds[homeTeam]), 29, 53, 12, 1);
                    menuModel.setAnimation(2);
                    menuModel.setOffset(60, 45);
                    menuModel.draw(screenGraphics);
                    drawText(screenGraphics, "P1", 27, 40, 12, 1);
                    drawText(screenGraphics, getStringById(teamNameIds[awayTeam]), 101, 53, 12, 1);
                    drawText(screenGraphics, "CPU", 102, 40, 12, 1);
                    drawTitle(screenGraphics, 0, 2, 128);
                    drawText(screenGraphics, getStringById(1514), 64, 12, 12, 1);
                    for (int choice = 0; choice <= 2; choice++) {
                        if (choice == prematchChoice) {
                            drawTabLight(screenGraphics, 32, 80 + choice * 15, 64, 10);
                        } else {
                            drawTabDark(screenGraphics, 32, 80 + choice * 15, 64, 10);
                        }
                    }
                    drawText(screenGraphics, getStringById(1527), 64, 90, 12, 1);
                    drawText(screenGraphics, getStringById(449), 64, 105, 12, 1);
                    drawText(screenGraphics, getStringById(1473), 64, 120, 12, 1);
                    drawArrow(screenGraphics, 64, 75, 1, 5, true);
                    drawArrow(screenGraphics, 64, 127, 4, 5, true);
                    return;
                default:
                    break;
            }
            return;
        }
        // Update pass: reads keys, may change state, and sets the redraw flags for the next paint.
        if (event == 1) {
            // The labelled block decides where control goes after the switch: "break menuStates"
            // skips to the confirmation-dialog update at the end, while a plain "break" (states 3
            // and 4) leaves only the switch and runs the main-menu update below it. States that
            // return do neither.
            menuStates: {
                switch (currentScreen) {
                    // Dialog setup: two options with the cursor on option 1, so confirming without
                    // moving picks the second choice. Leaving through the label runs the dialog
                    // update in the same tick.
                    case 0:
                        screenDirty = true;
                        rightSoftKeyId = -1;
                        leftSoftKeyId = 10;
                        if (dialogMessageId == 331) {
                            leftSoftKeyId = 10;
                        }
                        clearCounters();
                        itemCount = 2;
                        cursorRow = 1;
                        currentScreen = 1;
                        break menuStates;
                    case 1:
                        break menuStates;
                    case 2:
                        if (isKeyHeld(65600)) {
                            menuMusicPending = false;
                            clearKeys();
                            if (activeWidget != null) {
                                activeWidget.release();
                                activeWidget = null;
                            }
                            splashImage = null;
                            currentScreen = 3;
                            return;
                        }
                        return;
                    case 3:
                        screenDirty = true;
                        rightSoftKeyId = -1;
                        leftSoftKeyId = 10;
                        clearCounters();
                        if (!ExtraMode.isEnabled()) {
                            itemCount = 7;
                        } else {
                            itemCount = 8;
                        }
                        // itemCount ends as 6 without extra mode and 7 with it, which matches the
                        // position remapping in the main-menu update.
                        itemCount--;
                        currentScreen = 4;
                        gameMode = 0;
                        break;
                    case 4:
                        break;
                    case 10:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = 10;
                        clearCounters();
                        homeTeam = 0;
                        awayTeam = 1;
                        itemCount = teamLabelIds.length;
                        currentScreen = 11;
                    case 11:
                        if (isKeyHeld(32784)) {
                            clearKeys();
                            if (editingAwayTeam) {
                                editingAwayTeam = false;
                                menuSelection = homeTeam;
                                screenDirty = true;
                                contentDirty = true;
                            }
                        } else if (isKeyHeld(8224)) {
                            clearKeys();
                            if (!editingAwayTeam) {
                                editingAwayTeam = true;
                                menuSelection = awayTeam;
                                screenDirty = true;
                                contentDirty = true;
                            }
                        }
                        // 147716 equals 16388 | 131328, the two masks tested inside, so this block
                        // runs only for those keys.
                        if (isKeyHeld(147716)) {
                            contentDirty = true;
                            if (isKeyHeld(16388)) {
                                clearKeys();
                                if (menuSelection > 0) {
                                    menuSelection--;
                                } else {
                                    menuSelection = teamLabelIds.length - 1;
                                }
                                // skip the team already taken by the other side
                                if (editingAwayTeam && menuSelection == homeTeam || !editingAwayTeam && menuSelection == awayTeam) {
                                    menuSelection--;
                                }
                                // One skip is enough while the two teams differ. The skip can step
                                // to -1 or past the end, so the index wraps again. For example,
                                // with home 0 and the away side being edited, stepping from 1 to 0
                                // skips to -1 and wraps to the last team.
                                if (menuSelection < 0) {
                                    menuSelection = teamLabelIds.length - 1;
                                }
                            }
                            if (isKeyHeld(131328)) {
                                clearKeys();
                                if (menuSelection < teamLabelIds.length - 1) {
                                    menuSelection++;
                                } else {
                                    menuSelection = 0;
                                }
                                if (editingAwayTeam && menuSelection == homeTeam || !editingAwayTeam && menuSelection == awayTeam) {
                                    menuSelection++;
                                }
                                if (menuSelection > teamLabelIds.length - 1) {
                                    menuSelection = 0;
                                }
                            }
                            // menuSelection is the working index for the side being edited.
                            // Switching sides reloads it from that side's team.
                            if (editingAwayTeam) {
                                awayTeam = menuSelection;
                            } else {
                                homeTeam = menuSelection;
                            }
                        }
                        // In quick match the controllers are always set home 0 and away 1.
                        // userPlaysHome is set only when gameMode is 0.
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            homeKit = 0;
                            awayKit = 1;
                            if (gameMode == 0) {
                                userPlaysHome = true;
                            }
                            currentScreen = 72;
                            screenDirty = true;
                            contentDirty = true;
                            return;
                        }
                        if (!isKeyHeld(4096)) {
                            return;
                        }
                        clearKeys();
                        editingAwayTeam = false;
                        currentScreen = 3;
                        screenDirty = true;
                        return;
                    case 12:
                        {
                            // Names are resolved into strings before the menu images and tables
                            // are released and the mode is switched. Afterwards stringTable,
                            // leagueFixtures and teamRatingData are null, so any menu state that
                            // reads them needs them loaded again first.
                            homeTeamName = getStringById(teamLabelIds[homeTeam]);
                            awayTeamName = getStringById(teamLabelIds[awayTeam]);
                            homeShortName = getStringById(shortNameIds[homeTeam]);
                            awayShortName = getStringById(shortNameIds[awayTeam]);
                            // Collecting both before and after the references are dropped leaves
                            // as much free heap as possible for the new mode.
                            System.gc();
                            loadingImage = null;
                            backgroundImage = null;
                            mainMenuImage = null;
                            leagueBackgroundImage = null;
                            stringTable = null;
                            leagueFixtures = null;
                            teamRatingData = null;
                            System.gc();
                            stopSound(currentMusic);
                            postEvent(loadGameId);
                            return;
                        }
                    case 15:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = 10;
                        clearCounters();
                        itemCount = 2;
                        currentScreen = 16;
                    case 16:
                        MenuHelper.updateCursor(8);
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            currentScreen = 3;
                            screenDirty = true;
                        }
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            gameMode = 1;
                            // Option 0 continues the saved league. Option 1 asks for confirmation
                            // before replacing it (state 67).
                            switch (cursorRow + menuSelection) {
                                case 0:
                                    currentScreen = 19;
                                    return;
                                case 1:
                                    currentScreen = 0;
                                    nextState = 67;
                                    dialogTitleId = 1064;
                                    dialogMessageId = 159;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    case 17:
                        {
                            screenDirty = true;
                            rightSoftKeyId = 5;
                            leftSoftKeyId = -1;
                            scrollY = 0;
                            creditsText = getStringById(2548);
                            currentScreen = 18;
                            System.currentTimeMillis();
                        }
                    case 18:
                        scrollY--;
                        if (isKeyHeld(65600)) {
                            scrollY--;
                        }
                        // The credits scroll one pixel per update, or two while the 65600 mask is
                        // pressed. Using "<=" catches the two-pixel step that jumps past -770. At
                        // -770 the image top is at 138 - 770 = -632.
                        if (scrollY <= -770) {
                            scrollY = 0;
                        }
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            currentScreen = 3;
                            creditsText = null;
                            scrollY = 0;
                            MenuHelper.creditsGraphics = null;
                            MenuHelper.creditsImage = null;
                            screenDirty = true;
                            return;
                        }
                        return;
                    case 19:
                        {
                            // Entering the league menu always marks a league as saved and persists
                            // it. This is what makes the main menu offer continue or new.
                            leagueSaved = 1;
                            persistState(true);
                            screenDirty = true;
                            rightSoftKeyId = 5;
                            leftSoftKeyId = 10;
                            clearCounters();
                            itemCount = 4;
                            currentScreen = 20;
                        }
                    case 20:
                        MenuHelper.updateCursor(8);
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            screenDirty = true;
                            contentDirty = true;
                            switch (cursorRow + menuSelection) {
                                case 0:
                                    currentScreen = 34;
                                    return;
                                case 1:
                                    currentScreen = 49;
                                    return;
                                case 2:
                                    // A progress of exactly 256 is treated as the league being
                                    // finished, and the cup view opens directly. Otherwise a
                                    // dialog offers to simulate the rest, and state 40 handles the
                                    // answer.
                                    if (findNextLeagueMatch() == 256) {
                                        currentScreen = 55;
                                        selectedCupMatch = -1;
                                        return;
                                    }
                                    currentScreen = 0;
                                    nextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 288;
                                    returnState = 19;
                                    return;
                                case 3:
                                    currentScreen = 0;
                                    nextState = 21;
                                    dialogTitleId = 1075;
                                    dialogMessageId = 125;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    case 21:
                        // Option 1 returns to the league menu. Any other option goes to the main
                        // menu.
                        if (cursorRow + menuSelection == 1) {
                            currentScreen = 19;
                            return;
                        }
                        currentScreen = 3;
                        return;
                    case 22:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = 10;
                        clearCounters();
                        itemCount = teamLabelIds.length;
                        currentScreen = 23;
                    case 23:
                        MenuHelper.updateCursor(5);
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            currentScreen = 3;
                            screenDirty = true;
                        }
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            // The chosen list position becomes the user's team. The options screen
                            // follows, and its confirm leads to the league menu.
                            leagueUserTeam = cursorRow + menuSelection;
                            returnState = 22;
                            currentScreen = 62;
                            nextState = 19;
                            contentDirty = true;
                            return;
                        }
                        return;
                    case 34:
                        needsListRefresh = true;
                        screenDirty = true;
                        // Each team has sixteen fixture slots, shown five at a time (rows 0..4
                        // plus menuSelection).
                        matchList = new int[16];
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = 10;
                        clearCounters();
                        itemCount = 16;
                        pageCount = teamLabelIds.length;
                        // A non-negative selectedLeagueMatch restores the cursor, scroll and team saved
                        // when a fixture was last chosen. Otherwise the list opens on the user's
                        // team.
                        if (selectedLeagueMatch >= 0) {
                            cursorRow = savedRow;
                            menuSelection = savedOffset;
                            pageIndex = savedPage;
                        } else {
                            pageIndex = leagueUserTeam;
                        }
                        currentScreen = 35;
                    case 35:
                        // 188724 equals 16388 | 131328 | 32784 | 8224, so any of the four
                        // navigation masks, or a pending rebuild, refreshes the list.
                        if (isKeyHeld(188724) || needsListRefresh) {
                            needsListRefresh = false;
                            MenuHelper.updateCursor(5);
                            // collect the team's matches, away ones stored negated
                            int count = 0;
                            // All 256 schedule entries are scanned in match order. Home fixtures
                            // are stored as the match index and away fixtures negated. The count
                            // stops at 15, so any fixtures past the sixteenth overwrite the last
                            // slot.
                            for (int match = 0; match < 256; match++) {
                                if (leagueFixtures[match << 2] == pageIndex) {
                                    matchList[count] = match;
                                    if (count < 15) {
                                        count++;
                                    }
                                } else if (leagueFixtures[(match << 2) + 1] == pageIndex) {
                                    matchList[count] = -match;
                                    if (count < 15) {
                                        count++;
                                    }
                                }
                            }
                            // The highlighted fixture is read back so the soft keys match its
                            // state. The soft-key strip (y 140..160) is repainted right away,
                            // outside the normal paint.
                            selectedLeagueMatch = Math.abs(matchList[menuSelection + cursorRow]);
                            // A fixture at or after the league progress can still be opened, so
                            // the right soft key is offered. Earlier fixtures are decided and get
                            // none.
                            if (findNextLeagueMatch() <= selectedLeagueMatch) {
                                rightSoftKeyId = 5;
                                leftSoftKeyId = 10;
                            } else {
                                rightSoftKeyId = 5;
                                leftSoftKeyId = -1;
                            }
                            screenGraphics.setClip(0, 140, 128, 20);
                            drawBackdrop(screenGraphics);
                            screenGraphics.setClip(0, 0, 128, 160);
                            drawSoftKeyLabels(screenGraphics);
                        }
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            currentScreen = 19;
                            screenDirty = true;
                            return;
                        }
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            selectedLeagueMatch = Math.abs(matchList[menuSelection + cursorRow]);
                            savedRow = cursorRow;
                            savedOffset = menuSelection;
                            savedPage = pageIndex;
                            returnState = 34;
                            // The current match opens the play screen if it is the user's, and
                            // otherwise asks to simulate it. For a later match, state 40 acts on
                            // dialogMessageId: 268 simulates up to and including the match, 224
                            // simulates up to it and then opens it if it is the user's. An earlier
                            // match only causes a redraw.
                            if (findNextLeagueMatch() == selectedLeagueMatch) {
                                if (leagueMatchHasTeam(selectedLeagueMatch, leagueUserTeam)) {
                                    currentScreen = 38;
                                } else {
                                    currentScreen = 0;
                                    nextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 268;
                                }
                            } else if (findNextLeagueMatch() < selectedLeagueMatch) {
                                if (noOpenLeagueMatchBefore(selectedLeagueMatch, leagueUserTeam) && !leagueMatchHasTeam(selectedLeagueMatch, leagueUserTeam)) {
                                    currentScreen = 0;
                                    nextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 268;
                                } else {
                                    currentScreen = 0;
                                    nextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 224;
                                }
                            }
                            screenDirty = true;
                            return;
                        }
                        return;
                    case 38:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = 10;
                        clearCounters();
                        itemCount = 2;
                        currentScreen = 39;
                    case 39:
                        MenuHelper.updateCursor(8);
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            currentScreen = returnState;
                            screenDirty = true;
                            return;
                        }
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            if (cursorRow + menuSelection == 0) {
                                // When leagueUserTeam is the scheduled second team the sides are
                                // swapped, so homeTeam holds leagueUserTeam in both branches.
                                // userPlaysHome and the controller pair record which way it went.
                                if (leagueUserTeam == leagueFixtures[(selectedLeagueMatch << 2) + 1]) {
                                    awayTeam = leagueFixtures[selectedLeagueMatch << 2];
                                    homeTeam = leagueFixtures[(selectedLeagueMatch << 2) + 1];
                                    userPlaysHome = false;
                                    homeKit = 1;
                                    awayKit = 0;
                                } else {
                                    awayTeam = leagueFixtures[(selectedLeagueMatch << 2) + 1];
                                    homeTeam = leagueFixtures[selectedLeagueMatch << 2];
                                    userPlaysHome = true;
                                    homeKit = 0;
                                    awayKit = 1;
                                }
                                currentScreen = 12;
                            } else {
                                simulateLeagueMatch(selectedLeagueMatch);
                                currentScreen = returnState;
                            }
                            screenDirty = true;
                            return;
                        }
                        return;
                    case 40:
                        // dialogMessageId records which question was asked. For each question,
                        // option 0 carries out the simulation and any other choice returns to
                        // returnState.
                        if (dialogMessageId == 288) {
                            if (cursorRow + menuSelection == 0) {
                                // Match 255 is the last of the 256 league matches, so this
                                // finishes the league. selectedCupMatch is then set to -1 so that state 55
                                // looks up the current cup match.
                                simulateLeagueMatches(255);
                                simulateLeagueMatch(255);
                                persistState(true);
                                currentScreen = 55;
                                selectedCupMatch = -1;
                                return;
                            }
                            currentScreen = returnState;
                            return;
                        }
                        if (dialogMessageId == 268) {
                            if (cursorRow + menuSelection == 0) {
                                simulateLeagueMatches(selectedLeagueMatch);
                                simulateLeagueMatch(selectedLeagueMatch);
                                persistState(true);
                            }
                            currentScreen = returnState;
                            return;
                        }
                        if (dialogMessageId == 224) {
                            if (cursorRow + menuSelection == 0) {
                                simulateLeagueMatches(selectedLeagueMatch);
                                persistState(true);
                                if (leagueMatchHasTeam(selectedLeagueMatch, leagueUserTeam)) {
                                    currentScreen = 38;
                                    return;
                                }
                                currentScreen = returnState;
                                return;
                            }
                            currentScreen = returnState;
                            return;
                        }
                        return;
                    case 49:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = -1;
                        clearCounters();
                        itemCount = 4;
                        pageCount = 8;
                        currentScreen = 50;
                        // The group tables are built on entry and set to null on leaving (state 50
                        // back), so every visit rebuilds them.
                        MenuHelper.buildGroupTables();
                    case 50:
                        MenuHelper.updateCursor(4);
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            currentScreen = 19;
                            divisionStandings = null;
                            contentDirty = true;
                            return;
                        }
                        return;
                    case 53:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = -1;
                        clearCounters();
                        itemCount = 12;
                        currentScreen = 54;
                        helpPageIndex = 0;
                    case 54:
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            if (returnState == 72) {
                                currentScreen = 72;
                            } else {
                                currentScreen = 3;
                            }
                            screenDirty = true;
                        }
                        if (isKeyHeld(8224)) {
                            clearKeys();
                            // Help pages run 0..11 and wrap in both directions. Back returns to
                            // the prematch screen only if help was opened from there.
                            if (helpPageIndex < 11) {
                                helpPageIndex++;
                            } else {
                                helpPageIndex = 0;
                            }
                            screenDirty = true;
                        }
                        if (isKeyHeld(32784)) {
                            clearKeys();
                            if (helpPageIndex > 0) {
                                helpPageIndex--;
                            } else {
                                helpPageIndex = 11;
                            }
                            screenDirty = true;
                            return;
                        }
                        return;
                    case 55:
                        needsListRefresh = true;
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = 10;
                        clearCounters();
                        itemCount = 2;
                        pageCount = 7;
                        currentScreen = 56;
                        MenuHelper.loadCupData();
                        // A negative selectedCupMatch asks for the current cup match. Otherwise the match
                        // chosen last is kept.
                        if (selectedCupMatch < 0) {
                            selectedCupMatch = findNextCupMatch();
                        }
                        // place the cursor on the current cup match
                        for (int slot = 0; slot < 14; slot++) {
                            if (selectedCupMatch == bracketPageMatches[slot]) {
                                pageIndex = slot / 2;
                                cursorRow = slot % 2;
                            }
                        }
                    case 56:
                        // The same four-mask union as the fixture list triggers the refresh here.
                        if (isKeyHeld(188724) || needsListRefresh) {
                            screenDirty = true;
                            needsListRefresh = false;
                            MenuHelper.updateCursor(2);
                            // This is the reverse of the mapping used on entry: page * 2 + cursor
                            // picks the match.
                            selectedCupMatch = bracketPageMatches[(pageIndex << 1) + cursorRow];
                            // The match is offered only when both teams are known (non-negative)
                            // and it is not behind the cup progress.
                            if (buffer[selectedCupMatch << 2] >= 0 && buffer[(selectedCupMatch << 2) + 1] >= 0 && findNextCupMatch() <= selectedCupMatch) {
                                rightSoftKeyId = 5;
                                leftSoftKeyId = 10;
                            } else {
                                rightSoftKeyId = 5;
                                leftSoftKeyId = -1;
                            }
                            screenGraphics.setClip(0, 140, 128, 20);
                            drawBackdrop(screenGraphics);
                            screenGraphics.setClip(0, 0, 128, 160);
                            drawSoftKeyLabels(screenGraphics);
                        }
                        if (isKeyHeld(4096)) {
                            // Leaving the cup does more when extra mode is enabled, the extras
                            // have not been opened, and the final has both scores. It records the
                            // extras as opened, saves, and shows the dialog that leads to state
                            // 71.
                            if (ExtraMode.isEnabled() && licenseState == 0 && buffer[42] >= 0 && buffer[43] >= 0) {
                                licenseState = 1;
                                persistState(true);
                                currentScreen = 0;
                                nextState = 71;
                                dialogTitleId = 1111;
                                dialogMessageId = 331;
                                return;
                            }
                            clearKeys();
                            currentScreen = 19;
                            contentDirty = true;
                            return;
                        }
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            selectedCupMatch = bracketPageMatches[(pageIndex << 1) + cursorRow];
                            returnState = 55;
                            gameMode = 4;
                            if (buffer[selectedCupMatch << 2] >= 0 && buffer[(selectedCupMatch << 2) + 1] >= 0) {
                                if (findNextCupMatch() == selectedCupMatch) {
                                    if (cupMatchHasTeam(selectedCupMatch, leagueUserTeam)) {
                                        currentScreen = 57;
                                        screenDirty = true;
                                        return;
                                    }
                                    currentScreen = 0;
                                    nextState = 59;
                                    dialogTitleId = 1111;
                                    dialogMessageId = 268;
                                    screenDirty = true;
                                    return;
                                }
                                if (findNextCupMatch() < selectedCupMatch) {
                                    if (noOpenCupMatchBefore(selectedCupMatch, leagueUserTeam) && !cupMatchHasTeam(selectedCupMatch, leagueUserTeam)) {
                                        currentScreen = 0;
                                        nextState = 59;
                                        dialogTitleId = 1341;
                                        dialogMessageId = 268;
                                        screenDirty = true;
                                        return;
                                    }
                                    currentScreen = 0;
                                    nextState = 59;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 224;
                                }
                            }
                            screenDirty = true;
                            return;
                        }
                        return;
                    case 57:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = 10;
                        clearCounters();
                        itemCount = 2;
                        currentScreen = 58;
                    case 58:
                        MenuHelper.updateCursor(8);
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            currentScreen = returnState;
                            screenDirty = true;
                            return;
                        }
                        if (isKeyHeld(327744)) {
                            clearKeys();
                            if (cursorRow + menuSelection == 0) {
                                // This uses the same swap as league play, so homeTeam holds
                                // leagueUserTeam and userPlaysHome records the scheduled side.
                                if (leagueUserTeam == buffer[(selectedCupMatch << 2) + 1]) {
                                    awayTeam = buffer[selectedCupMatch << 2];
                                    homeTeam = buffer[(selectedCupMatch << 2) + 1];
                                    userPlaysHome = false;
                                    homeKit = 1;
                                    awayKit = 0;
                                } else {
                                    awayTeam = buffer[(selectedCupMatch << 2) + 1];
                                    homeTeam = buffer[selectedCupMatch << 2];
                                    userPlaysHome = true;
                                    homeKit = 0;
                                    awayKit = 1;
                                }
                                currentScreen = 12;
                            } else {
                                simulateCupMatch(selectedCupMatch);
                                currentScreen = returnState;
                            }
                            screenDirty = true;
                            return;
                        }
                        return;
                    case 59:
                        if (dialogMessageId == 268) {
                            if (cursorRow + menuSelection == 0) {
                                simulateCupMatches(selectedCupMatch);
                                simulateCupMatch(selectedCupMatch);
                                persistState(true);
                            }
                            currentScreen = returnState;
                            return;
                        }
                        if (dialogMessageId == 224) {
                            if (cursorRow + menuSelection == 0) {
                                simulateCupMatches(selectedCupMatch);
                                persistState(true);
                                if (cupMatchHasTeam(selectedCupMatch, leagueUserTeam)) {
                                    currentScreen = 57;
                                    return;
                                }
                                currentScreen = returnState;
                                return;
                            }
                            currentScreen = returnState;
                            return;
                        }
                        return;
                    case 62:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        leftSoftKeyId = -1;
                        clearCounters();
                        itemCount = 3;
                        currentScreen = 63;
                    case 63:
                        if (isKeyHeld(32784)) {
                            clearKeys();
                            // The 32784 and 8224 masks step the highlighted option's value by -1
                            // and +1. updateCursor moves between the options.
                            MenuHelper.changeOption(-1, optionIds[cursorRow]);
                            contentDirty = true;
                        }
                        if (isKeyHeld(8224)) {
                            clearKeys();
                            MenuHelper.changeOption(1, optionIds[cursorRow]);
                            contentDirty = true;
                        }
                        MenuHelper.updateCursor(optionIds.length);
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            // Back returns to wherever the options were opened from, and the
                            // changed options are saved on the way out.
                            if (nextState == 3) {
                                currentScreen = 3;
                            } else if (gameMode == 1) {
                                currentScreen = 22;
                            } else if (returnState == 72) {
                                currentScreen = 72;
                            } else {
                                currentScreen = 10;
                            }
                            persistState(true);
                            screenDirty = true;
                        }
                        // Confirm is ignored when the options were opened from the main menu
                        // (nextState 3) or the quick-match team screen (10). The paint code
                        // hides the right soft key in the same two cases.
                        if (nextState != 3 && nextState != 10 && isKeyHeld(327744)) {
                            clearKeys();
                            if (returnState == 72) {
                                currentScreen = 72;
                            } else {
                                currentScreen = 12;
                            }
                            // Options reached from the league team pick (nextState 19) go to
                            // the league menu instead.
                            if (nextState == 19) {
                                currentScreen = 19;
                            }
                            returnState = 62;
                            screenDirty = true;
                            return;
                        }
                        return;
                    case 64:
                        // Option 1 returns to the main menu. Otherwise bit 0 of runFlags flips and the
                        // state stays 64.
                        if (cursorRow + menuSelection == 1) {
                            currentScreen = 3;
                            return;
                        }
                        runFlags ^= 1;
                        return;
                    case 67:
                        // Option 0 replaces the league, saves the fresh one and moves to the team
                        // choice. Any other option returns to the continue-or-new menu.
                        if (cursorRow + menuSelection == 0) {
                            resetGameState();
                            persistState(true);
                            currentScreen = 22;
                            return;
                        }
                        currentScreen = 15;
                        return;
                    case 70:
                        {
                            // map the pressed key to an action code for the extra mode
                            int action = 0;
                            // Each key mask maps to an action code, and several masks share a
                            // code; for example 4 and 16384 both give 21. Only the first matching
                            // mask counts, and 0 means no key.
                            if (isKeyHeld(4)) {
                                action = 21;
                                clearKeys();
                            } else if (isKeyHeld(16)) {
                                action = 23;
                                clearKeys();
                            } else if (isKeyHeld(32)) {
                                action = 24;
                                clearKeys();
                            } else if (isKeyHeld(256)) {
                                action = 32;
                                clearKeys();
                            } else if (isKeyHeld(64)) {
                                action = 25;
                                clearKeys();
                            } else if (isKeyHeld(4096)) {
                                playSoundOn(0, false, 2);
                                action = 26;
                                clearKeys();
                            } else if (isKeyHeld(327680)) {
                                action = 25;
                                clearKeys();
                            } else if (isKeyHeld(16384)) {
                                action = 21;
                                clearKeys();
                            } else if (isKeyHeld(131072)) {
                                action = 32;
                                clearKeys();
                            } else if (isKeyHeld(32768)) {
                                action = 23;
                                clearKeys();
                            } else if (isKeyHeld(8192)) {
                                action = 24;
                                clearKeys();
                            }
                            boolean finished;
                            // When handleAction returns true the extra mode has finished, and the
                            // main menu is shown.
                            if (finished = ExtraMode.handleAction(action)) {
                                currentScreen = 3;
                            }
                            return;
                        }
                    case 71:
                        // Either of the two dialog options starts the extra mode.
                        if (dialogMessageId == 331 && (cursorRow + menuSelection == 0 || cursorRow + menuSelection == 1)) {
                            currentScreen = 70;
                            stopSound(0);
                            ExtraMode.start("LOADING", 0);
                            return;
                        }
                        return;
                    case 72:
                        screenDirty = true;
                        rightSoftKeyId = 5;
                        if (nextState != 3) {
                            leftSoftKeyId = 10;
                        } else {
                            leftSoftKeyId = -1;
                        }
                        clearCounters();
                        itemCount = 3;
                        currentScreen = 73;
                        prematchChoice = 0;
                    case 73:
                        if (isKeyHeld(131328)) {
                            clearKeys();
                            // The three prematch choices wrap in both directions within 0..2.
                            if (++prematchChoice >= 3) {
                                prematchChoice = 0;
                            }
                        }
                        if (isKeyHeld(16388)) {
                            clearKeys();
                            if (--prematchChoice < 0) {
                                prematchChoice = 2;
                            }
                        }
                        if (isKeyHeld(4096)) {
                            clearKeys();
                            if (nextState == 3) {
                                currentScreen = 3;
                            } else if (gameMode == 1) {
                                currentScreen = 22;
                            } else {
                                currentScreen = 10;
                            }
                            screenDirty = true;
                        }
                        // Confirm is ignored when nextState is 3, which matches the right
                        // soft key hidden in state 72.
                        if (nextState != 3 && isKeyHeld(327744)) {
                            clearKeys();
                            // Choice 0 plays the match (state 12). Choices 1 and 2 open options
                            // and help, and both return here through returnState 72.
                            switch (prematchChoice) {
                                case 0:
                                    returnState = 62;
                                    currentScreen = 12;
                                    screenDirty = true;
                                    return;
                                case 1:
                                    currentScreen = 62;
                                    returnState = 72;
                                    screenDirty = true;
                                    return;
                                case 2:
                                    currentScreen = 53;
                                    returnState = 72;
                                    screenDirty = true;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
                // main menu
                if (menuMusicPending) {
                    playSoundOn(0, false, 2);
                    menuMusicPending = false;
                }
                MenuHelper.updateCursor(7);
                if (isKeyHeld(327744)) {
                    clearKeys();
                    returnState = 3;
                    menuChoice = cursorRow + menuSelection;
                    // without the extra entry the later items shift by one
                    if (!ExtraMode.isEnabled() && menuChoice > 2) {
                        menuChoice++;
                    }
                    // Action 6 is never produced. With extra mode the seven positions 0..6 map to
                    // actions 0..5 and 7. Without it the six positions 0..5 lose action 3:
                    // position 3 has already become 4, and position 5 becomes 6 and then 7 here,
                    // so the last entry always reaches the quit dialog.
                    if (menuChoice > 5) {
                        menuChoice++;
                    }
                    switch (menuChoice) {
                        case 0:
                            currentScreen = 10;
                            nextState = 10;
                            gameMode = 0;
                            break;
                        case 1:
                            if (leagueSaved == 1) {
                                currentScreen = 15;
                            } else {
                                resetGameState();
                                persistState(true);
                                currentScreen = 22;
                            }
                            gameMode = 1;
                            break;
                        case 2:
                            currentScreen = 53;
                            break;
                        case 3:
                            {
                                licenseState = 1;
                                persistState(true);
                                currentScreen = 70;
                                stopSound(0);
                                ExtraMode.start("LOADING", 0);
                                break;
                            }
                        case 4:
                            currentScreen = 62;
                            nextState = 3;
                            break;
                        case 5:
                            currentScreen = 17;
                            break;
                        case 7:
                            currentScreen = 0;
                            nextState = 64;
                            dialogTitleId = 478;
                            dialogMessageId = 198;
                            break;
                        default:
                            break;
                    }
                    screenDirty = true;
                    return;
                }
                return;
            }
            // confirmation dialog
            MenuHelper.updateCursor(8);
            // Confirming moves to nextState whichever option is highlighted. That state
            // reads cursor + menuSelection to learn the choice, so it must not reset the cursor
            // before reading it.
            if (isKeyHeld(327744)) {
                clearKeys();
                currentScreen = nextState;
                screenDirty = true;
                contentDirty = true;
                return;
            }
            return;
        }
        // Event 5 is accepted and does nothing.
        if (event == 5) {
            return;
        }
    }



    /**
     * Returns entry id of a resource group as a new array, or null if reading fails. Whole-file
     * reads stay cached in resourceBuffer, so consecutive loads from one group read the file once.
     */
    private static byte[] loadBytes(int id, boolean readExact, int group) {
        // Table rows are (offset, size) pairs, so entry id sits at index 2*id. Entry 3 reads cells
        // 6 and 7.
        short offset = resourceTable[group][id << 1];
        int size = resourceTable[group][(id << 1) + 1];
        if (group == 6) {
            size = 42599;
        }
        int mapSize = resourceTable[group].length;
        // This is the end of the last entry, which is the byte length of the whole file including
        // its size header.
        int totalSize = resourceTable[group][mapSize - 2] + resourceTable[group][mapSize - 1];
        // Switching group discards the cached file of the previous one, so only one group is ever
        // buffered.
        if (currentResource != group) {
            resourceBuffer = null;
            currentResource = group;
        }
        // Set before reading so loadImage can pass the entry length on to Image.createImage.
        resourceLength = size;
        try {
            if (resourceBuffer == null) {
                resourceStream = openResourceStream(getResourceName(currentResource));
                // These reads go straight from the stream and never fill the cache.
                if (readExact || totalSize == size) {
                    byte[] result = new byte[size];
                    resourceStream.skip(offset);
                    resourceStream.read(result);
                    closeResource();
                    return result;
                }
                resourceBuffer = new byte[totalSize];
                resourceStream.read(resourceBuffer);
                closeResource();
            }
        } catch (Exception e) {
            return null;
        }
        byte[] result = new byte[size];
        // Offsets count from the start of the file, header included, so they index the cached
        // buffer directly.
        System.arraycopy(resourceBuffer, offset, result, 0, size);
        // readExact also releases a buffer that was already cached, so the next load reopens the
        // file.
        if (readExact) {
            resourceBuffer = null;
        }
        return result;
    }

    private static void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
    }

    private static void initResourceTable() {
        // This runs once. If a file fails to open, the catch leaves the later groups without a
        // table and there is no second attempt.
        if (resourceTable != null) {
            return;
        }
        try {
            resourceTable = new short[11][];
            for (int i = 0; i < 11; i++) {
                int count;
                switch (i) {
                    case 0: count = 5; break;
                    case 1: count = 4; break;
                    case 2: count = 1; break;
                    case 3: count = 3; break;
                    case 4: count = 3; break;
                    case 5: count = 1; break;
                    case 6: count = 1; break;
                    case 7: count = 69; break;
                    case 8: count = 8; break;
                    // Group 9 gets an empty table.
                    case 9: count = 0; break;
                    case 10: count = 5; break;
                    default: count = -1; break;
                }
                // each resource file starts with a table of 4-byte big-endian entry sizes
                resourceStream = openResourceStream(getResourceName(i));
                // Data starts right after the header of count 4-byte sizes. With count 3 the first
                // entry begins at byte 12 and the second at 12 plus the first size.
                short offset = (short) (count << 2);
                resourceTable[i] = new short[count << 1];
                for (int j = 0; j < count << 1; j += 2) {
                    resourceTable[i][j] = offset;
                    // Only the low 16 bits of each size are kept, and offsets are summed in a
                    // short, so table values are exact only up to 32767.
                    resourceTable[i][j + 1] = (short) ((resourceStream.read() & 0xff) << 24 | (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 8 | resourceStream.read() & 0xff);
                    offset = (short) (offset + resourceTable[i][j + 1]);
                }
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Exception e) {
        }
    }

    private static AnimationPlayer loadSprite(int id, int group, boolean isOpaque, boolean readExact) {
        AnimationPlayer result = null;
        try {
            result = new AnimationPlayer(loadBytes(id, readExact, group), lookupAnimationId(group, id), isOpaque);
        } catch (Exception e) {
        }
        return result;
    }

    private static AnimationPlayer loadPaletteSprite(int id, int group, boolean isOpaque, int palette, int unused, boolean unusedFlag) {
        AnimationPlayer result = null;
        try {
            result = new AnimationPlayer(loadBytes(id, false, group), lookupAnimationId(group, id), false, palette, unused);
        } catch (Exception e) {
        }
        return result;
    }

    private static Image loadImage(int id, boolean readExact, int group) {
        Image result = null;
        try {
            result = createImageFromBytes(loadBytes(id, readExact, group), resourceLength);
        } catch (Exception e) {
        }
        return result;
    }

    private static Image createImageFromBytes(byte[] data, int length) {
        try {
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a zero-terminated byte string starting at offset id. It reads from altStringTable when
     * dataSource is 1 and from stringTable otherwise, and returns "" when that table is null.
     */
    public static String getStringById(int id) {
        int index = id;
        int count = 0;
        String result = "";
        byte[] source = (dataSource == 1) ? altStringTable : stringTable;
        if (source != null) {
            while (source[index] != 0) {
                index++;
                count++;
            }
            for (int i = 0; i < count; i++) {
                result = result + (char) source[id + i];
            }
        }
        return result;
    }

    /**
     * The count includes the terminator, so an empty string gives 1. This always measures
     * stringTable, whatever dataSource is.
     */
    public static int stringLength(int id) {
        int index = id;
        int count = 0;
        if (stringTable != null) {
            while (stringTable[index] != 0) {
                index++;
                count++;
            }
        }
        return count + 1;
    }

    /**
     * The sound always plays once, whatever repeat is.
     */
    public static boolean playSound(int groupId, boolean repeat) {
        playSoundOn(groupId, false, 2);
        return true;
    }

    public static boolean playSoundOn(int id, boolean repeat, int index) {
        // With leagueMatchLength 1 nothing plays, yet callers are told it succeeded.
        if (soundOff == 1) {
            return true;
        }
        // Replaying the current sound is refused while a player exists and its stop time is still
        // ahead of currentTime.
        if (id == (currentSound != -1 && activePlayer != null && lastStopTime > currentTime ? currentSound : -1)) {
            return false;
        }
        // Sound bytes from group 8 are cached per id on first use and reused for every later
        // player.
        if (soundData[id] == null) {
            try {
                byte[] bytes = loadBytes(id, false, 8);
                if (bytes != null) {
                    soundData[id] = bytes;
                }
            } catch (Exception e) {
            }
        }
        // A different previous track is stopped and closed first, which also clears player so a
        // new one can be built below.
        if (currentMusic != id) {
            stopSound(currentMusic);
        }
        if (activePlayer == null && soundData[id] != null) {
            // This is always 2, so every sound is created as MIDI.
            int audioType = 2;
            if (currentMusic != id && soundData[id] != null) {
                try {
                    String mime = "";
                    switch (audioType) {
                        case 0: mime = "audio/x-wav"; break;
                        case 1: mime = "audio/amr"; break;
                        case 2: mime = "audio/midi"; break;
                        default: mime = "audio/midi"; break;
                    }
                    InputStream stream = new ByteArrayInputStream((byte[]) soundData[id]);
                    activePlayer = Manager.createPlayer(stream, mime);
                    if (repeat) {
                        // A loop count of -1 repeats until stopped.
                        activePlayer.setLoopCount(-1);
                    }
                    activePlayer.realize();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        }
        currentMusic = id;
        // A sound flagged in lockFlags, or one still within its stop time, is not interrupted by
        // another id.
        if (currentSound != -1 && currentSound != id && activePlayer != null && (lockFlags[currentSound] || lastStopTime > currentTime)) {
            return false;
        }
        if (activePlayer == null) {
            return false;
        }
        try {
            activePlayer.start();
            currentSound = id;
            if (firstSound == -1) {
                firstSound = currentSound;
            }
            return true;
        } catch (MediaException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops and releases the shared player. A negative id, or no player, leaves everything as it
     * is.
     */
    public static void stopSound(int id) {
        if (id < 0) {
            return;
        }
        if (activePlayer == null) {
            return;
        }
        try {
            activePlayer.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        // The player is closed even when stop threw, so it is never left half released.
        activePlayer.close();
        activePlayer = null;
        currentMusic = -1;
        // Stop time is recorded only for the sound that was last started.
        if (id == currentSound) {
            lastStopTime = currentTime;
        }
    }

    /**
     * Both fonts below come from entry 1 of group 0 and differ only in their palette.
     * activeFont is reset to the regular font on every call.
     */
    private static void initFonts() {
        if (regularFont == null) {
            regularFont = loadPaletteSprite(1, 0, false, 0, 0, false);
        }
        if (backdropModel == null) {
            backdropModel = loadPaletteSprite(1, 0, false, 1, 1, false);
        }
        if (symbolFont == null) {
            symbolFont = loadSprite(2, 0, false, false);
        }
        activeFont = regularFont;
    }

    /**
     * In mode, 0x8 right-aligns and 0x1 centres on x, while 0x20 bottom-aligns and 0x2 centres on
     * y. 0x2b is their union, so only those modes pay for measuring first.
     */
    public static void drawText(Graphics g, String text, int x, int y, int align, int mode) {
        y -= activeFont.data.frameData[2];
        if ((mode & 0x2b) != 0) {
            activeFont.data.textWidth = 0;
            activeFont.data.textHeight = activeFont.data.moduleData[5] & 0xFF;
            int w = 0;
            // A negative rangeStart or rangeEnd means the start or end of the text.
            int start = (activeFont.data.rangeStart >= 0) ? activeFont.data.rangeStart : 0;
            int end = (activeFont.data.rangeEnd >= 0) ? activeFont.data.rangeEnd : text.length();
            int i = start;
            // This measuring loop must treat control codes exactly like the drawing loop below, or
            // aligned text shifts.
            for (int j = start; j < end; j++) {
                int c = text.charAt(i++) & 0xFF;
                if (c == 32) {
                    w += (activeFont.data.moduleData[0] & 0xFF) - 1 + activeFont.data.frameData[1];
                } else if (c == 10) {
                    if (w > activeFont.data.textWidth) {
                        activeFont.data.textWidth = w;
                    }
                    w = 0;
                } else {
                    int d;
                    if (c < 32) {
                        // control code 1 skips the next char, code 2 takes the next char as a raw glyph index
                        if (c == 1) {
                            j++;
                            i++;
                            continue;
                        }
                        if (c != 2) {
                            continue;
                        }
                        j++;
                        d = text.charAt(i) & 0xFF;
                        i++;
                    } else {
                        d = charToGlyph(c);
                    }
                    // Glyphs beyond the font, and module indices beyond moduleCount, fall back to
                    // index 0 instead of reading past the tables.
                    if (d >= activeFont.data.frameCount(0)) {
                        d = 0;
                    }
                    int k;
                    if ((k = (activeFont.data.frameData[d << 2] & 0xFF) << 1) >= activeFont.data.moduleCount << 1) {
                        k = 0;
                    }
                    // This reduces to module width minus the glyph's frameData offset plus 1, the
                    // drawing advance below. A 10-pixel module with offset 1 advances 10.
                    w += (activeFont.data.moduleData[k] & 0xFF) - 2 - (activeFont.data.frameData[(d << 2) + 1] - 2) + 1;
                }
            }
            if (w > activeFont.data.textWidth) {
                activeFont.data.textWidth = w;
            }
            if (activeFont.data.textWidth > 0) {
                // textWidth holds the widest line, and the trailing gap after its last glyph is
                // taken off.
                activeFont.data.textWidth -= activeFont.data.frameData[1] - 2;
            }
            if ((0x8 & mode) != 0) {
                x -= activeFont.data.textWidth;
            } else if ((0x1 & mode) != 0) {
                x -= activeFont.data.textWidth >> 1;
            }
            if ((0x20 & mode) != 0) {
                y -= activeFont.data.textHeight;
            } else if ((0x2 & mode) != 0) {
                y -= activeFont.data.textHeight >> 1;
            }
        }
        int xStart = x;
        int j = 0;
        int start = (activeFont.data.rangeStart >= 0) ? activeFont.data.rangeStart : 0;
        int end = (activeFont.data.rangeEnd >= 0) ? activeFont.data.rangeEnd : text.length();
        int i = start;
        for (int baseLine = start; baseLine < end; baseLine++) {
            char ch = text.charAt(i++);
            if (ch == 32) {
                x += (activeFont.data.moduleData[0] & 0xFF) - 1 + activeFont.data.frameData[1];
            } else if (ch == 10) {
                x = xStart;
                // Line spacing comes from moduleData[1].
                j += (activeFont.data.moduleData[1] & 0xFF);
            } else {
                int glyph;
                if (ch < 32) {
                    if (ch == 1) {
                        baseLine++;
                        text.charAt(i);
                        i++;
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    baseLine++;
                    glyph = (byte) text.charAt(i) & 0xFF;
                    i++;
                    // Raw glyph 255 draws glyph 0.
                    if (glyph == 255) {
                        glyph = 0;
                    }
                } else if ((glyph = charToGlyph(ch)) >= activeFont.data.frameCount(0)) {
                    glyph = 0;
                }
                int off = ((activeFont.data.frameData[glyph << 2] & 0xFF) << 1);
                activeFont.data.drawFrame(g, activeFont, 0, glyph, x, y + j, 0, 0);
                // The drawing advance is module width minus the frameData offset plus 1.
                x += (activeFont.data.moduleData[off] & 0xFF) - activeFont.data.frameData[(glyph << 2) + 1] + 1;
            }
        }
    }

    /**
     * Word-wraps text into lines of at most w pixels, each centred on x 64, from top down until
     * top + textHeight is reached. It returns the index where drawing stopped so the next page can
     * start there, or -1 when everything fit.
     */
    public static int drawWrappedText(Graphics g, String text, int unusedX, int top, int w, int textHeight, int unusedLineHeight, int unusedAlign) {
        int strlen = text.length();
        int align = 1;
        int maxWidth = w;
        int drawX = 64;
        int iStrEnd = strlen;
        String str = text;
        Graphics graphics = g;
        int lineHeight;
        // Screen 18 uses tighter 7-pixel lines.
        if (currentScreen == 18) {
            lineHeight = 7;
        } else {
            lineHeight = 9;
        }
        int textLen = str.length() < iStrEnd ? str.length() : iStrEnd;
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int nLines = 0;
        int rem = top + textHeight;
        boolean compute = (align & 0x10000) != 0;
        int y = top + lineHeight;
        for (int i = 0; i < textLen; i++) {
            char ch = str.charAt(i);
            boolean line = false;
            boolean word = (align & 0x4 & 0x8) != 0;
            switch (ch) {
                // A space adds the pending word to the line width, counts 5 pixels for itself, and
                // marks a possible break point.
                case ' ':
                    lineWidth += wordWidth + 4 + 1;
                    lineEnd = i;
                    wordWidth = 0;
                    break;
                // These markup characters take no width.
                case '%':
                case '+':
                case '\\':
                case '^':
                    break;
                // '/' forces a line break.
                case '/':
                    line = true;
                    lineEnd = i;
                    wordWidth = 0;
                    word = false;
                    break;
                case '_':
                default:
                    wordWidth += charWidth(ch) + 1 + 2;
                    break;
            }
            // On overflow the line ends at the last space seen, so the word being measured moves
            // to the next line.
            if (lineWidth + wordWidth > maxWidth) {
                line = true;
            }
            // The last character always flushes the remaining line.
            if (i == textLen - 1) {
                lineEnd = i + 1;
                line = true;
                word = false;
            }
            if (line) {
                nLines++;
                if (!word && lineEnd - lineStart > 0 && !compute) {
                    int flag = align | 0x20000;
                    int lengthAdjusted = lineEnd - lineStart;
                    if (lengthAdjusted != 0) {
                        int end = lineStart + lengthAdjusted;
                        if (end >= str.length()) {
                            end = str.length();
                        }
                        int xStart = drawX;
                        int lineW = textWidth(str, lineStart, lengthAdjusted);
                        if ((flag & 8) != 0) {
                            xStart -= lineW;
                        } else if ((flag & 1) != 0) {
                            xStart -= lineW >> 1;
                        }
                        for (int iCh = lineStart; iCh < end; iCh++) {
                            char c = str.charAt(iCh);
                            if (c != '\\') {
                                // '|' re-aligns the rest of the line as if it started a new
                                // segment.
                                if (c == '|') {
                                    int nPixels = textWidth(str, iCh + 1, end - iCh - 1);
                                    if ((flag & 8) != 0) {
                                        xStart = drawX - nPixels;
                                    } else if ((flag & 1) != 0) {
                                        xStart = drawX - (nPixels >> 1);
                                    } else {
                                        xStart = drawX;
                                    }
                                } else if (c == ' ') {
                                    xStart += 4 + 1;
                                } else {
                                    int currentChar;
                                    if ((currentChar = charToGlyph(c)) < activeFont.data.frameCount(0)) {
                                        int advance = charWidth(c) + 2;
                                        activeFont.data.drawFrame(graphics, activeFont, 0, currentChar, xStart, y, 0, 0);
                                        xStart += advance + 1;
                                    } else {
                                        xStart += 4 + 1;
                                    }
                                }
                            }
                        }
                    }
                }
                // Skips the space or '/' that ended the line.
                lineStart = lineEnd + 1;
                lineWidth = 0;
                y += lineHeight;
                if (y >= rem) {
                    if (compute) {
                        return nLines;
                    }
                    if (lineStart >= textLen) {
                        return -1;
                    }
                    return lineStart;
                }
            }
        }
        if (compute) {
            return nLines;
        }
        return -1;
    }

    /**
     * Glyph n is taken to be drawn with module n, and 2 pixels of padding are removed.
     */
    private static int charWidth(int ch) {
        int idx = charToGlyph(ch);
        return (activeFont.data.moduleData[idx << 1] & 0xFF) - 2;
    }

    /**
     * Measures up to nLen characters from iStrIndex, stopping early at '|' or at the end of the
     * text. Spaces count 5 pixels and other characters their width plus 3, the same as in
     * drawWrappedText.
     */
    private static int textWidth(String text, int iStrIndex, int nLen) {
        int nWidth = 0;
        int end = iStrIndex + nLen;
        if (text.length() < end) {
            end = text.length();
        }
        for (int i = iStrIndex; i < end; i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case ' ':
                    nWidth += 4 + 1;
                    continue;
                case '_':
                default:
                    nWidth += charWidth(ch) + 1 + 2;
                    continue;
                case '|':
                    break;
            }
            break;
        }
        return nWidth;
    }

    /**
     * Maps a character code to a glyph index, with glyph 0 for the space, so 'A' (65) gives 33.
     * Callers filter codes below 32 first, since those would come out negative.
     */
    private static int charToGlyph(int ch) {
        // '~' is drawn with the '/' glyph and '$' with the '"' glyph.
        if (ch == 126) {
            ch = 47;
        }
        if (ch == 36) {
            ch = 34;
        }
        if (ch >= 127) {
            // Latin-1 capitals 192 to 221 fold onto their lower-case forms 224 to 253, so both
            // cases share one glyph. For example, 201 becomes 233 and maps to 136 before the final
            // shift.
            if (ch >= 192 && ch <= 221) {
                ch += 32;
            }
            switch (ch) {
                case 127:
                    ch = 159;
                    break;
                case 156:
                    ch = 153;
                    break;
                case 158:
                    ch = 158;
                    break;
                case 161:
                    ch = 156;
                    break;
                case 169:
                    ch = 159;
                    break;
                case 188:
                    ch = 133;
                    break;
                case 189:
                    ch = 148;
                    break;
                case 190:
                    ch = 149;
                    break;
                case 191:
                    ch = 157;
                    break;
                case 192:
                    ch = 130;
                    break;
                case 193:
                    ch = 129;
                    break;
                case 194:
                    ch = 131;
                    break;
                case 195:
                    ch = 132;
                    break;
                case 196:
                    ch = 128;
                    break;
                case 199:
                    ch = 135;
                    break;
                case 200:
                    ch = 137;
                    break;
                case 201:
                    ch = 136;
                    break;
                case 202:
                    ch = 138;
                    break;
                case 204:
                    ch = 140;
                    break;
                case 205:
                    ch = 139;
                    break;
                case 206:
                    ch = 141;
                    break;
                case 209:
                    ch = 142;
                    break;
                case 210:
                    ch = 145;
                    break;
                case 211:
                    ch = 144;
                    break;
                case 212:
                    ch = 147;
                    break;
                case 213:
                    ch = 146;
                    break;
                case 214:
                    ch = 143;
                    break;
                case 217:
                    ch = 152;
                    break;
                case 218:
                    ch = 151;
                    break;
                case 220:
                    ch = 150;
                    break;
                case 223:
                    ch = 134;
                    break;
                case 224:
                    ch = 130;
                    break;
                case 225:
                    ch = 129;
                    break;
                case 226:
                    ch = 131;
                    break;
                case 227:
                    ch = 132;
                    break;
                case 228:
                    ch = 128;
                    break;
                case 231:
                    ch = 135;
                    break;
                case 232:
                    ch = 137;
                    break;
                case 233:
                    ch = 136;
                    break;
                case 234:
                    ch = 138;
                    break;
                case 236:
                    ch = 140;
                    break;
                case 237:
                    ch = 139;
                    break;
                case 238:
                    ch = 141;
                    break;
                case 241:
                    ch = 142;
                    break;
                case 242:
                    ch = 145;
                    break;
                case 243:
                    ch = 144;
                    break;
                case 244:
                    ch = 147;
                    break;
                case 245:
                    ch = 146;
                    break;
                case 246:
                    ch = 143;
                    break;
                case 247:
                    ch = 158;
                    break;
                case 249:
                    ch = 152;
                    break;
                case 250:
                    ch = 151;
                    break;
                case 252:
                    ch = 150;
                    break;
                // Any other code at or above 127 is drawn as '?'.
                default:
                    ch = 63;
                    break;
            }
        }
        return ch - 32;
    }


    private static void resetGameState() {
        GameCanvas.leagueSaved = 0;
        GameCanvas.leagueDifficulty = 0;
        GameCanvas.leagueMatchLength = 0;
        GameCanvas.awayScore = 0;
        GameCanvas.homeShots = 0;
        GameCanvas.leagueUserTeam = 0;
        GameCanvas.selectedLeagueMatch = -1;
        GameCanvas.selectedCupMatch = -1;
        GameCanvas.achievementFlags = 0L;
        // matchScores and buffer reset to -1 in every slot, unlike the zero-filled arrays below.
        GameCanvas.matchScores = new byte[2560];
        for (int i = 0; i < 2560; ++i) {
            GameCanvas.matchScores[i] = -1;
        }
        GameCanvas.buffer = new byte[45];
        for (int i = 0; i < 45; ++i) {
            GameCanvas.buffer[i] = -1;
        }
        GameCanvas.playerStats = new byte[672];
        GameCanvas.imageData = new byte[200];
        GameCanvas.difficultyBonus = new byte[252];
    }
    
    // Saves (save == true) or loads the single 3750-byte record: header bytes first, then the arrays in a fixed order.
    public static boolean persistState(final boolean save) {
        RecordStore store;
        try {
            final RecordEnumeration enumeration = (store = RecordStore.openRecordStore("FootBall2D", true)).enumerateRecords(null, null, false);
            if (save) {
                byte[] bytes;
                (bytes = new byte[3750])[0] = (byte) GameCanvas.soundOff;
                bytes[1] = (byte) GameCanvas.saveSubversion;
                bytes[2] = GameCanvas.licenseState;
                bytes[3] = (byte) GameCanvas.quickDifficulty;
                bytes[4] = (byte) GameCanvas.quickMatchLength;
                bytes[5] = (byte) GameCanvas.leagueSaved;
                bytes[6] = (byte) GameCanvas.leagueDifficulty;
                bytes[7] = (byte) GameCanvas.leagueMatchLength;
                bytes[8] = (byte) GameCanvas.leagueUserTeam;
                bytes[12] = (byte) GameCanvas.count;
                bytes[13] = (byte) GameCanvas.awayScore;
                bytes[14] = (byte) GameCanvas.homeShots;
                bytes[15] = (byte) GameCanvas.awayShots;
                bytes[16] = (byte) GameCanvas.saveFlagsExtra;
                if (GameCanvas.matchScores != null) {
                    for (int i = 0; i < 2560; ++i) {
                        bytes[i + 16 + 1] = GameCanvas.matchScores[i];
                    }
                }
                if (GameCanvas.matchScores != null) {
                    for (int i = 0; i < 672; ++i) {
                        bytes[i + 16 + 1 + 2560] = GameCanvas.playerStats[i];
                    }
                }
                // Only the low 32 bits of achievementFlags are stored, low byte first. For
                // example, 0x01020304 is written as 04 03 02 01.
                for (int i = 0; i < 4; ++i) {
                    bytes[3249 + i] = (byte) (GameCanvas.achievementFlags >> (i << 3) & 0xFFL);
                }
                if (GameCanvas.imageData != null) {
                    for (int i = 0; i < 200; ++i) {
                        bytes[i + 16 + 1 + 2560 + 672 + 4] = GameCanvas.imageData[i];
                    }
                }
                if (GameCanvas.buffer != null) {
                    for (int i = 0; i < 45; ++i) {
                        bytes[i + 16 + 1 + 2560 + 672 + 4 + 200] = GameCanvas.buffer[i];
                    }
                }
                if (GameCanvas.difficultyBonus != null) {
                    for (int i = 0; i < 252; ++i) {
                        bytes[i + 16 + 1 + 2560 + 672 + 4 + 200 + 45] = GameCanvas.difficultyBonus[i];
                    }
                }
                // Only the first record in the store is used. It is overwritten if it exists,
                // otherwise it is created.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else {
                try {
                    final byte[] record;
                    // A record shorter than the full layout is rejected before any field is
                    // assigned. A short save therefore leaves the current state untouched.
                    if ((record = store.getRecord(enumeration.nextRecordId())).length < 3750) {
                        store.closeRecordStore();
                        return false;
                    }
                    // Header fields are stored as single signed bytes and read back sign-extended.
                    // A value of 200 saved here loads as -56, so these fields must stay within
                    // -128..127.
                    GameCanvas.soundOff = record[0];
                    GameCanvas.saveSubversion = record[1];
                    GameCanvas.licenseState = record[2];
                    GameCanvas.quickDifficulty = record[3];
                    GameCanvas.quickMatchLength = record[4];
                    GameCanvas.leagueSaved = record[5];
                    GameCanvas.leagueDifficulty = record[6];
                    GameCanvas.leagueMatchLength = record[7];
                    GameCanvas.leagueUserTeam = record[8];
                    GameCanvas.count = record[12];
                    GameCanvas.awayScore = record[13];
                    GameCanvas.homeShots = record[14];
                    GameCanvas.awayShots = record[15];
                    GameCanvas.saveFlagsExtra = record[16];
                    GameCanvas.matchScores = new byte[2560];
                    for (int i = 0; i < 2560; ++i) {
                        GameCanvas.matchScores[i] = record[i + 16 + 1];
                    }
                    GameCanvas.playerStats = new byte[672];
                    for (int i = 0; i < 672; ++i) {
                        GameCanvas.playerStats[i] = record[i + 16 + 1 + 2560];
                    }
                    // Clearing first means any flag above bit 31 is lost on load.
                    GameCanvas.achievementFlags = 0L;
                    for (int i = 0; i < 4; ++i) {
                        GameCanvas.achievementFlags |= (long) (record[3249 + i] & 0xFF) << (i << 3);
                    }
                    GameCanvas.imageData = new byte[200];
                    for (int i = 0; i < 200; ++i) {
                        GameCanvas.imageData[i] = record[i + 16 + 1 + 2560 + 672 + 4];
                    }
                    GameCanvas.buffer = new byte[45];
                    for (int i = 0; i < 45; ++i) {
                        GameCanvas.buffer[i] = record[i + 16 + 1 + 2560 + 672 + 4 + 200];
                    }
                    GameCanvas.difficultyBonus = new byte[252];
                    for (int i = 0; i < 252; ++i) {
                        GameCanvas.difficultyBonus[i] = record[i + 16 + 1 + 2560 + 672 + 4 + 200 + 45];
                    }
                } catch (InvalidRecordIDException e) {
                    enumeration.reset();
                    store.closeRecordStore();
                    return false;
                }
            }
        } catch (RecordStoreException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
        return true;
    }
    
    
    public static void clearReceiverQueue() {
        GameCanvas.receiverCount = 0;
        for (int i = 0; i < 5; ++i) {
            // Assumes receiverQueuedFlags and receiverUnits hold at least 5 entries.
            GameCanvas.receiverUnits[i] = -1;
            GameCanvas.receiverQueuedFlags[i] = false;
        }
    }
    public static void drawMarker(final Graphics graphics, int x, int y, final int mode, final int unit) {
        int code = 0;
        int frame = 0;
        int layer = 0;
        // code: 1/2/4 = left of/inside/right of the screen, plus 8/16/32 = above/inside/below
        if (x < 0) {
            ++code;
        } else if (x > 128) {
            code += 4;
        } else {
            code += 2;
        }
        if (y < 0) {
            code += 8;
        } else if (y > 160) {
            code += 32;
        } else {
            code += 16;
        }
        // Modes other than 0, 1, 3 and 4 leave layer at 0 and keep activeSpriteGroup from the
        // previous call, because it is static.
        if (mode == 0) {
            layer = 4;
            GameCanvas.activeSpriteGroup = 1;
        } else if (mode == 4) {
            layer = 4;
            GameCanvas.activeSpriteGroup = unit;
        } else if (mode == 1) {
            layer = unit;
            if (GameCanvas.phase == 0) {
                GameCanvas.activeSpriteGroup = 2;
            } else if (GameCanvas.unitStates[GameCanvas.receiverUnits[unit]] != 4 && GameCanvas.unitStates[GameCanvas.receiverUnits[unit]] != 13) {
                GameCanvas.activeSpriteGroup = GameCanvas.layerWeights[GameCanvas.receiverUnits[unit]];
            } else {
                GameCanvas.activeSpriteGroup = 0;
            }
        } else if (mode == 3) {
            layer = 5;
            GameCanvas.activeSpriteGroup = 2;
        }
        int drawX = x;
        int drawY = y;
        if (mode != 3) {
            // An off-screen actor is pinned to the nearest screen edge or corner, and the frame
            // selects the matching direction 0-7. Code 18 (fully on screen) keeps its position and
            // frame 0.
            switch (code) {
                case 9: {
                    drawX = 0;
                    drawY = 0;
                    frame = 1;
                    break;
                }
                case 10: {
                    drawY = 0;
                    frame = 0;
                    break;
                }
                case 12: {
                    drawX = 128;
                    drawY = 0;
                    frame = 7;
                    break;
                }
                case 17: {
                    drawX = 0;
                    frame = 2;
                    break;
                }
                case 20: {
                    drawX = 128;
                    frame = 6;
                    break;
                }
                case 33: {
                    drawX = 0;
                    drawY = 160;
                    frame = 3;
                    break;
                }
                case 34: {
                    drawY = 160;
                    frame = 4;
                    break;
                }
                case 36: {
                    drawX = 128;
                    drawY = 160;
                    frame = 5;
                    break;
                }
            }
            // Layer-4 frames are the same directions shifted by 13.
            if (layer == 4) {
                frame += 13;
            }
        } else {
            final int dist;
            // Mode 3 picks a frame by vertical distance instead of edge: above 580 gives 8, above
            // 232 gives 9, otherwise 10.
            if ((dist = Math.abs(GameCanvas.ballY - GameCanvas.ballTargetY)) > 580) {
                frame = 8;
            } else if (dist > 232) {
                frame = 9;
            } else {
                frame = 10;
            }
        }
        // In stage 2, mode 3 also draws animation 11 twice, at (44,20) and (84,20), before the
        // actor.
        if (GameCanvas.stage == 2 && mode == 3) {
            GameCanvas.leftModel.setAnimation(11);
            GameCanvas.leftModel.advance();
            GameCanvas.leftModel.setOffset(44, 20);
            GameCanvas.leftModel.draw(graphics);
            GameCanvas.leftModel.setOffset(84, 20);
            GameCanvas.leftModel.draw(graphics);
        }
        switch (GameCanvas.activeSpriteGroup) {
            case 0: {
                GameCanvas.leftModel.setAnimation(frame);
                GameCanvas.leftModel.setOffset(drawX, drawY);
                GameCanvas.leftModel.advance();
                GameCanvas.leftModel.draw(graphics);
                break;
            }
            case 1: {
                GameCanvas.rightModel.setAnimation(frame);
                GameCanvas.rightModel.setOffset(drawX, drawY);
                GameCanvas.rightModel.advance();
                GameCanvas.rightModel.draw(graphics);
                break;
            }
            case 2: {
                if (mode != 4) {
                    if (code == 9 || code == 12 || code == 33 || code == 36 || code == 18) {
                        if (drawX < 7) {
                            drawX = 2;
                        } else if (drawX > 121) {
                            drawX = 126;
                        }
                        if (drawY < 7) {
                            drawY = 7;
                        } else if (drawY > 153) {
                            drawY = 153;
                        }
                    }
                    GameCanvas.spriteSetOverlay.setAnimation(frame);
                } else {
                    if (code == 9 || code == 12 || code == 33 || code == 36) {
                        if (drawX < 7) {
                            drawX = 7;
                        } else if (drawX > 121) {
                            drawX = 121;
                        }
                        if (drawY < 7) {
                            drawY = 7;
                        } else if (drawY > 153) {
                            drawY = 153;
                        }
                    }
                    // Frames 13-20 map two per animation onto 21-24. For example, frame 15 gives
                    // 22.
                    GameCanvas.spriteSetOverlay.setAnimation(21 + (frame - 13) / 2);
                }
                GameCanvas.spriteSetOverlay.setOffset(drawX, drawY);
                GameCanvas.spriteSetOverlay.advance();
                GameCanvas.spriteSetOverlay.draw(graphics);
                break;
            }
        }
        if (layer < 4) {
            // Each layer owns 8 consecutive animations. For example, layer 2 with frame 6 gives
            // 22. Only modes 1 and 2 reach this, since modes 0 and 4 use layer 4 and mode 3 uses
            // layer 5.
            GameCanvas.bottomModel.setAnimation((layer << 3) + frame);
            GameCanvas.bottomModel.setOffset(drawX, drawY);
            GameCanvas.bottomModel.advance();
            GameCanvas.bottomModel.draw(graphics);
        }
    }
    
    
    private static void resetCamera() {
        GameCanvas.pointerX = -60000;
        GameCanvas.focusY = -60000;
        GameCanvas.fieldWidthCells = 40;
        GameCanvas.fieldHeightCells = 118;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraTargetX = 0;
        GameCanvas.cameraTargetY = 0;
        GameCanvas.cameraVelX = 0;
        GameCanvas.cameraVelY = 0;
        GameCanvas.cameraTimer = 0L;
        // With 118 and 40 cells of 8 px scaled by 4/3: fieldPixelHeight = 3776/3 = 1258 (vertical span)
        // and fieldPixelWidth = 1280/3 = 426 (horizontal span, the width drawBackground fills).
        GameCanvas.fieldPixelHeight = (GameCanvas.fieldHeightCells << 3 << 2) / 3;
        GameCanvas.fieldPixelWidth = (GameCanvas.fieldWidthCells << 3 << 2) / 3;
    }

    public static void setClipRect(final int x, final int y, final int w, final int h) {
        GameCanvas.clipX = x;
        GameCanvas.clipY = y;
        GameCanvas.clipW = w;
        GameCanvas.clipH = h;
        GameCanvas.clipActive = true;
        // The background is redrawn inside the rectangle right away. The flag is cleared again, so
        // later drawWithClip calls use the full screen.
        drawWithClip();
        GameCanvas.clipActive = false;
    }

    public static void clearCameraVelocity() {
        GameCanvas.cameraVelX = 0;
        GameCanvas.cameraVelY = 0;
    }

    public static void snapCameraToTarget() {
        GameCanvas.cameraX = GameCanvas.cameraTargetX;
        GameCanvas.cameraY = GameCanvas.cameraTargetY;
    }

    public static void setCameraTarget(final int targetX, final int targetY) {
        // A target of exactly (0,0) is ignored, so the previous target stays in effect.
        if (targetX == 0) {
            if (targetY == 0) {
                return;
            }
        }
        GameCanvas.cameraTargetX = targetX;
        // In stage 3, only phases 0 and 7 get the 120-unit offset. Other phases fall through to
        // the plain target.
        if (GameCanvas.stage == 3) {
            if (GameCanvas.phase == 0 || GameCanvas.phase == 7) {
                GameCanvas.cameraTargetY = targetY - 120;
                return;
            }
        } else if (GameCanvas.cameraLocked != 0 && GameCanvas.stage != 4 && GameCanvas.stage != 3) {
            // Slot 0 takes precedence over slot 1. The vertical offset depends on isHighest
            // and isLowest for the first slot whose updateModes is 2.
            if (GameCanvas.ballCarriers[0] >= 0 && GameCanvas.updateModes[0] == 2) {
                if (isHighest(GameCanvas.ballCarriers[0])) {
                    GameCanvas.cameraTargetY = targetY - 120;
                } else if (isLowest(GameCanvas.ballCarriers[0])) {
                    GameCanvas.cameraTargetY = targetY + 132;
                } else {
                    GameCanvas.cameraTargetY = targetY + 12;
                }
            } else if (GameCanvas.ballCarriers[1] >= 0 && GameCanvas.updateModes[1] == 2) {
                if (isHighest(GameCanvas.ballCarriers[1])) {
                    GameCanvas.cameraTargetY = targetY - 120;
                } else if (isLowest(GameCanvas.ballCarriers[1])) {
                    GameCanvas.cameraTargetY = targetY + 132;
                } else {
                    GameCanvas.cameraTargetY = targetY + 12;
                }
            } else {
                GameCanvas.cameraTargetY = targetY;
            }
            return;
        }
        GameCanvas.cameraTargetY = targetY;
    }

    public static void jumpCamera(final int x, final int y) {
        GameCanvas.cameraTargetX = x;
        GameCanvas.cameraTargetY = y;
        GameCanvas.cameraVelX = 0;
        GameCanvas.cameraVelY = 0;
        // No easing: velocity is cleared and the camera lands on the target, then offsets are
        // clamped in the same call.
        GameCanvas.snapCameraToTarget();
        GameCanvas.clampCamera();
    }

    public static void moveCamera() {
        if (GameCanvas.cameraTargetX != GameCanvas.cameraX) {
            // The camera moves half the remaining distance per frame. For example, 500 units gives
            // 250, which is then capped at 180. When the target is already reached, the velocity
            // from the previous frame is kept and still applied.
            GameCanvas.cameraVelX = GameCanvas.cameraTargetX - GameCanvas.cameraX >> 1;
        }
        if (GameCanvas.cameraTargetY != GameCanvas.cameraY) {
            GameCanvas.cameraVelY = GameCanvas.cameraTargetY - GameCanvas.cameraY >> 1;
        }
        if (GameCanvas.cameraVelX < -180) {
            GameCanvas.cameraVelX = -180;
        } else if (GameCanvas.cameraVelX > 180) {
            GameCanvas.cameraVelX = 180;
        }
        if (GameCanvas.cameraVelY < -60) {
            GameCanvas.cameraVelY = -60;
        } else if (GameCanvas.cameraVelY > 60) {
            GameCanvas.cameraVelY = 60;
        }
        if (GameCanvas.cameraVelX != 0) {
            GameCanvas.cameraX += GameCanvas.cameraVelX;
        }
        if (GameCanvas.cameraVelY != 0) {
            GameCanvas.cameraY += GameCanvas.cameraVelY;
        }
        if (GameCanvas.cameraShaking) {
            // The dividend is masked non-negative, so the remainder is 0..11 despite the negative
            // divisor. Each axis is shifted by 6..17 on every frame while cameraShaking is set.
            GameCanvas.cameraX += (GloftNF11.random.nextInt() & Integer.MAX_VALUE) % -12 + 6;
            GameCanvas.cameraY += (GloftNF11.random.nextInt() & Integer.MAX_VALUE) % -12 + 6;
        }
    }

    public static int toDiagramX(int value) {
        // Maps world x -1140..1140 onto 0..128. The addition binds before the shift, so value 0
        // gives 1140*128/2280 = 64.
        return (value + 1140 << 7) / 2280;
    }

    public static int toDiagramY(int value) {
        int index;
        if (GameCanvas.stage != 2) {
            // Integer arithmetic: value 0 gives 2280*84/4560 = 42, plus 95, minus 35 = 102.
            // Outside stage 2 the result never drops below 60.
            if ((index = (-value * 11 / 4 + 2280) * 84 / 4560 + 95) < 95) {
                index = 95;
            }
        } else if ((index = (-value * 11 / 4 + 2280) * 84 / 4560 + 80) < 10) {
            index = 44;
        }
        return index - 35;
    }
    
    
    public static boolean isInRange(final int x, final int y) {
        // Accepts y 0..180 and x -5..133, a 5-pixel margin on each side of the 128-wide screen.
        // Both bounds are inclusive.
        if (y >= 0 && y <= 180) {
            if (x >= -5 && x <= 133) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
    
    
    public static void clampCamera() {
        // World x -1140..1140 maps to 0..fieldPixelWidth pixels, and world y is inverted over
        // -2280..2280 onto 0..fieldPixelHeight. Subtracting 64 and 80 centres the 128x160 screen. For
        // example, cameraX 0 gives 1140*426/2280 - 64 = 149.
        GameCanvas.viewOffsetX = (GameCanvas.cameraX + 1140) * GameCanvas.fieldPixelWidth / 2280 - 64;
        GameCanvas.viewOffsetY = (-GameCanvas.cameraY + 2280) * GameCanvas.fieldPixelHeight / 4560 - 80;
        // Only hitting the low edge stops the camera velocity.
        if (GameCanvas.viewOffsetX < 0) {
            GameCanvas.viewOffsetX = 0;
            GameCanvas.cameraVelX = 0;
        }
        if (GameCanvas.viewOffsetY < 0) {
            GameCanvas.viewOffsetY = 0;
            GameCanvas.cameraVelY = 0;
        }
        if (GameCanvas.viewOffsetX + 128 > GameCanvas.fieldPixelWidth) {
            GameCanvas.viewOffsetX = GameCanvas.fieldPixelWidth - 128;
        }
        if (GameCanvas.viewOffsetY + 160 > GameCanvas.fieldPixelHeight) {
            GameCanvas.viewOffsetY = GameCanvas.fieldPixelHeight - 160;
        }
    }

    public static void drawBackground(final Graphics graphics) {
        final int offX = 0 - GameCanvas.viewOffsetX;
        final int offY = 0 - GameCanvas.viewOffsetY;
        graphics.setColor(4559903);
        // The top and bottom bands are alternatives. The bottom one is drawn only when the top one
        // lies fully above the screen, and the same applies to the left and right edges.
        if (offY + 235 > 0) {
            graphics.fillRect(offX, offY, 426, 235);
        } else if (offY + 1024 < 160) {
            graphics.fillRect(offX, offY + 1024, 426, 235);
        }
        if (offX + 42 > 0) {
            graphics.fillRect(offX, offY + 235, 42, 789);
        } else if (offX + 383 < 128) {
            graphics.fillRect(offX + 42 + 341, offY + 235, 43, 789);
        }
        graphics.setColor(12963014);
        if (offY + 243 > 0) {
            graphics.fillRect(offX + 42, offY + 235, 341, 8);
        } else if (offY + 1015 < 160) {
            graphics.fillRect(offX + 42, offY + 949 + 66, 341, 9);
        }
        if (offX + 42 + 8 > 0) {
            graphics.fillRect(offX + 42, offY + 235 + 8, 8, 773);
        } else if (offX + 42 + 341 - 8 < 128) {
            graphics.fillRect(offX + 42 + 341 - 8, offY + 235 + 8, 8, 773);
        }
        graphics.setColor(16217360);
        if (offY + 243 + 66 > 0) {
            graphics.fillRect(offX + 50, offY + 243, 325, 66);
        } else if (offY + 949 < 160) {
            graphics.fillRect(offX + 50, offY + 949, 325, 66);
        }
        graphics.setColor(3109401);
        int startIdx;
        // startIdx counts the 32-pixel bands already scrolled above the top of the screen. Each
        // stripe pair is 64 pixels, so drawing starts at pair startIdx/2. For example, offY -549
        // gives 240/32 = 7, which means pair 3.
        if ((startIdx = -(offY + 309) / 32) < 0) {
            startIdx = 0;
        }
        int darkStripeY = offY + 309 + (startIdx / 2 << 5 << 1) + 1;
        int darkStripe = startIdx / 2;
        while (darkStripe < 10 && darkStripeY <= 160) {
            graphics.fillRect(offX + 50, darkStripeY, 325, 30);
            darkStripeY += 64;
            ++darkStripe;
        }
        graphics.setColor(4559903);
        int lightStripeY = offY + 309 + (startIdx / 2 << 5 << 1) + 32 + 1;
        int lightStripe = startIdx / 2;
        while (lightStripe < 10 && lightStripeY <= 160) {
            graphics.fillRect(offX + 50, lightStripeY, 325, 30);
            lightStripeY += 64;
            ++lightStripe;
        }
        graphics.setColor(12963014);
        int lineX = offX + 50;
        int lineY = offY + 309 + (startIdx << 5);
        if (startIdx == 0) {
            graphics.fillRect(lineX, lineY, 325, 1);
        }
        lineY += 31;
        int line = startIdx;
        while (line < 20 && lineY <= 160) {
            graphics.fillRect(lineX, lineY, 325, 2);
            lineY += 32;
            ++line;
        }
        int markerY = offY + 309;
        int leftMarkerX = offX + 50 + 65;
        int rightMarkerX = offX + 50 + 260;
        // Nine marker rows sit 64 pixels apart. A row is skipped once its 10-pixel label range is
        // below the screen, and left out while it is still above.
        for (int row = 0; row < 9; ++row) {
            markerY += 64;
            if (markerY - 10 >= 160) {
                break;
            }
            if (markerY + 10 > 0) {
                symbolFont.data.drawFrame(graphics, symbolFont, row, leftMarkerX, markerY, 0, 0);
                symbolFont.data.drawFrame(graphics, symbolFont, row + 9, rightMarkerX, markerY, 0, 0);
                // Ticks are 8 pixels apart, four each way. The last row gets nine below and the
                // first row nine above.
                int maxRow = 3;
                int minRow = 3;
                if (row == 8) {
                    maxRow = 8;
                }
                if (row == 0) {
                    minRow = 8;
                }
                int step = 0;
                while (step <= maxRow) {
                    graphics.fillRect(leftMarkerX + 48, markerY + (step << 3), 7, 1);
                    graphics.fillRect(rightMarkerX - 55, markerY + (step << 3), 7, 1);
                    ++step;
                }
                for (step = 0; step <= minRow; ++step) {
                    graphics.fillRect(leftMarkerX + 48, markerY - (step << 3), 7, 1);
                    graphics.fillRect(rightMarkerX - 55, markerY - (step << 3), 7, 1);
                }
            }
        }
    }
    
    
    public static void drawWithClip() {
        if (GameCanvas.clipActive) {
            GameCanvas.screenGraphics.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipW, GameCanvas.clipH);
        } else {
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        }
        drawBackground(GameCanvas.screenGraphics);
    }

    private static void drawProgressBar(final Graphics g, final int unused, final int percent, final String label) {
        g.setColor(16777215);
        g.fillRect(10, 149, 108, 8);
        g.setColor(15897615);
        // percent is a percentage of the 106-pixel inner width. For example, 50 fills 53 pixels.
        g.fillRect(11, 150, 106 * percent / 100, 6);
        drawText(g, label, 64, 147, 9, 1);
    }
    
    
    public static void drawArrowIndicator(final Graphics graphics, final int x, final int y, final int kind, final int size, final boolean withBorder) {
        if (kind == 1 || kind == 4) {
            GameCanvas.animPhaseX = !GameCanvas.animPhaseX;
        }
        if (kind == 2 || kind == 8) {
            GameCanvas.animPhaseY = !GameCanvas.animPhaseY;
        }
        // Each call toggles the phase, so the tick advances only on every second call. It runs
        // 0..4 and then wraps, giving offsets of 0..2 pixels.
        if (GameCanvas.animPhaseX && (kind == 1 || kind == 4) && GameCanvas.animTickX++ >= 4) {
            GameCanvas.animTickX = 0;
        }
        if (GameCanvas.animPhaseY && (kind == 2 || kind == 8) && GameCanvas.animTickY++ >= 4) {
            GameCanvas.animTickY = 0;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Kinds 1 and 4 bob vertically, up and down. Kinds 2 and 8 bob horizontally, right and
        // left.
        switch (kind) {
            case 1: {
                offsetY = -(GameCanvas.animTickX >> 1);
                break;
            }
            case 2: {
                offsetX = GameCanvas.animTickY >> 1;
                break;
            }
            case 4: {
                offsetY = GameCanvas.animTickX >> 1;
                break;
            }
            case 8: {
                offsetX = -(GameCanvas.animTickY >> 1);
                break;
            }
        }
        // The 10x10 area around the arrow is repaired first, so the previous bob position does not
        // remain on screen.
        if (withBorder) {
            graphics.setClip(x - 5, y - 5, 10, 10);
            drawBackdrop(graphics);
        }
        drawArrow(graphics, x + offsetX, y + offsetY, kind, 5, withBorder);
        // The full-screen clip is restored on every path.
        graphics.setClip(0, 0, 128, 160);
    }



    public static void drawArrow(Graphics graphics, int x, int y, int direction, int length, boolean highlight) {
        drawArrowBorder(graphics, x, y, direction, length, 12196892);
    }

    /**
     * Direction is one of 1, 2, 4 or 8. Any other value moves nothing and draws nothing. The apex
     * is pulled 2 pixels inward and the length shortened by 2, so a length of 2 or less draws no
     * lines.
     */
    private static void drawArrowBorder(Graphics graphics, int x, int y, int direction, int length, int color) {
        int previousColor = graphics.getColor();
        graphics.setColor(color);
        switch(direction) {
            case 1:
                y += 2;
                length -= 2;
                break;
            case 2:
                x -= 2;
                length -= 2;
                break;
            case 4:
                y -= 2;
                length -= 2;
                break;
            case 8:
                x += 2;
                length -= 2;
        }

        // Each step draws a line two pixels longer than the last, widening the triangle away from
        // the apex.
        for(int step = 0; step < length; ++step) {
            switch(direction) {
                case 1:
                    graphics.drawLine(x - step, y + step, x + step, y + step);
                    break;
                case 2:
                    graphics.drawLine(x - step, y - step, x - step, y + step);
                    break;
                case 4:
                    graphics.drawLine(x - step, y - step, x + step, y - step);
                    break;
                case 8:
                    graphics.drawLine(x + step, y - step, x + step, y + step);
            }
        }

        graphics.setColor(previousColor);
    }

    /**
     * width is passed on as the tab width. height is not used; the height is fixed at 10.
     */
    public static void drawTabLight(Graphics graphics, int x, int y, int width, int height) {
        drawTab(graphics, x, y, width, 10);
    }

    /**
     * width sets the tab's width and height sets its height. The top runs from x-10 to x+width+5
     * and the bottom from x-5 to x+width+10, giving a slanted tab. With x 20 and width 40, the top
     * spans 10 to 55 and the bottom spans 15 to 60.
     */
    public static void drawTab(Graphics graphics, int x, int y, int width, int height) {
        int previousColor = graphics.getColor();
        graphics.setColor(14221342);
        graphics.fillTriangle(x - 10, y, x - 10 + width + 20 - 5, y, x - 5, y + height);
        graphics.fillTriangle(x - 10 + width + 20, y + height, x - 10 + width + 20 - 5, y, x - 5, y + height);
        graphics.setColor(7895160);
        graphics.drawLine(x - 10, y, x - 10 + width + 20 - 5, y);
        graphics.drawLine(x - 10 + width + 20 - 5, y, x - 10 + width + 20, y + height);
        graphics.drawLine(x - 5, y + height, x - 10 + width + 20, y + height);
        graphics.drawLine(x - 5, y + height, x - 10, y);
        graphics.setColor(previousColor);
    }

    public static void drawTabDark(Graphics graphics, int x, int y, int width, int height) {
        int previousColor = graphics.getColor();
        graphics.setColor(526440);
        graphics.fillTriangle(x - 10, y, x - 10 + width + 20 - 5, y, x - 5, y + 10);
        graphics.fillTriangle(x - 10 + width + 20, y + 10, x - 10 + width + 20 - 5, y, x - 5, y + 10);
        graphics.setColor(7895160);
        graphics.drawLine(x - 10, y, x - 10 + width + 20 - 5, y);
        graphics.drawLine(x - 10 + width + 20 - 5, y, x - 10 + width + 20, y + 10);
        graphics.drawLine(x - 5, y + 10, x - 10 + width + 20, y + 10);
        graphics.drawLine(x - 5, y + 10, x - 10, y);
        graphics.setColor(previousColor);
    }

    public static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int style) {
        int edgeColor = 0;
        int fromColor = 0;
        int bandColor = 0;
        int toColor = 0;
        switch(style) {
            case 0:
                edgeColor = 15728640;
                bandColor = 4605510;
                break;
            case 1:
                fromColor = 8066;
                toColor = 4156;
                break;
            case 2:
                edgeColor = 1844843;
                fromColor = 2121322;
                toColor = 2109833;
                break;
            case 3:
                edgeColor = 2121322;
                fromColor = 9477790;
                toColor = 995642;
                break;
            case 4:
                edgeColor = 3883845;
                fromColor = 5265498;
                toColor = 2240563;
                break;
            case 5:
                edgeColor = 3883845;
                fromColor = 13294812;
                toColor = 2240563;
                break;
            case 6:
                edgeColor = 15897615;
                bandColor = 15897615;
                break;
            case 7:
            default:
                break;
            case 8:
                fromColor = 13952227;
                toColor = 4544858;
                break;
            case 9:
                fromColor = 717881;
                toColor = 688664;
                break;
            case 10:
                fromColor = 3487037;
                toColor = 2895154;
                break;
            case 11:
                fromColor = 3487037;
                toColor = 16711731;
        }

        int font = graphics.getColor();
        // colour channels kept in 8.8 fixed point for the gradient steps
        int curR = (fromColor & 16711680) >> 16 << 8;
        int curG = (fromColor & '\uff00') >> 8 << 8;
        int curB = (fromColor & 255) << 8;
        int stepR = 0;
        int stepG = 0;
        int stepB = 0;
        // The guard keeps a zero or negative height from dividing by zero. Such a bar then draws
        // nothing.
        if(height > 0) {
            stepR = (((toColor & 16711680) >> 16 << 8) - curR) / height;
            stepG = (((toColor & '\uff00') >> 8 << 8) - curG) / height;
            stepB = (((toColor & 255) << 8) - curB) / height;
        }

        // Except in style 1, the first and last rows are drawn as solid edge lines. Interior rows
        // get a 2-pixel left edge, the fill, and a right edge in styles other than 0 and 1. The
        // colour only advances on interior rows.
        for(int row = 0; row < height; ++row) {
            if(row != 0 || style == 1) {
                if(row == height - 1 && style != 1) {
                    graphics.setColor(edgeColor);
                    graphics.drawLine(x, y + row, x + width, y + row);
                } else {
                    if(style != 1) {
                        graphics.setColor(edgeColor);
                        graphics.drawLine(x, y + row, x + 1, y + row);
                    }

                    // Styles 0, 6 and 7 fill with the flat bandColor instead of the gradient.
                    // Style 7 and unknown styles leave every colour at 0.
                    if(style > 0 && style != 6 && style != 7) {
                        graphics.setColor(curR >> 8, curG >> 8, curB >> 8);
                    } else {
                        graphics.setColor(bandColor);
                    }

                    if(style != 1 && style != 0) {
                        graphics.drawLine(x + 2, y + row, x + width - 2, y + row);
                    } else {
                        graphics.drawLine(x, y + row, x + width, y + row);
                    }

                    if(style != 1 && style != 0) {
                        graphics.setColor(edgeColor);
                        graphics.drawLine(x + width - 1, y + row, x + width, y + row);
                    }

                    curR += stepR;
                    curG += stepG;
                    curB += stepB;
                }
            } else {
                graphics.setColor(edgeColor);
                graphics.drawLine(x, y, x + width, y);
            }
        }

        // Restores the colour the caller had set before this call.
        graphics.setColor(font);
    }

    /**
     * The clip is reset first, so an earlier narrow clip cannot hide part of the fill.
     */
    private static void drawScreenBackground() {
        if(loadingImage != null) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            screenGraphics.drawImage(loadingImage, 14, 30, 0);
        } else {
            screenGraphics.setColor(928335);
            screenGraphics.fillRect(0, 0, 128, 160);
        }

    }

    private static void drawLabel(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, 44, height, 3, 3);
    }

    /**
     * Always spans the full 128-pixel screen width, starting at x 0.
     */
    public static void drawHeaderBar(Graphics graphics, int x, int y, int width, int height, int borderColor, int accentColor, int fillColor, int highlightColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(0, y, 128, height);
        graphics.setColor(borderColor);
        graphics.fillRect(0, y + height, 128, 3);
        graphics.fillRect(1, y + height - 5, 125, 2);
        graphics.setColor(highlightColor);
        graphics.drawLine(1, y + 3, 125, y + 3);
        graphics.setColor(0);
        graphics.drawRect(1, y + 1, 125, height - 3);
    }

    /**
     * The order of the clips matters. The grid stops 2 pixels above the bottom, the top 20 pixels
     * are redrawn in the stripe colour, and the black cells are cut to the 5-pixel stripe. The
     * full-screen clip is restored before the bottom stripe, and callers are left with that clip.
     */
    public static void drawCheckerBar(Graphics graphics, int x, int y, int width, int height, int fillColor, int stripeColor, int accentColor, int gridColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(0, y, 128, height);
        graphics.setColor(stripeColor);
        graphics.fillRect(0, y, 128, 5);
        graphics.setColor(gridColor);
        int checkerX = 0;
        graphics.setClip(0, y, 128, height - 2);
        for(; checkerX < 128; checkerX += 10) {
            for(int checkerY = y + 5; checkerY < y + height; checkerY += 10) {
                graphics.drawRect(checkerX, checkerY, 10, 10);
            }
        }

        graphics.setColor(stripeColor);

        int topCheckerX = 0;
        graphics.setClip(0, y, 128, 20);
        for(; topCheckerX < 128; topCheckerX += 10) {
            for(int checkerY = y + 5; checkerY < y + 20; checkerY += 10) {
                graphics.drawRect(topCheckerX, checkerY, 10, 10);
            }
        }

        graphics.setClip(0, y, 128, 5);
        graphics.setColor(0);

        for(int edgeX = 0; edgeX < 128; edgeX += 10) {
            graphics.drawRect(edgeX, y, 10, 6);
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(stripeColor);
        graphics.fillRect(0, y + height - 3, 128, 2);
    }

    public static void drawMenuButtons(Graphics graphics) {
        DrawUtil.drawColorBar(graphics, 0, 140, 128, 20, 8066, 3163835, 4156, 3163835);
        DrawUtil.drawButton(graphics, 0, 140, 24, 20, 8626597, 0, 8626597, 14474474, 11053256, 928335);
        DrawUtil.drawButton(graphics, 103, 140, 24, 20, 8626597, 0, 8626597, 14474474, 11053256, 928335);
        drawText(graphics, getStringById(156), 64, 155, 12, 1);
    }

    /**
     * dataSource is 1 only while the wrapped help text is drawn. helpPageIndex indexes helpTextIndices
     * and is shown as a page out of 12, so it must stay between 0 and 11. Clearing both flags
     * means the panel is redrawn only after contentDirty is set again. The arrows are drawn on every
     * call.
     */
    public static void drawHelpPopup(Graphics graphics) {
        if(contentDirty) {
            if(screenDirty) {
                drawTitle(graphics, 0, 2, 128);
                drawText(graphics, "HELP", 64, 12, 12, 1);
            }

            dataSource = 1;
            graphics.setColor(2245768);
            graphics.fillRoundRect(4, 39, 120, 95, 3, 3);
            drawWrappedText(graphics, getStringById(helpTextIndices[helpPageIndex]), 64, 50, 120, 72, 9, 1);
            drawText(graphics, new StringBuffer().append(helpPageIndex + 1).append("/").append(12).toString(), 66, 129, 12, 1);
            dataSource = 0;
            screenDirty = false;
            contentDirty = false;
        }

        drawArrow(graphics, 84, 124, 2, 5, true);
        drawArrow(graphics, 45, 124, 8, 5, true);
    }

    public static void openPauseMenu() {
        clearKeys();
        clearCounters();
        stopSound(currentMusic);
        menuActive = true;
        dialogType = 0;
        menuItemCount = 5;
        menuLabels = null;
        dialogTitle = getStringById(61);
        menuLabels = new String[menuItemCount];

        // menuItemIndices must hold at least menuItemCount (5) entries.
        for(int j = 0; j < menuItemCount; ++j) {
            menuLabels[j] = getStringById(menuItemIndices[j]);
        }

        menuPhase = 0;
        dialogType = 0;
        contentDirty = true;
        pauseMenuOpen = true;
        // The phase is saved only when it is not already 14. Re-entering phase 14 would otherwise
        // overwrite the saved phase with 14 and lose the one to return to.
        if(matchState != 14) {
            pauseReturnState = matchState;
        }

        screenDirty = true;
        matchState = 14;
    }

    public static void drawMidfieldLineup(Graphics graphics) {
        int[] offsetsX = {-40, -60, -40, 40, 60, 40};
        int[] offsetsY = {-20, 0, 20, 20, 0, -20};
        int[] frames = {13, 12, 11, 9, 8, 15};

        // first three use animation slot 0, the last three slot 8
        for(int i = 0; i < 6; ++i) {
            // 1140 * s / 2280 is s / 2 and 2280 * b / 4560 is b / 2. A fieldPixelWidth of 128
            // therefore centres the sprites at x 64 before the offsets are applied.
            animations[i / 3 << 3].setOffset(1140 * fieldPixelWidth / 2280 - viewOffsetX + offsetsX[i], 2280 * fieldPixelHeight / 4560 - viewOffsetY + offsetsY[i]);
            animations[i / 3 << 3].setAnimation(frames[i]);
            animations[i / 3 << 3].advance();
            animations[i / 3 << 3].draw(graphics);
        }

        ballSprite.setAnimation(8);
        ballSprite.setOffset(64, 78);
        ballSprite.draw(graphics);
    }

    public static void openMenu(int menuId, int extra) {
        // When gameMode is 3, the menu opens only in gameState 2.
        if(gameMode != 3 || gameState == 2) {
            selectedMenuId = menuId;
            menuPhase = 1;
            menuStartTick = currentTime;
            transitionDelay = 3000;
            dialogType = 0;
            contentDirty = true;
            // This follows the same rule as openPauseMenu: the phase saved in pauseReturnState is never
            // replaced by 14.
            if(matchState != 14) {
                pauseReturnState = matchState;
            }

            screenDirty = true;
            matchState = 14;
            menuPending = true;
        }

    }

    public static void drawTitle(Graphics graphics, int x, int y, int type) {
        drawGradientBar(graphics, 0, 2, 128, 12, 0);

        if(menuModel != null) {
            menuModel.setAnimation(0);
            menuModel.setOffset(105, 0);
            menuModel.draw(graphics);
        }

    }

    private static void drawSoftKeyBox(Graphics graphics, int x, int y, int width) {
        graphics.setColor(16711731);
        graphics.fillRect(x, 152, 35, 10);
        graphics.setColor(0);
        graphics.drawRect(x - 1, 151, 36, 11);
    }

    /**
     * A negative rightSoftKeyId or leftSoftKeyId hides that corner label. The text x of 111 is the middle
     * of the 35-pixel box at 93.
     */
    public static void drawSoftKeyLabels(Graphics graphics) {
        if(rightSoftKeyId >= 0) {
            drawSoftKeyBox(graphics, 93, 150, 35);
            drawText(graphics, getStringById(rightSoftKeyId), 111, 161, 12, 1);
        }

        if(leftSoftKeyId >= 0) {
            drawSoftKeyBox(graphics, 0, 150, 35);
            drawText(graphics, getStringById(leftSoftKeyId), 17, 161, 12, 1);
        }

    }

    public static void drawFooter(Graphics graphics, int x, int y) {
        DrawUtil.drawColorBar(graphics, 0, 150, 128, 10, 8066, 3163835, 4156, 3163835);
        drawText(graphics, getStringById(205), 5, 160, 9, 4);
    }

    private static void clearCounters() {
        cursorRow = 0;
        menuSelection = 0;
        itemCount = 0;
        pageIndex = 0;
        pageCount = 0;
    }

    /**
     * The other fields used as indices are not range-checked here. Callers must keep them within
     * their label arrays.
     */
    public static String getLabel(int id) {
        switch(id) {
            case 227:
                return getStringById(matchOnOffLabelIds[saveSubversion]);
            case 234:
                return getStringById(matchOnOffLabelIds[soundOff]);
            case 240:
                return getStringById(matchOnOffLabelIds[frameCounter2]);
            case 250:
                // Out-of-range values wrap within 0..1 and are written back, so stepping past
                // either end toggles. -1 becomes 1 and 2 becomes 0.
                if(homeShots < 0) {
                    homeShots = 1;
                } else if(homeShots > 1) {
                    homeShots = 0;
                }

                return getStringById(matchOnOffLabelIds[homeShots]);
            case 261:
                return getStringById(labelIndicesA[count]);
            case 399:
                if(awayShots < 0) {
                    awayShots = 1;
                } else if(awayShots > 1) {
                    awayShots = 0;
                }

                return getStringById(matchOnOffLabelIds[awayShots]);
            case 774:
                // In gameMode mode 1, leagueDifficulty replaces quickDifficulty as the index.
                if(gameMode == 1) {
                    return getStringById(difficultyLabelIds[leagueDifficulty]);
                }

                return getStringById(difficultyLabelIds[quickDifficulty]);
            case 801:
                return getStringById(onOffLabelIds[soundOff]);
            case 808:
                return getStringById(onOffLabelIds[frameCounter2]);
            case 818:
                return getStringById(onOffLabelIds[saveSubversion]);
            case 1442:
                return getStringById(onOffLabelIds[awayScore]);
            case 1453:
                if(gameMode == 1) {
                    return getStringById(matchLengthLabelIds[leagueMatchLength]);
                }

                return getStringById(matchLengthLabelIds[quickMatchLength]);
            case 1461:
                if(homeShots < 0) {
                    homeShots = 1;
                } else if(homeShots > 1) {
                    homeShots = 0;
                }

                return getStringById(onOffLabelIds[homeShots]);
            case 1473:
                return getStringById(labelIndicesP[count]);
            case 1502:
                return new StringBuffer().append("").append(minFrameTime).toString();
            default:
                return getStringById(onOffLabelIds[0]);
        }
    }

    public static void refreshBackdrop(Graphics graphics) {
        // Setting contentDirty makes the next drawHelpPopup call repaint its panel.
        if(screenDirty) {
            drawBackdrop(graphics);
            drawSoftKeyLabels(graphics);
            contentDirty = true;
        }

    }

    /**
     * Images are centred vertically on the 160-pixel screen. A height of 120 draws at y 20. Screen
     * 4 also draws mainMenuImage at the origin. Screens 20 to 66, except 53, 54, 62 and 63, use
     * leagueBackgroundImage.
     */
    public static void drawBackdrop(Graphics graphics) {
        if(backgroundImage != null && currentScreen == 4) {
            graphics.drawImage(backgroundImage, 0, (160 - backgroundImage.getHeight()) / 2, 0);
            graphics.drawImage(mainMenuImage, 0, 0, 0);
        } else if(leagueBackgroundImage != null && (currentScreen == 1 && dialogMessageId == 268 || currentScreen > 19 && currentScreen < 67 && currentScreen != 62 && currentScreen != 63 && currentScreen != 53 && currentScreen != 54)) {
            graphics.drawImage(leagueBackgroundImage, 0, (160 - leagueBackgroundImage.getHeight()) / 2, 0);
        } else if(backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, (160 - backgroundImage.getHeight()) / 2, 0);
        } else {
            // With no image, a full-screen bar in style 1 is drawn.
            drawGradientBar(graphics, 0, 0, 128, 160, 1);
        }

    }

    /**
     * Records in matchScores are 10 bytes, and a negative first byte marks the record as free.
     * When no record is free, the result is 256, one past the last slot.
     */
    static int findNextLeagueMatch() {
        for(int i = 0; i < 256; ++i) {
            if(matchScores[i * 10] < 0) {
                return i;
            }
        }

        return 256;
    }

    /**
     * Records in buffer are 4 bytes, and a negative byte at offset 2 marks the record as free.
     * When no record is free, the result is 11.
     */
    private static int findNextCupMatch() {
        for(int i = 0; i < 11; ++i) {
            if(buffer[(i << 2) + 2] < 0) {
                return i;
            }
        }

        return 11;
    }

    /**
     * Returns false only when a league match before match has a negative matchScores marker and holds
     * team in one of its first two leagueFixtures bytes.
     */
    private static boolean noOpenLeagueMatchBefore(int match, int team) {
        for(int j = 0; j < 256; ++j) {
            if((leagueFixtures[j << 2] == team || leagueFixtures[(j << 2) + 1] == team) && matchScores[j * 10] < 0 && j < match) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false only when a cup match before match has a negative score (byte 2) in buffer and
     * holds team in one of its first two bytes.
     */
    private static boolean noOpenCupMatchBefore(int match, int team) {
        for(int j = 0; j < 11; ++j) {
            if((buffer[j << 2] == team || buffer[(j << 2) + 1] == team) && buffer[(j << 2) + 2] < 0 && j < match) {
                return false;
            }
        }

        return true;
    }

    public static void stopMenuMusic() {
        if(currentMusic == 0) {
            stopSound(0);
        }

    }

    private static boolean leagueMatchHasTeam(int match, int team) {
        return leagueFixtures[match << 2] == team || leagueFixtures[(match << 2) + 1] == team;
    }

    private static boolean cupMatchHasTeam(int match, int team) {
        return buffer[match << 2] == team || buffer[(match << 2) + 1] == team;
    }

    /**
     * -1 marks an empty history slot. Because lastKeyBits is also -1, the next key compares as new
     * and is always recorded.
     */
    private static void clearKeyHistory() {
        lastKeyBits = -1L;

        for(int i = 0; i < 3; ++i) {
            keyHistory[i] = -1;
        }

    }

    // picks an entry from a table laid out by action state and score band
    private static int pickRandomByte(byte[] table, int mode) {
        int stateBase = 0;
        int shift = 0;
        if(mode == 1 && teamScores[1] < teamScores[0]) {
            shift = 1;
        }

        // A lower distanceToGo gives a higher band number. Values up to 23 give 3, and values above
        // 139 give 0.
        int band;
        if(distanceToGo <= 23) {
            band = 3;
        } else if(distanceToGo <= 69) {
            band = 2;
        } else if(distanceToGo <= 139) {
            band = 1;
        } else {
            band = 0;
        }

        if(currentDown < 2) {
            stateBase = 0;
        } else if(currentDown == 2) {
            stateBase = 81;
        } else if(currentDown > 2) {
            stateBase = 189;
        }

        // Each group in the table is 9 bytes: a threshold byte, then the choices at offsets 1 to 3
        // and 6 to 8. stateBase picks the action-state block, 27 * band picks the band, and the
        // coin flip picks one of two groups. For currentDown 2 and distanceToGo 50 this gives 81 + 54
        // + 0 or 9, so 135 or 144. The largest index read is 189 + 81 + 9 + 8 = 287, so the table
        // needs 288 bytes. Masking with 2147483647 clears the sign bit so the remainders are never
        // negative.
        int index = stateBase + 27 * band + 9 * ((GloftNF11.random.nextInt() & 2147483647) % 2);
        // A roll from 0 to 99 above the threshold moves to the second set of choices. When shift
        // is 1 the threshold is halved, which makes the second set more likely.
        if((GloftNF11.random.nextInt() & 2147483647) % 100 > table[index] >> shift) {
            index += 5;
        }

        return table[index + ((GloftNF11.random.nextInt() & 2147483647) % 3 + 1)];
    }

    /**
     * Once idleTimer has run out, the key is swallowed and the history is cleared. Otherwise a key
     * that differs from the last one is pushed into the three-entry history, oldest first. Repeats
     * of the same key leave the history unchanged but still return true.
     */
    private static boolean consumeKey(int key) {

            if(idleTimer <= 0L) {
                idleTimer = 1800L;
                clearKeyHistory();
                return false;
            }

            if(lastKeyBits != key) {
                keyHistory[0] = keyHistory[1];
                keyHistory[1] = keyHistory[2];
                keyHistory[2] = key;
                idleTimer = 1800L;
                lastKeyBits = key;
            }

        return true;
    }



    // dir is a bit mask: 1 up, 2 right, 4 down, 8 left
    public static void drawArrowHead(Graphics g, int x, int y, int dir) {
        // Only single directions and the diagonals 3, 6, 9 and 12 draw anything. Values such as 0
        // or 5 draw nothing. The tip sits 3 pixels from (x,y) in the given direction.
        switch (dir) {
            case 1:
                y -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y + 2, x + 2, y + 2);
                break;
            case 2:
                x += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y - 1, x - 1, y + 1);
                g.drawLine(x - 2, y - 2, x - 2, y + 2);
                break;
            case 3:
                y -= 3;
                x += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y, x, y + 1);
                g.drawLine(x - 2, y, x, y + 2);
                g.drawLine(x - 3, y, x, y + 3);
                break;
            case 4:
                y += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y - 2, x + 2, y - 2);
                break;
            case 6:
                y += 3;
                x += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y, x, y - 1);
                g.drawLine(x - 2, y, x, y - 2);
                g.drawLine(x - 3, y, x, y - 3);
                break;
            case 8:
                x -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 2, y - 2, x + 2, y + 2);
                break;
            case 9:
                y -= 3;
                x -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y, x, y + 1);
                g.drawLine(x + 2, y, x, y + 2);
                g.drawLine(x + 3, y, x, y + 3);
                break;
            case 12:
                y += 3;
                x -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y, x, y - 1);
                g.drawLine(x + 2, y, x, y - 2);
                g.drawLine(x + 3, y, x, y - 3);
                break;
        }
    }

    /**
     * Fills the 128x160 screen with diagonal lines 2 pixels apart. Starting at x -160 makes the
     * first line end exactly at the bottom-left corner, (0,160).
     */
    public static void drawGridBackground(Graphics g, int mapX, int mapY, int mapWidth, int mapHeight, int row) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x202020);
        int topX = -160;
        int bottomX = 0;
        while (topX < 128) {
            g.drawLine(topX, 0, bottomX, 160);
            topX += 2;
            bottomX += 2;
        }
        g.setClip(0, 0, 128, 160);
    }

    public static void drawTrail(Graphics g, int nodeCount, boolean selected) {
        int i = 1;
        int endAnim = pathLengths[nodeCount];
        int p1x = 0;
        int p1y = 0;
        int p2x = 0;
        int p2y = 0;
        int oldX = pathX[nodeCount][0];
        int oldY = pathY[nodeCount][0];
        int dir = 0;
        int shadowOffset = 0;

        if (groupKind[0] == 1) {
            shadowOffset = 20;
        }
        // The trail is lifted 10 pixels when group 0 has kind 1, and 30 pixels otherwise.
        shadowOffset -= 30;

        int draw;
        if (unitKind[nodeCount] == 9) {
            draw = 0;
        } else {
            draw = 1;
        }

        // A trail with fewer than two nodes draws nothing, not even its end marker.
        if (endAnim > 1) {
            for (; i <= (endAnim - 1); i++) {
                int prevX = oldX;
                int prevY = oldY;
                GameLoop.setPlayerColor(nodeCount);

                if (playKind == 0) {
                    g.setColor( 0x0A000 );
                } else if (playKind == 1) {
                    g.setColor( 0x3046BB );
                }

                oldX = pathX[nodeCount][i];
                oldY = pathY[nodeCount][i];
                p1x = toDiagramX(prevX);
                p1y = toDiagramY( prevY );
                p2x = toDiagramX( oldX );
                p2y = toDiagramY( oldY );

                // The drawn segment's vertical span is capped at 30 pixels by moving one end. For
                // example, p1y 10 and p2y 70 give offset 60, so p1y becomes 40. Upward jumps move
                // p2y instead.
                int offset = p2y - p1y;
                if (offset > 30) {
                    p1y = p2y - 30;
                } else if (offset < -30) {
                    p2y = p1y - 30;
                }

                g.drawLine(p1x, p1y + shadowOffset, p2x, p2y + shadowOffset);
            }

            // dir points from the start of the last drawn segment toward its end. A negative dx
            // means the end lies further right (2), and a negative dy means it lies further down
            // (4). Bits combine into the diagonal codes 3, 6, 9 and 12.
            int dx = p1x - p2x;
            int dy = p1y - p2y;

            if (dx < 0) {
                dir = 0x2;
            } else if (dx > 0) {
                dir = 0x8;
            }

            if (dy < 0) {
                dir |= 0x4;
            } else if (dy > 0) {
                dir |= 0x1;
            }

            // A zero-length last segment has no direction, so the head falls back to pointing up.
            if (dir == 0) {
                dir = 1;
            }

            int mirrorSign = 1;
            if (reversedView) {
                mirrorSign = -1;
            }

            int unitIndex = nodeCount;
            if ((groupKind[0]) == 1) {
                if (zoneRadii[unitIndex] > 0) {
                    screenGraphics.setColor(0xFFFF80);
                } else {
                    screenGraphics.setColor(0x3046BB);
                }
            } else {
                if (unitKind[unitIndex] == 10) {
                    screenGraphics.setColor(0x3046BB);
                } else if (unitKind[unitIndex] == 9) {
                    screenGraphics.setColor(0x8080C0);
                } else if (unitKind[unitIndex] == 1 && playTypes[unitGroup[unitIndex]] == 1) {
                    screenGraphics.setColor( 0xFFC8B4 );
                } else {
                    screenGraphics.setColor(0xFFFF80);
                }

                // selectionPath holds x,y pairs, so entry playColumn starts at index 2*playColumn.
                // The path's start x is negated under reversedView before being compared.
                if (selectionPath[playColumn << 1] == pathX[unitIndex][0] * mirrorSign &&
                selectionPath[(playColumn << 1) + 1] == pathY[unitIndex][0]) {
                    if (playKind == 0) {
                        screenGraphics.setColor( 0x40C040 );
                    }
                }
            }

            if (playKind == 0) {
                g.setColor( 0x0A000 );
            } else if (playKind == 1) {
                g.setColor( 0x3046BB );
            }

            // Kind 9 gets an arrowhead placed 30 pixels above the end point, without the
            // group-dependent lift. Other kinds get a double bar, unless an event is running on a
            // kind-1 group.
            if (draw == 0) {
                drawArrowHead(g, p2x, p2y - 30, dir);
            } else if (zoneRadii[nodeCount] == 0 || groupKind[0] == 0) {
                // Double bar across the end of the trail, facing dir
                int barY = p2y + shadowOffset;
                int barX = p2x;
                switch (dir) {
                    case 1:
                        barY -= 3;
                        g.drawLine(barX - 3, barY + 2, barX + 3, barY + 2);
                        g.drawLine(barX - 3, barY + 3, barX + 3, barY + 3);
                        break;
                    case 2:
                        barX += 3;
                        g.drawLine(barX - 2, barY - 3, barX - 2, barY + 3);
                        g.drawLine(barX - 3, barY - 3, barX - 3, barY + 3);
                        break;
                    case 3:
                        barY -= 3;
                        barX += 3;
                        g.drawLine(barX - 3, barY, barX, barY + 3);
                        g.drawLine(barX - 4, barY, barX, barY + 4);
                        break;
                    case 4:
                        barY += 3;
                        g.drawLine(barX - 3, barY - 2, barX + 3, barY - 2);
                        g.drawLine(barX - 3, barY - 3, barX + 3, barY - 3);
                        break;
                    case 6:
                        barY += 3;
                        barX += 3;
                        g.drawLine(barX - 3, barY, barX, barY - 3);
                        g.drawLine(barX - 4, barY, barX, barY - 4);
                        break;
                    case 8:
                        barX -= 3;
                        g.drawLine(barX + 2, barY - 3, barX + 2, barY + 3);
                        g.drawLine(barX + 3, barY - 3, barX + 3, barY + 3);
                        break;
                    case 9:
                        barY -= 3;
                        barX -= 3;
                        g.drawLine(barX + 3, barY, barX, barY + 3);
                        g.drawLine(barX + 4, barY, barX, barY + 4);
                        break;
                    case 12:
                        barY += 3;
                        barX -= 3;
                        g.drawLine(barX + 3, barY, barX, barY - 3);
                        g.drawLine(barX + 4, barY, barX, barY - 4);
                        break;
                }
            }
        }
    }

    public static void drawTrailHighlight(Graphics g, int unitIndex, boolean inBattle) {
        int segmentIndex = 1;
        int pathEndIndex = pathLengths[unitIndex];
        int startX1 = 0;
        int startY1 = 0;
        int lastX = 0;
        int lastY = 0;
        int currentX = pathX[unitIndex][0];
        int currentY = pathY[unitIndex][0];
        int shadowOffset = 0;

        if((groupKind[0]) == 1) {
            shadowOffset = 20;
        }
        // Uses the same lift rule as drawTrail, so the highlight lines up with the trail.
        shadowOffset -= 30;

        if(pathEndIndex > 1) {
            for(; segmentIndex <= (pathEndIndex - 1); segmentIndex++) {
                int oldX = currentX;
                int oldY = currentY;

                GameLoop.setPlayerColor( unitIndex );
                currentX = pathX[unitIndex][segmentIndex];
                currentY = pathY[unitIndex][segmentIndex];
                startX1 = toDiagramX(oldX);
                startY1 = toDiagramY( oldY );
                lastX = toDiagramX( currentX );
                lastY = toDiagramY( currentY );

                int offset = lastY - startY1;

                if(offset > 30) {
                    startY1 = lastY - 30;
                } else {
                    if(offset < -30) {
                        lastY = startY1 - 30;
                    }
                }

                g.drawLine( startX1, startY1 + shadowOffset, lastX, lastY + shadowOffset );
            }

            if(zoneRadii[unitIndex] > 0 && (groupKind[0]) == 1) {
                g.setColor( 0xFF8040 );
                // The ring is centred on the trail end, and its diameter shrinks with zoneRadii.
                // For example, zoneRadii 32 gives left lastX-5 and width 10, which spans lastX-5
                // to lastX+5.
                g.drawArc( (lastX - (zoneRadii[unitIndex] >> 3)) - 1, (lastY + shadowOffset - (zoneRadii[unitIndex] >> 3)) - 1, (zoneRadii[unitIndex] >> 2) + 2, (zoneRadii[unitIndex] >> 2) + 2, 0, 360 );
                // The last segment is redrawn after the ring, in the ring's colour, so it stays on
                // top of the ring.
                g.drawLine( startX1, startY1 + shadowOffset, lastX, lastY + shadowOffset );
            }
        }
    }

    public static int actOnPauseMenu() {
        clearKeys();
        // With a dialog open, a pending confirmation is answered first. Only after that is the
        // plain menu selection acted on.
        if (pauseMenuOpen) {
            if (quitConfirmOpen) {
                quitConfirmOpen = false;
                if (dialogType == 0) {
                    pauseMenuOpen = false;
                    matchState = 13;
                    currentScreen = 3;
                    contentDirty = true;
                    screenDirty = true;
                    refreshPending = true;
                } else {
                    openPauseMenu();
                }
            } else if (exitConfirmOpen) {
                exitConfirmOpen = false;
                if (dialogType == 0) {
                    // Only bit 0 of runFlags is flipped, so the setting alternates between two
                    // values.
                    runFlags ^= 1;
                } else {
                    openPauseMenu();
                }
            } else {
                // Open a yes/no confirmation for the chosen menu entry
                if (dialogType == 3) {
                    menuActive = false;
                    quitConfirmOpen = true;
                    menuItemCount = 2;
                    menuLabels = null;
                    dialogTitle = getStringById(1996);
                    menuLabels = new String[menuItemCount];
                    menuLabels[0] = getStringById(2020);
                    menuLabels[1] = getStringById(2024);
                    menuPhase = 0;
                    // The cursor starts on the second choice, so confirming without moving takes
                    // the non-destructive branch.
                    dialogType = 1;
                    contentDirty = true;
                    pauseMenuOpen = true;
                    // pauseReturnState is saved only when leaving a non-dialog level. Opening a
                    // dialog from inside level 14 would otherwise overwrite the return level with
                    // 14.
                    if (matchState != 14) {
                        pauseReturnState = matchState;
                    }
                    screenDirty = true;
                    matchState = 14;
                    return 0;
                }
                if (dialogType == 4) {
                    menuActive = false;
                    exitConfirmOpen = true;
                    menuItemCount = 2;
                    menuLabels = null;
                    dialogTitle = getStringById(217);
                    menuLabels = new String[menuItemCount];
                    menuLabels[0] = getStringById(2020);
                    menuLabels[1] = getStringById(2024);
                    menuPhase = 0;
                    dialogType = 1;
                    contentDirty = true;
                    pauseMenuOpen = true;
                    if (matchState != 14) {
                        pauseReturnState = matchState;
                    }
                    screenDirty = true;
                    matchState = 14;
                    return 0;
                }
                if (dialogType == 2) {
                    contentDirty = true;
                    pauseMenuOpen = true;
                    screenDirty = true;
                    returnState = 0;
                    matchState = 22;
                    return 0;
                }
                // savedChoiceState 0 restores the saved level and camera itself. Any other mode
                // hands the resume to GameLoop.
                if (savedChoiceState == 0) {
                    matchState = pauseReturnState;
                    setCameraTarget(ballX, ballY);
                    snapCameraToTarget();
                    clearCameraVelocity();
                    refreshPending = true;
                } else {
                    GameLoop.resumeGame();
                }
                menuActive = false;
                contentDirty = true;
                screenDirty = true;
            }
        } else {
            // With no dialog open, the soft key returns straight to the saved level and camera.
            // Every path returns 0.
            matchState = pauseReturnState;
            setCameraTarget(ballX, ballY);
            snapCameraToTarget();
            clearCameraVelocity();
            contentDirty = true;
            screenDirty = true;
            refreshPending = true;
        }
        return 0;
    }

    /**
     * Returns true when no unit in the opposing group of eight (slots group*8 to group*8+7) has a
     * larger posY. Ties count as true.
     */
    private static boolean isHighest( int player ) {
        int group = opponentGroups[unitGroup[player]];
        for( int i = 0; i < UNITS_PER_SIDE; i++ ) {
            if( posY[(group << 3) + i] > posY[player] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of isHighest: true when no unit in the group has a smaller posY, with ties
     * counting as true.
     */
    private static boolean isLowest( int unitIndex ) {
        int group = opponentGroups[unitGroup[unitIndex]];
        for( int i = 0; i < UNITS_PER_SIDE; i++ ) {
            if( posY[(group << 3) + i] < posY[unitIndex] ) {
                return false;
            }
        }
        return true;
    }

    public static void focusNearestToLine() {
        int friend = Integer.MAX_VALUE;
        int sid = 0;
        // Measures squared distance to the point (0, scrimmageLine). The strict comparison keeps the
        // lowest index on ties, and slot 0 is the fallback.
        for (int i = 0; i < UNITS_PER_SIDE; i++) {
            int r = distanceSquared( moveTargetX[i], moveTargetY[i], 0, scrimmageLine );
            if( r < friend ) {
                friend = r;
                sid = i;
            }
        }
        focusSlot( sid );
    }

    public static void switchDefender() {
        int i = 0;
        // Target cycling only happens when group 0 has kind 1.
        if( (groupKind[0]) == 1 ) {
            if( (updateModes[0]) == 2 ) {
                int min = 99999999;
                int tx = 0;
                int ty = 0;

                // When bit 0 of flags is set but there is no active node, the reference point
                // stays at 0,0.
                if( (flags & 1 ) != 0 ) {
                    if( getBallCarrier() >= 0 ) {
                        tx = posX[getBallCarrier()];
                        ty = posY[getBallCarrier()];
                    }
                } else {
                    tx = ballTargetX;
                    ty = ballTargetY;
                }

                // Only cell types 1, 38 and 0 are candidates. If none exist, i stays 0 and slot 0
                // is selected.
                for( int k = 0; k < UNITS_PER_SIDE; k++ ) {
                    if( unitStates[k] == 1 ||
                        unitStates[k] == 38 || unitStates[k] == 0 ) {
                        int r = distanceSquared(tx, ty, posX[k], posY[k]);
                        if( r < min ) {
                            min = r;
                            i = k;
                        }
                    }
                }
            } else {
                // Every alive slot overwrites i, so the candidate found for the last alive slot
                // wins. If nothing qualifies, slot 0 is selected.
                for( int j = 0; j < UNITS_PER_SIDE; j++ ) {
                    if( unitIsPlayer[j] == 1 ) {
                        for( int k = 1; k < 7; k++ ) {
                            // Offsets 1 to 6 visit the six slots after j, wrapping at 8. Neither j
                            // itself nor the slot just before it is tried. For example, j 6 tries
                            // 7, 0, 1, 2, 3 and 4.
                            int b = ( j + k ) % UNITS_PER_SIDE;
                            int fr = positionCodes[b];
                            if( fr == 15 || fr == 17 ||
                                fr == 16 ) {
                                continue;
                            }
                            i = b;
                            break;
                        }
                    }
                }
            }
            focusSlot(i);
        }
    }

    public static void mirrorScene() {
        int i = 15;
        bonusActive = true;
        flagA = false;
        // The two group kinds are swapped so each side keeps its role after the scene is flipped.
        int firstKind = groupKind[0];
        groupKind[0] = groupKind[1];
        groupKind[1] = firstKind;

        // Slots 15 down to 0 are negated, so every per-unit array here must hold at least 16
        // entries.
        do {
            int slot = i;
            velX[slot]    = -velX[slot];
            velY[slot]    = -velY[slot];
            savedVelX[slot]     = -savedVelX[slot];
            savedVelY[slot]     = -savedVelY[slot];
            posX[slot]   = -posX[slot];
            posY[slot]   = -posY[slot];
            moveTargetX[slot]  = -moveTargetX[slot];
            moveTargetY[slot]  = -moveTargetY[slot];
            lastX[slot]  = -lastX[slot];
            lastY[slot]  = -lastY[slot];

            i--;
        } while(i >= 0);

        ballVelX    = -ballVelX;
        ballVelY    = -ballVelY;
        launchVelX    = -launchVelX;
        launchVelY    = -launchVelY;
        ballX  = -ballX;
        ballY  = -ballY;
        ballTargetX  = -ballTargetX;
        ballTargetY  = -ballTargetY;
        // Scroll and pointer are mirrored only while the deltas stay within 790 by 1300. Outside
        // that range they keep their values.
        if(Math.abs(cameraX)  <= 790 && Math.abs(cameraY) <=  1300)
        {
            cameraTargetX = -cameraTargetX;
            cameraTargetY = -cameraTargetY;
            pointerX = -pointerX;
            focusY = -focusY;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        snapCameraToTarget();
        clearCameraVelocity();

        // This test runs after the groupKind swap, and savedScrimmageLine is taken before scrimmageLine is
        // negated below. Moving either step changes what gets saved.
        if((groupKind[0]) == 0) {
            savedTimer  = shakeTimer;
            savedScrimmageLine = scrimmageLine;
            savedFlag = 0;
        }

        scrimmageLine = -scrimmageLine;
    }

    public static void lineUpForSnap() {
        selectedSlot = -1;
        playClockRunning = false;
        spawnPending = false;
        fumbleLoose = false;
        looseBallGrounded = false;
        resetSide( 0 );
        resetSide( 1 );
        activateSide( 0 );
        activateSide( 1 );
        snapCameraToTarget();
        clearCameraVelocity();
        // Rows 0 and 1 are reset before their flags are refreshed. phase is set last, once the
        // camera has been settled.
        phase = 2;
    }

    public static void setScrimmageLine( int mode, int x, int y ) {
        // Difficulty 3 overrides whatever mode the caller passed.
        if( GameCanvas.gameMode == 3 ) {
            mode = 6;
        }

        // Any mode without a case, such as 2 or 3, leaves scrimmageLine as it was, though it is
        // still clamped below.
        switch( mode ) {
        case 0:{
            scrollMode = 0;
            scrimmageLine = yardLineY( 0, 30 );
            break;}
        case 1: {
            scrimmageLine = y;
            if( x >= 0 ) {
                scrollMode = 0;
            } else if( x < 0 ) {
                scrollMode = 0;
            }
            break;}
        case 4:{
            scrollMode = 0;
            scrimmageLine = yardLineY( 1, 2 );
            break;}
        case 5:{
            scrollMode = 0;
            scrimmageLine = yardLineY( 0, 20 );
            break;}
        case 6: {
            scrollMode = 0;
            scrimmageLine = yardLineY( 0, 20 );
            break;}
        }
        // Out-of-range angles are pulled back to 1384. Only values of 1392 or more are caught, so
        // 1385 to 1391 pass unchanged. For example, 1400 becomes 1384 while 1390 stays.
        if( scrimmageLine >= 1392 ) {
            scrimmageLine = 1384;
        }
        if( scrimmageLine <= -1392 ) {
            scrimmageLine = -1384;
        }
    }


    public static void drawBorderedRect( Graphics g, int x, int y, int w, int h, int borderColor, int r, int fillColor ) {
        g.setColor( borderColor );
        // drawRect with w-1 covers exactly w pixels. For example, w 10 gives a border over columns
        // 0 to 9, a black ring over 1 to 8 and a fill over 2 to 7.
        g.drawRect( x, y, w - 1, h - 1 );
        g.setColor( 0 );
        g.drawRect( x + 1, y + 1, w - 1 - 2, h - 1 - 2 );
        g.setColor( fillColor );
        g.fillRect( x + 2, y + 2, w - 1 - 3, h - 1 - 3 );
    }

    public static void updateTimers() {
        int elapsed = (int)frameDelta;
        // idleTimer counts down before the lock check, so it keeps running even while the other
        // timers are frozen.
        idleTimer -= elapsed;
        // Difficulty 3 or a nonzero timersFrozen freezes the shake, effect and cooldown timers.
        if( GameCanvas.gameMode == 3 || timersFrozen != 0 ) {
            return;
        }
        // The effect timer only runs in levels 16, 26 and 27, and not when level2 is 2. Every
        // timer stops at 0 rather than going negative.
        if( (matchState) == 16 || matchState == 26 || matchState == 27 ) {
            if( stage != 2 ) {
                gameClock -= elapsed;
                if( gameClock < 0L ) {
                    gameClock = 0L;
                }
            }
        }
        if( flagA ) {
            shakeTimer -= elapsed;
            if( shakeTimer < 0L ) {
                shakeTimer	= 0L;
            }
        }
        if( playClockRunning ) {
            playClock -= elapsed;
            if( playClock < 0L ) {
                playClock = 0L;
            }
        }
    }



    public static void resetBall() {
        ballScreenX = 0; // X on screen
        ballScreenY = 0; // Y on screen

        flags = 0;
        ballVelX = 0;
        ballVelY = 0;
        ballVerticalSpeed = 0;
        launchVelX = 0;
        launchVelY = 0;
        ballDirection = 1;
        ballX = 0;
        ballY = 0;
        ballHeight = 0;
        ballTargetX = 0;
        ballTargetY = 0;

        ballMoving = false;
        snapTossed = false;
        ballStopped = false;
        idleFlag = false;
    }

    private static void launch(int targetX, int targetY, int speed) {
        launchStartY = ballY;
        ballTargetX = targetX;
        ballTargetY = targetY;
        computeVelocity(speed);
        // The launch velocity is kept so updateMotion can compare against half of it after
        // landing.
        launchVelX = ballVelX;
        launchVelY = ballVelY;
        // This is 6 times flightSteps. updateMotion lowers ballVerticalSpeed by 12 a tick and adds it to
        // ballHeight, so from 36 the height first reaches zero or below at tick flightSteps when
        // flightSteps is 6 or more (36 - 6 * flightSteps), about when the horizontal steps reach the
        // target.
        ballVerticalSpeed = Math.abs(flightSteps * -(12) >> 1);
        flags &= ~1;
        // Starting at 36 keeps even a throw with flightSteps 0 in the air for the first tick (36 -
        // 12 = 24).
        ballHeight = 36;

        // Bounces are rolled only in stages 2 and 3 and only when none are pending: 1 or 2.
        if (bounceCount == 0 && (stage == 2 || stage == 3)) {
            bounceCount = (GloftNF11.random.nextInt() & 0x7fffffff) % 2 + 1;
        }

        ballMoving = true;
        snapTossed = false;
        ballStopped = false;
    }

    // Compute velocity from speed
    private static void computeVelocity(int speed) {
        if (speed == 0) {
            ballVelX = 0;
            ballVelY = 0;
            return;
        }

        // Truncated at each division: speed 46 gives 34, speed 10 gives 7, speed 1 gives 0. The
        // product overflows int for speed above 5259.
        int scaled = speed * 1760 * 232 / 10 / 54545;

        int deltaX = ballTargetX - ballX;
        int deltaY = ballTargetY - ballY;
        int dist;

        if ((dist = approxDistance(deltaX, deltaY)) == 0) {
            ballVelX = 0;
            ballVelY = 0;
            flightSteps = 0;
            return;
        } else {
            if (scaled != 0) {
                // When scaled is 0, flightSteps keeps its value from the previous launch.
                flightSteps = dist / scaled; // Steps to reach target
            }

            // ballHeightShift is the shift drawBall applies to the height: 0 under 10 steps, 1 or 2 up
            // to 29, 3 from 30 on, so longer throws are drawn less raised.
            if (flightSteps < 30) {
                ballHeightShift = flightSteps / 10;
            } else {
                ballHeightShift = 3;
            }

            if (dist != 0) {
                // Calculate velocity components
                ballVelX = scaled * deltaX / dist;
                ballVelY = scaled * deltaY / dist;
            }
        }
    }

    // Find a receiver to throw to
    public static int findReceiver(int unit, boolean force) {
        // Scans only the 8 units of the same group (group 2: units 16 to 23), the caller included.
        // Lower followerCounts wins, on a tie the farther unit wins, followerCounts above 3 is never
        // taken, and -1 means none qualified. force skips the reachedPoints check.
        int priority = 3;
        int bestDist = 0;
        int bestTarget = -1;
        int offset = unitGroup[unit] << 3;

        for (int i = 0; i < UNITS_PER_SIDE; i++) {
            if (!isFrozen(i + offset) && unitKind[i + offset] == 9 && (unitFlags[i + offset] & 0x40000) == 0) {
                int dist = distanceSquared(posX[unit], posY[unit], posX[i + offset], posY[i + offset]);

                if (priority >= followerCounts[i + offset]
                        && (priority != followerCounts[i + offset] || bestDist < dist)
                        && (reachedPoints[i + offset] >= pathLengths[i + offset] - 1 || force)) {
                    bestTarget = i + offset;
                    bestDist = dist;
                    priority = followerCounts[i + offset];
                }
            }
        }

        return bestTarget;
    }

    public static void kickBall(int[] plan, int unit) {
        if (!userSides[unitGroup[unit]]) {
            if (stage == 3) {
                kickDistanceRoll = (GloftNF11.random.nextInt() & 0x7fffffff) % 24 + 8;
            } else {
                kickDistanceRoll = (GloftNF11.random.nextInt() & 0x7fffffff) % 24 + 16;
            }

            // Masking the sign bit keeps the remainder in 0..n-1; plan[4] becomes -1 or 0.
            // kickDistanceRoll (8..31 in stage 3, else 16..39) and plan[4] are only rerolled when the
            // group's userSides entry is false.
            plan[4] = (GloftNF11.random.nextInt() & 0x7fffffff) % 2 - 1;
        }

        plan[5] = 128;
        plan[6] = 128;

        plan[3] = 1;

        ballKicked = true;

        // Must precede launch, which measures from this position and saves ballY in launchStartY.
        ballX = posX[unit];
        ballY = posY[unit] + 23;

        int baseX = posX[unit];
        int baseY = posY[unit];

        int targetX;
        int targetY;

        // Offset is -360 or 0, or -180 or 0 in stages 2 and 4.
        if (stage != 4 && stage != 2) {
            targetX = baseX + (plan[4] * 45 << 3);
        } else {
            targetX = baseX + (plan[4] * 45 << 2);
        }

        // plan[6] is 128 here, so the subtracted term is 0; stage 4 with kickDistanceRoll 16 aims 943
        // ahead, the last branch with kickDistanceRoll 39 aims 1702.
        if (stage == 4) {
            targetY = baseY + ((kickDistanceRoll + 25) * 23 - (Math.abs(plan[6] - 128) << 2));
        } else if (stage == 3) {
            targetY = baseY + (((kickDistanceRoll >> 1) + 30) * 23 - (Math.abs(plan[6] - 128) << 2));
            flags &= ~4;
        } else {
            if (playIds[unitGroup[unit]] == 1) {
                targetY = baseY + (((kickDistanceRoll >> 2) + 28) * 23 - (Math.abs(plan[6] - 128) << 2));
            } else {
                if (kickDistanceRoll > 40)
                    kickDistanceRoll = 40;
                targetY = baseY + (((kickDistanceRoll >> 1) + 55) * 23 - (Math.abs(plan[6] - 128) << 2));
            }
        }

        // 46 here, which computeVelocity scales to 34 a tick.
        int launchSpeed = 36 + 5 * (plan[6] >> 6);

        ballThrower = unit;

        flagBV2 = false;
        launch(targetX, targetY, launchSpeed);
        flags |= 0x10;

        stopSound(currentMusic);
        playSoundOn(4, false, 2);
        ballCarriers[unitGroup[unit]] = -1;
        unitFlags[unit] &= ~0x200;
    }

    // Resets and updates
    public static void resetRound() {

        clearReceiverQueue();

        bonusActive = false;
        flagA = false;
        playClockRunning = false;
        twoMinuteWarningShown = false;

        playClock = 40000;
        if (gameMode == 1) {
            // (index + 3) minutes in milliseconds: index 0 gives 180000.
            shakeTimer = (leagueMatchLength + 3) * 60 * 1000;
            gameClock = (leagueMatchLength + 3) * 60 * 1000;
        } else {
            shakeTimer = (quickMatchLength + 3) * 60 * 1000;
            gameClock = (quickMatchLength + 3) * 60 * 1000;
        }

        matchState = 4;
        elapsedTicks = 0;
        endShown = false;
    }

    public static void startHalf(int half) {
        flagDC = false;
        resetRound();
        distanceToGo = 232;
        currentDown = 1;

        setScrimmageLine(0, 0, 0);

        aimAngle = 0;
        seriesStartLine = scrimmageLine;

        // Half 2 flips kickoffSide between 0 and 1, swapping groupKind.
        if (half == 2)
            kickoffSide = kickoffSide + 1 & 1;

        if (kickoffSide == 0) {
            groupKind[0] = 0;
            groupKind[1] = 1;
        } else {
            groupKind[0] = 1;
            groupKind[1] = 0;
        }

        if (gameMode == 3) {
            GameLoop.placeBallOnLine();
        } else {
            placeBallForKickoff();
        }
    }

    public static void startFirstHalf() {
        currentHalf = 1;
        startHalf(1);
    }

    public static void placeBallForKickoff() {
        resetBall();
        // resetBall zeroes the position, so it runs first.
        ballX = 0;
        ballY = -464;
        ballHeight = 0;
        stage = 2;
    }

    // Prepare the next play
    public static void prepareNextPlay() {

        kickDowned = 0;

        if (gameMode == 3) {
            kickoffSide = 0;
            startFirstHalf();
        }

        spawnNeeded = false;
        // drawDriftingDots builds new dots on its next call.
        driftingDots = null;
        playSuggested = false;
        activeUnit2 = -1;
        countCZ = (GloftNF11.random.nextInt() & 0x7fffffff) % 100;
        matchState = 1;
        System.gc();
    }

    // World y of a yard line
    public static int yardLineY(int side, int yards) {
        // side 0 gives the negative value; yards 50 gives 0, yards 0 gives 1160 (50 * 232 / 10).
        return (side == 0 ? -1 : 1) * ((50 - yards) * 232) / 10;
    }

    private static void simulateLeagueMatches(int count) {
        int filled = findNextLeagueMatch();

        if (count == filled) {
            return;
        }

        for (int i = filled; i < count; i++) {
            simulateLeagueMatch(i);
        }
    }

    private static void simulateLeagueMatch(int i) {
        byte dot1, dot2;

        dot1 = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 20) + ((teamRatingData[leagueFixtures[i << 2] << 2] - teamRatingData[leagueFixtures[(i << 2) + 1] << 2]) << 1));
        dot2 = (byte) ((((GloftNF11.random.nextInt() & 0x7fffffff) % 10) + (teamRatingData[leagueFixtures[i << 2] << 2] - teamRatingData[leagueFixtures[(i << 2) + 1] << 2])) << 1);

        int spanA = 0;
        int spanB = 0;

        // The side with the larger roll draws from 0..39, the other from 0..29, and is lifted to 3
        // above the other if not already larger.
        if (dot1 > dot2) {
            spanA = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 40));
            spanB = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 30));

            if (spanB >= spanA) {
                spanA = spanB + 3;
            }
        } else {
            spanA = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 30));
            spanB = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 40));

            if (spanA >= spanB) {
                spanB = spanA + 3;
            }
        }

        // Spans 1, 2, 4, 5 and 6 become 0, leaving 0, 3 or at least 7; this can undo the ordering
        // above.
        if ((spanA > 6) || (spanA == 3)) {

        } else {
            spanA = 0;
        }

        if ((spanB > 6) || (spanB == 3)) {

        } else {
            spanB = 0;
        }

        // 10 bytes per segment: two spans, then four values high byte first, in 100..299,
        // 100..249, 100..324 and 100..199. Low bytes are stored signed, so readers mask with 0xFF.
        matchScores[i * 10] = (byte) spanA;
        matchScores[(i * 10) + 1] = (byte) spanB;
        matchScores[(i * 10) + 2] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 200 + 100) >>> 8);
        matchScores[((i * 10) + 2) + 1] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 200 + 100));
        matchScores[(i * 10) + 4] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 150 + 100) >>> 8);
        matchScores[((i * 10) + 4) + 1] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 150 + 100));
        matchScores[(i * 10) + 6] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 225 + 100) >>> 8);
        matchScores[((i * 10) + 6) + 1] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 225 + 100));
        matchScores[(i * 10) + 8] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 100 + 100) >>> 8);
        matchScores[((i * 10) + 8) + 1] = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 100 + 100));
    }

    private static void simulateCupMatches(int count) {
        int filled = findNextCupMatch();

        if (count == filled) {
            return;
        }

        for (int i = filled; i < count; i++) {
            simulateCupMatch(i);
        }
    }

    private static void simulateCupMatch(int i) {
        byte levelA, levelB;

        levelA = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 20) + ((teamRatingData[buffer[i << 2] << 2] - teamRatingData[buffer[(i << 2) + 1] << 2]) << 1));
        levelB = (byte) ((((GloftNF11.random.nextInt() & 0x7fffffff) % 10) + (teamRatingData[buffer[i << 2] << 2] - teamRatingData[buffer[(i << 2) + 1] << 2])) << 1);

        int spanA = 0;
        int spanB = 0;

        if (levelA > levelB) {
            spanA = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 40));
            spanB = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 30));

            if (spanB >= spanA) {
                spanA = spanB + 3;
            }
        } else {
            spanA = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 30));
            spanB = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 40));

            if (spanA >= spanB) {
                spanB = spanA + 3;
            }
        }

        if ((spanA > 6) || (spanA == 3)) {

        } else {
            spanA = 0;
        }

        if ((spanB > 6) || (spanB == 3)) {

        } else {
            spanB = 0;
        }

        // Equal spans, both 0 included, are split by adding 3 to the side with the larger
        // teamRatingData value, the second on a tie.
        if (spanA == spanB) {
            if (teamRatingData[buffer[i << 2] << 2] > teamRatingData[buffer[(i << 2) + 1] << 2]) {
                spanA += 3;
            } else {
                spanB += 3;
            }
        }

        buffer[(i << 2) + 2] = (byte) spanA;
        buffer[(i << 2) + 3] = (byte) spanB;
    }

    // Drifting dots, tiled over the screen
    public static void drawDriftingDots(Graphics graphics) {

        if (driftingDots == null) {
            driftingDots = new int[30][];

            for (int i = 0; i < 30; i++) {
                driftingDots[i] = new int[4];
                // x 0..31, y spread over 0..160 by index, size 1..3, one of three colors.
                driftingDots[i][0] = (GloftNF11.random.nextInt() & 0x7fffffff) % 32;
                driftingDots[i][1] = 160 * i / 30 + (GloftNF11.random.nextInt() & 0x7fffffff) % 5;
                driftingDots[i][2] = (GloftNF11.random.nextInt() & 0x7fffffff) % 20 % 3 + 1;
                driftingDots[i][3] = dotColors[(GloftNF11.random.nextInt() & 0x7fffffff) % 3];
            }
        }

        for (int i = 0; i < 30; i++) {
            driftingDots[i][0] += (GloftNF11.random.nextInt() & 0x7fffffff) % 6 - 3;
            int[] cell = driftingDots[i];
            int y = cell[1];
            int roll = GloftNF11.random.nextInt() & 0x7fffffff;
            cell[1] = y + (0 + 1);

            if (driftingDots[i][1] > 160) {
                driftingDots[i][0] = (short) ((GloftNF11.random.nextInt() & 0x7fffffff) % 32);
                driftingDots[i][1] = (short) ((GloftNF11.random.nextInt() & 0x7fffffff) % 5);
            }
        }

        int index;

        // Drawn four times, 32 pixels across and 40 down apart, wrapped into 128 by 160; negative
        // x gets 128 added since % keeps the sign, so -5 lands at 123.
        for (int i = 0; i < 4; i++) {
            index = i * 40;

            for (int j = 0; j < 30; j++) {

                graphics.setColor(driftingDots[j][3]);

                int x = driftingDots[j][0] + (i << 5);

                if (x < 0) {
                    x += 128;
                }

                graphics.fillRect(x % 128, (driftingDots[j][1] + index) % 160, driftingDots[j][2], driftingDots[j][2]);
            }
        }
    }

    // Preselect the play shown in the play choice
    public static void preselectPlay() {
        // Picked once per turn; prepareNextPlay clears playSuggested. pick - 2 of 38 gives playKind 2,
        // playColumn 3, playRow 1.
        if (!playSuggested) {
            playSuggested = true;

            if (currentDown == 4) {

                if (stage == 4) {
                    suggestedPlayKind = 2;
                    suggestedPlayColumn = 0;
                    suggestedPlayRow = 0;

                    kickPlayCount[0] = 1;
                    dataBH[2] = 61;
                } else {
                    suggestedPlayKind = 2;
                    suggestedPlayColumn = scrimmageLine < 464 ? 0 : 1;
                    suggestedPlayRow = 0;
                    kickPlayCount[0] = 2;
                }
            } else if (groupKind[0] == 0) {
                int pick = pickRandomByte(playData[67], 0);
                suggestedPlayKind = (pick - 2) / 15;
                suggestedPlayColumn = (pick - 2) % 5;
                suggestedPlayRow = (pick - 2) % 15 / 5;

            } else {
                int pick = pickRandomByte(playData[68], 0);
                suggestedPlayKind = (pick - 32) / 14;
                suggestedPlayColumn = (pick - 32) % 14 % 5;
                suggestedPlayRow = (pick - 32) % 14 / 5;
            }
        }

        // With currentDown 4 these replace the pick on every call.
        if (currentDown == 4) {

            if (stage == 4) {
                suggestedPlayKind = 2;
                suggestedPlayColumn = 0;
                suggestedPlayRow = 0;

                kickPlayCount[0] = 1;
                dataBH[2] = 61;
            } else {
                suggestedPlayKind = 2;
                suggestedPlayColumn = scrimmageLine < 464 ? 0 : 1;
                suggestedPlayRow = 0;
                kickPlayCount[0] = 2;
            }
        }

        playColumn = suggestedPlayColumn;
        playKind = suggestedPlayKind;
        playRow = suggestedPlayRow;
    }

    // Update idle timer
    public static void updateTimer() {

        if (homeShots == 0) {
            drawArrowIndicator(screenGraphics, 122, 151, 2, 5, true);
        }

        // Fires every call while homeShots is 1, else after 6000 ms or on the held-key mask.
        if (((currentTime - lastActionTime) > 6000) || isKeyHeld(327744) || (homeShots == 1)) {
            clearKeys();
            flagAD = false;
            lastActionTime = currentTime;
            lastKeyCode++;
        }
    }

    // Draw the ball in the game world
    public static boolean drawBall(Graphics graphics) {

        // Convert world position to screen position
        int offsetY;

        offsetY = (int) (ballY - (ballHeight >> ballHeightShift));

        int ballVelYAbs;

        ballVelYAbs = Math.abs(ballVelY);

        // ballVelY is the vertical component: mostly vertical gives 1, mostly horizontal 2,
        // diagonal 4 when the signs match and 8 otherwise.
        if (ballVelY == 0 && ballVelX == 0) {
            ballDirection = 1;
        } else if (ballVelYAbs > Math.abs(ballVelX) << 1) {
            ballDirection = 1;
        } else if (Math.abs(ballVelX) > ballVelYAbs << 1) {
            ballDirection = 2;
        } else {
            if (ballVelX > 0 && ballVelY > 0
                    || ballVelX < 0 && ballVelY < 0) {
                ballDirection = 4;
            } else {
                ballDirection = 8;
            }
        }

        // Select animation based on shooting state and direction
        if (ballVelY == 0 && ballVelX == 0) {
            switch (ballDirection) {
                case 1:
                    animCode = 9;
                    break;
                case 2:
                    animCode = 10;
                    break;
                case 4:
                    animCode = 11;
                    break;
                case 8:
                    animCode = 12;
                    break;
            }

            if ( stage == 2 ) {
                animCode = 8;
            }

            ballSprite.setAnimation(animCode);
        } else {
            // Above zero the ball is in the air; rolling on the ground uses 14, or 13 for
            // direction 8.
            if (ballHeight > 0) {
                switch (ballDirection) {
                    case 1:
                        animCode = 0;
                        break;
                    case 2:
                        animCode = 2;
                        break;
                    case 4:
                        animCode = 4;
                        break;
                    case 8:
                        animCode = 6;
                        break;
                }
            } else {
                switch (ballDirection) {
                    case 1: case 2: case 4:
                        animCode = 14;
                        break;
                    default:
                        animCode = 13;
                        break;
                }
            }

            ballSprite.setAnimation(animCode);
        }

        // World x -1140..1140 maps onto 0..fieldPixelWidth and world y 2280..-2280 onto
        // 0..fieldPixelHeight, so world y grows upward and screen y downward; with fieldPixelWidth 128, x
        // 0 lands at 64 before viewOffsetX.
        raisedBallScreenX = (ballX + 1140) * fieldPixelWidth
                / 2280
                - viewOffsetX;

        raisedBallScreenY = (-offsetY + 2280) * fieldPixelHeight
                / 4560
                - viewOffsetY;

        if (raisedBallScreenY > 160)
            raisedBallScreenY = 160;

        // The sprite is drawn at the ground position, without the height.
        ballScreenX = (ballX + 1140) * fieldPixelWidth
                / 2280
                - viewOffsetX;

        ballScreenY = (-ballY + 2280) * fieldPixelHeight
                / 4560
                - viewOffsetY;

        ballOnScreen = isInRange(ballScreenX, ballScreenY);

        if (ballOnScreen) {
            // Nothing is drawn while a node is active; true means the sprite was drawn.
            if (getBallCarrier() == -1) {
                ballSprite.setOffset(ballScreenX, ballScreenY);
                ballSprite.advance();
                ballSprite.draw(graphics);

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Update ball physics (launched ball movement)
    public static void updateMotion() {
        if (ballMoving || snapTossed) {
            // An active node stops the ball and drops its height to 0.
            if (getBallCarrier() != -1) {
                ballMoving = false;
                snapTossed = false;
                ballVerticalSpeed = 0;
                ballHeight = 0;

                return;
            }

            ballVerticalSpeed += -(12);
            ballHeight += ballVerticalSpeed;

            ballX += ballVelX;
            ballY += ballVelY;

            // Coming within 50 on both axes ends the flight like a zero height; horizontal motion
            // goes on.
            if (ballX >= ballTargetX - 50 && ballX <= ballTargetX + 50
                    && ballY >= ballTargetY - 50 && ballY <= ballTargetY + 50
                    || ballHeight <= 0) {
                ballVerticalSpeed = 0;
                ballHeight = 0;
            }

            if (ballHeight == 0) {
                // Relaunch from the current spot: x moved by -60..59, y by 50 per remaining
                // bounce, toward negative y in stage 2, at speed 10..24.
                if (bounceCount > 0) { // Bouncing
                    if ( stage == 2 ) {
                        launch((ballX + (((GloftNF11.random.nextInt() & 0x7fffffff) % 120) - 60)),
                                    ballY + ((-1) * bounceCount * 50),
                                    ((GloftNF11.random.nextInt() & 0x7fffffff) % 15) + 10);
                    } else {
                        launch((ballX + (((GloftNF11.random.nextInt() & 0x7fffffff) % 120) - 60)),
                                    ballY + (bounceCount * 50),
                                    ((GloftNF11.random.nextInt() & 0x7fffffff) % 15) + 10);
                    }

                    bounceCount--;

                } else { // Landing
                    // After landing, each tick drives ballHeight below zero and the check above
                    // resets it to 0, so this branch runs every tick until both components are 0;
                    // ballMoving is cleared on the tick after.
                    ballVerticalSpeed = 0;
                    ballHeight = 0;

                    if (ballVelX != 0 || ballVelY != 0) {
                        // Slow down: gently while still fast, halving once at half the launch speed
                        if ((Math.abs(ballVelX) > Math.abs(launchVelX / 2))
                                || (Math.abs(ballVelY) > Math.abs(launchVelY / 2))) {
                            // While either component is above half its launch value, ballVelX keeps
                            // 90% and ballVelY halves. With launchVelX 20 and ballVelY 0, ballVelX goes
                            // 18, 16, 14, 12, 10, then 5, 2, 1, 0.
                            ballVelX = ballVelX * 9 / 10;
                            ballVelY /= 2;
                        } else {
                            ballVelX /= 2;
                            ballVelY /= 2;
                        }
                    } else {
                        ballMoving = false;
                    }
                }
            }
        }
    }



    // The first eight slots use animation set 0, the rest set 1; the shared data is released afterwards.
    private static void initAnimators() {
        // animations must hold at least 16 slots, and animator must be loaded before this call.
        // Since animator is cleared at the end, this can run only once per load.
        for (int i = 0; i < 8; ++i) {
            GameCanvas.animations[i] = new AnimationPlayer(GameCanvas.animator, 0);
        }
        for (int j = 8; j < 16; ++j) {
            GameCanvas.animations[j] = new AnimationPlayer(GameCanvas.animator, 1);
        }
        GameCanvas.animator = null;
    }

    // Updates and draws one unit; returns whether the unit's animation was drawn.
    public static boolean updateUnit(final int unit) {
        if (GameCanvas.onScreen[unit]) {
            if (GameCanvas.phase == 3) {
                // Only these cell types run updateState in phase 3 and have their cooldown ticked.
                // Every other type is pinned to sequence 39 when its facing mask is exactly 8, and
                // to 38 otherwise.
                if (GameCanvas.unitStates[unit] == 2 || GameCanvas.unitStates[unit] == 3 || GameCanvas.unitStates[unit] == 4 || GameCanvas.unitStates[unit] == 10 || GameCanvas.unitStates[unit] == 11 || GameCanvas.unitStates[unit] == 41 || GameCanvas.unitStates[unit] == 42 || GameCanvas.unitStates[unit] == 12 || GameCanvas.unitStates[unit] == 36 || GameCanvas.unitStates[unit] == 39 || GameCanvas.unitStates[unit] == 40 || GameCanvas.unitStates[unit] == 16 || GameCanvas.unitStates[unit] == 17 || GameCanvas.unitStates[unit] == 38) {
                    // The cooldown ticks only while positive and clamps at zero. For example, 30
                    // left with a frameDelta of 50 ends at 0, not -20.
                    if (GameCanvas.stateTimers[unit] > 0L) {
                        GameCanvas.stateTimers[unit] -= GameCanvas.frameDelta;
                        if (GameCanvas.stateTimers[unit] < 0L) {
                            GameCanvas.stateTimers[unit] = 0L;
                        }
                    }
                    updateState(unit);
                }
                else if (GameCanvas.facingMasks[unit] == 8) {
                    setUnitState(unit, 39);
                }
                else {
                    setUnitState(unit, 38);
                }
            }
            // Queue slot 0 is released when this unit is alive and its side has playerSide 0. Only
            // slot 0 is ever touched, whichever unit this is.
            if (GameCanvas.playerSide[GameCanvas.unitGroup[unit]] == 0 && GameCanvas.unitIsPlayer[unit] == 1) {
                final int queueType = 0;
                if (GameCanvas.receiverQueuedFlags[queueType]) {
                    // The clamp means a release while the count is already 0 leaves receiverCount at 0
                    // rather than negative.
                    if (--receiverCount < 0) {
                        receiverCount = 0;
                    }
                    // -1 marks the slot as holding no unit.
                    GameCanvas.receiverUnits[queueType] = -1;
                    GameCanvas.receiverQueuedFlags[queueType] = false;
                }
            }
        }
        // Phase 8 or load phase 14 freezes the animation, but the unit is still drawn below on its
        // current frame.
        if (GameCanvas.phase != 8 && GameCanvas.matchState != 14) {
            GameCanvas.animations[unit].advance();
        }
        // Only units with onScreen set are drawn through their AnimationPlayer and return
        // true. Others return false, even when drawMarker runs for them.
        if (GameCanvas.onScreen[unit]) {
            GameCanvas.animations[unit].draw(GameCanvas.screenGraphics);
            return true;
        }
        // The actor overlay is drawn only in stage 2, for side 1, while groupKind[1] is 1 and the
        // bonus is active.
        if (GameCanvas.stage == 2 && GameCanvas.unitGroup[unit] == 1 && GameCanvas.groupKind[1] == 1 && GameCanvas.bonusActive) {
            drawMarker(GameCanvas.screenGraphics, GameCanvas.screenPosX[unit], GameCanvas.screenPosY[unit], 4, isBusy(unit) ? 2 : 0);
        }
        return false;
    }

    /**
     * Cell type 8 is selectable only while throwReleased is set; every other type always is.
     */
    private static boolean isReadyToRelease(final int unit) {
        if (GameCanvas.unitStates[unit] == 8) {
            return GameCanvas.throwReleased[unit];
        }
        return true;
    }

    // Picks the animation sequence from the unit's state and facing; nothing is done while
    // state, facing and velocity are unchanged.
    public static void updateAnimation(final int unit) {
        // savedStates, savedFacings, savedVelX and savedVelY hold the type, facing and velocity to
        // compare against. Nothing in this method writes them, so the skip only holds while
        // whoever records them keeps them current; resetUnit zeroes them to force a
        // reselection.
        if (GameCanvas.unitStates[unit] == GameCanvas.savedStates[unit] && GameCanvas.facingMasks[unit] == GameCanvas.savedFacings[unit] && GameCanvas.velX[unit] == GameCanvas.savedVelX[unit] && GameCanvas.velY[unit] == GameCanvas.savedVelY[unit]) {
            return;
        }
        // Because sequence starts from the one already playing, any unmatched cell type or facing
        // re-applies that same sequence.
        int sequence = GameCanvas.animations[unit].animIndex;
        // facingMasks is read as a four-bit facing mask: single bits 1, 2, 4, 8 or the pairs 3, 6,
        // 9, 12. A mask that matches no case, such as 0 in the eight-way tables, leaves sequence at the
        // current sequence.
        switch (GameCanvas.unitStates[unit]) {
            case 1: {
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 7;
                        break;
                    }
                    case 9: {
                        sequence = 1;
                        break;
                    }
                    case 8: {
                        sequence = 0;
                        break;
                    }
                    case 6: {
                        sequence = 5;
                        break;
                    }
                    case 4: {
                        sequence = 6;
                        break;
                    }
                    case 3: {
                        sequence = 3;
                        break;
                    }
                    case 2: {
                        sequence = 4;
                        break;
                    }
                    case 1: {
                        sequence = 2;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 27;
                        break;
                    }
                    case 9: {
                        sequence = 23;
                        break;
                    }
                    case 8: {
                        sequence = 22;
                        break;
                    }
                    case 6: {
                        sequence = 28;
                        break;
                    }
                    case 4: {
                        sequence = 28;
                        break;
                    }
                    case 3: {
                        sequence = 25;
                        break;
                    }
                    case 2: {
                        sequence = 26;
                        break;
                    }
                    case 1: {
                        sequence = 24;
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Bit 1 of the facing mask picks 52 over 56, and fallPoses becomes 1 either way.
                if ((GameCanvas.facingMasks[unit] & 0x1) != 0x0) {
                    GameCanvas.fallPoses[unit] = 1;
                    sequence = 52;
                    break;
                }
                GameCanvas.fallPoses[unit] = 1;
                sequence = 56;
                break;
            }
            case 30: {
                // A velX of zero counts as non-negative and gives 69.
                if (GameCanvas.velX[unit] < 0) {
                    sequence = 70;
                    break;
                }
                sequence = 69;
                break;
            }
            case 16:
            case 17: {
                // Type 17 picks by bit 1 alone. Type 16 also checks positionCodes, and a value of 3
                // moves it from 16/17 to 20/21.
                if (GameCanvas.unitStates[unit] != 16) {
                    if ((GameCanvas.facingMasks[unit] & 0x1) != 0x0) {
                        sequence = 19;
                        break;
                    }
                    sequence = 18;
                    break;
                }
                else {
                    if (GameCanvas.positionCodes[unit] == 3) {
                        if ((GameCanvas.facingMasks[unit] & 0x1) != 0x0) {
                            sequence = 21;
                            break;
                        }
                        sequence = 20;
                        break;
                    }
                    else if ((GameCanvas.facingMasks[unit] & 0x1) != 0x0) {
                        sequence = 17;
                        break;
                    }
                    else {
                        sequence = 16;
                        break;
                    }
                }
            }
            case 32: {
                sequence = 2;
                break;
            }
            case 31:
            case 24: {
                // With bit 1 set the result is 0, whatever bit 8 holds. Otherwise bit 8 picks 13
                // over 15.
                if ((GameCanvas.facingMasks[unit] & 0x1) != 0x0) {
                    if ((GameCanvas.facingMasks[unit] & 0x8) != 0x0) {
                        sequence = 0;
                        break;
                    }
                    sequence = 0;
                    break;
                }
                else if ((GameCanvas.facingMasks[unit] & 0x8) != 0x0) {
                    sequence = 13;
                    break;
                }
                sequence = 15;
                break;
            }
            // This is the same facing table as cell type 0.
            case 38: {
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 15;
                        break;
                    }
                    case 9: {
                        sequence = 9;
                        break;
                    }
                    case 8: {
                        sequence = 8;
                        break;
                    }
                    case 6: {
                        sequence = 13;
                        break;
                    }
                    case 4: {
                        sequence = 14;
                        break;
                    }
                    case 3: {
                        sequence = 11;
                        break;
                    }
                    case 2: {
                        sequence = 12;
                        break;
                    }
                    case 1: {
                        sequence = 10;
                        break;
                    }
                }
                break;
            }
            case 6: {
                sequence = 42;
                break;
            }
            case 35: {
                sequence = 10;
                break;
            }
            case 9: {
                // Masks 8 and 9 give 3; every other mask, 0 included, gives 1.
                switch (GameCanvas.facingMasks[unit]) {
                    case 9: {
                        sequence = 3;
                        break;
                    }
                    case 8: {
                        sequence = 3;
                        break;
                    }
                    case 3: {
                        sequence = 1;
                        break;
                    }
                    case 2: {
                        sequence = 1;
                        break;
                    }
                    case 1: {
                        sequence = 1;
                        break;
                    }
                    default: {
                        sequence = 1;
                        break;
                    }
                }
                break;
            }
            case 22: {
                // Masks 8 and 9 give 1, masks 2 and 3 give 3, and all others, 0 included, give 2.
                switch (GameCanvas.facingMasks[unit]) {
                    case 9: {
                        sequence = 1;
                        break;
                    }
                    case 8: {
                        sequence = 1;
                        break;
                    }
                    case 3: {
                        sequence = 3;
                        break;
                    }
                    case 2: {
                        sequence = 3;
                        break;
                    }
                    case 1: {
                        sequence = 2;
                        break;
                    }
                    default: {
                        sequence = 2;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // fallPoses is only forced to 1 here and never cleared, so the value left by an
                // earlier call picks the table. Both tables use sequences 30–37 with the facings
                // assigned differently.
                if (GameCanvas.positionCodes[unit] == 0 && GameCanvas.playTypes[GameCanvas.unitGroup[unit]] == 0) {
                    GameCanvas.fallPoses[unit] = 1;
                }
                if (GameCanvas.fallPoses[unit] == 1) {
                    switch (GameCanvas.facingMasks[unit]) {
                        case 12: {
                            sequence = 33;
                            break;
                        }
                        case 9: {
                            sequence = 35;
                            break;
                        }
                        case 8: {
                            sequence = 34;
                            break;
                        }
                        case 6: {
                            sequence = 31;
                            break;
                        }
                        case 4: {
                            sequence = 32;
                            break;
                        }
                        case 3: {
                            sequence = 37;
                            break;
                        }
                        case 2: {
                            sequence = 30;
                            break;
                        }
                        case 1: {
                            sequence = 36;
                            break;
                        }
                    }
                    break;
                }
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 37;
                        break;
                    }
                    case 9: {
                        sequence = 31;
                        break;
                    }
                    case 8: {
                        sequence = 30;
                        break;
                    }
                    case 6: {
                        sequence = 35;
                        break;
                    }
                    case 4: {
                        sequence = 36;
                        break;
                    }
                    case 3: {
                        sequence = 33;
                        break;
                    }
                    case 2: {
                        sequence = 34;
                        break;
                    }
                    case 1: {
                        sequence = 32;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Only mask 1 gives 59; every other mask gives 58.
                switch (GameCanvas.facingMasks[unit]) {
                    case 1: {
                        sequence = 59;
                        break;
                    }
                    case 4: {
                        sequence = 58;
                        break;
                    }
                    default: {
                        sequence = 58;
                        break;
                    }
                }
                break;
            }
            case 8: {
                sequence = 40;
                break;
            }
            case 20: {
                sequence = 2;
                break;
            }
            case 10: {
                // fallPoses is reset to 0 here. The table matches cell type 2 except for masks 12
                // and 6.
                GameCanvas.fallPoses[unit] = 0;
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 29;
                        break;
                    }
                    case 9: {
                        sequence = 23;
                        break;
                    }
                    case 8: {
                        sequence = 22;
                        break;
                    }
                    case 6: {
                        sequence = 27;
                        break;
                    }
                    case 4: {
                        sequence = 28;
                        break;
                    }
                    case 3: {
                        sequence = 25;
                        break;
                    }
                    case 2: {
                        sequence = 26;
                        break;
                    }
                    case 1: {
                        sequence = 24;
                        break;
                    }
                }
                break;
            }
            case 19: {
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 49;
                        break;
                    }
                    case 9: {
                        sequence = 48;
                        break;
                    }
                    case 8: {
                        sequence = 49;
                        break;
                    }
                    case 6: {
                        sequence = 45;
                        break;
                    }
                    case 4: {
                        sequence = 58;
                        break;
                    }
                    case 3: {
                        sequence = 46;
                        break;
                    }
                    case 2: {
                        sequence = 45;
                        break;
                    }
                    case 1: {
                        sequence = 47;
                        break;
                    }
                }
                break;
            }
            case 11: {
                // Facing opposite to the linked unit on either axis.
                if (GameCanvas.partnerIds[unit] >= 0 && (((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x4) != 0x0 && (GameCanvas.facingMasks[unit] & 0x1) != 0x0) || ((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x1) != 0x0 && (GameCanvas.facingMasks[unit] & 0x4) != 0x0) || ((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x8) != 0x0 && (GameCanvas.facingMasks[unit] & 0x2) != 0x0) || ((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x2) != 0x0 && (GameCanvas.facingMasks[unit] & 0x8) != 0x0))) {
                    // partnerIds[unit] indexes the linked unit, and a negative value means
                    // none. Bits 4 and 1, or bits 8 and 2, count as opposite facings. Both
                    // branches share one facing table and differ only in fallPoses, which is 1
                    // when the units are opposed and 0 otherwise.
                    GameCanvas.fallPoses[unit] = 1;
                    switch (GameCanvas.facingMasks[unit]) {
                        case 12: {
                            sequence = 57;
                            break;
                        }
                        case 9: {
                            sequence = 51;
                            break;
                        }
                        case 8: {
                            sequence = 50;
                            break;
                        }
                        case 6: {
                            sequence = 55;
                            break;
                        }
                        case 4: {
                            sequence = 56;
                            break;
                        }
                        case 3: {
                            sequence = 53;
                            break;
                        }
                        case 2: {
                            sequence = 54;
                            break;
                        }
                        case 1: {
                            sequence = 52;
                            break;
                        }
                    }
                    break;
                }
                GameCanvas.fallPoses[unit] = 0;
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 57;
                        break;
                    }
                    case 9: {
                        sequence = 51;
                        break;
                    }
                    case 8: {
                        sequence = 50;
                        break;
                    }
                    case 6: {
                        sequence = 55;
                        break;
                    }
                    case 4: {
                        sequence = 56;
                        break;
                    }
                    case 3: {
                        sequence = 53;
                        break;
                    }
                    case 2: {
                        sequence = 54;
                        break;
                    }
                    case 1: {
                        sequence = 52;
                        break;
                    }
                }
                break;
            }
            case 41: {
                GameCanvas.fallPoses[unit] = 0;
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 54;
                        break;
                    }
                    case 9: {
                        sequence = 54;
                        break;
                    }
                    case 8: {
                        sequence = 54;
                        break;
                    }
                    case 6: {
                        sequence = 50;
                        break;
                    }
                    case 4: {
                        sequence = 28;
                        break;
                    }
                    case 3: {
                        sequence = 50;
                        break;
                    }
                    case 2: {
                        sequence = 50;
                        break;
                    }
                    case 1: {
                        sequence = 24;
                        break;
                    }
                }
                break;
            }
            case 42: {
                // This uses the same opposite-facing test as cell type 11. When the test fails,
                // masks 8, 9 and 12 keep a current sequence already in 50–52, and mask 1 keeps one
                // in 56–57, so sequence changes only when it lies outside those ranges.
                if (GameCanvas.partnerIds[unit] >= 0 && (((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x4) != 0x0 && (GameCanvas.facingMasks[unit] & 0x1) != 0x0) || ((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x1) != 0x0 && (GameCanvas.facingMasks[unit] & 0x4) != 0x0) || ((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x8) != 0x0 && (GameCanvas.facingMasks[unit] & 0x2) != 0x0) || ((GameCanvas.facingMasks[GameCanvas.partnerIds[unit]] & 0x2) != 0x0 && (GameCanvas.facingMasks[unit] & 0x8) != 0x0))) {
                    GameCanvas.fallPoses[unit] = 1;
                    switch (GameCanvas.facingMasks[unit]) {
                        case 12: {
                            sequence = 50;
                            break;
                        }
                        case 9: {
                            sequence = 50;
                            break;
                        }
                        case 8: {
                            sequence = 50;
                            break;
                        }
                        case 6: {
                            sequence = 54;
                            break;
                        }
                        case 4: {
                            sequence = 56;
                            break;
                        }
                        case 3: {
                            sequence = 54;
                            break;
                        }
                        case 2: {
                            sequence = 54;
                            break;
                        }
                        case 1: {
                            sequence = 52;
                            break;
                        }
                    }
                    break;
                }
                GameCanvas.fallPoses[unit] = 0;
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        if (sequence < 50 || sequence > 52) {
                            sequence = 50;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (sequence < 50 || sequence > 52) {
                            sequence = 50;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (sequence < 50 || sequence > 52) {
                            sequence = 50;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        sequence = 54;
                        break;
                    }
                    case 4: {
                        sequence = 52;
                        break;
                    }
                    case 3: {
                        sequence = 54;
                        break;
                    }
                    case 2: {
                        sequence = 54;
                        break;
                    }
                    case 1: {
                        if (sequence < 56 || sequence > 57) {
                            sequence = 56;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 12: {
                // A current player frame from 30 to 37 inclusive selects the 61–68 table.
                // Otherwise the table is the same as cell type 4's second table.
                if (GameCanvas.animations[unit].frameIndex >= 30 && GameCanvas.animations[unit].frameIndex <= 37) {
                    switch (GameCanvas.facingMasks[unit]) {
                        case 12: {
                            sequence = 64;
                            break;
                        }
                        case 9: {
                            sequence = 66;
                            break;
                        }
                        case 8: {
                            sequence = 65;
                            break;
                        }
                        case 6: {
                            sequence = 62;
                            break;
                        }
                        case 4: {
                            sequence = 63;
                            break;
                        }
                        case 3: {
                            sequence = 68;
                            break;
                        }
                        case 2: {
                            sequence = 61;
                            break;
                        }
                        case 1: {
                            sequence = 67;
                            break;
                        }
                    }
                    break;
                }
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 37;
                        break;
                    }
                    case 9: {
                        sequence = 31;
                        break;
                    }
                    case 8: {
                        sequence = 30;
                        break;
                    }
                    case 6: {
                        sequence = 35;
                        break;
                    }
                    case 4: {
                        sequence = 36;
                        break;
                    }
                    case 3: {
                        sequence = 33;
                        break;
                    }
                    case 2: {
                        sequence = 34;
                        break;
                    }
                    case 1: {
                        sequence = 32;
                        break;
                    }
                }
                break;
            }
            case 27:
            case 28:
            case 29: {
                sequence = 43;
                break;
            }
            case 36: {
                getBallCarrier();
                // getBallCarrier runs before followerCounts is read, and its result is discarded.
                // The sequence is 44 plus the offset; for example, an offset of 2 gives 46.
                sequence = 44 + GameCanvas.followerCounts[unit];
                break;
            }
            case 0: {
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 15;
                        break;
                    }
                    case 9: {
                        sequence = 9;
                        break;
                    }
                    case 8: {
                        sequence = 8;
                        break;
                    }
                    case 6: {
                        sequence = 13;
                        break;
                    }
                    case 4: {
                        sequence = 14;
                        break;
                    }
                    case 3: {
                        sequence = 11;
                        break;
                    }
                    case 2: {
                        sequence = 12;
                        break;
                    }
                    case 1: {
                        sequence = 10;
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (GameCanvas.facingMasks[unit]) {
                    case 8: {
                        sequence = 78;
                        break;
                    }
                    case 2: {
                        sequence = 77;
                        break;
                    }
                    case 9: {
                        sequence = 39;
                        break;
                    }
                    case 12: {
                        sequence = 38;
                        break;
                    }
                    case 3: {
                        sequence = 39;
                        break;
                    }
                    case 6: {
                        sequence = 38;
                        break;
                    }
                    case 4: {
                        sequence = 38;
                        break;
                    }
                    case 1: {
                        sequence = 39;
                        break;
                    }
                }
                break;
            }
            case 7: {
                // No movement on either axis gives 41, whatever the facing. Otherwise the table
                // matches cell type 1 except for mask 9.
                if (GameCanvas.velX[unit] == 0 && GameCanvas.velY[unit] == 0) {
                    sequence = 41;
                    break;
                }
                switch (GameCanvas.facingMasks[unit]) {
                    case 12: {
                        sequence = 7;
                        break;
                    }
                    case 9: {
                        sequence = 2;
                        break;
                    }
                    case 8: {
                        sequence = 0;
                        break;
                    }
                    case 6: {
                        sequence = 5;
                        break;
                    }
                    case 4: {
                        sequence = 6;
                        break;
                    }
                    case 3: {
                        sequence = 3;
                        break;
                    }
                    case 2: {
                        sequence = 4;
                        break;
                    }
                    case 1: {
                        sequence = 2;
                        break;
                    }
                }
                break;
            }
            case 37: {
                // Any mask with bit 8 or bit 2 gives 0. Of the rest, bit 1 gives 39, and masks 4
                // or 0 give 38.
                if ((GameCanvas.facingMasks[unit] & 0x1) != 0x0) {
                    if ((GameCanvas.facingMasks[unit] & 0x8) != 0x0) {
                        sequence = 0;
                        break;
                    }
                    if ((GameCanvas.facingMasks[unit] & 0x2) != 0x0) {
                        sequence = 0;
                        break;
                    }
                    sequence = 39;
                    break;
                }
                else {
                    if ((GameCanvas.facingMasks[unit] & 0x8) != 0x0) {
                        sequence = 0;
                        break;
                    }
                    if ((GameCanvas.facingMasks[unit] & 0x2) != 0x0) {
                        sequence = 0;
                        break;
                    }
                    sequence = 38;
                    break;
                }
            }
            case 25:
            case 26: {
                // partnerIds[unit] is used here without a sign check, so units of types 25 and
                // 26 need a valid linked index. Equal x positions select 12.
                if (GameCanvas.posX[unit] - GameCanvas.posX[GameCanvas.partnerIds[unit]] > 0) {
                    sequence = 8;
                    break;
                }
                sequence = 12;
                break;
            }
            case 21: {
                // Bit 1 of the facing mask picks 59 over 58.
                if ((GameCanvas.facingMasks[unit] & 0x1) != 0x0) {
                    sequence = 59;
                    break;
                }
                sequence = 58;
                break;
            }
        }
        // Clearing throwReleased whenever a sequence is applied makes a type-8 unit fail isReadyToRelease
        // until something sets the flag again.
        if (GameCanvas.throwReleased[unit]) {
            GameCanvas.throwReleased[unit] = false;
        }
        // Every path past the early return reaches this call, even when sequence equals the one
        // already playing.
        GameCanvas.animations[unit].setAnimation(sequence);
    }

    // Puts the unit back at its start position with motion cleared and picks its opening state.
    private static void resetUnit(final int unit) {
        GameCanvas.reachedPoints[unit] = 0;
        // moveTargetX and moveTargetY give the point the unit returns to, and lastX and lastY
        // are set to that same point.
        GameCanvas.posX[unit] = GameCanvas.moveTargetX[unit];
        GameCanvas.posY[unit] = GameCanvas.moveTargetY[unit];
        GameCanvas.lastX[unit] = GameCanvas.posX[unit];
        GameCanvas.lastY[unit] = GameCanvas.posY[unit];
        GameCanvas.savedVelX[unit] = 0;
        GameCanvas.savedVelY[unit] = 0;
        GameCanvas.velX[unit] = 0;
        GameCanvas.velY[unit] = 0;
        // savedFacings and savedStates are two of the four values updateAnimation compares against.
        // Zeroing them here, then setting facingMasks to 1 or 4 below, means facingMasks never
        // equals savedFacings, so the final updateAnimation call always gets past its early return
        // and picks a sequence.
        GameCanvas.savedFacings[unit] = 0;
        GameCanvas.savedStates[unit] = 0;
        GameCanvas.stateTimers[unit] = 0L;
        resetFlagsAndMotion(unit);
        resetPaused(unit);
        // Sides with groupKind 0 restart with facing mask 1 and flag 8; all others face mask 4.
        // Flags are OR-ed in, so bits already set stay set.
        if (GameCanvas.groupKind[GameCanvas.unitGroup[unit]] == 0) {
            GameCanvas.unitFlags[unit] |= 8;
            GameCanvas.facingMasks[unit] = 1;
        }
        else {
            GameCanvas.facingMasks[unit] = 4;
        }
        // Units that are alive also get flag 0x8000.
        if (GameCanvas.unitIsPlayer[unit] == 1) {
            GameCanvas.unitFlags[unit] |= 0x8000;
        }
        // Outside stage 2 the sequence depends on positionCodes, and values not listed, such as 4, 5
        // or 11, make no setUnitState call at all. Stage 2 always uses 16.
        if (GameCanvas.stage != 2) {
            switch (GameCanvas.positionCodes[unit]) {
                case 0: {
                    setUnitState(unit, 16);
                    break;
                }
                case 1:
                case 2:
                case 8:
                case 9:
                case 12:
                case 13:
                case 15:
                case 17:
                case 18:
                case 19: {
                    setUnitState(unit, 16);
                    break;
                }
                case 3: {
                    setUnitState(unit, 16);
                    break;
                }
                case 6:
                case 7:
                case 21:
                case 22:
                case 23:
                case 24: {
                    setUnitState(unit, 17);
                    break;
                }
                case 10: {
                    setUnitState(unit, 16);
                    break;
                }
                case 16: {
                    setUnitState(unit, 27);
                    break;
                }
            }
        }
        else {
            setUnitState(unit, 16);
        }
        // This call runs last so it sees the reset facing and every field set above.
        updateAnimation(unit);
    }

    private static void resetPaused(final int unit) {
        GameCanvas.animations[unit].paused = false;
    }



    /**
     * 单位逐帧更新：玩家控制、AI 战术选择或待机
     *
     * @param unit       单位索引
     * @param updateMode 更新方式（2=控制/AI，1/3=待机）
     * @param elapsed    经过时间（毫秒）
     */
    private static void update(int unit, int updateMode, long elapsed) {
        // 冷却计时递减，不低于 0
        if (stateTimers[unit] > 0L) {
            stateTimers[unit] -= elapsed;
            // With 30 ms left and 50 ms elapsed, the timer would reach -20. It is pinned to 0 so
            // it never goes negative.
            if (stateTimers[unit] < 0L) {
                stateTimers[unit] = 0L;
            }
        }
        // The early return also skips the ball-follow step and the clearing of flag bit 2 at the
        // end, so both keep their values while the unit is disabled.
        if (updateState(unit)) {
            return;
        }
        // Modes 1 and 3 take the key-308 or idle branch, and mode 2 takes player control or AI.
        // Any other mode changes nothing except the steps at the end.
        if (updateMode != 3 && updateMode != 1) {
            if (updateMode == 2) {
                // Player input applies only when the unit is controllable and 0x8000 is clear.
                // Role 17 also needs team stage 3, and role 15 needs ballKicked. Any unit
                // that fails these tests is run by the AI scoring below instead.
                if (unitIsPlayer[unit] == 1 && (unitFlags[unit] & 0x8000) == 0
                        && (positionCodes[unit] != 17 || groupPhase[unitGroup[unit]] == 3)
                        && (positionCodes[unit] != 15 || ballKicked)) {
                    // 玩家控制
                    switch (positionCodes[unit]) {
                        case 0:
                        case 17:
                            {
                                if ((unitFlags[unit] & 0x400) == 0) {
                                    if (playTypes[unitGroup[unit]] == 1) {
                                        if (ballCarriers[unitGroup[unit]] != unit && !throwInProgress[unit] && (unitFlags[unit] & 0x200) != 0) {
                                            break;
                                        }
                                        // On a run play the quarterback runs plan 0 by himself
                                        // while he waits for the snap, holds the ball or pitches
                                        // it; no key asks for the pitch, so the play asks.
                                        passRequested = true;
                                        GameLoop.stepUnit(actions[unit][0], unit);
                                        break;
                                    }
                                    // Only the carrier, a unit still throwing, or a unit without
                                    // 0x200 handles input here. Other units fall through to
                                    // controlByKeys.
                                    if (ballCarriers[unitGroup[unit]] == unit || throwInProgress[unit] || (unitFlags[unit] & 0x200) == 0) {
                                        // A carrier that holds 0x200 and is below lineY loses its
                                        // input and gets 0x400, so from the next frame it runs
                                        // default behavior.
                                        if ((unitFlags[unit] & 0x200) != 0 && posY[unit] > focusY) {
                                            clearKeys();
                                            unitFlags[unit] |= 0x600;
                                        }
                                        if (unitStates[unit] == 16) {
                                            handleCatchState(unit);
                                        }
                                        // Without 0x200 and outside state 8, the unit only marks
                                        // 0x2000000 this frame.
                                        if ((unitFlags[unit] & 0x200) == 0 && unitStates[unit] != 8) {
                                            unitFlags[unit] |= 0x2000000;
                                            break;
                                        }
                                        // 512 is 0x200, so this test means the flag is set.
                                        if ((unitFlags[unit] & 0x200) == 512 && unitStates[unit] == 5) {
                                            setUnitState(unit, 7);
                                            break;
                                        }
                                        // States other than 8 read movement and pass keys. State 8
                                        // goes on to the throw handling below.
                                        if (unitStates[unit] != 8) {
                                            // 按键对应的队友标志位，-1 表示未选定
                                            long passMask = -1L;
                                            if (isKeyHeld(2048)) {
                                                passRequested = true;
                                                passMask = 16L;
                                            } else if (isKeyHeld(1)) {
                                                passRequested = true;
                                                passMask = 32L;
                                            } else if (isKeyHeld(1024)) {
                                                passRequested = true;
                                                passMask = 64L;
                                            } else if (isKeyHeld(65600)) {
                                                // This key picks its target through findReceiver
                                                // and leaves passMask at -1, so the flag search
                                                // below does not run for it.
                                                passRequested = true;
                                                velX[unit] = 0;
                                                velY[unit] = 0;
                                                System.out.println(unit);
                                                setUnitState(unit, 8);
                                                clearKeys();
                                                setPartner(unit, findReceiver(unit, true));
                                            } else {
                                                passRequested = false;
                                                int advancing = 0;
                                                if (isKeyHeld(131968)) {
                                                    if (velY[unit] > 0) {
                                                        velY[unit] -= 3;
                                                    } else {
                                                        velY[unit] -= 3;
                                                    }
                                                } else if (isKeyHeld(16398)) {
                                                    advancing = 1;
                                                    if (velY[unit] < 0) {
                                                        velY[unit] += 3;
                                                    } else {
                                                        velY[unit] += 3;
                                                    }
                                                } else if (velY[unit] < 0) {
                                                    // With no vertical key held, speed moves 3 toward
                                                    // zero and is clamped so it does not overshoot. For
                                                    // example, -2 becomes 1 and is then set to 0. This
                                                    // method puts no upper limit on speed while a key is
                                                    // held.
                                                    velY[unit] += 3;
                                                    if (velY[unit] > 0) {
                                                        velY[unit] = 0;
                                                    }
                                                } else if (velY[unit] > 0) {
                                                    advancing = 1;
                                                    velY[unit] -= 3;
                                                    if (velY[unit] < 0) {
                                                        velY[unit] = 0;
                                                    }
                                                }
                                                if (isKeyHeld(32914)) {
                                                    if (velX[unit] > 0) {
                                                        velX[unit] -= 3;
                                                    } else {
                                                        velX[unit] -= 3;
                                                    }
                                                } else if (isKeyHeld(8744)) {
                                                    if (velX[unit] < 0) {
                                                        velX[unit] += 3;
                                                    } else {
                                                        velX[unit] += 3;
                                                    }
                                                } else if (velX[unit] < 0) {
                                                    velX[unit] += 3;
                                                    if (velX[unit] > 0) {
                                                        velX[unit] = 0;
                                                    }
                                                } else if (velX[unit] > 0) {
                                                    velX[unit] -= 3;
                                                    if (velX[unit] < 0) {
                                                        velX[unit] = 0;
                                                    }
                                                }
                                                // Flag bit 8 is set on every frame that reads
                                                // movement keys, whether or not the unit actually
                                                // moves.
                                                unitFlags[unit] |= 8;
                                                // Facing follows the vertical motion. Moving in the
                                                // advancing direction uses the unit's default
                                                // direction and animation 1; any other movement uses
                                                // direction 18 and animation 7.
                                                if (advancing != 0) {
                                                    applyVelocity(unit, maxSpeeds[unit]);
                                                    setUnitState(unit, 1);
                                                } else {
                                                    applyVelocity(unit, 18);
                                                    setUnitState(unit, 7);
                                                }
                                            }
                                            if (passMask != -1L) {
                                                velX[unit] = 0;
                                                velY[unit] = 0;
                                                setUnitState(unit, 8);
                                                clearKeys();
                                                setPartner(unit, -1);
                                                // 在本队 8 名队员中找带有该标志的队友
                                                for (int mate = 0; mate < UNITS_PER_SIDE; mate++) {
                                                    // Units are stored eight per team, so team t owns
                                                    // global indices 8*t through 8*t+7. The first member
                                                    // with the bit wins. If no member has it, the pass
                                                    // target stays -1.
                                                    if ((unitFlags[UNITS_PER_SIDE * unitGroup[unit] + mate] & passMask) != 0L) {
                                                        setPartner(unit, UNITS_PER_SIDE * unitGroup[unit] + mate);
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        // On the release frame the ball starts at the thrower, 23
                                        // below its Y. With a pass target, the throw aims at that
                                        // unit's target point, and control may switch to the
                                        // receiver.
                                        if (isReadyToRelease(unit)) {
                                            if (partnerIds[unit] >= 0) {
                                                projectPosition(unit, partnerIds[unit], 60);
                                                setPassTarget(unit, moveTargetX[unit], moveTargetY[unit]);
                                                if (userSides[unitGroup[unit]]) {
                                                    focusSlot(partnerIds[unit]);
                                                }
                                                passReceiver = partnerIds[unit];
                                            } else {
                                                moveTargetX[unit] = 1140;
                                                moveTargetY[unit] = posY[unit] + 464;
                                            }
                                            ballX = posX[unit];
                                            ballY = posY[unit] + 23;
                                            ballThrower = unit;
                                            launch(moveTargetX[unit], moveTargetY[unit], 60);
                                            // The receiver's move target is copied from
                                            // ballTargetX/Y after the launch call, so it heads for
                                            // whatever landing point that call left.
                                            if (passReceiver >= 0) {
                                                moveTargetX[passReceiver] = ballTargetX;
                                                moveTargetY[passReceiver] = ballTargetY;
                                            }
                                            // Releasing the ball leaves the team with no carrier
                                            // and clears 0x200. throwInProgress keeps the unit
                                            // passing the check above until its animation
                                            // finishes.
                                            ballCarriers[unitGroup[unit]] = -1;
                                            unitFlags[unit] &= ~0x200;
                                            throwInProgress[unit] = true;
                                        }
                                        // Setting state 0 also zeroes the unit's velocity, so the
                                        // thrower stops when the throw animation ends.
                                        if (animations[unit].isLastFrame()) {
                                            setUnitState(unit, 0);
                                            throwInProgress[unit] = false;
                                        }
                                        break;
                                    }
                                }
                                controlByKeys(unit);
                                break;
                            }
                        case 6:
                            // In state 17 a role-6 unit waits until key 64 is pressed or its team
                            // reaches counter 0, mode 1 and stage 0. It then starts play, takes
                            // 0x200 and hands control to its receiver. In other states it falls
                            // through to the role 15/18/19 handling.
                            if (unitStates[unit] == 17) {
                                if (!isKeyHeld(64) && (groupDone[unitGroup[unit]] != 0 || playTypes[unitGroup[unit]] != 1 || groupPhase[unitGroup[unit]] != 0)) {
                                    break;
                                }
                                beginPlay();
                                unitFlags[unit] |= 0x200;
                                focusSlot(snapBall(unit));
                                break;
                            }
                            // 其余情况与 15/18/19 相同
                        case 15:
                        case 18:
                        case 19:
                            unitFlags[unit] |= 0x1000000;
                            controlByKeys(unit);
                            break;
                        case 16:
                            GameLoop.stepUnit(actions[unit][chosenAction[unit]], unit);
                            break;
                        default:
                            controlByKeys(unit);
                            break;
                    }
                } else {
                    // AI：为每个战术打分，选出得分最高者
                    int bestScore = 0;
                    int bestPlan = 0;
                    for (int planIndex = 0; planIndex < actionCount[unit]; planIndex++) {
                        int[] plan = actions[unit][planIndex];
                        int score;
                        switch (plan[0]) {
                            case 1:
                                {
                                    int total = 0;
                                    if (unitKind[unit] == 0) {
                                        total += 80;
                                    }
                                    score = total;
                                    break;
                                }
                            case 2:
                                {
                                    int total = 0;
                                    if (plan[1] == 1) {
                                        total += 80;
                                    }
                                    if (Math.abs(posX[unit]) < 736) {
                                        total += 5;
                                    }
                                    if (unit == getBallCarrier()) {
                                        total += 6;
                                    }
                                    if (total > 100) {
                                        total = 100;
                                    }
                                    // plan[2] keeps the latest score of the plan, capped at 100
                                    // here. The maximum reachable is 80+5+6 = 91.
                                    plan[2] = total;
                                    score = total;
                                    break;
                                }
                            case 3:
                                {
                                    if (unit == getBallCarrier()) {
                                        if (posY[unit] >= formationY[unitGroup[unit]]) {
                                            plan[2] = 98;
                                        } else {
                                            plan[2] = 90;
                                        }
                                    } else {
                                        plan[2] = 0;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 4:
                                {
                                    plan[2] = 0;
                                    int holder = getBallCarrier();
                                    if (plan[1] == 11) {
                                        plan[2] += 80;
                                    }
                                    if (holder >= 0 && unitGroup[holder] == unitGroup[unit]) {
                                        plan[2] += 5;
                                    }
                                    if (holder >= 0 && holder != unit && unitGroup[holder] == unitGroup[unit] && posY[holder] > focusY) {
                                        plan[2] += 5;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 5:
                                {
                                    plan[2] = 0;
                                    if (unit == getBallCarrier()) {
                                        score = 0;
                                        break;
                                    }
                                    if (playTypes[unitGroup[unit]] != 3 && groupKind[unitGroup[unit]] == 0
                                            && (getBallCarrier() == findQuarterback(unitGroup[unit]) || getBallCarrier() == -1)) {
                                        plan[2] += 50;
                                    }
                                    if (plan[1] == 9) {
                                        plan[2] += 30;
                                    }
                                    if (reachedPoints[unit] < pathLengths[unit] - 1) {
                                        plan[2] += 20;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 6:
                                {
                                    plan[2] = 0;
                                    if ((playTypes[unitGroup[unit]] == 2 || playTypes[unitGroup[unit]] == 4)
                                            && (getBallCarrier() < 0 || getBallCarrier() >= 0 && unitGroup[getBallCarrier()] != unitGroup[unit])) {
                                        plan[2] += 95;
                                    }
                                    if (getBallCarrier() >= 0 && unitGroup[getBallCarrier()] == unitGroup[unit]) {
                                        // This score can go negative: it is -95 when a teammate
                                        // holds the ball, so the plan cannot be chosen then.
                                        plan[2] -= 95;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 7:
                                {
                                    plan[2] = 0;
                                    if (playTypes[unitGroup[unit]] == 1) {
                                        plan[2] += 60;
                                    }
                                    if (((unitFlags[unit] & 2) != 0 || partnerIds[unit] >= 0 || plan[4] < 40)
                                            && (playIds[unitGroup[unit]] != 26 || reachedPoints[unit] < pathLengths[unit] - 1
                                                    || unit != ballCarriers[unitGroup[unit]])) {
                                        plan[2] += 30;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 8:
                                {
                                    plan[2] = 0;
                                    if (playTypes[unitGroup[unit]] == 0) {
                                        plan[2] += 60;
                                    }
                                    if (unitStats[unit][0] != 0 && partnerIds[unit] != unit && playIds[unitGroup[unit]] != 26) {
                                        plan[2] += 30;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    // plan[2] is still updated in match mode 4, even though the
                                    // returned score of -1 keeps the plan from being chosen.
                                    score = stage == 4 ? -1 : plan[2];
                                    break;
                                }
                            case 9:
                                {
                                    plan[2] = 0;
                                    if (plan[1] == 8) {
                                        plan[2] += 80;
                                    }
                                    if (playTypes[unitGroup[unit]] != 3 && groupKind[unitGroup[unit]] == 0
                                            && getBallCarrier() != findQuarterback(unitGroup[unit]) && getBallCarrier() >= 0
                                            && plan[1] == 9) {
                                        plan[2] += 20;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 10:
                                {
                                    plan[2] = 0;
                                    if (playTypes[unitGroup[unit]] == 2 || playTypes[unitGroup[unit]] == 4) {
                                        plan[2] += 40;
                                    }
                                    if (plan[3] == 0) {
                                        plan[2] += 60;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 11:
                                {
                                    plan[2] = 0;
                                    if (positionCodes[unit] == 16) {
                                        plan[2] += 95;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 12:
                                {
                                    plan[2] = 0;
                                    if (unit == getBallCarrier() && plan[3] == 0) {
                                        plan[2] += 97;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 13:
                                {
                                    plan[2] = 0;
                                    if (plan[1] == 7 && partnerIds[unit] == -1) {
                                        plan[2] += 50;
                                    }
                                    if (plan[4] == 1) {
                                        plan[2] += 41;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 14:
                                {
                                    plan[2] = 0;
                                    int holder = getBallCarrier();
                                    if (plan[1] == 6 && holder >= 0 && unitGroup[holder] != unitGroup[unit]) {
                                        plan[2] += 80;
                                    }
                                    if (reachedPoints[unit] < pathLengths[unit] - 1) {
                                        plan[2] += 5;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 15:
                                {
                                    plan[2] = 0;
                                    int opponentCarrier;
                                    if ((opponentCarrier = ballCarriers[opponentGroups[unitGroup[unit]]]) >= 0
                                            && (posY[opponentCarrier] >= formationY[unitGroup[unit]] - 23 || flagA)) {
                                        // This case is not capped at 100. With all three
                                        // conditions true it scores 285, which beats every capped
                                        // plan.
                                        plan[2] += 95;
                                    }
                                    if (playIds[unitGroup[unit]] == 1 || playIds[opponentGroups[unitGroup[unit]]] == 1) {
                                        plan[2] += 95;
                                    }
                                    if ((flags & 8) != 0) {
                                        plan[2] += 95;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 16:
                                {
                                    plan[2] = 0;
                                    int holder = getBallCarrier();
                                    if (plan[1] == 5 && holder >= 0 && unitGroup[holder] != unitGroup[unit]) {
                                        plan[2] += 85;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 17:
                                {
                                    plan[2] = 0;
                                    if (playTypes[unitGroup[unit]] == 3 || playTypes[unitGroup[unit]] == 5) {
                                        plan[2] += 50;
                                    }
                                    if (getBallCarrier() < 0) {
                                        plan[2] += 50;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 18:
                                {
                                    plan[2] = 0;
                                    if (plan[1] == 4) {
                                        plan[2] += 50;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 19:
                                {
                                    plan[2] = 0;
                                    if ((playTypes[unitGroup[unit]] == 3 || playTypes[unitGroup[unit]] == 5)
                                            && (getBallCarrier() >= 0 && unitGroup[getBallCarrier()] == unitGroup[unit] || Math.abs(focusY) == Math.abs(-60000))) {
                                        plan[2] += 95;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 20:
                                {
                                    plan[2] = 0;
                                    if (unitKind[unit] == 12) {
                                        plan[2] += 90;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            default:
                                score = -1;
                                break;
                        }
                        // The comparison is strict, so when two plans tie, the lower index is
                        // kept. A score of -1 (an unknown plan kind, or plan kind 8 in match mode
                        // 4) can never be chosen.
                        if (bestScore < score) {
                            bestPlan = planIndex;
                            bestScore = score;
                        }
                    }
                    // applyPlay runs only when the chosen plan changes. stepUnit below runs every
                    // frame.
                    if (bestPlan != chosenAction[unit]) {
                        chosenAction[unit] = bestPlan;
                        GameLoop.applyPlay(actions[unit][chosenAction[unit]], unit);
                    }
                    // 执行当前战术
                    GameLoop.stepUnit(actions[unit][chosenAction[unit]], unit);
                    // Once 0x8000 is cleared, a unit with control mode 1 takes the player-input
                    // branch from the next frame on. Type 9 also needs 0x200 before the flag is
                    // cleared.
                    if ((unitFlags[unit] & 0x8000) != 0 && isPlayActive() && (unitKind[unit] != 9 || (unitFlags[unit] & 0x200) != 0)) {
                        unitFlags[unit] &= ~0x8000;
                    }
                }
            }
        } else if (groupKind[unitGroup[unit]] == 1 && unitIsPlayer[unit] == 1 && isKeyHeld(308)) {
            // Pinning the target to the unit's current position keeps it from moving on after this
            // frame.
            controlByKeys(unit);
            moveTargetX[unit] = posX[unit];
            moveTargetY[unit] = posY[unit];
            // Only a unit above the marker (smaller Y) ends the phase. It uses up one try and
            // resets both result flags.
            if (posY[unit] < scrimmageLine) {
                phase = 3;
                captionId = 22;
                scrollMode--;
                scrimmageLine += 116;
                flagCJ2 = false;
                playSuggested = false;
                // The marker moves 116 per success and stays within ±1141. For example, 1100
                // becomes 1216 and is then pinned to 1141. lineY is copied only after the clamp,
                // so it never leaves that range here.
                if (scrimmageLine < -1141) {
                    scrimmageLine = -1141;
                }
                if (scrimmageLine > 1141) {
                    scrimmageLine = 1141;
                }
                focusY = scrimmageLine;
            }
        } else {
            walkToSpot(unit);
        }
        // 球跟随持球单位
        if (ballCarriers[unitGroup[unit]] == unit) {
            ballX = posX[unit];
            ballY = posY[unit];
        }
        // Bit 2 is cleared at the end of every update, so the plan-7 scoring and other checks only
        // see it in the first update after it is set.
        if ((unitFlags[unit] & 2) != 0) {
            unitFlags[unit] &= ~2;
        }
    }

    /**
     * 设置单位动作状态；状态 0 时速度清零
     *
     * @param unit  单位索引
     * @param state 新状态
     */
    public static void setUnitState(int unit, int state) {
        switch (state) {
            case 8:
                // 玩家队伍须本帧按下出球键才进入状态 8
                if (groupKind[0] == 0) {
                    if (passRequested) {
                        unitStates[unit] = state;
                    }
                    break;
                }
                unitStates[unit] = state;
                break;
            default:
                unitStates[unit] = state;
                break;
        }
        // Velocity is zeroed whenever the resulting state is 0. This includes the case where a
        // refused state-8 request leaves the unit at 0.
        if (unitStates[unit] == 0) {
            velX[unit] = 0;
            velY[unit] = 0;
        }
    }

    /**
     * 重置单位标志与速度、加速度
     *
     * @param unit 单位索引
     */
    private static void resetFlagsAndMotion(int unit) {
        // The flags become 3, bits 1 and 2, and every other bit is cleared, including 0x200 and
        // 0x8000.
        unitFlags[unit] = 3;
        velX[unit] = 0;
        velY[unit] = 0;
        savedVelX[unit] = 0;
        savedVelY[unit] = 0;
    }

    /**
     * 判断单位是否处于不可打断的动作状态
     *
     * @param unit 单位索引
     */
    private static boolean isBusy(int unit) {
        // Returns true only for states 2, 3, 4, 10, 11, 12, 13, 41 and 42.
        if (unitStates[unit] != 3 && unitStates[unit] != 4 && unitStates[unit] != 2 && unitStates[unit] != 10 && unitStates[unit] != 11 && unitStates[unit] != 41 && unitStates[unit] != 42
                && unitStates[unit] != 12 && unitStates[unit] != 13) {
            return false;
        }
        return true;
    }



    private static boolean isFrozen(int unit) {
        // status effects that block action
        return unitStates[unit] == 3 ||
               unitStates[unit] == 4 ||
               unitStates[unit] == 13 ||
               unitStates[unit] == 12 ||
               (unitFlags[unit] & 262144) != 0;
    }

    /**
     * The low four bits of facingMasks hold facing: 0x2 and 0x8 for +x and -x, 0x1 and 0x4 for +y
     * and -y. Each axis keeps the other axis's bits via the 0x5 and 0xA masks.
     */
    private static void updateFacing(int unit) {
        // Decides which direction the animation should face based on velocity
        if ((unitFlags[unit] & 8) != 0) {
            // Flag 8 skips exactly one facing update and is cleared here, so the facing set
            // elsewhere survives this frame.
            unitFlags[unit] &= -9;
            return;
        }
        if (velX[unit] > 0) {
            facingMasks[unit] = (facingMasks[unit] & 0x5) | 0x2;
        } else if (velX[unit] < 0) {
            facingMasks[unit] = (facingMasks[unit] & 0x5) | 0x8;
        } else {
            facingMasks[unit] &= 0x5;
        }
        if (velY[unit] > 0) {
            facingMasks[unit] = (facingMasks[unit] & 0xA) | 0x1;
        } else if (velY[unit] < 0) {
            facingMasks[unit] = (facingMasks[unit] & 0xA) | 0x4;
        } else {
            facingMasks[unit] &= 0xA;
        }
        // With no movement bits left, facing falls back to savedFacings instead of staying 0.
        if (facingMasks[unit] == 0) {
            facingMasks[unit] = savedFacings[unit];
        }
    }

    private static void controlByKeys(int unit) {
        // Full entity update: movement input + attack logic.
        if (unitStates[unit] == 0xA || unitStates[unit] == 0x29) {
            return;
        }
        int walkSpeed = 3;
        if (getBallCarrier() == unit) {
            walkSpeed = 6;  // faster movement if this unit is the current control target
        }

        // Apply velocity adjustments based on held keys (inputs are key bitmasks)
        if (isKeyHeld(16398)) {
            // Reversing direction first zeroes the velocity. Acceleration in the new direction
            // starts on the next frame the key is still held.
            if (velY[unit] < 0) velY[unit] -= velY[unit];
            else velY[unit] += walkSpeed;
        } else if (isKeyHeld(131968)) {
            if (velY[unit] > 0) velY[unit] -= velY[unit];
            else velY[unit] -= walkSpeed;
        } else {
            // Natural deceleration
            if (velY[unit] < 0) {
                // Easing toward zero is clamped so the velocity never overshoots and flips sign.
                velY[unit] += 3;
                if (velY[unit] > 0) velY[unit] = 0;
            } else if (velY[unit] > 0) {
                velY[unit] -= 3;
                if (velY[unit] < 0) velY[unit] = 0;
            }
        }

        if (isKeyHeld(32914)) {
            if (velX[unit] > 0) velX[unit] -= velX[unit];
            else velX[unit] -= walkSpeed;
        } else if (isKeyHeld(8744)) {
            if (velX[unit] < 0) velX[unit] -= velX[unit];
            else velX[unit] += walkSpeed;
        } else {
            if (velX[unit] < 0) {
                velX[unit] += 3;
                if (velX[unit] > 0) velX[unit] = 0;
            } else if (velX[unit] > 0) {
                velX[unit] -= 3;
                if (velX[unit] < 0) velX[unit] = 0;
            }
        }

        // The cap is four fifths of maxSpeeds, in integer math: a range of 10 gives 8, and 12
        // gives 9.
        applyVelocity(unit, 4 * maxSpeeds[unit] / 5);

        if (velX[unit] == 0 && velY[unit] == 0) {
            setUnitState(unit, 0);
        } else {
            if (unitStates[unit] != 2 && unitStates[unit] != 0x9 && unitStates[unit] != 0x1E) {
                setUnitState(unit, 1);
            }
            updateFacing(unit);
        }

        // Record the highest-priority held key
        if (isKeyHeld(512)) {
            consumeKey(512);
        } else if (isKeyHeld(256)) {
            consumeKey(256);
        } else if (isKeyHeld(128)) {
            consumeKey(128);
        } else if (isKeyHeld(32)) {
            consumeKey(32);
        } else if (isKeyHeld(64)) {
            consumeKey(64);
        } else if (isKeyHeld(16)) {
            consumeKey(16);
        } else if (isKeyHeld(8)) {
            consumeKey(8);
        } else if (isKeyHeld(4)) {
            consumeKey(4);
        } else if (isKeyHeld(2)) {
            consumeKey(2);
        } else if (isKeyHeld(1)) {
            consumeKey(1);
        } else {
            lastKeyBits = -1L;
        }

        // Only groupKind 1 reaches the group branch below. Every other side returns after these
        // input checks.
        if (groupKind[unitGroup[unit]] != 1) {
            if (isKeyHeld(1)) {
                // Press 1 -> random facing (8 or 2), then start animation 9
                if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 == 1) {
                    facingMasks[unit] = 8;
                } else {
                    facingMasks[unit] = 2;
                }
                clearKeyHistory();
                setUnitState(unit, 9);
            }
            if (isKeyHeld(1024)) {
                clearKeyHistory();
                setUnitState(unit, 31);
            }
            if (isKeyHeld(2048)) {
                clearKeyHistory();
                setUnitState(unit, 22);
            }
            // A value of -1 in slot 2 means the history is not full yet, so no sequence is tested.
            if (keyHistory[2] != -1) {
                // Two identical latest entries form a double press. That action ends the update,
                // so the three-key sequences below cannot also fire.
                if (keyHistory[2] == keyHistory[1]) {
                    if (keyHistory[2] == 64) {
                        if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 == 1) {
                            facingMasks[unit] = 8;
                            setUnitState(unit, 31);
                        } else {
                            facingMasks[unit] = 2;
                            setUnitState(unit, 31);
                        }
                    } else if (keyHistory[2] == 1) {
                        setUnitState(unit, 2);
                    } else {
                        setUnitState(unit, 22);
                    }
                    clearKeyHistory();
                    return;
                }
                if (keyHistory[0] == 4 && (keyHistory[1] == 2 || keyHistory[1] == 8) && keyHistory[2] == 4 ||
                        keyHistory[0] == 2 && keyHistory[1] == 16 && keyHistory[2] == 2 ||
                        keyHistory[0] == 8 && keyHistory[1] == 32 && keyHistory[2] == 8) {
                    if (keyHistory[1] == 2 || keyHistory[0] == 2) {
                        facingMasks[unit] = 8;
                    } else {
                        facingMasks[unit] = 2;
                    }
                    clearKeyHistory();
                    setUnitState(unit, 9);
                    return;
                }
            }
            return;
        }

        // Group branch: act on nearby units of the unit's group
        for (int i = 0; i < UNITS_PER_SIDE; i++) {
            // Each group owns eight consecutive unit slots starting at opponentGroups << 3.
            int dist = distanceSquared(posX[(opponentGroups[unitGroup[unit]] << 3) + i], posY[(opponentGroups[unitGroup[unit]] << 3) + i], posX[unit], posY[unit]);
            // Squared distance is compared to avoid a square root: 0x1440 = 5184 = 72 squared.
            if (dist <= 0x1440) {
                if (!isKeyHeld(64) && (keyHistory[2] == -1 || keyHistory[2] != keyHistory[1])) {
                    if ((opponentGroups[unitGroup[unit]] << 3) + i == getBallCarrier()) {
                        tryContact(unit, (opponentGroups[unitGroup[unit]] << 3) + i);
                        return;
                    }
                } else if (unitStates[(opponentGroups[unitGroup[unit]] << 3) + i] == 0 || unitStates[(opponentGroups[unitGroup[unit]] << 3) + i] == 1) {
                    tryContact(unit, (opponentGroups[unitGroup[unit]] << 3) + i);
                    return;
                }
            } else if (velX[unit] != 0 && velY[unit] != 0 && dist <= 0x5100 && isKeyHeld(64)) {
                setUnitState(unit, 2);
                stateTimers[unit] = 750L;
                if ((opponentGroups[unitGroup[unit]] << 3) + i == getBallCarrier()) {
                    moveTargetX[unit] = posX[(opponentGroups[unitGroup[unit]] << 3) + i];
                    setPartner(unit, (opponentGroups[unitGroup[unit]] << 3) + i);
                    // The facing is copied from the unit whose index is held in partnerIds.
                    facingMasks[unit] = facingMasks[partnerIds[unit]];
                    return;
                }
                moveTargetX[unit] = posX[unit] + velX[unit];
                moveTargetY[unit] = posY[unit] + velY[unit];
                setPartner(unit, -1);
                return;
            }
        }

        // Bit 0x80000 blocks this action until updateState clears it once stateTimers reaches
        // 0.
        if (isKeyHeld(64) && (unitFlags[unit] & 524288) == 0) {
            if ((flags & 1) != 0) {
                setUnitState(unit, 2);
                stateTimers[unit] = 750L;
            } else {
                tryCatchBall(unit);
            }
        }
        if (isKeyHeld(2048)) {
            facingMasks[unit] = 8;
            clearKeyHistory();
            setUnitState(unit, 9);
        } else if (isKeyHeld(1024)) {
            facingMasks[unit] = 2;
            clearKeyHistory();
            setUnitState(unit, 9);
        }
        if (keyHistory[2] != -1) {
            if (keyHistory[0] == 256 && (keyHistory[1] == 128 || keyHistory[1] == 512) && keyHistory[2] == 256 ||
                    keyHistory[0] == 128 && keyHistory[1] == 16 && keyHistory[2] == 128 ||
                    keyHistory[0] == 512 && keyHistory[1] == 32 && keyHistory[2] == 512) {
                if (keyHistory[1] == 128 || keyHistory[0] == 128) {
                    facingMasks[unit] = 8;
                } else {
                    facingMasks[unit] = 2;
                }
                clearKeyHistory();
                setUnitState(unit, 9);
            }
        }
    }

    /**
     * The diagonal cut uses integer math: a cap of 8 becomes 8*70/100 = 5. It applies only when
     * both velocities are non-zero.
     */
    private static void applyVelocity(int unit, int maxSpeed) {
        // Move unit by velocity, clamped to maxSpeed (slightly slower when both axes moving diagonally).
        if (velX[unit] != 0 && velY[unit] != 0) {
            maxSpeed = maxSpeed * 70 / 100;
        }
        if (velX[unit] > maxSpeed) {
            velX[unit] = maxSpeed;
        } else if (velX[unit] < -maxSpeed) {
            velX[unit] = -maxSpeed;
        }
        if (velY[unit] > maxSpeed) {
            velY[unit] = maxSpeed;
        } else if (velY[unit] < -maxSpeed) {
            velY[unit] = -maxSpeed;
        }
        posX[unit] += velX[unit];
        posY[unit] += velY[unit];
    }

    /**
     * A false return means the unit is free to take input this frame.
     */
    private static boolean updateState(int unit) {
        // Returns true while the unit's current state keeps it busy.
        if ((unitFlags[unit] & 524288) != 0 && stateTimers[unit] == 0L) {
            unitFlags[unit] &= -524289;
        }
        if (!throwReleased[unit] && unitStates[unit] == 8) {
            // This latches: once the animation reaches frame 2, throwReleased stays true in this
            // method.
            throwReleased[unit] = animations[unit].frameIndex >= 2;
        }
        switch (unitStates[unit]) {
            case 3:
            case 0xB:
            case 0x2A:
                if (animations[unit].isLastFrame()) {
                    cameraShaking = false;
                    // -262401 is ~(0x40000 | 0x100), which clears both bits together.
                    unitFlags[unit] &= -262401;
                    // Cooldown is 2 or 3 times 0x2EE (750), so 1500 or 2250.
                    stateTimers[unit] = ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 + 2) * 0x2EE;
                    setUnitState(unit, 4);
                    // The animation's offset is added to the position when switching to animation
                    // 4.
                    posX[unit] += animations[unit].data.offsetX;
                    posY[unit] += animations[unit].data.offsetY;
                }
                return true;
            case 4:
                if (stateTimers[unit] == 0L) {
                    if (groupKind[unitGroup[unit]] == 0 && (cameraLocked == 4 || cameraLocked == 5)) {
                        setUnitState(unit, 0x27);
                    } else {
                        setUnitState(unit, 0xC);
                    }
                }
                return true;
            case 9:
            case 0x1F:
                if (animations[unit].isLastFrame()) {
                    // -4194305 is ~0x400000.
                    unitFlags[unit] &= -4194305;
                    setUnitState(unit, 1);
                    return false;
                }
                applyVelocity(unit, maxSpeeds[unit]);
                return true;
            case 10:
            case 0x29:
                if (animations[unit].isLastFrame()) {
                    cameraShaking = false;
                    unitFlags[unit] &= -262401;
                    stateTimers[unit] = ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 + 2) * 0x2EE;
                    setUnitState(unit, 4);
                    posX[unit] += animations[unit].data.offsetX;
                    posY[unit] += animations[unit].data.offsetY;
                } else if (partnerIds[unit] >= 0) {
                    // This adds a quarter of the summed velocities of the unit and its linked
                    // unit: 8 and 4 give 12 >> 2 = 3.
                    posX[unit] += (velX[unit] + velX[partnerIds[unit]]) >> 2;
                    posY[unit] += (velY[unit] + velY[partnerIds[unit]]) >> 2;
                }
                return true;
            case 0xC:
            case 0x19:
            case 0x24:
            case 0x25:
            case 0x26:
                if (animations[unit].isLastFrame()) {
                    setUnitState(unit, 0);
                    return false;
                }
                return true;
            case 0x18:
                if (animations[unit].isLastFrame()) {
                    unitFlags[unit] |= 0x4000000;
                    // Remainders 0 to 80 pass, so 81 of 100 outcomes recover here.
                    if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 <= 80) {
                        unitFlags[unit] &= -262401;
                        unitFlags[unit] |= 0x80000;
                        stateTimers[unit] = 1500L;
                        setUnitState(unit, 1);
                        return false;
                    }
                    setUnitState(unit, 0xD);
                }
                return true;
            case 0x23:
                unitFlags[unit] |= 0x1000000;
                if (animations[unit].isLastFrame()) {
                    setUnitState(unit, 0);
                    return false;
                }
                return true;
            case 0x27:
            case 0x28:
                if (animations[unit].isLastFrame()) {
                    setUnitState(unit, 0x26);
                    return false;
                }
                return true;
            default:
                // Bit 0x40000 marks a held unit. It stays busy until its cooldown runs out.
                if ((unitFlags[unit] & 0x40000) != 0) {
                    if (stateTimers[unit] == 0L) {
                        unitFlags[unit] &= -262401;
                        if ((unitFlags[unit] & 0x100000) != 0) {
                            setUnitState(unit, 3);
                        } else {
                            unitFlags[unit] |= 0x80000;
                            stateTimers[unit] = 1500L;
                            setUnitState(unit, 0x25);
                        }
                        setPartner(unit, -1);
                        // -1048577 is ~0x100000. It is cleared after the branch above has read it.
                        unitFlags[unit] &= -1048577;
                        materialOffsets[unit] = 0;
                        attackCounter[unit] = 0;
                    } else {
                        int node = ballCarriers[opponentGroups[unitGroup[unit]]];
                        // The test node > 0 means slot 0 and -1 never count as a group node here.
                        if (node > 0 && positionCodes[node] == 0 && playTypes[unitGroup[unit]] == 0 && posY[node] <= scrimmageLine) {
                            unitFlags[unit] &= -1048577;
                            stateTimers[unit] = 0L;
                            if (partnerIds[unit] != -1) {
                                unitFlags[partnerIds[unit]] &= -1048577;
                                stateTimers[partnerIds[unit]] = 0L;
                            }
                        }
                        if (getBallCarrier() == -1 && ballHeight == 0L) {
                            stateTimers[unit] = 0L;
                            if (partnerIds[unit] != -1) {
                                stateTimers[partnerIds[unit]] = 0L;
                            }
                        }
                        if (playTypes[unitGroup[unit]] == 0) {
                            // Only kind 6 units not already held join. They copy this unit's
                            // cooldown so all of them are released on the same tick.
                            for (int i = 0; i < UNITS_PER_SIDE; i++) {
                                int other = (opponentGroups[unitGroup[unit]] << 3) + i;
                                if (unitKind[other] == 6 && (unitFlags[other] & 0x40000) == 0 &&
                                        distanceSquared(posX[other], posY[other], posX[unit], posY[unit]) <= 0x510) {
                                    setUnitState(other, 0xD);
                                    setPartner(other, unit);
                                    stateTimers[other] = stateTimers[unit];
                                    unitFlags[other] |= 0x40000;
                                    velX[other] = 0;
                                    velY[other] = 0;
                                }
                            }
                        }
                        // A held unit with no linked unit reports itself as free.
                        if (partnerIds[unit] < 0) {
                            return false;
                        }
                    }
                    return true;
                }
                if (unitStates[unit] == 2) {
                    // This uses the same 36-squared reach as the group join above.
                    if (partnerIds[unit] >= 0 && 1296 >= distanceSquared(posX[unit], posY[unit], posX[partnerIds[unit]], posY[partnerIds[unit]])) {
                        tryContact(unit, partnerIds[unit]);
                        return true;
                    }
                    if (velX[unit] == 0 && velY[unit] == 0) {
                        moveTargetX[unit] = ballX;
                        moveTargetY[unit] = ballY;
                        steerToTarget(unit, maxSpeeds[unit] << 1);
                    }
                    if (!animations[unit].isLastFrame()) {
                        applyVelocity(unit, maxSpeeds[unit] << 1);
                    } else {
                        setUnitState(unit, 4);
                        stateTimers[unit] = ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 + 2) * 0x2EE;
                    }
                    return true;
                }
                return false;
        }
    }

    public static void walkToSpot(int unit) {
        if (advancePath(unit, 0, 0) > 0) {
            if (cameraLocked == 0 && !locked) {
                if (unitStates[unit] != 0x24) {
                    // Halving uses integer division, so an odd total loses one extra point.
                    bonusPoints /= 2L;
                    setUnitState(unit, 0x24);
                    spawnNeeded = true;
                    if (unit == getBallCarrier()) {
                        // The active unit draws a value from 0 to 7, and every other unit draws
                        // from 0 to 2.
                        poseVariants[unit] = (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 8;
                    } else {
                        poseVariants[unit] = (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 3;
                    }
                }
            } else {
                resetUnit(unit);
            }
        } else if (unitStates[unit] == 0x1E) {
            steerToTarget(unit, maxSpeeds[unit]);
        } else {
            setUnitState(unit, 1);
            steerToTarget(unit, 24);
        }
    }



    private static void tryCatchBall(int unit) {
        // While bit 4 of flags is set, no catch is tried. tryTakeBall clears that bit.
        if ((flags & '\004') != 0) {
            return;
        }
        if (getBallCarrier() == -1) {
            int dist2 = distanceSquared(posX[unit], posY[unit], ballX, ballY);
            if (positionCodes[unit] != 15) {
                if (dist2 <= 5184 && ballHeight < 100L) {
                    setUnitState(unit, 5);
                } else if (dist2 <= 5184 && getBallCarrier() == -1) {
                    if (ballHeight < 300L && ballHeight > 50L && distanceSquared(ballTargetX, ballTargetY, posX[unit], posY[unit]) > 5184) {
                        setUnitState(unit, 35);
                    } else if (ballHeight > 0L) {
                        if (velX[unit] == 0 && velY[unit] == 0 ) {
                            setUnitState(unit, 21);
                        } else if (ballHeight < 400L) {
                            setUnitState(unit, 19);
                        }
                    }
                } 
            }
            // A catch is tried early in the turn, or up to 300 for unitStates 35.
            if ((ballHeight > 0L && ballHeight < 100L) || (unitStates[unit] == 35 && ballHeight < 300L)) {
                if (positionCodes[unit] != 15) {
                    // Guarantees at least three radius bands for the modulo below.
                    if (catchRadiusBands < 3) {
                        catchRadiusBands = 3;
                    }
                    // randomised catch radius (squared distance)
                    int dist;
                    try {
                        // Masking with 0x7FFFFFFF keeps the modulo non-negative. With catchRadiusBands 3
                        // the radius is 3000, 6456 or 9912, and any exception falls back to 3000.
                        dist = 3000 + ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % catchRadiusBands) * 3456;
                    } catch (Exception e) {
                        dist = 3000;
                    }
                    // An active group, or side 1, uses the fixed radius 15000.
                    if (groupKind[unitGroup[unit]] == 1 || unitGroup[unit] == 1) {
                        dist = 15000;
                    }
                    if (dist2 < dist) {
                        if (groupKind[unitGroup[unit]] == 0
                                && playTypes[unitGroup[unit]] == 0
                                && positionCodes[unit] != 0
                                && positionCodes[unit] != 3
                                && positionCodes[unit] != 17
                                && positionCodes[unit] != 15
                                && activeUnit2 != unit) {
                            return;
                        }
                        if (groupKind[unitGroup[unit]] == 1) {
                            if (positionCodes[unit] == 21
                                    || positionCodes[unit] == 24
                                    || positionCodes[unit] == 4
                                    || positionCodes[unit] == 12
                                    || positionCodes[unit] == 13
                                    || positionCodes[unit] == 23
                                    || positionCodes[unit] == 14) {
                                return;
                            }
                            if (((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 10) < 7 - difficulty
                                    || moveTargetY[unit] > 1164) {
                                return;
                            }
                        }
                        
                        // A side with groupKind 0 always engages. A side with groupKind 1
                        // needs a preset (ballThrower >= 0, which also guards the unitStats
                        // index, since launch sets it to -1) and a roll above that preset's stat.
                        if ((groupKind[unitGroup[unit]] == 1
                                && (ballThrower >= 0
                                && (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 
                                > unitStats[ballThrower][1]))
                                || groupKind[unitGroup[unit]] == 0) {
                            playSoundOn(1, false, 2);
                            // Marks this unit active for its side and clears the active entry of
                            // the opponentGroups side.
                            ballCarriers[unitGroup[unit]] = unit;
                            ballCarriers[opponentGroups[unitGroup[unit]]] = -1;
                            flags |= 1;
                            unitFlags[unit] |= 512;
                            fumbleLoose = false;
                            if (userSides[unitGroup[unit]] && playTypes[unitGroup[unit]] != 4) {
                                focusSlot(unit);
                            }
                            // -16777217 is ~0x1000000 and clears bit 24.
                            unitFlags[unit] &= -16777217;
                            if (groupKind[unitGroup[unit]] == 1 && playTypes[opponentGroups[unitGroup[unit]]] == 0) {
                                interceptingUnit = unit;
                                
                                if (unitGroup[unit] == 1) {
                                    catchStreak = 0;
                                }
                            } else {
                                // Five engagements in a row by side 0 set achievement bit 4096. An
                                // engagement by side 1 resets the count.
                                if (unitGroup[unit] == 0 && ++catchStreak >= 5) {
                                    achievementFlags |= 4096L;
                                }
                                // Integer division truncates. A Y difference of 713 gives 31 and
                                // passes the > 30 test, while 690 gives exactly 30 and does not.
                                int dist3 = (posY[unit] - formationY[unitGroup[unit]]) / 23;
                                if (gameMode == 1 && groupKind[0] == 0) {
                                    if (dist3 > 30) {
                                        achievementFlags |= 4L;
                                    }
                                    if (dist3 > 50) {
                                        achievementFlags |= 67108864L;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (ballHeight == 0L && (flags & 25) != 0) {
                looseBallGrounded = true;
                idleFlag = false;
                if (dist2 <= 5184) {
                    if (stage == 3 && groupKind[unitGroup[unit]] == 0) {
                        flagA = false;
                        phase = 3;
                        currentDown = 1;
                        mirrorScene();
                        kickDowned = 1;
                    } else if (stage == 2 && groupKind[unitGroup[unit]] == 1) {
                        flagA = false;
                        phase = 3;
                        currentDown = 1;
                        // Camera Y below -1141 is replaced by -696 before scrolling.
                        if (ballY < -1141) {
                            setScrimmageLine(1, ballX, -696);
                        } else {
                            setScrimmageLine(1, ballX, ballY);
                        }
                        kickDowned = 1;
                    } else {
                        playSoundOn(1, false, 2);
                        ballCarriers[unitGroup[unit]] = unit;
                        ballCarriers[opponentGroups[unitGroup[unit]]] = -1;
                        flags |= 1;
                        unitFlags[unit] |= 512;
                        if (userSides[unitGroup[unit]]) {
                            focusSlot(unit);
                        }
                        unitFlags[unit] &= -16777217;
                        fumbleLoose = false;
                    }
                }
            }
        }
        // Math.abs(-60000) is 60000. A focusY of 60000 is replaced by the active unit's Y once one
        // exists.
        if (focusY == Math.abs(-60000) && getBallCarrier() >= 0) {
            scrimmageLine = posY[getBallCarrier()];
            focusY = scrimmageLine;
        }
    }

    /**
     * Takes the ball only if the unit's side has no active unit and the unit is within 144 of the camera
     * point (144 squared is 20736). Returns whether it took the ball.
     */
    private static boolean tryTakeBall(int unit) {
        boolean flag = true;
        if (ballCarriers[unitGroup[unit]] == -1
                && distanceSquared(posX[unit], posY[unit], ballX, ballY) <= 20736) {
            setUnitState(unit, 5);
            ballCarriers[unitGroup[unit]] = unit;
            // Sets bit 1 and clears bit 4 (-5 is ~4) in one step.
            flags = (flags |= 1) & -5;
            unitFlags[unit] |= 512;
            // -33554433 is ~0x2000000 and clears bit 25.
            unitFlags[unit] &= -33554433;
            if (userSides[unitGroup[unit]]) {
                focusSlot(unit);
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Returns false only for the guard cases below. When they pass it returns true even if the
     * roll fails or no pose is applied, and it changes partners, positions, flags and cooldowns as
     * a side effect.
     */
    public static boolean tryContact(int unit, int other) {
        if (phase == 0) {
            return false;
        } else {
        boolean flag = true;
        if (other == -1) {
            flag = false;
        } else if (unitGroup[unit] == unitGroup[other]) {
            flag = false;
        } else if (isBusy(unit)) {
            flag = false;
        } else if (isFrozen(other)) {
            flag = false;
        } else if ((unitFlags[unit] & 0x80000) != 0) {
            flag = false;
        } else {
            if (partnerIds[unit] != other) {
                setPartner(unit, other);
            }
            int target = other;
            int attacker = unit;
            // The roll applies only when the target's unitStates entry is 9, 22 or 31. It uses <=, so a
            // stat of 0 still passes 1 roll in 100.
            if ((unitStates[target] != 9 && unitStates[target] != 22 && unitStates[target] != 31) || (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 <= unitStats[attacker][3])
            {
                boolean flag2 = target != getBallCarrier() && attacker != getBallCarrier();
                if (unitStates[attacker] == 2) {
                    if ((facingMasks[attacker] & 4) != 0) {
                        posY[attacker] = posY[target] + 1;
                    }
                    int diveTarget = target;
                    int diver = attacker;
                    unitFlags[diver] |= 0x100000;
                    if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 < unitStats[diver][1]) {
                        unitFlags[diveTarget] |= 0x100000;
                    }
                    stateTimers[diver] = 0L;
                    stateTimers[diveTarget] = 0L;
                    setPartner(diveTarget, diver);
                } else {
                if (flag2) {
                    int blocked = target;
                    int blocker = attacker;
                    // The value runs from 1 to 9, so the first outcome has a 5 in 9 chance.
                    if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 9 + 1 < 6) {
                        unitFlags[blocker] |= 0x100000;
                        stateTimers[blocker] = 2000L;
                        stateTimers[blocked] = 2000L;
                    } else {
                        unitFlags[blocked] |= 0x100000;
                        stateTimers[blocker] = 4500L;
                        stateTimers[blocked] = 4500L;
                    }
                    int dx1 = Math.abs(posX[blocker] - posX[blocked]);
                    int dy1 = Math.abs(posY[blocker] - posY[blocked]);
                    // Snaps the pair onto one column or row, one unit apart. The two units get
                    // opposite facingMasks values (4/1 or 2/8).
                    if ((facingMasks[blocker] & 4) != 0 || (facingMasks[blocker] & 1) != 0) {
                        posX[blocker] = posX[blocked];
                        if (posY[blocker] > posY[blocked]) {
                            posY[blocker] = posY[blocked] + 1;
                            facingMasks[blocker] = 4;
                            facingMasks[blocked] = 1;
                        } else {
                            posY[blocker] = posY[blocked] - 1;
                            facingMasks[blocker] = 1;
                            facingMasks[blocked] = 4;
                        }
                    } else {
                        posY[blocker] = posY[blocked];
                        if (posX[blocker] > posX[blocked]) {
                            posX[blocker] = posX[blocked] + 1;
                            facingMasks[blocker] = 2;
                            facingMasks[blocked] = 8;
                        } else {
                            posX[blocker] = posX[blocked] - 1;
                            facingMasks[blocker] = 8;
                            facingMasks[blocked] = 2;
                        }
                    }
                    setUnitState(blocker, 13);
                    setUnitState(blocked, 13);
                    setPartner(blocked, blocker);
                    stateTimers[blocked] = stateTimers[blocker];
                    unitFlags[blocked] |= 0x40000;
                    velX[blocked] = 0;
                    velY[blocked] = 0;
                    unitFlags[blocker] |= 0x40000;
                } else {
                    if ((facingMasks[attacker] & 4) != 0) {
                        posY[attacker] = posY[target] + 1;
                    }
                    int tackled = target;
                    int tackler = attacker;
                    if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 < 80) {
                        if ((unitFlags[tackled] & 0x40000) == 0 ) {
                            setPartner(tackled, tackler);
                            // Compares squared speed with squared range, so no square root is
                            // needed.
                            if ((velX[tackled] * velX[tackled] + velY[tackled] * velY[tackled]) 
                                < maxSpeeds[tackled] * maxSpeeds[tackled]
                                && (tackled != findQuarterback(unitGroup[tackled])))
                            {
                                setUnitState(tackled, 11);
                                playSoundOn(7, false, 2);
                            } else {
                                setUnitState(tackled, 42);
                                playSoundOn(7, false, 2);
                            }
                            tacklerUnit = tackler;
                            if (!cameraShaking) {
                                cameraShaking = true;
                            }
                        }
                        // Only a roll of 99 passes, a 1 in 100 chance.
                        if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 > 98 && Math.abs(posY[tackled]) < 1164) {
                            ballCarriers[opponentGroups[unitGroup[tackler]]] = -1;
                            // Extrapolates ten steps of the attacker's velocity from the target's
                            // position, then clamps the result to ±852 in X and ±1392 in Y.
                            int destX = posX[tackled] + velX[tackler] * 10;
                            int destY = posY[tackled] + velY[tackler] * 10;
                            fumbleLoose = true;
                            if (destY > 1392) {
                                destY = 1392;
                            } else if (destY < -1392) {
                                destY = -1392;
                            }
                            if (destX > 852) {
                                destX = 852;
                            } else if (destX < -852) {
                                destX = -852;
                            }
                            ballThrower = -1;
                            launch(destX, destY, 30);
                            // -513 clears the 512 engaged bit.
                            unitFlags[tackled] &= -513;
                            maxSpeeds[tackled] += 3;
                            flags |= 8;
                        }
                    }
                    if (velX[tackler] * velX[tackler] + velY[tackler] * velY[tackler] < maxSpeeds[tackler] * maxSpeeds[tackler]) {
                        setUnitState(tackler, 10);
                    } else {
                        setUnitState(tackler, 41);
                    }
                }
                // The attacker stops in every branch that gets past the roll.
                velX[attacker] = 0;
                velY[attacker] = 0;
                }
            }
            else
            {
                // A failed roll sets 0x80000, and the check above then makes every later call for
                // this unit return false while that bit stays set.
                unitFlags[attacker] |= 0x80000;
            }
        }
        return flag;
        }
    }

    /**
     * mode holds mode bits and arrivalState is the state bit 4 sets on arrival. Returns 1 only when
     * both axes have arrived and neither bit 1 nor bit 2 carried the unit on; otherwise it returns 0.
     */
    public static int advancePath(int unit, int mode, int arrivalState) {
    int nextX, nextY;
    int startX, startY;

        startX = posX[unit];
        startY = posY[unit];
        nextX = posX[unit] + velX[unit];
        nextY = posY[unit] + velY[unit];

        updateFacing(unit);
        if ((unitFlags[unit] & 0x2000) != 0) {
            // Bit 0x2000 keeps moving the unit along the direction of its last path segment, so
            // the path needs at least two points.
            moveTargetX[unit] = posX[unit] + (pathX[unit][pathLengths[unit] - 1] - pathX[unit][pathLengths[unit] - 2]);
            moveTargetY[unit] = posY[unit] + (pathY[unit][pathLengths[unit] - 1] - pathY[unit][pathLengths[unit] - 2]);
            posX[unit] = nextX;
            posY[unit] = nextY;
            return 0;
        }

        boolean forward_x = (posX[unit] != moveTargetX[unit]);
        boolean forward_y = (posY[unit] != moveTargetY[unit]);

         // Overshooting the target on an axis snaps that axis onto it.
         if (forward_x) {
            if ((startX < moveTargetX[unit] && nextX > moveTargetX[unit]) || (startX > moveTargetX[unit] && nextX < moveTargetX[unit])) {
                forward_x = false;
                posX[unit] = moveTargetX[unit];
            } else {
                posX[unit] = nextX;
            }
        }
        if (forward_y) {
            if ((startY < moveTargetY[unit] && nextY > moveTargetY[unit]) || (startY > moveTargetY[unit] && nextY < moveTargetY[unit])) {
                forward_y = false;
                posY[unit] = moveTargetY[unit];
            } else {
                posY[unit] = nextY;
            }
        }
        // An axis with zero velocity is snapped once the other axis is done, so a purely
        // horizontal or vertical move can finish.
        if (velX[unit] == 0 && !forward_y) {
            forward_x = false;
            posX[unit] = moveTargetX[unit];
        }
        if (velY[unit] == 0 && !forward_x) {
            forward_y = false;
            posY[unit] = moveTargetY[unit];
        }

        if (!forward_x && !forward_y) {
            // reachedPoints serves as the waypoint index. It advances to the next waypoint while one remains.
            if ((mode & 1) != 0 && reachedPoints[unit] < pathLengths[unit] - 1) {
                posX[unit] = moveTargetX[unit];
                posY[unit] = moveTargetY[unit];
                ++reachedPoints[unit];
                stepPath(unit);
                return 0;
            } else if ((mode & 2) != 0) {
                // Bit 2 switches to extrapolation along the last segment once the waypoints run
                // out.
                unitFlags[unit] |= 0x2000;
                if (velX[unit] == 0 && velY[unit] == 0) {
                    moveTargetX[unit] = posX[unit] + (pathX[unit][pathLengths[unit] - 1] - pathX[unit][pathLengths[unit] - 2]);
                    moveTargetY[unit] = posY[unit] + (pathY[unit][pathLengths[unit] - 1] - pathY[unit][pathLengths[unit] - 2]);
                    nextX = posX[unit] + velX[unit];
                    nextY = posY[unit] + velY[unit];
                }
                ++reachedPoints[unit];
                posX[unit] = nextX;
                posY[unit] = nextY;
                return 0;
            } else if ((mode & 4) != 0) {
                posX[unit] = moveTargetX[unit];
                posY[unit] = moveTargetY[unit];
                ++reachedPoints[unit];
                setUnitState(unit, arrivalState);
            }
            return 1;
        }
        return 0;
    }

    // mode bits select which units qualify and how the distance is measured
    public static int findNearestUnit(int unit, int mode, int id, int limit, int ignore,  int excludeTo) {
        int best = 0x7FFFFFFF;
        int result = -1;
        // Bit 8 removes the limit. Bit 4 means the limit was given as a plain distance, so it is
        // squared.
        if ((mode & 8) != 0) { 
            limit = 0x7FFFFFFF;
        } else if ((mode & 4) != 0) { 
            limit *= limit;
        }
        int group;
        if ((mode & 64) != 0) { 
            group = opponentGroups[unitGroup[unit]];
        } else { 
           group = unitGroup[unit];
        }
        for (int slot = 0; slot < UNITS_PER_SIDE; ++slot) {
            int target;
            if (isFrozen(target = (group << 3) + slot) || target == unit) {
                continue ;
            }
            if (!(((mode & 1) != 0
                 || ((mode & 128) != 0 && (unitKind[target] == id))) 
                 || (((mode & 128) == 0 && positionCodes[target] == id)))
            || (((mode & 256) != 0) 
                && (partnerIds[target] != excludeTo) 
                && (unitIsPlayer[target] == 0)) 
                || (((mode & 2) != 0) 
                    && ((unitFlags[target] & 4) != 0))) {
                continue ;
            }

            int dist;
            // With bit 512 the distance is unit-to-excludeTo and the same for every candidate, so
            // the first qualifying slot wins.
            if (((mode & 512) != 0) && (excludeTo >= 0)) { 
                    dist = distanceSquared(posX[unit], posY[unit], posX[excludeTo], posY[excludeTo]);
            } else if ((mode & 1024) != 0) { 
                dist = distanceSquared(pathX[unit][pathLengths[unit] - 1], pathY[unit][pathLengths[unit] - 1], posX[target], posY[target]);
            } else { 
                dist = distanceSquared(posX[unit], posY[unit], posX[target], posY[target]);
            }
            if (dist <= limit) {
                // Bit 16 keeps only targets no farther than their alternate point.
                if (((mode & 16) == 0) || (dist <= distanceSquared(posX[unit], posY[unit], lastX[target], lastY[target]))) {
                    if (dist < best) {
                        result = target;
                        best = dist;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The parameter flags shadows the static field, so every flags test in this method reads the
     * argument. Returns -2 (limit test), -3 (partner frozen), -5 (alternate-point test), -6
     * (tryContact paired the units), otherwise the last squared distance.
     */
    public static int planRoute(int unit, int flags, int limit, int speed) {
        int result = 0;
        int dist;
        int tx, ty;
        int dx, dy;
        steerToTarget(unit, speed);
        setUnitState(unit, 1);

        // bit 32: head for the active unit, or the camera point when there is none
        if ((flags & 32) != 0) { 
            if ((tx = getBallCarrier()) >= 0) {
                // In this branch ty carries the X coordinate and result the Y coordinate.
                ty = posX[tx];
                result = posY[tx];
                dx = velX[tx];
                dy = velY[tx];
                setPartner(unit, tx);
            } else {
                ty = ballX;
                result = ballY;
                dx = ballVelX;
                dy = ballVelY;
                setPartner(unit, -1);
            }
            if ((flags & 4) != 0) {
                if ((flags & 8) != 0) { 
                    limit *= limit;
                } 
                if (distanceSquared(posX[unit], posY[unit], ty, result) < limit) {
                    return -2;
                }
            }
            // Aim one step ahead, at the point plus its velocity, not at where the point is now.
            ty += dx;
            result += dy;
            moveTargetX[unit] = ty;
            moveTargetY[unit] = result;
            
            if (partnerIds[unit] >= 0 && (flags & 1) != 0) {
                // 5184 is 72 squared.
                if ((dist = distanceSquared(posX[unit], posY[unit], posX[partnerIds[unit]], posY[partnerIds[unit]])) <= 5184) {
                     if (tryContact(unit, partnerIds[unit])) {
                        return  -6;
                     } 
                } else if (dist <= 20736) {
                    // The 0x200000 bit is set once a unit comes within 144 (20736 squared).
                    if ((unitFlags[unit] & 0x200000) == 0) {
                        unitFlags[unit] |= 0x200000;
                    }
                }
            } else {
                dist = distanceSquared(posX[unit], posY[unit], ballX, ballY);
            }

            return dist;
        } else { 
            if (isFrozen(partnerIds[unit])) { 
                return -3;
            }
            if ((flags & 4) != 0) { 
                if ((flags & 8) != 0) { 
                    limit *= limit;
                } 
                if (distanceSquared(posX[unit], posY[unit], posX[partnerIds[unit]], posY[partnerIds[unit]]) > limit) {
                    return -2;
                }
            }
            if ((flags & 16) != 0) {
                int distNow = distanceSquared(posX[unit], posY[unit], posX[partnerIds[unit]], posY[partnerIds[unit]]);
                int distBefore = distanceSquared(posX[unit], posY[unit], lastX[partnerIds[unit]], lastY[partnerIds[unit]]);
                // Yields -5 when distNow > distBefore (the expression is then -distNow, which is
                // never positive) or when distNow is 0, meaning the unit sits on the partner.
                if (((distNow <= distBefore) ? distNow : -distNow) <= 0) {  
                    return -5;
                }
            }
            tx = posX[partnerIds[unit]] + velX[partnerIds[unit]];
            ty = posY[partnerIds[unit]] + velY[partnerIds[unit]];
            moveTargetX[unit] = tx;
            moveTargetY[unit] = ty;
            if ((dist = distanceSquared(posX[unit], posY[unit], posX[partnerIds[unit]], posY[partnerIds[unit]])) <= 5184
            && ((flags & 1) != 0 || (ballCarriers[opponentGroups[unitGroup[unit]]] == partnerIds[unit]))) {
                if (tryContact(unit, partnerIds[unit])) { 
                    return -6;
                }
            } else if ((flags & 2) != 0) { 
                // 1296 is 36 squared.
                if (velX[partnerIds[unit]] == 0 && velY[partnerIds[unit]] == 0 && dist < 1296) {
                    setUnitState(unit, 0);
                } else {
                    // 3 * speed >> 2 is three quarters of speed; 8 gives 6.
                    steerToTarget(unit, 3 * speed >> 2);
                }
            } else if (dist <= 20736) {
                if ((unitFlags[unit] & 0x200000) == 0 && (flags & 1) != 0 && partnerIds[unit] == getBallCarrier()) {
                    unitFlags[unit] |= 0x200000;
                }
            } 
        } 
        return dist;
    }



    /**
     * Returns the distance to the target. Example: with dist 500 and speed 20, a
     * delta of (300, 400) gives a wanted step of (12, 16).
     */
    public static int steerToTarget(int unit, int speed) {
        int deltaX = moveTargetX[unit] - posX[unit];
        int deltaY = moveTargetY[unit] - posY[unit];
        int dist;
        int stepX;
        int stepY;
        if ((dist = approxDistance(deltaX, deltaY)) > 3 && dist != 0) {
            stepX = deltaX * speed / dist;
            stepY = deltaY * speed / dist;
        } else if ((unitFlags[unit] & 0x800) == 0 && updateModes[unitGroup[unit]] != 3 || dist <= 0) {
            stepX = 0;
            stepY = 0;
        } else {
            stepX = deltaX;
            stepY = deltaY;
        }
        // Velocity follows the wanted step: flips at once, otherwise changes by 3 per call
        if ((velX[unit] ^ stepX) < 0) {
            velX[unit] = stepX;
        } else if (Math.abs(velX[unit]) < Math.abs(stepX)) {
            velX[unit] += (stepX >= 0 ? 1 : -1) * 3;
        } else if (Math.abs(velX[unit]) > Math.abs(stepX)) {
            int sign = (velX[unit] >= 0 ? 1 : -1);
            velX[unit] -= sign * 3;
            // Slowing past zero ends at 0: 2 minus 3 gives -1, which is clamped.
            if ((sign ^ velX[unit]) < 0) velX[unit] = 0;
        }
        if ((velY[unit] ^ stepY) < 0) {
            velY[unit] = stepY;
        } else if (Math.abs(velY[unit]) < Math.abs(stepY)) {
            velY[unit] += (stepY >= 0 ? 1 : -1) * 3;
        } else if (Math.abs(velY[unit]) > Math.abs(stepY)) {
            int sign = (velY[unit] >= 0 ? 1 : -1);
            velY[unit] -= sign * 3;
            if ((sign ^ velY[unit]) < 0) velY[unit] = 0;
        }
        return dist;
    }

    /**
     * Sets the static count to 4, 5 or 6 minus difficulty for far (over 1500, then capped at
     * 1500), mid (over 750) and near shots.
     */
    private static int setPassTarget(int unit, int goalX, int goalY) {
        int deltaX = goalX - posX[unit];
        int deltaY;
        if ((deltaY = goalY - posY[unit]) > 1500) {
            catchRadiusBands = 2 + (2 - difficulty);
            deltaY = 1500;
            goalY = posY[unit] + 1500;
        } else if (deltaY > 750) {
            catchRadiusBands = 3 + (2 - difficulty);
        } else {
            catchRadiusBands = 4 + (2 - difficulty);
        }
        int dist;
        if ((dist = approxDistance(deltaX, deltaY)) != 0) {
            // Aim a little past the goal point along the same direction
            moveTargetX[unit] = goalX + (deltaX * 23) / dist;
            moveTargetY[unit] = goalY + (deltaY * 23) / dist;
        }
        if (moveTargetY[unit] > 1356) moveTargetY[unit] = 1356;
        if (moveTargetY[unit] < -1356) moveTargetY[unit] = -1356;
        return dist;
    }

    private static int projectPosition(int unit, int ref, int lead) {
        int refX = posX[ref];
        int refY = posY[ref];
        int unitX = posX[unit];
        int unitY = posY[unit];
        int dxAbs = refX - unitX;
        int dyAbs = refY - unitY;
        if (dxAbs < 0) dxAbs = -dxAbs;
        if (dyAbs < 0) dyAbs = -dyAbs;
        // Approximate distance without a square root
        int dist = (dyAbs >= dxAbs) ? ((dyAbs == 0) ? 0 : (dyAbs + (((dxAbs * dxAbs) * 110 / dyAbs) >> 8))) : ((dxAbs == 0) ? 0 : (dxAbs + (((dyAbs * dyAbs) * 110 / dxAbs) >> 8)));
        int steps;
        // A distance of 496 gives 11 updates of lead; from 15 (660 units) on, 3 more are added, so
        // 15 becomes 18.
        if ((steps = dist / 44) >= 15) steps += 3;
        // Aims where ref will be after that many updates at its current velocity.
        int projX = refX + velX[ref] * steps;
        int projY = refY + velY[ref] * steps;
        moveTargetX[unit] = projX;
        moveTargetY[unit] = projY;
        return steps;
    }

    /**
     * reachedPoints serves as the index of the path point reached. Points already reached (distance 0) are
     * passed in the same call until one is still away or the last point is reached. Points are
     * offset by formationX and formationY of the unit's side.
     */
    public static void stepPath(int unit) {
        if ((unitFlags[unit] & 0x1000) == 0) {
            while (true) {
                if (reachedPoints[unit] < pathLengths[unit] - 1) {
                    moveTargetX[unit] = formationX[unitGroup[unit]] + pathX[unit][reachedPoints[unit] + 1];
                    moveTargetY[unit] = formationY[unitGroup[unit]] + pathY[unit][reachedPoints[unit] + 1];
                }
                if (steerToTarget(unit, maxSpeeds[unit]) > 0) {
                    setUnitState(unit, 1);
                    return;
                }
                if (reachedPoints[unit] >= pathLengths[unit] - 1) return;
                reachedPoints[unit] = (byte)(reachedPoints[unit] + 1);
            }
        }
    }

    public static void throwPass(int unit, int state) {
        // While a partner is set and the cell type differs from state, the unit only stops and
        // switches animation.
        if (partnerIds[unit] >= 0 && unitStates[unit] != state) {
            velX[unit] = 0;
            velY[unit] = 0;
            setUnitState(unit, state);
            return;
        }
        if (isReadyToRelease(unit)) {
            if (partnerIds[unit] >= 0) {
                projectPosition(unit, partnerIds[unit], 60);
                setPassTarget(unit, moveTargetX[unit], moveTargetY[unit]);
            } else {
                moveTargetX[unit] = 1140;
                moveTargetY[unit] = posY[unit] + 464;
                // Masking the sign bit keeps the remainder non-negative, so X is mirrored half the
                // time.
                if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 == 1) moveTargetX[unit] = -moveTargetX[unit];
            }
            ballX = posX[unit];
            ballY = posY[unit];
            ballThrower = unit;
            if (playTypes[unitGroup[unit]] == 1) {
                int offset = 0;
                // Templates 30 and 31 shift the aim by 46, mirrored in the reversed view.
                if (playIds[unitGroup[unit]] == 31 || playIds[unitGroup[unit]] == 30) {
                    offset = 46;
                    if (reversedView) offset = -46;
                }
                launch(moveTargetX[unit] + offset, moveTargetY[unit], 36);
            } else {
                launch(moveTargetX[unit], moveTargetY[unit], 60);
            }
            // Drops the selection bit 512 that giveBall sets.
            unitFlags[unit] &= -513;
            ballCarriers[unitGroup[unit]] = -1;
            throwInProgress[unit] = true;
        }
        if (animations[unit].isLastFrame()) {
            setUnitState(unit, 0);
            throwInProgress[unit] = false;
        }
    }

    /**
     * Keeps each owner's followerCounts and its flag 4 in step: the flag stays set while the owner
     * has at least one follower. -1 means no partner.
     */
    public static void setPartner(int unit, int partner) {
        if (partnerIds[unit] != -1) {
            int owner = partnerIds[unit];
            if (followerCounts[owner] > 0) {
                followerCounts[owner]--;
                if (followerCounts[owner] == 0) unitFlags[owner] &= -5;
            }
        }
        partnerIds[unit] = partner;
        if (partnerIds[unit] != -1) {
            int owner = partnerIds[unit];
            followerCounts[owner]++;
            unitFlags[owner] |= 4;
        }
    }

    /**
     * Moves bit 512 from the unit getBallCarrier reports to the new one, and clears bit 4 of
     * flags.
     */
    public static void giveBall(int unit) {
        if (getBallCarrier() != -1) unitFlags[getBallCarrier()] &= -513;
        ballCarriers[unitGroup[unit]] = unit;
        ballCarriers[opponentGroups[unitGroup[unit]]] = -1;
        unitFlags[unit] |= 512;
        flags &= -5;
    }

    /**
     * The clip-start-17 search overrides a kind-1 hit; start 16 and then a free slot are used only
     * when nothing was found. A side's units are 8 * side + 0..7.
     */
    public static int snapBall(int unit) {
        int target = -1;
        if (groupDone[unitGroup[unit]] == 0 && playTypes[unitGroup[unit]] == 1 && groupPhase[unitGroup[unit]] == 2) {
            for (int idx = 0; idx < UNITS_PER_SIDE; idx++) {
                if (unitKind[UNITS_PER_SIDE * unitGroup[unit] + idx] == 1) {
                    target = UNITS_PER_SIDE * unitGroup[unit] + idx;
                    break;
                }
            }
        }
        if (playTypes[unitGroup[unit]] == 4 || (groupDone[unitGroup[unit]] == 0 && playTypes[unitGroup[unit]] == 0 && groupPhase[unitGroup[unit]] == 3)) {
            for (int idx = 0; idx < UNITS_PER_SIDE; idx++) {
                if (positionCodes[UNITS_PER_SIDE * unitGroup[unit] + idx] == 17) {
                    target = UNITS_PER_SIDE * unitGroup[unit] + idx;
                    break;
                }
            }
        }
        if (target == -1) {
            for (int idx = 0; idx < UNITS_PER_SIDE; idx++) {
                if (positionCodes[UNITS_PER_SIDE * unitGroup[unit] + idx] == 16) {
                    target = UNITS_PER_SIDE * unitGroup[unit] + idx;
                    break;
                }
            }
        }
        if (target == -1) target = findQuarterback(unitGroup[unit]);
        int dist;
        // 5184 is 72 squared: within 72 units the target is selected directly; farther away, the
        // ball is sent to a point 46 above it.
        if ((dist = distanceSquared(posX[unit], posY[unit], posX[target], posY[target])) < 5184) {
            giveBall(target);
            if (userSides[unitGroup[unit]]) focusSlot(target);
        } else {
            int aimX = posX[target];
            int aimY = posY[target] - 46;
            ballTargetX = aimX;
            ballTargetY = aimY;
            computeVelocity(30);
            // Must follow computeVelocity(30), whose ballVelX and ballVelY are copied here.
            launchVelX = ballVelX;
            launchVelY = ballVelY;
            // flightSteps 0 gives 6, level 2 gives 18.
            ballVerticalSpeed = Math.abs((flightSteps + 1) * -12 >> 1);
            ballHeight = 15L;
            ballMoving = false;
            snapTossed = true;
            ballStopped = false;
            kickDowned = 0;
            countCO = 0;
            countBD = 1;
            ballCarriers[unitGroup[unit]] = -1;
            flags &= -2;
            // Only the snap's receiver takes it (tryTakeBall clears bit 4); tryCatchBall is off.
            flags |= 4;
        }
        return target;
    }

    public static boolean tryJuke(int unit, boolean forced) {
        unitFlags[unit] |= 4194304;
        int roll;
        // Beyond Y 964 no action is taken; otherwise animations 9 and 22 each have a one-in-four
        // chance. Bit 4194304 is set either way.
        if (posY[unit] > 964) {
            roll = 2;
        } else {
            roll = (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 4;
        }
        if (roll < 2) {
            if (roll == 0) {
                setUnitState(unit, 9);
            } else if (roll == 1) {
                setUnitState(unit, 22);
            }
            steerToTarget(unit, maxSpeeds[unit]);
            advancePath(unit, 0, 0);
            return true;
        }
        return false;
    }

    private static void loadPlayTemplates() {
        boolean last = false;
        // Only the last of the 69 loads, index 68, gets last set to true.
        for (int i = 0; i < 69; i++) {
            if (i == 68) last = true;
            playData[i] = loadBytes(0 + i, last, 7);
        }
        System.gc();
    }

    public static void initSide(int side) {
        updateModes[side] = 0;
        ballCarriers[side] = -1;
        actorAngles[side] = 0;
        actorSpeeds[side] = 0;
        playOrder[side] = 1000;
        for (int slot = 0; slot < UNITS_PER_SIDE; slot++) {
            int index = (side << 3) + slot;
            unitGroup[index] = side;
            unitIsPlayer[index] = 0;
            followerCounts[index] = 0;
            partnerIds[index] = -1;
            // Facing starts at 1 for playerSide 0 and at 4 otherwise; reachedPoints 0 restarts the path.
            if (playerSide[unitGroup[index]] == 0) facingMasks[index] = 1; else facingMasks[index] = 4;
            reachedPoints[index] = 0;
            throwInProgress[index] = false;
            stateTimers[index] = 0L;
            resetFlagsAndMotion(index);
        }
        // The two mesh vertex arrays are shared and replaced on every call.
        for (int m = 0; m < 2; m++) meshVertices[m] = new short[12];
    }

    /**
     * Snapshots the group's 8 units: velocity, facing (into facingMasks), cell type (into
     * savedStates) and position.
     */
    public static void saveUnitState(int group) {
        for (int slot = 0; slot < UNITS_PER_SIDE; slot++) {
            int index = (group << 3) + slot;
            savedVelX[index] = velX[index];
            savedVelY[index] = velY[index];
            savedFacings[index] = facingMasks[index];
            savedStates[index] = unitStates[index];
            lastX[index] = posX[index];
            lastY[index] = posY[index];
        }
    }

    /**
     * Only slots firstUpdateSlot to firstUpdateSlot + updateSlotCount - 1 are updated; a unit's index is group * 8 +
     * slot.
     */
    public static void updateGroup(int group, long time) {
        for (int slot = firstUpdateSlot; slot < firstUpdateSlot + updateSlotCount; slot++) {
            // Clears bits 24 and 25 before update, so the checks below react only to bits set
            // again during this call.
            unitFlags[(group << 3) + slot] &= -50331649;
            int prevY = posY[(group << 3) + slot];
            update((group << 3) + slot, updateModes[group], time);
            int delta;
            // Limit the vertical movement per update to 36
            if (Math.abs(delta = posY[(group << 3) + slot] - prevY) > 36) {
                if (delta > 0) posY[(group << 3) + slot] = prevY + 36; else posY[(group << 3) + slot] = prevY - 36;
            }
            if ((unitFlags[(group << 3) + slot] & 16777216) != 0) {
                tryCatchBall((group << 3) + slot);
            } else if (unitIsPlayer[(group << 3) + slot] == 1 && stage == 3 && groupKind[group] == 1) {
                tryCatchBall((group << 3) + slot);
            }
            if ((unitFlags[(group << 3) + slot] & 33554432) != 0) tryTakeBall((group << 3) + slot);
        }
    }

    /**
     * Reads a template laid out as bytes: field A, combo count, clip count, then per clip a start
     * byte, a point count, four bytes per point (X then Y, each a big-endian signed 16-bit value),
     * a kind byte and, for kind 7 only, a 2-byte event time. A clip of 3 points with kind 7 takes
     * 1+1+12+1+2 = 17 bytes.
     */
    public static void loadUnitTemplate(int unit, int template) {
        playIds[unit] = template;
        byte[] data = playData[template];
        int unitIndex = unit;
        int pos = 0;
        int rootSlot = unitIndex << 3;
        pos++;
        groupDone[unitIndex] = data[0];
        pos++;
        playTypes[unitIndex] = data[1];
        pos++;
        byte count = data[2];
        for (int clip = unitIndex << 3; clip < (unitIndex << 3) + count; clip++) {
            positionCodes[clip] = 0;
            pathLengths[clip] = 0;
            unitKind[clip] = 0;
            clipFlags[clip] = 0;
            pathX[clip] = null;
            pathY[clip] = null;
            zoneRadii[clip] = 0;
            eventIds[clip] = 0;
            soundIds[clip] = 0;
            positionCodes[clip] = data[pos++];
            pathLengths[clip] = data[pos++];
            clipFlags[clip] = -1;
            eventIds[clip] = -1;
            soundIds[clip] = -1;
            pathX[clip] = new int[pathLengths[clip]];
            pathY[clip] = new int[pathLengths[clip]];
            for (int point = 0; point < pathLengths[clip]; point++) {
                pathX[clip][point] = (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
                pos += 2;
                // X is mirrored in the reversed view, and Y is negated on stage 2.
                if (reversedView) pathX[clip][point] = -pathX[clip][point];
                if (stage == 2) {
                    pathY[clip][point] = -1 * (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
                } else {
                    pathY[clip][point] = (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
                }
                pos += 2;
            }
            unitKind[clip] = data[pos++];
            // The root is the last clip read whose start byte is 0.
            if (positionCodes[clip] == 0) rootSlot = clip;
            if (unitKind[clip] == 7) {
                zoneRadii[clip] = (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
                pos += 2;
            }
        }
        // The trailer byte is read only when field A is 1; if it is 1 as well, three more bytes
        // give the root clip's flags, event id and sound id.
        if (groupDone[unitIndex] == 1 && data[pos++] == 1) {
            clipFlags[rootSlot] = data[pos++];
            eventIds[rootSlot] = data[pos++];
            soundIds[rootSlot] = data[pos];
        }
    }


    /**
     * The index math below shifts by 3 instead of multiplying by this constant, so changing it
     * alone would break every (slot << 3) + position index; it must stay 8.
     */

    /**
     * Builds all 8 units of one side: it clears their old action tables, remaps clip types, builds
     * and applies a starting play, copies roster stats, places each unit in formation, and finally
     * pairs units with type-3 units. The loop reads positionCodes, unitKind and unitGroup for this
     * side, so those must already hold values when it starts.
     */
    public static void initSlot(int slot, int comboId, int originX, int originY)
    {
        if (gameMode == 3)
        {
            selectInitialSlots(0, groupKind[0]);
        }
        // Per-slot formation offsets and animation counts (index = position slot 0..7)
        final int[] unitOffsetX    = { 50, -50, 120, -120, -120, 120, -50,  50};
        final int[] membersOffsetY = {180, 180, 150,  150,   45,  45, -30, -30};
        final int[] animCountTable = {  4,   4,  12,    6,    3,   9,   1,   1};

        // updateModes[slot] is 0 while setup runs and becomes 3 only once both passes below have
        // finished.
        updateModes[slot] = 0;
        formationX[slot] = originX;
        formationY[slot] = originY;
        // receiverCounts[slot] is reset to 0 here and then counts this side's queued kind-9 units.
        receiverCounts[slot] = 0;

        comboIds[slot] = (short) comboId;
        actorAngles[slot] = 0;
        actorSpeeds[slot] = 0;
        ballCarriers[slot] = -1;
        pendingIndex  = -1;
        final int clipSet;
        if (groupKind[slot] == 0)
        {
            clipSet = -180;
        }
        else
        {
            clipSet = 180;
        }

        loadUnitTemplate(slot, comboId);
        for (int slotIndex = 0; slotIndex < UNITS_PER_SIDE; slotIndex++)
        {

            int unit;
            int index = unit = (slot << 3) + slotIndex;
            chosenAction[index] = -1;
            // An actionCount of -1 skips this loop, so a unit with no previous table is cleared
            // without touching actions[index]. A positive count must not exceed the old array's
            // length.
            for (int p = 0; p < actionCount[index]; p++)
            {
                actions[index][p] = null;
            }
            actions[index] = null;
            actionCount[index] = -1;
            // The old tables are released before the new ones are allocated; System.gc is only a
            // request to collect them.
            System.gc();

            // Remap clip types depending on the side's group kind
            int u = unit;
            // The remap uses the group kind of the unit's own side, not groupKind[slot]; with kind
            // 0 a type 6 is kept, so only those units can take the type-6 case below and the
            // ballCarriers branch further down.
            if (groupKind[unitGroup[u]] == 0)
            {
                if (positionCodes[u] == 4)
                {
                    positionCodes[u] = 21;
                }
            }
            else
            {
                if (positionCodes[u] == 4)
                {
                    positionCodes[u] = 24;
                }
                if (positionCodes[u] == 6)
                {
                    positionCodes[u] = 10;
                }
            }
            // These remaps run for both group kinds and after the kind-specific ones above, so a 4
            // already turned into 21 or 24 is not changed again.
            if (positionCodes[u] == 14)
            {
                positionCodes[u] = 23;
            }
            if (positionCodes[u] == 12 || positionCodes[u] == 11)
            {
                positionCodes[u] = 13;
            }
            if (positionCodes[u] == 5)
            {
                positionCodes[u] = 22;
            }
            // Build the action table for the clip type and choose the starting action
            switch (positionCodes[u])
            {
                // chosenAction is a position in the table this case builds, so inserting or
                // reordering createPlay lines shifts the meaning of every chosenAction value set
                // in the same case.
                case 0:
                {
                    actionCount[u] = 7;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(7, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(8, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(15, unitKind[u]);
                    // For combo counts other than 0, 1, 3 and 5, chosenAction stays -1.
                    if (playTypes[unitGroup[u]] == 3 || playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 3;
                    }

                    else
                    {
                        switch (playTypes[unitGroup[u]])
                        {
                            case 0:
                                chosenAction[u] = 1;
                                break;
                            case 1:
                                chosenAction[u] = 0;
                                break;
                        }
                    }

                    break;
                }
                case 1:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(2, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][2] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(5, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(14, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 3 || playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 6;
                    }
                    else
                    {
                        // Unit kinds not listed here leave chosenAction at -1.
                        switch (unitKind[u])
                        {
                            case 9:
                                chosenAction[u] = 4;
                                break;
                            case 11:
                                chosenAction[u] = 3;
                                break;
                            case 8:
                                chosenAction[u] = 2;
                                break;
                            case 1:
                                chosenAction[u] = 0;
                                break;
                            case 0:
                                chosenAction[u] = 7;
                                break;
                        }
                    }

                    break;
                }
                case 2:
                {
                    actionCount[u] = 10;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(2, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(5, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][9] = GameLoop.createPlay(14, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 3 || playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 5;
                    }
                    else
                    {
                        if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                        {
                            chosenAction[u] = 8;
                        }

                        else
                        {
                            switch (unitKind[u])
                            {
                                case 9:
                                    chosenAction[u] = 4;
                                    break;
                                case 11:
                                    chosenAction[u] = 3;
                                    break;
                                case 8:
                                    chosenAction[u] = 2;
                                    break;
                                case 1:
                                    chosenAction[u] = 0;
                                    break;
                                case 0:
                                    chosenAction[u] = 7;
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 3:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(5, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(2, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(14, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 3 || playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 6;
                    }
                    else
                    {

                        switch (unitKind[u])
                        {
                            case 9:
                                chosenAction[u] = 0;
                                break;
                            case 11:
                                chosenAction[u] = 2;
                                break;
                            case 8:
                                chosenAction[u] = 5;
                                break;
                            case 1:
                                chosenAction[u] = 4;
                                break;
                            case 0:
                                chosenAction[u] = 7;
                                break;
                        }
                    }
                    break;
                }
                case 6:
                {
                    actionCount[u] = 7;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(12, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(4, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(6, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(20, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);

                    // This case reacts to a combo count of 2 alone, not 2 or 4.
                    if (playTypes[unitGroup[u]] == 2)
                    {
                        chosenAction[u] = 3;
                    }
                    else if (unitKind[u] == 12)
                    {
                        chosenAction[u] = 5;
                    }
                    else
                    {
                        chosenAction[u] = 0;
                    }

                    break;
                }
                case 7:
                {
                    actionCount[u] = 10;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(5, unitKind[u]);

                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(4, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    actions[u][6] = GameLoop.createPlay(2, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(6, unitKind[u]);

                    actions[u][9] = GameLoop.createPlay(14, unitKind[u]);
                    if (playTypes[unitGroup[u]] == 3 || playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 4;
                    }
                    else
                    {
                        if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                        {
                            chosenAction[u] = 8;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 9:
                                    chosenAction[u] = 0;
                                    break;
                                case 1:
                                    chosenAction[u] = 6;
                                    break;
                                case 11:
                                    chosenAction[u] = 3;
                                    break;
                                case 8:
                                    chosenAction[u] = 2;
                                    break;
                                case 0:
                                    chosenAction[u] = 7;
                                    break;
                            }
                        }
                    }

                    break;
                }
                case 8:
                {
                    actionCount[u] = 10;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(16, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(18, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(17, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(20, unitKind[u]);
                    actions[u][9] = GameLoop.createPlay(4, unitKind[u]);
                    // Only a combo count of 5 takes action 7 here; 3 falls through to the checks
                    // below.
                    if (playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 7;
                    }
                    else
                    {
                        if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                        {
                            chosenAction[u] = 4;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 7:
                                    chosenAction[u] = 0;
                                    break;
                                case 6:
                                    chosenAction[u] = 6;
                                    break;
                                case 4:
                                    chosenAction[u] = 2;
                                    break;
                                case 12:
                                    chosenAction[u] = 8;
                                    break;
                                case 5:
                                    chosenAction[u] = 1;
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 9:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(16, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(18, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][8] = GameLoop.createPlay(4, unitKind[u]);
                    if (playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 7;
                    }
                    else
                    {
                        if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                        {
                            chosenAction[u] = 4;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 7:
                                    chosenAction[u] = 0;
                                    break;
                                case 6:
                                    chosenAction[u] = 6;
                                    break;
                                case 4:
                                    chosenAction[u] = 2;
                                    break;
                                case 5:
                                    chosenAction[u] = 1;
                                    break;
                            }
                        }
                    }

                    break;
                }
                case 10:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(16, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(18, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(13, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(4, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 3 || playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 3;
                    }
                    else
                    {
                        if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                        {
                            chosenAction[u] = 7;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 7:
                                    chosenAction[u] = 6;
                                    break;
                                case 6:
                                    chosenAction[u] = 0;
                                    break;
                                case 4:
                                    chosenAction[u] = 2;
                                    break;
                                case 5:
                                    chosenAction[u] = 1;
                                    break;
                            }
                        }
                    }

                    break;
                }
                case 12:
                case 13:
                {
                    actionCount[u] = 11;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(18, unitKind[u]);

                    actions[u][2] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(16, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][8] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][9] = GameLoop.createPlay(20, unitKind[u]);
                    actions[u][10] = GameLoop.createPlay(4, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                    {
                        chosenAction[u] = 4;
                    }
                    else
                    {
                        switch (unitKind[u])
                        {
                            case 7:
                                chosenAction[u] = 0;
                                break;
                            case 0:
                                chosenAction[u] = 8;
                                break;
                            case 6:
                                chosenAction[u] = 6;
                                break;
                            case 4:
                                chosenAction[u] = 1;
                                break;
                            case 5:
                                chosenAction[u] = 3;
                                break;
                            case 12:
                                chosenAction[u] = 9;
                                break;
                        }

                    }

                    break;
                }
                case 15:
                case 17:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(10, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(8, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(4, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    // Type 15 always starts with action 0. Type 17 takes action 2 only when
                    // groupDone, the combo count and groupPhase of its side are 0, 0 and 3.
                    if (positionCodes[u] == 17)
                    {
                        if (groupDone[unitGroup[u]] == 0 && playTypes[unitGroup[u]] == 0 && groupPhase[unitGroup[u]] == 3)
                        {
                            chosenAction[u] = 2;
                        }

                        else
                        {
                            chosenAction[u] = 0;
                        }
                    }
                    else
                    {
                        chosenAction[u] = 0;
                    }

                    break;
                }
                case 16:
                {
                    actionCount[u] = 1;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(11, unitKind[u]);
                    chosenAction[u] = 0;
                    break;
                }

                case 18:
                case 19:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(17, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    chosenAction[u] = 0;
                    break;
                }

                case 21:
                {
                    actionCount[u] = 8;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(5, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(14, unitKind[u]);
                    if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                    {
                        chosenAction[u] = 2;
                    }

                    else
                    {
                        switch (unitKind[u])
                        {
                            case 9:
                                chosenAction[u] = 3;
                                break;
                            case 0:
                                chosenAction[u] = 5;
                                break;
                            case 8:
                                chosenAction[u] = 0;
                                break;
                            case 11:
                                chosenAction[u] = 1;
                                break;
                        }
                    }

                    break;
                }
                case 22:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(14, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4
                            || playTypes[unitGroup[u]] == 3)
                    {
                        chosenAction[u] = 2;
                    }
                    else
                    {
                        switch (unitKind[u])
                        {
                            case 0:
                                chosenAction[u] = 4;
                                break;
                            case 8:
                                chosenAction[u] = 0;
                                break;
                            case 11:
                                chosenAction[u] = 1;
                                break;
                        }
                    }

                    break;
                }
                case 23:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(6, unitKind[u]);

                    actions[u][2] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 2 || playTypes[unitGroup[u]] == 4)
                    {
                        chosenAction[u] = 1;
                    }
                    else
                    {
                        chosenAction[u] = 0;
                    }
                    break;
                }
                case 24:
                {
                    actionCount[u] = 7;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(14, unitKind[u]);

                    actions[u][1] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(4, unitKind[u]);

                    if (playTypes[unitGroup[u]] == 3 || playTypes[unitGroup[u]] == 5)
                    {
                        chosenAction[u] = 1;
                    }
                    else
                    {
                        switch (unitKind[u])
                        {
                            case 0:
                                chosenAction[u] = 5;
                                break;
                            case 6:
                                chosenAction[u] = 0;
                                break;
                            case 7:
                                chosenAction[u] = 3;
                                break;
                        }
                    }
                    break;
                }
                // Types with no case get no table, and actions[u] stays null.
                default:
                    break;
            }
            // A type with no case leaves actions[u] null, and it or an unlisted kind or combo
            // count leaves chosenAction at -1; as at the second call below, the play is then left
            // for the AI to choose.
            if (chosenAction[u] >= 0)
            {
                GameLoop.applyPlay(actions[u][chosenAction[u]], u);
            }

            // Count earlier slots of the same clip type, then look up the matching roster entry
            int positionCode = positionCodes[(slot << 3) + slotIndex];
            int sameTypeCount = 0;
            // Counts earlier positions on this side with the same type. For example, if positions
            // 0 and 3 are both type 3, position 3 gets sameTypeCount 1.
            for (int prev = 0; prev < slotIndex; prev++)
            {

                if (positionCode == positionCodes[(slot << 3) + prev])
                {
                    sameTypeCount++;
                }
            }

            int attempt = 0;
            int found = -1;
            // With a bound of 1 only roster entry 0 is examined, so found ends as 0 or -1, and the
            // fallback below makes clipIndex 0 either way.
            while (attempt < 1)
            {
                short clip = rosters[slot][attempt][1];
                switch (positionCode)
                {

                    case 0:
                    {
                        if (clip == 0)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 1:
                    {
                        if (clip == 1)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 2:
                    {
                        if (clip == 2)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 3:
                    {
                        if (clip == 3)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 4:
                    {
                        if (clip == 4)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 5:
                    {
                        if (clip == 5)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 6:
                    {
                        if (clip == 6)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 7:
                    {
                        if (clip == 7)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 8:
                    {
                        if (clip == 8)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 9:
                    {
                        if (clip == 9)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 10:
                    {
                        if (clip == 10)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    // Types 11 and 12 were remapped to 13 above, so roster entries still stored
                    // under 11 or 12 must match here as well.
                    case 13:
                    {
                        if (clip == 13 || clip == 12 || clip == 11)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 14:
                    {
                        if (clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 15:
                    {
                        if (clip == 15)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 16:
                    {
                        if (clip == 16)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 17:
                    {
                        if (clip == 17)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 18:
                    {
                        if (clip == 18)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 19:
                    {
                        if (clip == 19)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    // Roster entries stored under 4 or 14 still match the remapped types 21, 23
                    // and 24.
                    case 21:
                    {
                        if (clip == 21 || clip == 4 || clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 22:
                    {
                        if (clip == 22)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 23:
                    {
                        if (clip == 23 || clip == 4 || clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 24:
                    {
                        if (clip == 24 || clip == 4 || clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                }
                // The loop stops early only when a match is found at the attempt equal to
                // sameTypeCount.
                if (found >= 0 && attempt == sameTypeCount)
                {
                    break;
                }
                attempt++;
            }
            int clipIndex = found;
            if (clipIndex < 0)
            {
                clipIndex = 0;
            }
            int idx = (slot << 3) + slotIndex;
            spriteIndex[idx] = clipIndex + slot;
            // The roster row must have at least 17 entries: column 0 for the group and columns 8
            // to 16 for the nine stats.
            spriteGroup[idx] = (byte) rosters[slot][clipIndex][0];
            // Each short is cast to a byte, so roster values outside -128 to 127 wrap around.
            unitStats[idx] = new byte[9];
            unitStats[idx][0] = (byte) rosters[slot][clipIndex][8];
            unitStats[idx][1] = (byte) rosters[slot][clipIndex][9];
            unitStats[idx][2] = (byte) rosters[slot][clipIndex][10];
            unitStats[idx][3] = (byte) rosters[slot][clipIndex][11];
            unitStats[idx][4] = (byte) rosters[slot][clipIndex][12];
            unitStats[idx][5] = (byte) rosters[slot][clipIndex][13];
            unitStats[idx][6] = (byte) rosters[slot][clipIndex][14];
            unitStats[idx][7] = (byte) rosters[slot][clipIndex][15];
            unitStats[idx][8] = (byte) rosters[slot][clipIndex][16];
            // The queue position comes from receiverCounts[slot], which this method reset to 0, so this
            // side's kind-9 units fill entries 0, 1, 2 in position order. receiverCount is never reset
            // here and keeps counting across calls.
            if (userSides[slot] && unitKind[(slot << 3) + slotIndex] == 9)
            {
                int unitRef = (slot << 3) + slotIndex;
                int entry = receiverCounts[slot];

                receiverCount++;
                receiverQueuedFlags[entry] = true;
                receiverUnits[entry] = unitRef;
                receiverCounts[slot]++;
            }

            if (stage != 2)
            {
                // ballCarriers[slot] was reset to -1 above; if several units qualify, the last
                // position wins. Because of the remap, only units whose side has group kind 0 can
                // still be type 6.
                if (positionCodes[(slot << 3) + slotIndex] == 6)
                {
                    ballCarriers[slot] = (slot << 3) + slotIndex;
                    flags |= 1;
                }
            }

            moveTargetX[(slot << 3) + slotIndex] = formationX[slot];
            // clipSet moves the whole formation 180 up for group kind 0 and 180 down otherwise.
            // For example, with base (100, 200) and kind 0, position 2 starts at (220, 170).
            moveTargetY[(slot << 3) + slotIndex] = formationY[slot] + clipSet;
            posX[(slot << 3) + slotIndex] = formationX[slot] + unitOffsetX[slotIndex];
            posY[(slot << 3) + slotIndex] = formationY[slot] + membersOffsetY[slotIndex] + clipSet;
            int newUnit;
            resetFlagsAndMotion(newUnit = (slot << 3) + slotIndex);
            textureHeights[newUnit] = 50;
            steerToTarget(newUnit, 24);
            updateFacing(newUnit);
            // This replaces the target set a few lines above with path point 0, offset from the
            // base of the unit's own side; pathX and pathY need an entry 0 by this point.
            moveTargetX[newUnit] = formationX[unitGroup[newUnit]] + pathX[newUnit][0];
            moveTargetY[newUnit] = formationY[unitGroup[newUnit]] + pathY[newUnit][0];
            setUnitState(newUnit, 0);
            reachedPoints[newUnit] = -1;
            // The play is applied a second time, after reset and the new targets; the guard skips
            // units whose chosenAction is still -1.
            if (chosenAction[newUnit] >= 0)
            {
                GameLoop.applyPlay(actions[newUnit][chosenAction[newUnit]], newUnit);
            }
            unitFlags[newUnit] |= 0x4000000;
            // Integer math truncates. For example, a stat of 50 gives 50 * 24 / 100 = 12. On side
            // 1 that becomes 14 at difficulty 1 and 16 at higher difficulties, where 12 * 140 /
            // 100 = 16.8 is truncated. A negative stat byte gives a negative range.
            maxSpeeds[newUnit] = unitStats[newUnit][0] * 24 / 100;
            // Side 1 gets a range bonus scaled by difficulty
            if (unitGroup[newUnit] == 1)
            {
                // Any difficulty other than 0 or 1, including negative values, takes the 140
                // percent branch.
                if (difficulty == 0) {
                    maxSpeeds[newUnit] = maxSpeeds[newUnit];
                } else if (difficulty == 1) {
                    maxSpeeds[newUnit] = maxSpeeds[newUnit] * 120 / 100;
                } else {
                    maxSpeeds[newUnit] = maxSpeeds[newUnit] * 140 / 100;
                }
            }
            // The partner is cleared here so that only the pairing pass below can set one.
            setPartner(newUnit, -1);
            // The count comes from the position, not the unit. For example, position 2 gets 12.
            facingMasks[(slot << 3) + slotIndex] = animCountTable[slotIndex];
            setUnitState((slot << 3) + slotIndex, 0);
            updateAnimation((slot << 3) + slotIndex);
            // animations must already hold a player for every unit of this side.
            animations[(slot << 3) + slotIndex].advance();
            // Type 17 is never remapped, so this tests the loaded type. The type-8 shift reads
            // playTypes[slot] rather than the unit's side.
            if (positionCodes[(slot << 3) + slotIndex] == 17)
            {
                moveTargetY[(slot << 3) + slotIndex] -= 69;
            }

            else if (playTypes[slot] == 5 && positionCodes[(slot << 3) + slotIndex] == 8)
            {
                moveTargetY[(slot << 3) + slotIndex] += 116;
            }

        }

        // Pairing runs as a second pass so that positionCodes and pathX of every unit on this side
        // are final before any unit of the side is compared against them.
        for (int slotIndex = 0; slotIndex < UNITS_PER_SIDE; slotIndex++)
        {
            // Every unit of the side needs at least one action here, and action 0's array needs at
            // least 4 elements for the write further down.
            int[] steps = actions[(slot << 3) + slotIndex][0];
            int unit = (slot << 3) + slotIndex;

            // Pair the unit with the outermost type-3 unit of its base group
            if (partnerIds[unit] >= 0)
            {
                // Only path point 0 is compared.
                int pad = 0;
                int findMin = 0;
                // A unit whose first path X is negative looks for the most negative type-3 unit,
                // otherwise for the most positive one. For example, with the unit at -30 and
                // type-3 units at -60, -20 and 40, it picks the one at -60.
                if (pathX[unit][pad] < 0)
                {
                    findMin = 1;
                }

                // Because bestX starts at 0, a type-3 unit at exactly 0 or on the other side of 0
                // is never picked; if none qualifies, bestIndex stays -1 and no partner is set. On
                // a tie the first one found is kept.
                int bestX = 0;
                int bestIndex = -1;
                for (int s = 0; s < UNITS_PER_SIDE; s++)
                {
                    if (positionCodes[(opponentGroups[unitGroup[unit]] << 3) + s] == 3)
                    {
                        if (findMin == 1)
                        {
                            if (pathX[(opponentGroups[unitGroup[unit]] << 3) + s][pad] < bestX)
                            {
                                bestX = pathX[(opponentGroups[unitGroup[unit]] << 3) + s][pad];
                                bestIndex = s;
                            }
                        }

                        else
                        {
                            if (pathX[(opponentGroups[unitGroup[unit]] << 3) + s][pad] > bestX)
                            {
                                bestX = pathX[(opponentGroups[unitGroup[unit]] << 3) + s][pad];
                                bestIndex = s;
                            }
                        }
                    }
                }

                int targetSlot;
                if (bestIndex == -1)
                {
                    targetSlot = -1;
                }
                else
                {
                    targetSlot = (opponentGroups[unitGroup[unit]] << 3) + bestIndex;
                }

                int chosen = targetSlot;
                if (chosen >= 0)
                {
                    setPartner(unit, chosen);
                    // This writes into action 0's step array, which is the same array held in
                    // actions[unit][0], whether or not action 0 is the chosen one.
                    steps[3] = 1;
                    // On pairing, bits 0x800 and 0x1 are cleared and bits 0x4000 and 0x1000 are
                    // set.
                    unitFlags[unit] &= ~0x801;
                    unitFlags[unit] |= 0x5000;
                }
            }

            // Type-3 units end this pass with targetX back at path point 0 from their side's base,
            // the same value set earlier; it is only assigned when it differs.
            if (partnerIds[unit] >= 0)
            {
                if (positionCodes[unit] == 3)
                {
                    if (moveTargetX[unit] != pathX[unit][0] + formationX[unitGroup[unit]])
                    {
                        moveTargetX[unit] = pathX[unit][0] + formationX[unitGroup[unit]];
                    }
                }
            }

        }
        updateModes[slot] = 3;
    }



	/**
	 * Only row 0 is examined. In mode 0, slots are enabled by clip value. In other modes, only the
	 * first slot whose clip is 13 or 12 is enabled.
	 */
	public static void selectInitialSlots(final int row, final int mode) {
		int found = 0;
		userSides[0] = true;
		userSides[opponentGroups[0]] = false;
		for (int i = 0; i < UNITS_PER_SIDE; ++i) {
			unitIsPlayer[0 + i] = 0;
			if (mode == 0) {
				if (playTypes[0] != 2 && playTypes[0] != 4) {
					if (positionCodes[0 + i] == 6) {
						unitIsPlayer[0 + i] = 1;
					}
				}
				else if (positionCodes[0 + i] == 15 || positionCodes[0 + i] == 17) {
					unitIsPlayer[0 + i] = 1;
				}
			}
			else if (found == 0 && (positionCodes[0 + i] == 13 || positionCodes[0 + i] == 12)) {
				found = 1;
				unitIsPlayer[0 + i] = 1;
			}
		}
	}
	
	/**
	 * Exactly one slot ends up alive and gets bit 0x8000. The flags of the other slots are left as
	 * they are.
	 */
	public static void focusSlot(final int slot) {
		for (int i = 0; i < UNITS_PER_SIDE; ++i) {
			if (slot == i) {
				unitIsPlayer[i] = 1;
				unitFlags[i] |= 0x8000;
			}
			else {
				unitIsPlayer[i] = 0;
			}
		}
		focusedSlot = slot;
	}
	
	public static int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
		final int dx = x1 - x2;
		final int dy = y1 - y2;
		return dx * dx + dy * dy;
	}
	
	// Approximates the length of the vector (dx, dy) without a square root.
	private static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dy >= dx) {
			if (dy == 0) {
				return 0;
			}
			return dy + (dx * dx * 110 / dy >> 8);
		}
		else {
			if (dx == 0) {
				return 0;
			}
			return dx + (dy * dy * 110 / dx >> 8);
		}
	}
	
	/**
	 * Returns a global slot index (side * 8 + i). Clip values 0, 15 and 17 qualify. Returns
	 * -1 when the side has none.
	 */
	public static int findQuarterback(final int side) {
		for (int i = 0; i < UNITS_PER_SIDE; ++i) {
			if (positionCodes[(side << 3) + i] == 0 || positionCodes[(side << 3) + i] == 17 || positionCodes[(side << 3) + i] == 15) {
				return (side << 3) + i;
			}
		}
		return -1;
	}
	
	public static int findHolder(final int side) {
		for (int i = 0; i < UNITS_PER_SIDE; ++i) {
			if (positionCodes[0 + i] == 16) {
				return 0 + i;
			}
		}
		return -1;
	}
	
	public static int getBallCarrier() {
		if (ballCarriers[0] != -1) {
			return ballCarriers[0];
		}
		if (ballCarriers[1] != -1) {
			return ballCarriers[1];
		}
		return -1;
	}
	
	/**
	 * Queue positions 0 to 2 each get their own bit after 0x70 is cleared. Positions 3 and 4 only
	 * have the bits cleared.
	 */
	private static void activateSide(final int side) {
		if (updateModes[side] == 0) {
			resetSide(side);
		}
		for (int i = 0; i < 5; ++i) {
			if (receiverUnits[i] != -1) {
				final int slot = receiverUnits[i];
				unitFlags[slot] &= ~0x70;
				switch (i) {
				case 0:
					unitFlags[slot] |= 0x10;
					break;
				case 1:
					unitFlags[slot] |= 0x20;
					break;
				case 2:
					unitFlags[slot] |= 0x40;
					break;
				default:
					break;
				}
			}
		}
		// updateModes is 1 after a reset or holdSide and 2 after activation or releaseSide.
		updateModes[side] = 2;
	}
	
	private static void resetSide(final int side) {
		for (int i = 0; i < UNITS_PER_SIDE; ++i) {
			resetUnit((side << 3) + i);
		}
		updateModes[side] = 1;
	}

	public static void holdSide(final int side)
	{
		updateModes[side] = 1;
		for (int i = 0; i < UNITS_PER_SIDE; ++i)
		{
			animations[(side << 3) + i].paused = true;
		}
	}

	public static void releaseSide(final int side) {
		updateModes[side] = 2;
		for (int i = 0; i < UNITS_PER_SIDE; ++i) {
			resetPaused((side << 3) + i);
		}
	}

	public static boolean isSideOnSpots(final int side) {
		int i = 0;
		while (i < UNITS_PER_SIDE) {
			final int slot = (side << 3) + i;
			if (posX[slot] != moveTargetX[slot] || posY[slot] != moveTargetY[slot]) {
				return false;
			}
			// Only cell types 0, 16, 17 and 27 let a slot count as done.
			switch (unitStates[slot]) {
			case 0:
			case 16:
			case 17:
			case 27: {
				++i;
				continue;
			}
			default:
				return false;
			}
		}
		return true;
	}

	public static boolean checkAndResetSide(final int side) {
		// The result is taken first because resetSide reinitialises every slot.
		final boolean rowComplete = isSideOnSpots(side);
		resetSide(side);
		return rowComplete;
	}

	public static int pickPlay(final int side) {
		if (stage == 2 && side == 1) {
			if (groupKind[side] == 0) {
				return 0;
			}
			return 64;
		}
		else if (stage == 3 && side == 1) {
			if (groupKind[side] == 0) {
				return 60;
			}
			return 62;
		}
		else if (side == 0) {
			if (dialogType == 61) {
				stage = 4;
			}
			else if (stage == 4 && groupKind[side] == 0) {
				stage = 1;
			}
			return dialogType;
		}
		else if (stage == 4) {
			if (groupKind[side] == 0) {
				return 61;
			}
			return 63;
		}
		else if (groupKind[side] == 0) {
			return pickRandomByte(playData[67], side);
		}
		else {
			return pickRandomByte(playData[68], side);
		}
	}
	
	public static void initSlotTables(final int playerIdx, final int kind) {
		playerSide[playerIdx] = kind;
		if (playerIdx == 0) {
			opponentGroups[playerIdx] = 1;
		}
		else if (playerIdx == 1) {
			opponentGroups[playerIdx] = 0;
		}
		rosters[playerIdx] = new short[1][];
		for (int i = 0; i < 1; ++i) {
			rosters[playerIdx][i] = new short[17];
			rosters[playerIdx][i][1] = 10;
			rosters[playerIdx][i][2] = 20;
			rosters[playerIdx][i][4] = 75;
			rosters[playerIdx][i][5] = 215;
			rosters[playerIdx][i][6] = 18;
			rosters[playerIdx][i][7] = 80;
			if (rosters[playerIdx][i][1] == 15) {
				rosters[playerIdx][i][8] = 90;
			}
			else {
				rosters[playerIdx][i][8] = 90;
				if (rosters[playerIdx][i][8] < 70) {
					rosters[playerIdx][i][8] = 70;
				}
			}
			if (gameMode == 1 || gameMode == 4) {
				for (int j = 0; j < 9; ++j) {
					// Entries 8 to 16 of the 17-entry path receive 9 bonus values.
					rosters[playerIdx][i][8 + j] += difficultyBonus[i * 9 + j];
				}
			}
		}
	}
	
	public static void updateSlotTimers(final int row, final long delta) {
		updateSlots(row, delta, 0, 8);
	}
	
	public static void updateSlots(final int row, final long delta, final int from, final int to) {
		for (int i = from; i < to; ++i) {
			final int slot = (row << 3) + i;
			// Idle slots count down their cooldown, clamped at 0. They move only while the
			// remaining squared distance is at least one step squared.
			if (unitIsPlayer[slot] != 1 && slot != getBallCarrier()) {
				if (stateTimers[slot] > 0L) {
					stateTimers[slot] -= delta;
					if (stateTimers[slot] < 0L) {
						stateTimers[slot] = 0L;
					}
				}
				if (!updateState(slot)) {
					final int speedSquared = velX[slot] * velX[slot] + velY[slot] * velY[slot];
					if (distanceSquared(posX[slot], posY[slot], moveTargetX[slot], moveTargetY[slot]) >= speedSquared) {
						steerToTarget(slot, maxSpeeds[slot]);
						applyVelocity(slot, maxSpeeds[slot]);
					}
				}
			}
			else {
				// Bits 24 and 25 are cleared before update, so for these slots the catch and
				// take-ball checks below only fire if update sets them again.
				unitFlags[slot] &= 0xFCFFFFFF;
				update(slot, updateModes[row], delta);
			}
			if ((unitFlags[slot] & 0x1000000) != 0x0) {
				tryCatchBall(slot);
			}
			else if (unitIsPlayer[(row << 3) + i] == 1 && stage == 3 && groupKind[row] == 1) {
				tryCatchBall((row << 3) + i);
			}
			if ((unitFlags[slot] & 0x2000000) != 0x0) {
				tryTakeBall(slot);
			}
		}
	}
	
	public GameCanvas() {
		stateQueueHead = 0;
		stateQueueTail = 0;
		stateChangePending = false;
		firstPaint = true;
		stateQueue = new int[8];
		this.clearKeys();
		inputState = 0;
		currentTime = System.currentTimeMillis();
		runFlags |= 1;
		System.gc();
		enqueue(startGameId);
		soundData = new Object[8];
		lockFlags = new boolean[8];
	}
	
	public final void run() {
		try {
			Edition.init(GloftNF11.instance, this, 128, 160);
			while ((runFlags & 0x1) != 0x0) {
				try {
					System.gc();
					Thread.sleep(1L);
				}
				catch (Exception e) {}
				previousTime = currentTime;
				currentTime = System.currentTimeMillis();
				frameDelta = currentTime - previousTime;
				if (notifyCountdown != 0) {
					--notifyCountdown;
				}
				// showNotify sets this to 4, so help and pause are raised on the third loop after
				// the canvas reappears. The counter then stops at 0.
				if (notifyCountdown == 1) {
					screenDirty = true;
					contentDirty = true;
				}
				++frameCounter;
				// The step is capped so that a long stall, such as returning from hide, advances
				// the game by at most 400 ms.
				if (frameDelta > 400L) {
					frameDelta = 400L;
				}
				if ((runFlags & 0x2) == 0x0) {
					paintPending = true;
					this.repaint();
					// The paint call clears paintPending, so game logic never runs while a frame
					// is being drawn.
					while (paintPending) {
						Thread.sleep(1L);
					}
				}
				// Presses and releases from the 16-entry ring are folded into one XOR mask. A
				// press sets bits that are not already all set, and a release clears bits that are
				// set.
				int pressed = 0;
				while (queueHead != queueTail) {
					final int type = keyEventTypes[queueHead];
					final int mask = keyEventMasks[queueHead] & Integer.MAX_VALUE;
					if (type == 1) {
						if (((inputState ^ pressed) & mask) != mask) {
							pressed ^= mask;
						}
					}
					else if (((inputState ^ pressed) & mask) != 0x0) {
						pressed ^= mask;
					}
					queueHead = (queueHead + 1 & 0xF);
				}
				// prevKeys keeps the previous frame's state so that callers can detect edges.
				prevKeys = inputState;
				inputState ^= pressed;
				// Releases are only queued after this frame's state is applied. A key pressed and
				// released between two frames is therefore still seen as held for one frame.
				synchronized (this) {
					for (int i = 0; i < eventCount; ++i) {
						this.queueKeyEvent(keyCodeQueue[i], 0);
					}
					eventCount = 0;
				}
				final long elapsed = currentTime - previousTime;
				try {
					// This pads each frame to at least minFrameTime ms, measured from the start of
					// the loop. A negative elapsed time, from the clock going back, skips the
					// sleep.
					if (elapsed < minFrameTime && elapsed >= 0L) {
						Thread.sleep(minFrameTime - elapsed);
					}
				}
				catch (Exception e) {}
			}
		}
		catch (Exception ex) {}
		this.persistState(true);
		Display.getDisplay(GloftNF11.instance).setCurrent(null);
		GloftNF11.instance.destroyApp(true);
	}
	
	public final void paint(final Graphics screenGraphics) {
		if ((runFlags & 0x2) == 0x0) {
			GameCanvas.screenGraphics = screenGraphics;
			// Key sequence that toggles the cheat mode.
			int[] cheatSequence = { 512, 2, 512, 4, 512 };
			// A negative index marks a step that was just matched. The next paint makes it
			// positive without reading keys, so one held key cannot match two steps. Finishing the
			// sequence toggles cheat mode, and turning it off raises pause and help.
			if (cheatIndex < 0) {
				if ((cheatIndex = -cheatIndex) >= cheatSequence.length) {
					cheatIndex = 0;
					if (!(cheatEnabled = !cheatEnabled)) {
						contentDirty = true;
						screenDirty = true;
					}
				}
			}
			else if (isKeyHeld(cheatSequence[cheatIndex])) {
				// Keys are cleared so that the matched key does not also count toward the next
				// step.
				this.clearKeys();
				System.out.print("+ ");
				cheatIndex = -(cheatIndex + 1);
			}
			else if (isKeyHeld(-1) && cheatIndex > 0) {
				cheatIndex = 0;
			}
			// Event 3 runs once before events 1 and 2. A handled redraw request re-arms it.
			if (firstPaint) {
				this.handleStateEvent(3);
				firstPaint = false;
			}
			this.handleStateEvent(1);
			this.handleStateEvent(2);
			if (cheatEnabled) {
				GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(0, 0, 40, 10);
				GameCanvas.screenGraphics.setColor(65280);
				GameCanvas.screenGraphics.drawString("cheat", 0, 0, 0);
			}
			if (stateChangePending) {
				this.handleStateEvent(5);
				stateChangePending = false;
				firstPaint = true;
				if (stateQueueHead != stateQueueTail) {
					// Steps one frame toward stateQueueTail per redraw, wrapping within 0..7.
					stateQueueHead = (stateQueueHead + 1 & 0x7);
				}
			}
		}
		// This is cleared even when drawing is skipped, so run() never waits on a paint that does
		// nothing.
		paintPending = false;
	}
	
	public final void showNotify() {
		// This starts the countdown in run() that re-raises help and pause a few frames later.
		notifyCountdown = 4;
		timersFrozen = 0;
		this.handleStateEvent(9);
		screenDirty = true;
		contentDirty = true;
		if ((matchState == 9 && menuItemCount != 4) || matchState == 26 || matchState == 27 || matchState == 15) {
			if (matchState == 26 || matchState == 27) {
				for (int i = 0; i < 3; ++i) {
					savedBufferB[i] = defaultBuffers[i];
					savedBufferA[i] = defaultBuffers[i];
					savedBufferC[i] = defaultBuffers[i];
				}
				savedPlayColumn = playColumn;
				savedPlayKind = playKind;
				savedPlayRow = playRow;
				savedChoiceState = matchState;
			}
			openPauseMenu();
		}
		else {
			if (currentScreen == 1) {
				cursorRow = 1;
				menuSelection = 0;
			}
			if (pauseMenuOpen) {
				menuSelection = 0;
				dialogType = 0;
				if (exitConfirmOpen) {
					dialogType = 1;
				}
				if (quitConfirmOpen) {
					dialogType = 1;
				}
			}
		}
	}
	
	public final void hideNotify() {
		if (currentScreen == 63) {
			this.persistState(true);
		}
		stopSound(currentMusic);
		timersFrozen = 1;
		this.handleStateEvent(8);
	}
	
	protected final void keyPressed(final int keyCode) {
		this.queueKeyEvent(mapKeyToAction(keyCode), 1);
	}
	
	protected final synchronized void keyReleased(final int keyCode) {
		// The release queue holds 16 entries. When it is full, clearKeys is called before adding.
		if (eventCount >= 16) {
			this.clearKeys();
		}
		keyCodeQueue[eventCount++] = mapKeyToAction(keyCode);
	}
	
	/**
	 * Each key maps to a single bit. Unknown codes map to 0, so they change no key state.
	 */
	private static int mapKeyToAction(final int keyCode) {
		switch (keyCode) {
		case 48: {
			return 1;
		}
		case 49: {
			return 2;
		}
		case 50: {
			return 4;
		}
		case 51: {
			return 8;
		}
		case 52: {
			return 16;
		}
		case 53: {
			return 64;
		}
		case 54: {
			return 32;
		}
		case 55: {
			return 128;
		}
		case 56: {
			return 256;
		}
		case 57: {
			return 512;
		}
		case 42: {
			return 2048;
		}
		case 35: {
			return 1024;
		}
		case -7: {
			return 4096;
		}
		case -5: {
			return 65536;
		}
		case -6: {
			return 262144;
		}
		case -2: {
			return 131072;
		}
		case -1: {
			return 16384;
		}
		case -3: {
			return 32768;
		}
		case -4: {
			return 8192;
		}
		case 24: {
			return 1048576;
		}
		case 23: {
			return 524288;
		}
		default: {
			return 0;
		}
		}
	}

	private static InputStream openResourceStream(String path) {
		return (GloftNF11.instance).getClass().getResourceAsStream(new String(path));
	}

    /**
     * Called by every paint of the menu loader. Its loading steps release or replace everything
     * the menus draw with, so there is nothing left here to free.
     */
    private static void clearJunk() {
    }

    /**
     * The snap (or the kick): the live play starts, the defence held in its stance is let go,
     * and the key that snapped the ball is dropped so that it does not also throw it. The CPU
     * snaps in GameLoop.stepUnit; GameLoop calls it at a kick.
     */
    static void beginPlay() {
        clearKeys();
        releaseSide(groupKind[0] == 1 ? 0 : 1);
        matchState = 16;
    }

    /**
     * A unit passes from the CPU to the user only while the play is set or live (phase 2), not
     * during the walk-in or after the end of the play.
     */
    private static boolean isPlayActive() {
        return phase == 2;
    }

    /**
     * The passer waiting in his stance catches the snap once the ball is his; the drop-back
     * follows from the catch.
     */
    private static void handleCatchState(int unit) {
        if (ballCarriers[unitGroup[unit]] == unit) {
            setUnitState(unit, 5);
        }
    }
}
