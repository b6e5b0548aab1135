import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static long currentTime;
    public static int frameCounter;
    public static int centerY;
    public static int currentPlayer;
    public static int frameCounter2;
    public static int state6;
    public static int difficulty3;
    public static int screenId;
    public static int keyAction;
    public static int homeScore;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    public static boolean paused2;
    public static boolean helpPending;
    public static byte[] buffer;
    public static int currentScreen;
    public static int menuSelection;
    public static int itemCount;
    public static int homeTeam;
    static int[] rowOffsets;
    static int[] colOffsets;
    public static boolean reversedView;
    public static int stage;
    public static int difficulty;
    private static int count;
    public static int flightTick;
    public static int counterR;
    public static int flightPhase;
    private static int currentPreset;
    private static int shiftX;
    public static int originX;
    private static int cameraY;
    private static int cameraZ;
    public static int cameraX2;
    public static int cameraY2;
    public static int savedX;
    public static int focusY2;
    public static long bounceSpeed;
    public static long turnTimer;
    private static int bounceLevel;
    public static int flags;
    public static boolean ballMoving;
    private static boolean ballLanded;
    public static boolean ballStopped;
    public static int[] cellTypes;
    public static int[] itemOffsets;
    public static int[] velX;
    public static int[] velY;
    public static int[] savedVelX;
    public static int[] savedVelY;
    public static int[] facing;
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
    public static int[] layerLoops;
    public static int[] alive;
    public static int[] followerCount;
    public static int[] attackRange;
    public static short[][] meshVertices;
    public static boolean[] moving;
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
    public static int[] activeNodeIds;
    public static int[] groupBase;
    public static int[] baseX;
    public static int[] actorIds;
    public static int[] actorX;
    public static boolean[] activeMask;
    public static int[] actorAngles;
    public static int[] actorSpeeds;
    public static int[] groupKind;
    public static int[] playerSide;
    public static byte[][] spawnData;
    public static int[] groupPhase;
    public static int[] fieldA;
    public static int[] comboCounts;
    public static int[] comboTimes;
    private static int[] slotIndices;
    static int firstSlot;
    static int slotCount;

    /**
     * Returns the distance to the target, not an angle. Example: with dist 500 and speed 20, a
     * delta of (300, 400) gives a wanted step of (12, 16).
     */
    public static int getAngleIndex(int unit, int speed) {
        int deltaX = targetX[unit] - posX[unit];
        int deltaY = targetY[unit] - posY[unit];
        int dist;
        int stepX;
        int stepY;
        if ((dist = approximateDistance(deltaX, deltaY)) > 3 && dist != 0) {
            stepX = deltaX * speed / dist;
            stepY = deltaY * speed / dist;
        } else if ((unitFlags[unit] & 0x800) == 0 && actorX[unitSide[unit]] != 3 || dist <= 0) {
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
    private static int setShotTarget(int unit, int goalX, int goalY) {
        int deltaX = goalX - posX[unit];
        int deltaY;
        if ((deltaY = goalY - posY[unit]) > 1500) {
            count = 2 + (2 - difficulty);
            deltaY = 1500;
            goalY = posY[unit] + 1500;
        } else if (deltaY > 750) {
            count = 3 + (2 - difficulty);
        } else {
            count = 4 + (2 - difficulty);
        }
        int dist;
        if ((dist = approximateDistance(deltaX, deltaY)) != 0) {
            // Aim a little past the goal point along the same direction
            targetX[unit] = goalX + (deltaX * 23) / dist;
            targetY[unit] = goalY + (deltaY * 23) / dist;
        }
        if (targetY[unit] > 1356) targetY[unit] = 1356;
        if (targetY[unit] < -1356) targetY[unit] = -1356;
        return dist;
    }

    private static int projectPosition(int unit, int ref, int lead) {
        int refX = posX[ref];
        int refY = posY[ref];
        int unitX = posX[unit];
        int unitY = posY[unit];
        int refYCopy = refY;
        int refXCopy = refX;
        int unitYCopy = unitY;
        int dxAbs = refXCopy - unitX;
        int dyAbs = refYCopy - unitYCopy;
        if (dxAbs < 0) dxAbs = -dxAbs;
        if (dyAbs < 0) dyAbs = -dyAbs;
        // Approximate distance without a square root
        int dist = (dyAbs >= dxAbs) ? ((dyAbs == 0) ? 0 : (dyAbs + (((dxAbs * dxAbs) * 110 / dyAbs) >> 8))) : ((dxAbs == 0) ? 0 : (dxAbs + (((dyAbs * dyAbs) * 110 / dxAbs) >> 8)));
        int zero = 0;
        int steps;
        // A distance of 496 gives 11 updates of lead; from 15 (660 units) on, 3 more are added, so
        // 15 becomes 18.
        if ((steps = dist / 44) >= 15) steps += 3;
        // Aims where ref will be after that many updates at its current velocity.
        int projX = refX + velX[ref] * steps;
        int projY = refY + velY[ref] * steps;
        targetX[unit] = projX;
        targetY[unit] = projY;
        return steps;
    }

    /**
     * hp serves as the index of the path point reached. Points already reached (distance 0) are
     * passed in the same call until one is still away or the last point is reached. Points are
     * offset by baseX and actorIds of the unit's side.
     */
    public static void stepPath(int unit) {
        if ((unitFlags[unit] & 0x1000) == 0) {
            while (true) {
                if (hp[unit] < clipEnds[unit] - 1) {
                    targetX[unit] = baseX[unitSide[unit]] + pathX[unit][hp[unit] + 1];
                    targetY[unit] = actorIds[unitSide[unit]] + pathY[unit][hp[unit] + 1];
                }
                int hitDist;
                if ((hitDist = getAngleIndex(unit, attackRange[unit])) > 0) {
                    setAnimation(unit, 1);
                    return;
                }
                if (hp[unit] >= clipEnds[unit] - 1) return;
                byte[] status = hp;
                status[unit] = (byte)(status[unit] + 1);
            }
        }
    }

    public static void updateUnit(int unit, int state) {
        // While a partner is set and the cell type differs from state, the unit only stops and
        // switches animation.
        if (layerLoops[unit] >= 0 && cellTypes[unit] != state) {
            velX[unit] = 0;
            velY[unit] = 0;
            setAnimation(unit, state);
            return;
        }
        if (isSelectable(unit)) {
            if (layerLoops[unit] >= 0) {
                projectPosition(unit, layerLoops[unit], 60);
                setShotTarget(unit, targetX[unit], targetY[unit]);
            } else {
                targetX[unit] = 1140;
                targetY[unit] += posY[unit] + 464;
                // Masking the sign bit keeps the remainder non-negative, so X is mirrored half the
                // time.
                if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 == 1) targetX[unit] = -targetX[unit];
            }
            cameraX2 = posX[unit];
            cameraY2 = posY[unit];
            currentPreset = unit;
            if (comboCounts[unitSide[unit]] == 1) {
                int offset = 0;
                // Templates 30 and 31 shift the aim by 46, mirrored in the reversed view.
                if (comboTimes[unitSide[unit]] == 31 || comboTimes[unitSide[unit]] == 30) {
                    offset = 46;
                    if (reversedView) offset = -46;
                }
                launch(targetX[unit] + offset, targetY[unit], 36);
            } else {
                launch(targetX[unit], targetY[unit], 60);
            }
            // Drops the selection bit 512 that selectUnit sets.
            unitFlags[unit] &= -513;
            activeNodeIds[unitSide[unit]] = -1;
            moving[unit] = true;
        }
        if (animations[unit].isLastFrame()) {
            setAnimation(unit, 0);
            moving[unit] = false;
        }
    }

    /**
     * Keeps each owner's followerCount and its flag 4 in step: the flag stays set while the owner
     * has at least one follower. -1 means no partner.
     */
    public static void setPartner(int unit, int partner) {
        if (layerLoops[unit] != -1) {
            int owner = layerLoops[unit];
            if (followerCount[owner] > 0) {
                followerCount[owner]--;
                if (followerCount[owner] == 0) unitFlags[owner] &= -5;
            }
        }
        layerLoops[unit] = partner;
        if (layerLoops[unit] != -1) {
            int owner = layerLoops[unit];
            followerCount[owner]++;
            unitFlags[owner] |= 4;
        }
    }

    /**
     * Moves bit 512 from the unit getActiveNodeId reports to the new one, and clears bit 4 of
     * flags.
     */
    public static void selectUnit(int unit) {
        if (getActiveNodeId() != -1) unitFlags[getActiveNodeId()] &= -513;
        activeNodeIds[unitSide[unit]] = unit;
        activeNodeIds[groupBase[unitSide[unit]]] = -1;
        unitFlags[unit] |= 512;
        flags &= -5;
    }

    /**
     * The clip-start-17 search overrides a kind-1 hit; start 16 and then a free slot are used only
     * when nothing was found. A side's units are 8 * side + 0..7.
     */
    public static int findAttackTarget(int unit) {
        int target = -1;
        if (fieldA[unitSide[unit]] == 0 && comboCounts[unitSide[unit]] == 1 && groupPhase[unitSide[unit]] == 2) {
            for (int idx = 0; idx < 8; idx++) {
                if (unitKind[8 * unitSide[unit] + idx] == 1) {
                    target = 8 * unitSide[unit] + idx;
                    break;
                }
            }
        }
        if (comboCounts[unitSide[unit]] == 4 || (fieldA[unitSide[unit]] == 0 && comboCounts[unitSide[unit]] == 0 && groupPhase[unitSide[unit]] == 3)) {
            for (int idx = 0; idx < 8; idx++) {
                if (clipStarts[8 * unitSide[unit] + idx] == 17) {
                    target = 8 * unitSide[unit] + idx;
                    break;
                }
            }
        }
        if (target == -1) {
            for (int idx = 0; idx < 8; idx++) {
                if (clipStarts[8 * unitSide[unit] + idx] == 16) {
                    target = 8 * unitSide[unit] + idx;
                    break;
                }
            }
        }
        if (target == -1) target = findFreeSlotInRow(unitSide[unit]);
        int dist;
        // 5184 is 72 squared: within 72 units the target is selected directly; farther away, the
        // ball is sent to a point 46 above it.
        if ((dist = distanceSquared(posX[unit], posY[unit], posX[target], posY[target])) < 5184) {
            selectUnit(target);
            if (activeMask[unitSide[unit]]) selectSlot(target);
        } else {
            int aimX = posX[target];
            int aimY = posY[target] - 46;
            int lift = 30;
            int copyY = aimY;
            int copyX = aimX;
            savedX = aimX;
            focusY2 = copyY;
            computeVelocity(30);
            // Must follow computeVelocity(30), whose shiftX and originX are copied here.
            cameraY = shiftX;
            cameraZ = originX;
            // bounceLevel 0 gives 6, level 2 gives 18.
            bounceSpeed = Math.abs((bounceLevel + 1) * -12 >> 1);
            turnTimer = 15L;
            ballMoving = false;
            ballLanded = true;
            ballStopped = false;
            counterR = 0;
            flightTick = 0;
            flightPhase = 1;
            activeNodeIds[unitSide[unit]] = -1;
            flags &= -2;
        }
        return target;
    }

    public static boolean tryRandomAction(int unit, boolean forced) {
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
                setAnimation(unit, 9);
            } else if (roll == 1) {
                setAnimation(unit, 22);
            }
            getAngleIndex(unit, attackRange[unit]);
            advancePath(unit, 0, 0);
            return true;
        }
        return false;
    }

    private static void loadAllFrames() {
        boolean last = false;
        // Only the last of the 69 loads, index 68, gets last set to true.
        for (int i = 0; i < 69; i++) {
            if (i == 68) last = true;
            spawnData[i] = loadBytes(0 + i, last, 7);
        }
        System.gc();
    }

    public static void initUnit(int unit) {
        actorX[unit] = 0;
        activeNodeIds[unit] = -1;
        actorAngles[unit] = 0;
        actorSpeeds[unit] = 0;
        slotIndices[unit] = 1000;
        for (int slot = 0; slot < 8; slot++) {
            int group = unit;
            int index = (unit << 3) + slot;
            unitSide[index] = group;
            alive[index] = 0;
            followerCount[index] = 0;
            layerLoops[index] = -1;
            // Facing starts at 1 for playerSide 0 and at 4 otherwise; hp 0 restarts the path.
            if (playerSide[unitSide[index]] == 0) facing[index] = 1; else facing[index] = 4;
            hp[index] = 0;
            moving[index] = false;
            cooldownTimer2[index] = 0L;
            reset(index);
        }
        // The two mesh vertex arrays are shared and replaced on every call.
        for (int m = 0; m < 2; m++) meshVertices[m] = new short[12];
    }

    /**
     * Snapshots the group's 8 units: velocity, facing (into animCounts), cell type (into
     * itemOffsets) and position.
     */
    public static void saveUnitState(int group) {
        for (int slot = 0; slot < 8; slot++) {
            int index = (group << 3) + slot;
            savedVelX[index] = velX[index];
            savedVelY[index] = velY[index];
            animCounts[index] = facing[index];
            itemOffsets[index] = cellTypes[index];
            alternateX[index] = posX[index];
            alternateY[index] = posY[index];
        }
    }

    /**
     * Only slots firstSlot to firstSlot + slotCount - 1 are updated; a unit's index is group * 8 +
     * slot.
     */
    public static void updateGroup(int group, long time) {
        for (int slot = firstSlot; slot < firstSlot + slotCount; slot++) {
            // Clears bits 24 and 25 before update, so the checks below react only to bits set
            // again during this call.
            unitFlags[(group << 3) + slot] &= -50331649;
            int prevY = posY[(group << 3) + slot];
            update((group << 3) + slot, actorX[group], time);
            int delta;
            // Limit the vertical movement per update to 36
            if (Math.abs(delta = posY[(group << 3) + slot] - prevY) > 36) {
                if (delta > 0) posY[(group << 3) + slot] = prevY + 36; else posY[(group << 3) + slot] = prevY - 36;
            }
            if ((unitFlags[(group << 3) + slot] & 16777216) != 0) {
                startWander((group << 3) + slot);
            } else if (alive[(group << 3) + slot] == 1 && stage == 3 && groupKind[group] == 1) {
                startWander((group << 3) + slot);
            }
            if ((unitFlags[(group << 3) + slot] & 33554432) != 0) tryEngageTarget((group << 3) + slot);
        }
    }

    /**
     * Reads a template laid out as bytes: field A, combo count, clip count, then per clip a start
     * byte, a point count, four bytes per point (X then Y, each a big-endian signed 16-bit value),
     * a kind byte and, for kind 7 only, a 2-byte event time. A clip of 3 points with kind 7 takes
     * 1+1+12+1+2 = 17 bytes.
     */
    public static void loadUnitTemplate(int unit, int template) {
        comboTimes[unit] = template;
        byte[] data = spawnData[template];
        int unitIndex = unit;
        int pos = 0;
        int rootSlot = 0;
        int[] fieldArr = fieldA;
        pos++;
        fieldArr[unitIndex] = data[0];
        int[] comboArr = comboCounts;
        pos++;
        comboArr[unitIndex] = data[1];
        pos++;
        byte count = data[2];
        for (int clip = unitIndex << 3; clip < (unitIndex << 3) + count; clip++) {
            clipStarts[clip] = 0;
            clipEnds[clip] = 0;
            unitKind[clip] = 0;
            clipFlags[clip] = 0;
            pathX[clip] = null;
            pathY[clip] = null;
            eventTimes[clip] = 0;
            eventIds[clip] = 0;
            soundIds[clip] = 0;
            clipStarts[clip] = data[pos++];
            clipEnds[clip] = data[pos++];
            clipFlags[rootSlot] = -1;
            eventIds[rootSlot] = -1;
            soundIds[rootSlot] = -1;
            pathX[clip] = new int[clipEnds[clip]];
            pathY[clip] = new int[clipEnds[clip]];
            for (int point = 0; point < clipEnds[clip]; point++) {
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
            if (clipStarts[clip] == 0) rootSlot = clip;
            if (unitKind[clip] == 7) {
                eventTimes[clip] = (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
                pos += 2;
            }
        }
        // The trailer byte is read only when field A is 1; if it is 1 as well, three more bytes
        // give the root clip's flags, event id and sound id.
        if (fieldA[unitIndex] == 1 && data[pos++] == 1) {
            clipFlags[rootSlot] = data[pos++];
            eventIds[rootSlot] = data[pos++];
            soundIds[rootSlot] = data[pos];
        }
    }

}
