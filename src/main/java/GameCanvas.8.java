import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics screenGraphics;
    public static long currentTime;
    public static int countD;
    public static int countF;
    public static int difficulty2;
    public static int countH;
    public static int countI;
    public static int countJ;
    public static int keyAction;
    public static int mapIndex;
    public static int homeShots;
    public static int countQ;
    public static int countR;
    public static int countS;
    public static boolean flagT;
    public static boolean flagU;
    public static byte[] matchScores;
    public static byte[] dataW;
    public static long timeX;
    public static byte[] buffer;
    public static Image imageG;
    public static AnimationPlayer spriteH;
    private static byte[] archiveData;
    public static byte[] dataBlock;
    public static int countK;
    public static int countL;
    public static boolean flagM;
    public static int countN;
    public static int countO;
    public static String textU;
    public static long lastActionTime;
    public static int lastKeyCode;
    public static boolean flagAD;
    private static int[] colorGB;
    public static int currentMusic;
    public static int centerXBase;
    public static int centerXScale;
    public static int centerXOffset;
    public static int centerYOffset;
    public static int stage;
    public static int countBM;
    public static int colorTheme;
    public static int focusIndex;
    public static int lastSelection;
    public static int activeUnit2;
    public static int pendingAction;
    public static byte[] dataBH;
    public static byte[] dataBJ;
    public static boolean idleFlag;
    public static long elapsedTicks;
    public static boolean bonusActive;
    public static boolean flagBV2;
    public static int countCB;
    public static long effectTimer;
    public static boolean spawnNeeded;
    public static int loadPhase;
    public static int countCX;
    public static int actionState;
    public static long shakeTimer;
    public static long timeCA;
    public static int scoreBand;
    public static boolean flagA;
    public static boolean effectActive;
    public static int cameraAngle;
    public static int aimAngle;
    public static int countCI;
    public static boolean flagCS2;
    private static int counterHF;
    private static int counterHG;
    private static int counterHH;
    public static int countCZ;
    public static boolean flagDA;
    public static boolean endShown;
    public static boolean flagDC;
    public static int[][] gridDN;
    private static int currentPreset;

    // Movement system
    private static int shiftX, shiftY, shiftZ;
    public static int originX;

    private static int counterHN; // 1, 2, 4 or 8, from the ratio and signs of the velocity components

    public static int cameraX2;
    public static int cameraY2;
    public static int savedX;
    public static int focusY2;

    public static int countDC;
    public static int countDD; // X on screen
    public static int countDE; // Y on screen

    private static int counterHO; // X on screen
    private static int counterHP; // Y on screen, lowered by the height

    public static long bounceSpeed;
    public static long turnTimer;
    private static int counterHR;
    private static int counterHU;
    public static int flags;

    public static boolean ballMoving;
    private static boolean ballLanded;
    public static boolean ballStopped;

    // Cursor/aim system
    private static int animCode;
    public static AnimationPlayer cursorSprite;
    private static boolean cursorVisible;

    // Bounce settings
    public static int bounceCount;

    public static int[] unitX;
    public static int[] unitY;
    public static int[] unitGroup;
    public static byte[] unitStatus;
    public static int[] layerLoops;
    public static int[] unitEffects;
    public static int[] clipEnds;
    public static int[] unitKind;

    public static boolean hasCaptain;

    public static int[] activeNodeIds;

    public static boolean[] activeMask;

    public static int[] groupActive;

    public static byte[][] spawnData;

    public static int[] comboTimes;

    public static void resetState2() {
        countDD = 0; // X on screen
        countDE = 0; // Y on screen

        flags = 0;
        shiftX = 0;
        originX = 0;
        bounceSpeed = 0;
        shiftY = 0;
        shiftZ = 0;
        counterHN = 1;
        cameraX2 = 0;
        cameraY2 = 0;
        turnTimer = 0;
        savedX = 0;
        focusY2 = 0;

        ballMoving = false;
        ballLanded = false;
        ballStopped = false;
        idleFlag = false;
    }

    private static void launch(int targetX, int targetY, int speed) {
        countDC = cameraY2;
        savedX = targetX;
        focusY2 = targetY;
        computeVelocity(speed);
        // The launch velocity is kept so updateMotion can compare against half of it after
        // landing.
        shiftY = shiftX;
        shiftZ = originX;
        // This is 6 times counterHR. updateMotion lowers bounceSpeed by 12 a tick and adds it to
        // turnTimer, so from 36 the height first reaches zero or below at tick counterHR when
        // counterHR is 6 or more (36 - 6 * counterHR), about when the horizontal steps reach the
        // target.
        bounceSpeed = Math.abs(counterHR * -(12) >> 1);
        flags &= ~1;
        // Starting at 36 keeps even a throw with counterHR 0 in the air for the first tick (36 -
        // 12 = 24).
        turnTimer = 36;

        // Bounces are rolled only in stages 2 and 3 and only when none are pending: 1 or 2.
        if (bounceCount == 0 && (stage == 2 || stage == 3)) {
            bounceCount = (GloftNF11.random.nextInt() & 0x7fffffff) % 2 + 1;
        }

        ballMoving = true;
        ballLanded = false;
        ballStopped = false;
    }

    // Compute velocity from speed
    private static void computeVelocity(int speed) {
        if (speed == 0) {
            shiftX = 0;
            originX = 0;
            return;
        }

        // Truncated at each division: speed 46 gives 34, speed 10 gives 7, speed 1 gives 0. The
        // product overflows int for speed above 5259.
        int scaled = speed * 1760 * 232 / 10 / 54545;

        int deltaX = savedX - cameraX2;
        int deltaY = focusY2 - cameraY2;
        int dist;

        if ((dist = approximateDistance(deltaX, deltaY)) == 0) {
            shiftX = 0;
            originX = 0;
            counterHR = 0;
            return;
        } else {
            if (scaled != 0) {
                // When scaled is 0, counterHR keeps its value from the previous launch.
                counterHR = dist / scaled; // Steps to reach target
            }

            // counterHU is the shift drawCursor applies to the height: 0 under 10 steps, 1 or 2 up
            // to 29, 3 from 30 on, so longer throws are drawn less raised.
            if (counterHR < 30) {
                counterHU = counterHR / 10;
            } else {
                counterHU = 3;
            }

            if (dist != 0) {
                // Calculate velocity components
                shiftX = scaled * deltaX / dist;
                originX = scaled * deltaY / dist;
            }
        }
    }

    // Find best target unit
    public static int findBestTarget(int unit, boolean force) {
        // Scans only the 8 units of the same group (group 2: units 16 to 23), the caller included.
        // Lower layerLoops wins, on a tie the farther unit wins, layerLoops above 3 is never
        // taken, and -1 means none qualified. force skips the unitStatus check.
        int priority = 3;
        int bestDist = 0;
        int bestTarget = -1;
        int offset = unitGroup[unit] << 3;

        for (int i = 0; i < 8; i++) {
            if (!isFrozen(i + offset) && unitKind[i + offset] == 9 && (unitEffects[i + offset] & 0x40000) == 0) {
                int dist = distance(unitX[unit], unitY[unit], unitX[i + offset], unitY[i + offset]);

                if (priority >= layerLoops[i + offset]
                        && (priority != layerLoops[i + offset] || bestDist < dist)
                        && (unitStatus[i + offset] >= clipEnds[i + offset] - 1 || force)) {
                    bestTarget = i + offset;
                    bestDist = dist;
                    priority = layerLoops[i + offset];
                }
            }
        }

        return bestTarget;
    }

    public static void setupEntity(int[] entity, int unit) {
        if (!activeMask[unitGroup[unit]]) {
            if (stage == 3) {
                countBM = (GloftNF11.random.nextInt() & 0x7fffffff) % 24 + 8;
            } else {
                countBM = (GloftNF11.random.nextInt() & 0x7fffffff) % 24 + 16;
            }

            // Masking the sign bit keeps the remainder in 0..n-1; entity[4] becomes -1 or 0.
            // countBM (8..31 in stage 3, else 16..39) and entity[4] are only rerolled when the
            // group's activeMask entry is false.
            entity[4] = (GloftNF11.random.nextInt() & 0x7fffffff) % 2 - 1;
        }

        entity[5] = 128;
        entity[6] = 128;

        entity[3] = 1;

        hasCaptain = true;

        // Must precede launch, which measures from this position and saves cameraY2 in countDC.
        cameraX2 = unitX[unit];
        cameraY2 = unitY[unit] + 23;

        int baseX = unitX[unit];
        int baseY = unitY[unit];

        int targetX;
        int targetY;

        // Offset is -360 or 0, or -180 or 0 in stages 2 and 4.
        if (stage != 4 && stage != 2) {
            targetX = baseX + (entity[4] * 45 << 3);
        } else {
            targetX = baseX + (entity[4] * 45 << 2);
        }

        // entity[6] is 128 here, so the subtracted term is 0; stage 4 with countBM 16 aims 943
        // ahead, the last branch with countBM 39 aims 1702.
        if (stage == 4) {
            targetY = baseY + ((countBM + 25) * 23 - (Math.abs(entity[6] - 128) << 2));
        } else if (stage == 3) {
            targetY = baseY + (((countBM >> 1) + 30) * 23 - (Math.abs(entity[6] - 128) << 2));
            flags &= ~4;
        } else {
            if (comboTimes[unitGroup[unit]] == 1) {
                targetY = baseY + (((countBM >> 2) + 28) * 23 - (Math.abs(entity[6] - 128) << 2));
            } else {
                if (countBM > 40)
                    countBM = 40;
                targetY = baseY + (((countBM >> 1) + 55) * 23 - (Math.abs(entity[6] - 128) << 2));
            }
        }

        // 46 here, which computeVelocity scales to 34 a tick.
        int launchSpeed = 36 + 5 * (entity[6] >> 6);

        currentPreset = unit;

        flagBV2 = false;
        launch(targetX, targetY, launchSpeed);
        flags |= 0x10;

        setState(currentMusic);
        playSoundOn(4, false, 2);
        activeNodeIds[unitGroup[unit]] = -1;
        unitEffects[unit] &= ~0x200;
    }

    // Resets and updates
    public static void resetRound() {

        reset();

        bonusActive = false;
        flagA = false;
        effectActive = false;
        flagDA = false;

        effectTimer = 40000;
        if (difficulty2 == 1) {
            // (index + 3) minutes in milliseconds: index 0 gives 180000.
            shakeTimer = (mapIndex + 3) * 60 * 1000;
            timeCA = (mapIndex + 3) * 60 * 1000;
        } else {
            shakeTimer = (keyAction + 3) * 60 * 1000;
            timeCA = (keyAction + 3) * 60 * 1000;
        }

        loadPhase = 4;
        elapsedTicks = 0;
        endShown = false;
    }

    public static void resetEntity(int mode) {
        flagDC = false;
        resetRound();
        scoreBand = 232;
        actionState = 1;

        applyScroll(0, 0, 0);

        aimAngle = 0;
        countCI = cameraAngle;

        // Mode 2 flips countCB between 0 and 1, swapping groupActive.
        if (mode == 2)
            countCB = countCB + 1 & 1;

        if (countCB == 0) {
            groupActive[0] = 0;
            groupActive[1] = 1;
        } else {
            groupActive[0] = 1;
            groupActive[1] = 0;
        }

        if (difficulty2 == 3) {
            GameLoop.advanceState();
        } else {
            resetPosition();
        }
    }

    public static void restartLevel() {
        countCX = 1;
        resetEntity(1);
    }

    public static void resetPosition() {
        resetState2();
        // resetState2 zeroes the position, so it runs first.
        cameraX2 = 0;
        cameraY2 = -464;
        turnTimer = 0;
        stage = 2;
    }

    // Advance to next turn
    public static void advanceTime() {

        pendingAction = 0;

        if (difficulty2 == 3) {
            countCB = 0;
            restartLevel();
        }

        spawnNeeded = false;
        // drawPlayer builds new dots on its next call.
        gridDN = null;
        flagCS2 = false;
        activeUnit2 = -1;
        countCZ = (GloftNF11.random.nextInt() & 0x7fffffff) % 100;
        loadPhase = 1;
        System.gc();
    }

    // Compute offset for positioning
    public static int computeOffset(int side, int row) {
        // side 0 gives the negative value; row 50 gives 0, row 0 gives 1160 (50 * 232 / 10).
        return (side == 0 ? -1 : 1) * ((50 - row) * 232) / 10;
    }

    private static void generateSegments(int count) {
        int filled = findFreeSlotV();

        if (count == filled) {
            return;
        }

        for (int i = filled; i < count; i++) {
            generateSegment(i);
        }
    }

    private static void generateSegment(int i) {
        byte dot1, dot2;

        dot1 = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 20) + ((archiveData[dataBlock[i << 2] << 2] - archiveData[dataBlock[(i << 2) + 1] << 2]) << 1));
        dot2 = (byte) ((((GloftNF11.random.nextInt() & 0x7fffffff) % 10) + (archiveData[dataBlock[i << 2] << 2] - archiveData[dataBlock[(i << 2) + 1] << 2])) << 1);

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

    private static void generateRows(int count) {
        int filled = findFreeSlot();

        if (count == filled) {
            return;
        }

        for (int i = filled; i < count; i++) {
            generateRow(i);
        }
    }

    private static void generateRow(int i) {
        byte levelA, levelB;

        levelA = (byte) (((GloftNF11.random.nextInt() & 0x7fffffff) % 20) + ((archiveData[dataBlock[i << 2] << 2] - archiveData[dataBlock[(i << 2) + 1] << 2]) << 1));
        levelB = (byte) ((((GloftNF11.random.nextInt() & 0x7fffffff) % 10) + (archiveData[dataBlock[i << 2] << 2] - archiveData[dataBlock[(i << 2) + 1] << 2])) << 1);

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
        // archiveData value, the second on a tie.
        if (spanA == spanB) {
            if (archiveData[dataBlock[i << 2] << 2] > archiveData[dataBlock[(i << 2) + 1] << 2]) {
                spanA += 3;
            } else {
                spanB += 3;
            }
        }

        buffer[(i << 2) + 2] = (byte) spanA;
        buffer[(i << 2) + 3] = (byte) spanB;
    }

    // Drifting dots, tiled over the screen
    public static void drawPlayer(Graphics graphics) {

        if (gridDN == null) {
            gridDN = new int[30][];

            for (int i = 0; i < 30; i++) {
                gridDN[i] = new int[4];
                // x 0..31, y spread over 0..160 by index, size 1..3, one of three colors.
                gridDN[i][0] = (GloftNF11.random.nextInt() & 0x7fffffff) % 32;
                gridDN[i][1] = 160 * i / 30 + (GloftNF11.random.nextInt() & 0x7fffffff) % 5;
                gridDN[i][2] = (GloftNF11.random.nextInt() & 0x7fffffff) % 20 % 3 + 1;
                gridDN[i][3] = colorGB[(GloftNF11.random.nextInt() & 0x7fffffff) % 3];
            }
        }

        for (int i = 0; i < 30; i++) {
            gridDN[i][0] += (GloftNF11.random.nextInt() & 0x7fffffff) % 6 - 3;
            int[] cell = gridDN[i];
            int y = cell[1];
            int roll = GloftNF11.random.nextInt() & 0x7fffffff;
            cell[1] = y + (0 + 1);

            if (gridDN[i][1] > 160) {
                gridDN[i][0] = (short) ((GloftNF11.random.nextInt() & 0x7fffffff) % 32);
                gridDN[i][1] = (short) ((GloftNF11.random.nextInt() & 0x7fffffff) % 5);
            }
        }

        int index;

        // Drawn four times, 32 pixels across and 40 down apart, wrapped into 128 by 160; negative
        // x gets 128 added since % keeps the sign, so -5 lands at 123.
        for (int i = 0; i < 4; i++) {
            index = i * 40;

            for (int j = 0; j < 30; j++) {

                graphics.setColor(gridDN[j][3]);

                int x = gridDN[j][0] + (i << 5);

                if (x < 0) {
                    x += 128;
                }

                graphics.fillRect(x % 128, (gridDN[j][1] + index) % 160, gridDN[j][2], gridDN[j][2]);
            }
        }
    }

    // Update selection
    public static void updateSelection() {
        // Picked once per turn; advanceTime clears flagCS2. pick - 2 of 38 gives colorTheme 2,
        // focusIndex 3, lastSelection 1.
        if (!flagCS2) {
            flagCS2 = true;

            if (actionState == 4) {

                if (stage == 4) {
                    counterHF = 2;
                    counterHG = 0;
                    counterHH = 0;

                    dataBJ[0] = 1;
                    dataBH[2] = 61;
                } else {
                    counterHF = 2;
                    counterHG = cameraAngle < 464 ? 0 : 1;
                    counterHH = 0;
                    dataBJ[0] = 2;
                }
            } else if (groupActive[0] == 0) {
                int pick = pickRandomByte(spawnData[67], 0);
                counterHF = (pick - 2) / 15;
                counterHG = (pick - 2) % 5;
                counterHH = (pick - 2) % 15 / 5;

            } else {
                int pick = pickRandomByte(spawnData[68], 0);
                counterHF = (pick - 32) / 14;
                counterHG = (pick - 32) % 5;
                counterHH = (pick - 32) % 14 / 5;
            }
        }

        // With actionState 4 these replace the pick on every call.
        if (actionState == 4) {

            if (stage == 4) {
                counterHF = 2;
                counterHG = 0;
                counterHH = 0;

                dataBJ[0] = 1;
                dataBH[2] = 61;
            } else {
                counterHF = 2;
                counterHG = cameraAngle < 464 ? 0 : 1;
                counterHH = 0;
                dataBJ[0] = 2;
            }
        }

        focusIndex = counterHG;
        colorTheme = counterHF;
        lastSelection = counterHH;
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

    // Draw cursor in game world
    public static boolean drawCursor(Graphics graphics) {

        // Convert world position to screen position
        int prevX = cameraX2;
        int offsetY, cameraY;

        cameraY = cameraY2;
        offsetY = (int) (cameraY - (turnTimer >> counterHU));

        int originXAbs, secondaryZ = originX;

        originXAbs = Math.abs(secondaryZ);

        // originX is the vertical component: mostly vertical gives 1, mostly horizontal 2,
        // diagonal 4 when the signs match and 8 otherwise.
        if (originX == 0 && shiftX == 0) {
            counterHN = 1;
        } else if (originXAbs > shiftX << 1) {
            counterHN = 1;
        } else if (Math.abs(shiftX) > originX << 1) {
            counterHN = 2;
        } else {
            if (shiftX > 0 && secondaryZ > 0
                    || shiftX < 0 && secondaryZ < 0) {
                counterHN = 4;
            } else {
                counterHN = 8;
            }
        }

        // Select animation based on shooting state and direction
        if (originX == 0 && shiftX == 0) {
            switch (counterHN) {
                case 1 ->
                    animCode = 9;
                case 2 ->
                    animCode = 10;
                case 4 ->
                    animCode = 11;
                case 8 ->
                    animCode = 12;
            }

            if ( stage == 2 ) {
                animCode = 8;
            }

            cursorSprite.setAnimation(animCode);
        } else {
            // Above zero the ball is in the air; rolling on the ground uses 14, or 13 for
            // direction 8.
            if (turnTimer > 0) {
                switch (counterHN) {
                    case 1 ->
                        animCode = 0;
                    case 2 ->
                        animCode = 2;
                    case 4 ->
                        animCode = 4;
                    case 8 ->
                        animCode = 6;
                }
            } else {
                switch (counterHN) {
                    case 1, 2, 4 ->
                        animCode = 14;
                    default ->
                        animCode = 13;
                }
            }

            cursorSprite.setAnimation(animCode);
        }

        // World x -1140..1140 maps onto 0..centerXScale and world y 2280..-2280 onto
        // 0..centerXBase, so world y grows upward and screen y downward; with centerXScale 128, x
        // 0 lands at 64 before centerXOffset.
        counterHO = (prevX + 1140) * centerXScale
                / 2280
                - centerXOffset;

        counterHP = (-offsetY + 2280) * centerXBase
                / 4560
                - centerYOffset;

        if (counterHP > 160)
            counterHP = 160;

        // The sprite is drawn at the ground position, without the height.
        countDD = (cameraX2 + 1140) * centerXScale
                / 2280
                - centerXOffset;

        countDE = (-cameraY2 + 2280) * centerXBase
                / 4560
                - centerYOffset;

        cursorVisible = isInRange(countDD, countDE);

        if (cursorVisible) {
            // Nothing is drawn while a node is active; true means the sprite was drawn.
            if (getActiveNodeId() == -1) {
                cursorSprite.setOffset(countDD, countDE);
                cursorSprite.advance();
                cursorSprite.draw(graphics);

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
        if (ballMoving || ballLanded) {
            // An active node stops the ball and drops its height to 0.
            if (getActiveNodeId() != -1) {
                ballMoving = false;
                ballLanded = false;
                bounceSpeed = 0;
                turnTimer = 0;

                return;
            }

            bounceSpeed += -(12);
            turnTimer += bounceSpeed;

            cameraX2 += shiftX;
            cameraY2 += originX;

            // Coming within 50 on both axes ends the flight like a zero height; horizontal motion
            // goes on.
            if (cameraX2 >= savedX - 50 && cameraX2 <= savedX + 50
                    && cameraY2 >= focusY2 - 50 && cameraY2 <= focusY2 + 50
                    || turnTimer <= 0) {
                bounceSpeed = 0;
                turnTimer = 0;
            }

            if (turnTimer == 0) {
                // Relaunch from the current spot: x moved by -60..59, y by 50 per remaining
                // bounce, toward negative y in stage 2, at speed 10..24.
                if (bounceCount > 0) { // Bouncing
                    if ( stage == 2 ) {
                        launch((cameraX2 + (((GloftNF11.random.nextInt() & 0x7fffffff) % 120) - 60)),
                                    cameraY2 + ((-1) * bounceCount * 50),
                                    ((GloftNF11.random.nextInt() & 0x7fffffff) % 15) + 10);
                    } else {
                        launch((cameraX2 + (((GloftNF11.random.nextInt() & 0x7fffffff) % 120) - 60)),
                                    cameraY2 + (bounceCount * 50),
                                    ((GloftNF11.random.nextInt() & 0x7fffffff) % 15) + 10);
                    }

                    bounceCount--;

                } else { // Landing
                    // After landing, each tick drives turnTimer below zero and the check above
                    // resets it to 0, so this branch runs every tick until both components are 0;
                    // ballMoving is cleared on the tick after.
                    bounceSpeed = 0;
                    turnTimer = 0;

                    if (shiftX != 0 || originX != 0) {
                        // Slow down: gently while still fast, halving once at half the launch speed
                        if ((Math.abs(shiftX) > Math.abs(shiftY / 2))
                                || (Math.abs(originX) > Math.abs(shiftZ / 2))) {
                            // While either component is above half its launch value, shiftX keeps
                            // 90% and originX halves. With shiftY 20 and originX 0, shiftX goes
                            // 18, 16, 14, 12, 10, then 5, 2, 1, 0.
                            shiftX = shiftX * 9 / 10;
                            originX /= 2;
                        } else {
                            shiftX /= 2;
                            originX /= 2;
                        }
                    } else {
                        ballMoving = false;
                    }
                }
            }
        }
    }
}
