/*
 * Static helpers shared by the whole game. Most members are stateless. The reward factors are read
 * by Unit.experienceFor and the offer states by the reward code, and both sets are put back by
 * prepare. The music members share one Player: playMusic replaces it through stopMusic, and
 * currentMusic outlives it so a stopped track can be started again. The checksum and toInt work on
 * raw save bytes.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static helpers: integer math, random numbers, array copies, digit codes for the digit strips,
 * text wrapping, music, the SMS payment request and the save checksum. Every member is static.
 */
public class MathUtil {

    /* --- Reward factors used by Unit.experienceFor --- */
    /**
     * Percent added (or taken) per level the target is above (or below) the victor: 10 makes a
     * target two levels higher worth 120% of its experience.
     */
    public static int levelDiffPercent = 10;
    /** The reward is capped at this many times the target's experience, so at most double. */
    public static int rewardCap = 2;
    /** Reward multiplier in fifths; 5 leaves the reward unchanged (5 / 5). */
    public static int rewardRate = 5;

    /* --- Paid offers: 1 = still offered, 2 = bought and enabled --- */
    public static int expBonusState = 1;
    public static int moneyBonusState = 1;

    /* --- Music --- */
    public static boolean musicEnabled = true;
    /** The last track asked for, kept while music is stopped so it can be started again. */
    public static int currentMusic = 0;
    /**
     * Set only after a track has started; stopMusic clears it, so a non-null player always means a
     * running track.
     */
    private static Player player;
    /** The track the player holds, or -1 when none is playing. */
    private static int playingTrack = -1;

    /**
     * Seeded once when the class loads and again by initialize, so each run gets a new sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /** Sets up the random generator and the music state; called once by the controller. */
    public static void initialize() {
        random = new Random(System.currentTimeMillis());
        // Frees any running track before currentMusic is reset, so no player is left sounding.
        stopMusic();
        currentMusic = 0;
        musicEnabled = true;
    }

    /** Puts the offer states and the reward factors to their starting values. */
    public static void prepare() {
        expBonusState = 1;
        moneyBonusState = 1;
        levelDiffPercent = 10;
        rewardCap = 2;
        rewardRate = 5;
    }

    /* ==================== Math ==================== */

    /**
     * Limits v to the range between lo and hi. The bounds may come in either order, because moves
     * to the left or up clamp between an origin and a smaller target (SceneItem.computePosition).
     */
    public static int clamp(int v, int lo, int hi) {
        // Swapping lets either order work: clamp(12, 10, 3) becomes clamp(12, 3, 10) and gives 10,
        // while clamp(5, 10, 3) gives 5.
        if (lo > hi) {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    /**
     * Wraps v into lo..hi, both included, as on a ring: wrap(3, 0, 2) is 0 and wrap(-1, 0, 2) is
     * 2. An empty range gives lo.
     */
    public static int wrap(int v, int lo, int hi) {
        int size = hi - lo + 1;
        if (size <= 0) {
            return lo;
        }
        // Java's % keeps the sign of the dividend, so wrap(-1, 0, 2) first gives r = -1, and
        // adding the size 3 makes it 2.
        int r = (v - lo) % size;
        if (r < 0) {
            r += size;
        }
        return lo + r;
    }

    /** A random number from lo to hi, both included. hi below lo gives lo. */
    public static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The shift clears the sign bit, so the remainder is never negative. For randomInt(2, 4)
        // it falls in 0..2 and the result in 2..4.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /**
     * True when the rectangles (ax0, ay0)-(ax1, ay1) and (bx0, by0)-(bx1, by1) share at least one
     * pixel. The right and bottom edges are exclusive.
     */
    public static boolean overlaps(int ax0, int ay0, int ax1, int ay1,
                                   int bx0, int by0, int bx1, int by1) {
        // Because edges are exclusive, a rectangle ending at x 10 and one starting at x 10 do not
        // overlap, since 10 < 10 is false.
        return ax0 < bx1 && bx0 < ax1 && ay0 < by1 && by0 < ay1;
    }

    /** True when list holds value. A null list holds nothing. */
    public static boolean contains(int value, int[] list) {
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Copies length entries between arrays of the same type, as System.arraycopy does. */
    public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /** Asks the virtual machine to collect garbage, between loading steps. */
    public static void freeMemory() {
        System.gc();
    }

    /* ==================== Digit codes ==================== */

    /**
     * Codes for the digit strips of a signed number: 11 ('+') for zero and up, 12 ('-') below
     * zero, then one code per digit of the absolute value. For example, -25 gives {12, 2, 5}.
     * These are the prefixes ItemPanel.buildCountIcon uses for heal and damage numbers.
     */
    public static int[] numberCodes(int value) {
        // 7 gives "7" and so {11, 7}; zero gives {11, 0}.
        String digits = String.valueOf(Math.abs(value));
        int[] codes = new int[digits.length() + 1];
        codes[0] = value < 0 ? 12 : 11;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // Math.abs of the smallest int stays negative, so its '-' keeps code 0.
            codes[i + 1] = c >= '0' && c <= '9' ? c - '0' : 0;
        }
        return codes;
    }

    /* ==================== Text ==================== */

    /**
     * Splits text into lines no wider than widthPx pixels in GameCanvas.font. '|' and '\n' force
     * a break and are dropped. Every line holds at least one character, so a too narrow width
     * still ends. Empty text gives no lines.
     */
    public static String[] splitLines(String text, int widthPx) {
        // Falls back to the platform default font while the canvas font is not yet set.
        Font font = GameCanvas.font != null ? GameCanvas.font : Font.getDefaultFont();
        Vector lines = new Vector();
        if (text == null || text.length() == 0) {
            return new String[0];
        }
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|' || c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // The line.length() > 0 test lets a character wider than widthPx start a line by
            // itself. With 6-pixel characters and widthPx 10, "abc" gives "a", "b", "c".
            if (lineWidth + w > widthPx && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        // The last line is always added, so text ending in '|' gives a trailing empty line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /* ==================== Music ==================== */

    /**
     * Makes track the current music and, while music is enabled, plays "/music&lt;track&gt;.mid"
     * from the jar in a loop. Asking for the track already playing changes nothing, so this may
     * be called every frame. A missing or unplayable track stays silent.
     */
    public static void playMusic(int track) {
        currentMusic = track;
        if (!musicEnabled) {
            return;
        }
        // Checks the same track and that a player exists. After a failed start, player is null and
        // the next call tries again.
        if (player != null && playingTrack == track) {
            return;
        }
        // The old player is closed before the new one is made, so only one track is ever held.
        stopMusic();
        try {
            InputStream in = MathUtil.class.getResourceAsStream("/music" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 makes the Player repeat without end.
            player.setLoopCount(-1);
            player.start();
            // Recorded only after start succeeds; a failure leaves playingTrack at -1.
            playingTrack = track;
        } catch (Throwable ex) {
            // Closes any player that was created before the failure.
            stopMusic();
        }
    }

    /** Stops and frees the playing music. currentMusic is kept. */
    public static void stopMusic() {
        // The field is cleared before close, so a close that throws still leaves no stale player
        // behind.
        Player old = player;
        player = null;
        playingTrack = -1;
        if (old != null) {
            try {
                old.close();
            } catch (Throwable ex) {
            }
        }
    }

    /* ==================== Billing ==================== */

    /**
     * Sends the SMS payment for the offer with the given code and waits for the answer. True
     * only when it was paid; any failure counts as unpaid.
     */
    public static boolean requestPayment(int code) {
        try {
            return SmsBilling.pay(code);
        } catch (Throwable ex) {
            // Any exception or error from the SMS path counts as unpaid.
            return false;
        }
    }

    /* ==================== Save data ==================== */

    /** Sum of length unsigned bytes from offset, kept to 32 bits and returned unsigned. */
    public static long checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = offset; i < offset + length; i++) {
            // & 0xff reads each byte as 0..255, and the outer mask keeps the sum within 32 bits.
            // Bytes 0xFF and 0x01 give 256.
            sum = (sum + (data[i] & 0xff)) & 0xffffffffL;
        }
        return sum;
    }

    /** The int whose big-endian bytes are b0 to b3, as DataOutputStream.writeInt writes it. */
    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        // Bytes 0, 0, 1, 2 give 258. Masking each byte stops sign extension from spreading 1 bits.
        return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }
}
