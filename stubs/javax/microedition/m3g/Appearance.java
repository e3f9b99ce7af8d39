/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/** Kept only; Graphics3D.render takes its flat colour from texture 0. */
public class Appearance extends Object3D
{
    /** The stand-in's number of texture units. */
    static final int TEXTURE_UNITS = 2;

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance()
    {
    }

    public void setTexture(int index, Texture2D texture)
    {
        if (index < 0 || index >= TEXTURE_UNITS)
        {
            throw new IndexOutOfBoundsException("no texture unit " + index);
        }
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode()
    {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode()
    {
        return polygonMode;
    }

    Object3D[] references()
    {
        Object3D[] references = new Object3D[2 + TEXTURE_UNITS];
        references[0] = compositingMode;
        references[1] = polygonMode;
        System.arraycopy(textures, 0, references, 2, TEXTURE_UNITS);
        return references;
    }
}
