import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static Graphics screenGraphics;
   public static long currentTime;
   public static int frameCounter;
   public static int commandCode;
   public static int selectedIndex;
   private static int animFrame3;
   private static int[] slotFlagBuffer;
   public static int difficulty2;
   private static int firstRun;
   private static int displayScore;
   public static int currentPlayer;
   public static int difficulty3;
   public static int count;
   public static int awayScore;
   public static int counterR;
   public static boolean paused2;
   public static long achievementFlags;
   public static int[] cursorValues;
   public static byte[] cacheBytes;
   private static byte[] altStringTable;
   private static int prevKeys;
   private static int inputState;
   private static int queueHead;
   private static int queueTail;
   private static int[] keyEventMasks = new int[16];
   private static int[] keyEventTypes = new int[16];
   private static int eventCount;
   static int currentStateValue;
   private static int startGameId = "StartGame".hashCode();
   private static int subStep;
   public static final int loadMenuId = "LoadMenu".hashCode();
   private static int loadTarget;
   private static int loadStep;
   public static Image backgroundImage;
   private static Image cachedImage;
   public static Image alternateImage;
   private static AnimationPlayer activeWidget;
   private static Image backImage2;
   public static Image backImage;
   public static AnimationPlayer menuModel;
   private static byte[] archiveData;
   public static byte[] dataBlock;
   public static final int menuGameHash = "MenuGame".hashCode();
   public static int currentScreen;
   private static int nextState;
   public static int homeTeam;
   public static int awayTeam;
   private static int homeFlag;
   private static int awayFlag;
   private static int cursorX;
   private static int cursorY;
   private static int progressId;
   private static int exitId;
   public static long lastActionTime;
   public static int lastKeyCode;
   private static short[][] mapCells;
   public static int currentMusic;
   public static AnimationPlayer backdropModel;
   public static AnimationPlayer leftModel;
   public static AnimationPlayer rightModel;
   public static AnimationPlayer spriteSetOverlay;
   public static AnimationPlayer bottomModel;
   public static boolean[] fireHeld;
   public static int[] fireTarget;
   private static int fireCooldown;
   public static AnimationPlayer upperHud;
   public static AnimationPlayer lowerHud;
   public static AnimationPlayer overlayModel;
   public static int deltaX;
   public static int deltaY;
   private static boolean backgroundDirty;
   public static String homeFirstName;
   public static String awayLastName;
   public static String homeLastName;
   public static String awayFirstName;
   public static byte[] paletteData;
   public static int animFrame;
   public static boolean paused;
   public static int phaseCode;
   public static int delayFlag;
   private static int randomMode;
   public static AnimationPlayer statsModel;
   public static Image hudImage;
   public static AnimationPlayer cameraModel;
   public static byte[][] unitStats;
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
   public static int[] tileSizes;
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
   public static int[] layerLoops;
   public static int[] layerWeights;
   public static int[] attackRange;
   public static short[][] meshVertices;
   public static int[] actionCount;
   public static int[][][] actions;
   public static int[] chosenAction;
   public static int[] materialOffsets;
   public static int[] attackCounter;
   public static int[] spriteIndex;
   public static int[] textureWidths;
   public static byte[] spriteGroup;
   public static int[] textureHeights;
   public static boolean[] hasArmor;
   public static boolean[] moving;
   public static boolean[] textureDirty;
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
   public static int[] soundVolumes;
   private static AnimationData loader;
   private static byte[] animData;
   public static int[] activeNodeIds;
   public static int[] groupBase;
   public static int[] baseX;
   public static int[] actorIds;
   public static int[] actorX;
   public static int[] actorY;
   public static boolean[] activeMask;
   public static int[] actorHealth;
   public static int[] actorTargets;
   public static int[] actorAngles;
   public static int[] actorSpeeds;
   public static short[][][] actorPaths;
   public static byte[] actorKinds;
   public static int[] actorLevels;
   public static int[] groupKind;
   public static int[] playerSide;
   public static int[] spawnIds;
   public static int[] spawnX;
   public static byte[][] spawnData;
   public static int[] groupPhase;
   public static int[] teamStats;
   public static int[] comboCounts;
   public static int[] comboTimes;
   public static short[] comboIds;
   private static int[] rankValues;

   // Dispatches an event to the current state: 3 enters, 2 paints, 1 updates, 5 leaves.
   private void handleStateEvent(int event) {
      // The current state is identified by a String.hashCode value. String.hashCode is fully
      // specified, so these ids are stable across runs and devices.
      int flag = slotFlagBuffer[animFrame3];
      int code = event;
      currentStateValue = flag;
      if (flag == startGameId) {
         int kind = code;
         if (code == 3) {
            subStep = 0;
            mapCells = null;
            commandCode = -1;
            selectedIndex = -1;
            displayScore = 100;
            clearKeys();
         } else if (kind == 2) {
            // The solid fill is only painted while subStep is 1, that is, between the first and
            // second update after entering.
            if (subStep == 1) {
               screenGraphics.setColor(928335);
               screenGraphics.fillRect(0, 0, 128, 160);
            }
         } else {
            if (kind != 1) {
               if (kind == 5) {
                  clearKeys();
               }

               return;
            }

            if (subStep == 0) {
               initResourceTable();
               backImage2 = loadImage(0, false, 1);
               initFonts();
               altStringTable = loadBytes(4, true, 0);
            } else if (subStep == 1) {
               activeWidget = loadClippedFont(1, 10, false, 0, 0, false);
               // This increment plus the one below moves subStep from 1 straight to 3. The subStep
               // 2 step never runs, and the next update goes directly to the menu-load branch.
               ++subStep;
            } else if (subStep == 3) {
               currentScreen = 0;
               nextState = 2;
               backgroundDirty = true;
               cursorX = 57;
               cursorY = 96;
               postEvent(loadMenuId);
            }

            drawScreenBackground();
            // Every update advances the step. From subStep 4 on, updates only redraw the
            // background.
            ++subStep;
         }
      } else {
         if (flag == loadMenuId) {
            handleLoadEvent(code);
            return;
         }

         if (flag == menuGameHash) {
            handleMode(code);
            return;
         }

         if (flag == progressId) {
            int kind = code;
            if (code == 3) {
               loadStep = 0;
               loadTarget = 32;
               paused2 = true;
            } else if (kind == 2) {
               int total;
               // A non-positive target falls back to loadStep + 4 so the division below never
               // divides by zero. With the target of 32 and loadStep 16, the bar shows 50%.
               if ((total = loadTarget) <= 0) {
                  total = loadStep + 4;
               }

               // paused2 is set on enter and cleared here, so the matchup screen is drawn once and
               // later paints only redraw the progress bar.
               if (paused2) {
                  paused2 = false;
                  screenGraphics.setClip(0, 0, 128, 160);
                  drawBackground3(screenGraphics);
                  screenGraphics.setColor(2440533);
                  drawTitle(screenGraphics, 0, 2, 128);
                  drawText(screenGraphics, "TEAM MATCHUP", 64, 12, 12, 1);
                  drawText(screenGraphics, "VS", 64, 80, 12, 1);
                  drawText(screenGraphics, new StringBuffer().append(homeLastName).append(" ").append(homeFirstName).toString(), 2, 49, 12, 4);
                  drawText(screenGraphics, new StringBuffer().append(awayFirstName).append(" ").append(awayLastName).toString(), 123, 120, 12, 8);
               }

               drawProgressBar(screenGraphics, 135, loadStep * 100 / total, "LOADING");
            } else {
               if (kind != 1) {
                  if (kind == 5) {
                     System.gc();
                  }

                  return;
               }

               // Each update runs one step and then increments loadStep. The 32 steps, 0 to 31,
               // match loadTarget, and step 31 hands over to exitId.
               if (loadStep <= 0) {
                  backImage = null;
                  // backdropModel must be non-null on entry, because it is released without a
                  // check. Menu resources are freed before the per-unit arrays below are
                  // allocated, so both never sit in the heap together.
                  backdropModel.release();
                  backdropModel = null;

                  // Frame 0 of the menu model is kept and frames 1 to 8 are dropped.
                  for(int i = 1; i < 9; ++i) {
                     menuModel.data.frames[i] = null;
                  }

                  // Per-unit tables are parallel arrays indexed by unit slot, so all of them must
                  // keep the same length of 16.
                  unitStats = new byte[16][];
                  cellTypes = new int[16];
                  itemOffsets = new int[16];
                  velX = new int[16];
                  velY = new int[16];
                  animFrame2 = new int[16];
                  animTimer = new int[16];
                  animCounts = new int[16];
                  animOffsets = new int[16];
                  animSpeeds = new int[16];
                  posX = new int[16];
                  posY = new int[16];
                  tileSizes = new int[16];
                  modelCounts = new int[16];
                  targetX = new int[16];
                  targetY = new int[16];
                  alternateX = new int[16];
                  alternateY = new int[16];
                  unitSide = new int[16];
                  hp = new byte[16];
                  cooldownTimer2 = new long[16];
                  layerStartFrames = new int[16];
                  alive = new int[16];
                  layerLoops = new int[16];
                  layerWeights = new int[16];
                  attackRange = new int[16];
                  meshVertices = new short[2][];
                  actionCount = new int[16];
                  actions = new int[16][][];
                  chosenAction = new int[16];
                  materialOffsets = new int[16];
                  attackCounter = new int[16];
                  spriteIndex = new int[16];
                  spriteGroup = new byte[16];
                  textureWidths = new int[16];
                  textureHeights = new int[16];
                  hasArmor = new boolean[16];
                  moving = new boolean[16];
                  textureDirty = new boolean[16];
                  unitFlags = new int[16];
                  animations = new AnimationPlayer[16];
                  clipStarts = new int[16];
                  clipEnds = new int[16];
                  unitKind = new int[16];
                  clipFlags = new int[16];
                  pathX = new int[16][];
                  pathY = new int[16][];
                  eventTimes = new int[16];
                  eventIds = new int[16];
                  soundIds = new int[16];
                  soundVolumes = new int[16];
               } else if (loadStep <= 1) {
                  animData = loadBytes(0, true, 6);
               } else {
                  int[] offsets;
                  if (loadStep <= 2) {
                     (offsets = new int[2])[0] = (homeTeam << 1) + homeFlag;
                     offsets[1] = (awayTeam << 1) + awayFlag;
                     int animId = lookupAnimationId(6, 0);
                     loader = AnimationData.create(animData, animId, true, 0, offsets);
                     // The raw bytes are dropped as soon as the loader holds what it needs, so the
                     // gc after this step can reclaim them.
                     animData = null;
                  } else if (loadStep <= 12) {
                     // Steps 3 to 12 load parts 0 to 9.
                     int step = loadStep - 3;
                     loader.loadPart(step);
                  } else if (loadStep <= 22) {
                     // Steps 13 to 22 build parts 0 to 9. Building only starts after every part is
                     // loaded.
                     int step = loadStep - 13;
                     loader.buildPart(step);
                  } else if (loadStep <= 23) {
                     initAnimators();
                  } else if (loadStep <= 24) {
                     overlayModel = loadFont(0, 2, true, false);
                  } else if (loadStep <= 25) {
                     hudImage = loadImage(0, false, 3);
                     bottomModel = loadFont(1, 3, true, false);
                     statsModel = loadFont(2, 3, true, true);
                  } else if (loadStep <= 26) {
                     cameraModel = loadFont(0, 4, true, true);
                     resetState2();
                     fireTarget = new int[5];
                     fireHeld = new boolean[5];
                     animData = loadBytes(1, false, 4);
                     (offsets = new int[2])[0] = 0;
                     offsets[1] = 1;
                     int animId = lookupAnimationId(4, 1);
                     loader = AnimationData.create(animData, animId, true, 0, offsets);
                     animData = null;
                     // The loader is finished before any player is built from it. The cache and
                     // loader are released only after all three players exist.
                     loader.finish();
                     leftModel = new AnimationPlayer(loader, 0);
                     rightModel = new AnimationPlayer(loader, 1);
                     spriteSetOverlay = new AnimationPlayer(loader, 1);
                     AnimationData.clearCache();
                     loader = null;
                     fireCooldown = 0;
                     reset();
                     animFrame = 0;
                     paused = false;
                     upperHud = loadFont(2, 4, true, false);
                     lowerHud = loadFont(2, 4, true, true);
                     upperHud.setAnimation(0);
                     lowerHud.setAnimation(1);
                  } else if (loadStep <= 27) {
                     if (difficulty2 != 3) {
                     }
                  } else if (loadStep <= 28) {
                     cacheBytes = loadBytes(0, true, 5);
                  } else if (loadStep <= 29) {
                     // The first match always uses mode 0. Later matches pick a random mode.
                     if (firstRun == 0) {
                        firstRun = 1;
                        randomMode = 0;
                     } else {
                        // Masking off the sign bit keeps the remainder non-negative. The result is
                        // always 0, 1 or 2.
                        randomMode = ((GloftNF11.random.nextInt() & 2147483647) % 21) % 3;
                     }

                     // With difficulty2 at 1, mode 2 is only allowed once counterR reaches 175.
                     if (difficulty2 == 1 && randomMode == 2 && counterR < 175) {
                        randomMode = 0;
                     }

                     switch(randomMode) {
                     case 0:
                        resetCamera();
                        break;
                     case 1:
                        resetCamera();
                        break;
                     case 2:
                        resetCamera();
                     }

                     paletteData = new byte[16];
                  } else if (loadStep <= 30) {
                     activeNodeIds = new int[2];
                     groupBase = new int[2];
                     baseX = new int[2];
                     actorIds = new int[2];
                     actorX = new int[2];
                     actorY = new int[2];
                     activeMask = new boolean[2];
                     actorHealth = new int[2];
                     actorTargets = new int[2];
                     actorAngles = new int[2];
                     actorSpeeds = new int[2];
                     actorPaths = new short[2][][];
                     actorKinds = new byte[2];
                     actorLevels = new int[2];
                     groupKind = new int[2];
                     playerSide = new int[2];
                     spawnIds = new int[2];
                     spawnX = new int[2];
                     spawnData = new byte[69][];
                     groupPhase = new int[2];
                     teamStats = new int[2];
                     comboCounts = new int[2];
                     comboTimes = new int[2];
                     comboIds = new short[2];
                     rankValues = new int[2];
                  } else if (loadStep <= 31) {
                     clearKeys();
                     // The final step clears input and switches to exitId. Keys held during
                     // loading do not register as fresh presses there.
                     postEvent(exitId);
                     phaseCode = 0;
                     AnimationData.clearCache();
                     loadAllFrames();
                  }

                  ++loadStep;
                  // Garbage is collected after every step so each step starts with the previous
                  // step's temporaries reclaimed.
                  System.gc();
               }
            }
         } else if (flag == exitId) {
            int kind = code;
            if (code == 3) {
               // The camera target and the stored deltas both start at (0, 2000).
               jumpCamera(0, 2000);
               lastActionTime = currentTime;
               lastKeyCode = 7;
               deltaX = 0;
               deltaY = 2000;
               // One random value is drawn and discarded, advancing the shared generator once per
               // entry.
               GloftNF11.random.nextInt();
            } else if (kind != 2 && kind == 1) {
               GameLoop.update();
            }
         }
      }

   }

   public static boolean isKeyHeld(int mask) {
      return (inputState & mask) != 0;
   }

   public static boolean isCollidable(int mask) {
      // This is true only for keys in mask that are down now but were up on the previous frame,
      // that is, new presses.
      return (inputState & (~prevKeys) & mask) != 0;
   }

   /**
    * This is true if any key went down since the previous frame.
    */
   public static boolean hasNewKeys() {
      return (inputState & (~prevKeys)) != 0;
   }

   /**
    * Resetting both inputState and prevKeys means a key still held after this call is not reported
    * as a new press until it is released and pressed again.
    */
   public static void clearKeys() {
      queueTail = 0;
      queueHead = 0;
      inputState = 0;
      prevKeys = 0;
      eventCount = 0;
   }

   // Ring buffer of 16 entries; a full queue drops all pending input.
   private static void queueKeyEvent(int keyCode, int type) {
      // One slot always stays empty so that head == tail means empty; 15 events fit. When the
      // queue is full, all pending events and the held and previous key states are wiped, not just
      // the new event.
      if (((queueTail + 1) & 15) == queueHead) {
         clearKeys();
      } else if (keyCode > 0 && keyCode < 16777216) {
         // Only key codes from 1 to 16777215 are queued. The type's low bit goes into the sign
         // bit, so type 1 with key code 5 is stored as 0x80000005.
         keyEventMasks[queueTail] = (type << 31) | keyCode;
         keyEventTypes[queueTail] = type;
         queueTail = (queueTail + 1) & 15;
      }
   }

   /**
    * Indexes outside 0 to 10 return an empty name.
    */
   private static String getResourceName(int index) {
      switch(index) {
      case 0:
         return "resources0";
      case 1:
         return "resources1";
      case 2:
         return "resources2";
      case 3:
         return "resources3";
      case 4:
         return "resources4";
      case 5:
         return "resources5";
      case 6:
         return "resources6";
      case 7:
         return "resources7";
      case 8:
         return "resources8";
      case 9:
         return "resources9";
      case 10:
         return "resources10";
      default:
         return "";
      }
   }

   /**
    * Each group maps its indexes onto its own block of ids. Group 10 gives 0 to 4, group 0 gives 5
    * to 9, group 1 gives 10 to 13, group 6 gives 14, group 2 gives 15, group 3 gives 16 to 18,
    * group 4 gives 19 to 21, group 5 gives 22, group 7 gives index + 23 (up to 91), and group 8
    * gives index + 92 (up to 99). Group 9, unknown groups and out-of-range indexes return -1.
    */
   private static int lookupAnimationId(int group, int index) {
      switch(group) {
      case 0:
         int selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 5;
         case 1:
            return 6;
         case 2:
            return 7;
         case 3:
            return 8;
         case 4:
            return 9;
         default:
            return index;
         }
      case 1:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 10;
         case 1:
            return 11;
         case 2:
            return 12;
         case 3:
            return 13;
         default:
            return index;
         }
      case 2:
         selector = index;
         index = -1;
         if (selector == 0) {
            return 15;
         }

         return index;
      case 3:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 16;
         case 1:
            return 17;
         case 2:
            return 18;
         default:
            return index;
         }
      case 4:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 19;
         case 1:
            return 20;
         case 2:
            return 21;
         default:
            return index;
         }
      case 5:
         if (index == 0) {
            return 22;
         }

         return -1;
      case 6:
         if (index == 0) {
            return 14;
         }

         return -1;
      case 7:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 23;
         case 1:
            return 24;
         case 2:
            return 25;
         case 3:
            return 26;
         case 4:
            return 27;
         case 5:
            return 28;
         case 6:
            return 29;
         case 7:
            return 30;
         case 8:
            return 31;
         case 9:
            return 32;
         case 10:
            return 33;
         case 11:
            return 34;
         case 12:
            return 35;
         case 13:
            return 36;
         case 14:
            return 37;
         case 15:
            return 38;
         case 16:
            return 39;
         case 17:
            return 40;
         case 18:
            return 41;
         case 19:
            return 42;
         case 20:
            return 43;
         case 21:
            return 44;
         case 22:
            return 45;
         case 23:
            return 46;
         case 24:
            return 47;
         case 25:
            return 48;
         case 26:
            return 49;
         case 27:
            return 50;
         case 28:
            return 51;
         case 29:
            return 52;
         case 30:
            return 53;
         case 31:
            return 54;
         case 32:
            return 55;
         case 33:
            return 56;
         case 34:
            return 57;
         case 35:
            return 58;
         case 36:
            return 59;
         case 37:
            return 60;
         case 38:
            return 61;
         case 39:
            return 62;
         case 40:
            return 63;
         case 41:
            return 64;
         case 42:
            return 65;
         case 43:
            return 66;
         case 44:
            return 67;
         case 45:
            return 68;
         case 46:
            return 69;
         case 47:
            return 70;
         case 48:
            return 71;
         case 49:
            return 72;
         case 50:
            return 73;
         case 51:
            return 74;
         case 52:
            return 75;
         case 53:
            return 76;
         case 54:
            return 77;
         case 55:
            return 78;
         case 56:
            return 79;
         case 57:
            return 80;
         case 58:
            return 81;
         case 59:
            return 82;
         case 60:
            return 83;
         case 61:
            return 84;
         case 62:
            return 85;
         case 63:
            return 86;
         case 64:
            return 87;
         case 65:
            return 88;
         case 66:
            return 89;
         case 67:
            return 90;
         case 68:
            return 91;
         default:
            return index;
         }
      case 8:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 92;
         case 1:
            return 93;
         case 2:
            return 94;
         case 3:
            return 95;
         case 4:
            return 96;
         case 5:
            return 97;
         case 6:
            return 98;
         case 7:
            return 99;
         default:
            return index;
         }
      case 9:
         return -1;
      case 10:
         selector = index;
         index = -1;
         switch(selector) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 3;
         case 4:
            return 4;
         default:
            return index;
         }
      default:
         return -1;
      }
   }

   /**
    * This runs 10 loading steps, 0 to 9. Each update runs one step and then increments loadStep,
    * and the last step switches to menuGameHash.
    */
   private static void handleLoadEvent(int event) {
      if (event == 3) {
         loadStep = 0;
         loadTarget = 10;
         System.gc();
         paused2 = true;
      } else if (event == 2) {
         drawScreenBackground();
         clearJunk();
         setState(currentMusic);
         // The bar reaches 100% only once loadStep hits 10, after the final step has run. For
         // example, after step 4 it shows 50%.
         drawProgressBar(screenGraphics, 135, loadStep * 100 / loadTarget, "LOADING");
      } else if (event == 1) {
         switch(loadStep) {
         // Any existing menu model is released before it is reloaded, so two copies never coexist.
         // This case falls through into the empty case 2.
         case 1:
            if (menuModel == null) {
               menuModel = loadClippedFont(0, 0, false, 0, 0, false);
            } else {
               menuModel.release();
               menuModel = null;
               menuModel = loadClippedFont(0, 0, false, 0, 0, false);
            }
         case 2:
         default:
            break;
         case 3:
            backgroundImage = loadImage(2, true, 10);
            cachedImage = loadImage(3, true, 10);
            alternateImage = loadImage(4, true, 10);
            initFonts();
            break;
         case 4:
            if (Edition.hasBackImage()) {
               backImage = loadImage(3, true, 0);
            }
            break;
         case 5:
            archiveData = loadBytes(1, false, 1);
            break;
         case 6:
            dataBlock = loadBytes(2, false, 1);
            break;
         case 7:
            cacheBytes = loadBytes(3, true, 1);
            break;
         case 9:
            AnimationData.clearCache();

            try {
               // When delayFlag is set, the menu is held back one second. An interrupt only cuts
               // the wait short and loading carries on.
               if (delayFlag != 0) {
                  Thread.sleep(1000L);
               }
            } catch (InterruptedException interrupted) {
               InterruptedException ex = interrupted;
               interrupted.printStackTrace();
            }

            clearKeys();
            postEvent(menuGameHash);
            backgroundDirty = true;
         }

         System.gc();
         ++loadStep;
      } else if (event == 5) {
         System.gc();
      }

   }
}
