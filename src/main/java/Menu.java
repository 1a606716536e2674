/*
 * Holds the pause menu's state (shown flag, page, chosen line, waiting actor) and turns key bits
 * into paging, item use, equipping and hotkey setting, all through Game's static item, equipment
 * and quest tables. The held-item list is rebuilt from Game.items on every key press and paint, so
 * selected always indexes the current list. open and close pair up: close hands control back by
 * calling nextCommand on the actor given to open. paintPanel draws the framed box and page tabs
 * and is shared with Shop.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu, over a paused game. Page 0 lists the items held: 5 uses a healing item or
 * wears an equipment item, # puts the item in hotkey slot 1. Page 1 shows the equipment: 5 takes
 * the chosen piece off. Page 2 lists the visible quests. Left and right change the page, up and
 * down the line; a soft key closes it, and closing a menu that a script opened moves that script on.
 */
public final class Menu {
    public boolean visible;
    /**
     * The actor whose script waits on this menu; null means close moves no script on.
     */
    public Actor actor;
    public int page;
    public int selected;

    /**
     * Tab labels; their count is how many pages left and right cycle through.
     */
    private static final String[] PAGES = {"\u7269\u54c1", "\u88c5\u5907", "\u4efb\u52a1"};
    /**
     * Labels for page 1, indexed by slot, so Game.equipment must have no more entries than this
     * array.
     */
    private static final String[] SLOTS = {"\u6b66\u5668", "\u8863\u670d", "\u5934\u76d4", "\u978b\u5b50", "\u9970\u54c1"};

    /**
     * Opens on page page; actor's script moves on when it closes.
     */
    public final void open(int page, Actor waiting) {
        visible = true;
        actor = waiting;
        this.page = page;
        selected = 0;
    }

    public final void close() {
        visible = false;
        // actor is cleared before nextCommand runs, so a script that reopens the menu at once
        // keeps its new waiting actor.
        Actor waiting = actor;
        actor = null;
        if (waiting != null) {
            waiting.nextCommand();
        }
    }

    /**
     * The items held, in id order.
     */
    public static Item[] heldItems() {
        // A Timers list collects matches because their number is only known after the scan; null
        // entries and zero counts are skipped.
        Timers held = new Timers();
        for (int i = 0; i < Game.items.length; i++) {
            if (Game.items[i] != null && Game.items[i].count > 0) {
                held.add(Game.items[i]);
            }
        }
        Item[] result = new Item[held.count];
        held.copyInto(result);
        return result;
    }

    private int lineCount() {
        // Lines on the current page: held items, every equipment slot (empty ones too), or every
        // quest, including those paint leaves out.
        return page == 0 ? heldItems().length : page == 1 ? Game.equipment.length : Game.quests.length;
    }

    public final void keyPressed(int bit) {
        // Bits as the class doc pairs them: 1 left, 2 right, 4 up, 8 down, 16 the 5 key, 8192 the
        // # key.
        int lines = lineCount();
        if (bit == 1 || bit == 2) {
            // Adding PAGES.length - 1 steps back without going negative: from page 0, left gives
            // (0+2)%3 = 2 and right gives 1.
            page = (page + (bit == 1 ? PAGES.length - 1 : 1)) % PAGES.length;
            selected = 0;
        } else if (bit == 4 && lines > 0) {
            // Up wraps from the first line to the last: with 4 lines and selected 0, (0+3)%4 = 3;
            // the lines > 0 check keeps the modulo off zero.
            selected = (selected + lines - 1) % lines;
        } else if (bit == 8 && lines > 0) {
            selected = (selected + 1) % lines;
        } else if (bit == 16 && page == 0 && selected < lines) {
            Item item = heldItems()[selected];
            // slot decides the action: an equipment item is put on, anything else is used.
            if (item.slot >= 0) {
                Game.equip(item);
            } else {
                Game.useItem(item);
            }
        } else if (bit == 16 && page == 1) {
            // On page 1 the selected line is the slot number itself, so the piece in that slot is
            // taken off.
            Game.unequip(Game.equipment[selected]);
        } else if (bit == 8192 && page == 0 && selected < lines) {
            // Stores the item's index in Game.items; paint marks with # the item found at that
            // index.
            Game.hotkeys[1] = Game.indexOf(heldItems()[selected]);
        }
        // Using, equipping or paging can shrink the list, so the selection is pulled back to the
        // last line, or 0 when none is left.
        if (selected >= lineCount()) {
            selected = lineCount() > 0 ? lineCount() - 1 : 0;
        }
    }

    /**
     * The panel under a menu or shop: its box and its page names, the current one lit.
     */
    public static void paintPanel(Graphics g, int width, int height, int fill, int border, String[] pages, int page,
            int pageWidth) {
        g.setColor(fill);
        g.fillRect(8, 24, width - 16, height - 48);
        g.setColor(border);
        // One pixel smaller than the fill because drawRect covers width+1 by height+1 pixels.
        g.drawRect(8, 24, width - 17, height - 49);
        for (int i = 0; i < pages.length; i++) {
            g.setColor(i == page ? 0xffd040 : 0x808080);
            g.drawString(pages[i], 20 + i * pageWidth, 28, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g, int width, int height) {
        int lineHeight = g.getFont().getHeight();
        paintPanel(g, width, height, 0x101840, 0xc0c0ff, PAGES, page, 70);
        // Lines start one font height below the tab row drawn at 28.
        int y = 32 + lineHeight;
        int lines = lineCount();
        Item[] held = heldItems();
        for (int i = 0; i < lines; i++) {
            String text;
            if (page == 0) {
                Item item = held[i];
                // The index falls back to 0 only to stay in range; E shows when this item is the
                // one in that slot, and a hotkey of 0 counts as unset, so # never shows for id 0.
                text = item.name + " x" + item.count + (Game.equipment[item.slot >= 0 ? item.slot : 0] == item ? " E" : "")
                        + (Game.hotkeys[1] > 0 && Game.items[Game.hotkeys[1]] == item ? " #" : "");
            } else if (page == 1) {
                text = SLOTS[i] + ": " + (Game.equipment[i] != null ? Game.equipment[i].name : "-");
            } else {
                text = Game.questLine(Game.quests[i]);
            }
            // questLine can give null; such a quest takes no row, so y advances only for drawn
            // lines while i still counts every quest.
            if (text != null) {
                g.setColor(i == selected ? 0xffd040 : 0xffffff);
                g.drawString((i == selected ? "> " : "  ") + text, 16, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }
        if (page == 1) {
            // Critical and dodge are each summed from the base value, the equip value and entries
            // 4 and 5 of equipmentStats, which follow the stats order of Item.
            int[] armour = Game.equipmentStats(Game.equipment);
            g.setColor(0xa0a0ff);
            g.drawString("\u653b " + Game.playerDamage + "  \u66b4 " + (Game.critical + Game.equipCritical + armour[4])
                    + "  \u95ea " + (Game.dodge + Game.equipDodge + armour[5]), 16, height - 30 - lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
