/*
 * Runs a trade screen whose pages are the deal codes in deals, each page listing item ids that
 * lines() builds fresh from Game.items, goods and Game.storage. keyPressed moves across pages and
 * lines, and the 5 key hands the page's deal and the chosen id to the static deal(), whose refusal
 * text is kept in note and drawn by paint. open installs the shop on the game screen; close
 * removes it, then advances the waiting actor's script. Money and counts live in Game, so this
 * class keeps only the view state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A shop, trade or storage screen over a paused game: pages of items, each page with one deal that
 * 5 makes on the chosen line. Buying costs the price and is refused without the money or the room;
 * selling gives half the price; storage puts one away or takes one back. Left and right change the
 * page, a soft key closes it and moves the waiting actor's script on.
 */
public final class Shop {
    /**
     * Deal codes; each entry of deals is one of these and also indexes DEALS for its tab label.
     */
    public static final int BUY = 0;
    public static final int SELL = 1;
    public static final int STORE = 2;
    public static final int TAKE = 3;
    private static final String[] DEALS = {"\u4e70", "\u5356", "\u5b58\u5165", "\u53d6\u51fa"};

    public Actor actor;
    /**
     * One deal code per page, in page order; it must not be empty, since paging takes its length
     * as a modulus.
     */
    public int[] deals;
    /**
     * The goods of a BUY or SELL page; null buys anything with a price and sells anything held.
     */
    public short[] goods;
    public int page;
    public int selected;
    /**
     * The last refusal from deal; a successful deal sets it back to null.
     */
    public String note;

    public Shop(Actor actor, int[] deals, short[] goods) {
        this.actor = actor;
        this.deals = deals;
        this.goods = goods;
    }

    public final Shop open() {
        // Returning this lets a new shop be built and opened in one expression.
        Game.screen().shop = this;
        return this;
    }

    public final void close() {
        // The screen's shop is cleared before nextCommand, so a script that opens another shop at
        // once is not undone.
        Game.screen().shop = null;
        if (actor != null) {
            actor.nextCommand();
        }
    }

    /**
     * The item ids of the current page.
     */
    public final int[] lines() {
        int deal = deals[page];
        // Sized for the worst case and trimmed at the end.
        int[] ids = new int[Game.items.length];
        int count = 0;
        for (int id = 0; id < Game.items.length; id++) {
            Item item = Game.items[id];
            // Ids from 40 up and money (icon 9) never appear in a shop.
            if (item == null || id >= 40 || item.icon == 9) {
                continue;
            }
            // Without goods, BUY lists anything priced above zero and other deals list every item;
            // with goods, only the ids named there are listed, on every page.
            boolean listed = goods == null && (deal != BUY || item.price > 0);
            for (int i = 0; goods != null && i < goods.length; i++) {
                listed |= goods[i] == id;
            }
            // BUY needs nothing held, TAKE needs a stored copy, SELL and STORE need one carried.
            boolean have = deal == BUY || (deal == TAKE ? Game.storage[id] > 0 : item.count > 0);
            if (listed && have) {
                ids[count++] = id;
            }
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    public final void keyPressed(int bit) {
        int[] lines = lines();
        if (bit == 1 || bit == 2) {
            // Same wrap as Menu: with 3 deals, left from page 0 gives (0+2)%3 = 2.
            page = (page + (bit == 1 ? deals.length - 1 : 1)) % deals.length;
            selected = 0;
        } else if (bit == 4 && lines.length > 0) {
            selected = (selected + lines.length - 1) % lines.length;
        } else if (bit == 8 && lines.length > 0) {
            selected = (selected + 1) % lines.length;
        } else if (bit == 16 && selected < lines.length) {
            // A success stores null here and clears the last refusal.
            note = deal(deals[page], lines[selected]);
        }
        // A sale or a store can empty a line, so lines() is computed again to pull the selection
        // back in range.
        if (selected >= lines().length) {
            selected = lines().length > 0 ? lines().length - 1 : 0;
        }
    }

    /**
     * Makes one deal on item id; returns why it was refused, or null.
     */
    public static String deal(int deal, int id) {
        Item item = Game.items[id];
        switch (deal) {
            case BUY:
                if (Game.money < item.price) {
                    return "\u91d1\u94b1\u4e0d\u8db3";
                }
                if (!Game.grantItem(id, 1, false)) {
                    return item.name + "\u8fc7\u591a";
                }
                // Money is taken only after grantItem succeeds, so a refusal for having too many
                // leaves it as it was.
                Game.money -= item.price;
                return null;
            case SELL:
                // No count check here: keyPressed only passes ids from lines(), which lists an
                // item for SELL and STORE only while one is carried.
                Game.removeItem(id, 1);
                // Half the price, rounded down: a price of 15 sells for 7.
                Game.addMoney(item.price / 2);
                return null;
            case STORE:
                Game.removeItem(id, 1);
                Game.storage[id]++;
                return null;
            // Any other code is treated as TAKE; the stored count drops only once the item is
            // granted.
            default:
                if (!Game.grantItem(id, 1, false)) {
                    return item.name + "\u8fc7\u591a";
                }
                Game.storage[id]--;
                return null;
        }
    }

    public final void paint(Graphics g, int width, int height) {
        int lineHeight = g.getFont().getHeight();
        // Tab labels are built on each paint from the deal codes.
        String[] pages = new String[deals.length];
        for (int i = 0; i < deals.length; i++) {
            pages[i] = DEALS[deals[i]];
        }
        Menu.paintPanel(g, width, height, 0x102818, 0xc0ffc0, pages, page, 60);
        g.setColor(0xffffff);
        g.drawString("$" + Game.money, width - 16, 28, Graphics.TOP | Graphics.RIGHT);
        int[] lines = lines();
        int y = 32 + lineHeight;
        for (int i = 0; i < lines.length; i++) {
            Item item = Game.items[lines[i]];
            int deal = deals[page];
            // The price shown follows the deal: full for BUY, half for SELL, none for storage.
            String price = deal == BUY ? " $" + item.price : deal == SELL ? " $" + item.price / 2 : "";
            // TAKE shows how many are stored, other deals how many are carried.
            int count = deal == TAKE ? Game.storage[lines[i]] : item.count;
            g.setColor(i == selected ? 0xffd040 : 0xffffff);
            g.drawString((i == selected ? "> " : "  ") + item.name + " x" + count + price, 16, y,
                    Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        if (note != null) {
            g.setColor(0xff8080);
            g.drawString(note, width / 2, height - 30 - lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
