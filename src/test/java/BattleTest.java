/*
 * Plays fights through a running game driven by GameHarness: one new game is started on map 5, and
 * the tests build on each other in name order. fight() stores the current Battle in the static
 * battle field. phase, panel and message read that battle's private state by reflection, and
 * command steps it with key presses. test4Rules checks damage, reward and cost rules on copied
 * units. test9Defeat runs last because losing returns the game to the title.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Fights (Battle, /battle.bin) on one running game, in this order; the defeat ends at the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Indexes into Battle's private panels array.
     */
    static final int P_ROWS = 1, P_POPUP = 2, P_COMMAND = 3, P_MESSAGE = 7;
    static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN, BACK = GameHarness.SOFT_RIGHT;
    /**
     * Set by fight(). The helpers below read it, so each test calls fight() before them.
     */
    static Battle battle;

    @BeforeClass
    public static void newGame() throws Exception {
        // One game for the whole class; onMap(5) waits until map 5 is shown.
        GameHarness.newGame();
        GameHarness.onMap(5);
    }

    static Battle fight() throws Exception {
        GameHarness.waitFor("a fight", () -> Battle.current != null);
        return battle = Battle.current;
    }

    static int phase() throws Exception {
        return GameHarness.getInt(battle, "phase");
    }

    static void waitPhase(final int phase) throws Exception {
        GameHarness.waitFor("phase " + phase, () -> phase() == phase);
    }

    static ItemPanel panel(int index) throws Exception {
        return ((ItemPanel[]) GameHarness.get(battle, "panels"))[index];
    }

    static String message() throws Exception {
        // The message panel shows text only while its first item hasRange; otherwise this gives
        // null.
        return panel(P_MESSAGE).items[0].hasRange ? panel(P_MESSAGE).items[0].texts[0] : null;
    }

    /** Waits for a hero's turn and picks a command of the ring. */
    static void command(int index) throws Exception {
        waitPhase(Battle.COMMAND);
        // Presses DOWN until the ring's cursor reaches index.
        while (panel(P_COMMAND).cursor[0] != index) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
    }

    static int count(short[] ids, short[] counts, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return counts[i];
            }
        }
        // An id that is not held counts as 0.
        return 0;
    }

    /** The enemy of map 5 (stage 0, a wolf); buy, throw, attack, skill; the rewards; back to the map. */
    @Test
    public void test1MapEncounter() throws Exception {
        Party party = Party.current;
        Unit hero = party.members[0];
        // 99 experience makes the wolf's 20 cross the level threshold, which is checked at the
        // end.
        hero.experience = 99;
        int money = party.money;
        int knives = count(party.itemIds, party.itemCounts, 24);
        GameHarness.steps(GameHarness.LEFT, 2);
        // LEFT is held until state 15, when the encounter starts, then released so the hero stops
        // walking.
        GameCanvas.instance.keyPressed(GameHarness.LEFT);
        GameHarness.waitForState(15);
        GameCanvas.instance.keyReleased(GameHarness.LEFT);
        fight();
        waitPhase(Battle.COMMAND);
        assertEquals(party.teamSize, battle.allies.count);
        assertSame(hero, battle.allies.entries[0]);
        assertEquals(1, battle.foes.count);
        Entity wolf = battle.foes.entries[0];
        assertEquals(Sprite.all[0].name, wolf.name);
        ItemPanel rows = panel(P_ROWS);
        assertTrue(rows.items[8].hasRange);
        assertEquals(46, rows.items[8].width);
        // Each hero uses 18 row items, item 8 being the HP bar, 46 wide at full HP. The first item
        // after the last hero's block stays empty.
        assertFalse(rows.items[party.teamSize * 18].hasRange);

        // Buying a 飞镖 (goods 4) keeps the turn.
        command(Battle.BUY);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(DOWN);
        }
        // One FIRE picks goods 4 and the next buys it for 20.
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(money - 20, party.money);
        assertEquals(knives + 1, count(party.itemIds, party.itemCounts, 24));
        GameHarness.press(BACK);

        // Thrown at the wolf (row 4 of the fight's items: 0, 6, 12, 18, 24), it takes 40 HP.
        command(Battle.ITEM);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        waitPhase(Battle.TARGET);
        GameHarness.press(FIRE);
        assertEquals(wolf.maxStats[5] - 40, wolf.currentStats[5]);
        assertEquals(knives, count(party.itemIds, party.itemCounts, 24));
        assertTrue(panel(P_POPUP).items[0].hasRange);
        // A popup first code of 12 is the minus prefix of MathUtil.numberCodes, so 40 damage shows
        // as {12, 4, 0}.
        assertEquals(12, panel(P_POPUP).items[0].offsets[0]);

        // The wolf's turn; the hero's row shows its HP as it now is.
        waitPhase(Battle.COMMAND);
        String hp = hero.currentStats[5] + "/" + hero.maxStats[5];
        // One offset per character of "hp/max": "57/80" gives 5.
        assertEquals(hp.length(), rows.items[6].offsets.length);
        // The bar scales with HP: 40 of 80 HP gives 40 * 46 / 80 = 23.
        assertEquals(hero.currentStats[5] * 46 / hero.maxStats[5], rows.items[8].width);

        int wolfHp = wolf.currentStats[5];
        command(Battle.ATTACK);
        GameHarness.press(FIRE);
        // A hit either lowers the wolf's HP or is dodged.
        assertTrue(wolf.currentStats[5] < wolfHp || (wolf.flags & Entity.DODGED) != 0);
        assertEquals(Battle.RAGE, hero.rage);

        int energy = hero.energy;
        command(Battle.SKILL);
        GameHarness.press(FIRE);
        // If the wolf has already died, no target is asked for.
        if (wolf.alive) {
            waitPhase(Battle.TARGET);
            GameHarness.press(FIRE);
        }
        assertEquals(energy - 10, hero.energy);
        // playOut runs the fight to its end.
        GameHarness.playOut();
        assertEquals(0, battle.result);
        GameHarness.waitForState(3);
        assertEquals(2, hero.level);
        // 99 + 20 = 119; reaching level 2 takes 100, leaving 19.
        assertEquals(99 + 20 - 100, hero.experience);
        // 20 paid for the purchase, 15 won from the wolf.
        assertEquals(money - 20 + 15, party.money);
        MapActors map = (MapActors) GameHarness.get(GameController.instance, "mapActors");
        // The defeated map actor is switched off, so the encounter does not repeat.
        assertFalse(map.actors[6].active);
    }

    /** 韩志聪's scripted fight (cmd 31, stage 1) after the elder's quest: won, the script joins him. */
    @Test
    public void test2ScriptedFight() throws Exception {
        GameHarness.steps(GameHarness.RIGHT, 2);
        GameHarness.steps(GameHarness.DOWN, 2);
        // The first talk leads to a map load and a walk on map 6; the second talk starts the
        // fight.
        for (int answer = 0; answer < 2; answer++) {
            GameHarness.talkToChoice();
            GameHarness.press(FIRE);
            if (answer == 0) {
                GameHarness.fireUntil("map loading", () -> GameController.menuState == 2);
                GameHarness.onMap(6);
                GameHarness.steps(GameHarness.RIGHT, 5);
                GameHarness.steps(GameHarness.UP, 4);
            }
        }
        fight();
        GameHarness.playOut();
        // FIRE moves through the script after the fight until the map returns (menuState 3).
        GameHarness.fireUntil("the map", () -> GameController.menuState == 3);
        assertEquals(0, battle.result);
        assertEquals(0, Flags.values[3]);
        assertEquals(1, Flags.values[8]);
        // Hero id 2 is now the second member.
        assertEquals(2, Party.current.team[1]);
    }

    /** Too little energy or 杀气 for a skill, too little money; then doubled rewards. */
    @Test
    public void test3Mistakes() throws Exception {
        Party party = Party.current;
        Unit first = party.members[0];
        Unit second = party.members[1];
        int exp = second.experience;
        // Both bonuses stay on for the whole test; the finally block turns them off for the later
        // tests.
        MathUtil.expBonusState = 2;
        MathUtil.moneyBonusState = 2;
        try {
            GameHarness.encounter(1);
            fight();
            waitPhase(Battle.COMMAND);
            assertSame(first, GameHarness.get(battle, "actor"));
            // 5 energy is below the skill's cost of 10, so the skill is refused with messages[14]
            // and nothing is spent.
            first.energy = 5;
            command(Battle.SKILL);
            GameHarness.press(FIRE);
            assertEquals(GameController.messages[14], message());
            assertEquals(Battle.SKILLS, phase());
            assertEquals(5, first.energy);
            GameHarness.press(BACK);

            int money = party.money;
            // 10 money is too little for goods 0; the money is restored afterwards.
            party.money = 10;
            int potions = count(party.itemIds, party.itemCounts, 0);
            command(Battle.BUY);
            GameHarness.press(FIRE);
            GameHarness.press(FIRE);
            assertEquals(GameController.messages[16], message());
            assertEquals(Battle.PURCHASE, phase());
            assertEquals(10, party.money);
            assertEquals(potions, count(party.itemIds, party.itemCounts, 0));
            party.money = money;
            GameHarness.press(BACK);
            // Two BACK presses leave the purchase list and then the buy menu.
            GameHarness.press(BACK);

            command(Battle.ATTACK);
            GameHarness.press(FIRE);
            // Waits until the second member has the command turn.
            GameHarness.waitFor("韩志聪's turn", () -> phase() == Battle.COMMAND && GameHarness.get(battle, "actor") == second);
            command(Battle.SKILL);
            GameHarness.press(FIRE);
            assertEquals(GameController.messages[15], message());
            assertEquals(Battle.SKILLS, phase());
            GameHarness.press(BACK);
            money = party.money;
            // Integer mean: levels 2 and 1 give 1.
            int level = (first.level + second.level) / 2;
            GameHarness.playOut();
            // Two wolves (20 experience at level 1, 15 money) for the team's mean level: doubled.
            assertEquals(exp + 2 * (20 + 20 * (1 - level) * 10 / 100) * 2, second.experience);
            // 15 per wolf, doubled, over two wolves: 60.
            assertEquals(money + 2 * 15 * 2, party.money);
        } finally {
            MathUtil.expBonusState = 1;
            MathUtil.moneyBonusState = 1;
        }
    }

    /** The rules, on copies: damage, defeat, rewards by level difference, doubled money, level-ups, costs. */
    @Test
    public void test4Rules() throws Exception {
        // Copies keep the running game's units untouched.
        Unit hero = (Unit) Unit.all[0].copy();
        Sprite wolf = (Sprite) Sprite.all[0].copy();
        hero.maxStats[3] = 0;
        // As the asserts below show, the attacker's stat 3 drives criticals and the target's stat
        // 4 drives dodges; zero turns both off.
        wolf.maxStats[4] = 0;
        // Attack minus half the defense: 30 and 10 give 25, and the checks allow 22 to 27.
        int base = hero.maxStats[0] - wolf.maxStats[1] / 2;
        for (int i = 0; i < 30; i++) {
            int damage = hero.damageAgainst(wolf);
            assertTrue(damage >= base * 90 / 100 && damage <= base * 110 / 100);
        }
        hero.maxStats[3] = 10000;
        assertTrue(hero.damageAgainst(wolf) >= base * 90 / 100 * 2);
        assertTrue((wolf.flags & Entity.CRITICAL) != 0);
        wolf.maxStats[4] = 10000;
        assertEquals(0, hero.damageAgainst(wolf));
        assertTrue((wolf.flags & Entity.DODGED) != 0);
        wolf.maxStats[4] = 0;
        hero.maxStats[3] = 0;
        wolf.maxStats[1] = 1000;
        // Even a defense far above the attack still deals 1.
        assertEquals(1, hero.damageAgainst(wolf));

        // A defeated head of the queue leaves it; its money and experience go to the party and hero.
        Party party = Party.current;
        int money = party.money;
        party.level = 1;
        ActionQueue queue = new ActionQueue();
        queue.items = new Entity[]{wolf};
        queue.size = 1;
        // At 1 HP the wolf falls to any hit, because dodges and criticals are off.
        wolf.currentStats[5] = 1;
        hero.gainedExperience = 0;
        hero.attack(party, queue);
        assertFalse(wolf.alive);
        assertEquals(0, queue.size);
        // A level 1 wolf against party level 1 keeps its 20.
        assertEquals(20, hero.gainedExperience);
        assertEquals(money + 15, party.money);
        MathUtil.moneyBonusState = 2;
        party.handleDefeat(wolf);
        MathUtil.moneyBonusState = 1;
        // handleDefeat with the bonus on adds 15 * 2 = 30.
        assertEquals(money + 15 + 30, party.money);
        party.money = money;

        wolf.level = 3;
        // 20 + 20 * 2 * 10 / 100 = 24.
        assertEquals(24, Unit.experienceFor(1, wolf));
        wolf.level = 30;
        // 20 + 20 * 29 * 10 / 100 = 78, capped at 2 * 20 = 40.
        assertEquals(40, Unit.experienceFor(1, wolf));
        // 20 + 20 * (-10) * 10 / 100 = 0.
        assertEquals(0, Unit.experienceFor(30 + 10, wolf));

        hero.level = 1;
        hero.experience = 0;
        // Exactly enough for two levels plus 5, so it returns 2 levels and keeps 5.
        assertEquals(2, Battle.gainExperience(hero, GameData.expTable[1] + GameData.expTable[2] + 5));
        assertEquals(3, hero.level);
        assertEquals(5, hero.experience);
        hero.level = GameData.expTable.length - 1;
        // At the last level no experience is gained.
        assertEquals(0, Battle.gainExperience(hero, 1000000));

        // Costs: 御剑诀 10 energy at a foe, 破军刀法 20 杀气; 回春术 aims at an ally and only restores.
        int[] sword = hero.getSkillInfo(ItemTable.all[0]);
        int[] blade = hero.getSkillInfo(ItemTable.all[12]);
        int[] heal = hero.getSkillInfo(ItemTable.all[6]);
        // The seven values are gathered into one array so that a single assert checks them all.
        assertArrayEquals(new int[]{0, 0, 10, 1, 20, 1, 0},
                new int[]{sword[0], sword[1], sword[2], blade[1], blade[2], heal[0], heal[4]});
    }

    /** A lost fight: every hero at 1 HP against the 守护神兽 (stage 7): result 1, then the title. */
    @Test
    public void test9Defeat() throws Exception {
        GameHarness.waitForState(3);
        Party party = Party.current;
        for (int i = 0; i < party.teamSize; i++) {
            // At 1 HP every hero falls quickly, so the fight is lost.
            party.members[i].currentStats[5] = 1;
        }
        GameHarness.encounter(7);
        fight();
        GameHarness.playOut();
        assertEquals(1, battle.result);
        // State 13 follows the lost fight.
        GameHarness.waitForState(13);
    }
}
