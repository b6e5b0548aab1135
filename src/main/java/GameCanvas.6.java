import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends FullCanvas
        implements Runnable {

    public static Graphics screenGraphics;
    public static long currentTime;
    public static int frameCounter;
    public static int commandCode;
    public static int centerY;
    public static int difficulty2;
    private static int displayScore;
    private static int dataSource;
    public static int currentPlayer;
    private static int saveSubversion;
    public static int frameCounter2;
    public static int difficulty3;
    public static int keyAction;
    public static int lastEvent;
    public static int mapIndex;
    public static int count;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    public static int counterR;
    public static int counterS;
    public static boolean paused2;
    public static boolean helpPending;
    public static byte[] matchScores;
    public static byte[] buffer;
    public static Image backgroundImage;
    private static Image cachedImage;
    public static Image alternateImage;
    private static Image backImage2;
    public static Image backImage;
    public static AnimationPlayer titleIcon;
    public static byte[] dataBlock;
    public static int currentScreen;
    public static int cursorRow;
    public static int menuSelection;
    public static int itemCount;
    public static int currentRound;
    public static int roundBonus;
    private static int cursorY;
    public static int health;
    private static int[] helpTextIndices;
    private static int[] labelIndicesO;
    private static int[] labelIndicesP;
    private static int[] labelIndicesQ;
    private static int[] labelIndicesR;
    static int[] menuItemIndices;
    private static int[] labelIndicesZ;
    private static int[] labelIndicesA;
    public static int currentMusic;
    public static int centerXBase;
    public static int centerXScale;
    public static int centerXOffset;
    public static int centerYOffset;
    public static int dialogType;
    public static int menuItemCount;
    public static int menuPhase;
    public static int transitionDelay;
    public static String[] menuLabels;
    public static String dialogTitle;
    public static int selectedMenuId;
    public static long menuStartTick;
    public static boolean menuPending;
    public static int gameState;
    public static int[] keyHistory;
    public static boolean autoPlay;
    public static boolean menuActive;
    private static long idleTimer;
    private static long lastKeyBits;
    public static int loadPhase;
    public static int delayFlag;
    public static int actionState;
    public static int scoreBand;
    public static AnimationPlayer cameraModel;
    public static AnimationPlayer[] animations;
    public static byte[] actorKinds;

    public static void drawArrow(Graphics graphics, int x, int y, int direction, int length, boolean highlight) {
        drawArrowBorder(graphics, x, y, direction, length, 12196892);
    }

    /**
     * Direction is one of 1, 2, 4 or 8. Any other value moves nothing and draws nothing. The apex
     * is pulled 2 pixels inward and the length shortened by 2, so a length of 2 or less draws no
     * lines.
     */
    private static void drawArrowBorder(Graphics graphics, int x, int y, int direction, int length, int color) {
        int savedColor = color;
        int previousColor = graphics.getColor();
        graphics.setColor(savedColor);
        switch(direction) {
            case 1:
                y += 2;
                length -= 2;
                break;
            case 2:
                x -= 2;
                length -= 2;
                break;
            case 4:
                y -= 2;
                length -= 2;
                break;
            case 8:
                x += 2;
                length -= 2;
        }

        // Each step draws a line two pixels longer than the last, widening the triangle away from
        // the apex.
        for(int step = 0; step < length; ++step) {
            switch(direction) {
                case 1:
                    graphics.drawLine(x - step, y + step, x + step, y + step);
                    break;
                case 2:
                    graphics.drawLine(x - step, y - step, x - step, y + step);
                    break;
                case 4:
                    graphics.drawLine(x - step, y - step, x + step, y - step);
                    break;
                case 8:
                    graphics.drawLine(x + step, y - step, x + step, y + step);
            }
        }

        graphics.setColor(previousColor);
    }

    /**
     * The direction value is passed on as the tab width, with a fixed height of 10.
     */
    public static void drawArrowSmall(Graphics graphics, int x, int y, int direction, int length) {
        drawNumber(graphics, x, y, direction, 10);
    }

    /**
     * The fourth argument sets the tab's width and bottom sets its height. The top runs from x-10
     * to x+color+5 and the bottom from x-5 to x+color+10, giving a slanted tab. With x 20 and
     * color 40, the top spans 10 to 55 and the bottom spans 15 to 60.
     */
    public static void drawNumber(Graphics graphics, int x, int y, int color, int bottom) {
        int previousColor = graphics.getColor();
        graphics.setColor(14221342);
        graphics.fillTriangle(x - 10, y, x - 10 + color + 20 - 5, y, x - 5, y + bottom);
        graphics.fillTriangle(x - 10 + color + 20, y + bottom, x - 10 + color + 20 - 5, y, x - 5, y + bottom);
        graphics.setColor(7895160);
        graphics.drawLine(x - 10, y, x - 10 + color + 20 - 5, y);
        graphics.drawLine(x - 10 + color + 20 - 5, y, x - 10 + color + 20, y + bottom);
        graphics.drawLine(x - 5, y + bottom, x - 10 + color + 20, y + bottom);
        graphics.drawLine(x - 5, y + bottom, x - 10, y);
        graphics.setColor(previousColor);
    }

    public static void drawTabDark(Graphics graphics, int x, int y, int width, int height) {
        int previousColor = graphics.getColor();
        graphics.setColor(526440);
        graphics.fillTriangle(x - 10, y, x - 10 + width + 20 - 5, y, x - 5, y + 10);
        graphics.fillTriangle(x - 10 + width + 20, y + 10, x - 10 + width + 20 - 5, y, x - 5, y + 10);
        graphics.setColor(7895160);
        graphics.drawLine(x - 10, y, x - 10 + width + 20 - 5, y);
        graphics.drawLine(x - 10 + width + 20 - 5, y, x - 10 + width + 20, y + 10);
        graphics.drawLine(x - 5, y + 10, x - 10 + width + 20, y + 10);
        graphics.drawLine(x - 5, y + 10, x - 10, y);
        graphics.setColor(previousColor);
    }

    public static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int style) {
        int edgeColor = 0;
        int fromColor = 0;
        int bandColor = 0;
        int toColor = 0;
        switch(style) {
            case 0:
                edgeColor = 15728640;
                bandColor = 4605510;
                break;
            case 1:
                fromColor = 8066;
                toColor = 4156;
                break;
            case 2:
                edgeColor = 1844843;
                fromColor = 2121322;
                toColor = 2109833;
                break;
            case 3:
                edgeColor = 2121322;
                fromColor = 9477790;
                toColor = 995642;
                break;
            case 4:
                edgeColor = 3883845;
                fromColor = 5265498;
                toColor = 2240563;
                break;
            case 5:
                edgeColor = 3883845;
                fromColor = 13294812;
                toColor = 2240563;
                break;
            case 6:
                edgeColor = 15897615;
                bandColor = 15897615;
                break;
            case 7:
            default:
                break;
            case 8:
                fromColor = 13952227;
                toColor = 4544858;
                break;
            case 9:
                fromColor = 717881;
                toColor = 688664;
                break;
            case 10:
                fromColor = 3487037;
                toColor = 2895154;
                break;
            case 11:
                fromColor = 3487037;
                toColor = 16711731;
        }

        int font = graphics.getColor();
        // colour channels kept in 8.8 fixed point for the gradient steps
        int curR = (fromColor & 16711680) >> 16 << 8;
        int curG = (fromColor & '\uff00') >> 8 << 8;
        int curB = (fromColor & 255) << 8;
        int stepR = 0;
        int stepG = 0;
        int stepB = 0;
        // The guard keeps a zero or negative height from dividing by zero. Such a bar then draws
        // nothing.
        if(height > 0) {
            stepR = (((toColor & 16711680) >> 16 << 8) - curR) / height;
            stepG = (((toColor & '\uff00') >> 8 << 8) - curG) / height;
            stepB = (((toColor & 255) << 8) - curB) / height;
        }

        // Except in style 1, the first and last rows are drawn as solid edge lines. Interior rows
        // get a 2-pixel left edge, the fill, and a right edge in styles other than 0 and 1. The
        // colour only advances on interior rows.
        for(int row = 0; row < height; ++row) {
            if(row != 0 || style == 1) {
                if(row == height - 1 && style != 1) {
                    graphics.setColor(edgeColor);
                    graphics.drawLine(x, y + row, x + width, y + row);
                } else {
                    if(style != 1) {
                        graphics.setColor(edgeColor);
                        graphics.drawLine(x, y + row, x + 1, y + row);
                    }

                    // Styles 0, 6 and 7 fill with the flat bandColor instead of the gradient.
                    // Style 7 and unknown styles leave every colour at 0.
                    if(style > 0 && style != 6 && style != 7) {
                        graphics.setColor(curR >> 8, curG >> 8, curB >> 8);
                    } else {
                        graphics.setColor(bandColor);
                    }

                    if(style != 1 && style != 0) {
                        graphics.drawLine(x + 2, y + row, x + width - 2, y + row);
                    } else {
                        graphics.drawLine(x, y + row, x + width, y + row);
                    }

                    if(style != 1 && style != 0) {
                        graphics.setColor(edgeColor);
                        graphics.drawLine(x + width - 1, y + row, x + width, y + row);
                    }

                    curR += stepR;
                    curG += stepG;
                    curB += stepB;
                }
            } else {
                graphics.setColor(edgeColor);
                graphics.drawLine(x, y, x + width, y);
            }
        }

        // Restores the colour the caller had set before this call.
        graphics.setColor(font);
    }

    /**
     * The clip is reset first, so an earlier narrow clip cannot hide part of the fill.
     */
    private static void drawScreenBackground() {
        if(backImage2 != null) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            screenGraphics.drawImage(backImage2, 14, 30, 0);
        } else {
            screenGraphics.setColor(928335);
            screenGraphics.fillRect(0, 0, 128, 160);
        }

    }

    private static void drawLabel(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, 44, height, 3, 3);
    }

    /**
     * Always spans the full 128-pixel screen width, starting at x 0.
     */
    public static void drawHeaderBar(Graphics graphics, int x, int y, int width, int height, int borderColor, int accentColor, int fillColor, int highlightColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(0, y, 128, height);
        graphics.setColor(borderColor);
        graphics.fillRect(0, y + height, 128, 3);
        graphics.fillRect(1, y + height - 5, 125, 2);
        graphics.setColor(highlightColor);
        graphics.drawLine(1, y + 3, 125, y + 3);
        graphics.setColor(0);
        graphics.drawRect(1, y + 1, 125, height - 3);
    }

    /**
     * The order of the clips matters. The grid stops 2 pixels above the bottom, the top 20 pixels
     * are redrawn in the stripe colour, and the black cells are cut to the 5-pixel stripe. The
     * full-screen clip is restored before the bottom stripe, and callers are left with that clip.
     */
    public static void drawCheckerBar(Graphics graphics, int x, int y, int width, int height, int fillColor, int stripeColor, int accentColor, int gridColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(0, y, 128, height);
        graphics.setColor(stripeColor);
        graphics.fillRect(0, y, 128, 5);
        graphics.setColor(gridColor);
        int checkerX = 0;
        int spareY = 0;
        graphics.setClip(0, y, 128, height - 2);
        for(; checkerX < 128; checkerX += 10) {
            for(int checkerY = y + 5; checkerY < y + height; checkerY += 10) {
                graphics.drawRect(checkerX, checkerY, 10, 10);
            }
        }

        graphics.setColor(stripeColor);

        int topCheckerX = 0;
        graphics.setClip(0, y, 128, 20);
        for(; topCheckerX < 128; topCheckerX += 10) {
            for(int checkerY = y + 5; checkerY < y + 20; checkerY += 10) {
                graphics.drawRect(topCheckerX, checkerY, 10, 10);
            }
        }

        graphics.setClip(0, y, 128, 5);
        graphics.setColor(0);

        for(int edgeX = 0; edgeX < 128; edgeX += 10) {
            graphics.drawRect(edgeX, y, 10, 6);
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(stripeColor);
        graphics.fillRect(0, y + height - 3, 128, 2);
    }

    public static void drawMenuButtons(Graphics graphics) {
        DrawUtil.drawColorBar(graphics, 0, 140, 128, 20, 8066, 3163835, 4156, 3163835);
        DrawUtil.drawButton(graphics, 0, 140, 24, 20, 8626597, 0, 8626597, 14474474, 11053256, 928335);
        DrawUtil.drawButton(graphics, 103, 140, 24, 20, 8626597, 0, 8626597, 14474474, 11053256, 928335);
        drawText(graphics, getStringById(156), 64, 155, 12, 1);
    }

    /**
     * dataSource is 1 only while the wrapped help text is drawn. health indexes helpTextIndices
     * and is shown as a page out of 12, so it must stay between 0 and 11. Clearing both flags
     * means the panel is redrawn only after paused2 is set again. The arrows are drawn on every
     * call.
     */
    public static void drawHelpPopup(Graphics graphics) {
        if(paused2) {
            if(helpPending) {
                drawTitle(graphics, 0, 2, 128);
                drawText(graphics, "HELP", 64, 12, 12, 1);
            }

            dataSource = 1;
            graphics.setColor(2245768);
            graphics.fillRoundRect(4, 39, 120, 95, 3, 3);
            drawWrappedText(graphics, getStringById(helpTextIndices[health]), 64, 50, 120, 72, 9, 1);
            drawText(graphics, new StringBuffer().append(health + 1).append("/").append(12).toString(), 66, 129, 12, 1);
            dataSource = 0;
            helpPending = false;
            paused2 = false;
        }

        drawArrow(graphics, 84, 124, 2, 5, true);
        drawArrow(graphics, 45, 124, 8, 5, true);
    }

    public static void resetMenuState() {
        clearKeys();
        clearCounters();
        playMusic(currentMusic);
        menuActive = true;
        dialogType = 0;
        menuItemCount = 5;
        menuLabels = null;
        dialogTitle = getStringById(61);
        menuLabels = new String[menuItemCount];

        // menuItemIndices must hold at least menuItemCount (5) entries.
        for(int j = 0; j < menuItemCount; ++j) {
            menuLabels[j] = getStringById(menuItemIndices[j]);
        }

        menuPhase = 0;
        dialogType = 0;
        paused2 = true;
        autoPlay = true;
        // The phase is saved only when it is not already 14. Re-entering phase 14 would otherwise
        // overwrite the saved phase with 14 and lose the one to return to.
        if(loadPhase != 14) {
            delayFlag = loadPhase;
        }

        helpPending = true;
        loadPhase = 14;
    }

    public static void drawMenu(Graphics graphics) {
        int[] offsetsX = {-40, -60, -40, 40, 60, 40};
        int[] offsetsY = {-20, 0, 20, 20, 0, -20};
        int[] frames = {13, 12, 11, 9, 8, 15};

        // first three use animation slot 0, the last three slot 8
        for(int i = 0; i < 6; ++i) {
            // 1140 * s / 2280 is s / 2 and 2280 * b / 4560 is b / 2. A centerXScale of 128
            // therefore centres the sprites at x 64 before the offsets are applied.
            animations[i / 3 << 3].setOffset(1140 * centerXScale / 2280 - centerXOffset + offsetsX[i], 2280 * centerXBase / 4560 - centerYOffset + offsetsY[i]);
            animations[i / 3 << 3].setAnimation(frames[i]);
            animations[i / 3 << 3].update();
            animations[i / 3 << 3].draw(graphics);
        }

        cameraModel.setAnimation(8);
        cameraModel.setOffset(64, 78);
        cameraModel.draw(graphics);
    }

    public static void openMenu(int menuId, int extra) {
        // When difficulty2 is 3, the menu opens only in gameState 2.
        if(difficulty2 != 3 || gameState == 2) {
            selectedMenuId = menuId;
            menuPhase = 1;
            menuStartTick = currentTime;
            transitionDelay = 3000;
            dialogType = 0;
            paused2 = true;
            // This follows the same rule as resetMenuState: the phase saved in delayFlag is never
            // replaced by 14.
            if(loadPhase != 14) {
                delayFlag = loadPhase;
            }

            helpPending = true;
            loadPhase = 14;
            menuPending = true;
        }

    }

    public static void drawTitle(Graphics graphics, int x, int y, int type) {
        drawGradientBar(graphics, 0, 2, 128, 12, 0);

        if(titleIcon != null) {
            titleIcon.setAnimation(0);
            titleIcon.setOffset(105, 0);
            titleIcon.draw(graphics);
        }

    }

    private static void drawHealthBar(Graphics graphics, int x, int y, int width) {
        graphics.setColor(16711731);
        graphics.fillRect(x, 152, 35, 10);
        graphics.setColor(0);
        graphics.drawRect(x - 1, 151, 36, 11);
    }

    /**
     * A negative commandCode or centerY hides that corner label. The text x of 111 is the middle
     * of the 35-pixel box at 93.
     */
    public static void drawPageIndicators(Graphics graphics) {
        if(commandCode >= 0) {
            drawHealthBar(graphics, 93, 150, 35);
            drawText(graphics, getStringById(commandCode), 111, 161, 12, 1);
        }

        if(centerY >= 0) {
            drawHealthBar(graphics, 0, 150, 35);
            drawText(graphics, getStringById(centerY), 17, 161, 12, 1);
        }

    }

    public static void drawFooter(Graphics graphics, int x, int y) {
        DrawUtil.drawColorBar(graphics, 0, 150, 128, 10, 8066, 3163835, 4156, 3163835);
        drawText(graphics, getStringById(205), 5, 160, 9, 4);
    }

    private static void clearCounters() {
        cursorRow = 0;
        menuSelection = 0;
        itemCount = 0;
        currentRound = 0;
        roundBonus = 0;
    }

    /**
     * The other fields used as indices are not range-checked here. Callers must keep them within
     * their label arrays.
     */
    public static String getLabel(int id) {
        switch(id) {
            case 227:
                return getStringById(labelIndicesZ[saveSubversion]);
            case 234:
                return getStringById(labelIndicesZ[currentPlayer]);
            case 240:
                return getStringById(labelIndicesZ[frameCounter2]);
            case 250:
                // Out-of-range values wrap within 0..1 and are written back, so stepping past
                // either end toggles. -1 becomes 1 and 2 becomes 0.
                if(homeShots < 0) {
                    homeShots = 1;
                } else if(homeShots > 1) {
                    homeShots = 0;
                }

                return getStringById(labelIndicesZ[homeShots]);
            case 261:
                return getStringById(labelIndicesA[count]);
            case 399:
                if(awayShots < 0) {
                    awayShots = 1;
                } else if(awayShots > 1) {
                    awayShots = 0;
                }

                return getStringById(labelIndicesZ[awayShots]);
            case 774:
                // In difficulty2 mode 1, lastEvent replaces difficulty3 as the index.
                if(difficulty2 == 1) {
                    return getStringById(labelIndicesQ[lastEvent]);
                }

                return getStringById(labelIndicesQ[difficulty3]);
            case 801:
                return getStringById(labelIndicesO[currentPlayer]);
            case 808:
                return getStringById(labelIndicesO[frameCounter2]);
            case 818:
                return getStringById(labelIndicesO[saveSubversion]);
            case 1442:
                return getStringById(labelIndicesO[awayScore]);
            case 1453:
                if(difficulty2 == 1) {
                    return getStringById(labelIndicesR[mapIndex]);
                }

                return getStringById(labelIndicesR[keyAction]);
            case 1461:
                if(homeShots < 0) {
                    homeShots = 1;
                } else if(homeShots > 1) {
                    homeShots = 0;
                }

                return getStringById(labelIndicesO[homeShots]);
            case 1473:
                return getStringById(labelIndicesP[count]);
            case 1502:
                return new StringBuffer().append("").append(displayScore).toString();
            default:
                return getStringById(labelIndicesO[0]);
        }
    }

    public static void drawBackground2(Graphics graphics) {
        // Setting paused2 makes the next drawHelpPopup call repaint its panel.
        if(helpPending) {
            drawBackground3(graphics);
            drawPageIndicators(graphics);
            paused2 = true;
        }

    }

    /**
     * Images are centred vertically on the 160-pixel screen. A height of 120 draws at y 20. Screen
     * 4 also draws cachedImage at the origin. Screens 20 to 66, except 53, 54, 62 and 63, use
     * alternateImage.
     */
    public static void drawBackground3(Graphics graphics) {
        if(backgroundImage != null && currentScreen == 4) {
            graphics.drawImage(backgroundImage, 0, (160 - backgroundImage.getHeight()) / 2, 0);
            graphics.drawImage(cachedImage, 0, 0, 0);
        } else if(alternateImage != null && (currentScreen == 1 && cursorY == 268 || currentScreen > 19 && currentScreen < 67 && currentScreen != 62 && currentScreen != 63 && currentScreen != 53 && currentScreen != 54)) {
            graphics.drawImage(alternateImage, 0, (160 - backgroundImage.getHeight()) / 2, 0);
        } else if(backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, (160 - backgroundImage.getHeight()) / 2, 0);
        } else {
            // With no image, a full-screen bar in style 1 is drawn.
            drawGradientBar(graphics, 0, 0, 128, 160, 1);
        }

    }

    /**
     * Records in matchScores are 10 bytes, and a negative first byte marks the record as free.
     * When no record is free, the result is 256, one past the last slot.
     */
    private static int findFreeSlotV() {
        for(int i = 0; i < 256; ++i) {
            if(matchScores[i * 10] < 0) {
                return i;
            }
        }

        return 256;
    }

    /**
     * Records in buffer are 4 bytes, and a negative byte at offset 2 marks the record as free.
     * When no record is free, the result is 11.
     */
    private static int findFreeSlot() {
        for(int i = 0; i < 11; ++i) {
            if(buffer[(i << 2) + 2] < 0) {
                return i;
            }
        }

        return 11;
    }

    /**
     * Returns false only when a record before slot has a negative matchScores marker and holds
     * value in one of its first two dataBlock bytes.
     */
    private static boolean isFreeInTableI(int slot, int value) {
        for(int j = 0; j < 256; ++j) {
            if((dataBlock[j << 2] == value || dataBlock[(j << 2) + 1] == value) && matchScores[j * 10] < 0 && j < slot) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false only when a record before slot has a negative first byte in buffer and holds
     * value in one of its first two bytes.
     */
    private static boolean isFreeInTableY(int slot, int value) {
        for(int j = 0; j < 11; ++j) {
            if((buffer[j << 2] == value || buffer[(j << 2) + 1] == value) && buffer[j << 2] < 0 && j < slot) {
                return false;
            }
        }

        return true;
    }

    public static void clearEnemies() {
        if(currentMusic == 0) {
            playMusic(0);
        }

    }

    private static boolean matchesTableI(int slot, int value) {
        return dataBlock[slot << 2] == value || dataBlock[(slot << 2) + 1] == value;
    }

    private static boolean matchesTableY(int i, int v1) {
        return buffer[i << 2] == v1 || buffer[(i << 2) + 1] == v1;
    }

    /**
     * -1 marks an empty history slot. Because lastKeyBits is also -1, the next key compares as new
     * and is always recorded.
     */
    private static void applyDirection() {
        lastKeyBits = -1L;

        for(int i = 0; i < 3; ++i) {
            keyHistory[i] = -1;
        }

    }

    // picks an entry from a table laid out by action state and score band
    private static int pickRandomByte(byte[] table, int mode) {
        int spare = 0;
        int stateBase = 0;
        int shift = 0;
        if(mode == 1 && actorKinds[1] < actorKinds[0]) {
            shift = 1;
        }

        // A lower scoreBand gives a higher band number. Values up to 23 give 3, and values above
        // 139 give 0.
        int band;
        if(scoreBand <= 23) {
            band = 3;
        } else if(scoreBand <= 69) {
            band = 2;
        } else if(scoreBand <= 139) {
            band = 1;
        } else {
            band = 0;
        }

        if(actionState < 2) {
            stateBase = 0;
        } else if(actionState == 2) {
            stateBase = 81;
        } else if(actionState > 2) {
            stateBase = 189;
        }

        // Each group in the table is 9 bytes: a threshold byte, then the choices at offsets 1 to 3
        // and 6 to 8. stateBase picks the action-state block, 27 * band picks the band, and the
        // coin flip picks one of two groups. For actionState 2 and scoreBand 50 this gives 81 + 54
        // + 0 or 9, so 135 or 144. The largest index read is 189 + 81 + 9 + 8 = 287, so the table
        // needs 288 bytes. Masking with 2147483647 clears the sign bit so the remainders are never
        // negative.
        int index = stateBase + 27 * band + 9 * ((GloftNF11.random.nextInt() & 2147483647) % 2);
        // A roll from 0 to 99 above the threshold moves to the second set of choices. When shift
        // is 1 the threshold is halved, which makes the second set more likely.
        if((GloftNF11.random.nextInt() & 2147483647) % 100 > table[index] >> shift) {
            index += 5;
        }

        return table[index + ((GloftNF11.random.nextInt() & 2147483647) % 3 + 1)];
    }

    /**
     * Once idleTimer has run out, the key is swallowed and the history is cleared. Otherwise a key
     * that differs from the last one is pushed into the three-entry history, oldest first. Repeats
     * of the same key leave the history unchanged but still return true.
     */
    private static boolean consumeKey(int key) {

            if(idleTimer <= 0L) {
                idleTimer = 1800L;
                applyDirection();
                return false;
            }

            if(lastKeyBits != key) {
                keyHistory[0] = keyHistory[1];
                keyHistory[1] = keyHistory[2];
                keyHistory[2] = key;
                idleTimer = 1800L;
                lastKeyBits = key;
            }

        return true;
    }


}
