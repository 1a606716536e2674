/**
 * One item found by Game.itemsInRange: its item index and the icon its item actor shows.
 */
public final class DropEntry {
    public int index;
    public int icon;

    /**
     * Game.itemsInRange fills icon from the item's icon when it builds the list.
     */
    public DropEntry(int index, int icon) {
        this.index = index;
        this.icon = icon;
    }
}
