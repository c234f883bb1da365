/*
 * Hosts the game on a full-screen MIDP canvas. Game builds the canvas and runs it as a thread: run
 * waits until the canvas is shown, creates the PuzzleCanvas, then repaints it about every delay ms
 * until pollExit returns 3, and finally destroys the MIDlet. paint and the key callbacks pass
 * straight through to the play field once it exists. hideNotify raises Game.interrupted so that
 * play pauses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {

    /* the number of levels: one picture and one layout each */
    public static final int levelCount = 3;

    /**
     * The pause between frames in milliseconds; run reads it again on every pass.
     */
    public static int delay = 5;

    public Game game;

    public PuzzleCanvas puzzle;

    public Engine(Game game) {
        this.game = game;
    }

    public static final void setDelay(int ms) {
        delay = ms;
    }

    public static final int getDelay() {
        return delay;
    }

    protected final void paint(Graphics graphics) {
        if (this.puzzle != null) {
            this.puzzle.paint(graphics);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (this.puzzle != null) {
            this.puzzle.onKey(keyCode, getGameAction(keyCode));
        }
    }

    protected final void keyReleased(int keyCode) {
        if (this.puzzle != null) {
            this.puzzle.onKeyReleased(keyCode, getGameAction(keyCode));
        }
    }

    protected final void hideNotify() {
        Game.interrupted = true;
    }

    /**
     * The play field reads the screen size once, so it is created only when the canvas is shown
     * at its full-screen size. Then it is repainted every getDelay() ms until it asks to exit.
     */
    public final void run() {
        try {
            while (!isShown()) {
                Thread.sleep(20);
            }
            this.puzzle = new PuzzleCanvas();
            while (this.puzzle.pollExit() != 3) {
                repaint();
                // serviceRepaints blocks until the paint has run, so each frame is fully drawn
                // before the sleep and frames cannot queue up.
                serviceRepaints();
                Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            // The loop ends and the MIDlet with it.
        }
        this.game.destroyApp(true);
        this.game.notifyDestroyed();
    }
}
