/*
 * Builds /data.bin in one SceneFile.Bytes buffer, in a fixed order: actions, equipment, skills,
 * heroes, enemies, stages and the start party. It then writes blank PNGs for every hero and enemy.
 * Most records come from small tables by formula: each write* method loops over ids and computes
 * stats, names, texts and prices. It passes them to the shared block writers item, goods and
 * entity, then adds its own table's s16 fields. statText builds the stat text shared by items and
 * equipment. The order of the calls is the file format, so any change must match the reader.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes /data.bin, the game data that loading steps 7 to 9 read, in this order: the Action
 * table, the ItemTemplate table, the ItemTable table, the heroes (Unit), the enemies (Sprite), the
 * stages (ActionQueue), each a s16 count and its records, then the start party (Party.load).
 * Every record's id is its index in its table. Also writes the blank hero and enemy pictures
 * (/hero0.png.., /enemy0.png..) that loading step 11 opens through ImageSet.
 *
 * Id table (what the other parts may name):
 *
 * Stats (rawStats of every record, 6 values): 0 攻击, 1 防御, 2 身法, 3 暴击 and 4 闪避 (in
 * hundredths of a percent, shown / 100), 5 生命 (HP). rawSubStats: 3 values, [2] = 10 is the
 * divisor of the speed order (Unit.maxSubStats[1] = [1] + 身法 / [2]). No stat matrix rows.
 * Unit: energy (精力) up to maxEnergy, rage (杀气) up to maxRage, and the gender.
 *
 * Heroes (Unit.all; id = kind = index; kinds 0 and 1 start unlocked, Unit.read):
 *   0 李羽诚 male,   level 1, skills {0},  wears {0, 28, 56, 84, -1}
 *   1 林梓玥 female, level 1, skills {6},  wears {1, 29, 57, 85, 113}  (heals in the character menu)
 *   2 韩志聪 male,   level 3, skills {12}, wears {2, 30, 59, 86, -1}
 *   3 秦婧涵 female, level 5, skills {18}, wears {3, 29, 57, 85, 112}
 *
 * Equipment (ItemTemplate.all, 168 records; slots 0 武器, 1 衣服, 2 头饰, 3 鞋子, 4 饰品):
 *   0..139    id = slot * 28 + tier * 4 + variant, tier 0..6 (minLevel 1, 5, 10, 15, 20, 25, 30)
 *             slot 0 weapons, owner = variant: 剑 (hero 0), 笛 (1), 刀 (2), 绫 (3)
 *             slot 1 armour:  袍 (male), 裙 (female), 甲, 衫 (anyone)
 *             slot 2 head:    冠 (male), 钗 (female), 巾, 盔 (anyone)
 *             slot 3 shoes:   靴 (male), 鞋 (female), 履, 屐 (anyone)
 *             slot 4 trinket: 佩, 镯 (female), 戒, 坠 (anyone)
 *   140 夜行衣 (armour), 141 护身符 (trinket)
 *   142..161  offer items 龙纹…: id = 142 + slot * 4 + variant (same variants), minLevel 8
 *   162..167  chapter rewards (unsellable: sellPrice 0): 莲花坠, 醉仙葫芦, 试炼战盔, 流求珊瑚钗,
 *             聚义战靴, 神兽鳞甲
 *
 * Items and skill books (Action.all, 72 records; tiers 0..5 of each line):
 *   0..5    target 0 (one member), HP (rawStats[5]): 金创药 .. 九转金丹
 *   6..11   target 0, energy (hpAmount): 清心丸 .. 聚元丹
 *   12..17  target 1 (targetCount 2), HP: 双花露 .. 鸳鸯丹
 *   18..23  target 2 (whole team), HP: 百草露 .. 蟠桃
 *   24..29  target 3 (battle only), thrown damage (rawStats[0]): 飞镖 .. 天雷珠
 *   30..35  target 4 (battle only), buffs (rawStats[0..4]): 虎骨酒 .. 英雄酒
 *   36..41  target 5, story items, price 0 and unsellable (sellPrice 0): 秦府请帖 .. 禁地钥匙
 *   42..71  skill books (category 1): book id teaches ItemTable entry id - 42
 *
 * Skills (ItemTable.all, 30 records, groups of six levels; GameData.requiredLevels):
 *   0..5    御剑诀 (hero 0), damage rawStats[0], costs energy (mode 0, deltas[2])
 *   6..11   回春术 (hero 1), heals bonuses[1] percent HP, costs energy
 *   12..17  破军刀法 (hero 2), damage, costs 杀气 (mode 1, deltas[4])
 *   18..23  冰心诀 (hero 3), damage, costs energy
 *   24..29  金刚体, passive (level 1): 攻击, 防御 and 生命 percent (primaryPercent, stat5Percent)
 *
 * Enemies (Sprite.all; experience = reward, then s16 money): 0 野狼 1, 1 山贼 2, 2 刺客 4, 3 毒蛇精 6, 4 鬼胎 8,
 *   5 海妖 11, 6 聚义堂喽啰 14, 7 守护神兽 18 (name, level)
 * Stages (ActionQueue.all, enemy ids): 0 {0}, 1 {0,0}, 2 {1,0}, 3 {2,2}, 4 {3,4}, 5 {5,5},
 *   6 {6,6,6}, 7 {7}
 *
 * Start party: money 1000, team {0} with 1, 2 and 3 in reserve (2 and 3 locked); bag equipment
 *   30×2, 31, 58, 86, 114 (anyone may wear), 1 (hero 1 only), 29 (female), 4 (level 5);
 *   items 0×5, 6×3, 12×2, 18×2, 24×3, 30×2, 36; books 42, 43, 44, 56, 66.
 */
public class DataFile {

    /**
     * Chinese numerals for skill and book levels, indexed by level - 1. Only indexes 0 to 5 are
     * read: k, and k + 1 while k < 5.
     */
    static final String[] NUM = {"一", "二", "三", "四", "五", "六", "七"};

    /* ================== Heroes ================== */
    static final String[] HERO_NAMES = {"李羽诚", "林梓玥", "韩志聪", "秦婧涵"};
    static final String[] HERO_TEXTS = {"莲花池弟子，剑法灵动。", "莲花池弟子，精通医术，可为同伴疗伤。",
            "性情豪爽的刀客。", "秦府千金，冰雪聪明。"};
    static final int[] HERO_GENDER = {0, 1, 0, 1};
    static final int[] HERO_LEVEL = {1, 1, 3, 5};
    /**
     * Base rawStats per hero, in STAT_NAMES order. 暴击 and 闪避 are hundredths of a percent, so hero
     * 0's 500 and 300 show as 5% and 3%.
     */
    static final int[][] HERO_STATS = {
            {30, 20, 12, 500, 300, 300},
            {20, 15, 14, 300, 500, 240},
            {38, 24, 10, 600, 200, 360},
            {34, 22, 16, 500, 600, 320}};
    /**
     * Gain per level of the same six stats, written as the hero's growth list.
     */
    static final int[][] HERO_GROWTH = {
            {4, 3, 1, 10, 10, 30},
            {3, 2, 1, 10, 15, 25},
            {5, 3, 1, 15, 5, 35},
            {4, 3, 2, 10, 15, 28}};
    /** Energy (baseEnergy), its growth per level, and the 杀气 maximum (baseRage). */
    static final int[][] HERO_ENERGY = {{100, 4, 100}, {120, 6, 100}, {90, 3, 120}, {110, 5, 100}};
    /**
     * Equipment each hero starts wearing, one ItemTemplate id per slot 0 to 4, with -1 for an
     * empty slot. For example, hero 2's 59 is slot 2, tier 59 % 28 / 4 = 0, variant 59 % 4 = 3.
     */
    static final int[][] HERO_EQUIP = {
            {0, 28, 56, 84, -1},
            {1, 29, 57, 85, 113},
            {2, 30, 59, 86, -1},
            {3, 29, 57, 85, 112}};
    /**
     * Learned ItemTable ids: the first level of each hero's own skill group (group = id / 6).
     */
    static final int[][] HERO_SKILLS = {{0}, {6}, {12}, {18}};

    /* ================== Equipment ================== */
    static final String[][] EQUIP_BASE = {
            {"剑", "笛", "刀", "绫"}, {"袍", "裙", "甲", "衫"}, {"冠", "钗", "巾", "盔"},
            {"靴", "鞋", "履", "屐"}, {"佩", "镯", "戒", "坠"}};
    /** Gender of each variant (2 anyone); weapons go by owner instead. */
    static final int[][] EQUIP_GENDER = {{2, 2, 2, 2}, {0, 1, 2, 2}, {0, 1, 2, 2}, {0, 1, 2, 2}, {2, 1, 2, 2}};
    /**
     * Tier prefixes for weapons, head pieces and trinkets; armour and shoes use CLOTH. Index 7 of
     * both tables is the offer tier, as it is for TIER_LEVEL.
     */
    static final String[] METAL = {"木", "铁", "铜", "银", "金", "玉", "玄", "龙纹"};
    static final String[] CLOTH = {"布", "麻", "皮", "锦", "丝", "云", "霞", "龙纹"};
    static final int[] TIER_LEVEL = {1, 5, 10, 15, 20, 25, 30, 8};

    /* ================== Items ================== */
    static final String[][] ITEM_NAMES = {
            {"金创药", "止血散", "续命丹", "回天丹", "大还丹", "九转金丹"},
            {"清心丸", "宁神散", "醒神丹", "凝神丹", "养元丹", "聚元丹"},
            {"双花露", "并蒂散", "同心丹", "连理丹", "比翼丹", "鸳鸯丹"},
            {"百草露", "千叶散", "万灵丹", "天香露", "玉露琼浆", "蟠桃"},
            {"飞镖", "袖箭", "毒砂", "霹雳弹", "暴雨梨花针", "天雷珠"},
            {"虎骨酒", "铁甲符", "疾风符", "狂暴丹", "隐身符", "英雄酒"},
            {"秦府请帖", "比武令牌", "流求海图", "天一散人书信", "聚义堂令箭", "禁地钥匙"}};
    static final int[][] ITEM_VALUE = {
            {50, 120, 250, 500, 1000, 2000},
            {20, 40, 70, 110, 160, 220},
            {80, 180, 360, 700, 1400, 2600},
            {60, 150, 300, 600, 1200, 2400},
            {40, 90, 160, 260, 400, 600}};
    static final int[][] ITEM_PRICE = {
            {30, 80, 180, 400, 900, 2000},
            {40, 90, 200, 420, 900, 1800},
            {60, 160, 360, 800, 1800, 4000},
            {90, 240, 540, 1200, 2700, 6000},
            {20, 50, 100, 200, 400, 800},
            {50, 50, 50, 120, 120, 300}};
    /**
     * Target code and icon per item line, indexed like ITEM_NAMES.
     */
    static final int[] ITEM_TARGET = {0, 0, 1, 2, 3, 4, 5};
    static final int[] ITEM_ICON = {0, 1, 0, 0, 2, 3, 4};
    static final int[][] BUFF_STATS = {
            {10, 0, 0, 0, 0, 0}, {0, 10, 0, 0, 0, 0}, {0, 0, 5, 0, 0, 0},
            {0, 0, 0, 1000, 0, 0}, {0, 0, 0, 0, 1000, 0}, {30, 30, 0, 0, 0, 0}};

    /* ================== Skills ================== */
    static final String[] SKILL_NAMES = {"御剑诀", "回春术", "破军刀法", "冰心诀", "金刚体"};
    /**
     * Level each skill level needs. Row 0 serves groups 0 to 3 and row 1 the passive group 4 (see
     * requiredLevel).
     */
    static final int[][] REQUIRED_LEVEL = {{1, 1, 3, 6, 10, 15}, {1, 3, 6, 10, 15, 20}};

    /* ================== Enemies and stages ================== */
    static final String[] ENEMY_NAMES = {"野狼", "山贼", "刺客", "毒蛇精", "鬼胎", "海妖", "聚义堂喽啰", "守护神兽"};
    static final int[] ENEMY_LEVEL = {1, 2, 4, 6, 8, 11, 14, 18};
    static final int[] ENEMY_EXP = {20, 30, 55, 80, 110, 150, 200, 800};
    /** Money of a defeated enemy (Sprite.money, after the Entity block). */
    static final int[] ENEMY_MONEY = {15, 25, 40, 60, 80, 110, 150, 600};
    static final int[][] ENEMY_STATS = {
            {18, 8, 10, 300, 300, 120},
            {24, 12, 8, 300, 200, 180},
            {36, 16, 16, 800, 800, 260},
            {44, 22, 14, 500, 500, 380},
            {55, 30, 12, 500, 300, 520},
            {70, 38, 18, 600, 600, 700},
            {85, 48, 16, 600, 400, 900},
            {120, 70, 20, 1000, 500, 3000}};
    /**
     * Enemy ids per stage. The stage numbers in MapFiles' actors and encounters index this table.
     */
    static final int[][] STAGES = {{0}, {0, 0}, {1, 0}, {2, 2}, {3, 4}, {5, 5}, {6, 6, 6}, {7}};

    /* ================== Start party ================== */
    static final int START_MONEY = 1000;
    /**
     * How many ids at the front of START_TEAM form the team; the rest are in reserve.
     */
    static final int START_TEAM_SIZE = 1;
    static final int[] START_TEAM = {0, 1, 2, 3};
    /**
     * Pairs {ItemTemplate id, count}, each written as two s16 values. START_ITEMS uses Action ids
     * the same way, with books at id 42 and up.
     */
    static final int[][] START_EQUIPS = {{30, 2}, {31, 1}, {58, 1}, {86, 1}, {114, 1}, {1, 1}, {29, 1}, {4, 1}};
    static final int[][] START_ITEMS = {{0, 5}, {6, 3}, {12, 2}, {18, 2}, {24, 3}, {30, 2}, {36, 1},
            {42, 1}, {43, 1}, {44, 1}, {56, 1}, {66, 1}};

    /**
     * rawSubStats for heroes and enemies: [2] = 10 is the divisor of 身法 in the speed order. Items
     * use NO_SUB_STATS.
     */
    static final int[] SUB_STATS = {0, 0, 10};
    static final int[] NO_SUB_STATS = {0, 0, 0};
    static final String[] STAT_NAMES = {"攻击", "防御", "身法", "暴击", "闪避", "生命"};

    /**
     * Every writer appends to the same buffer, so this call order is the record order of the file.
     * Stages are written inline: an s16 count, then one length-prefixed id list per stage.
     */
    public static void write(File out) throws IOException {
        SceneFile.Bytes b = new SceneFile.Bytes();
        writeActions(b);
        writeEquipment(b);
        writeSkills(b);
        writeHeroes(b);
        writeEnemies(b);
        b.s(STAGES.length);
        for (int[] stage : STAGES) {
            list(b, stage);
        }
        writeParty(b);
        b.save(new File(out, "data.bin"));
        // One blank picture per record index: 32 x 48 for heroes and 48 x 48 for enemies.
        for (int i = 0; i < HERO_NAMES.length; i++) {
            png(out, "hero" + i + ".png", 32, 48);
        }
        for (int i = 0; i < ENEMY_NAMES.length; i++) {
            png(out, "enemy" + i + ".png", 48, 48);
        }
    }

    static void writeActions(SceneFile.Bytes b) {
        // This count must equal the records written below: 7 lines × 6 tiers plus 30 books. Each
        // record is an item block, a goods block and four s16 fields.
        b.s(42 + 30);
        for (int line = 0; line < 7; line++) {
            for (int tier = 0; tier < 6; tier++) {
                int id = line * 6 + tier;
                int[] stats = new int[6];
                int energy = 0;
                String text;
                int value = line < 5 ? ITEM_VALUE[line][tier] : 0;
                switch (line) {
                    case 0:
                    case 2:
                    case 3:
                        stats[5] = value;
                        text = (line == 0 ? "恢复一人" : line == 2 ? "恢复两人" : "恢复全队") + value + "点生命。";
                        break;
                    case 1:
                        energy = value;
                        text = "恢复一人" + value + "点精力。";
                        break;
                    case 4:
                        stats[0] = value;
                        text = "战斗中投掷，造成" + value + "点伤害。";
                        break;
                    case 5:
                        // Buff items take their whole stat array from BUFF_STATS, so tier 5's text
                        // reads 攻击+30，防御+30.
                        stats = BUFF_STATS[tier];
                        text = "战斗中使用，" + statText(stats, 0) + "。";
                        break;
                    default:
                        text = "剧情物品，不能出售。";
                        break;
                }
                // Story items cost 0, so their sell price of price / 2 is 0 as well.
                int price = line < 6 ? ITEM_PRICE[line][tier] : 0;
                item(b, id, ITEM_NAMES[line][tier], text, stats, NO_SUB_STATS);
                goods(b, ITEM_ICON[line], price, price / 2, ITEM_TARGET[line]);
                // category, targetCount, hpPercent, hpAmount
                b.s(0, line == 2 ? 2 : 0, 0, energy);
            }
        }
        // Skill books: entry is the ItemTable id the book teaches, and 42 + entry is the book's
        // own Action id.
        for (int entry = 0; entry < 30; entry++) {
            int level = entry % 6;
            // Price grows with the square of the level: index 0 costs 200 and index 5 costs 200 ×
            // 36 = 7200. The sell price is half.
            int price = 200 * (level + 1) * (level + 1);
            item(b, 42 + entry, SKILL_NAMES[entry / 6] + "秘籍·" + NUM[level] + "级",
                    "领悟" + SKILL_NAMES[entry / 6] + NUM[level] + "级，需要等级" + requiredLevel(entry) + "。",
                    new int[6], NO_SUB_STATS);
            goods(b, 4, price, price / 2, 0);
            // Category 1 marks a book; the other three fields stay 0.
            b.s(1, 0, 0, 0);
        }
    }

    /**
     * Writes 168 ItemTemplate records by id range: the grid 0 to 139, two single pieces, 20 offer
     * items and six chapter rewards.
     */
    static void writeEquipment(SceneFile.Bytes b) {
        b.s(168);
        for (int id = 0; id < 168; id++) {
            if (id < 140) {
                // Splits the id into slot (28 ids each), tier (4 ids each) and variant. For
                // example, 87 is slot 3, tier 0, variant 3, which makes 布屐.
                equipment(b, id, id / 28, id % 28 / 4, id % 4);
            } else if (id == 140) {
                // After the name come slot, gender (2 for anyone), owner (4 for none), minLevel,
                // stats, energy and price.
                equip(b, id, "夜行衣", 1, 2, 4, 5, new int[]{0, 20, 0, 0, 500, 0}, 0, 800);
            } else if (id == 141) {
                equip(b, id, "护身符", 4, 2, 4, 1, new int[]{0, 5, 0, 0, 0, 50}, 10, 300);
            } else if (id < 162) {
                // Offer items: four variants per slot at tier 7. For example, 150 is slot 2,
                // variant 0, which makes 龙纹冠.
                equipment(b, id, (id - 142) / 4, 7, (id - 142) % 4);
            } else {
                // Chapter rewards have id >= 162, so equip gives them a sell price of 0.
                switch (id) {
                    case 162:
                        equip(b, id, "莲花坠", 4, 2, 4, 1, new int[]{0, 0, 0, 300, 0, 0}, 20, 600);
                        break;
                    case 163:
                        equip(b, id, "醉仙葫芦", 4, 2, 4, 1, new int[]{0, 0, 0, 0, 0, 200}, 30, 800);
                        break;
                    case 164:
                        equip(b, id, "试炼战盔", 2, 2, 4, 5, new int[]{0, 30, 0, 0, 0, 150}, 0, 1200);
                        break;
                    case 165:
                        equip(b, id, "流求珊瑚钗", 2, 1, 4, 8, new int[]{0, 20, 0, 0, 800, 0}, 0, 1600);
                        break;
                    case 166:
                        equip(b, id, "聚义战靴", 3, 2, 4, 10, new int[]{0, 0, 12, 0, 600, 0}, 0, 2000);
                        break;
                    default:
                        equip(b, id, "神兽鳞甲", 1, 2, 4, 12, new int[]{0, 70, 0, 0, 0, 600}, 0, 3000);
                        break;
                }
            }
        }
    }

    /** One piece of the equipment grid: slot, tier (7 = the offer items) and variant. */
    static void equipment(SceneFile.Bytes b, int id, int slot, int tier, int variant) {
        // Each slot raises two values linearly with tier; trinkets raise energy instead of a
        // second stat. A tier 6 weapon gets 攻击 10 + 12 × 6 = 82 and 暴击 600, shown as 6%.
        int[] stats = new int[6];
        int energy = 0;
        switch (slot) {
            case 0:
                stats[0] = 10 + 12 * tier;
                stats[3] = 100 * tier;
                break;
            case 1:
                stats[1] = 6 + 8 * tier;
                stats[5] = 40 + 40 * tier;
                break;
            case 2:
                stats[1] = 3 + 4 * tier;
                stats[5] = 20 + 20 * tier;
                break;
            case 3:
                stats[2] = 2 + 2 * tier;
                stats[4] = 100 + 50 * tier;
                break;
            default:
                stats[3] = 100 + 100 * tier;
                energy = 10 + 10 * tier;
                break;
        }
        // Armour and shoes take the CLOTH prefix and the other slots the METAL one. Tier 7 gives
        // 龙纹 in both tables.
        String name = (slot == 1 || slot == 3 ? CLOTH : METAL)[tier] + EQUIP_BASE[slot][variant];
        // The offer tier costs a flat 3000. Otherwise the price is a base of 80 (weapons, armour)
        // or 60 times (tier + 1)², so slot 1, tier 2 costs 80 × 9 = 720.
        int price = tier == 7 ? 3000 : (slot < 2 ? 80 : 60) * (tier + 1) * (tier + 1);
        // A weapon's owner is the hero numbered by its variant. Every other slot gets owner 4, so
        // its text names the gender instead of a hero.
        equip(b, id, name, slot, EQUIP_GENDER[slot][variant], slot == 0 ? variant : 4, TIER_LEVEL[tier], stats, energy, price);
    }

    /** An ItemTemplate record; energy goes to hpAmount and to the compared extra value. */
    static void equip(SceneFile.Bytes b, int id, String name, int slot, int gender, int owner, int minLevel,
                      int[] stats, int energy, int price) {
        // The text is the stat line, then either the owner's name (owner 0 to 3 indexes
        // HERO_NAMES) or a gender note (none for 2), then the level needed. 夜行衣 reads
        // 防御+20，闪避+5%。需要等级5。
        String text = statText(stats, energy) + "。"
                + (owner != 4 ? HERO_NAMES[owner] + "专用。" : gender == 0 ? "男子可用。" : gender == 1 ? "女子可用。" : "")
                + "需要等级" + minLevel + "。";
        item(b, id, name, text, stats, NO_SUB_STATS);
        // The slot doubles as the goods icon.
        goods(b, slot, price, id >= 162 ? 0 : price / 2, 0);
        // slot, gender, owner, minLevel, extra, stat5Multiplier, hpMultiplier, hpAmount
        b.s(slot, gender, owner, minLevel, energy, 0, 0, energy);
    }

    /**
     * Writes 30 ItemTable records, six levels k per group. Each is an item block, eleven s16
     * fields, the bonuses and deltas lists, and two UTF lines about the next level.
     */
    static void writeSkills(SceneFile.Bytes b) {
        b.s(30);
        for (int id = 0; id < 30; id++) {
            int group = id / 6;
            int k = id % 6;
            int[] stats = new int[6];
            int[] bonuses = new int[7];
            int[] deltas = new int[5];
            int level = 0;
            int mode = 0;
            int percent = 0;
            String power = power(group, k);
            // Groups differ in where the effect goes and which cost delta is set. Group 1 heals
            // through bonuses[1] and costs energy. Group 2 deals damage and costs 杀气 (mode 1).
            // Group 4 is passive (level 1) with only a percent. Groups 0 and 3 deal damage and
            // cost energy.
            switch (group) {
                case 1:
                    bonuses[1] = value(group, k);
                    deltas[2] = -(12 + 4 * k);
                    break;
                case 2:
                    stats[0] = value(group, k);
                    deltas[4] = -(20 + 5 * k);
                    mode = 1;
                    break;
                case 4:
                    level = 1;
                    percent = value(group, k);
                    break;
                default:
                    stats[0] = value(group, k);
                    // Group 0's cost starts at 10 and group 3's at 12. Id 3 (group 0, k 3) has
                    // power 65 and costs 10 + 12 = 22 energy.
                    deltas[2] = -((group == 0 ? 10 : 12) + 4 * k);
                    break;
            }
            // The cost number is negated back from the delta. Group 4 also builds a cost string,
            // but it is appended only when level is 0.
            String cost = mode == 0 ? "消耗精力" + -deltas[2] : "消耗杀气" + -deltas[4];
            item(b, id, SKILL_NAMES[group], SKILL_NAMES[group] + NUM[k] + "级：" + power
                    + (level == 0 ? "，" + cost : "") + "。", stats, NO_SUB_STATS);
            // level, icon, primaryPercent, stat2Percent, stat5Percent, hpPercent, hpAmount,
            // mpPercent, mpAmount, expBonus, mode
            b.s(level, group, percent, 0, percent, 0, 0, 0, 0, 0, mode);
            // In the fields just written, the group number serves as the icon and one percent
            // fills both primaryPercent and stat5Percent. bonuses (7 values) and deltas (5 values)
            // follow as length-prefixed lists.
            list(b, bonuses);
            list(b, deltas);
            // 进阶威力 and 进阶条件: the next level's power and the level its book needs.
            b.utf(k < 5 ? NUM[k + 1] + "级：" + power(group, k + 1) : "已是最高级")
                    .utf(k < 5 ? NUM[k + 1] + "级：需要等级" + requiredLevel(id + 1) : "已是最高级");
        }
    }

    /** The number level k of a skill group turns on: heal percent, damage, or the passive's percent. */
    static int value(int group, int k) {
        // At k = 2 this gives a 36% heal (group 1), damage 80 (group 2), 15% (group 4), and damage
        // 50 (group 0) or 55 (group 3).
        return group == 1 ? 20 + 8 * k : group == 2 ? 40 + 20 * k : group == 4 ? 5 * (k + 1) : (group == 0 ? 20 : 25) + 15 * k;
    }

    static String power(int group, int k) {
        int v = value(group, k);
        return group == 1 ? "恢复" + v + "%生命" : group == 4 ? "攻防+" + v + "%，生命+" + v + "%" : "威力" + v;
    }

    static int requiredLevel(int entry) {
        // entry is an ItemTable id, which for books is the book id minus 42. entry / 6 picks the
        // group, and only group 4 reads row 1, so entry 27 needs REQUIRED_LEVEL[1][3] = 10.
        return REQUIRED_LEVEL[entry / 6 == 4 ? 1 : 0][entry % 6];
    }

    static void writeHeroes(SceneFile.Bytes b) {
        b.s(HERO_NAMES.length);
        for (int id = 0; id < HERO_NAMES.length; id++) {
            item(b, id, HERO_NAMES[id], HERO_TEXTS[id], HERO_STATS[id], SUB_STATS);
            // The entity block uses the hero id as both kind and imageId.
            entity(b, id, "/hero", HERO_LEVEL[id], 0, HERO_SKILLS[id]);
            // baseEnergy, baseRage (杀气), gender, maxLevel (speed cap), growth
            b.s(HERO_ENERGY[id][0], HERO_ENERGY[id][2], HERO_GENDER[id], 100, HERO_ENERGY[id][1]);
            // The five s16 values just written reorder HERO_ENERGY ({base, growth, rage}) as base,
            // rage, gender, 100, growth. Growth, equipment and the name again as UTF follow.
            list(b, HERO_GROWTH[id]);
            list(b, HERO_EQUIP[id]);
            b.utf(HERO_NAMES[id]);
        }
    }

    static void writeEnemies(SceneFile.Bytes b) {
        b.s(ENEMY_NAMES.length);
        for (int id = 0; id < ENEMY_NAMES.length; id++) {
            item(b, id, ENEMY_NAMES[id], "", ENEMY_STATS[id], SUB_STATS);
            // Enemies have an empty description and no learned ids. Their s16 money comes after
            // the entity block.
            entity(b, id, "/enemy", ENEMY_LEVEL[id], ENEMY_EXP[id], new int[0]);
            b.s(ENEMY_MONEY[id]);
        }
    }

    static void writeParty(SceneFile.Bytes b) {
        // Money is s32; the team size and everything after it are s16.
        b.i(START_MONEY).s(START_TEAM_SIZE);
        list(b, START_TEAM);
        // Equipment pairs come first, then item pairs. Each list is an s16 count followed by the
        // bare pairs.
        for (int[][] pairs : new int[][][]{START_EQUIPS, START_ITEMS}) {
            b.s(pairs.length);
            for (int[] pair : pairs) {
                b.s(pair);
            }
        }
    }

    /* ================== Record blocks ================== */

    /** Item: s16 id, UTF name, UTF description, rawStats, rawSubStats, rawStatMatrix (no rows). */
    static void item(SceneFile.Bytes b, int id, String name, String text, int[] stats, int[] subStats) {
        b.s(id).utf(name).utf(text);
        list(b, stats);
        list(b, subStats);
        // The trailing 0 is the stat matrix's row count.
        b.s(0);
    }

    /** Goods: s16 iconIndex, s32 buyPrice, s32 sellPrice, s16 target. */
    static void goods(SceneFile.Bytes b, int icon, int price, int sellPrice, int target) {
        b.s(icon).i(price).i(sellPrice).s(target);
    }

    /** Entity: s16 kind, UTF imagePath, s16 imageId, s16 baseLevel, s32 experience, learned ids. */
    static void entity(SceneFile.Bytes b, int kind, String imagePath, int level, int experience, int[] learned) {
        // kind is written twice, once as kind and once as imageId.
        b.s(kind).utf(imagePath).s(kind).s(level).i(experience);
        list(b, learned);
    }

    static void list(SceneFile.Bytes b, int[] values) {
        // An s16 length, then the values. b.s(pair) in writeParty writes values without this
        // length.
        b.s(values.length).s(values);
    }

    /**
     * Joins each non-zero stat as name+value with a full-width comma, then appends 精力 last. 暴击 and
     * 闪避 become whole percents by integer division, so 150 shows as 1%. For example, {0, 5, 0, 0,
     * 0, 50} with energy 10 gives 防御+5，生命+50，精力+10.
     */
    static String statText(int[] stats, int energy) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] != 0) {
                text.append(text.length() > 0 ? "，" : "").append(STAT_NAMES[i]).append('+')
                        .append(i == 3 || i == 4 ? stats[i] / 100 + "%" : String.valueOf(stats[i]));
            }
        }
        if (energy != 0) {
            text.append(text.length() > 0 ? "，" : "").append("精力+").append(energy);
        }
        return text.toString();
    }

    static void png(File dir, String name, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name));
    }
}
