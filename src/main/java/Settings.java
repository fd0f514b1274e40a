/**
 * Global mutable defaults: two flags, both off, plus base width, height and size.
 */
public final class Settings {
    public static boolean primaryFlag = false;
    public static boolean secondaryFlag = false;
    public static int baseWidth = 416;
    public static int baseHeight = 352;
    public static int baseSize = 128;
}
