/**
 * One line of /items.txt: id, icon, equipment slot (-1 for none), price, hp healed, mp healed, the
 * six stats (attack, defense, hp, mp, critical, dodge), then the name. A skill is a line too: its
 * icon is the player state it starts and its price the mp it takes.
 */
public final class Item {
    public String name;
    /**
     * The action of the item actor that shows it; 9 is money.
     */
    public int icon;
    /**
     * Index into Game.equipment; a negative value makes Menu use the item instead of wearing it.
     */
    public int slot;
    public int price;
    public int healHp;
    public int healMp;
    public int[] stats = new int[6];
    /**
     * How many are held; Menu and Shop list an item only while this is above zero.
     */
    public int count;
    /**
     * 2048: a skill that has been learned (command 69).
     */
    public int flags;

    public Item(String line) {
        // values[0], the id, is not kept; each field is read by its position in the line.
        short[] values = Game.numbers(line);
        icon = values[1];
        slot = values[2];
        price = values[3];
        healHp = values[4];
        healMp = values[5];
        // values[6] to values[11] fill stats in the order the class doc gives, so stats[4] is
        // critical and stats[5] dodge.
        for (int i = 0; i < 6; i++) {
            stats[i] = values[i + 6];
        }
        // Twelve is the number of numbers that come before the name.
        name = Game.textAfter(line, 12);
    }

    /**
     * The weapon's extra damage.
     */
    public final int bonus() {
        return stats[0];
    }
}
