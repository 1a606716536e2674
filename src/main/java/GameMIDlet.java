/*
 * Starts the game: the first startApp creates the one GameScreen and stores it in Game, every
 * start shows it and sets the game running, while pause or destroy stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone, or MicroEmulator, starts.
 */
public final class GameMIDlet extends MIDlet {
    protected final void startApp() {
        if (Game.screen() == null) {
            Game.setScreen(new GameScreen());
        }
        Display.getDisplay(this).setCurrent(Game.screen());
        Game.setRunning(true);
    }

    protected final void pauseApp() {
        Game.setRunning(false);
    }

    protected final void destroyApp(boolean unconditional) {
        Game.setRunning(false);
    }
}
