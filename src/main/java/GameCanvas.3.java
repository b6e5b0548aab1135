import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas whose menus run as a state machine over the static fields. handleMenu paints
 * and updates whichever state is current.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics screenGraphics;
    private static int optionToggle;
    public static long lastFrameTime;
    public static int frameCounter;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int gameType;
    public static int lastSelection;
    public static int auxValue;
    private static int leagueSaved;
    private static int userTeam;
    public static int pendingValue;
    public static int pendingIndex;
    public static int leagueMatch;
    public static int cupMatch;
    /**
     * redrawContent asks for the changing body and redrawScreen for the static parts. Each paint
     * case clears them once drawn.
     */
    public static boolean redrawContent;
    public static boolean redrawScreen;
    /**
     * Ten bytes per league match. Byte 0 holds home goals and byte 1 away goals, and a negative
     * byte 0 means the match is unplayed.
     */
    public static byte[] leagueScores;
    /**
     * Four bytes per cup match: two team indices and their two scores, each negative while
     * unknown.
     */
    public static byte[] cupData;
    /**
     * Twelve team indices compared against group rows to mark cup qualifiers.
     */
    public static int[] cupQualifiers;
    public static byte[] teamData;
    private static int mainMenuChoice;
    static int menuTimer;
    public static Image backgroundImage;
    private static Image frameImage;
    public static Image menuImage;
    private static GameSprite splashSprite;
    private static Image bufferImage;
    public static Image iconImage;
    public static GameSprite versusSprite;
    /**
     * Four rating bytes per team, indexed team * 4 + stat.
     */
    private static byte[] teamRatings;
    /**
     * Four bytes per league match over 256 matches. Byte 0 is the home team, byte 1 the away team
     * and byte 2 the match-day index.
     */
    public static byte[] leagueSchedule;
    /**
     * Setup states (10, 15, 17, 19, 22, 34, 38, 49, 53, 55, 57, 62, 72) initialise and then fall
     * through into the state numbered after them.
     */
    public static int state;
    public static int returnState;
    private static int dialogNextState;
    public static boolean inputLocked;
    /**
     * The highlighted list position is cursor + scrollOffset.
     */
    public static int cursor;
    public static int scrollOffset;
    public static int itemCount;
    public static int groupIndex;
    public static int groupCount;
    private static int savedCursor;
    private static int savedScrollOffset;
    private static int savedGroupIndex;
    public static int homeTeam;
    public static int awayTeam;
    private static int homeController;
    private static int awayController;
    private static int dialogTitleId;
    private static int dialogMessageId;
    private static boolean listDirty;
    public static String selectedOptionLabel;
    public static int helpPage;
    /**
     * Eight groups of four rows each. Each row starts with the team index, followed by the counts
     * shown in the table.
     */
    static short[][][] groupTables;
    /**
     * Sixteen fixture slots for the listed team, with away fixtures stored negated.
     */
    private static int[] teamMatches;
    private static boolean editingAwayTeam;
    /**
     * Eight entries per bracket half, each a cup match index.
     */
    private static int[] bracketSlots;
    /**
     * Fourteen cup matches, two per bracket page.
     */
    private static int[] cupMatchOrder;
    private static int[] optionTextIds;
    private static int[] roundNameIds;
    private static int[] teamLabelIds;
    static int[] teamNameIds;
    private static int[] teamShortNameIds;
    private static int[] matchDayNameIds;
    private static int[] groupNameIds;
    private static int matchMode;
    private static Image splashImage;
    public static int creditsScroll;
    public static String creditsText;
    private static int prematchChoice;
    public static int nextMode;
    public static int previousCursor;
    public static byte extrasOpened;
    private static int teamArrowPhase;
    private static int optionArrowPhase;
    private static boolean menuMusicPending;
    public static String homeTeamName;
    public static String awayTeamName;
    public static String homeTeamShortName;
    public static String awayTeamShortName;
    public static boolean userPlaysHome;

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
            switch (state) {
                case 1:
                    drawBackground(screenGraphics);
                    MenuHelper.drawDialog(screenGraphics, dialogTitleId, dialogMessageId);
                    return;
                case 2:
                    // On the first content paint of the splash, data is saved with false and the
                    // list position recorded. The menu music starts at most once.
                    if (redrawContent) {
                        persistData(false);
                        lastSelection = cursor + scrollOffset;
                        if (menuMusicPending) {
                            playSound(0, false, 2);
                            menuMusicPending = false;
                        }
                        redrawContent = false;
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
                        drawBackground(screenGraphics);
                        int offset = 0;
                        if (!ExtraMode.isEnabled()) {
                            MenuHelper.drawMenu(screenGraphics, 7, 675);
                            return;
                        }
                        MenuHelper.drawMenu(screenGraphics, 7, 488);
                        return;
                    }
                case 11:
                    drawBackground(screenGraphics);
                    // redrawContent repaints the rating chart, and redrawScreen also repaints the
                    // four panels and the title. The team boxes and arrows are repainted every
                    // frame.
                    if (redrawContent) {
                        if (redrawScreen) {
                            fillPanel(screenGraphics, 5, 20, 44, 12, 1517140);
                            fillPanel(screenGraphics, 79, 20, 44, 13, 1517140);
                            fillPanel(screenGraphics, 5, 62, 44, 10, 1517140);
                            fillPanel(screenGraphics, 79, 62, 44, 10, 1517140);
                        }
                        screenGraphics.setClip(0, 78, 128, 47);
                        restoreBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(2245768);
                        screenGraphics.fillRoundRect(1, 77, 126, 70, 3, 3);
                        drawText(screenGraphics, "P1", 27, 31, 12, 1);
                        drawText(screenGraphics, "HOME", 27, 71, 12, 1);
                        drawText(screenGraphics, "CPU", 102, 31, 12, 1);
                        drawText(screenGraphics, "AWAY", 102, 71, 12, 1);
                        int textX = 0;
                        int textY = 0;
                        int barX = 0;
                        int barY = 0;
                        int barWidth = 0;
                        int barHeight = 0;
                        int barColor = 0;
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
                        int homeOffsetX = 0;
                        int homeOffsetY = 0;
                        int homeTop = 112;
                        int homeRight = 64;
                        int awayOffsetX = 0;
                        int awayOffsetY = 0;
                        int homeBottom = 112;
                        int homeLeft = 64;
                        int awayTop = 112;
                        int awayRight = 64;
                        int awayBottom = 112;
                        int awayLeft = 64;
                        // teamRatings holds four bytes per team, indexed team * 4 + stat. Stats
                        // 0..3 push the top, right, bottom and left corners, in the same order as
                        // the OVE, OFF, DEF and SP labels.
                        for (int stat = 0; stat < 4; stat++) {
                            byte homeValue;
                            if ((homeValue = teamRatings[(homeTeam << 2) + stat]) < 50) {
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
                            if ((awayValue = teamRatings[(awayTeam << 2) + stat]) < 50) {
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
                        if (redrawScreen) {
                            drawTitleBar(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, getText(1538), 64, 12, 12, 1);
                        }
                        redrawContent = false;
                        redrawScreen = false;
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
                    if (teamArrowPhase++ >= 4) {
                        teamArrowPhase = 0;
                    }
                    screenGraphics.setColor(2245768);
                    screenGraphics.fillRoundRect(2, 36, 52, 23, 3, 3);
                    screenGraphics.fillRoundRect(72, 36, 53, 23, 3, 3);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRoundRect(2, 36, 52, 23, 3, 3);
                    screenGraphics.drawRoundRect(72, 36, 53, 23, 3, 3);
                    drawText(screenGraphics, getText(teamLabelIds[homeTeam]), 30, 53, 12, 1);
                    drawText(screenGraphics, getText(teamLabelIds[awayTeam]), 101, 53, 12, 1);
                    // This clears the strip between the two team boxes so the moving arrow leaves
                    // no trail.
                    screenGraphics.setClip(56, 37, 16, 23);
                    restoreBackground(screenGraphics);
                    screenGraphics.setClip(0, 0, 128, 160);
                    if (editingAwayTeam) {
                        drawTeamArrow(screenGraphics, 67 - (teamArrowPhase >> 1), 48, 8, 5, true);
                        drawTeamArrow(screenGraphics, 101, 39 - (teamArrowPhase >> 1), 1, 5, true);
                        drawTeamArrow(screenGraphics, 101, 57 + (teamArrowPhase >> 1), 4, 5, true);
                        return;
                    }
                    drawTeamArrow(screenGraphics, 60 + (teamArrowPhase >> 1), 48, 2, 5, true);
                    drawTeamArrow(screenGraphics, 27, 38 - (teamArrowPhase >> 1), 1, 5, true);
                    drawTeamArrow(screenGraphics, 27, 58 + (teamArrowPhase >> 1), 4, 5, true);
                    return;
                case 16:
                    drawBackground(screenGraphics);
                    MenuHelper.drawMenu(screenGraphics, 8, 1039);
                    return;
                case 18:
                    {
                        drawBackground(screenGraphics);
                        Graphics screen = screenGraphics;
                        // The 128x730 credits image is rendered once and cached in MenuHelper.
                        // Pressing back in state 18 drops it, so the next visit rebuilds it from
                        // freshly read text.
                        if (MenuHelper.creditsImage == null) {
                            (MenuHelper.creditsGraphics = (MenuHelper.creditsImage = Image.createImage(128, 730)).getGraphics()).setColor(2245768);
                            MenuHelper.creditsGraphics.fillRect(0, 0, 128, 730);
                            // the credits text holds a placeholder that is replaced by the MIDlet version
                            int indexOf = (creditsText = creditsText.replace('$', 'a')).indexOf(37);
                            String appProperty;
                            // When the descriptor has no MIDlet-Version, "0.0.0" is inserted
                            // instead.
                            if ((appProperty = ((MIDlet) GloftNF11.instance).getAppProperty("MIDlet-Version")) == null) {
                                appProperty = "0.0.0";
                            }
                            // This cuts out the '%' and the two characters after it, so the text
                            // must hold '%' followed by at least two characters. For example
                            // "v%xx." with version 1.2.0 becomes "v1.2.0.".
                            creditsText = new StringBuffer().append(creditsText.substring(0, indexOf)).append(appProperty)
                                    .append(creditsText.substring(indexOf + 3)).toString();
                            drawWrappedText(MenuHelper.creditsGraphics, creditsText, 64, 0, 128, 730, 9, 1);
                        }
                        if (redrawContent) {
                            drawTitleBar(screen, 0, 2, 128);
                            drawText(screen, getText(472), 64, 12, 12, 1);
                            screen.setClip(0, 22, 128, 116);
                            screen.setColor(2245768);
                            screen.fillRect(0, 22, 128, 116);
                            // The image starts with its top at y=138, the bottom of the 22..138
                            // clip window, and rises as creditsScroll goes negative.
                            screen.drawImage(MenuHelper.creditsImage, 0, 138 + creditsScroll, 0);
                        }
                        return;
                    }
                case 20:
                    leftSoftKey = -1;
                    drawBackground(screenGraphics);
                    MenuHelper.drawMenu(screenGraphics, 8, 1075);
                    return;
                case 23:
                    drawBackground(screenGraphics);
                    if (redrawContent) {
                        // While the list content is redrawn, homeTeam follows the highlighted row
                        // so the chosen team's data is current.
                        homeTeam = scrollOffset + cursor;
                    }
                    screenGraphics.setClip(0, 0, 128, 160);
                    MenuHelper.drawMenu(screenGraphics, 5, 1538);
                    return;
                case 35:
                    drawBackground(screenGraphics);
                    if (redrawContent) {
                        if (redrawScreen) {
                            drawTitleBar(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, getText(1087), 64, 12, 12, 1);
                        }
                        screenGraphics.setClip(25, 17, 77, 13);
                        restoreBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawText(screenGraphics, getText(teamNameIds[groupIndex]), 64, 30, 13, 1);
                        screenGraphics.setClip(0, 33, 128, 84);
                        restoreBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawText(screenGraphics, getText(2216), 4, 48, 13, 4);
                        drawText(screenGraphics, getText(2222), 20, 48, 13, 4);
                        drawText(screenGraphics, getText(2227), 50, 48, 13, 4);
                        drawText(screenGraphics, getText(2231), 89, 48, 13, 4);
                        int matchesShown = 0;
                        for (int row = 0; row < 5; row++) {
                            int column = 0;
                            int rowOffset = 0;
                            // Rows are 12 px apart starting at y=53. For example, row 2 draws its
                            // bar at 77 and its text at 87.
                            int rowY = 58 + row * 12;
                            rowY -= 5;
                            int matchIndex = scrollOffset + row;
                            // negative entries are away matches
                            int match = teamMatches[matchIndex];
                            String prefix = "VS";
                            byte opponent = leagueSchedule[(Math.abs(match) << 2) + 1];
                            if (match < 0) {
                                prefix = "AT";
                                opponent = leagueSchedule[Math.abs(match) << 2];
                            }
                            try {
                                byte matchDay = leagueSchedule[(Math.abs(match) << 2) + 2];
                                if (row == cursor) {
                                    drawSelectionBar(screenGraphics, 10, rowY, 107, 10);
                                }
                                drawText(screenGraphics, new StringBuffer().append("").append(matchIndex + 1).toString(), 6, rowY + 10, 12, 4);
                                drawText(screenGraphics, getText(matchDayNameIds[matchDay]), 20, rowY + 10, 12, 4);
                                drawText(screenGraphics, new StringBuffer().append(prefix).append(" ").append(getText(teamShortNameIds[opponent])).toString(), 50,
                                        rowY + 10, 12, 4);
                            } catch (Exception ignored) {}
                            // The result letter is from the listed team's view. For an away
                            // fixture (match < 0), a higher home score counts as a loss.
                            if (leagueScores[Math.abs(match) * 10] >= 0) {
                                String outcome;
                                if (leagueScores[Math.abs(match) * 10] > leagueScores[Math.abs(match) * 10 + 1]) {
                                    if (match < 0) {
                                        outcome = "L";
                                    } else {
                                        outcome = "W";
                                    }
                                } else if (leagueScores[Math.abs(match) * 10] < leagueScores[Math.abs(match) * 10 + 1]) {
                                    if (match < 0) {
                                        outcome = "W";
                                    } else {
                                        outcome = "L";
                                    }
                                } else {
                                    outcome = "D";
                                }
                                drawText(screenGraphics, new StringBuffer().append(outcome).append(leagueScores[Math.abs(match) * 10]).append("-")
                                        .append(leagueScores[Math.abs(match) * 10 + 1]).toString(), 104, rowY + 10, 12, 1);
                            } else {
                                drawText(screenGraphics, "-", 104, rowY + 10, 12, 1);
                            }
                        }
                        redrawContent = false;
                        redrawScreen = false;
                    }
                    drawArrow(screenGraphics, 10, 25, 8, 5, true);
                    drawArrow(screenGraphics, 118, 25, 2, 5, true);
                    drawArrow(screenGraphics, 64, 33, 1, 5, true);
                    drawArrow(screenGraphics, 64, 122, 4, 5, true);
                    return;
                case 39:
                    drawBackground(screenGraphics);
                    if (redrawContent) {
                        drawTitleBar(screenGraphics, 0, 2, 128);
                        drawText(screenGraphics, getText(1341), 64, 12, 12, 1);
                        screenGraphics.setClip(0, 99, 128, 32);
                        restoreBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        for (int option = 0; option < 2; option++) {
                            screenGraphics.setClip(0, 0, 128, 160);
                            if (option == cursor) {
                                drawSelectionBar(screenGraphics, 11, 102 + option * 13, 104, 10);
                            }
                            if (option == 0) {
                                drawText(screenGraphics, getText(1358), 64, 112, 12, 1);
                            } else {
                                drawText(screenGraphics, getText(1368), 64, 125, 12, 1);
                            }
                        }
                        drawText(screenGraphics, "VS", 64, 44, 12, 1);
                        drawText(screenGraphics, getText(teamNameIds[leagueSchedule[leagueMatch << 2]]), 64, 30, 12, 1);
                        drawText(screenGraphics, getText(teamNameIds[leagueSchedule[(leagueMatch << 2) + 1]]), 64, 56, 12, 1);
                        redrawContent = false;
                        redrawScreen = false;
                        return;
                    }
                    break;
                case 50:
                    drawBackground(screenGraphics);
                    if (redrawContent) {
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
                                if (((groupTables[groupIndex][order[pos]][1] << 2) + groupTables[groupIndex][order[pos]][3]) * 1000 + groupTables[groupIndex][order[pos]][4]
                                        < ((groupTables[groupIndex][order[next]][1] << 2) + groupTables[groupIndex][order[next]][3]) * 1000 + groupTables[groupIndex][order[next]][4]) {
                                    int tmp = order[pos];
                                    order[pos] = order[next];
                                    order[next] = tmp;
                                    swapped = 1;
                                }
                            }
                        }
                        screenGraphics.setClip(0, 36, 128, 70);
                        restoreBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        if (redrawScreen) {
                            drawTitleBar(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, new StringBuffer().append(getText(408)).append(" ").append(getText(1101)).toString(), 64, 12, 12,
                                    1);
                        }
                        drawText(screenGraphics, getText(2486), 14, 63, 12, 1);
                        drawText(screenGraphics, getText(2207), 42, 63, 12, 1);
                        drawText(screenGraphics, getText(2492), 93, 63, 12, 1);
                        drawText(screenGraphics, getText(2462), 119, 63, 12, 1);
                        String title;
                        // There are eight groups. Indices 0..3 and 4..7 use different heading
                        // texts but share the same four group names through groupIndex % 4.
                        if (groupIndex < 4) {
                            title = new StringBuffer().append(getText(2422)).append(" ").append(getText(groupNameIds[groupIndex % 4])).toString();
                        } else {
                            title = new StringBuffer().append(getText(2426)).append(" ").append(getText(groupNameIds[groupIndex % 4])).toString();
                        }
                        drawText(screenGraphics, title, 64, 49, 12, 1);
                        for (int rank = 0; rank < 4; rank++) {
                            short team = groupTables[groupIndex][order[rank]][0];
                            String mark = "";
                            if (rank == 0) {
                                // Columns 1, 2 and 3 together count games played, and 8 means the
                                // leader has played them all. Otherwise the leader is marked when
                                // its column 1 exceeds what the runner-up could reach by adding
                                // all its remaining games. For example, a runner-up with 3 in
                                // column 1 and 6 played can reach 3 + 2 = 5, so a leader with 6 is
                                // marked.
                                if (groupTables[groupIndex][order[rank]][1] + groupTables[groupIndex][order[rank]][2] + groupTables[groupIndex][order[rank]][3] == 8) {
                                    mark = "Z-";
                                } else if (groupTables[groupIndex][order[rank]][1] > groupTables[groupIndex][order[rank + 1]][1]
                                        + (8 - (groupTables[groupIndex][order[rank + 1]][1] + groupTables[groupIndex][order[rank + 1]][2] + groupTables[groupIndex][order[rank + 1]][3]))) {
                                    mark = "X-";
                                }
                            } else if (rank < 3 && getLeagueProgress() > 255) {
                                MenuHelper.loadCupData();
                                for (int slot = 0; slot < 12; slot++) {
                                    if (cupQualifiers[slot] == team) {
                                        mark = "Y-";
                                    }
                                }
                            }
                            int rowY = 75 + rank * 9;
                            if (rank == cursor) {
                                drawSelectionBar(screenGraphics, 10, rowY - 10, 107, 10);
                            }
                            drawText(screenGraphics, new StringBuffer().append("").append(rank + 1).toString(), 14, rowY, 12, 1);
                            drawText(screenGraphics, new StringBuffer().append(mark).append(getText(teamShortNameIds[team])).toString(), 31, rowY, 12, 4);
                            drawText(screenGraphics, new StringBuffer().append("").append(groupTables[groupIndex][order[rank]][1]).append("-")
                                    .append(groupTables[groupIndex][order[rank]][2]).append("-").append(groupTables[groupIndex][order[rank]][3]).toString(), 93, rowY, 12,
                                    1);
                            drawText(screenGraphics, new StringBuffer().append("").append(groupTables[groupIndex][order[rank]][4]).toString(), 116, rowY, 12, 1);
                        }
                        redrawContent = false;
                        redrawScreen = false;
                    }
                    drawArrow(screenGraphics, 15, 44, 8, 5, true);
                    drawArrow(screenGraphics, 113, 44, 2, 5, true);
                    drawArrow(screenGraphics, 64, 30, 1, 5, true);
                    drawArrow(screenGraphics, 64, 111, 4, 5, true);
                    return;
                case 54:
                    drawBackground(screenGraphics);
                    drawHelpPage(screenGraphics);
                    return;
                case 56:
                    drawBackground(screenGraphics);
                    if (redrawContent) {
                        screenGraphics.setClip(0, 0, 128, 140);
                        restoreBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawTitleBar(screenGraphics, 0, 2, 128);
                        drawText(screenGraphics, getText(1111), 64, 12, 12, 1);
                        drawArrow(screenGraphics, 5, 25, 8, 5, true);
                        drawArrow(screenGraphics, 123, 25, 2, 5, true);
                        drawWrappedText(screenGraphics, getText(5690), 64, 15, 128, 20, 9, 1);
                        int column = 0;
                        int roundSlot;
                        // Pages 0..2 and 4..6 show the two halves of the bracket and page 3 shows
                        // the final. roundSlot is the column 0..2 of the current page within its
                        // half.
                        if (groupIndex < 3) {
                            roundSlot = groupIndex;
                        } else {
                            roundSlot = groupIndex - 4;
                        }
                        if (groupIndex == 3) {
                            // final
                            drawText(screenGraphics, getText(roundNameIds[3]), 64, 50, 12, 1);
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
                                    drawBracketBox(screenGraphics, 43, 75 + 30 * (slot % 2), 42, 10, 0);
                                } else {
                                    drawBracketBox(screenGraphics, 2 + slot * 40, 75 + 30 * (slot % 2), 42, 10, 6);
                                }
                            }
                            // The final is cup match 10: cupData[40..43] hold its two teams and
                            // their scores.
                            if (cupData[40] >= 0) {
                                drawText(screenGraphics, getText(teamShortNameIds[cupData[40]]), 15, 84, 12, 1);
                            } else {
                                drawText(screenGraphics, "-", 15, 84, 12, 1);
                            }
                            if (cupData[42] >= 0) {
                                drawText(screenGraphics, new StringBuffer().append("").append(cupData[42]).toString(), 31, 84, 12, 1);
                            }
                            if (cupData[41] >= 0) {
                                drawText(screenGraphics, getText(teamShortNameIds[cupData[41]]), 98, 84, 12, 1);
                            } else {
                                drawText(screenGraphics, "-", 98, 84, 12, 1);
                            }
                            if (cupData[43] >= 0) {
                                drawText(screenGraphics, new StringBuffer().append("").append(cupData[43]).toString(), 116, 84, 12, 1);
                            }
                            // The winner line compares the two scores, and an equal score shows
                            // the second team.
                            if (cupData[42] >= 0) {
                                if (cupData[42] > cupData[43]) {
                                    drawText(screenGraphics, getText(teamShortNameIds[cupData[40]]), 64, 115, 12, 1);
                                } else {
                                    drawText(screenGraphics, getText(teamShortNameIds[cupData[41]]), 64, 115, 12, 1);
                                }
                            } else {
                                drawText(screenGraphics, "-", 64, 115, 12, 1);
                            }
                        } else {
                            for (int slot = 0; slot < 6; slot++) {
                                int side = slot / 3;
                                int level;
                                int boxStyle;
                                if (groupIndex < 3) {
                                    // level mirrors between the halves. The first half puts column
                                    // 0 at level 2 and the second half puts column 2 there. Boxes
                                    // sit 14 px per level above (side 0) or below (side 1) y=75.
                                    // For example, side 0 at level 2 gives boxes at 75 - 28 - 6 =
                                    // 41 and 53.
                                    level = 2 - slot % 3;
                                    if (roundSlot == slot % 3 && side == cursor || roundSlot == 2 && slot % 3 == 2) {
                                        boxStyle = 6;
                                    } else {
                                        boxStyle = 0;
                                    }
                                } else {
                                    level = slot % 3;
                                    if (roundSlot == slot % 3 && side == cursor || roundSlot == 0 && slot % 3 == 0) {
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
                                drawBracketBox(screenGraphics, 5 + slot % 3 * 42 - 5, 75 + direction * level * 14 - 6, 40, 10, boxStyle);
                                drawBracketBox(screenGraphics, 5 + slot % 3 * 42 - 5, 75 + direction * level * 14 + 6, 40, 10, boxStyle);
                                // bracketSlots holds eight entries per half (groupIndex / 4 picks
                                // the half), and six of them are used here. Each entry is a cup
                                // match whose four cupData bytes are two team indices and then
                                // their scores.
                                if (cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + firstTeam] >= 0) {
                                    drawText(screenGraphics, getText(teamShortNameIds[cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + firstTeam]]), 5 + slot % 3 * 42 + 13 - 5,
                                            84 + direction * level * 14 - 6, 12, 1);
                                } else {
                                    drawText(screenGraphics, "-", 5 + slot % 3 * 42 + 13, 84 + direction * level * 14 - 6, 12, 1);
                                }
                                if (cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + firstTeam + 2] >= 0) {
                                    drawText(screenGraphics, new StringBuffer().append("")
                                            .append(cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + firstTeam + 2]).toString(),
                                            5 + slot % 3 * 42 + 30 - 5 - 2, 84 + direction * level * 14 - 6, 12, 1);
                                }
                                if (cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + secondTeam] >= 0) {
                                    drawText(screenGraphics, getText(teamShortNameIds[cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + secondTeam]]), 5 + slot % 3 * 42 + 13 - 5,
                                            84 + direction * level * 14 + 6, 12, 1);
                                } else {
                                    drawText(screenGraphics, "-", 5 + slot % 3 * 42 + 13, 84 + direction * level * 14 + 6, 12, 1);
                                }
                                if (cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + secondTeam + 2] >= 0) {
                                    drawText(screenGraphics, new StringBuffer().append("")
                                            .append(cupData[(bracketSlots[(groupIndex / 4 << 3) + slot] << 2) + secondTeam + 2]).toString(),
                                            5 + slot % 3 * 42 + 30 - 5 - 2, 84 + direction * level * 14 + 6, 12, 1);
                                }
                            }
                        }
                        redrawContent = false;
                        redrawScreen = false;
                    }
                    if (frameCounter % 10 > 3) {
                        screenGraphics.setColor(16777088);
                        return;
                    }
                    screenGraphics.setColor(8626597);
                    return;
                case 58:
                    drawBackground(screenGraphics);
                    if (redrawContent) {
                        drawTitleBar(screenGraphics, 0, 2, 128);
                        drawText(screenGraphics, getText(1111), 64, 12, 12, 1);
                        screenGraphics.setClip(0, 99, 128, 32);
                        restoreBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 160);
                        for (int option = 0; option < 2; option++) {
                            screenGraphics.setClip(0, 0, 128, 160);
                            if (option == cursor) {
                                drawSelectionBar(screenGraphics, 11, 102 + option * 13, 104, 10);
                            }
                            if (option == 0) {
                                drawText(screenGraphics, getText(1358), 64, 112, 12, 1);
                            } else {
                                drawText(screenGraphics, getText(1368), 64, 125, 12, 1);
                            }
                        }
                        drawText(screenGraphics, "VS", 64, 44, 12, 1);
                        drawText(screenGraphics, getText(teamNameIds[cupData[cupMatch << 2]]), 64, 30, 12, 1);
                        drawText(screenGraphics, getText(teamNameIds[cupData[(cupMatch << 2) + 1]]), 64, 56, 12, 1);
                        redrawContent = false;
                        redrawScreen = false;
                        return;
                    }
                    break;
                case 63:
                    if (dialogNextState != 3 && dialogNextState != 10) {
                        rightSoftKey = 10;
                    }
                    drawBackground(screenGraphics);
                    if (redrawContent) {
                        if (redrawScreen) {
                            drawTitleBar(screenGraphics, 0, 2, 128);
                            drawText(screenGraphics, getText(449), 64, 12, 12, 1);
                        }
                        for (int option = 0; option < 3; option++) {
                            // Only the previously and currently highlighted rows are repainted,
                            // unless a full redraw is pending.
                            if (option == previousCursor || option == cursor || redrawScreen) {
                                screenGraphics.setClip(0, 66 + option * 13 - 1, 128, 15);
                                restoreBackground(screenGraphics);
                                screenGraphics.setClip(0, 0, 128, 160);
                            }
                            if (option == cursor) {
                                selectedOptionLabel = getText(optionTextIds[option]);
                                drawSelectedFrame(screenGraphics, 12, 59 + option * 13, 103, 10);
                                // The option arrows use the same five-step cycle as the team
                                // arrows and move by 0..2 pixels.
                                if (optionArrowPhase++ >= 4) {
                                    optionArrowPhase = 0;
                                }
                                drawColoredArrow(screenGraphics, 115 + (optionArrowPhase >> 1), 59 + option * 13 + 5, 2, 5, 16777215);
                                drawColoredArrow(screenGraphics, 76 - (optionArrowPhase >> 1), 59 + option * 13 + 5, 8, 5, 16777215);
                                drawText(screenGraphics, getOptionValueText(optionTextIds[option]), 97, 66 + option * 13 + 3, 12, 1);
                                drawText(screenGraphics, selectedOptionLabel, 69, 66 + option * 13 + 3, 12, 8);
                            } else if (option == previousCursor || redrawScreen) {
                                drawItemFrame(screenGraphics, 12, 59 + option * 13, 103, 10);
                                drawText(screenGraphics, getOptionValueText(optionTextIds[option]), 97, 66 + option * 13 + 3, 12, 1);
                                drawText(screenGraphics, getText(optionTextIds[option]), 69, 66 + option * 13 + 3, 12, 8);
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
                    drawBackground(screenGraphics);
                    screenGraphics.setColor(2245768);
                    screenGraphics.fillRoundRect(1, 27, 126, 33, 3, 3);
                    drawText(screenGraphics, getText(teamLabelIds[homeTeam]), 29, 53, 12, 1);
                    versusSprite.setFrame(2);
                    versusSprite.setPosition(60, 45);
                    versusSprite.paint(screenGraphics);
                    drawText(screenGraphics, "P1", 27, 40, 12, 1);
                    drawText(screenGraphics, getText(teamLabelIds[awayTeam]), 101, 53, 12, 1);
                    drawText(screenGraphics, "CPU", 102, 40, 12, 1);
                    drawTitleBar(screenGraphics, 0, 2, 128);
                    drawText(screenGraphics, getText(1514), 64, 12, 12, 1);
                    for (int choice = 0; choice <= 2; choice++) {
                        if (choice == prematchChoice) {
                            drawSelectedFrame(screenGraphics, 32, 80 + choice * 15, 64, 10);
                        } else {
                            drawItemFrame(screenGraphics, 32, 80 + choice * 15, 64, 10);
                        }
                    }
                    drawText(screenGraphics, getText(1527), 64, 90, 12, 1);
                    drawText(screenGraphics, getText(449), 64, 105, 12, 1);
                    drawText(screenGraphics, getText(1473), 64, 120, 12, 1);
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
                switch (state) {
                    // Dialog setup: two options with the cursor on option 1, so confirming without
                    // moving picks the second choice. Leaving through the label runs the dialog
                    // update in the same tick.
                    case 0:
                        redrawScreen = true;
                        leftSoftKey = -1;
                        rightSoftKey = 10;
                        if (dialogMessageId == 331) {
                            rightSoftKey = 10;
                        }
                        resetMenuCursor();
                        itemCount = 2;
                        cursor = 1;
                        state = 1;
                        break menuStates;
                    case 1:
                        break menuStates;
                    case 2:
                        if (isKeyPressed(65600)) {
                            menuMusicPending = false;
                            clearKeys();
                            if (splashSprite != null) {
                                splashSprite.release();
                                splashSprite = null;
                            }
                            splashImage = null;
                            state = 3;
                            return;
                        }
                        return;
                    case 3:
                        redrawScreen = true;
                        leftSoftKey = -1;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        if (!ExtraMode.isEnabled()) {
                            itemCount = 7;
                        } else {
                            itemCount = 8;
                        }
                        // itemCount ends as 6 without extra mode and 7 with it, which matches the
                        // position remapping in the main-menu update.
                        itemCount--;
                        state = 4;
                        gameType = 0;
                        break;
                    case 4:
                        break;
                    case 10:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        homeTeam = 0;
                        awayTeam = 1;
                        itemCount = teamNameIds.length;
                        state = 11;
                    case 11:
                        if (isKeyPressed(32784)) {
                            clearKeys();
                            if (editingAwayTeam) {
                                editingAwayTeam = false;
                                scrollOffset = homeTeam;
                                redrawScreen = true;
                                redrawContent = true;
                            }
                        } else if (isKeyPressed(8224)) {
                            clearKeys();
                            if (!editingAwayTeam) {
                                editingAwayTeam = true;
                                scrollOffset = awayTeam;
                                redrawScreen = true;
                                redrawContent = true;
                            }
                        }
                        // 147716 equals 16388 | 131328, the two masks tested inside, so this block
                        // runs only for those keys.
                        if (isKeyPressed(147716)) {
                            redrawContent = true;
                            if (isKeyPressed(16388)) {
                                clearKeys();
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                } else {
                                    scrollOffset = teamNameIds.length - 1;
                                }
                                // skip the team already taken by the other side
                                if (editingAwayTeam && scrollOffset == homeTeam || !editingAwayTeam && scrollOffset == awayTeam) {
                                    scrollOffset--;
                                }
                                // One skip is enough while the two teams differ. The skip can step
                                // to -1 or past the end, so the index wraps again. For example,
                                // with home 0 and the away side being edited, stepping from 1 to 0
                                // skips to -1 and wraps to the last team.
                                if (scrollOffset < 0) {
                                    scrollOffset = teamNameIds.length - 1;
                                }
                            }
                            if (isKeyPressed(131328)) {
                                clearKeys();
                                if (scrollOffset < teamNameIds.length - 1) {
                                    scrollOffset++;
                                } else {
                                    scrollOffset = 0;
                                }
                                if (editingAwayTeam && scrollOffset == homeTeam || !editingAwayTeam && scrollOffset == awayTeam) {
                                    scrollOffset++;
                                }
                                if (scrollOffset > teamNameIds.length - 1) {
                                    scrollOffset = 0;
                                }
                            }
                            // scrollOffset is the working index for the side being edited.
                            // Switching sides reloads it from that side's team.
                            if (editingAwayTeam) {
                                awayTeam = scrollOffset;
                            } else {
                                homeTeam = scrollOffset;
                            }
                        }
                        // In quick match the controllers are always set home 0 and away 1.
                        // userPlaysHome is set only when gameType is 0.
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            homeController = 0;
                            awayController = 1;
                            if (gameType == 0) {
                                userPlaysHome = true;
                            }
                            state = 72;
                            redrawScreen = true;
                            redrawContent = true;
                            return;
                        }
                        if (!isKeyPressed(4096)) {
                            return;
                        }
                        clearKeys();
                        editingAwayTeam = false;
                        state = 3;
                        redrawScreen = true;
                        return;
                    case 12:
                        {
                            // Names are resolved into strings before the menu images and tables
                            // are released and the mode is switched. Afterwards teamData,
                            // leagueSchedule and teamRatings are null, so any menu state that
                            // reads them needs them loaded again first.
                            homeTeamName = getText(teamNameIds[homeTeam]);
                            awayTeamName = getText(teamNameIds[awayTeam]);
                            homeTeamShortName = getText(teamShortNameIds[homeTeam]);
                            awayTeamShortName = getText(teamShortNameIds[awayTeam]);
                            int team = homeTeam;
                            // Collecting both before and after the references are dropped leaves
                            // as much free heap as possible for the new mode.
                            System.gc();
                            bufferImage = null;
                            backgroundImage = null;
                            frameImage = null;
                            menuImage = null;
                            teamData = null;
                            leagueSchedule = null;
                            teamRatings = null;
                            System.gc();
                            switchMode(nextMode);
                            startMatch(matchMode);
                            return;
                        }
                    case 15:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        itemCount = 2;
                        state = 16;
                    case 16:
                        MenuHelper.updateCursor(8);
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            state = 3;
                            redrawScreen = true;
                        }
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            gameType = 1;
                            // Option 0 continues the saved league. Option 1 asks for confirmation
                            // before replacing it (state 67).
                            switch (cursor + scrollOffset) {
                                case 0:
                                    state = 19;
                                    return;
                                case 1:
                                    state = 0;
                                    dialogNextState = 67;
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
                            redrawScreen = true;
                            leftSoftKey = 5;
                            rightSoftKey = -1;
                            creditsScroll = 0;
                            creditsText = getText(2548);
                            state = 18;
                            System.currentTimeMillis();
                        }
                    case 18:
                        creditsScroll--;
                        if (isKeyPressed(65600)) {
                            creditsScroll--;
                        }
                        // The credits scroll one pixel per update, or two while the 65600 mask is
                        // pressed. Using "<=" catches the two-pixel step that jumps past -770. At
                        // -770 the image top is at 138 - 770 = -632.
                        if (creditsScroll <= -770) {
                            creditsScroll = 0;
                        }
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            state = 3;
                            creditsText = null;
                            creditsScroll = 0;
                            MenuHelper.creditsGraphics = null;
                            MenuHelper.creditsImage = null;
                            redrawScreen = true;
                            return;
                        }
                        return;
                    case 19:
                        {
                            // Entering the league menu always marks a league as saved and persists
                            // it. This is what makes the main menu offer continue or new.
                            leagueSaved = 1;
                            persistData(true);
                            redrawScreen = true;
                            leftSoftKey = 5;
                            rightSoftKey = 10;
                            resetMenuCursor();
                            itemCount = 4;
                            state = 20;
                        }
                    case 20:
                        MenuHelper.updateCursor(8);
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            redrawScreen = true;
                            redrawContent = true;
                            switch (cursor + scrollOffset) {
                                case 0:
                                    state = 34;
                                    return;
                                case 1:
                                    state = 49;
                                    return;
                                case 2:
                                    // A progress of exactly 256 is treated as the league being
                                    // finished, and the cup view opens directly. Otherwise a
                                    // dialog offers to simulate the rest, and state 40 handles the
                                    // answer.
                                    if (getLeagueProgress() == 256) {
                                        state = 55;
                                        cupMatch = -1;
                                        return;
                                    }
                                    state = 0;
                                    dialogNextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 288;
                                    returnState = 19;
                                    return;
                                case 3:
                                    state = 0;
                                    dialogNextState = 21;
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
                        if (cursor + scrollOffset == 1) {
                            state = 19;
                            return;
                        }
                        state = 3;
                        return;
                    case 22:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        itemCount = teamNameIds.length;
                        state = 23;
                    case 23:
                        MenuHelper.updateCursor(5);
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            state = 3;
                            redrawScreen = true;
                        }
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            // The chosen list position becomes the user's team. The options screen
                            // follows, and its confirm leads to the league menu.
                            userTeam = cursor + scrollOffset;
                            returnState = 22;
                            state = 62;
                            dialogNextState = 19;
                            redrawContent = true;
                            return;
                        }
                        return;
                    case 34:
                        listDirty = true;
                        redrawScreen = true;
                        // Each team has sixteen fixture slots, shown five at a time (rows 0..4
                        // plus scrollOffset).
                        teamMatches = new int[16];
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        itemCount = 16;
                        groupCount = teamNameIds.length;
                        // A non-negative leagueMatch restores the cursor, scroll and team saved
                        // when a fixture was last chosen. Otherwise the list opens on the user's
                        // team.
                        if (leagueMatch >= 0) {
                            cursor = savedCursor;
                            scrollOffset = savedScrollOffset;
                            groupIndex = savedGroupIndex;
                        } else {
                            groupIndex = userTeam;
                        }
                        state = 35;
                    case 35:
                        // 188724 equals 16388 | 131328 | 32784 | 8224, so any of the four
                        // navigation masks, or a pending rebuild, refreshes the list.
                        if (isKeyPressed(188724) || listDirty) {
                            listDirty = false;
                            MenuHelper.updateCursor(5);
                            // collect the team's matches, away ones stored negated
                            int count = 0;
                            // All 256 schedule entries are scanned in match order. Home fixtures
                            // are stored as the match index and away fixtures negated. The count
                            // stops at 15, so any fixtures past the sixteenth overwrite the last
                            // slot.
                            for (int match = 0; match < 256; match++) {
                                if (leagueSchedule[match << 2] == groupIndex) {
                                    teamMatches[count] = match;
                                    if (count < 15) {
                                        count++;
                                    }
                                } else if (leagueSchedule[(match << 2) + 1] == groupIndex) {
                                    teamMatches[count] = -match;
                                    if (count < 15) {
                                        count++;
                                    }
                                }
                            }
                            // The highlighted fixture is read back so the soft keys match its
                            // state. The soft-key strip (y 140..160) is repainted right away,
                            // outside the normal paint.
                            leagueMatch = Math.abs(teamMatches[scrollOffset + cursor]);
                            // A fixture at or after the league progress can still be opened, so
                            // the right soft key is offered. Earlier fixtures are decided and get
                            // none.
                            if (getLeagueProgress() <= leagueMatch) {
                                leftSoftKey = 5;
                                rightSoftKey = 10;
                            } else {
                                leftSoftKey = 5;
                                rightSoftKey = -1;
                            }
                            screenGraphics.setClip(0, 140, 128, 20);
                            restoreBackground(screenGraphics);
                            screenGraphics.setClip(0, 0, 128, 160);
                            drawSoftKeys(screenGraphics);
                        }
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            state = 19;
                            redrawScreen = true;
                            return;
                        }
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            leagueMatch = Math.abs(teamMatches[scrollOffset + cursor]);
                            savedCursor = cursor;
                            savedScrollOffset = scrollOffset;
                            savedGroupIndex = groupIndex;
                            returnState = 34;
                            // The current match opens the play screen if it is the user's, and
                            // otherwise asks to simulate it. For a later match, state 40 acts on
                            // dialogMessageId: 268 simulates up to and including the match, 224
                            // simulates up to it and then opens it if it is the user's. An earlier
                            // match only causes a redraw.
                            if (getLeagueProgress() == leagueMatch) {
                                if (isUserLeagueMatch(leagueMatch, userTeam)) {
                                    state = 38;
                                } else {
                                    state = 0;
                                    dialogNextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 268;
                                }
                            } else if (getLeagueProgress() < leagueMatch) {
                                if (isLeagueMatchReachable(leagueMatch, userTeam) && !isUserLeagueMatch(leagueMatch, userTeam)) {
                                    state = 0;
                                    dialogNextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 268;
                                } else {
                                    state = 0;
                                    dialogNextState = 40;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 224;
                                }
                            }
                            redrawScreen = true;
                            return;
                        }
                        return;
                    case 38:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        itemCount = 2;
                        state = 39;
                    case 39:
                        MenuHelper.updateCursor(8);
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            state = returnState;
                            redrawScreen = true;
                            return;
                        }
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            if (cursor + scrollOffset == 0) {
                                // When userTeam is the scheduled second team the sides are
                                // swapped, so homeTeam holds userTeam in both branches.
                                // userPlaysHome and the controller pair record which way it went.
                                if (userTeam == leagueSchedule[(leagueMatch << 2) + 1]) {
                                    awayTeam = leagueSchedule[leagueMatch << 2];
                                    homeTeam = leagueSchedule[(leagueMatch << 2) + 1];
                                    userPlaysHome = false;
                                    homeController = 1;
                                    awayController = 0;
                                } else {
                                    awayTeam = leagueSchedule[(leagueMatch << 2) + 1];
                                    homeTeam = leagueSchedule[leagueMatch << 2];
                                    userPlaysHome = true;
                                    homeController = 0;
                                    awayController = 1;
                                }
                                state = 12;
                            } else {
                                simulateLeagueMatch(leagueMatch);
                                state = returnState;
                            }
                            redrawScreen = true;
                            return;
                        }
                        return;
                    case 40:
                        // dialogMessageId records which question was asked. For each question,
                        // option 0 carries out the simulation and any other choice returns to
                        // returnState.
                        if (dialogMessageId == 288) {
                            if (cursor + scrollOffset == 0) {
                                // Match 255 is the last of the 256 league matches, so this
                                // finishes the league. cupMatch is then set to -1 so that state 55
                                // looks up the current cup match.
                                simulateLeagueUntil(255);
                                simulateLeagueMatch(255);
                                persistData(true);
                                state = 55;
                                cupMatch = -1;
                                return;
                            }
                            state = returnState;
                            return;
                        }
                        if (dialogMessageId == 268) {
                            if (cursor + scrollOffset == 0) {
                                simulateLeagueUntil(leagueMatch);
                                simulateLeagueMatch(leagueMatch);
                                persistData(true);
                            }
                            state = returnState;
                            return;
                        }
                        if (dialogMessageId == 224) {
                            if (cursor + scrollOffset == 0) {
                                simulateLeagueUntil(leagueMatch);
                                persistData(true);
                                if (isUserLeagueMatch(leagueMatch, userTeam)) {
                                    state = 38;
                                    return;
                                }
                                state = returnState;
                                return;
                            }
                            state = returnState;
                            return;
                        }
                        return;
                    case 49:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = -1;
                        resetMenuCursor();
                        itemCount = 4;
                        groupCount = 8;
                        state = 50;
                        // The group tables are built on entry and set to null on leaving (state 50
                        // back), so every visit rebuilds them.
                        MenuHelper.buildGroupTables();
                    case 50:
                        MenuHelper.updateCursor(4);
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            state = 19;
                            groupTables = null;
                            redrawContent = true;
                            return;
                        }
                        return;
                    case 53:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = -1;
                        resetMenuCursor();
                        itemCount = 12;
                        state = 54;
                        helpPage = 0;
                    case 54:
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            if (returnState == 72) {
                                state = 72;
                            } else {
                                state = 3;
                            }
                            redrawScreen = true;
                        }
                        if (isKeyPressed(8224)) {
                            clearKeys();
                            // Help pages run 0..11 and wrap in both directions. Back returns to
                            // the prematch screen only if help was opened from there.
                            if (helpPage < 11) {
                                helpPage++;
                            } else {
                                helpPage = 0;
                            }
                            redrawScreen = true;
                        }
                        if (isKeyPressed(32784)) {
                            clearKeys();
                            if (helpPage > 0) {
                                helpPage--;
                            } else {
                                helpPage = 11;
                            }
                            redrawScreen = true;
                            return;
                        }
                        return;
                    case 55:
                        listDirty = true;
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        itemCount = 2;
                        groupCount = 7;
                        state = 56;
                        MenuHelper.loadCupData();
                        // A negative cupMatch asks for the current cup match. Otherwise the match
                        // chosen last is kept.
                        if (cupMatch < 0) {
                            cupMatch = getCupProgress();
                        }
                        // place the cursor on the current cup match
                        for (int slot = 0; slot < 14; slot++) {
                            if (cupMatch == cupMatchOrder[slot]) {
                                groupIndex = slot / 2;
                                cursor = slot % 2;
                            }
                        }
                    case 56:
                        // The same four-mask union as the fixture list triggers the refresh here.
                        if (isKeyPressed(188724) || listDirty) {
                            redrawScreen = true;
                            listDirty = false;
                            MenuHelper.updateCursor(2);
                            // This is the reverse of the mapping used on entry: page * 2 + cursor
                            // picks the match.
                            cupMatch = cupMatchOrder[(groupIndex << 1) + cursor];
                            // The match is offered only when both teams are known (non-negative)
                            // and it is not behind the cup progress.
                            if (cupData[cupMatch << 2] >= 0 && cupData[(cupMatch << 2) + 1] >= 0 && getCupProgress() <= cupMatch) {
                                leftSoftKey = 5;
                                rightSoftKey = 10;
                            } else {
                                leftSoftKey = 5;
                                rightSoftKey = -1;
                            }
                            screenGraphics.setClip(0, 140, 128, 20);
                            restoreBackground(screenGraphics);
                            screenGraphics.setClip(0, 0, 128, 160);
                            drawSoftKeys(screenGraphics);
                        }
                        if (isKeyPressed(4096)) {
                            // Leaving the cup does more when extra mode is enabled, the extras
                            // have not been opened, and the final has both scores. It records the
                            // extras as opened, saves, and shows the dialog that leads to state
                            // 71.
                            if (ExtraMode.isEnabled() && extrasOpened == 0 && cupData[42] >= 0 && cupData[43] >= 0) {
                                extrasOpened = 1;
                                persistData(true);
                                state = 0;
                                dialogNextState = 71;
                                dialogTitleId = 1111;
                                dialogMessageId = 331;
                                return;
                            }
                            clearKeys();
                            state = 19;
                            redrawContent = true;
                            return;
                        }
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            cupMatch = cupMatchOrder[(groupIndex << 1) + cursor];
                            returnState = 55;
                            gameType = 4;
                            if (cupData[cupMatch << 2] >= 0 && cupData[(cupMatch << 2) + 1] >= 0) {
                                if (getCupProgress() == cupMatch) {
                                    if (isUserCupMatch(cupMatch, userTeam)) {
                                        state = 57;
                                        redrawScreen = true;
                                        return;
                                    }
                                    state = 0;
                                    dialogNextState = 59;
                                    dialogTitleId = 1111;
                                    dialogMessageId = 268;
                                    redrawScreen = true;
                                    return;
                                }
                                if (getCupProgress() < cupMatch) {
                                    if (isCupMatchReachable(cupMatch, userTeam) && !isUserCupMatch(cupMatch, userTeam)) {
                                        state = 0;
                                        dialogNextState = 59;
                                        dialogTitleId = 1341;
                                        dialogMessageId = 268;
                                        redrawScreen = true;
                                        return;
                                    }
                                    state = 0;
                                    dialogNextState = 59;
                                    dialogTitleId = 1341;
                                    dialogMessageId = 224;
                                }
                            }
                            redrawScreen = true;
                            return;
                        }
                        return;
                    case 57:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = 10;
                        resetMenuCursor();
                        itemCount = 2;
                        state = 58;
                    case 58:
                        MenuHelper.updateCursor(8);
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            state = returnState;
                            redrawScreen = true;
                            return;
                        }
                        if (isKeyPressed(327744)) {
                            clearKeys();
                            if (cursor + scrollOffset == 0) {
                                // This uses the same swap as league play, so homeTeam holds
                                // userTeam and userPlaysHome records the scheduled side.
                                if (userTeam == cupData[(cupMatch << 2) + 1]) {
                                    awayTeam = cupData[cupMatch << 2];
                                    homeTeam = cupData[(cupMatch << 2) + 1];
                                    userPlaysHome = false;
                                    homeController = 1;
                                    awayController = 0;
                                } else {
                                    awayTeam = cupData[(cupMatch << 2) + 1];
                                    homeTeam = cupData[cupMatch << 2];
                                    userPlaysHome = true;
                                    homeController = 0;
                                    awayController = 1;
                                }
                                state = 12;
                            } else {
                                simulateCupMatch(cupMatch);
                                state = returnState;
                            }
                            redrawScreen = true;
                            return;
                        }
                        return;
                    case 59:
                        if (dialogMessageId == 268) {
                            if (cursor + scrollOffset == 0) {
                                simulateCupUntil(cupMatch);
                                simulateCupMatch(cupMatch);
                                persistData(true);
                            }
                            state = returnState;
                            return;
                        }
                        if (dialogMessageId == 224) {
                            if (cursor + scrollOffset == 0) {
                                simulateCupUntil(cupMatch);
                                persistData(true);
                                if (isUserCupMatch(cupMatch, userTeam)) {
                                    state = 57;
                                    return;
                                }
                                state = returnState;
                                return;
                            }
                            state = returnState;
                            return;
                        }
                        return;
                    case 62:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        rightSoftKey = -1;
                        resetMenuCursor();
                        itemCount = 3;
                        state = 63;
                    case 63:
                        if (isKeyPressed(32784)) {
                            clearKeys();
                            // The 32784 and 8224 masks step the highlighted option's value by -1
                            // and +1. updateCursor moves between the options.
                            MenuHelper.changeOption(-1, optionTextIds[cursor]);
                            redrawContent = true;
                        }
                        if (isKeyPressed(8224)) {
                            clearKeys();
                            MenuHelper.changeOption(1, optionTextIds[cursor]);
                            redrawContent = true;
                        }
                        MenuHelper.updateCursor(optionTextIds.length);
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            // Back returns to wherever the options were opened from, and the
                            // changed options are saved on the way out.
                            if (dialogNextState == 3) {
                                state = 3;
                            } else if (gameType == 1) {
                                state = 22;
                            } else if (returnState == 72) {
                                state = 72;
                            } else {
                                state = 10;
                            }
                            persistData(true);
                            redrawScreen = true;
                        }
                        // Confirm is ignored when the options were opened from the main menu
                        // (dialogNextState 3) or the quick-match team screen (10). The paint code
                        // hides the right soft key in the same two cases.
                        if (dialogNextState != 3 && dialogNextState != 10 && isKeyPressed(327744)) {
                            clearKeys();
                            if (returnState == 72) {
                                state = 72;
                            } else {
                                state = 12;
                            }
                            // Options reached from the league team pick (dialogNextState 19) go to
                            // the league menu instead.
                            if (dialogNextState == 19) {
                                state = 19;
                            }
                            returnState = 62;
                            redrawScreen = true;
                            return;
                        }
                        return;
                    case 64:
                        // Option 1 returns to the main menu. Otherwise optionToggle flips and the
                        // state stays 64.
                        if (cursor + scrollOffset == 1) {
                            state = 3;
                            return;
                        }
                        optionToggle ^= 1;
                        return;
                    case 67:
                        // Option 0 replaces the league, saves the fresh one and moves to the team
                        // choice. Any other option returns to the continue-or-new menu.
                        if (cursor + scrollOffset == 0) {
                            startNewLeague();
                            persistData(true);
                            state = 22;
                            return;
                        }
                        state = 15;
                        return;
                    case 70:
                        {
                            // map the pressed key to an action code for the extra mode
                            int action = 0;
                            // Each key mask maps to an action code, and several masks share a
                            // code; for example 4 and 16384 both give 21. Only the first matching
                            // mask counts, and 0 means no key.
                            if (isKeyPressed(4)) {
                                action = 21;
                                clearKeys();
                            } else if (isKeyPressed(16)) {
                                action = 23;
                                clearKeys();
                            } else if (isKeyPressed(32)) {
                                action = 24;
                                clearKeys();
                            } else if (isKeyPressed(256)) {
                                action = 32;
                                clearKeys();
                            } else if (isKeyPressed(64)) {
                                action = 25;
                                clearKeys();
                            } else if (isKeyPressed(4096)) {
                                playSound(0, false, 2);
                                action = 26;
                                clearKeys();
                            } else if (isKeyPressed(327680)) {
                                action = 25;
                                clearKeys();
                            } else if (isKeyPressed(16384)) {
                                action = 21;
                                clearKeys();
                            } else if (isKeyPressed(131072)) {
                                action = 32;
                                clearKeys();
                            } else if (isKeyPressed(32768)) {
                                action = 23;
                                clearKeys();
                            } else if (isKeyPressed(8192)) {
                                action = 24;
                                clearKeys();
                            }
                            boolean finished;
                            // When handleAction returns true the extra mode has finished, and the
                            // main menu is shown.
                            if (finished = ExtraMode.handleAction(action)) {
                                state = 3;
                            }
                            return;
                        }
                    case 71:
                        // Either of the two dialog options starts the extra mode.
                        if (dialogMessageId == 331 && (cursor + scrollOffset == 0 || cursor + scrollOffset == 1)) {
                            state = 70;
                            switchMode(0);
                            ExtraMode.start("LOADING", 0);
                            return;
                        }
                        return;
                    case 72:
                        redrawScreen = true;
                        leftSoftKey = 5;
                        if (dialogNextState != 3) {
                            rightSoftKey = 10;
                        } else {
                            rightSoftKey = -1;
                        }
                        resetMenuCursor();
                        itemCount = 3;
                        state = 73;
                        prematchChoice = 0;
                    case 73:
                        if (isKeyPressed(131328)) {
                            clearKeys();
                            // The three prematch choices wrap in both directions within 0..2.
                            if (++prematchChoice >= 3) {
                                prematchChoice = 0;
                            }
                        }
                        if (isKeyPressed(16388)) {
                            clearKeys();
                            if (--prematchChoice < 0) {
                                prematchChoice = 2;
                            }
                        }
                        if (isKeyPressed(4096)) {
                            clearKeys();
                            if (dialogNextState == 3) {
                                state = 3;
                            } else if (gameType == 1) {
                                state = 22;
                            } else {
                                state = 10;
                            }
                            redrawScreen = true;
                        }
                        // Confirm is ignored when dialogNextState is 3, which matches the right
                        // soft key hidden in state 72.
                        if (dialogNextState != 3 && isKeyPressed(327744)) {
                            clearKeys();
                            // Choice 0 plays the match (state 12). Choices 1 and 2 open options
                            // and help, and both return here through returnState 72.
                            switch (prematchChoice) {
                                case 0:
                                    returnState = 62;
                                    state = 12;
                                    redrawScreen = true;
                                    return;
                                case 1:
                                    state = 62;
                                    returnState = 72;
                                    redrawScreen = true;
                                    return;
                                case 2:
                                    state = 53;
                                    returnState = 72;
                                    redrawScreen = true;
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
                    playSound(0, false, 2);
                    menuMusicPending = false;
                }
                MenuHelper.updateCursor(7);
                if (isKeyPressed(327744)) {
                    clearKeys();
                    returnState = 3;
                    mainMenuChoice = cursor + scrollOffset;
                    // without the extra entry the later items shift by one
                    if (!ExtraMode.isEnabled() && mainMenuChoice > 2) {
                        mainMenuChoice++;
                    }
                    // Action 6 is never produced. With extra mode the seven positions 0..6 map to
                    // actions 0..5 and 7. Without it the six positions 0..5 lose action 3:
                    // position 3 has already become 4, and position 5 becomes 6 and then 7 here,
                    // so the last entry always reaches the quit dialog.
                    if (mainMenuChoice > 5) {
                        mainMenuChoice++;
                    }
                    switch (mainMenuChoice) {
                        case 0:
                            state = 10;
                            dialogNextState = 10;
                            gameType = 0;
                            break;
                        case 1:
                            if (leagueSaved == 1) {
                                state = 15;
                            } else {
                                startNewLeague();
                                persistData(true);
                                state = 22;
                            }
                            gameType = 1;
                            break;
                        case 2:
                            state = 53;
                            break;
                        case 3:
                            {
                                extrasOpened = 1;
                                persistData(true);
                                state = 70;
                                switchMode(0);
                                ExtraMode.start("LOADING", 0);
                                break;
                            }
                        case 4:
                            state = 62;
                            dialogNextState = 3;
                            break;
                        case 5:
                            state = 17;
                            break;
                        case 7:
                            state = 0;
                            dialogNextState = 64;
                            dialogTitleId = 478;
                            dialogMessageId = 198;
                            break;
                        default:
                            break;
                    }
                    redrawScreen = true;
                    return;
                }
                return;
            }
            // confirmation dialog
            MenuHelper.updateCursor(8);
            // Confirming moves to dialogNextState whichever option is highlighted. That state
            // reads cursor + scrollOffset to learn the choice, so it must not reset the cursor
            // before reading it.
            if (isKeyHeld(327744)) {
                clearKeys();
                state = dialogNextState;
                redrawScreen = true;
                redrawContent = true;
                return;
            }
            return;
        }
        // Event 5 is accepted and does nothing.
        if (event == 5) {
            return;
        }
    }
}
