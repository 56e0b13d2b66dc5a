package f.a.a.a.b;

/**
 * Stand-in (notch library): told the screen's cutout.
 */
public interface c_2 {
    void onNotchPropertyCallback(b_2 notchProperty);
}
