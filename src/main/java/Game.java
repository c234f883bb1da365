/*
 * Runs the game as a MIDlet. startApp loads the saved level and high score, reads the Cheat-Keys
 * property and the font, and then shows an Engine canvas full screen and starts its frame thread;
 * that thread calls destroyApp and notifyDestroyed when play ends. The static fields are shared
 * across the game. savedLevel and highScore persist as one record of two ints. texts and
 * drawString draw the fixed strings with the bitmap font, and random wraps a single shared Random.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends MIDlet {

    /**
     * The first int of the saved record, starting at 1 when nothing is stored.
     */
    public static int savedLevel = 1;

    public static int highScore;

    /* set when the canvas is hidden; play pauses on it */
    public static boolean interrupted;

    public static SpriteSheet font;

    public static Engine engine;

    public static final Random random = new Random();

    /* the game's strings by id; the ids that are not used stay null */
    public static final String[] texts = new String[]{null, null, null, null, null, "RESUME", "LEVEL", "PRESS FIRE", "WELL DONE", "GAME OVER", "GET READY", "HIGH SCORE", "SCORE", null, null, "EXIT"};

    protected final void startApp() {
        // startApp runs again when the MIDlet resumes from pauseApp; the canvas and loop stay.
        if (engine != null) {
            return;
        }
        // The saved values are in place before the canvas exists.
        readRecords();
        Settings.cheatKeys = "true".equals(getAppProperty("Cheat-Keys"));
        font = SpriteSheet.load("/font.hex");
        // This is set before the Engine is made, so it is ready when run creates the play field.
        Settings.textHeight = font.frameHeight;
        engine = new Engine(this);
        // Full screen is requested before the canvas is shown, because run creates the play field
        // only once isShown is true and the field reads the screen size just once.
        engine.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(engine);
        new Thread(engine).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // The phone may start the game again in this VM; startApp then builds a new canvas.
        engine = null;
    }

    public static final void readRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("records", true);
            if (store.getNumRecords() > 0) {
                // Record 1 holds savedLevel then highScore as two big-endian ints, the order that
                // saveRecords writes.
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                savedLevel = input.readInt();
                highScore = input.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Nothing saved can be read: the game starts at level 1 with no high score.
        }
    }

    public static final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(savedLevel);
            output.writeInt(highScore);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("records", true);
            // The first save adds record 1 and later saves overwrite it, so this code keeps a
            // single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The record store is full or missing: play goes on without saving.
        }
    }

    public static final int screenWidth() {
        return engine.getWidth();
    }

    public static final int screenHeight() {
        return engine.getHeight();
    }

    public static final String text(int id) {
        // Ids 0 to 4, 13 and 14 return null.
        return texts[id];
    }

    /**
     * Draws text with font from (x, y), one frame a character from ' ' upwards, each advancing its
     * own width. x 10000 centres the text on the screen. With graphics null it only measures.
     */
    public static final int drawString(Graphics graphics, String text, int x, int y) {
        if (x == 10000) {
            // A first pass with graphics null measures the text. Example: "LEVEL 1" at 4 px a
            // glyph on a 176 px screen starts at (176 - 28) / 2 = 74.
            x = (screenWidth() - drawString(null, text, 0, 0)) >> 1;
        }
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            // Frames follow character codes from space, so '!' is frame 1.
            int frame = text.charAt(index) - ' ';
            if (graphics != null) {
                font.drawFrame(graphics, frame, x + width, y);
            }
            // Each glyph advances by its own width, so the font is proportional.
            width += font.widthOf(frame);
        }
        return width;
    }

    public static final int random(int n) {
        return random.nextInt(n);
    }
}
