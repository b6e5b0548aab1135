import com.nokia.mid.ui.FullCanvas;

/**
 * GameCanvas: 游戏主画布类
 * 继承 FullCanvas，负责单位的逐帧更新、玩家输入与 AI 战术选择
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // ===== 计时与全局状态 =====
    public static long currentTime;
    public static int frameCounter;
    public static int gameMode;
    public static int waveCount;
    public static int clearFrameCount;
    public static int actState;
    public static int homeTeam;
    public static int awayTeam;
    public static boolean freezeModeActive;
    public static byte[] atomBuffer;
    public static int rank;
    public static int enemyRank;
    public static int battleCountdown;
    public static int activeNode;
    static short[][][] teamDataCache;

    // ===== 场地线与阶段 =====
    public static int lineY;                 // 当前界线 Y
    public static int phaseState;            // 比赛阶段
    public static int matchMode;             // 比赛模式（4 时禁用部分战术）
    public static int selectedTarget;        // 最近一次传球目标单位
    public static int phaseDelay;
    public static boolean overrideReady;
    public static int remainingTries;        // 剩余次数
    public static boolean resultShown;
    public static boolean resultPending;
    public static int markerY;               // 标记线 Y（限制在 ±1141）

    // ===== 球 =====
    private static int ballThrower;          // 出球单位
    public static int ballX;
    public static int ballY;
    public static int ballTargetX;           // 球落点 X
    public static int ballTargetY;           // 球落点 Y
    public static int gameFlags;

    // ===== 单位数据（按单位索引） =====
    public static byte[][] unitAttributes;
    public static int[] unitStates;          // 动作状态
    public static int[] velocityX;
    public static int[] velocityY;
    public static int[] accelX;
    public static int[] accelY;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] targetX;             // 移动目标 X
    public static int[] targetY;             // 移动目标 Y
    public static int[] unitTeams;           // 所属队伍
    public static byte[] progressLevels;
    public static long[] cooldownTimers;     // 冷却计时（毫秒）
    /**
     * This holds a target index or -1. setAnimation 8 and the throw frame depend on it being set
     * before the release frame.
     */
    public static int[] passTargets;         // 传球目标单位，-1 为无
    public static int[] controlModes;        // 1 = 可由玩家控制
    public static int[] unitDirections;      // 默认朝向
    public static int[] planCounts;          // 战术数量
    public static int[][][] unitPlans;       // 战术表 [单位][序号][参数]
    public static int[] currentPlans;        // 当前战术序号
    public static boolean[] throwInProgress; // 出球动作进行中
    public static int[] unitFlags;           // 单位标志位
    public static AnimationPlayer[] animPlayer;          // 动画对象（按单位）
    public static int[] unitRoles;           // 场上角色
    public static int[] progressLimits;
    public static int[] unitTypes;
    public static boolean specialRoleEnabled;
    /**
     * This is set only in the player-input block and is not cleared anywhere else in this code.
     * setAnimation therefore sees the value from the latest input read, whichever unit it came
     * from.
     */
    private static boolean passRequested;    // 本帧按下了传球/出球键

    // ===== 队伍数据（按队伍索引） =====
    public static int[] ballCarriers;        // 持球单位，-1 为无
    public static int[] opponentTeams;
    public static int[] teamGoalY;
    public static boolean[] autoSwitch;      // 出球后自动切换控制单位
    public static int[] teamControl;         // 1 = 玩家队伍
    public static int[] teamStages;
    public static int[] teamCounters;
    public static int[] teamModes;
    public static int[] teamPlayTypes;

    /**
     * 单位逐帧更新：玩家控制、AI 战术选择或待机
     *
     * @param unit       单位索引
     * @param updateMode 更新方式（2=控制/AI，1/3=待机）
     * @param elapsed    经过时间（毫秒）
     */
    private static void update(int unit, int updateMode, long elapsed) {
        // 冷却计时递减，不低于 0
        if (cooldownTimers[unit] > 0L) {
            cooldownTimers[unit] -= elapsed;
            // With 30 ms left and 50 ms elapsed, the timer would reach -20. It is pinned to 0 so
            // it never goes negative.
            if (cooldownTimers[unit] < 0L) {
                cooldownTimers[unit] = 0L;
            }
        }
        // The early return also skips the ball-follow step and the clearing of flag bit 2 at the
        // end, so both keep their values while the unit is disabled.
        if (isUnitDisabled(unit)) {
            return;
        }
        // Modes 1 and 3 take the key-308 or idle branch, and mode 2 takes player control or AI.
        // Any other mode changes nothing except the steps at the end.
        if (updateMode != 3 && updateMode != 1) {
            if (updateMode == 2) {
                // Player input applies only when the unit is controllable and 0x8000 is clear.
                // Role 17 also needs team stage 3, and role 15 needs specialRoleEnabled. Any unit
                // that fails these tests is run by the AI scoring below instead.
                if (controlModes[unit] == 1 && (unitFlags[unit] & 0x8000) == 0
                        && (unitRoles[unit] != 17 || teamStages[unitTeams[unit]] == 3)
                        && (unitRoles[unit] != 15 || specialRoleEnabled)) {
                    // 玩家控制
                    switch (unitRoles[unit]) {
                        case 0:
                        case 17:
                            {
                                if ((unitFlags[unit] & 0x400) == 0) {
                                    if (teamModes[unitTeams[unit]] == 1) {
                                        if (ballCarriers[unitTeams[unit]] != unit && !throwInProgress[unit] && (unitFlags[unit] & 0x200) != 0) {
                                            break;
                                        }
                                        // 0x600 sets both 0x400 and 0x200. With 0x400 set, later
                                        // frames skip this whole block and go straight to
                                        // runDefaultBehavior.
                                        unitFlags[unit] |= 0x600;
                                        GameLoop.stepUnit(unitPlans[unit][0], unit);
                                        break;
                                    }
                                    // Only the carrier, a unit still throwing, or a unit without
                                    // 0x200 handles input here. Other units fall through to
                                    // runDefaultBehavior.
                                    if (ballCarriers[unitTeams[unit]] == unit || throwInProgress[unit] || (unitFlags[unit] & 0x200) == 0) {
                                        // A carrier that holds 0x200 and is below lineY loses its
                                        // input and gets 0x400, so from the next frame it runs
                                        // default behavior.
                                        if ((unitFlags[unit] & 0x200) != 0 && unitY[unit] > lineY) {
                                            clearInput();
                                            unitFlags[unit] |= 0x600;
                                        }
                                        if (unitStates[unit] == 16) {
                                            handleCatchState(unit);
                                        }
                                        // Without 0x200 and outside state 8, the unit only marks
                                        // 0x2000000 this frame.
                                        if ((unitFlags[unit] & 0x200) == 0 && unitStates[unit] != 8) {
                                            unitFlags[unit] |= 0x2000000;
                                            break;
                                        }
                                        // 512 is 0x200, so this test means the flag is set.
                                        if ((unitFlags[unit] & 0x200) == 512 && unitStates[unit] == 5) {
                                            setAnimation(unit, 7);
                                            break;
                                        }
                                        // States other than 8 read movement and pass keys. State 8
                                        // goes on to the throw handling below.
                                        if (unitStates[unit] != 8) {
                                            // 按键对应的队友标志位，-1 表示未选定
                                            long passMask = -1L;
                                            if (isKeyPressed(2048)) {
                                                passRequested = true;
                                                passMask = 16L;
                                            } else if (isKeyPressed(1)) {
                                                passRequested = true;
                                                passMask = 32L;
                                            } else if (isKeyPressed(1024)) {
                                                passRequested = true;
                                                passMask = 64L;
                                            } else if (isKeyPressed(65600)) {
                                                // This key picks its target through findPassTarget
                                                // and leaves passMask at -1, so the flag search
                                                // below does not run for it.
                                                passRequested = true;
                                                velocityX[unit] = 0;
                                                velocityY[unit] = 0;
                                                System.out.println(unit);
                                                setAnimation(unit, 8);
                                                clearInput();
                                                setPassTarget(unit, findPassTarget(unit, true));
                                            } else {
                                                passRequested = false;
                                                int advancing = 0;
                                                if (isKeyPressed(131968)) {
                                                    if (velocityY[unit] > 0) {
                                                        velocityY[unit] -= 3;
                                                    } else {
                                                        velocityY[unit] -= 3;
                                                    }
                                                } else if (isKeyPressed(16398)) {
                                                    advancing = 1;
                                                    if (velocityY[unit] < 0) {
                                                        velocityY[unit] += 3;
                                                    } else {
                                                        velocityY[unit] += 3;
                                                    }
                                                } else if (velocityY[unit] < 0) {
                                                    // With no vertical key held, speed moves 3 toward
                                                    // zero and is clamped so it does not overshoot. For
                                                    // example, -2 becomes 1 and is then set to 0. This
                                                    // method puts no upper limit on speed while a key is
                                                    // held.
                                                    velocityY[unit] += 3;
                                                    if (velocityY[unit] > 0) {
                                                        velocityY[unit] = 0;
                                                    }
                                                } else if (velocityY[unit] > 0) {
                                                    advancing = 1;
                                                    velocityY[unit] -= 3;
                                                    if (velocityY[unit] < 0) {
                                                        velocityY[unit] = 0;
                                                    }
                                                }
                                                if (isKeyPressed(32914)) {
                                                    if (velocityX[unit] > 0) {
                                                        velocityX[unit] -= 3;
                                                    } else {
                                                        velocityX[unit] -= 3;
                                                    }
                                                } else if (isKeyPressed(8744)) {
                                                    if (velocityX[unit] < 0) {
                                                        velocityX[unit] += 3;
                                                    } else {
                                                        velocityX[unit] += 3;
                                                    }
                                                } else if (velocityX[unit] < 0) {
                                                    velocityX[unit] += 3;
                                                    if (velocityX[unit] > 0) {
                                                        velocityX[unit] = 0;
                                                    }
                                                } else if (velocityX[unit] > 0) {
                                                    velocityX[unit] -= 3;
                                                    if (velocityX[unit] < 0) {
                                                        velocityX[unit] = 0;
                                                    }
                                                }
                                                // Flag bit 8 is set on every frame that reads
                                                // movement keys, whether or not the unit actually
                                                // moves.
                                                unitFlags[unit] |= 8;
                                                // Facing follows the vertical motion. Moving in the
                                                // advancing direction uses the unit's default
                                                // direction and animation 1; any other movement uses
                                                // direction 18 and animation 7.
                                                if (advancing != 0) {
                                                    setDirection(unit, unitDirections[unit]);
                                                    setAnimation(unit, 1);
                                                } else {
                                                    setDirection(unit, 18);
                                                    setAnimation(unit, 7);
                                                }
                                            }
                                            if (passMask != -1L) {
                                                velocityX[unit] = 0;
                                                velocityY[unit] = 0;
                                                setAnimation(unit, 8);
                                                clearInput();
                                                setPassTarget(unit, -1);
                                                // 在本队 8 名队员中找带有该标志的队友
                                                for (int mate = 0; mate < 8; mate++) {
                                                    // Units are stored eight per team, so team t owns
                                                    // global indices 8*t through 8*t+7. The first member
                                                    // with the bit wins. If no member has it, the pass
                                                    // target stays -1.
                                                    if ((unitFlags[8 * unitTeams[unit] + mate] & passMask) != 0L) {
                                                        setPassTarget(unit, mate);
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        // On the release frame the ball starts at the thrower, 23
                                        // below its Y. With a pass target, the throw aims at that
                                        // unit's target point, and control may switch to the
                                        // receiver.
                                        if (isThrowFrame(unit)) {
                                            if (passTargets[unit] >= 0) {
                                                aimAtUnit(unit, passTargets[unit], 60);
                                                aimAtPoint(unit, targetX[unit], targetY[unit]);
                                                if (autoSwitch[unitTeams[unit]]) {
                                                    setActiveUnit(passTargets[unit]);
                                                }
                                                selectedTarget = passTargets[unit];
                                            } else {
                                                targetX[unit] = 1140;
                                                targetY[unit] += unitY[unit] + 464;
                                            }
                                            ballX = unitX[unit];
                                            ballY = unitY[unit] + 23;
                                            ballThrower = unit;
                                            launchBall(targetX[unit], targetY[unit], 60);
                                            // The receiver's move target is copied from
                                            // ballTargetX/Y after the launch call, so it heads for
                                            // whatever landing point that call left.
                                            if (selectedTarget >= 0) {
                                                targetX[selectedTarget] = ballTargetX;
                                                targetY[selectedTarget] = ballTargetY;
                                            }
                                            // Releasing the ball leaves the team with no carrier
                                            // and clears 0x200. throwInProgress keeps the unit
                                            // passing the check above until its animation
                                            // finishes.
                                            ballCarriers[unitTeams[unit]] = -1;
                                            unitFlags[unit] &= ~0x200;
                                            throwInProgress[unit] = true;
                                        }
                                        // Setting state 0 also zeroes the unit's velocity, so the
                                        // thrower stops when the throw animation ends.
                                        if (animPlayer[unit].isFinished()) {
                                            setAnimation(unit, 0);
                                            throwInProgress[unit] = false;
                                        }
                                        break;
                                    }
                                }
                                runDefaultBehavior(unit);
                                break;
                            }
                        case 6:
                            // In state 17 a role-6 unit waits until key 64 is pressed or its team
                            // reaches counter 0, mode 1 and stage 0. It then starts play, takes
                            // 0x200 and hands control to its receiver. In other states it falls
                            // through to the role 15/18/19 handling.
                            if (unitStates[unit] == 17) {
                                if (!isKeyPressed(64) && (teamCounters[unitTeams[unit]] != 0 || teamModes[unitTeams[unit]] != 1 || teamStages[unitTeams[unit]] != 0)) {
                                    break;
                                }
                                beginPlay();
                                unitFlags[unit] |= 0x200;
                                setActiveUnit(getReceiver(unit));
                                break;
                            }
                            // 其余情况与 15/18/19 相同
                        case 15:
                        case 18:
                        case 19:
                            unitFlags[unit] |= 0x1000000;
                            runDefaultBehavior(unit);
                            break;
                        case 16:
                            GameLoop.stepUnit(unitPlans[unit][currentPlans[unit]], unit);
                            break;
                        default:
                            runDefaultBehavior(unit);
                            break;
                    }
                } else {
                    // AI：为每个战术打分，选出得分最高者
                    int bestScore = 0;
                    int bestPlan = 0;
                    for (int planIndex = 0; planIndex < planCounts[unit]; planIndex++) {
                        int[] plan = unitPlans[unit][planIndex];
                        int score;
                        switch (plan[0]) {
                            case 1:
                                {
                                    int total = 0;
                                    if (unitTypes[unit] == 0) {
                                        total += 80;
                                    }
                                    score = total;
                                    break;
                                }
                            case 2:
                                {
                                    int total = 0;
                                    if (plan[1] == 1) {
                                        total += 80;
                                    }
                                    if (Math.abs(unitX[unit]) < 736) {
                                        total += 5;
                                    }
                                    if (unit == getBallHolder()) {
                                        total += 6;
                                    }
                                    if (total > 100) {
                                        total = 100;
                                    }
                                    // plan[2] keeps the latest score of the plan, capped at 100
                                    // here. The maximum reachable is 80+5+6 = 91.
                                    plan[2] = total;
                                    score = total;
                                    break;
                                }
                            case 3:
                                {
                                    if (unit == getBallHolder()) {
                                        if (unitY[unit] >= teamGoalY[unitTeams[unit]]) {
                                            plan[2] = 98;
                                        } else {
                                            plan[2] = 90;
                                        }
                                    } else {
                                        plan[2] = 0;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 4:
                                {
                                    plan[2] = 0;
                                    int holder = getBallHolder();
                                    if (plan[1] == 11) {
                                        plan[2] += 80;
                                    }
                                    if (holder >= 0 && unitTeams[holder] == unitTeams[unit]) {
                                        plan[2] += 5;
                                    }
                                    if (holder >= 0 && holder != unit && unitTeams[holder] == unitTeams[unit] && unitY[holder] > lineY) {
                                        plan[2] += 5;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 5:
                                {
                                    plan[2] = 0;
                                    if (unit == getBallHolder()) {
                                        score = 0;
                                        break;
                                    }
                                    if (teamModes[unitTeams[unit]] != 3 && teamControl[unitTeams[unit]] == 0
                                            && (getBallHolder() == getTeamPasser(unitTeams[unit]) || getBallHolder() == -1)) {
                                        plan[2] += 50;
                                    }
                                    if (plan[1] == 9) {
                                        plan[2] += 30;
                                    }
                                    if (progressLevels[unit] < progressLimits[unit] - 1) {
                                        plan[2] += 20;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 6:
                                {
                                    plan[2] = 0;
                                    if ((teamModes[unitTeams[unit]] == 2 || teamModes[unitTeams[unit]] == 4)
                                            && (getBallHolder() < 0 || getBallHolder() >= 0 && unitTeams[getBallHolder()] != unitTeams[unit])) {
                                        plan[2] += 95;
                                    }
                                    if (getBallHolder() >= 0 && unitTeams[getBallHolder()] == unitTeams[unit]) {
                                        // This score can go negative: it is -95 when a teammate
                                        // holds the ball, so the plan cannot be chosen then.
                                        plan[2] -= 95;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 7:
                                {
                                    plan[2] = 0;
                                    if (teamModes[unitTeams[unit]] == 1) {
                                        plan[2] += 60;
                                    }
                                    if (((unitFlags[unit] & 2) != 0 || passTargets[unit] >= 0 || plan[4] < 40)
                                            && (teamPlayTypes[unitTeams[unit]] != 26 || progressLevels[unit] < progressLimits[unit] - 1
                                                    || unit != ballCarriers[unitTeams[unit]])) {
                                        plan[2] += 30;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 8:
                                {
                                    plan[2] = 0;
                                    if (teamModes[unitTeams[unit]] == 0) {
                                        plan[2] += 60;
                                    }
                                    if (unitAttributes[unit][0] != 0 && passTargets[unit] != unit && teamModes[unitTeams[unit]] != 26) {
                                        plan[2] += 30;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    // plan[2] is still updated in match mode 4, even though the
                                    // returned score of -1 keeps the plan from being chosen.
                                    score = matchMode == 4 ? -1 : plan[2];
                                    break;
                                }
                            case 9:
                                {
                                    plan[2] = 0;
                                    if (plan[1] == 8) {
                                        plan[2] += 80;
                                    }
                                    if (teamModes[unitTeams[unit]] != 3 && teamControl[unitTeams[unit]] == 0
                                            && getBallHolder() != getTeamPasser(unitTeams[unit]) && getBallHolder() >= 0
                                            && plan[1] == 9) {
                                        plan[2] += 20;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 10:
                                {
                                    plan[2] = 0;
                                    if (teamModes[unitTeams[unit]] == 2 || teamModes[unitTeams[unit]] == 4) {
                                        plan[2] += 40;
                                    }
                                    if (plan[3] == 0) {
                                        plan[2] += 60;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 11:
                                {
                                    plan[2] = 0;
                                    if (unitRoles[unit] == 16) {
                                        plan[2] += 95;
                                    }
                                    if (plan[2] > 100) {
                                        plan[2] = 100;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 12:
                                {
                                    plan[2] = 0;
                                    if (unit == getBallHolder() && plan[3] == 0) {
                                        plan[2] += 97;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 13:
                                {
                                    plan[2] = 0;
                                    if (plan[1] == 7 && passTargets[unit] == -1) {
                                        plan[2] += 50;
                                    }
                                    if (plan[4] == 1) {
                                        plan[2] += 41;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 14:
                                {
                                    plan[2] = 0;
                                    int holder = getBallHolder();
                                    if (plan[1] == 6 && holder >= 0 && unitTeams[holder] != unitTeams[unit]) {
                                        plan[2] += 80;
                                    }
                                    if (progressLevels[unit] < progressLimits[unit] - 1) {
                                        plan[2] += 5;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 15:
                                {
                                    plan[2] = 0;
                                    int opponentCarrier;
                                    if ((opponentCarrier = ballCarriers[opponentTeams[unitTeams[unit]]]) >= 0
                                            && (unitY[opponentCarrier] >= teamGoalY[unitTeams[unit]] - 23 || overrideReady)) {
                                        // This case is not capped at 100. With all three
                                        // conditions true it scores 285, which beats every capped
                                        // plan.
                                        plan[2] += 95;
                                    }
                                    if (teamPlayTypes[unitTeams[unit]] == 1 || teamPlayTypes[opponentTeams[unitTeams[unit]]] == 1) {
                                        plan[2] += 95;
                                    }
                                    if ((gameFlags & 8) != 0) {
                                        plan[2] += 95;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 16:
                                {
                                    plan[2] = 0;
                                    int holder = getBallHolder();
                                    if (plan[1] == 5 && holder >= 0 && unitTeams[holder] != unitTeams[unit]) {
                                        plan[2] += 85;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 17:
                                {
                                    plan[2] = 0;
                                    if (teamModes[unitTeams[unit]] == 3 || teamModes[unitTeams[unit]] == 5) {
                                        plan[2] += 50;
                                    }
                                    if (getBallHolder() < 0) {
                                        plan[2] += 50;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 18:
                                {
                                    plan[2] = 0;
                                    if (plan[1] == 4) {
                                        plan[2] += 50;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 19:
                                {
                                    plan[2] = 0;
                                    if ((teamModes[unitTeams[unit]] == 3 || teamModes[unitTeams[unit]] == 5)
                                            && (getBallHolder() >= 0 && unitTeams[getBallHolder()] == unitTeams[unit] || Math.abs(lineY) == Math.abs(-60000))) {
                                        plan[2] += 95;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            case 20:
                                {
                                    plan[2] = 0;
                                    if (unitTypes[unit] == 12) {
                                        plan[2] += 90;
                                    }
                                    score = plan[2];
                                    break;
                                }
                            default:
                                score = -1;
                                break;
                        }
                        // The comparison is strict, so when two plans tie, the lower index is
                        // kept. A score of -1 (an unknown plan kind, or plan kind 8 in match mode
                        // 4) can never be chosen.
                        if (bestScore < score) {
                            bestPlan = planIndex;
                            bestScore = score;
                        }
                    }
                    // applyPlay runs only when the chosen plan changes. stepUnit below runs every
                    // frame.
                    if (bestPlan != currentPlans[unit]) {
                        currentPlans[unit] = bestPlan;
                        GameLoop.applyPlay(unitPlans[unit][currentPlans[unit]], unit);
                    }
                    // 执行当前战术
                    GameLoop.stepUnit(unitPlans[unit][currentPlans[unit]], unit);
                    // Once 0x8000 is cleared, a unit with control mode 1 takes the player-input
                    // branch from the next frame on. Type 9 also needs 0x200 before the flag is
                    // cleared.
                    if ((unitFlags[unit] & 0x8000) != 0 && isPlayActive() && (unitTypes[unit] != 9 || (unitFlags[unit] & 0x200) != 0)) {
                        unitFlags[unit] &= ~0x8000;
                    }
                }
            }
        } else if (teamControl[unitTeams[unit]] == 1 && controlModes[unit] == 1 && isKeyPressed(308)) {
            // Pinning the target to the unit's current position keeps it from moving on after this
            // frame.
            runDefaultBehavior(unit);
            targetX[unit] = unitX[unit];
            targetY[unit] = unitY[unit];
            // Only a unit above the marker (smaller Y) ends the phase. It uses up one try and
            // resets both result flags.
            if (unitY[unit] < markerY) {
                phaseState = 3;
                phaseDelay = 22;
                remainingTries--;
                markerY += 116;
                resultShown = false;
                resultPending = false;
                // The marker moves 116 per success and stays within ±1141. For example, 1100
                // becomes 1216 and is then pinned to 1141. lineY is copied only after the clamp,
                // so it never leaves that range here.
                if (markerY < -1141) {
                    markerY = -1141;
                }
                if (markerY > 1141) {
                    markerY = 1141;
                }
                lineY = markerY;
            }
        } else {
            updateIdle(unit);
        }
        // 球跟随持球单位
        if (ballCarriers[unitTeams[unit]] == unit) {
            ballX = unitX[unit];
            ballY = unitY[unit];
        }
        // Bit 2 is cleared at the end of every update, so the plan-7 scoring and other checks only
        // see it in the first update after it is set.
        if ((unitFlags[unit] & 2) != 0) {
            unitFlags[unit] &= ~2;
        }
    }

    /**
     * 设置单位动作状态；状态 0 时速度清零
     *
     * @param unit  单位索引
     * @param state 新状态
     */
    public static void setAnimation(int unit, int state) {
        switch (state) {
            case 8:
                // 玩家队伍须本帧按下出球键才进入状态 8
                if (teamControl[0] == 0) {
                    if (passRequested) {
                        unitStates[unit] = state;
                    }
                    break;
                }
                unitStates[unit] = state;
                break;
            default:
                unitStates[unit] = state;
                break;
        }
        // Velocity is zeroed whenever the resulting state is 0. This includes the case where a
        // refused state-8 request leaves the unit at 0.
        if (unitStates[unit] == 0) {
            velocityX[unit] = 0;
            velocityY[unit] = 0;
        }
    }

    /**
     * 重置单位标志与速度、加速度
     *
     * @param unit 单位索引
     */
    private static void reset(int unit) {
        // The flags become 3, bits 1 and 2, and every other bit is cleared, including 0x200 and
        // 0x8000.
        unitFlags[unit] = 3;
        velocityX[unit] = 0;
        velocityY[unit] = 0;
        accelX[unit] = 0;
        accelY[unit] = 0;
    }

    /**
     * 判断单位是否处于不可打断的动作状态
     *
     * @param unit 单位索引
     */
    private static boolean isBusy(int unit) {
        // Returns true only for states 2, 3, 4, 10, 11, 12, 13, 41 and 42.
        if (unitStates[unit] != 3 && unitStates[unit] != 4 && unitStates[unit] != 2 && unitStates[unit] != 10 && unitStates[unit] != 11 && unitStates[unit] != 41 && unitStates[unit] != 42
                && unitStates[unit] != 12 && unitStates[unit] != 13) {
            return false;
        }
        return true;
    }
}
