/*
 * Runs a J2ME game from one Runnable: run ticks frames of at least 80 ms, and updateMenu
 * dispatches on the static menuState to the logo, loading, map, battle, title, menu and script
 * handlers. setMenuState resets frameCount, which loading and flash states use as their step
 * counter. setScene clears every show flag and calls an open method that sets up panels of the
 * menu ImageBank; each frame, updateScene runs that screen's update and drawPanels paints the
 * flagged panels. runCommand turns script commands into subState values that updateScript plays
 * out. Saves go to the RecordStore named temp as checksummed records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Expects one instance. The constructor publishes itself in instance, and much shared state
 * (graphics, menuState, frameCount, subState, the unlock flags) is static, so a second instance
 * would share all of it with the first.
 */
public class GameController implements Runnable {

    /**
     * Created in the constructor. Its bufferGraphics becomes the static graphics that every draw
     * uses, and run calls repaintScreen after each update except in menu state 12.
     */
    public GameCanvas gameCanvas;
    /**
     * Off-screen graphics of gameCanvas, set once in the constructor and shared by every paint
     * call, including the panels of each ImageBank.
     */
    public static Graphics graphics;
    public MIDlet midlet;
    /**
     * Built once at load step 5 from bundleStrings. loadMapStep and script command 37 release it
     * and load the tiles of mapIndex or mapActors.mapId into it.
     */
    private TileMap tileMap;
    /**
     * Actors of the current map, built on tileMap at load step 5. It holds actors (indexed by
     * script commands, often through Flags.values), camera, mapId, entry data and the switches bit
     * set that commands 43 and 44 read and write.
     */
    private MapActors mapActors;
    /**
     * Menu ImageBank, loaded from /sysui.bin when a game starts from the title and released at
     * load step 2. Panels are addressed by fixed index (0 background, 26 map message, 27 tip, 28
     * fade, 29 rolling text, and so on). Battles and cutscenes suspend it and resume it after.
     */
    private ImageBank scene;
    public static GameController instance;
    /**
     * Enemy templates read at load step 8 (the array stored in Sprite.all) and handed to each
     * Battle.
     */
    private Sprite[] sprites;
    /**
     * Hero units read at load step 8, the array stored in Unit.all. resetGame revives its first
     * party.members.length entries and clears their experience.
     */
    private Unit[] heroes;
    /**
     * Battle stages read at load step 9. stageIndex chooses one, and its enemies array is refilled
     * from enemyIds before every fight.
     */
    private ActionQueue[] stages;
    private Party party;
    /**
     * Set only while menu state 5 runs a fight, and set back to null right after it.
     */
    private Battle battle;
    /**
     * Equipment templates, read at load step 7 together with actions and skill tables. All three
     * arrays are also kept in ItemTemplate.all, Action.all and ItemTable.all, which the menu code
     * reads directly.
     */
    private ItemTemplate[] equipment;
    private Action[] actions;
    /**
     * Passed to every Battle together with actions and sprites.
     */
    private ItemTable[] skillEntries;
    /**
     * Images built at load step 11, on the first load only. heroImage0, heroImage1 and heroImage3
     * come from Unit.all entries 0, 1 and 3, so entry 2 gets no image here. enemyImages holds one
     * entry per Sprite.all template.
     */
    public static ImageSet currencyIcon = null;
    public static ImageSet heroImage0 = null;
    public static ImageSet heroImage1 = null;
    public static ImageSet heroImage3 = null;
    public static ImageSet[] enemyImages = null;
    /**
     * Stage used by a fight. Only script command 31 sets it, so a map encounter in menu state 5
     * fights the stage chosen last, which is 0 until a script sets it.
     */
    public int stageIndex = 0;
    /**
     * True until the loading sequence finishes once. Steps 1, 5, 6 and 11 of loadStep run only
     * while it is set, so strings, map objects, the data stream and images are created on the
     * first pass.
     */
    public boolean firstLoad = true;
    /**
     * Passed to mapActors.loadActors on the first map load and cleared right after, so only that
     * first call sees true.
     */
    public boolean dataLoaded = true;
    /**
     * While set, run only yields and skips updates and repaints.
     */
    private static boolean paused = false;
    /**
     * Cleared by exitGame. run then leaves its loop and destroys the MIDlet.
     */
    public static boolean gameRunning = true;
    public static long totalTime = 0L;
    /**
     * Frames since the last setMenuState. run adds one after each frame. Loading states use it as
     * their step number, the flash of state 15 as its phase, and panels as their animation time.
     * drawPanels and script command 19 also reset it.
     */
    public static int frameCount = 0;
    private long lastFrameTime = 0L;
    /**
     * Title phase: -1 waits for any key, 0 is the cover menu, 2 the scrolling help text, 3 and 5
     * single panels, 4 the music setting. Only pushState changes it.
     */
    private static int titleState = -1;
    private static int previousTitleState;
    /**
     * Top-level state read by updateMenu each frame: 0 logo, 1 full loading, 2 map loading, 3 map,
     * 5 battle, 6 cutscene, 8 and 11 menu scenes, 9 script, 13 title, 14 sound prompt, 15
     * encounter flash, 16 exit confirm, 17 tip, 18 level-up display. Change it through
     * setMenuState so that frameCount resets.
     */
    public static int menuState = 0;
    /**
     * State that the tip (17) and level-up (18) displays return to. When one tip replaces another,
     * setMenuState keeps the state under the first tip here instead of 17.
     */
    public static int previousMenuState = 1;
    public static boolean hasSaveData = false;
    /**
     * Map loaded by menu state 2. It starts at 5, resetGame sets it back to 5, script command 8
     * changes it, and the progress record stores it as one byte.
     */
    public int mapIndex = 5;
    /**
     * Logo, cover and title-menu panels. updateLogo creates it from /logo.bin and loadCover adds
     * /cover.bin at load step 10. It is released when the sound prompt closes and when a game
     * starts.
     */
    private static ImageBank logoScene;
    /**
     * Loading screen. drawLoading paints its panel 0 with the step number. It is created in
     * updateLogo, before any loading step runs.
     */
    private static ImageBank loadScene;
    /**
     * Cutscene ImageBank, created, played and released within one frame by menu state 6 or script
     * command 33.
     */
    private ImageBank tempScene;
    /**
     * Cutscene files. Menu state 6 indexes this array with storyIndex, and script command 33 with
     * args[0].
     */
    private static final String[] cgPaths = new String[]{"/cg0.bin", "/cg1.bin", "/cg2.bin", "/cg3.bin", "/cg4.bin", "/cg5.bin", "/cg6.bin", "/cg7.bin"};
    public static boolean exitRequested = false;
    public ActionQueue currentStage = null;
    public static final int[] coverIndices = new int[]{0, 1, 2, 5, 4};
    /**
     * Turns cover menu cursor 0 to 4 into the choice that updateTitle switches on. Cursors 0 to 3
     * keep their value and cursor 4 gives choice 5.
     */
    public static final byte[] sceneMap = new byte[]{0, 1, 2, 3, 5};
    /**
     * Set at the start of each title frame. readRecord clears it on a checksum mismatch, and the
     * title moves on to map loading only while it is still set.
     */
    public boolean saveValid = true;
    /**
     * Labels for the music item in title phase 4: index 0 while music is on, 1 while it is off.
     */
    private static final String[] switchLabels = new String[]{"\u5f00", "\u5173"};
    /**
     * Battle backgrounds. Each fight picks one at random and stores it in backgroundPath.
     */
    public static String[] backgroundPaths = new String[]{"/backgroup1.png", "/backgroup3.png", "/backgroup4.png"};
    public String backgroundPath = "/backgroup1.png";
    /**
     * Map message overlay (panel 26). showMessage sets it with 15 frames, and drawMessage counts
     * the timer down in menu state 3 and clears the flag at 0.
     */
    public boolean messageShown = false;
    public int messageTimer = 0;
    public String pendingText = "";
    /**
     * Last scene opened, except the message (11) and recharge (36) overlays, so recharge can
     * return to the screen that sent the player there.
     */
    private static int lastScene = -1;
    /**
     * Skill under the skill list cursor. openSkillList and updateSkillList set it, and the
     * upgrade, info and target screens read it.
     */
    public ItemTable selectedSkill = null;
    /**
     * Refusal texts for equipping in updateUseTarget: 0 when the level is too low, 1 on a gender
     * mismatch, 2 on an owner mismatch.
     */
    public static final String[] hintMessages = new String[]{"\u7ea7\u522b\u4e0d\u591f", "\u6027\u522b\u4e0d\u5bf9",
            "\u4e13\u5c5e\u7269\u54c1\uff0c\u4e0d\u80fd\u4f7f\u7528"};
    /**
     * Equipment id and hero waiting for confirmation in scene 43. updateUseTarget sets both before
     * it opens that scene.
     */
    public int pendingEquipId = -1;
    public Unit selectedHero = null;
    public ItemTemplate selectedEquip = null;
    /**
     * Chapter chosen in the story menu (the chapter list cursor), -1 before any choice. It indexes
     * cgPaths, rewardItemIds and storyCleared, so usable values are 0 to 5.
     */
    private int storyIndex = -1;
    /**
     * Menu and story messages, looked up by fixed index throughout the class, so entries must keep
     * their order.
     */
    static final String[] messages = new String[]{"\u6ca1\u6709\u9009\u4e2d\u4efb\u4f55\u5267\u60c5",
            "\u5267\u60c5\u5c1a\u672a\u5b8c\u6210\uff0c\u65e0\u6cd5\u67e5\u770b\u5267\u60c5\u52a8\u753b\u3002",
            "\u5f00\u901a\u6240\u6709\u5267\u60c5\u5956\u52b1\uff0c\u7acb\u5373\u83b7\u5f97\u8d85\u7eda\u795e\u5175\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
            "\u8be5\u5267\u60c5\u7684\u7269\u54c1\u60a8\u5df2\u7ecf\u9886\u53d6\u8fc7\u4e86\uff0c\u4e0d\u80fd\u91cd\u590d\u9886\u53d6\u3002",
            "\u606d\u559c\u60a8\u9886\u53d6\u4e86\u7269\u54c1", "\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528",
            "\u8be5\u7269\u54c1\u4e0d\u80fd\u51fa\u552e\uff01",
            "\u6893\u6708\u7cbe\u529b\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002",
            "\u6797\u6893\u6708\u4e0d\u5728\u961f\u4f0d\u4e2d\u3002", "\u751f\u547d\u6062\u590d\u5b8c\u6210",
            "\u8be5\u89d2\u8272\u5df2\u7ecf\u5728\u6218\u6597\u961f\u5217\u4e2d",
            "\u52a0\u5165\u6218\u6597\u961f\u5217\u6210\u529f",
            "\u5c1a\u4e0d\u5141\u8bb8\u53c2\u52a0\u6218\u6597\uff0c\u9a6c\u4e0a\u6fc0\u6d3b\uff1f\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
            "\u89d2\u8272\u6ca1\u6709\u6280\u80fd\u53ef\u4ee5\u663e\u793a",
            "\u7cbe\u529b\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528",
            "\u6740\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528",
            "\u91d1\u94b1\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002", "\u606d\u559c\u4f60\u83b7\u5f97",
            "\u5145\u503c\u6210\u529f\uff0c\u589e\u52a0", "\u6893\u6708\u6b7b\u4ea1\uff0c\u65e0\u6cd5\u7597\u4f24",
            "\u4eba\u7269\u6b7b\u4ea1\uff0c\u65e0\u6cd5\u4f7f\u7528"};
    public int storyPage = 0;
    /**
     * Set whenever descriptionText changes. drawPanels copies the text into panel 9 only while it
     * is set and then clears it, so panel 9 is updated once per change.
     */
    public boolean needsRefresh = true;
    public String descriptionText = "";
    /**
     * The show flags choose which panels drawPanels paints. setScene clears all of them except
     * showBackground, which it sets, and the new scene's open method turns on the ones that screen
     * uses.
     */
    public boolean showBackground = true;
    public boolean showDescription = true;
    public boolean showHero = true;
    public boolean showSecondHero = true;
    public boolean showMenu = true;
    public boolean showHeroFrame = true;
    public boolean showHints = true;
    public boolean showStats = true;
    public boolean showSlots = true;
    public boolean showEquipList = true;
    public boolean showSidebar = true;
    public boolean showCompare = true;
    public boolean showChapters = true;
    public boolean showNotice = true;
    public boolean showStory = true;
    public boolean showQuests = true;
    public boolean showInventory = true;
    public boolean showRoster = true;
    public boolean showQuantity = true;
    public boolean showSkills = true;
    public boolean showMoney = true;
    public boolean showShopMenu = true;
    public boolean showShopFrame = true;
    public boolean showShopList = true;
    public boolean showOffer = true;
    public boolean showPrompt = true;
    public boolean showShopTitle = true;
    public boolean showSystemMenu = true;
    public boolean showConfirm = true;
    public boolean showItemCompare = true;
    /**
     * Description text of the hero status screen (scene 3).
     */
    public String[] switchHints = {"1\uff0c3\u952e\u5207\u6362\u4eba\u7269 5\u952e\u66f4\u6539\u88c5\u5907"};
    /**
     * Hints for the character menu, one per entry of characterMenuItems and in the same order.
     */
    public String[] partyMenuItems = {"\u67e5\u770b\u5c5e\u6027\u66f4\u6362\u88c5\u5907",
            "\u4f7f\u7528\u6893\u6708\u6280\u80fd\u533b\u7597", "\u52a0\u5165\u6218\u6597\u961f\u4f0d",
            "\u67e5\u770b\u89d2\u8272\u6280\u80fd"};
    /**
     * Working copy of party.members, built by openPartyOverview. rotateParty shifts it so that
     * index 0 is the hero shown and acted on by the character, equipment and skill screens.
     */
    public Unit[] partyMembers;
    /**
     * Scene open before the current one. Message scene 11 returns to it, so callers set the target
     * screen first and scene 11 right after.
     */
    public int previousScene = 0;
    /**
     * Texts for openConfirm: 0 for the experience offer (scene 38), 1 for the money offer (40), 2
     * for the return confirm (41).
     */
    private static final String[] confirmTexts = new String[]{"\u83b7\u5f97\u7ecf\u9a8c\u7ffb\u756a\uff0c\u6c38\u4e45\u6709\u6548\uff0c\u9650\u8d2d\u4e00\u6b21\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
            "\u83b7\u5f97\u91d1\u94b1\u7ffb\u756a\uff0c\u6c38\u4e45\u6709\u6548\uff0c\u9650\u8d2d\u4e00\u6b21\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
            "\u786e\u5b9a\u8fd4\u56de\u4e3b\u754c\u9762\uff1f",
            "\u66f4\u591a\u6e38\u620f\u5fc3\u5f97\uff0c\u767e\u4e07\u7ecf\u5178\u5927\u4f5c\uff0c\u5c3d\u5728Playland"};
    /**
     * Prompt of the recharge screen. openRecharge only ever passes index 0.
     */
    public static final String[] rewardTexts = new String[]{"\u83b7\u5f973500\u94f6\uff0c\u8d60\u90011500\u94f6\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002"};
    public static int shopPage = 0;
    /**
     * Selects the shop's lists. Entry shopIndex*2 is the goods list and shopIndex*2+1 holds
     * the offer item. With shopIndex 1, that is lists 2 and 3.
     */
    public static int shopIndex = 0;
    /**
     * List kind of the goods screen (scene 33): 0 reads ItemTemplate.all and 1 reads Action.all.
     * openShopList copies it into listMode.
     */
    public static int shopListMode = 0;
    /**
     * Options of the skill upgrade menu (scene 24). Cursor 0 opens the condition text (25) and
     * cursor 1 the power text (26).
     */
    private static final String[] upgradeMenuItems = new String[]{"\u8fdb\u9636\u6761\u4ef6", "\u8fdb\u9636\u5a01\u529b"};
    public String[] upgradeHints = {"\u67e5\u770b\u5982\u4f55\u83b7\u53d6\u4e0b\u7ea7\u6280\u80fd",
            "\u67e5\u770b\u4e0b\u7ea7\u6280\u80fd\u5a01\u529b"};
    private static final String[] heroNames = new String[]{"\u674e\u7fbd\u8bda", "\u6797\u6893\u73a5", "\u97e9\u5fd7\u806a", "\u79e6\u5a67\u6db5"};
    /**
     * Quantity chosen on the buy (35) and sell (21) screens. Both screens reset it to 0 when they
     * open.
     */
    public int purchaseCount = 0;
    public Goods selectedItem = null;
    /**
     * Upper bound for purchaseCount. When buying it is the free room from party.roomFor; when
     * selling it is the count held, further capped at 99.
     */
    public int maxPurchase = 0;
    /**
     * Action menu labels, with itemActionHints as the matching hints, one row per listMode
     * (equipment, items, category-1 items). Option 0 opens target selection and option 1 selling.
     */
    private static final String[][] itemActionLabels = new String[][]{{"\u6362\u4e0a\u88c5\u5907", "\u51fa\u552e\u88c5\u5907"},
            {"\u4f7f\u7528\u7269\u54c1", "\u51fa\u552e\u7269\u54c1"},
            {"\u5b66\u4e60\u79d8\u7c4d", "\u51fa\u552e\u79d8\u7c4d"}};
    private static final String[][] itemActionHints = new String[][]{{"\u6362\u4e0a\u5f53\u524d\u88c5\u5907", "\u51fa\u552e\u5f53\u524d\u88c5\u5907"},
            {"\u4f7f\u7528\u5f53\u524d\u7269\u54c1", "\u51fa\u552e\u5f53\u524d\u7269\u54c1"},
            {"\u5b66\u4e60\u4f7f\u6280\u80fd\u8fdb\u9636", "\u51fa\u552e\u6280\u80fd\u79d8\u7c4d"}};
    /**
     * Ids of the list shown in the inventory tab. In listMode 0 it is the party.equipIds array
     * itself; in modes 1 and 2 it is a filtered copy of party.itemIds.
     */
    public short[] inventoryIds = new short[0];
    /**
     * Counts parallel to inventoryIds. updateInventory treats length 0 as an empty tab and ignores
     * cursor and action keys.
     */
    public short[] inventoryCounts = new short[0];
    /**
     * Rows in the current inventory or shop list. Cursor moves clamp to listCount - 1.
     */
    private int listCount = 0;
    /**
     * List kind shared by the inventory, shop, item action, use and sell screens: 0 equipment, 1
     * items whose Action category is not 1, 2 items of category 1. It chooses the tables read, the
     * buttons offered and the screen returned to.
     */
    private int listMode = 0;
    /**
     * How many consecutive team slots an item or skill targets, from 1 up to teamSize.
     * updateInventory sets it from the Action target field.
     */
    private int targetSpan = 1;
    /**
     * Zero-based quest page. updateQuests wraps it modulo GameData.questCount.
     */
    public int pageIndex = 0;
    /**
     * Count of chapters reached. The story menu treats chapter i as reached when i <
     * chapterProgress. Script command 51 sets it to args[0] + 1, resetGame sets it to 0, and the
     * progress record stores it as one byte.
     */
    public int chapterProgress = 0;
    /**
     * Placeholders for chapters not reached: entry 0 is passed as their title, entry 1 as their
     * description.
     */
    private static final String[] lockedTexts = new String[]{"\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f",
            "\u5267\u60c5\u5c1a\u672a\u8fdb\u884c\u5230",
            "\u5267\u60c5\u5c1a\u672a\u8fdb\u884c\u5230\u6b64\uff0c\u63cf\u8ff0\u6ca1\u6709\u5f00\u5c01\u3002\u5267\u60c5\u884c\u8fdb\u5230\u6b64\u4f1a\u81ea\u52a8\u6253\u5f00\u3002"};
    /**
     * Chapter texts, six per row. Row 0 holds the titles (its length also bounds the chapter
     * cursor), row 1 the descriptions for the chapter list, and row 2 is passed to showStory.
     */
    private static final String[][] storyTexts = new String[][]{{"\u4e24\u5c0f\u65e0\u731c\u60c5\u7aa6\u5f00",
            "\u4e34\u5b89\u624d\u5973\u4f3c\u4e91\u9713", "\u53e4\u7075\u7cbe\u602a\u9b3c\u80ce\u7ed3",
            "\u8eab\u4e16\u4e4b\u8c1c\u6d77\u5916\u4ed9", "\u7fa4\u9b54\u4e71\u821e\u805a\u4e49\u5802",
            "\u5317\u671d\u5b9d\u5e93\u5b8b\u9f99\u8109"},
            {"\u79bb\u5f00\u83b2\u82b1\u6c60\u524d\u5f80\u4e1c\u5317\u65b9\u7684\u4e34\u5b89\u57ce\uff0c\u963b\u6b62\u523a\u5ba2\u6697\u6740\u79e6\u6867\u3002",
            "\u9189\u4ed9\u697c\u4e8c\u697c\u5de7\u9047\u79e6\u5a67\u6db5\uff0c\u53d7\u9080\u53bb\u79e6\u5e9c\u505a\u5ba2\u3002",
            "\u4e3a\u53c2\u52a0\u79e6\u5a67\u6db5\u6bd4\u6b66\u62db\u4eb2\u53bb\u8bd5\u70bc\u573a\u953b\u70bc\uff0c\u6700\u7ec8\u548c\u5cb3\u4e91\u4e89\u593a\u79e6\u5a67\u6db5\u88ab\u5927\u8d25\u3002",
            "\u534f\u5a67\u6db5\u548c\u6893\u73a5\u4e1c\u6d77\u6d41\u6c42\u5c9b\u5bfb\u627e\u5929\u4e0b\u7b2c\u4e00\u533b\u4ed9\u5929\u4e00\u6563\u4eba\u3002",
            "\u6df1\u5165\u897f\u65b9\u7684\u805a\u4e49\u5c71\u5e84\u5de7\u6551\u97e9\u4e16\u5fe0\u3001\u6881\u7ea2\u7389\u4e24\u592b\u5987\uff0c\u4e3a\u6893\u73a5\u6c42\u5f97\u7075\u836f\u3002",
            "\u5206\u522b\u6218\u80dc\u83b2\u82b1\u6c60\u6df1\u5904\u7684\u5e08\u95e8\u7981\u5730\u4e00\u4e8c\u5c42\u5b88\u62a4\u795e\u517d\u63ed\u5f00\u60ca\u5929\u79d8\u5bc6\u3002"},
            {"\u79bb\u5f00\u83b2\u82b1\u6c60\u524d\u5f80\u4e1c\u5317\u65b9\u7684\u4e34\u5b89\u57ce\uff0c\u963b\u6b62\u523a\u5ba2\u6697\u6740\u79e6\u6867\u3002",
            "\u9189\u4ed9\u697c\u4e8c\u697c\u5de7\u9047\u79e6\u5a67\u6db5\uff0c\u53d7\u9080\u53bb\u79e6\u5e9c\u505a\u5ba2\u3002",
            "\u4e3a\u53c2\u52a0\u79e6\u5a67\u6db5\u6bd4\u6b66\u62db\u4eb2\u53bb\u8bd5\u70bc\u573a\u953b\u70bc\uff0c\u6700\u7ec8\u548c\u5cb3\u4e91\u4e89\u593a\u79e6\u5a67\u6db5\u88ab\u5927\u8d25\u3002",
            "\u534f\u5a67\u6db5\u548c\u6893\u73a5\u4e1c\u6d77\u6d41\u6c42\u5c9b\u5bfb\u627e\u5929\u4e0b\u7b2c\u4e00\u533b\u4ed9\u5929\u4e00\u6563\u4eba\u3002",
            "\u6df1\u5165\u897f\u65b9\u7684\u805a\u4e49\u5c71\u5e84\u5de7\u6551\u97e9\u4e16\u5fe0\u3001\u6881\u7ea2\u7389\u4e24\u592b\u5987\uff0c\u4e3a\u6893\u73a5\u6c42\u5f97\u7075\u836f\u3002",
            "\u5206\u522b\u6218\u80dc\u83b2\u82b1\u6c60\u6df1\u5904\u7684\u5e08\u95e8\u7981\u5730\u4e00\u4e8c\u5c42\u5b88\u62a4\u795e\u517d\u63ed\u5f00\u60ca\u5929\u79d8\u5bc6\u3002"}};
    /**
     * Equipment given as each chapter's reward, indexed by storyIndex.
     */
    private static int[] rewardItemIds = new int[]{162, 163, 164, 165, 166, 167};
    /**
     * Story menu options. updateStoryMenu takes the panel 7 cursor modulo 3: 0 cutscene, 1 story
     * text, 2 reward.
     */
    private static final String[] storyMenuItems = new String[]{"\u52a8\u753b\u56de\u987e", "\u5267\u60c5\u8109\u7edc", "\u9886\u53d6\u5956\u8d4f"};
    private static final String[] storyMenuHints = new String[]{"\u5267\u60c5\u7cbe\u7f8e\u7167\u7247\u56de\u987e", "\u8868\u8ff0\u5267\u60c5",
            "\u9886\u53d6\u5267\u60c5\u5b8c\u6210\u5956\u8d4f"};
    /**
     * Whether each chapter's reward has been claimed. It stops a reward being claimed twice, and
     * the progress record saves it.
     */
    private static boolean[] storyCleared = new boolean[]{false, false, false, false, false, false};
    /**
     * Character menu options, chosen by the panel 7 cursor modulo 4: 0 status and equipment, 1
     * healing by the unit with id 1, 2 joining the battle team, 3 skills.
     */
    private static final String[] characterMenuItems = new String[]{"\u5c5e\u6027\u88c5\u5907", "\u6893\u73a5\u7597\u4f24", "\u52a0\u5165\u6218\u6597",
            "\u89d2\u8272\u6280\u80fd"};
    /**
     * Current menu scene, -1 until the first setScene. updateScene dispatches on it.
     */
    public int sceneId = -1;
    public static String sinaSplashPath = "sina.png";
    public static String logoImagePath = "logo.png";
    /**
     * Stream over /data.bin, open from load step 6 to step 9. The readers at steps 7 to 9 must run
     * in that order, because each one consumes its table from the stream.
     */
    private DataInputStream dataStream;
    /**
     * Strings read from /z at load step 1 and passed to TileMap and MapActors.
     */
    public String[] bundleStrings;
    public static int scriptIndex = 0;
    /**
     * Script sub-state for menu state 9. At 0, updateScript lets Flags.update run the script; any
     * other value holds the script until its case in updateScript sets 0 again.
     */
    public static int subState = 0;
    /**
     * Set by script command 5. subState 9 consumes it once to restart tileMap scrolling.
     */
    public static boolean cameraMoving = false;
    /**
     * Passed to tileMap.paint while subState is 1. Script command 4 sets it from args[5], and
     * command 46 clears it.
     */
    public static boolean reversed = true;
    /**
     * Destination of the actor moved by script command 4 or 46.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Frame reference of the running fade: the start frame for a fade-out, the end frame for a
     * fade-in.
     */
    public static int fadeStart = 0;
    /**
     * True after a fade-out completes. Dialogs then draw on black, and subState 0 skips drawing
     * the actors until a fade-in clears it.
     */
    public static boolean screenFaded = false;
    /**
     * Frames left in subStates 6 and 15.
     */
    public static int waitFrames = 0;
    /**
     * Reset by script command 37 when the map reloads.
     */
    public static int scriptCounter;
    /**
     * Portrait index from script command 2. Values 11 and 12 also append a game value to the
     * dialog text.
     */
    public int portraitIndex = -1;
    /**
     * First dialog line shown. drawDialog moves it forward two lines per action press.
     */
    public int scrollPos = 0;
    public String[] wrappedLines = null;
    private int textCursor = 0;
    /**
     * Length in frames of the rolling text from script command 19. The same value becomes panel
     * 29's height.
     */
    public int textDuration = 0;
    /**
     * Flag index that receives a choice: 0 on action, 1 on back.
     */
    public int choiceFlag = 0;
    /**
     * Colors as 0xRRGGBB: black, white, red, green, blue. Tips and dialog text index it.
     */
    private static final int[] colorPalette = new int[]{0, 16777215, 16711680, 65280, 255};
    /**
     * Countdown in frames for the tip (state 17 and subState 3) and for the level-up display
     * (state 18).
     */
    private int displayTimer = 0;
    /**
     * Reward amounts. rewardBase starts at the first, and readUnlocks raises a stored value below
     * it back up to it.
     */
    public static final short[] rewardAmounts = new short[]{20, 40, 80};
    /**
     * Purchased unlocks, saved in record 2. Command 39 sets stealUnlocked and command 40
     * flyUnlocked; the chapter reward offer sets rewardsUnlocked, which opens the rewards of
     * chapters 2 and up; a loaded powerUnlocked sets every unit's energy to 300.
     */
    public static boolean stealUnlocked = false;
    public static boolean flyUnlocked = false;
    public static boolean rewardsUnlocked = false;
    public static boolean powerUnlocked = false;
    public static short rewardBase = rewardAmounts[0];
    /**
     * Guard values. Each method other than the constructor compares one of these with the
     * Keys.values entry of the same index and returns at once (the table readers return null) if
     * they differ.
     */
    public static int integrityCheck0 = 45085;
    public static int integrityCheck1 = 58382;
    public static int integrityCheck2 = 50080;
    public static int integrityCheck3 = 55394;
    public static int integrityCheck4 = 50181;
    public static int integrityCheck5 = 37787;
    public static int integrityCheck6 = 18057;
    public static int integrityCheck7 = 23918;

    /**
     * The canvas is created first because graphics comes from its buffer. Flags.loadScript is
     * given /r.bin here, before run starts.
     */
    public GameController(MIDlet midlet) {
        this.midlet = midlet;
        gameCanvas = new GameCanvas(midlet);
        graphics = gameCanvas.bufferGraphics;
        instance = this;
        MathUtil.initialize();
        MathUtil.prepare();
        Flags.loadScript("/r.bin");
    }

    /**
     * Main loop: one updateMenu per frame, then a repaint, then yielding until 80 ms have passed
     * since the frame began. If updateMenu takes 30 ms, the loop yields for the remaining 50; if
     * it takes 100 ms, the next frame starts at once. Battles and cutscenes run inside updateMenu,
     * so the loop stands still while they play.
     */
    public void run() {
        // On a guard mismatch the game loop never starts.
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        while (gameRunning) {
            if (paused) {
                Thread.yield();
                continue;
            }
            long frameEnd = System.currentTimeMillis() + 80L;
            graphics.setFont(GameCanvas.font);
            updateMenu();
            // Menu state 12 skips the repaint here, just as updateMenu skips key handling for it.
            if (menuState != 12) {
                gameCanvas.repaintScreen();
            }
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            // frameCount is incremented after the update, so a state entered through setMenuState
            // during an update first runs with frameCount 1.
            frameCount++;
        }
        // Once gameRunning turns false, the MIDlet is destroyed from this thread.
        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance = null;
    }

    /**
     * Title phase change. previousTitleState keeps the phase being left.
     */
    public static void pushState(int state) {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        previousTitleState = titleState;
        titleState = state;
    }

    /**
     * Changes the top-level state and runs that state's entry action. frameCount goes back to 0 on
     * every change.
     */
    public void setMenuState(int state) {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        // Opening a tip while a tip is showing first restores the state under it. From menu state
        // 8, the first tip gives previous 8 and current 17. A second tip sets current back to 8,
        // then previous 8 and current 17, so both tips return to 8.
        if (state == 17 && menuState == 17) {
            menuState = previousMenuState;
        }
        previousMenuState = menuState;
        menuState = state;
        frameCount = 0;
        switch (state) {
            case 2:
                // Map loading restarts the loading animation.
                loadScene.panels[0].reset();
                break;
            case 3:
                MathUtil.playMusic(3);
                break;
            // Entering script state 9 zeroes the player's velocity and sets its animation from
            // facing % 4.
            case 9: {
                GameData player = GameData.player;
                player.velocityX = 0;
                player.velocityY = 0;
                player.setAnimation(player.facing % 4, false);
                break;
            }
            case 18:
                // The level-up display stays up at least 10 frames before a key can close it.
                displayTimer = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame of the current top-level state. Key state is captured before the dispatch and
     * released keys are cleared after it, except in menu state 12.
     */
    private void updateMenu() {
        if (integrityCheck6 != Keys.values[6]) {
            return;
        }
        if (menuState != 12) {
            GameCanvas.updatePressedKeys();
        }
        switch (menuState) {
            case 0:
                updateLogo();
                break;
            case 1:
                // One loading step per frame, numbered by frameCount.
                loadStep(frameCount);
                break;
            case 2:
                loadMapStep(mapIndex, frameCount);
                break;
            case 3:
                // Map state: tiles, overlay, actor update and paint, then the message overlay,
                // then checks for a pending encounter and for the menu keys.
                tileMap.paint(true);
                tileMap.paintOverlay();
                mapActors.update();
                mapActors.paint(true);
                drawMessage();
                // An encounter goes to flash state 15 first. Returning here skips the menu keys
                // for this frame.
                if (GameData.battlePending) {
                    setMenuState(15);
                    GameData.battlePending = false;
                    return;
                }
                // Back opens the party overview (scene 0) in menu state 8 with the background
                // cursor at 0. Key bit 4096 opens the system menu (scene 37) instead.
                if (GameCanvas.isBackPressed()) {
                    setMenuState(8);
                    setScene(0);
                    scene.panels[0].cursor[0] = 0;
                }
                if (GameCanvas.isPressed(4096)) {
                    setMenuState(8);
                    setScene(37);
                    scene.panels[38].cursor[0] = 0;
                }
                break;
            case 5:
                // Random encounter battle. Battle.run is called on this thread and its result is
                // read right after, so the whole fight happens inside this one frame of the main
                // loop.
                currentStage = stages[stageIndex];
                for (int index = 0; index < currentStage.enemyIds.length; index++) {
                    // Each enemy slot is refilled with copy() of its Sprite.all template before
                    // the fight.
                    currentStage.enemies[index] = (Sprite) Sprite.all[currentStage.enemyIds[index]].copy();
                }
                battle = new Battle(this.gameCanvas, party, currentStage, 0, 0, 0, false, sprites, skillEntries, actions);
                // Unless the battle keeps the scene, the menu ImageBank is suspended during the
                // fight and resumed after it.
                if (!battle.keepsScene) {
                    scene.suspend();
                }
                battle.init();
                backgroundPath = backgroundPaths[MathUtil.randomInt(0, backgroundPaths.length - 1)];
                battle.setBackground(0, backgroundPath);
                battle.run();
                if (!battle.keepsScene) {
                    scene.resume();
                }
                MathUtil.stopMusic();
                // Result 1 goes to full loading state 1, whose last step opens the title. Any
                // other result returns to the map.
                if (battle.result == 1) {
                    setMenuState(1);
                } else {
                    setMenuState(3);
                }
                battle = null;
                currentStage = null;
                break;
            case 6:
                // Cutscene of the chosen chapter, played within this frame. Afterwards the menu
                // reopens on the scene that was current before it.
                scene.suspend();
                tempScene = new ImageBank(this.gameCanvas);
                tempScene.load(cgPaths[storyIndex]);
                tempScene.play(this.gameCanvas);
                tempScene.release();
                scene.resume();
                setMenuState(8);
                setScene(sceneId);
                break;
            case 8:
                updateScene();
                break;
            case 9:
                updateScript();
                break;
            case 11:
                updateScene();
                break;
            case 13:
                updateTitle();
                break;
            case 14:
                updateSoundPrompt();
                break;
            case 15:
                // Encounter flash by frame: frames 1 and 3 fill the 176 x 208 screen white and
                // frames 2 and 4 redraw the map, so it blinks twice. Frame 4 also deactivates the
                // encountered actor, if there is one, and starts the battle state.
                switch (frameCount) {
                    case 1:
                    case 3:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                        break;
                    case 2:
                        drawMap(false);
                        break;
                    case 4:
                        drawMap(false);
                        if (GameData.encounterActor != -1) {
                            mapActors.actors[GameData.encounterActor].active = false;
                        }
                        setMenuState(5);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                // Exit confirm drawn by the title: action ends the loop, back returns to the
                // title.
                if (GameCanvas.isActionPressed()) {
                    exitGame();
                }
                if (GameCanvas.isBackPressed()) {
                    setMenuState(13);
                }
                break;
            case 17:
                updateTip();
                break;
            case 18:
                updateLevelUp();
                break;
            default:
                break;
        }
        if (menuState != 12) {
            GameCanvas.clearReleasedKeys();
        }
    }

    /**
     * Level-up display of menu state 18. Panel 41 shows the members while displayTimer counts down
     * from 10. Once the timer is at 0 or below, any key returns to previousMenuState.
     */
    private void updateLevelUp() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        // Before the timer runs out, key presses are ignored and the panel keeps painting.
        if (displayTimer <= 0 && GameCanvas.anyKeyPressed()) {
            setMenuState(previousMenuState);
        } else {
            displayTimer--;
            scene.panels[41].showLevelUp(displayTimer, party.memberCount, party.members);
            scene.panels[41].paint(graphics, frameCount, 0);
        }
    }

    /**
     * Tip of menu state 17, shown on panel 27 until displayTimer runs out or action is pressed;
     * then the state under it resumes. With duration 10 it lasts ten frames.
     */
    private void updateTip() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        if (displayTimer > 0 && !GameCanvas.isActionPressed()) {
            displayTimer--;
            scene.panels[27].paint(graphics, frameCount, 0);
        } else {
            setMenuState(previousMenuState);
        }
    }

    /**
     * Title screens by titleState. Every phase paints from logoScene.
     */
    private void updateTitle() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        // Reset each frame, so a failed checksum blocks only the start attempt that caused it.
        saveValid = true;
        switch (titleState) {
            case -1:
                logoScene.panels[0].paint(graphics, frameCount, 0);
                if (GameCanvas.anyKeyPressed()) {
                    pushState(0);
                }
                break;
            case 0:
                logoScene.panels[1].paint(graphics, frameCount, GameCanvas.keysPressed);
                if (GameCanvas.isActionPressed()) {
                    // The cursor maps through sceneMap. Choices 0 and 1 start a game, as a new
                    // game or from the save.
                    byte choice = sceneMap[logoScene.panels[1].cursor[0]];
                    switch (choice) {
                        case 0:
                        case 1:
                            // The menu ImageBank is loaded first, since readRecord writes a tip
                            // into its panel 27 when a record fails its checksum.
                            scene = null;
                            scene = new ImageBank(gameCanvas);
                            scene.load("/sysui.bin");
                            // New game: progress is reset, then every unit gets copies of its
                            // default equipment and skills. advance is called with baseLevel -
                            // level (for example -6 for a unit at level 7 with base level 1), and
                            // resetAll follows.
                            if (choice == 0) {
                                resetGame();
                                for (int index = 0; index < Unit.all.length; index++) {
                                    Unit hero = Unit.all[index];
                                    hero.equipIds = null;
                                    hero.equipIds = new int[hero.defaultEquipment.length];
                                    MathUtil.arraycopy(hero.defaultEquipment, 0, hero.equipIds, 0, hero.defaultEquipment.length);
                                    hero.learnedIds = null;
                                    hero.learnedIds = new int[hero.defaultSkills.length];
                                    MathUtil.arraycopy(hero.defaultSkills, 0, hero.learnedIds, 0, hero.defaultSkills.length);
                                    hero.advance(hero.baseLevel - hero.level);
                                    hero.resetAll();
                                }
                                // A new game still reads record 2, so purchased unlocks carry
                                // over. Errors here are ignored.
                                try {
                                    RecordStore store = RecordStore.openRecordStore("temp", true);
                                    if (store.getNumRecords() > 1) {
                                        readRecord(2, store);
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                loadGame();
                            }
                            // Starts only if no record failed its checksum. Otherwise the tip from
                            // readRecord shows and the title stays.
                            if (saveValid) {
                                logoScene.release();
                                setMenuState(2);
                            }
                            break;
                        // Help text panel, shown from its first line.
                        case 2:
                            pushState(2);
                            logoScene.panels[2].cursor[0] = 0;
                            logoScene.panels[2].paint(graphics, frameCount, 0);
                            break;
                        case 3:
                            pushState(3);
                            break;
                        case 4:
                            pushState(4);
                            break;
                        case 5: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            graphics.setColor(16777215);
                            // Exit prompt drawn straight into the buffer once; state 16 then waits
                            // for a key without redrawing. Text wraps at 156 minus one font
                            // height. The last line is centered at x 88 and the others are
                            // left-aligned at x 10, in rows one font height plus 6 pixels apart
                            // starting at y 52.
                            String[] lines = MathUtil.splitLines("\u66f4\u591a\u6e38\u620f\u5fc3\u5f97\uff0c\u767e\u4e07\u7ecf\u5178\u5927\u4f5c\uff0c\u5c3d\u5728wap.playland.example|\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f",
                                    156 - GameCanvas.font.getHeight());
                            for (int index = 0; index < lines.length; index++) {
                                if (index > lines.length - 2) {
                                    graphics.drawString(lines[index], 88, 52 + index * (GameCanvas.font.getHeight() + 6), 0x10 | 1);
                                } else {
                                    graphics.drawString(lines[index], 10, 52 + index * (GameCanvas.font.getHeight() + 6), 0);
                                }
                            }
                            // Soft-key labels anchored LEFT|BOTTOM at x 5 and RIGHT|BOTTOM at x
                            // 171, on the bottom edge.
                            graphics.drawString("\u786e\u5b9a", 5, 203, 4 | 0x20);
                            graphics.drawString("\u53d6\u6d88", 171, 203, 8 | 0x20);
                            setMenuState(16);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 2:
                // Scrolls the help text while bit 1 or 16 is held. The line is clamped to the rows
                // that item 8 of panel 2 holds, (height - padding) / (font height + lineSpacing):
                // with height 150, padding 10, font 14 and spacing 6 that is 7.
                if (GameCanvas.isHeld(17)) {
                    int line = logoScene.panels[2].cursor[0];
                    if (GameCanvas.isHeld(1)) {
                        line--;
                    }
                    if (GameCanvas.isHeld(16)) {
                        line++;
                    }
                    SceneItem item = logoScene.panels[2].items[8];
                    int clamped = MathUtil.clamp(line, 0, (item.height - item.padding) / (GameCanvas.font.getHeight() + item.lineSpacing));
                    logoScene.panels[2].cursor[0] = clamped;
                    logoScene.panels[2].paint(graphics, frameCount, 0);
                }
                // Action or back returns to the cover menu.
                if (!GameCanvas.isActionPressed() && !GameCanvas.isBackPressed()) {
                    break;
                }
                pushState(0);
                break;
            case 3:
                logoScene.panels[3].paint(graphics, frameCount, GameCanvas.keysPressed);
                if (!GameCanvas.isActionPressed() && !GameCanvas.isBackPressed()) {
                    break;
                }
                pushState(0);
                break;
            case 4:
                // Each frame, the label and playback follow musicEnabled. Action flips the flag,
                // and the next frame applies the change.
                if (MathUtil.musicEnabled) {
                    logoScene.panels[4].items[9].texts[0] = switchLabels[0];
                    MathUtil.playMusic(MathUtil.currentMusic);
                } else {
                    logoScene.panels[4].items[9].texts[0] = switchLabels[1];
                    MathUtil.stopMusic();
                }
                logoScene.panels[4].paint(graphics, frameCount, GameCanvas.keysPressed);
                if (GameCanvas.isBackPressed()) {
                    pushState(0);
                }
                if (GameCanvas.isActionPressed()) {
                    MathUtil.musicEnabled = !MathUtil.musicEnabled;
                }
                break;
            case 5:
                // Exit panel: action ends the game loop.
                logoScene.panels[5].paint(graphics, frameCount, GameCanvas.keysPressed);
                if (GameCanvas.isActionPressed()) {
                    exitGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sound prompt after the logo (menu state 14). Action starts loading with music on, back with
     * music off. The logo ImageBank is released here, and loadCover loads the cover into it at
     * load step 10.
     */
    private void updateSoundPrompt() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
        logoScene.panels[1].paint(graphics, 0L, 0);
        if (GameCanvas.isActionPressed() || GameCanvas.isBackPressed()) {
            logoScene.release();
            setMenuState(1);
            if (GameCanvas.isBackPressed()) {
                MathUtil.musicEnabled = false;
            } else {
                MathUtil.musicEnabled = true;
            }
            loadScene.panels[0].reset();
        }
    }

    /**
     * Paints the map message for messageTimer frames. It is called only from the map state, so the
     * countdown pauses while other states run.
     */
    private void drawMessage() {
        if (integrityCheck6 != Keys.values[6]) {
            return;
        }
        if (messageShown) {
            messageTimer--;
            scene.panels[26].paint(graphics, 0L, 0);
            if (messageTimer <= 0) {
                messageShown = false;
            }
        }
    }

    /**
     * Puts text into panel 26 and shows it for 15 map frames.
     */
    public void showMessage(String text) {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        scene.panels[26].items[2].texts[0] = text;
        messageTimer = 15;
        messageShown = true;
    }

    /**
     * Menu states 8 and 11: runs the current scene's update, then paints its panels. When an
     * update calls setScene, the new screen's flags are already set when drawPanels runs in the
     * same frame.
     */
    private void updateScene() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        switch (sceneId) {
            case 0:
                updatePartyOverview();
                break;
            case 1:
                // Scene 1 paints only its two panels, on a 12-frame animation cycle, and reads no
                // keys.
                scene.panels[0].paint(graphics, frameCount % 12, 0);
                scene.panels[2].paint(graphics, frameCount % 12, 0);
                break;
            case 3:
                updateHeroStatus();
                break;
            case 4:
                updateCharacterMenu();
                break;
            case 5:
                updateEquipList();
                break;
            case 8:
                updateSkillList();
                break;
            case 9:
                updateSlots();
                break;
            case 10:
                updateChapters();
                break;
            case 11:
                updateMessage();
                break;
            case 12:
                updateStoryMenu();
                break;
            case 13:
                updateStoryView();
                break;
            case 15:
                updateRewardOffer();
                break;
            case 16:
                updateQuests();
                break;
            case 17:
            case 18:
            case 42:
                updateInventory();
                break;
            case 19:
                updateItemAction();
                break;
            case 20:
                updateUseTarget();
                break;
            case 21:
                updateSellQuantity();
                break;
            case 22:
                updateReplaceMember();
                break;
            case 23:
                updateActivateOffer();
                break;
            case 24:
                updateUpgradeMenu();
                break;
            case 25:
            case 26:
                updateSkillInfo();
                break;
            case 27:
                updateSkillTarget();
                break;
            case 31:
                updateShopMenu();
                break;
            case 32:
                updateShopList(shopListMode);
                break;
            case 33:
                updateShopList(shopListMode);
                break;
            case 34:
                updateBuyOffer();
                break;
            case 35:
                updateBuyQuantity();
                break;
            case 36:
                updateRecharge();
                break;
            case 37:
                updateSystemMenu();
                break;
            case 38:
                updateExpOffer();
                break;
            case 40:
                updateMoneyOffer();
                break;
            case 41:
                updateReturnConfirm();
                break;
            case 43:
                updateEquipConfirm();
                break;
            default:
                break;
        }
        drawPanels();
    }

    /**
     * Confirms equipping: the item at pendingEquipId goes on selectedHero in the slot its template
     * names, and the equipment tab opens. The left key goes back to target selection.
     */
    private void updateEquipConfirm() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        if (GameCanvas.isActionPressed()) {
            // Scene 17 then reopens the equipment tab on its first row.
            selectedHero.equipAt(ItemTemplate.all[pendingEquipId].slot, pendingEquipId);
            setScene(17);
        }
        if (GameCanvas.isBackPressed()) {
            setScene(20);
        }
    }

    /**
     * Confirm behind system menu option 5. Back returns to the map; action goes to full loading
     * state 1, which ends on the title.
     */
    private void updateReturnConfirm() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
        if (GameCanvas.isActionPressed()) {
            setMenuState(1);
        }
    }

    /**
     * Money bonus offer (scene 40). When requestPayment(19) returns true, moneyBonusState becomes
     * 2, the system menu reopens and record 2 is saved. Back returns to the map.
     */
    private void updateMoneyOffer() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
        if (GameCanvas.isActionPressed() && MathUtil.requestPayment(19)) {
            MathUtil.moneyBonusState = 2;
            setScene(37);
            saveRecord(2);
        }
    }

    /**
     * Experience bonus offer (scene 38). When requestPayment(10) returns true, expBonusState
     * becomes 2, record 2 is saved and the system menu reopens. Back returns to the map.
     */
    private void updateExpOffer() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
        if (GameCanvas.isActionPressed() && MathUtil.requestPayment(10)) {
            MathUtil.expBonusState = 2;
            saveRecord(2);
            setScene(37);
        }
    }

    /**
     * System menu (scene 37), drawn over the map overlay and actors, which drawMap repaints each
     * frame without moving them. Options by panel 38 cursor: 0 experience offer, 1 money offer, 2
     * back to the map, 3 music toggle, 4 reload the saved game, 5 return confirm.
     */
    private void updateSystemMenu() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        drawMap(false);
        if (GameCanvas.isActionPressed()) {
            switch (scene.panels[38].cursor[0]) {
                case 0:
                    // The offer opens only while the bonus state is 1. Any other state opens a
                    // message instead.
                    if (MathUtil.expBonusState == 1) {
                        setScene(38);
                        break;
                    }
                    setScene(11);
                    scene.panels[16].setMessage("\u53cc\u500d\u7ecf\u9a8c\u5df2\u7ecf\u5f00\u542f");
                    break;
                case 1:
                    if (MathUtil.moneyBonusState == 1) {
                        setScene(40);
                        break;
                    }
                    setScene(11);
                    scene.panels[16].setMessage("\u53cc\u500d\u91d1\u94b1\u5df2\u7ecf\u5f00\u542f");
                    break;
                case 2:
                    setMenuState(3);
                    break;
                case 3:
                    // Text 3 of item 4 is swapped to match the new setting, and music starts or
                    // stops at once.
                    MathUtil.musicEnabled = !MathUtil.musicEnabled;
                    if (MathUtil.musicEnabled) {
                        scene.panels[38].items[4].texts[3] = "\u5173\u95ed\u97f3\u4e50";
                        MathUtil.playMusic(MathUtil.currentMusic);
                        break;
                    }
                    scene.panels[38].items[4].texts[3] = "\u97f3\u4e50\u5f00\u542f";
                    MathUtil.stopMusic();
                    break;
                case 4:
                    // Reload: loadGame reads the records, then state 2 loads mapIndex.
                    loadGame();
                    setMenuState(2);
                    break;
                case 5:
                    setScene(41);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
    }

    /**
     * Buy quantity (scene 35). Bits 1 and 16 step the count within 0..maxPurchase. Action buys if
     * the party can pay buyPrice times the count: 3 at 120 cost 360.
     */
    private void updateBuyQuantity() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        if (GameCanvas.isPressed(17)) {
            if (GameCanvas.isPressed(1)) {
                purchaseCount--;
            } else {
                purchaseCount++;
            }
            purchaseCount = MathUtil.clamp(purchaseCount, 0, maxPurchase);
            scene.panels[21].showQuantity(selectedItem, purchaseCount, false);
        }
        if (GameCanvas.isBackPressed()) {
            setScene(33);
        }
        if (GameCanvas.isActionPressed()) {
            if (party.money >= ((Goods) selectedItem).buyPrice * purchaseCount) {
                // A count of 0 does nothing, even with enough money.
                if (purchaseCount > 0) {
                    party.money -= ((Goods) selectedItem).buyPrice * purchaseCount;
                    // listMode 0 adds to the equipment list, 1 to the item list.
                    switch (listMode) {
                        case 0:
                            party.addEquipments(selectedItem.id, (short) purchaseCount);
                            break;
                        case 1:
                            party.addItems(selectedItem.id, (short) purchaseCount);
                            break;
                        default:
                            break;
                    }
                    // The result message opens as scene 11 over this screen, with a tip in menu
                    // state 17 on top. The tip returns to state 8, and closing the message returns
                    // to scene 35.
                    setScene(11);
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(messages[17]);
                    buffer.append(((Item) selectedItem).name);
                    buffer.append(purchaseCount);
                    buffer.append("\u4e2a");
                    scene.panels[16].setMessage(buffer.toString());
                    setMenuState(17);
                    showTip("\u8d2d\u4e70\u6210\u529f", 0, 10);
                }
            } else {
                // Short of money: scene 36 is set before the message, so closing the message lands
                // on recharge. lastScene still names scene 35, which recharge returns to.
                setScene(36);
                setScene(11);
                scene.panels[16].setMessage(messages[16]);
            }
        }
    }

    /**
     * Recharge (scene 36). When requestPayment(11) returns true, the party gains 5000 and the
     * message opens over lastScene; otherwise only a tip shows. Back also returns to lastScene.
     */
    private void updateRecharge() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        if (GameCanvas.isActionPressed()) {
            if (MathUtil.requestPayment(11)) {
                party.money += 5000;
                setScene(lastScene);
                setScene(11);
                StringBuffer buffer = new StringBuffer();
                buffer.append(messages[18]);
                buffer.append(5000);
                buffer.append("\u94f6");
                scene.panels[16].setMessage(buffer.toString());
                setMenuState(17);
                showTip("\u8d2d\u4e70\u6210\u529f", 0, 10);
            } else {
                setMenuState(17);
                showTip("\u8d2d\u4e70\u5931\u8d25", 0, 10);
            }
        }
        if (GameCanvas.isBackPressed()) {
            setScene(lastScene);
        }
    }

    /**
     * Single-item offer (scene 34). Action pays buyPrice for one selectedItem, given as equipment.
     * Without enough money it goes through recharge, as the quantity screen does. Back returns to
     * the shop menu.
     */
    private void updateBuyOffer() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        if (GameCanvas.isActionPressed()) {
            if (party.money >= ((Goods) selectedItem).buyPrice) {
                party.money -= ((Goods) selectedItem).buyPrice;
                party.giveEquipment(selectedItem.id);
                setScene(11);
                StringBuffer buffer = new StringBuffer();
                buffer.append(messages[17]);
                buffer.append(((Item) selectedItem).name);
                scene.panels[16].setMessage(buffer.toString());
                setMenuState(17);
                showTip("\u8d2d\u4e70\u6210\u529f", 0, 10);
            } else {
                setScene(36);
                setScene(11);
                scene.panels[16].setMessage(messages[16]);
            }
        }
        if (GameCanvas.isBackPressed()) {
            setScene(31);
        }
    }

    /**
     * Goods list (scenes 32 and 33) over shopLists[shopIndex * 2]. Moving updates the description
     * and selectedItem from the table that mode names, and action opens the quantity screen for
     * selectedItem.
     */
    private void updateShopList(int mode) {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        int cursor = scene.panels[32].cursor[0];
        short[] list = GameData.shopLists[shopIndex * 2];
        if (GameCanvas.isActionPressed()) {
            // Action is handled before movement, so selectedItem is the row chosen in an earlier
            // frame, or the first row set by openShopList.
            setScene(35);
        }
        if (GameCanvas.isPressed(17)) {
            if (GameCanvas.isPressed(1)) {
                cursor--;
            } else {
                cursor++;
            }
            int index = MathUtil.clamp(cursor, 0, list.length - 1);
            scene.panels[32].setHasNext(index != listCount - 1);
            needsRefresh = true;
            scene.panels[32].cursor[0] = index;
            switch (mode) {
                case 0:
                    descriptionText = ItemTemplate.all[list[index]].description;
                    selectedItem = ItemTemplate.all[list[index]];
                    break;
                case 1:
                    descriptionText = Action.all[list[index]].description;
                    selectedItem = Action.all[list[index]];
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isBackPressed()) {
            setScene(31);
        }
    }

    /**
     * Shop menu (scene 31) with three options on panel 35: 0 goods list, 1 single offer, 2 leave.
     */
    private void updateShopMenu() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
        if (GameCanvas.isActionPressed()) {
            switch (scene.panels[35].cursor[0]) {
                case 0:
                    setScene(33);
                    break;
                case 1:
                    setScene(34);
                    break;
                case 2:
                    setMenuState(3);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[35].cursor[0];
            if (GameCanvas.isPressed(16)) {
                cursor++;
            } else {
                cursor--;
            }
            // Wraps the three options: moving back from 0 gives -1, then 2.
            if (cursor < 0) {
                cursor += 3;
            }
            scene.panels[35].cursor[0] = cursor % 3;
        }
    }

    /**
     * Skill target picker (scene 27). Action applies selectedSkill to each checked member, passing
     * element 4 of the caster's getSkillInfo, then opens the level-up display. Bits 1 and 16 move
     * the highlighted span.
     */
    private void updateSkillTarget() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setScene(24);
        }
        if (GameCanvas.isActionPressed()) {
            boolean[] checked = scene.panels[20].getChecked(party.memberCount);
            for (int index = 0; index < party.memberCount; index++) {
                Unit hero = party.members[index];
                // Every member's hp (currentStats[5]) and energy are copied into savedHp and
                // savedEnergy before any effect, as is also done before item use and healing.
                hero.savedHp = hero.currentStats[5];
                hero.savedEnergy = hero.energy;
                if (checked[index]) {
                    hero.applyTurn(selectedSkill, partyMembers[0].getSkillInfo(selectedSkill)[4]);
                    hero.addBonus(selectedSkill);
                }
            }
            setScene(24);
            setMenuState(18);
        }
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[20].cursor[0];
            if (GameCanvas.isPressed(16)) {
                cursor++;
            } else {
                cursor--;
            }
            // Targets are the targetSpan slots starting at cursor, wrapping around the team. With
            // team size 3, two rows and cursor 2, that is {2, 0}.
            int wrapped = MathUtil.wrap(cursor, 0, party.teamSize - 1);
            int count = Math.min(targetSpan, party.teamSize);
            int[] targets = new int[count];
            for (int index = 0; index < count; index++) {
                targets[index] = (wrapped + index) % party.teamSize;
            }
            showRoster = true;
            scene.panels[20].setTargets(targets);
            scene.panels[20].cursor[0] = wrapped;
        }
    }

    /**
     * Condition and power texts (scenes 25 and 26). Action or back returns to the upgrade menu.
     */
    private void updateSkillInfo() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        if (GameCanvas.isBackPressed() || GameCanvas.isActionPressed()) {
            setScene(24);
        }
    }

    /**
     * Upgrade menu (scene 24). The panel 7 cursor modulo 2 chooses the condition (25) or power
     * (26) text, and back returns to the skill list.
     */
    private void updateUpgradeMenu() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
        if (GameCanvas.isActionPressed()) {
            switch (scene.panels[7].cursor[0] % 2) {
                case 0:
                    setScene(25);
                    break;
                case 1:
                    setScene(26);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isBackPressed()) {
            setScene(8);
        }
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[11].cursor[0];
            if (GameCanvas.isPressed(1)) {
                cursor--;
            } else {
                cursor++;
            }
            scene.panels[7].cursor[0] = MathUtil.wrap(cursor, 0, 1);
        }
    }

    /**
     * Skill grid (scene 8) of partyMembers[0]. Bits 1 and 16 move by a whole row of grid.columns;
     * bits 64 and 4 move within the current row. Each move refreshes selectedSkill and the
     * description.
     */
    private void updateSkillList() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        int cursor = scene.panels[22].cursor[0];
        SceneItem grid = scene.panels[22].items[0];
        // With 4 columns, cursor 5 moves to 1 on bit 1 and to 9 on bit 16, clamped to the last
        // skill.
        if (GameCanvas.isPressed(17)) {
            if (GameCanvas.isPressed(1)) {
                cursor -= grid.columns;
            }
            if (GameCanvas.isPressed(16)) {
                cursor += grid.columns;
            }
            cursor = MathUtil.clamp(cursor, 0, grid.texts.length - 1);
            needsRefresh = true;
            selectedSkill = ItemTable.all[partyMembers[0].learnedIds[cursor]];
            descriptionText = selectedSkill.description;
            scene.panels[22].cursor[0] = cursor;
            scene.panels[22].showSkills(partyMembers[0].learnedIds, 1);
        }
        // The move is clamped to the old cursor's row, then to the skill count. With 4 columns and
        // cursor 7, bit 4 gives 8, which is clamped back to 7.
        if (GameCanvas.isPressed(68)) {
            int current = scene.panels[22].cursor[0];
            int columns = grid.columns;
            if (GameCanvas.isPressed(64)) {
                cursor--;
            }
            if (GameCanvas.isPressed(4)) {
                cursor++;
            }
            int index = MathUtil.clamp(MathUtil.clamp(cursor, current / columns * columns, current / columns * columns + columns - 1), 0, grid.texts.length - 1);
            needsRefresh = true;
            selectedSkill = ItemTable.all[partyMembers[0].learnedIds[index]];
            descriptionText = selectedSkill.description;
            scene.panels[22].cursor[0] = index;
            scene.panels[22].showSkills(partyMembers[0].learnedIds, 1);
        }
        // Bits 128 and 2 rotate the party so that the next or previous hero's skills are listed.
        if (GameCanvas.isPressed(128) || GameCanvas.isPressed(2)) {
            if (GameCanvas.isPressed(128)) {
                rotateParty(0);
            }
            if (GameCanvas.isPressed(2)) {
                rotateParty(1);
            }
            openSkillList(partyMembers[0]);
            scene.panels[2].setHero(partyMembers[0]);
            scene.panels[6].setStats(partyMembers[0]);
        }
        // Back clears selectedSkill and returns to the character menu. Action opens the upgrade
        // menu.
        if (GameCanvas.isBackPressed()) {
            selectedSkill = null;
            setScene(4);
        }
        if (GameCanvas.isActionPressed()) {
            setScene(24);
        }
    }

    /**
     * Paints each panel whose show flag is set, in a fixed order. Later panels, ending with
     * messages, prompts and the item comparison, are painted over earlier ones.
     */
    private void drawPanels() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        // Any key press restarts panel animations from frame 0.
        if (GameCanvas.anyKeyPressed()) {
            frameCount = 0;
        }
        if (showBackground) {
            scene.panels[0].paint(graphics, frameCount, 0);
        }
        if (showShopFrame) {
            scene.panels[37].paint(graphics, frameCount, 0);
        }
        if (showOffer) {
            scene.panels[34].paint(graphics, frameCount, 0);
        }
        if (showSystemMenu) {
            scene.panels[38].paint(graphics, frameCount, 0);
        }
        if (showHero) {
            scene.panels[1].paint(graphics, frameCount, 0);
            scene.panels[2].paint(graphics, frameCount, 0);
        }
        if (showSecondHero) {
            scene.panels[3].paint(graphics, frameCount, 0);
            scene.panels[4].paint(graphics, frameCount, 0);
        }
        if (showStats) {
            scene.panels[5].paint(graphics, frameCount, 0);
            scene.panels[6].paint(graphics, frameCount, 0);
        }
        if (showCompare) {
            scene.panels[14].paint(graphics, frameCount, 0);
        }
        if (showChapters) {
            scene.panels[15].paint(graphics, frameCount, 0);
        }
        if (showQuests) {
            scene.panels[18].paint(graphics, frameCount, 0);
        }
        if (showInventory) {
            scene.panels[19].paint(graphics, frameCount, 0);
        }
        if (showSkills) {
            scene.panels[22].paint(graphics, frameCount, 0);
        }
        if (showMoney) {
            scene.panels[23].paint(graphics, frameCount, 0);
        }
        if (showShopList) {
            scene.panels[32].paint(graphics, frameCount, 0);
        }
        if (showDescription) {
            // Panel 9 gets new text only while needsRefresh is set.
            if (needsRefresh) {
                scene.panels[9].setText(descriptionText);
                needsRefresh = false;
            }
            scene.panels[9].paint(graphics, frameCount, 0);
        }
        if (showHints) {
            scene.panels[11].paint(graphics, frameCount, 0);
        }
        if (showShopTitle) {
            scene.panels[31].paint(graphics, frameCount, 0);
        }
        if (showHeroFrame) {
            scene.panels[10].paint(graphics, frameCount, 0);
        }
        if (showSlots) {
            scene.panels[12].paint(graphics, frameCount, 0);
        }
        if (showMenu) {
            scene.panels[7].paint(graphics, frameCount, 0);
        }
        if (showEquipList) {
            scene.panels[8].paint(graphics, frameCount, 0);
        }
        if (showStory) {
            scene.panels[17].paint(graphics, frameCount, 0);
        }
        if (showQuantity) {
            scene.panels[21].paint(graphics, frameCount, 0);
        }
        if (showShopMenu) {
            scene.panels[35].paint(graphics, frameCount, 0);
        }
        if (showSidebar) {
            scene.panels[13].paint(graphics, frameCount, 0);
        }
        if (showRoster) {
            scene.panels[20].paint(graphics, frameCount, 0);
        }
        if (showConfirm) {
            scene.panels[39].paint(graphics, frameCount, 0);
        }
        if (showNotice) {
            scene.panels[16].paint(graphics, frameCount, 0);
        }
        if (showPrompt) {
            scene.panels[33].paint(graphics, frameCount, 0);
        }
        if (showItemCompare) {
            scene.panels[40].paint(graphics, frameCount, 0);
        }
    }

    /**
     * Replaces a team member with partyMembers[0] (scene 22). The cursor wraps over the team
     * slots: with teamSize 3, moving back from 0 gives (-1 + 3) % 3 = 2. Action puts the hero in
     * that slot and shows a message over the character menu.
     */
    private void updateReplaceMember() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        int cursor = scene.panels[7].cursor[0];
        if (GameCanvas.isPressed(1) || GameCanvas.isPressed(16)) {
            if (GameCanvas.isPressed(1)) {
                cursor--;
            } else {
                cursor++;
            }
            cursor = (cursor + party.teamSize) % party.teamSize;
            scene.panels[7].cursor[0] = cursor;
            scene.panels[20].setTargets(new int[]{cursor});
        }
        if (GameCanvas.isActionPressed()) {
            setScene(4);
            setScene(11);
            party.setMember(cursor, partyMembers[0].id);
            scene.panels[16].setMessage(messages[11]);
        }
        if (GameCanvas.isBackPressed()) {
            setScene(4);
        }
    }

    /**
     * Sell quantity (scene 21), limited to min(maxPurchase, 99). Action removes the entry count
     * times, adds count times sellPrice (3 at 40 adds 120), then reopens the tab of listMode under
     * a tip.
     */
    private void updateSellQuantity() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        if (GameCanvas.isPressed(17)) {
            if (GameCanvas.isPressed(1)) {
                purchaseCount--;
            } else {
                purchaseCount++;
            }
            purchaseCount = MathUtil.clamp(purchaseCount, 0, Math.min(maxPurchase, 99));
            scene.panels[21].showQuantity(selectedItem, purchaseCount, true);
        }
        if (GameCanvas.isBackPressed()) {
            setScene(19);
        }
        if (GameCanvas.isActionPressed()) {
            int cursor = scene.panels[19].cursor[0];
            int sellPrice;
            // Equipment prices come from ItemTemplate.all; items and category-1 items use
            // Action.all.
            if (listMode == 0) {
                sellPrice = ItemTemplate.all[inventoryIds[cursor]].sellPrice;
            } else {
                sellPrice = Action.all[inventoryIds[cursor]].sellPrice;
            }
            for (int count = 0; count < purchaseCount; count++) {
                if (listMode == 0) {
                    party.removeEquipment(inventoryIds[cursor]);
                } else {
                    party.removeItem(inventoryIds[cursor]);
                }
            }
            party.money += purchaseCount * sellPrice;
            switch (listMode) {
                case 0:
                    setScene(17);
                    break;
                case 1:
                    setScene(18);
                    break;
                case 2:
                    setScene(42);
                    break;
                default:
                    break;
            }
            setMenuState(17);
            showTip("\u51fa\u552e\u6210\u529f", 0, 10);
        }
    }

    /**
     * Applies the selected inventory entry to the checked team members (scene 20). Equipment
     * checks the first checked member and moves to confirmation. Items are used on every checked
     * member and consumed once if any use returned 0. Category-1 items are tried on every checked
     * member and consumed once on result 0 or 5.
     */
    private void updateUseTarget() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setScene(19);
        }
        if (GameCanvas.isActionPressed()) {
            boolean[] checked = scene.panels[20].getChecked(party.memberCount);
            int consumed = 0;
            // One result per member, -1 where nothing was used.
            byte[] results = new byte[checked.length];
            for (int index = 0; index < results.length; index++) {
                results[index] = -1;
            }
            short itemId = -1;
            for (int index = 0; index < party.memberCount; index++) {
                Unit hero = party.members[index];
                hero.savedHp = hero.currentStats[5];
                hero.savedEnergy = hero.energy;
                if (checked[index]) {
                    switch (listMode) {
                        case 0: {
                            short equipId = party.equipIds[scene.panels[19].cursor[0]];
                            ItemTemplate equip = ItemTemplate.all[equipId];
                            // The item fits when the level reaches minLevel, gender is 2 or
                            // matches, and owner is 4 or matches. The first checked member
                            // decides, and the method returns.
                            if (equip.minLevel <= hero.level && (equip.gender == 2 || equip.gender == hero.gender) && (equip.owner == 4 || equip.owner == hero.id)) {
                                pendingEquipId = equipId;
                                selectedHero = hero;
                                setScene(43);
                            } else {
                                setScene(11);
                                // A refusal names the first failing rule, checked in the order
                                // owner, gender, level.
                                if (equip.owner != 4 && equip.owner != hero.id) {
                                    scene.panels[16].setMessage(hintMessages[2]);
                                } else if (equip.gender != 2 && equip.gender != hero.gender) {
                                    scene.panels[16].setMessage(hintMessages[1]);
                                } else if (equip.minLevel > hero.level) {
                                    scene.panels[16].setMessage(hintMessages[0]);
                                }
                            }
                            return;
                        }
                        case 1:
                            itemId = inventoryIds[scene.panels[19].cursor[0]];
                            // Each member's result is stored, and consumption is decided after the
                            // loop.
                            results[index] = (byte) hero.useItem(Action.all[itemId]);
                            break;
                        case 2: {
                            itemId = inventoryIds[scene.panels[19].cursor[0]];
                            Action action = Action.all[itemId];
                            // Result codes: 0 raised a skill and 5 learned one (both consume the
                            // item once); 1 to 4 are refusals with their own tip. Each member sets
                            // a tip, and because a tip over a tip keeps previousMenuState, all
                            // return to the menu scene; the last text written is the one shown.
                            switch (party.members[index].useItem(action)) {
                                case 0: {
                                    setMenuState(17);
                                    StringBuffer buffer = new StringBuffer();
                                    // The skill is ItemTable.all[action.id - 42], and the level
                                    // shown is (action.id - 42) % 6 + 1: id 50 gives skill 8 at
                                    // level 3.
                                    buffer.append(ItemTable.all[action.id - 42].name);
                                    buffer.append("\u5347\u5230");
                                    buffer.append((action.id - 42) % 6 + 1);
                                    buffer.append("\u7ea7");
                                    showTip(buffer.toString(), 0, 10);
                                    if (consumed == 0) {
                                        party.removeItem(itemId);
                                        consumed = 1;
                                    }
                                    continue;
                                }
                                case 1:
                                    setMenuState(17);
                                    showTip("\u6280\u80fd\u7b49\u7ea7\u8fc7\u4f4e", 0, 10);
                                    continue;
                                case 2:
                                    setMenuState(17);
                                    showTip("\u5df2\u9886\u609f\u8be5\u6280\u80fd", 0, 10);
                                    continue;
                                case 3:
                                    setMenuState(17);
                                    showTip("\u751f\u6da9\u65e0\u6cd5\u9886\u609f", 0, 10);
                                    continue;
                                case 4:
                                    setMenuState(17);
                                    showTip("\u89d2\u8272\u6b7b\u4ea1\u65e0\u6cd5\u4f7f\u7528", 0, 10);
                                    continue;
                                case 5: {
                                    setMenuState(17);
                                    StringBuffer buffer = new StringBuffer();
                                    // name.substring(1) drops the first character of the unit's
                                    // name.
                                    buffer.append(((Item) hero).name.substring(1));
                                    buffer.append("\u9886\u609f");
                                    buffer.append(ItemTable.all[action.id - 42].name);
                                    showTip(buffer.toString(), 0, 10);
                                    if (consumed == 0) {
                                        party.removeItem(itemId);
                                        consumed = 1;
                                    }
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        default:
                            break;
                    }
                }
            }
            // Afterwards the tab of listMode reopens. For items, the level-up display follows a
            // use; if no member could use it, a tip shows instead.
            switch (listMode) {
                case 0:
                    setScene(17);
                    break;
                case 1: {
                    // Only the first 0 result removes the item, however many members used it.
                    int used = 0;
                    for (int index = 0; index < results.length; index++) {
                        if (results[index] == 0 && used == 0) {
                            party.removeItem(itemId);
                            setScene(18);
                            used = 1;
                        }
                    }
                    if (used == 0) {
                        setMenuState(17);
                        showTip("\u89d2\u8272\u65e0\u6cd5\u4f7f\u7528", 0, 10);
                        break;
                    }
                    setMenuState(18);
                    break;
                }
                case 2:
                    setScene(42);
                    break;
                default:
                    break;
            }
        }
        // Moving the highlight also moves panel 7's cursor so that the name list follows.
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[20].cursor[0];
            if (GameCanvas.isPressed(16)) {
                cursor++;
            } else {
                cursor--;
            }
            int wrapped = MathUtil.wrap(cursor, 0, party.teamSize - 1);
            int count = Math.min(targetSpan, party.teamSize);
            int[] targets = new int[count];
            for (int index = 0; index < count; index++) {
                targets[index] = (wrapped + index) % party.teamSize;
            }
            showRoster = true;
            scene.panels[20].setTargets(targets);
            scene.panels[20].cursor[0] = wrapped;
            scene.panels[7].cursor[0] = wrapped;
        }
    }

    /**
     * Use-or-sell menu for the selected entry (scene 19). Back returns to the tab of listMode.
     */
    private void updateItemAction() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            switch (listMode) {
                case 0:
                    setScene(17);
                    break;
                case 1:
                    setScene(18);
                    break;
                case 2:
                    setScene(42);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isActionPressed()) {
            switch (scene.panels[7].cursor[0] % 2) {
                case 0:
                    setScene(20);
                    scene.panels[7].cursor[0] = 0;
                    break;
                case 1:
                    // Entries with sellPrice 0 cannot be sold, and a message opens instead.
                    if (selectedItem.sellPrice != 0) {
                        setScene(21);
                        break;
                    }
                    setScene(11);
                    scene.panels[16].setMessage(messages[6]);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[11].cursor[0];
            if (GameCanvas.isPressed(1)) {
                cursor--;
            } else {
                cursor++;
            }
            scene.panels[7].cursor[0] = MathUtil.wrap(cursor, 0, 1);
        }
    }

    /**
     * Inventory tabs: scenes 17, 18 and 42 for listMode 0, 1 and 2. Holding bit 1 or 16 moves the
     * cursor. Bits 64 and 4 step through the tabs in the order overview 0, equipment 17, items 18,
     * category-1 items 42, chapters 10. Back returns to the map.
     */
    private void updateInventory() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        if (GameCanvas.isHeld(17)) {
            if (inventoryCounts.length == 0) {
                return;
            }
            int cursor = scene.panels[19].cursor[0];
            if (GameCanvas.isHeld(1)) {
                cursor--;
            } else {
                cursor++;
            }
            int index = MathUtil.clamp(cursor, 0, listCount - 1);
            scene.panels[19].setHasNext(index != listCount - 1);
            needsRefresh = true;
            switch (listMode) {
                case 0:
                    // Equipment rows come straight from party.equipIds and party.equipCounts.
                    descriptionText = ItemTemplate.all[party.equipIds[index]].description;
                    selectedItem = ItemTemplate.all[party.equipIds[index]];
                    maxPurchase = party.equipCounts[index];
                    break;
                case 1:
                case 2:
                    descriptionText = Action.all[inventoryIds[index]].description;
                    selectedItem = Action.all[inventoryIds[index]];
                    maxPurchase = inventoryCounts[index];
                    break;
                default:
                    break;
            }
            scene.panels[19].cursor[0] = index;
        }
        if (GameCanvas.isActionPressed()) {
            if (inventoryCounts.length == 0) {
                return;
            }
            scene.panels[19].setHighlight(false);
            // Equipment and category-1 items always target one member. For an item, the Action
            // target picks the span: 0 one member, 1 targetCount members, 2 the whole team; 3 or
            // more cannot be used from this menu.
            if (listMode != 1) {
                targetSpan = 1;
                setScene(19);
                scene.panels[7].cursor[0] = 0;
            } else {
                Action action = Action.all[inventoryIds[scene.panels[19].cursor[0]]];
                if (action.target >= 3) {
                    setScene(11);
                    scene.panels[16].setMessage(messages[5]);
                } else {
                    if (action.target == 0) {
                        targetSpan = 1;
                    } else if (action.target == 1) {
                        targetSpan = action.targetCount;
                    } else {
                        targetSpan = party.teamSize;
                    }
                    setScene(19);
                    scene.panels[7].cursor[0] = 0;
                }
            }
        }
        if (GameCanvas.isPressed(64)) {
            switch (listMode) {
                case 0:
                    setScene(0);
                    break;
                case 1:
                    setScene(17);
                    break;
                case 2:
                    setScene(18);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isPressed(4)) {
            switch (listMode) {
                case 0:
                    setScene(18);
                    break;
                case 1:
                    setScene(42);
                    break;
                case 2:
                    setScene(10);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
    }

    /**
     * Quest pages (scene 16). Bits 128 and 2 step pageIndex with wraparound: with 3 quests,
     * stepping back from 0 gives (-1 + 3) % 3 = 2. The page shows the (pageIndex + 1)-th non-null
     * entry of GameData.quests, whose element 0 is the quest id.
     */
    private void updateQuests() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        if (GameCanvas.isPressed(130) && GameData.questCount != 0) {
            if (GameCanvas.isPressed(128)) {
                pageIndex--;
            } else {
                pageIndex++;
            }
            pageIndex += GameData.questCount;
            pageIndex %= GameData.questCount;
            int found = 0;
            for (int index = 0; index < GameData.quests.length; index++) {
                if (GameData.quests[index] != null) {
                    found++;
                    if (found == pageIndex + 1) {
                        short questId = GameData.quests[index][0];
                        scene.panels[18].showQuest(found, GameData.questTitles[questId], GameData.questStates[questId]);
                        return;
                    }
                }
            }
        }
        // Bit 64 opens the items tab (18) and bit 4 the chapters (10).
        if (GameCanvas.isPressed(64)) {
            setScene(18);
        }
        if (GameCanvas.isPressed(4)) {
            scene.panels[15].cursor[0] = 0;
            setScene(10);
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
    }

    /**
     * Unlock offer (scene 23) for partyMembers[0]. When requestPayment(13) returns true, the hero
     * is unlocked and record 2 saved, then the hero joins a team of fewer than 3 members, or the
     * replace screen opens. Otherwise a tip shows over the character menu.
     */
    private void updateActivateOffer() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
        if (GameCanvas.isActionPressed()) {
            if (MathUtil.requestPayment(13)) {
                partyMembers[0].unlocked = true;
                saveRecord(2);
                int teamSize = this.party.teamSize;
                Party currentParty = this.party;
                if (teamSize < 3) {
                    setScene(4);
                    this.party.setMember(this.party.teamSize, partyMembers[0].id);
                    setScene(11);
                    scene.panels[16].setMessage(messages[11]);
                } else {
                    setScene(22);
                }
            } else {
                setScene(4);
                setMenuState(17);
                showTip("\u8d2d\u4e70\u5931\u8d25", 0, 10);
            }
        }
        if (GameCanvas.isBackPressed()) {
            setScene(4);
        }
    }

    /**
     * Reward offer (scene 15) for chapters 2 and up. When requestPayment(16) returns true, the
     * chapter's reward is given and marked claimed, and rewardsUnlocked opens every later reward
     * before record 2 is saved. storyCleared itself is saved only with progress, in record 1.
     */
    private void updateRewardOffer() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        if (GameCanvas.isActionPressed()) {
            if (MathUtil.requestPayment(16)) {
                setScene(12);
                setScene(11);
                party.giveEquipment(rewardItemIds[storyIndex]);
                StringBuffer buffer = new StringBuffer();
                buffer.append(messages[4]);
                buffer.append(((Item) ItemTemplate.all[rewardItemIds[storyIndex]]).name);
                scene.panels[16].setMessage(buffer.toString());
                storyCleared[storyIndex] = true;
                rewardsUnlocked = true;
                saveRecord(2);
            } else {
                setScene(12);
            }
        }
        if (GameCanvas.isBackPressed()) {
            setScene(12);
        }
    }

    /**
     * Message screen (scene 11): action or back returns to previousScene, the scene set just
     * before it.
     */
    private void updateMessage() {
        if (integrityCheck6 != Keys.values[6]) {
            return;
        }
        if (GameCanvas.isBackPressed() || GameCanvas.isActionPressed()) {
            setScene(previousScene);
        }
    }

    /**
     * Story text (scene 13): action or back returns to the story menu.
     */
    private void updateStoryView() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        if (GameCanvas.isBackPressed() || GameCanvas.isActionPressed()) {
            setScene(12);
        }
    }

    /**
     * Story menu (scene 12) for the chapter under the chapter list cursor, which becomes
     * storyIndex.
     */
    private void updateStoryMenu() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setScene(10);
        }
        if (GameCanvas.isActionPressed()) {
            storyIndex = scene.panels[15].cursor[0];
            switch (scene.panels[7].cursor[0] % 3) {
                case 0:
                    // The cutscene plays only for a reached chapter (storyIndex <
                    // chapterProgress). Otherwise the chapter text panel is filled and a message
                    // opens.
                    if (storyIndex >= 0 && chapterProgress > storyIndex) {
                        setMenuState(6);
                        setScene(12);
                        break;
                    }
                    showStory = true;
                    scene.panels[17].showStory(chapterProgress, storyIndex, storyTexts[0], storyTexts[2], lockedTexts[0], lockedTexts[1]);
                    setScene(11);
                    if (storyIndex < 0) {
                        scene.panels[16].setMessage(messages[0]);
                        break;
                    }
                    if (chapterProgress <= storyIndex) {
                        scene.panels[16].setMessage(messages[1]);
                    }
                    break;
                case 1:
                    setScene(13);
                    break;
                case 2:
                    // Rewards: chapters 0 and 1 are free once reached, later ones need
                    // rewardsUnlocked, and each is given once. With chapterProgress 3 and
                    // storyIndex 2 before the unlock, offer screen 15 opens.
                    if (storyIndex >= 0 && chapterProgress > storyIndex && (storyIndex < 2 || rewardsUnlocked)) {
                        setScene(11);
                        if (storyCleared[storyIndex]) {
                            scene.panels[16].setMessage(messages[3]);
                            break;
                        }
                        party.giveEquipment(rewardItemIds[storyIndex]);
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(messages[4]);
                        buffer.append(((Item) ItemTemplate.all[rewardItemIds[storyIndex]]).name);
                        scene.panels[16].setMessage(buffer.toString());
                        storyCleared[storyIndex] = true;
                        break;
                    }
                    showStory = true;
                    scene.panels[17].showStory(chapterProgress, storyIndex, storyTexts[0], storyTexts[2], lockedTexts[0], lockedTexts[1]);
                    setScene(11);
                    if (storyIndex < 0) {
                        scene.panels[16].setMessage(messages[0]);
                        break;
                    }
                    if (chapterProgress <= storyIndex) {
                        scene.panels[16].setMessage(messages[1]);
                        break;
                    }
                    if (storyIndex >= 2 && !rewardsUnlocked) {
                        setScene(15);
                        scene.panels[16].setMessage(messages[2]);
                    }
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[11].cursor[0];
            if (GameCanvas.isPressed(1)) {
                cursor--;
            } else {
                cursor++;
            }
            scene.panels[7].cursor[0] = MathUtil.wrap(cursor, 0, 2);
        }
    }

    /**
     * Chapter list (scene 10). The cursor is clamped to the six chapters, and chapters past
     * chapterProgress get the locked description. Action opens the story menu; bit 64 goes to
     * category-1 items (42), bit 4 to the overview (0).
     */
    private void updateChapters() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        if (GameCanvas.isActionPressed()) {
            setScene(12);
            scene.panels[7].cursor[0] = 0;
        }
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[15].cursor[0];
            if (GameCanvas.isPressed(16)) {
                cursor++;
            } else {
                cursor--;
            }
            int index = MathUtil.clamp(cursor, 0, storyTexts[0].length - 1);
            scene.panels[15].cursor[0] = index;
            needsRefresh = true;
            if (index > chapterProgress) {
                descriptionText = lockedTexts[1];
            } else {
                descriptionText = storyTexts[1][index];
            }
        }
        if (GameCanvas.isPressed(64)) {
            setScene(42);
        }
        if (GameCanvas.isPressed(4)) {
            setScene(0);
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
    }

    /**
     * Replacement list for one slot (scene 5). Row 0 removes the worn item, and rows 1 to
     * entries.length are the candidates. Moving updates the description, sidebar and comparison;
     * action applies the row and reopens the list on row 0.
     */
    private void updateEquipList() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setScene(9);
        }
        if (GameCanvas.isPressed(1) || GameCanvas.isPressed(16)) {
            int cursor = scene.panels[8].cursor[0];
            if (GameCanvas.isPressed(16)) {
                cursor++;
            } else {
                cursor--;
            }
            short[] entries = scene.panels[8].entries;
            int index = MathUtil.clamp(cursor, 0, entries.length);
            scene.panels[8].cursor[0] = index;
            needsRefresh = true;
            if (index == 0) {
                descriptionText = "\u5378\u4e0b\u5f53\u524d\u88c5\u5907";
            } else if (party.equipIds[index - 1] != -1) {
                descriptionText = ItemTemplate.all[entries[index - 1]].description;
            }
            // The sidebar shows when the rows (entries + 1) exceed the visible itemCount and the
            // cursor is not on the last row. 7 entries in 6 visible rows make 8 rows.
            if (entries.length + 1 > scene.panels[8].items[1].itemCount) {
                if (index != entries.length) {
                    showSidebar = true;
                } else {
                    showSidebar = false;
                }
            } else {
                showSidebar = false;
            }
            int slot;
            // Brings a negative slot cursor into range before the modulo: with 5 slots, -1 becomes
            // 4.
            for (slot = scene.panels[12].cursor[0]; slot < 0; slot += partyMembers[0].equipIds.length) {
            }
            int slotIndex = slot % partyMembers[0].equipIds.length;
            scene.panels[14].showEquipCompare(partyMembers[0], slotIndex, scene.panels[8].entries, scene.panels[8].cursor[0]);
        }
        if (GameCanvas.isActionPressed()) {
            int slot;
            for (slot = scene.panels[12].cursor[0]; slot < 0; slot += partyMembers[0].equipIds.length) {
            }
            int slotIndex = slot % partyMembers[0].equipIds.length;
            // setEquipment gets the list cursor including the removal row, together with the entries.
            partyMembers[0].setEquipment(slotIndex, scene.panels[8].cursor[0], scene.panels[8].entries);
            setScene(5);
            scene.panels[8].cursor[0] = 0;
        }
    }

    /**
     * Slot picker (scene 9). Back returns to status, action opens the replacement list. A move
     * computes the neighbouring slot with wraparound (with 5 slots, slot 4 moved forward gives 0)
     * and describes the item worn there, if any.
     */
    private void updateSlots() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setScene(3);
        }
        if (GameCanvas.isActionPressed()) {
            setScene(5);
        }
        if (GameCanvas.isPressed(1) || GameCanvas.isPressed(16)) {
            needsRefresh = true;
            descriptionText = "";
            int slot;
            for (slot = scene.panels[12].cursor[0]; slot < 0; slot += partyMembers[0].equipIds.length) {
            }
            if (GameCanvas.isPressed(16)) {
                slot++;
            } else {
                slot--;
            }
            int slotIndex = (slot + partyMembers[0].equipIds.length) % partyMembers[0].equipIds.length;
            if (partyMembers[0].equipIds[slotIndex] != -1) {
                descriptionText = ItemTemplate.all[partyMembers[0].equipIds[slotIndex]].description;
            }
        }
    }

    /**
     * Hero status (scene 3). Bits 128 and 2 switch hero; action opens the slot picker, bit 64 the
     * chapters, bit 4 the equipment tab, and back the character menu.
     */
    private void updateHeroStatus() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        if (GameCanvas.isPressed(128) || GameCanvas.isPressed(2)) {
            if (GameCanvas.isPressed(128)) {
                rotateParty(0);
            }
            if (GameCanvas.isPressed(2)) {
                rotateParty(1);
            }
            scene.panels[2].setHero(partyMembers[0]);
            scene.panels[6].setStats(partyMembers[0]);
        }
        if (GameCanvas.isActionPressed()) {
            // The slot cursor is reset first, because openSlots describes the slot under it.
            scene.panels[12].cursor[0] = 0;
            setScene(9);
        }
        if (GameCanvas.isPressed(64)) {
            scene.panels[15].cursor[0] = 0;
            setScene(10);
        }
        if (GameCanvas.isPressed(4)) {
            setScene(17);
        }
        if (GameCanvas.isBackPressed()) {
            setScene(4);
        }
    }

    /**
     * Character menu (scene 4) for partyMembers[0], with the option chosen by the panel 7 cursor
     * modulo 4.
     */
    private void updateCharacterMenu() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        if (GameCanvas.isBackPressed()) {
            setScene(0);
        }
        if (GameCanvas.isActionPressed()) {
            switch (scene.panels[7].cursor[0] % 4) {
                case 0:
                    setScene(3);
                    break;
                case 1: {
                    String text = "";
                    // Before healing, every member's hp and energy are copied into savedHp and
                    // savedEnergy.
                    for (int index = 0; index < this.party.memberCount; index++) {
                        Unit hero = this.party.members[index];
                        hero.savedHp = hero.currentStats[5];
                        hero.savedEnergy = hero.energy;
                    }
                    int index = 0;
                    // Healing needs a member with id 1 who is alive and has at least 20 energy,
                    // plus a living target. It restores 30 % of max hp, clamped: max 500 and
                    // current 200 give 350. Each failure picks its own message; with no member of
                    // id 1 the text stays empty and messages[8] is shown.
                    while (index < this.party.memberCount) {
                        if (this.party.members[index].id != 1) {
                            index++;
                            continue;
                        }
                        if (this.party.members[index].alive) {
                            if (this.party.members[index].energy >= 20) {
                                if (partyMembers[0].alive) {
                                    int hp = partyMembers[0].currentStats[5] + partyMembers[0].maxStats[5] * 30 / 100;
                                    partyMembers[0].currentStats[5] = MathUtil.clamp(hp, 0, partyMembers[0].maxStats[5]);
                                    this.party.members[index].energy -= 20;
                                    setMenuState(18);
                                    setScene(4);
                                    return;
                                }
                                text = messages[20];
                            } else {
                                text = messages[7];
                            }
                        } else {
                            text = messages[19];
                        }
                        break;
                    }
                    setScene(11);
                    if (text.equals("")) {
                        text = messages[8];
                    }
                    scene.panels[16].setMessage(text);
                    break;
                }
                case 2: {
                    // Joining: a hero already in the team gets a message. With fewer than 3
                    // members, an unlocked hero is added at slot teamSize and a locked one gets
                    // the unlock offer. A full team opens the replace screen, or the offer if the
                    // hero is locked.
                    for (int index = 0; index < this.party.teamSize; index++) {
                        if (partyMembers[0].id == this.party.team[index]) {
                            setScene(11);
                            scene.panels[16].setMessage(messages[10]);
                            return;
                        }
                    }
                    int teamSize = this.party.teamSize;
                    Party currentParty = this.party;
                    if (teamSize < 3) {
                        if (partyMembers[0].unlocked) {
                            this.party.setMember(this.party.teamSize, partyMembers[0].id);
                            setScene(11);
                            scene.panels[16].setMessage(messages[11]);
                            break;
                        }
                        setScene(23);
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(((Item) partyMembers[0]).name);
                        buffer.append(messages[12]);
                        scene.panels[16].setMessage(buffer.toString());
                        break;
                    }
                    setScene(22);
                    if (!partyMembers[0].unlocked) {
                        setScene(23);
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(((Item) partyMembers[0]).name);
                        buffer.append(messages[12]);
                        scene.panels[16].setMessage(buffer.toString());
                    }
                    break;
                }
                case 3:
                    // The skill list needs at least one learned skill, since openSkillList reads
                    // the first one.
                    if (partyMembers[0].learnedIds.length <= 0) {
                        setScene(11);
                        scene.panels[16].setMessage(messages[13]);
                        break;
                    }
                    setScene(8);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isPressed(17)) {
            int cursor = scene.panels[11].cursor[0];
            if (GameCanvas.isPressed(1)) {
                cursor--;
            } else {
                cursor++;
            }
            scene.panels[7].cursor[0] = MathUtil.wrap(cursor, 0, 3);
        }
    }

    /**
     * Party overview (scene 0). Bits 1 and 16 rotate the heroes shown; bit 64 opens the chapters,
     * bit 4 the equipment tab, back the map, and action the character menu.
     */
    private void updatePartyOverview() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        if (GameCanvas.isPressed(1) || GameCanvas.isPressed(16)) {
            if (GameCanvas.isPressed(1)) {
                rotateParty(0);
            }
            if (GameCanvas.isPressed(16)) {
                rotateParty(1);
            }
            scene.panels[2].setHero(partyMembers[0]);
            if (party.memberCount > 1) {
                showSecondHero = true;
                scene.panels[4].setHero(partyMembers[1]);
            }
        }
        if (GameCanvas.isPressed(64)) {
            scene.panels[15].cursor[0] = 0;
            setScene(10);
        }
        if (GameCanvas.isPressed(4)) {
            setScene(17);
        }
        if (GameCanvas.isBackPressed()) {
            setMenuState(3);
        }
        if (GameCanvas.isActionPressed()) {
            setScene(4);
            scene.panels[7].cursor[0] = 0;
        }
    }

    /**
     * Rotates partyMembers by one place: direction 0 turns {A, B, C} into {C, A, B}, and direction
     * 1 into {B, C, A}.
     */
    private void rotateParty(int direction) {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        switch (direction) {
            case 0: {
                Unit last = partyMembers[partyMembers.length - 1];
                for (int index = partyMembers.length - 1; index > 0; index--) {
                    partyMembers[index] = partyMembers[index - 1];
                }
                partyMembers[0] = last;
                break;
            }
            case 1: {
                Unit first = partyMembers[0];
                for (int index = 0; index < partyMembers.length - 1; index++) {
                    partyMembers[index] = partyMembers[index + 1];
                }
                partyMembers[partyMembers.length - 1] = first;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Switches the menu screen: records lastScene and previousScene, hides every panel except the
     * background, sets whether the background panel is active, then runs the screen's open method.
     */
    public void setScene(int id) {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        if (id != 11 && id != 36) {
            lastScene = id;
        }
        previousScene = sceneId;
        sceneId = id;
        showDescription = false;
        showHero = false;
        showSecondHero = false;
        showMenu = false;
        showHeroFrame = false;
        showHints = false;
        showStats = false;
        showSlots = false;
        showEquipList = false;
        showSidebar = false;
        showCompare = false;
        showChapters = false;
        showNotice = false;
        showStory = false;
        showBackground = true;
        showQuests = false;
        showInventory = false;
        showRoster = false;
        showQuantity = false;
        showSkills = false;
        showMoney = false;
        showShopMenu = false;
        showShopFrame = false;
        showShopList = false;
        showOffer = false;
        showPrompt = false;
        showShopTitle = false;
        showSystemMenu = false;
        showConfirm = false;
        showItemCompare = false;
        updateBackground(id);
        switch (id) {
            case 0:
                openPartyOverview();
                break;
            case 3:
                openHeroStatus();
                break;
            case 4:
                openCharacterMenu();
                break;
            case 5:
                openEquipList();
                break;
            case 8:
                openSkillList(partyMembers[0]);
                break;
            case 9:
                openSlots();
                break;
            case 10:
                openChapters();
                break;
            case 11:
            case 15:
            case 23:
                openMessage();
                break;
            case 12:
                openStoryMenu();
                break;
            case 13:
                openStoryView();
                break;
            case 14:
                openNotice();
                break;
            case 16:
                openQuests();
                break;
            case 17:
                openInventory(0);
                break;
            case 18:
                openInventory(1);
                break;
            case 19:
                openItemAction();
                break;
            case 20:
                openUseTarget();
                break;
            case 21:
                openSellQuantity();
                break;
            case 22:
                openReplaceMember();
                break;
            case 24:
                openUpgradeMenu();
                break;
            case 25:
                openSkillCondition();
                break;
            case 26:
                openSkillPower();
                break;
            case 27:
                openSkillTarget();
                break;
            case 31:
                openShopMenu();
                break;
            case 32:
                openShopList(1);
                break;
            case 33:
                openShopList(shopListMode);
                break;
            case 34:
                // The offer item is the first entry of list shopIndex * 2 + 1.
                openOffer(GameData.shopLists[shopIndex * 2 + 1][0]);
                break;
            case 35:
                openBuyQuantity();
                break;
            case 36:
                openRecharge(0);
                break;
            case 37:
                openSystemMenu();
                break;
            case 38:
                openConfirm(0);
                break;
            case 40:
                openConfirm(1);
                break;
            case 41:
                openConfirm(2);
                break;
            case 42:
                openInventory(2);
                break;
            case 43:
                openEquipCompare(selectedHero, pendingEquipId);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the item worn in the new item's slot (null when the slot holds -1) beside the new item
     * on panel 40.
     */
    private void openEquipCompare(Unit hero, int equipId) {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        ItemTemplate equip = ItemTemplate.all[equipId];
        int wornId = hero.equipIds[equip.slot];
        ItemTemplate worn = null;
        if (wornId != -1) {
            worn = ItemTemplate.all[wornId];
        }
        scene.panels[40].compareItems(worn, equip);
        showItemCompare = true;
    }

    /**
     * Confirmation text from confirmTexts. lines is cleared together with text so no wrap of an
     * earlier option stays on the item.
     */
    private void openConfirm(int index) {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        scene.panels[39].items[6].text = confirmTexts[index];
        scene.panels[39].items[6].wrappedLines = null;
        showConfirm = true;
        showBackground = false;
    }

    /**
     * The music item's label is set to match musicEnabled when the menu opens.
     */
    private void openSystemMenu() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        if (MathUtil.musicEnabled) {
            scene.panels[38].items[4].texts[3] = "\u5173\u95ed\u97f3\u4e50";
        } else {
            scene.panels[38].items[4].texts[3] = "\u97f3\u4e50\u5f00\u542f";
        }
        showSystemMenu = true;
        showBackground = false;
    }

    /**
     * Buy quantity starts at 0. The upper bound comes from party.roomFor for the item and
     * listMode.
     */
    private void openBuyQuantity() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        showBackground = false;
        showShopFrame = true;
        maxPurchase = party.roomFor(selectedItem.id, listMode);
        showQuantity = true;
        scene.panels[21].cursor[0] = 0;
        scene.panels[21].showQuantity(selectedItem, 0, false);
        purchaseCount = 0;
    }

    /**
     * Recharge prompt on panel 33 with rewardTexts[index]; the switch has no cases.
     */
    private void openRecharge(int index) {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        showBackground = false;
        showPrompt = true;
        scene.panels[33].setPrompt(rewardTexts[index]);
        switch (index) {
            default:
                return;
        }
    }

    /**
     * Single offer for equipId. Title and text come from GameData.offerTitles and
     * GameData.offerTexts at (equipId - 142) / 3, so each three consecutive ids from 142 share an
     * entry: 148 uses entry 2.
     */
    private void openOffer(int equipId) {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        showBackground = false;
        showOffer = true;
        selectedItem = ItemTemplate.all[equipId];
        scene.panels[34].showOffer(GameData.offerTitles[(equipId - 142) / 3], GameData.offerTexts[(equipId - 142) / 3], selectedItem);
    }

    /**
     * Opens the current shop's goods list with its first row selected. Panel 31's title offset
     * becomes mode + 1.
     */
    private void openShopList(int mode) {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        listMode = mode;
        short[] list = GameData.shopLists[shopIndex * 2];
        switch (mode) {
            case 0:
                descriptionText = ItemTemplate.all[list[0]].description;
                selectedItem = ItemTemplate.all[list[0]];
                break;
            case 1:
                descriptionText = Action.all[list[0]].description;
                selectedItem = Action.all[list[0]];
                break;
            default:
                break;
        }
        scene.panels[31].items[0].offsets[0] = mode + 1;
        scene.panels[32].cursor[0] = 0;
        showBackground = false;
        showShopFrame = true;
        showShopTitle = true;
        showShopList = true;
        showDescription = true;
        needsRefresh = true;
        listCount = list.length;
        listMode = mode;
        // setList is told whether the list has more than one row.
        scene.panels[32].setList(listCount != 1, list, new short[0], listMode, false);
    }

    /**
     * The shop menu starts on its first option.
     */
    private void openShopMenu() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        showBackground = false;
        showShopMenu = true;
        scene.panels[35].cursor[0] = 0;
    }

    /**
     * Target picker for a skill. The highlight starts at slot 0 and spans targetSpan slots.
     */
    private void openSkillTarget() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
        showSkills = true;
        String[] names = new String[party.teamSize];
        for (int index = 0; index < party.teamSize; index++) {
            names[index] = ((Item) party.members[index]).name;
        }
        showMenu = true;
        scene.panels[7].setOptions(names);
        int start = 0;
        int count = Math.min(targetSpan, party.teamSize);
        int[] targets = new int[count];
        for (int index = 0; index < count; index++) {
            targets[index] = (start + index) % party.teamSize;
        }
        showRoster = true;
        scene.panels[20].setTargets(targets);
        // updateSkillTarget moves the highlight from this cursor, so it starts where the highlight does.
        scene.panels[20].cursor[0] = start;
    }

    /**
     * Shows selectedSkill's power text on panel 17 with the background panel inactive.
     */
    private void openSkillPower() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        scene.panels[0].setActive(false);
        showStory = true;
        scene.panels[17].showDescription(selectedSkill.name, selectedSkill.powerText);
    }

    /**
     * Shows selectedSkill's condition text on panel 17 with the background panel inactive.
     */
    private void openSkillCondition() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        scene.panels[0].setActive(false);
        showStory = true;
        scene.panels[17].showDescription(selectedSkill.name, selectedSkill.conditionText);
    }

    /**
     * Upgrade menu over the skill grid, with its two options and hints and the full hero frame.
     */
    private void openUpgradeMenu() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        scene.panels[6].setActive(true);
        showMenu = true;
        scene.panels[7].setOptions(upgradeMenuItems);
        showHints = true;
        scene.panels[11].setHints(upgradeHints);
        showHero = true;
        showSkills = true;
        showHeroFrame = true;
        scene.panels[10].setCompact(false);
    }

    /**
     * Opens the skill grid for hero on its first skill, so the hero needs at least one learned
     * skill.
     */
    private void openSkillList(Unit hero) {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        scene.panels[0].setActive(false);
        showSkills = true;
        scene.panels[22].setSkillIcons(hero.learnedIds);
        scene.panels[22].cursor[0] = 0;
        showDescription = true;
        needsRefresh = true;
        selectedSkill = ItemTable.all[hero.learnedIds[0]];
        descriptionText = selectedSkill.description;
        scene.panels[22].showSkills(hero.learnedIds, 1);
        showHero = true;
        showHeroFrame = true;
        scene.panels[10].setCompact(true);
    }

    /**
     * Lists the team names with slot 0 highlighted, and the same hint for every slot.
     */
    private void openReplaceMember() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        String[] names = new String[party.teamSize];
        for (int index = 0; index < party.teamSize; index++) {
            names[index] = ((Item) party.members[index]).name;
        }
        showMenu = true;
        scene.panels[7].setOptions(names);
        showRoster = true;
        scene.panels[20].setTargets(new int[]{0});
        String[] hints = new String[party.teamSize];
        for (int index = 0; index < hints.length; index++) {
            hints[index] = "\u9009\u62e9\u66ff\u6362\u7684\u4eba\u7269";
        }
        showHints = true;
        scene.panels[11].setHints(hints);
    }

    /**
     * The background panel is active only on the tab screens 0, 3, 10, 16, 17, 18 and 42.
     */
    private void updateBackground(int id) {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        scene.panels[0].setActive(false);
        if (id == 0 || id == 17 || id == 18 || id == 16 || id == 10 || id == 3 || id == 42) {
            scene.panels[0].setActive(true);
        }
    }

    /**
     * Sell quantity over the inventory list, starting at 0.
     */
    private void openSellQuantity() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        showInventory = true;
        showQuantity = true;
        scene.panels[21].cursor[0] = 0;
        scene.panels[21].showQuantity(selectedItem, 0, true);
        purchaseCount = 0;
    }

    /**
     * Target picker for an inventory entry. The highlight starts at slot 0 and spans targetSpan
     * slots.
     */
    private void openUseTarget() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        showInventory = true;
        String[] names = new String[party.teamSize];
        for (int index = 0; index < party.teamSize; index++) {
            names[index] = ((Item) party.members[index]).name;
        }
        showMenu = true;
        scene.panels[7].setOptions(names);
        int start = 0;
        int count = Math.min(targetSpan, party.teamSize);
        int[] targets = new int[count];
        for (int index = 0; index < count; index++) {
            targets[index] = (start + index) % party.teamSize;
        }
        showRoster = true;
        scene.panels[20].setTargets(targets);
        // updateUseTarget moves the highlight from this cursor, so it starts where the highlight does.
        scene.panels[20].cursor[0] = start;
    }

    /**
     * Labels and hints come from the row of listMode.
     */
    private void openItemAction() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        showInventory = true;
        showMenu = true;
        scene.panels[7].setOptions(itemActionLabels[listMode]);
        showHints = true;
        scene.panels[11].setHints(itemActionHints[listMode]);
    }

    /**
     * Builds the list of one tab. Mode 0 shows party.equipIds directly. Modes 1 and 2 count the
     * matching items, then copy ids and counts in a second pass: with item categories {0, 1, 0},
     * mode 1 lists entries 0 and 2 and mode 2 entry 1. The first row is preselected.
     */
    private void openInventory(int mode) {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        short[] ids = null;
        short[] counts = null;
        listMode = mode;
        switch (mode) {
            case 0:
                // With no equipment the tab opens with no list. Its empty counts make
                // updateInventory ignore keys, as in the other modes.
                if (party.equipIds.length <= 0) {
                    inventoryCounts = new short[0];
                    return;
                }
                listCount = party.equipIds.length;
                ids = party.equipIds;
                counts = party.equipCounts;
                selectedItem = ItemTemplate.all[ids[0]];
                descriptionText = selectedItem.description;
                maxPurchase = party.equipCounts[0];
                break;
            case 1: {
                listCount = 0;
                for (int index = 0; index < party.itemIds.length; index++) {
                    if (Action.all[party.itemIds[index]].category != 1) {
                        listCount++;
                    }
                }
                ids = new short[listCount];
                counts = new short[listCount];
                // An empty tab sets only the empty counts. inventoryIds and the list panel keep
                // their earlier contents.
                if (listCount <= 0) {
                    inventoryCounts = counts;
                    return;
                }
                int filled = 0;
                for (int index = 0; index < party.itemIds.length; index++) {
                    if (Action.all[party.itemIds[index]].category != 1) {
                        ids[filled] = party.itemIds[index];
                        counts[filled++] = party.itemCounts[index];
                    }
                }
                selectedItem = Action.all[ids[0]];
                descriptionText = selectedItem.description;
                maxPurchase = counts[0];
                break;
            }
            case 2: {
                listCount = 0;
                for (int index = 0; index < party.itemIds.length; index++) {
                    if (Action.all[party.itemIds[index]].category == 1) {
                        listCount++;
                    }
                }
                ids = new short[listCount];
                counts = new short[listCount];
                if (listCount <= 0) {
                    inventoryCounts = counts;
                    return;
                }
                int filled = 0;
                for (int index = 0; index < party.itemIds.length; index++) {
                    if (Action.all[party.itemIds[index]].category == 1) {
                        ids[filled] = party.itemIds[index];
                        counts[filled++] = party.itemCounts[index];
                    }
                }
                descriptionText = Action.all[ids[0]].description;
                selectedItem = Action.all[ids[0]];
                maxPurchase = counts[0];
                break;
            }
            default:
                break;
        }
        inventoryIds = ids;
        inventoryCounts = counts;
        scene.panels[19].cursor[0] = 0;
        showInventory = true;
        showDescription = true;
        needsRefresh = true;
        // setList is told whether the list has more than one row.
        scene.panels[19].setList(listCount != 1, ids, counts, listMode, true);
    }

    /**
     * Hides the quest and description panels when there are no quests. Otherwise it shows the
     * first non-null quest as page 1.
     */
    private void openQuests() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        showQuests = true;
        showDescription = true;
        needsRefresh = true;
        descriptionText = "1\uff0c3\u952e\u5207\u6362\u4efb\u52a1\u67e5\u770b";
        if (GameData.questCount == 0) {
            showQuests = false;
            showDescription = false;
        } else {
            for (int index = 0; index < GameData.quests.length; index++) {
                if (GameData.quests[index] != null) {
                    pageIndex = 0;
                    short questId = GameData.quests[index][0];
                    scene.panels[18].showQuest(pageIndex + 1, GameData.questTitles[questId], GameData.questStates[questId]);
                    return;
                }
            }
        }
    }

    /**
     * Notice panel 16 without the background, for scene 14.
     */
    private void openNotice() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        showBackground = false;
        showNotice = true;
    }

    /**
     * Notice panel 16 without the background, for scenes 11, 15 and 23.
     */
    private void openMessage() {
        if (integrityCheck6 != Keys.values[6]) {
            return;
        }
        showBackground = false;
        showNotice = true;
    }

    /**
     * Story text of storyIndex on panel 17.
     */
    private void openStoryView() {
        if (integrityCheck6 != Keys.values[6]) {
            return;
        }
        showStory = true;
        scene.panels[17].showStory(chapterProgress, storyIndex, storyTexts[0], storyTexts[2], lockedTexts[0], lockedTexts[1]);
    }

    /**
     * The chapter list stays visible, with hasRange off, while the story menu options show;
     * openChapters turns it back on.
     */
    private void openStoryMenu() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        scene.panels[15].items[1].hasRange = false;
        showChapters = true;
        showHints = true;
        scene.panels[11].setHints(storyMenuHints);
        showMenu = true;
        scene.panels[7].setOptions(storyMenuItems);
    }

    /**
     * Chapter list with titles for reached chapters and lockedTexts[0] for the others. The
     * description follows the cursor chapter and is the locked text when the cursor is past
     * chapterProgress.
     */
    private void openChapters() {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        showChapters = true;
        scene.panels[15].setChapters(chapterProgress, storyTexts[0], lockedTexts[0]);
        showDescription = true;
        if (chapterProgress >= scene.panels[15].cursor[0]) {
            descriptionText = storyTexts[1][scene.panels[15].cursor[0]];
        } else {
            descriptionText = lockedTexts[1];
        }
        scene.panels[15].items[1].hasRange = true;
        needsRefresh = true;
    }

    /**
     * Equipment list for the slot under panel 12's cursor: hero, stats, the slots panel
     * (inactive), candidates built from party.equipIds starting on the removal row, and the
     * comparison.
     */
    private void openEquipList() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        scene.panels[6].setActive(true);
        showHeroFrame = true;
        scene.panels[10].setCompact(false);
        showHero = true;
        scene.panels[2].setHero(partyMembers[0]);
        showStats = true;
        scene.panels[6].setStats(partyMembers[0]);
        showSlots = true;
        scene.panels[12].setActive(false);
        showEquipList = true;
        scene.panels[8].setEquipList(scene.panels[12].cursor[0], party.equipIds, partyMembers[0]);
        scene.panels[8].cursor[0] = 0;
        showDescription = true;
        needsRefresh = true;
        descriptionText = "\u5378\u4e0b\u5f53\u524d\u88c5\u5907";
        short[] entries = scene.panels[8].entries;
        if (entries.length + 1 > scene.panels[8].items[1].itemCount) {
            showSidebar = true;
        } else {
            showSidebar = false;
        }
        showCompare = true;
        scene.panels[14].showEquipCompare(partyMembers[0], scene.panels[12].cursor[0] % partyMembers[0].equipIds.length, entries, scene.panels[8].cursor[0]);
    }

    /**
     * Slot picker with the slot panel active. It describes the item in the slot under the cursor,
     * if any.
     */
    private void openSlots() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        scene.panels[6].setActive(true);
        showHeroFrame = true;
        scene.panels[10].setCompact(false);
        showHero = true;
        scene.panels[2].setHero(partyMembers[0]);
        showStats = true;
        scene.panels[6].setStats(partyMembers[0]);
        showDescription = true;
        needsRefresh = true;
        descriptionText = "";
        int slotIndex = scene.panels[12].cursor[0] % partyMembers[0].equipIds.length;
        if (partyMembers[0].equipIds[slotIndex] != -1) {
            descriptionText = ItemTemplate.all[partyMembers[0].equipIds[slotIndex]].description;
        }
        showSlots = true;
        scene.panels[12].setActive(true);
    }

    /**
     * Status of partyMembers[0] with the compact hero frame and the hero-switch hint as
     * description.
     */
    private void openHeroStatus() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        scene.panels[6].setActive(false);
        showHeroFrame = true;
        scene.panels[10].setCompact(true);
        showHero = true;
        scene.panels[2].setHero(partyMembers[0]);
        showStats = true;
        scene.panels[6].setStats(partyMembers[0]);
        showDescription = true;
        descriptionText = switchHints[0];
        needsRefresh = true;
    }

    /**
     * Shows partyMembers[0] and, when the team has more than one member, partyMembers[1] in the
     * second frame.
     */
    private void openCharacterMenu() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        showHeroFrame = true;
        scene.panels[10].setCompact(false);
        showHero = true;
        scene.panels[2].setHero(partyMembers[0]);
        if (party.teamSize > 1) {
            showSecondHero = true;
            scene.panels[4].setHero(partyMembers[1]);
        }
        showHints = true;
        scene.panels[11].setHints(partyMenuItems);
        showMenu = true;
        scene.panels[7].setOptions(characterMenuItems);
    }

    /**
     * Rebuilds partyMembers from party.members, so the rotation starts over each time the overview
     * opens.
     */
    private void openPartyOverview() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        partyMembers = new Unit[party.memberCount];
        for (int index = 0; index < party.memberCount; index++) {
            partyMembers[index] = party.members[index];
        }
        showHeroFrame = true;
        scene.panels[10].setCompact(true);
        showHero = true;
        scene.panels[2].setHero(partyMembers[0]);
        if (party.memberCount > 1) {
            showSecondHero = true;
            scene.panels[4].setHero(partyMembers[1]);
        }
        String[] hints = new String[partyMembers.length];
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < partyMembers.length; index++) {
            Unit hero = partyMembers[index];
            // One hint per hero: a full-experience line at level expTable.length - 1 or above (49
            // with 50 entries), else experience / expTable[level].
            if (hero.level >= GameData.expTable.length - 1) {
                buffer.append(((Item) hero).name);
                buffer.append("\u7ecf\u9a8c\u503c\u5df2\u6ee1\u3002");
            } else {
                buffer.append("\u7ecf\u9a8c\uff1a");
                buffer.append(hero.experience);
                buffer.append("/");
                buffer.append(GameData.expTable[hero.level]);
            }
            hints[index] = buffer.toString();
            buffer.delete(0, buffer.length());
        }
        showHints = true;
        scene.panels[11].setHints(hints);
        showMoney = true;
        scene.panels[23].setMoney(party.money);
    }

    /**
     * Logo sequence at frame 0 of menu state 0. It loads /logo.bin, copies item 3's image and
     * source rectangle into item 2, calls play, then opens the sound prompt and loads the loading
     * screen.
     */
    public void updateLogo() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        if (frameCount == 0) {
            logoScene = new ImageBank(gameCanvas);
            logoScene.load("/logo.bin");
            logoScene.panels[0].items[1].color = 0;
            SceneItem target = logoScene.panels[0].items[2];
            SceneItem source = logoScene.panels[0].items[3];
            target.image = source.image;
            target.height = source.height;
            target.width = source.width;
            target.flip = source.flip;
            target.srcX = source.srcX;
            target.srcY = source.srcY;
            target.srcWidth = source.srcWidth;
            target.srcHeight = source.srcHeight;
            logoScene.play(gameCanvas);
            setMenuState(14);
            loadScene = new ImageBank(gameCanvas);
            loadScene.load("/load.bin");
        }
    }

    /**
     * Ends the main loop at the end of the current frame.
     */
    private static void exitGame() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        gameRunning = false;
    }

    /**
     * One step of the full load per frame: 1 strings, 2 release of the menu ImageBank, 5 map
     * objects, 6 opening data.bin, 7 to 9 the tables, 10 the cover, 11 images. Any later step
     * finishes in the title state. An exception is printed, and the next frame runs the next step.
     */
    public void loadStep(int step) {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        // The loading panel is painted with the step as its frame for steps below 11.
        drawLoading(step, 11, false);
        try {
            switch (step) {
                case 0:
                    break;
                case 1:
                    if (firstLoad) {
                        loadStrings();
                    }
                    break;
                case 2:
                    if (scene != null) {
                        scene.release();
                        scene = null;
                    }
                    break;
                case 3:
                    onLoadStepThree();
                    break;
                case 4:
                    onLoadStepFour();
                    MathUtil.freeMemory();
                    break;
                case 5:
                    if (firstLoad) {
                        tileMap = new TileMap(gameCanvas, bundleStrings);
                        mapActors = new MapActors(tileMap, bundleStrings);
                    }
                    break;
                case 6:
                    if (firstLoad) {
                        // data.bin holds the tables in reading order: actions, equipment, skill
                        // tables, heroes, sprites, stages, party.
                        dataStream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
                    }
                    break;
                case 7:
                    actions = readActions(dataStream);
                    equipment = readEquipment(dataStream);
                    skillEntries = readSkillTables(dataStream);
                    break;
                case 8:
                    heroes = readHeroes(dataStream);
                    sprites = readSprites(dataStream);
                    MathUtil.freeMemory();
                    break;
                case 9:
                    stages = readStages(dataStream);
                    party = readParty(dataStream);
                    dataStream.close();
                    dataStream = null;
                    break;
                case 10:
                    loadCover();
                    break;
                case 11:
                    if (firstLoad) {
                        currencyIcon = new ImageSet("/currency", 0, false);
                        for (int index = 0; index < Unit.all.length; index++) {
                            Entity entity = Unit.all[index];
                            switch (index) {
                                case 0:
                                    heroImage0 = new ImageSet(entity.imagePath, entity.imageId, false);
                                    break;
                                case 1:
                                    heroImage1 = new ImageSet(entity.imagePath, entity.imageId, false);
                                    break;
                                case 3:
                                    heroImage3 = new ImageSet(entity.imagePath, entity.imageId, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        enemyImages = new ImageSet[Sprite.all.length];
                        for (int index = 0; index < enemyImages.length; index++) {
                            Entity entity = Sprite.all[index];
                            enemyImages[index] = new ImageSet(entity.imagePath, entity.imageId, false);
                        }
                    }
                    break;
                default:
                    // Step 12 and beyond end loading; a later pass through state 1 skips the
                    // first-load steps.
                    firstLoad = false;
                    setMenuState(13);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the party, lets it read its data from the stream, and stores it in party.
     */
    private Party readParty(DataInputStream stream) {
        if (integrityCheck2 != Keys.values[2]) {
            return null;
        }
        party = new Party();
        party.load(stream);
        return party;
    }

    /**
     * Reads a short count and then that many records. If reading the count throws IOException, the
     * loop fills whatever array ActionQueue.all already held.
     */
    private ActionQueue[] readStages(DataInputStream stream) {
        if (integrityCheck0 != Keys.values[0]) {
            return null;
        }
        try {
            ActionQueue.all = new ActionQueue[stream.readShort()];
        } catch (IOException ignored) {
        }
        for (int index = 0; index < ActionQueue.all.length; index++) {
            ActionQueue.all[index] = new ActionQueue();
            ActionQueue.all[index].read(stream);
        }
        return ActionQueue.all;
    }

    /**
     * Same layout as readStages: a count, then the records, into Sprite.all.
     */
    private Sprite[] readSprites(DataInputStream stream) {
        if (integrityCheck0 != Keys.values[0]) {
            return null;
        }
        try {
            Sprite.all = new Sprite[stream.readShort()];
        } catch (IOException ignored) {
        }
        for (int index = 0; index < Sprite.all.length; index++) {
            Sprite.all[index] = new Sprite();
            Sprite.all[index].read(stream);
        }
        return Sprite.all;
    }

    /**
     * Same layout as readStages, into Unit.all.
     */
    private Unit[] readHeroes(DataInputStream stream) {
        if (integrityCheck3 != Keys.values[3]) {
            return null;
        }
        try {
            Unit.all = new Unit[stream.readShort()];
        } catch (IOException ignored) {
        }
        for (int index = 0; index < Unit.all.length; index++) {
            Unit.all[index] = new Unit();
            Unit.all[index].read(stream);
        }
        return Unit.all;
    }

    /**
     * Same layout as readStages, into ItemTable.all.
     */
    private ItemTable[] readSkillTables(DataInputStream stream) {
        if (integrityCheck3 != Keys.values[3]) {
            return null;
        }
        try {
            ItemTable.all = new ItemTable[stream.readShort()];
        } catch (IOException ignored) {
        }
        for (int index = 0; index < ItemTable.all.length; index++) {
            ItemTable.all[index] = new ItemTable();
            ItemTable.all[index].read(stream);
        }
        return ItemTable.all;
    }

    /**
     * Same layout as readStages, into ItemTemplate.all.
     */
    private ItemTemplate[] readEquipment(DataInputStream stream) {
        if (integrityCheck2 != Keys.values[2]) {
            return null;
        }
        try {
            ItemTemplate.all = new ItemTemplate[stream.readShort()];
        } catch (IOException ignored) {
        }
        for (int index = 0; index < ItemTemplate.all.length; index++) {
            ItemTemplate.all[index] = new ItemTemplate();
            ItemTemplate.all[index].read(stream);
        }
        return ItemTemplate.all;
    }

    /**
     * Same layout as readStages, into Action.all.
     */
    private Action[] readActions(DataInputStream stream) {
        if (integrityCheck0 != Keys.values[0]) {
            return null;
        }
        try {
            Action.all = new Action[stream.readShort()];
        } catch (IOException ignored) {
        }
        for (int index = 0; index < Action.all.length; index++) {
            Action.all[index] = new Action();
            Action.all[index].read(stream);
        }
        return Action.all;
    }

    /**
     * Adds /cover.bin to logoScene, sets the cover menu item's offsets to coverIndices, and makes
     * panel 1 not closable.
     */
    private void loadCover() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        logoScene.load("/cover.bin");
        logoScene.panels[1].items[2].offsets = coverIndices;
        logoScene.panels[1].closable = false;
    }

    /**
     * Does nothing past its guard; load step 4 calls it before MathUtil.freeMemory.
     */
    private void onLoadStepFour() {
        if (integrityCheck2 != Keys.values[2]) {
            return;
        }
    }

    /**
     * Does nothing past its guard; load step 3 calls it.
     */
    private void onLoadStepThree() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
    }

    /**
     * Steps at or past total paint nothing.
     */
    private void drawLoading(int step, int total, boolean inMap) {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        if (step < total) {
            loadScene.panels[0].paint(graphics, step, 0);
        }
    }

    /**
     * Reads /z as a short count followed by that many modified-UTF strings.
     */
    private void loadStrings() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/z"));
            short count = stream.readShort();
            bundleStrings = new String[count];
            for (int index = 0; index < count; index++) {
                bundleStrings[index] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map load, one step per frame: 2 and 3 release actors and scripts, 4 the tiles, 5 to 7 load
     * tiles, actors and scripts of map, 8 initialises them, 9 places the party, 11 enters the map;
     * 10 does nothing. The heavy steps end with collectAndWait.
     */
    private void loadMapStep(int map, int step) {
        if (integrityCheck5 != Keys.values[5]) {
            return;
        }
        drawLoading(step, 11, true);
        try {
            switch (step) {
                case 1:
                    onMapStepOne();
                    break;
                case 2:
                    mapActors.releaseActors();
                    break;
                case 3:
                    mapActors.releaseScripts();
                    collectAndWait();
                    break;
                case 4:
                    tileMap.release(true);
                    collectAndWait();
                    break;
                case 5:
                    tileMap.load("/m", map);
                    collectAndWait();
                    break;
                case 6:
                    // dataLoaded is true only for the first map load.
                    mapActors.loadActors("/a", dataLoaded);
                    dataLoaded = false;
                    collectAndWait();
                    break;
                case 7:
                    mapActors.loadScripts("/s", map);
                    collectAndWait();
                    break;
                case 8:
                    mapActors.initActors();
                    tileMap.init(true);
                    mapActors.initScripts();
                    break;
                case 9:
                    // Facing is taken modulo 8 here, but modulo 4 when a script starts.
                    GameData.player.setAnimation(GameData.player.facing % 8, false);
                    GameData.player.steps = 0;
                    GameData.stepCount = 0;
                    // Null actor slots are skipped.
                    for (int index = 0; index < mapActors.actors.length; index++) {
                        GameData actor = mapActors.actors[index];
                        if (actor != null) {
                            actor.resetState();
                        }
                    }
                    buildPartyChain();
                    break;
                case 11:
                    setMenuState(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links the party's map actors into a follow chain, except on maps listed in
     * GameData.excludedMaps. The first memberCount team ids are sorted ascending; the lowest
     * becomes GameData.player, and each next one follows the one before. Team {3, 0, 1} gives
     * player 0, then 1 following 0 and 3 following 1.
     */
    public void buildPartyChain() {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        if (MathUtil.contains(mapActors.mapId, GameData.excludedMaps)) {
            return;
        }
        GameData previous = null;
        short[] order = new short[party.memberCount];
        MathUtil.arraycopy(party.team, 0, order, 0, order.length);
        // Exchange sort of order into ascending ids.
        for (int outer = 0; outer < party.memberCount - 1; outer++) {
            for (int inner = outer + 1; inner < party.memberCount; inner++) {
                if (order[outer] > order[inner]) {
                    short swap = order[outer];
                    order[outer] = order[inner];
                    order[inner] = swap;
                }
            }
        }
        for (int index = 0; index < order.length; index++) {
            if (index == 0) {
                GameData.player = GameData.partyActors[order[index]];
                previous = GameData.player;
            } else {
                GameData.partyActors[order[index]].follow(previous);
                previous = GameData.partyActors[order[index]];
            }
            previous.visible = true;
        }
        // The player leads the chain, so its leader is cleared.
        GameData.player.leader = null;
    }

    /**
     * Runs the garbage collector and sleeps 200 ms between map loading steps. An
     * InterruptedException goes to the caller's catch.
     */
    private void collectAndWait() throws InterruptedException {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        System.gc();
        Thread.sleep(200L);
    }

    private void onMapStepOne() {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
    }

    /**
     * Paints only the overlay and the actors, so callers paint tileMap first. With updateActors
     * false, the actors are drawn without moving.
     */
    public void drawMap(boolean updateActors) {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        tileMap.paintOverlay();
        if (updateActors) {
            mapActors.update();
        }
        mapActors.paint(updateActors);
    }

    /**
     * Shows two lines of wrappedLines from scrollPos in panel 25, with blank lines past the end.
     * Action moves two lines on; passing the end resets scrollPos and ends the dialog. Five lines
     * show as 0-1, 2-3, then 4 and a blank, then close.
     */
    public void drawDialog() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        // The two-line array is created once and reused.
        if (scene.panels[25].items[1].wrappedLines == null) {
            scene.panels[25].items[1].wrappedLines = new String[2];
            graphics.setFont(GameCanvas.font);
        }
        for (int line = this.scrollPos; line < this.scrollPos + 2; line++) {
            if (line >= wrappedLines.length) {
                scene.panels[25].items[1].wrappedLines[line - this.scrollPos] = "";
            } else {
                scene.panels[25].items[1].wrappedLines[line - this.scrollPos] = wrappedLines[line];
            }
        }
        scene.panels[25].paint(graphics, frameCount, 0);
        if (GameCanvas.isActionPressed()) {
            this.scrollPos += 2;
            if (this.scrollPos >= wrappedLines.length) {
                this.scrollPos = 0;
                subState = 0;
            }
        }
    }

    /**
     * Menu state 9. At subState 0 the map is painted and Flags.update runs the script, which can
     * call runCommand and set a new subState that the switch below handles in the same frame.
     */
    public void updateScript() {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        if (subState == 0) {
            tileMap.paint(true);
            if (!screenFaded) {
                drawMap(false);
            }
            Flags.update();
        }
        switch (subState) {
            case 1:
                // Command 30 sets this sub-state: actors move under drawMap(true), and this case
                // itself never sets subState back to 0.
                tileMap.paint(reversed);
                drawMap(true);
                break;
            case 2:
            case 9:
                // Camera pans: 2 (script command 5) moves the view to the command's target, 9
                // (command 29) gives the camera back to the player. The script goes on once the
                // view is there; command 5 with args[2] 0 does not wait.
                if (subState == 9 && cameraMoving) {
                    cameraMoving = false;
                    tileMap.scrolling = true;
                }
                tileMap.paint(true);
                drawMap(false);
                if (!tileMap.scrolling) {
                    subState = 0;
                }
                break;
            case 3:
                // Script tip, like updateTip, but it returns to subState 0.
                if (displayTimer > 0 && !GameCanvas.isActionPressed()) {
                    displayTimer--;
                    scene.panels[27].paint(graphics, frameCount, 0);
                    break;
                }
                subState = 0;
                break;
            case 4:
                // Dialog over the map, or over black after a fade-out, with the portrait at (40,
                // 151) when portraitIndex has an entry.
                if (!screenFaded) {
                    tileMap.paint(true);
                    drawMap(false);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }
                if (portraitIndex < GameData.portraits.length) {
                    int top = 208 - 57;
                    graphics.setClip(0, 0, 176, 208);
                    if (portraitIndex < GameData.portraits.length && GameData.portraits[portraitIndex] != null) {
                        GameData.portraits[portraitIndex].image.draw(gameCanvas, 40, top, false, false, 0);
                    }
                }
                drawDialog();
                break;
            case 6:
                tileMap.paint(true);
                drawMap(false);
                // Waits waitFrames frames with the map drawn.
                waitFrames--;
                if (waitFrames <= 0) {
                    subState = 0;
                }
                break;
            case 7:
                tileMap.paint(true);
                drawMap(false);
                drawPrompt();
                // Choice prompt: action stores 0 and back stores 1 in Flags.values[choiceFlag].
                if (GameCanvas.isActionPressed()) {
                    Flags.values[choiceFlag] = 0;
                    subState = 0;
                }
                if (GameCanvas.isBackPressed()) {
                    Flags.values[choiceFlag] = 1;
                    subState = 0;
                }
                break;
            case 11:
                tileMap.paint(true);
                drawMap(false);
                // Fade-out: panel 28 is painted with twice the frames since fadeStart and ends
                // once that reaches its height. With height 40 that takes 20 frames.
                scene.panels[28].paint(graphics, 2 * (frameCount - fadeStart), 0);
                if (2 * (frameCount - fadeStart) >= scene.panels[28].height) {
                    subState = 0;
                    screenFaded = true;
                }
                break;
            case 12:
                tileMap.paint(true);
                // Fade-in: its first frame only clears screenFaded. After that, (fadeStart -
                // frameCount) * 2 counts down from the panel height toward 0, and the fade ends
                // once frameCount passes fadeStart.
                if (screenFaded) {
                    screenFaded = false;
                    break;
                }
                drawMap(false);
                if (frameCount > fadeStart) {
                    subState = 0;
                    break;
                }
                scene.panels[28].paint(graphics, (fadeStart - frameCount) * 2, 0);
                break;
            case 13:
                // After the roll of text, the game reloads through state 1 with
                // tileMap.imagesNeedLoad set.
                if (frameCount >= textDuration) {
                    tileMap.imagesNeedLoad = true;
                    setMenuState(1);
                    subState = 0;
                    break;
                }
                // Panel 29 rolls with frameCount, which command 19 reset to 0.
                scene.panels[29].paint(graphics, frameCount, 0);
                break;
            case 14:
                tileMap.paint(true);
                drawMap(false);
                drawPrompt();
                if (GameCanvas.isActionPressed()) {
                    Flags.values[choiceFlag] = 0;
                    subState = 0;
                }
                if (GameCanvas.isBackPressed()) {
                    Flags.values[choiceFlag] = 1;
                    subState = 0;
                }
                break;
            case 15:
                tileMap.paint(true);
                // Emote wait, with actors moving.
                drawMap(true);
                waitFrames--;
                if (waitFrames <= 0) {
                    subState = 0;
                    // At the end of the wait, GameData.emoteActor is hidden.
                    GameData.emoteActor.visible = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prompt panel 33, filled by script command 13.
     */
    private void drawPrompt() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        scene.panels[33].paint(graphics, 0L, 0);
    }

    /**
     * Runs one script command with its args. Commands that set a non-zero subState make
     * updateScript hold the script until that sub-state ends.
     */
    public void runCommand(int command, short[] args) {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        switch (command) {
            case 1:
                // Waits args[0] frames.
                subState = 6;
                waitFrames = args[0];
                break;
            case 2:
                subState = 4;
                // Dialog: args[0] text, args[1] portrait, args[2] color. Text wraps at 136 pixels;
                // portrait 11 appends GameData.levelValue and a unit text, portrait 12 appends
                // GameData.valueText.
                portraitIndex = args[1];
                scrollPos = 0;
                scene.panels[25].items[1].color = colorPalette[args[2]];
                switch (portraitIndex) {
                    case 11: {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append((String) Flags.texts.elementAt(args[0]));
                        buffer.append(GameData.levelValue);
                        buffer.append("\u7ea7");
                        wrappedLines = MathUtil.splitLines(buffer.toString(), 136);
                        break;
                    }
                    case 12: {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append((String) Flags.texts.elementAt(args[0]));
                        buffer.append(GameData.valueText);
                        wrappedLines = MathUtil.splitLines(buffer.toString(), 136);
                        break;
                    }
                    default:
                        wrappedLines = MathUtil.splitLines((String) Flags.texts.elementAt(args[0]), 136);
                        break;
                }
                break;
            case 3:
                subState = 3;
                // Tip with text args[0], color index args[1] and duration args[2].
                showTip((String) Flags.texts.elementAt(args[0]), args[1], args[2]);
                break;
            case 4: {
                // Moves actor args[0] toward (args[1], args[2]): x speed args[3] when x differs, y
                // speed args[4] when y differs, and args[5] or args[6] equal to 1 negates them.
                // The animation follows the signs, 7 or 6 (flipped) for x, then 5 or 4 for y,
                // which wins when both move. subState is left unchanged.
                GameData actor = mapActors.actors[args[0]];
                actor.visible = true;
                actor.moving = true;
                targetX = args[1];
                targetY = args[2];
                actor.scripted = true;
                if (targetX != actor.posX) {
                    actor.velocityX = args[3];
                }
                if (args[5] == 1) {
                    actor.velocityX = -actor.velocityX;
                }
                if (targetY != actor.posY) {
                    actor.velocityY = args[4];
                    if (args[6] == 1) {
                        actor.velocityY = -actor.velocityY;
                    }
                }
                if (actor.velocityX > 0) {
                    actor.setAnimation(7, false);
                    actor.flipped = false;
                } else if (actor.velocityX < 0) {
                    actor.setAnimation(6, false);
                    actor.flipped = true;
                }
                if (actor.velocityY > 0) {
                    actor.setAnimation(5, false);
                } else if (actor.velocityY < 0) {
                    actor.setAnimation(4, false);
                }
                reversed = args[5] == 1;
                break;
            }
            case 5:
                subState = 2;
                cameraMoving = true;
                // Camera target (args[0], args[1]); args[2] equal to 1 sets the camera scrolling.
                mapActors.camera.targetX = args[0];
                mapActors.camera.targetY = args[1];
                mapActors.camera.scrolling = args[2] == 1;
                break;
            case 6:
                subState = 11;
                // Fade-out starting at this frame.
                fadeStart = frameCount;
                break;
            case 7:
                subState = 12;
                // Fade-in ending half the fade panel's height from now: with height 40 it ends 20
                // frames later.
                fadeStart = scene.panels[28].height / 2 + frameCount;
                break;
            case 8:
                // Loads map args[0] through map loading state 2.
                mapIndex = args[0];
                setMenuState(2);
                break;
            case 9:
                // Copies quest state args[1] into flag args[0]; command 10 copies
                // GameData.queryFlag(args[1]) instead.
                Flags.values[args[0]] = GameData.questStates[args[1]];
                break;
            case 10:
                Flags.values[args[0]] = GameData.queryFlag(args[1]);
                break;
            case 11:
                GameData.startQuest(args[0]);
                break;
            case 12:
                GameData.completeQuest(args[0]);
                break;
            case 13:
                subState = 7;
                // Yes/no prompt with its result in flag args[0] and text args[1].
                choiceFlag = args[0];
                scrollPos = 0;
                scene.panels[33].setPrompt((String) Flags.texts.elementAt(args[1]));
                break;
            case 14:
                // Adds args[1] of item args[0].
                party.addItems(args[0], args[1]);
                break;
            case 15: {
                subState = 3;
                StringBuffer buffer = new StringBuffer();
                // Experience args[1]: args[0] equal to 4 gives it to every party member, any other
                // value to Unit.all[args[0]]. A tip names who received it.
                switch (args[0]) {
                    case 4: {
                        for (int index = 0; index < party.memberCount; index++) {
                            party.members[index].experience += args[1];
                        }
                        buffer.append("\u5168\u4f53");
                        break;
                    }
                    default: {
                        Unit.all[args[0]].experience += args[1];
                        buffer.append(((Item) Unit.all[args[0]]).name.substring(1));
                        break;
                    }
                }
                buffer.append("\u83b7\u53d6");
                buffer.append(args[1]);
                buffer.append("\u7ecf\u9a8c");
                showTip(buffer.toString(), 0, 10);
                break;
            }
            case 18: {
                // Places the actor whose index is in Flags.values[args[0]], with animation
                // args[1], at (args[2], args[3]), which also becomes its home. Command 49 does the
                // same with the index args[0].
                GameData actor = mapActors.actors[Flags.values[args[0]]];
                actor.visible = true;
                actor.setAnimation(args[1], false);
                actor.posX = actor.homeX = args[2];
                actor.posY = actor.homeY = args[3];
                subState = 0;
                break;
            }
            case 19: {
                SceneItem textItem = scene.panels[29].items[1];
                int wrapWidth = textItem.width - 20;
                // Rolling text args[0], wrapped to panel 29 item 1's width minus 20. It runs 20
                // frames per line plus 200, so 10 lines give 400 frames, which also becomes the
                // panel height.
                wrappedLines = MathUtil.splitLines((String) Flags.texts.elementAt(args[0]), wrapWidth);
                textDuration = wrappedLines.length * 20 + 200;
                scene.panels[29].height = textDuration;
                textItem.wrappedLines = wrappedLines;
                graphics.setFont(GameCanvas.font);
                frameCount = 0;
                subState = 13;
                break;
            }
            case 29:
                // 29 gives the camera back to the player; 30 lets actors move.
                subState = 9;
                break;
            case 30:
                subState = 1;
                break;
            case 31: {
                // Scripted battle on stage args[0]. Like menu state 5, it runs within this frame,
                // and its result goes into flag args[1].
                stageIndex = args[0];
                ActionQueue stage = stages[stageIndex];
                for (int index = 0; index < stage.enemyIds.length; index++) {
                    stage.enemies[index] = (Sprite) Sprite.all[stage.enemyIds[index]].copy();
                }
                Battle fight = new Battle(gameCanvas, party, stage, 0, 0, 0, false, sprites, skillEntries, actions);
                if (!fight.keepsScene) {
                    scene.suspend();
                }
                fight.init();
                backgroundPath = backgroundPaths[MathUtil.randomInt(0, backgroundPaths.length - 1)];
                fight.setBackground(0, backgroundPath);
                fight.run();
                if (!fight.keepsScene) {
                    scene.resume();
                }
                Flags.values[args[1]] = (byte) fight.result;
                MathUtil.stopMusic();
                subState = 0;
                break;
            }
            case 32:
                // Hides the actor whose index is in Flags.values[args[0]].
                mapActors.actors[Flags.values[args[0]]].visible = false;
                subState = 0;
                break;
            case 33: {
                // Plays cutscene args[0] within this frame.
                short cgIndex = args[0];
                scene.suspend();
                tempScene = new ImageBank(gameCanvas);
                tempScene.load(cgPaths[cgIndex]);
                tempScene.play(gameCanvas);
                tempScene.release();
                scene.resume();
                subState = 0;
                break;
            }
            case 34:
                // Joining and leaving rebuild the follow chain.
                party.join(args[0]);
                buildPartyChain();
                break;
            case 35:
                party.leave(args[0]);
                buildPartyChain();
                break;
            case 36:
                // Gives equipment args[0].
                party.giveEquipment((int) args[0]);
                break;
            case 37: {
                // Reloads the current map at once, without the loading screen, and places the
                // player at the entry position that mapActors gives for its entry point.
                scriptCounter = 0;
                try {
                    mapActors.releaseActors();
                    mapActors.releaseScripts();
                    tileMap.release(false);
                    MathUtil.freeMemory();
                    tileMap.load("/m", mapActors.mapId);
                    mapActors.loadActors("/a", dataLoaded);
                    mapActors.loadScripts("/s", mapActors.mapId);
                    mapIndex = mapActors.mapId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mapActors.initActors();
                mapActors.initScripts();
                tileMap.init(false);
                int[] position = mapActors.entryPosition(mapActors.entryPoint);
                GameData.player.posX = position[0];
                GameData.player.posY = position[1];
                GameData.player.setAnimation(mapActors.direction % 8, false);
                GameData.player.steps = 0;
                GameData.stepCount = 0;
                for (int index = 0; index < mapActors.actors.length; index++) {
                    GameData actor = mapActors.actors[index];
                    if (actor != null) {
                        actor.resetState();
                    }
                }
                buildPartyChain();
                break;
            }
            case 38:
                // Stores GameData.lastChoice in flag args[0].
                Flags.values[args[0]] = (byte) GameData.lastChoice;
                break;
            case 39:
                // Paid unlock, offered only while flag args[0] is 0. When requestPayment(18)
                // returns true, stealUnlocked is set and record 2 saved; either way a 20-frame tip
                // shows. Command 40 does the same with payment 17 for flyUnlocked.
                if (Flags.values[args[0]] == 0) {
                    if (MathUtil.requestPayment(18)) {
                        stealUnlocked = true;
                        subState = 3;
                        showTip("\u606d\u559c\u9886\u609f\u5999\u624b\u7a7a\u7a7a", 0, 20);
                        saveRecord(2);
                        break;
                    }
                    subState = 3;
                    showTip("\u6709\u4e9b\u4e1c\u897f\u4e00\u65e6\u9519\u8fc7\u5c31\u4e0d\u518d", 0, 20);
                }
                break;
            case 40:
                if (Flags.values[args[0]] == 0) {
                    if (MathUtil.requestPayment(17)) {
                        flyUnlocked = true;
                        subState = 3;
                        showTip("\u606d\u559c\u9886\u609f\u5fa1\u5251\u98de\u884c", 0, 20);
                        saveRecord(2);
                        break;
                    }
                    subState = 3;
                    showTip("\u811a\u8e0f\u5b9e\u5730\u5176\u5b9e\u4e5f\u5f88\u597d", 0, 20);
                }
                break;
            case 41:
                // The actor at Flags.values[args[1]] shows emote args[0], and the script waits
                // args[2] frames.
                mapActors.actors[Flags.values[args[1]]].showEmote((int) args[0]);
                subState = 15;
                waitFrames = args[2];
                break;
            case 42: {
                // Stores in flag args[0] the first actor index whose actorId is args[1]. Without a
                // match the flag keeps its value.
                int index = 0;
                while (true) {
                    if (index >= mapActors.actors.length) {
                        break;
                    }
                    if (mapActors.actors[index].actorId == args[1]) {
                        Flags.values[args[0]] = (byte) index;
                        break;
                    }
                    index++;
                }
                break;
            }
            case 43:
                // Bit args[1] of the map switches goes into flag args[0]: switches 0b1010 with bit
                // 1 give 1.
                Flags.values[args[0]] = (byte) (mapActors.switches >> args[1] & 1);
                break;
            case 44:
                // Sets bit args[1] of the map switches.
                mapActors.switches |= 1 << args[1];
                break;
            case 45: {
                // Stops the actor at Flags.values[args[0]] with animation args[1].
                byte actorIndex = Flags.values[args[0]];
                mapActors.actors[actorIndex].setAnimation(args[1], false);
                mapActors.actors[actorIndex].velocityX = 0;
                mapActors.actors[actorIndex].velocityY = 0;
                break;
            }
            case 46: {
                // Moves the actor at Flags.values[args[0]] by args[1] in direction args[3] (0 +x,
                // 1 -x, 2 +y, 3 -y) at speed args[2]. From x 100, args {i, 30, 4, 1} aim at x 70
                // with velocityX -4.
                GameData actor = mapActors.actors[Flags.values[args[0]]];
                actor.visible = true;
                actor.moving = true;
                actor.scripted = true;
                reversed = false;
                actor.speed = args[2];
                switch (args[3]) {
                    case 0:
                        targetX = actor.posX + args[1];
                        targetY = actor.posY;
                        actor.velocityX = args[2];
                        actor.velocityY = 0;
                        break;
                    case 1:
                        targetX = actor.posX - args[1];
                        targetY = actor.posY;
                        actor.velocityX = -args[2];
                        actor.velocityY = 0;
                        break;
                    case 2:
                        targetY = actor.posY + args[1];
                        targetX = actor.posX;
                        actor.velocityY = args[2];
                        actor.velocityX = 0;
                        break;
                    case 3:
                        targetY = actor.posY - args[1];
                        targetX = actor.posX;
                        actor.velocityY = -args[2];
                        actor.velocityX = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 47:
                // Hides every actor whose actorId is 0.
                for (int index = 0; index < mapActors.actors.length; index++) {
                    if (mapActors.actors[index].actorId == 0) {
                        mapActors.actors[index].visible = false;
                    }
                }
                break;
            case 48:
                // Revives the members in the team slots.
                for (int index = 0; index < party.teamSize; index++) {
                    party.members[index].alive = true;
                    party.members[index].revive();
                }
                break;
            case 49: {
                GameData actor = mapActors.actors[args[0]];
                actor.visible = true;
                actor.setAnimation(args[1], false);
                actor.posX = actor.homeX = args[2];
                actor.posY = actor.homeY = args[3];
                subState = 0;
                break;
            }
            case 50:
                mapActors.actors[args[0]].visible = false;
                subState = 0;
                break;
            case 51:
                // args[0] equal to 2 makes chapters 0 to 2 reached.
                chapterProgress = args[0] + 1;
                break;
            default:
                break;
        }
    }

    /**
     * Writes a tip into panel 27. The caller sets menu state 17 or subState 3 to show it for
     * duration frames.
     */
    public void showTip(String text, int colorIndex, int duration) {
        if (integrityCheck6 != Keys.values[6]) {
            return;
        }
        SceneItem tip = scene.panels[27].items[1];
        tip.texts[0] = text;
        tip.color = colorPalette[colorIndex];
        tip.selectedColor = tip.color;
        displayTimer = duration;
    }

    /**
     * Saves record 1 (progress) or record 2 (unlocks) in the store temp as the body followed by a
     * 4-byte checksum of the body. Record 2 needs record 1 to exist, so an empty record 1 is added
     * first when the store is empty. Errors are printed.
     */
    public void saveRecord(int recordId) {
        if (integrityCheck0 != Keys.values[0]) {
            return;
        }
        Object store0 = null;
        Object store1 = null;
        Object store2 = null;
        Object store3 = null;
        try {
            RecordStore store = RecordStore.openRecordStore("temp", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeRecord(recordId, out);
            byte[] body = bytes.toByteArray();
            // Checksum of the body only; the int written after it is not part of the sum.
            long sum = MathUtil.checksum(body, 0, body.length);
            Object releasedBody = null;
            out.writeInt((int) sum);
            out.flush();
            byte[] data = bytes.toByteArray();
            if (recordId == 1) {
                if (store.getNumRecords() < 1) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (recordId == 2) {
                if (store.getNumRecords() < 1) {
                    store.addRecord(new byte[0], 0, 0);
                    store.addRecord(data, 0, data.length);
                } else if (store.getNumRecords() < 2) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(2, data, 0, data.length);
                }
            }
            store.closeRecordStore();
            out.close();
            bytes.close();
            Object releasedStore = null;
            Object releasedOut = null;
            Object releasedBytes = null;
            // Only saving progress shows a tip.
            if (recordId == 1) {
                setMenuState(17);
                showTip("\u5173\u5361\u5b58\u50a8\u5b8c\u6210  ", 2, 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record layout; readRecord reads the parts back in the same order.
     */
    private void writeRecord(int recordId, DataOutputStream out) throws Exception {
        if (integrityCheck7 != Keys.values[7]) {
            return;
        }
        switch (recordId) {
            case 1:
                writeProgress(out);
                Party.current.write(out);
                Flags.write(out);
                MapActors.write(out);
                break;
            case 2:
                writeUnlocks(out);
                break;
            default:
                break;
        }
    }

    /**
     * Map and chapter as one byte each, then six booleans.
     */
    private void writeProgress(DataOutputStream out) throws Exception {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        out.writeByte(mapIndex);
        out.writeByte(chapterProgress);
        for (int index = 0; index < storyCleared.length; index++) {
            out.writeBoolean(storyCleared[index]);
        }
    }

    /**
     * Four unlock flags, rewardBase, the two bonus states, then one unlocked flag per unit, so the
     * unit count must match when the record is read.
     */
    private void writeUnlocks(DataOutputStream out) throws Exception {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        out.writeBoolean(flyUnlocked);
        out.writeBoolean(stealUnlocked);
        out.writeBoolean(rewardsUnlocked);
        out.writeBoolean(powerUnlocked);
        out.writeShort(rewardBase);
        out.writeByte(MathUtil.expBonusState);
        out.writeByte(MathUtil.moneyBonusState);
        for (int index = 0; index < Unit.all.length; index++) {
            out.writeBoolean(Unit.all[index].unlocked);
        }
    }

    /**
     * Loads progress and then, if present, unlocks. A store without progress (empty, or only the
     * unlocks after the empty record 1 that saveRecord(2) adds) starts fresh with default
     * equipment and skills.
     */
    public void loadGame() {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("temp", true);
            // Record 1 counts only when it has bytes, so the empty placeholder from saveRecord(2)
            // leads to a fresh start.
            if (store.getNumRecords() > 0 && store.getRecordSize(1) > 0) {
                readRecord(1, store);
            } else {
                resetGame();
                for (int index = 0; index < Unit.all.length; index++) {
                    Unit hero = Unit.all[index];
                    hero.equipIds = null;
                    hero.equipIds = new int[hero.defaultEquipment.length];
                    MathUtil.arraycopy(hero.defaultEquipment, 0, hero.equipIds, 0, hero.defaultEquipment.length);
                    hero.learnedIds = null;
                    hero.learnedIds = new int[hero.defaultSkills.length];
                    MathUtil.arraycopy(hero.defaultSkills, 0, hero.learnedIds, 0, hero.defaultSkills.length);
                    hero.advance(hero.baseLevel - hero.level);
                    hero.resetAll();
                }
            }
            if (store.getNumRecords() > 1) {
                readRecord(2, store);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one record if its last 4 bytes match the checksum of the rest. On a mismatch it shows
     * a tip and clears saveValid; an empty record is skipped. The stream reads from the start and
     * leaves the 4 checksum bytes unread.
     */
    private void readRecord(int recordId, RecordStore store) throws Exception {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        byte[] record = store.getRecord(recordId);
        if (record.length == 0) {
            return;
        }
        // The stored int is masked to an unsigned long before the comparison.
        if (MathUtil.checksum(record, 0, record.length - 4) == (MathUtil.toInt(record[record.length - 4], record[record.length - 3],
                record[record.length - 2], record[record.length - 1]) & 0xffffffffL)) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            switch (recordId) {
                case 1:
                    readProgress(in);
                    Party.current.read(in);
                    Flags.read(in);
                    MapActors.read(in);
                    break;
                case 2:
                    readUnlocks(in);
                    break;
                default:
                    break;
            }
            in.close();
            bytes.close();
        } else {
            setMenuState(17);
            showTip("\u5b58\u6863\u6570\u636e\u5f02\u5e38", 0, 10);
            saveValid = false;
        }
    }

    /**
     * writeByte keeps the low 8 bits and readByte sign-extends, so values 0 to 127 come back as
     * written.
     */
    private void readProgress(DataInputStream in) throws Exception {
        if (integrityCheck3 != Keys.values[3]) {
            return;
        }
        mapIndex = in.readByte();
        chapterProgress = in.readByte();
        for (int index = 0; index < storyCleared.length; index++) {
            storyCleared[index] = in.readBoolean();
        }
    }

    /**
     * A set powerUnlocked raises every unit's maximum and base energy to 300.
     */
    private void readUnlocks(DataInputStream in) throws Exception {
        if (integrityCheck4 != Keys.values[4]) {
            return;
        }
        flyUnlocked = in.readBoolean();
        stealUnlocked = in.readBoolean();
        rewardsUnlocked = in.readBoolean();
        powerUnlocked = in.readBoolean();
        if (powerUnlocked) {
            for (int index = 0; index < Unit.all.length; index++) {
                Unit.all[index].maxEnergy = 300;
                Unit.all[index].baseEnergy = 300;
            }
        }
        rewardBase = in.readShort();
        // A stored rewardBase below rewardAmounts[0], such as 0, is raised to 20.
        if (rewardBase < rewardAmounts[0]) {
            rewardBase = rewardAmounts[0];
        }
        MathUtil.expBonusState = in.readByte();
        MathUtil.moneyBonusState = in.readByte();
        for (int index = 0; index < Unit.all.length; index++) {
            Unit.all[index].unlocked = in.readBoolean();
        }
    }

    /**
     * Sets map 5 and chapter 0, resets party, flags and map actor state, revives the heroes
     * with zero exp and clears every chapter reward.
     */
    private void resetGame() {
        if (integrityCheck1 != Keys.values[1]) {
            return;
        }
        mapIndex = 5;
        chapterProgress = 0;
        party.reset();
        Flags.reset();
        MapActors.reset();
        // Revives heroes[0] up to heroes[party.members.length - 1], after party.reset has run.
        for (int index = 0; index < party.members.length; index++) {
            heroes[index].alive = true;
            heroes[index].revive();
            heroes[index].experience = 0;
        }
        for (int index = 0; index < storyCleared.length; index++) {
            storyCleared[index] = false;
        }
    }
}
