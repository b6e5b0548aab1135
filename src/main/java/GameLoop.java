/**
 * The match: its per-frame update and drawing, the players' play plans, the rules between
 * plays, and the way back to the menus.
 */
public final class GameLoop {
    public static void update() {
    }

    /**
     * A new plan for one unit: [0] the kind (1..20), [1] the unit's kind, [2] the score the AI
     * rewrites every frame, [3] the one-shot done flag, [4]..[6] values of the running plan (the
     * kick step writes [4]..[6]).
     */
    public static int[] createPlay(int kind, int unitKind) {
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
        int point = Math.min(GameCanvas.hp[unit] + 1, GameCanvas.clipEnds[unit] - 1);
        GameCanvas.setPartner(unit, -1);
        GameCanvas.spawnX[unit] = GameCanvas.baseX[GameCanvas.unitGroup[unit]] + GameCanvas.pathX[unit][point];
        GameCanvas.spawnY[unit] = GameCanvas.actorIds[GameCanvas.unitGroup[unit]] + GameCanvas.pathY[unit][point];
        plan[4] = 0;
    }

    /**
     * Runs one frame of a unit's plan: it moves the unit and does the plan's action. A side's
     * forward direction is +Y while its groupKind is 0 and -Y otherwise.
     */
    public static void stepUnit(int[] plan, int unit) {
        int group = GameCanvas.unitGroup[unit];
        int carrier = GameCanvas.getActiveNodeId();
        switch (plan[0]) {
            case 2:
                // The runner follows the play's path and, with the ball past its end, runs for the
                // goal. On a run play he takes a snap or a pitch that comes within reach.
                if (carrier == unit && routeDone(unit)) {
                    runWithBall(unit);
                    break;
                }
                if (GameCanvas.activeNodeIds[group] < 0 && GameCanvas.groupLocked[group] == 1) {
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
                if (carrier < 0 && GameCanvas.countCN == unit) {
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
                    GameCanvas.setAnimation(unit, 0);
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
                    plan[4]++;
                }
                if (GameCanvas.activeNodeIds[group] == unit || GameCanvas.moving[unit]) {
                    if (GameCanvas.unitOwner[unit] < 0) {
                        GameCanvas.setPartner(unit, plan[0] == 7 ? GameCanvas.findNearestUnit(unit, 136, 1, 0, 0, 0)
                                : GameCanvas.findBestTarget(unit, GameCanvas.findNearestUnit(unit, 69, 0, 144, 0, 0) >= 0));
                    }
                    if (GameCanvas.unitOwner[unit] >= 0) {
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
                    int holder = GameCanvas.activeNodeIds[group];
                    if (holder < 0 || holder == unit || GameCanvas.clipStarts[holder] == 16) {
                        if (followRoute(unit) && (holder >= 0 || GameCanvas.stage == 2)) {
                            GameCanvas.setupEntity(plan, unit);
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
                    GameCanvas.findAttackTarget(unit);
                    plan[3] = 1;
                }
                break;
            case 13:
            case 18:
                // Cover: the zone defender (13) drops to his spot, takes the first receiver who
                // comes within his zone radius (eventTimes) and shadows him; the man defender (18)
                // takes the nearest receiver wherever he is and runs with him.
                if (GameCanvas.unitOwner[unit] < 0) {
                    int man = plan[0] == 13 ? GameCanvas.findNearestUnit(unit, 198, 9, GameCanvas.eventTimes[unit], 0, 0)
                            : GameCanvas.findNearestUnit(unit, 202, 9, 0, 0, 0);
                    if (man < 0) {
                        followRoute(unit);
                        break;
                    }
                    GameCanvas.setPartner(unit, man);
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
                if (carrier < 0 && GameCanvas.turnTimer > 0) {
                    GameCanvas.spawnX[unit] = GameCanvas.savedX;
                    GameCanvas.spawnY[unit] = GameCanvas.focusY2;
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
        int mirrorSign = 1;
        if (GameCanvas.reversedView) {
            mirrorSign = -1;
        }
        if (GameCanvas.groupKind[0] == 1) {
            if (GameCanvas.eventTimes[unit] > 0) {
                GameCanvas.screenGraphics.setColor(0xFFFF80);
            } else {
                GameCanvas.screenGraphics.setColor(0x3046BB);
            }
        } else {
            if (GameCanvas.unitKind[unit] == 10) {
                GameCanvas.screenGraphics.setColor(0x3046BB);
            } else if (GameCanvas.unitKind[unit] == 9) {
                GameCanvas.screenGraphics.setColor(0x8080C0);
            } else if (GameCanvas.unitKind[unit] == 1 && GameCanvas.groupLocked[GameCanvas.unitGroup[unit]] == 1) {
                GameCanvas.screenGraphics.setColor(0xFFC8B4);
            } else {
                GameCanvas.screenGraphics.setColor(0xFFFF80);
            }
            if (GameCanvas.selectionPath[GameCanvas.focusIndex << 1] == GameCanvas.pathX[unit][0] * mirrorSign
                    && GameCanvas.selectionPath[(GameCanvas.focusIndex << 1) + 1] == GameCanvas.pathY[unit][0]) {
                if (GameCanvas.colorTheme == 0) {
                    GameCanvas.screenGraphics.setColor(0x40C040);
                }
            }
        }
    }

    /** True once the unit has reached the last point of its route (hp is the point reached). */
    private static boolean routeDone(int unit) {
        return GameCanvas.hp[unit] >= GameCanvas.clipEnds[unit] - 1;
    }

    /** One frame along the unit's route; at its last point the unit stops and this returns true. */
    private static boolean followRoute(int unit) {
        GameCanvas.stepPath(unit);
        if (GameCanvas.advancePath(unit, 1, 0) == 0) {
            return false;
        }
        GameCanvas.setAnimation(unit, 0);
        return true;
    }

    /** One frame toward the unit's target at its speed. */
    private static void moveToTarget(int unit) {
        GameCanvas.getAngleIndex(unit, GameCanvas.attackRange[unit]);
        GameCanvas.advancePath(unit, 0, 0);
    }

    /** The carrier runs for the back of the end zone ahead; a tackler within 144 draws one juke. */
    private static void runWithBall(int unit) {
        GameCanvas.spawnX[unit] = GameCanvas.posX[unit];
        GameCanvas.spawnY[unit] = GameCanvas.groupKind[GameCanvas.unitGroup[unit]] == 0 ? 1392 : -1392;
        if ((GameCanvas.unitFlags[unit] & 0x400000) == 0 && GameCanvas.findNearestUnit(unit, 69, 0, 144, 0, 0) >= 0
                && GameCanvas.tryRandomAction(unit, false)) {
            return;
        }
        GameCanvas.setAnimation(unit, 1);
        moveToTarget(unit);
    }

    /**
     * One frame after the partner (planRoute with the given flags): a frozen partner is let go,
     * and a unit that canReach has just paired keeps its place.
     */
    private static void follow(int unit, int how) {
        int result = GameCanvas.planRoute(unit, how, 0, GameCanvas.attackRange[unit]);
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
        if (GameCanvas.unitOwner[unit] < 0) {
            GameCanvas.setPartner(unit, GameCanvas.findNearestUnit(unit, mode | 67, 0, limit, 0, 0));
            if (GameCanvas.unitOwner[unit] < 0) {
                return false;
            }
        }
        follow(unit, 1);
        return true;
    }

    /** The throw of the quarterback's plan; once the ball is away the receiver heads for its landing point. */
    private static void throwBall(int[] plan, int unit) {
        GameCanvas.updateUnit(unit, 8);
        if (GameCanvas.activeNodeIds[GameCanvas.unitGroup[unit]] < 0) {
            plan[3] = 1;
            GameCanvas.countCN = GameCanvas.unitOwner[unit];
            GameCanvas.spawnX[GameCanvas.countCN] = GameCanvas.savedX;
            GameCanvas.spawnY[GameCanvas.countCN] = GameCanvas.focusY2;
        }
    }

    public static void resumeGame() {
    }

    public static void advanceState() {
    }
}
