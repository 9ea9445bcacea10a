/*
 * Runs one fight as a phase machine driven by a paced frame loop. init places the heroes and up to
 * five foes and loads the panels. run repeats update and paint about every 80 ms until the END
 * lines are done, then resets the heroes. update dispatches on phase: the hero's input phases lead
 * to act, which applies the command and enters SHOW. SHOW then calls nextTurn, which checks for
 * the end, walks the speed-sorted order and lets an enemy act at once. The shared queue carries
 * targets into Entity.takeTurn and Unit.attack.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle – the battle scene. run() plays a whole fight in its own frame loop.
 *
 * The heroes of the team (allies) fight the enemies of the stage (foes, at most 5). In each round
 * every living battler has a turn, the quickest (身法) first. On a hero's turn the player picks a
 * command on the ring (攻击, 技能, 物品, 购买) and a target; an enemy plays its own turn
 * (Entity.takeTurn). The fight ends when a side has no one left: result 0 the heroes won (experience,
 * money and levels), 1 they lost.
 *
 * The screen is the scene file /battle.bin (BattleScene in the tools), drawn through its panels
 * (P_*), over the background of setBackground, with the fighters' pictures that loading step 11
 * loads into GameController.
 */
public class Battle {

    /** A side of the fight. */
    public static class Group {
        public int count;
        public Entity[] entries = new Entity[0];
    }

    /** The running battle. */
    public static Battle current;

    public Group allies = new Group();
    public Group foes = new Group();
    public int[] costs = new int[0];    // cost of each row of the list shown: skills, or goods
    /** false: GameController suspends the menu scene around the fight. */
    public boolean keepsScene;
    /** 0 = victory, 1 = defeat. */
    public int result;

    /* ================== Panels of /battle.bin ================== */
    private static final int P_TEAM = 0;        // updateTeamSlots: fighter boxes, turn markers
    private static final int P_ROWS = 1;        // updateRowBars: HP and energy of each hero
    private static final int P_POPUP = 2;       // layoutSlots: damage and healing numbers
    private static final int P_COMMAND = 3;     // the command ring (cycleIndex), the 杀气 gauge
    private static final int P_TARGET = 4;      // setTargetInfo
    private static final int P_LABEL = 5;       // setNameLabel: who does what
    private static final int P_COST = 6;        // showSkillCost, showSelectedPrice
    private static final int P_MESSAGE = 7;     // setFirstLine
    private static final int P_WINDOW = 8;      // the frame behind the lists
    private static final int P_SKILLS = 9;      // setHints, showSkills
    private static final int P_ITEMS = 10;      // setChapters
    private static final int P_SHOP = 11;       // setShopList, updateCurrentPrice
    private static final int P_PURCHASE = 12;   // showPurchase
    private static final int P_TIP = 13;        // showRandomTip

    /* ================== Commands, in the order of the ring ================== */
    static final int ATTACK = 0;
    static final int SKILL = 1;
    static final int ITEM = 2;
    static final int BUY = 3;

    /* ================== Phases ================== */
    static final int INTRO = 0;         // the opening tip
    static final int COMMAND = 1;       // a hero's turn: the ring
    static final int SKILLS = 2;
    static final int ITEMS = 3;
    static final int SHOP = 4;
    static final int PURCHASE = 5;
    static final int TARGET = 6;
    static final int SHOW = 7;          // an action's numbers rise, then the next turn
    static final int END = 8;           // the closing lines, then run returns

    /**
     * Durations are in frames of about 80 ms each, so TIP_FRAMES is about 0.96 s, SHOW_FRAMES 0.64
     * s, MESSAGE_FRAMES 1.28 s and END_FRAMES 3.2 s.
     */
    private static final int TIP_FRAMES = 12;
    private static final int SHOW_FRAMES = 8;
    private static final int MESSAGE_FRAMES = 16;
    private static final int END_FRAMES = 40;
    private static final int MUSIC = 4;
    /** 杀气 a hero gains by a normal attack. */
    static final int RAGE = 10;
    /** Rows of the item list; rows past the items show the placeholder. */
    private static final int ITEM_ROWS = 5;

    /** Where the fighters stand: x of their middle, y of their feet. */
    private static final int[][] HERO_SPOTS = {{150, 62}, {126, 92}, {150, 122}};
    /**
     * Five spots, which is why init caps foes.count at five.
     */
    private static final int[][] FOE_SPOTS = {{28, 70}, {76, 70}, {28, 122}, {76, 122}, {52, 96}};
    /**
     * Anchoring at the horizontal centre and bottom makes an entity's position the point under its
     * feet.
     */
    private static final int FEET = Graphics.HCENTER | Graphics.BOTTOM;

    private GameCanvas canvas;
    private Party party;
    private ActionQueue stage;
    private ItemTable[] skillEntries;
    private Action[] actions;
    private ImageBank bank;
    private ItemPanel[] panels;
    private Image background;

    private boolean finished;
    private int frame;
    private int phase;
    private int phaseFrame;
    private int messageEnd;

    /**
     * Rebuilt by buildOrder each time turn runs past its end, so a battler that dies mid-round
     * stays listed and is skipped by nextTurn.
     */
    private Entity[] order = new Entity[0];     // this round's battlers
    /**
     * Index into order of the battler acting now.
     */
    private int turn;
    private Entity actor;
    private int command;                        // what the hero does: ATTACK, SKILL or ITEM
    private int backPhase;                      // where the back key leads from TARGET
    /**
     * Parallel to costs and to the rows of the skill panel.
     */
    private int[] skillIds = new int[0];
    private ItemTable skill;
    /**
     * The result of getSkillInfo for the chosen skill. [0] is the target side, [1] picks energy
     * (0) or 杀气 as the cost, [2] is the cost and [4] is passed to applyTurn.
     */
    private int[] skillInfo;
    private short[] itemIds = new short[0];
    private Action item;
    private Entity[] candidates = new Entity[0];
    /**
     * Index into candidates of the highlighted target.
     */
    private int pick;
    private int count;                          // units to buy
    /**
     * One queue object reused for every turn. Its items array is replaced before each use.
     */
    private ActionQueue queue = new ActionQueue();
    /**
     * Accumulates money earned during hero actions, measured by act as the change in party.money.
     */
    private int moneyGained;
    private String[] endLines = new String[0];
    private int endLine;

    public Battle(GameCanvas canvas, Party party, ActionQueue stage, int a, int b, int c, boolean d,
            Sprite[] sprites, ItemTable[] skillEntries, Action[] actions) {
        // The constructor only stores references; nothing is placed or loaded until init.
        this.canvas = canvas;
        this.party = party;
        this.stage = stage;
        this.skillEntries = skillEntries;
        this.actions = actions;
    }

    /** Lines the fighters up, loads the battle screen and picks the opening tip. */
    public void init() {
        // current stays set until the end of run, so other code can reach this battle during the
        // fight.
        current = this;
        int levels = 0;
        allies.count = party.teamSize;
        allies.entries = new Entity[allies.count];
        for (int i = 0; i < allies.count; i++) {
            Unit hero = party.members[i];
            allies.entries[i] = hero;
            levels += hero.level;
            hero.clearHitCount();
            // Hero i takes HERO_SPOTS[i] and the panel index i.
            place(hero, i, heroImage(hero.kind), HERO_SPOTS[i]);
        }
        // The rewards (Unit.experienceFor) go by the team's mean level.
        party.level = allies.count > 0 ? levels / allies.count : 1;
        // Unused foe slots hold defeated stand-ins, because updateTeamSlots reads all five.
        foes.count = Math.min(stage.enemies.length, FOE_SPOTS.length);
        foes.entries = new Entity[FOE_SPOTS.length];
        for (int i = 0; i < FOE_SPOTS.length; i++) {
            // stage.enemies must already hold fresh copies. The slots past foes.count get a new
            // Sprite marked dead.
            Entity foe = i < foes.count ? stage.enemies[i] : new Sprite();
            foe.alive = i < foes.count;
            foes.entries[i] = foe;
            place(foe, i, GameController.enemyImages[foe.kind], FOE_SPOTS[i]);
            // Active only for the layout pass below; the loop after it clears the flag again.
            foe.active = true;
        }
        bank = new ImageBank(canvas);
        bank.load("/battle.bin");
        panels = bank.panels;
        // The foes' boxes, from which their numbers rise, move only while a foe is active: lay
        // them all out once.
        panels[P_TEAM].updateTeamSlots(this);
        for (int i = 0; i < FOE_SPOTS.length; i++) {
            foes.entries[i].active = false;
        }
        panels[P_TIP].showRandomTip();
        // INTRO shows the tip until TIP_FRAMES pass or a key is pressed.
        setPhase(INTRO);
    }

    public void setBackground(int layer, String path) {
        try {
            // A missing or unreadable image leaves background null, so paint shows only the black
            // fill behind the fighters.
            background = Image.createImage(path);
        } catch (Exception ex) {
            background = null;
        }
    }

    /** Plays the whole fight; returns when it ends. */
    public void run() {
        MathUtil.playMusic(MUSIC);
        Graphics graphics = canvas.bufferGraphics;
        while (!finished) {
            // Each frame ends at least 80 ms after it began. A slow update lengthens the frame
            // rather than skipping one, so the pace is at most about 12.5 frames per second.
            long frameEnd = System.currentTimeMillis() + 80L;
            graphics.setFont(GameCanvas.font);
            // Key state is refreshed before update reads it and released keys are cleared only
            // after paint.
            GameCanvas.updatePressedKeys();
            update();
            paint(graphics);
            canvas.repaintScreen();
            GameCanvas.clearReleasedKeys();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            frame++;
            // The controller's frame counter advances with the battle's own.
            GameController.frameCount++;
        }
        // Buffs last for the fight only: the heroes' maxima are rebuilt from level, equipment and
        // skills.
        for (int i = 0; i < allies.count; i++) {
            Unit hero = (Unit) allies.entries[i];
            hero.advance(0);
            hero.clampStats();
            // Flags and the turn marker are cleared so nothing from the fight shows on the heroes
            // afterwards.
            hero.flags = 0;
            hero.active = false;
        }
        bank.release();
        // current is cleared only after the panels' images are released.
        current = null;
    }

    /**
     * Adds exp to a hero's experience and raises its level while the experience reaches
     * GameData.expTable's entry for the level, which is then spent. Returns the levels gained.
     */
    static int gainExperience(Unit hero, int exp) {
        // Example: level 3, expTable[3] = 100, expTable[4] = 150, experience 20, exp 250.
        // Experience becomes 270, spends 100 to reach level 4, then spends 150 to reach level 5
        // with 20 left; the result is 2. The loop relies on advance(1) raising hero.level. At the
        // last table level experience just keeps growing.
        int levels = 0;
        hero.experience += exp;
        while (hero.level < GameData.expTable.length - 1
                && hero.experience >= GameData.expTable[hero.level]) {
            hero.experience -= GameData.expTable[hero.level];
            hero.advance(1);
            levels++;
        }
        return levels;
    }

    /* ================== Turns ================== */

    private void update() {
        // say sets messageEnd. The line is hidden on exactly that frame, except in END, where the
        // message panel carries the closing lines.
        if (frame == messageEnd && phase != END) {
            panels[P_MESSAGE].setFirstLine(null);
        }
        int elapsed = frame - phaseFrame;
        switch (phase) {
            case INTRO:
                if (elapsed >= TIP_FRAMES || GameCanvas.anyKeyPressed()) {
                    // Setting turn to the end of order makes nextTurn's increment build the first
                    // round; order is still empty here.
                    turn = order.length;
                    nextTurn();
                }
                break;
            case COMMAND:
                updateCommand();
                break;
            case SKILLS:
                updateSkills();
                break;
            case ITEMS:
                updateItems();
                break;
            case SHOP:
                updateShop();
                break;
            case PURCHASE:
                updatePurchase();
                break;
            case TARGET:
                updateTarget();
                break;
            case SHOW:
                if (elapsed >= SHOW_FRAMES) {
                    panels[P_LABEL].setNameLabel(null);
                    nextTurn();
                }
                break;
            default:
                // END, the default case. A line advances after END_FRAMES or on the action key,
                // but presses in the first two frames after a line appears are ignored so it is
                // not skipped at once. Re-entering END restarts the timer for each line.
                if (elapsed >= END_FRAMES || elapsed > 2 && GameCanvas.isActionPressed()) {
                    if (++endLine < endLines.length) {
                        panels[P_MESSAGE].setFirstLine(endLines[endLine]);
                        setPhase(END);
                    } else {
                        // Ends run's loop.
                        finished = true;
                    }
                }
                break;
        }
    }

    /**
     * Ends the turn: the next living battler of the round acts, or a new round starts. A hero waits
     * for the player's command; an enemy plays its own turn at once (Unit.takeTurn does nothing).
     */
    private void nextTurn() {
        if (actor != null) {
            actor.active = false;
        }
        // The end is checked before choosing the next battler, so a side wiped out by the last
        // action ends the fight at once.
        if (checkEnd()) {
            return;
        }
        // checkEnd has just ensured both sides have someone alive, so a rebuilt order is never
        // empty and this loop always finds a living battler.
        do {
            if (++turn >= order.length) {
                buildOrder();
                turn = 0;
            }
            actor = order[turn];
        } while (!actor.alive);
        actor.active = true;
        // Flags are cleared and the queue is refilled with the living heroes before takeTurn, so
        // an enemy picks only from heroes still standing.
        clearFlags();
        livingInQueue(allies);
        actor.takeTurn(party, queue);
        if (actor instanceof Unit) {
            panels[P_COMMAND].refreshRageGauge();
            setPhase(COMMAND);
        } else {
            show(actor.name);
        }
    }

    /** This round's order: every living battler, quickest (身法) first, heroes first on ties. */
    private void buildOrder() {
        // Insertion sort by maxStats[2]. Each battler walks back past entries with a lower value
        // and stops at an equal one, so ties keep insertion order; allies go in first and
        // therefore precede foes on ties. Example: hero 5 gives [5]; then foe 8 passes it and the
        // list becomes [8, 5].
        Vector list = new Vector();
        Group[] sides = {allies, foes};
        for (int s = 0; s < sides.length; s++) {
            for (int i = 0; i < sides[s].count; i++) {
                Entity e = sides[s].entries[i];
                if (!e.alive) {
                    continue;
                }
                int at = list.size();
                while (at > 0 && ((Entity) list.elementAt(at - 1)).maxStats[2] < e.maxStats[2]) {
                    at--;
                }
                list.insertElementAt(e, at);
            }
        }
        order = new Entity[list.size()];
        list.copyInto(order);
    }

    /** Ends the fight when a side has no one left. */
    private boolean checkEnd() {
        // Foes are checked first, so if both sides were empty the result would be a victory.
        if (living(foes) == 0) {
            // Every living hero gets the experience of all the defeated enemies: the heroes'
            // gainedExperience, from Unit.experienceFor, doubled while the paid double experience is on.
            int exp = 0;
            // Example: gained 30 and 20 give 50, or 100 while expBonusState is 2. Each living hero
            // then gains that whole amount, and dead heroes' earnings still count toward it.
            for (int i = 0; i < allies.count; i++) {
                exp += ((Unit) allies.entries[i]).gainedExperience;
            }
            if (MathUtil.expBonusState == 2) {
                exp *= 2;
            }
            Vector lines = new Vector();
            lines.addElement("战斗胜利！经验" + exp + "，" + moneyGained + "银");
            if (GameController.stealUnlocked) {
                // 妙手空空: each defeated foe leaves one unit of an item a fight can use.
                for (int i = 0; i < foes.count; i++) {
                    int id = stealId();
                    if (party.roomFor(id, 1) > 0) {
                        party.addItems(id, (short) 1);
                        lines.addElement("偷得" + actions[id].name);
                    }
                }
            }
            for (int i = 0; i < allies.count; i++) {
                Unit hero = (Unit) allies.entries[i];
                // Dead heroes gain nothing, and only heroes that levelled up get a line.
                if (hero.alive && gainExperience(hero, exp) > 0) {
                    lines.addElement(hero.name + "升到" + hero.level + "级");
                }
            }
            String[] texts = new String[lines.size()];
            lines.copyInto(texts);
            end(0, texts);
            return true;
        }
        if (living(allies) == 0) {
            end(1, new String[]{"战斗失败"});
            return true;
        }
        return false;
    }

    /**
     * The first line shows at once; update moves endLine through the rest.
     */
    private void end(int outcome, String[] lines) {
        result = outcome;
        endLines = lines;
        endLine = 0;
        panels[P_MESSAGE].setFirstLine(lines[0]);
        setPhase(END);
    }

    private void updateCommand() {
        ItemPanel ring = panels[P_COMMAND];
        int move = step();
        if (move != 0) {
            // cycleIndex receives the moved cursor, so wrapping around the ring is left to it.
            ring.cycleIndex(ring.cursor[0] + move);
        }
        if (!GameCanvas.isActionPressed()) {
            return;
        }
        switch (ring.cursor[0]) {
            case ATTACK:
                command = ATTACK;
                // An attack always targets the foes, and back returns to the ring.
                chooseTarget(0, COMMAND);
                break;
            case SKILL:
                openSkills();
                break;
            case ITEM:
                openItems();
                break;
            case BUY:
                openShop();
                break;
            default:
                break;
        }
    }

    /** The hero's skills for a fight: learned entries of level 0 (the others are passive). */
    private void openSkills() {
        Unit hero = (Unit) actor;
        // Two passes over learnedIds: the first counts the usable skills to size the arrays, the
        // second fills them in the same order.
        int n = 0;
        for (int i = 0; i < hero.learnedIds.length; i++) {
            if (skillEntries[hero.learnedIds[i]].level == 0) {
                n++;
            }
        }
        // With no usable skill the message shows and the phase stays COMMAND.
        if (n == 0) {
            say(GameController.messages[13]);
            return;
        }
        skillIds = new int[n];
        costs = new int[n];
        String[] names = new String[n];
        n = 0;
        for (int i = 0; i < hero.learnedIds.length; i++) {
            ItemTable entry = skillEntries[hero.learnedIds[i]];
            if (entry.level == 0) {
                skillIds[n] = hero.learnedIds[i];
                // The cost listed here is the same getSkillInfo value that updateSkills checks
                // before allowing the skill.
                costs[n] = hero.getSkillInfo(entry)[2];
                names[n] = entry.name;
                n++;
            }
        }
        panels[P_SKILLS].setHints(names);
        showSkill();
        setPhase(SKILLS);
    }

    private void showSkill() {
        ItemPanel list = panels[P_SKILLS];
        panels[P_COST].showSkillCost(skillIds[list.cursor[0]]);
        list.showSkills(costs, 5);
    }

    /** A skill the hero lacks the energy or 杀气 for shows why, and the turn goes on. */
    private void updateSkills() {
        ItemPanel list = panels[P_SKILLS];
        int move = step();
        if (move != 0) {
            list.cursor[0] = MathUtil.wrap(list.cursor[0] + move, 0, skillIds.length - 1);
            showSkill();
        }
        if (GameCanvas.isBackPressed()) {
            setPhase(COMMAND);
        } else if (GameCanvas.isActionPressed()) {
            Unit hero = (Unit) actor;
            skill = skillEntries[skillIds[list.cursor[0]]];
            skillInfo = hero.getSkillInfo(skill);
            // Example: energy 8 against a cost of 10 on an energy skill shows message 14 and stays
            // in SKILLS. A 杀气 skill is checked against rage instead, with message 15.
            if (skillInfo[1] == 0 ? hero.energy < skillInfo[2] : hero.rage < skillInfo[2]) {
                say(GameController.messages[skillInfo[1] == 0 ? 14 : 15]);
                return;
            }
            command = SKILL;
            // skillInfo[0] picks which side is targeted, and back returns to the skill list.
            chooseTarget(skillInfo[0], SKILLS);
        }
    }

    /** Whether a fight can use the item: not a skill book, not a story item (target 5). */
    private static boolean usable(Action action) {
        // Targets 0 to 4 pass; category 1 and targets above 4 are left out.
        return action.category != 1 && action.target <= 4;
    }

    /** 妙手空空: the id of a random item a fight can use. */
    private int stealId() {
        // Collects the indexes of usable actions, then picks one of the first n uniformly.
        int[] ids = new int[actions.length];
        int n = 0;
        for (int i = 0; i < actions.length; i++) {
            if (usable(actions[i])) {
                ids[n++] = i;
            }
        }
        return ids[MathUtil.randomInt(0, n - 1)];
    }

    /** The items of the bag a fight can use. */
    private void openItems() {
        int n = 0;
        // Filters the bag in its own order, so itemIds[k] matches row k of the list.
        short[] ids = new short[party.itemIds.length];
        for (int i = 0; i < party.itemIds.length; i++) {
            if (usable(actions[party.itemIds[i]])) {
                ids[n++] = party.itemIds[i];
            }
        }
        itemIds = new short[n];
        System.arraycopy(ids, 0, itemIds, 0, n);
        // Example: 2 usable items give 5 labels, with rows 2 to 4 left empty.
        String[] labels = new String[Math.max(n, ITEM_ROWS)];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "";
        }
        // Matches each listed id back to its bag slot to show the count held.
        for (int i = 0; i < party.itemIds.length; i++) {
            for (int k = 0; k < n; k++) {
                if (itemIds[k] == party.itemIds[i]) {
                    labels[k] = actions[itemIds[k]].name + "×" + party.itemCounts[i];
                }
            }
        }
        panels[P_ITEMS].setChapters(n - 1, labels, "——");
        panels[P_ITEMS].cursor[0] = 0;
        setPhase(ITEMS);
    }

    private void updateItems() {
        ItemPanel list = panels[P_ITEMS];
        int move = step();
        if (move != 0) {
            // The cursor wraps over every row, placeholders included. The check below ignores a
            // press on a placeholder row.
            list.cursor[0] = MathUtil.wrap(list.cursor[0] + move, 0, list.items[0].texts.length - 1);
        }
        if (GameCanvas.isBackPressed()) {
            setPhase(COMMAND);
        } else if (GameCanvas.isActionPressed() && list.cursor[0] < itemIds.length) {
            item = actions[itemIds[list.cursor[0]]];
            command = ITEM;
            // Target 2 acts at once with the actor as nominal target, target 3 picks among the
            // foes, and the other targets pick among the heroes.
            switch (item.target) {
                case 2:
                    act(actor);
                    break;
                case 3:
                    chooseTarget(0, ITEMS);
                    break;
                default:
                    chooseTarget(1, ITEMS);
                    break;
            }
        }
    }

    /** The shop of a fight sells GameData.shopIds; buying does not spend the turn. */
    private void openShop() {
        ItemPanel shop = panels[P_SHOP];
        shop.cursor[0] = 0;
        costs = new int[GameData.shopIds.length];
        for (int i = 0; i < costs.length; i++) {
            // costs follows shopIds row for row.
            costs[i] = actions[GameData.shopIds[i]].buyPrice;
        }
        shop.setShopList(GameData.shopIds);
        showPrice();
        setPhase(SHOP);
    }

    private void showPrice() {
        // The cost panel takes the shop's cursor so showSelectedPrice shows the row under it.
        panels[P_COST].cursor[0] = panels[P_SHOP].cursor[0];
        panels[P_COST].showSelectedPrice();
    }

    private void updateShop() {
        ItemPanel shop = panels[P_SHOP];
        int move = step();
        if (move != 0) {
            shop.cursor[0] = MathUtil.wrap(shop.cursor[0] + move, 0, GameData.shopIds.length - 1);
            shop.updateCurrentPrice(GameData.shopIds);
            showPrice();
        }
        if (GameCanvas.isBackPressed()) {
            setPhase(COMMAND);
        } else if (GameCanvas.isActionPressed()) {
            // Every purchase dialog starts at one unit.
            count = 1;
            panels[P_PURCHASE].showPurchase(shop.cursor[0], party.money, count);
            setPhase(PURCHASE);
        }
    }

    /** The count runs from 1 to what the bag takes; too little money refuses the purchase. */
    private void updatePurchase() {
        int index = panels[P_SHOP].cursor[0];
        short id = GameData.shopIds[index];
        int move = step();
        if (move != 0) {
            // The upper bound is party.roomFor(id, 1) but never below 1, so count stays 1 when it
            // returns 0.
            count = MathUtil.clamp(count + move, 1, Math.max(1, party.roomFor(id, 1)));
            panels[P_PURCHASE].showPurchase(index, party.money, count);
        }
        if (GameCanvas.isBackPressed()) {
            setPhase(SHOP);
        } else if (GameCanvas.isActionPressed()) {
            // Example: price 30 × 4 = 120 against 100 money shows message 16 and buys nothing.
            // Either way the phase stays within the shop, so the hero's turn is not spent.
            int total = actions[id].buyPrice * count;
            if (party.money < total) {
                say(GameController.messages[16]);
                return;
            }
            party.money -= total;
            party.addItems(id, (short) count);
            say("购买成功");
            setPhase(SHOP);
        }
    }

    /** Targets of a side (0 the foes, 1 the heroes), the living ones; back leads to backPhase. */
    private void chooseTarget(int side, int back) {
        Group group = side == 0 ? foes : allies;
        // Sized by the living count and filled in group order. checkEnd keeps both sides
        // non-empty, so pick 0 exists.
        candidates = new Entity[living(group)];
        int n = 0;
        for (int i = 0; i < group.count; i++) {
            if (group.entries[i].alive) {
                candidates[n++] = group.entries[i];
            }
        }
        pick = 0;
        backPhase = back;
        showTarget();
        setPhase(TARGET);
    }

    /** The picked target carries the marker and shows in the target panel. */
    private void showTarget() {
        // Clears every candidate's marker except the actor's own, which stays lit when a hero
        // targets its team, then marks the pick.
        for (int i = 0; i < candidates.length; i++) {
            candidates[i].active = candidates[i] == actor;
        }
        candidates[pick].active = true;
        panels[P_TARGET].setTargetInfo(candidates[pick]);
    }

    private void updateTarget() {
        int move = step();
        if (move != 0) {
            pick = MathUtil.wrap(pick + move, 0, candidates.length - 1);
            showTarget();
        }
        // Both keys leave the target screen. The marker is cleared unless the target is the actor,
        // and the target panel is emptied before acting or going back.
        if (GameCanvas.isBackPressed() || GameCanvas.isActionPressed()) {
            Entity target = candidates[pick];
            target.active = target == actor;
            panels[P_TARGET].setTargetInfo(null);
            if (GameCanvas.isActionPressed()) {
                act(target);
            } else {
                setPhase(backPhase);
            }
        }
    }

    /** The hero's command on its target. */
    private void act(Entity target) {
        // Cleared first so the popups show only this action's effects.
        clearFlags();
        Unit hero = (Unit) actor;
        // A snapshot of money, so moneyGained picks up what defeats during this action pay.
        int money = party.money;
        String label;
        switch (command) {
            case ATTACK:
                queue.items = new Entity[]{target};
                queue.size = 1;
                hero.attack(party, queue);
                // Example: rage 95 with maxRage 100 becomes 100, not 105.
                hero.rage = MathUtil.clamp(hero.rage + RAGE, 0, hero.maxRage);
                label = "攻击";
                break;
            case SKILL:
                // The cost is paid before the effect is applied.
                if (skillInfo[1] == 0) {
                    hero.energy -= skillInfo[2];
                } else {
                    hero.rage -= skillInfo[2];
                }
                // Captured before applyTurn so reward pays only for a defeat caused by this skill.
                boolean wasAlive = target.alive;
                target.applyTurn(skill, skillInfo[4]);
                target.addBonus(skill);
                reward(hero, target, wasAlive);
                label = skill.name;
                break;
            default:
                useItem(hero, target);
                label = item.name;
                break;
        }
        moneyGained += party.money - money;
        show(hero.name + " " + label);
    }

    /**
     * The item on its target: target 1 also reaches the next living heroes, targetCount in all;
     * target 2 the whole team. One unit is used up.
     */
    private void useItem(Unit hero, Entity target) {
        int kind = item.target;
        // Target 3 works on the foes, every other target on the heroes.
        Group group = kind == 3 ? foes : allies;
        // Reach is targetCount for target 1, the whole group for target 2, and one entity
        // otherwise.
        int reach = kind == 1 ? item.targetCount : kind == 2 ? group.count : 1;
        int first = kind == 2 ? 0 : target.index;
        // Walks the group in a circle from first, skipping the dead. Example: three heroes, target
        // index 2, targetCount 2 reaches heroes 2 and 0. After group.count slots it stops even if
        // reach is left over.
        for (int i = 0; i < group.count && reach > 0; i++) {
            Entity e = group.entries[(first + i) % group.count];
            if (e.alive) {
                e.applyBuff(item);
                reward(hero, e, true);
                reach--;
            }
        }
        // One unit is removed however many entities were reached.
        party.removeItem(item.id);
    }

    /** A foe the hero's skill or item has just defeated gives the rewards Unit.attack gives. */
    private void reward(Unit hero, Entity target, boolean wasAlive) {
        // Only a Sprite target that was alive and is now dead pays out, so heroes reached by items
        // never give rewards.
        if (wasAlive && !target.alive && target instanceof Sprite) {
            party.handleDefeat((Sprite) target);
            hero.gainedExperience += Unit.experienceFor(party.level, target);
        }
    }

    /** Plays an action: its label and the numbers rising over the fighters. */
    private void show(String label) {
        panels[P_LABEL].setNameLabel(label);
        // The popups are laid out from the team panel's boxes, where each fighter's numbers start.
        panels[P_POPUP].layoutSlots(panels[P_TEAM].items, this);
        panels[P_COMMAND].refreshRageGauge();
        // SHOW waits SHOW_FRAMES and then calls nextTurn.
        setPhase(SHOW);
    }

    /** A short line over the field, hidden again after MESSAGE_FRAMES. */
    private void say(String text) {
        panels[P_MESSAGE].setFirstLine(text);
        // Does not change the phase; update hides the line when frame reaches messageEnd.
        messageEnd = frame + MESSAGE_FRAMES;
    }

    private void setPhase(int next) {
        phase = next;
        // phaseFrame is the base for elapsed in update and paint, so re-entering even the same
        // phase restarts its timer.
        phaseFrame = frame;
    }

    private void clearFlags() {
        Group[] sides = {allies, foes};
        for (int s = 0; s < sides.length; s++) {
            for (int i = 0; i < sides[s].count; i++) {
                sides[s].entries[i].flags = 0;
            }
        }
    }

    /** The living heroes, the queue a foe's turn picks its target from. */
    private void livingInQueue(Group group) {
        // Living heroes are packed at the front, and size counts them.
        queue.items = new Entity[group.count];
        queue.size = 0;
        for (int i = 0; i < group.count; i++) {
            if (group.entries[i].alive) {
                queue.items[queue.size++] = group.entries[i];
            }
        }
    }

    private static int living(Group group) {
        int n = 0;
        for (int i = 0; i < group.count; i++) {
            if (group.entries[i].alive) {
                n++;
            }
        }
        return n;
    }

    /** -1 for up or left, 1 for down or right, pressed this frame; else 0. */
    private static int step() {
        // Up or left is tested first, so holding both directions gives -1.
        if (GameCanvas.isPressed(1 | 0x40)) {
            return -1;
        }
        return GameCanvas.isPressed(0x10 | 4) ? 1 : 0;
    }

    /* ================== Drawing ================== */

    private void place(Entity e, int index, ImageSet image, int[] spot) {
        // position is the feet point, and the sprite's size comes from its picture.
        e.index = index;
        e.position.x = spot[0];
        e.position.y = spot[1];
        e.spriteWidth = image.width;
        e.spriteHeight = image.height;
        e.flags = 0;
        e.active = false;
    }

    /** A hero's picture: loading step 11 loads those of heroes 0, 1 and 3; hero 2 shows hero 0's. */
    private static ImageSet heroImage(int kind) {
        // Every kind other than 1 and 3 falls back to heroImage0.
        switch (kind) {
            case 1:
                return GameController.heroImage1;
            case 3:
                return GameController.heroImage3;
            default:
                return GameController.heroImage0;
        }
    }

    private void paint(Graphics g) {
        int elapsed = frame - phaseFrame;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // INTRO shows only the tip, over the black fill.
        if (phase == INTRO) {
            panels[P_TIP].paint(g, elapsed, 0);
            return;
        }
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }
        // The heroes face the foes on the left.
        for (int i = 0; i < allies.count; i++) {
            Entity e = allies.entries[i];
            // Dead fighters are not drawn, but their team boxes still are.
            if (e.alive) {
                heroImage(e.kind).draw(canvas, e.position.x, e.position.y, true, false, FEET);
            }
        }
        for (int i = 0; i < foes.count; i++) {
            Entity e = foes.entries[i];
            if (e.alive) {
                GameController.enemyImages[e.kind].draw(canvas, e.position.x, e.position.y, false, false, FEET);
            }
        }
        // The team boxes are re-laid out every frame from the fighters' current state before
        // painting.
        panels[P_TEAM].updateTeamSlots(this);
        panels[P_TEAM].paint(g, frame, 0);
        panels[P_ROWS].updateRowBars(this);
        panels[P_ROWS].paint(g, frame, 0);
        panels[P_COMMAND].paint(g, frame, 0);
        if (phase == SHOW) {
            // The popup animation is timed from the start of SHOW, so the numbers rise from the
            // beginning each action.
            panels[P_POPUP].paint(g, elapsed, 0);
        }
        panels[P_LABEL].paint(g, frame, 0);
        // Phase-specific windows are drawn over the field, and the message panel last so it stays
        // on top.
        switch (phase) {
            case TARGET:
                panels[P_TARGET].paint(g, frame, 0);
                break;
            case SKILLS:
                panels[P_WINDOW].paint(g, frame, 0);
                panels[P_SKILLS].paint(g, frame, 0);
                panels[P_COST].paint(g, frame, 0);
                break;
            case ITEMS:
                panels[P_WINDOW].paint(g, frame, 0);
                panels[P_ITEMS].paint(g, frame, 0);
                break;
            case SHOP:
                panels[P_WINDOW].paint(g, frame, 0);
                panels[P_SHOP].paint(g, frame, 0);
                panels[P_COST].paint(g, frame, 0);
                break;
            case PURCHASE:
                panels[P_WINDOW].paint(g, frame, 0);
                panels[P_PURCHASE].paint(g, frame, 0);
                break;
            case END:
                // The icon shows only beside the first victory line, which names the money.
                if (result == 0 && endLine == 0) {
                    // The money won, beside the first line.
                    GameController.currencyIcon.draw(canvas, 4, 1, false, false, 0);
                }
                break;
            default:
                break;
        }
        panels[P_MESSAGE].paint(g, frame, 0);
    }
}
