/**
 * One line of /quests.txt: id, the character who takes the report, the enemy kind to defeat (-1
 * for none), the item to bring (-1 for none), how many, the reward in money and the reward item
 * (-1 for none), then the name.
 */
public final class Quest {
    public int id;
    public boolean reported;
    public boolean completed;
    public boolean visible;
    public boolean accepted;
    public String name;
    public int giver;
    public int goalKind;
    public int goalItem;
    public int goalCount;
    public int rewardMoney;
    public int rewardItem;
    /**
     * killCounts[goalKind] when the quest was taken: only later kills count.
     */
    public int killsBefore;

    public Quest(String line) {
        // The name starts after the seven leading numbers.
        short[] values = Game.numbers(line);
        id = values[0];
        giver = values[1];
        goalKind = values[2];
        goalItem = values[3];
        goalCount = values[4];
        rewardMoney = values[5];
        rewardItem = values[6];
        name = Game.textAfter(line, 7);
    }

    public final int progress() {
        // Kill quests count only kills since acceptance by subtracting killsBefore; with 5 kills
        // at acceptance and 8 now, progress is 3.
        if (goalKind >= 0) {
            return Game.killCounts[goalKind] - killsBefore;
        }
        // Reached only when goalKind is negative, so goalItem must then be a valid id; the count
        // held now is used, so selling or using the item lowers progress.
        return Game.items[goalItem].count;
    }

    public final boolean goalMet() {
        // With goalCount 3 and progress 3, 3 >= 3 makes the goal met.
        return progress() >= goalCount;
    }
}
