/**
 * GameData – map actor and global game state
 *
 * One class in two roles. An instance is an actor on the map: the player, a party follower or
 * an NPC (the elements of SoundManager.actors and of partyActors). The static part holds the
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
    public int facing;                       // standing animation; facing % 4 or % 8 picks it
    public int steps;                        // steps walked since the last reset
    public int speed;                        // pixels per frame for scripted movement
    public int actorId;                      // kind of actor; 0 marks the ones script command 47 hides

    public boolean flipped;                  // drawn mirrored (facing left)
    public boolean visible;                  // drawn and taking part on the map
    public boolean moving;                   // walking (set by the script movement commands)
    public boolean scripted;                 // moved by the script rather than by keys
    public boolean active = true;            // cleared for the actor that started a battle

    public GameData leader;                  // actor this one follows; null for the player

    public ImageSet image;                   // animation set; portraits draw theirs in dialogs

    // ------------------------------------------------------------------------
    //  Global state
    // ------------------------------------------------------------------------
    public static GameData   player;         // the actor the keys move and the camera follows
    public static GameData[] partyActors;    // map actor of each hero, indexed by hero id
    public static GameData   focused;        // hidden when the emote wait of script command 41 ends

    public static boolean battlePending = false;   // a battle starts after this map frame
    public static int     encounterActor = -1;     // actor that started the battle, -1 for none
    public static int     stepTimer = 0;           // steps counted towards the next encounter

    // Quests
    public static int        questCount = 0;       // non-null entries in quests
    public static short[][]  quests;               // quest slots; element 0 is the quest id
    public static String[][] questTitles;          // {title, description} per quest id
    public static byte[]     questStates;          // per quest id: 0 unknown, 1 open, 2 done

    // Shops and offers
    public static short[][] shopLists;       // [chapter * 2] goods, [chapter * 2 + 1][0] offer item
    public static short[]   shopIds;         // Action ids of the goods on sale
    public static String[]  offerTitles;     // offer image path, indexed (equipId - 142) / 3
    public static short[]   offerTexts;      // offer preview mode, indexed (equipId - 142) / 3

    // Tables
    public static int[]   expTable;          // experience for the next level; length - 1 is the top level
    public static int[]   excludedMaps;      // maps that keep the current party chain
    public static short[] requiredLevels;    // hero level needed per ItemTable entry
    public static GameData[] portraits;      // dialog portraits; 11 and 12 print a value after the text
    public static String[] imagePaths;       // pictures the loading panel picks from at random
    public static String[] captions;         // captions the loading panel picks from at random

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
        // TODO: The map: tile maps, actors and walking
    }

    /** Stops the actor and clears its walking state after a map load. */
    public void resetState() {
        // TODO: The map: tile maps, actors and walking
    }

    /**
     * Makes this actor walk behind another one.
     * @param actor the actor to follow
     */
    public void follow(GameData actor) {
        leader = actor;
        // TODO: The map: tile maps, actors and walking
    }

    /**
     * Shows an emote over this actor. Script command 41 then waits and hides GameData.focused.
     * @param emote emote index
     */
    public void showEmote(int emote) {
        // TODO: The map: tile maps, actors and walking
    }

    // ------------------------------------------------------------------------
    //  Quests
    // ------------------------------------------------------------------------

    /** Adds a quest to the first free slot and marks it open. */
    public static void startQuest(int questId) {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /** Marks a quest done. */
    public static void completeQuest(int questId) {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /**
     * Answers a script query about a quest.
     * @return the value stored into Flags.values
     */
    public static byte queryFlag(int questId) {
        // TODO: Script events: Flags, the map scripts and the save point
        return 0;
    }
}
