package f.a.a.a.b;

/**
 * Stand-in (notch library): whether the screen has a cutout and its height in pixels.
 */
public class b_2 {
    public final boolean notch;
    public final int height;

    public b_2(boolean notch, int height) {
        this.notch = notch;
        this.height = height;
    }
}
