/**
 * GameData – map actor and global game state
 *
 * One class in two roles. An instance is an actor on the map: the player, a party follower or
 * an NPC (the elements of MapActors.actors and of partyActors). The static part holds the
 * game-wide state and tables: the player actor, quests, shops, the experience table, dialog
 * portraits and the values that script dialogs print.
 */
public class GameData {

    // ------------------------------------------------------------------------
    //  Map actor
    // ------------------------------------------------------------------------
    public int posX, posY;                   // position on the map (world pixels); the camera follows the player's
    public int homeX, homeY;                 // position the actor was placed at
    public int velocityX, velocityY;         // movement per frame
    /**
     * setAnimation stores walking (4 to 7) and standing (0 to 3) animations here alike, and % 4
     * recovers the direction: 6 gives standing left, 2.
     */
    public int facing;                       // standing animation; facing % 4 or % 8 picks it
    public int steps;                        // steps walked since the last reset
    public int speed;                        // pixels per frame for scripted movement
    public int actorId;                      // kind of actor; 0 marks the ones script command 47 hides

    public boolean flipped;                  // drawn mirrored (facing left)
    public boolean visible;                  // drawn and taking part on the map
    public boolean moving;                   // walking (set by the script movement commands)
    public boolean scripted;                 // moved by the script rather than by keys
    public boolean active = true;            // cleared for the actor that started a battle

    /**
     * Set by follow; the actor's position starts on its leader's cell.
     */
    public GameData leader;                  // actor this one follows; null for the player

    public ImageSet image;                   // animation set; portraits draw theirs in dialogs

    // ------------------------------------------------------------------------
    //  Global state
    // ------------------------------------------------------------------------
    public static GameData   player;         // the actor the keys move and the camera follows
    public static GameData[] partyActors;    // map actor of each hero, indexed by hero id
    public static GameData   emoteActor;     // hidden when the emote wait of script command 41 ends

    public static boolean battlePending = false;   // a battle starts after this map frame
    public static int     encounterActor = -1;     // actor that started the battle, -1 for none
    public static int     stepCount = 0;           // steps counted towards the next encounter

    // Quests
    public static int        questCount = 0;       // non-null entries in quests
    /**
     * Length fixed by loadScript; null marks a free slot, and questCount is kept equal to the
     * non-null slots by startQuest, Flags.read and Flags.reset.
     */
    public static short[][]  quests;               // quest slots; element 0 is the quest id
    public static String[][] questTitles;          // {title, description} per quest id
    /**
     * Indexed by quest id, not by slot; startQuest only adds a quest whose state is still 0.
     */
    public static byte[]     questStates;          // per quest id: 0 unknown, 1 open, 2 done

    // Shops and offers
    /**
     * Per shop (GameController.shopIndex, which the script's shop command sets): [shop * 2] the
     * goods, [shop * 2 + 1][0] the special offer, an equipment id from 142. The goods are equipment
     * ids in list mode 0 and Action ids in mode 1 (GameController.shopListMode), so shop 0 opens
     * in mode 0 and shop 1 in mode 1.
     */
    public static short[][] shopLists = {
            {0, 1, 2, 3, 4, 28, 29, 30, 31, 56, 57, 84, 85},   // shop 0: weapons, robes, head, shoes
            {142},                                             // 龙纹剑
            {0, 1, 6, 7, 12, 18, 24},                          // shop 1: medicines and darts
            {148}};                                            // 龙纹甲
    public static short[]   shopIds = {0, 1, 6, 7, 24}; // Action ids sold during a fight (Battle)
    // Offer picture (a blank placeholder) and preview mode (0, 1, 2: the colour of its texts),
    // indexed (equipId - 142) / 3 for the offer items 142 to 161.
    public static String[]  offerTitles = {"/blank44x44.png", "/blank44x44.png", "/blank44x44.png",
            "/blank44x44.png", "/blank44x44.png", "/blank44x44.png", "/blank44x44.png"};
    /**
     * Example: equipment 148 gives (148 - 142) / 3 = 2, so the picture at offerTitles[2] and
     * preview mode offerTexts[2] = 2.
     */
    public static short[]   offerTexts = {0, 1, 2, 0, 1, 2, 0};

    // Tables
    // Experience for the next level, by level; length - 1 is the top level
    public static int[]   expTable = {0, 100, 220, 360, 520, 700, 900, 1120, 1360, 1620, 1900, 2200, 2520, 2860, 3220, 3600,
            4000, 4420, 4860, 5320, 5800, 6300, 6820, 7360, 7920, 8500, 9100, 9720, 10360, 11020, 11700};
    public static int[]   excludedMaps;      // maps that keep the current party chain
    // Hero level needed per ItemTable entry (the groups of six in data.bin)
    public static short[] requiredLevels = {1, 1, 3, 6, 10, 15, 1, 1, 3, 6, 10, 15, 1, 1, 3, 6, 10, 15,
            1, 1, 3, 6, 10, 15, 1, 3, 6, 10, 15, 20};
    public static GameData[] portraits;      // dialog portraits; 11 and 12 print a value after the text
    // Pictures and captions the opening tip of a fight picks from at random (Battle)
    public static String[] imagePaths = {"/tip0.png", "/tip1.png", "/tip2.png"};
    public static String[] captions = {"提示：普通攻击可以积攒杀气。", "提示：战斗中可以购买药品。",
            "提示：精力或杀气不足时无法施展技能。", "提示：战斗胜利后全队获得经验。"};

    // Dialog values
    public static int    levelValue;         // printed after the text by portrait 11
    public static String valueText;          // printed after the text by portrait 12
    public static int    lastChoice;         // last choice made, stored by script command 38

    // ------------------------------------------------------------------------
    //  Map actor behaviour
    // ------------------------------------------------------------------------

    /**
     * Starts an animation: 4 up, 5 down, 6 left (flipped), 7 right while walking; the facing
     * value picks the standing one.
     * @param animation animation index
     * @param hold      passed as false by every caller in GameController
     */
    public void setAnimation(int animation, boolean hold) {
        // The full index is kept, so a walking animation can later be turned back into its
        // standing pose with % 4.
        facing = animation;
        // Left (2, 6) draws the picture mirrored, right (3, 7) plain; up and down keep the flip.
        if (animation % 4 == 2) {
            flipped = true;
        } else if (animation % 4 == 3) {
            flipped = false;
        }
    }

    /** Stops the actor and clears its walking state after a map load. */
    public void resetState() {
        velocityX = 0;
        velocityY = 0;
        moving = false;
        scripted = false;
        // facing % 4 turns a walking animation back into the matching standing one and keeps the
        // direction and flip.
        setAnimation(facing % 4, false);
    }

    /**
     * Makes this actor walk behind another one. It starts on the other's cell and steps into the
     * cell the other leaves at each of its steps (MapActors.update).
     * @param actor the actor to follow
     */
    public void follow(GameData actor) {
        leader = actor;
        posX = actor.posX;
        posY = actor.posY;
        // Any earlier motion is dropped, and the follower takes the leader's direction as a
        // standing pose.
        velocityX = 0;
        velocityY = 0;
        setAnimation(actor.facing % 4, false);
    }

    /**
     * Shows an emote over this actor. Script command 41 then waits and hides GameData.emoteActor.
     * @param emote emote index
     */
    public void showEmote(int emote) {
        // The emote is an actor of its own ("/emote" + index), drawn one cell above this one.
        emoteActor = new GameData();
        // Each call replaces the previous emoteActor, so only one emote is held at a time.
        emoteActor.image = new ImageSet("/emote", emote, false);
        emoteActor.posX = posX;
        emoteActor.posY = posY - 16;
        emoteActor.visible = true;
    }

    // ------------------------------------------------------------------------
    //  Quests
    // ------------------------------------------------------------------------

    /** Adds a quest to the first free slot and marks it open; a quest already known stays. */
    public static void startQuest(int questId) {
        // A quest that is open (1) or done (2) is never added a second time.
        if (questStates[questId] != 0) {
            return;
        }
        // When every slot is taken the quest is not added and its state stays 0, so a later call
        // can try again.
        for (int index = 0; index < quests.length; index++) {
            if (quests[index] == null) {
                quests[index] = new short[]{(short) questId};
                questStates[questId] = 1;
                questCount++;
                return;
            }
        }
    }

    /** Marks a quest done. */
    public static void completeQuest(int questId) {
        // Only the state changes: an open quest keeps its slot, and a quest never started is
        // marked done without taking one.
        questStates[questId] = 2;
    }

    /**
     * Answers a script query about a quest: is it done?
     * @return the value stored into Flags.values: 1 for a quest done, else 0
     */
    public static byte queryFlag(int questId) {
        // An open quest (state 1) gives 0, so a script branching on this sees only finished
        // quests.
        return (byte) (questStates[questId] == 2 ? 1 : 0);
    }
}
