import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SoundManager – actors and scripts of the current map
 *
 * Despite its name this class holds no sound: it loads the actors ("/a") and the map scripts
 * ("/s") of one map, moves and draws the actors over the TileMap, and keeps the map state that
 * the save point stores. The TileMap passed in is also the camera that script command 5 moves.
 */
public class SoundManager {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------
    public TileMap  camera;                  // the tile map; its target is moved by script command 5
    public String[] imageNames;              // string bundle ("/z")

    public GameData[] actors;                // actors of the current map; entries may be null

    public int mapId;                        // index of the current map
    public int switches;                     // bit field of map switches (script commands 43, 44)
    public int entryPoint;                   // entry point the player starts at
    public int direction;                    // facing of the player at the entry point

    // ------------------------------------------------------------------------
    //  Constructor
    // ------------------------------------------------------------------------
    public SoundManager(TileMap map, String[] imageNames) {
        camera = map;
        this.imageNames = imageNames;
    }

    // ------------------------------------------------------------------------
    //  Loading
    // ------------------------------------------------------------------------

    /**
     * Loads the actors of the current map.
     * @param resourcePath path of the actor file
     * @param firstLoad    true only on the first map load
     */
    public void loadActors(String resourcePath, boolean firstLoad) throws IOException {
        // TODO: The map: tile maps, actors and walking
    }

    /**
     * Loads the scripts of a map.
     * @param resourcePath path of the script file
     * @param map          map index
     */
    public void loadScripts(String resourcePath, int map) throws IOException {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /** Places the loaded actors; runs after all three loads. */
    public void initActors() {
        // TODO: The map: tile maps, actors and walking
    }

    /** Prepares the loaded scripts; runs after all three loads. */
    public void initScripts() {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /** Drops the actors of the current map. */
    public void releaseActors() {
        // TODO: The map: tile maps, actors and walking
        actors = null;
    }

    /** Drops the scripts of the current map. */
    public void releaseScripts() {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /**
     * Starts the script the current map gives to talking to an actor (actor >= 0) or to stepping
     * onto the cell (cellX, cellY) (actor -1): the script runs in state 9.
     * @return true when a script started
     */
    public boolean startScript(int actor, int cellX, int cellY) {
        // TODO: Script events: Flags, the map scripts and the save point
        return false;
    }

    /**
     * Returns the position of an entry point.
     * @param entry entry point index
     * @return {x, y} in world pixels
     */
    public int[] entryPosition(int entry) {
        // TODO: The map: tile maps, actors and walking
        return new int[2];
    }

    // ------------------------------------------------------------------------
    //  Frame
    // ------------------------------------------------------------------------

    /** Moves the actors one frame. */
    public void update() {
        // TODO: The map: tile maps, actors and walking
    }

    /**
     * Draws the visible actors over the map.
     * @param updateActors true while the actors move this frame
     */
    public void paint(boolean updateActors) {
        // TODO: The map: tile maps, actors and walking
    }

    // ------------------------------------------------------------------------
    //  Save point
    // ------------------------------------------------------------------------

    /** Writes the map state to the save record. */
    public static void write(DataOutputStream out) throws IOException {
        // TODO: The map: tile maps, actors and walking
    }

    /** Reads the map state from the save record. */
    public static void read(DataInputStream in) throws IOException {
        // TODO: The map: tile maps, actors and walking
    }

    /** Resets the map state for a new game. */
    public static void reset() {
        // TODO: The map: tile maps, actors and walking
    }
}
