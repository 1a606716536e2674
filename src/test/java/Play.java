/*
 * Boots the MIDlet once through MicroEmulator's headless launcher; every newGame then stops the
 * game loop, fixes the random seed and starts over on the play screen, so tests advance the game
 * only by calling Game.tick through frames, reaches, through, meet and hold. place sets x, baseY
 * and y together, and meet and through use it to put the player on a stage actor before running
 * frames.
 */
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no display, as the phone does, and drives it frame by
 * frame through key bits.
 */
public final class Play {
    /**
     * Kept across tests in the same JVM so the emulator starts only once.
     */
    private static boolean started;

    /**
     * Starts the MIDlet once, stops its loop, and begins a new game.
     */
    public static void newGame() throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            // Waits up to 200 × 50 ms, 10 seconds, for the loop to report running.
            for (int i = 0; i < 200 && !Game.isRunning(); i++) {
                Thread.sleep(50);
            }
            started = true;
        }
        Game.setRunning(false);
        // Two frame lengths let a loop frame already under way finish before the game is reset.
        Thread.sleep(2 * Game.FRAME_MILLIS);
        // Seed 7 makes random choices repeat from run to run.
        Game.random = new java.util.Random(7);
        Game.clearKeys();
        Game.newGame();
        // Goes to the play screen whatever screen the reset left.
        Game.screen().screenId = GameScreen.PLAY;
    }

    public static void place(Actor actor, int x, int baseY) {
        actor.x = x;
        actor.baseY = baseY;
        // y is set too so it matches baseY at once.
        actor.y = baseY;
    }

    /**
     * Runs up to count frames and tells whether the actor passed through the state.
     */
    public static boolean reaches(Actor actor, int state, int count) {
        for (int i = 0; i < count; i++) {
            Game.tick();
            if (actor.state == state) {
                return true;
            }
        }
        return false;
    }

    public static int countKind(int kind) {
        int count = 0;
        for (int i = 0; i < Game.actorCount; i++) {
            // Actors with flag 64 are left out of the count.
            if (Game.actors[i].kind == kind && !Game.actors[i].hasFlag(64)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks into the stage actor id (a gate) and runs frames until the stage changes.
     */
    public static void through(int id) {
        int map = Game.mapId;
        int area = Game.areaId;
        Actor gate = Game.actorsById[id];
        place(Actor.player, gate.x, gate.baseY);
        // Up to 60 ticks until the map or area id changes, then 20 more frames after the change.
        for (int i = 0; i < 60 && Game.mapId == map && Game.areaId == area; i++) {
            Game.tick();
        }
        frames(20);
    }

    /**
     * Stands the player on the stage actor id and runs a frame, which starts its script.
     */
    public static Actor meet(int id) {
        Actor actor = Game.actorsById[id];
        // Four below the actor's baseY.
        place(Actor.player, actor.x, actor.baseY + 4);
        frames(1);
        return actor;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Game.tick();
        }
    }

    /**
     * Holds the key bits for count frames, then releases them for one.
     */
    public static void hold(int bits, int count) {
        Game.keyDown(bits);
        frames(count);
        Game.keyUp(bits);
        frames(1);
    }
}
