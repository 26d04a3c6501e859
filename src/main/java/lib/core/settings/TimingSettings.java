package lib.core.settings;

/**
 * Touch and key timings, in milliseconds. A screen may change them for its users.
 */
public class TimingSettings {
    /** The window in which a second tap makes a double tap. */
    public static int shortInterval = 300;
    /** How long a key is held before it counts as a long press. */
    public static int longInterval = 800;
}
