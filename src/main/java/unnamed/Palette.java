/*
 * Holds one shared table of five int values as Palette.palette.
 */
package unnamed;

public final class Palette {
    public static final int[] palette = new int[]{-10860749, -1, -3033698, -2240845, -3689051};
}
