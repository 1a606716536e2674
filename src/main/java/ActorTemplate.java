/*
 * Builds one actor kind's shared data from its block of template lines, then answers per-frame
 * questions about it. The constructor reads the lines twice: first it counts actions and frames so
 * every array gets its final size, then it fills them. Frames are stored flat, and each action
 * owns an unbroken run of them that starts at actionStart. frameId turns an action and frame index
 * into a flat frame number, and advance steps an animation array through those frames. attackValue
 * and bodyValue read the two boxes of a frame, mirrored when flipped, and draw paints the frame's
 * image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * What every actor of one kind shares: flags, images, motions and the frames of each action. Read
 * from the lines of /templates.txt that follow "T kind flags image-ids...": an "A mask velX velY
 * jumpVel gravity" line starts the next action (its motion row), and each "F ticks image attack-box
 * body-box" line adds a frame to it. Boxes are four offsets from the feet, left top right bottom;
 * a box of four zeros is empty.
 */
public final class ActorTemplate {
    /**
     * 1 not drawn, 2 solid, 4 enemy side, 8 can be hit.
     */
    public int flags;
    /**
     * The image ids listed after the flags on the T line; draw does not read this array but the
     * drawn actor's own imageIds.
     */
    public int[] imageIds;
    /**
     * 5 a row per action: mask, velX, velY, jumpVel, gravity.
     */
    public byte[] motions;
    /**
     * Index of each action's first frame in the flat frame arrays.
     */
    private int[] actionStart;
    /**
     * How many frames each action has; advance takes an action's last frame index from it.
     */
    private int[] actionFrames;
    private int[] frameTicks;
    private int[] frameImage;
    /**
     * Eight values a frame: the attack box at frame*8 and the body box at frame*8+4, each left,
     * top, right, bottom.
     */
    private short[] boxes;

    public ActorTemplate(String[] lines, int first, int end) {
        // numbers skips the leading T, so head[0] is the kind that loadTemplate matched, head[1]
        // the flags and the rest image ids.
        short[] head = Game.numbers(lines[first]);
        flags = head[1];
        imageIds = new int[head.length - 2];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = head[i + 2];
        }
        // This pass only counts A and F lines so that every array can be made at its exact size.
        int actions = 0;
        int frames = 0;
        for (int i = first + 1; i < end; i++) {
            if (lines[i].startsWith("A")) {
                actions++;
            } else if (lines[i].startsWith("F")) {
                frames++;
            }
        }
        motions = new byte[actions * 5];
        actionStart = new int[actions];
        actionFrames = new int[actions];
        frameTicks = new int[frames];
        frameImage = new int[frames];
        boxes = new short[frames * 8];
        // Starts at -1 so the first A line makes action 0; every F line must follow some A line,
        // or actionFrames[-1] throws.
        int action = -1;
        int frame = 0;
        for (int i = first + 1; i < end; i++) {
            // numbers drops the leading letter, so values[0] is the first field after A or F.
            short[] values = Game.numbers(lines[i]);
            if (lines[i].startsWith("A")) {
                action++;
                actionStart[action] = frame;
                for (int j = 0; j < 5; j++) {
                    // Each motion value is cut to a byte, so values outside -128..127 wrap.
                    motions[action * 5 + j] = (byte) values[j];
                }
            } else if (lines[i].startsWith("F")) {
                frameTicks[frame] = values[0];
                frameImage[frame] = values[1];
                // Copies the attack box, then the body box; an F line with fewer than ten numbers
                // makes arraycopy throw.
                System.arraycopy(values, 2, boxes, frame * 8, 8);
                actionFrames[action]++;
                frame++;
            }
        }
    }

    public final int frameId(int action, int index) {
        // Example: with actions of 3 and 2 frames, actionStart is {0, 3}, so action 1, index 1 is
        // frame 4.
        return actionStart[action] + index;
    }

    /**
     * anim is {frame id, action, frame index, frame tick}. Returns true when a looping action wraps
     * to its first frame, and on every call once a one-shot action has shown its last frame for its
     * ticks.
     */
    public final boolean advance(int[] anim, boolean loop) {
        int last = actionFrames[anim[1]] - 1;
        // A finished one-shot action keeps anim[3] at its frame's tick count, so this test catches
        // it on every later call without moving it further.
        if (!loop && anim[2] >= last && anim[3] >= frameTicks[anim[0]]) {
            return true;
        }
        // Example with 2 ticks a frame: the first call counts anim[3] to 1 and stays; the second
        // reaches 2 and steps to the next frame.
        if (++anim[3] < frameTicks[anim[0]]) {
            return false;
        }
        if (anim[2] < last) {
            anim[2]++;
        } else if (loop) {
            anim[2] = 0;
        } else {
            // Leaves anim[3] equal to the tick count, which the first test then keeps catching.
            return true;
        }
        anim[3] = 0;
        anim[0] = frameId(anim[1], anim[2]);
        // True only on wrapping to frame 0, since stepping forward never lands on index 0.
        return anim[2] == 0;
    }

    public final int attackValue(int frame, int i, boolean flip) {
        return boxValue(frame * 8, i, flip);
    }

    public final int bodyValue(int frame, int i, boolean flip) {
        return boxValue(frame * 8 + 4, i, flip);
    }

    /**
     * Flipped boxes are mirrored around the feet: the left edge is minus the right one.
     */
    private int boxValue(int offset, int i, boolean flip) {
        // Only left (0) and right (2) change: i 0 reads the right edge and i 2 reads the left,
        // both negated. Example: a box from -5 to 10 flips to -10 to 5, with top and bottom
        // unchanged.
        if (flip && (i & 1) == 0) {
            return -boxes[offset + 2 - i];
        }
        return boxes[offset + i];
    }

    /**
     * Draws the frame's image with its bottom centre on the actor's feet.
     */
    public final void draw(Graphics graphics, Actor actor, int px, int py, int frame, boolean flip, boolean overlay) {
        // frameImage holds an index into the actor's imageIds, which gives the id for the image
        // cache.
        Image image = Game.image(actor.imageIds[frameImage[frame]]);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, px, py, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
