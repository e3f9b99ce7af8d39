/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/** One vertex buffer; submesh i is index buffer i drawn with appearance i. */
public class Mesh extends Node
{
    VertexBuffer vertexBuffer;
    IndexBuffer[] indexBuffers;
    Appearance[] appearances;

    /** For the Loader and duplicate, which call init. */
    Mesh()
    {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
    {
        init(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
    }

    void init(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances)
    {
        if (vertices == null)
        {
            throw new NullPointerException("vertices is null");
        }
        if (submeshes.length == 0 || submeshes.length != appearances.length)
        {
            throw new IllegalArgumentException("bad submesh count");
        }
        for (int i = 0; i < submeshes.length; i++)
        {
            if (submeshes[i] == null)
            {
                throw new NullPointerException("submesh " + i + " is null");
            }
        }
        vertexBuffer = vertices;
        indexBuffers = submeshes;
        this.appearances = appearances;
    }

    public VertexBuffer getVertexBuffer()
    {
        return vertexBuffer;
    }

    /** Throws IndexOutOfBoundsException past the last submesh. */
    public Appearance getAppearance(int index)
    {
        if (index < 0 || index >= appearances.length)
        {
            throw new IndexOutOfBoundsException("no submesh " + index);
        }
        return appearances[index];
    }

    /**
     * The positions (with the buffer's scale and bias) through toSpace, four floats a vertex,
     * or null when the buffer has no positions.
     */
    float[] positionsIn(Transform toSpace)
    {
        float[] scaleBias = new float[4];
        VertexArray positions = vertexBuffer.getPositions(scaleBias);
        if (positions == null)
        {
            return null;
        }
        Transform transform = new Transform(toSpace);
        transform.postTranslate(scaleBias[1], scaleBias[2], scaleBias[3]);
        transform.postScale(scaleBias[0], scaleBias[0], scaleBias[0]);
        float[] out = new float[positions.vertexCount * 4];
        transform.transform(positions, out, true);
        return out;
    }

    /**
     * The smallest distance t >= 0 at which the ray {ox, oy, oz, dx, dy, dz} (in the space
     * toPickSpace leads to) meets a triangle of this mesh, or -1. Node transforms are affine,
     * so w stays 1.
     */
    float intersect(Transform toPickSpace, float[] ray)
    {
        float[] v = positionsIn(toPickSpace);
        if (v == null)
        {
            return -1.0f;
        }
        float nearest = -1.0f;
        for (int s = 0; s < indexBuffers.length; s++)
        {
            int[] triangles = indexBuffers[s].triangles;
            for (int i = 0; i < triangles.length; i += 3)
            {
                float t = intersectTriangle(ray, v, triangles[i] * 4, triangles[i + 1] * 4,
                        triangles[i + 2] * 4);
                if (t >= 0.0f && (nearest < 0.0f || t < nearest))
                {
                    nearest = t;
                }
            }
        }
        return nearest;
    }

    /** Moller-Trumbore, both faces: t >= 0, or -1 when the ray misses. */
    private static float intersectTriangle(float[] ray, float[] v, int a, int b, int c)
    {
        double e1x = v[b] - v[a];
        double e1y = v[b + 1] - v[a + 1];
        double e1z = v[b + 2] - v[a + 2];
        double e2x = v[c] - v[a];
        double e2y = v[c + 1] - v[a + 1];
        double e2z = v[c + 2] - v[a + 2];
        double px = ray[4] * e2z - ray[5] * e2y;
        double py = ray[5] * e2x - ray[3] * e2z;
        double pz = ray[3] * e2y - ray[4] * e2x;
        double det = e1x * px + e1y * py + e1z * pz;
        if (det == 0.0)
        {
            return -1.0f;
        }
        double sx = ray[0] - v[a];
        double sy = ray[1] - v[a + 1];
        double sz = ray[2] - v[a + 2];
        double u = (sx * px + sy * py + sz * pz) / det;
        if (u < 0.0 || u > 1.0)
        {
            return -1.0f;
        }
        double qx = sy * e1z - sz * e1y;
        double qy = sz * e1x - sx * e1z;
        double qz = sx * e1y - sy * e1x;
        double w = (ray[3] * qx + ray[4] * qy + ray[5] * qz) / det;
        if (w < 0.0 || u + w > 1.0)
        {
            return -1.0f;
        }
        double t = (e2x * qx + e2y * qy + e2z * qz) / det;
        return (t >= 0.0) ? (float) t : -1.0f;
    }

    Object3D[] references()
    {
        Object3D[] references = new Object3D[1 + indexBuffers.length + appearances.length];
        references[0] = vertexBuffer;
        System.arraycopy(indexBuffers, 0, references, 1, indexBuffers.length);
        System.arraycopy(appearances, 0, references, 1 + indexBuffers.length,
                appearances.length);
        return references;
    }

    /** The copy shares the vertex buffer, index buffers and appearances. */
    Object3D copy()
    {
        Mesh copy = new Mesh();
        copy.init(vertexBuffer, indexBuffers.clone(), appearances.clone());
        copyNode(copy);
        return copy;
    }
}
