/*
 * Extends Item with shop data: read parses the fields that follow Item's block, and copyFrom
 * copies them after Item's part. A sellPrice of 0 marks goods that cannot be sold, and target
 * decides whom a use from the menu reaches.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Goods – a priced item that shops and bags list (equipment and actions).
 */
public class Goods extends Item {

    public int iconIndex;
    public int buyPrice;
    public int sellPrice;       // 0 = cannot be sold
    /** Use target: 0 one member, 1 targetCount members, 2 the whole team, 3+ not from the menu. */
    public int target;

    public void copyFrom(Item src) {
        super.copyFrom(src);
        Goods g = (Goods) src;
        iconIndex = g.iconIndex;
        buyPrice = g.buyPrice;
        sellPrice = g.sellPrice;
        target = g.target;
    }

    /** Reads the Item block, then s16 iconIndex, s32 buyPrice, s32 sellPrice, s16 target. */
    public void read(DataInputStream in) {
        super.read(in);
        try {
            iconIndex = in.readShort();
            buyPrice = in.readInt();
            sellPrice = in.readInt();
            target = in.readShort();
        } catch (IOException ex) {
        }
    }
}
