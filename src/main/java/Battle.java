/**
 * Battle – the battle scene. run() plays a whole fight.
 */
public class Battle {

    /** A side of the fight. */
    public static class Group {
        public int count;
        public Entity[] entries = new Entity[0];
    }

    /** The running battle. */
    public static Battle party;

    public Group allies = new Group();
    public Group foes = new Group();
    public int[] costs = new int[0];    // cost of each row of the skill list
    /** false: GameController suspends the menu scene around the fight. */
    public boolean keepsScene;
    /** 1 = defeat. */
    public int result;

    public Battle(GameCanvas canvas, Battle2 team, ActionQueue stage, int a, int b, int c, boolean d,
            Sprite[] sprites, ItemTable[] roles, Action[] actions) {
        // TODO: Battles
    }

    public void init() {
        // TODO: Battles
    }

    public void setBackground(int layer, String path) {
        // TODO: Battles
    }

    /** Plays the whole fight; returns when it ends. */
    public void run() {
        // TODO: Battles
    }
}
