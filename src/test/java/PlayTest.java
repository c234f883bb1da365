/*
 * Tests play, both on the running game and on play fields made directly. Tests on the running game
 * serve or pause, then place the ball, force collisions or wait on the score. Tests that call stop
 * first build their own PuzzleCanvas, which is never painted, and drive Entity.step through hit so
 * that bounces, clears and lives come out as exact numbers. Special bricks are checked through
 * handleCollision and the Entity.effect list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the ball, bricks, drops, the special brick, lives and the end of a level */
public class PlayTest extends Phone {

    public Entity ball() {
        // Ball 0 is the one that starts on the paddle.
        return this.game.activeSprites[0];
    }

    /* play with the ball launched */
    public void serve() {
        play();
        fire();
        waitFor(() -> ball().state == 2);
    }

    /* the ball moving from (x, y) px, one step too short to leave that pixel */
    public static boolean hit(Entity ball, int x, int y, int speedX, int speedY) {
        ball.x = x << 16;
        ball.y = y << 16;
        ball.speedX = speedX;
        ball.speedY = speedY;
        ball.state = 2;
        // With delta 1, steps is (160 >> 16) + 1 = 1 and the move is speed / 65536 px, so only the
        // collision checks at (x, y) act; graphics is not used by step.
        return ball.step(null, 1, false);
    }

    @Test
    public void fireLaunchesTheBallUpTowardsTheHeldSideAndItComesBack() {
        play();
        // Left is held while firing, so the launch goes left.
        this.engine.keyPressed(-3);
        fire();
        waitFor(() -> ball().state == 2);
        assertTrue(ball().speedX < 0 && ball().speedY < 0);
        // The ball has been turned back down by a brick or the top wall.
        waitFor(() -> ball().speedY > 0);
    }

    @Test
    public void aBrickMetIsClearedForTenPointsCountedUpOverASecond() {
        serve();
        waitFor(() -> this.game.score == 10);
        long start = System.currentTimeMillis();
        // The score jumps at once while the displayed score counts up to it.
        assertTrue(this.game.displayScore < 10);
        waitFor(() -> this.game.displayScore == 10);
        assertTrue(System.currentTimeMillis() - start > 800);
    }

    @Test
    public void specialBrickScoresNothingLeavesItsMarkAndClearsItsNeighboursAMomentLater() {
        serve();
        pause();
        // 82, 17 is the top-left of cell (8, 3): 8 * 13 - 22 and 3 * 7 - 4.
        this.game.handleCollision(ball(), 8, 3, 82, 17);
        assertEquals(0, this.game.score);
        assertEquals(0x3C3C3C, pixel(PuzzleCanvas.bufferImage, 83, 18));
        // While paused the blast's timer does not run, so its neighbour is still there.
        assertEquals(1, this.game.cellState[7][2]);
        press(-6);
        waitFor(() -> this.game.cellState[7][2] == 0 && this.game.cellState[9][4] == 0);
        assertEquals(80, this.game.score);
    }

    @Test
    public void aCaughtDropLaunchesEveryIdleBallAndAMissedOneIsGone() {
        play();
        Entity drop = this.game.drops[0];
        // At x 20 the drop falls outside the paddle's 72 to 103 span; at 88 it is caught.
        drop.spawnAt(20, 150);
        waitFor(() -> !drop.isActive());
        assertEquals(0, this.game.activeSprites[1].state);
        drop.spawnAt(88, 150);
        waitFor(() -> this.game.activeSprites[1].state == 2 && this.game.activeSprites[2].state == 2);
        assertFalse(drop.isActive());
        // Only idle balls are launched, so ball 0, still on the paddle, stays there.
        assertEquals(1, ball().state);
    }

    @Test
    public void losingTheLastBallCostsALifeAndTheLastLifeEndsTheGameWithANewHighScore() {
        play();
        this.game.addScore(50);
        for (int life = 2; life >= 0; life--) {
            fire();
            waitFor(() -> ball().state == 2);
            pause();
            // + binds before <<, so this puts the ball 3 px below the bottom edge in 16.16.
            ball().y = PuzzleCanvas.screenHeight + 3 << 16;
            press(-6);
            int lives = life;
            waitFor(() -> this.game.lives == lives);
            if (life == 2) {
                assertEquals(1, ball().state);
                // After the first loss the second life slot shows the background.
                assertEquals(0x3B2311, pixel(screenshot(), 164, 2));
            }
        }
        waitFor(() -> this.game.state == 8);
        String over = text();
        assertTrue(over, over.contains(" GAME OVER\n") && over.contains(" SCORE 50"));
        Game.highScore = 0;
        // The in-memory value is cleared and then read back, which proves that the high score was
        // saved.
        Game.readRecords();
        assertEquals(50, Game.highScore);
        fire();
        waitFor(() -> this.game.state == 0);
        assertTrue(text().contains(" HIGH SCORE 50"));
        assertEquals(3, this.game.lives);
    }

    @Test
    public void clearingTheLastBrickByPlayEndsTheLevelAndTheLastLevelWrapsToTheFirst() {
        stop();
        // The saved level makes the relaunched game start at the last level.
        Game.savedLevel = Engine.levelCount;
        Game.saveRecords();
        launch();
        serve();
        pause();
        // every countable brick but the one at column 2, row 4 goes as a blast clears it
        Entity blast = new Entity(this.game);
        for (int column = 2; column < 15; column++) {
            for (int row = 2; row < 22; row++) {
                byte cell = this.game.cellState[column][row];
                if (cell > 0 && cell < 6 && (column != 2 || row != 4)) {
                    this.game.handleCollision(blast, column, row, column * 13 - 22, row * 7 - 4);
                }
            }
        }
        assertEquals(1, this.game.pendingCount);
        // Moving up from (10, 32), the ball meets the bottom edge of the last brick, at column 2,
        // row 4, which spans x 4 to 16 and y 24 to 30.
        ball().x = 10 << 16;
        ball().y = 32 << 16;
        ball().speedY = -80;
        press(-6);
        waitFor(() -> this.game.state == 4);
        fire();
        // The first fire leaves WELL DONE for the picture, and the second reaches GET READY.
        fire();
        waitFor(() -> this.game.state == 0);
        play();
        // Level 4 uses layout (4 - 1) % 3 = 0, so the level 1 bricks, count and dimmed picture
        // come back.
        assertEquals(Engine.levelCount + 1, this.game.level);
        assertEquals(1, this.game.cellState[2][2]);
        assertEquals(62, this.game.pendingCount);
        assertEquals(0x3B2311, pixel(screenshot(), 88, 100));
    }

    @Test
    public void ballsTurnAwayAlongTheGridsNormalAndClearOnlyBricksOfTheirColour() {
        stop();
        PuzzleCanvas canvas = new PuzzleCanvas();
        Entity ball = canvas.activeSprites[0];
        // the left edge of the first brick, at (4, 10), points left; colour type 0 clears it
        hit(ball, 3, 12, 40, -80);
        assertEquals(-40, ball.speedX);
        assertEquals(-80, ball.speedY);
        assertEquals(0, canvas.cellState[2][2]);
        assertEquals(10, canvas.score);
        ball.colorType = 2;
        // At x 16 the ball is on the left edge of the brick at column 3 (x 17 to 29); a colour 2
        // ball bounces off it but leaves the colour 1 brick.
        hit(ball, 16, 12, 40, 0);
        assertEquals(-40, ball.speedX);
        assertEquals(1, canvas.cellState[3][2]);
        // the top edge of the colour 2 brick below the cleared one
        hit(ball, 8, 15, 0, 80);
        assertEquals(-80, ball.speedY);
        assertEquals(0, canvas.cellState[2][3]);
        assertEquals(20, canvas.score);
        // the top-left corner of an unbreakable brick points up and left
        canvas.placeCell(2, 12, (byte) 6);
        hit(ball, 2, 78, 40, 40);
        assertEquals(-40, ball.speedX);
        assertEquals(-40, ball.speedY);
        assertEquals(6, canvas.cellState[2][12]);
        // Cell value 12 recolours the ball and stays in place.
        canvas.placeCell(2, 14, (byte) 12);
        hit(ball, 3, 96, 40, 0);
        assertEquals(3, ball.colorType);
        assertEquals(27, ball.frame);
        assertEquals(12, canvas.cellState[2][14]);
    }

    @Test
    public void ballsBounceOffTheWallsAndThePaddleWhichSteersByWhereItIsHit() {
        stop();
        PuzzleCanvas canvas = new PuzzleCanvas();
        Entity ball = canvas.activeSprites[0];
        hit(ball, 1, 100, -40, 80);
        assertEquals(40, ball.speedX);
        hit(ball, 174, 100, 40, 80);
        assertEquals(-40, ball.speedX);
        hit(ball, 88, 1, 40, -80);
        assertEquals(80, ball.speedY);
        // the paddle spans x 72 to 103, its middle at 87
        hit(ball, 95, 208, 0, 80);
        assertEquals(-80, ball.speedY);
        assertTrue(ball.speedX > 0);
        // bumpPaddle pushes the paddle 2 px down.
        assertEquals(PuzzleCanvas.paddleBaseY + 2, canvas.paddleY);
        hit(ball, 75, 208, 0, 80);
        assertTrue(ball.speedX < 0);
        // At x 60 the ball misses the paddle and keeps falling.
        hit(ball, 60, 208, 0, 80);
        assertEquals(80, ball.speedY);
    }

    @Test
    public void onlyTheLastBallLostCostsALifeAndGoesBackOnThePaddle() {
        stop();
        PuzzleCanvas canvas = new PuzzleCanvas();
        // the first ball is still in play on the paddle
        assertFalse(hit(canvas.activeSprites[1], 88, 223, 0, 80));
        assertEquals(0, canvas.activeSprites[1].state);
        canvas.activeSprites[1].launch(true);
        assertFalse(hit(canvas.activeSprites[0], 88, 223, 0, 80));
        assertEquals(0, canvas.activeSprites[0].state);
        // Now no other ball is in play, so step returns true and puts the ball back on the paddle.
        assertTrue(hit(canvas.activeSprites[1], 88, 223, 0, 80));
        assertEquals(1, canvas.activeSprites[1].state);
    }

    @Test
    public void aBlastClearsItsNeighboursWithColourZeroAndSetsOffSpecialOnes() {
        stop();
        Game.savedLevel = 2;
        PuzzleCanvas canvas = new PuzzleCanvas();
        // level 2: colour 2 in row 2, colour 1 with specials at columns 7 and 9 in row 3
        Entity ball = canvas.activeSprites[0];
        // (8, 3) is an ordinary brick here; it is cleared, and placing 7 makes it a special next
        // to the one at column 7.
        canvas.handleCollision(ball, 8, 3, 82, 17);
        canvas.placeCell(8, 3, (byte) 7);
        canvas.placeCell(6, 4, (byte) 8);
        canvas.handleCollision(ball, 7, 3, 69, 17);
        // 16383 leaves one unit of the 16384 timer, so nothing goes off until the next advance
        // brings it to 0.
        Entity.effect.advance(16383);
        assertEquals(2, canvas.cellState[7][2]);
        Entity.effect.advance(1);
        // the changer below recolours the blast, which still clears the colour 2 brick after it
        assertEquals(0, canvas.cellState[7][2]);
        assertEquals(8, canvas.cellState[6][4]);
        assertEquals(0, canvas.cellState[8][3]);
        assertEquals(7, canvas.cellState[9][3]);
        // Each blast sets off the next special along the row: first (8, 3), then (9, 3), whose
        // blast clears (10, 3) and leaves the list empty.
        Entity.effect.advance(16384);
        Entity.effect.advance(16384);
        assertEquals(0, canvas.cellState[10][3]);
        assertEquals(null, Entity.effect);
        assertEquals(80, canvas.score);
    }
}
