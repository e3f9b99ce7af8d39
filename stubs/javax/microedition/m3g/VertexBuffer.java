/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/** A position is scale * value + bias. Texture coordinates are kept only. */
public class VertexBuffer extends Object3D
{
    private VertexArray positions;
    private float positionScale = 1.0f;
    private final float[] positionBias = new float[3];
    private final VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
    private final float[] texCoordScales = new float[Appearance.TEXTURE_UNITS];
    private final float[][] texCoordBiases = new float[Appearance.TEXTURE_UNITS][];

    public VertexBuffer()
    {
    }

    /** A null bias is 0. */
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        // JSR-184 also rejects an array whose vertex count differs from one already set; this stub
        // does not.
        if (positions != null && positions.componentCount != 3)
        {
            throw new IllegalArgumentException("positions need 3 components");
        }
        if (bias != null && bias.length < 3)
        {
            throw new IllegalArgumentException("bias.length < 3");
        }
        this.positions = positions;
        positionScale = scale;
        for (int i = 0; i < 3; i++)
        {
            positionBias[i] = (bias == null) ? 0.0f : bias[i];
        }
    }

    /** Fills scaleBias, when not null, with {scale, bias x, bias y, bias z}. */
    public VertexArray getPositions(float[] scaleBias)
    {
        if (scaleBias != null)
        {
            if (scaleBias.length < 4)
            {
                throw new IllegalArgumentException("scaleBias.length < 4");
            }
            scaleBias[0] = positionScale;
            scaleBias[1] = positionBias[0];
            scaleBias[2] = positionBias[1];
            scaleBias[3] = positionBias[2];
        }
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        // JSR-184 also rejects texture arrays without 2 or 3 components, mismatched vertex counts
        // and short biases; this stub stores them unchecked.
        if (index < 0 || index >= Appearance.TEXTURE_UNITS)
        {
            throw new IndexOutOfBoundsException("no texture unit " + index);
        }
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        texCoordBiases[index] = (bias == null) ? null : bias.clone();
    }

    public int getVertexCount()
    {
        if (positions != null)
        {
            return positions.vertexCount;
        }
        for (int i = 0; i < texCoords.length; i++)
        {
            if (texCoords[i] != null)
            {
                return texCoords[i].vertexCount;
            }
        }
        return 0;
    }

    Object3D[] references()
    {
        Object3D[] references = new Object3D[1 + texCoords.length];
        references[0] = positions;
        System.arraycopy(texCoords, 0, references, 1, texCoords.length);
        return references;
    }
}
