/*
 * Decodes hex text resources into raw bytes and MIDP images. read turns a resource into bytes. The
 * constructor parses those bytes as a palette followed by run-length frames and builds one RGB
 * image per frame. The load helpers name the resource by path or by level number. drawFrame,
 * widthOf and frameCount then serve text, bricks, drops and level pictures, while the static
 * palette fields let a load flagged 0x1000 scale and shift its colours.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames loaded from a .hex resource: hex text, white space ignored, two digits a byte. Frame
 * count, frameWidth, frameHeight, colour count n, then n colours as R G B (index 0 is transparent,
 * the listed ones are 1..n), then for each frame its own width and runs of (count, colour index)
 * that fill frameWidth x frameHeight row by row.
 */
public final class SpriteSheet {

    /* with flag 0x1000 each colour channel c becomes c * paletteBase / 128 + paletteShift */
    public static int paletteBase = 128;

    /**
     * Added after scaling; see the example in the constructor.
     */
    public static int paletteShift = 0;

    public int frameWidth;

    public int frameHeight;

    public Image[] frames;

    public int[] widths;

    /* a number names the level picture /kNN.hex */
    public SpriteSheet(int flags, int number) {
        // Numbers below 10 get a leading zero: 7 names /k07.hex and 20 names /k20.hex.
        this(new StringBuffer().append(number < 10 ? "/k0" : "/k").append(number).append(".hex").toString(), flags);
    }

    public SpriteSheet(String path, int flags) {
        byte[] data = read(path);
        int count = data[0] & 255;
        this.frameWidth = data[1] & 255;
        this.frameHeight = data[2] & 255;
        // The array is one slot larger than the colour count so that index 0 stays 0, which is
        // fully transparent in an image made with alpha.
        int[] colors = new int[(data[3] & 255) + 1];
        int index = 4;
        for (int color = 1; color < colors.length; color++) {
            int rgb = 0;
            for (int channel = 0; channel < 3; channel++) {
                int value = data[index++] & 255;
                if ((flags & 4096) != 0) {
                    // Example: with paletteBase 64 and paletteShift 1, a channel of 220 becomes
                    // 220 * 64 / 128 + 1 = 111.
                    value = value * paletteBase / 128 + paletteShift;
                }
                rgb = (rgb << 8) | value;
            }
            // Listed colours are fully opaque.
            colors[color] = 0xFF000000 | rgb;
        }
        this.frames = new Image[count];
        this.widths = new int[count];
        // One buffer serves every frame; each frame's runs refill it from pixel 0 before its image
        // is made.
        int[] pixels = new int[this.frameWidth * this.frameHeight];
        for (int frame = 0; frame < count; frame++) {
            this.widths[frame] = data[index++] & 255;
            // Two bytes are consumed per run, and the loop ends once the runs have filled the
            // buffer.
            for (int pixel = 0; pixel < pixels.length; index += 2) {
                int run = data[index] & 255;
                int color = colors[data[index + 1] & 255];
                for (int step = 0; step < run; step++) {
                    pixels[pixel++] = color;
                }
            }
            this.frames[frame] = Image.createRGBImage(pixels, this.frameWidth, this.frameHeight, true);
        }
    }

    /* the bytes of a hex text resource, white space ignored */
    public static final byte[] read(String path) {
        try {
            InputStream input = SpriteSheet.class.getResourceAsStream(path);
            StringBuffer digits = new StringBuffer();
            for (int c = input.read(); c != -1; c = input.read()) {
                // Everything up to and including space is dropped, so line breaks and indents may
                // split the digits anywhere.
                if (c > ' ') {
                    digits.append((char) c);
                }
            }
            input.close();
            byte[] data = new byte[digits.length() / 2];
            for (int index = 0; index < data.length; index++) {
                // Each pair of characters is a high and a low hex digit: "C8" gives 200.
                data[index] = (byte) (Character.digit(digits.charAt(index * 2), 16) << 4 | Character.digit(digits.charAt(index * 2 + 1), 16));
            }
            return data;
        } catch (IOException e) {
            // A failed read becomes an unchecked exception that carries the path.
            throw new RuntimeException(path);
        }
    }

    public static final SpriteSheet load(String path) {
        return load(path, 0);
    }

    public static final SpriteSheet load(String path, int flags) {
        return new SpriteSheet(path, flags);
    }

    public static final SpriteSheet load(int number, int flags) {
        return new SpriteSheet(flags, number);
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y) {
        graphics.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int widthOf(int frame) {
        return this.widths[frame];
    }

    public final int frameCount() {
        return this.frames.length;
    }
}
