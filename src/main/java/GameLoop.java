/**
 * The match: its per-frame update and drawing, the players' play plans, the rules between
 * plays, and the way back to the menus.
 */
public final class GameLoop {
    public static void update() {
    }

    public static int[] createPlay(int kind, int unitKind) {
        int[] plan = new int[7];
        plan[0] = kind;
        plan[1] = unitKind;
        return plan;
    }

    public static void applyPlay(int[] plan, int unit) {
    }

    public static void stepUnit(int[] plan, int unit) {
    }

    public static void setPlayerColor(int unit) {
    }

    public static void resumeGame() {
    }

    public static void advanceState() {
    }
}
