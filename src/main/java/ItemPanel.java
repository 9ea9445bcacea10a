/*
 * Builds a panel of SceneItem widgets from a binary layout stream and fills them with game data
 * such as hero gauges, equipment lists, shop prices, battle markers and quest pages. load reads
 * the panel geometry, the cursor counter array and its index lists, then creates each SceneItem
 * and links it back to this panel; buildImages runs afterwards to attach images, and paint turns a
 * time value into a frame, steps the cursor counters from key state and draws every item. Most
 * setters address items by fixed position, so each assumes a layout whose items sit at those
 * indices. cursor is shared state: paint changes it, and setOptions, setHints, reset, cycleIndex,
 * showSkills and updateCurrentPrice read or write its entries.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemPanel {
    /**
     * Passed to every SceneItem created in load; the panel itself draws only through those items.
     */
    public GameCanvas owner;
    /**
     * Stays null until load runs and becomes null again after dispose; every method except dispose
     * dereferences it without a check.
     */
    public SceneItem[] items = null;
    /**
     * left, top, width and height are read as signed 16-bit values; height also bounds the frame
     * that paint hands to each item.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    public int gap;
    public boolean horizontal;
    /**
     * Chooses in paint whether the frame wraps around height + 1 or is held within 0..height.
     */
    public boolean cyclic;
    public boolean selectable;
    /**
     * Counters whose length comes from the stream and which start at 0; paint steps the entries
     * named by incIndices and decIndices, and several setters reset or read cursor[0].
     */
    public int[] cursor;
    /**
     * Each entry is a position in cursor, so every value must be below cursor.length or paint
     * throws when its key group fires.
     */
    public int[] incIndices;
    public int[] decIndices;
    /**
     * When false, paint still draws all items but skips the key handling that changes cursor.
     */
    public boolean active = true;
    /**
     * Whether a key may end this panel early while ImageBank.play plays it. False on the cover
     * menu (GameController.loadCover).
     */
    public boolean closable = true;
    /**
     * Template ids kept by the last setEquipList call, in the same order as the names it puts in
     * items[1].texts after the first entry.
     */
    public short[] entries = null;
    /**
     * Scratch value for updateRowBars, holding a bar width between 0 and 46.
     */
    public int gauge = 0;
    /**
     * Scratch text buffer used by updateRowBars; it is set to null after the first of its two uses
     * in each row.
     */
    public StringBuffer buffer;
    /**
     * Indexed by state - 1 in showQuest.
     */
    private static final String[] statusLabels = { "未完成", "已完成" };
    private int focusIndex = -1;
    
    /**
     * Only stores the owner; items, cursor and the index arrays stay null until load.
     */
    public ItemPanel(GameCanvas owner) {
        this.owner = owner;
    }
    
    // 加载方法
    public void load(DataInputStream stream) throws Exception {
        // The stream order is fixed: five shorts of geometry, three flags, the cursor length, the
        // two index lists each preceded by its count, then the item count followed by each item's
        // own data.
        try {
            this.left = (short)stream.readShort();
            this.top = (short)stream.readShort();
            this.width = (short)stream.readShort();
            this.height = (short)stream.readShort();
            this.gap = (short)stream.readShort();
            this.horizontal = stream.readBoolean();
            this.cyclic = stream.readBoolean();
            this.selectable = stream.readBoolean();
            // Only the length is read from the stream for cursor; a negative count throws
            // NegativeArraySizeException, which the catch below prints and swallows.
            this.cursor = new int[stream.readShort()];
            for (int i = 0; i < this.cursor.length; ++i) {
                this.cursor[i] = 0;
            }
            this.incIndices = new int[stream.readShort()];
            for (int i = 0; i < this.incIndices.length; ++i) {
                this.incIndices[i] = (short)stream.readShort();
            }
            this.decIndices = new int[stream.readShort()];
            for (int i = 0; i < this.decIndices.length; ++i) {
                this.decIndices[i] = (short)stream.readShort();
            }
            this.items = new SceneItem[stream.readShort()];
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i] = new SceneItem(this.owner);
                // The back reference is set before the item reads its own data from the same
                // stream.
                this.items[i].state = this;
                this.items[i].load(stream);
            }
        }
        catch (java.lang.Exception ex) {
            // Any failure is printed and swallowed, so the caller cannot tell a finished load from
            // one that stopped part way, and any slots of items not yet reached stay null.
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Releases every item and drops the array; a second call returns at once because items is
     * already null.
     */
    public void dispose() {
        if (this.items == null) {
            return;
        }

        for (int index = 0; index < this.items.length; ++index) {
            this.items[index].release();
        }
        this.items = null;
    }
    
    // 释放图像资源方法
    public void unloadImages() {
        // Only drops the image references; buildImages can attach them again later, and items must
        // not be null.
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].image = null;
        }
    }

    // 构建图像
    public void buildImages() {
        // An item with an imageIndex shares the preloaded ImageBank image; a type 8 item with no
        // index gets a new image of its own size painted as itemCount colour bands; any other item
        // keeps whatever image it had.
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i].imageIndex != -1) {
                this.items[i].image = ImageBank.images[this.items[i].imageIndex];
            }
            else if (this.items[i].type == 8) {
                // The bands are blended by lerpColor from color to selectedColor; with itemCount 0
                // the loop never runs and the new image stays unpainted.
                this.items[i].image = Image.createImage(this.items[i].width, this.items[i].height);

                // Band positions use integer division: for a horizontal item of width 100 and
                // itemCount 4, band j starts at j * 100 / 4, that is 0, 25, 50 and 75, each 25
                // pixels wide.
                for (int j = 0, start = 0; j < this.items[i].itemCount; ++j) {
                    int color = this.items[i].lerpColor(j, this.items[i].itemCount, this.items[i].color, this.items[i].selectedColor);
                    Graphics graphics = this.items[i].image.getGraphics();
                    graphics.setColor(color);
                    // vertical picks horizontal stripes stacked down the item; otherwise the
                    // stripes stand side by side across it.
                    if (this.items[i].vertical) {
                        graphics.fillRect(0, j * this.items[i].height / this.items[i].itemCount, this.items[i].width, this.items[i].height / this.items[i].itemCount);
                    }
                    else {
                        graphics.fillRect(j * this.items[i].width / this.items[i].itemCount, 0, this.items[i].width / this.items[i].itemCount, this.items[i].height);
                    }
                }
            }
        }
    }

    
    // 绘制方法
    public void paint(Graphics graphics, long time, int startY) {
        int frame = 0;
        
        // 如果是循环模式，则以总高度取模，否则限制为0到总高度之间
        if (this.cyclic) {
            // Java's % keeps the sign of the dividend, so frame lies in [0, height] only for
            // non-negative time. For example, with height 100 and time 250, frame is 250 % 101 = 48.
            frame = (int)time % (this.height + 1);
        }
        else {
            // For example, with height 100 a time of 250 gives frame 100 and a negative time gives
            // 0, so the last frame holds once time passes height.
            frame = MathUtil.clamp((int)time, 0, this.height);
        }
        
        // 处理按键输入，更新索引
        if (this.active) {
            // 处理第一组按键
            if (GameCanvas.isPressed(68)) {
                for (int i = 0; i < this.incIndices.length; ++i) {
                    if (GameCanvas.isPressed(64)) {
                        this.cursor[this.incIndices[i]]--;
                    }
                    else {
                        this.cursor[this.incIndices[i]]++;
                    }
                }
            }
            // 处理第二组按键
            if (GameCanvas.isPressed(17)) {
                // Same stepping as above for the entries listed in decIndices, with key code 1
                // choosing the decrease.
                for (int i = 0; i < this.decIndices.length; ++i) {
                    if (GameCanvas.isPressed(1)) {
                        this.cursor[this.decIndices[i]]--;
                    }
                    else {
                        this.cursor[this.decIndices[i]]++;
                    }
                }
            }
        }
        
        // 设置平移坐标，使用当前平移值的相反数
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        // 绘制所有项目
        for (int i = 0; i < this.items.length; ++i) {
            // Every item receives the same frame and the panel height, so all items animate in
            // step.
            this.items[i].paint(graphics, frame, this.height, 0);
        }
        
        // 恢复平移设置为零
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }
    
    // 设置激活状态
    public void setActive(boolean active) {
        // Affects only the key handling in paint; drawing continues either way.
        this.active = active;
    }
    
    // 设置文本方法
    public void setMessage(String text) {
        // wrappedLines is cleared together with text so no lines wrapped from the earlier text
        // remain with the new one.
        this.items[2].text = text;
        this.items[2].wrappedLines = null;
    }
    
    /**
     * Items 0 and 1 must already have an offsets array of at least one element, since only slot 0
     * is written with the unit kind.
     */
    public void setHero(Unit unit) {
        this.items[0].offsets[0] = unit.kind;
        this.items[1].offsets[0] = unit.kind;
        
        StringBuffer buffer = new StringBuffer();
        // The clamp is written back into the unit, so calling this also changes currentStats[5];
        // when maxStats[5] is 0 the value becomes 0.
        unit.currentStats[5] = MathUtil.clamp(unit.currentStats[5], 0, unit.maxStats[5]);
        buffer.append(unit.currentStats[5]);
        buffer.append('/');
        buffer.append(unit.maxStats[5]);
        // The text current/max becomes digit codes with '/' as 10, so 45/120 yields 4,5,10,1,2,0.
        this.items[2].offsets = parseDigits(buffer.toString());
        
        int width1 = 0;
        if (unit.maxStats[5] != 0) {
            // Bar width scales to 70 pixels with integer division, e.g. 45 * 70 / 120 = 26; a zero
            // maximum leaves the width at 0.
            width1 = unit.currentStats[5] * 70 / unit.maxStats[5];
        }
        
        width1 = MathUtil.clamp(width1, 0, 70);
        
        // Items 9 to 12 share the first bar width and are hidden when it is 0 so no empty bar is
        // drawn.
        for (int j = 0; j < 4; ++j) {
            this.items[9 + j].width = (short)width1;
            if (width1 == 0) {
                this.items[9 + j].hasRange = false;
            }
            else {
                this.items[9 + j].hasRange = true;
            }
        }
        buffer.delete(0, buffer.length());
        // Energy is clamped into the unit the same way, then shown on item 3 and drawn as a bar on
        // items 5 to 8.
        unit.energy = MathUtil.clamp(unit.energy, 0, unit.maxEnergy);
        buffer.append(unit.energy);
        buffer.append('/');
        buffer.append(unit.maxEnergy);
        
        this.items[3].offsets = parseDigits(buffer.toString());
        
        int width2 = 0;
        if (unit.maxEnergy != 0) {
            width2 = unit.energy * 70 / unit.maxEnergy;
        }
        
        width2 = MathUtil.clamp(width2, 0, 70);
        for (int k = 0; k < 4; ++k) {
            this.items[5 + k].width = (short)width2;
            if (width2 == 0) {
                this.items[5 + k].hasRange = false;
            }
            else {
                this.items[5 + k].hasRange = true;
            }
        }
        // Item 4 shows the level as digit codes.
        this.items[4].offsets = parseDigits(String.valueOf(unit.level));
    }
    
    // 设置选中状态
    public void setHighlight(boolean highlighted) {
        // Only the first four items are touched.
        for (int i = 0; i < 4; ++i) {
            this.items[i].hasWave = highlighted;
        }
    }
    
    // 更新属性信息
    public void setStats(Unit unit) {
        // Items 0 to 2 show maxStats[0..2] as they are, while items 3 and 4 show maxStats[3] and
        // maxStats[4] divided by 100, so 1250 shows as 12; item 5 shows maxRage.
        this.items[0].offsets = parseDigits(String.valueOf(unit.maxStats[0]));
        this.items[1].offsets = parseDigits(String.valueOf(unit.maxStats[1]));
        this.items[2].offsets = parseDigits(String.valueOf(unit.maxStats[2]));
        this.items[4].offsets = parseDigits(String.valueOf(unit.maxStats[4] / 100));
        this.items[3].offsets = parseDigits(String.valueOf(unit.maxStats[3] / 100));
        this.items[5].offsets = parseDigits(String.valueOf(unit.maxRage));
        
        this.items[6].texts = new String[5];
        // Five equipment slots are listed; a slot holding -1 shows an empty string, and
        // unit.equipIds must have at least five entries.
        for (int i = 0; i < this.items[6].texts.length; ++i) {
            this.items[6].texts[i] = "";
            if (unit.equipIds[i] != -1) {
                this.items[6].texts[i] = ItemTemplate.all[unit.equipIds[i]].name;
            }
        }
    }
    
    // 更新选项框
    public void setOptions(String[] options) {
        this.items[2].texts = options;
        // Resetting cursor[0] keeps the selection inside the new list even when it is shorter than
        // the previous one.
        this.cursor[0] = 0;
    }
    
    // 过滤装备项方法
    public void setEquipList(int category, short[] ids, Unit unit) {
        // Two passes over ids: the first counts the matching templates so entries can be sized
        // exactly, the second fills it.
        int count = 0;
        ItemTemplate item = null;
        
        // 计数符合条件的装备
        for (int i = 0; i < ids.length; ++i) {
            item = ItemTemplate.all[ids[i]];
            // This condition must stay identical to the one in the second pass below. The first
            // pass sizes entries, so any difference would overflow it or leave trailing zero ids.
            if (category == item.slot && (item.gender == 2 || item.gender == unit.gender) && (item.owner == 4 || item.owner == unit.kind) && item.minLevel <= unit.level) {
                ++count;
            }
        }
        
        // 创建符合条件的物品索引数组
        this.entries = new short[count];
        // list is shifted by one against entries: list[k] names entries[k - 1]. showEquipCompare relies
        // on this through ids[index - 1] and index 0.
        String[] list = new String[count + 1]; // 增加一项用于显示"卸下装备"选项
        
        list[0] = "卸下装备"; // 设置第一个选项为"卸下装备"
        int index = 0;
        
        // 填充符合条件的装备列表
        for (int i = 0; i < ids.length; ++i) {
            item = ItemTemplate.all[ids[i]];
            if (category == item.slot && (item.gender == 2 || item.gender == unit.gender) && (item.owner == 4 || item.owner == unit.kind) && item.minLevel <= unit.level) {
                // index is incremented after storing into entries, so the name lands one place
                // later in list; with two matches, entries holds them at 0 and 1 while list holds
                // them at 1 and 2.
                this.entries[index++] = ids[i];
                list[index] = ItemTemplate.all[ids[i]].name;
            }
        }
        
        // 将装备列表应用到界面项目中
        this.items[1].texts = list;
    }
    
    /**
     * index follows the list built by setEquipList: 0 compares against removing the equipment, and
     * any other value k compares against ids[k - 1], so ids must be that same filtered array.
     */
    public void showEquipCompare(Unit unit, int slot, short[] ids, int index) {
        int[] current = new int[5]; // 存储当前选中装备的属性值
        
        // 根据是否装备了物品来获取当前装备的属性
        if (unit.equipIds[slot] == -1) {
            // 如果没有装备，则属性全为0
            for (int i = 0; i < 5; ++i) {
                current[i] = 0;
            }
        } else {
            // 获取当前装备的所有属性
            Item item = ItemTemplate.all[unit.equipIds[slot]];
            for (int i = 0; i < 5; ++i) {
                current[i] = item.rawStats[i];
            }
        }
        
        int[] next = new int[5]; // 存储新选中装备的属性值
        
        // 根据索引确定新装备的属性
        if (index == 0) {
            // 索引为0表示卸下装备
            for (int i = 0; i < 5; ++i) {
                next[i] = 0;
            }
        } else {
            // 获取新装备的所有属性
            Item item = ItemTemplate.all[ids[index - 1]];
            for (int i = 0; i < 5; ++i) {
                next[i] = item.rawStats[i];
            }
        }
        
        // 计算每个属性的变化值并更新UI项目
        for (int i = 0; i < 5; ++i) {
            int delta = 0;
            
            // 第4项和第5项属性的差值按百分之一显示
            if (i == 4 || i == 3) {
                // Integer division truncates toward zero, so a change of 250 shows as 2 and a
                // change of -150 as -1; a change under 100 on these two stats rounds to 0 and
                // hides the item.
                delta = (next[i] - current[i]) / 100;
            } else {
                delta = next[i] - current[i];
            }
            
            // 根据变化值决定是否显示该项
            if (delta == 0) {
                // Items 0 to 4 each show one stat change, and any stat whose change is 0 is hidden
                // rather than shown as zero.
                this.items[i].hasRange = false;
            } else {
                this.items[i].hasRange = true;
                this.items[i].offsets = MathUtil.numberCodes(delta);
            }
        }
    }
    
    /**
     * Items 0 to 7 hold one marker per battle slot and items 8 to 15 a second marker for the same
     * slots; slots 0 to 2 are allies and slots 3 to 7 are foes 0 to 4.
     */
    public void updateTeamSlots(Battle battle) {
        // 遍历界面项，初始化为不可见状态
        for (int i = 0; i < 8; ++i) {
            this.items[i].hasRange = false;
            // Both markers of each slot start hidden on every call.
            this.items[i + 8].hasRange = false;
            
            if (i < 3) {
                // 处理我方单位
                if (i < (0 + battle.allies.count)) {
                    Entity entity = battle.allies.entries[i];
                    
                    if (entity.active) {
                        this.items[i + 8].hasRange = true;
                    }
                    
                    // 设置我方单位标记的UI位置
                    this.items[i + 8].originX = (short)(entity.position.x - this.items[i + 8].srcX - 3);
                    this.items[i + 8].originY = (short)(entity.position.y - this.items[i + 8].srcY - entity.spriteHeight - 3);
                    
                    // 设置我方单位的位置
                    this.items[i].originX = (short)(entity.position.x - entity.spriteWidth / 2);
                    this.items[i].originY = (short)(entity.position.y - entity.spriteHeight - 3);
                }
            } else {
                // 处理敌方单位
                int foeIndex = i - 3;
                // Foe slots read entries 0 to 4 whatever foes.count is, so the entries array must
                // hold five non-null entities; positions change only for active foes.
                Entity entity = battle.foes.entries[foeIndex - 0];
                
                if (battle.foes.entries[foeIndex - 0].active) {
                    this.items[i + 8].hasRange = true;
                    
                    // 设置敌方单位标记的UI位置
                    this.items[i + 8].originX = (short)(entity.position.x - this.items[i + 8].srcX - 3);
                    this.items[i + 8].originY = (short)(entity.position.y - this.items[i + 8].srcY - entity.spriteHeight - 3);
                    // 设置敌方单位的位置
                    this.items[i].originX = (short)(entity.position.x - entity.spriteWidth / 2);
                    this.items[i].originY = (short)(entity.position.y - entity.spriteHeight - 3);
                }
            }
        }
    }
    
    /**
     * Each of up to three ally rows uses 18 consecutive items starting at i * 18; all 18 are shown
     * first, then the gauges hide themselves when empty.
     */
    public void updateRowBars(Battle battle) {
        // 遍历所有队伍中的单位
        for (int i = 0; i < 3; ++i) {
            if (i < battle.allies.count) {
                // 设置该单位对应的所有UI元素可见
                for (int j = 0; j < 18; ++j) {
                    this.items[0 + i * 18 + j].hasRange = true;
                }
                
                Unit curUnit = (Unit)battle.allies.entries[0 + i];
                
                // 更新第一条状态条
                gauge = 0;
                // Clamping writes back into the unit, just as setHero does.
                curUnit.currentStats[5] = MathUtil.clamp(curUnit.currentStats[5], 0, curUnit.maxStats[5]);
                if (curUnit.maxStats[5] != 0) {
                    // These bars scale to 46 pixels, e.g. 30 of 60 gives 23.
                    gauge = curUnit.currentStats[5] * 46 / curUnit.maxStats[5];
                }
                
                // 设置第一条状态条的显示宽度
                for (int j = 0; j < 4; ++j) {
                    // A zero gauge only hides the four bar items and keeps their previous width.
                    if (gauge == 0) {
                        this.items[0 + i * 18 + 8 + j].hasRange = false;
                    } else {
                        this.items[0 + i * 18 + 8 + j].width = (short)gauge;
                    }
                }
                
                // 更新第二条状态条
                gauge = 0;
                curUnit.energy = MathUtil.clamp(curUnit.energy, 0, curUnit.maxEnergy);
                if (curUnit.maxEnergy != 0) {
                    gauge = curUnit.energy * 46 / curUnit.maxEnergy;
                }
                
                // 设置第二条状态条的显示宽度
                for (int j = 0; j < 4; ++j) {
                    if (gauge == 0) {
                        this.items[0 + i * 18 + 12 + j].hasRange = false;
                    } else {
                        this.items[0 + i * 18 + 12 + j].width = (short)gauge;
                    }
                }
                
                // 更新第一组数值显示
                this.buffer = new StringBuffer();
                this.buffer.append(curUnit.currentStats[5]);
                this.buffer.append('/');
                this.buffer.append(curUnit.maxStats[5]);
                // Row items 6 and 7 show the two current/max pairs as digit codes, item 16 the
                // unit kind and item 17 the unit index plus one.
                this.items[0 + i * 18 + 6].offsets = parseDigits(this.buffer.toString());
                this.buffer = null;
                
                // 更新第二组数值显示
                this.buffer = new StringBuffer();
                this.buffer.append(curUnit.energy);
                this.buffer.append('/');
                this.buffer.append(curUnit.maxEnergy);
                this.items[0 + i * 18 + 16].offsets = new int[]{curUnit.kind};
                this.items[0 + i * 18 + 7].offsets = parseDigits(this.buffer.toString());
                this.items[0 + i * 18 + 17].offsets = parseDigits(String.valueOf(curUnit.index + 1));
            } else {
                // 如果队伍数量不足，则隐藏该队伍对应的UI元素
                for (int j = 0; j < 18; ++j) {
                    // Rows beyond allies.count are hidden in full.
                    this.items[0 + i * 18 + j].hasRange = false;
                }
            }
        }
    }
    
    /**
     * 解析字符串为整数数组的私有方法
     * @param s 输入的字符串
     * @return 解析后的整数数组
     */
    private int[] parseDigits(String s) {
        // Each character maps to one code: '/' to 10, digits to 0..9, and any other character,
        // such as '-', to 0 because a new int array starts zeroed; "45/120" gives 4,5,10,1,2,0 and
        // "-3" gives 0,3.
        int[] digits = new int[s.length()];
        
        // 遍历字符串中的每个字符
        for (int i = 0; i < digits.length; ++i) {
            char c = s.charAt(i);
            
            // 根据字符类型进行转换
            switch (c) {
                case '/':
                    digits[i] = 10;  // 将'/'字符映射为整数10
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    digits[i] = c - '0';  // 将数字字符转换为对应的整数值
                    break;
            }
        }
        
        return digits;
    }
    
    // 在地图上布置我方和敌方单位的图标方法
    public void layoutSlots(SceneItem[] src, Battle battle) {
        // count is the next free item index; markers are packed from item 0 in order of allies
        // then foes.
        int count = 0; 
        
        // 首先隐藏所有现有的UI元素
        for (int i = 0; i < this.items.length; ++i) {
            // Every item starts hidden, so an entity whose flags are 0 leaves no marker.
            this.items[i].hasRange = false;
        }

        // 处理我方单位
        for (int i = 0; i < battle.allies.count; ++i) {
            // Ally i takes its position from src[i] and foe i from src[i + 3], the same slot
            // layout that updateTeamSlots uses.
            count = this.placeMarker(src, battle.allies.entries[i], count, i);
        }

        // 处理敌方单位
        for (int i = 0; i < battle.foes.count; ++i) {
            count = this.placeMarker(src, battle.foes.entries[i], count, i + 3);
        }

        MathUtil.clamp(count, 0, this.items.length);
    }

    /**
     * Returns the next free item index: index + 1 when a marker was placed, index unchanged when
     * flags are 0; items must have room for every flagged entity.
     */
    private int placeMarker(SceneItem[] src, Entity entity, int index, int srcIndex) {
        // 检查该实体是否有状态标志
        if (entity.flags != 0) {
            // 设置该UI元素为可见状态
            this.items[index].hasRange = true;

            // 根据标志和数值生成对应的图标编码数组
            this.items[index].offsets = buildCountIcon(entity.flags, entity.lastChange);

            // 设置图标相对于源元素的位置偏移
            this.items[index].originX = src[srcIndex].originX;
            this.items[index].originY = src[srcIndex].originY;
            // selOffsetX and selOffsetY take the same origin as the resting position.
            this.items[index].selOffsetX = src[srcIndex].originX;
            this.items[index].selOffsetY = src[srcIndex].originY;

            // 设置移动动画的初始位置
            this.items[index].moveX0 = src[srcIndex].originX;
            // The marker starts 10 pixels above the slot and moves down to it.
            this.items[index].moveY0 = (short)(src[srcIndex].originY - 10); // 从上方开始移动
            this.items[index].hasMove = true; // 启用移动动画
            // indexVar -1 keeps the marker from reading a cursor entry.
            this.items[index].indexVar = -1;

            ++index;
        }

        return index;
    }

    /**
     * Returns display codes: DODGED alone decides the result, otherwise a prefix code followed by
     * up to four digit codes.
     */
    private int[] buildCountIcon(int flags, int value) {
        // 带有0x2标志时使用固定的图标序列
        if ((flags & Entity.DODGED) != 0) {
            return new int[] { 13, 14, 15, 16 };
        }

        // 将数值转换为数字数组，并限制范围在0-9999之间
        int[] digits = parseDigits(String.valueOf(MathUtil.clamp(Math.abs(value), 0, 9999)));

        // 创建结果数组，长度为数字位数加1（用于放置前缀图标）
        int[] result = new int[digits.length + 1];

        // 将数字部分复制到结果数组中，起始位置偏移1个位置
        MathUtil.arraycopy(digits, 0, result, 1, result.length - 1);

        // 根据不同的状态标志设置前缀图标
        if ((flags & Entity.HEALED) != 0 || (flags & Entity.ENERGY) != 0 || (flags & Entity.BUFFED) != 0) {
            // With no HEALED, ENERGY or BUFFED flag, -350 becomes 12,3,5,0.
            result[0] = 11; // 带有0x8、0x40或0x80标志时的前缀图标
        } else {
            result[0] = 12; // 其他情况的前缀图标
        }

        return result;
    }
    
    // 刷新状态条显示
    public void refreshRageGauge() {
        // Each active ally overwrites items 2 and 3, so the last active ally in entry order is the
        // one shown; maxRage must be non-zero.
        for (int i = 0; i < Battle.current.allies.count; ++i) {
            if (Battle.current.allies.entries[i].active) {
                Unit member = (Unit) Battle.current.allies.entries[i];
                
                // 根据当前值计算状态条的裁剪起点
                this.items[2].srcY = (short) ((member.maxRage - member.rage) * this.items[2].height / member.maxRage);
                // 设置状态条显示部分的高度
                this.items[2].srcHeight = (short) (this.items[2].height - this.items[2].srcY);
                // 更新数值文本显示
                this.items[3].offsets = parseDigits(String.valueOf(member.rage));
            }
        }
    }

	public int cycleIndex(int delta) {
		// Wraps by adding the length once, so with 5 codes a delta of -1 gives 4 and 5 gives 0; a
		// delta below -length stays negative.
		int index = (delta + this.items[6].offsets.length)
				% this.items[6].offsets.length;
		// The result goes into the cursor entry that item 6 names through indexVar, so that item
		// reads back the same index.
		this.cursor[this.items[6].indexVar] = index;
		return index;
	}
    
    // 更新目标信息
    public void setTargetInfo(Entity entity) {
        // null hides both the name and the icon item; otherwise both are shown and refilled.
        if (entity == null) {
            // 如果输入为空，则隐藏相关UI元素
            this.items[0].hasRange = false;
            this.items[1].hasRange = false;
        } else {
            this.items[0].hasRange = true;
            this.items[1].hasRange = true;
            
            // 设置名称显示
            this.items[0].text = entity.name;
            this.items[0].wrappedLines = null;
            
            // 设置图标索引
            this.items[1].offsets = entity.getIconCodes();
        }
    }
    
    // 更新名字显示框
    public void setNameLabel(String s) {
        if (s == null) {
            this.items[0].hasRange = false;
            return;
        }
        this.items[0].hasRange = true;
        SceneItem label = this.items[0];
        
        // 设置名字宽度和文本内容
        label.width = (short) (GameCanvas.font.stringWidth(s) + 20);
        this.items[0].wrappedLines = null;
        this.items[0].text = s;
    }
    
    // 显示技能消耗
    public void showSkillCost(int index) {
        // A fresh one-element offsets array replaces item 0's codes, holding the record mode as
        // the icon choice.
        ItemTable record = ItemTable.all[index];
        this.items[0].offsets = new int[1];
        
        // 根据记录模式设置显示内容
        this.items[0].offsets[0] = record.mode;
        if (record.mode == 0) {
            // 模式0 - 显示第3项变化值
            this.items[1].offsets = this.parseDigits(String.valueOf(Math.abs(record.deltas[2])));
        } else {
            // 其他模式 - 显示第5项变化值
            this.items[1].offsets = this.parseDigits(String.valueOf(Math.abs(record.deltas[4])));
        }
    }
    
    // 显示选项对应的价格
    public void showSelectedPrice() {
        // items[0].offsets must already have at least one entry, for example from showSkillCost.
        // cursor[0] indexes party.costs.
        this.items[0].offsets[0] = 3; // 设置显示类型
        
        // 显示当前选中商品的价格
        this.items[1].offsets = this.parseDigits(String.valueOf(Battle.current.costs[this.cursor[0]]));
    }
    
    // 设置第一行文本
    public void setFirstLine(String s) {
        // items[0].texts must already have a first element, since only that element is replaced.
        if (s == null) {
            this.items[0].hasRange = false;
        } else {
            this.items[0].hasRange = true;
            this.items[0].texts[0] = s; // 设置文本内容
            this.items[0].align = 2;      // 设置文本对齐方式
        }
    }
    
    // 设置列标签，并将各列的偏移全部清零
    public void setHints(String[] labels) {
        // Items 0 to 3 each get itemCount equal to the label count and a fresh all-zero offsets
        // array of that length.
        for (int i = 0; i < 4; ++i) {
            this.items[i].itemCount = (short)labels.length;
            int[] offs = new int[labels.length];
            for (int k = 0; k < offs.length; ++k) {
                offs[k] = 0;
            }
            this.items[i].offsets = offs;
        }

        this.items[4].texts = labels;
        // The labels go to item 4 and the selection returns to the first one.
        this.cursor[0] = 0;
    }
    
    // 填充选项，超出上限的项用占位文本代替
    public void setChapters(int limit, String[] labels, String placeholder) {
        // Works on a new array, so replacing entries never changes the caller's labels.
        String[] tmp = new String[labels.length];
        MathUtil.arraycopy(labels, 0, tmp, 0, tmp.length);
        int[] offs = new int[tmp.length];
        for (int k = 0; k < tmp.length; ++k) {
            // Entries up to and including limit keep their label: with limit 2 and five labels,
            // entries 3 and 4 become the placeholder.
            if (k > limit) {
                tmp[k] = placeholder;
            }
            offs[k] = 0;
        }
        this.items[0].texts = tmp;
        this.items[1].offsets = offs;
    }
    
    // 显示当前页（名字、描述）
    public void showStory(int limit, int index, String[] txtA, String[] txtB, String fallbackLabel, String fallbackText) {
        // 如果没有有效的段落索引，则清空相关显示
        if (index < 0) {
            this.items[4].texts[0] = "";
            this.items[5].text = "";
            this.items[5].wrappedLines = null;
            return;
        }

        // 如果有效索引小于等于最大允许值，显示对应的文本内容
        if (index <= limit) {
            this.items[4].texts[0] = txtA[index];
            this.items[5].text = txtB[index];
            this.items[5].wrappedLines = null;
        } else {
            // 否则显示替代文本
            this.items[4].texts[0] = fallbackLabel;
            this.items[5].text = fallbackText;
            this.items[5].wrappedLines = null;
        }
    }
    
    // 设置第四个标签的文本
    public void setText(String s) {
        // Item 4's wrapped copy is cleared so the new text is wrapped afresh.
        this.items[4].text = s;
        this.items[4].wrappedLines = null;
    }
    
    // 显示当前页信息：第i页、标题、描述和状态
    public void showQuest(int page, String[] texts, byte state) {
        // Page 3 gives the label 第3页 in item 6.
        StringBuffer info = new StringBuffer();
        info.append("第");
        info.append(page);
        info.append("页");
        this.items[6].texts[0] = info.toString();
        
        // 设置标题
        this.items[4].texts[0] = texts[0];
        
        // 设置描述
        this.items[5].text = texts[1];
        this.items[5].wrappedLines = null;
        
        // 根据当前状态显示对应的描述文字
        this.items[8].texts[0] = statusLabels[state - 1];
    }
    
    /**
     * 向项目列表中填充物品数据
     * @param showCount 传给setHasNext的参数
     * @param ids 物品ID数组
     * @param counts 物品数量数组
     * @param mode 物品类型模式（0取自ItemTemplate, 1和2取自Action）
     * @param sell 是否计算售价
     */
    public void setList(boolean showCount, short[] ids, short[] counts, int mode, boolean sell) {
        // 根据物品类型创建不同的物品对象数组
        Goods[] goods = new Goods[ids.length];
        
        // Modes other than 0, 1 and 2 leave every goods entry null, which fails at the first name
        // lookup below.
        switch (mode) {
            case 0:
                for (int i = 0; i < goods.length; ++i) {
                    goods[i] = ItemTemplate.all[ids[i]];
                }
                break;
            case 1:
            case 2:
                for (int i = 0; i < goods.length; ++i) {
                    goods[i] = Action.all[ids[i]];
                }
                break;
        }
        
        // 设置物品图标偏移值
        this.items[0].offsets = new int[goods.length];
        for (int i = 0; i < goods.length; ++i) {
            // In mode 0, templates with id 142 or above share icon 7.
            if (mode == 0 && goods[i].id >= 142) {
                // 特殊物品ID使用固定图标
                this.items[0].offsets[i] = 7;
            } else {
                // 正常物品根据基础索引和分组调整图标
                this.items[0].offsets[i] = goods[i].iconIndex + MathUtil.clamp(mode, 0, 1) * 5;
            }
        }
        
        // 设置物品名称文本数组
        this.items[1].texts = new String[goods.length];
        for (int i = 0; i < goods.length; ++i) {
            this.items[1].texts[i] = goods[i].name;
        }
        
        // 设置物品数量文本数组
        StringBuffer sb = new StringBuffer();
        this.items[2].texts = new String[goods.length];
        // Counts fill a texts array sized by goods, so counts must not be longer than ids; each
        // becomes e.g. 3个.
        for (int i = 0; i < counts.length; ++i) {
            sb.append(counts[i]);
            sb.append("个");
            this.items[2].texts[i] = sb.toString();
            sb.delete(0, sb.length());
        }
        
        // 设置价格文本数组
        this.items[3].texts = new String[goods.length];
        // Prices use sellPrice or buyPrice as chosen by sell, e.g. 30银; the buffer is emptied
        // after each entry.
        for (int i = 0; i < goods.length; ++i) {
            if (sell) {
                // 售价
                sb.append(goods[i].sellPrice);
            } else {
                // 买价
                sb.append(goods[i].buyPrice);
            }
            sb.append("银");
            this.items[3].texts[i] = sb.toString();
            sb.delete(0, sb.length());
        }
        
        this.setHasNext(showCount);
    }
    
    /**
     * 设置第五项的翻转方式并显示该项
     * @param show true时不翻转，false时使用ImageSet.transform的结果
     */
    public void setHasNext(boolean show) {
        // Item 4 is made visible in both cases; only its flip changes.
        if (show) {
            this.items[4].flip = 0;
        } else {
            this.items[4].flip = (short)ImageSet.transform(false, true);
        }
        this.items[4].hasRange = true;
    }

    public void setCompact(boolean flag) {
        // Only item 4's visibility changes.
        this.items[4].hasRange = flag;
    }

    /***
     * 隐藏前四项，再显示给定索引的项
     */
    public void setTargets(int[] indices) {
        // The first four items are hidden, then every listed index is shown; an index of 4 or more
        // is shown without being hidden first.
        for (int i = 0; i < 4; ++i) {
            this.items[i].hasRange = false;
        }
        for (int j = 0; j < indices.length; ++j) {
            this.items[indices[j]].hasRange = true;
        }
    }
    
    /**
     * 显示物品总数和总价
     * @param item 物品对象
     * @param count 数量
     * @param isSell 是否为出售模式
     */
    public void showQuantity(Goods item, int count, boolean isSell) {
        // 设置物品名称显示
        this.items[5].texts[0] = item.name;

        // 设置数量显示
        this.items[8].texts[0] = String.valueOf(count);

        // 计算并设置总价
        StringBuffer sb = new StringBuffer();
        if (isSell) {
            // 出售模式计算售价总和
            sb.append(count * item.sellPrice);
        } else {
            // 购买模式计算买价总和
            sb.append(count * item.buyPrice);
        }
        sb.append("银");
        this.items[11].texts[0] = sb.toString();
    }

    public boolean[] getChecked(int length) {
        // Reads the visibility of items 0 to length - 1, so length must not exceed items.length.
        boolean[] flags = new boolean[length];
        for (int i = 0; i < 0 + length; ++i) {
            flags[i] = this.items[i].hasRange;
        }
        return flags;
    }
    
    /***
     * 根据记录编号设置名称列表和对应的图标
     * @param skillIds 记录编号数组
     */
    public void setSkillIcons(int[] skillIds) {
        // Names and icon codes are parallel arrays taken from the same ItemTable records.
        this.items[0].texts = new String[skillIds.length];
        
        for (int i = 0; i < skillIds.length; ++i) {
            this.items[0].texts[i] = ItemTable.all[skillIds[i]].name;
        }

        this.items[0].offsets = new int[skillIds.length];

        for (int j = 0; j < skillIds.length; ++j) {
            this.items[0].offsets[j] = ItemTable.all[skillIds[j]].iconIndex();
        }
    }
    
    public void showSkills(int[] buttonStates, int buttonIndex) {
        // With zero or one state there is nothing to switch to, so the button is hidden.
        if (buttonStates.length <= 1) {
            this.items[buttonIndex].hasRange = false;
        } else {
            this.items[buttonIndex].hasRange = true; // 启用按钮
            
            // The flipped form is used only when cursor[0] is on the last state.
            if (this.cursor[0] != buttonStates.length - 1) {
                // With three states the button stays unflipped while cursor[0] is 0 or 1 and flips
                // when it is 2.
                this.items[buttonIndex].flip = 0;
            } else {
                this.items[buttonIndex].flip = (short)ImageSet.transform(false, true); 
            }
        }
    }
    
    public void showDescription(String label, String detailText) {
        // items[4].texts must already have a first element.
        this.items[4].texts[0] = label; // 设置第一个细节标签
        
        this.items[5].text = detailText; // 设置详细描述文本
        this.items[5].wrappedLines = null; // 清除可能存在的换行文本数组
    }
    
    // 将数值显示到第二项
    public void setMoney(int money) {
        // Item 1 shows the amount as digit codes.
        this.items[1].offsets = parseDigits(String.valueOf(money));
    }
    
    // 更新购买界面上的名称和价格列表
    public void setShopList(short[] actionIds) {
        // Item 8 gets the action names and item 9 the buy prices, one entry per id, in the same
        // order.
        SceneItem nameItem = this.items[8]; // 获取名称项目
        nameItem.texts = null;
        nameItem.texts = new String[actionIds.length];
        
        // 填充名称文本
        for (int i = 0; i < nameItem.texts.length; ++i) {
            nameItem.texts[i] = Action.all[actionIds[i]].name;
        }

        StringBuffer sb = new StringBuffer();
        
        SceneItem priceItem = this.items[9]; // 获取价格项目
        priceItem.texts = null;
        priceItem.texts = new String[actionIds.length];
        
        // 填充价格文本
        for (int j = 0; j < priceItem.texts.length; ++j) {
            sb.delete(0, sb.length());
            sb.append(Action.all[actionIds[j]].buyPrice);
            sb.append("银");
            priceItem.texts[j] = sb.toString();
        }
        // Refreshes the description and next-page indicator for the current cursor[0].
        this.updateCurrentPrice(actionIds);
    }
    
    public void updateCurrentPrice(short[] ids) {
        SceneItem item = this.items[12];
        // Before the text has been wrapped the new description replaces text; once wrapped lines
        // exist, only the first line is overwritten and the others stay.
        if (item.wrappedLines == null) {
            // cursor[0] must be a valid index into ids, or this throws. Callers that pass a
            // shorter list need to reset it first.
            item.text = Action.all[ids[this.cursor[0]]].description;
        } else {
            item.wrappedLines[0] = Action.all[ids[this.cursor[0]]].description;
        }
        SceneItem nextIndicator = this.items[10];
        // The indicator shows while more entries follow: with 4 ids it shows for cursor[0] 0 to 2
        // and hides at 3.
        if (this.cursor[0] < (ids.length - 1)) {
            nextIndicator.hasRange = true;
        } else {
            nextIndicator.hasRange = false;
        }
    }
    
    public void showPurchase(int index, int money, int count) {
        // index selects a position in GameData.shopIds, which in turn names the action.
        Action action = Action.all[GameData.shopIds[index]];
        this.items[5].texts[0] = action.name;
        StringBuffer sb = new StringBuffer();
        this.items[10].texts[0] = String.valueOf(count);
        // The total is price times count, e.g. 30 * 4 gives 120银 in item 11.
        sb.append((action.buyPrice * count));
        sb.append("银");
        this.items[11].texts[0] = sb.toString();
        sb.delete(0, sb.length());
        sb.append(money);
        sb.append("银");
        this.items[12].texts[0] = sb.toString();

        // Money equal to the total already switches both colours of the money line to the first
        // value, the same as money below it.
        if (money <= (action.buyPrice * count)) {
            this.items[12].color = 16711680;
            this.items[12].selectedColor = 16711680;
        } else {
            this.items[12].color = 0;
            this.items[12].selectedColor = 0;
        }
    }
    
    public void showOffer(String path, short mode, Goods item) {
        try {
            // On an IOException the message is printed and item 10 keeps its previous image.
            this.items[10].image = Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        int color = 16711680;
        // Modes 0 and 1 set both the colour and the vertical source offset of items 11 and 12;
        // mode 2 only changes the colour, and any other mode keeps the first colour and the
        // current offsets.
        switch (mode) {
            case 0: {
                color = 16711680;
                this.items[11].srcY = 0;
                this.items[12].srcY = 0;
                break;
            }
            case 1: {
                color = 65535;
                this.items[11].srcY = 10;
                this.items[12].srcY = 10;
                break;
            }
            case 2: {
                color = 16751103;
                break;
            }
        }

        this.items[7].color = color;
        this.items[7].selectedColor = color;
        this.items[8].color = color;
        this.items[17].color = color;
        this.items[17].selectedColor = color;
        this.items[16].color = color;
        this.items[16].selectedColor = color;
        this.items[13].color = color;
        this.items[7].texts[0] = item.name;
        this.items[8].text = item.description;
        this.items[8].wrappedLines = null;
        StringBuffer sb = new StringBuffer();
        sb.append(item.buyPrice);
        sb.append("银");
        this.items[17].texts[0] = sb.toString();
        // The horizontal source offset steps 10 pixels per mode, so mode 2 gives 20.
        this.items[11].srcX = (short)(mode * 10);
        this.items[12].srcX = (short)(mode * 10);
        // initGrid runs after srcX and srcY change so items 11 and 12 use the new source region.
        this.items[11].initGrid();
        this.items[12].initGrid();
    }
    
    public void setPrompt(String s) {
        // Item 6's wrapped lines are cleared together with the text so the old wrapping is not
        // kept.
        this.items[6].text = s; // 设置第六个标签的文本
        
        this.items[6].wrappedLines = null; // 清除可能存在的换行文本数组
    }
    
    public void showRandomTip() {
        // MathUtil.randomInt picks an image index and a caption index separately, so the two are
        // not paired.
        int imageIndex = MathUtil.randomInt(0, GameData.imagePaths.length - 1);
        int textIndex = MathUtil.randomInt(0, GameData.captions.length - 1);

        try {
            this.items[11].texts[0] = GameData.captions[textIndex];
            // The old image is dropped before the load, so if createImage throws, item 12 is left
            // with no image rather than the previous one.
            this.items[12].image = null;
            this.items[12].image = Image.createImage(GameData.imagePaths[imageIndex]);
        } catch (IOException exception) {
        }
    }
    
    /**
     * 更新成员信息的方法
     * @param progress 进度值，用于计算部分属性显示
     * @param count 需要显示的成员数量
     * @param members 成员实体数组，包含需要更新信息的对象
     */
    public void showLevelUp(int progress, int count, Unit[] members) {
        // 遍历所有可能的位置，设置它们的可见性
        for (int slotIndex = 0; slotIndex < 3; ++slotIndex) {
            for (int itemIndex = 0; itemIndex < 15; ++itemIndex) {
                if (slotIndex < count) {
                    this.items[1 + slotIndex * 15 + itemIndex].hasRange = true;
                } else {
                    this.items[1 + slotIndex * 15 + itemIndex].hasRange = false;
                }
            }
        }

        // 遍历实体数组，更新每个成员的信息
        for (int entryIndex = 0; entryIndex < count; ++entryIndex) {
            Unit entity = members[entryIndex];

            // 设置成员名称
            this.items[1 + entryIndex * 15 + 0].texts[0] = ((Item)entity).name;

            int firstValue = 0, secondValue = 0;

            // 处理成员是否已知的情况
            if (!entity.alive) {
                firstValue = 0;
                secondValue = entity.energy;
            } else if (progress <= 0) {
                // 如果进度小于等于0，直接使用当前值
                firstValue = entity.currentStats[5];
                secondValue = entity.energy;
            } else {
                // 根据进度计算相关值，且不超过当前值
                firstValue = MathUtil.clamp((entity.maxStats[5] / 10) * (10 - progress) + entity.savedHp, 0, entity.currentStats[5]);
                secondValue = MathUtil.clamp(entity.maxEnergy / 10 * (10 - progress) + entity.savedEnergy, 0, entity.energy);
            }

            // 设置当前生命值显示
            StringBuffer buffer = new StringBuffer();
            // This clamp also keeps firstValue at 0 when maxStats[5] is 0, so the check below
            // guards the division as well.
            firstValue = MathUtil.clamp(firstValue, 0, entity.maxStats[5]);
            buffer.append(firstValue);
            buffer.append('/');
            buffer.append(entity.maxStats[5]);
            this.items[1 + entryIndex * 15 + 1].offsets = parseDigits(buffer.toString());

            // 计算生命条宽度
            int lifeBarProgress = 0;
            if (firstValue != 0) {
                // Bars here scale to 70 pixels, e.g. 110 of 200 gives 38; row items 7 to 10 hold
                // the health bar and items 3 to 6 the energy bar.
                lifeBarProgress = firstValue * 70 / entity.maxStats[5];
            }
            lifeBarProgress = MathUtil.clamp(lifeBarProgress, 0, 70);

            // 设置生命条值并限制最大值
            for (int j = 0; j < 4; ++j) {
                this.items[1 + entryIndex * 15 + 7 + j].width = (short)lifeBarProgress;
                if (lifeBarProgress == 0) {
                    this.items[1 + entryIndex * 15 + 7 + j].hasRange = false;
                } else {
                    this.items[1 + entryIndex * 15 + 7 + j].hasRange = true;
                }
            }

            // 设置当前攻击力显示
            buffer.delete(0, buffer.length());
            secondValue = MathUtil.clamp(secondValue, 0, entity.maxEnergy);
            buffer.append(secondValue);
            buffer.append('/');
            buffer.append(entity.maxEnergy);
            this.items[1 + entryIndex * 15 + 2].offsets = parseDigits(buffer.toString());

            // 计算攻击力条宽度
            int attackBarProgress = 0;
            if (entity.maxEnergy != 0) {
                attackBarProgress = secondValue * 70 / entity.maxEnergy;
            }
            attackBarProgress = MathUtil.clamp(attackBarProgress, 0, 70);

            // 设置攻击力条值并限制最大值
            for (int j = 0; j < 4; ++j) {
                this.items[1 + entryIndex * 15 + 3 + j].width = (short)attackBarProgress;
                if (attackBarProgress == 0) {
                    this.items[1 + entryIndex * 15 + 3 + j].hasRange = false;
                } else {
                    this.items[1 + entryIndex * 15 + 3 + j].hasRange = true;
                }
            }
        }
    }
    
    /**
     * 显示装备变更前后的属性差异
     * @param oldEquipment 原装备
     * @param newEquipment 新装备
     */
    public void compareItems(ItemTemplate oldEquipment, ItemTemplate newEquipment) {
        // 获取原装备属性值：6项属性加上extra
        int[] originalStats = new int[7];
        if (oldEquipment == null) {
            // 如果原装备为空，所有属性视为0
            for (int i = 0; i < 7; ++i) {
                originalStats[i] = 0;
            }
        } else {
            // 复制原装备的所有属性值
            for (int i = 0; i < 7; ++i) {
                if (i < 6) {
                    originalStats[i] = oldEquipment.rawStats[i];
                } else {
                    originalStats[i] = oldEquipment.extra;
                }
            }
        }
        
        // 获取新装备属性值
        int[] newStats = new int[7];
        for (int i = 0; i < 7; ++i) {
            if (i < 6) {
                newStats[i] = newEquipment.rawStats[i];
            } else {
                newStats[i] = newEquipment.extra;
            }
        }
        
        // 计算属性差异并显示
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 7; ++i) {
            int delta = 0;
            
            // 第4和第5项属性的差值按百分之一计算
            if (i != 4 && i != 3) {
                delta = newStats[i] - originalStats[i];
            } else {
                // Integer division truncates toward zero, so a change of -150 shows as -1 and a
                // change of 99 as +0.
                delta = (newStats[i] - originalStats[i]) / 100;
            }
            
            sb.delete(0, sb.length());
            // 添加正负号前缀
            if (delta >= 0) {
                sb.append("+");
            } else {
                sb.append("-");
            }
            // 添加差值
            sb.append(Math.abs(delta));
            // items[5].texts must already have at least seven elements.
            this.items[5].texts[i] = sb.toString();
        }
    }

    /**
     * Restarts the panel: every counter goes back to 0. GameController calls it on the loading
     * panel before loading begins.
     */
    public void reset() {
        // Only cursor is cleared; the index lists, items and flags keep their values.
        for (int i = 0; i < this.cursor.length; ++i) {
            this.cursor[i] = 0;
        }
    }

}
