/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/** Kept only: the stand-in does not texture, it takes one colour from the image. */
public class Texture2D extends Transformable
{
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;

    private final Image2D image;
    private int blending = 227; // FUNC_MODULATE
    private int wrapS = 241; // WRAP_REPEAT
    private int wrapT = 241;
    private int levelFilter = FILTER_BASE_LEVEL;
    private int imageFilter = FILTER_NEAREST;

    public Texture2D(Image2D image)
    {
        if (image == null)
        {
            throw new NullPointerException("image is null");
        }
        this.image = image;
    }

    public Image2D getImage()
    {
        return image;
    }

    public void setBlending(int func)
    {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter)
    {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    Object3D[] references()
    {
        return new Object3D[] { image };
    }
}
