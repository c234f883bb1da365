/**
 * Game-wide values: the cheat-key switch and text line sizes, the first two set by startApp.
 */
public final class Settings {

    /* set from the application property Cheat-Keys; lets '*' end a level */
    public static boolean cheatKeys;

    /* height of a text line, the font's frame height */
    public static int textHeight;

    /* pixels between two text lines */
    public static int lineGap = 3;
}
