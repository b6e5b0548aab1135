import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static long currentTime;
    public static int frameCounter;
    public static int centerY;
    public static int difficulty2;
    public static int currentPlayer;
    public static int difficulty3;
    public static int count;
    public static int counterS;
    public static boolean paused2;
    public static long achievementFlags;
    public static byte[] buffer;
    public static int awayTeam;
    public static String currentLabel;
    public static int activeUnit;
    static int rowOffsets[];
    static int colOffsets[];
    public static int focusY;
    public static boolean attackReady;
    public static int phase;
    public static int stage;
    public static int difficulty;
    private static int slotCount;
    public static int activeUnit2;
    public static int pendingAction;
    public static boolean idleFlag;
    public static boolean gameOver;
    public static boolean hasTarget;
    public static int actionState;
    public static boolean flagA;
    public static int cameraAngle;
    public static int movingUnit;
    public static int attackerUnit;
    public static int consecutiveHits;
    private static int currentPreset;
    private static int shiftX;
    public static int originX;
    public static int cameraX2;
    public static int cameraY2;
    public static int savedX;
    public static int focusY2;
    public static long turnTimer;
    public static int flags;
    public static byte[][] unitStats;
    public static int[] cellTypes;
    public static int velX[];
    public static int velY[];
    public static int[] animCounts;
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] alternateX;
    public static int[] alternateY;
    public static int[] unitSide;
    public static byte[] hp;
    public static long[] cooldownTimer2;
    public static int[] layerStartFrames;
    public static int[] alive;
    public static int[] attackRange;
    public static int[] unitFlags;
    public static int[] clipStarts;
    public static int[] clipEnds;
    public static int[] unitKind;
    public static int[][] pathX;
    public static int[][] pathY;
    public static int[] activeNodeIds;
    public static int[] groupBase;
    public static int[] actorIds;
    public static boolean[] activeMask;
    public static int[] groupActive;
    public static int[] groupLocked;

    private static void startWander(int unit) {
        // While bit 4 of flags is set, wandering is off. tryEngageTarget clears that bit.
        if ((flags & '\004') != 0) {
            return;
        }
        if (getActiveNodeId() == -1) {
            int dist2 = distanceSquared(posX[unit], posY[unit], cameraX2, cameraY2);
            if (clipStarts[unit] != 15) {
                if (dist2 <= 5184 && turnTimer < 100L) {
                    setAnimation(unit, 5);
                } else if (dist2 <= 5184 && getActiveNodeId() == -1) {
                    if (turnTimer < 300L && turnTimer > 50L && distanceSquared(savedX, focusY2, posX[unit], posY[unit]) > 5184) {
                        setAnimation(unit, 35);
                    } else if (turnTimer > 0L) {
                        if (velX[unit] == 0 && velY[unit] == 0 ) {
                            setAnimation(unit, 21);
                        } else if (turnTimer < 400L) {
                            setAnimation(unit, 19);
                        }
                    }
                } 
            }
            // Engaging is tried early in the turn, or up to 300 for cellType 35.
            if ((turnTimer > 0L && turnTimer < 100L) || (cellTypes[unit] == 35 && turnTimer < 300L)) {
                if (clipStarts[unit] != 15) {
                    // Guarantees at least three radius bands for the modulo below.
                    if (slotCount < 3) {
                        slotCount = 3;
                    }
                    // randomised engage radius (squared distance)
                    int dist;
                    try {
                        // Masking with 0x7FFFFFFF keeps the modulo non-negative. With slotCount 3
                        // the radius is 3000, 6456 or 9912, and any exception falls back to 3000.
                        dist = 3000 + ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % slotCount) * 3456;
                    } catch (Exception e2) {
                        dist = 3000;
                    }
                    // An active group, or side 1, uses the fixed radius 15000.
                    if (groupActive[unitSide[unit]] == 1 || unitSide[unit] == 1) {
                        dist = 15000;
                    }
                    if (dist2 < dist) {
                        if (groupActive[unitSide[unit]] == 0
                                && groupLocked[unitSide[unit]] == 0
                                && clipStarts[unit] != 0
                                && clipStarts[unit] != 3
                                && clipStarts[unit] != 17
                                && clipStarts[unit] != 15
                                && activeUnit2 != unit) {
                            return;
                        }
                        if (groupActive[unitSide[unit]] == 1) {
                            if (clipStarts[unit] == 21
                                    || clipStarts[unit] == 24
                                    || clipStarts[unit] == 4
                                    || clipStarts[unit] == 12
                                    || clipStarts[unit] == 13
                                    || clipStarts[unit] == 23
                                    || clipStarts[unit] == 14) {
                                return;
                            }
                            if (((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 10) < 7 - difficulty
                                    || targetY[unit] > 1164) {
                                return;
                            }
                        }
                        
                        // A side with groupActive 0 always engages. A side with groupActive 1
                        // needs a preset (currentPreset >= 0, which also guards the unitStats
                        // index, since launch sets it to -1) and a roll above that preset's stat.
                        if ((groupActive[unitSide[unit]] == 1
                                && (currentPreset >= 0
                                && (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 
                                > unitStats[currentPreset][1]))
                                || groupActive[unitSide[unit]] == 0) {
                            playSoundOn(1, false, 2);
                            // Marks this unit active for its side and clears the active entry of
                            // the groupBase side.
                            activeNodeIds[unitSide[unit]] = unit;
                            activeNodeIds[groupBase[unitSide[unit]]] = -1;
                            flags |= 1;
                            unitFlags[unit] |= 512;
                            hasTarget = false;
                            if (activeMask[unitSide[unit]] && groupLocked[unitSide[unit]] != 4) {
                                selectSlot(unit);
                            }
                            // -16777217 is ~0x1000000 and clears bit 24.
                            unitFlags[unit] &= -16777217;
                            if (groupActive[unitSide[unit]] == 1 && groupLocked[groupBase[unitSide[unit]]] == 0) {
                                movingUnit = unit;
                                
                                if (unitSide[unit] == 1) {
                                    consecutiveHits = 0;
                                }
                            } else {
                                // Five engagements in a row by side 0 set achievement bit 4096. An
                                // engagement by side 1 resets the count.
                                if (unitSide[unit] == 0 && ++consecutiveHits >= 5) {
                                    achievementFlags |= 4096L;
                                }
                                // Integer division truncates. A Y difference of 713 gives 31 and
                                // passes the > 30 test, while 690 gives exactly 30 and does not.
                                int dist3 = (posY[unit] - actorIds[unitSide[unit]]) / 23;
                                if (difficulty2 == 1 && groupActive[0] == 0) {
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
            } else if (turnTimer == 0L && (flags & 25) != 0) {
                gameOver = true;
                idleFlag = false;
                if (dist2 <= 5184) {
                    if (stage == 3 && groupActive[unitSide[unit]] == 0) {
                        flagA = false;
                        phase = 3;
                        actionState = 1;
                        mirrorScene();
                        pendingAction = 1;
                    } else if (stage == 2 && groupActive[unitSide[unit]] == 1) {
                        flagA = false;
                        phase = 3;
                        actionState = 1;
                        // Camera Y below -1141 is replaced by -696 before scrolling.
                        if (cameraY2 < -1141) {
                            applyScroll(1, cameraX2, -696);
                        } else {
                            applyScroll(1, cameraX2, cameraY2);
                        }
                        pendingAction = 1;
                    } else {
                        playSoundOn(1, false, 2);
                        activeNodeIds[unitSide[unit]] = unit;
                        activeNodeIds[groupBase[unitSide[unit]]] = -1;
                        flags |= 1;
                        unitFlags[unit] |= 512;
                        if (activeMask[unitSide[unit]]) {
                            selectSlot(unit);
                        }
                        unitFlags[unit] &= -16777217;
                        hasTarget = false;
                    }
                }
            }
        }
        // Math.abs(-60000) is 60000. A focusY of 60000 is replaced by the active unit's Y once one
        // exists.
        if (focusY == Math.abs(-60000) && getActiveNodeId() >= 0) {
            cameraAngle = posY[getActiveNodeId()];
            focusY = cameraAngle;
        }
    }

    /**
     * Engages only if the unit's side has no active unit and the unit is within 144 of the camera
     * point (144 squared is 20736). Returns whether it engaged.
     */
    private static boolean tryEngageTarget(int unit) {
        boolean flag = true;
        if (activeNodeIds[unitSide[unit]] == -1
                && distanceSquared(posX[unit], posY[unit], cameraX2, cameraY2) <= 20736) {
            setAnimation(unit, 5);
            activeNodeIds[unitSide[unit]] = unit;
            // Sets bit 1 and clears bit 4 (-5 is ~4) in one step.
            flags = (flags |= 1) & -5;
            unitFlags[unit] |= 512;
            // -33554433 is ~0x2000000 and clears bit 25.
            unitFlags[unit] &= -33554433;
            if (activeMask[unitSide[unit]]) {
                selectSlot(unit);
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
    public static boolean canReach(int unit, int other) {
        if (phase == 0) {
            return false;
        } else {
        boolean flag = true;
        if (other == -1) {
            flag = false;
        } else if (unitSide[unit] == unitSide[other]) {
            flag = false;
        } else if (isBusy(unit)) {
            flag = false;
        } else if (isFrozen(other)) {
            flag = false;
        } else if ((unitFlags[unit] & 0x80000) != 0) {
            flag = false;
        } else {
            if (layerStartFrames[unit] != other) {
                setPartner(unit, other);
            }
            int i = other;
            int j = unit;
            // The roll applies only when the target's cellType is 9, 22 or 31. It uses <=, so a
            // stat of 0 still passes 1 roll in 100.
            if ((cellTypes[i] != 9 && cellTypes[i] != 22 && cellTypes[i] != 31) || (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 <= unitStats[j][3])
            {
                boolean flag2 = i != getActiveNodeId() && j != getActiveNodeId();
                if (cellTypes[j] == 2) {
                    if ((animCounts[j] & 4) != 0) {
                        posY[j] = posY[i] + 1;
                    }
                    int k = i;
                    int l = j;
                    unitFlags[l] |= 0x100000;
                    if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 < unitStats[l][1]) {
                        unitFlags[k] |= 0x100000;
                    }
                    cooldownTimer2[l] = 0L;
                    cooldownTimer2[k] = 0L;
                    setPartner(k, l);
                } else {
                if (flag2) {
                    int i1 = i;
                    int j1 = j;
                    // The value runs from 1 to 9, so the first outcome has a 5 in 9 chance.
                    if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 9 + 1 < 6) {
                        unitFlags[j1] |= 0x100000;
                        cooldownTimer2[j1] = 2000L;
                        cooldownTimer2[i1] = 2000L;
                    } else {
                        unitFlags[i1] |= 0x100000;
                        cooldownTimer2[j1] = 4500L;
                        cooldownTimer2[i1] = 4500L;
                    }
                    int dx1 = Math.abs(posX[j1] - posX[i1]);
                    int dy1 = Math.abs(posY[j1] - posY[i1]);
                    // Snaps the pair onto one column or row, one unit apart. The two units get
                    // opposite animCounts values (4/1 or 2/8).
                    if ((animCounts[j1] & 4) != 0 || (animCounts[j1] & 1) != 0) {
                        posX[j1] = posX[i1];
                        if (posY[j1] > posY[i1]) {
                            posY[j1] = posY[i1] + 1;
                            animCounts[j1] = 4;
                            animCounts[i1] = 1;
                        } else {
                            posY[j1] = posY[i1] - 1;
                            animCounts[j1] = 1;
                            animCounts[i1] = 4;
                        }
                    } else {
                        posY[j1] = posY[i1];
                        if (posX[j1] > posX[i1]) {
                            posX[j1] = posX[i1] + 1;
                            animCounts[j1] = 2;
                            animCounts[i1] = 8;
                        } else {
                            posX[j1] = posX[i1] - 1;
                            animCounts[j1] = 8;
                            animCounts[i1] = 2;
                        }
                    }
                    setAnimation(j1, 13);
                    setAnimation(i1, 13);
                    setPartner(i1, j1);
                    cooldownTimer2[i1] = cooldownTimer2[j1];
                    unitFlags[i1] |= 0x40000;
                    velX[i1] = 0;
                    velY[i1] = 0;
                    unitFlags[j1] |= 0x40000;
                } else {
                    if ((animCounts[j] & 4) != 0) {
                        posY[j] = posY[i] + 1;
                    }
                    int i2 = i;
                    int j2 = j;
                    if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 < 80) {
                        if ((unitFlags[i2] & 0x40000) == 0 ) {
                            setPartner(i2, j2);
                            // Compares squared speed with squared range, so no square root is
                            // needed.
                            if ((velX[i2] * velX[i2] + velY[i2] * velY[i2]) 
                                < attackRange[i2] * attackRange[i2]
                                && (i2 != findFreeSlotInRow(unitSide[i2])))
                            {
                                setAnimation(i2, 11);
                                playSoundOn(7, false, 2);
                            } else {
                                setAnimation(i2, 42);
                                playSoundOn(7, false, 2);
                            }
                            attackerUnit = j2;
                            if (!attackReady) {
                                attackReady = true;
                            }
                        }
                        // Only a roll of 99 passes, a 1 in 100 chance.
                        if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 100 > 98 && Math.abs(posY[i2]) < 1164) {
                            activeNodeIds[groupBase[unitSide[j2]]] = -1;
                            // Extrapolates ten steps of the attacker's velocity from the target's
                            // position, then clamps the result to ±852 in X and ±1392 in Y.
                            int destX = posX[i2] + velX[j2] * 10;
                            int destY = posY[i2] + velY[j2] * 10;
                            hasTarget = true;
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
                            currentPreset = -1;
                            launch(destX, destY, 30);
                            // -513 clears the 512 engaged bit.
                            unitFlags[i2] &= -513;
                            attackRange[i2] += 3;
                            flags |= 8;
                        }
                    }
                    if (velX[j2] * velX[j2] + velY[j2] * velY[j2] < attackRange[j2] * attackRange[j2]) {
                        setAnimation(j2, 10);
                    } else {
                        setAnimation(j2, 41);
                    }
                }
                // The attacker stops in every branch that gets past the roll.
                velX[j] = 0;
                velY[j] = 0;
                }
            }
            else
            {
                // A failed roll sets 0x80000, and the check above then makes every later call for
                // this unit return false while that bit stays set.
                unitFlags[j] |= 0x80000;
            }
        }
        return flag;
        }
    }

    /**
     * i is the unit, j holds mode bits and k is an animation. Returns 1 only when both axes have
     * arrived and neither bit 1 nor bit 2 carried the unit on; otherwise it returns 0.
     */
    public static int advancePath(int i, int j, int k) {
    int nextX, nextY;
    int x1, y1;

        x1 = posX[i];
        y1 = posY[i];
        nextX = posX[i] + velX[i];
        nextY = posY[i] + velY[i];

        updateFacing(i);
        if ((unitFlags[i] & 0x2000) != 0) {
            // Bit 0x2000 keeps moving the unit along the direction of its last path segment, so
            // the path needs at least two points.
            targetX[i] = posX[i] + (pathX[i][clipEnds[i] - 1] - pathX[i][clipEnds[i] - 2]);
            targetY[i] = posY[i] + (pathY[i][clipEnds[i] - 1] - pathY[i][clipEnds[i] - 2]);
            posX[i] = nextX;
            posY[i] = nextY;
            return 0;
        }

        boolean forward_x = (posX[i] != targetX[i]);
        boolean forward_y = (posY[i] != targetY[i]);

         // Overshooting the target on an axis snaps that axis onto it.
         if (forward_x) {
            if ((x1 < targetX[i] && nextX > targetX[i]) || (x1 > targetX[i] && nextX < targetX[i])) {
                forward_x = false;
                posX[i] = targetX[i];
            } else {
                posX[i] = nextX;
            }
        }
        if (forward_y) {
            if ((y1 < targetY[i] && nextY > targetY[i]) || (y1 > targetY[i] && nextY < targetY[i])) {
                forward_y = false;
                posY[i] = targetY[i];
            } else {
                posY[i] = nextY;
            }
        }
        // An axis with zero velocity is snapped once the other axis is done, so a purely
        // horizontal or vertical move can finish.
        if (velX[i] == 0 && !forward_y) {
            forward_x = false;
            posX[i] = targetX[i];
        }
        if (velY[i] == 0 && !forward_x) {
            forward_y = false;
            posY[i] = targetY[i];
        }

        if (!forward_x && !forward_y) {
            // hp serves as the waypoint index. It advances to the next waypoint while one remains.
            if ((j & 1) != 0 && hp[i] < clipEnds[i] - 1) {
                posX[i] = targetX[i];
                posY[i] = targetY[i];
                ++hp[i];
                stepPath(i);
                return 0;
            } else if ((j & 2) != 0) {
                // Bit 2 switches to extrapolation along the last segment once the waypoints run
                // out.
                unitFlags[i] |= 0x2000;
                if (velX[i] == 0 && velY[i] == 0) {
                    targetX[i] = posX[i] + (pathX[i][clipEnds[i] - 1] - pathX[i][clipEnds[i] - 2]);
                    targetY[i] = posY[i] + (pathY[i][clipEnds[i] - 1] - pathY[i][clipEnds[i] - 2]);
                    nextX = posX[i] + velX[i];
                    nextY = posY[i] + velY[i];
                }
                ++hp[i];
                posX[i] = nextX;
                posY[i] = nextY;
                return 0;
            } else if ((j & 4) != 0) {
                posX[i] = targetX[i];
                posY[i] = targetY[i];
                ++hp[i];
                setAnimation(i, k);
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
            group = groupBase[unitSide[unit]];
        } else { 
           group = unitSide[unit];
        }
        for (int slot = 0; slot < 8; ++slot) {
            int target;
            if (isFrozen(target = (group << 3) + slot) || target == unit) {
                continue ;
            }
            if (!(((mode & 1) != 0
                 || ((mode & 128) != 0 && (unitKind[target] == id))) 
                 || (((mode & 128) == 0 && clipStarts[target] == id)))
            || (((mode & 256) != 0) 
                && (layerStartFrames[target] != excludeTo) 
                && (alive[target] == 0)) 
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
                dist = distanceSquared(pathX[unit][clipEnds[unit] - 1], pathY[unit][clipEnds[unit] - 1], posX[target], posY[target]);
            } else { 
                dist = distanceSquared(posX[unit], posY[unit], posX[target], posY[target]);
            }
            if (dist <= limit) {
                // Bit 16 keeps only targets no farther than their alternate point.
                if (((mode & 16) == 0) || (dist <= distanceSquared(posX[unit], posY[unit], alternateX[target], alternateY[target]))) {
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
     * (canReach paired the units), otherwise the last squared distance.
     */
    public static int planRoute(int unit, int flags, int limit, int speed) {
        int result = 0;
        int dist;
        int tx, ty;
        int dx, dy;
        getAngleIndex(unit, speed);
        setAnimation(unit, 1);

        // bit 32: head for the active unit, or the camera point when there is none
        if ((flags & 32) != 0) { 
            if ((tx = getActiveNodeId()) >= 0) {
                // In this branch ty carries the X coordinate and result the Y coordinate.
                ty = posX[tx];
                result = posY[tx];
                dx = velX[tx];
                dy = velY[tx];
                setPartner(unit, tx);
            } else {
                ty = cameraX2;
                result = cameraY2;
                dx = shiftX;
                dy = originX;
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
            targetX[unit] = ty;
            targetY[unit] = result;
            
            if (layerStartFrames[unit] >= 0 && (flags & 1) != 0) {
                // 5184 is 72 squared.
                if ((dist = distanceSquared(posX[unit], posY[unit], posX[layerStartFrames[unit]], posY[layerStartFrames[unit]])) <= 5184) {
                     if (canReach(unit, layerStartFrames[unit])) {
                        return  -6;
                     } 
                } else if (dist <= 20736) {
                    // The 0x200000 bit is set once a unit comes within 144 (20736 squared).
                    if ((unitFlags[unit] & 0x200000) == 0) {
                        unitFlags[unit] |= 0x200000;
                    }
                }
            } else {
                dist = distanceSquared(posX[unit], posY[unit], cameraX2, cameraY2);
            }

            return dist;
        } else { 
            if (isFrozen(layerStartFrames[unit])) { 
                return -3;
            }
            if ((flags & 4) != 0) { 
                if ((flags & 8) != 0) { 
                    limit *= limit;
                } 
                if (distanceSquared(posX[unit], posY[unit], posX[layerStartFrames[unit]], posY[layerStartFrames[unit]]) > limit) {
                    return -2;
                }
            }
            if ((flags & 16) != 0) {
                int d1 = distanceSquared(posX[unit], posY[unit], posX[layerStartFrames[unit]], posY[layerStartFrames[unit]]);
                int d2 = distanceSquared(posX[unit], posY[unit], alternateX[layerStartFrames[unit]], alternateY[layerStartFrames[unit]]);
                // Yields -5 when d1 > d2 (the expression is then -d1, which is never positive) or
                // when d1 is 0, meaning the unit sits on the partner.
                if (((d1 <= d2) ? d1 : -d1) <= 0) {  
                    return -5;
                }
            }
            tx = posX[layerStartFrames[unit]] + velX[layerStartFrames[unit]];
            ty = posY[layerStartFrames[unit]] + velY[layerStartFrames[unit]];
            targetX[unit] = tx;
            targetY[unit] = ty;
            if ((dist = distanceSquared(posX[unit], posY[unit], posX[layerStartFrames[unit]], posY[layerStartFrames[unit]])) <= 5184
            && ((flags & 1) != 0 || (activeNodeIds[groupBase[unitSide[unit]]] == layerStartFrames[unit]))) {
                if (canReach(unit, layerStartFrames[unit])) { 
                    return -6;
                }
            } else if ((flags & 2) != 0) { 
                // 1296 is 36 squared.
                if (velX[layerStartFrames[unit]] == 0 && velY[layerStartFrames[unit]] == 0 && dist < 1296) {
                    setAnimation(unit, 0);
                } else {
                    // 3 * speed >> 2 is three quarters of speed; 8 gives 6.
                    getAngleIndex(unit, 3 * speed >> 2);
                }
            } else if (dist <= 20736) {
                if ((unitFlags[unit] & 0x200000) == 0 && (flags & 1) != 0 && layerStartFrames[unit] == getActiveNodeId()) {
                    unitFlags[unit] |= 0x200000;
                }
            } 
        } 
        return dist;
    }

}
