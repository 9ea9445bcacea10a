/*
 * Builds the title-sequence data into a given folder: three scene files, each a SceneFile of
 * images, panels and items, and two silent MIDI tracks. write runs the writers one after another;
 * each fills a fresh SceneFile and saves it under its own name, so they share no state. Panels and
 * items take their indexes from the order they are added, and the game finds them by those
 * indexes. Moving or inserting an add call therefore shifts every index after it, and padTo holds
 * the indexes the game reads in place.
 */
import java.io.File;
import java.io.IOException;

/**
 * The scenes from the launch to the cover menu, with the panels and items GameController indexes
 * there, and the silent music tracks MathUtil.playMusic plays:
 * <ul>
 * <li>/logo.bin: panel 0 the logo (updateLogo paints item 1 black and gives item 2 the picture of
 * item 3), played by ImageBank.play; panel 1 the music prompt (updateSoundPrompt).</li>
 * <li>/load.bin: panel 0 the loading bar, painted at the steps 0 to 10 (drawLoading).</li>
 * <li>/cover.bin (updateTitle, by titleState): panel 0 the press-any-key cover; panel 1 the five
 * entry menu, moved by its own up/down list, item 2 the entry list whose rows loadCover replaces;
 * panel 2 the help text, item 8 the text the handler scrolls line by line; panel 3 about; panel 4
 * the music setting (item 9 shows on or off); panel 5 the exit prompt.</li>
 * </ul>
 */
public class TitleScenes {

    static final int WHITE = 0xffffff;
    static final int BLACK = 0x000000;
    static final int YELLOW = 0xffff00;

    /** Length of the logo, in game frames (about 12 a second). */
    static final int LOGO_FRAMES = 24;
    /** The loading bar is painted at the steps 0 to 10. */
    static final int LOAD_STEPS = 10;
    /** Line pitch of the help text: the 12 pixel line of font 0 and 2 pixels between lines. */
    static final int HELP_LINE = 14;

    /**
     * Row order of the entry menu; its length also sets the row count given to item 2 of panel 1.
     */
    static final String[] MENU = {"新的游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};

    static final String HELP = "【按键说明】|方向键或2、4、6、8键：行走、选择。|5键或左软键：确定。"
            + "|右软键：返回、取消。|地图中按右软键：打开队伍菜单。|地图中按左软键：打开系统菜单。"
            + "|1、3键：切换人物。|【游戏说明】|在地图上行走会遇到敌人，战斗胜利可以获得经验和金钱。"
            + "|经验足够时人物升级，各项属性随之提升。|在商店中可以买卖装备和物品。"
            + "|剧情完成后，可以在剧情菜单中领取奖赏。";

    static final String ABOUT = "手机角色扮演游戏|版本 1.0|Playland 出品"
            + "|更多游戏心得，百万经典大作，尽在wap.playland.example";

    /**
     * Output names are logo.bin, load.bin, cover.bin, music0.mid and music3.mid, all inside out.
     */
    static void write(File out) throws IOException {
        writeLogo(out);
        writeLoading(out);
        writeCover(out);
        // GameController plays track 3 on the map; track 0 is the current track at the start.
        writeSilentTrack(out, 0);
        writeSilentTrack(out, 3);
    }

    static void writeLogo(File out) throws IOException {
        SceneFile logo = new SceneFile();
        // The 96 by 48 picture is shared by items 2 and 3, both sized to match it.
        int picture = logo.image(96, 48);
        // 24 frames at about 12 a second give a logo of about two seconds.
        SceneFile.Panel p = logo.panel(LOGO_FRAMES);
        p.add(SceneFile.Item.rect(0, 0, 176, 208, WHITE, true));
        // Painted black by updateLogo; the white backdrop shows for the first two frames.
        p.add(SceneFile.Item.rect(0, 0, 176, 208, WHITE, true).range(2, LOGO_FRAMES));
        // The logo slides down from above the screen to y 64 between frames 4 and 12.
        p.add(SceneFile.Item.sprite(40, -48, 96, 48, picture, 0, 0, 0).move(4, 12, 40, 64, 0, 14));
        // Only the source of item 2's picture; never drawn.
        p.add(SceneFile.Item.sprite(40, 64, 96, 48, picture, 0, 0, 0).hidden());
        // Item 4 appears from frame 13, once the slide has stopped at frame 12. The slide runs
        // from y -48 to 64, which is 112 pixels, 14 a frame over the 8 frames from 4 to 12.
        p.add(SceneFile.Item.text(52, 124, 120, 20, "Playland 出品", WHITE).range(13, LOGO_FRAMES));

        SceneFile.Panel prompt = logo.panel(0);
        prompt.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        prompt.add(SceneFile.Item.text(24, 84, 140, 40, "是否开启游戏音乐？", WHITE));
        prompt.add(SceneFile.Item.text(5, 186, 40, 20, "是", WHITE));
        prompt.add(SceneFile.Item.text(155, 186, 20, 20, "否", WHITE));
        logo.write(out, "logo.bin");
    }

    static void writeLoading(File out) throws IOException {
        SceneFile load = new SceneFile();
        SceneFile.Panel p = load.panel(LOAD_STEPS);
        p.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        p.add(SceneFile.Item.text(40, 84, 120, 20, "正在加载……", WHITE));
        // Item 2 outlines the bar, starting 2 pixels up and left of the filled bar at x 33, y 112.
        // The bar's clip widens 11 pixels a step, so step 5 shows 55 of its 110 pixels.
        p.add(SceneFile.Item.rect(31, 110, 113, 9, WHITE, false));
        // The bar grows by 11 pixels a step, to its full 110 pixels at step 10.
        p.add(SceneFile.Item.rect(33, 112, 110, 6, YELLOW, true).clip(0, LOAD_STEPS, 11, 6));
        load.write(out, "load.bin");
    }

    static void writeCover(File out) throws IOException {
        SceneFile cover = new SceneFile();
        int picture = cover.image(176, 208);
        // Six rows of entry icons; loadCover shows rows 0, 1, 2, 5 and 4.
        int icons = cover.image(16, 108);

        // Panels take indexes 0 to 5 in the order they are made here, matching the list in the
        // class comment. This first one loops its 11 frames.
        SceneFile.Panel press = cover.panel(11).cyclic();
        press.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        press.add(SceneFile.Item.sprite(0, 0, 176, 208, picture, 0, 0, 0));
        // Shown only from frame 0 up to frame 6 of each 11 frame loop, so the prompt blinks.
        press.add(SceneFile.Item.text(52, 160, 110, 20, "按任意键开始", WHITE).range(0, 6));

        SceneFile.Panel menu = cover.panel(0).counters(1).upDown(0);
        menu.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        menu.add(SceneFile.Item.sprite(0, 0, 176, 208, picture, 0, 0, 0));
        // Item 2. The icon image holds six rows of 18 pixels (6 × 18 = 108), and the array starts
        // the five entries on rows 0 to 4 until loadCover replaces them.
        menu.add(SceneFile.Item.icons(50, 60, 16, 18, icons, 1, MENU.length, 0, WHITE, YELLOW,
                new int[]{0, 1, 2, 3, 4}, MENU));
        menu.add(SceneFile.Item.text(8, 186, 160, 20, "上下键选择，5键确定", WHITE));

        SceneFile.Panel help = cover.panel(0).counters(1);
        help.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        help.add(SceneFile.Item.text(8, 10, 160, 20, "游戏帮助", YELLOW));
        help.add(SceneFile.Item.rect(6, 36, 163, 124, WHITE, false));
        help.add(SceneFile.Item.text(8, 186, 160, 20, "上下键翻看，5键或右软键返回", WHITE));
        // Items 4 to 7 are filler, so the scrolling text lands at item 8. Its y starts at 40 and
        // drops 14 a step, reaching 40 - 20 × 14 = -240 after twenty lines.
        help.padTo(8);
        // Counter 0 scrolls the text up one line per step; the handler stops it at the lines
        // that fit in the box.
        help.add(SceneFile.Item.text(10, 40, 156, 120, HELP, WHITE, 0, 2)
                .move(0, 0, 10, 40 - 20 * HELP_LINE, 0, -HELP_LINE));

        SceneFile.Panel about = cover.panel(0);
        about.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        about.add(SceneFile.Item.text(8, 10, 160, 20, "关于游戏", YELLOW));
        about.add(SceneFile.Item.text(10, 40, 156, 130, ABOUT, WHITE));
        about.add(SceneFile.Item.text(140, 186, 35, 20, "返回", WHITE));

        SceneFile.Panel music = cover.panel(0);
        music.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        music.add(SceneFile.Item.text(8, 10, 160, 20, "音乐设置", YELLOW));
        music.add(SceneFile.Item.text(40, 84, 60, 20, "音乐：", WHITE));
        // Filler up to item 9, the on/off value the handler rewrites; it starts as the single on
        // row.
        music.padTo(9);
        music.add(SceneFile.Item.list(100, 82, 40, 18, WHITE, WHITE, 1, -1, "开"));
        music.add(SceneFile.Item.text(8, 186, 160, 20, "5键切换，右软键返回", WHITE));

        SceneFile.Panel exit = cover.panel(0);
        exit.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        exit.add(SceneFile.Item.text(24, 84, 140, 40, "确定退出游戏？", WHITE));
        exit.add(SceneFile.Item.text(5, 186, 40, 20, "确定", WHITE));
        exit.add(SceneFile.Item.text(140, 186, 35, 20, "取消", WHITE));
        cover.write(out, "cover.bin");
    }

    /**
     * A standard MIDI file of one track that holds nothing but a rest of four beats before its
     * end, so a looping player stays silent without spinning.
     */
    static void writeSilentTrack(File out, int track) throws IOException {
        // Built first because the track chunk's length field must carry its byte count, 5 here.
        byte[] events = new SceneFile.Bytes().b(0x83, 0x00, 0xff, 0x2f, 0x00).bytes();
        // Header chunk as the MIDI standard lays it out: length 6, format 0, one track, 96 ticks
        // per quarter note.
        new SceneFile.Bytes().b('M', 'T', 'h', 'd').i(6).s(0, 1, 96)
                .b('M', 'T', 'r', 'k').i(events.length).raw(events)
                .save(new File(out, "music" + track + ".mid"));
    }
}
