import javax.microedition.lcdui.Graphics;

/**
 * The match: its per-frame update and drawing, the players' play plans, the rules between
 * plays, and the way back to the menus.
 */
public final class GameLoop {
    /**
     * One frame of the match, run and drawn in the state loadPhase holds: 0 the set-up, 4 the
     * start of a half, 1 a new play, 26 and 27 the user's choice of play on offence and defence,
     * 15 the walk-in and the wait for the snap, 16 the live play, 9 the end of a play, 14 the
     * pause menu, 22 its help and 13 the way back to the menus.
     */
    public static void update() {
        int state = GameCanvas.loadPhase;
        // The soft key pauses the match wherever a play is chosen, set or run.
        if ((state == 4 || state == 9 || state == 15 || state == 16 || state == 26 || state == 27) && GameCanvas.isKeyHeld(4096)) {
            GameCanvas.resetMenuState();
        }
        switch (GameCanvas.loadPhase) {
            case 0:
                setUp();
                break;
            case 4:
                // The camera comes down from the stands to the teams at midfield.
                GameCanvas.initLevel();
                GameCanvas.clampCamera();
                if (Math.abs(GameCanvas.cameraY - GameCanvas.deltaY) <= 1) {
                    GameCanvas.loadPhase = 1;
                }
                break;
            case 1:
                newPlay();
                break;
            case 26:
            case 27:
                choosePlay();
                break;
            case 15:
            case 16:
                runPlay();
                break;
            case 9:
                GameCanvas.updateMotion();
                GameCanvas.updateTimers();
                followBall();
                playOverTime -= GameCanvas.frameDelta;
                if (playOverTime <= 0) {
                    endPlay();
                }
                break;
            case 14:
                pauseMenu();
                break;
            case 22:
                helpPage();
                break;
            case 13:
                GameCanvas.postEvent(GameCanvas.loadMenuId);
                return;
            default:
                break;
        }
        draw(GameCanvas.screenGraphics);
    }

    public static int[] createPlay(int kind, int unitKind) {
        int[] plan = new int[7];
        plan[0] = kind;
        plan[1] = unitKind;
        return plan;
    }

    public static void applyPlay(int[] plan, int unit) {
    }

    public static void stepUnit(int[] plan, int unit) {
    }

    public static void setPlayerColor(int unit) {
    }

    /**
     * Back from the pause menu to the play choice it was opened on: showNotify kept the choice in
     * savedScreen, savedSubScreen and savedSelection.
     */
    public static void resumeGame() {
        GameCanvas.loadPhase = GameCanvas.busyFlag;
        GameCanvas.busyFlag = 0;
        GameCanvas.focusIndex = GameCanvas.savedScreen;
        GameCanvas.colorTheme = GameCanvas.savedSubScreen;
        GameCanvas.lastSelection = GameCanvas.savedSelection;
        showPlay();
    }

    /**
     * Starts a match of difficulty2 3 without a kickoff: the ball lies on the line of scrimmage
     * that resetEntity has just set, for a play from scrimmage.
     */
    public static void advanceState() {
        GameCanvas.resetState2();
        GameCanvas.cameraY2 = GameCanvas.cameraAngle;
        GameCanvas.stage = 1;
    }

    /** The unit that holds the ball while the teams wait for the snap, -1 before a kick. */
    private static int snapper;
    /** Milliseconds the end of a play stays on screen before the next play is chosen. */
    private static long playOverTime;

    /**
     * Both sides, the clocks, the kickoff and the camera, once on entering the match. The
     * byte tables of the play choice and its pause are made here.
     */
    private static void setUp() {
        GameCanvas.dataBH = new byte[3];
        GameCanvas.dataBJ = new byte[1];
        GameCanvas.defaultBuffers = new byte[3];
        GameCanvas.savedBufferA = new byte[3];
        GameCanvas.savedBufferB = new byte[3];
        GameCanvas.savedBufferC = new byte[3];
        GameCanvas.busyFlag = 0;
        // The menus' soft-key labels are not shown in the match.
        GameCanvas.commandCode = -1;
        GameCanvas.selectedIndex = -1;
        GameCanvas.initSlotTables(0, 0);
        GameCanvas.initSlotTables(1, 1);
        GameCanvas.initUnit(0);
        GameCanvas.initUnit(1);
        // The user plays side 0; its receivers are queued for the pass keys.
        GameCanvas.activeMask[0] = true;
        GameCanvas.orderStart = 0;
        GameCanvas.orderEnd = GameCanvas.UNITS_PER_SIDE;
        // Units that reach their formation spot take their stance.
        GameCanvas.locked = true;
        GameCanvas.advanceTime();
        if (GameCanvas.difficulty2 != 3) {
            GameCanvas.restartLevel();
        }
        GameCanvas.deltaX = 0;
        GameCanvas.deltaY = 0;
    }

    /**
     * A new play: the kickoff is built at once, any other play is first chosen by the user while
     * the play clock runs.
     */
    private static void newPlay() {
        GameCanvas.phase = 0;
        GameCanvas.countCL = -1;
        GameCanvas.effectTimer = 40000;
        GameCanvas.effectActive = true;
        if (GameCanvas.stage == 2) {
            GameCanvas.dialogType = GameCanvas.groupKind[0] == 0 ? 0 : 64;
            buildPlay();
        } else {
            GameCanvas.updateSelection();
            GameCanvas.loadPhase = 26 + GameCanvas.groupKind[0];
            showPlay();
        }
    }

    /**
     * Keys of the play choice: left and right step through the plays of a kind, up and down
     * change the kind, 5 takes the play.
     */
    private static void choosePlay() {
        int play = 5 * GameCanvas.lastSelection + GameCanvas.focusIndex;
        if (GameCanvas.isKeyHeld(327744)) {
            GameCanvas.clearKeys();
            GameCanvas.dialogType = playTemplate();
            buildPlay();
            return;
        }
        if (GameCanvas.isKeyHeld(147716)) {
            // The kicks are a kind of their own on a fourth down only.
            GameCanvas.colorTheme = (GameCanvas.colorTheme + 1) % (GameCanvas.actionState == 4 ? 3 : 2);
        } else if (GameCanvas.isKeyHeld(32784)) {
            play += playCount() - 1;
        } else if (GameCanvas.isKeyHeld(8224)) {
            play++;
        } else {
            return;
        }
        GameCanvas.clearKeys();
        play %= playCount();
        GameCanvas.lastSelection = play / 5;
        GameCanvas.focusIndex = play % 5;
        showPlay();
    }

    /**
     * Plays of the kind in colorTheme: three formations of five on offence, fourteen on defence
     * (the numbering updateSelection reads back), the kicks updateSelection counts in dataBJ.
     */
    private static int playCount() {
        if (GameCanvas.colorTheme == 2) {
            return GameCanvas.dataBJ[0];
        }
        return GameCanvas.groupKind[0] == 0 ? 15 : 14;
    }

    /** The template of the play the choice points at. */
    private static int playTemplate() {
        if (GameCanvas.colorTheme == 2) {
            // Punt or field goal (only the field goal for the try), and their returns.
            return (GameCanvas.groupKind[0] == 0 ? 60 : 62) + (GameCanvas.stage == 4 ? 1 : GameCanvas.focusIndex);
        }
        if (GameCanvas.groupKind[0] == 0) {
            return 2 + 15 * GameCanvas.colorTheme + 5 * GameCanvas.lastSelection + GameCanvas.focusIndex;
        }
        return 32 + 14 * GameCanvas.colorTheme + 5 * GameCanvas.lastSelection + GameCanvas.focusIndex;
    }

    /** Loads the play the choice points at into side 0, for its routes to be drawn. */
    private static void showPlay() {
        GameCanvas.loadUnitTemplate(0, playTemplate());
    }

    /**
     * Builds both sides for the play on the line of scrimmage (the CPU's play is picked here) and
     * sends them from the huddle to their spots.
     */
    private static void buildPlay() {
        GameCanvas.reset();
        GameCanvas.flags = 0;
        GameCanvas.hasCaptain = false;
        GameCanvas.countCN = -1;
        int home = GameCanvas.getAnimationFrame(0);
        int away = GameCanvas.getAnimationFrame(1);
        GameCanvas.initSlot(0, home, 0, GameCanvas.cameraAngle);
        GameCanvas.initSlot(1, away, 0, GameCanvas.cameraAngle);
        GameCanvas.selectInitialSlots(0, GameCanvas.groupKind[0]);
        // A passer loses his pass past the line; on a kick the line is where the ball is caught.
        if (GameCanvas.stage == 2 || GameCanvas.stage == 3) {
            GameCanvas.focusY = 60000;
        } else {
            GameCanvas.focusY = GameCanvas.cameraAngle;
        }
        GameCanvas.loadPhase = 15;
    }

    /**
     * One frame of the walk-in, the wait for the snap or the live play. '0' switches the user to
     * another defender.
     */
    private static void runPlay() {
        if (GameCanvas.isCollidable(1)) {
            GameCanvas.selectNextTarget();
        }
        GameCanvas.updateGroup(0, GameCanvas.frameDelta);
        GameCanvas.updateGroup(1, GameCanvas.frameDelta);
        GameCanvas.updateMotion();
        GameCanvas.updateTimers();
        if (GameCanvas.phase != 3) {
            if (GameCanvas.loadPhase == 16) {
                checkPlayOver();
            } else if (GameCanvas.actorX[0] == 3) {
                if (GameCanvas.isRowComplete(0) && GameCanvas.isRowComplete(1)) {
                    // Everybody is on his spot: the offence waits for the snap, the defence is
                    // held in its stance (where its user can jump offside) until then.
                    GameCanvas.resetState();
                    GameCanvas.markRowDirty(GameCanvas.groupKind[0] == 1 ? 0 : 1);
                    snapper = GameCanvas.getActiveNodeId();
                }
            } else if (GameCanvas.getActiveNodeId() != snapper || GameCanvas.ballMoving) {
                // The CPU has snapped or kicked.
                GameCanvas.beginPlay();
            }
        }
        // A play is over when its end was found here or by the units (offside, a dead kick).
        if (GameCanvas.phase == 3) {
            GameCanvas.loadPhase = 9;
            playOverTime = 2000;
        }
        followBall();
    }

    /**
     * The end of the live play: the carrier is down, out of bounds or in the end zone, a pass
     * hits the ground, or a kicked or fumbled ball lies still. countCL gets the message.
     */
    private static void checkPlayOver() {
        int holder = GameCanvas.getActiveNodeId();
        if (holder >= 0) {
            int side = GameCanvas.unitGroup[holder];
            int goal = GameCanvas.computeOffset(1, 0);
            if (GameCanvas.cellTypes[holder] == 4) {
                // The passer brought down behind the line is sacked.
                if (holder == GameCanvas.findFreeSlot(side) && GameCanvas.posY[holder] < GameCanvas.cameraAngle) {
                    GameCanvas.countCL = 4;
                } else {
                    GameCanvas.countCL = 5;
                }
            } else if (Math.abs(GameCanvas.posX[holder]) > 852) {
                GameCanvas.countCL = 3;
            } else if (GameCanvas.groupKind[side] == 0 ? GameCanvas.posY[holder] > goal : GameCanvas.posY[holder] < -goal) {
                GameCanvas.countCL = 0;
            } else {
                return;
            }
        } else if (GameCanvas.turnTimer == 0 && (GameCanvas.flags & 0x18) == 0) {
            GameCanvas.countCL = 9;
        } else if (GameCanvas.turnTimer != 0 || GameCanvas.ballMoving) {
            return;
        }
        GameCanvas.phase = 3;
    }

    /** After the end of a play has been shown: the next play is chosen. */
    private static void endPlay() {
        // After the kickoff the receiving side has the ball.
        if (GameCanvas.stage == 2 && GameCanvas.hasCaptain) {
            GameCanvas.stage = 1;
            GameCanvas.mirrorScene();
        }
        GameCanvas.advanceTime();
    }

    /** The camera eases after the ball. */
    private static void followBall() {
        GameCanvas.setCameraTarget(GameCanvas.cameraX2, GameCanvas.cameraY2);
        GameCanvas.initLevel();
        GameCanvas.clampCamera();
    }

    /**
     * Keys of the pause menu and its yes/no dialogs: up and down move, left and right change the
     * option, 5 takes the item (softKeyFunction), the soft key answers the harmless way.
     */
    private static void pauseMenu() {
        if (GameCanvas.isKeyHeld(16388)) {
            GameCanvas.clearKeys();
            GameCanvas.dialogType = (GameCanvas.dialogType + GameCanvas.menuItemCount - 1) % GameCanvas.menuItemCount;
        } else if (GameCanvas.isKeyHeld(131328)) {
            GameCanvas.clearKeys();
            GameCanvas.dialogType = (GameCanvas.dialogType + 1) % GameCanvas.menuItemCount;
        } else if (GameCanvas.menuActive && GameCanvas.dialogType == 1 && GameCanvas.isKeyHeld(41008)) {
            GameCanvas.clearKeys();
            GameCanvas.currentPlayer ^= 1;
        } else if (GameCanvas.isKeyHeld(327744)) {
            GameCanvas.softKeyFunction();
        } else if (GameCanvas.isKeyHeld(4096)) {
            GameCanvas.dialogType = GameCanvas.menuActive ? 0 : 1;
            GameCanvas.softKeyFunction();
        }
    }

    /** Keys of the help pages opened from the pause menu; the soft key goes back to the menu. */
    private static void helpPage() {
        if (GameCanvas.isKeyHeld(4096)) {
            GameCanvas.clearKeys();
            GameCanvas.loadPhase = 14;
            GameCanvas.resetMenuState();
        } else if (GameCanvas.isKeyHeld(8224)) {
            GameCanvas.clearKeys();
            GameCanvas.health = GameCanvas.health < 11 ? GameCanvas.health + 1 : 0;
            GameCanvas.helpPending = true;
        } else if (GameCanvas.isKeyHeld(32784)) {
            GameCanvas.clearKeys();
            GameCanvas.health = GameCanvas.health > 0 ? GameCanvas.health - 1 : 11;
            GameCanvas.helpPending = true;
        }
    }

    /** Draws the state of the frame; the pause menu is drawn over the state it was opened on. */
    private static void draw(Graphics g) {
        int state = GameCanvas.loadPhase;
        if (state == 22) {
            GameCanvas.drawBackground2(g);
            GameCanvas.drawHelpPopup(g);
            return;
        }
        if (state == 14) {
            state = GameCanvas.delayFlag;
        }
        if (state == 26 || state == 27) {
            drawChoice(g);
        } else {
            g.setClip(0, 0, 128, 160);
            GameCanvas.drawBackground(g);
            if (state == 4) {
                GameCanvas.drawMenu(g);
            } else {
                drawPlay(g);
            }
        }
        if (GameCanvas.loadPhase == 14) {
            drawPauseMenu(g);
        }
    }

    /**
     * The units (the farther first), the ball, the user's marker, the pass keys over the
     * receivers until the ball is thrown, where a ball in the air comes down, the play clock and
     * the message of the play's end.
     */
    private static void drawPlay(Graphics g) {
        int[] order = new int[16];
        for (int unit = 0; unit < 16; unit++) {
            int k = unit;
            while (k > 0 && GameCanvas.posY[order[k - 1]] < GameCanvas.posY[unit]) {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = unit;
        }
        for (int i = 0; i < 16; i++) {
            int unit = order[i];
            GameCanvas.tileSizes[unit] = screenX(GameCanvas.posX[unit]);
            GameCanvas.unitSpriteAlt[unit] = screenY(GameCanvas.posY[unit]);
            GameCanvas.textureDirty[unit] = GameCanvas.isInRange(GameCanvas.tileSizes[unit], GameCanvas.unitSpriteAlt[unit]);
            GameCanvas.animations[unit].setOffset(GameCanvas.tileSizes[unit], GameCanvas.unitSpriteAlt[unit]);
            GameCanvas.updateAnimation(unit);
            GameCanvas.updateUnit(unit);
        }
        GameCanvas.saveUnitState(0);
        GameCanvas.saveUnitState(1);
        GameCanvas.drawCursor(g);
        int user = -1;
        for (int unit = GameCanvas.UNITS_PER_SIDE - 1; unit >= 0; unit--) {
            if (GameCanvas.unitIsPlayer[unit] == 1) {
                user = unit;
            }
        }
        if (user >= 0) {
            GameCanvas.drawActor(g, GameCanvas.tileSizes[user], GameCanvas.unitSpriteAlt[user], 0, 0);
        }
        int holder = GameCanvas.getActiveNodeId();
        if (GameCanvas.groupKind[0] == 0 && GameCanvas.phase == 2 && holder >= 0 && holder < GameCanvas.UNITS_PER_SIDE
                && (GameCanvas.clipStarts[holder] == 6 || holder == GameCanvas.findFreeSlot(0))) {
            for (int key = 0; key < 3; key++) {
                int receiver = GameCanvas.fireTarget[key];
                if (receiver >= 0) {
                    GameCanvas.drawActor(g, GameCanvas.tileSizes[receiver], GameCanvas.unitSpriteAlt[receiver], 1, key);
                }
            }
        }
        if (holder < 0 && GameCanvas.turnTimer > 0) {
            GameCanvas.drawActor(g, screenX(GameCanvas.savedX), screenY(GameCanvas.focusY2), 3, 0);
        }
        if (GameCanvas.effectActive) {
            GameCanvas.drawText(g, String.valueOf(GameCanvas.effectTimer / 1000), 124, 158, 12, 8);
        }
        if (GameCanvas.phase == 3 && GameCanvas.countCL >= 0) {
            GameCanvas.drawGradientBar(g, 0, 70, 128, 12, 0);
            GameCanvas.drawText(g, GameCanvas.labelsBB[GameCanvas.countCL], 64, 80, 12, 1);
        }
    }

    /** World x to screen x, as drawCursor maps the ball. */
    private static int screenX(int x) {
        return (x + 1140) * GameCanvas.centerXScale / 2280 - GameCanvas.centerXOffset;
    }

    /** World y to screen y, as drawCursor maps the ball. */
    private static int screenY(int y) {
        return (-y + 2280) * GameCanvas.centerXBase / 4560 - GameCanvas.centerYOffset;
    }

    /** "SELECT YOUR PLAY": the routes of the play side 0 holds, its number and the play clock. */
    private static void drawChoice(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        GameCanvas.drawGridBackground(g, 0, 0, 128, 160, 0);
        for (int unit = 0; unit < GameCanvas.UNITS_PER_SIDE; unit++) {
            GameCanvas.drawTrail(g, unit, false);
            GameCanvas.drawTrailHighlight(g, unit, false);
        }
        GameCanvas.drawTitle(g, 0, 2, 128);
        GameCanvas.drawText(g, GameCanvas.labelsBB[20], 64, 12, 12, 1);
        int play = 5 * GameCanvas.lastSelection + GameCanvas.focusIndex;
        GameCanvas.drawText(g, (play + 1) + "/" + playCount(), 64, 152, 12, 1);
        GameCanvas.drawArrow(g, 38, 148, 8, 5, true);
        GameCanvas.drawArrow(g, 90, 148, 2, 5, true);
        GameCanvas.drawText(g, String.valueOf(GameCanvas.effectTimer / 1000), 124, 152, 12, 8);
    }

    /** The pause menu or its dialog: the title, the items, the option's value on item 1. */
    private static void drawPauseMenu(Graphics g) {
        int top = 80 - GameCanvas.menuItemCount * 15 / 2;
        g.setClip(0, 0, 128, 160);
        g.setColor(2245768);
        g.fillRoundRect(4, top - 20, 120, GameCanvas.menuItemCount * 15 + 25, 3, 3);
        GameCanvas.drawText(g, GameCanvas.dialogTitle, 64, top - 6, 12, 1);
        for (int item = 0; item < GameCanvas.menuItemCount; item++) {
            int y = top + item * 15;
            if (item == GameCanvas.dialogType) {
                GameCanvas.drawArrowSmall(g, 22, y, 84, 10);
            } else {
                GameCanvas.drawTabDark(g, 22, y, 84, 10);
            }
            String label = GameCanvas.menuLabels[item];
            if (GameCanvas.menuActive && item == 1) {
                label = label + " " + GameCanvas.getLabel(234);
            }
            GameCanvas.drawText(g, label, 64, y + 10, 12, 1);
        }
    }
}
