/**
 * The in-game menu.
 */
public final class Menu {
    public boolean visible;
    public Actor actor;

    /**
     * Opens on page page; actor's script moves on when it closes.
     */
    public final void open(int page, Actor waiting) {
        visible = true;
        actor = waiting;
    }
}
