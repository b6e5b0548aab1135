import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static long currentTime;
    public static int currentScreen;
    public static int currentPlayer;
    public static int frameCounter2;
    public static int currentRound;
    public static int tickCount;
    public static int subState;
    public static int menuIndex;
    public static boolean paused;
    public static byte[] levelData;
    public static AnimationPlayer hudAnimation;
    public static byte[] recordData;
    public static int selectedItem;
    public static String messageText;
    public static int messageX;
    public static int messageY;
    static short[][][] spriteFrames;
    static int[] health2;

    // ===== World / gameplay stats =====
    public static boolean attackReady;
    public static int cameraLocked;
    public static long bonusPoints;
    public static boolean locked;
    // Key bits recorded last frame; -1 when no key is held
    private static long lastKeyBits;
    public static boolean spawnNeeded;
    public static int cameraAngle;
    public static int cameraX2;
    public static int cameraY2;
    public static long turnTimer;

    public static int flags;

    // Per-unit data (indexed by unit slot)
    public static int[] unitKind;
    public static int[] posX;
    public static int[] posY;
    public static int[] velX;
    public static int[] velY;

    public static int[] cellTypes;
    public static int[] comboCounts;
    public static int[] groupBase;
    public static int[] groupKind;
    public static int[] unitFlags;

    public static int[] attackRange;
    public static int[] attackCounter;
    public static int[] textureWidths;

    public static AnimationPlayer[] animations;

    public static int[] activeNodeIds;

    // ===== Per-unit runtime data =====
    public static int[] unitSide;
    public static int[] targetX;
    public static int[] targetY;
    public static long[] cooldownTimer2;
    public static int[] animCounts;
    public static int[] animOffsets;
    public static int[] materialOffsets;
    public static boolean[] hasArmor;
    public static int[] layerStartFrames;
    public static int[] clipStarts;

    // Recent key presses
    public static int[] keyHistory;

    private static boolean isFrozen(int unit) {
        // status effects that block action
        return cellTypes[unit] == 3 ||
               cellTypes[unit] == 4 ||
               cellTypes[unit] == 13 ||
               cellTypes[unit] == 12 ||
               (unitFlags[unit] & 262144) != 0;
    }

    /**
     * The low four bits of animCounts hold facing: 0x2 and 0x8 for +x and -x, 0x1 and 0x4 for +y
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
            animCounts[unit] = (animCounts[unit] & 0x5) | 0x2;
        } else if (velX[unit] < 0) {
            animCounts[unit] = (animCounts[unit] & 0x5) | 0x8;
        } else {
            animCounts[unit] &= 0x5;
        }
        if (velY[unit] > 0) {
            animCounts[unit] = (animCounts[unit] & 0xA) | 0x1;
        } else if (velY[unit] < 0) {
            animCounts[unit] = (animCounts[unit] & 0xA) | 0x4;
        } else {
            animCounts[unit] &= 0xA;
        }
        // With no movement bits left, facing falls back to animOffsets instead of staying 0.
        if (animCounts[unit] == 0) {
            animCounts[unit] = animOffsets[unit];
        }
    }

    private static void updateEntity(int unit) {
        // Full entity update: movement input + attack logic.
        if (cellTypes[unit] == 0xA || cellTypes[unit] == 0x29) {
            return;
        }
        int walkSpeed = 3;
        if (getActiveNodeId() == unit) {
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

        // The cap is four fifths of attackRange, in integer math: a range of 10 gives 8, and 12
        // gives 9.
        applyVelocity(unit, 4 * attackRange[unit] / 5);

        if (velX[unit] == 0 && velY[unit] == 0) {
            setAnimation(unit, 0);
        } else {
            if (cellTypes[unit] != 2 && cellTypes[unit] != 0x9 && cellTypes[unit] != 0x1E) {
                setAnimation(unit, 1);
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
        if (groupKind[unitSide[unit]] != 1) {
            if (isKeyHeld(1)) {
                // Press 1 -> random facing (8 or 2), then start animation 9
                if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 == 1) {
                    animCounts[unit] = 8;
                } else {
                    animCounts[unit] = 2;
                }
                applyDirection();
                setAnimation(unit, 9);
            }
            if (isKeyHeld(1024)) {
                applyDirection();
                setAnimation(unit, 31);
            }
            if (isKeyHeld(2048)) {
                applyDirection();
                setAnimation(unit, 22);
            }
            // A value of -1 in slot 2 means the history is not full yet, so no sequence is tested.
            if (keyHistory[2] != -1) {
                // Two identical latest entries form a double press. That action ends the update,
                // so the three-key sequences below cannot also fire.
                if (keyHistory[2] == keyHistory[1]) {
                    if (keyHistory[2] == 64) {
                        if ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 == 1) {
                            animCounts[unit] = 8;
                            setAnimation(unit, 31);
                        } else {
                            animCounts[unit] = 2;
                            setAnimation(unit, 31);
                        }
                    } else if (keyHistory[2] == 1) {
                        setAnimation(unit, 2);
                    } else {
                        setAnimation(unit, 22);
                    }
                    applyDirection();
                    return;
                }
                if (keyHistory[0] == 4 && (keyHistory[1] == 2 || keyHistory[1] == 8) && keyHistory[2] == 4 ||
                        keyHistory[0] == 2 && keyHistory[1] == 16 && keyHistory[2] == 2 ||
                        keyHistory[0] == 8 && keyHistory[1] == 32 && keyHistory[2] == 8) {
                    if (keyHistory[1] == 2 || keyHistory[0] == 2) {
                        animCounts[unit] = 8;
                    } else {
                        animCounts[unit] = 2;
                    }
                    applyDirection();
                    setAnimation(unit, 9);
                    return;
                }
            }
            return;
        }

        // Group branch: act on nearby units of the unit's group
        for (int i = 0; i < 8; i++) {
            // Each group owns eight consecutive unit slots starting at groupBase << 3.
            int dist = distanceSquared(posX[(groupBase[unitSide[unit]] << 3) + i], posY[(groupBase[unitSide[unit]] << 3) + i], posX[unit], posY[unit]);
            // Squared distance is compared to avoid a square root: 0x1440 = 5184 = 72 squared.
            if (dist <= 0x1440) {
                if (!isKeyHeld(64) && (keyHistory[2] == -1 || keyHistory[2] != keyHistory[1])) {
                    if ((groupBase[unitSide[unit]] << 3) + i == getActiveNodeId()) {
                        canReach(unit, (groupBase[unitSide[unit]] << 3) + i);
                        return;
                    }
                } else if (cellTypes[(groupBase[unitSide[unit]] << 3) + i] == 0 || cellTypes[(groupBase[unitSide[unit]] << 3) + i] == 1) {
                    canReach(unit, (groupBase[unitSide[unit]] << 3) + i);
                    return;
                }
            } else if (velX[unit] != 0 && velY[unit] != 0 && dist <= 0x5100 && isKeyHeld(64)) {
                setAnimation(unit, 2);
                cooldownTimer2[unit] = 750L;
                if ((groupBase[unitSide[unit]] << 3) + i == getActiveNodeId()) {
                    targetX[unit] = posX[(groupBase[unitSide[unit]] << 3) + i];
                    setPartner(unit, (groupBase[unitSide[unit]] << 3) + i);
                    // The facing is copied from the unit whose index is held in layerStartFrames.
                    animCounts[unit] = animCounts[layerStartFrames[unit]];
                    return;
                }
                targetX[unit] = posX[unit] + velX[unit];
                targetY[unit] = posY[unit] + velY[unit];
                setPartner(unit, -1);
                return;
            }
        }

        // Bit 0x80000 blocks this action until updateState clears it once cooldownTimer2 reaches
        // 0.
        if (isKeyHeld(64) && (unitFlags[unit] & 524288) == 0) {
            if ((flags & 1) != 0) {
                setAnimation(unit, 2);
                cooldownTimer2[unit] = 750L;
            } else {
                startWander(unit);
            }
        }
        if (isKeyHeld(2048)) {
            animCounts[unit] = 8;
            applyDirection();
            setAnimation(unit, 9);
        } else if (isKeyHeld(1024)) {
            animCounts[unit] = 2;
            applyDirection();
            setAnimation(unit, 9);
        }
        if (keyHistory[2] != -1) {
            if (keyHistory[0] == 256 && (keyHistory[1] == 128 || keyHistory[1] == 512) && keyHistory[2] == 256 ||
                    keyHistory[0] == 128 && keyHistory[1] == 16 && keyHistory[2] == 128 ||
                    keyHistory[0] == 512 && keyHistory[1] == 32 && keyHistory[2] == 512) {
                if (keyHistory[1] == 128 || keyHistory[0] == 128) {
                    animCounts[unit] = 8;
                } else {
                    animCounts[unit] = 2;
                }
                applyDirection();
                setAnimation(unit, 9);
            }
        }
    }

    /**
     * The diagonal cut uses integer math: a cap of 8 becomes 8*70/100 = 5. It applies only when
     * the bitwise AND of the two velocities is non-zero.
     */
    private static void applyVelocity(int unit, int maxSpeed) {
        // Move unit by velocity, clamped to maxSpeed (slightly slower when both axes moving diagonally).
        if ((velX[unit] & velY[unit]) != 0) {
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
        if ((unitFlags[unit] & 524288) != 0 && cooldownTimer2[unit] == 0L) {
            unitFlags[unit] &= -524289;
        }
        if (!hasArmor[unit] && cellTypes[unit] == 8) {
            // This latches: once the animation reaches frame 2, hasArmor stays true in this
            // method.
            hasArmor[unit] = animations[unit].frameIndex >= 2;
        }
        switch (cellTypes[unit]) {
            case 3:
            case 0xB:
            case 0x2A:
                if (animations[unit].isLastFrame()) {
                    attackReady = false;
                    // -262401 is ~(0x40000 | 0x100), which clears both bits together.
                    unitFlags[unit] &= -262401;
                    // Cooldown is 2 or 3 times 0x2EE (750), so 1500 or 2250.
                    cooldownTimer2[unit] = ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 + 2) * 0x2EE;
                    setAnimation(unit, 4);
                    AnimationPlayer p = animations[unit];
                    // The animation's offset is added to the position when switching to animation
                    // 4.
                    posX[unit] += p.data.offsetX;
                    AnimationPlayer ap = animations[unit];
                    posY[unit] += ap.data.offsetY;
                }
                return true;
            case 4:
                if (cooldownTimer2[unit] == 0L) {
                    if (groupKind[unitSide[unit]] == 0 && (cameraLocked == 4 || cameraLocked == 5)) {
                        setAnimation(unit, 0x27);
                    } else {
                        setAnimation(unit, 0xC);
                    }
                }
                return true;
            case 9:
            case 0x1F:
                if (animations[unit].isLastFrame()) {
                    // -4194305 is ~0x400000.
                    unitFlags[unit] &= -4194305;
                    setAnimation(unit, 1);
                    return false;
                }
                applyVelocity(unit, attackRange[unit]);
                return true;
            case 10:
            case 0x29:
                if (animations[unit].isLastFrame()) {
                    attackReady = false;
                    unitFlags[unit] &= -262401;
                    cooldownTimer2[unit] = ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 + 2) * 0x2EE;
                    setAnimation(unit, 4);
                    AnimationPlayer p = animations[unit];
                    posX[unit] += p.data.offsetX;
                    AnimationPlayer ap = animations[unit];
                    posY[unit] += ap.data.offsetY;
                } else if (layerStartFrames[unit] >= 0) {
                    // This adds a quarter of the summed velocities of the unit and its linked
                    // unit: 8 and 4 give 12 >> 2 = 3.
                    posX[unit] += (velX[unit] + velX[layerStartFrames[unit]]) >> 2;
                    posY[unit] += (velY[unit] + velY[layerStartFrames[unit]]) >> 2;
                }
                return true;
            case 0xC:
            case 0x19:
            case 0x24:
            case 0x25:
            case 0x26:
                if (animations[unit].isLastFrame()) {
                    setAnimation(unit, 0);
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
                        cooldownTimer2[unit] = 1500L;
                        setAnimation(unit, 1);
                        return false;
                    }
                    setAnimation(unit, 0xD);
                }
                return true;
            case 0x23:
                unitFlags[unit] |= 0x1000000;
                if (animations[unit].isLastFrame()) {
                    setAnimation(unit, 0);
                    return false;
                }
                return true;
            case 0x27:
            case 0x28:
                if (animations[unit].isLastFrame()) {
                    setAnimation(unit, 0x26);
                    return false;
                }
                return true;
            default:
                // Bit 0x40000 marks a held unit. It stays busy until its cooldown runs out.
                if ((unitFlags[unit] & 0x40000) != 0) {
                    if (cooldownTimer2[unit] == 0L) {
                        unitFlags[unit] &= -262401;
                        if ((unitFlags[unit] & 0x100000) != 0) {
                            setAnimation(unit, 3);
                        } else {
                            unitFlags[unit] |= 0x80000;
                            cooldownTimer2[unit] = 1500L;
                            setAnimation(unit, 0x25);
                        }
                        setPartner(unit, -1);
                        // -1048577 is ~0x100000. It is cleared after the branch above has read it.
                        unitFlags[unit] &= -1048577;
                        materialOffsets[unit] = 0;
                        attackCounter[unit] = 0;
                    } else {
                        int node = activeNodeIds[groupBase[unitSide[unit]]];
                        // The test node > 0 means slot 0 and -1 never count as a group node here.
                        if (node > 0 && clipStarts[node] == 0 && comboCounts[unitSide[unit]] == 0 && posY[node] <= cameraAngle) {
                            unitFlags[unit] &= -1048577;
                            cooldownTimer2[unit] = 0L;
                            if (layerStartFrames[unit] != -1) {
                                unitFlags[layerStartFrames[unit]] &= -1048577;
                                cooldownTimer2[layerStartFrames[unit]] = 0L;
                            }
                        }
                        if (getActiveNodeId() == -1 && turnTimer == 0L) {
                            cooldownTimer2[unit] = 0L;
                            if (layerStartFrames[unit] != -1) {
                                cooldownTimer2[layerStartFrames[unit]] = 0L;
                            }
                        }
                        if (comboCounts[unitSide[unit]] == 0) {
                            // Only kind 6 units not already held join. They copy this unit's
                            // cooldown so all of them are released on the same tick.
                            for (int i = 0; i < 8; i++) {
                                int other = (groupBase[unitSide[unit]] << 3) + i;
                                if (unitKind[other] == 6 && (unitFlags[other] & 0x40000) == 0 &&
                                        distanceSquared(posX[other], posY[other], posX[unit], posY[unit]) <= 0x510) {
                                    setAnimation(other, 0xD);
                                    setPartner(other, unit);
                                    cooldownTimer2[other] = cooldownTimer2[unit];
                                    unitFlags[other] |= 0x40000;
                                    velX[other] = 0;
                                    velY[other] = 0;
                                }
                            }
                        }
                        // A held unit with no linked unit reports itself as free.
                        if (layerStartFrames[unit] < 0) {
                            return false;
                        }
                    }
                    return true;
                }
                if (cellTypes[unit] == 2) {
                    // This uses the same 36-squared reach as the group join above.
                    if (layerStartFrames[unit] >= 0 && 1296 >= distanceSquared(posX[unit], posY[unit], posX[layerStartFrames[unit]], posY[layerStartFrames[unit]])) {
                        canReach(unit, layerStartFrames[unit]);
                        return true;
                    }
                    if (velX[unit] == 0 && velY[unit] == 0) {
                        targetX[unit] = cameraX2;
                        targetY[unit] = cameraY2;
                        getAngleIndex(unit, attackRange[unit] << 1);
                    }
                    if (!animations[unit].isLastFrame()) {
                        applyVelocity(unit, attackRange[unit] << 1);
                    } else {
                        setAnimation(unit, 4);
                        cooldownTimer2[unit] = ((GloftNF11.random.nextInt() & 0x7FFFFFFF) % 2 + 2) * 0x2EE;
                    }
                    return true;
                }
                return false;
        }
    }

    public static void onEnemyHit(int target) {
        if (advancePath(target, 0, 0) > 0) {
            if (cameraLocked == 0 && !locked) {
                if (cellTypes[target] != 0x24) {
                    // Halving uses integer division, so an odd total loses one extra point.
                    bonusPoints /= 2L;
                    setAnimation(target, 0x24);
                    spawnNeeded = true;
                    if (target == getActiveNodeId()) {
                        // The active unit draws a value from 0 to 7, and every other unit draws
                        // from 0 to 2.
                        textureWidths[target] = (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 8;
                    } else {
                        textureWidths[target] = (GloftNF11.random.nextInt() & 0x7FFFFFFF) % 3;
                    }
                }
            } else {
                handleDamage(target);
            }
        } else if (cellTypes[target] == 0x1E) {
            getAngleIndex(target, attackRange[target]);
        } else {
            setAnimation(target, 1);
            getAngleIndex(target, 24);
        }
    }
}
