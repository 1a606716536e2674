/*
 * Holds the whole game as static state and drives it. setRunning starts a thread whose run loop
 * calls tick about every 60 ms under a lock on Game.class and repaints the screen after each tick.
 * loadStage reads a stage's scripts, tiles and actors and resets the actor tables; each tick then
 * updates every actor, recycles the removed ones and moves the camera and the fade one step. Key
 * events gather in bit masks that tick turns into one-frame presses. The rest are services for
 * actors, screen and menus: stats, items, skills, sound, dialogs, quests, shops, and a save record
 * whose field order autoSave and continueGame must keep identical.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's world, loop and rules, all static. A stage is two resources: /m{map}_{area}.bin and
 * /m{map}_{area}.txt. The .bin file is big-endian: shorts worldWidth, worldHeight, leftWall,
 * rightWall, topWall, bottomWall, a byte isometric (0 or 1), shorts tileSize, columns and rows, one
 * byte a tile row by row (255: no tile), a short actor count, then each actor in the layout that
 * Actor.readFromStream reads. The .txt file holds the scripts and texts: "S owner" starts a script
 * owned by the actor of that id (a negative owner is a script that only command 10 calls), each
 * following line of numbers is one command (a script's last line is never run), "X text" adds the
 * next text, and "G row col" sets the goal that commands 60 and 61 test.
 */
public final class Game implements Runnable {
    public static final int VIEW_WIDTH = 240;
    public static final int VIEW_HEIGHT = 320;
    /**
     * The target frame length; run sleeps away whatever tick and painting leave of it.
     */
    public static final int FRAME_MILLIS = 60;

    private static GameScreen screen;
    private static boolean running;
    /**
     * Every setRunning change bumps this, and a loop thread exits once it differs from the value
     * it started with, so a quick stop and start never leaves two loops running.
     */
    private static int loopGeneration;
    public static Random random = new Random();

    // the world
    public static Actor[] actors = new Actor[0];
    /**
     * The actors in use are actors[0..actorCount); the rest of the array is spare room or null.
     */
    public static int actorCount;
    /**
     * Indexed by actor id; spawnActor hands ids out in rising order through actorIdCount, and tick
     * sets a removed actor's slot to null.
     */
    public static Actor[] actorsById = new Actor[1];
    public static int actorIdCount;
    /**
     * Ids below this belong to the stage's own actors, which tick never removes.
     */
    public static int persistentCount;
    /**
     * Removed actors kept for spawnActor to reuse, up to 64; any beyond that are dropped.
     */
    private static Actor[] freeActors = new Actor[64];
    private static int freeCount;
    /**
     * The drawing order that refreshView rebuilds, sorted by baseY.
     */
    public static Actor[] view = new Actor[0];
    public static int viewCount;
    /**
     * One cached template per kind, filled by loadTemplate; kinds run from 0 to 69.
     */
    public static ActorTemplate[] templates = new ActorTemplate[70];
    private static String[] templateLines;
    /**
     * The cache for image, by id; ids must be below 64.
     */
    private static Image[] images = new Image[64];
    public static int[] imageRefs = new int[64];
    /**
     * Four shorts for each stage actor, sized by loadStage.
     */
    public static short[] triggerBoxes;
    public static Timers bosses = new Timers();
    public static int playerKind = 26;
    public static boolean gameOver;
    public static int mapId;
    public static int areaId;
    public static boolean isometric;
    public static int worldWidth;
    public static int worldHeight;
    public static int leftWall;
    public static int rightWall;
    public static int topWall;
    public static int bottomWall;
    public static int tileSize;
    public static int tileCols;
    public static int tileRows;
    public static byte[] tiles;

    // the view
    public static int screenOffsetX;
    public static int screenOffsetY;
    private static int camX;
    private static int camY;
    private static int camGoalX;
    private static int camGoalY;
    public static Actor cameraTarget;
    public static boolean cameraLocked;

    // input
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    /**
     * Keys pressed and released since the last frame; tick moves them into keysPressed and
     * keysReleased and clears them, so each press is seen in exactly one frame.
     */
    private static int pressedLatch;
    private static int releasedLatch;
    public static boolean inputLocked;

    // fighting and rewards
    public static int playerDamage;
    public static int critical;
    public static int dodge;
    public static int equipCritical;
    public static int equipDodge;
    public static boolean boostMode;
    public static boolean powerUpActive;
    public static int hitCombo;
    public static int maxHitCombo;
    public static int comboTimer;
    public static boolean comboActive;
    public static int comboIdle;
    public static Actor comboCounter;
    public static int attackPoints;
    public static int exp;
    public static int expToNext;
    public static int strength;
    public static int defense;
    public static int bonusHp;
    public static int bonusMp;
    public static int statPoints;
    public static int skillPoints;
    public static int money;
    /**
     * Skill slots 0 to 4, which loadItems fills with items 40 to 44.
     */
    public static Item[] skills = new Item[5];
    /**
     * Kills for each actor kind, over the same 70 kinds as templates.
     */
    public static int[] killCounts = new int[70];
    /**
     * 64 slots indexed by item id; ids with no item are null.
     */
    public static Item[] items;
    public static int[] hotkeys = new int[2];
    /**
     * One worn item per slot, with slot 0 the weapon.
     */
    public static Item[] equipment = new Item[5];
    public static int soundVolume = 2;
    public static int alertSound = 2;

    // scripts
    public static short[][][] scripts = new short[0][][];
    public static short[] scriptIds = new short[0];
    /**
     * Variables that scripts and dialogs write; all 256 are saved.
     */
    public static short[] scriptVars = new short[256];
    public static String[] texts = new String[0];
    public static boolean cutscene;
    public static boolean tutorialMode;
    public static boolean hintEnabled;
    public static Actor waitingActor;
    public static int markRow;
    public static int markCol;
    public static int goalRow;
    public static int goalCol;
    public static boolean hudVisible = true;
    public static short[] eventValues = new short[64];
    public static short[] mapValues = new short[64];
    /**
     * fadeLevel moves one step a frame between 0 and this.
     */
    public static final int FADE_STEPS = 8;
    public static int fadeLevel;
    private static int fadeTarget;
    private static boolean fadeHold;
    public static boolean dialogOpen;
    public static Actor portraitActor;
    public static String inputText = "";

    // quests
    public static Quest[] quests = new Quest[0];
    /**
     * The stored count for each item id, alongside items.
     */
    public static int[] storage = new int[64];

    // maps and saves
    public static int pendingX = -1;
    public static int pendingY = -1;
    public static int nextArea;
    public static int nextMap;
    public static boolean transitionFlag;
    public static boolean changingMap;
    public static boolean enteringArea;
    public static boolean loadingSave;
    public static int savedLevel;
    public static int savedHp;
    public static int savedMp;
    public static int savedMaxHp;
    public static int savedMaxMp;

    /**
     * The sine of each whole degree, times 16384; SIN[30] is 8192.
     */
    private static final short[] SIN = new short[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Adding 0.5 before floor rounds to the nearest value, so SIN[90] is exactly 16384.
            SIN[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 16384 + 0.5);
        }
    }

    public static GameScreen screen() {
        return screen;
    }

    public static void setScreen(GameScreen gameScreen) {
        screen = gameScreen;
    }

    /**
     * Starts a new game on map 0, area 0.
     */
    public static void newGame() {
        // Makes fresh tables rather than clearing the old ones, so no values from an earlier game
        // carry over.
        scriptVars = new short[256];
        eventValues = new short[64];
        mapValues = new short[64];
        tutorialMode = true;
        hintEnabled = true;
        cutscene = false;
        inputLocked = false;
        hudVisible = true;
        fadeLevel = 0;
        fadeTarget = 0;
        screen.clear();
        killCounts = new int[70];
        storage = new int[64];
        money = 0;
        hotkeys = new int[2];
        // comboCounter is kind 5 and portraitActor kind 4; both are made directly, not through
        // spawnActor, so neither is in the actor list.
        comboCounter = new Actor().initWith(-1, 5, 0);
        portraitActor = new Actor().initWith(-1, 4, 0);
        loadItems();
        changingMap = false;
        enteringArea = false;
        loadingSave = false;
        // Runs last, so the stage starts with the reset flags, items and helper actors above
        // already in place.
        loadStage(0, 0);
    }

    // ---------------------------------------------------------------- the loop

    /**
     * true starts the loop thread, false stops it after its current frame.
     */
    public static void setRunning(boolean run) {
        // Asking for the state already set does nothing, so a second thread is never started.
        if (run == running) {
            return;
        }
        running = run;
        loopGeneration++;
        if (run) {
            new Thread(new Game()).start();
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public final void run() {
        int generation = loopGeneration;
        while (running && generation == loopGeneration) {
            long start = System.currentTimeMillis();
            // Ticking under the class lock lets other threads that lock Game.class see the world
            // between frames, never halfway through an update.
            synchronized (Game.class) {
                // While the menu or a shop is open, or screen.playing() is false, the world stands
                // still, but the screen still repaints.
                if (screen.playing() && !screen.menu.visible && screen.shop == null) {
                    tick();
                }
            }
            screen.repaint();
            screen.serviceRepaints();
            // Example: a frame that took 45 ms sleeps 15; one that took over 60 ms still sleeps 1
            // ms, so the loop always yields.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends this loop thread without changing running.
                return;
            }
        }
    }

    /**
     * One frame: keys, the combo count (it lapses after 40 frames without a hit), every actor,
     * removal of spent actors, the camera.
     */
    public static void tick() {
        // Latched keys become this frame's presses and releases before anything reads them.
        keysPressed = pressedLatch;
        keysReleased = releasedLatch;
        pressedLatch = 0;
        releasedLatch = 0;
        screen.update();
        if (++comboIdle > 40) {
            hitCombo = 0;
        }
        comboCounter.updateAnimation();
        if (comboCounter.animEnded) {
            // When its action ends, it goes back to action 0.
            comboCounter.setAnimation(0, false, true);
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].updateActor();
        }
        int kept = 0;
        // Compacts actors in place and keeps their order; a stage actor (id below persistentCount)
        // with flag 64 stays in the list.
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor.hasFlag(64) && actor.id >= persistentCount) {
                actorsById[actor.id] = null;
                if (freeCount < freeActors.length) {
                    freeActors[freeCount++] = actor;
                }
            } else {
                actors[kept++] = actor;
            }
        }
        // Nulls the freed tail so the array holds no stale references.
        for (int i = kept; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = kept;
        applyCamera();
        // One fade step a frame; a fade out without hold turns back once full, so 8 frames out and
        // 8 back in take about 960 ms.
        if (fadeLevel != fadeTarget) {
            fadeLevel += fadeLevel < fadeTarget ? 1 : -1;
        } else if (fadeLevel == FADE_STEPS && !fadeHold) {
            fadeTarget = 0;
        }
    }

    // ---------------------------------------------------------------- stages and actors

    public static void loadStage(int map, int area) {
        // mapId and areaId are set even if the load then fails.
        mapId = map;
        areaId = area;
        try {
            // Scripts are read first, so texts and scripts are in place before any actor starts.
            loadScripts("/m" + map + "_" + area + ".txt");
            DataInputStream stream = new DataInputStream(resource("/m" + map + "_" + area + ".bin"));
            worldWidth = stream.readShort();
            worldHeight = stream.readShort();
            leftWall = stream.readShort();
            rightWall = stream.readShort();
            topWall = stream.readShort();
            bottomWall = stream.readShort();
            isometric = stream.readByte() != 0;
            tileSize = stream.readShort();
            tileCols = stream.readShort();
            tileRows = stream.readShort();
            tiles = new byte[tileCols * tileRows];
            stream.readFully(tiles);
            int count = stream.readShort();
            // Leaves 32 spare slots for spawned actors before spawnActor has to grow the arrays.
            actors = new Actor[count + 32];
            actorsById = new Actor[count + 32];
            triggerBoxes = new short[count * 4];
            // Pooled actors from the last stage are dropped along with it.
            freeCount = 0;
            bosses.clear();
            for (int i = 0; i < count; i++) {
                Actor actor = new Actor();
                // Each actor's id is its position in the file.
                actor.readFromStream(stream, (short) i);
                actors[i] = actor;
                actorsById[i] = actor;
            }
            stream.close();
            actorCount = count;
            actorIdCount = count;
            persistentCount = count;
        } catch (Exception e) {
            // Any failure, including a truncated file, becomes a single RuntimeException that
            // names the stage.
            throw new RuntimeException("stage " + map + "_" + area + ": " + e);
        }
        gameOver = false;
        cameraTarget = null;
        cameraLocked = false;
        waitingActor = null;
        // onStageStart runs only after every actor is read and the counts are set.
        for (int i = 0; i < actorCount; i++) {
            actors[i].onStageStart();
        }
        // Snaps the camera onto the player, so Actor.player must be set by now.
        scrollCameraX(Actor.player.x, 0, 0, true);
        scrollCameraY(Actor.player.baseY, 0, 0, true);
        applyCamera();
        refreshView();
    }

    private static void loadScripts(String name) {
        String[] lines = readLines(name);
        // The first pass counts scripts and texts to size the arrays; the second fills them.
        int scriptCount = 0;
        int textCount = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("S")) {
                scriptCount++;
            } else if (lines[i].startsWith("X")) {
                textCount++;
            } else if (lines[i].startsWith("G")) {
                // Read in the counting pass, so with several G lines the last one wins.
                goalRow = numbers(lines[i])[0];
                goalCol = numbers(lines[i])[1];
            }
        }
        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        texts = new String[textCount];
        int script = -1;
        int text = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("X")) {
                // substring(2) drops the X and the space after it; texts are numbered in the order
                // they appear in the file.
                texts[text++] = lines[i].substring(2);
            } else if (lines[i].startsWith("S")) {
                script++;
                // numbers skips the S, so element 0 is the owner.
                scriptIds[script] = numbers(lines[i])[0];
                int steps = 0;
                // A script's commands are the run of lines that start with a digit or a minus
                // sign; the next S, X or G line ends it.
                while (i + 1 + steps < lines.length && isCommand(lines[i + 1 + steps])) {
                    steps++;
                }
                scripts[script] = new short[steps][];
                for (int j = 0; j < steps; j++) {
                    scripts[script][j] = numbers(lines[i + 1 + j]);
                }
            }
        }
    }

    private static boolean isCommand(String line) {
        // Example: "-3 5" and "12" are commands; "X hi" and "S 4" are not.
        return line.length() > 0 && (line.charAt(0) == '-' || Character.isDigit(line.charAt(0)));
    }

    public static ActorTemplate loadTemplate(int kind) {
        // Reads templates.txt once and builds each kind on first request; a kind with no T line
        // stays null and is searched for again on every call.
        if (templates[kind] == null) {
            if (templateLines == null) {
                templateLines = readLines("/templates.txt");
            }
            for (int i = 0; i < templateLines.length; i++) {
                if (templateLines[i].startsWith("T") && numbers(templateLines[i])[0] == kind) {
                    int end = i + 1;
                    // A template's block ends at the next T line or at the end of the file.
                    while (end < templateLines.length && !templateLines[end].startsWith("T")) {
                        end++;
                    }
                    templates[kind] = new ActorTemplate(templateLines, i, end);
                    break;
                }
            }
        }
        return templates[kind];
    }

    public static Image image(int id) {
        // Loaded from /i{id}.png on first use and then kept; a missing image throws.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/i" + id + ".png");
            } catch (Exception e) {
                throw new RuntimeException("image " + id + ": " + e);
            }
        }
        return images[id];
    }

    /**
     * Takes a spent actor or a new one. With start, it runs onStageStart and onSpawn; otherwise the
     * caller does.
     */
    public static Actor spawnActor(int kind, int action, boolean start, Actor owner) {
        // Takes the most recently pooled actor, or makes a new one; reset clears what its last use
        // left behind.
        Actor actor = freeCount > 0 ? freeActors[--freeCount] : new Actor();
        actor.reset();
        // Doubles the array when the next id would reach its end.
        if (actorIdCount + 1 >= actorsById.length) {
            Actor[] grown = new Actor[actorsById.length * 2];
            System.arraycopy(actorsById, 0, grown, 0, actorsById.length);
            actorsById = grown;
        }
        if (actorCount == actors.length) {
            // Grows to 2n+1 so that an array of length 0 still grows.
            Actor[] grown = new Actor[actors.length * 2 + 1];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
        }
        // Ids only rise within a stage, so no id is given twice until loadStage resets the count.
        actor.initWith(actorIdCount, kind, action);
        actor.parent = owner;
        actorsById[actorIdCount++] = actor;
        actors[actorCount++] = actor;
        if (start) {
            actor.onStageStart();
            actor.onSpawn();
        }
        return actor;
    }

    /**
     * Rebuilds the drawing order: every shown actor, by ground line.
     */
    public static void refreshView() {
        // view grows to the full length of actors, which leaves room for actors added later.
        if (view.length < actorCount) {
            view = new Actor[actors.length];
        }
        viewCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            // Flag 80 is 16 plus 64, so an actor with either flag is skipped.
            if (actor.hasFlag(80)) {
                continue;
            }
            int j = viewCount++;
            // Insertion sort by baseY; actors with equal baseY keep their list order, and actors
            // lower on screen come later in the view.
            while (j > 0 && view[j - 1].baseY > actor.baseY) {
                view[j] = view[j - 1];
                j--;
            }
            view[j] = actor;
        }
    }

    /**
     * -1 outside the map or where there is no tile.
     */
    public static int tileAt(int x, int y, int layer, boolean iso, boolean flag) {
        // The bound is the tile grid, not worldWidth or worldHeight.
        if (x < 0 || y < 0 || x >= tileCols * tileSize || y >= tileRows * tileSize) {
            return -1;
        }
        // Row-major, with the byte read as 0..255; with tileSize 16 and 20 columns, point (35, 20)
        // is row 1, column 2, tile index 22.
        int tile = tiles[y / tileSize * tileCols + x / tileSize] & 0xff;
        return tile == 255 ? -1 : tile;
    }

    // ---------------------------------------------------------------- maths

    /**
     * Both ends inclusive, given in either order.
     */
    public static int randInt(int lo, int hi) {
        // Example: randInt(5, 2) is 2 plus nextInt(4), so 2 to 5.
        return Math.min(lo, hi) + random.nextInt(Math.abs(hi - lo) + 1);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return Geometry.approxDist(x2 - x1, y2 - y1);
    }

    /**
     * 14 fraction bits.
     */
    public static int sinTable(int deg) {
        // Brings any angle into 0..359; -90 becomes 270.
        return SIN[(deg % 360 + 360) % 360];
    }

    public static int cosTable(int deg) {
        // cos(a) equals sin(a + 90).
        return sinTable(deg + 90);
    }

    /**
     * The step of length speed at angle, x in the high 16 bits and y in the low 16.
     */
    public static int offsetFor(int angle, int unused, int speed, int scale) {
        // The products are shifted back by 14 bits; angle 0, speed 3 and scale 1 give dx 3 and dy
        // 0.
        int dx = cosTable(angle) * speed * scale >> 14;
        int dy = sinTable(angle) * speed * scale >> 14;
        // dy is masked to 16 bits, so a reader must cast the low half to short to get a negative
        // value back; angle 270 with speed 2 gives dy -2, stored as 0xfffe.
        return dx << 16 | dy & 0xffff;
    }

    /**
     * Isometric projection, x in the high 16 bits and y in the low 16.
     */
    public static int project(int x, int y) {
        // Example: (10, 4) projects to x 6, y 7; the packing and the sign rule are the same as in
        // offsetFor.
        return (x - y) << 16 | (x + y) / 2 & 0xffff;
    }

    // ---------------------------------------------------------------- camera

    public static int cameraX() {
        return camX;
    }

    public static int cameraY() {
        return camY;
    }

    public static int viewWidth() {
        return VIEW_WIDTH;
    }

    /**
     * Aims the camera so that target is centred, inside the world; immediate moves it there now,
     * otherwise applyCamera closes in on it.
     */
    public static void scrollCameraX(int target, int unused1, int unused2, boolean immediate) {
        // Centres the view on target while keeping it inside the world; with worldWidth 400 and
        // target 390, 270 is clamped to 160.
        camGoalX = clamp(target - VIEW_WIDTH / 2, worldWidth - VIEW_WIDTH);
        if (immediate) {
            camX = camGoalX;
        }
    }

    public static void scrollCameraY(int target, int unused1, int unused2, boolean immediate) {
        camGoalY = clamp(target - VIEW_HEIGHT / 2, worldHeight - VIEW_HEIGHT);
        if (immediate) {
            camY = camGoalY;
        }
    }

    private static int clamp(int value, int max) {
        // A max of 0 or less, from a world smaller than the view, pins the camera at 0.
        return value > max ? (max > 0 ? max : 0) : (value < 0 ? 0 : value);
    }

    /**
     * Moves the camera a third of the way to its goal.
     */
    public static void applyCamera() {
        int dx = camGoalX - camX;
        int dy = camGoalY - camY;
        // Integer thirds round toward zero, so once under 3 pixels away the camera covers the rest
        // at once; a gap of 10 closes in steps of 3, 2, 1, 1, 1, 2.
        camX += dx / 3 != 0 ? dx / 3 : dx;
        camY += dy / 3 != 0 ? dy / 3 : dy;
    }

    /**
     * Aims at the player, or at cameraTarget while cameraLocked.
     */
    public static void followPlayer() {
        // cameraLocked with no target falls back to the player.
        Actor focus = cameraLocked && cameraTarget != null ? cameraTarget : Actor.player;
        scrollCameraX(focus.x, 0, 0, false);
        scrollCameraY(focus.baseY, 0, 0, false);
    }

    // ---------------------------------------------------------------- input

    public static void keyDown(int bit) {
        // Sets the held bit at once and latches the press for the next tick.
        keysHeld |= bit;
        pressedLatch |= bit;
    }

    public static void keyUp(int bit) {
        keysHeld &= ~bit;
        releasedLatch |= bit;
    }

    /**
     * A key pressed and released between two frames still counts as held for one frame.
     */
    public static boolean isKeyHeld(int bit) {
        return ((keysHeld | keysPressed) & bit) != 0;
    }

    public static boolean isKeyPressed(int bit) {
        return (keysPressed & bit) != 0;
    }

    public static boolean isKeyReleased(int bit) {
        return (keysReleased & bit) != 0;
    }

    public static void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        pressedLatch = 0;
    }

    public static void releaseKey(int bit) {
        // Afterwards the key reads neither held nor pressed until it is pressed again, and no
        // release is latched.
        keysHeld &= ~bit;
        keysPressed &= ~bit;
        pressedLatch &= ~bit;
    }

    public static void lockControls() {
        inputLocked = true;
    }

    public static void unlockControls() {
        inputLocked = false;
    }

    // ---------------------------------------------------------------- stats

    /**
     * The level-1 stats of a new game.
     */
    public static void resetStats() {
        strength = 10;
        defense = 5;
        bonusHp = 0;
        bonusMp = 0;
        critical = 50;
        dodge = 30;
        statPoints = 0;
        skillPoints = 0;
        exp = 0;
        boostMode = false;
        powerUpActive = false;
        hitCombo = 0;
        maxHitCombo = 0;
        attackPoints = 0;
        // Derives maxHp, maxMp and the rest from the stats just set.
        updatePlayerStats();
    }

    /**
     * maxHp, maxMp, playerDamage and expToNext from the level, the stats and the armour; the
     * weapon's critical and dodge go into equipCritical and equipDodge, its attack into applyDamage
     * through bonus().
     */
    public static void updatePlayerStats() {
        Actor player = Actor.player;
        int[] armour = equipmentStats(equipment);
        Item weapon = equippedItem();
        // stats[4] and stats[5] are the weapon's critical and dodge, in the same order as
        // equipmentStats.
        equipCritical = weapon == null ? 0 : weapon.stats[4];
        equipDodge = weapon == null ? 0 : weapon.stats[5];
        // Example at level 1 with strength 10, defense 5 and no armour: damage 54, maxHp 200+30+50
        // = 280, maxMp 60, expToNext 100.
        playerDamage = strength * 5 + player.level * 4 + armour[0];
        player.maxHp = 200 + player.level * 30 + (defense + armour[1]) * 10 + bonusHp + armour[2];
        player.maxMp = 50 + player.level * 10 + bonusMp + armour[3];
        // Current hp and mp are cut down to the new maxima but never raised.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
        expToNext = player.level * 100;
    }

    /**
     * The summed stats of the armour, every slot but the weapon's (0): attack, defense, hp, mp,
     * critical, dodge.
     */
    public static int[] equipmentStats(Item[] worn) {
        int[] sum = new int[6];
        // Starts at slot 1, which leaves the weapon out.
        for (int slot = 1; slot < worn.length; slot++) {
            for (int i = 0; worn[slot] != null && i < 6; i++) {
                sum[i] += worn[slot].stats[i];
            }
        }
        return sum;
    }

    public static Item equippedItem() {
        return equipment[0];
    }

    // ---------------------------------------------------------------- items

    public static void loadItems() {
        String[] lines = readLines("/items.txt");
        // Each item goes at the id given by its line's first number, which must be below 64.
        items = new Item[64];
        for (int i = 0; i < lines.length; i++) {
            // Lines that start with a digit or a minus sign are items; all others are skipped.
            if (isCommand(lines[i])) {
                items[numbers(lines[i])[0]] = new Item(lines[i]);
            }
        }
        for (int i = 0; i < skills.length; i++) {
            // Skills are the same objects as items 40 to 44, so a learned flag set by unlock is
            // saved with the item flags in autoSave.
            skills[i] = items[40 + i];
        }
    }

    public static void clearItems() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                // Only counts are cleared; the items stay, along with their flags.
                items[i].count = 0;
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = null;
        }
    }

    /**
     * false, and nothing taken, when the count would pass 99.
     */
    public static boolean grantItem(int id, int count, boolean wear) {
        Item item = items[id];
        // Example: holding 98, a grant of 2 fails and changes nothing.
        if (item.count + count > 99) {
            return false;
        }
        item.count += count;
        if (wear) {
            equip(item);
        }
        return true;
    }

    public static void removeItem(int id, int count) {
        Item item = items[id];
        // Never goes below 0; taking more than is held leaves 0.
        item.count = item.count > count ? item.count - count : 0;
        for (int i = 0; i < equipment.length; i++) {
            // A worn item that runs out is taken off, which recomputes the stats.
            if (equipment[i] == item && item.count == 0) {
                unequip(item);
            }
        }
    }

    /**
     * Uses one of a healing item; nothing happens with none left.
     */
    public static void useItem(Item item) {
        // Items that heal neither hp nor mp are not used up.
        if (item == null || item.count <= 0 || item.healHp == 0 && item.healMp == 0) {
            return;
        }
        item.count--;
        Actor.player.healHp(item.healHp);
        Actor.player.healMp(item.healMp);
    }

    public static void equip(Item item) {
        // Needs a slot and at least one held, and replaces whatever that slot held.
        if (item != null && item.slot >= 0 && item.count > 0) {
            equipment[item.slot] = item;
            updatePlayerStats();
        }
    }

    public static void unequip(Item item) {
        // Acts only when this very item is worn in its slot.
        if (item != null && equipment[item.slot] == item) {
            equipment[item.slot] = null;
            updatePlayerStats();
        }
    }

    /**
     * The items with an index from lo to hi.
     */
    public static DropEntry[] itemsInRange(Item[] list, int lo, int hi) {
        Timers found = new Timers();
        // A hi past the end of the list is cut off, and empty slots are skipped.
        for (int i = lo; i <= hi && i < list.length; i++) {
            if (list[i] != null) {
                found.add(new DropEntry(i, list[i].icon));
            }
        }
        DropEntry[] entries = new DropEntry[found.count];
        found.copyInto(entries);
        return entries;
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    /**
     * Key 128, 256, 512, 1024 or 2048 casts skill 0 to 4 once it is learned and the player's mp
     * covers it: the mp is taken, the player's skill state starts and its effect appears. Skill 1
     * dashes (state 22) instead while a direction key is held.
     */
    public static void castSkill(int key) {
        int index = 0;
        // Finds the first index whose key bit is at least key; 512 gives 2.
        while (128 << index < key) {
            index++;
        }
        Item skill = skills[index];
        Actor player = Actor.player;
        // Flag 2048 marks a learned skill, and its price is the mp cost.
        if ((skill.flags & 2048) == 0 || player.mp < skill.price) {
            return;
        }
        player.mp -= skill.price;
        boolean dash = index == 1 && isKeyHeld(1 | 2);
        // The state number is the skill's icon field, or 22 for a dash.
        player.setState((byte) (dash ? 22 : skill.icon));
        if (index == 2) {
            player.powerTicks = 200;
        }
        // Row 5 of SKILL_EFFECTS is the dash; each effect is owned by the player, starts at its
        // position and copies its flag 1.
        int[] effects = SKILL_EFFECTS[dash ? 5 : index];
        for (int i = 0; i < effects.length; i += 2) {
            Actor effect = spawnActor(effects[i], effects[i + 1], true, player);
            effect.copyPosition(player);
            effect.setFlag(1, player.hasFlag(1));
        }
    }

    /**
     * {kind, action} pairs of the effects each skill sets off; the last row is the dash.
     */
    private static final int[][] SKILL_EFFECTS = {{66, 1}, {63, 0}, {62, 0}, {61, 1}, {60, 1, 65, 0}, {64, 0}};

    /**
     * Learns a skill: flag 2048.
     */
    public static void unlock(int flag, Item skill) {
        skill.flags |= flag;
    }

    // ---------------------------------------------------------------- sound and events

    /**
     * Plays /snd{id}.wav; a machine without sound plays nothing.
     */
    public static void playSound(int id, int volume) {
        play("/snd" + id + ".wav", 1);
    }

    public static void playMusic(int id) {
        play("/mus" + id + ".wav", -1);
    }

    private static final java.util.Hashtable PLAYERS = new java.util.Hashtable();

    /**
     * One player a sound, made on first use and restarted after.
     */
    private static void play(String name, int loops) {
        try {
            // One Player for each resource name, made and realized on its first play.
            Player player = (Player) PLAYERS.get(name);
            if (player == null) {
                player = Manager.createPlayer(resource(name), "audio/x-wav");
                player.realize();
                PLAYERS.put(name, player);
            }
            // Stopping and rewinding first makes a sound that is already playing restart instead
            // of overlapping; a loop count of -1 repeats the music without end.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // no sound here
        }
    }

    /**
     * Event index takes value; both are kept with the game and saved.
     */
    public static void setEventValue(int index, int value) {
        eventValues[index] = (short) value;
    }

    /**
     * Map index takes value while enabled and 0 otherwise; kept with the game and saved.
     */
    public static void setMapValue(int value, int index, boolean enabled) {
        mapValues[index] = (short) (enabled ? value : 0);
    }

    public static void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    /**
     * Fades the view out (true) or in (false); a fade out without hold comes back in by itself.
     */
    public static void setFade(boolean out, boolean hold) {
        fadeTarget = out ? FADE_STEPS : 0;
        fadeHold = hold;
    }

    /**
     * True once the camera is on its goal and no fade is under way.
     */
    public static boolean settled() {
        return camX == camGoalX && camY == camGoalY && fadeLevel == fadeTarget;
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * A message; with Actor.focusedActor set (command 75) it shows Game.portraitActor.
     */
    public static void showDialog(GameScreen on, String title, String text, int style, boolean hold, Actor actor,
            Object unused) {
        Dialog dialog = new Dialog(actor, title, new String[] {text});
        dialog.hold = hold;
        // The portrait shows only while Actor.focusedActor is set, and Dialog.close clears it.
        dialog.portrait = Actor.focusedActor != null ? portraitActor : null;
        dialog.open();
    }

    /**
     * Text typed on the phone's keys; it goes into inputText.
     */
    public static void showInput(GameScreen on, Object actor, String unused) {
        Dialog dialog = new Dialog((Actor) actor, "\u8f93\u5165", null);
        // A non-null input is what makes the dialog a text input.
        dialog.input = new StringBuffer();
        dialog.open();
    }

    /**
     * Type 0 asks yes or no and puts 1 or 0 into scriptVars[var]; type 1 only has OK.
     */
    public static void showMessageBox(GameScreen on, String title, String text, int var, int type, boolean hold,
            Actor actor, Object unused) {
        Dialog dialog = new Dialog(actor, title, new String[] {text});
        dialog.options = type == 0 ? new String[] {"\u662f", "\u5426"} : new String[] {"\u786e\u5b9a"};
        // Option 0 answers 1 and option 1 answers 0; the single OK answers 0.
        dialog.values = type == 0 ? new int[] {1, 0} : new int[] {0};
        dialog.var = var;
        dialog.hold = hold;
        dialog.open();
    }

    /**
     * Puts the chosen index into scriptVars[var].
     */
    public static void showChoice(GameScreen on, String[] labels, int var, Actor actor) {
        Dialog dialog = new Dialog(actor, null, null);
        dialog.options = labels;
        dialog.values = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Each option answers its own index.
            dialog.values[i] = i;
        }
        dialog.var = var;
        dialog.open();
    }

    /**
     * A character's name over up to ten lines; portrait is an action of portraitActor, -1 for none.
     */
    public static void showNpcDialog(GameScreen on, int style, Actor actor, Object unused, int portrait, String name,
            String[] lines, boolean hold) {
        Dialog dialog = new Dialog(actor, name, lines);
        if (portrait >= 0) {
            // Sets the action of the shared portraitActor, so only one portrait can show at a
            // time.
            portraitActor.setAnimation(portrait, true, true);
            dialog.portrait = portraitActor;
        }
        dialog.hold = hold;
        dialog.open();
    }

    public static void showTalk(GameScreen on, String[] lines, Actor portrait, int style, boolean hold, Actor actor,
            Object unused) {
        Dialog dialog = new Dialog(actor, null, lines);
        dialog.portrait = portrait;
        dialog.hold = hold;
        dialog.open();
    }

    /**
     * Closes by itself after time frames, or on a key.
     */
    public static void showNotice(GameScreen on, String text, int style, int time, Actor actor, Object unused) {
        Dialog dialog = new Dialog(actor, null, new String[] {text});
        // Dialog.update counts this down; 0 waits for a key.
        dialog.ticks = time;
        dialog.open();
    }

    // ---------------------------------------------------------------- quests, shop, storage

    public static void loadQuests() {
        String[] lines = readLines("/quests.txt");
        // The array is as long as the file has lines and each quest goes at its own id, so ids
        // must be below the line count.
        quests = new Quest[lines.length];
        for (int i = 0; i < lines.length; i++) {
            Quest quest = new Quest(lines[i]);
            quests[quest.id] = quest;
        }
    }

    /**
     * How a quest shows in the menu's quest list; null for one that is hidden or not taken.
     */
    public static String questLine(Quest quest) {
        if (!quest.visible || !quest.accepted) {
            return null;
        }
        if (quest.reported) {
            return quest.name + " \u5df2\u56de\u62a5";
        }
        return quest.name + " " + goalLine(quest) + (quest.goalMet() ? "  \u53ef\u56de\u62a5" : "");
    }

    private static String goalLine(Quest quest) {
        // Progress is capped at the goal, so 7 kills of 5 show as 5/5.
        int done = quest.progress() < quest.goalCount ? quest.progress() : quest.goalCount;
        // A goalKind of 0 or more is a kill goal; otherwise the goal is collecting goalItem.
        String what = quest.goalKind >= 0 ? "\u6253\u5012\u5996\u602a" : "\u6536\u96c6" + items[quest.goalItem].name;
        return what + " " + done + "/" + quest.goalCount;
    }

    /**
     * Takes the quest: it shows in the menu, and only kills from now on count.
     */
    public static void acceptQuest(Quest quest) {
        quest.accepted = true;
        quest.visible = true;
        // Item goals store 0.
        quest.killsBefore = quest.goalKind >= 0 ? killCounts[quest.goalKind] : 0;
    }

    /**
     * Gives the reward and takes the items the quest asked for.
     */
    public static void completeQuest(Quest quest) {
        quest.completed = true;
        addMoney(quest.rewardMoney);
        if (quest.rewardItem >= 0) {
            grantItem(quest.rewardItem, 1, false);
        }
        if (quest.goalItem >= 0) {
            // Takes goalCount of the goal item, never going below 0.
            removeItem(quest.goalItem, quest.goalCount);
        }
    }

    /**
     * The taken, unfinished quest whose report the character takes, once its goal is met.
     */
    public static Quest questFor(int character) {
        for (int i = 0; i < quests.length; i++) {
            Quest quest = quests[i];
            // Returns the first matching quest in id order.
            if (quest.accepted && !quest.completed && quest.giver == character && quest.goalMet()) {
                return quest;
            }
        }
        return null;
    }

    /**
     * The first quest taken and not finished.
     */
    public static Quest currentQuest() {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].accepted && !quests[i].completed) {
                return quests[i];
            }
        }
        return null;
    }

    public static void clearQuests() {
        // Rebuilds every quest from quests.txt.
        loadQuests();
    }

    /**
     * Style 1 is a report: the character's name and lines over the quest's name; any other style
     * shows the quest's goal and reward.
     */
    public static void showQuest(GameScreen on, String title, Quest quest, int style, int portrait, String name,
            String[] lines, int unused, Actor actor, Object unused2) {
        Timers shown = new Timers();
        if (style == 1) {
            shown.add(name);
            for (int i = 0; lines != null && i < lines.length; i++) {
                if (lines[i] != null) {
                    shown.add(lines[i]);
                }
            }
        }
        // The quest's name goes after any report lines and before any goal lines.
        shown.add("[" + quest.name + "]");
        if (style != 1) {
            shown.add(goalLine(quest));
            shown.add("\u5956\u52b1 " + quest.rewardMoney + "\u91d1" + (quest.rewardItem >= 0 ? " " + items[quest.rewardItem].name : ""));
        }
        String[] text = new String[shown.count];
        shown.copyInto(text);
        Dialog dialog = new Dialog(actor, title, text);
        if (portrait >= 0) {
            portraitActor.setAnimation(portrait, true, true);
            dialog.portrait = portraitActor;
        }
        dialog.open();
    }

    /**
     * Buys (or sells) the listed goods.
     */
    public static void showShop(GameScreen on, boolean buying, int style, short[] goods, Actor actor, Object unused) {
        new Shop(actor, new int[] {buying ? Shop.BUY : Shop.SELL}, goods).open();
    }

    /**
     * Sells anything the player holds.
     */
    public static void showTrade(GameScreen on, Actor actor, Object unused) {
        new Shop(actor, new int[] {Shop.SELL}, null).open();
    }

    /**
     * Buys anything with a price, and sells anything held.
     */
    public static void openShop(Actor actor) {
        new Shop(actor, new int[] {Shop.BUY, Shop.SELL}, null).open();
    }

    /**
     * Puts items away in storage and takes them back.
     */
    public static void openStorage(Actor actor) {
        new Shop(actor, new int[] {Shop.STORE, Shop.TAKE}, null).open();
    }

    // ---------------------------------------------------------------- saves and title

    public static final String SAVE_STORE = "save";

    /**
     * Writes the game into the record store: where the player is, level, hp, mp and their maxima,
     * the stats, exp, money, items, storage, equipment, hotkeys, skills, kills, quests, script
     * variables, event and map values.
     */
    public static void autoSave() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            Actor player = Actor.player;
            // Twenty ints in this order; continueGame reads them by the same positions, so both
            // must change together.
            int[] values = {mapId, areaId, player.x, player.baseY, player.level, player.hp, player.mp, player.maxHp,
                player.maxMp, exp, money, strength, defense, bonusHp, bonusMp, critical, dodge, statPoints, skillPoints,
                hotkeys[1]};
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            // Three shorts for each item id, written for all 64 slots whether or not an item
            // exists.
            for (int i = 0; i < items.length; i++) {
                out.writeShort(items[i] == null ? 0 : items[i].count);
                out.writeShort(storage[i]);
                out.writeShort(items[i] == null ? 0 : items[i].flags);
            }
            for (int i = 0; i < equipment.length; i++) {
                // Worn items are stored as ids, with -1 for an empty slot.
                out.writeShort(indexOf(equipment[i]));
            }
            for (int i = 0; i < killCounts.length; i++) {
                out.writeInt(killCounts[i]);
            }
            // Four booleans and an int per quest, in quest order; the loading side expects the
            // same number of quests.
            for (int i = 0; i < quests.length; i++) {
                Quest quest = quests[i];
                out.writeBoolean(quest.accepted);
                out.writeBoolean(quest.completed);
                out.writeBoolean(quest.reported);
                out.writeBoolean(quest.visible);
                out.writeInt(quest.killsBefore);
            }
            // 256 + 64 + 64 shorts, which makes the record 1522 + 8q bytes for q quests.
            short[][] tables = {scriptVars, eventValues, mapValues};
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) {
                    out.writeShort(tables[t][i]);
                }
            }
            byte[] record = bytes.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE,
                    true);
            // The store only ever holds record 1, which is added the first time and overwritten
            // afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure shows a message instead of throwing.
            screen.showMessage("\u5b58\u6863\u5931\u8d25", false, true);
        }
    }

    /**
     * The item's id, -1 for none.
     */
    public static int indexOf(Item item) {
        // Compares identity, not contents; null gives -1.
        for (int i = 0; item != null && i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The saved game, or null when there is none.
     */
    public static byte[] savedGame() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE,
                    false);
            // Record 1 is the one autoSave writes.
            byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            // A missing store or any read error counts as no save.
            return null;
        }
    }

    /**
     * Reads the saved game back and loads its stage, with the player where the save was made.
     * Returns false when there is no save.
     */
    public static boolean continueGame() {
        byte[] record = savedGame();
        if (record == null) {
            return false;
        }
        // Resets everything and loads stage 0 first; the saved values below then overwrite that.
        newGame();
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record));
            int[] values = new int[20];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            for (int i = 0; i < items.length; i++) {
                int count = in.readShort();
                storage[i] = in.readShort();
                int flags = in.readShort();
                // A saved slot whose item no longer exists is still read and then dropped, which
                // keeps the stream in step.
                if (items[i] != null) {
                    items[i].count = count;
                    items[i].flags = flags;
                }
            }
            int[] worn = new int[equipment.length];
            for (int i = 0; i < worn.length; i++) {
                worn[i] = in.readShort();
            }
            for (int i = 0; i < killCounts.length; i++) {
                killCounts[i] = in.readInt();
            }
            // Quest flags are held here until after loadStage and applied then.
            boolean[][] questFlags = new boolean[quests.length][4];
            int[] killsBefore = new int[quests.length];
            for (int i = 0; i < quests.length; i++) {
                for (int j = 0; j < 4; j++) {
                    questFlags[i][j] = in.readBoolean();
                }
                killsBefore[i] = in.readInt();
            }
            short[][] tables = {scriptVars, eventValues, mapValues};
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) {
                    tables[t][i] = in.readShort();
                }
            }
            exp = values[9];
            money = values[10];
            strength = values[11];
            defense = values[12];
            bonusHp = values[13];
            bonusMp = values[14];
            critical = values[15];
            dodge = values[16];
            statPoints = values[17];
            skillPoints = values[18];
            hotkeys[1] = values[19];
            // Level, hp, mp and position are not put on the player here; they go into the saved
            // and pending fields, which are set before loadStage runs with loadingSave true.
            savedLevel = values[4];
            savedHp = values[5];
            savedMp = values[6];
            savedMaxHp = values[7];
            savedMaxMp = values[8];
            pendingX = values[2];
            pendingY = values[3];
            loadingSave = true;
            loadStage(values[0], values[1]);
            loadingSave = false;
            // Applied after the stage has started, so nothing its actors did to quests at start
            // survives.
            for (int i = 0; i < quests.length; i++) {
                quests[i].accepted = questFlags[i][0];
                quests[i].completed = questFlags[i][1];
                quests[i].reported = questFlags[i][2];
                quests[i].visible = questFlags[i][3];
                quests[i].killsBefore = killsBefore[i];
            }
            for (int i = 0; i < worn.length; i++) {
                // Equipment is restored last, and updatePlayerStats then recomputes the maxima
                // with it.
                equipment[i] = worn[i] >= 0 ? items[worn[i]] : null;
            }
            updatePlayerStats();
            return true;
        } catch (java.io.IOException e) {
            // A record shorter than this layout ends in an EOFException, which becomes a
            // RuntimeException.
            throw new RuntimeException("save: " + e);
        }
    }

    public static void returnToTitle() {
        screen.changeScreen(GameScreen.TITLE, 0, null);
    }

    // ---------------------------------------------------------------- resources

    public static InputStream resource(String name) {
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing " + name);
        }
        return in;
    }

    /**
     * The resource's lines as UTF-8, without empty lines and lines that start with #.
     */
    public static String[] readLines(String name) {
        try {
            InputStream in = resource(name);
            byte[] buffer = new byte[4096];
            int length = 0;
            int read;
            // Doubles the buffer whenever it fills, so a file of any size is read whole.
            while ((read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
                if (length == buffer.length) {
                    byte[] grown = new byte[length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
            }
            in.close();
            String all = new String(buffer, 0, length, "UTF-8");
            Timers lines = new Timers();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                // trim also removes any carriage return before the newline.
                String line = all.substring(start, end).trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.add(line);
                }
                start = end + 1;
            }
            String[] result = new String[lines.count];
            lines.copyInto(result);
            return result;
        } catch (java.io.IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /**
     * What follows the first count words of a line.
     */
    public static String textAfter(String line, int count) {
        int start = 0;
        for (int i = 0; i < count; i++) {
            // Example: textAfter("X 3 hi there", 2) is "hi there".
            start = line.indexOf(' ', start) + 1;
        }
        return line.substring(start);
    }

    /**
     * The numbers of a line split on spaces; words are skipped.
     */
    public static short[] numbers(String line) {
        // A line of n characters holds at most n/2+1 space-separated numbers, so this array is
        // always big enough.
        short[] values = new short[line.length() / 2 + 1];
        int count = 0;
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                try {
                    // Tokens that are not a short, such as words or numbers outside -32768..32767,
                    // are skipped, and so are the empty tokens between consecutive spaces.
                    // Example: "F 4 1 -3" gives {4, 1, -3}.
                    values[count] = Short.parseShort(line.substring(start, end));
                    count++;
                } catch (NumberFormatException e) {
                    // a word
                }
            }
            start = end + 1;
        }
        short[] result = new short[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
}
