/**
 * Integrity table. GameController.integrityCheck0..7 are compared with entries 0..7 and
 * SceneItem.guardA and guardB with entries 18 and 19; a method whose entry differs does nothing.
 */
public class Keys {

    /**
     * A single shared static array of twenty entries; entries 8 to 17 hold zero, and any class may
     * read or change it.
     */
    public static int[] values = new int[]{45085, 58382, 50080, 55394, 50181, 37787, 18057, 23918,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 53550, 59971};
}
