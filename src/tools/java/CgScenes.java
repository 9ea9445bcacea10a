/*
 * Builds eight chapter pictures, one SceneFile per row of PICTURES, saved as cg0.bin to cg7.bin in
 * the output directory. Each file gets one 176 x 208 image and one panel of FRAMES frames. The
 * panel holds four items added in this order: a black full-screen rectangle, the image as a
 * sprite, the title line and the story line.
 */
import java.io.File;
import java.io.IOException;

/**
 * The chapter pictures /cg0.bin to /cg7.bin, which menu state 6 (the story menu's replay, by
 * chapter) and script command 33 (by its argument) play through ImageBank.play. Each is one panel
 * whose timeline runs for FRAMES frames: a blank full-screen picture with the chapter's title and
 * a line of its story laid over it as text. cg0 to cg5 are the six chapters of
 * GameController.storyTexts; cg6 and cg7 only scripts play.
 */
public class CgScenes {

    /** Length of each picture's timeline, in game frames (about 12 a second). */
    static final int FRAMES = 30;

    /**
     * One row per picture, in file order: [0] is the title, drawn white at (8, 80); [1] is the
     * story line, drawn yellow at (8, 110). Row n becomes cgn.bin.
     */
    static final String[][] PICTURES = {
            {"两小无猜情窦开", "离开莲花池前往东北方的临安城。"},
            {"临安才女似云霓", "醉仙楼二楼巧遇秦婧涵。"},
            {"古灵精怪鬼胎结", "为参加秦婧涵比武招亲去试炼场锻炼。"},
            {"身世之谜海外仙", "东海流求岛寻找天一散人。"},
            {"群魔乱舞聚义堂", "深入聚义山庄巧救韩世忠、梁红玉。"},
            {"北朝宝库宋龙脉", "莲花池深处的师门禁地揭开惊天秘密。"},
            {"序", "莲花池畔，少年习剑。"},
            {"终", "江湖路远，后会有期。"},
    };

    static void write(File out) throws IOException {
        // The special offer's picture (GameData.offerTitles), drawn 44 x 44 by sysui panel 34.
        SceneFile.blank(44, 44);
        for (int n = 0; n < PICTURES.length; n++) {
            SceneFile cg = new SceneFile();
            int picture = cg.image(176, 208);
            SceneFile.Panel p = cg.panel(FRAMES);
            p.add(SceneFile.Item.rect(0, 0, 176, 208, 0x000000, true));
            p.add(SceneFile.Item.sprite(0, 0, 176, 208, picture, 0, 0, 0));
            p.add(SceneFile.Item.text(8, 80, 160, 20, PICTURES[n][0], 0xffffff));
            // Only the story line carries range(6, FRAMES); the title and the two background items
            // have none.
            p.add(SceneFile.Item.text(8, 110, 160, 60, PICTURES[n][1], 0xffff00).range(6, FRAMES));
            cg.write(out, "cg" + n + ".bin");
        }
    }
}
