/*
 * Builds scene files in memory and writes them as big-endian binary records. Callers register
 * images, animation sets and panels through image, text, anim and panel, and put the returned
 * indexes into items. They fill each Panel with Item records and then call write once. Panel and
 * Item fields are encoded only in write, while each item's type block is encoded as soon as its
 * factory runs. The blank and text images live in static collections shared by every SceneFile, so
 * writeImages must run after all scenes and other resources have named theirs.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * One scene file in the layout ImageBank.load reads: the image table (s16 count, then each
 * image's resource path as UTF), the animation sets (s16 count, then each SceneItem.readTileData
 * block), then the panels (s16 count, then each ItemPanel.load record with its SceneItem.load
 * items). Every image is a blank placeholder of the size it is named by, or a strip of texts
 * drawn in AWT's default font (the number font and name labels).
 */
public class SceneFile {

    /**
     * A position in these lists is the number that items and animation sets refer to, so entries
     * are only ever appended.
     */
    private final List<String> images = new ArrayList<>();
    private final List<byte[]> anims = new ArrayList<>();
    private final List<Panel> panels = new ArrayList<>();

    /** Index of the blank placeholder image of the given size, added on first use. */
    public int image(int width, int height) {
        // Example: image(12, 12) called twice returns the same index, because the second call
        // finds "/blank12x12.png" already listed.
        String name = blank(width, height);
        if (!images.contains(name)) {
            images.add(name);
        }
        return images.indexOf(name);
    }

    /** Path of a blank placeholder image of the given size; the writer makes the file. */
    public static String blank(int width, int height) {
        // The name is registered here rather than in image, so other resource writers can name a
        // blank file without owning a scene; the set drops duplicates.
        String name = "/blank" + width + "x" + height + ".png";
        BLANKS.add(name);
        return name;
    }

    /**
     * Static and never cleared in this code, so these collect names from every scene built in the
     * run; TreeSet and TreeMap hand the files to writeImages in sorted name order.
     */
    static final java.util.Set<String> BLANKS = new java.util.TreeSet<>();
    static final java.util.Map<String, BufferedImage> TEXTS = new java.util.TreeMap<>();

    /**
     * Index of the image of that name with one text a cell, w x h cells left to right (or stacked
     * down), drawn orange over a black shadow in AWT's default font at the cell's height.
     */
    public int text(String name, int w, int h, boolean down, String... cells) {
        // Example: the 17 digit glyphs at 5x7 laid across make an 85x7 strip, and the 48x12 hero
        // names stacked down make a strip 48 wide and 12 pixels per name high.
        BufferedImage img = new BufferedImage(down ? w : w * cells.length, down ? h * cells.length : h,
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.getGraphics();
        // Scales the default font so its point size equals the cell height h.
        g.setFont(g.getFont().deriveFont((float) h));
        for (int k = 0; k < cells.length; k++) {
            // Each cell gets its own Graphics, translated to the cell's corner and clipped to w x
            // h, so the drawing coordinates below are cell-local and no glyph spills into a
            // neighbouring cell.
            Graphics cell = g.create(down ? 0 : w * k, down ? h * k : 0, w, h);
            // Centres the text horizontally using the parent's metrics, which carry the same
            // derived font; a text wider than the cell gives a negative x and is cut by the clip.
            int x = (w - 1 - g.getFontMetrics().stringWidth(cells[k])) / 2;
            cell.setColor(Color.BLACK);
            // The baseline sits at the cell's bottom, and the black copy lies one pixel right of
            // and below the orange one, which forms the shadow.
            cell.drawString(cells[k], x + 1, h);
            cell.setColor(new Color(0xff8000));
            cell.drawString(cells[k], x, h - 1);
        }
        // The name is both the resource path in the image table and the key that writeImages saves
        // under, once its leading slash is dropped.
        TEXTS.put(name, img);
        // Unlike image, there is no lookup here: each call appends a new index.
        images.add(name);
        return images.size() - 1;
    }

    /**
     * Adds an animation set on the image: cells are {x, y, w, h}, each frame a list of parts
     * {cell, transform, dx, dy}, each sequence a list of steps {frame, duration}. Returns its index.
     */
    public int anim(int image, int[][] cells, int[][][] frames, int[][][] sequences) {
        Bytes b = new Bytes();
        // Layout: image index, cell count, then each cell's shorts. Only counts are written, so
        // nothing in the file marks the width of a cell (4), a frame part (4) or a sequence step
        // (2); every array must hold exactly that many values.
        b.s(image).s(cells.length);
        for (int[] c : cells) {
            b.s(c);
        }
        // Frames and sequences share one encoding: the entry count, then for each entry its part
        // count followed by each part's shorts.
        for (int[][][] table : new int[][][][]{frames, sequences}) {
            b.s(table.length);
            for (int[][] entry : table) {
                b.s(entry.length);
                for (int[] part : entry) {
                    b.s(part);
                }
            }
        }
        // Encoded now and copied byte for byte by write.
        anims.add(b.bytes());
        return anims.size() - 1;
    }

    /** Adds a panel whose timeline runs to the given frame, and returns it. */
    public Panel panel(int duration) {
        // The panel's index is its position in the list. Later calls on the returned Panel still
        // change the output, because panels are encoded only at write time.
        Panel p = new Panel(duration);
        panels.add(p);
        return p;
    }

    /** Adds an empty panel for an index that no code of this file's users opens. */
    public Panel unused() {
        // Writing an empty panel keeps every later panel at the index its users expect.
        return panel(0);
    }

    public void write(File dir, String name) throws IOException {
        // Sections follow in a fixed order, each preceded by its s16 count: image paths as UTF,
        // then the pre-encoded animation sets, then each panel with its items.
        Bytes b = new Bytes();
        b.s(images.size());
        for (String image : images) {
            b.utf(image);
        }
        b.s(anims.size());
        for (byte[] a : anims) {
            b.raw(a);
        }
        b.s(panels.size());
        for (Panel p : panels) {
            p.write(b);
        }
        // Creates the file in dir, or truncates an existing file of that name.
        b.save(new File(dir, name));
    }

    /** Writes every blank placeholder image that a scene file or other resource named, and the text strips. */
    public static void writeImages(File dir) throws IOException {
        for (String name : BLANKS) {
            // Recovers the size from the path. For "/blank12x384.png", dropping the 6-character
            // prefix and the 4-character ".png" leaves "12x384", which splits into 12 and 384.
            String[] size = name.substring(6, name.length() - 4).split("x");
            // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent.
            BufferedImage img = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    BufferedImage.TYPE_INT_ARGB);
            // Dropping the leading slash makes the path relative, so the file lands inside dir.
            ImageIO.write(img, "png", new File(dir, name.substring(1)));
        }
        for (java.util.Map.Entry<String, BufferedImage> e : TEXTS.entrySet()) {
            ImageIO.write(e.getValue(), "png", new File(dir, e.getKey().substring(1)));
        }
    }

    /** A panel record: timeline length, counters and the counters its keys move. */
    public static class Panel {
        final int duration;
        /**
         * Set through the chained setters and read only in write, so the order of the setter calls
         * does not matter.
         */
        boolean cyclic;
        int counters;
        int[] leftRight = {};
        int[] upDown = {};
        /**
         * An item's position here is its index within the panel, which the game's setters and
         * handlers address.
         */
        final List<Item> items = new ArrayList<>();

        Panel(int duration) {
            this.duration = duration;
        }

        public Panel cyclic() {
            cyclic = true;
            return this;
        }

        /** The panel's counter count, all starting at 0 (GameController's cursor). */
        public Panel counters(int count) {
            counters = count;
            return this;
        }

        /** Counters that the left/right keys move by one. */
        public Panel leftRight(int... indexes) {
            leftRight = indexes;
            return this;
        }

        /** Counters that the up/down keys move by one. */
        public Panel upDown(int... indexes) {
            upDown = indexes;
            return this;
        }

        public Item add(Item item) {
            items.add(item);
            return item;
        }

        /** Adds items until the next one added gets the given index, as hidden rects. */
        public Panel padTo(int index) {
            // Example: after box adds items 0 and 1, padTo(4) adds hidden rects at 2 and 3. When
            // the panel already has index or more items, nothing is added.
            while (items.size() < index) {
                add(Item.rect(0, 0, 0, 0, 0, false).hidden());
            }
            return this;
        }

        void write(Bytes b) throws IOException {
            // Fixed header shorts and flags surround the timeline values; only duration and cyclic
            // vary from panel to panel.
            b.s(0, 0, 176, duration, 0).z(false).z(cyclic).z(false);
            // Each key list is written as its length, then its indexes; an empty list writes only
            // a zero length.
            b.s(counters).s(leftRight.length).s(leftRight).s(upDown.length).s(upDown);
            b.s(items.size());
            for (Item item : items) {
                item.write(b);
            }
        }
    }

    /** An item record: the box, the visible range, an optional move and clip, then its type block. */
    public static class Item {
        int x, y, w, h;
        /**
         * By default an item is shown, with a range from 0 to 32767 (the largest s16), so it stays
         * drawn for the whole timeline.
         */
        boolean visible = true;
        int period, from = 0, to = 32767;
        boolean periodic;
        /**
         * Null means no move or no clip; write then emits a false flag and no values.
         */
        int[] move;
        int[] clip;
        final int type;
        /**
         * Filled by the factory that creates the item; write appends it after the type number.
         */
        final Bytes block = new Bytes();

        Item(int type, int x, int y, int w, int h) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        /** Drawn only between the two frames of the panel's timeline, inclusive. */
        public Item range(int first, int last) {
            from = first;
            to = last;
            return this;
        }

        /** Drawn when the frame modulo the period lies in the range. */
        public Item blink(int period, int first, int last) {
            // When the item is visible, period is written even without blink, as 0.
            this.period = period;
            periodic = true;
            return range(first, last);
        }

        /** Not drawn until the code shows it (no range block). */
        public Item hidden() {
            visible = false;
            return this;
        }

        /** Moves from the origin, from frame start to frame end, by (dx, dy) a frame. */
        public Item move(int start, int end, int endX, int endY, int dx, int dy) {
            move = new int[]{start, end, endX, endY, dx, dy};
            return this;
        }

        /**
         * Grows the drawn size by (dw, dh) a frame from frame start, up to the box; nothing is
         * drawn before start and the whole box after end.
         */
        public Item clip(int start, int end, int dw, int dh) {
            clip = new int[]{start, end, dw, dh};
            return this;
        }

        void write(Bytes b) throws IOException {
            // A hidden item writes only its box and the false flag. Period and range are then left
            // out, so calling range or blink on a hidden item does not change the file.
            b.s(x, y, w, h).z(visible);
            if (visible) {
                b.s(period, from, to).z(periodic);
            }
            b.z(move != null);
            if (move != null) {
                // Six move values, then a false flag; the clip below follows the same pattern with
                // four values.
                b.s(move).z(false);
            }
            b.z(clip != null);
            if (clip != null) {
                b.s(clip).z(false);
            }
            // A final false flag, then the type number, then the type block the factory built.
            b.z(false).s(type).raw(block.bytes());
        }

        public static Item line(int x, int y, int w, int h, int color) {
            Item i = new Item(0, x, y, w, h);
            // Colours are written as a full int; the callers in this code pass 0xRRGGBB values.
            i.block.i(color);
            return i;
        }

        public static Item rect(int x, int y, int w, int h, int color, boolean filled) {
            Item i = new Item(1, x, y, w, h);
            i.block.i(color).z(filled);
            return i;
        }

        /** A region of an image; flip bit 1 mirrors horizontally, bit 0 vertically. */
        public static Item sprite(int x, int y, int w, int h, int image, int srcX, int srcY, int flip) {
            Item i = new Item(2, x, y, w, h);
            // The box's w and h also serve as the size of the source region.
            i.block.s(image, srcX, srcY, w, h, flip);
            return i;
        }

        /** A grid of w x h cells from an image strip, one cell per offset; the selected one drawn in place. */
        public static Item grid(int x, int y, int w, int h, int image, int rows, int counter,
                                int[] offsets) {
            Item i = new Item(3, x, y, w, h);
            // The item's x and y are repeated inside the block, followed by four zeros. This
            // factory always writes a vertical grid with spacing 0 and rows as the cell count.
            i.block.s(image, x, y, 0, 0, 0, 0).z(true).s(0, 0, rows, counter, offsets.length).s(offsets);
            return i;
        }

        /**
         * A text list of rows h high: rows visible at once, the counter that picks the selected row
         * (-1 none), drawn in place in selectedColor.
         */
        public static Item list(int x, int y, int w, int h, int color, int selectedColor, int rows,
                                int counter, String... texts) {
            Item i = new Item(4, x, y, w, h);
            // The same block as SysuiScene.list, but with vertical fixed to true and spacing and
            // align fixed to 0.
            i.block.s(x, y).i(color).i(selectedColor).z(true).s(0, 0, rows, counter, texts.length);
            for (String t : texts) {
                i.block.utf(t);
            }
            return i;
        }

        /** A colour band of the given size, from one colour to the other. */
        public static Item gradient(int x, int y, int w, int h, int from, int to, int bands) {
            Item i = new Item(8, x, y, w, h);
            i.block.i(from).i(to).z(true).s(bands);
            return i;
        }

        /** Wrapped text clipped to its box; the counter (-1 none) scrolls it by lineStep. */
        public static Item text(int x, int y, int w, int h, String text, int color, int counter,
                                int lineStep) {
            Item i = new Item(9, x, y, w, h);
            // Block: the text, the colour, a zero, the box again, lineStep, a flag for "no
            // counter", then the counter itself, which is written even when it is -1.
            i.block.utf(text).i(color).s(0, x, y, w, h, lineStep).z(counter < 0).s(counter);
            return i;
        }

        public static Item text(int x, int y, int w, int h, String text, int color) {
            return text(x, y, w, h, text, color, -1, 0);
        }

        /** Plays sequence seq of animation set anim. */
        public static Item anim(int x, int y, int anim, int seq) {
            // The box size is written as 0 by 0.
            Item i = new Item(10, x, y, 0, 0);
            i.block.s(anim, seq);
            return i;
        }

        /** Bars: count bars of one colour, orientation 0 up, 1 down, 2 left, 3 right. */
        public static Item bars(int x, int y, int w, int h, int color, int count, int orientation) {
            Item i = new Item(11, x, y, w, h);
            i.block.i(color).z(false).s(count, orientation, 1);
            return i;
        }

        /**
         * An icon list: cells w x h from an image (cell k at row offsets[k]), columns per row,
         * rows visible, counter, and texts beside the icons; the selected entry is drawn in place in
         * selectedColor.
         */
        public static Item icons(int x, int y, int w, int h, int image, int columns, int rows,
                                 int counter, int color, int selectedColor, int[] offsets,
                                 String... texts) {
            Item i = new Item(16, x, y, w, h);
            // Position and zeros first, then columns, rows and counter with fixed zeros between
            // them, then the two colours.
            i.block.s(image, x, y, 0, 0, 0, 0, columns, 0, 0, rows, counter, 0).i(color).i(selectedColor);
            // Offsets and texts each carry their own count, so the two arrays may differ in
            // length.
            i.block.s(offsets.length).s(offsets).s(texts.length);
            for (String t : texts) {
                i.block.utf(t);
            }
            return i;
        }
    }

    /** Big-endian writer in the layout DataInputStream reads. */
    public static class Bytes {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Each value takes two bytes, high byte first. Only the low 16 bits survive, so -1 becomes
         * 0xFFFF and values above 32767 wrap negative on a signed read.
         */
        public Bytes s(int... values) {
            try {
                for (int v : values) {
                    out.writeShort(v);
                }
            } catch (IOException e) {
                // DataOutputStream declares IOException; wrapping it lets the writers chain calls
                // without throws clauses.
                throw new RuntimeException(e);
            }
            return this;
        }

        public Bytes i(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        public Bytes l(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        /**
         * Writes straight to the byte buffer and keeps only the low 8 bits of each value. Mixing
         * these calls with out's calls keeps the byte order, because DataOutputStream does not
         * buffer.
         */
        public Bytes b(int... values) {
            for (int v : values) {
                bytes.write(v);
            }
            return this;
        }

        public Bytes z(boolean v) {
            return b(v ? 1 : 0);
        }

        /**
         * writeUTF writes a two-byte length, then modified UTF-8; a text longer than 65535 encoded
         * bytes fails here as a RuntimeException.
         */
        public Bytes utf(String v) {
            try {
                out.writeUTF(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        public Bytes raw(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        public byte[] bytes() {
            // Returns a fresh copy, so later writes do not change a block already taken.
            return bytes.toByteArray();
        }

        public void save(File file) throws IOException {
            // Writes the whole buffer in one call.
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(bytes());
            }
        }
    }
}
