import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen canvas whose unit state lives in static parallel arrays. Unit data uses index side *
 * 8 + position, so side 1 position 2 is unit 10, while per-side arrays such as baseX and actorIds
 * use the side number directly.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * The index math below shifts by 3 instead of multiplying by this constant, so changing it
     * alone would break every (slot << 3) + position index; it must stay 8.
     */
    public static final int UNITS_PER_SIDE = 8;

    public static int centerY;
    public static int activeUnit;
    public static int difficulty2;
    public static int keyAction;
    public static int difficulty3;
    public static int frameCounter;
    public static int notoriety;
    public static int cameraX;
    public static int cameraY;
    public static boolean queued[];
    public static int queuedUnits[];
    private static int queueSize;
    public static int stage;
    public static int difficulty;
    public static int flags;
    public static byte[][] unitStats;
    public static int animCounts[];
    public static int[] posX;
    public static int[] posY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] unitSide;
    public static byte[] hp;
    public static int[] layerStartFrames;
    public static int attackRange[];
    public static int[] actionCount;
    public static int[][][] actions;
    public static int[] chosenAction;
    public static int[] spriteIndex;
    public static byte[] spriteGroup;
    public static int[] textureHeights;
    public static int[] unitFlags;
    public static AnimationPlayer[] animations;
    public static int[] clipStarts;
    public static int[] unitKind;
    public static int[][] pathX;
    public static int[][] pathY;
    public static int[] activeNodeIds;
    public static int[] groupBase;
    public static int[] baseX;
    public static int[] actorIds;
    public static int[] actorX;
    public static int[] actorY;
    public static boolean[] activeMask;
    public static int[] actorAngles;
    public static int[] actorSpeeds;
    public static short[][][] actorPaths;
    public static int[] groupKind;
    public static int[] groupPhase;
    public static int[] fieldA;
    public static int[] comboCounts;
    public static short[] comboIds;
    public static int pendingIndex;

    /**
     * Builds all 8 units of one side: it clears their old action tables, remaps clip types, builds
     * and applies a starting play, copies roster stats, places each unit in formation, and finally
     * pairs units with type-3 units. The loop reads clipStarts, unitKind and unitSide for this
     * side, so those must already hold values when it starts.
     */
    public static void initSlot(int slot, int comboId, int originX, int originY)
    {
        if (difficulty2 == 3)
        {
            markSelectableSlots(0, groupKind[0]);
        }
        // Per-slot formation offsets and animation counts (index = position slot 0..7)
        final int[] unitOffsetX    = { 50, -50, 120, -120, -120, 120, -50,  50};
        final int[] membersOffsetY = {180, 180, 150,  150,   45,  45, -30, -30};
        final int[] animCountTable = {  4,   4,  12,    6,    3,   9,   1,   1};

        // actorX[slot] is 0 while setup runs and becomes 3 only once both passes below have
        // finished.
        actorX[slot] = 0;
        baseX[slot] = originX;
        actorIds[slot] = originY;
        // actorY[slot] is reset to 0 here and then counts this side's queued kind-9 units.
        actorY[slot] = 0;

        comboIds[slot] = (short) comboId;
        actorAngles[slot] = 0;
        actorSpeeds[slot] = 0;
        activeNodeIds[slot] = -1;
        pendingIndex  = -1;
        final int clipSet;
        if (groupKind[slot] == 0)
        {
            clipSet = -180;
        }
        else
        {
            clipSet = 180;
        }

        loadUnitTemplate(slot, comboId);
        for (int slotIndex = 0; slotIndex < UNITS_PER_SIDE; slotIndex++)
        {

            int unit;
            int index = unit = (slot << 3) + slotIndex;
            chosenAction[index] = -1;
            // An actionCount of -1 skips this loop, so a unit with no previous table is cleared
            // without touching actions[index]. A positive count must not exceed the old array's
            // length.
            for (int p = 0; p < actionCount[index]; p++)
            {
                actions[index][p] = null;
            }
            actions[index] = null;
            actionCount[index] = -1;
            // The old tables are released before the new ones are allocated; System.gc is only a
            // request to collect them.
            System.gc();

            // Remap clip types depending on the side's group kind
            int u = unit;
            // The remap uses the group kind of the unit's own side, not groupKind[slot]; with kind
            // 0 a type 6 is kept, so only those units can take the type-6 case below and the
            // activeNodeIds branch further down.
            if (groupKind[unitSide[u]] == 0)
            {
                if (clipStarts[u] == 4)
                {
                    clipStarts[u] = 21;
                }
            }
            else
            {
                if (clipStarts[u] == 4)
                {
                    clipStarts[u] = 24;
                }
                if (clipStarts[u] == 6)
                {
                    clipStarts[u] = 10;
                }
            }
            // These remaps run for both group kinds and after the kind-specific ones above, so a 4
            // already turned into 21 or 24 is not changed again.
            if (clipStarts[u] == 14)
            {
                clipStarts[u] = 23;
            }
            if (clipStarts[u] == 12 || clipStarts[u] == 11)
            {
                clipStarts[u] = 13;
            }
            if (clipStarts[u] == 5)
            {
                clipStarts[u] = 22;
            }
            // Build the action table for the clip type and choose the starting action
            switch (clipStarts[u])
            {
                // chosenAction is a position in the table this case builds, so inserting or
                // reordering createPlay lines shifts the meaning of every chosenAction value set
                // in the same case.
                case 0:
                {
                    actionCount[u] = 7;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(7, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(8, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(15, unitKind[u]);
                    // For combo counts other than 0, 1, 3 and 5, chosenAction stays -1.
                    if (comboCounts[unitSide[u]] == 3 || comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 3;
                    }

                    else
                    {
                        switch (comboCounts[unitSide[u]])
                        {
                            case 0:
                                chosenAction[u] = 1;
                                break;
                            case 1:
                                chosenAction[u] = 0;
                                break;
                        }
                    }

                    break;
                }
                case 1:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(2, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][2] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(5, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(14, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 3 || comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 6;
                    }
                    else
                    {
                        // Unit kinds not listed here leave chosenAction at -1.
                        switch (unitKind[u])
                        {
                            case 9:
                                chosenAction[u] = 4;
                                break;
                            case 11:
                                chosenAction[u] = 3;
                                break;
                            case 8:
                                chosenAction[u] = 2;
                                break;
                            case 1:
                                chosenAction[u] = 0;
                                break;
                            case 0:
                                chosenAction[u] = 7;
                                break;
                        }
                    }

                    break;
                }
                case 2:
                {
                    actionCount[u] = 10;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(2, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(5, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][9] = GameLoop.createPlay(14, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 3 || comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 5;
                    }
                    else
                    {
                        if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                        {
                            chosenAction[u] = 8;
                        }

                        else
                        {
                            switch (unitKind[u])
                            {
                                case 9:
                                    chosenAction[u] = 4;
                                    break;
                                case 11:
                                    chosenAction[u] = 3;
                                    break;
                                case 8:
                                    chosenAction[u] = 2;
                                    break;
                                case 1:
                                    chosenAction[u] = 0;
                                    break;
                                case 0:
                                    chosenAction[u] = 4;
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 3:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(5, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(2, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(14, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 3 || comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 6;
                    }
                    else
                    {

                        switch (unitKind[u])
                        {
                            case 9:
                                chosenAction[u] = 0;
                                break;
                            case 11:
                                chosenAction[u] = 2;
                                break;
                            case 8:
                                chosenAction[u] = 2;
                                break;
                            case 1:
                                chosenAction[u] = 4;
                                break;
                            case 0:
                                chosenAction[u] = 7;
                                break;
                        }
                    }
                    break;
                }
                case 6:
                {
                    actionCount[u] = 7;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(12, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(4, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(6, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(20, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);

                    // This case reacts to a combo count of 2 alone, not 2 or 4.
                    if (comboCounts[unitSide[u]] == 2)
                    {
                        chosenAction[u] = 3;
                    }
                    else if (unitKind[u] == 12)
                    {
                        chosenAction[u] = 5;
                    }
                    else
                    {
                        chosenAction[u] = 0;
                    }

                    break;
                }
                case 7:
                {
                    actionCount[u] = 10;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(5, unitKind[u]);

                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(4, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    actions[u][6] = GameLoop.createPlay(2, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(6, unitKind[u]);

                    actions[u][9] = GameLoop.createPlay(14, unitKind[u]);
                    if (comboCounts[unitSide[u]] == 3 || comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 4;
                    }
                    else
                    {
                        if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                        {
                            chosenAction[u] = 8;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 9:
                                    chosenAction[u] = 0;
                                    break;
                                case 1:
                                    chosenAction[u] = 6;
                                    break;
                                case 11:
                                    chosenAction[u] = 3;
                                    break;
                                case 8:
                                    chosenAction[u] = 2;
                                    break;
                                case 0:
                                    chosenAction[u] = 7;
                                    break;
                            }
                        }
                    }

                    break;
                }
                case 8:
                {
                    actionCount[u] = 10;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(16, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(18, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(17, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(20, unitKind[u]);
                    actions[u][9] = GameLoop.createPlay(4, unitKind[u]);
                    // Only a combo count of 5 takes action 7 here; 3 falls through to the checks
                    // below.
                    if (comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 7;
                    }
                    else
                    {
                        if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                        {
                            chosenAction[u] = 4;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 7:
                                    chosenAction[u] = 0;
                                    break;
                                case 6:
                                    chosenAction[u] = 6;
                                    break;
                                case 4:
                                    chosenAction[u] = 2;
                                    break;
                                case 12:
                                    chosenAction[u] = 8;
                                    break;
                                case 5:
                                    chosenAction[u] = 1;
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 9:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(16, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(18, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][8] = GameLoop.createPlay(4, unitKind[u]);
                    if (comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 7;
                    }
                    else
                    {
                        if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                        {
                            chosenAction[u] = 4;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 7:
                                    chosenAction[u] = 0;
                                    break;
                                case 6:
                                    chosenAction[u] = 6;
                                    break;
                                case 4:
                                    chosenAction[u] = 2;
                                    break;
                                case 5:
                                    chosenAction[u] = 1;
                                    break;
                            }
                        }
                    }

                    break;
                }
                case 10:
                {
                    actionCount[u] = 9;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(16, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(18, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(13, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][8] = GameLoop.createPlay(4, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 3 || comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 3;
                    }
                    else
                    {
                        if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                        {
                            chosenAction[u] = 7;
                        }
                        else
                        {
                            switch (unitKind[u])
                            {
                                case 7:
                                    chosenAction[u] = 6;
                                    break;
                                case 6:
                                    chosenAction[u] = 0;
                                    break;
                                case 4:
                                    chosenAction[u] = 2;
                                    break;
                                case 5:
                                    chosenAction[u] = 1;
                                    break;
                            }
                        }
                    }

                    break;
                }
                case 12:
                case 13:
                {
                    actionCount[u] = 11;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(18, unitKind[u]);

                    actions[u][2] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(16, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][6] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][7] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][8] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][9] = GameLoop.createPlay(20, unitKind[u]);
                    actions[u][10] = GameLoop.createPlay(4, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                    {
                        chosenAction[u] = 4;
                    }
                    else
                    {
                        switch (unitKind[u])
                        {
                            case 7:
                            case 0:
                                chosenAction[u] = 0;
                                break;
                            case 6:
                                chosenAction[u] = 6;
                                break;
                            case 4:
                                chosenAction[u] = 1;
                                break;
                            case 5:
                                chosenAction[u] = 3;
                                break;
                            case 12:
                                chosenAction[u] = 9;
                                break;
                        }

                    }

                    break;
                }
                case 15:
                case 17:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(10, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(8, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(4, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    // Type 15 always starts with action 0. Type 17 takes action 2 only when
                    // fieldA, the combo count and groupPhase of its side are 0, 0 and 3.
                    if (clipStarts[u] == 17)
                    {
                        if (fieldA[unitSide[u]] == 0 && comboCounts[unitSide[u]] == 0 && groupPhase[unitSide[u]] == 3)
                        {
                            chosenAction[u] = 2;
                        }

                        else
                        {
                            chosenAction[u] = 0;
                        }
                    }
                    else
                    {
                        chosenAction[u] = 0;
                    }

                    break;
                }
                case 16:
                {
                    actionCount[u] = 1;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(11, unitKind[u]);
                    chosenAction[u] = 0;
                    break;
                }

                case 18:
                case 19:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(17, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    chosenAction[u] = 0;
                    break;
                }

                case 21:
                {
                    actionCount[u] = 8;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(6, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(5, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][7] = GameLoop.createPlay(14, unitKind[u]);
                    if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                    {
                        chosenAction[u] = 2;
                    }

                    else
                    {
                        switch (unitKind[u])
                        {
                            case 9:
                                chosenAction[u] = 3;
                                break;
                            case 0:
                                chosenAction[u] = 5;
                                break;
                            case 8:
                                chosenAction[u] = 0;
                                break;
                            case 11:
                                chosenAction[u] = 1;
                                break;
                        }
                    }

                    break;
                }
                case 22:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];

                    actions[u][0] = GameLoop.createPlay(9, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(15, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(14, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4
                            || comboCounts[unitSide[u]] == 3)
                    {
                        chosenAction[u] = 2;
                    }
                    else
                    {
                        switch (unitKind[u])
                        {
                            case 0:
                                chosenAction[u] = 4;
                                break;
                            case 8:
                                chosenAction[u] = 0;
                                break;
                            case 11:
                                chosenAction[u] = 1;
                                break;
                        }
                    }

                    break;
                }
                case 23:
                {
                    actionCount[u] = 6;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(14, unitKind[u]);
                    actions[u][1] = GameLoop.createPlay(6, unitKind[u]);

                    actions[u][2] = GameLoop.createPlay(3, unitKind[u]);
                    actions[u][3] = GameLoop.createPlay(19, unitKind[u]);

                    actions[u][4] = GameLoop.createPlay(4, unitKind[u]);
                    actions[u][5] = GameLoop.createPlay(15, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 2 || comboCounts[unitSide[u]] == 4)
                    {
                        chosenAction[u] = 1;
                    }
                    else
                    {
                        chosenAction[u] = 0;
                    }
                    break;
                }
                case 24:
                {
                    actionCount[u] = 7;
                    actions[u] = new int[actionCount[u]][];
                    actions[u][0] = GameLoop.createPlay(14, unitKind[u]);

                    actions[u][1] = GameLoop.createPlay(19, unitKind[u]);
                    actions[u][2] = GameLoop.createPlay(3, unitKind[u]);

                    actions[u][3] = GameLoop.createPlay(13, unitKind[u]);
                    actions[u][4] = GameLoop.createPlay(15, unitKind[u]);

                    actions[u][5] = GameLoop.createPlay(1, unitKind[u]);
                    actions[u][6] = GameLoop.createPlay(4, unitKind[u]);

                    if (comboCounts[unitSide[u]] == 3 || comboCounts[unitSide[u]] == 5)
                    {
                        chosenAction[u] = 1;
                    }
                    else
                    {
                        switch (unitKind[u])
                        {
                            case 0:
                                chosenAction[u] = 5;
                                break;
                            case 6:
                                chosenAction[u] = 0;
                                break;
                            case 7:
                                chosenAction[u] = 3;
                                break;
                        }
                    }
                    break;
                }
                // Types with no case get no table, and actions[u] stays null.
                default:
                    break;
            }
            // Every unit reaching this call must have had a case build actions[u] and set
            // chosenAction; a type with no case leaves actions[u] null, and an unlisted kind or
            // combo count leaves -1, and either one makes this index fail.
            GameLoop.applyPlay(actions[u][chosenAction[u]], u);

            // Count earlier slots of the same clip type, then look up the matching roster entry
            int typeCopyOuter = clipStarts[(slot << 3) + slotIndex];
            int order = slotIndex;
            int slotCopy = slot;
            int sameTypeCount = 0;
            // Counts earlier positions on this side with the same type. For example, if positions
            // 0 and 3 are both type 3, position 3 gets sameTypeCount 1.
            for (int prev = 0; prev < order; prev++)
            {

                if (typeCopyOuter == clipStarts[(slotCopy << 3) + prev])
                {
                    sameTypeCount++;
                }
            }

            int attempt = 0;
            int found = -1;
            // With a bound of 1 only roster entry 0 is examined, so found ends as 0 or -1, and the
            // fallback below makes clipIndex 0 either way.
            while (attempt < 1)
            {
                short clip = actorPaths[slotCopy][attempt][1];
                int typeCopy = typeCopyOuter;
                switch (typeCopy)
                {

                    case 0:
                    {
                        if (clip == 0)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 1:
                    {
                        if (clip == 1)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 2:
                    {
                        if (clip == 2)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 3:
                    {
                        if (clip == 3)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 4:
                    {
                        if (clip == 4)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 5:
                    {
                        if (clip == 5)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 6:
                    {
                        if (clip == 6)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 7:
                    {
                        if (clip == 7)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 8:
                    {
                        if (clip == 8)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 9:
                    {
                        if (clip == 9)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 10:
                    {
                        if (clip == 10)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    // Types 11 and 12 were remapped to 13 above, so roster entries still stored
                    // under 11 or 12 must match here as well.
                    case 13:
                    {
                        if (clip == 13 || clip == 12 || clip == 11)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 14:
                    {
                        if (clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 15:
                    {
                        if (clip == 15)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 16:
                    {
                        if (clip == 16)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 17:
                    {
                        if (clip == 17)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 18:
                    {
                        if (clip == 18)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 19:
                    {
                        if (clip == 19)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    // Roster entries stored under 4 or 14 still match the remapped types 21, 23
                    // and 24.
                    case 21:
                    {
                        if (clip == 21 || clip == 4 || clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 22:
                    {
                        if (clip == 22)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 23:
                    {
                        if (clip == 23 || clip == 4 || clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                    case 24:
                    {
                        if (clip == 24 || clip == 4 || clip == 14)
                        {
                            found = attempt;
                        }
                        break;
                    }
                }
                // The loop stops early only when a match is found at the attempt equal to
                // sameTypeCount.
                if (found >= 0 && attempt == sameTypeCount)
                {
                    break;
                }
                attempt++;
            }
            int clipIndex = found;
            if (clipIndex < 0)
            {
                clipIndex = 0;
            }
            int idx = (slot << 3) + slotIndex;
            spriteIndex[idx] = clipIndex + slot;
            // The roster row must have at least 17 entries: column 0 for the group and columns 8
            // to 16 for the nine stats.
            spriteGroup[idx] = (byte) actorPaths[slot][clipIndex][0];
            // Each short is cast to a byte, so roster values outside -128 to 127 wrap around.
            unitStats[idx] = new byte[9];
            unitStats[idx][0] = (byte) actorPaths[slot][clipIndex][8];
            unitStats[idx][1] = (byte) actorPaths[slot][clipIndex][9];
            unitStats[idx][2] = (byte) actorPaths[slot][clipIndex][10];
            unitStats[idx][3] = (byte) actorPaths[slot][clipIndex][11];
            unitStats[idx][4] = (byte) actorPaths[slot][clipIndex][12];
            unitStats[idx][5] = (byte) actorPaths[slot][clipIndex][13];
            unitStats[idx][6] = (byte) actorPaths[slot][clipIndex][14];
            unitStats[idx][7] = (byte) actorPaths[slot][clipIndex][15];
            unitStats[idx][8] = (byte) actorPaths[slot][clipIndex][16];
            // The queue position comes from actorY[slot], which this method reset to 0, so this
            // side's kind-9 units fill entries 0, 1, 2 in position order. queueSize is never reset
            // here and keeps counting across calls.
            if (activeMask[slot] && unitKind[(slot << 3) + slotIndex] == 9)
            {
                int ordinal = actorY[slot];
                int unitRef = (slot << 3) + slotIndex;
                int entry = ordinal;

                queueSize++;
                queued[entry] = true;
                queuedUnits[entry] = unitRef;
                actorY[slot]++;
            }

            if (stage != 2)
            {
                // activeNodeIds[slot] was reset to -1 above; if several units qualify, the last
                // position wins. Because of the remap, only units whose side has group kind 0 can
                // still be type 6.
                if (clipStarts[(slot << 3) + slotIndex] == 6)
                {
                    activeNodeIds[slot] = (slot << 3) + slotIndex;
                    flags |= 1;
                }
            }

            targetX[(slot << 3) + slotIndex] = baseX[slot];
            // clipSet moves the whole formation 180 up for group kind 0 and 180 down otherwise.
            // For example, with base (100, 200) and kind 0, position 2 starts at (220, 170).
            targetY[(slot << 3) + slotIndex] = actorIds[slot] + clipSet;
            posX[(slot << 3) + slotIndex] = baseX[slot] + unitOffsetX[slotIndex];
            posY[(slot << 3) + slotIndex] = actorIds[slot] + membersOffsetY[slotIndex] + clipSet;
            int newUnit;
            reset(newUnit = (slot << 3) + slotIndex);
            textureHeights[newUnit] = 50;
            getAngleIndex(newUnit, 24);
            updateFacing(newUnit);
            // This replaces the target set a few lines above with path point 0, offset from the
            // base of the unit's own side; pathX and pathY need an entry 0 by this point.
            targetX[newUnit] = baseX[unitSide[newUnit]] + pathX[newUnit][0];
            targetY[newUnit] = actorIds[unitSide[newUnit]] + pathY[newUnit][0];
            setAnimation(newUnit, 0);
            hp[newUnit] = -1;
            // The play is applied a second time, after reset and the new targets; the guard skips
            // units whose chosenAction is still -1.
            if (chosenAction[newUnit] >= 0)
            {
                GameLoop.applyPlay(actions[newUnit][chosenAction[newUnit]], newUnit);
            }
            unitFlags[newUnit] |= 0x4000000;
            // Integer math truncates. For example, a stat of 50 gives 50 * 24 / 100 = 12. On side
            // 1 that becomes 14 at difficulty 1 and 16 at higher difficulties, where 12 * 140 /
            // 100 = 16.8 is truncated. A negative stat byte gives a negative range.
            attackRange[newUnit] = unitStats[newUnit][0] * 24 / 100;
            // Side 1 gets a range bonus scaled by difficulty
            if (unitSide[newUnit] == 1)
            {
                // Any difficulty other than 0 or 1, including negative values, takes the 140
                // percent branch.
                if (difficulty == 0) {
                    attackRange[newUnit] = attackRange[newUnit];
                } else if (difficulty == 1) {
                    attackRange[newUnit] = attackRange[newUnit] * 120 / 100;
                } else {
                    attackRange[newUnit] = attackRange[newUnit] * 140 / 100;
                }
            }
            // The partner is cleared here so that only the pairing pass below can set one.
            setPartner(newUnit, -1);
            // The count comes from the position, not the unit. For example, position 2 gets 12.
            animCounts[(slot << 3) + slotIndex] = animCountTable[slotIndex];
            setAnimation((slot << 3) + slotIndex, 0);
            updateAnimation((slot << 3) + slotIndex);
            // animations must already hold a player for every unit of this side.
            animations[(slot << 3) + slotIndex].advance();
            // Type 17 is never remapped, so this tests the loaded type. The type-8 shift reads
            // comboCounts[slot] rather than the unit's side.
            if (clipStarts[(slot << 3) + slotIndex] == 17)
            {
                targetY[(slot << 3) + slotIndex] -= 69;
            }

            else if (comboCounts[slot] == 5 && clipStarts[(slot << 3) + slotIndex] == 8)
            {
                targetY[(slot << 3) + slotIndex] += 116;
            }

        }

        // Pairing runs as a second pass so that clipStarts and pathX of every unit on this side
        // are final before any unit of the side is compared against them.
        for (int slotIndex = 0; slotIndex < UNITS_PER_SIDE; slotIndex++)
        {
            // Every unit of the side needs at least one action here, and action 0's array needs at
            // least 4 elements for the write further down.
            int[] steps = actions[(slot << 3) + slotIndex][0];
            int unit = (slot << 3) + slotIndex;
            int[] stepsCopy = steps;

            // Pair the unit with the outermost type-3 unit of its base group
            if (layerStartFrames[unit] >= 0)
            {
                // Only path point 0 is compared.
                int pad = 0;
                int findMin = 0;
                // A unit whose first path X is negative looks for the most negative type-3 unit,
                // otherwise for the most positive one. For example, with the unit at -30 and
                // type-3 units at -60, -20 and 40, it picks the one at -60.
                if (pathX[unit][pad] < 0)
                {
                    findMin = 1;
                }

                // Because bestX starts at 0, a type-3 unit at exactly 0 or on the other side of 0
                // is never picked; if none qualifies, bestIndex stays -1 and no partner is set. On
                // a tie the first one found is kept.
                int bestX = 0;
                int bestIndex = -1;
                for (int s = 0; s < UNITS_PER_SIDE; s++)
                {
                    if (clipStarts[(groupBase[unitSide[unit]] << 3) + s] == 3)
                    {
                        if (findMin == 1)
                        {
                            if (pathX[(groupBase[unitSide[unit]] << 3) + s][pad] < bestX)
                            {
                                bestX = pathX[(groupBase[unitSide[unit]] << 3) + s][pad];
                                bestIndex = s;
                            }
                        }

                        else
                        {
                            if (pathX[(groupBase[unitSide[unit]] << 3) + s][pad] > bestX)
                            {
                                bestX = pathX[(groupBase[unitSide[unit]] << 3) + s][pad];
                                bestIndex = s;
                            }
                        }
                    }
                }

                int targetSlot;
                if (bestIndex == -1)
                {
                    targetSlot = -1;
                }
                else
                {
                    targetSlot = (groupBase[unitSide[unit]] << 3) + bestIndex;
                }

                int chosen = targetSlot;
                if (chosen >= 0)
                {
                    setPartner(unit, chosen);
                    // This writes into action 0's step array, which is the same array held in
                    // actions[unit][0], whether or not action 0 is the chosen one.
                    stepsCopy[3] = 1;
                    // On pairing, bits 0x800 and 0x1 are cleared and bits 0x4000 and 0x1000 are
                    // set.
                    unitFlags[unit] &= ~0x801;
                    unitFlags[unit] |= 0x5000;
                }
            }

            // Type-3 units end this pass with targetX back at path point 0 from their side's base,
            // the same value set earlier; it is only assigned when it differs.
            if (layerStartFrames[unit] >= 0)
            {
                if (clipStarts[unit] == 3)
                {
                    if (targetX[unit] != pathX[unit][0] + baseX[unitSide[unit]])
                    {
                        targetX[unit] = pathX[unit][0] + baseX[unitSide[unit]];
                    }
                }
            }

        }
        actorX[slot] = 3;
    }
}
