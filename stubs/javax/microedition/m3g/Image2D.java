/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Keeps its size and its pixels as ARGB. */
public class Image2D extends Object3D
{
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final int[] pixels;
    private final boolean mutable;
    private int flatColor;
    private boolean flatColorKnown;

    /** An immutable image with the pixels of an lcdui Image (alpha dropped for RGB). */
    public Image2D(int format, Object image)
    {
        this.format = checkFormat(format);
        if (!(image instanceof Image))
        {
            throw new IllegalArgumentException("image is not an lcdui Image");
        }
        Image source = (Image) image;
        width = source.getWidth();
        height = source.getHeight();
        pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        if (format == RGB)
        {
            for (int i = 0; i < pixels.length; i++)
            {
                pixels[i] |= 0xFF000000;
            }
        }
        mutable = false;
    }

    /** A mutable image, opaque white until set. */
    public Image2D(int format, int width, int height)
    {
        this.format = checkFormat(format);
        if (width <= 0 || height <= 0)
        {
            throw new IllegalArgumentException("bad size");
        }
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = 0xFFFFFFFF;
        }
        mutable = true;
    }

    /** 3 bytes a pixel (R, G, B) for RGB, 4 (R, G, B, A) for RGBA, row by row. */
    public void set(int x, int y, int width, int height, byte[] image)
    {
        if (!mutable)
        {
            throw new IllegalStateException("the image is immutable");
        }
        int bytes = (format == RGB) ? 3 : 4;
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > this.width
                || y + height > this.height || image.length < width * height * bytes)
        {
            throw new IllegalArgumentException("bad region or too few bytes");
        }
        for (int row = 0; row < height; row++)
        {
            for (int column = 0; column < width; column++)
            {
                int i = (row * width + column) * bytes;
                int alpha = (bytes == 4) ? (image[i + 3] & 0xFF) : 0xFF;
                pixels[(y + row) * this.width + x + column] = (alpha << 24)
                        | ((image[i] & 0xFF) << 16) | ((image[i + 1] & 0xFF) << 8)
                        | (image[i + 2] & 0xFF);
            }
        }
        flatColorKnown = false;
    }

    /**
     * The average RGB of the pixels that are at least half opaque, or -1 when there are none
     * (for Graphics3D.render).
     */
    int flatColor()
    {
        if (!flatColorKnown)
        {
            long r = 0;
            long g = 0;
            long b = 0;
            int count = 0;
            for (int i = 0; i < pixels.length; i++)
            {
                if ((pixels[i] >>> 24) >= 0x80)
                {
                    r += (pixels[i] >> 16) & 0xFF;
                    g += (pixels[i] >> 8) & 0xFF;
                    b += pixels[i] & 0xFF;
                    count++;
                }
            }
            flatColor = (count == 0) ? -1
                    : (int) (((r / count) << 16) | ((g / count) << 8) | (b / count));
            flatColorKnown = true;
        }
        return flatColor;
    }

    private static int checkFormat(int format)
    {
        if (format != RGB && format != RGBA)
        {
            throw new IllegalArgumentException("the stand-in takes RGB or RGBA only");
        }
        return format;
    }
}
