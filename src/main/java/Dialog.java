/*
 * Holds one dialog's content and answer state and runs its life from open to close. A Game.show
 * method fills it and calls open, which makes it the screen's dialog; while it is open,
 * keyPressed, update and paint are called on it. close hands the answer back and resumes the
 * waiting actor's script. options and values run side by side, so values[selected] is what the
 * chosen option answers. An input dialog collects multi-tap text in input, up to 12 letters, and
 * passes it on through Game.inputText when it closes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text over the game: a message, a question, a choice, a notice or a text input. It takes
 * the keys while open: up and down move the choice, 5 or fire answers and closes it. A held dialog
 * ignores the keys until a script closes it (command 26). Closing puts the answer into
 * Game.scriptVars[var] and moves the waiting actor's script on.
 */
public final class Dialog {
    /**
     * The actor whose script waits on this dialog; close moves it on to its next command.
     */
    public Actor actor;
    public String title;
    public String[] lines;
    public String[] options;
    /**
     * What each option puts into the variable.
     */
    public int[] values;
    /**
     * Index into options and values; keyPressed keeps it in range by wrapping.
     */
    public int selected;
    /**
     * -1 makes close write nothing.
     */
    public int var = -1;
    /**
     * Drawn at the left of the box, which pushes the text right.
     */
    public Actor portrait;
    public boolean hold;
    /**
     * Frames before a notice closes by itself; 0 waits for a key.
     */
    public int ticks;
    /**
     * The typed text of an input dialog, null for other dialogs.
     */
    public StringBuffer input;
    /**
     * The digit last typed and when, for multi-tap; star resets lastKey to 0.
     */
    private int lastKey;
    private long lastKeyTime;

    /**
     * Letters for each digit key, indexed by digit: key 0 gives a space and key 1 punctuation.
     */
    private static final String[] LETTERS = {" ", ".,?!", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    public Dialog(Actor actor, String title, String[] lines) {
        this.actor = actor;
        this.title = title;
        this.lines = lines;
    }

    /**
     * Opens the dialog on the screen; a dialog that the player closes keeps the screen busy.
     */
    public final Dialog open() {
        GameScreen screen = Game.screen();
        screen.dialog = this;
        screen.busy = !hold;
        return this;
    }

    public final void close() {
        GameScreen screen = Game.screen();
        // A dialog already replaced by another leaves the screen's current dialog alone.
        if (screen.dialog == this) {
            screen.dialog = null;
            screen.busy = false;
        }
        // Only dialogs with values answer, so a plain message leaves the variable as it was.
        if (var >= 0 && values != null) {
            Game.scriptVars[var] = (short) values[selected];
        }
        if (input != null) {
            Game.inputText = input.toString();
        }
        Game.dialogOpen = false;
        Actor.focusedActor = null;
        if (actor != null) {
            // Called last, after the answer is stored, so the resumed script reads the new value.
            actor.nextCommand();
        }
    }

    /**
     * Counts a notice's frames down and closes it at 0.
     */
    public final void update() {
        // A ticks of 0 never closes here; a notice of 3 closes on its third update.
        if (ticks > 0 && --ticks == 0) {
            close();
        }
    }

    public final void keyPressed(int keyCode, int bit) {
        if (hold) {
            return;
        }
        // Digit keys are taken for typing first, so in an input dialog they never reach the choice
        // or answer keys below.
        if (input != null && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            type(keyCode - Canvas.KEY_NUM0);
            return;
        }
        if (input != null && keyCode == Canvas.KEY_STAR) {
            if (input.length() > 0) {
                input.setLength(input.length() - 1);
            }
            lastKey = 0;
            return;
        }
        if (options != null && bit == 4) {
            // Adds length-1 instead of subtracting 1 so the value never goes negative: with 3
            // options, 0 goes to 2.
            selected = (selected + options.length - 1) % options.length;
        } else if (options != null && bit == 8) {
            selected = (selected + 1) % options.length;
        } else if (bit == 16 || input != null && keyCode == Canvas.KEY_POUND) {
            close();
        }
    }

    /**
     * Multi-tap: the same key within a second cycles through its letters.
     */
    private void type(int digit) {
        String letters = LETTERS[digit];
        long now = System.currentTimeMillis();
        // A different key, a pause of a second or more, or empty text starts a new letter instead.
        if (digit == lastKey && now - lastKeyTime < 1000 && input.length() > 0) {
            char last = input.charAt(input.length() - 1);
            // Cycles the last letter; on key 2 that gives a, b, c, then a again. A character not
            // in the key's list becomes its first letter, since indexOf returns -1.
            input.setCharAt(input.length() - 1, letters.charAt((letters.indexOf(last) + 1) % letters.length()));
        } else if (input.length() < 12) {
            input.append(letters.charAt(0));
        }
        lastKey = digit;
        lastKeyTime = now;
    }

    public final void paint(Graphics g, int width, int height) {
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        // 52 leaves a margin for the portrait, which is drawn centred near x 28.
        int textLeft = portrait != null ? 52 : 8;
        Timers shown = new Timers();
        // Wrapped lines are collected with Timers.add and read back through count and get.
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null) {
                wrap(lines[i], font, width - textLeft - 8, shown);
            }
        }
        if (input != null) {
            // The underscore marks where the next letter goes.
            shown.add(input.toString() + "_");
        }
        // One row for each wrapped line, option and title; for example, 2 lines, 2 options and a
        // title make 5 rows.
        int rows = shown.count + (options != null ? options.length : 0) + (title != null ? 1 : 0);
        // Gives 6 pixels of padding above and below the text.
        int boxHeight = rows * lineHeight + 12;
        if (portrait != null && boxHeight < 60) {
            boxHeight = 60;
        }
        // Puts the box 4 pixels above the bottom, so it grows upward as rows are added.
        int top = height - boxHeight - 4;
        g.setColor(0x101840);
        g.fillRect(4, top, width - 8, boxHeight);
        g.setColor(0xc0c0ff);
        // drawRect covers one pixel more than its size in each direction, so it gets one less than
        // fillRect to outline the same area.
        g.drawRect(4, top, width - 9, boxHeight - 1);
        if (portrait != null) {
            // Places the portrait's feet 6 pixels above the bottom of the box.
            portrait.draw(g, 28, top + boxHeight - 6, false, false);
        }
        int y = top + 6;
        if (title != null) {
            g.setColor(0xffd040);
            g.drawString(title, textLeft, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < shown.count; i++) {
            g.drawString((String) shown.get(i), textLeft, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        for (int i = 0; options != null && i < options.length; i++) {
            g.setColor(i == selected ? 0xffd040 : 0xa0a0a0);
            // Both prefixes have the same length, which keeps the options aligned.
            g.drawString((i == selected ? "> " : "  ") + options[i], textLeft, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    /**
     * Breaks text into lines no wider than width.
     */
    private static void wrap(String text, Font font, int width, Timers into) {
        int start = 0;
        while (start < text.length()) {
            // Each line takes at least one character, so a character wider than width still moves
            // start forward.
            int end = start + 1;
            // Keeps growing the line while the next character still fits.
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
                end++;
            }
            if (end < text.length()) {
                // Searches back from end for a space after start to break on; with none, the word
                // is cut where it stopped fitting. Example at a width of 7 characters: "hello
                // world" gives "hello" and then "world".
                int space = text.lastIndexOf(' ', end);
                if (space > start) {
                    end = space + 1;
                }
            }
            // trim drops the space the line broke after.
            into.add(text.substring(start, end).trim());
            start = end;
        }
    }
}
