/*
 * Runs the game's event scripts as a small command interpreter. loadScript must run once before
 * anything else: it sizes the flags and the quest tables and fills the texts, the portraits and
 * each script's command and argument arrays. update then steps through the current script from
 * GameController's counter. It handles flags, jumps, ending, shop, save point and hero values
 * itself and passes every other command to GameController.runCommand. It stops once subState is
 * set or the menu state leaves 9. write and read move the flags and quest slots to and from a save
 * record in one fixed order, and reset clears them for a new game.
 */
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
 *
 * The running script is GameController.scriptIndex and its next command
 * GameController.scriptCounter (MapActors.startScript sets both; script command 37 sets the
 * counter back to 0, so a script that reloads the map starts over and branches on its flags).
 * The command numbers runCommand has no case for are handled here:
 * 16 flag a0 = a1; 17 go to command a2 when flag a0 == a1; 20 go to command a0; 21 end of the
 * script, back to the map; 22 open the shop with shopIndex a0 and shopListMode a1; 23 save
 * point (record 1); 24 GameData.levelValue and valueText from hero a0 (portraits 11 and 12).
 *
 * /r.bin: s16 flag count; s16 text count + UTF texts; s16 quest count + UTF title and UTF
 * description each; s16 portrait count (images "/face" + index + ".png"); s16 script count,
 * each s16 command count, each command u8 number, u8 argument count and s16 arguments.
 */
public class Flags {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------
    public static byte[] values;             // script flags
    public static Vector texts;              // script texts (String)

    /**
     * codes[s] and arguments[s] have one entry per command of script s, and update indexes both
     * with the same counter.
     */
    private static byte[][] codes;           // command numbers of each script
    private static short[][][] arguments;    // arguments of each script command
    /**
     * Kept between calls to update, so the answer to a command 13 is taken at the start of the
     * next call.
     */
    private static int lastCode;             // last command run; 13 makes the answer lastChoice

    // ------------------------------------------------------------------------
    //  Script
    // ------------------------------------------------------------------------

    /**
     * Loads the script file: commands, texts and the flag count.
     * @param resourcePath path of the script file
     */
    public static void loadScript(String resourcePath) {
        try {
            DataInputStream in = new DataInputStream(Flags.class.getResourceAsStream(resourcePath));
            // The flag count fixes the length of values, and read and write move exactly that many
            // bytes, so save records depend on it.
            values = new byte[in.readShort()];
            int count = in.readShort();
            texts = new Vector(count);
            for (int index = 0; index < count; index++) {
                texts.addElement(in.readUTF());
            }
            count = in.readShort();
            // One entry per quest id; the slots and states stay empty until startQuest or a save
            // record fills them.
            GameData.questTitles = new String[count][];
            GameData.questStates = new byte[count];
            GameData.quests = new short[count][];
            for (int index = 0; index < count; index++) {
                GameData.questTitles[index] = new String[]{in.readUTF(), in.readUTF()};
            }
            count = in.readShort();
            GameData.portraits = new GameData[count];
            for (int index = 0; index < count; index++) {
                GameData.portraits[index] = new GameData();
                // Portraits are built in file order, so portrait i shows image i of "/face".
                GameData.portraits[index].image = new ImageSet("/face", index, false);
            }
            count = in.readShort();
            codes = new byte[count][];
            arguments = new short[count][][];
            for (int script = 0; script < count; script++) {
                int length = in.readShort();
                codes[script] = new byte[length];
                arguments[script] = new short[length][];
                for (int command = 0; command < length; command++) {
                    codes[script][command] = in.readByte();
                    // The argument count is one unsigned byte, so a command has at most 255
                    // arguments.
                    short[] args = new short[in.readUnsignedByte()];
                    for (int arg = 0; arg < args.length; arg++) {
                        args[arg] = in.readShort();
                    }
                    arguments[script][command] = args;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Runs script commands until one of them sets GameController.subState. */
    public static void update() {
        GameController game = GameController.instance;
        // The answer is read from the flag that game.choiceFlag names, after command 13 paused the
        // script.
        if (lastCode == 13) {
            GameData.lastChoice = values[game.choiceFlag];
        }
        // Each call runs commands until one of them sets subState or leaves menu state 9, so the
        // script waits there for the next call.
        while (GameController.subState == 0 && GameController.menuState == 9) {
            int script = GameController.scriptIndex;
            int command = GameController.scriptCounter;
            // Running past the last command ends the script the same way command 21 does.
            if (command >= codes[script].length) {
                end();
                return;
            }
            // The counter moves on before the command runs, so a jump by 17, 20 or runCommand
            // overwrites it and takes effect.
            GameController.scriptCounter++;
            lastCode = codes[script][command];
            short[] args = arguments[script][command];
            switch (lastCode) {
                case 16:
                    // Flags are bytes, so args[1] keeps only its low 8 bits: 300 is stored as 44.
                    values[args[0]] = (byte) args[1];
                    break;
                case 17:
                    // The stored byte is signed when compared, so a flag set to 200 reads back as
                    // -56 and matches only -56.
                    if (values[args[0]] == args[1]) {
                        GameController.scriptCounter = args[2];
                    }
                    break;
                case 20:
                    GameController.scriptCounter = args[0];
                    break;
                case 21:
                    end();
                    return;
                case 22:
                    // The script ends in the shop, which goes back to the map.
                    end();
                    GameController.shopIndex = args[0];
                    GameController.shopListMode = args[1];
                    // Menu state 8 comes after end() set 3, so the shop takes over instead of the
                    // map.
                    game.setMenuState(8);
                    game.setScene(31);
                    return;
                case 23:
                    game.saveRecord(1);
                    break;
                case 24: {
                    Unit hero = Unit.all[args[0]];
                    GameData.levelValue = hero.level;
                    // The given name, as script command 15 prints it.
                    GameData.valueText = ((Item) hero).name.substring(1);
                    break;
                }
                default:
                    game.runCommand(lastCode, args);
                    break;
            }
        }
    }

    /** Ends the running script: the camera is the player's again and the map runs (state 3). */
    private static void end() {
        GameController.cameraMoving = false;
        GameController.instance.setMenuState(3);
    }

    // ------------------------------------------------------------------------
    //  Save point
    // ------------------------------------------------------------------------

    /** Writes the flags to the save record, then each quest's state and the quest slots. */
    public static void write(DataOutputStream out) throws IOException {
        // Flags, then quest states, then one short per quest slot; read takes them back in this
        // order and with the same lengths.
        out.write(values);
        out.write(GameData.questStates);
        for (int index = 0; index < GameData.quests.length; index++) {
            // A free slot is written as -1, and only element 0, the quest id, is saved.
            out.writeShort(GameData.quests[index] == null ? -1 : GameData.quests[index][0]);
        }
    }

    /** Reads the flags from the save record. */
    public static void read(DataInputStream in) throws IOException {
        // readFully fills arrays whose lengths loadScript set, so those lengths decide how many
        // bytes are read.
        in.readFully(values);
        in.readFully(GameData.questStates);
        // questCount is recounted from the slots that hold a quest id of 0 or more.
        GameData.questCount = 0;
        for (int index = 0; index < GameData.quests.length; index++) {
            short questId = in.readShort();
            GameData.quests[index] = null;
            if (questId >= 0) {
                GameData.quests[index] = new short[]{questId};
                GameData.questCount++;
            }
        }
    }

    /** Clears the flags for a new game. */
    public static void reset() {
        for (int index = 0; index < values.length; index++) {
            values[index] = 0;
        }
        // questStates and quests are both cleared over quests.length entries; loadScript gives
        // them the same length.
        for (int index = 0; index < GameData.quests.length; index++) {
            GameData.questStates[index] = 0;
            GameData.quests[index] = null;
        }
        GameData.questCount = 0;
        // Clearing lastCode stops a pending command 13 answer from carrying into the new game.
        lastCode = 0;
    }
}
