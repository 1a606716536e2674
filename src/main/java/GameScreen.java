/*
 * Draws and drives every screen of the game on one full-screen canvas, choosing its behaviour from
 * screenId: title, play, loading, game over or ending. Each frame of play calls update first. It
 * counts down the message, advances the dialog, resumes a waiting script, and performs a pending
 * stage load once the fade allows it. keyPressed and paint both hold the Game.class lock while
 * they use the shared Game and Actor state. Keys are routed in priority order: end screens, title,
 * shop, soft-key menu toggle, menu, dialog, and last the player through Game.keyDown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: the world, the HUD, messages and dialogs, and the screens between plays.
 * Phone keys become Game's key bits: 4 6 2 8 (or the arrows) 1 2 4 8, 5 (or fire) 16, 1 3 7 9 0
 * the skill bits 128 to 2048, * 4096 and # 8192. A soft key opens and closes the menu.
 */
public final class GameScreen extends Canvas {
    public static final int PLAY = 0;
    public static final int GAME_OVER = 1;
    public static final int LOADING = 10;
    public static final int ENDING = 21;
    public static final int MAP_END = 4;
    public static final int TITLE = 30;
    /**
     * Negative key codes that keyPressed treats as the soft keys; all other codes go through
     * keyBit.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * While set, no script command runs.
     */
    public boolean busy;
    public Menu menu = new Menu();
    public Dialog dialog;
    public Shop shop;
    /**
     * Starts at TITLE, so the first paint shows the title before any stage exists.
     */
    public int screenId = TITLE;
    /**
     * Bits given to changeScreen: bit 1 makes a load wait for full black, and bit 2 is passed to
     * setFade once the load is done.
     */
    private int screenMode;
    /**
     * 0 is new game and 1 is continue; it can only become 1 while canContinue is set.
     */
    private int titleChoice;
    /**
     * Whether a save existed when the title opened.
     */
    private boolean canContinue = Game.savedGame() != null;
    private int flags;
    String message;
    /**
     * Set to 30 by showMessage and lowered once per update; paint draws the message only while it
     * is above zero.
     */
    private int messageTicks;
    private int screenTicks;

    public GameScreen() {
        // Full-screen mode lets getWidth and getHeight cover the whole display, which paint fills
        // with black first.
        setFullScreenMode(true);
    }

    /**
     * Closes whatever is open, for a new game.
     */
    public final void clear() {
        dialog = null;
        busy = false;
        // Zeroing flags also drops a pending wait on flag 1.
        flags = 0;
        message = null;
        menu.visible = false;
        menu.actor = null;
        shop = null;
    }

    public final boolean playing() {
        // LOADING counts as playing because it is the step between two stages of the same run.
        return screenId == PLAY || screenId == LOADING;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    /**
     * Flag 1 (command 73) waits for the camera and the fade to settle, then resumes
     * Game.waitingActor's script.
     */
    private void checkWaiting() {
        if (hasFlag(1) && Game.waitingActor != null && Game.settled()) {
            // The flag and waitingActor are cleared before resumeScript, so a script that starts a
            // new wait right away keeps it.
            flags &= ~1;
            Actor waiting = Game.waitingActor;
            Game.waitingActor = null;
            waiting.resumeScript();
        }
    }

    public final Dialog currentDialog() {
        return dialog;
    }

    public final void showMessage(String text, boolean unused1, boolean unused2) {
        // A new text replaces any shown message, and its 30-frame timer restarts.
        message = text;
        messageTicks = 30;
    }

    /**
     * Screen 10 loads the map or area that Actor.changeMap asked for, behind a fade with mode bit 1
     * (bit 2 holds it black until a script fades in). Screens 4 and 21 are the ending, 30 the title.
     */
    public final void changeScreen(int id, int mode, Object unused) {
        screenId = id;
        screenMode = mode;
        // Each screen change resets the title cursor to new game, and canContinue is recomputed
        // for the title only.
        titleChoice = 0;
        canContinue = id == TITLE && Game.savedGame() != null;
        // Script commands stay blocked from here until update has loaded the stage.
        busy = id == LOADING;
        if (id == LOADING && (mode & 1) != 0) {
            // With mode bit 1, this starts the fade that update waits for before loading.
            Game.setFade(true, true);
        }
    }

    public final void endGame(boolean won, boolean unused) {
        // Both parameters are ignored, so every ending goes to the same ENDING screen.
        changeScreen(ENDING, 0, null);
    }

    /**
     * Runs at the start of every frame of play.
     */
    public final void update() {
        if (messageTicks > 0) {
            messageTicks--;
        }
        if (dialog != null) {
            dialog.update();
        }
        checkWaiting();
        // Mode 0 loads on the next update. With bit 1 the load waits until fadeLevel equals
        // FADE_STEPS, when paint's stripe loop blackens every row.
        if (screenId == LOADING && ((screenMode & 1) == 0 || Game.fadeLevel == Game.FADE_STEPS)) {
            // A map change loads nextMap and nextArea; otherwise the current mapId and areaId are
            // loaded again.
            Game.loadStage(Game.changingMap ? Game.nextMap : Game.mapId, Game.changingMap ? Game.nextArea : Game.areaId);
            busy = false;
            screenId = PLAY;
            if ((screenMode & 1) != 0) {
                Game.setFade(true, (screenMode & 2) != 0);
            }
        }
        // Only PLAY switches to GAME_OVER; the title and ending screens ignore Game.gameOver.
        if (Game.gameOver && screenId == PLAY) {
            screenId = GAME_OVER;
        }
        screenTicks++;
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (Game.class) {
            // On the end screens only fire (bit 16) does anything, returning to the title.
            if (screenId == GAME_OVER || screenId == ENDING || screenId == MAP_END) {
                if (bit == 16) {
                    changeScreen(TITLE, 0, null);
                }
            } else if (screenId == TITLE) {
                titleKey(bit);
            } else if (shop != null) {
                if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
                    shop.close();
                } else {
                    shop.keyPressed(bit);
                }
            } else if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
                if (menu.visible) {
                    menu.close();
                } else if (dialog == null && screenId == PLAY) {
                    menu.open(0, null);
                }
            } else if (menu.visible) {
                menu.keyPressed(bit);
            } else if (dialog != null) {
                // The dialog receives both the raw key code and its bit.
                dialog.keyPressed(keyCode, bit);
            } else {
                // Only when nothing is open does a key reach the player's controls.
                Game.keyDown(bit);
            }
        }
        repaint();
    }

    /**
     * New game, or continue once a save exists.
     */
    private void titleKey(int bit) {
        // The up and down bits flip the choice, 0 to 1 and back, using 1 - titleChoice.
        if ((bit == 4 || bit == 8) && canContinue) {
            titleChoice = 1 - titleChoice;
        } else if (bit == 16) {
            // Choice 0 always starts a new game, and continue also falls back to a new game when
            // continueGame returns false.
            if (titleChoice != 1 || !Game.continueGame()) {
                Game.newGame();
            }
            // screenId is set directly rather than through changeScreen, so busy and screenMode
            // keep their values.
            screenId = PLAY;
            Game.setRunning(true);
        }
    }

    protected final void keyReleased(int keyCode) {
        // Every release goes to Game.keyUp, even for a key that a menu, dialog or shop consumed on
        // press.
        Game.keyUp(keyBit(keyCode));
    }

    private int keyBit(int keyCode) {
        // Keypad codes are matched before getGameAction, so a digit, star or pound key never takes
        // a game-action meaning; arrow keys fall through to getGameAction.
        switch (keyCode) {
            case KEY_NUM4:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM8:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 256;
            case KEY_NUM7:
                return 512;
            case KEY_NUM9:
                return 1024;
            case KEY_NUM0:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            default:
                break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected final void paint(Graphics g) {
        synchronized (Game.class) {
            paintWorld(g);
        }
    }

    private void paintWorld(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // The same small bold font serves all text and sets the height of the message bar.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        if (screenId == TITLE) {
            g.setColor(0xffd040);
            g.drawString("\u5192\u9669", width / 2, height / 3, Graphics.BASELINE | Graphics.HCENTER);
            // The continue line appears only when a save existed; rows are 20 pixels apart, and
            // the selected row is marked with "> ".
            String[] choices = canContinue ? new String[] {"\u65b0\u6e38\u620f", "\u7ee7\u7eed"} : new String[] {"\u65b0\u6e38\u620f"};
            for (int i = 0; i < choices.length; i++) {
                g.setColor(i == titleChoice ? 0xffd040 : 0xa0a0a0);
                g.drawString((i == titleChoice ? "> " : "  ") + choices[i], width / 2, height / 2 + i * 20,
                        Graphics.BASELINE | Graphics.HCENTER);
            }
            return;
        }
        if (screenId == ENDING || screenId == MAP_END) {
            g.setColor(0xffd040);
            g.drawString("\u5168\u5267\u7ec8", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("5: \u56de\u5230\u6807\u9898", width / 2, height / 2 + 20, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        // Until a stage with a player exists, the screen stays black.
        if (Actor.player == null) {
            return;
        }
        int camX = Game.cameraX();
        int camY = Game.cameraY();
        int size = Game.tileSize;
        for (int row = 0; row < Game.tileRows; row++) {
            for (int col = 0; col < Game.tileCols; col++) {
                // Tiles are stored row by row, so with 20 columns the tile at row 2, column 3 is
                // index 43. The byte is masked to 0..255, and 255 is left undrawn.
                int tile = Game.tiles[row * Game.tileCols + col] & 0xff;
                int px = col * size - camX;
                // Only columns outside the screen are skipped; every row is drawn.
                if (tile != 255 && px > -size && px < width) {
                    g.setColor(TILE_COLORS[tile % TILE_COLORS.length]);
                    g.fillRect(px, row * size - camY, size, size);
                }
            }
        }
        // The view list is refreshed before the actors in it are painted.
        Game.refreshView();
        for (int i = 0; i < Game.viewCount; i++) {
            Game.view[i].paint(g);
        }
        for (int i = 0; i < Game.actorCount; i++) {
            Actor number = Game.actors[i];
            // Kind 2 actors are drawn as numbers from their hp, with 0 shown as MISS. Each gets a
            // black copy offset by one pixel as a shadow, and is yellow when wasHit is set.
            if (number.kind == 2 && !number.hasFlag(80)) {
                String text = number.hp == 0 ? "MISS" : String.valueOf(number.hp);
                int px = number.x - camX + Game.screenOffsetX;
                int py = number.y - camY + Game.screenOffsetY;
                g.setColor(0);
                g.drawString(text, px + 1, py + 1, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(number.wasHit ? 0xffff40 : 0xffffff);
                g.drawString(text, px, py, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (Game.hudVisible) {
            paintHud(g, font);
        }
        if (Game.tutorialMode) {
            g.setColor(0xffffff);
            g.drawString("4 6 2 8 \u8d70  5 \u653b\u51fb  1 3 7 9 0 \u6280\u80fd", width / 2, height - 18, Graphics.TOP | Graphics.HCENTER);
        }
        if (message != null && messageTicks > 0) {
            g.setColor(0x202020);
            g.fillRect(0, height - 40, width, font.getHeight() + 4);
            g.setColor(0xffffff);
            g.drawString(message, width / 2, height - 38, Graphics.TOP | Graphics.HCENTER);
        }
        if (Game.hintEnabled) {
            for (int i = 0; i < Game.viewCount; i++) {
                Actor actor = Game.view[i];
                // A "!" is drawn 64 pixels above each actor in view that is not kind 0 and has a
                // script that is not running.
                if (actor.kind != 0 && actor.scriptIndex >= 0 && !actor.scriptRunning) {
                    g.setColor(0xffff00);
                    g.drawString("!", actor.x - camX, actor.y - camY - 64, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // Cutscenes cover 24 pixels at the top and bottom of the screen.
        if (Game.cutscene) {
            g.setColor(0);
            g.fillRect(0, 0, width, 24);
            g.fillRect(0, height - 24, width, 24);
        }
        // Rows are blackened while y % FADE_STEPS is below fadeLevel. With FADE_STEPS 8 and
        // fadeLevel 3, rows 0-2, 8-10 and so on go black; at fadeLevel 0 the loop does not run.
        for (int y = 0; y < height && Game.fadeLevel > 0; y++) {
            if (y % Game.FADE_STEPS < Game.fadeLevel) {
                g.setColor(0);
                g.drawLine(0, y, width, y);
            }
        }
        if (Actor.focusedActor != null) {
            g.setColor(0xffd040);
            // A downward triangle, 12 pixels wide, sits 52 to 60 pixels above the focused actor.
            g.fillTriangle(Actor.focusedActor.x - camX - 6, Actor.focusedActor.y - camY - 60, Actor.focusedActor.x - camX + 6,
                    Actor.focusedActor.y - camY - 60, Actor.focusedActor.x - camX, Actor.focusedActor.y - camY - 52);
        }
        // The dialog, menu and shop are drawn in that order over the world, and the game-over text
        // over all of them.
        if (dialog != null) {
            dialog.paint(g, width, height);
        }
        if (menu.visible) {
            menu.paint(g, width, height);
        }
        if (shop != null) {
            shop.paint(g, width, height);
        }
        if (screenId == GAME_OVER) {
            g.setColor(0xff4040);
            g.drawString("GAME OVER", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("5: \u56de\u5230\u6807\u9898", width / 2, height / 2 + 20, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Tile numbers cycle through these four colours by tile % 4.
     */
    private static final int[] TILE_COLORS = {0x3c6e3c, 0x6e5a3c, 0x505050, 0x2c4c80};

    private void paintHud(Graphics g, Font font) {
        Actor player = Actor.player;
        // The HUD uses fixed pixel positions that do not change with the screen size.
        bar(g, 4, 4, player.hp, player.maxHp, 0xd03030);
        bar(g, 4, 12, player.mp, player.maxMp, 0x3060d0);
        g.setColor(0xffffff);
        g.drawString("Lv" + player.level + " " + Game.exp + "/" + Game.expToNext, 108, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("$" + Game.money, 236, 2, Graphics.TOP | Graphics.RIGHT);
        if (Game.hitCombo > 1) {
            Game.comboCounter.draw(g, 212, 40, false, false);
            g.setColor(0xffffff);
            g.drawString(Game.hitCombo + " HITS", 236, 40, Graphics.TOP | Graphics.RIGHT);
        }
        // Every boss with bossFocus gets a bar at the same spot.
        for (int i = 0; i < Game.bosses.count; i++) {
            Actor boss = (Actor) Game.bosses.get(i);
            if (boss.bossFocus) {
                bar(g, 40, 300, boss.hp, boss.maxHp, 0xa030c0);
            }
        }
    }

    private static void bar(Graphics g, int x, int y, int value, int max, int color) {
        // The fill is value * 100 / max pixels, so 45 hp of 60 gives 75; a max of 0 gives an empty
        // bar.
        int width = max > 0 ? value * 100 / max : 0;
        g.setColor(0x202020);
        g.fillRect(x, y, 100, 6);
        g.setColor(color);
        g.fillRect(x, y, width, 6);
    }
}
