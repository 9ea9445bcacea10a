import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Flags – script interpreter and flag store
 *
 * Loads the game script ("/r.bin") once, holds the script flags and texts, and advances the
 * script while GameController.subState is 0 by handing each command to
 * GameController.runCommand.
 */
public class Flags {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------
    public static byte[] values;             // script flags
    public static Vector texts;              // script texts (String)

    // ------------------------------------------------------------------------
    //  Script
    // ------------------------------------------------------------------------

    /**
     * Loads the script file: commands, texts and the flag count.
     * @param resourcePath path of the script file
     */
    public static void loadScript(String resourcePath) {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /** Runs script commands until one of them sets GameController.subState. */
    public static void update() {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    // ------------------------------------------------------------------------
    //  Save point
    // ------------------------------------------------------------------------

    /** Writes the flags to the save record. */
    public static void write(DataOutputStream out) throws IOException {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /** Reads the flags from the save record. */
    public static void read(DataInputStream in) throws IOException {
        // TODO: Script events: Flags, the map scripts and the save point
    }

    /** Clears the flags for a new game. */
    public static void reset() {
        // TODO: Script events: Flags, the map scripts and the save point
    }
}
