/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/**
 * Strips one after the other: a strip of length n makes n - 2 triangles, each of three
 * consecutive indices (every second one with its first two swapped, to keep the winding).
 */
public class TriangleStripArray extends IndexBuffer
{
    /** Explicit indices. */
    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        int total = checkLengths(stripLengths);
        if (indices.length < total)
        {
            throw new IllegalArgumentException("indices.length < sum of strip lengths");
        }
        for (int i = 0; i < total; i++)
        {
            if (indices[i] < 0 || indices[i] > 65535)
            {
                throw new IllegalArgumentException("index out of range: " + indices[i]);
            }
        }
        build(indices, stripLengths);
    }

    /** Implicit indices firstIndex, firstIndex + 1, ... */
    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        int total = checkLengths(stripLengths);
        if (firstIndex < 0 || firstIndex + total > 65536)
        {
            throw new IllegalArgumentException("indices out of range");
        }
        int[] indices = new int[total];
        for (int i = 0; i < total; i++)
        {
            indices[i] = firstIndex + i;
        }
        build(indices, stripLengths);
    }

    private static int checkLengths(int[] stripLengths)
    {
        if (stripLengths.length == 0)
        {
            throw new IllegalArgumentException("no strips");
        }
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++)
        {
            if (stripLengths[i] < 3)
            {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            total += stripLengths[i];
        }
        return total;
    }

    private void build(int[] indices, int[] stripLengths)
    {
        int count = 0;
        for (int s = 0; s < stripLengths.length; s++)
        {
            count += stripLengths[s] - 2;
        }
        triangles = new int[count * 3];
        int start = 0;
        int t = 0;
        for (int s = 0; s < stripLengths.length; s++)
        {
            for (int i = 0; i < stripLengths[s] - 2; i++)
            {
                boolean odd = (i % 2) == 1;
                triangles[t++] = indices[start + i + (odd ? 1 : 0)];
                triangles[t++] = indices[start + i + (odd ? 0 : 1)];
                triangles[t++] = indices[start + i + 2];
            }
            start += stripLengths[s];
        }
    }
}
