/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/** Signed byte or short components, kept as shorts. */
public class VertexArray extends Object3D
{
    /**
     * Keeps all components in one short array, vertex by vertex, componentCount values each; both
     * set overloads check the component size and range, then copy from firstVertex *
     * componentCount, and get reads one value back as a float.
     */
    final int vertexCount;
    final int componentCount;
    final int componentSize;
    final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2)
        {
            throw new IllegalArgumentException("bad vertex array size");
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    /** For arrays of 2-byte components. */
    public void set(int firstVertex, int numVertices, short[] values)
    {
        if (componentSize != 2)
        {
            throw new IllegalStateException("components are not 2 bytes");
        }
        checkRange(firstVertex, numVertices, values.length);
        System.arraycopy(values, 0, this.values, firstVertex * componentCount,
                numVertices * componentCount);
    }

    /** For arrays of 1-byte components. */
    public void set(int firstVertex, int numVertices, byte[] values)
    {
        if (componentSize != 1)
        {
            throw new IllegalStateException("components are not 1 byte");
        }
        checkRange(firstVertex, numVertices, values.length);
        for (int i = 0; i < numVertices * componentCount; i++)
        {
            this.values[firstVertex * componentCount + i] = values[i];
        }
    }

    private void checkRange(int firstVertex, int numVertices, int length)
    {
        if (numVertices < 0 || length < numVertices * componentCount)
        {
            throw new IllegalArgumentException("too few values");
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount)
        {
            throw new IndexOutOfBoundsException("vertices out of range");
        }
    }

    float get(int vertex, int component)
    {
        return values[vertex * componentCount + component];
    }
}
