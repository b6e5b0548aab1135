import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state and methods are static, so there is one shared game state no matter how many canvases
 * exist.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics screenGraphics;
    private static int gameSpeed;
    public static long lastExitTime;
    public static long deltaTimeDiv10;
    public static int countdownTimer;
    public static int difficulty2;
    private static int timerLock;
    public static int spawnCountdown;
    public static int touchActive;
    public static int attemptCount;
    public static int gameMode;
    public static int wave2TotalKills;
    public static int victoryTimer;
    public static int enemyCountdown;
    public static int frameCounter;
    public static int scoreCounter;
    public static boolean needsRedraw;
    public static boolean needsRepaint;
    public static byte[] levelData;
    public static byte[] tempBuf;
    /**
     * The value comes from String.hashCode, which the Java language fixes, so it is the same on
     * every device.
     */
    public static final int status = "MenuGame".hashCode();
    public static int cursorVisible;
    public static int levelMode;
    public static final int[][] presetTable;
    public static long startTime;
    static int[] selectionPath;
    public static int deltaX;
    public static int deltaY;
    public static int scrollX;
    public static int scrollY;
    private static int cameraVelX;
    private static int cameraVelY;
    public static int pointerX;
    public static int focusY;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuCursor;
    public static String[] menuItems;
    public static String menuTitle;
    public static boolean reversedView;
    public static int phase;
    public static int level2;
    public static int colorTheme;
    public static int focusIndex;
    public static int menuReturnMode;
    public static boolean gameOver;
    public static boolean bonusActive;
    public static boolean dialogOpen;
    public static boolean menuVisible;
    public static long cooldownTimer;
    private static long idleTimer;
    public static boolean spawnPending;
    public static boolean resumeRequested;
    public static boolean toggleConfirmOpen;
    public static boolean quitConfirmOpen;
    public static boolean hasTarget;
    public static int level;
    public static int previousLevel;
    public static long shakeTimer;
    public static long effectTimer;
    public static boolean shakeActive;
    public static boolean effectActive;
    public static int scrollMode;
    public static int screenAngle;
    public static int selectedSlot;
    public static long savedTimer;
    public static int savedScroll;
    public static int savedFlag;
    private static int shiftX;
    public static int originX;
    private static int shiftY;
    private static int shiftZ;
    public static int cameraX2;
    public static int cameraY2;
    public static int savedX;
    public static int focusY2;
    public static int flags;
    public static int[] cellTypes;
    public static int[] velX;
    public static int[] velY;
    public static int[] animFrame2;
    public static int[] animTimer;
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] alternateX;
    public static int[] alternateY;
    public static int[] unitSide;
    public static int[] alive;
    public static int[] clipStarts;
    public static int[] clipEnds;
    public static int[] unitKind;
    public static int[][] pathX;
    public static int[][] pathY;
    public static int[] eventTimes;
    public static int[] groupBase;
    public static int[] actorX;
    public static int[] groupKind;
    public static int[] comboCounts;

    // dir is a bit mask: 1 up, 2 right, 4 down, 8 left
    public static void drawArrowHead(Graphics g, int x, int y, int dir) {
        // Only single directions and the diagonals 3, 6, 9 and 12 draw anything. Values such as 0
        // or 5 draw nothing. The tip sits 3 pixels from (x,y) in the given direction.
        switch (dir) {
            case 1:
                y -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y + 2, x + 2, y + 2);
                break;
            case 2:
                x += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y - 1, x - 1, y + 1);
                g.drawLine(x - 2, y - 2, x - 2, y + 2);
                break;
            case 3:
                y -= 3;
                x += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y, x, y + 1);
                g.drawLine(x - 2, y, x, y + 2);
                g.drawLine(x - 3, y, x, y + 3);
                break;
            case 4:
                y += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y - 2, x + 2, y - 2);
                break;
            case 6:
                y += 3;
                x += 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x - 1, y, x, y - 1);
                g.drawLine(x - 2, y, x, y - 2);
                g.drawLine(x - 3, y, x, y - 3);
                break;
            case 8:
                x -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 2, y - 2, x + 2, y + 2);
                break;
            case 9:
                y -= 3;
                x -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y, x, y + 1);
                g.drawLine(x + 2, y, x, y + 2);
                g.drawLine(x + 3, y, x, y + 3);
                break;
            case 12:
                y += 3;
                x -= 3;
                g.drawLine(x, y, x, y);
                g.drawLine(x + 1, y, x, y - 1);
                g.drawLine(x + 2, y, x, y - 2);
                g.drawLine(x + 3, y, x, y - 3);
                break;
        }
    }

    /**
     * Fills the 128x160 screen with diagonal lines 2 pixels apart. Starting at x -160 makes the
     * first line end exactly at the bottom-left corner, (0,160).
     */
    public static void drawGridBackground(Graphics g, int mapX, int mapY, int mapWidth, int mapHeight, int row) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x202020);
        int x1 = -160;
        int x2 = 0;
        while (x1 < 128) {
            g.drawLine(x1, 0, x2, 160);
            x1 += 2;
            x2 += 2;
        }
        g.setClip(0, 0, 128, 160);
    }

    public static void drawTrail(Graphics g, int nodeCount, boolean selected) {
        int i = 1;
        int endAnim = clipEnds[nodeCount];
        int p1x = 0;
        int p1y = 0;
        int p2x = 0;
        int p2y = 0;
        int oldX = pathX[nodeCount][0];
        int oldY = pathY[nodeCount][0];
        int dir = 0;
        int shadowOffset = 0;

        if (groupKind[0] == 1) {
            shadowOffset = 20;
        }
        // The trail is lifted 10 pixels when group 0 has kind 1, and 30 pixels otherwise.
        shadowOffset -= 30;

        int draw;
        if (unitKind[nodeCount] == 9) {
            draw = 0;
        } else {
            draw = 1;
        }

        // A trail with fewer than two nodes draws nothing, not even its end marker.
        if (endAnim > 1) {
            for (; i <= (endAnim - 1); i++) {
                int prevX = oldX;
                int prevY = oldY;
                GameLoop.setPlayerColor(nodeCount);

                if (colorTheme == 0) {
                    g.setColor( 0x0A000 );
                } else if (colorTheme == 1) {
                    g.setColor( 0x3046BB );
                }

                oldX = pathX[nodeCount][i];
                oldY = pathY[nodeCount][i];
                p1x = getBaseIndex(prevX);
                p1y = getSpriteIndex( prevY );
                p2x = getBaseIndex( oldX );
                p2y = getSpriteIndex( oldY );

                // The drawn segment's vertical span is capped at 30 pixels by moving one end. For
                // example, p1y 10 and p2y 70 give offset 60, so p1y becomes 40. Upward jumps move
                // p2y instead.
                int offset = p2y - p1y;
                if (offset > 30) {
                    p1y = p2y - 30;
                } else if (offset < -30) {
                    p2y = p1y - 30;
                }

                g.drawLine(p1x, p1y + shadowOffset, p2x, p2y + shadowOffset);
            }

            // dir points from the start of the last drawn segment toward its end. A negative dx
            // means the end lies further right (2), and a negative dy means it lies further down
            // (4). Bits combine into the diagonal codes 3, 6, 9 and 12.
            int dx = p1x - p2x;
            int dy = p1y - p2y;

            if (dx < 0) {
                dir = 0x2;
            } else if (dx > 0) {
                dir = 0x8;
            }

            if (dy < 0) {
                dir |= 0x4;
            } else if (dy > 0) {
                dir |= 0x1;
            }

            // A zero-length last segment has no direction, so the head falls back to pointing up.
            if (dir == 0) {
                dir = 1;
            }

            int player = nodeCount;
            int mirrorSign = 1;
            if (reversedView) {
                mirrorSign = -1;
            }

            int unitIndex = player;
            if ((groupKind[0]) == 1) {
                if (eventTimes[unitIndex] > 0) {
                    screenGraphics.setColor(0xFFFF80);
                } else {
                    screenGraphics.setColor(0x3046BB);
                }
            } else {
                if (unitKind[unitIndex] == 10) {
                    screenGraphics.setColor(0x3046BB);
                } else if (unitKind[unitIndex] == 9) {
                    screenGraphics.setColor(0x8080C0);
                } else if (unitKind[unitIndex] == 1 && comboCounts[unitSide[unitIndex]] == 1) {
                    screenGraphics.setColor( 0xFFC8B4 );
                } else {
                    screenGraphics.setColor(0xFFFF80);
                }

                // selectionPath holds x,y pairs, so entry focusIndex starts at index 2*focusIndex.
                // The path's start x is negated under reversedView before being compared.
                if (selectionPath[focusIndex << 1] == pathX[unitIndex][0] * mirrorSign &&
                selectionPath[(focusIndex << 1) + 1] == pathY[unitIndex][0]) {
                    if (colorTheme == 0) {
                        screenGraphics.setColor( 0x40C040 );
                    }
                }
            }

            if (colorTheme == 0) {
                g.setColor( 0x0A000 );
            } else if (colorTheme == 1) {
                g.setColor( 0x3046BB );
            }

            // Kind 9 gets an arrowhead placed 30 pixels above the end point, without the
            // group-dependent lift. Other kinds get a double bar, unless an event is running on a
            // kind-1 group.
            if (draw == 0) {
                drawArrowHead(g, p2x, p2y - 30, dir);
            } else if (eventTimes[nodeCount] == 0 || groupKind[0] == 0) {
                // Double bar across the end of the trail, facing dir
                int barY = p2y + shadowOffset;
                int barX = p2x;
                switch (dir) {
                    case 1:
                        barY -= 3;
                        g.drawLine(barX - 3, barY + 2, barX + 3, barY + 2);
                        g.drawLine(barX - 3, barY + 3, barX + 3, barY + 3);
                        break;
                    case 2:
                        barX += 3;
                        g.drawLine(barX - 2, barY - 3, barX - 2, barY + 3);
                        g.drawLine(barX - 3, barY - 3, barX - 3, barY + 3);
                        break;
                    case 3:
                        barY -= 3;
                        barX += 3;
                        g.drawLine(barX - 3, barY, barX, barY + 3);
                        g.drawLine(barX - 4, barY, barX, barY + 4);
                        break;
                    case 4:
                        barY += 3;
                        g.drawLine(barX - 3, barY - 2, barX + 3, barY - 2);
                        g.drawLine(barX - 3, barY - 3, barX + 3, barY - 3);
                        break;
                    case 6:
                        barY += 3;
                        barX += 3;
                        g.drawLine(barX - 3, barY, barX, barY - 3);
                        g.drawLine(barX - 4, barY, barX, barY - 4);
                        break;
                    case 8:
                        barX -= 3;
                        g.drawLine(barX + 2, barY - 3, barX + 2, barY + 3);
                        g.drawLine(barX + 3, barY - 3, barX + 3, barY + 3);
                        break;
                    case 9:
                        barY -= 3;
                        barX -= 3;
                        g.drawLine(barX + 3, barY, barX, barY + 3);
                        g.drawLine(barX + 4, barY, barX, barY + 4);
                        break;
                    case 12:
                        barY += 3;
                        barX -= 3;
                        g.drawLine(barX + 3, barY, barX, barY - 3);
                        g.drawLine(barX + 4, barY, barX, barY - 4);
                        break;
                }
            }
        }
    }

    public static void drawTrailHighlight(Graphics g, int unitIndex, boolean inBattle) {
        int segmentIndex = 1;
        int pathEndIndex = clipEnds[unitIndex];
        int startX1 = 0;
        int startY1 = 0;
        int lastX = 0;
        int lastY = 0;
        int unused1 = 0;
        int unused2 = 0;
        int currentX = pathX[unitIndex][0];
        int currentY = pathY[unitIndex][0];
        int shadowOffset = 0;

        if((groupKind[0]) == 1) {
            shadowOffset = 20;
        }
        // Uses the same lift rule as drawTrail, so the highlight lines up with the trail.
        shadowOffset -= 30;

        if(pathEndIndex > 1) {
            for(; segmentIndex <= (pathEndIndex - 1); segmentIndex++) {
                int oldX = currentX;
                int oldY = currentY;

                GameLoop.setPlayerColor( unitIndex );
                currentX = pathX[unitIndex][segmentIndex];
                currentY = pathY[unitIndex][segmentIndex];
                startX1 = getBaseIndex(oldX);
                startY1 = getSpriteIndex( oldY );
                lastX = getBaseIndex( currentX );
                lastY = getSpriteIndex( currentY );

                int offset = lastY - startY1;

                if(offset > 30) {
                    startY1 = lastY - 30;
                } else {
                    if(offset < -30) {
                        lastY = startY1 - 30;
                    }
                }

                g.drawLine( startX1, startY1 + shadowOffset, lastX, lastY + shadowOffset );
            }

            if(eventTimes[unitIndex] > 0 && (groupKind[0]) == 1) {
                g.setColor( 0xFF8040 );
                // The ring is centred on the trail end, and its diameter shrinks with eventTimes.
                // For example, eventTimes 32 gives left lastX-5 and width 10, which spans lastX-5
                // to lastX+5.
                g.drawArc( (lastX - (eventTimes[unitIndex] >> 3)) - 1, (lastY + shadowOffset - (eventTimes[unitIndex] >> 3)) - 1, (eventTimes[unitIndex] >> 2) + 2, (eventTimes[unitIndex] >> 2) + 2, 0, 360 );
                // The last segment is redrawn after the ring, in the ring's colour, so it stays on
                // top of the ring.
                g.drawLine( startX1, startY1 + shadowOffset, lastX, lastY + shadowOffset );
            }
        }
    }

    public static int softKeyFunction() {
        refreshKeys();
        // With a dialog open, a pending confirmation is answered first. Only after that is the
        // plain menu selection acted on.
        if (dialogOpen) {
            if (quitConfirmOpen) {
                quitConfirmOpen = false;
                if (menuSelection == 0) {
                    dialogOpen = false;
                    level = 13;
                    cursorVisible = 3;
                    needsRedraw = true;
                    needsRepaint = true;
                    resumeRequested = true;
                } else {
                    closeMenu();
                }
            } else if (toggleConfirmOpen) {
                toggleConfirmOpen = false;
                if (menuSelection == 0) {
                    // Only bit 0 of gameSpeed is flipped, so the setting alternates between two
                    // values.
                    gameSpeed ^= 1;
                } else {
                    closeMenu();
                }
            } else {
                // Open a yes/no confirmation for the chosen menu entry
                if (menuSelection == 3) {
                    menuVisible = false;
                    quitConfirmOpen = true;
                    menuItemCount = 2;
                    menuItems = null;
                    menuTitle = getStringById(1996);
                    menuItems = new String[menuItemCount];
                    menuItems[0] = getStringById(2020);
                    menuItems[1] = getStringById(2024);
                    menuCursor = 0;
                    // The cursor starts on the second choice, so confirming without moving takes
                    // the non-destructive branch.
                    menuSelection = 1;
                    needsRedraw = true;
                    dialogOpen = true;
                    // previousLevel is saved only when leaving a non-dialog level. Opening a
                    // dialog from inside level 14 would otherwise overwrite the return level with
                    // 14.
                    if (level != 14) {
                        previousLevel = level;
                    }
                    needsRepaint = true;
                    level = 14;
                    return 0;
                }
                if (menuSelection == 4) {
                    menuVisible = false;
                    toggleConfirmOpen = true;
                    menuItemCount = 2;
                    menuItems = null;
                    menuTitle = getStringById(217);
                    menuItems = new String[menuItemCount];
                    menuItems[0] = getStringById(2020);
                    menuItems[1] = getStringById(2024);
                    menuCursor = 0;
                    menuSelection = 1;
                    needsRedraw = true;
                    dialogOpen = true;
                    if (level != 14) {
                        previousLevel = level;
                    }
                    needsRepaint = true;
                    level = 14;
                    return 0;
                }
                if (menuSelection == 2) {
                    needsRedraw = true;
                    dialogOpen = true;
                    needsRepaint = true;
                    levelMode = 0;
                    level = 22;
                    return 0;
                }
                // menuReturnMode 0 restores the saved level and camera itself. Any other mode
                // hands the resume to GameLoop.
                if (menuReturnMode == 0) {
                    level = previousLevel;
                    moveTo(cameraX2, cameraY2);
                    snapCameraToTarget();
                    clearCameraVelocity();
                    resumeRequested = true;
                } else {
                    GameLoop.resumeGame();
                }
                menuVisible = false;
                needsRedraw = true;
                needsRepaint = true;
            }
        } else {
            // With no dialog open, the soft key returns straight to the saved level and camera.
            // Every path returns 0.
            level = previousLevel;
            moveTo(cameraX2, cameraY2);
            snapCameraToTarget();
            clearCameraVelocity();
            needsRedraw = true;
            needsRepaint = true;
            resumeRequested = true;
        }
        return 0;
    }

    /**
     * Returns true when no unit in the player's group of eight (slots group*8 to group*8+7) has a
     * larger posY. Ties count as true.
     */
    private static boolean checkCollision( int player ) {
        int group = groupBase[unitSide[player]];
        for( int i = 0; i < 8; i++ ) {
            if( posY[(group << 3) + i] > posY[player] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of checkCollision: true when no unit in the group has a smaller posY, with ties
     * counting as true.
     */
    private static boolean isLowest( int unitIndex ) {
        int group = groupBase[unitSide[unitIndex]];
        for( int i = 0; i < 8; i++ ) {
            if( posY[(group << 3) + i] < posY[unitIndex] ) {
                return false;
            }
        }
        return true;
    }

    public static void selectNearestTarget() {
        int friend = Integer.MAX_VALUE;
        int sid = 0;
        // Measures squared distance to the point (0, screenAngle). The strict comparison keeps the
        // lowest index on ties, and slot 0 is the fallback.
        for (int i = 0; i < 8; i++) {
            int r = distanceSquared( targetX[i], targetY[i], 0, screenAngle );
            if( r < friend ) {
                friend = r;
                sid = i;
            }
        }
        selectSlot( sid );
    }

    public static void selectNextTarget() {
        int i = 0;
        // Target cycling only happens when group 0 has kind 1.
        if( (groupKind[0]) == 1 ) {
            if( (actorX[0]) == 2 ) {
                int min = 99999999;
                int origin = 0;
                int origin2 = 0;
                int tx = 0;
                int ty = 0;

                // When bit 0 of flags is set but there is no active node, the reference point
                // stays at 0,0.
                if( (flags & 1 ) != 0 ) {
                    if( getActiveNodeId() >= 0 ) {
                        tx = posX[getActiveNodeId()];
                        ty = posY[getActiveNodeId()];
                    }
                } else {
                    tx = savedX;
                    ty = focusY2;
                }

                // Only cell types 1, 38 and 0 are candidates. If none exist, i stays 0 and slot 0
                // is selected.
                for( int k = 0; k < 8; k++ ) {
                    if( cellTypes[k] == 1 ||
                        cellTypes[k] == 38 || cellTypes[k] == 0 ) {
                        int r = distanceSquared(tx, ty, posX[k], posY[k]);
                        if( r < min ) {
                            min = r;
                            i = k;
                        }
                    }
                }
            } else {
                // Every alive slot overwrites i, so the candidate found for the last alive slot
                // wins. If nothing qualifies, slot 0 is selected.
                for( int j = 0; j < 8; j++ ) {
                    if( alive[j] == 1 ) {
                        for( int k = 1; k < 7; k++ ) {
                            // Offsets 1 to 6 visit the six slots after j, wrapping at 8. Neither j
                            // itself nor the slot just before it is tried. For example, j 6 tries
                            // 7, 0, 1, 2, 3 and 4.
                            int b = ( j + k ) % 8;
                            int fr = clipStarts[b];
                            if( fr == 15 || fr == 17 ||
                                fr == 16 ) {
                                continue;
                            }
                            i = b;
                            break;
                        }
                    }
                }
            }
            selectSlot(i);
        }
    }

    public static void mirrorScene() {
        int i = 15;
        bonusActive = true;
        shakeActive = false;
        // The two group kinds are swapped so each side keeps its role after the scene is flipped.
        int k1 = groupKind[0];
        groupKind[0] = groupKind[1];
        groupKind[1] = k1;

        // Slots 15 down to 0 are negated, so every per-unit array here must hold at least 16
        // entries.
        do {
            int j2 = i;
            velX[j2]    = -velX[j2];
            velY[j2]    = -velY[j2];
            animFrame2[j2]     = -animFrame2[j2];
            animTimer[j2]     = -animTimer[j2];
            posX[j2]   = -posX[j2];
            posY[j2]   = -posY[j2];
            targetX[j2]  = -targetX[j2];
            targetY[j2]  = -targetY[j2];
            alternateX[j2]  = -alternateX[j2];
            alternateY[j2]  = -alternateY[j2];

            i--;
        } while(i >= 0);

        shiftX    = -shiftX;
        originX    = -originX;
        shiftY    = -shiftY;
        shiftZ    = -shiftZ;
        cameraX2  = -cameraX2;
        cameraY2  = -cameraY2;
        savedX  = -savedX;
        focusY2  = -focusY2;
        // Scroll and pointer are mirrored only while the deltas stay within 790 by 1300. Outside
        // that range they keep their values.
        if(Math.abs(deltaX)  <= 790 && Math.abs(deltaY) <=  1300)
        {
            scrollX = -scrollX;
            scrollY = -scrollY;
            pointerX = -pointerX;
            focusY = -focusY;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        snapCameraToTarget();
        clearCameraVelocity();

        // This test runs after the groupKind swap, and savedScroll is taken before screenAngle is
        // negated below. Moving either step changes what gets saved.
        if((groupKind[0]) == 0) {
            savedTimer  = shakeTimer;
            savedScroll = screenAngle;
            savedFlag = 0;
        }

        screenAngle = -screenAngle;
    }

    public static void resetState() {
        selectedSlot = -1;
        effectActive = false;
        spawnPending = false;
        hasTarget = false;
        gameOver = false;
        resetRow( 0 );
        resetRow( 1 );
        refreshRowFlags( 0 );
        refreshRowFlags( 1 );
        snapCameraToTarget();
        clearCameraVelocity();
        // Rows 0 and 1 are reset before their flags are refreshed. phase is set last, once the
        // camera has been settled.
        phase = 2;
    }

    public static void applyScroll( int param, int index, int angle ) {
        // Difficulty 3 overrides whatever mode the caller passed.
        if( GameCanvas.difficulty2 == 3 ) {
            param = 6;
        }

        // Any param without a case, such as 2 or 3, leaves screenAngle as it was, though it is
        // still clamped below.
        switch( param ) {
        case 0:{
            scrollMode = 0;
            screenAngle = computeOffset( 0, 30 );
            break;}
        case 1: {
            screenAngle = angle;
            if( index >= 0 ) {
                scrollMode = 0;
            } else if( index < 0 ) {
                scrollMode = 0;
            }
            break;}
        case 4:{
            scrollMode = 0;
            screenAngle = computeOffset( 1, 2 );
            break;}
        case 5:{
            scrollMode = 0;
            screenAngle = computeOffset( 0, 20 );
            break;}
        case 6: {
            scrollMode = 0;
            screenAngle = computeOffset( 0, 20 );
            break;}
        }
        // Out-of-range angles are pulled back to 1384. Only values of 1392 or more are caught, so
        // 1385 to 1391 pass unchanged. For example, 1400 becomes 1384 while 1390 stays.
        if( screenAngle >= 1392 ) {
            screenAngle = 1384;
        }
        if( screenAngle <= -1392 ) {
            screenAngle = -1384;
        }
    }


    public static void drawBorderedRect( Graphics g, int x, int y, int w, int h, int borderColor, int r, int fillColor ) {
        g.setColor( borderColor );
        // drawRect with w-1 covers exactly w pixels. For example, w 10 gives a border over columns
        // 0 to 9, a black ring over 1 to 8 and a fill over 2 to 7.
        g.drawRect( x, y, w - 1, h - 1 );
        g.setColor( 0 );
        g.drawRect( x + 1, y + 1, w - 1 - 2, h - 1 - 2 );
        g.setColor( fillColor );
        g.fillRect( x + 2, y + 2, w - 1 - 3, h - 1 - 3 );
    }

    public static void updateTimers() {
        int elapsed = (int)deltaTimeDiv10;
        // idleTimer counts down before the lock check, so it keeps running even while the other
        // timers are frozen.
        idleTimer -= elapsed;
        // Difficulty 3 or a nonzero timerLock freezes the shake, effect and cooldown timers.
        if( GameCanvas.difficulty2 == 3 || timerLock != 0 ) {
            return;
        }
        // The effect timer only runs in levels 16, 26 and 27, and not when level2 is 2. Every
        // timer stops at 0 rather than going negative.
        if( (level) == 16 || level == 26 || level == 27 ) {
            if( level2 != 2 ) {
                effectTimer -= elapsed;
                if( effectTimer < 0L ) {
                    effectTimer = 0L;
                }
            }
        }
        if( shakeActive ) {
            shakeTimer -= elapsed;
            if( shakeTimer < 0L ) {
                shakeTimer	= 0L;
            }
        }
        if( effectActive ) {
            cooldownTimer -= elapsed;
            if( cooldownTimer < 0L ) {
                cooldownTimer = 0L;
            }
        }
    }
}
