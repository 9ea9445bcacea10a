/*
 * Builds the menu scene with SceneFile, one panel after another. The order of the panel and unused
 * calls fixes each panel's index, and the order of the add and padTo calls fixes each item's index
 * inside it. build first registers the shared images and keeps their indexes in fields that the
 * helper methods read, then fills panels 0 to 41; write saves the result as sysui.bin. The list,
 * grid, icons and particles helpers encode their type blocks directly, exposing options that
 * SceneFile's own factories fix.
 */
import java.io.File;
import java.io.IOException;

/**
 * /sysui.bin, the menu scene that New game and Continue load as GameController.scene. Every panel
 * GameController indexes is here, with its items at the indexes its setters and handlers use.
 * Coordinates are screen pixels (176x208); images are blank placeholders except the digit and
 * name strips, which are drawn text.
 *
 * <pre>
 * Panel  screen (caller)                         items (type: 1 rect, 0 line, 9 text, 4 text list,
 *                                                3 image grid, 16 icon list, 2 sprite, 13 particles)
 *  0  menu background and tab bar              0 backdrop, 1 tab bar, 2 tabs 4-list on cursor 0;
 *                                                left/right move cursor 0 (tab ring 0,17,18,42,10)
 *  1  first hero backdrop                      0 backdrop, 1-3 labels
 *  2  first hero (setHero)                     0 portrait 3-grid, 1 name 3-grid (offsets[0] = kind),
 *                                                2 life digits, 3 energy digits, 4 level digits,
 *                                                5-8 energy bar, 9-12 life bar (rects, width 0..70)
 *  3, 4  second hero, as 1, 2 one block lower
 *  5  stats backdrop                           0 backdrop, 1 stat names, 2 slot names
 *  6  stats (setStats)                         0-5 digits, 6 worn equipment 4-list (5 rows)
 *  7  option menu (setOptions)                 0 box, 1 border, 2 options 4-list on cursor 0;
 *                                                no key lists: the handlers set the cursor
 *  8  equipment choice (setEquipList)          0 box, 1 choices 4-list (rows = 5) on cursor 0, 2 border
 *  9  description box (setText)                0 box, 1 border, 2-3 unused, 4 text
 * 10  hero frame (setCompact)                  0 frame, 1-3 unused, 4 switch label (compact only)
 * 11  hint line (setHints)                     0 strip, 1 line, 2-3 unused, 4 hints 4-list on cursor 0;
 *                                                up/down move cursor 0
 * 12  slot selector                            0 slot names 4-list on cursor 0; up/down move cursor 0
 * 13  list scroll mark                         0 bar
 * 14  equipment comparison (showEquipCompare)  0-4 signed digits beside the stats
 * 15  chapter list (setChapters)               0 titles 4-list on cursor 0, 1 marks 3-grid on cursor 0
 * 16  notice (setMessage)                      0 box, 1 border, 2 text
 * 17  story or skill page (showStory,
 *     showDescription)                         0 box, 1 border, 2-3 unused, 4 title 4-list, 5 text
 * 18  quest page (showQuest)                   0 box, 1 border, 2 label, 3 line, 4 title 4-list, 5 text,
 *                                                6 page 4-list, 7 label, 8 state 4-list
 * 19  bag list (setList, setHasNext,           0 icons 3-grid, 1 names, 2 counts, 3 prices (4-lists),
 *     setHighlight)                              all on cursor 0, 7 rows; 4 next-arrow sprite
 * 20  target marks (setTargets, getChecked)    0-3 one mark per option row of panel 7
 * 21  quantity (showQuantity)                  0 box, 1 border, 2-4 labels, 5 name, 6-7 labels, 8 count,
 *                                                9-10 labels, 11 total (5, 8, 11: 4-lists)
 * 22  skill grid (setSkillIcons, showSkills)   0 icons 16-list on cursor 0 (2 columns), 1 arrow sprite
 * 23  money (setMoney)                         0 label, 1 digits
 * 24  unused
 * 25  script dialog                            0 box, 1 text (its lines are set by drawDialog), 2 border
 * 26  map message                              0 box, 1 border, 2 message 4-list
 * 27  tip (showTip)                            0 box, 1 tip 4-list, 2 border
 * 28  fade                                     0-7 black bands that cover the screen by time 16
 * 29  text roll                                0 backdrop, 1 text moving up a pixel a frame
 * 30  unused
 * 31  shop title                               0 title 3-grid (offsets[0] = list mode + 1), 1 label
 * 32  shop goods (setList, setHasNext)         as 19; 2 (counts) never drawn, the shop has none
 * 33  yes/no prompt (setPrompt)                0 box, 1 border, 2 title, 3 line, 4-5 key labels, 6 text
 * 34  special offer (showOffer)                0 box, 1 border, 2 title, 3 line, 4-5 key labels,
 *                                                6 picture frame, 7 name 4-list, 8 text, 9 unused,
 *                                                10 picture sprite, 11-12 sparkle particles, 13 line,
 *                                                14-15 unused, 16 price label 4-list, 17 price 4-list
 * 35  shop menu                                0 box, 1 border, 2 three entries on cursor 0 (handler)
 * 36  unused
 * 37  shop backdrop                            0 backdrop, 1 bar
 * 38  system menu                              0 box, 1 border, 2 title, 3 line, 4 six entries on
 *                                                cursor 0 (entry 3 the music label); up/down move it
 * 39  confirm dialog                           as 33; 6 text set by openConfirm
 * 40  equipment comparison (compareItems)      0 box, 1 border, 2 title, 3 stat names, 4 line,
 *                                                5 seven signed deltas 4-list, 6 key hint
 * 41  level-up summary (showLevelUp)           0 box; member k (0..3) at 1+15k: +0 name 4-list, +1 life
 *                                                digits, +2 energy digits, +3..+6 energy bar,
 *                                                +7..+10 life bar, +11..+14 labels and frame
 * </pre>
 */
public class SysuiScene {

    /**
     * Colours are 0xRRGGBB values passed straight into the items' int colour fields.
     */
    static final int BACK = 0x1c2438, BAND = 0x283450, BAR = 0x34405c, LABEL = 0xc8d0e0;
    static final int GOLD = 0xffd840, PAPER = 0xf4ecd8, INK = 0x000000, RED = 0xc00000;
    static final int EDGE = 0x805828, LIFE = 0xd02020, ENERGY = 0x2060e0;

    static final String[] TABS = {"人物", "装备", "物品", "秘籍", "剧情"};
    /**
     * The seven stat names for comparison panel 40; panel 5 uses its own six-name list instead.
     */
    static final String[] STATS = {"攻击", "防御", "身法", "暴击", "闪避", "生命", "附加"};
    static final String[] SLOTS = {"武器", "衣服", "头盔", "鞋子", "饰品"};

    /**
     * Digit glyphs 5x7: 0-9 and '/' 10 (ItemPanel.parseDigits), '+' 11 and '-' 12 (MathUtil.numberCodes,
     * ItemPanel.buildCountIcon), and the battle's dodge word 13-16 (buildCountIcon).
     */
    static final int DIGIT_W = 5, DIGIT_H = 7;
    /**
     * Split into single characters, this gives 17 cells, with glyph k at x = 5k of the 85-pixel
     * strip; the order must stay as the documented codes expect.
     */
    static final String GLYPHS = "0123456789/+-MISS";
    /** Icon cells 12x12, one row per icon index. */
    static final int ICON = 12, ICONS = 32;

    /**
     * Set by build and read by the instance helpers, so those helpers only work during build,
     * after the images below are registered.
     */
    private SceneFile scene;
    private int digits, icons, portraits, names, arrow, dot;

    static void write(File out) throws IOException {
        // Building only registers the blank image names; ResourceWriter saves the files later
        // through SceneFile.writeImages.
        new SysuiScene().build().write(out, "sysui.bin");
    }

    SceneFile build() {
        // A fresh SceneFile for each build, so panel and image indexes start at 0.
        scene = new SceneFile();
        // Image indexes follow the order of these calls: digits 0, icons 1, portraits 2, names 3,
        // arrow 4, dot 5. Later blanks get the next free index unless their size repeats.
        digits = scene.text("/digits.png", DIGIT_W, DIGIT_H, false, GLYPHS.split(""));
        // A single 12x384 blank holds the 32 icons, each 12x12, stacked down.
        icons = scene.image(ICON, ICON * ICONS);
        // Four 32x32 portraits stacked down; a grid picks one by its row offset.
        portraits = scene.image(32, 32 * 4);
        // One 48x12 cell per DataFile.HERO_NAMES entry, stacked down, so offsets[0] of a name grid
        // selects a hero's row.
        names = scene.text("/names.png", 48, 12, true, DataFile.HERO_NAMES);
        arrow = scene.image(8, 6);
        dot = scene.image(ICON, ICON);

        // 0 menu background; the tab list follows the tab ring on its own cursor.
        SceneFile.Panel p = scene.panel(0).counters(1).leftRight(0);
        p.add(SceneFile.Item.rect(0, 0, 176, 208, BACK, true));
        p.add(SceneFile.Item.rect(0, 0, 176, 18, BAR, true));
        // A horizontal list with columns 24 wide and 10 apart, so the five tabs start at x 4, 38,
        // 72, 106 and 140, and the last ends at 164.
        p.add(list(4, 1, 24, 16, LABEL, GOLD, false, 10, 0, 5, 0, TABS));

        // dy 0 gives panels 1 and 2 at the top; dy 58 gives panels 3 and 4, whose backdrop spans y
        // 78 to 134.
        heroPanels(0);
        heroPanels(58);

        // 5 stats backdrop, 6 stats.
        p = scene.panel(0);
        p.add(SceneFile.Item.rect(2, 78, 172, 72, BAND, true));
        // Rows are 10 high plus 2 spacing, a 12-pixel step that matches panel 6's digit grids at y
        // 82 + 12k.
        p.add(list(4, 79, 26, 10, LABEL, LABEL, true, 2, 0, 6, -1, "攻击", "防御", "身法", "暴击", "闪避", "杀气"));
        // Rows are 12 high plus 2 spacing, a 14-pixel step. Panel 12 repeats this geometry so its
        // selected slot lands on the same name.
        p.add(list(84, 79, 24, 12, LABEL, LABEL, true, 2, 0, 5, -1, SLOTS));
        // Panel 6: items 0 to 5 are the digit grids and item 6 is the worn-equipment list.
        p = scene.panel(0);
        for (int k = 0; k < 6; k++) {
            // Five digit cells per stat in one row, with no counter and no offsets, so the block
            // writes an offset count of 0.
            p.add(grid(32, 82 + 12 * k, DIGIT_W, DIGIT_H, digits, false, 0, 5, -1));
        }
        // Five empty rows that setStats fills, on the same 14-pixel step as the slot names to
        // their left.
        p.add(list(110, 79, 64, 12, LABEL, LABEL, true, 2, 0, 5, -1, "", "", "", "", ""));

        // 7 option menu; the handlers write its cursor.
        p = scene.panel(0).counters(1);
        // box adds items 0 and 1, so the options list becomes item 2, as the table requires.
        box(p, 104, 80, 70, 68);
        // Rows 14 high plus 2, a 16-pixel step that panel 20's marks follow; four rows are
        // visible, and the list starts with one empty entry.
        p.add(list(114, 83, 58, 14, INK, RED, true, 2, 0, 4, 0, ""));

        // 8 equipment choice, 5 rows.
        p = scene.panel(0).counters(1);
        // Built by hand rather than with box, because the table puts the list at item 1 and the
        // border after it, at item 2.
        p.add(SceneFile.Item.rect(84, 78, 92, 72, PAPER, true));
        // Five rows visible on cursor 0, starting with the single unequip entry.
        p.add(list(88, 79, 84, 12, INK, RED, true, 2, 0, 5, 0, "卸下装备"));
        p.add(SceneFile.Item.rect(84, 78, 91, 71, EDGE, false));

        // 9 description box: setText writes item 4.
        p = scene.panel(0);
        box(p, 2, 150, 172, 40);
        // Items 2 and 3 become hidden zero-size rects, so the paragraph lands on item 4.
        p.padTo(4).add(para(6, 152, 164, 36, INK));

        // 10 hero frame: setCompact shows item 4 on the screens that switch heroes.
        p = scene.panel(0);
        p.add(SceneFile.Item.rect(2, 20, 171, 55, EDGE, false));
        // One frame item, then padding up to item 4 for the switch label, which is visible by
        // default.
        p.padTo(4).add(SceneFile.Item.text(128, 62, 44, 14, "<切换>", GOLD));

        // 11 hint line, moved by up/down; setHints fills item 4 and resets items 0 to 3.
        p = scene.panel(0).counters(1).upDown(0);
        p.add(SceneFile.Item.rect(0, 190, 176, 18, BAND, true));
        p.add(SceneFile.Item.line(0, 190, 176, 0, EDGE));
        // Padding fills items 2 and 3; the one-row list at item 4 has spacing 0 and starts with
        // one empty entry.
        p.padTo(4).add(list(4, 192, 168, 14, LABEL, LABEL, true, 0, 0, 1, 0, ""));

        // 12 slot selector over the slot names of panel 5, moved by up/down.
        p = scene.panel(0).counters(1).upDown(0);
        // Panel 12 draws the same slot names over panel 5's, but with GOLD as the selected colour
        // on cursor 0, so only the selection stands out.
        p.add(list(84, 79, 24, 12, LABEL, GOLD, true, 2, 0, 5, 0, SLOTS));

        // 13 scroll mark of the equipment choice.
        scene.panel(0).add(SceneFile.Item.rect(171, 80, 3, 66, GOLD, true));

        // 14 stat changes beside the stats.
        p = scene.panel(0);
        // Panel 14: five digit grids at x 58, right of panel 6's digits at x 32, on the same
        // 12-pixel row step.
        for (int k = 0; k < 5; k++) {
            p.add(grid(58, 82 + 12 * k, DIGIT_W, DIGIT_H, digits, false, 0, 5, -1));
        }

        // 15 chapter list and its marks, on the cursor the handler moves.
        p = scene.panel(0).counters(1);
        // Six rows of 14 plus 2, a 16-pixel step starting at y 22.
        p.add(list(24, 22, 80, 14, LABEL, GOLD, true, 2, 0, 6, 0, ""));
        // Vertical dot cells 12 high with spacing 4 also step 16 pixels, so mark k sits one pixel
        // below title row k; both read cursor 0.
        p.add(grid(8, 23, ICON, ICON, dot, true, 4, 6, 0, 0));

        // 16 notice: setMessage writes item 2.
        p = scene.panel(0);
        box(p, 16, 64, 144, 72);
        // box took items 0 and 1, so the paragraph is item 2.
        p.add(para(22, 70, 132, 60, INK));

        // 17 story or skill page.
        p = scene.panel(0);
        box(p, 6, 24, 164, 160);
        // Padding after the box puts the centred title list (align 2) at item 4 and the paragraph
        // at item 5.
        p.padTo(4).add(list(10, 28, 156, 14, INK, INK, true, 0, 2, 1, -1, ""));
        p.add(para(12, 48, 152, 130, INK));

        // 18 quest page.
        p = scene.panel(0);
        box(p, 6, 22, 164, 126);
        p.add(SceneFile.Item.text(10, 24, 40, 14, "任务", EDGE));
        p.add(SceneFile.Item.line(8, 40, 160, 0, EDGE));
        p.add(list(10, 42, 156, 14, INK, INK, true, 0, 2, 1, -1, ""));
        p.add(para(12, 60, 152, 62, INK));
        p.add(list(110, 24, 56, 14, INK, INK, true, 0, 1, 1, -1, ""));
        p.add(SceneFile.Item.text(10, 126, 40, 14, "状态：", EDGE));
        p.add(list(50, 126, 60, 14, RED, RED, true, 0, 0, 1, -1, ""));

        // Panel 19, with the count column shown.
        bagList(true);

        // 20 one mark per option row of panel 7.
        p = scene.panel(0).counters(1);
        for (int k = 0; k < 4; k++) {
            // Mark k at y 87 + 16k sits inside option row k of panel 7, whose rows start at 83 +
            // 16k.
            p.add(SceneFile.Item.rect(107, 87 + 16 * k, 5, 5, RED, true));
        }

        // 21 quantity.
        p = scene.panel(0).counters(1);
        // The lines and labels are interleaved so that the name, count and total lists land on
        // items 5, 8 and 11.
        box(p, 24, 56, 128, 96);
        p.add(SceneFile.Item.text(72, 58, 48, 14, "数量", EDGE));
        p.add(SceneFile.Item.text(28, 76, 40, 14, "物品：", EDGE));
        p.add(SceneFile.Item.line(26, 74, 124, 0, EDGE));
        p.add(list(64, 76, 84, 14, INK, INK, true, 0, 0, 1, -1, ""));
        p.add(SceneFile.Item.text(28, 94, 40, 14, "数量：", EDGE));
        p.add(SceneFile.Item.text(28, 132, 120, 14, "上下键调整数量", EDGE));
        p.add(list(64, 94, 84, 14, RED, RED, true, 0, 0, 1, -1, ""));
        p.add(SceneFile.Item.line(26, 112, 124, 0, EDGE));
        p.add(SceneFile.Item.text(28, 114, 40, 14, "总价：", EDGE));
        p.add(list(64, 114, 84, 14, INK, INK, true, 0, 0, 1, -1, ""));

        // 22 skill grid: two columns of icon and name, four rows.
        p = scene.panel(0).counters(1);
        // Two columns 72 apart, icon rows 12 high with spacing 4, four rows visible, on cursor 0.
        p.add(icons(6, 80, ICON, ICON, icons, 2, 72, 4, 4, 0, LABEL, GOLD));
        // Item 1 reuses the 8x6 arrow blank that the bag lists share.
        p.add(SceneFile.Item.sprite(160, 140, 8, 6, arrow, 0, 0, 0));

        // 23 money.
        p = scene.panel(0);
        p.add(SceneFile.Item.text(4, 136, 30, 14, "银两", LABEL));
        // Eight digit cells for the amount.
        p.add(grid(36, 140, DIGIT_W, DIGIT_H, digits, false, 0, 8, -1));

        // Panel 24 stays empty so the script dialog keeps index 25.
        scene.unused();

        // 25 script dialog: drawDialog puts two lines into item 1, wrapped at 136.
        p = scene.panel(0);
        // Not box: the table needs the text at item 1 and the border at item 2.
        p.add(SceneFile.Item.rect(0, 151, 176, 57, PAPER, true));
        p.add(para(20, 156, 136, 48, INK));
        p.add(SceneFile.Item.rect(0, 151, 175, 56, EDGE, false));

        // 26 map message.
        p = scene.panel(0);
        box(p, 24, 88, 128, 24);
        p.add(list(28, 92, 120, 14, INK, INK, true, 0, 2, 1, -1, ""));

        // 27 tip: showTip sets the text and its colours.
        p = scene.panel(0);
        // Same pattern as panel 25: the fill, then the content, then the border last as item 2.
        p.add(SceneFile.Item.rect(16, 92, 144, 24, PAPER, true));
        p.add(list(20, 96, 136, 14, INK, INK, true, 0, 2, 1, -1, ""));
        p.add(SceneFile.Item.rect(16, 92, 143, 23, EDGE, false));

        // 28 fade: the bands cover the screen as the time runs to 16 and uncover it backwards.
        p = scene.panel(16);
        // The order interleaves the bands: entry k appears at frame 2(k + 1). Frame 2 covers y 0
        // to 26, frame 4 covers y 104 to 130, and frame 16 adds the last band at y 182. Eight
        // 26-pixel bands cover all 208 rows.
        int[] order = {0, 4, 2, 6, 1, 5, 3, 7};
        for (int k = 0; k < order.length; k++) {
            // Each band stays drawn from its first frame up to 32767, the end of any range.
            p.add(SceneFile.Item.rect(0, 26 * order[k], 176, 26, INK, true).range(2 * (k + 1), 32767));
        }

        // 29 text roll: the text enters at the bottom and moves up a pixel a frame.
        p = scene.panel(0);
        p.add(SceneFile.Item.rect(0, 0, 176, 208, INK, true));
        // Built directly rather than through Item.text, whose block would repeat the item's own
        // box. Here the block carries 0, 0, 176, 208, while the item's box starts at (10, 208),
        // the screen's bottom edge.
        SceneFile.Item roll = new SceneFile.Item(9, 10, 208, 176, 16);
        // White text, empty until set, with no counter (the true flag and the -1).
        roll.block.utf("").i(0xffffff).s(0, 0, 0, 176, 208, 2).z(true).s(-1);
        // From frame 0 to 32767 the item moves by (0, -1) each frame, so its top reaches y 0 at
        // frame 208.
        p.add(roll.move(0, 32767, 10, -32000, 0, -1));

        // Panel 30 stays empty so the shop title becomes panel 31.
        scene.unused();

        // 31 shop title: its row is the list mode + 1.
        p = scene.panel(0);
        // An 88x48 blank holds three 16-pixel rows stacked down; the single offset, 0 here, picks
        // the row.
        p.add(grid(44, 2, 88, 16, scene.image(88, 16 * 3), true, 0, 1, -1, 0));
        p.add(SceneFile.Item.text(4, 2, 40, 16, "商店", GOLD));

        // Panel 32 has the same layout as panel 19, but the counts column is hidden, which also
        // leaves out its range block.
        bagList(false);

        // 33 yes/no prompt: setPrompt writes item 6.
        prompt("提示");

        // 34 special offer.
        p = scene.panel(0);
        // Item indexes must match showOffer's. padTo(10) and padTo(16) insert hidden rects at 9,
        // 14 and 15, so the sprite lands on 10 and the price lists on 16 and 17.
        box(p, 8, 24, 160, 160);
        p.add(SceneFile.Item.text(56, 26, 64, 14, "特价商品", EDGE));
        p.add(SceneFile.Item.line(10, 42, 156, 0, EDGE));
        p.add(SceneFile.Item.text(12, 166, 30, 14, "购买", EDGE));
        p.add(SceneFile.Item.text(134, 166, 30, 14, "返回", EDGE));
        p.add(SceneFile.Item.rect(12, 46, 47, 47, EDGE, false));
        p.add(list(64, 46, 100, 14, RED, RED, true, 0, 0, 1, -1, ""));
        p.add(para(12, 100, 152, 62, RED));
        p.padTo(10).add(SceneFile.Item.sprite(14, 48, 44, 44, scene.image(44, 44), 0, 0, 0));
        // One 30x20 blank, shared by both particle items, with room for six 10x10 source cells.
        int sparkle = scene.image(30, 20);
        p.add(particles(12, 46, 48, 48, sparkle));
        p.add(particles(12, 46, 48, 48, sparkle));
        p.add(SceneFile.Item.line(64, 62, 100, 0, RED));
        p.padTo(16).add(list(64, 66, 36, 14, RED, RED, true, 0, 0, 1, -1, "售价："));
        p.add(list(100, 66, 64, 14, RED, RED, true, 0, 0, 1, -1, ""));

        // 35 shop menu, on the cursor the handler wraps.
        p = scene.panel(0).counters(1);
        box(p, 48, 64, 80, 60);
        // Three centred rows (align 2), 14 high plus 2 apart, on cursor 0.
        p.add(list(52, 68, 72, 14, INK, RED, true, 2, 2, 3, 0, "购买商品", "特价商品", "离开商店"));

        // Panel 36 stays empty to keep the shop backdrop at 37.
        scene.unused();

        // 37 shop backdrop.
        p = scene.panel(0);
        p.add(SceneFile.Item.rect(0, 0, 176, 208, 0x302818, true));
        p.add(SceneFile.Item.rect(0, 0, 176, 20, 0x584030, true));

        // 38 system menu, moved by up/down.
        p = scene.panel(0).counters(1).upDown(0);
        // After the box, the title and the line, the six entries become item 4.
        box(p, 36, 36, 104, 128);
        p.add(SceneFile.Item.text(64, 38, 60, 14, "系统菜单", EDGE));
        p.add(SceneFile.Item.line(40, 56, 96, 0, EDGE));
        // Six rows visible, equal to the number of entries.
        p.add(list(40, 60, 96, 14, INK, RED, true, 2, 2, 6, 0,
                "双倍经验", "双倍金钱", "返回游戏", "关闭音乐", "读取进度", "返回主菜单"));

        // 39 confirm dialog: openConfirm writes item 6.
        prompt("确认");

        // 40 equipment comparison: seven signed deltas in item 5.
        p = scene.panel(0);
        box(p, 20, 30, 136, 148);
        p.add(SceneFile.Item.text(64, 32, 64, 14, "装备对比", EDGE));
        // The seven STATS names on a 16-pixel step; the delta list beside it uses the same step,
        // right-aligned.
        p.add(list(26, 50, 50, 14, INK, INK, true, 2, 0, 7, -1, STATS));
        p.add(SceneFile.Item.line(22, 48, 132, 0, EDGE));
        // Seven placeholder deltas, one per stat row.
        p.add(list(90, 50, 50, 14, RED, RED, true, 2, 1, 7, -1, "+0", "+0", "+0", "+0", "+0", "+0", "+0"));
        p.add(SceneFile.Item.text(24, 162, 128, 14, "确定装备    返回", EDGE));

        // 41 level-up summary: 15 items a member; the fourth member's labels stay hidden, since
        // showLevelUp shows and hides only the first three rows.
        p = scene.panel(0);
        // Item 0. Each member then adds exactly 15 items, so member k's name list is item 1 + 15k.
        p.add(SceneFile.Item.rect(4, 6, 168, 196, PAPER, true));
        for (int k = 0; k < 4; k++) {
            // Members are 48 pixels apart, at y 10, 58, 106 and 154.
            int y = 10 + 48 * k;
            p.add(list(10, y, 80, 14, INK, INK, true, 0, 0, 1, -1, ""));
            // Nine digit cells each for life and energy. Both bars here start at width 0, unlike
            // the 70 in heroPanels.
            p.add(grid(40, y + 19, DIGIT_W, DIGIT_H, digits, false, 0, 9, -1));
            p.add(grid(40, y + 35, DIGIT_W, DIGIT_H, digits, false, 0, 9, -1));
            // Energy comes before life, matching the table's +3..+6 energy and +7..+10 life.
            bar(p, 90, y + 34, 0, ENERGY, 0x80a0ff, 0x103070);
            bar(p, 90, y + 18, 0, LIFE, 0xff8080, 0x701010);
            // Four items, so each member has 1 list + 2 grids + 8 bar rects + 4 = 15 items.
            SceneFile.Item[] labels = {
                    SceneFile.Item.text(10, y + 14, 28, 14, "生命", EDGE),
                    SceneFile.Item.text(10, y + 30, 28, 14, "精力", EDGE),
                    SceneFile.Item.line(8, y + 46, 160, 0, EDGE),
                    SceneFile.Item.rect(7, y - 1, 162, 46, EDGE, false)};
            for (SceneFile.Item label : labels) {
                // hidden() returns the same item, so the fourth member's four items are added
                // already hidden.
                p.add(k < 3 ? label : label.hidden());
            }
        }
        return scene;
    }

    /** Panels 1 and 2 (or 3 and 4): a hero block whose top is 20 + dy. */
    private void heroPanels(int dy) {
        // The first panel holds the backdrop and three labels.
        SceneFile.Panel p = scene.panel(0);
        p.add(SceneFile.Item.rect(2, 20 + dy, 172, 56, BAND, true));
        p.add(SceneFile.Item.text(100, 20 + dy, 28, 14, "等级", LABEL));
        p.add(SceneFile.Item.text(42, 34 + dy, 28, 14, "生命", LABEL));
        p.add(SceneFile.Item.text(42, 52 + dy, 28, 14, "精力", LABEL));
        // The second panel's item order is what setHero addresses.
        p = scene.panel(0);
        // One-cell vertical grids with a single 0 offset; changing offsets[0] picks the portrait
        // or name row.
        p.add(grid(6, 24 + dy, 32, 32, portraits, true, 0, 1, -1, 0));
        p.add(grid(42, 22 + dy, 48, 12, names, true, 0, 1, -1, 0));
        // Life and energy get nine digit cells each, the level three.
        p.add(grid(72, 45 + dy, DIGIT_W, DIGIT_H, digits, false, 0, 9, -1));
        p.add(grid(72, 63 + dy, DIGIT_W, DIGIT_H, digits, false, 0, 9, -1));
        p.add(grid(132, 24 + dy, DIGIT_W, DIGIT_H, digits, false, 0, 3, -1));
        // Energy is added before life, so the energy bar's four rects are items 5 to 8 and life's
        // are 9 to 12, although the life bar sits higher, at 38 + dy.
        bar(p, 72, 56 + dy, 70, ENERGY, 0x80a0ff, 0x103070);
        bar(p, 72, 38 + dy, 70, LIFE, 0xff8080, 0x701010);
    }

    /** A 70-pixel bar in four rects: body, top light, bottom shade, middle line. */
    private static void bar(SceneFile.Panel p, int x, int y, int width, int color, int light, int shade) {
        // The rect order fixes the callers' item indexes: body, light on row 0, shade on row 4,
        // light on row 2; all four share the given width.
        p.add(SceneFile.Item.rect(x, y, width, 5, color, true));
        p.add(SceneFile.Item.rect(x, y, width, 1, light, true));
        p.add(SceneFile.Item.rect(x, y + 4, width, 1, shade, true));
        p.add(SceneFile.Item.rect(x, y + 2, width, 1, light, true));
    }

    /** Panel 19 (bag) or 32 (shop goods): icons, names, counts, prices and the next arrow. */
    private void bagList(boolean counts) {
        // One counter, cursor 0, shared by all four columns.
        SceneFile.Panel p = scene.panel(0).counters(1);
        // Icon cells 12 high with spacing 4 step 16 pixels, like the text rows of 14 plus 2, so
        // each icon lines up with its row.
        p.add(grid(4, 23, ICON, ICON, icons, true, 4, 7, 0, 0));
        p.add(list(20, 22, 88, 14, LABEL, GOLD, true, 2, 0, 7, 0, ""));
        // Counts and prices are right-aligned (align 1).
        SceneFile.Item count = p.add(list(108, 22, 28, 14, LABEL, GOLD, true, 2, 1, 7, 0, ""));
        if (!counts) {
            // This changes the item already added, since add returns the same object.
            count.hidden();
        }
        p.add(list(136, 22, 38, 14, LABEL, GOLD, true, 2, 1, 7, 0, ""));
        // Item 4, the next arrow.
        p.add(SceneFile.Item.sprite(84, 138, 8, 6, arrow, 0, 0, 0));
    }

    /** Panels 33 and 39: a box with a title, the key labels and the text in item 6. */
    private void prompt(String title) {
        // Seven items in all, 0 to 6, so the paragraph is item 6.
        SceneFile.Panel p = scene.panel(0);
        box(p, 12, 52, 152, 104);
        p.add(SceneFile.Item.text(72, 54, 40, 14, title, EDGE));
        p.add(SceneFile.Item.line(16, 72, 144, 0, EDGE));
        p.add(SceneFile.Item.text(18, 138, 30, 14, "确定", EDGE));
        p.add(SceneFile.Item.text(130, 138, 30, 14, "返回", EDGE));
        p.add(para(20, 78, 136, 56, INK));
    }

    /** An empty text of several lines, 2 pixels apart, that a setter fills. */
    static SceneFile.Item para(int x, int y, int w, int h, int color) {
        // lineStep 2 and counter -1, so the text has no scroll counter.
        return SceneFile.Item.text(x, y, w, h, "", color, -1, 2);
    }

    /** Items 0 and 1: a paper box and its border. */
    private static void box(SceneFile.Panel p, int x, int y, int w, int h) {
        p.add(SceneFile.Item.rect(x, y, w, h, PAPER, true));
        // The border is one pixel smaller than the fill in each dimension, like the other
        // hand-built borders.
        p.add(SceneFile.Item.rect(x, y, w - 1, h - 1, EDGE, false));
    }

    /**
     * A text list (type 4) whose selected row is drawn in place: rows of h pixels plus spacing
     * (columns of w when not vertical), align 0 left, 1 right, 2 centre; counter -1 selects nothing.
     */
    static SceneFile.Item list(int x, int y, int w, int h, int color, int selected, boolean vertical,
                               int spacing, int align, int rows, int counter, String... texts) {
        SceneFile.Item i = new SceneFile.Item(4, x, y, w, h);
        // The block repeats the item's x and y, then the colour, selected colour, direction,
        // spacing, align, rows, counter and text count, then each text.
        i.block.s(x, y).i(color).i(selected).z(vertical).s(spacing, align, rows, counter, texts.length);
        for (String t : texts) {
            i.block.utf(t);
        }
        return i;
    }

    /**
     * An image grid (type 3) of w x h cells, cell k from row (vertical) or column offsets[k] of
     * the image, the selected one in place.
     */
    static SceneFile.Item grid(int x, int y, int w, int h, int image, boolean vertical, int spacing,
                               int cells, int counter, int... offsets) {
        SceneFile.Item i = new SceneFile.Item(3, x, y, w, h);
        // Four zeros follow the repeated position. offsets may be empty, and then only a zero
        // count is written.
        i.block.s(image, x, y, 0, 0, 0, 0).z(vertical).s(spacing, 0, cells, counter, offsets.length).s(offsets);
        return i;
    }

    /** An icon list (type 16): columns of icon and text, colSpacing apart, rows visible. */
    static SceneFile.Item icons(int x, int y, int w, int h, int image, int columns, int colSpacing,
                                int spacing, int rows, int counter, int color, int selected) {
        SceneFile.Item i = new SceneFile.Item(16, x, y, w, h);
        // Unlike the grid, spacing goes among the column values, and colSpacing comes after the
        // counter.
        i.block.s(image, x, y, 0, 0, 0, 0, columns, spacing, 0, rows, counter, colSpacing).i(color).i(selected);
        // One offset of 0 and one empty text as the initial entries.
        i.block.s(1, 0).s(1).utf("");
        return i;
    }

    /** Six 10x10 sparkles (type 13) falling through the box; showOffer picks their source cell. */
    static SceneFile.Item particles(int x, int y, int w, int h, int image) {
        SceneFile.Item i = new SceneFile.Item(13, x, y, w, h);
        // points is written into the block and then that many zero pairs follow, so the count and
        // the pairs always agree.
        int points = 6;
        // Source region first: the image index, a 10x10 cell at (0, 0) and a 0.
        i.block.s(image, 0, 0, 10, 10, 0).s(points, 0, 16, 0, 1, 0, 0);
        for (int k = 0; k < points; k++) {
            i.block.s(0, 0);
        }
        return i;
    }
}
