/*
 * Runs one screen of a brick-breaking game: it keeps the level's bricks, paddle, sprites, score
 * and lives, and renders into a shared off-screen image. reset builds a level by drawing the level
 * picture into bufferImage and placing bricks from Entity.levelLayout through placeCell. placeCell
 * and handleCollision also add or subtract brickMask in pixelGrid. Input arrives through onKey and
 * onKeyReleased, and each paint call dispatches on state, with updateAndDraw moving the game and
 * stepping subState towards nextLevel or checkHighScore. pollExit reports whether requestExit was
 * called. The buffer and strip images are static, so they are created once and reused by every
 * level and instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas {

    public static final int screenWidth = Game.screenWidth();

    public static final int screenHeight = Game.screenHeight();

    /**
     * Used to wrap level numbers onto pictures, so level levelCount + 1 shows picture 1 again.
     */
    public static final int levelCount = Engine.levelCount;

    /**
     * Resting top row of the paddle in whole pixels, 10 px above the bottom edge.
     */
    public static final int paddleBaseY = screenHeight - 10;

    /* right-hand limit for the paddle position, 16.16 fixed point */
    public static final int paddleLimit = screenWidth - 2 << 16;

    /* signed nibble pairs added to the pixel grid around a brick */
    public static final byte[][] brickMask = new byte[][]{{-1, -1, -1, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 31, 31, 31}, {-1, -1, -1, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 31, 31, 31}, {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 31, 31}, {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16}, {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16}, {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16}, {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16}, {-15, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 17}, {-15, -15, -15, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 17, 17, 17}, {-15, -15, -15, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 17, 17, 17}};

    /**
     * Indexed [column][row]. 0 is empty, and any other value is the brick value that placeCell
     * stored. Layouts fill columns 2 to 14 from row 2.
     */
    public byte[][] cellState;

    /**
     * During reset this briefly holds the picture drawn into the strip. After that it holds the
     * level sheet, which later repaints use as the clean background.
     */
    public SpriteSheet levelPicture;

    /**
     * Three slots. Slot 0 starts each level attached to the paddle.
     */
    public Entity[] activeSprites;

    public SpriteSheet paddleSheet;

    /**
     * Paddle frame height minus one.
     */
    public int rowSpan;

    /**
     * Paddle frame width minus one, used for centring and for the right-hand clamp.
     */
    public int columnSpan;

    /**
     * Whole pixels, unlike paddleX.
     */
    public int paddleY;

    public SpriteSheet brickSheet;

    /**
     * Indexed [x][y]. Each byte packs two signed nibbles that highNibble and lowNibble read back,
     * accumulated from the masks of nearby bricks.
     */
    public byte[][] pixelGrid;

    /**
     * Time left, in 16.16 fixed-point seconds, before the paddle returns to paddleBaseY.
     */
    public int bumpTimer;

    /**
     * Left edge of the paddle in 16.16 fixed point. Shifting right by 16 gives the pixel column.
     */
    public int paddleX;

    /**
     * Progress of the score count-up, from 0 to 65536, where 65536 is one second and means
     * finished.
     */
    public int scoreFade;

    /**
     * 0 while playing. 1 then 2 leads to nextLevel, and 3 then 4 leads to checkHighScore. Each
     * middle value lasts exactly one updateAndDraw frame.
     */
    public int subState;

    public SpriteSheet backdrop;

    public SpriteSheet backgroundTile;

    public boolean moveLeft;

    /**
     * 1-based and persistent through Game.savedLevel. reset never changes it.
     */
    public int level = Game.savedLevel;

    public int lives;

    public boolean alternateSide;

    public SpriteSheet digitFont;

    /**
     * 0 title, 1 starting, 2 playing, 3 paused, 4 level done, 5 backdrop with prompt, 7 get ready,
     * 6 rebuild, 8 game over, 9 new game.
     */
    public int state;

    public SpriteSheet dropSheet;

    /**
     * Three slots for falling drops. handleCollision reuses the first inactive one.
     */
    public Entity[] drops;

    public boolean blinkOn;

    public boolean fire;

    /**
     * Engine delay captured on entering pause and restored on resume or exit.
     */
    public int savedTick;

    /**
     * State to return to after pause. It is only written when not already paused, so pausing twice
     * keeps the value from before the first pause.
     */
    public int savedState;

    /**
     * 0 means there is no previous frame, so the next frame's delta is 0.
     */
    public long lastFrameTime;

    public boolean needsRedraw = true;

    public boolean moveRight;

    public int score;

    public int displayScore;

    /**
     * Score value from which the count-up animation starts.
     */
    public int prevScore;

    public String hintLeft;

    public String gameOverLabel;

    public String highScoreLabel;

    public String titleLabel;

    public String getReadyLabel;

    public String pressKeyLabel;

    public String hintRight;

    public String scoreLabel;

    public String levelDoneLabel;

    /**
     * Plain bricks left. When it reaches 0 in state 2, updateAndDraw starts the level-complete
     * sequence.
     */
    public int pendingCount;

    /**
     * Stays 0 until requestExit sets it to 3. pollExit returns it.
     */
    public int requestState = 0;

    public SpriteSheet footer;

    /**
     * Full-screen off-screen image holding the level picture and bricks, created by the first
     * reset only.
     */
    public static Graphics bufferGraphics;

    public static Image bufferImage;

    /**
     * 20 px high strip that holds part of the level picture, which reset copies to the bottom of
     * the buffer.
     */
    public static Graphics stripGraphics;

    public static Image stripImage;

    public PuzzleCanvas() {
        // 17 columns by 24 rows. Layout placement reaches columns 2 to 14.
        this.cellState = new byte[17][24];
        this.pixelGrid = new byte[screenWidth][152];
        this.activeSprites = new Entity[3];
        this.drops = new Entity[3];
        // Needs all four arrays allocated first, because reset fills them.
        reset(true);
    }

    public final void bumpPaddle() {
        // bumpTimer counts down in 16.16 seconds, so 4 units expire on the first frame with a
        // delta of 4 or more, well under 1 ms. Until then, the paddle is drawn 2 px lower.
        this.bumpTimer = 4;
        this.paddleY = paddleBaseY + 2;
    }

    public static final Image newImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Draws the whole image with its top-left corner at (x, y).
     */
    public static final void blit(Graphics graphics, int clipHeight, int x, int y, Image image, int height) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Records and saves only a strictly higher score, then shows the game-over screen (state 8).
     */
    public final void checkHighScore() {
        if (this.score > Game.highScore) {
            Game.highScore = this.score;
            Game.saveRecords();
        }
        this.state = 8;
    }

    /**
     * Reads bits 4–7 as a two's-complement value from -8 to 7. For example, 0xF0 gives 15, which
     * becomes -1.
     */
    public static final int highNibble(byte value) {
        int nibble = (value & 240) >> 4;
        if (nibble > 7) {
            return nibble - 16;
        }
        return nibble;
    }

    /**
     * Reads bits 0–3 the same way. For example, 9 becomes -7 and 7 stays 7.
     */
    public static final int lowNibble(byte value) {
        int nibble = value & 15;
        if (nibble > 7) {
            return nibble - 16;
        }
        return nibble;
    }

    /**
     * Restores the delay and state saved by enterPause or by the interrupt branch of paint.
     */
    public final void resumeFromPause() {
        Engine.setDelay(this.savedTick);
        this.state = this.savedState;
        requestRedraw();
    }

    /**
     * Leaves state unchanged. The exit is picked up through pollExit.
     */
    public final void requestExit() {
        Engine.setDelay(this.savedTick);
        this.requestState = 3;
    }

    /**
     * resetScore is true for a new game (score 0, 3 lives) and false between levels, which keeps
     * score and lives. Either way the board, sprites and paddle are rebuilt for the current level.
     */
    public final void reset(boolean resetScore) {
        this.state = 0;
        this.subState = 0;
        this.lastFrameTime = 0;
        this.blinkOn = true;
        if (resetScore) {
            this.score = 0;
            this.lives = 3;
        }
        this.scoreFade = 65536;
        this.backdrop = null;
        // Drops the backdrop before the sheets below are loaded.
        System.gc();
        // Sheets that never change are loaded only on the first reset, with digitFont as the
        // marker.
        if (this.digitFont == null) {
            this.brickSheet = SpriteSheet.load("/k20.hex");
            this.paddleSheet = SpriteSheet.load("/k21.hex");
            // The SpriteSheet palette settings are static and stay in effect until set again. Each
            // pair must be set just before the loads or constructions it should apply to.
            SpriteSheet.paletteBase = 128;
            SpriteSheet.paletteShift = 0;
            this.footer = SpriteSheet.load("/z01.hex", 5120);
            this.dropSheet = SpriteSheet.load("/k22.hex");
            this.backgroundTile = SpriteSheet.load("/k24.hex");
            this.digitFont = SpriteSheet.load("/k23.hex");
        }
        Entity.initLevel();
        Entity.releaseResources();
        for (int index = 0; index < this.activeSprites.length; index++) {
            this.activeSprites[index] = new Entity(this);
        }
        for (int index = 0; index < this.drops.length; index++) {
            this.drops[index] = new Entity(this);
        }
        this.activeSprites[0].attachToPaddle();
        this.activeSprites[0].colorType = 0;
        this.columnSpan = this.paddleSheet.frameWidth - 1;
        this.rowSpan = this.paddleSheet.frameHeight - 1;
        // Centres the paddle. Shifting by 15 instead of 16 halves the free width in 16.16. For
        // example, screenWidth 176 and columnSpan 31 give 145 << 15, which is 72.5 px.
        this.paddleX = (screenWidth - this.columnSpan) << 15;
        this.paddleY = paddleBaseY;
        // The buffer images are created once and kept across levels.
        if (bufferGraphics == null) {
            bufferImage = newImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        System.gc();
        if (stripGraphics == null) {
            stripImage = newImage(screenWidth, 20);
            stripGraphics = stripImage.getGraphics();
        }
        SpriteSheet.paletteBase = 24;
        SpriteSheet.paletteShift = 48;
        // Maps the level to a picture index from 1 to levelCount. For example, with levelCount 10,
        // level 12 gives (11 % 10) + 1 = 2.
        this.levelPicture = new SpriteSheet(5184, 1 + ((this.level - 1) % levelCount));
        // Shifts the picture up by 20 + (frameHeight - screenHeight), so strip row 0 shows picture
        // row 20 + frameHeight - screenHeight. For a picture exactly screenHeight tall, the strip
        // holds picture rows 20–39.
        this.levelPicture.drawFrame(stripGraphics, 0, 0, (-20) - (this.levelPicture.frameHeight - screenHeight));
        // Drops the strip picture so the level sheet can be loaded next.
        this.levelPicture = null;
        System.gc();
        SpriteSheet.paletteBase = 38;
        SpriteSheet.paletteShift = 0;
        // This sheet stays in levelPicture for the whole level. drawLives and handleCollision
        // repaint parts of the buffer from its frame 0.
        this.levelPicture = SpriteSheet.load(1 + ((this.level - 1) % levelCount), 4160);
        this.levelPicture.drawFrame(bufferGraphics, 0, 0, 0);
        // Copies the strip over the bottom 20 rows of the buffer.
        blit(bufferGraphics, screenHeight, 0, screenHeight - 20, stripImage, 20);
        drawFooter(bufferGraphics);
        // Clears all brick contributions. placeCell only adds to pixelGrid, so stale values would
        // carry over from the previous level.
        for (int x = 0; x < screenWidth; x++) {
            for (int y = 0; y < 152; y++) {
                this.pixelGrid[x][y] = 0;
            }
        }
        for (int column = 0; column < 17; column++) {
            for (int row = 0; row < 24; row++) {
                this.cellState[column][row] = 0;
            }
        }
        // The layout is read row by row, 13 cells per row, into columns 2 to 14 starting at row 2.
        // For example, index 13 lands at column 2, row 3. A final partial row is allowed.
        byte[] layout = Entity.levelLayout(this.level);
        int column = 2;
        int row = 2;
        this.pendingCount = 0;
        for (int count = 0; count < layout.length; count++) {
            placeCell(column, row, layout[count]);
            column++;
            if (column == 15) {
                column = 2;
                row++;
            }
        }
        drawLives();
        // The labels are fetched once. highScoreLabel, which is assigned last, marks that this is
        // done.
        if (this.highScoreLabel == null) {
            this.getReadyLabel = Game.text(10);
            this.hintLeft = Game.text(5);
            this.hintRight = Game.text(15);
            this.pressKeyLabel = Game.text(7);
            this.scoreLabel = Game.text(12);
            this.titleLabel = Game.text(6);
            this.levelDoneLabel = Game.text(8);
            this.gameOverLabel = Game.text(9);
            this.highScoreLabel = Game.text(11);
        }
        // Fast tick. The state-0 branch of paint slows it to 200 on the next paint.
        Engine.setDelay(5);
    }

    public final void onKey(int keyCode, int gameAction) {
        // The soft keys are matched on raw key codes before game actions and do nothing during
        // states 4 and 5. The left one toggles pause, and the right one pauses or, when already
        // paused, requests exit.
        if (isLeftSoft(keyCode)) {
            if (this.state != 4 && this.state != 5) {
                if (this.state == 3) {
                    resumeFromPause();
                } else {
                    enterPause(true);
                }
            }
            return;
        }
        if (isRightSoft(keyCode)) {
            if (this.state != 4 && this.state != 5) {
                if (this.state == 3) {
                    requestExit();
                } else {
                    enterPause(false);
                }
            }
            return;
        }
        switch (keyCode) {
            // '*' skips a level only when Settings.cheatKeys is set.
            case Canvas.KEY_STAR:
                if (Settings.cheatKeys) {
                    nextLevel();
                }
                break;
            default:
                switch (gameAction) {
                    case Canvas.LEFT:
                        this.moveLeft = true;
                        break;
                    case Canvas.RIGHT:
                        this.moveRight = true;
                        break;
                    // What FIRE does depends on state: start from the title, fire while playing,
                    // leave the level-done and backdrop screens, or restart after game over.
                    case Canvas.FIRE:
                        switch (this.state) {
                            case 0:
                                this.state = 1;
                                break;
                            case 2:
                                this.fire = true;
                                break;
                            case 4:
                                this.backdrop = null;
                                System.gc();
                                // nextLevel has already incremented level, so level - 2 selects
                                // the level just finished. After level 1, level is 2 and (0 %
                                // levelCount) + 1 = 1. The old backdrop is dropped and collected
                                // before this load.
                                this.backdrop = SpriteSheet.load(1 + ((this.level - 2) % levelCount), 64);
                                this.state = 5;
                                break;
                            case 5:
                                this.state = 7;
                                break;
                            case 8:
                                this.state = 9;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public final boolean isLeftSoft(int keyCode) {
        return keyCode == -6;
    }

    public final boolean isRightSoft(int keyCode) {
        return keyCode == -7;
    }

    /**
     * Clears the movement flags set by onKey. Soft-key releases are ignored.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        if (!isLeftSoft(keyCode) && !isRightSoft(keyCode)) {
            switch (gameAction) {
                case Canvas.LEFT:
                    this.moveLeft = false;
                    break;
                case Canvas.RIGHT:
                    this.moveRight = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Relaunches each idle entity (state 0), flipping alternateSide after every launch so
     * consecutive launches go to alternate sides.
     */
    public final void spawnSprites() {
        for (int index = 0; index < this.activeSprites.length; index++) {
            if (this.activeSprites[index].state == 0) {
                this.activeSprites[index].launch(this.alternateSide);
                this.alternateSide = !this.alternateSide;
            }
        }
    }

    public final void paint(Graphics graphics) {
        // States 7 and 6 span two paints. State 7 draws the backdrop and the get-ready text and
        // becomes 6, and the next paint in state 6 draws nothing new and calls reset(false).
        if (this.state == 7) {
            this.backdrop.drawFrame(graphics, 0, 0, 0);
            Game.drawString(graphics, this.getReadyLabel, 10000, (screenHeight - Game.font.frameHeight >> 1) - (Settings.textHeight >> 1));
            this.state = 6;
            return;
        }
        if (this.state != 6) {
            if (this.state == 5) {
                this.backdrop.drawFrame(graphics, 0, 0, 0);
            } else {
                // Every other state draws the game scene. Outside state 2 the frame delta is 0, so
                // the scene behind menus and pause stays frozen.
                updateAndDraw(graphics);
            }
        }
        switch (this.state) {
            case 0:
                Engine.setDelay(200);
                drawBackground(graphics);
                // The second line shows the current score once it is above 0, and otherwise the
                // stored high score.
                drawMenuText(graphics, new StringBuffer().append(this.titleLabel).append(" ").append(this.level).toString(), this.score > 0 ? new StringBuffer().append(this.scoreLabel).append(" ").append(this.score).toString() : new StringBuffer().append(this.highScoreLabel).append(" ").append(Game.highScore).toString(), false);
                this.blinkOn = !this.blinkOn;
                requestRedraw();
                return;
            case 1:
                Engine.setDelay(5);
                Game.interrupted = false;
                this.state = 2;
                requestRedraw();
                return;
            case 2:
                // An interruption while playing pauses with the same bookkeeping as enterPause. It
                // also clears the movement flags, because key releases during the interruption may
                // not arrive.
                if (Game.interrupted) {
                    Game.interrupted = false;
                    if (this.state != 3) {
                        this.savedState = this.state;
                        this.savedTick = Engine.getDelay();
                    }
                    this.state = 3;
                    this.moveLeft = false;
                    this.moveRight = false;
                }
                return;
            case 3:
                Engine.setDelay(200);
                if (Game.interrupted) {
                    Game.interrupted = false;
                }
                if (this.blinkOn) {
                    Game.drawString(graphics, this.hintLeft, 1, (screenHeight - Settings.textHeight) - 1);
                    // The call with null graphics supplies the text width, used here to
                    // right-align the hint 1 px from the edge.
                    Game.drawString(graphics, this.hintRight, (screenWidth - Game.drawString(null, this.hintRight, 0, 0)) - 1, (screenHeight - Settings.textHeight) - 1);
                }
                this.blinkOn = !this.blinkOn;
                requestRedraw();
                return;
            case 4:
                Engine.setDelay(200);
                drawBackground(graphics);
                drawMenuText(graphics, this.levelDoneLabel, null, false);
                this.blinkOn = !this.blinkOn;
                requestRedraw();
                return;
            case 5:
                drawMenuText(graphics, "", null, true);
                this.blinkOn = !this.blinkOn;
                return;
            case 6:
                // reset puts state back to 0, so the rebuilt level starts on the title screen with
                // score and lives kept.
                reset(false);
                return;
            case 8:
                Engine.setDelay(200);
                drawBackground(graphics);
                drawMenuText(graphics, this.gameOverLabel, new StringBuffer().append(this.scoreLabel).append(" ").append(this.score).toString(), false);
                this.blinkOn = !this.blinkOn;
                requestRedraw();
                return;
            case 9:
                drawBackground(graphics);
                // Starts a new game with score 0 and 3 lives on the same level number.
                reset(true);
                return;
            default:
                return;
        }
    }

    public final void updateAndDraw(Graphics graphics) {
        // Delta is in 16.16 seconds. For example, 50 ms gives (50 << 16) / 1000 = 3276, and the
        // cap 6553 is about 0.1 s.
        long now = System.currentTimeMillis();
        long delta = 0;
        if (this.state != 2) {
            this.lastFrameTime = 0;
        } else {
            if (this.lastFrameTime != 0) {
                // elapsed time in 16.16 fixed-point seconds, capped at 0.1 s
                delta = Math.min(((now - this.lastFrameTime) << 16) / 1000, 6553);
            }
            this.lastFrameTime = now;
        }
        // Each frame starts from the buffered background, and moving things are drawn on top.
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (this.subState) {
            case 0:
                if (this.state == 2) {
                    // Both checks run in order, so if the last brick and the last life go on the
                    // same frame, the lives check wins and the game ends.
                    if (this.pendingCount == 0) {
                        this.subState = 1;
                    }
                    if (this.lives == 0) {
                        this.subState = 3;
                    }
                }
                break;
            case 1:
                this.subState = 2;
                break;
            case 2:
                this.subState = 0;
                nextLevel();
                break;
            case 3:
                this.subState = 4;
                break;
            case 4:
                this.subState = 0;
                checkHighScore();
                break;
            default:
                break;
        }
        // Freezes all motion during the transition frames.
        if (this.subState != 0) {
            delta = 0;
        }
        // The speed is 100 px per second in 16.16. For example, a delta of 3276 moves 327600,
        // which is about 5 px.
        if (this.moveLeft) {
            this.paddleX = (int) (this.paddleX - (delta * 100));
        }
        if (this.moveRight) {
            this.paddleX = (int) (this.paddleX + (delta * 100));
        }
        // Keeps the paddle between x = 2 (131072 is 2 << 16) and paddleLimit minus its width.
        // paddleLimit is (screenWidth - 2) << 16, because - binds tighter than <<, so the right
        // edge also stays 2 px inside the screen.
        if (this.paddleX < 131072) {
            this.paddleX = 131072;
        }
        if (this.paddleX + (this.columnSpan << 16) > paddleLimit) {
            this.paddleX = paddleLimit - (this.columnSpan << 16);
        }
        this.bumpTimer = (int) (this.bumpTimer - delta);
        if (this.bumpTimer < 0) {
            this.bumpTimer = 0;
            this.paddleY = paddleBaseY;
        }
        if (Entity.effect != null) {
            Entity.effect.advance(delta);
        }
        for (int index = 0; index < this.activeSprites.length; index++) {
            // step returns true when this sprite costs a life. At zero lives it is stopped, and
            // drawLives refreshes the icons in the buffer.
            if (this.activeSprites[index].step(graphics, delta, this.fire)) {
                this.lives--;
                if (this.lives == 0) {
                    this.activeSprites[index].stop();
                }
                drawLives();
            }
            this.activeSprites[index].draw(graphics);
        }
        // FIRE is consumed by one frame only.
        this.fire = false;
        if (this.state != 3) {
            this.paddleSheet.drawFrame(graphics, 0, this.paddleX >> 16, this.paddleY);
        }
        for (int index = 0; index < this.drops.length; index++) {
            this.drops[index].stepAndDraw(graphics, delta);
        }
        // Counts the shown score from prevScore towards score over one second. For example, with
        // prevScore 100, score 110 and scoreFade 32768, it shows 105.
        this.scoreFade += delta;
        if (this.scoreFade < 65536) {
            this.displayScore = this.prevScore + (((this.score - this.prevScore) * this.scoreFade) / 65536);
        } else {
            this.scoreFade = 65536;
            this.displayScore = this.score;
            this.prevScore = this.score;
        }
        drawScore(graphics, this.displayScore, 4);
    }

    public final void drawBackground(Graphics graphics) {
        // Tiles from the top-left corner. The last tile in each row and column may extend past the
        // screen edge.
        for (int y = 0; y < screenHeight; y += this.backgroundTile.frameHeight) {
            for (int x = 0; x < screenWidth; x += this.backgroundTile.frameWidth) {
                this.backgroundTile.drawFrame(graphics, 0, x, y);
            }
        }
    }

    /**
     * Restores the right half of the top strip from levelPicture, then draws one icon fewer than
     * lives, right to left and iconWidth + 1 apart, starting at screenWidth - iconWidth - 3.
     */
    public final void drawLives() {
        int iconWidth = this.brickSheet.widthOf(0);
        int x = (screenWidth - iconWidth) - 4 + 1;
        clipTo(bufferGraphics, screenWidth >> 1, 0, screenWidth >> 1, iconWidth + 2);
        this.levelPicture.drawFrame(bufferGraphics, 0, 0, 0);
        clipTo(bufferGraphics, 0, 0, screenWidth, screenHeight);
        for (int life = 1; life < this.lives; life++) {
            this.brickSheet.drawFrame(bufferGraphics, 0, x, 2);
            x -= iconWidth + 1;
        }
    }

    /**
     * Recursion draws the most significant digit first. Each digit advances x by frameWidth - 1,
     * and the return value is the x after the last digit. For example, 305 draws 3, then 0, then
     * 5, and 0 draws a single 0.
     */
    public final int drawScore(Graphics graphics, int value, int x) {
        int tens = value / 10;
        int digit = value - (tens * 10);
        if (tens > 0) {
            x = drawScore(graphics, tens, x);
        }
        this.digitFont.drawFrame(graphics, digit, x, 1);
        return (x + this.digitFont.frameWidth) - 1;
    }

    public final void drawMenuText(Graphics graphics, String text, String subText, boolean atBottom) {
        // With a second line, the title sits one full line above centre. Without one, it sits half
        // a line above. For example, with textHeight 10 and lineGap 4 and no subText, offset is 7,
        // so the title is at centerY - 7 and the prompt at centerY + 7.
        int offset = (Settings.textHeight + Settings.lineGap) / (subText == null ? 2 : 1);
        int centerY = (screenHeight - Settings.textHeight) >> 1;
        Game.drawString(graphics, text, 10000, centerY - offset);
        if (subText != null) {
            Game.drawString(graphics, subText, 10000, centerY);
        }
        if (this.blinkOn) {
            int promptY = centerY + offset;
            // Places the blinking prompt on the bottom line instead of below the text.
            if (atBottom) {
                promptY = (screenHeight - Settings.textHeight) - 1;
            }
            Game.drawString(graphics, this.pressKeyLabel, 10000, promptY);
        }
    }

    public final void drawFooter(Graphics graphics) {
        // Frames 0 and 1 go at the left and right edges, with the top at screenHeight -
        // frameHeight + 12. A sheet without frames draws nothing.
        if (this.footer.frameCount() > 0) {
            this.footer.drawFrame(graphics, 0, 0, (screenHeight - this.footer.frameHeight) - 20 + 32);
            this.footer.drawFrame(graphics, 1, screenWidth - this.footer.frameWidth, (screenHeight - this.footer.frameHeight) - 20 + 32);
        }
    }

    public final void addScore(int points) {
        this.score += points;
        // Restarts the count-up from the value currently shown, so an addition in mid-animation
        // continues smoothly.
        this.prevScore = this.displayScore;
        this.scoreFade = 0;
    }

    /**
     * Returns true when the brick stays and false when it was cleared. Cells 6 and 8–19 stay, and
     * 8–19 recolour the entity in pairs (colour types 1–5 with frames 25–29, and 18/19 back to 0).
     * Cell 7 is cleared without score or count. A plain brick is cleared, scored and counted
     * unless the entity has a colour type above 0 that differs from the brick value.
     */
    public final boolean handleCollision(Entity entity, int column, int row, int x, int y) {
        byte cell = this.cellState[column][row];
        switch (cell) {
            case 6:
                return true;
            case 7:
                break;
            case 8:
            case 9:
                entity.colorType = 1;
                entity.frame = 25;
                return true;
            case 10:
            case 11:
                entity.colorType = 2;
                entity.frame = 26;
                return true;
            case 12:
            case 13:
                entity.colorType = 3;
                entity.frame = 27;
                return true;
            case 14:
            case 15:
                entity.colorType = 4;
                entity.frame = 28;
                return true;
            case 16:
            case 17:
                entity.colorType = 5;
                entity.frame = 29;
                return true;
            case 18:
            case 19:
                entity.colorType = 0;
                entity.frame = 0;
                return true;
            default:
                if (entity.colorType > 0 && entity.colorType != cell) {
                    return true;
                }
                this.pendingCount--;
                addScore(10);
                break;
        }
        this.cellState[column][row] = 0;
        // Uses the same geometry as placeCell. The mask starts 2 px left of and above the brick,
        // which is drawn at 13 * column - 22, 7 * row - 4. For example, column 2, row 2 gives mask
        // origin (2, 8) and brick (4, 10).
        int left = (-22) + (column * 13) - 2;
        int top = (-4) + (row * 7) - 2;
        for (int dx = 0; dx < brickMask[0].length; dx++) {
            for (int dy = 0; dy < brickMask.length; dy++) {
                int px = left + dx;
                int py = top + dy;
                if (px >= 0 && py >= 0 && px < screenWidth && py < screenHeight) {
                    byte current = this.pixelGrid[px][py];
                    byte mask = brickMask[dy][dx];
                    // Subtracts nibble by nibble, undoing the addition made in placeCell.
                    this.pixelGrid[px][py] = (byte) ((current & 240) - (mask & 240) + ((current - mask) & 15));
                }
            }
        }
        // Repaints the 13×7 brick area from frame 0 of levelPicture, then redraws the footer over
        // it. The clip must be reset afterwards, or later drawing into bufferGraphics stays
        // confined to this rectangle.
        clipTo(bufferGraphics, x, y, 13, 7);
        this.levelPicture.drawFrame(bufferGraphics, 0, 0, 0);
        drawFooter(bufferGraphics);
        clipTo(bufferGraphics, 0, 0, screenWidth, screenHeight);
        switch (cell) {
            case 7:
                // A cleared cell 7 has brick frame 31 drawn in its place before
                // Entity.onSpecialBrick is told.
                this.brickSheet.drawFrame(bufferGraphics, 31, x, y);
                Entity.onSpecialBrick(this, column, row);
                return false;
            default:
                // One clear in eight spawns a drop centred on the brick (x + 6 of its 13
                // px). If every slot is busy, nothing spawns. Cell 7 returns before this point, so
                // it never spawns one.
                if (Game.random(8) == 0) {
                    for (int index = 0; index < this.drops.length; index++) {
                        if (!this.drops[index].isActive()) {
                            this.drops[index].spawnAt(x + 6, y);
                            return false;
                        }
                    }
                    return false;
                }
                return false;
        }
    }

    public final void requestRedraw() {
        this.needsRedraw = true;
    }

    /**
     * Cell 0 is empty. Cells 25–29 are not placed; they set the colour type (1–5) and frame of
     * every active sprite. For every other value, the cell value is also the brickSheet frame drawn.
     */
    public final void placeCell(int column, int row, byte cell) {
        switch (cell) {
            case 0:
                return;
            case 25:
                setSpriteAnim(1, 25);
                return;
            case 26:
                setSpriteAnim(2, 26);
                return;
            case 27:
                setSpriteAnim(3, 27);
                return;
            case 28:
                setSpriteAnim(4, 28);
                return;
            case 29:
                setSpriteAnim(5, 29);
                return;
            default:
                // Draws the brick frame whose index equals the cell value, then adds its mask into
                // pixelGrid around it.
                int left = (-22) + (column * 13) - 2;
                int top = (-4) + (row * 7) - 2;
                this.brickSheet.drawFrame(bufferGraphics, cell, left + 2, top + 2);
                this.cellState[column][row] = cell;
                for (int dy = 0; dy < brickMask.length; dy++) {
                    for (int dx = 0; dx < brickMask[0].length; dx++) {
                        int px = left + dx;
                        int py = top + dy;
                        if (px >= 0 && py >= 0 && px < screenWidth && py < screenHeight) {
                            byte current = this.pixelGrid[px][py];
                            byte mask = brickMask[dy][dx];
                            this.pixelGrid[px][py] = (byte) ((current & 240) + (mask & 240) + ((current + mask) & 15));
                        }
                    }
                }
                // special cells do not count towards the bricks left to clear
                switch (cell) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        return;
                    default:
                        this.pendingCount++;
                        return;
                }
        }
    }

    /**
     * setClip replaces the current clip rather than narrowing it, so callers restore the full
     * screen afterwards.
     */
    public static final void clipTo(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Freezes play by moving to state 3. The entry state and delay are saved so resumeFromPause
     * can go back.
     */
    public final void enterPause(boolean fromLeftKey) {
        if (this.state != 3) {
            this.savedState = this.state;
            this.savedTick = Engine.getDelay();
        }
        this.state = 3;
    }

    /**
     * Applies the colour type and frame to all three sprite slots, idle ones included.
     */
    public final void setSpriteAnim(int colorType, int frame) {
        for (int index = 0; index < this.activeSprites.length; index++) {
            this.activeSprites[index].colorType = colorType;
            this.activeSprites[index].frame = frame;
        }
    }

    /**
     * Releases Entity resources when an exit has been requested, and returns 3 in that case and 0
     * otherwise.
     */
    public final int pollExit() {
        if (this.requestState == 3) {
            Entity.releaseResources();
        }
        return this.requestState;
    }

    /**
     * Saves the advanced level before showing the level-done screen (state 4). The new level
     * itself is built later, when paint reaches state 6.
     */
    public final void nextLevel() {
        Game.savedLevel++;
        this.level++;
        Game.saveRecords();
        this.state = 4;
    }
}
