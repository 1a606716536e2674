/**
 * Approximates the length of an integer vector without a square root, after folding both sides to
 * positive.
 */
public final class Geometry {
    /**
     * Distance without a square root: the longer side plus 3/8 of the shorter, within about 7%.
     */
    public static int approxDist(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Multiplying before dividing keeps small sides from vanishing: dx=8, dy=-4 becomes 8 +
        // 4*3/8 = 8 + 1 = 9.
        return dx > dy ? dx + dy * 3 / 8 : dy + dx * 3 / 8;
    }
}
