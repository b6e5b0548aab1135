import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All unit state lives in parallel static arrays indexed by the unit slot n. An index must be
 * valid in every array a method touches.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics screenGraphics;
    public static long lastTickTime;
    public static long frameDelta;
    public static int frameCounter;
    public static int selectedIndex;
    public static int modeIndex;
    public static int stateIndex;
    public static byte[] rawData;
    /**
     * String.hashCode is fixed by the Java specification, so this value is the same on every VM.
     */
    public static final int menuGameHash = "MenuGame".hashCode();
    public static int homeTeam;
    public static int awayTeam;
    public static int matchMode;
    public static int matchTimer;
    public static int matchPeriod;
    static short[][][] frameTables;
    /**
     * queued[k] and queuedUnits[k] go together: a released slot has queued false and unit -1.
     * queueSize is kept at zero or above when a slot is released.
     */
    public static boolean[] queued;
    public static int[] queuedUnits;
    private static int queueSize;
    public static int phase;
    public static int stage;
    public static boolean bonusActive;
    public static int loadPhase;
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
    public static int[] textureWidths;
    public static int[] modelCounts;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] alternateX;
    public static int[] alternateY;
    public static int[] unitSide;
    public static byte[] hp;
    public static long[] cooldownTimer2;
    public static int[] layerStartFrames;
    public static int[] alive;
    public static int[] poseOffsets;
    public static boolean[] hasArmor;
    public static boolean[] textureDirty;
    public static int[] unitFlags;
    public static AnimationPlayer[] animations;
    public static int[] clipStarts;
    private static AnimationData animator;
    public static int[] groupKind;
    public static int[] sideMode;
    public static int[] comboCounts;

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
    public static boolean updateUnit(final int n) {
        if (GameCanvas.textureDirty[n]) {
            if (GameCanvas.phase == 3) {
                // Only these cell types run updateState in phase 3 and have their cooldown ticked.
                // Every other type is pinned to sequence 39 when its facing mask is exactly 8, and
                // to 38 otherwise.
                if (GameCanvas.cellTypes[n] == 2 || GameCanvas.cellTypes[n] == 3 || GameCanvas.cellTypes[n] == 4 || GameCanvas.cellTypes[n] == 10 || GameCanvas.cellTypes[n] == 11 || GameCanvas.cellTypes[n] == 41 || GameCanvas.cellTypes[n] == 42 || GameCanvas.cellTypes[n] == 12 || GameCanvas.cellTypes[n] == 36 || GameCanvas.cellTypes[n] == 39 || GameCanvas.cellTypes[n] == 40 || GameCanvas.cellTypes[n] == 16 || GameCanvas.cellTypes[n] == 17 || GameCanvas.cellTypes[n] == 38) {
                    // The cooldown ticks only while positive and clamps at zero. For example, 30
                    // left with a frameDelta of 50 ends at 0, not -20.
                    if (GameCanvas.cooldownTimer2[n] > 0L) {
                        final long[] cooldownTimer2 = GameCanvas.cooldownTimer2;
                        final int n2 = n;
                        cooldownTimer2[n2] -= GameCanvas.frameDelta;
                        if (GameCanvas.cooldownTimer2[n] < 0L) {
                            GameCanvas.cooldownTimer2[n] = 0L;
                        }
                    }
                    updateState(n);
                }
                else if (GameCanvas.animCounts[n] == 8) {
                    setAnimation(n, 39);
                }
                else {
                    setAnimation(n, 38);
                }
            }
            // Queue slot 0 is released when this unit is alive and its side has sideMode 0. Only
            // slot 0 is ever touched, whichever unit this is.
            if (GameCanvas.sideMode[GameCanvas.unitSide[n]] == 0 && GameCanvas.alive[n] == 1) {
                final int queueType = 0;
                if (GameCanvas.queued[queueType]) {
                    // The clamp means a release while the count is already 0 leaves queueSize at 0
                    // rather than negative.
                    if (--queueSize < 0) {
                        queueSize = 0;
                    }
                    // -1 marks the slot as holding no unit.
                    GameCanvas.queuedUnits[queueType] = -1;
                    GameCanvas.queued[queueType] = false;
                }
            }
        }
        // Phase 8 or load phase 14 freezes the animation, but the unit is still drawn below on its
        // current frame.
        if (GameCanvas.phase != 8 && GameCanvas.loadPhase != 14) {
            GameCanvas.animations[n].advance();
        }
        // Only units with textureDirty set are drawn through their AnimationPlayer and return
        // true. Others return false, even when drawActor runs for them.
        if (GameCanvas.textureDirty[n]) {
            GameCanvas.animations[n].draw(GameCanvas.screenGraphics);
            return true;
        }
        // The actor overlay is drawn only in stage 2, for side 1, while groupKind[1] is 1 and the
        // bonus is active.
        if (GameCanvas.stage == 2 && GameCanvas.unitSide[n] == 1 && GameCanvas.groupKind[1] == 1 && GameCanvas.bonusActive) {
            drawActor(GameCanvas.screenGraphics, GameCanvas.textureWidths[n], GameCanvas.modelCounts[n], 4, isBusy(n) ? 2 : 0);
        }
        return false;
    }

    /**
     * Cell type 8 is selectable only while hasArmor is set; every other type always is.
     */
    private static boolean isSelectable(final int n) {
        if (GameCanvas.cellTypes[n] == 8) {
            return GameCanvas.hasArmor[n];
        }
        return true;
    }

    // Picks the animation sequence from the unit's state and facing; nothing is done while
    // state, facing and velocity are unchanged.
    public static void updateAnimation(final int n) {
        // itemOffsets, animOffsets, animFrame2 and animTimer hold the type, facing and velocity to
        // compare against. Nothing in this method writes them, so the skip only holds while
        // whoever records them keeps them current; handleDamage zeroes them to force a
        // reselection.
        if (GameCanvas.cellTypes[n] == GameCanvas.itemOffsets[n] && GameCanvas.animCounts[n] == GameCanvas.animOffsets[n] && GameCanvas.velX[n] == GameCanvas.animFrame2[n] && GameCanvas.velY[n] == GameCanvas.animTimer[n]) {
            return;
        }
        // Because n2 starts from the sequence already playing, any unmatched cell type or facing
        // re-applies that same sequence.
        int n2 = GameCanvas.animations[n].animIndex;
        // animCounts is read as a four-bit facing mask: single bits 1, 2, 4, 8 or the pairs 3, 6,
        // 9, 12. A mask that matches no case, such as 0 in the eight-way tables, leaves n2 at the
        // current sequence.
        switch (GameCanvas.cellTypes[n]) {
            case 1: {
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 7;
                        break;
                    }
                    case 9: {
                        n2 = 1;
                        break;
                    }
                    case 8: {
                        n2 = 0;
                        break;
                    }
                    case 6: {
                        n2 = 5;
                        break;
                    }
                    case 4: {
                        n2 = 6;
                        break;
                    }
                    case 3: {
                        n2 = 3;
                        break;
                    }
                    case 2: {
                        n2 = 4;
                        break;
                    }
                    case 1: {
                        n2 = 2;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 27;
                        break;
                    }
                    case 9: {
                        n2 = 23;
                        break;
                    }
                    case 8: {
                        n2 = 22;
                        break;
                    }
                    case 6: {
                        n2 = 28;
                        break;
                    }
                    case 4: {
                        n2 = 28;
                        break;
                    }
                    case 3: {
                        n2 = 25;
                        break;
                    }
                    case 2: {
                        n2 = 26;
                        break;
                    }
                    case 1: {
                        n2 = 24;
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Bit 1 of the facing mask picks 52 over 56, and animSpeeds becomes 1 either way.
                if ((GameCanvas.animCounts[n] & 0x1) != 0x0) {
                    GameCanvas.animSpeeds[n] = 1;
                    n2 = 52;
                    break;
                }
                GameCanvas.animSpeeds[n] = 1;
                n2 = 56;
                break;
            }
            case 30: {
                // A velX of zero counts as non-negative and gives 69.
                if (GameCanvas.velX[n] < 0) {
                    n2 = 70;
                    break;
                }
                n2 = 69;
                break;
            }
            case 16:
            case 17: {
                // Type 17 picks by bit 1 alone. Type 16 also checks clipStarts, and a value of 3
                // moves it from 16/17 to 20/21.
                if (GameCanvas.cellTypes[n] != 16) {
                    if ((GameCanvas.animCounts[n] & 0x1) != 0x0) {
                        n2 = 19;
                        break;
                    }
                    n2 = 18;
                    break;
                }
                else {
                    if (GameCanvas.clipStarts[n] == 3) {
                        if ((GameCanvas.animCounts[n] & 0x1) != 0x0) {
                            n2 = 21;
                            break;
                        }
                        n2 = 20;
                        break;
                    }
                    else if ((GameCanvas.animCounts[n] & 0x1) != 0x0) {
                        n2 = 17;
                        break;
                    }
                    else {
                        n2 = 16;
                        break;
                    }
                }
            }
            case 32: {
                n2 = 2;
                break;
            }
            case 31:
            case 24: {
                // With bit 1 set the result is 0, whatever bit 8 holds. Otherwise bit 8 picks 13
                // over 15.
                if ((GameCanvas.animCounts[n] & 0x1) != 0x0) {
                    if ((GameCanvas.animCounts[n] & 0x8) != 0x0) {
                        n2 = 0;
                        break;
                    }
                    n2 = 0;
                    break;
                }
                else if ((GameCanvas.animCounts[n] & 0x8) != 0x0) {
                    n2 = 13;
                    break;
                }
                n2 = 15;
                break;
            }
            // This is the same facing table as cell type 0.
            case 38: {
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 15;
                        break;
                    }
                    case 9: {
                        n2 = 9;
                        break;
                    }
                    case 8: {
                        n2 = 8;
                        break;
                    }
                    case 6: {
                        n2 = 13;
                        break;
                    }
                    case 4: {
                        n2 = 14;
                        break;
                    }
                    case 3: {
                        n2 = 11;
                        break;
                    }
                    case 2: {
                        n2 = 12;
                        break;
                    }
                    case 1: {
                        n2 = 10;
                        break;
                    }
                }
                break;
            }
            case 6: {
                n2 = 42;
                break;
            }
            case 35: {
                n2 = 10;
                break;
            }
            case 9: {
                // Masks 8 and 9 give 3; every other mask, 0 included, gives 1.
                switch (GameCanvas.animCounts[n]) {
                    case 9: {
                        n2 = 3;
                        break;
                    }
                    case 8: {
                        n2 = 3;
                        break;
                    }
                    case 3: {
                        n2 = 1;
                        break;
                    }
                    case 2: {
                        n2 = 1;
                        break;
                    }
                    case 1: {
                        n2 = 1;
                        break;
                    }
                    default: {
                        n2 = 1;
                        break;
                    }
                }
                break;
            }
            case 22: {
                // Masks 8 and 9 give 1, masks 2 and 3 give 3, and all others, 0 included, give 2.
                switch (GameCanvas.animCounts[n]) {
                    case 9: {
                        n2 = 1;
                        break;
                    }
                    case 8: {
                        n2 = 1;
                        break;
                    }
                    case 3: {
                        n2 = 3;
                        break;
                    }
                    case 2: {
                        n2 = 3;
                        break;
                    }
                    case 1: {
                        n2 = 2;
                        break;
                    }
                    default: {
                        n2 = 2;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // animSpeeds is only forced to 1 here and never cleared, so the value left by an
                // earlier call picks the table. Both tables use sequences 30–37 with the facings
                // assigned differently.
                if (GameCanvas.clipStarts[n] == 0 && GameCanvas.comboCounts[GameCanvas.unitSide[n]] == 0) {
                    GameCanvas.animSpeeds[n] = 1;
                }
                if (GameCanvas.animSpeeds[n] == 1) {
                    switch (GameCanvas.animCounts[n]) {
                        case 12: {
                            n2 = 33;
                            break;
                        }
                        case 9: {
                            n2 = 35;
                            break;
                        }
                        case 8: {
                            n2 = 34;
                            break;
                        }
                        case 6: {
                            n2 = 31;
                            break;
                        }
                        case 4: {
                            n2 = 32;
                            break;
                        }
                        case 3: {
                            n2 = 37;
                            break;
                        }
                        case 2: {
                            n2 = 30;
                            break;
                        }
                        case 1: {
                            n2 = 36;
                            break;
                        }
                    }
                    break;
                }
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 37;
                        break;
                    }
                    case 9: {
                        n2 = 31;
                        break;
                    }
                    case 8: {
                        n2 = 30;
                        break;
                    }
                    case 6: {
                        n2 = 35;
                        break;
                    }
                    case 4: {
                        n2 = 36;
                        break;
                    }
                    case 3: {
                        n2 = 33;
                        break;
                    }
                    case 2: {
                        n2 = 34;
                        break;
                    }
                    case 1: {
                        n2 = 32;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Only mask 1 gives 59; every other mask gives 58.
                switch (GameCanvas.animCounts[n]) {
                    case 1: {
                        n2 = 59;
                        break;
                    }
                    case 4: {
                        n2 = 58;
                        break;
                    }
                    default: {
                        n2 = 58;
                        break;
                    }
                }
                break;
            }
            case 8: {
                n2 = 40;
                break;
            }
            case 20: {
                n2 = 2;
                break;
            }
            case 10: {
                // animSpeeds is reset to 0 here. The table matches cell type 2 except for masks 12
                // and 6.
                GameCanvas.animSpeeds[n] = 0;
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 29;
                        break;
                    }
                    case 9: {
                        n2 = 23;
                        break;
                    }
                    case 8: {
                        n2 = 22;
                        break;
                    }
                    case 6: {
                        n2 = 27;
                        break;
                    }
                    case 4: {
                        n2 = 28;
                        break;
                    }
                    case 3: {
                        n2 = 25;
                        break;
                    }
                    case 2: {
                        n2 = 26;
                        break;
                    }
                    case 1: {
                        n2 = 24;
                        break;
                    }
                }
                break;
            }
            case 19: {
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 49;
                        break;
                    }
                    case 9: {
                        n2 = 48;
                        break;
                    }
                    case 8: {
                        n2 = 49;
                        break;
                    }
                    case 6: {
                        n2 = 45;
                        break;
                    }
                    case 4: {
                        n2 = 58;
                        break;
                    }
                    case 3: {
                        n2 = 46;
                        break;
                    }
                    case 2: {
                        n2 = 45;
                        break;
                    }
                    case 1: {
                        n2 = 47;
                        break;
                    }
                }
                break;
            }
            case 11: {
                // Facing opposite to the linked unit on either axis.
                if (GameCanvas.layerStartFrames[n] >= 0 && (((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x4) != 0x0 && (GameCanvas.animCounts[n] & 0x1) != 0x0) || ((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x1) != 0x0 && (GameCanvas.animCounts[n] & 0x4) != 0x0) || ((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x8) != 0x0 && (GameCanvas.animCounts[n] & 0x2) != 0x0) || ((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x2) != 0x0 && (GameCanvas.animCounts[n] & 0x8) != 0x0))) {
                    // layerStartFrames[n] indexes the linked unit, and a negative value means
                    // none. Bits 4 and 1, or bits 8 and 2, count as opposite facings. Both
                    // branches share one facing table and differ only in animSpeeds, which is 1
                    // when the units are opposed and 0 otherwise.
                    GameCanvas.animSpeeds[n] = 1;
                    switch (GameCanvas.animCounts[n]) {
                        case 12: {
                            n2 = 57;
                            break;
                        }
                        case 9: {
                            n2 = 51;
                            break;
                        }
                        case 8: {
                            n2 = 50;
                            break;
                        }
                        case 6: {
                            n2 = 55;
                            break;
                        }
                        case 4: {
                            n2 = 56;
                            break;
                        }
                        case 3: {
                            n2 = 53;
                            break;
                        }
                        case 2: {
                            n2 = 54;
                            break;
                        }
                        case 1: {
                            n2 = 52;
                            break;
                        }
                    }
                    break;
                }
                GameCanvas.animSpeeds[n] = 0;
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 57;
                        break;
                    }
                    case 9: {
                        n2 = 51;
                        break;
                    }
                    case 8: {
                        n2 = 50;
                        break;
                    }
                    case 6: {
                        n2 = 55;
                        break;
                    }
                    case 4: {
                        n2 = 56;
                        break;
                    }
                    case 3: {
                        n2 = 53;
                        break;
                    }
                    case 2: {
                        n2 = 54;
                        break;
                    }
                    case 1: {
                        n2 = 52;
                        break;
                    }
                }
                break;
            }
            case 41: {
                GameCanvas.animSpeeds[n] = 0;
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 54;
                        break;
                    }
                    case 9: {
                        n2 = 54;
                        break;
                    }
                    case 8: {
                        n2 = 54;
                        break;
                    }
                    case 6: {
                        n2 = 50;
                        break;
                    }
                    case 4: {
                        n2 = 28;
                        break;
                    }
                    case 3: {
                        n2 = 50;
                        break;
                    }
                    case 2: {
                        n2 = 50;
                        break;
                    }
                    case 1: {
                        n2 = 24;
                        break;
                    }
                }
                break;
            }
            case 42: {
                // This uses the same opposite-facing test as cell type 11. When the test fails,
                // masks 8, 9 and 12 keep a current sequence already in 50–52, and mask 1 keeps one
                // in 56–57, so n2 changes only when it lies outside those ranges.
                if (GameCanvas.layerStartFrames[n] >= 0 && (((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x4) != 0x0 && (GameCanvas.animCounts[n] & 0x1) != 0x0) || ((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x1) != 0x0 && (GameCanvas.animCounts[n] & 0x4) != 0x0) || ((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x8) != 0x0 && (GameCanvas.animCounts[n] & 0x2) != 0x0) || ((GameCanvas.animCounts[GameCanvas.layerStartFrames[n]] & 0x2) != 0x0 && (GameCanvas.animCounts[n] & 0x8) != 0x0))) {
                    GameCanvas.animSpeeds[n] = 1;
                    switch (GameCanvas.animCounts[n]) {
                        case 12: {
                            n2 = 50;
                            break;
                        }
                        case 9: {
                            n2 = 50;
                            break;
                        }
                        case 8: {
                            n2 = 50;
                            break;
                        }
                        case 6: {
                            n2 = 54;
                            break;
                        }
                        case 4: {
                            n2 = 56;
                            break;
                        }
                        case 3: {
                            n2 = 54;
                            break;
                        }
                        case 2: {
                            n2 = 54;
                            break;
                        }
                        case 1: {
                            n2 = 52;
                            break;
                        }
                    }
                    break;
                }
                GameCanvas.animSpeeds[n] = 0;
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        if (n2 < 50 || n2 > 52) {
                            n2 = 50;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (n2 < 50 || n2 > 52) {
                            n2 = 50;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (n2 < 50 || n2 > 52) {
                            n2 = 50;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        n2 = 54;
                        break;
                    }
                    case 4: {
                        n2 = 52;
                        break;
                    }
                    case 3: {
                        n2 = 54;
                        break;
                    }
                    case 2: {
                        n2 = 54;
                        break;
                    }
                    case 1: {
                        if (n2 < 56 || n2 > 57) {
                            n2 = 56;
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
                if (GameCanvas.animations[n].frameIndex >= 30 && GameCanvas.animations[n].frameIndex <= 37) {
                    switch (GameCanvas.animCounts[n]) {
                        case 12: {
                            n2 = 64;
                            break;
                        }
                        case 9: {
                            n2 = 66;
                            break;
                        }
                        case 8: {
                            n2 = 65;
                            break;
                        }
                        case 6: {
                            n2 = 62;
                            break;
                        }
                        case 4: {
                            n2 = 63;
                            break;
                        }
                        case 3: {
                            n2 = 68;
                            break;
                        }
                        case 2: {
                            n2 = 61;
                            break;
                        }
                        case 1: {
                            n2 = 67;
                            break;
                        }
                    }
                    break;
                }
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 37;
                        break;
                    }
                    case 9: {
                        n2 = 31;
                        break;
                    }
                    case 8: {
                        n2 = 30;
                        break;
                    }
                    case 6: {
                        n2 = 35;
                        break;
                    }
                    case 4: {
                        n2 = 36;
                        break;
                    }
                    case 3: {
                        n2 = 33;
                        break;
                    }
                    case 2: {
                        n2 = 34;
                        break;
                    }
                    case 1: {
                        n2 = 32;
                        break;
                    }
                }
                break;
            }
            case 27:
            case 28:
            case 29: {
                n2 = 43;
                break;
            }
            case 36: {
                getActiveNodeId();
                // getActiveNodeId runs before poseOffsets is read, and its result is discarded.
                // The sequence is 44 plus the offset; for example, an offset of 2 gives 46.
                n2 = 44 + GameCanvas.poseOffsets[n];
                break;
            }
            case 0: {
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 15;
                        break;
                    }
                    case 9: {
                        n2 = 9;
                        break;
                    }
                    case 8: {
                        n2 = 8;
                        break;
                    }
                    case 6: {
                        n2 = 13;
                        break;
                    }
                    case 4: {
                        n2 = 14;
                        break;
                    }
                    case 3: {
                        n2 = 11;
                        break;
                    }
                    case 2: {
                        n2 = 12;
                        break;
                    }
                    case 1: {
                        n2 = 10;
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (GameCanvas.animCounts[n]) {
                    case 8: {
                        n2 = 78;
                        break;
                    }
                    case 2: {
                        n2 = 77;
                        break;
                    }
                    case 9: {
                        n2 = 39;
                        break;
                    }
                    case 12: {
                        n2 = 38;
                        break;
                    }
                    case 3: {
                        n2 = 39;
                        break;
                    }
                    case 6: {
                        n2 = 38;
                        break;
                    }
                    case 4: {
                        n2 = 38;
                        break;
                    }
                    case 1: {
                        n2 = 39;
                        break;
                    }
                }
                break;
            }
            case 7: {
                // No movement on either axis gives 41, whatever the facing. Otherwise the table
                // matches cell type 1 except for mask 9.
                if (GameCanvas.velX[n] == 0 && GameCanvas.velY[n] == 0) {
                    n2 = 41;
                    break;
                }
                switch (GameCanvas.animCounts[n]) {
                    case 12: {
                        n2 = 7;
                        break;
                    }
                    case 9: {
                        n2 = 2;
                        break;
                    }
                    case 8: {
                        n2 = 0;
                        break;
                    }
                    case 6: {
                        n2 = 5;
                        break;
                    }
                    case 4: {
                        n2 = 6;
                        break;
                    }
                    case 3: {
                        n2 = 3;
                        break;
                    }
                    case 2: {
                        n2 = 4;
                        break;
                    }
                    case 1: {
                        n2 = 2;
                        break;
                    }
                }
                break;
            }
            case 37: {
                // Any mask with bit 8 or bit 2 gives 0. Of the rest, bit 1 gives 39, and masks 4
                // or 0 give 38.
                if ((GameCanvas.animCounts[n] & 0x1) != 0x0) {
                    if ((GameCanvas.animCounts[n] & 0x8) != 0x0) {
                        n2 = 0;
                        break;
                    }
                    if ((GameCanvas.animCounts[n] & 0x2) != 0x0) {
                        n2 = 0;
                        break;
                    }
                    n2 = 39;
                    break;
                }
                else {
                    if ((GameCanvas.animCounts[n] & 0x8) != 0x0) {
                        n2 = 0;
                        break;
                    }
                    if ((GameCanvas.animCounts[n] & 0x2) != 0x0) {
                        n2 = 0;
                        break;
                    }
                    n2 = 38;
                    break;
                }
            }
            case 25:
            case 26: {
                // layerStartFrames[n] is used here without a sign check, so units of types 25 and
                // 26 need a valid linked index. Equal x positions select 12.
                if (GameCanvas.posX[n] - GameCanvas.posX[GameCanvas.layerStartFrames[n]] > 0) {
                    n2 = 8;
                    break;
                }
                n2 = 12;
                break;
            }
            case 21: {
                // Bit 1 of the facing mask picks 59 over 58.
                if ((GameCanvas.animCounts[n] & 0x1) != 0x0) {
                    n2 = 59;
                    break;
                }
                n2 = 58;
                break;
            }
        }
        // Clearing hasArmor whenever a sequence is applied makes a type-8 unit fail isSelectable
        // until something sets the flag again.
        if (GameCanvas.hasArmor[n]) {
            GameCanvas.hasArmor[n] = false;
        }
        // Every path past the early return reaches this call, even when n2 equals the sequence
        // already playing.
        GameCanvas.animations[n].setAnimation(n2);
    }

    // Puts the unit back at its start position with motion cleared and picks its opening state.
    private static void handleDamage(final int n) {
        GameCanvas.hp[n] = 0;
        // targetX and targetY give the point the unit returns to, and alternateX and alternateY
        // are set to that same point.
        GameCanvas.posX[n] = GameCanvas.targetX[n];
        GameCanvas.posY[n] = GameCanvas.targetY[n];
        GameCanvas.alternateX[n] = GameCanvas.posX[n];
        GameCanvas.alternateY[n] = GameCanvas.posY[n];
        GameCanvas.animFrame2[n] = 0;
        GameCanvas.animTimer[n] = 0;
        GameCanvas.velX[n] = 0;
        GameCanvas.velY[n] = 0;
        // animOffsets and itemOffsets are two of the four values updateAnimation compares against.
        // Zeroing them here, then setting animCounts to 1 or 4 below, means animCounts never
        // equals animOffsets, so the final updateAnimation call always gets past its early return
        // and picks a sequence.
        GameCanvas.animOffsets[n] = 0;
        GameCanvas.itemOffsets[n] = 0;
        GameCanvas.cooldownTimer2[n] = 0L;
        reset(n);
        resetPaused(n);
        // Sides with groupKind 0 restart with facing mask 1 and flag 8; all others face mask 4.
        // Flags are OR-ed in, so bits already set stay set.
        if (GameCanvas.groupKind[GameCanvas.unitSide[n]] == 0) {
            final int[] unitFlags = GameCanvas.unitFlags;
            final int n2 = n;
            unitFlags[n2] |= 8;
            GameCanvas.animCounts[n] = 1;
        }
        else {
            GameCanvas.animCounts[n] = 4;
        }
        // Units that are alive also get flag 0x8000.
        if (GameCanvas.alive[n] == 1) {
            final int[] unitFlags2 = GameCanvas.unitFlags;
            final int n3 = n;
            unitFlags2[n3] |= 0x8000;
        }
        // Outside stage 2 the sequence depends on clipStarts, and values not listed, such as 4, 5
        // or 11, make no setAnimation call at all. Stage 2 always uses 16.
        if (GameCanvas.stage != 2) {
            switch (GameCanvas.clipStarts[n]) {
                case 0: {
                    setAnimation(n, 16);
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
                    setAnimation(n, 16);
                    break;
                }
                case 3: {
                    setAnimation(n, 16);
                    break;
                }
                case 6:
                case 7:
                case 21:
                case 22:
                case 23:
                case 24: {
                    setAnimation(n, 17);
                    break;
                }
                case 10: {
                    setAnimation(n, 16);
                    break;
                }
                case 16: {
                    setAnimation(n, 27);
                    break;
                }
            }
        }
        else {
            setAnimation(n, 16);
        }
        // This call runs last so it sees the reset facing and every field set above.
        updateAnimation(n);
    }

    private static void resetPaused(final int n) {
        final AnimationPlayer animationPlayer;
        (animationPlayer = GameCanvas.animations[n]).paused = false;
    }
}
