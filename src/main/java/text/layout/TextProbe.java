/*
 * Probe texts for TextMeasurer: the two-line probe is the one-line probe twice with a newline
 * between, so subtracting their heights gives the height of one more line.
 */
package text.layout;

public abstract class TextProbe {
    public static final String probeLine;
    public static final String probeTwoLines;

    static {
        String line = o4.n_2.i0(10, "H");
        probeLine = line;
        probeTwoLines = line + "\n" + line;
    }
}
