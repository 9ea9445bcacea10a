/*
 * Builds /m, /z and /a from one list of Map objects, then writes blank pictures. tiles() turns
 * each map's character grid into a /m block, and write() puts an offset table in front of the
 * blocks. /z stores the BUNDLE strings; /a stores each map's name, encounter settings and entry,
 * exit and actor tables. A map's number is its index in maps(), and exits name maps by that
 * number, so the order and the numbers must change together.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The map files: /m (the tile maps TileMap.load reads through ByteReader), /z (the string bundle:
 * the tile sheet's name and the map names MapActors shows on arrival), /a (the actors, entry
 * points and exits of each map, MapActors.loadActors) and their blank placeholder pictures:
 * the tile sheet tiles0.png, the actors /actorN.png and the emotes /emoteN.png.
 *
 * Positions are cells (x from the left, y from the top); in the game a cell is 16 x 16 pixels and
 * an actor's posX/posY is its cell times 16. Facing: 0 up, 1 down, 2 left, 3 right.
 *
 * Map 5, 青石村 (the start of a new game), 24 x 18 cells:
 *   entry 0 (5, 9) facing down (new game); entry 1 (22, 9) facing left (back from map 6);
 *   exit (23, 9) to map 6 entry 0. Walls: the border, a house (3..7, 3..6), a pond (14..17, 11..13).
 *   Actors: 0 (5, 12) the elder, 1 (10, 4), 2 (12, 7), 3 (19, 5), 4 (9, 14), 5 (20, 15): people
 *   who talk (actorId = index + 1); 6 (2, 9) an enemy (actorId 0) with stage 0.
 *   No random encounters.
 * Map 6, 村外小路, 24 x 18 cells:
 *   entry 0 (1, 9) facing right (from map 5); entry 1 (12, 9) facing down;
 *   exit (0, 9) to map 5 entry 1. Walls: the border, trees (8..9, 3..6) and (14..16, 11..14).
 *   Actors: 0 (6, 5) a traveller who talks (actorId 1); 1 (18, 12) an enemy (actorId 0), stage 1.
 *   Random encounters with stage 0: after 20 steps, one step in four.
 * Maps 0 to 4, 小屋, 12 x 14 cells: one room with walls around, entries 0 and 1 both (6, 7)
 *   facing down, no exit, no actor (a script has to take the player out).
 *
 * /m: u16 map count; s32 offset per map, entry n - 1 the start of map n (map 0 follows the table,
 * the last entry is the end of the file); per map s64 start and end time (0), u8 sheet of layer 0
 * and of layer 1 (bundle indexes), u16 width, u16 height, u8 tile width and height (16), s16 tile
 * per cell of layer 0 then of layer 1 (-1 empty), s8 cell data per cell (1 a wall, 0 free).
 * /z: s16 count, then UTF strings.
 * /a: s16 count + s16 ids of the maps that keep the party chain (GameData.excludedMaps); s16 map
 * count; per map s16 name (bundle index), s16 random encounter stage (-1 none), s16 steps before
 * one may come; s16 count + entry points {x, y, facing}; s16 count + exits {x, y, map, entry};
 * s16 count + actors {actorId, picture (/actorN.png), x, y, facing, stage (-1 for one who talks)}.
 */
public class MapFiles {

    /**
     * Index 0 is the tile sheet that both layers use (tiles writes sheet 0). Indexes 1 to 3 are
     * the names Map.name selects.
     */
    static final String[] BUNDLE = {"tiles0.png", "\u5c0f\u5c4b", "\u9752\u77f3\u6751", "\u6751\u5916\u5c0f\u8def"};

    /** One map: its cells ('#' a wall, anything else free), name, entries, exits and actors. */
    static class Map {
        /**
         * One string per row. Every row must be as wide as rows[0], because tiles() takes the
         * width from it.
         */
        String[] rows;
        int name;
        /**
         * -1 turns random encounters off. Otherwise it is a stage number, and encounterSteps is
         * the number of steps before an encounter may come.
         */
        int encounterStage = -1;
        int encounterSteps;
        /**
         * Entries are {x, y, facing}, exits {x, y, map, entry} and actors {actorId, picture, x, y,
         * facing, stage}. Each record is written as bare s16 values.
         */
        int[][] entries;
        int[][] exits;
        int[][] actors;
    }

    static Map room() {
        Map m = new Map();
        m.rows = new String[]{
            "############",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "############"};
        m.name = 1;
        // Both entry numbers lead to the same cell, so either one lands in the room.
        m.entries = new int[][]{{6, 7, 1}, {6, 7, 1}};
        m.exits = new int[0][];
        m.actors = new int[0][];
        return m;
    }

    static Map village() {
        Map m = new Map();
        // 'E' marks the exit cell in the border. Only '#' is a wall, so that cell stays walkable.
        m.rows = new String[]{
            "########################",
            "#......................#",
            "#......................#",
            "#..#####...............#",
            "#..#####...............#",
            "#..#####...............#",
            "#..#####...............#",
            "#......................#",
            "#......................#",
            "#......................E",
            "#......................#",
            "#.............####.....#",
            "#.............####.....#",
            "#.............####.....#",
            "#......................#",
            "#......................#",
            "#......................#",
            "########################"};
        m.name = 2;
        m.entries = new int[][]{{5, 9, 1}, {22, 9, 2}};
        // Leads to map 6, entry 0, which field() puts at (1, 9), just inside its own exit.
        m.exits = new int[][]{{23, 9, 6, 0}};
        // Six talkers with pictures 4 to 9 and stage -1, then one enemy (actorId 0, picture 10)
        // that fights stage 0.
        m.actors = new int[][]{
            // actorId, picture, x, y, facing, stage
            {1, 4, 5, 12, 0, -1},
            {2, 5, 10, 4, 1, -1},
            {3, 6, 12, 7, 2, -1},
            {4, 7, 19, 5, 1, -1},
            {5, 8, 9, 14, 0, -1},
            {6, 9, 20, 15, 2, -1},
            {0, 10, 2, 9, 3, 0}};
        return m;
    }

    static Map field() {
        Map m = new Map();
        m.rows = new String[]{
            "########################",
            "#......................#",
            "#......................#",
            "#.......##.............#",
            "#.......##.............#",
            "#.......##.............#",
            "#.......##.............#",
            "#......................#",
            "#......................#",
            "E......................#",
            "#......................#",
            "#.............###......#",
            "#.............###......#",
            "#.............###......#",
            "#.............###......#",
            "#......................#",
            "#......................#",
            "########################"};
        m.name = 3;
        m.encounterStage = 0;
        m.encounterSteps = 20;
        m.entries = new int[][]{{1, 9, 3}, {12, 9, 1}};
        // Returns to map 5, entry 1, at (22, 9) beside the village exit.
        m.exits = new int[][]{{0, 9, 5, 1}};
        m.actors = new int[][]{
            {1, 4, 6, 5, 1, -1},
            {0, 10, 18, 12, 2, 1}};
        return m;
    }

    static Map[] maps() {
        Map room = room();
        // One room object fills indexes 0 to 4; write only reads it, so the five blocks come out
        // identical. Indexes 5 and 6 must stay village and field, because their exits name those
        // numbers.
        return new Map[]{room, room, room, room, room, village(), field()};
    }

    static void write(File out) throws IOException {
        Map[] maps = maps();

        // /m
        byte[][] blocks = new byte[maps.length][];
        for (int i = 0; i < maps.length; i++) {
            blocks[i] = tiles(maps[i]);
        }
        SceneFile.Bytes m = new SceneFile.Bytes();
        m.s(maps.length);
        // Offsets count from the file start, past the 2-byte map count and 4 bytes per offset.
        // Each offset written is the end of block i, which is where block i + 1 starts. With 7
        // maps and 864-byte rooms, the first value is 30 + 864 = 894.
        int offset = 2 + 4 * maps.length;
        for (int i = 0; i < maps.length; i++) {
            offset += blocks[i].length;
            m.i(offset);
        }
        for (byte[] block : blocks) {
            m.raw(block);
        }
        m.save(new File(out, "m"));

        // /z
        SceneFile.Bytes z = new SceneFile.Bytes();
        z.s(BUNDLE.length);
        for (String s : BUNDLE) {
            z.utf(s);
        }
        z.save(new File(out, "z"));

        // /a
        SceneFile.Bytes a = new SceneFile.Bytes();
        // The list of maps that keep the party chain is empty.
        a.s(0);
        a.s(maps.length);
        for (Map map : maps) {
            a.s(map.name, map.encounterStage, map.encounterSteps);
            // Each table is an s16 count followed by its records.
            for (int[][] table : new int[][][]{map.entries, map.exits, map.actors}) {
                a.s(table.length);
                for (int[] record : table) {
                    a.s(record);
                }
            }
        }
        a.save(new File(out, "a"));

        // Pictures: the tile sheet (4 x 4 tiles), heroes 0-3, people 4-9, enemy 10, emotes 0-3.
        png(out, "tiles0.png", 64, 64);
        // Eleven actor pictures, 0 to 10, cover pictures 4 to 10 that the maps use.
        for (int i = 0; i <= 10; i++) {
            png(out, "actor" + i + ".png", 16, 24);
        }
        for (int i = 0; i < 4; i++) {
            png(out, "emote" + i + ".png", 16, 16);
        }
    }

    /** The map block of /m: tile 1 on walls and 0 elsewhere, an empty layer 1, 1 for walls. */
    static byte[] tiles(Map map) {
        // Block layout: 24 header bytes, then 2 bytes per cell per layer, then 1 byte per cell. A
        // 12 x 14 room takes 24 + 2 × 336 + 168 = 864 bytes.
        int w = map.rows[0].length();
        int h = map.rows.length;
        SceneFile.Bytes b = new SceneFile.Bytes();
        b.l(0).l(0).b(0, 0).s(w, h).b(16, 16);
        for (String row : map.rows) {
            for (int x = 0; x < w; x++) {
                b.s(row.charAt(x) == '#' ? 1 : 0);
            }
        }
        // Layer 1 holds -1 in every cell, so it has no tiles.
        for (int i = 0; i < w * h; i++) {
            b.s(-1);
        }
        for (String row : map.rows) {
            for (int x = 0; x < w; x++) {
                // Cell data is 1 for '#' and 0 for everything else, 'E' included.
                b.b(row.charAt(x) == '#' ? 1 : 0);
            }
        }
        return b.bytes();
    }

    static void png(File dir, String name, int w, int h) throws IOException {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name));
    }
}
