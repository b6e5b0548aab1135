import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus' list and dialog drawing, option stepping, and the league's standings and bracket.
 * Everything it reads and writes is GameCanvas's static menu state: the highlighted position is
 * cursorRow + menuSelection over itemCount entries, and pageIndex pages over pageCount.
 */
public final class MenuHelper {
    /**
     * The 128x730 credits picture, drawn once on the first credits paint and dropped on leaving.
     */
    public static Image creditsImage;
    public static Graphics creditsGraphics;

    /**
     * Two-choice dialog: the title in the title bar, the message wrapped on a panel, and the two
     * choices with the highlighted one on a tab. Like the lists it draws only when contentDirty asks
     * and clears both redraw flags.
     */
    public static void drawDialog(Graphics g, int titleId, int messageId) {
        if (GameCanvas.contentDirty) {
            // A cursor move sets only contentDirty, so only the choices are repainted and the
            // title and message panel stay.
            if (GameCanvas.screenDirty) {
                GameCanvas.drawTitle(g, 0, 2, 128);
                GameCanvas.drawText(g, GameCanvas.getStringById(titleId), 64, 12, 12, 1);
                g.setColor(2245768);
                g.fillRoundRect(4, 26, 120, 72, 3, 3);
                GameCanvas.drawWrappedText(g, GameCanvas.getStringById(messageId), 64, 28, 116, 66, 9, 1);
            }
            // The choices sit where the play-or-simulate screens put theirs.
            g.setClip(0, 99, 128, 32);
            GameCanvas.drawBackdrop(g);
            g.setClip(0, 0, 128, 160);
            for (int option = 0; option < 2; option++) {
                // The choices are compared with the absolute position cursorRow + menuSelection,
                // not with cursorRow alone.
                if (option == GameCanvas.cursorRow + GameCanvas.menuSelection) {
                    GameCanvas.drawTabLight(g, 11, 102 + option * 13, 104, 10);
                }
                // Choice 0 agrees and choice 1 declines in every dialog that reads the answer.
                GameCanvas.drawText(g, option == 0 ? "YES" : "NO", 64, 112 + option * 13, 12, 1);
            }
            GameCanvas.contentDirty = false;
            GameCanvas.screenDirty = false;
        }
    }

    /**
     * List screen: the string at listId is the title and the itemCount strings stored right after
     * it are the items. At most rows items show, from menuSelection on, the one at cursorRow on
     * the light tab; arrows mark a list that scrolls.
     */
    public static void drawMenu(Graphics g, int rows, int listId) {
        if (GameCanvas.contentDirty) {
            // updateCursor sets only contentDirty, so moving the highlight repaints the rows and
            // leaves the title bar as it is.
            if (GameCanvas.screenDirty) {
                GameCanvas.drawTitle(g, 0, 2, 128);
                GameCanvas.drawText(g, GameCanvas.getStringById(listId), 64, 12, 12, 1);
            }
            int shown = rows < GameCanvas.itemCount ? rows : GameCanvas.itemCount;
            // The rows are 13 px apart and centred on y 83, between the title and the soft keys.
            int top = 83 - shown * 13 / 2;
            // The clip reaches 10 px above and below the rows, so the backdrop also clears both
            // arrows.
            g.setClip(0, top - 10, 128, shown * 13 + 20);
            GameCanvas.drawBackdrop(g);
            g.setClip(0, 0, 128, 160);
            // The items follow the title back to back, so each id is the previous one plus its
            // length with the terminator.
            int id = listId + GameCanvas.stringLength(listId);
            // Skip the items scrolled off above to reach the first one shown.
            for (int item = 0; item < GameCanvas.menuSelection; item++) {
                id += GameCanvas.stringLength(id);
            }
            for (int row = 0; row < shown; row++) {
                int rowY = top + row * 13;
                if (row == GameCanvas.cursorRow) {
                    GameCanvas.drawTabLight(g, 12, rowY, 103, 10);
                } else {
                    GameCanvas.drawTabDark(g, 12, rowY, 103, 10);
                }
                GameCanvas.drawText(g, GameCanvas.getStringById(id), 64, rowY + 10, 12, 1);
                id += GameCanvas.stringLength(id);
            }
            if (shown < GameCanvas.itemCount) {
                GameCanvas.drawArrow(g, 64, top - 9, 1, 5, true);
                GameCanvas.drawArrow(g, 64, top + shown * 13 + 7, 4, 5, true);
            }
            GameCanvas.contentDirty = false;
            GameCanvas.screenDirty = false;
        }
    }

    /**
     * Up and down move the highlight over itemCount entries, rows at a time on screen: the
     * cursor moves inside the window, the window scrolls at its edges, and both wrap at the ends.
     * Left and right page pageIndex over pageCount pages when there is more than one. A key it
     * acts on is consumed and asks for a redraw; other keys are left to the caller.
     */
    public static void updateCursor(int rows) {
        // Capping at itemCount keeps the cursor on real entries when the list is shorter than the
        // window.
        int shown = rows < GameCanvas.itemCount ? rows : GameCanvas.itemCount;
        if (GameCanvas.isKeyHeld(16388)) {
            GameCanvas.clearKeys();
            GameCanvas.previousCursorRow = GameCanvas.cursorRow;
            if (GameCanvas.cursorRow > 0) {
                GameCanvas.cursorRow--;
            } else if (GameCanvas.menuSelection > 0) {
                GameCanvas.menuSelection--;
            } else {
                GameCanvas.cursorRow = shown - 1;
                // Wrapping up from the first entry lands on the last. With 7 items in 5 rows this
                // gives cursorRow 4 and menuSelection 2, showing items 2..6.
                GameCanvas.menuSelection = GameCanvas.itemCount - shown;
            }
            GameCanvas.contentDirty = true;
        } else if (GameCanvas.isKeyHeld(131328)) {
            GameCanvas.clearKeys();
            GameCanvas.previousCursorRow = GameCanvas.cursorRow;
            if (GameCanvas.cursorRow < shown - 1) {
                GameCanvas.cursorRow++;
            } else if (GameCanvas.menuSelection + shown < GameCanvas.itemCount) {
                GameCanvas.menuSelection++;
            } else {
                GameCanvas.cursorRow = 0;
                GameCanvas.menuSelection = 0;
            }
            GameCanvas.contentDirty = true;
        } else if (GameCanvas.pageCount > 1 && GameCanvas.isKeyHeld(32784)) {
            GameCanvas.clearKeys();
            // Adding pageCount - 1 rather than subtracting 1 keeps the operand non-negative, since
            // Java's % keeps the sign. Page 0 of 3 steps back to 2.
            GameCanvas.pageIndex = (GameCanvas.pageIndex + GameCanvas.pageCount - 1) % GameCanvas.pageCount;
            GameCanvas.contentDirty = true;
        } else if (GameCanvas.pageCount > 1 && GameCanvas.isKeyHeld(8224)) {
            GameCanvas.clearKeys();
            GameCanvas.pageIndex = (GameCanvas.pageIndex + 1) % GameCanvas.pageCount;
            GameCanvas.contentDirty = true;
        }
    }

    /**
     * Steps the value that getLabel(optionId) shows by delta and wraps it: 774 and 1453 have three
     * values and 801 two. In a league, 774 and 1453 step the league's own values.
     */
    public static void changeOption(int delta, int optionId) {
        switch (optionId) {
            case 774:
                if (GameCanvas.gameMode == 1) {
                    // The + 3 keeps the sum non-negative for a delta of -1, so 0 steps back to 2.
                    GameCanvas.leagueDifficulty = (GameCanvas.leagueDifficulty + delta + 3) % 3;
                } else {
                    GameCanvas.quickDifficulty = (GameCanvas.quickDifficulty + delta + 3) % 3;
                }
                break;
            case 1453:
                if (GameCanvas.gameMode == 1) {
                    GameCanvas.leagueMatchLength = (GameCanvas.leagueMatchLength + delta + 3) % 3;
                } else {
                    GameCanvas.quickMatchLength = (GameCanvas.quickMatchLength + delta + 3) % 3;
                }
                break;
            case 801:
                // The + 2 keeps a delta of -1 from giving a negative remainder.
                GameCanvas.soundOff = (GameCanvas.soundOff + delta + 2) % 2;
                break;
            default:
                break;
        }
    }

    /**
     * Builds divisionStandings, the 8 divisions of divisionTeams with one row per team: the team, then won,
     * lost and tied, then points for minus points against, over the played league matches.
     */
    public static void buildGroupTables() {
        // A fresh array is made on each call, so the counts restart from zero instead of adding to
        // the previous build.
        GameCanvas.divisionStandings = new short[8][4][5];
        for (int division = 0; division < 8; division++) {
            for (int place = 0; place < 4; place++) {
                GameCanvas.divisionStandings[division][place][0] = (short) GameCanvas.divisionTeams[division][place];
            }
        }
        for (int match = 0; match < 256; match++) {
            // A negative first score marks a match not played yet.
            if (GameCanvas.matchScores[match * 10] < 0) {
                continue;
            }
            for (int division = 0; division < 8; division++) {
                for (int place = 0; place < 4; place++) {
                    short[] row = GameCanvas.divisionStandings[division][place];
                    // Side 0 is the scheduled home team, whose score is byte 0.
                    for (int side = 0; side < 2; side++) {
                        // Each fixture takes four entries per match, with the two teams first.
                        // Every row is checked against both sides.
                        if (GameCanvas.leagueFixtures[(match << 2) + side] == row[0]) {
                            int own = GameCanvas.matchScores[match * 10 + side];
                            int other = GameCanvas.matchScores[match * 10 + 1 - side];
                            if (own > other) {
                                row[1]++;
                            } else if (own < other) {
                                row[2]++;
                            } else {
                                row[3]++;
                            }
                            row[4] += own - other;
                        }
                    }
                }
            }
        }
    }

    /**
     * Once every league match is played: picks the six qualifiers of each half into cupQualifiers
     * (the four division leaders, then the two best of the rest, each in standings order), puts
     * the first-round teams into the cup bracket and moves each decided winner on to its next
     * match. Results are never touched, so calling it again changes nothing.
     */
    public static void loadCupData() {
        if (GameCanvas.findNextLeagueMatch() < 256) {
            return;
        }
        // Standings that already exist are used as they stand and not rebuilt.
        if (GameCanvas.divisionStandings == null) {
            buildGroupTables();
        }
        GameCanvas.cupQualifiers = new int[12];
        for (int half = 0; half < 2; half++) {
            // Each division's leader is its first row with the best key, as the standings show it.
            int[] leaders = new int[4];
            for (int division = 0; division < 4; division++) {
                for (int place = 1; place < 4; place++) {
                    // Place 0 is the starting leader, and only a strictly better key replaces it.
                    if (standingKey(GameCanvas.divisionStandings[(half << 2) + division][place]) > standingKey(GameCanvas.divisionStandings[(half << 2) + division][leaders[division]])) {
                        leaders[division] = place;
                    }
                }
            }
            // Seeds 0..3 are the leaders and seeds 4 and 5 the others, best first; i is
            // division * 4 + place within the half.
            boolean[] taken = new boolean[16];
            for (int seed = 0; seed < 6; seed++) {
                int best = -1;
                for (int i = 0; i < 16; i++) {
                    // Seeds 0..3 accept only a division leader and seeds 4 and 5 only the others.
                    // Each half has 4 leaders and 12 others, so best is always found. The strict >
                    // keeps the earlier division and place on an equal key.
                    if (!taken[i] && (seed < 4) == (leaders[i >> 2] == (i & 3))
                            && (best < 0 || standingKey(GameCanvas.divisionStandings[(half << 2) + (i >> 2)][i & 3]) > standingKey(GameCanvas.divisionStandings[(half << 2) + (best >> 2)][best & 3]))) {
                        best = i;
                    }
                }
                taken[best] = true;
                // The index is half * 6 + seed, so half 1, seed 4 lands at 10.
                GameCanvas.cupQualifiers[half * 6 + seed] = GameCanvas.divisionStandings[(half << 2) + (best >> 2)][best & 3][0];
            }
        }
        // The bracket keeps four bytes per match here: the side 0 and side 1 teams, then their
        // scores.
        byte[] cup = GameCanvas.buffer;
        // bracketSeeds maps (match << 1) + side of matches 0..7 to a qualifier; -1 is left for the
        // winner of an earlier match.
        for (int slot = 0; slot < 16; slot++) {
            if (GameCanvas.bracketSeeds[slot] >= 0) {
                // Slot 5 is match 2, side 1, so its qualifier goes to cup[9].
                cup[((slot >> 1) << 2) + (slot & 1)] = (byte) GameCanvas.cupQualifiers[GameCanvas.bracketSeeds[slot]];
            }
        }
        // Wild-card match m feeds side 1 of match m + 4; matches 4..9 feed 8, 8, 9, 9, 10, 10 on
        // sides 0, 1, 0, 1, 0, 1. A cup match is never drawn.
        for (int match = 0; match < 10; match++) {
            // Matches run in ascending order and every winner moves to a higher-numbered match, so
            // one pass carries winners through every round already played.
            if (cup[(match << 2) + 2] >= 0) {
                // On equal scores side 1 goes through.
                int winner = cup[(match << 2) + 2] > cup[(match << 2) + 3] ? cup[match << 2] : cup[(match << 2) + 1];
                if (match < 4) {
                    cup[((match + 4) << 2) + 1] = (byte) winner;
                } else {
                    // For example, match 5 feeds match 8, side 1, at cup[33], and match 9 feeds
                    // match 10, side 1, at cup[41].
                    cup[((8 + ((match - 4) >> 1)) << 2) + (match & 1)] = (byte) winner;
                }
            }
        }
    }

    /**
     * The standings' sort key: won counts 4, tied 1, then the points difference breaks ties.
     */
    private static int standingKey(short[] row) {
        // Wins count 4 and ties 1, scaled by 1000, so the difference only decides between level
        // points while it stays within ±999. For example, 3 won, 1 tied and +5 gives 13005, which
        // beats 12999 for 3 won, 0 tied and +999.
        return ((row[1] << 2) + row[3]) * 1000 + row[4];
    }
}
