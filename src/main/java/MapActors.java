/*
 * Runs the walking part of the game on one map. loadActors and loadScripts read the map's records
 * from resources, then initActors and initScripts place the actors and the party and make the
 * script list usable; releaseActors and releaseScripts drop them before the next map. Each frame,
 * update moves scripted actors and, only in menu state 3, steps the party cell by cell from the
 * keys, while arrive turns a landing into a map change, a cell script or a random fight. paint
 * draws the actors through the TileMap view. The static map state is shared with GameController
 * and the save record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * MapActors – actors and scripts of the current map
 *
 * Loads the actors ("/a") and the map scripts ("/s") of one map, moves and draws the actors over
 * the TileMap, and keeps the map state that the save point stores. The TileMap passed in is also the camera that script command 5 moves.
 */
public class MapActors {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------
    public TileMap  camera;                  // the tile map; its target is moved by script command 5
    public String[] strings;                 // string bundle ("/z")

    /**
     * Filled by loadActors for the map whose index equals mapId and set to null by releaseActors;
     * update, paint and initActors need it loaded.
     */
    public GameData[] actors;                // actors of the current map; entries may be null
    /**
     * Null until loadScripts finds the map or initScripts puts in an empty table; startScript
     * needs it non-null.
     */
    private short[][] scripts;               // map scripts: {actor or -1, cell x, cell y, script}

    // Map state; static, as the save record (write, read) and a new game (reset) keep it
    public static int mapId;                 // index of the current map
    /**
     * Kept in one int, so there are at most 32 switches.
     */
    public static int switches;              // bit field of map switches (script commands 43, 44)
    public static int entryPoint;            // entry point the player starts at
    public static int direction;             // facing of the player at the entry point

    // The current map's block of "/a" (layout in src/tools/java/MapFiles.java)
    private int nameIndex;                   // bundle index of the map's name
    private int encounterStage = -1;         // stage of the random encounters; -1 for none
    private int encounterSteps;              // steps before a random encounter may come
    private short[][] entries;               // entry points: {cell x, cell y, facing}
    private short[][] exits;                 // exits: {cell x, cell y, map, entry point}
    private short[] stages;                  // stage each actor fights with; -1 for one who only talks

    // Cell offsets of the four directions: 0 up, 1 down, 2 left, 3 right (facing % 4)
    private static final int[] STEP_X = {0, 0, -1, 1};
    private static final int[] STEP_Y = {-1, 1, 0, 0};

    // ------------------------------------------------------------------------
    //  Constructor
    // ------------------------------------------------------------------------
    public MapActors(TileMap map, String[] strings) {
        camera = map;
        this.strings = strings;
    }

    // ------------------------------------------------------------------------
    //  Loading
    // ------------------------------------------------------------------------

    /**
     * Loads the actors, entry points and exits of the current map.
     * @param resourcePath path of the actor file
     * @param firstLoad    true only on the first map load, which also makes the heroes' map actors
     */
    public void loadActors(String resourcePath, boolean firstLoad) throws IOException {
        // The map is the one GameController loads (state 2 and script command 37).
        mapId = GameController.instance.mapIndex;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        // The excluded-map list heads the file and is read on every load so the stream reaches the
        // map blocks; it is only kept on the first load.
        int[] excluded = new int[in.readShort()];
        for (int index = 0; index < excluded.length; index++) {
            excluded[index] = in.readShort();
        }
        if (firstLoad) {
            // One map actor per hero ("/actor" + hero id); the first one leads until
            // GameController.buildPartyChain picks the team's leader.
            GameData.excludedMaps = excluded;
            // One actor per entry of Unit.all, so a hero's actor index matches its Unit index.
            GameData.partyActors = new GameData[Unit.all.length];
            for (int index = 0; index < Unit.all.length; index++) {
                GameData hero = new GameData();
                hero.image = new ImageSet("/actor", index, false);
                // At 4 pixels a frame a 16-pixel cell takes 4 frames, or 2 when flying doubles the
                // speed.
                hero.speed = 4;
                GameData.partyActors[index] = hero;
            }
            GameData.player = GameData.partyActors[0];
        }
        int maps = in.readShort();
        // Blocks are read in order and reading stops after block mapId; earlier blocks are read
        // only to skip past them, and the fields they set are overwritten by the later blocks.
        for (int map = 0; map < maps && map <= mapId; map++) {
            nameIndex = in.readShort();
            encounterStage = in.readShort();
            encounterSteps = in.readShort();
            entries = readTable(in, 3);
            exits = readTable(in, 4);
            short[][] table = readTable(in, 6);
            if (map == mapId) {
                // Actor record: {actorId, image, cell x, cell y, facing, stage or -1}.
                actors = new GameData[table.length];
                stages = new short[table.length];
                for (int index = 0; index < table.length; index++) {
                    GameData actor = new GameData();
                    actor.actorId = table[index][0];
                    actor.image = new ImageSet("/actor", table[index][1], false);
                    // Cells are 16 pixels, so cell (3, 7) starts at pixel (48, 112).
                    actor.homeX = table[index][2] << 4;
                    actor.homeY = table[index][3] << 4;
                    actor.setAnimation(table[index][4], false);
                    // stages runs in parallel with actors by index, which actorAt returns and
                    // update uses to look up the fight.
                    stages[index] = table[index][5];
                    actors[index] = actor;
                }
            }
        }
        in.close();
    }

    /** Reads a s16 count and that many records of s16 fields. */
    private static short[][] readTable(DataInputStream in, int fields) throws IOException {
        // Example: count 2 with 3 fields reads six shorts into two rows of three.
        short[][] table = new short[in.readShort()][fields];
        for (int index = 0; index < table.length; index++) {
            for (int field = 0; field < fields; field++) {
                table[index][field] = in.readShort();
            }
        }
        return table;
    }

    /**
     * Loads the scripts of a map.
     * @param resourcePath path of the script file
     * @param map          map index
     */
    public void loadScripts(String resourcePath, int map) throws IOException {
        // /s: s16 map count; per map s16 entry count, each entry s16 actor (-1 for a cell
        // trigger), s16 cell x, s16 cell y and s16 script index in /r.bin.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        int maps = in.readShort();
        for (int index = 0; index < maps; index++) {
            // Every map's block has to be read, since the file has no offsets; only the block for
            // the requested map is kept, and if none matches, scripts keeps its earlier value.
            short[][] mapScripts = new short[in.readShort()][4];
            for (int entry = 0; entry < mapScripts.length; entry++) {
                for (int field = 0; field < 4; field++) {
                    mapScripts[entry][field] = in.readShort();
                }
            }
            if (index == map) {
                scripts = mapScripts;
            }
        }
        in.close();
    }

    /** Places the loaded actors; runs after all three loads. */
    public void initActors() {
        // Actors return to their home cells on every load, so moves a script made on an earlier
        // visit are not kept.
        for (int index = 0; index < actors.length; index++) {
            GameData actor = actors[index];
            actor.posX = actor.homeX;
            actor.posY = actor.homeY;
            actor.visible = true;
        }
        // A map change from a script may name an entry point this map lacks.
        if (entryPoint >= entries.length) {
            // Example: an exit naming entry 3 on a map with two entries puts the party at entry 0.
            entryPoint = 0;
        }
        // Field 2 of an entry is the facing, used as the standing animation for every hero.
        direction = entries[entryPoint][2];
        // The whole party stands on the entry point; the chain unfolds as the leader walks.
        int[] position = entryPosition(entryPoint);
        for (int index = 0; index < GameData.partyActors.length; index++) {
            GameData hero = GameData.partyActors[index];
            hero.posX = position[0];
            hero.posY = position[1];
            // Zero velocity drops any step left half done on the last map, so update finds
            // everyone at rest on a cell boundary.
            hero.velocityX = 0;
            hero.velocityY = 0;
            hero.setAnimation(direction, false);
        }
        // nameIndex comes from the current map's block, read by loadActors.
        GameController.instance.showMessage(strings[nameIndex]);
    }

    /** Prepares the loaded scripts; runs after all three loads. */
    public void initScripts() {
        // A map load ends a camera pan that a script left (GameController.cameraMoving).
        GameController.cameraMoving = false;
        // A map that /s gives no entry runs no script.
        if (scripts == null) {
            scripts = new short[0][];
        }
    }

    /** Drops the actors of the current map. */
    public void releaseActors() {
        // After this, update, paint and initActors must not run until loadActors fills the arrays
        // again.
        actors = null;
        stages = null;
        entries = null;
        exits = null;
    }

    /** Drops the scripts of the current map. */
    public void releaseScripts() {
        scripts = null;
    }

    /**
     * Starts the script the current map gives to talking to an actor (actor >= 0) or to stepping
     * onto the cell (cellX, cellY) (actor -1): the script runs in state 9.
     * @return true when a script started
     */
    public boolean startScript(int actor, int cellX, int cellY) {
        for (int index = 0; index < scripts.length; index++) {
            short[] entry = scripts[index];
            // Actor entries match on the actor index alone; cell entries (actor -1) also need both
            // coordinates, so calls are (-1, x, y) from arrive and (actor, -1, -1) from the action
            // key. The first matching entry in file order wins.
            if (entry[0] == actor && (actor >= 0 || entry[1] == cellX && entry[2] == cellY)) {
                // A script starts on the shown map, whatever fade a script that changed the map
                // left.
                GameController.scriptIndex = entry[3];
                GameController.scriptCounter = 0;
                GameController.subState = 0;
                GameController.screenFaded = false;
                // The index, counter and sub-state are all set before the state change that runs
                // the script.
                GameController.instance.setMenuState(9);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of an entry point.
     * @param entry entry point index
     * @return {x, y} in world pixels
     */
    public int[] entryPosition(int entry) {
        // Cell to pixel: entry (2, 5) gives {32, 80}.
        return new int[]{entries[entry][0] << 4, entries[entry][1] << 4};
    }

    // ------------------------------------------------------------------------
    //  Frame
    // ------------------------------------------------------------------------

    /**
     * Moves the actors one frame. Actors a script moves walk towards GameController.targetX and
     * targetY; the scripted movement (subState 1) ends when none walks any more. On the map
     * (state 3) the keys move the party: the leader walks cell by cell and each follower steps
     * into the cell the one before it leaves.
     */
    public void update() {
        // Collects whether any scripted actor is still moving after this frame.
        boolean walking = false;
        for (int index = 0; index < actors.length; index++) {
            GameData actor = actors[index];
            if (actor != null && actor.scripted && actor.moving) {
                walkToTarget(actor);
                // Read after walkToTarget, so an actor that reached its target this frame no
                // longer counts.
                walking |= actor.moving;
            }
        }
        // A scripted walk in sub-state 1 ends on the first frame in which no actor walks.
        if (GameController.subState == 1 && !walking) {
            GameController.subState = 0;
        }
        // Outside state 3 only scripted moves run; the party and the keys are left alone.
        if (GameController.menuState != 3) {
            return;
        }
        GameData leader = GameData.player;
        boolean arrived = false;
        Party party = Party.current;
        // Members move by their velocity until both coordinates sit on a multiple of 16. Example:
        // speed 4 from x 32 reaches 48 after four frames and stops there.
        for (int index = 0; index < party.memberCount; index++) {
            GameData hero = GameData.partyActors[party.team[index]];
            if (hero.velocityX != 0 || hero.velocityY != 0) {
                hero.posX += hero.velocityX;
                hero.posY += hero.velocityY;
                // With speed 4 or 8 from a cell boundary, the position lands exactly on the next
                // multiple of 16; both axes are tested because only one of them moves.
                if ((hero.posX & 15) == 0 && (hero.posY & 15) == 0) {
                    hero.velocityX = 0;
                    hero.velocityY = 0;
                    hero.setAnimation(hero.facing % 4, false);
                    // Only the leader's landing counts, so followers landing cannot set off exits,
                    // scripts or fights.
                    arrived |= hero == leader;
                }
            }
        }
        // While the leader is between cells no key is read, so one step ends before the next
        // begins.
        if (leader.velocityX != 0 || leader.velocityY != 0) {
            return;
        }
        // Pixel to cell: x 50 is cell 3.
        int cellX = leader.posX >> 4;
        int cellY = leader.posY >> 4;
        // arrived is true only on the landing frame, so arrive runs once per finished step and not
        // on every frame the leader stands still.
        if (arrived && arrive(leader, cellX, cellY)) {
            return;
        }
        // The action key (5; the left soft key opens the system menu here) talks to the actor
        // the leader faces.
        int facing = leader.facing % 4;
        // If the faced cell has no shown actor or that actor has no talk script, the key falls
        // through to movement.
        if (GameCanvas.isPressed(0x100)) {
            int actor = actorAt(cellX + STEP_X[facing], cellY + STEP_Y[facing]);
            if (actor >= 0 && startScript(actor, -1, -1)) {
                return;
            }
        }
        int way = -1;
        // Up is tested first, so with several directions held, up beats down, left and right in
        // that order.
        if (GameCanvas.isHeld(1)) {
            way = 0;
        } else if (GameCanvas.isHeld(0x10)) {
            way = 1;
        } else if (GameCanvas.isHeld(0x40)) {
            way = 2;
        } else if (GameCanvas.isHeld(4)) {
            way = 3;
        }
        if (way < 0) {
            return;
        }
        // The leader turns even when the way is blocked, so pressing against a wall still changes
        // the facing.
        leader.setAnimation(way, false);
        int toX = cellX + STEP_X[way];
        int toY = cellY + STEP_Y[way];
        if (blocked(toX, toY)) {
            return;
        }
        int actor = actorAt(toX, toY);
        if (actor >= 0) {
            // Walking into an enemy starts its fight (state 15, then 5); anyone else blocks.
            if (stages[actor] >= 0) {
                // The index lines up with stages, as both come from the same actor table.
                encounter(actor, stages[actor]);
            }
            return;
        }
        // The target is the pixel position of the next cell; step also pulls each follower one
        // cell along the chain.
        step(leader, toX << 4, toY << 4);
    }

    /**
     * What the leader's arrival on a cell starts: an exit loads its map at its entry point, a
     * cell script runs, or a random encounter comes.
     * @return true when the map stops for it
     */
    private boolean arrive(GameData leader, int cellX, int cellY) {
        // The counts go up before any outcome, so exit and script cells also count towards an
        // encounter.
        leader.steps++;
        GameData.stepCount++;
        // Exits come before cell scripts and encounters; the first listed exit on the cell is
        // taken.
        for (int index = 0; index < exits.length; index++) {
            if (exits[index][0] == cellX && exits[index][1] == cellY) {
                GameController.instance.mapIndex = exits[index][2];
                entryPoint = exits[index][3];
                // The map index and entry point are set before the state change that loads the
                // map.
                GameController.instance.setMenuState(2);
                return true;
            }
        }
        if (startScript(-1, cellX, cellY)) {
            return true;
        }
        // After encounterSteps steps, each step meets the map's stage one time in four.
        if (encounterStage >= 0 && GameData.stepCount >= encounterSteps && MathUtil.randomInt(0, 3) == 0) {
            encounter(-1, encounterStage);
            return true;
        }
        return false;
    }

    /** Sets a fight up: GameController flashes the screen (state 15) and starts it (state 5). */
    private void encounter(int actor, int stage) {
        // Actor -1 marks a random fight; an index marks a fight with that map actor.
        GameData.encounterActor = actor;
        GameController.instance.stageIndex = stage;
        GameData.battlePending = true;
        // Resetting here makes the next random fight wait for encounterSteps steps again.
        GameData.stepCount = 0;
    }

    /**
     * Starts a step of a party actor into the cell at (x, y), one cell away or the actor's own;
     * whoever follows it steps into the cell it leaves.
     */
    private void step(GameData actor, int x, int y) {
        // A step into the actor's own cell does nothing, which also ends the follower chain when a
        // follower stands on its leader's cell, as after initActors.
        if (x == actor.posX && y == actor.posY) {
            return;
        }
        // Up and down are tested before left and right; for a one-cell move only one axis differs.
        int way = y < actor.posY ? 0 : y > actor.posY ? 1 : x < actor.posX ? 2 : 3;
        // 御剑飞行 doubles the party's pace: a cell takes half the frames.
        int speed = GameController.flyUnlocked ? actor.speed * 2 : actor.speed;
        actor.velocityX = STEP_X[way] * speed;
        actor.velocityY = STEP_Y[way] * speed;
        // way + 4 picks the walking animation; 0 to 3 are the standing ones that update sets again
        // on landing (facing % 4).
        actor.setAnimation(way + 4, false);
        Party party = Party.current;
        // Every member whose leader is this actor steps into the cell this actor leaves, using
        // posX and posY before they change; the recursion carries the move down the chain.
        for (int index = 0; index < party.memberCount; index++) {
            GameData hero = GameData.partyActors[party.team[index]];
            if (hero.leader == actor) {
                step(hero, actor.posX, actor.posY);
            }
        }
    }

    /** One frame of a scripted walk; each axis stops on the target. */
    private static void walkToTarget(GameData actor) {
        // An overshoot is clamped per axis: x 40 at velocity 6 towards target 44 moves to 46 and
        // is set back to 44.
        actor.posX += actor.velocityX;
        if (actor.velocityX > 0 && actor.posX >= GameController.targetX
                || actor.velocityX < 0 && actor.posX <= GameController.targetX) {
            actor.posX = GameController.targetX;
            actor.velocityX = 0;
        }
        actor.posY += actor.velocityY;
        if (actor.velocityY > 0 && actor.posY >= GameController.targetY
                || actor.velocityY < 0 && actor.posY <= GameController.targetY) {
            actor.posY = GameController.targetY;
            actor.velocityY = 0;
        }
        // Once both axes are settled the actor clears moving and scripted, which update reads for
        // its walking flag.
        if (actor.velocityX == 0 && actor.velocityY == 0) {
            actor.moving = false;
            actor.scripted = false;
            actor.setAnimation(actor.facing % 4, false);
        }
    }

    /** True for a cell outside the map or one whose cell data is not 0 (a wall). */
    private boolean blocked(int cellX, int cellY) {
        TileMap map = camera;
        // cellData is row-major: cell (3, 2) on a 20-wide map is index 43. The bounds are tested
        // first so the index stays inside the array.
        return cellX < 0 || cellY < 0 || cellX >= map.mapWidth || cellY >= map.mapHeight
                || map.cellData[cellY * map.mapWidth + cellX] != 0;
    }

    /** Index of the shown actor standing on the cell, or -1. */
    private int actorAt(int cellX, int cellY) {
        for (int index = 0; index < actors.length; index++) {
            GameData actor = actors[index];
            // Hidden or inactive actors are skipped, so they neither block nor talk; positions are
            // floored to cells, so a walking actor counts in the cell of its top-left pixel.
            if (actor != null && actor.visible && actor.active
                    && actor.posX >> 4 == cellX && actor.posY >> 4 == cellY) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Draws the visible actors over the map, placed by the camera: the map's actors, the party
     * with its leader on top, then the emote of script command 41.
     * @param updateActors true while the actors move this frame; the pictures have no frames to
     *                     step, so it changes nothing here
     */
    public void paint(boolean updateActors) {
        // Map actors draw first, then followers, then the leader, so the leader is on top where
        // pictures overlap.
        for (int index = 0; index < actors.length; index++) {
            GameData actor = actors[index];
            if (actor != null && actor.active) {
                draw(actor);
            }
        }
        Party party = Party.current;
        for (int index = 0; index < party.memberCount; index++) {
            GameData hero = GameData.partyActors[party.team[index]];
            if (hero != GameData.player) {
                draw(hero);
            }
        }
        draw(GameData.player);
        if (GameData.emoteActor != null) {
            draw(GameData.emoteActor);
        }
    }

    /** Draws a visible actor's picture standing on its cell (bottom centre at the cell's foot). */
    private void draw(GameData actor) {
        if (actor.visible) {
            // The view is subtracted, then 8 moves x to the cell's centre and 16 moves y to its
            // bottom edge. Example: an actor at (48, 112) with the view at (32, 96) draws with its
            // bottom centre at (24, 32). flipped is combined with the picture's own mirrored flag
            // in ImageSet.draw.
            actor.image.draw(camera.gameCanvas, actor.posX - camera.viewX + 8, actor.posY - camera.viewY + 16,
                    actor.flipped, false, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // ------------------------------------------------------------------------
    //  Save point
    // ------------------------------------------------------------------------

    /** Writes the map state to the save record. */
    public static void write(DataOutputStream out) throws IOException {
        // The player comes back at the entry point of the saved map (GameController saves the map).
        out.writeByte(entryPoint);
        out.writeInt(switches);
    }

    /** Reads the map state from the save record. */
    public static void read(DataInputStream in) throws IOException {
        // Same order and sizes as write: a byte for the entry point, then the int of switches;
        // mapId is not part of this record.
        entryPoint = in.readByte();
        switches = in.readInt();
    }

    /** Resets the map state for a new game. */
    public static void reset() {
        // A new game starts on map 5 (GameController.resetGame) at entry point 0.
        entryPoint = 0;
        // direction is left unchanged; initActors sets it from the entry point on the next load.
        switches = 0;
    }
}
