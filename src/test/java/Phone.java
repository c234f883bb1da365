/*
 * Base for the screen tests. The first test boots MicroEmulator headless with the game MIDlet and
 * a JAD that sets Cheat-Keys; later tests save level 1 and no high score and then relaunch the
 * MIDlet in the same emulator. attach waits until Engine.run has made the play field and keeps the
 * MIDlet, canvas and play field for the tests. stop asks the play field to exit and waits for the
 * launcher. The helpers send keys, poll with a 5 s timeout, and capture pixels or the glyphs that
 * one paint draws.
 */
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the game in MicroEmulator's headless phone for each test, as the phone would: the
 * MIDlet's startApp, then its own frame loop. Keys and paints go through the Engine canvas.
 */
public abstract class Phone {

    /**
     * Static because JUnit makes a new instance for every test, while the emulator boots only once
     * per JVM.
     */
    public static boolean emulatorStarted;

    public Game midlet;

    public Engine engine;

    public PuzzleCanvas game;

    @Before
    public void start() {
        Game.savedLevel = 1;
        Game.highScore = 0;
        if (emulatorStarted) {
            // The record store outlives a run, so the starting level and high score are written
            // before startApp reads them.
            Game.saveRecords();
            launch();
            return;
        }
        // The JAD gives Cheat-Keys: true, as a player's JAD would.
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "Game", "--propertiesjad", "target/test-classes/cheat.jad"});
        emulatorStarted = true;
        attach();
    }

    /* starts the MIDlet again, as the phone does, in the emulator that is running */
    public void launch() {
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    public void attach() {
        // The play field exists only after the canvas is shown, so waiting for it means run has
        // started its frame loop.
        waitFor(() -> Game.engine != null && Game.engine.puzzle != null);
        this.engine = Game.engine;
        this.midlet = this.engine.game;
        this.game = this.engine.puzzle;
    }

    @After
    public void stop() {
        this.game.requestExit();
        // the phone shows its MIDlet list once the game has ended
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Polls every 2 ms.
            LockSupport.parkNanos(2000000);
        }
    }

    public void fire() {
        press(-5);
    }

    /* from the title to play, the ball on the paddle */
    public void play() {
        fire();
        waitFor(() -> this.game.state == 2);
    }

    /* F1, then a paused frame, after which play moves nothing until F1 again */
    public void pause() {
        press(-6);
        boolean blink = this.game.blinkOn;
        waitFor(() -> this.game.blinkOn != blink);
    }

    public void press(int keyCode) {
        // Called directly on the canvas from the test thread, so the play field has seen both keys
        // by the time press returns.
        this.engine.keyPressed(keyCode);
        this.engine.keyReleased(keyCode);
    }

    /* one paint of the canvas into an image of the screen's size */
    public Image screenshot() {
        Image image = Image.createImage(PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
        // Engine.paint forwards to the play field, so the image holds whatever the current state
        // draws.
        this.engine.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that results compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    /* the text that one paint draws with Game.font, a line for each run of glyphs */
    public String text() {
        Text text = new Text();
        this.engine.paint(text);
        return text.lines.toString();
    }

    /**
     * A Graphics that draws nothing and records glyphs: it appends one character per font frame
     * drawn and starts a new "\n x,y " line whenever a glyph does not follow straight on from the
     * last one. Images that are not font frames are ignored.
     */
    public static final class Text extends Graphics {

        public StringBuffer lines = new StringBuffer();

        /**
         * Starts at -1 so the first glyph at x 0 or more opens a line.
         */
        public int nextX = -1;

        public int lastY;

        public void drawImage(Image image, int x, int y, int anchor) {
            for (int frame = 0; frame < Game.font.frames.length; frame++) {
                if (Game.font.frames[frame] == image) {
                    if (x != this.nextX || y != this.lastY) {
                        this.lines.append('\n').append(x).append(',').append(y).append(' ');
                    }
                    // Turns the frame back into its character, the inverse of drawString's
                    // mapping.
                    this.lines.append((char) (' ' + frame));
                    // Where the next glyph of the same run would start.
                    this.nextX = x + Game.font.widthOf(frame);
                    this.lastY = y;
                }
            }
        }
    }
}
