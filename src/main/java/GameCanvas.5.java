import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable{
	public static Graphics screenGraphics;
	public static long currentTime;
	
	public static int frameCounter;
	public static int selectedIndex;
	public static int difficulty2;
	private static int saveFlagsExtra;
	public static int currentPlayer;
	
	private static int saveSubversion;
	public static int difficulty3;
	public static int pendingCount;
	private static int introShown;
	public static int lastIndex;
	public static int mapIndex;
	
	private static int saveFieldC;
	public static int count;
	
	public static int awayScore;
	public static int homeShots;
	public static int awayShots;
	public static int counterR;
	public static int counterS;
	public static byte[] matchScores;
	public static byte[] playerStats;
	
	public static long achievementFlags;
	public static byte[] rawData;
	public static byte[] imageData;
	private static byte[] difficultyBonus;
	private static int fieldCellsY;
	private static int fieldCellsX;
	static int currentStateValue;
	public static final int loadMenuId="LoadMenu".hashCode();
	public static byte[] dataBlock;
	public static final int menuGameHash="MenuGame".hashCode();
	
	private static AnimationPlayer  symbolFont;
	public static AnimationPlayer  leftModel;
	public static AnimationPlayer  rightModel;
	public static AnimationPlayer  spriteSetOverlay;
	public static AnimationPlayer  bottomModel;
	public static boolean[] queued;
	public static int[] queuedUnits;
	private static int fireCooldown;
	
	private static int activeSpriteGroup;
	public static int cameraX;
	public static int cameraY;
	public static int deltaX;
	public static int deltaY;
	private static int cameraVelX;
	private static int cameraVelY;
	public static long cameraTimer;
	public static int pointerX;
	public static int focusY;
	public static int centerXBase;
	public static int centerXScale;
	public static int centerXOffset;
	public static int centerYOffset;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static boolean clipActive;
	public static boolean attackReady;
	
	public static byte licenseState;
	private static int animTickX;
	private static int animTickY;
	private static boolean animPhaseX;
	private static boolean animPhaseY;
	public static int phase;
	public static int stage;
	public static int cameraLocked;
	public static int cameraY2;
	public static int focusY2;
	public static int[] cellTypes;
	public static int[] layerWeights;
	public static int[] activeNodeIds;
	public static int[] actorX;
    private static void resetGameState() {
        GameCanvas.introShown = 0;
        GameCanvas.lastIndex = 0;
        GameCanvas.mapIndex = 0;
        GameCanvas.awayScore = 0;
        GameCanvas.homeShots = 0;
        GameCanvas.saveFieldC = 0;
        GameCanvas.counterR = -1;
        GameCanvas.counterS = -1;
        GameCanvas.achievementFlags = 0L;
        // matchScores and rawData reset to -1 in every slot, unlike the zero-filled arrays below.
        GameCanvas.matchScores = new byte[2560];
        for (int i = 0; i < 2560; ++i) {
            GameCanvas.matchScores[i] = -1;
        }
        GameCanvas.rawData = new byte[45];
        for (int i = 0; i < 45; ++i) {
            GameCanvas.rawData[i] = -1;
        }
        GameCanvas.playerStats = new byte[672];
        GameCanvas.imageData = new byte[200];
        GameCanvas.difficultyBonus = new byte[252];
    }
    
    // Saves (save == true) or loads the single 3750-byte record: header bytes first, then the arrays in a fixed order.
    public static boolean persistState(final boolean save) {
        Object lock = null;
        RecordStore store;
        try {
            final RecordEnumeration enumeration = (store = RecordStore.openRecordStore("FootBall2D", true)).enumerateRecords(null, null, false);
            if (save) {
                Object spare = null;
                byte[] bytes;
                (bytes = new byte[3750])[0] = (byte) GameCanvas.currentPlayer;
                bytes[1] = (byte) GameCanvas.saveSubversion;
                bytes[2] = GameCanvas.licenseState;
                bytes[3] = (byte) GameCanvas.difficulty3;
                bytes[4] = (byte) GameCanvas.pendingCount;
                bytes[5] = (byte) GameCanvas.introShown;
                bytes[6] = (byte) GameCanvas.lastIndex;
                bytes[7] = (byte) GameCanvas.mapIndex;
                bytes[8] = (byte) GameCanvas.saveFieldC;
                bytes[12] = (byte) GameCanvas.count;
                bytes[13] = (byte) GameCanvas.awayScore;
                bytes[14] = (byte) GameCanvas.homeShots;
                bytes[15] = (byte) GameCanvas.awayShots;
                bytes[16] = (byte) GameCanvas.saveFlagsExtra;
                if (GameCanvas.matchScores != null) {
                    for (int i = 0; i < 2560; ++i) {
                        bytes[i + 16 + 1] = GameCanvas.matchScores[i];
                    }
                }
                if (GameCanvas.matchScores != null) {
                    for (int i = 0; i < 672; ++i) {
                        bytes[i + 16 + 1 + 2560] = GameCanvas.playerStats[i];
                    }
                }
                // Only the low 32 bits of achievementFlags are stored, low byte first. For
                // example, 0x01020304 is written as 04 03 02 01.
                for (int i = 0; i < 4; ++i) {
                    bytes[3249 + i] = (byte) (GameCanvas.achievementFlags >> (i << 3) & 0xFFL);
                }
                if (GameCanvas.imageData != null) {
                    for (int i = 0; i < 200; ++i) {
                        bytes[i + 16 + 1 + 2560 + 672 + 4] = GameCanvas.imageData[i];
                    }
                }
                if (GameCanvas.rawData != null) {
                    for (int i = 0; i < 45; ++i) {
                        bytes[i + 16 + 1 + 2560 + 672 + 4 + 200] = GameCanvas.rawData[i];
                    }
                }
                if (GameCanvas.difficultyBonus != null) {
                    for (int i = 0; i < 252; ++i) {
                        bytes[i + 16 + 1 + 2560 + 672 + 4 + 200 + 45] = GameCanvas.difficultyBonus[i];
                    }
                }
                // Only the first record in the store is used. It is overwritten if it exists,
                // otherwise it is created.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else {
                try {
                    final byte[] array6;
                    // A record shorter than the full layout is rejected before any field is
                    // assigned. A short save therefore leaves the current state untouched.
                    if ((array6 = store.getRecord(enumeration.nextRecordId())).length < 3750) {
                        return false;
                    }
                    // Header fields are stored as single signed bytes and read back sign-extended.
                    // A value of 200 saved here loads as -56, so these fields must stay within
                    // -128..127.
                    GameCanvas.currentPlayer = array6[0];
                    GameCanvas.saveSubversion = array6[1];
                    GameCanvas.licenseState = array6[2];
                    GameCanvas.difficulty3 = array6[3];
                    GameCanvas.pendingCount = array6[4];
                    GameCanvas.introShown = array6[5];
                    GameCanvas.lastIndex = array6[6];
                    GameCanvas.mapIndex = array6[7];
                    GameCanvas.saveFieldC = array6[8];
                    GameCanvas.count = array6[12];
                    GameCanvas.awayScore = array6[13];
                    GameCanvas.homeShots = array6[14];
                    GameCanvas.awayShots = array6[15];
                    GameCanvas.saveFlagsExtra = array6[16];
                    GameCanvas.matchScores = new byte[2560];
                    for (int i = 0; i < 2560; ++i) {
                        GameCanvas.matchScores[i] = array6[i + 16 + 1];
                    }
                    GameCanvas.playerStats = new byte[672];
                    for (int i = 0; i < 672; ++i) {
                        GameCanvas.playerStats[i] = array6[i + 16 + 1 + 2560];
                    }
                    // Clearing first means any flag above bit 31 is lost on load.
                    GameCanvas.achievementFlags = 0L;
                    for (int i = 0; i < 4; ++i) {
                        GameCanvas.achievementFlags |= (long) (array6[3249 + i] & 0xFF) << (i << 3);
                    }
                    GameCanvas.imageData = new byte[200];
                    for (int i = 0; i < 200; ++i) {
                        GameCanvas.imageData[i] = array6[i + 16 + 1 + 2560 + 672 + 4];
                    }
                    GameCanvas.rawData = new byte[45];
                    for (int i = 0; i < 45; ++i) {
                        GameCanvas.rawData[i] = array6[i + 16 + 1 + 2560 + 672 + 4 + 200];
                    }
                    GameCanvas.difficultyBonus = new byte[252];
                    for (int i = 0; i < 252; ++i) {
                        GameCanvas.difficultyBonus[i] = array6[i + 16 + 1 + 2560 + 672 + 4 + 200 + 45];
                    }
                } catch (InvalidRecordIDException ex2) {
                    enumeration.reset();
                    return false;
                }
            }
        } catch (RecordStoreException ex3) {
            return false;
        } catch (NullPointerException ex4) {
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex5) {}
        System.gc();
        return true;
    }
    
    
    public static void reset() {
        GameCanvas.fireCooldown = 0;
        for (int i = 0; i < 5; ++i) {
            // Assumes queued and queuedUnits hold at least 5 entries.
            GameCanvas.queuedUnits[i] = -1;
            GameCanvas.queued[i] = false;
        }
    }
    public static void drawActor(final Graphics graphics, int x, int y, final int mode, final int unit) {
        int code = 0;
        int frame = 0;
        int layer = 0;
        // code: 1/2/4 = left of/inside/right of the screen, plus 8/16/32 = above/inside/below
        if (x < 0) {
            ++code;
        } else if (x > 128) {
            code += 4;
        } else {
            code += 2;
        }
        if (y < 0) {
            code += 8;
        } else if (y > 160) {
            code += 32;
        } else {
            code += 16;
        }
        // Modes other than 0, 1, 3 and 4 leave layer at 0 and keep activeSpriteGroup from the
        // previous call, because it is static.
        if (mode == 0) {
            layer = 4;
            GameCanvas.activeSpriteGroup = 1;
        } else if (mode == 4) {
            layer = 4;
            GameCanvas.activeSpriteGroup = unit;
        } else if (mode == 1) {
            layer = unit;
            if (GameCanvas.phase == 0) {
                GameCanvas.activeSpriteGroup = 2;
            } else if (GameCanvas.cellTypes[GameCanvas.queuedUnits[unit]] != 4 && GameCanvas.cellTypes[GameCanvas.queuedUnits[unit]] != 13) {
                GameCanvas.activeSpriteGroup = GameCanvas.layerWeights[GameCanvas.queuedUnits[unit]];
            } else {
                GameCanvas.activeSpriteGroup = 0;
            }
        } else if (mode == 3) {
            layer = 5;
            GameCanvas.activeSpriteGroup = 2;
        }
        int drawX = x;
        int drawY = y;
        if (mode != 3) {
            // An off-screen actor is pinned to the nearest screen edge or corner, and the frame
            // selects the matching direction 0-7. Code 18 (fully on screen) keeps its position and
            // frame 0.
            switch (code) {
                case 9: {
                    drawX = 0;
                    drawY = 0;
                    frame = 1;
                    break;
                }
                case 10: {
                    drawY = 0;
                    frame = 0;
                    break;
                }
                case 12: {
                    drawX = 128;
                    drawY = 0;
                    frame = 7;
                    break;
                }
                case 17: {
                    drawX = 0;
                    frame = 2;
                    break;
                }
                case 20: {
                    drawX = 128;
                    frame = 6;
                    break;
                }
                case 33: {
                    drawX = 0;
                    drawY = 160;
                    frame = 3;
                    break;
                }
                case 34: {
                    drawY = 160;
                    frame = 4;
                    break;
                }
                case 36: {
                    drawX = 128;
                    drawY = 160;
                    frame = 5;
                    break;
                }
            }
            // Layer-4 frames are the same directions shifted by 13.
            if (layer == 4) {
                frame += 13;
            }
        } else {
            final int dist;
            // Mode 3 picks a frame by vertical distance instead of edge: above 580 gives 8, above
            // 232 gives 9, otherwise 10.
            if ((dist = Math.abs(GameCanvas.cameraY2 - GameCanvas.focusY2)) > 580) {
                frame = 8;
            } else if (dist > 232) {
                frame = 9;
            } else {
                frame = 10;
            }
        }
        // In stage 2, mode 3 also draws animation 11 twice, at (44,20) and (84,20), before the
        // actor.
        if (GameCanvas.stage == 2 && mode == 3) {
            GameCanvas.leftModel.setAnimation(11);
            GameCanvas.leftModel.advance();
            GameCanvas.leftModel.setOffset(44, 20);
            GameCanvas.leftModel.draw(graphics);
            GameCanvas.leftModel.setOffset(84, 20);
            GameCanvas.leftModel.draw(graphics);
        }
        switch (GameCanvas.activeSpriteGroup) {
            case 0: {
                GameCanvas.leftModel.setAnimation(frame);
                GameCanvas.leftModel.setOffset(drawX, drawY);
                GameCanvas.leftModel.advance();
                GameCanvas.leftModel.draw(graphics);
                break;
            }
            case 1: {
                GameCanvas.rightModel.setAnimation(frame);
                GameCanvas.rightModel.setOffset(drawX, drawY);
                GameCanvas.rightModel.advance();
                GameCanvas.rightModel.draw(graphics);
                break;
            }
            case 2: {
                if (mode != 4) {
                    if (code == 9 || code == 12 || code == 33 || code == 36 || code == 18) {
                        if (drawX < 7) {
                            drawX = 2;
                        } else if (drawX > 121) {
                            drawX = 126;
                        }
                        if (drawY < 7) {
                            drawY = 7;
                        } else if (drawY > 153) {
                            drawY = 153;
                        }
                    }
                    GameCanvas.spriteSetOverlay.setAnimation(frame);
                } else {
                    if (code == 9 || code == 12 || code == 33 || code == 36) {
                        if (drawX < 7) {
                            drawX = 7;
                        } else if (drawX > 121) {
                            drawX = 121;
                        }
                        if (drawY < 7) {
                            drawY = 7;
                        } else if (drawY > 153) {
                            drawY = 153;
                        }
                    }
                    // Frames 13-20 map two per animation onto 21-24. For example, frame 15 gives
                    // 22.
                    GameCanvas.spriteSetOverlay.setAnimation(21 + (frame - 13) / 2);
                }
                GameCanvas.spriteSetOverlay.setOffset(drawX, drawY);
                GameCanvas.spriteSetOverlay.advance();
                GameCanvas.spriteSetOverlay.draw(graphics);
                break;
            }
        }
        if (layer < 4) {
            // Each layer owns 8 consecutive animations. For example, layer 2 with frame 6 gives
            // 22. Only modes 1 and 2 reach this, since modes 0 and 4 use layer 4 and mode 3 uses
            // layer 5.
            GameCanvas.bottomModel.setAnimation((layer << 3) + frame);
            GameCanvas.bottomModel.setOffset(drawX, drawY);
            GameCanvas.bottomModel.advance();
            GameCanvas.bottomModel.draw(graphics);
        }
    }
    
    
    private static void resetCamera() {
        GameCanvas.pointerX = -60000;
        GameCanvas.focusY = -60000;
        GameCanvas.fieldCellsY = 40;
        GameCanvas.fieldCellsX = 118;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.deltaX = 0;
        GameCanvas.deltaY = 0;
        GameCanvas.cameraVelX = 0;
        GameCanvas.cameraVelY = 0;
        GameCanvas.cameraTimer = 0L;
        // With 118 and 40 cells of 8 px scaled by 4/3: centerXBase = 3776/3 = 1258 (vertical span)
        // and centerXScale = 1280/3 = 426 (horizontal span, the width drawBackground fills).
        GameCanvas.centerXBase = (GameCanvas.fieldCellsX << 3 << 2) / 3;
        GameCanvas.centerXScale = (GameCanvas.fieldCellsY << 3 << 2) / 3;
    }

    public static void setClipRect(final int x, final int y, final int w, final int h) {
        GameCanvas.clipX = x;
        GameCanvas.clipY = y;
        GameCanvas.clipW = w;
        GameCanvas.clipH = h;
        GameCanvas.clipActive = true;
        // The background is redrawn inside the rectangle right away. The flag is cleared again, so
        // later drawWithClip calls use the full screen.
        drawWithClip();
        GameCanvas.clipActive = false;
    }

    public static void clearCameraVelocity() {
        GameCanvas.cameraVelX = 0;
        GameCanvas.cameraVelY = 0;
    }

    public static void snapCameraToTarget() {
        GameCanvas.cameraX = GameCanvas.deltaX;
        GameCanvas.cameraY = GameCanvas.deltaY;
    }

    public static void setCameraTarget(final int targetX, final int targetY) {
        // A target of exactly (0,0) is ignored, so the previous target stays in effect.
        if (targetX == 0) {
            if (targetY == 0) {
                return;
            }
        }
        GameCanvas.deltaX = targetX;
        // In stage 3, only phases 0 and 7 get the 120-unit offset. Other phases fall through to
        // the plain target.
        if (GameCanvas.stage == 3) {
            if (GameCanvas.phase == 0 || GameCanvas.phase == 7) {
                GameCanvas.deltaY = targetY - 120;
                return;
            }
        } else if (GameCanvas.cameraLocked != 0 && GameCanvas.stage != 4 && GameCanvas.stage != 3) {
            // Slot 0 takes precedence over slot 1. The vertical offset depends on checkCollision
            // and isLowest for the first slot whose actorX is 2.
            if (GameCanvas.activeNodeIds[0] >= 0 && GameCanvas.actorX[0] == 2) {
                if (checkCollision(GameCanvas.activeNodeIds[0])) {
                    GameCanvas.deltaY = targetY - 120;
                } else if (isLowest(GameCanvas.activeNodeIds[0])) {
                    GameCanvas.deltaY = targetY + 132;
                } else {
                    GameCanvas.deltaY = targetY + 12;
                }
            } else if (GameCanvas.activeNodeIds[1] >= 0 && GameCanvas.actorX[1] == 2) {
                if (checkCollision(GameCanvas.activeNodeIds[1])) {
                    GameCanvas.deltaY = targetY - 120;
                } else if (isLowest(GameCanvas.activeNodeIds[1])) {
                    GameCanvas.deltaY = targetY + 132;
                } else {
                    GameCanvas.deltaY = targetY + 12;
                }
            } else {
                GameCanvas.deltaY = targetY;
            }
            return;
        }
        GameCanvas.deltaY = targetY;
    }

    public static void jumpCamera(final int x, final int y) {
        GameCanvas.deltaX = x;
        GameCanvas.deltaY = y;
        GameCanvas.cameraVelX = 0;
        GameCanvas.cameraVelY = 0;
        // No easing: velocity is cleared and the camera lands on the target, then offsets are
        // clamped in the same call.
        GameCanvas.snapCameraToTarget();
        GameCanvas.clampCamera();
    }

    public static void initLevel() {
        if (GameCanvas.deltaX != GameCanvas.cameraX) {
            // The camera moves half the remaining distance per frame. For example, 500 units gives
            // 250, which is then capped at 180. When the target is already reached, the velocity
            // from the previous frame is kept and still applied.
            GameCanvas.cameraVelX = GameCanvas.deltaX - GameCanvas.cameraX >> 1;
        }
        if (GameCanvas.deltaY != GameCanvas.cameraY) {
            GameCanvas.cameraVelY = GameCanvas.deltaY - GameCanvas.cameraY >> 1;
        }
        if (GameCanvas.cameraVelX < -180) {
            GameCanvas.cameraVelX = -180;
        } else if (GameCanvas.cameraVelX > 180) {
            GameCanvas.cameraVelX = 180;
        }
        if (GameCanvas.cameraVelY < -60) {
            GameCanvas.cameraVelY = -60;
        } else if (GameCanvas.cameraVelY > 60) {
            GameCanvas.cameraVelY = 60;
        }
        if (GameCanvas.cameraVelX != 0) {
            GameCanvas.cameraX += GameCanvas.cameraVelX;
        }
        if (GameCanvas.cameraVelY != 0) {
            GameCanvas.cameraY += GameCanvas.cameraVelY;
        }
        if (GameCanvas.attackReady) {
            // The dividend is masked non-negative, so the remainder is 0..11 despite the negative
            // divisor. Each axis is shifted by 6..17 on every frame while attackReady is set.
            GameCanvas.cameraX += (GloftNF11.random.nextInt() & Integer.MAX_VALUE) % -12 + 6;
            GameCanvas.cameraY += (GloftNF11.random.nextInt() & Integer.MAX_VALUE) % -12 + 6;
        }
    }

    public static int getBaseIndex(int value) {
        // Maps world x -1140..1140 onto 0..128. The addition binds before the shift, so value 0
        // gives 1140*128/2280 = 64.
        return (value + 1140 << 7) / 2280;
    }

    public static int getSpriteIndex(int value) {
        int index;
        if (GameCanvas.stage != 2) {
            // Integer arithmetic: value 0 gives 2280*84/4560 = 42, plus 95, minus 35 = 102.
            // Outside stage 2 the result never drops below 60.
            if ((index = (-value * 11 / 4 + 2280) * 84 / 4560 + 95) < 95) {
                index = 95;
            }
        } else if ((index = (-value * 11 / 4 + 2280) * 84 / 4560 + 80) < 10) {
            index = 44;
        }
        return index - 35;
    }
    
    
    public static boolean isInRange(final int n, final int n2) {
        // Accepts y 0..180 and x -5..133, a 5-pixel margin on each side of the 128-wide screen.
        // Both bounds are inclusive.
        if (n2 >= 0 && n2 <= 180) {
            if (n >= -5 && n <= 133) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
    
    
    public static void clampCamera() {
        // World x -1140..1140 maps to 0..centerXScale pixels, and world y is inverted over
        // -2280..2280 onto 0..centerXBase. Subtracting 64 and 80 centres the 128x160 screen. For
        // example, cameraX 0 gives 1140*426/2280 - 64 = 149.
        GameCanvas.centerXOffset = (GameCanvas.cameraX + 1140) * GameCanvas.centerXScale / 2280 - 64;
        GameCanvas.centerYOffset = (-GameCanvas.cameraY + 2280) * GameCanvas.centerXBase / 4560 - 80;
        // Only hitting the low edge stops the camera velocity.
        if (GameCanvas.centerXOffset < 0) {
            GameCanvas.centerXOffset = 0;
            GameCanvas.cameraVelX = 0;
        }
        if (GameCanvas.centerYOffset < 0) {
            GameCanvas.centerYOffset = 0;
            GameCanvas.cameraVelY = 0;
        }
        if (GameCanvas.centerXOffset + 128 > GameCanvas.centerXScale) {
            GameCanvas.centerXOffset = GameCanvas.centerXScale - 128;
        }
        if (GameCanvas.centerYOffset + 160 > GameCanvas.centerXBase) {
            GameCanvas.centerYOffset = GameCanvas.centerXBase - 160;
        }
    }

    public static void drawBackground(final Graphics graphics) {
        final int offX = 0 - GameCanvas.centerXOffset;
        final int offY = 0 - GameCanvas.centerYOffset;
        graphics.setColor(4559903);
        // The top and bottom bands are alternatives. The bottom one is drawn only when the top one
        // lies fully above the screen, and the same applies to the left and right edges.
        if (offY + 235 > 0) {
            graphics.fillRect(offX, offY, 426, 235);
        } else if (offY + 1024 < 160) {
            graphics.fillRect(offX, offY + 1024, 426, 235);
        }
        if (offX + 42 > 0) {
            graphics.fillRect(offX, offY + 235, 42, 789);
        } else if (offX + 383 < 128) {
            graphics.fillRect(offX + 42 + 341, offY + 235, 43, 789);
        }
        graphics.setColor(12963014);
        if (offY + 243 > 0) {
            graphics.fillRect(offX + 42, offY + 235, 341, 8);
        } else if (offY + 1015 < 160) {
            graphics.fillRect(offX + 42, offY + 949 + 66, 341, 9);
        }
        if (offX + 42 + 8 > 0) {
            graphics.fillRect(offX + 42, offY + 235 + 8, 8, 773);
        } else if (offX + 42 + 341 - 8 < 128) {
            graphics.fillRect(offX + 42 + 341 - 8, offY + 235 + 8, 8, 773);
        }
        graphics.setColor(16217360);
        if (offY + 243 + 66 > 0) {
            graphics.fillRect(offX + 50, offY + 243, 325, 66);
        } else if (offY + 949 < 160) {
            graphics.fillRect(offX + 50, offY + 949, 325, 66);
        }
        graphics.setColor(3109401);
        int startIdx;
        // startIdx counts the 32-pixel bands already scrolled above the top of the screen. Each
        // stripe pair is 64 pixels, so drawing starts at pair startIdx/2. For example, offY -549
        // gives 240/32 = 7, which means pair 3.
        if ((startIdx = -(offY + 309) / 32) < 0) {
            startIdx = 0;
        }
        int y4 = offY + 309 + (startIdx / 2 << 5 << 1) + 1;
        int k = startIdx / 2;
        while (k < 10 && y4 <= 160) {
            graphics.fillRect(offX + 50, y4, 325, 30);
            y4 += 64;
            ++k;
        }
        graphics.setColor(4559903);
        int y6 = offY + 309 + (startIdx / 2 << 5 << 1) + 32 + 1;
        int k2 = startIdx / 2;
        while (k2 < 10 && y6 <= 160) {
            graphics.fillRect(offX + 50, y6, 325, 30);
            y6 += 64;
            ++k2;
        }
        graphics.setColor(12963014);
        int x8 = offX + 50;
        int y9 = offY + 309 + (startIdx << 5);
        int pad = 0;
        if (startIdx == 0) {
            graphics.fillRect(x8, y9, 325, 1);
        }
        y9 += 31;
        int n = startIdx;
        while (n < 20 && y9 <= 160) {
            graphics.fillRect(x8, y9, 325, 2);
            y9 += 32;
            ++n;
        }
        int y12 = offY + 309;
        int x13 = offX + 50 + 65;
        int x14 = offX + 50 + 260;
        // Nine marker rows sit 64 pixels apart. A row is skipped once its 10-pixel label range is
        // below the screen, and left out while it is still above.
        for (int row = 0; row < 9; ++row) {
            y12 += 64;
            if (y12 - 10 >= 160) {
                break;
            }
            if (y12 + 10 > 0) {
                symbolFont.data.drawFrame(graphics, symbolFont, row, x13, y12, 0, 0);
                symbolFont.data.drawFrame(graphics, symbolFont, row + 9, x14, y12, 0, 0);
                // Ticks are 8 pixels apart, four each way. The last row gets nine below and the
                // first row nine above.
                int maxRow = 3;
                int minRow = 3;
                if (row == 8) {
                    maxRow = 8;
                }
                if (row == 0) {
                    minRow = 8;
                }
                int step = 0;
                while (step <= maxRow) {
                    graphics.fillRect(x13 + 48, y12 + (step << 3), 7, 1);
                    graphics.fillRect(x14 - 55, y12 + (step << 3), 7, 1);
                    ++step;
                }
                for (step = 0; step <= minRow; ++step) {
                    graphics.fillRect(x13 + 48, y12 - (step << 3), 7, 1);
                    graphics.fillRect(x14 - 55, y12 - (step << 3), 7, 1);
                }
            }
        }
    }
    
    
    public static void drawWithClip() {
        if (GameCanvas.clipActive) {
            GameCanvas.screenGraphics.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipW, GameCanvas.clipH);
        } else {
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        }
        drawBackground(GameCanvas.screenGraphics);
    }

    private static void drawProgressBar(final Graphics g, final int n, final int n2, final String s) {
        g.setColor(16777215);
        g.fillRect(10, 149, 108, 8);
        g.setColor(15897615);
        // n2 is a percentage of the 106-pixel inner width. For example, 50 fills 53 pixels.
        g.fillRect(11, 150, 106 * n2 / 100, 6);
        drawText(g, s, 64, 147, 9, 1);
    }
    
    
    public static void drawArrowIndicator(final Graphics graphics, final int x, final int y, final int kind, final int size, final boolean withBorder) {
        if (kind == 1 || kind == 4) {
            GameCanvas.animPhaseX = !GameCanvas.animPhaseX;
        }
        if (kind == 2 || kind == 8) {
            GameCanvas.animPhaseY = !GameCanvas.animPhaseY;
        }
        // Each call toggles the phase, so the tick advances only on every second call. It runs
        // 0..4 and then wraps, giving offsets of 0..2 pixels.
        if (GameCanvas.animPhaseX && (kind == 1 || kind == 4) && GameCanvas.animTickX++ >= 4) {
            GameCanvas.animTickX = 0;
        }
        if (GameCanvas.animPhaseY && (kind == 2 || kind == 8) && GameCanvas.animTickY++ >= 4) {
            GameCanvas.animTickY = 0;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Kinds 1 and 4 bob vertically, up and down. Kinds 2 and 8 bob horizontally, right and
        // left.
        switch (kind) {
            case 1: {
                offsetY = -(GameCanvas.animTickX >> 1);
                break;
            }
            case 2: {
                offsetX = GameCanvas.animTickY >> 1;
                break;
            }
            case 4: {
                offsetY = GameCanvas.animTickX >> 1;
                break;
            }
            case 8: {
                offsetX = -(GameCanvas.animTickY >> 1);
                break;
            }
        }
        // The 10x10 area around the arrow is repaired first, so the previous bob position does not
        // remain on screen.
        if (withBorder) {
            graphics.setClip(x - 5, y - 5, 10, 10);
            drawBackground3(graphics);
        }
        drawArrow(graphics, x + offsetX, y + offsetY, kind, 5, withBorder);
        // The full-screen clip is restored on every path.
        graphics.setClip(0, 0, 128, 160);
    }
    
    

}
