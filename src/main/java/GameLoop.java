import javax.microedition.lcdui.Graphics;

/**
 * The match: its per-frame update and drawing, the players' play plans, the rules between
 * plays, and the way back to the menus.
 */
public final class GameLoop {
    /**
     * One frame of the match, run and drawn in the state matchState holds: 0 the set-up, 4 the
     * start of a half, 1 a new play, 26 and 27 the user's choice of play on offence and defence,
     * 15 the walk-in and the wait for the snap, 16 the live play, 9 the end of a play with its
     * messages, 14 the pause menu, 22 its help and 13 the way back to the menus.
     */
    public static void update() {
        // The switch reads matchState again, so a state set by openPauseMenu is the one run this
        // frame.
        int state = GameCanvas.matchState;
        // The soft key pauses the match wherever a play is chosen, set or run.
        if ((state == 4 || state == 9 || state == 15 || state == 16 || state == 26 || state == 27) && GameCanvas.isKeyHeld(4096)) {
            GameCanvas.openPauseMenu();
        }
        switch (GameCanvas.matchState) {
            case 0:
                setUp();
                break;
            case 4:
                // The camera comes down from the stands to the teams at midfield.
                GameCanvas.moveCamera();
                GameCanvas.clampCamera();
                if (Math.abs(GameCanvas.cameraY - GameCanvas.cameraTargetY) <= 1) {
                    GameCanvas.matchState = 1;
                }
                break;
            case 1:
                newPlay();
                break;
            case 26:
            case 27:
                // The play clock counts down while the user chooses.
                GameCanvas.updateTimers();
                choosePlay();
                // The play clock run out on the user's offence: delay of game.
                if (GameCanvas.matchState == 26 && GameCanvas.playClock == 0) {
                    GameCanvas.captionId = 7;
                    GameCanvas.phase = 3;
                    GameCanvas.matchState = 9;
                    playOverTime = 2000;
                }
                break;
            case 15:
            case 16:
                runPlay();
                break;
            case 9:
                GameCanvas.updateMotion();
                GameCanvas.updateTimers();
                followBall();
                // frameDelta is in milliseconds, the same unit as the 2000 set for each message.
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
                // Return skips the draw on the frame that hands over to the menus.
                return;
            default:
                break;
        }
        draw(GameCanvas.screenGraphics);
    }

    /**
     * A new plan for one unit: [0] the kind (1..20), [1] the unit's kind, [2] the score the AI
     * rewrites every frame, [3] the one-shot done flag, [4]..[6] values of the running plan (the
     * kick step writes [4]..[6]).
     */
    public static int[] createPlay(int kind, int unitKind) {
        // All slots start at 0, so the done flag and the running value begin cleared.
        int[] plan = new int[7];
        plan[0] = kind;
        plan[1] = unitKind;
        return plan;
    }

    /**
     * (Re)starts a plan for a unit: the unit lets go of its partner, aims again at the point of its
     * route it is on the way to (the last one once it has run it), and the plan's running value
     * [4] starts again. The done flag [3] stays, so a kick or a snap is never made twice.
     */
    public static void applyPlay(int[] plan, int unit) {
        // Capped at the last point. A route with 4 points and point 3 reached aims at point 3. A
        // route needs at least one point, or the index is -1.
        int point = Math.min(GameCanvas.reachedPoints[unit] + 1, GameCanvas.pathLengths[unit] - 1);
        GameCanvas.setPartner(unit, -1);
        GameCanvas.moveTargetX[unit] = GameCanvas.formationX[GameCanvas.unitGroup[unit]] + GameCanvas.pathX[unit][point];
        GameCanvas.moveTargetY[unit] = GameCanvas.formationY[GameCanvas.unitGroup[unit]] + GameCanvas.pathY[unit][point];
        plan[4] = 0;
    }

    /**
     * Runs one frame of a unit's plan: it moves the unit and does the plan's action. A side's
     * forward direction is +Y while its groupKind is 0 and -Y otherwise.
     */
    public static void stepUnit(int[] plan, int unit) {
        int group = GameCanvas.unitGroup[unit];
        // Read once per call, so a snap or a throw made this frame shows up in carrier only on the
        // next one.
        int carrier = GameCanvas.getBallCarrier();
        switch (plan[0]) {
            case 2:
                // The runner follows the play's path and, with the ball past its end, runs for the
                // goal. On a run play he takes a snap or a pitch that comes within reach.
                if (carrier == unit && routeDone(unit)) {
                    runWithBall(unit);
                    break;
                }
                if (GameCanvas.ballCarriers[group] < 0 && GameCanvas.playTypes[group] == 1) {
                    GameCanvas.unitFlags[unit] |= 0x2000000;
                }
                followRoute(unit);
                break;
            case 3:
                // Runs with the ball.
                runWithBall(unit);
                break;
            case 4:
            case 20:
                // Blocks the nearest free opponent within 144, otherwise holds the route.
                if (!block(unit, 4, 144)) {
                    followRoute(unit);
                }
                break;
            case 5:
                // The receiver runs his route; once the ball is thrown to him he heads for the
                // landing point the thrower gave him and tries to catch it.
                if (carrier < 0 && GameCanvas.passReceiver == unit) {
                    moveToTarget(unit);
                    GameCanvas.unitFlags[unit] |= 0x1000000;
                } else {
                    followRoute(unit);
                }
                break;
            case 6:
                // Kick coverage waits for the kick, then runs at the ball and the returner.
                if ((GameCanvas.flags & 0x10) != 0) {
                    pursue(unit);
                } else {
                    GameCanvas.setUnitState(unit, 0);
                }
                break;
            case 7:
            case 8:
                // The quarterback: on a run play (7) he pitches to the side's unitKind-1 runner,
                // or carries the ball along his route when the play has none; on a pass play (8)
                // he drops back and throws to a receiver who has run his route, to any receiver
                // once a tackler comes within 144. Until he has thrown he takes the snap; then he
                // stays where he threw.
                if (plan[0] == 7) {
                    // plan[4] counts this plan's frames on a run play; applyPlay sets it back to
                    // 0.
                    plan[4]++;
                }
                // throwInProgress keeps him on the throwing branch while the throw is still under
                // way.
                if (GameCanvas.ballCarriers[group] == unit || GameCanvas.throwInProgress[unit]) {
                    if (GameCanvas.partnerIds[unit] < 0) {
                        GameCanvas.setPartner(unit, plan[0] == 7 ? GameCanvas.findNearestUnit(unit, 136, 1, 0, 0, 0)
                                : GameCanvas.findReceiver(unit, GameCanvas.findNearestUnit(unit, 69, 0, 144, 0, 0) >= 0));
                    }
                    // With no partner found, he keeps walking his route and looks again next
                    // frame.
                    if (GameCanvas.partnerIds[unit] >= 0) {
                        throwBall(plan, unit);
                        break;
                    }
                } else if (plan[3] != 0) {
                    break;
                } else if ((GameCanvas.unitFlags[unit] & 0x200) == 0) {
                    GameCanvas.unitFlags[unit] |= 0x2000000;
                }
                followRoute(unit);
                break;
            case 9:
                // Runs the route, then blocks the nearest free opponent.
                if (routeDone(unit) && block(unit, 8, 0)) {
                    break;
                }
                followRoute(unit);
                break;
            case 10:
                // The kick, from the tee on a kickoff, from his own hands once he has taken the
                // snap, or from the holder's (position 16) hold, when the kicker has run his route.
                if (plan[3] == 0) {
                    int holder = GameCanvas.ballCarriers[group];
                    if (holder < 0 || holder == unit || GameCanvas.positionCodes[holder] == 16) {
                        // followRoute runs first on every frame, so the kicker walks his route;
                        // the kick fires on the frame it reports the end.
                        if (followRoute(unit) && (holder >= 0 || GameCanvas.stage == 2)) {
                            GameCanvas.kickBall(plan, unit);
                        } else if (holder < 0 && GameCanvas.stage != 2) {
                            GameCanvas.unitFlags[unit] |= 0x2000000;
                        }
                    }
                }
                break;
            case 11:
                // The holder takes the snap and holds the ball for the kicker.
                if ((GameCanvas.flags & 0x10) == 0) {
                    GameCanvas.unitFlags[unit] |= 0x2000000;
                }
                break;
            case 12:
                // The snap, once; a centre the player controls waits for the player's key.
                if (plan[3] == 0 && carrier == unit && GameCanvas.unitIsPlayer[unit] == 0) {
                    GameCanvas.beginPlay();
                    GameCanvas.unitFlags[unit] |= 0x200;
                    GameCanvas.snapBall(unit);
                    plan[3] = 1;
                }
                break;
            case 13:
            case 18:
                // Cover: the zone defender (13) drops to his spot, takes the first receiver who
                // comes within his zone radius (zoneRadii) and shadows him; the man defender (18)
                // takes the nearest receiver wherever he is and runs with him.
                if (GameCanvas.partnerIds[unit] < 0) {
                    int man = plan[0] == 13 ? GameCanvas.findNearestUnit(unit, 198, 9, GameCanvas.zoneRadii[unit], 0, 0)
                            : GameCanvas.findNearestUnit(unit, 202, 9, 0, 0, 0);
                    if (man < 0) {
                        followRoute(unit);
                        break;
                    }
                    GameCanvas.setPartner(unit, man);
                    // plan[4] = 1 marks that the defender has picked up his man.
                    plan[4] = 1;
                }
                follow(unit, plan[0] == 13 ? 2 : 0);
                if (carrier < 0) {
                    GameCanvas.unitFlags[unit] |= 0x1000000;
                }
                break;
            case 14:
                // Rushes along his lane, then at the carrier.
                if (routeDone(unit)) {
                    pursue(unit);
                } else {
                    followRoute(unit);
                }
                break;
            case 15:
                // Chases and tackles the carrier, or goes for the loose ball.
                pursue(unit);
                if (carrier < 0) {
                    GameCanvas.unitFlags[unit] |= 0x1000000;
                }
                break;
            case 16:
                // The blitz: straight at the carrier.
                pursue(unit);
                break;
            case 17:
                // Fields the ball: heads for its landing point while it is in the air.
                if (carrier < 0 && GameCanvas.ballHeight > 0) {
                    GameCanvas.moveTargetX[unit] = GameCanvas.ballTargetX;
                    GameCanvas.moveTargetY[unit] = GameCanvas.ballTargetY;
                    moveToTarget(unit);
                    GameCanvas.unitFlags[unit] |= 0x1000000;
                } else {
                    followRoute(unit);
                }
                break;
            case 19:
                // Return blocking: the route until his side has the ball, then the nearest free
                // opponent.
                if (carrier >= 0 && GameCanvas.unitGroup[carrier] == group && block(unit, 8, 0)) {
                    break;
                }
                followRoute(unit);
                break;
            default:
                // The default play (1): runs the route and stands at its end.
                followRoute(unit);
                break;
        }
    }

    /**
     * Sets the colour of a unit's route line: on defence by whether the unit has a zone, on
     * offence by its kind; the route the play cursor points at is green.
     */
    public static void setPlayerColor(int unit) {
        // Under reversedView the route starts are flipped in x, so they compare with selectionPath
        // in the same orientation.
        int mirrorSign = 1;
        if (GameCanvas.reversedView) {
            mirrorSign = -1;
        }
        // Side 0 is on defence when its groupKind is 1.
        if (GameCanvas.groupKind[0] == 1) {
            if (GameCanvas.zoneRadii[unit] > 0) {
                GameCanvas.screenGraphics.setColor(0xFFFF80);
            } else {
                GameCanvas.screenGraphics.setColor(0x3046BB);
            }
        } else {
            if (GameCanvas.unitKind[unit] == 10) {
                GameCanvas.screenGraphics.setColor(0x3046BB);
            } else if (GameCanvas.unitKind[unit] == 9) {
                GameCanvas.screenGraphics.setColor(0x8080C0);
            } else if (GameCanvas.unitKind[unit] == 1 && GameCanvas.playTypes[GameCanvas.unitGroup[unit]] == 1) {
                GameCanvas.screenGraphics.setColor(0xFFC8B4);
            } else {
                GameCanvas.screenGraphics.setColor(0xFFFF80);
            }
            if (GameCanvas.selectionPath[GameCanvas.playColumn << 1] == GameCanvas.pathX[unit][0] * mirrorSign
                    && GameCanvas.selectionPath[(GameCanvas.playColumn << 1) + 1] == GameCanvas.pathY[unit][0]) {
                // Only the first kind of play highlights its chosen route.
                if (GameCanvas.playKind == 0) {
                    GameCanvas.screenGraphics.setColor(0x40C040);
                }
            }
        }
    }

    /** True once the unit has reached the last point of its route (reachedPoints is the point reached). */
    private static boolean routeDone(int unit) {
        // The last point has index pathLengths-1.
        return GameCanvas.reachedPoints[unit] >= GameCanvas.pathLengths[unit] - 1;
    }

    /** One frame along the unit's route; at its last point the unit stops and this returns true. */
    private static boolean followRoute(int unit) {
        GameCanvas.stepPath(unit);
        // A result of 0 means the route still has points to go.
        if (GameCanvas.advancePath(unit, 1, 0) == 0) {
            return false;
        }
        GameCanvas.setUnitState(unit, 0);
        return true;
    }

    /** One frame toward the unit's target at its speed. */
    private static void moveToTarget(int unit) {
        GameCanvas.steerToTarget(unit, GameCanvas.maxSpeeds[unit]);
        GameCanvas.advancePath(unit, 0, 0);
    }

    /** The carrier runs for the back of the end zone ahead; a tackler within 144 draws one juke. */
    private static void runWithBall(int unit) {
        GameCanvas.moveTargetX[unit] = GameCanvas.posX[unit];
        // +-1392 is the back of the end zone in the side's forward direction, at the unit's own x.
        GameCanvas.moveTargetY[unit] = GameCanvas.groupKind[GameCanvas.unitGroup[unit]] == 0 ? 1392 : -1392;
        // When tryJuke succeeds, the juke replaces the run for this frame.
        if ((GameCanvas.unitFlags[unit] & 0x400000) == 0 && GameCanvas.findNearestUnit(unit, 69, 0, 144, 0, 0) >= 0
                && GameCanvas.tryJuke(unit, false)) {
            return;
        }
        GameCanvas.setUnitState(unit, 1);
        moveToTarget(unit);
    }

    /**
     * One frame after the partner (planRoute with the given flags): a frozen partner is let go,
     * and a unit that tryContact has just paired keeps its place.
     */
    private static void follow(int unit, int how) {
        int result = GameCanvas.planRoute(unit, how, 0, GameCanvas.maxSpeeds[unit]);
        if (result == -3) {
            GameCanvas.setPartner(unit, -1);
        } else if (result != -6) {
            GameCanvas.advancePath(unit, 0, 0);
        }
    }

    /** Runs at the carrier, or at the ball when nobody holds it, and tackles him on contact. */
    private static void pursue(int unit) {
        follow(unit, 33);
    }

    /**
     * Blocks: takes the nearest opponent nobody follows yet (findNearestUnit mode bits and limit)
     * and engages him on contact. False when there is nobody to block.
     */
    private static boolean block(int unit, int mode, int limit) {
        if (GameCanvas.partnerIds[unit] < 0) {
            // Bits 67 are always added to the caller's mode.
            GameCanvas.setPartner(unit, GameCanvas.findNearestUnit(unit, mode | 67, 0, limit, 0, 0));
            if (GameCanvas.partnerIds[unit] < 0) {
                return false;
            }
        }
        follow(unit, 1);
        return true;
    }

    /** The throw of the quarterback's plan; once the ball is away the receiver heads for its landing point. */
    private static void throwBall(int[] plan, int unit) {
        GameCanvas.throwPass(unit, 8);
        // Until the side holds no ball, the throw goes on next frame and the done flag stays
        // clear.
        if (GameCanvas.ballCarriers[GameCanvas.unitGroup[unit]] < 0) {
            // From now on, case 7/8 stops at the done-flag branch, so the quarterback stays where
            // he threw.
            plan[3] = 1;
            GameCanvas.passReceiver = GameCanvas.partnerIds[unit];
            GameCanvas.moveTargetX[GameCanvas.passReceiver] = GameCanvas.ballTargetX;
            GameCanvas.moveTargetY[GameCanvas.passReceiver] = GameCanvas.ballTargetY;
        }
    }

    /**
     * Back from the pause menu to the play choice it was opened on: showNotify kept the choice in
     * savedPlayColumn, savedPlayKind and savedPlayRow.
     */
    public static void resumeGame() {
        GameCanvas.matchState = GameCanvas.savedChoiceState;
        // 0 means no choice is saved.
        GameCanvas.savedChoiceState = 0;
        GameCanvas.playColumn = GameCanvas.savedPlayColumn;
        GameCanvas.playKind = GameCanvas.savedPlayKind;
        GameCanvas.playRow = GameCanvas.savedPlayRow;
        // The chosen play is loaded again so its routes can be drawn.
        showPlay();
    }

    /**
     * Starts a match of gameMode 3 without a kickoff: the ball lies on the line of scrimmage
     * that startHalf has just set, for a play from scrimmage.
     */
    public static void placeBallOnLine() {
        // resetBall comes first; the line of scrimmage then overrides its y.
        GameCanvas.resetBall();
        GameCanvas.ballY = GameCanvas.scrimmageLine;
        GameCanvas.stage = 1;
    }

    /** The unit that holds the ball while the teams wait for the snap, -1 before a kick. */
    private static int snapper;
    /** Milliseconds the end of a play stays on screen before the next play is chosen. */
    private static long playOverTime;
    /** What the end of a play shows next (endPlay): 0 its rules, 1 the clock's news, 2 nothing more. */
    private static int playOverStep;
    /** The try after a touchdown is being played. */
    private static boolean tryPlay;

    /**
     * Both sides, the clocks, the kickoff and the camera, once on entering the match. The
     * byte tables of the play choice and its pause are made here.
     */
    private static void setUp() {
        GameCanvas.dataBH = new byte[3];
        GameCanvas.kickPlayCount = new byte[1];
        GameCanvas.defaultBuffers = new byte[3];
        GameCanvas.savedBufferA = new byte[3];
        GameCanvas.savedBufferB = new byte[3];
        GameCanvas.savedBufferC = new byte[3];
        GameCanvas.savedChoiceState = 0;
        // The user's last three keys, for his moves; -1 is an empty entry.
        GameCanvas.keyHistory = new int[] {-1, -1, -1};
        // The menus' soft-key labels are not shown in the match.
        GameCanvas.rightSoftKeyId = -1;
        GameCanvas.leftSoftKeyId = -1;
        // Option 774, the league's own in a league.
        GameCanvas.difficulty = GameCanvas.gameMode == 1 ? GameCanvas.leagueDifficulty : GameCanvas.quickDifficulty;
        playOverStep = 0;
        tryPlay = false;
        GameCanvas.initSlotTables(0, 0);
        GameCanvas.initSlotTables(1, 1);
        GameCanvas.initSide(0);
        GameCanvas.initSide(1);
        // The user plays side 0; its receivers are queued for the pass keys.
        GameCanvas.userSides[0] = true;
        // Only side 0's slots are updated from here on.
        GameCanvas.firstUpdateSlot = 0;
        GameCanvas.updateSlotCount = GameCanvas.UNITS_PER_SIDE;
        // Units that reach their formation spot take their stance.
        GameCanvas.locked = true;
        GameCanvas.prepareNextPlay();
        if (GameCanvas.gameMode != 3) {
            GameCanvas.startFirstHalf();
        }
        // State 4 eases the camera toward (0, 0) before the first play.
        GameCanvas.cameraTargetX = 0;
        GameCanvas.cameraTargetY = 0;
    }

    /**
     * A new play: the kickoff is built at once, any other play is first chosen by the user while
     * the play clock runs.
     */
    private static void newPlay() {
        GameCanvas.phase = 0;
        GameCanvas.captionId = -1;
        // 40000 ms gives a 40-second play clock, counted down by updateTimers.
        GameCanvas.playClock = 40000;
        GameCanvas.playClockRunning = true;
        if (GameCanvas.stage == 2) {
            // Stage 2 is the kickoff; its template is 0 or 64, depending on whether side 0 kicks
            // or receives.
            GameCanvas.dialogType = GameCanvas.groupKind[0] == 0 ? 0 : 64;
            buildPlay();
        } else {
            GameCanvas.preselectPlay();
            // 26 when side 0 is on offence, 27 on defence.
            GameCanvas.matchState = 26 + GameCanvas.groupKind[0];
            showPlay();
        }
    }

    /**
     * Keys of the play choice: left and right step through the plays of a kind, up and down
     * change the kind, 5 takes the play.
     */
    private static void choosePlay() {
        // Plays are laid out in rows of 5. Row 2, column 3 is play 13.
        int play = 5 * GameCanvas.playRow + GameCanvas.playColumn;
        if (GameCanvas.isKeyHeld(327744)) {
            GameCanvas.clearKeys();
            GameCanvas.dialogType = playTemplate();
            buildPlay();
            return;
        }
        if (GameCanvas.isKeyHeld(147716)) {
            // The kicks are a kind of their own on a fourth down only.
            GameCanvas.playKind = (GameCanvas.playKind + 1) % (GameCanvas.currentDown == 4 ? 3 : 2);
        } else if (GameCanvas.isKeyHeld(32784)) {
            // Adding count-1 and then taking the modulo steps back one without going negative:
            // from 0 with 15 plays it goes to 14.
            play += playCount() - 1;
        } else if (GameCanvas.isKeyHeld(8224)) {
            play++;
        } else {
            return;
        }
        GameCanvas.clearKeys();
        // This also wraps a position left over from a kind with more plays. kickPlayCount[0] must
        // be at least 1 whenever playKind is 2.
        play %= playCount();
        GameCanvas.playRow = play / 5;
        GameCanvas.playColumn = play % 5;
        showPlay();
    }

    /**
     * Plays of the kind in playKind: three formations of five on offence, fourteen on defence
     * (the numbering preselectPlay reads back), the kicks preselectPlay counts in kickPlayCount.
     */
    private static int playCount() {
        if (GameCanvas.playKind == 2) {
            return GameCanvas.kickPlayCount[0];
        }
        return GameCanvas.groupKind[0] == 0 ? 15 : 14;
    }

    /** The template of the play the choice points at. */
    private static int playTemplate() {
        if (GameCanvas.playKind == 2) {
            // Punt or field goal (only the field goal for the try), and their returns.
            return (GameCanvas.groupKind[0] == 0 ? 60 : 62) + (GameCanvas.stage == 4 ? 1 : GameCanvas.playColumn);
        }
        if (GameCanvas.groupKind[0] == 0) {
            // Offence templates run 2..31. Kind 1, row 2, column 3 gives 2+15+10+3 = 30.
            return 2 + 15 * GameCanvas.playKind + 5 * GameCanvas.playRow + GameCanvas.playColumn;
        }
        // Defence templates run 32..59. Kind 1, row 2, column 3 gives 32+14+10+3 = 59.
        return 32 + 14 * GameCanvas.playKind + 5 * GameCanvas.playRow + GameCanvas.playColumn;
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
        GameCanvas.clearReceiverQueue();
        // Clearing bit 0x10 makes kick coverage wait for a new kick.
        GameCanvas.flags = 0;
        GameCanvas.ballKicked = false;
        GameCanvas.passReceiver = -1;
        // A punt or its return, or a field-goal block, makes the CPU kick too (pickPlay
        // turns the user's own field goal into stage 4).
        if (GameCanvas.dialogType == 60 || GameCanvas.dialogType == 62) {
            GameCanvas.stage = 3;
        } else if (GameCanvas.dialogType == 63) {
            GameCanvas.stage = 4;
        }
        int home = GameCanvas.pickPlay(0);
        int away = GameCanvas.pickPlay(1);
        GameCanvas.initSlot(0, home, 0, GameCanvas.scrimmageLine);
        GameCanvas.initSlot(1, away, 0, GameCanvas.scrimmageLine);
        GameCanvas.selectInitialSlots(0, GameCanvas.groupKind[0]);
        // A passer loses his pass past the line; on a kick the line is where the ball is caught.
        if (GameCanvas.stage == 2 || GameCanvas.stage == 3) {
            // 60000 lies beyond any field position, so no line is set.
            GameCanvas.focusY = 60000;
        } else {
            GameCanvas.focusY = GameCanvas.scrimmageLine;
        }
        // From here runPlay runs the walk-in and the play.
        GameCanvas.matchState = 15;
    }

    /**
     * One frame of the walk-in, the wait for the snap or the live play. '0' switches the user to
     * another defender.
     */
    private static void runPlay() {
        if (GameCanvas.isNewlyPressed(1)) {
            GameCanvas.switchDefender();
        }
        // Both sides move before the shared motion and timers are updated.
        GameCanvas.updateGroup(0, GameCanvas.frameDelta);
        GameCanvas.updateGroup(1, GameCanvas.frameDelta);
        GameCanvas.updateMotion();
        GameCanvas.updateTimers();
        if (GameCanvas.phase != 3) {
            if (GameCanvas.matchState == 16) {
                checkPlayOver();
            } else if (GameCanvas.updateModes[0] == 3) {
                if (GameCanvas.isSideOnSpots(0) && GameCanvas.isSideOnSpots(1)) {
                    // Everybody is on his spot: the offence waits for the snap, the defence is
                    // held in its stance (where its user can jump offside) until then.
                    GameCanvas.lineUpForSnap();
                    GameCanvas.holdSide(GameCanvas.groupKind[0] == 1 ? 0 : 1);
                    // The carrier at the set, so any later change of carrier or a moving ball
                    // marks the snap.
                    snapper = GameCanvas.getBallCarrier();
                }
            } else if (GameCanvas.getBallCarrier() != snapper || GameCanvas.ballMoving) {
                // The CPU has snapped or kicked.
                GameCanvas.beginPlay();
            }
        }
        // A play is over when its end was found here or by the units (offside, a dead kick).
        if (GameCanvas.phase == 3) {
            GameCanvas.matchState = 9;
            playOverTime = 2000;
        }
        followBall();
    }

    /**
     * The end of the live play: the carrier is down, out of bounds or in the end zone, a punt is
     * caught standing (a fair catch), a pass hits the ground, a kick at the posts passes the end
     * line or comes down short, or a kicked or fumbled ball lies still. captionId gets the message
     * and the score its points: a touchdown 6 (2 in the try), a field goal 3 (1 in the try), a
     * safety 2 to the defence.
     */
    private static void checkPlayOver() {
        int holder = GameCanvas.getBallCarrier();
        // The goal line in +Y. The defence's goal is at -goal.
        int goal = GameCanvas.yardLineY(1, 0);
        // The offence, the side whose groupKind is 0, scores but for a safety or a return.
        int scorer = GameCanvas.groupKind[0] == 0 ? 0 : 1;
        int points = 0;
        if (holder >= 0) {
            int side = GameCanvas.unitGroup[holder];
            boolean offence = GameCanvas.groupKind[side] == 0;
            if (offence ? GameCanvas.posY[holder] > goal : GameCanvas.posY[holder] < -goal) {
                scorer = side;
                points = tryPlay ? 2 : 6;
                GameCanvas.captionId = tryPlay ? 23 : 0;
            } else if (GameCanvas.unitStates[holder] == 4 || Math.abs(GameCanvas.posX[holder]) > 852) {
                if (GameCanvas.unitStates[holder] != 4) {
                    GameCanvas.captionId = 3;
                } else if (holder == GameCanvas.findQuarterback(side) && GameCanvas.posY[holder] < GameCanvas.scrimmageLine) {
                    // The passer brought down behind the line is sacked.
                    GameCanvas.captionId = 4;
                } else {
                    GameCanvas.captionId = 5;
                }
                // The offence down in its own end zone gives the defence a safety.
                if (offence && GameCanvas.posY[holder] < -goal) {
                    scorer = GameCanvas.opponentGroups[side];
                    points = 2;
                    GameCanvas.captionId = 12;
                }
            } else if (GameCanvas.stage == 3 && !offence && GameCanvas.unitStates[holder] == 5
                    && GameCanvas.velX[holder] == 0 && GameCanvas.velY[holder] == 0) {
                GameCanvas.captionId = 15;
            } else {
                return;
            }
            // The defence with the ball after a snap has intercepted it or recovered a fumble;
            // in the try it cannot score.
            if (!offence && GameCanvas.stage == 1 && (points == 0 || tryPlay)) {
                points = 0;
                GameCanvas.captionId = (GameCanvas.flags & 8) != 0 ? 2 : 8;
            }
        } else if (GameCanvas.stage == 4 && GameCanvas.ballKicked) {
            // A kick at the posts is good over the end line between the posts (18.5 ft apart).
            if (GameCanvas.ballY >= goal + 232 && Math.abs(GameCanvas.ballX) <= 71) {
                points = tryPlay ? 1 : 3;
                GameCanvas.captionId = tryPlay ? 14 : 10;
            } else if (GameCanvas.ballY >= goal + 232 || GameCanvas.ballHeight == 0) {
                GameCanvas.captionId = tryPlay ? 16 : 6;
            } else {
                return;
            }
        } else if (GameCanvas.ballHeight == 0 && (GameCanvas.flags & 0x18) == 0) {
            GameCanvas.captionId = 9;
        } else if (GameCanvas.ballHeight != 0 || GameCanvas.ballMoving) {
            return;
        }
        // A play without a score adds 0 to its side.
        GameCanvas.teamScores[scorer] += points;
        GameCanvas.phase = 3;
    }

    /**
     * After a message of the play's end has been shown: first the rules of the play, then the
     * clock's news, each with its message; then the next play, the second half or the result.
     */
    private static void endPlay() {
        // Each step runs once per play. A step with a message waits another 2000 ms before the
        // next one.
        if (playOverStep == 0) {
            playOverStep = 1;
            GameCanvas.captionId = applyRules(GameCanvas.captionId);
            if (GameCanvas.captionId >= 0) {
                playOverTime = 2000;
                return;
            }
        }
        if (playOverStep == 1) {
            playOverStep = 2;
            GameCanvas.captionId = clockNews();
            if (GameCanvas.captionId >= 0) {
                playOverTime = 2000;
                return;
            }
        }
        playOverStep = 0;
        // A pending try is played even when the clock has run out.
        if (GameCanvas.gameClock > 0 || tryPlay) {
            GameCanvas.prepareNextPlay();
        } else if (GameCanvas.currentHalf == 1) {
            // The second half: the clocks start again and the other side kicks off.
            GameCanvas.currentHalf = 2;
            GameCanvas.prepareNextPlay();
            GameCanvas.startHalf(2);
            GameCanvas.cameraTargetX = 0;
            GameCanvas.cameraTargetY = 0;
        } else {
            finishMatch();
        }
    }

    /**
     * The play's consequences, by the message it ended with: the try after a touchdown, the
     * kickoff after a score or the try, the line of scrimmage at the ball (not after an
     * incomplete pass or a missed field goal), the change of possession after a kick, an
     * interception or a lost fumble, the down and the distance. Returns the message they give
     * (1ST DOWN, 4TH DOWN, TURNOVER ON DOWNS) or -1.
     */
    private static int applyRules(int outcome) {
        int holder = GameCanvas.getBallCarrier();
        if (outcome == 7 || outcome == 22) {
            // Delay of game puts the offence 5 yards back; offside has put it 5 yards on. The
            // down is played again.
            if (outcome == 7) {
                // 116 is 5 yards.
                GameCanvas.setScrimmageLine(1, 0, GameCanvas.scrimmageLine - 116);
            }
            if (tryPlay) {
                GameCanvas.stage = 4;
                return -1;
            }
            // A kickoff stays a kickoff; anything else repeats as a play from scrimmage.
            if (GameCanvas.stage != 2) {
                GameCanvas.stage = 1;
            }
            return toGo(false);
        }
        if (tryPlay) {
            tryPlay = false;
            kickoff();
            return -1;
        }
        if (outcome == 0) {
            // The side that scored tries for more from the opponent's 2: a kick, or a play for 2.
            if (GameCanvas.groupKind[GameCanvas.unitGroup[holder]] == 1) {
                GameCanvas.mirrorScene();
            }
            tryPlay = true;
            GameCanvas.stage = 4;
            GameCanvas.currentDown = 4;
            GameCanvas.setScrimmageLine(4, 0, 0);
            // The try is played from the opponent's 2, so this is the distance from there to the
            // goal line.
            GameCanvas.distanceToGo = GameCanvas.yardLineY(1, 0) - GameCanvas.scrimmageLine;
            return -1;
        }
        // 10 is a field goal and 12 a safety; both are followed by a kickoff.
        if (outcome == 10 || outcome == 12) {
            kickoff();
            return -1;
        }
        // After 9 (an incomplete pass) or 6 (a missed field goal), the line stays where it was.
        if (outcome != 9 && outcome != 6) {
            GameCanvas.setScrimmageLine(1, GameCanvas.ballX, GameCanvas.ballY);
        }
        // A kicked ball nobody holds goes to the receiving side, unless the kicking side has
        // downed its punt, which has already turned the field round.
        boolean kicked = GameCanvas.ballKicked;
        boolean lost = holder >= 0 ? GameCanvas.groupKind[GameCanvas.unitGroup[holder]] == 1
                : kicked && (GameCanvas.stage != 3 || GameCanvas.kickDowned == 0);
        GameCanvas.stage = 1;
        if (lost) {
            GameCanvas.mirrorScene();
        }
        // Any change of possession, and any kick, starts a new series.
        if (lost || kicked) {
            firstDown();
            return -1;
        }
        return toGo(true);
    }

    /**
     * The distance to go from the line of scrimmage to 10 yards past the start of the series
     * (seriesStartLine): made, it is a first down; else, after a play, the next down, and after the
     * fourth the ball goes over. Returns the message or -1.
     */
    private static int toGo(boolean nextDown) {
        // With the series started at 0 and the line at 150, 232+0-150 = 82 units remain, about 3.5
        // yards.
        GameCanvas.distanceToGo = GameCanvas.seriesStartLine + 232 - GameCanvas.scrimmageLine;
        if (GameCanvas.distanceToGo <= 0) {
            firstDown();
            return 1;
        }
        if (!nextDown) {
            return -1;
        }
        // A failed fourth down turns the field over to the other side.
        if (++GameCanvas.currentDown > 4) {
            GameCanvas.mirrorScene();
            firstDown();
            return 13;
        }
        return GameCanvas.currentDown == 4 ? 11 : -1;
    }

    /**
     * A new series from the line of scrimmage: first down and 10 yards to go. A ball dead in the
     * side's own end zone comes out to its 20 (a touchback).
     */
    private static void firstDown() {
        if (GameCanvas.scrimmageLine < GameCanvas.yardLineY(0, 0)) {
            GameCanvas.setScrimmageLine(5, 0, 0);
        }
        GameCanvas.currentDown = 1;
        // 232 units is 10 yards.
        GameCanvas.distanceToGo = 232;
        GameCanvas.seriesStartLine = GameCanvas.scrimmageLine;
    }

    /** The side with the ball kicks off from its 30 after its score or a safety against it. */
    private static void kickoff() {
        GameCanvas.setScrimmageLine(0, 0, 0);
        firstDown();
        GameCanvas.placeBallForKickoff();
    }

    /**
     * The clock's news after a play: the end of the first half (TIMEOUT), the end of the match
     * (YOU WIN, YOU LOSE, TIMEOUT on a tie), once in each half the 2 MIN WARNING (twoMinuteWarningShown), or -1.
     * A try is played before the half ends.
     */
    private static int clockNews() {
        // The half does not end while a try is pending.
        if (GameCanvas.gameClock == 0 && !tryPlay) {
            if (GameCanvas.currentHalf == 2 && GameCanvas.teamScores[0] != GameCanvas.teamScores[1]) {
                return GameCanvas.teamScores[0] > GameCanvas.teamScores[1] ? 18 : 19;
            }
            return 21;
        }
        // 120000 ms is two minutes.
        if (!GameCanvas.twoMinuteWarningShown && GameCanvas.gameClock <= 120000) {
            GameCanvas.twoMinuteWarningShown = true;
            return 17;
        }
        return -1;
    }

    /**
     * The end of the match: a league match's score goes into matchScores, a playoff match's into
     * the cup's buffer, at the match's place in the schedule and with the scheduled home side
     * first (the user's side 0 is the away side when userPlaysHome is false); the league is saved. Then
     * back to the menus: the fixtures, the bracket or the main menu.
     */
    private static void finishMatch() {
        byte[] results = null;
        int at = 0;
        if (GameCanvas.gameMode == 1) {
            results = GameCanvas.matchScores;
            // League results take 10 bytes per match, with the scores in the first two.
            at = GameCanvas.selectedLeagueMatch * 10;
        } else if (GameCanvas.gameMode == 4) {
            results = GameCanvas.buffer;
            // Cup entries take 4 bytes each, with the scores at bytes 2 and 3.
            at = (GameCanvas.selectedCupMatch << 2) + 2;
        }
        if (results != null) {
            // Each score takes one byte.
            results[at] = GameCanvas.teamScores[GameCanvas.userPlaysHome ? 0 : 1];
            results[at + 1] = GameCanvas.teamScores[GameCanvas.userPlaysHome ? 1 : 0];
            GameCanvas.persistState(true);
        }
        GameCanvas.currentScreen = GameCanvas.gameMode == 1 ? 34 : GameCanvas.gameMode == 4 ? 55 : 3;
        // State 13 sends the menus' load event on the next frame.
        GameCanvas.matchState = 13;
        GameCanvas.contentDirty = true;
        GameCanvas.screenDirty = true;
    }

    /** The camera eases after the ball. */
    private static void followBall() {
        GameCanvas.setCameraTarget(GameCanvas.ballX, GameCanvas.ballY);
        GameCanvas.moveCamera();
        GameCanvas.clampCamera();
    }

    /**
     * Keys of the pause menu and its yes/no dialogs: up and down move, left and right change the
     * option, 5 takes the item (actOnPauseMenu), the soft key answers the harmless way.
     */
    private static void pauseMenu() {
        if (GameCanvas.isKeyHeld(16388)) {
            GameCanvas.clearKeys();
            // Adding count-1 and taking the modulo steps up with wraparound, without going
            // negative.
            GameCanvas.dialogType = (GameCanvas.dialogType + GameCanvas.menuItemCount - 1) % GameCanvas.menuItemCount;
        } else if (GameCanvas.isKeyHeld(131328)) {
            GameCanvas.clearKeys();
            GameCanvas.dialogType = (GameCanvas.dialogType + 1) % GameCanvas.menuItemCount;
        } else if (GameCanvas.menuActive && GameCanvas.dialogType == 1 && GameCanvas.isKeyHeld(41008)) {
            GameCanvas.clearKeys();
            GameCanvas.soundOff ^= 1;
        } else if (GameCanvas.isKeyHeld(327744)) {
            GameCanvas.actOnPauseMenu();
        } else if (GameCanvas.isKeyHeld(4096)) {
            // The soft key takes item 0 in the menu and item 1 in a dialog, then acts on that
            // item.
            GameCanvas.dialogType = GameCanvas.menuActive ? 0 : 1;
            GameCanvas.actOnPauseMenu();
        }
    }

    /** Keys of the help pages opened from the pause menu; the soft key goes back to the menu. */
    private static void helpPage() {
        if (GameCanvas.isKeyHeld(4096)) {
            GameCanvas.clearKeys();
            GameCanvas.matchState = 14;
            GameCanvas.openPauseMenu();
        } else if (GameCanvas.isKeyHeld(8224)) {
            GameCanvas.clearKeys();
            // Twelve help pages, 0..11, that wrap both ways.
            GameCanvas.helpPageIndex = GameCanvas.helpPageIndex < 11 ? GameCanvas.helpPageIndex + 1 : 0;
            GameCanvas.screenDirty = true;
        } else if (GameCanvas.isKeyHeld(32784)) {
            GameCanvas.clearKeys();
            GameCanvas.helpPageIndex = GameCanvas.helpPageIndex > 0 ? GameCanvas.helpPageIndex - 1 : 11;
            GameCanvas.screenDirty = true;
        }
    }

    /** Draws the state of the frame; the pause menu is drawn over the state it was opened on. */
    private static void draw(Graphics g) {
        int state = GameCanvas.matchState;
        if (state == 22) {
            GameCanvas.refreshBackdrop(g);
            GameCanvas.drawHelpPopup(g);
            return;
        }
        if (state == 14) {
            // The pause menu is drawn over the screen of the state it paused.
            state = GameCanvas.pauseReturnState;
        }
        if (state == 26 || state == 27) {
            drawChoice(g);
        } else {
            g.setClip(0, 0, 128, 160);
            GameCanvas.drawBackground(g);
            if (state == 4) {
                GameCanvas.drawMidfieldLineup(g);
                drawHud(g);
            } else {
                drawPlay(g);
            }
        }
        if (GameCanvas.matchState == 14) {
            drawPauseMenu(g);
        }
    }

    /**
     * The units (the farther first), the ball, the user's marker, the pass keys over the
     * receivers until the ball is thrown, where a ball in the air comes down, the play clock and
     * the message of the play's end.
     */
    private static void drawPlay(Graphics g) {
        // An insertion sort by posY, largest first. A larger y is higher on screen (screenY
        // inverts y), so nearer units are drawn over farther ones.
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
            GameCanvas.screenPosX[unit] = screenX(GameCanvas.posX[unit]);
            GameCanvas.screenPosY[unit] = screenY(GameCanvas.posY[unit]);
            GameCanvas.onScreen[unit] = GameCanvas.isInRange(GameCanvas.screenPosX[unit], GameCanvas.screenPosY[unit]);
            GameCanvas.animations[unit].setOffset(GameCanvas.screenPosX[unit], GameCanvas.screenPosY[unit]);
            GameCanvas.updateAnimation(unit);
            // saveUnitState runs only after every unit has been updated.
            GameCanvas.updateUnit(unit);
        }
        GameCanvas.saveUnitState(0);
        GameCanvas.saveUnitState(1);
        GameCanvas.drawBall(g);
        int user = -1;
        // Counting down leaves the lowest-indexed user unit as the marked one.
        for (int unit = GameCanvas.UNITS_PER_SIDE - 1; unit >= 0; unit--) {
            if (GameCanvas.unitIsPlayer[unit] == 1) {
                user = unit;
            }
        }
        if (user >= 0) {
            GameCanvas.drawMarker(g, GameCanvas.screenPosX[user], GameCanvas.screenPosY[user], 0, 0);
        }
        int holder = GameCanvas.getBallCarrier();
        // The pass keys appear only while side 0 is on offence in phase 2 and its passer or
        // position 6 holds the ball.
        if (GameCanvas.groupKind[0] == 0 && GameCanvas.phase == 2 && holder >= 0 && holder < GameCanvas.UNITS_PER_SIDE
                && (GameCanvas.positionCodes[holder] == 6 || holder == GameCanvas.findQuarterback(0))) {
            for (int key = 0; key < 3; key++) {
                int receiver = GameCanvas.receiverUnits[key];
                if (receiver >= 0) {
                    GameCanvas.drawMarker(g, GameCanvas.screenPosX[receiver], GameCanvas.screenPosY[receiver], 1, key);
                }
            }
        }
        if (holder < 0 && GameCanvas.ballHeight > 0) {
            GameCanvas.drawMarker(g, screenX(GameCanvas.ballTargetX), screenY(GameCanvas.ballTargetY), 3, 0);
        }
        drawHud(g);
        if (GameCanvas.playClockRunning) {
            // Whole seconds, truncated.
            GameCanvas.drawText(g, String.valueOf(GameCanvas.playClock / 1000), 124, 158, 12, 8);
        }
        if (GameCanvas.phase == 3 && GameCanvas.captionId >= 0) {
            GameCanvas.drawGradientBar(g, 0, 70, 128, 12, 0);
            GameCanvas.drawText(g, GameCanvas.messageCaptions[GameCanvas.captionId], 64, 80, 12, 1);
        }
    }

    /**
     * The match's HUD: above, the teams' short names with their scores (the user's side 0 on the
     * left); below, the game clock and the down with the yards to go.
     */
    private static void drawHud(Graphics g) {
        GameCanvas.drawGradientBar(g, 0, 0, 128, 12, 0);
        GameCanvas.drawText(g, GameCanvas.homeShortName + " " + GameCanvas.teamScores[0], 2, 10, 12, 4);
        GameCanvas.drawText(g, GameCanvas.teamScores[1] + " " + GameCanvas.awayShortName, 126, 10, 12, 8);
        GameCanvas.drawGradientBar(g, 0, 148, 128, 12, 0);
        // Rounded up, so 61500 ms shows as 62 s, "1:02", and the last partial second still shows
        // 0:01.
        long seconds = (GameCanvas.gameClock + 999) / 1000;
        GameCanvas.drawText(g, seconds / 60 + ":" + seconds % 60 / 10 + seconds % 10, 2, 158, 12, 4);
        // Yards rounded up: 232 units shows 10, and a single unit still shows 1.
        GameCanvas.drawText(g, GameCanvas.currentDown + " & " + (GameCanvas.distanceToGo * 10 + 231) / 232, 64, 158, 12, 1);
    }

    /** World x to screen x, as drawBall maps the ball. */
    private static int screenX(int x) {
        // World x runs from -1140 to 1140 across fieldPixelWidth; x = 0 maps to half the width
        // before the view offset.
        return (x + 1140) * GameCanvas.fieldPixelWidth / 2280 - GameCanvas.viewOffsetX;
    }

    /** World y to screen y, as drawBall maps the ball. */
    private static int screenY(int y) {
        // World y runs from -2280 to 2280, inverted, so y = 2280 maps to screen row 0 before the
        // offset.
        return (-y + 2280) * GameCanvas.fieldPixelHeight / 4560 - GameCanvas.viewOffsetY;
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
        GameCanvas.drawText(g, GameCanvas.messageCaptions[20], 64, 12, 12, 1);
        int play = 5 * GameCanvas.playRow + GameCanvas.playColumn;
        // Shown 1-based: play 0 reads as "1/15".
        GameCanvas.drawText(g, (play + 1) + "/" + playCount(), 64, 152, 12, 1);
        GameCanvas.drawArrow(g, 38, 148, 8, 5, true);
        GameCanvas.drawArrow(g, 90, 148, 2, 5, true);
        GameCanvas.drawText(g, String.valueOf(GameCanvas.playClock / 1000), 124, 152, 12, 8);
    }

    /** The pause menu or its dialog: the title, the items, the option's value on item 1. */
    private static void drawPauseMenu(Graphics g) {
        // The items, 15 px apart, are centred on y = 80. Three items give a top of 80-22 = 58.
        int top = 80 - GameCanvas.menuItemCount * 15 / 2;
        g.setClip(0, 0, 128, 160);
        g.setColor(2245768);
        g.fillRoundRect(4, top - 20, 120, GameCanvas.menuItemCount * 15 + 25, 3, 3);
        GameCanvas.drawText(g, GameCanvas.dialogTitle, 64, top - 6, 12, 1);
        for (int item = 0; item < GameCanvas.menuItemCount; item++) {
            int y = top + item * 15;
            if (item == GameCanvas.dialogType) {
                GameCanvas.drawTabLight(g, 22, y, 84, 10);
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
