/*
 * Creates the output folder named by the first argument, then lets each resource builder write its
 * files there. SceneFile.writeImages runs last because it saves the blank and text images the
 * earlier writers registered in its static collections.
 */
import java.io.File;

/**
 * Writes every resource file the game loads into the folder named by its argument, from the
 * readable values in this folder's classes. The build runs it before compiling the game.
 */
public class ResourceWriter {

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        out.mkdirs();
        CgScenes.write(out);
        MapFiles.write(out);
        DataFile.write(out);
        SysuiScene.write(out);
        TitleScenes.write(out);
        ScriptFiles.write(out);
        BattleScene.write(out);
        SceneFile.writeImages(out);
    }
}
