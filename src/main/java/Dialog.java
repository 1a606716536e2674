/**
 * A box of text over the game.
 */
public final class Dialog {
    public Actor actor;

    public final void close() {
        Game.screen().dialog = null;
        if (actor != null) {
            actor.nextCommand();
        }
    }
}
