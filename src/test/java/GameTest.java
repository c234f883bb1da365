/*
 * Tests the screens around play on the emulated phone set up by Phone. Each test starts from the
 * title and drives the Engine with key codes. It checks drawn text through Phone.text, which
 * records where font glyphs land, and colours through screenshots. blinks samples six paints to
 * tell a blinking line from a steady one. The expected positions come from the 176 x 220 screen,
 * and the last test checks SpriteSheet's decoding directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/* the screens around play */
public class GameTest extends Phone {

    /* the lines of text that some of six paints draw, and whether some of them leave it out */
    public boolean blinks(String line) {
        boolean shown = false;
        boolean hidden = false;
        for (int paint = 0; paint < 6; paint++) {
            // Each text() call is a fresh paint; the line has to appear in at least one of them
            // and be missing from at least one.
            if (text().contains(line)) {
                shown = true;
            } else {
                hidden = true;
            }
        }
        return shown && hidden;
    }

    @Test
    public void titleShowsLevelAndHighScoreCentredWithABlinkingPrompt() {
        // Two paints are joined, so a line that blinks is still found if either paint drew it.
        String title = text() + text();
        // 176 px wide, 4 px a glyph: "LEVEL 1" is 28 px wide, "HIGH SCORE 0" 48
        assertTrue(title, title.contains("\n74,99 LEVEL 1\n"));
        assertTrue(title, title.contains("\n64,107 HIGH SCORE 0"));
        assertTrue(blinks("\n68,115 PRESS FIRE"));
        assertEquals(0x141E5A, pixel(screenshot(), 175, 219));
    }

    @Test
    public void fireShowsTheLevelWithBricksLivesScoreStripAndPaddle() {
        play();
        Image screen = screenshot();
        // level picture 1 (200, 120, 60) dimmed to 38 / 128, and muted to 24 / 128 + 48 in the strip
        assertEquals(0x3B2311, pixel(screen, 88, 100));
        assertEquals(0x55463B, pixel(screen, 20, 205));
        assertEquals(0xDC2828, pixel(screen, 5, 11));
        assertEquals(62, this.game.pendingCount);
        // two of three lives, right to left from x 169
        assertEquals(0xFFFFFF, pixel(screen, 169, 2));
        assertEquals(0xFFFFFF, pixel(screen, 164, 2));
        // The third slot shows the dimmed picture, so only two lives are drawn.
        assertEquals(0x3B2311, pixel(screen, 159, 2));
        assertEquals(0xFFFFFF, pixel(screen, 4, 1));
        assertEquals(0x6E6E82, pixel(screen, 0, 219));
        assertEquals(0x6E6E82, pixel(screen, 175, 216));
        assertEquals(0xE6E6E6, pixel(screen, 73, 211));
        assertEquals(0xFFFFFF, pixel(screen, 88, 207));
    }

    @Test
    public void paddleMovesAtAHundredPixelsASecondWithTheBallAndStopsInsideTheEdges() {
        play();
        long start = System.currentTimeMillis();
        this.engine.keyPressed(-4);
        // from 72.5 px to 176 - 2 - 31 = 143 px
        waitFor(() -> this.game.paddleX + (this.game.columnSpan << 16) == PuzzleCanvas.paddleLimit);
        long took = System.currentTimeMillis() - start;
        // 143 - 72.5 = 70.5 px at 100 px a second takes about 0.7 s; the bounds leave room for
        // frame timing.
        assertTrue("" + took, took > 600 && took < 1500);
        this.engine.keyReleased(-4);
        // A ball waiting on the paddle follows the paddle's middle.
        assertEquals(this.game.paddleX + (this.game.columnSpan << 15), this.game.activeSprites[0].x);
        this.engine.keyPressed(-3);
        waitFor(() -> this.game.paddleX < 100 << 16);
        this.engine.keyReleased(-3);
        int stopped = this.game.paddleX;
        long frame = this.game.lastFrameTime;
        // Frames keep running for a while after the release, and the paddle must not drift during
        // them.
        waitFor(() -> this.game.lastFrameTime > frame + 100);
        assertEquals(stopped, this.game.paddleX);
        this.engine.keyPressed(-3);
        // Held left, the paddle stops 2 px from the edge.
        waitFor(() -> this.game.paddleX == 2 << 16);
    }

    @Test
    public void softKeysPauseResumeAndExit() {
        play();
        fire();
        waitFor(() -> this.game.activeSprites[0].state == 2);
        pause();
        int y = this.game.activeSprites[0].y;
        assertTrue(blinks("\n1,214 RESUME"));
        assertTrue(blinks("\n159,214 EXIT"));
        assertEquals(y, this.game.activeSprites[0].y);
        // The left soft key resumes, and the ball moves again.
        press(-6);
        assertEquals(2, this.game.state);
        waitFor(() -> this.game.activeSprites[0].y != y);
        // In play the right soft key pauses; on the paused screen, where it is labelled EXIT, it
        // ends the game.
        press(-7);
        assertEquals(3, this.game.state);
        press(-7);
        waitFor(() -> Game.engine == null);
    }

    @Test
    public void hidingTheCanvasPausesPlay() {
        play();
        // Showing another screen hides the canvas, which calls hideNotify.
        Display.getDisplay(this.midlet).setCurrent(new Form("call"));
        waitFor(() -> Game.interrupted);
        Display.getDisplay(this.midlet).setCurrent(this.engine);
        // Play comes back paused.
        waitFor(() -> this.game.state == 3);
    }

    @Test
    public void cheatKeyEndsTheLevelThroughToTheNextTitle() {
        play();
        press(Canvas.KEY_STAR);
        assertTrue(blinks("\n68,111 PRESS FIRE") && text().contains("\n70,103 WELL DONE"));
        fire();
        // the finished level's picture in full colour, the prompt on the last text line
        assertEquals(0xC8783C, pixel(screenshot(), 88, 100));
        assertTrue(blinks("\n68,214 PRESS FIRE"));
        fire();
        assertTrue(text().contains(" GET READY"));
        waitFor(() -> this.game.state == 0);
        assertTrue(text().contains(" LEVEL 2\n"));
    }

    @Test
    public void starDoesNothingWithoutCheatKeys() {
        // Cleared after startApp has read the property; the next test's launch runs startApp
        // again, which reads it back from the JAD.
        Settings.cheatKeys = false;
        play();
        press(Canvas.KEY_STAR);
        assertEquals(2, this.game.state);
        assertEquals(1, this.game.level);
    }

    @Test
    public void levelReachedIsKeptWhenStartedAgain() {
        play();
        press(Canvas.KEY_STAR);
        stop();
        // Only the in-memory value is reset, so LEVEL 2 on the new title has to come from the
        // record that startApp reads.
        Game.savedLevel = 1;
        launch();
        assertTrue(text().contains(" LEVEL 2\n"));
    }

    @Test
    public void sheetsDecodeRunsWidthsTransparencyAndThePaletteFlag() {
        SpriteSheet icons = SpriteSheet.load("/k20.hex");
        assertEquals(32, icons.frameCount());
        assertEquals(4, icons.widthOf(0));
        assertEquals(13, icons.widthOf(1));
        Image image = Image.createImage(13, 7);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 13, 7);
        icons.drawFrame(graphics, 0, 0, 0);
        // Frame 0 is 4 px wide, so x 4 is transparent and shows the black fill.
        assertEquals(0xFFFFFF, pixel(image, 3, 3));
        assertEquals(0, pixel(image, 4, 3));
        SpriteSheet.paletteBase = 64;
        SpriteSheet.paletteShift = 1;
        SpriteSheet.load("/k20.hex", 4096).drawFrame(graphics, 1, 0, 0);
        // 0xDC2828 is (220, 40, 40); 220 * 64 / 128 + 1 = 111 = 0x6F and 40 * 64 / 128 + 1 = 21 =
        // 0x15.
        assertEquals(0x6F1515, pixel(image, 0, 0));
        // Flag 64 lacks the 4096 bit, so this load ignores the palette fields and draws full
        // colour over the scaled frame.
        SpriteSheet.load("/k20.hex", 64).drawFrame(graphics, 1, 0, 0);
        SpriteSheet.paletteBase = 128;
        SpriteSheet.paletteShift = 0;
        assertEquals(0xDC2828, pixel(image, 0, 0));
    }
}
