/*
 * Builds the battle screen with SceneFile: first one text-drawn digit strip, then fourteen panels
 * in the order Battle indexes them. It writes battle.bin beside blank PNG backgrounds, tip
 * pictures and a silent music track in the output directory. Panels are numbered by creation
 * order, and padTo fills slots so that the numbered items Battle reads land at fixed indexes.
 * Adding an item before a padded slot would shift every index after it. grid and digits build the
 * type 3 item used for icon columns and number rows.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the battle screen /battle.bin that Battle loads, with the panels it indexes (Battle.P_*)
 * and the items the ItemPanel methods of the fight set, the backgrounds /backgroup1, 3 and 4.png
 * that GameController picks from, the opening tip's pictures /tip0..2.png (GameData.imagePaths) and
 * the battle music, silent track 4. Every picture is a blank placeholder except the digit strip,
 * which is drawn text.
 */
public class BattleScene {

    /**
     * Plain RGB values without an alpha byte, passed as colours to the rect, line, list and text
     * items.
     */
    static final int WHITE = 0xffffff;
    static final int BLACK = 0x000000;
    static final int YELLOW = 0xffff00;
    static final int RED = 0xc00000;
    static final int DARK_RED = 0x800000;

    /** Cells of the digit strip, SysuiScene.GLYPHS: 0-9, '/' 10, '+' 11, '-' 12 and the dodge word 13-16. */
    static final int DIGIT_W = 6;
    static final int DIGIT_H = 8;

    public static void write(File out) throws IOException {
        SceneFile f = new SceneFile();
        // GLYPHS is split into single characters and each is drawn into one 6 by 8 cell, so cell n
        // holds glyph n.
        int digits = f.text("/battledigits.png", DIGIT_W, DIGIT_H, false, SysuiScene.GLYPHS.split(""));

        // 0 fighter boxes 0-7 (positions only: updateTeamSlots hides them), turn markers 8-15
        SceneFile.Panel team = f.panel(0);
        for (int i = 0; i < 8; i++) {
            team.add(SceneFile.Item.rect(0, 0, 1, 1, WHITE, false));
        }
        for (int i = 0; i < 8; i++) {
            team.add(SceneFile.Item.rect(0, 0, 6, 4, YELLOW, true));
        }

        // 1 a row of 18 items per hero (updateRowBars)
        int portraits = f.image(12, 16 * 4);
        SceneFile.Panel rows = f.panel(0);
        // There are three rows 25 pixels apart, at y 133, 158 and 183. Each is 24 tall, so a pixel
        // separates them. Each row adds exactly 18 items: 4 rects, 2 lines, 2 number rows, 8 bar
        // strips, the portrait and one digit.
        for (int i = 0; i < 3; i++) {
            int y = 133 + 25 * i;
            rows.add(SceneFile.Item.rect(0, y, 118, 24, 0x102040, true));
            rows.add(SceneFile.Item.rect(0, y, 117, 23, 0x6070c0, false));
            rows.add(SceneFile.Item.rect(69, y + 4, 47, 4, 0x808080, false));
            rows.add(SceneFile.Item.rect(69, y + 15, 47, 4, 0x808080, false));
            rows.add(SceneFile.Item.line(69, y + 12, 47, 0, 0x304080));
            rows.add(SceneFile.Item.line(22, y + 12, 44, 0, 0x304080));
            rows.add(digits(22, y + 2, 9, digits));
            rows.add(digits(22, y + 14, 9, digits));
            // HP bar, then energy bar: four strips each, whose width follows the value
            rows.add(SceneFile.Item.rect(70, y + 5, 46, 3, 0xd02020, true));
            rows.add(SceneFile.Item.rect(70, y + 5, 46, 1, 0xff8080, true));
            rows.add(SceneFile.Item.rect(70, y + 7, 46, 1, 0x901010, true));
            rows.add(SceneFile.Item.rect(70, y + 6, 46, 1, 0xe04040, true));
            rows.add(SceneFile.Item.rect(70, y + 16, 46, 3, 0x2040d0, true));
            rows.add(SceneFile.Item.rect(70, y + 16, 46, 1, 0x80a0ff, true));
            rows.add(SceneFile.Item.rect(70, y + 18, 46, 1, 0x102080, true));
            rows.add(SceneFile.Item.rect(70, y + 17, 46, 1, 0x4060e0, true));
            // The portrait shows one cell with no selecting counter, starting at offset 0.
            rows.add(grid(9, y + 4, 12, 16, portraits, 1, -1, 0, new int[]{0}, true));
            rows.add(digits(2, y + 8, 1, digits));
        }

        // 2 the numbers that rise over the fighters (layoutSlots), from each box 10 pixels up
        SceneFile.Panel popups = f.panel(10);
        for (int i = 0; i < 8; i++) {
            popups.add(digits(0, 0, 5, digits).move(0, 5, 0, 0, 0, -2));
        }

        // 3 the command ring: the list and its icons follow counter 0 (cycleIndex); the 杀气 gauge
        // and its value (refreshRageGauge)
        SceneFile.Panel command = f.panel(0).counters(1);
        command.add(SceneFile.Item.rect(120, 132, 56, 76, 0x201010, true));
        command.add(SceneFile.Item.list(134, 134, 30, 12, WHITE, YELLOW, 4, 0, "攻击", "技能", "物品", "购买"));
        command.add(SceneFile.Item.sprite(166, 136, 6, 60, f.image(6, 60), 0, 0, 0));
        command.add(digits(146, 198, 3, digits));
        command.add(SceneFile.Item.rect(165, 135, 7, 61, 0xff4040, false));
        command.add(SceneFile.Item.text(122, 195, 24, 12, "杀气", 0xff4040));
        command.add(grid(123, 134, 8, 12, f.image(16, 12 * 4), 4, 0, 8, new int[]{0, 1, 2, 3}, true));

        // 4 the target: name and HP (setTargetInfo)
        SceneFile.Panel target = f.panel(0);
        target.add(SceneFile.Item.text(2, 1, 100, 14, "", WHITE));
        target.add(digits(104, 4, 9, digits));

        // 5 who does what (setNameLabel)
        SceneFile.Panel label = f.panel(0);
        label.add(SceneFile.Item.text(30, 16, 130, 14, "", YELLOW));

        // 6 a skill's cost (showSkillCost: energy 0 or 杀气 1) or a price (showSelectedPrice: 3)
        SceneFile.Panel cost = f.panel(0).counters(1);
        // Four 8-pixel icons are stacked in one strip, and the single offset picks which one
        // shows.
        cost.add(grid(112, 24, 8, 8, f.image(8, 8 * 4), 1, -1, 0, new int[]{0}, true));
        cost.add(digits(122, 24, 5, digits));

        // 7 the message line (setFirstLine)
        SceneFile.Panel message = f.panel(0);
        message.add(SceneFile.Item.list(0, 1, 176, 12, YELLOW, YELLOW, 1, -1, ""));

        // 8 the frame behind the lists
        SceneFile.Panel window = f.panel(0);
        window.add(SceneFile.Item.rect(20, 20, 136, 100, 0xe8dcb0, true));
        window.add(SceneFile.Item.rect(20, 20, 135, 99, 0x604020, false));

        // 9 the skills: icon columns 0-3 and names 4 (setHints), the more-rows arrow 5 (showSkills)
        int icons = f.image(12, 12 * 5);
        SceneFile.Panel skills = f.panel(0).counters(1);
        for (int i = 0; i < 4; i++) {
            // All four columns start at the same spot with no offsets, so they draw nothing until
            // their offsets are filled.
            skills.add(grid(26, 38, 12, 12, icons, 5, -1, 0, new int[0], true));
        }
        skills.add(SceneFile.Item.list(40, 38, 100, 12, BLACK, RED, 5, 0, ""));
        skills.add(SceneFile.Item.sprite(144, 104, 8, 8, f.image(8, 8), 0, 0, 0));
        skills.add(SceneFile.Item.text(26, 22, 60, 14, "技能", DARK_RED));

        // 10 the items: names, the placeholder past them (setChapters), and their icons
        SceneFile.Panel items = f.panel(0).counters(1);
        items.add(SceneFile.Item.list(40, 38, 110, 12, BLACK, RED, 5, 0, "", "", "", "", ""));
        items.add(grid(26, 38, 12, 12, icons, 5, -1, 0, new int[]{0, 0, 0, 0, 0}, true));
        items.add(SceneFile.Item.text(26, 22, 60, 14, "物品", DARK_RED));

        // 11 the goods: names 8, prices 9, the more-rows mark 10, description 12 (setShopList)
        SceneFile.Panel shop = f.panel(0).counters(1);
        shop.add(SceneFile.Item.text(26, 22, 60, 14, "购买", DARK_RED));
        // padTo(8) fills indexes 1 to 7, so the names land at 8, the prices at 9 and the mark at
        // 10. padTo(12) then fills 11, so the description lands at 12.
        shop.padTo(8);
        shop.add(SceneFile.Item.list(28, 38, 76, 12, BLACK, RED, 4, 0, ""));
        shop.add(SceneFile.Item.list(106, 38, 46, 12, BLACK, RED, 4, 0, ""));
        shop.add(SceneFile.Item.rect(86, 88, 6, 3, BLACK, true));
        shop.padTo(12);
        shop.add(SceneFile.Item.text(26, 92, 124, 26, "", BLACK));

        // 12 how many to buy: name 5, count 10, total 11, money 12 (showPurchase)
        SceneFile.Panel purchase = f.panel(0);
        purchase.add(SceneFile.Item.text(26, 22, 80, 14, "购买数量", DARK_RED));
        purchase.add(SceneFile.Item.text(30, 58, 40, 14, "数量", BLACK));
        purchase.add(SceneFile.Item.text(30, 74, 40, 14, "总价", BLACK));
        purchase.add(SceneFile.Item.text(30, 90, 40, 14, "现有", BLACK));
        purchase.add(SceneFile.Item.text(26, 104, 124, 14, "方向键改变数量", DARK_RED));
        purchase.add(SceneFile.Item.list(30, 40, 120, 12, BLACK, BLACK, 1, -1, ""));
        // Items 0 to 4 are the fixed labels and 5 is the name. Padding to 10 fills 6 to 9, so the
        // count, total and money lists land at 10, 11 and 12.
        purchase.padTo(10);
        purchase.add(SceneFile.Item.list(76, 58, 70, 12, BLACK, BLACK, 1, -1, ""));
        purchase.add(SceneFile.Item.list(76, 74, 70, 12, BLACK, BLACK, 1, -1, ""));
        purchase.add(SceneFile.Item.list(76, 90, 70, 12, BLACK, BLACK, 1, -1, ""));

        // 13 the opening tip: caption 11 and picture 12 (showRandomTip)
        SceneFile.Panel tip = f.panel(0);
        tip.add(SceneFile.Item.rect(0, 0, 176, 208, BLACK, true));
        tip.add(SceneFile.Item.text(58, 16, 100, 14, "遭遇敌人！", YELLOW));
        // The backdrop is 0 and the heading 1. Padding fills 2 to 10, so the caption lands at 11
        // and the picture at 12.
        tip.padTo(11);
        tip.add(SceneFile.Item.list(8, 160, 160, 12, WHITE, WHITE, 1, -1, ""));
        tip.add(SceneFile.Item.sprite(28, 40, 120, 100, f.image(120, 100), 0, 0, 0));

        f.write(out, "battle.bin");
        // Only backgrounds 1, 3 and 4 are written, each the size of the 176 by 208 screen.
        for (int n : new int[]{1, 3, 4}) {
            png(out, "backgroup" + n + ".png", 176, 208);
        }
        for (int n = 0; n < 3; n++) {
            png(out, "tip" + n + ".png", 120, 100);
        }
        TitleScenes.writeSilentTrack(out, 4);
    }

    /** A row of cells from the digit strip, one per offset, none at first. */
    static SceneFile.Item digits(int x, int y, int cells, int image) {
        // Each cell is room for one character. There are no offsets, so the row starts empty, and
        // there is no selecting counter. The cells run left to right.
        return grid(x, y, DIGIT_W, DIGIT_H, image, cells, -1, 0, new int[0], false);
    }

    /**
     * A grid of w x h cells (type 3): cell k drawn from the strip at offsets[k], rows visible, the
     * counter that picks the selected cell (-1 none), drawn from selSrcX; stacked down when
     * vertical, else left to right.
     */
    static SceneFile.Item grid(int x, int y, int w, int h, int image, int rows, int counter, int selSrcX,
                               int[] offsets, boolean vertical) {
        SceneFile.Item i = new SceneFile.Item(3, x, y, w, h);
        // The block takes, in order: the image, the position again, two zeros, selSrcX, a zero,
        // the vertical flag, two zeros, rows, counter and the offset count, then the offsets
        // themselves.
        i.block.s(image, x, y, 0, 0, selSrcX, 0).z(vertical).s(0, 0, rows, counter, offsets.length).s(offsets);
        return i;
    }

    static void png(File dir, String name, int width, int height) throws IOException {
        // A fully transparent ARGB image of the given size, written as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name));
    }
}
