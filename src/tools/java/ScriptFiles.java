/*
 * Builds every script as a list of numbered commands, turns jump labels into command indexes, and
 * writes the result to r.bin. r.bin also carries the shared text table, the quest texts and the
 * flag and portrait counts. A second file, s, holds the per-map table that binds actors or cells
 * to scripts. Texts are collected while the scripts are built, so every script must exist before
 * the text table is written. Script indexes come from the order of the add calls, and the map
 * table refers to scripts by those indexes.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The scripts: /r.bin (Flags.loadScript: the flag count, the texts the commands index, the quests,
 * the portrait count and every script's commands), /s (MapActors.loadScripts: per map, which
 * actor, or which cell when the actor is -1, runs which script) and the blank dialog portraits
 * /face0.png to /face12.png. Maps, cells and actor indexes are those of MapFiles; item and
 * equipment ids those of DataFile.
 *
 * Command numbers: 1 to 15, 18, 19 and 29 to 51 are GameController.runCommand's; 16, 17 and 20
 * to 24 are Flags' own (set a flag, jump when a flag has a value, jump, end, shop, save point,
 * hero values for portraits 11 and 12). Jumps name labels here; the file holds command indexes.
 *
 * Where the scripts are (map: actor):
 *   5: 0 the elder: the wolf quest (a choice and its branches, rewards, 韩志聪 leaves, chapter
 *      0 ends, off to map 6); once the quest is done, the next quest and chapter 2 ends.
 *   5: 1 the innkeeper: a night's rest (fade out, revive, the map reloaded in place, fade in),
 *      then chapter 4 ends.
 *   5: 2 the shopkeeper: the shop.  5: 3 the stone: the save point.
 *   5: 4 the hermit: the two paid abilities, then chapter 3 ends.  5: 5 the storyteller: chapter
 *      5 ends, then a picture and the text roll that ends at the title.
 *   6: 0 韩志聪: the wolf (camera pan, emote, the wolf walks), a scripted fight and its branches;
 *      after a win he joins again and chapter 1 ends.
 * Each chapter ends once, after the one before it (Script.chapter).
 */
public class ScriptFiles {

    // Flags
    static final int F_ANSWER = 0;           // answer of a yes/no choice: 0 yes, 1 no
    static final int F_CHOICE = 1;           // copy of GameData.lastChoice
    static final int F_ELDER = 2;            // 1 once the elder gave the wolf quest
    static final int F_RESULT = 3;           // result of the scripted fight: 1 lost
    static final int F_ACTOR = 4;            // an actor index, for the commands that take one from a flag
    static final int F_SWITCH = 5;           // a map switch read back
    static final int F_QUEST = 6;            // a quest state read back
    static final int F_DONE = 7;             // 1 when a quest is done (GameData.queryFlag)
    static final int F_JOINED = 8;           // 1 once 韩志聪 joined again
    static final int F_RESTED = 9;           // 1 while the night at the inn runs (the reload restarts the script)
    static final int F_STEAL = 10;           // answer to the 妙手空空 offer
    static final int F_FLY = 11;             // answer to the 御剑飞行 offer
    static final int F_SAVE = 12;            // answer at the save point
    static final int F_CHAPTER = 13;         // chapters ended so far (command 51), in story order
    /**
     * The size of the flag table written at the head of r.bin; the named flags above use slots 0
     * to 13.
     */
    static final int FLAG_COUNT = 32;

    /**
     * Each quest is a title and a description, written as two UTF strings in that order; its
     * position in this array is the quest's number.
     */
    static final String[][] QUESTS = {
            {"驱赶野狼", "村长托你赶走村外小路上的野狼。韩志聪已先去探路。"},
            {"前往临安城", "离开青石村，前往东北方的临安城，阻止刺客暗杀秦桧。"}};

    // Portraits: 0..3 the heroes, 4 the elder, 5 the innkeeper, 6 the hermit, 7 the storyteller,
    // 8 the stone's keeper, 9 the shopkeeper, 10 unused, 11 and 12 the elder again, printing a
    // level or a name after the text.
    static final int PORTRAITS = 13;

    /**
     * Static and shared by all scripts, so identical strings in different scripts share one index;
     * write clears both lists before building.
     */
    static final List<String> texts = new ArrayList<>();
    static final List<Script> scripts = new ArrayList<>();

    /** Index of a text, added on first use. */
    static int text(String s) {
        // A linear search, so a repeated string returns the index of its first occurrence.
        if (!texts.contains(s)) {
            texts.add(s);
        }
        return texts.indexOf(s);
    }

    /** One script: commands {number, arguments...}; a String argument is a label to jump to. */
    static class Script {
        /**
         * Arguments are either Integer values or String labels. labels maps a name to the index of
         * the command that follows the label call.
         */
        final List<Object[]> commands = new ArrayList<>();
        final Map<String, Integer> labels = new HashMap<>();

        Script c(int number, Object... args) {
            Object[] command = new Object[args.length + 1];
            command[0] = number;
            // Element 0 holds the command number, so the arguments start at element 1.
            System.arraycopy(args, 0, command, 1, args.length);
            commands.add(command);
            return this;
        }

        Script label(String name) {
            // The label points at the next command to be added, so a label placed last points one
            // past the final command. Reusing a name overwrites the entry, and the later label
            // wins.
            labels.put(name, commands.size());
            return this;
        }

        /**
         * say, tip and ask pass the text's table index, not the string itself.
         */
        Script say(int portrait, String s) { return c(2, text(s), portrait, 0); }
        Script tip(String s) { return c(3, text(s), 0, 20); }
        Script ask(int flag, String s) { return c(13, flag, text(s)); }
        Script set(int flag, int value) { return c(16, flag, value); }
        Script when(int flag, int value, String label) { return c(17, flag, value, label); }
        Script jump(String label) { return c(20, label); }
        Script end() { return c(21); }

        /** Ends chapter n (command 51) when chapters 0 to n - 1 have ended, and only then. */
        Script chapter(int n) {
            // Trace for n = 2: when F_CHAPTER is 2, the first jump goes to chapter2, which runs
            // command 51 with 2 and sets F_CHAPTER to 3. At any other value the second jump skips
            // to "chapter2 ended". Each n uses its own pair of labels, so one script can end
            // several chapters.
            return when(F_CHAPTER, n, "chapter" + n).jump("chapter" + n + " ended")
                    .label("chapter" + n).c(51, n).set(F_CHAPTER, n + 1).label("chapter" + n + " ended");
        }

        void write(SceneFile.Bytes b) {
            // For each command, the number and the argument count take one byte each, then each
            // argument takes an s16; a command number must fit in a byte.
            b.s(commands.size());
            for (Object[] command : commands) {
                b.b((Integer) command[0], command.length - 1);
                for (int i = 1; i < command.length; i++) {
                    Object arg = command[i];
                    // A String is resolved here to its label's command index. A missing label
                    // stops the build with an exception, so a mistyped label never reaches the
                    // file.
                    Integer value = arg instanceof String ? labels.get(arg) : (Integer) arg;
                    if (value == null) {
                        throw new IllegalStateException("no label " + arg);
                    }
                    b.s(value);
                }
            }
        }
    }

    static int add(Script s) {
        // The returned index is the number the map table in write refers to.
        scripts.add(s);
        return scripts.size() - 1;
    }

    static Script elder() {
        // Once the quest has been given (F_ELDER is 1), the script goes straight to after.
        // Otherwise it offers the quest, and a no (F_CHOICE 1) goes to refuse. Later, F_DONE 1
        // leads to thanks, and a switch read back as 1 into F_SWITCH leaves only the goodbye line.
        return new Script()
                .when(F_ELDER, 1, "after")
                .c(24, 0)
                .say(11, "羽诚贤侄，你的武艺如今已到")
                .say(4, "近来村外小路上常有野狼出没，伤了不少乡亲。村里的青壮都去临安城做工了，老夫年迈，"
                        + "只好拜托你。韩志聪已经先去村外探路，赶走野狼之后，你便可以启程去临安城闯荡一番。")
                .ask(F_ANSWER, "你愿意替村子赶走野狼吗？")
                .c(38, F_CHOICE)
                .when(F_CHOICE, 1, "refuse")
                .c(11, 0)
                .c(14, 0, 3)
                .c(36, 140)
                .c(15, 4, 30)
                .c(35, 2)
                .chapter(0)
                .c(44, 0, 0)
                .set(F_ELDER, 1)
                .tip("接受任务：驱赶野狼")
                .say(4, "这是三瓶金创药和一件夜行衣，你带在身上。老夫这就送你到村外。")
                .c(6)
                .c(8, 6)
                .label("refuse")
                .say(4, "唉，那你再好好想想吧。")
                .end()
                .label("after")
                .c(10, F_DONE, 0)
                .when(F_DONE, 1, "thanks")
                .say(4, "野狼就在村外小路的东南边，韩志聪在那里等你。")
                .end()
                .label("thanks")
                .c(43, F_SWITCH, 1)
                .when(F_SWITCH, 1, "bye")
                .c(44, 0, 1)
                .c(47)
                .say(4, "多谢你赶走了野狼！村里的野兽也都吓跑了。去临安城闯荡一番吧。")
                .c(11, 1)
                .c(14, 18, 2)
                .tip("接受任务：前往临安城")
                .chapter(2)
                .jump("end")
                .label("bye")
                .say(4, "临安城路途遥远，一路保重。")
                .label("end")
                .end();
    }

    static Script inn() {
        // On the first run F_RESTED is 0: the night starts, the flag becomes 1 and command 37
        // reloads the map, which starts the script again. The second run sees 1, jumps to morning,
        // clears the flag, revives the party and ends chapter 4.
        return new Script()
                .when(F_RESTED, 1, "morning")
                .c(49, 1, 1, 10 * 16, 4 * 16)
                .say(5, "客官一路辛苦，在小店住上一晚，明早又是精神抖擞。")
                .set(F_RESTED, 1)
                .c(6)
                .c(48)
                .c(37)
                .label("morning")
                .set(F_RESTED, 0)
                .c(7)
                .tip("休息了一晚，全队恢复了精神")
                .chapter(4)
                .end();
    }

    static Script shop() {
        // Only the greeting and command 22 with two zero arguments.
        return new Script()
                .say(9, "客官，小店货真价实，进来看看吧。")
                .c(22, 0, 0);
    }

    static Script savePoint() {
        // A no answer (F_SAVE 1) skips command 23 and goes straight to the end label.
        return new Script()
                .say(8, "在石碑前记下你的行程吧。")
                .ask(F_SAVE, "是否保存当前的进度？")
                .when(F_SAVE, 1, "end")
                .c(23)
                .label("end")
                .end();
    }

    static Script hermit() {
        // Each answer flag goes to the command right after its question: F_STEAL to 39 and F_FLY
        // to 40.
        return new Script()
                .say(6, "老夫有两门绝学：妙手空空与御剑飞行，有缘人方可领悟。")
                .ask(F_STEAL, "是否领悟妙手空空？信息费2元/次。")
                .c(39, F_STEAL)
                .ask(F_FLY, "是否领悟御剑飞行？信息费2元/次。")
                .c(40, F_FLY)
                .chapter(3)
                .end();
    }

    static Script storyteller() {
        // Chapter 5 ends before the question, so it ends even when the player declines the story.
        return new Script()
                .say(7, "列位看官，且听我说一段莲花池少年闯荡江湖的故事。")
                .chapter(5)
                .ask(F_ANSWER, "听完故事便回到标题画面，要听吗？")
                .when(F_ANSWER, 1, "end")
                .c(33, 7)
                .c(19, text("江湖路远，后会有期。|李羽诚与林梓玥辞别青石村，踏上了前往临安城的路。|（完）"))
                .label("end")
                .end();
    }

    /**
     * Branches: F_JOINED 1 goes to joined; a quest state of 0 goes to hello; a no to the fight
     * goes to later; a lost fight (F_RESULT 1) goes to lost. Only a win reaches the join and
     * chapter 1. In lost, 18 * 16 and 12 * 16 are the wolf's cell (18, 12) scaled by 16.
     */
    static Script zhicong() {
        // The wolf is actor 1 of map 6 at cell (18, 12); 韩志聪 is actor 0 at (6, 5).
        return new Script()
                .when(F_JOINED, 1, "joined")
                .c(9, F_QUEST, 0)
                .when(F_QUEST, 0, "hello")
                .say(2, "羽诚你来了！那头野狼就在东南边的树林旁，你看。")
                .c(5, 200, 79, 1)
                .c(42, F_ACTOR, 0)
                .c(41, 0, F_ACTOR, 10)
                .c(46, F_ACTOR, 32, 4, 1)
                .c(30)
                .c(45, F_ACTOR, 2)
                .c(1, 6)
                .c(29)
                .ask(F_ANSWER, "要和韩志聪一起去对付野狼吗？")
                .when(F_ANSWER, 1, "later")
                .c(31, 1, F_RESULT)
                .when(F_RESULT, 1, "lost")
                .c(32, F_ACTOR)
                .c(12, 0)
                .say(2, "野狼跑了！羽诚，我和你一起去临安城。")
                .c(4, 0, 4 * 16, 5 * 16, 4, 0, 1, 0)
                .c(30)
                .c(50, 0)
                .c(34, 2)
                .set(F_JOINED, 1)
                .tip("韩志聪加入了队伍")
                .chapter(1)
                .end()
                .label("lost")
                .c(48)
                .c(18, F_ACTOR, 2, 18 * 16, 12 * 16)
                .say(2, "这野狼好生凶猛，我们先歇口气再来。")
                .end()
                .label("later")
                .say(2, "准备好了再来找我。")
                .end()
                .label("hello")
                .say(2, "我在这里探路。你先去见见村长吧。")
                .end()
                .label("joined")
                .say(2, "走吧，去临安城！")
                .end();
    }

    static void write(File out) throws IOException {
        // The lists are static, so clearing them stops a second run in the same JVM from appending
        // duplicates and shifting indexes.
        texts.clear();
        scripts.clear();
        // The order of these calls fixes script indexes 0 to 6, which the map table below uses.
        int elder = add(elder());
        int inn = add(inn());
        int shop = add(shop());
        int save = add(savePoint());
        int hermit = add(hermit());
        int story = add(storyteller());
        int zhicong = add(zhicong());
        // Per map: {actor or -1, cell x, cell y, script}
        int[][][] maps = {
                {}, {}, {}, {}, {},
                {{0, 0, 0, elder}, {1, 0, 0, inn}, {2, 0, 0, shop}, {3, 0, 0, save}, {4, 0, 0, hermit},
                        {5, 0, 0, story}},
                {{0, 0, 0, zhicong}}};

        SceneFile.Bytes r = new SceneFile.Bytes();
        // r.bin layout: flag count, text table, quests as title and description pairs, portrait
        // count, then the scripts.
        r.s(FLAG_COUNT);
        // The scripts add their texts as they are built above.
        r.s(texts.size());
        for (String s : texts) {
            r.utf(s);
        }
        r.s(QUESTS.length);
        for (String[] quest : QUESTS) {
            r.utf(quest[0]).utf(quest[1]);
        }
        r.s(PORTRAITS);
        // Scripts are written in add order, so each script's position matches the index used in
        // the s table.
        r.s(scripts.size());
        for (Script s : scripts) {
            s.write(r);
        }
        r.save(new File(out, "r.bin"));

        SceneFile.Bytes s = new SceneFile.Bytes();
        // Seven maps. Maps 0 to 4 write only a zero count, map 5 has six entries and map 6 has
        // one, each entry four shorts.
        s.s(maps.length);
        for (int[][] entries : maps) {
            s.s(entries.length);
            for (int[] entry : entries) {
                s.s(entry);
            }
        }
        s.save(new File(out, "s"));

        // Portraits are written directly here rather than through SceneFile.BLANKS: one
        // transparent 40x57 image for each portrait number from 0 to 12.
        for (int i = 0; i < PORTRAITS; i++) {
            ImageIO.write(new BufferedImage(40, 57, BufferedImage.TYPE_INT_ARGB), "png", new File(out, "face" + i + ".png"));
        }
    }
}
