import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static Graphics screenGraphics;
	
	private static int runFlags;
	
	private static long previousTime;
	public static long currentTime;
	public static long frameDelta;
	public static int frameCounter;
	public static int frameSpeed;
	private static int animFrame3;
	private static int animFrameTarget;
	private static boolean redrawRequested;
	private static boolean firstPaint;
	private static int[] slotFlagBuffer;
	public static int difficulty2;
	private static int displayScore;
	private static int timersFrozen;
	public static int currentPlayer;
	public static int frameCounter2;
	public static int lastEvent;
	public static int mapIndex;
	public static int count;
	public static int counterS;
	public static boolean paused2;
	public static boolean helpPending;
	public static byte[] matchScores;
	public static byte[] playerStats;
	public static long achievementFlags;
	public static byte[] buffer;
	public static byte[] imageData;
	private static byte[] difficultyBonus;
	public static int[] cursorValues;
	public static byte[] cacheBytes;

	private static int prevKeys;
	private static int inputState;
	private static int queueHead;
	private static int queueTail;
	private static int[] keyEventMasks = new int[16];
	private static int[] keyEventTypes = new int[16];
	private static int eventCount;
	private static int[] keyCodeQueue = new int[16];
	
	private static int startGameId = "StartGame".hashCode();
	public static int currentScreen;

	private static int cheatIndex;
	public static boolean cheatEnabled;

	public static int cursorRow;
	public static int menuIndex;
	public static int currentRound;
	public static int roundLimit;
	private static int savedRound;
	
	static short[][][] tileMap;
	static int[] rowOffsets;
	static int[] colOffsets;
	public static final int[][] cellTable;
	public static long lastActionTime;
	public static int lastKeyCode;

	private static boolean[] lockFlags;
	public static int currentMusic;
	
	public static int[] queuedUnits;
	public static int dialogType;

	public static int gameMode;
	public static int stage;
	public static int colorTheme;
	public static int focusIndex;
	public static int lastSelection;
	
	public static int savedScreen;
	public static int savedSubScreen;
	public static int savedSelection;
	public static int busyFlag;

	public static int focusedSlot;
	public static byte[] defaultBuffers;
	public static byte[] savedBufferA;
	public static byte[] savedBufferB;
	public static byte[] savedBufferC;

	public static boolean autoPlay;
	public static boolean keyLeftHeld;
	public static boolean confirmRequest;
	
	public static int phase;
	
	public static int[] cellTypes;
	public static int[] velX;
	public static int[] velY;
	public static int[] posX;
	public static int[] posY;
	public static int[] targetX;
	public static int[] targetY;
	public static long[] cooldownTimer2;
	public static int[] alive;
	public static int[] attackRange;
	public static int[] unitFlags;
	public static AnimationPlayer[] animations;
	public static int[] clipStarts;
	public static int[] activeNodeIds;
	public static int[] groupBase;
	public static int[] actorId;
	public static boolean[] flagA2;
	public static short[][][] actorPaths;
	public static int[] groupKind;
	public static int[] playerSide;
	
	public static byte[][] spawnData;
	
	public static int[] comboCounts;

	private static Object[] cachedObjects;
	private static boolean paintPending;
	private static int timeoutFrames;

	/**
	 * Only row 0 is examined. In mode 0, slots are enabled by clip value. In other modes, only the
	 * first slot whose clip is 13 or 12 is enabled.
	 */
	public static void selectInitialSlots(final int row, final int mode) {
		int found = 0;
		flagA2[0] = true;
		flagA2[groupBase[0]] = false;
		for (int i = 0; i < 8; ++i) {
			alive[0 + i] = 0;
			if (mode == 0) {
				if (comboCounts[0] != 2 && comboCounts[0] != 4) {
					if (clipStarts[0 + i] == 6) {
						alive[0 + i] = 1;
					}
				}
				else if (clipStarts[0 + i] == 15 || clipStarts[0 + i] == 17) {
					alive[0 + i] = 1;
				}
			}
			else if (found == 0 && (clipStarts[0 + i] == 13 || clipStarts[0 + i] == 12)) {
				found = 1;
				alive[0 + i] = 1;
			}
		}
	}
	
	/**
	 * Exactly one slot ends up alive and gets bit 0x8000. The flags of the other slots are left as
	 * they are.
	 */
	public static void focusSlot(final int slot) {
		for (int i = 0; i < 8; ++i) {
			if (slot == i) {
				alive[i] = 1;
				unitFlags[i] |= 0x8000;
			}
			else {
				alive[i] = 0;
			}
		}
		focusedSlot = slot;
	}
	
	public static int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
		final int dx = x1 - x2;
		final int dy = y1 - y2;
		return dx * dx + dy * dy;
	}
	
	// Approximates the length of the vector (dx, dy) without a square root.
	private static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dy >= dx) {
			if (dy == 0) {
				return 0;
			}
			return dy + (dx * dx * 110 / dy >> 8);
		}
		else {
			if (dx == 0) {
				return 0;
			}
			return dx + (dy * dy * 110 / dx >> 8);
		}
	}
	
	/**
	 * Returns a global slot index (row * 8 + i). Clip values 0, 15 and 17 count as free. Returns
	 * -1 when the row has none.
	 */
	public static int findFreeSlot(final int row) {
		for (int i = 0; i < 8; ++i) {
			if (clipStarts[(row << 3) + i] == 0 || clipStarts[(row << 3) + i] == 17 || clipStarts[(row << 3) + i] == 15) {
				return (row << 3) + i;
			}
		}
		return -1;
	}
	
	public static int findReserveSlot(final int row) {
		for (int i = 0; i < 8; ++i) {
			if (clipStarts[0 + i] == 16) {
				return 0 + i;
			}
		}
		return -1;
	}
	
	public static int getActiveNodeId() {
		if (activeNodeIds[0] != -1) {
			return activeNodeIds[0];
		}
		if (activeNodeIds[1] != -1) {
			return activeNodeIds[1];
		}
		return -1;
	}
	
	/**
	 * Queue positions 0 to 2 each get their own bit after 0x70 is cleared. Positions 3 and 4 only
	 * have the bits cleared.
	 */
	private static void activateRow(final int row) {
		if (actorId[row] == 0) {
			resetRow(row);
		}
		for (int i = 0; i < 5; ++i) {
			if (queuedUnits[i] != -1) {
				final int slot = queuedUnits[i];
				unitFlags[slot] &= ~0x70;
				switch (i) {
				case 0:
					unitFlags[slot] |= 0x10;
					break;
				case 1:
					unitFlags[slot] |= 0x20;
					break;
				case 2:
					unitFlags[slot] |= 0x40;
					break;
				default:
					break;
				}
			}
		}
		// actorId is 1 after a reset or markRowDirty and 2 after activation or finishRow.
		actorId[row] = 2;
	}
	
	private static void resetRow(final int row) {
		for (int i = 0; i < 8; ++i) {
			initSlot((row << 3) + i);
		}
		actorId[row] = 1;
	}

	public static void markRowDirty(final int row)
	{
		actorId[row] = 1;
		for (int i = 0; i < 8; ++i)
		{
			AnimationPlayer animationPlayer;
			(animationPlayer = animations[(row << 3) + i]).paused = true;
		}
	}

	public static void finishRow(final int row) {
		actorId[row] = 2;
		for (int i = 0; i < 8; ++i) {
			resetSlot((row << 3) + i);
		}
	}

	public static boolean isRowComplete(final int row) {
		int i = 0;
		while (i < 8) {
			final int slot = (row << 3) + i;
			if (posX[slot] != targetX[slot] && posY[slot] != targetY[slot]) {
				return false;
			}
			// Only cell types 0, 16, 17 and 27 let a slot count as done.
			switch (cellTypes[slot]) {
			case 0:
			case 16:
			case 17:
			case 27: {
				++i;
				continue;
			}
			default:
				return false;
			}
		}
		return true;
	}

	public static boolean checkAndResetRow(final int row) {
		// The result is taken first because resetRow reinitialises every slot.
		final boolean rowComplete = isRowComplete(row);
		resetRow(row);
		return rowComplete;
	}

	public static int getAnimationFrame(final int n) {
		if (stage == 2 && n == 1) {
			if (groupKind[n] == 0) {
				return 0;
			}
			return 64;
		}
		else if (stage == 3 && n == 1) {
			if (groupKind[n] == 0) {
				return 60;
			}
			return 62;
		}
		else if (n == 0) {
			if (dialogType == 61) {
				stage = 4;
			}
			else if (stage == 4 && groupKind[n] == 0) {
				stage = 1;
			}
			return dialogType;
		}
		else if (stage == 4) {
			if (groupKind[n] == 0) {
				return 61;
			}
			return 63;
		}
		else if (groupKind[n] == 0) {
			return pickRandomByte(spawnData[67], n);
		}
		else {
			return pickRandomByte(spawnData[68], n);
		}
	}
	
	public static void initSlotTables(final int playerIdx, final int kind) {
		playerSide[playerIdx] = kind;
		if (playerIdx == 0) {
			groupBase[playerIdx] = 1;
		}
		else if (playerIdx == 1) {
			groupBase[playerIdx] = 0;
		}
		actorPaths[playerIdx] = new short[1][];
		for (int i = 0; i < 1; ++i) {
			actorPaths[playerIdx][i] = new short[17];
			actorPaths[playerIdx][i][1] = 10;
			actorPaths[playerIdx][i][2] = 20;
			actorPaths[playerIdx][i][4] = 75;
			actorPaths[playerIdx][i][5] = 215;
			actorPaths[playerIdx][i][6] = 18;
			actorPaths[playerIdx][i][7] = 80;
			if (actorPaths[playerIdx][i][1] == 15) {
				actorPaths[playerIdx][i][8] = 90;
			}
			else {
				actorPaths[playerIdx][i][8] = 90;
				if (actorPaths[playerIdx][i][8] < 70) {
					actorPaths[playerIdx][i][8] = 70;
				}
			}
			if (difficulty2 == 1 || difficulty2 == 4) {
				for (int j = 0; j < 9; ++j) {
					// Entries 8 to 16 of the 17-entry path receive 9 bonus values.
					actorPaths[playerIdx][i][8 + j] += difficultyBonus[i * 9 + j];
				}
			}
		}
	}
	
	public static void updateSlotTimers(final int row, final long delta) {
		updateSlots(row, delta, 0, 8);
	}
	
	public static void updateSlots(final int row, final long delta, final int from, final int to) {
		for (int i = from; i < to; ++i) {
			final int slot = (row << 3) + i;
			// Idle slots count down their cooldown, clamped at 0. They move only while the
			// remaining squared distance is at least one step squared.
			if (alive[slot] != 1 && slot != getActiveNodeId()) {
				if (cooldownTimer2[slot] > 0L) {
					cooldownTimer2[slot] -= delta;
					if (cooldownTimer2[slot] < 0L) {
						cooldownTimer2[slot] = 0L;
					}
				}
				if (!handleSlotAction(slot)) {
					final int speedSquared = velX[slot] * velX[slot] + velY[slot] * velY[slot];
					if (distanceSquared(posX[slot], posY[slot], targetX[slot], targetY[slot]) >= speedSquared) {
						getAngleIndex(slot, attackRange[slot]);
						applyVelocity(slot, attackRange[slot]);
					}
				}
			}
			else {
				// Bits 24 and 25 are cleared before update, so for these slots the wander and
				// respawn checks below only fire if update sets them again.
				unitFlags[slot] &= 0xFCFFFFFF;
				update(slot, actorId[row], delta);
			}
			if ((unitFlags[slot] & 0x1000000) != 0x0) {
				startWander(slot);
			}
			else if (alive[(row << 3) + i] == 1 && stage == 3 && groupKind[row] == 1) {
				startWander((row << 3) + i);
			}
			if ((unitFlags[slot] & 0x2000000) != 0x0) {
				respawnSlot(slot);
			}
		}
	}
	
	public GameCanvas() {
		animFrame3 = 0;
		animFrameTarget = 0;
		redrawRequested = false;
		firstPaint = true;
		slotFlagBuffer = new int[8];
		this.clearKeys();
		inputState = 0;
		currentTime = System.currentTimeMillis();
		runFlags |= 1;
		System.gc();
		startEvent(startGameId);
		cachedObjects = new Object[8];
		lockFlags = new boolean[8];
	}
	
	public final void run() {
		try {
			Edition.init(GloftNF11.instance, this, 128, 160);
			while ((runFlags & 0x1) != 0x0) {
				try {
					System.gc();
					Thread.sleep(1L);
				}
				catch (Exception ex3) {}
				previousTime = currentTime;
				currentTime = System.currentTimeMillis();
				frameDelta = currentTime - previousTime;
				if (timeoutFrames != 0) {
					--timeoutFrames;
				}
				// showNotify sets this to 4, so help and pause are raised on the third loop after
				// the canvas reappears. The counter then stops at 0.
				if (timeoutFrames == 1) {
					helpPending = true;
					paused2 = true;
				}
				++frameCounter;
				// The step is capped so that a long stall, such as returning from hide, advances
				// the game by at most 400 ms.
				if (frameDelta > 400L) {
					frameDelta = 400L;
				}
				if ((runFlags & 0x2) == 0x0) {
					paintPending = true;
					this.repaint();
					// The paint call clears paintPending, so game logic never runs while a frame
					// is being drawn.
					while (paintPending) {
						Thread.sleep(1L);
					}
				}
				// Presses and releases from the 16-entry ring are folded into one XOR mask. A
				// press sets bits that are not already all set, and a release clears bits that are
				// set.
				int pressed = 0;
				while (queueHead != queueTail) {
					final int type = keyEventTypes[queueHead];
					final int mask = keyEventMasks[queueHead] & Integer.MAX_VALUE;
					if (type == 1) {
						if (((inputState ^ pressed) & mask) != mask) {
							pressed ^= mask;
						}
					}
					else if (((inputState ^ pressed) & mask) != 0x0) {
						pressed ^= mask;
					}
					queueHead = (queueHead + 1 & 0xF);
				}
				// prevKeys keeps the previous frame's state so that callers can detect edges.
				prevKeys = inputState;
				inputState ^= pressed;
				// Releases are only queued after this frame's state is applied. A key pressed and
				// released between two frames is therefore still seen as held for one frame.
				for (int i = 0; i < eventCount; ++i) {
					this.queueKeyEvent(keyCodeQueue[i], 0);
				}
				eventCount = 0;
				final long elapsed = currentTime - previousTime;
				try {
					// This pads each frame to at least displayScore ms, measured from the start of
					// the loop. A negative elapsed time, from the clock going back, skips the
					// sleep.
					if (elapsed < displayScore && elapsed >= 0L) {
						Thread.sleep(displayScore - elapsed);
					}
				}
				catch (Exception ex2) {}
			}
		}
		catch (Exception ex) {}
		this.persistState(true);
		Display.getDisplay(GloftNF11.instance).setCurrent(null);
		GloftNF11.instance.destroyApp(true);
	}
	
	public final void paint(final Graphics screenGraphics) {
		if ((runFlags & 0x2) == 0x0) {
			GameCanvas.screenGraphics = screenGraphics;
			// Key sequence that toggles the cheat mode.
			int[] cheatSequence = { 512, 2, 512, 4, 512 };
			// A negative index marks a step that was just matched. The next paint makes it
			// positive without reading keys, so one held key cannot match two steps. Finishing the
			// sequence toggles cheat mode, and turning it off raises pause and help.
			if (cheatIndex < 0) {
				if ((cheatIndex = -cheatIndex) >= cheatSequence.length) {
					cheatIndex = 0;
					if (!(cheatEnabled = !cheatEnabled)) {
						paused2 = true;
						helpPending = true;
					}
				}
			}
			else if (isKeyHeld(cheatSequence[cheatIndex])) {
				// Keys are cleared so that the matched key does not also count toward the next
				// step.
				this.clearKeys();
				System.out.print("+ ");
				cheatIndex = -(cheatIndex + 1);
			}
			else if (isKeyHeld(-1) && cheatIndex > 0) {
				cheatIndex = 0;
			}
			// Event 3 runs once before events 1 and 2. A handled redraw request re-arms it.
			if (firstPaint) {
				this.handleStateEvent(3);
				firstPaint = false;
			}
			this.handleStateEvent(1);
			this.handleStateEvent(2);
			if (cheatEnabled) {
				GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(0, 0, 40, 10);
				GameCanvas.screenGraphics.setColor(65280);
				GameCanvas.screenGraphics.drawString("cheat", 0, 0, 0);
			}
			if (redrawRequested) {
				this.handleStateEvent(5);
				redrawRequested = false;
				firstPaint = true;
				if (animFrame3 != animFrameTarget) {
					// Steps one frame toward animFrameTarget per redraw, wrapping within 0..7.
					animFrame3 = (animFrame3 + 1 & 0x7);
				}
			}
		}
		// This is cleared even when drawing is skipped, so run() never waits on a paint that does
		// nothing.
		paintPending = false;
	}
	
	public final void showNotify() {
		// This starts the countdown in run() that re-raises help and pause a few frames later.
		timeoutFrames = 4;
		timersFrozen = 0;
		this.handleStateEvent(9);
		helpPending = true;
		paused2 = true;
		if ((phase == 9 && gameMode != 4) || phase == 26 || phase == 27 || phase == 15) {
			if (phase == 26 || phase == 27) {
				for (int i = 0; i < 3; ++i) {
					savedBufferB[i] = defaultBuffers[i];
					savedBufferA[i] = defaultBuffers[i];
					savedBufferC[i] = defaultBuffers[i];
				}
				savedScreen = focusIndex;
				savedSubScreen = colorTheme;
				savedSelection = lastSelection;
				busyFlag = phase;
			}
			resetMenuState();
		}
		else {
			if (currentScreen == 1) {
				cursorRow = 1;
				menuIndex = 0;
			}
			if (autoPlay) {
				menuIndex = 0;
				dialogType = 0;
				if (keyLeftHeld) {
					dialogType = 1;
				}
				if (confirmRequest) {
					dialogType = 1;
				}
			}
		}
	}
	
	public final void hideNotify() {
		if (currentScreen == 63) {
			this.persistState(true);
		}
		setState(currentMusic);
		timersFrozen = 1;
		this.handleStateEvent(8);
	}
	
	protected final void keyPressed(final int keyCode) {
		this.queueKeyEvent(mapKeyToAction(keyCode), 1);
	}
	
	protected final void keyReleased(final int keyCode) {
		// The release queue holds 16 entries. When it is full, clearKeys is called before adding.
		if (eventCount >= 16) {
			this.clearKeys();
		}
		keyCodeQueue[eventCount++] = mapKeyToAction(keyCode);
	}
	
	/**
	 * Each key maps to a single bit. Unknown codes map to 0, so they change no key state.
	 */
	private static int mapKeyToAction(final int keyCode) {
		switch (keyCode) {
		case 48: {
			return 1;
		}
		case 49: {
			return 2;
		}
		case 50: {
			return 4;
		}
		case 51: {
			return 8;
		}
		case 52: {
			return 16;
		}
		case 53: {
			return 64;
		}
		case 54: {
			return 32;
		}
		case 55: {
			return 128;
		}
		case 56: {
			return 256;
		}
		case 57: {
			return 512;
		}
		case 42: {
			return 2048;
		}
		case 35: {
			return 1024;
		}
		case -7: {
			return 4096;
		}
		case -5: {
			return 65536;
		}
		case -6: {
			return 262144;
		}
		case -2: {
			return 131072;
		}
		case -1: {
			return 16384;
		}
		case -3: {
			return 32768;
		}
		case -4: {
			return 8192;
		}
		case 24: {
			return 1048576;
		}
		case 23: {
			return 524288;
		}
		default: {
			return 0;
		}
		}
	}

	private static InputStream openResourceStream(String path) {
		return (GloftNF11.instance).getClass().getResourceAsStream(new String(path));
	}
}
