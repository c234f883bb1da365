/*
 * Moves and draws the game's sprites in 16.16 fixed point. Balls are advanced by step and drawn by
 * draw, drops use stepAndDraw, and blasts use advance. Each reads the PuzzleCanvas's paddle,
 * pixelGrid and cellState and reports back through handleCollision, bumpPaddle and spawnSprites.
 * Pending blasts form a static list chained through next, with the newest at its head. The level
 * layouts are decoded once from a resource into a static cache that releaseResources drops.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A ball (state 1 on the paddle, 2 moving), a falling drop (state 1) or a special brick's blast.
 * State 0 is idle: not drawn, and for a ball free to launch.
 */
public final class Entity {

    /* the blast waiting to go off; one started while another waits goes off first */
    public static Entity effect;

    /* the level layouts read from /levels.hex: per level its row count, then 13 cells a row */
    public static byte[][] layouts;

    public PuzzleCanvas canvas;

    public int state;

    /**
     * For a ball, the colour it carries into handleCollision; advance sets a blast's to 0 before
     * each brick.
     */
    public int colorType;

    /**
     * The brickSheet frame that draw shows.
     */
    public int frame;

    /* the position in 16.16 pixels; a blast keeps its column and row here */
    public int x;

    public int y;

    /* the velocity in pixels a second */
    public int speedX;

    public int speedY;

    /* the time left before a blast goes off, 16.16 seconds */
    public long timer;

    /**
     * The blast after this one in the effect list.
     */
    public Entity next;

    public Entity(PuzzleCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The ball sits on the middle of the paddle, its bottom edge on the paddle's top.
     */
    public final void attachToPaddle() {
        // paddleX is already 16.16 and columnSpan is the paddle width in px, so << 15 adds half
        // the width: a paddle at 72 px with span 31 puts the ball at 87.5 px.
        this.x = this.canvas.paddleX + (this.canvas.columnSpan << 15);
        // The ball frame's width is its diameter, so half of it is the radius and y is the centre.
        this.y = (PuzzleCanvas.paddleBaseY - (this.canvas.brickSheet.widthOf(0) >> 1)) << 16;
        this.state = 1;
    }

    public final void launch(boolean left) {
        attachToPaddle();
        // Screen y grows downward, so -80 is upward; the sideways speed is half the upward one.
        this.speedX = left ? -40 : 40;
        this.speedY = -80;
        this.state = 2;
    }

    /**
     * Returns true when the last ball in play is lost; it is then back on the paddle. The ball
     * moves at most 1 px a step, so it cannot pass the 2 px edge that a brick leaves in pixelGrid.
     */
    public final boolean step(Graphics graphics, long delta, boolean fire) {
        if (this.state == 1) {
            attachToPaddle();
            if (fire) {
                // The launch goes to whichever side the player holds, read from the canvas's
                // moveLeft.
                launch(this.canvas.moveLeft);
            }
            return false;
        }
        if (this.state != 2) {
            return false;
        }
        int half = this.canvas.brickSheet.widthOf(0) >> 1;
        // Neither speed goes above 80 px a second, so 160 bounds the pixels moved on both axes.
        int steps = (int) ((160 * delta) >> 16) + 1;
        for (int step = 0; step < steps; step++) {
            // A speed in px per second times delta in 16.16 seconds is already 16.16 px; integer
            // division spreads it over the steps.
            this.x += this.speedX * delta / steps;
            this.y += this.speedY * delta / steps;
            int px = this.x >> 16;
            int py = this.y >> 16;
            // abs rather than negation keeps the ball from flipping back and forth while it stays
            // inside the margin for several substeps.
            if (px < half) {
                this.speedX = Math.abs(this.speedX);
            }
            if (px >= PuzzleCanvas.screenWidth - half) {
                this.speedX = -Math.abs(this.speedX);
            }
            if (py < half) {
                this.speedY = Math.abs(this.speedY);
            }
            int left = this.canvas.paddleX >> 16;
            int middle = left + (this.canvas.columnSpan >> 1);
            // Only a falling ball bounces, when its bottom edge is within rowSpan below
            // paddleBaseY and it overlaps the paddle sideways; the speedY > 0 test stops a second
            // bounce on the next substep.
            if (this.speedY > 0 && py + half >= PuzzleCanvas.paddleBaseY && py + half <= PuzzleCanvas.paddleBaseY + this.canvas.rowSpan && px + half > left && px - half < left + this.canvas.columnSpan) {
                // The paddle steers the ball by where it is hit: straight up in the middle, 80 px
                // a second sideways at either end.
                this.speedX = Math.max(-80, Math.min(80, (px - middle) * 80 / ((this.canvas.columnSpan >> 1) + half)));
                this.speedY = -80;
                this.canvas.bumpPaddle();
            }
            if (py - half > PuzzleCanvas.screenHeight) {
                // The state is cleared before the scan so that this ball does not count itself as
                // still in play.
                this.state = 0;
                for (int index = 0; index < this.canvas.activeSprites.length; index++) {
                    if (this.canvas.activeSprites[index].state != 0) {
                        return false;
                    }
                }
                attachToPaddle();
                return true;
            }
            if (py < 152 && this.canvas.pixelGrid[px][py] != 0) {
                // The grid holds the brick's outward normal; the ball turns away along each
                // non-zero component, and the brick lies 2 px back against it.
                int normalX = PuzzleCanvas.highNibble(this.canvas.pixelGrid[px][py]);
                int normalY = PuzzleCanvas.lowNibble(this.canvas.pixelGrid[px][py]);
                if (normalX != 0) {
                    this.speedX = normalX > 0 ? Math.abs(this.speedX) : -Math.abs(this.speedX);
                }
                if (normalY != 0) {
                    this.speedY = normalY > 0 ? Math.abs(this.speedY) : -Math.abs(this.speedY);
                }
                // Cells are 13 by 7 px, column c starting at x 13c - 22 and row r at 7r - 4, so
                // adding 22 and 4 before dividing inverts that. Example: at (3, 12) on a left edge
                // with normal (-1, 0), this gives column (3 + 2 + 22) / 13 = 2 and row (12 + 4) /
                // 7 = 2.
                int column = (px - 2 * normalX + 22) / 13;
                int row = (py - 2 * normalY + 4) / 7;
                if (this.canvas.cellState[column][row] != 0) {
                    // The last two arguments are the cell's top-left pixel, from the same 13 by 7
                    // grid.
                    this.canvas.handleCollision(this, column, row, column * 13 - 22, row * 7 - 4);
                }
            }
        }
        return false;
    }

    public final void draw(Graphics graphics) {
        if (this.state != 0) {
            int half = this.canvas.brickSheet.widthOf(0) >> 1;
            // The sprite is drawn centred on its position.
            this.canvas.brickSheet.drawFrame(graphics, this.frame, (this.x >> 16) - half, (this.y >> 16) - half);
        }
    }

    public final void stop() {
        this.state = 0;
    }

    /* a drop starts falling with its top middle at (x, y) */
    public final void spawnAt(int x, int y) {
        this.x = x << 16;
        this.y = y << 16;
        this.state = 1;
    }

    public final boolean isActive() {
        return this.state != 0;
    }

    /**
     * A drop falls 50 px a second. Caught by the paddle it launches every idle ball; past the
     * bottom it is gone.
     */
    public final void stepAndDraw(Graphics graphics, long delta) {
        if (this.state == 0) {
            return;
        }
        // 50 px a second times delta in 16.16 seconds gives a 16.16 px offset.
        this.y += 50 * delta;
        // A drop's x is its middle and its y is its top, so the catch test below spans px - half
        // to px + half.
        int half = this.canvas.dropSheet.frameWidth >> 1;
        int px = this.x >> 16;
        int py = this.y >> 16;
        int left = this.canvas.paddleX >> 16;
        // Caught when the drop's box overlaps the band from paddleBaseY down rowSpan px and the
        // paddle's columns.
        if (py + this.canvas.dropSheet.frameHeight >= PuzzleCanvas.paddleBaseY && py <= PuzzleCanvas.paddleBaseY + this.canvas.rowSpan && px + half >= left && px - half <= left + this.canvas.columnSpan) {
            this.state = 0;
            this.canvas.spawnSprites();
            return;
        }
        if (py > PuzzleCanvas.screenHeight) {
            this.state = 0;
            return;
        }
        // Only a drop that is still falling on screen is drawn, after its move.
        this.canvas.dropSheet.drawFrame(graphics, 0, px - half, py);
    }

    /**
     * A quarter of a second after the special brick at (column, row) is cleared, its neighbours
     * are cleared too.
     */
    public static final void onSpecialBrick(PuzzleCanvas canvas, int column, int row) {
        Entity blast = new Entity(canvas);
        blast.x = column;
        blast.y = row;
        // 16384 / 65536 is 0.25 s.
        blast.timer = 16384;
        // Pushed on the head, so this blast goes off before any that are already waiting.
        blast.next = effect;
        effect = blast;
    }

    /**
     * Clears the (up to 8) bricks around the blast with colour type 0, which clears any brick; a
     * changer would recolour the blast, so it is set again before each one.
     */
    public final void advance(long delta) {
        this.timer -= delta;
        if (this.timer > 0) {
            return;
        }
        // The pop must come before the clearing: a special neighbour pushes its own blast onto
        // effect through onSpecialBrick, and popping afterwards would drop it.
        effect = this.next;
        for (int column = this.x - 1; column <= this.x + 1; column++) {
            for (int row = this.y - 1; row <= this.y + 1; row++) {
                if (this.canvas.cellState[column][row] != 0) {
                    this.colorType = 0;
                    this.canvas.handleCollision(this, column, row, column * 13 - 22, row * 7 - 4);
                }
            }
        }
    }

    /* the cells of level 1 + (level - 1) % Engine.levelCount, 13 a row */
    public static final byte[] levelLayout(int level) {
        if (layouts == null) {
            byte[] data = SpriteSheet.read("/levels.hex");
            layouts = new byte[Engine.levelCount][];
            int index = 0;
            for (int number = 0; number < Engine.levelCount; number++) {
                // Each layout is a row-count byte, read unsigned by & 255, followed by that many
                // 13-cell rows. Example: a count of 20 copies 260 bytes and moves index on by 261.
                layouts[number] = new byte[(data[index] & 255) * 13];
                System.arraycopy(data, index + 1, layouts[number], 0, layouts[number].length);
                index += 1 + layouts[number].length;
            }
        }
        // Example: with 3 levels, level 4 gives (4 - 1) % 3 = 0, so play wraps to the first
        // layout.
        return layouts[(level - 1) % Engine.levelCount];
    }

    public static final void initLevel() {
        // Drops any waiting blast so that it cannot go off in the next level.
        effect = null;
    }

    public static final void releaseResources() {
        // The next levelLayout call reads and decodes the resource again.
        layouts = null;
    }
}
