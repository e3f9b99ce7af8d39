/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/**
 * A 4x4 float matrix, row-major. The post* methods multiply on the right: M = M * X.
 */
public class Transform
{
    final float[] m = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public Transform(Transform transform)
    {
        set(transform);
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
        {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /** Copies the matrix row by row: the translation is in elements 3, 7 and 11. */
    public void get(float[] matrix)
    {
        if (matrix.length < 16)
        {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform)
    {
        multiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        multiply(new float[] {
            1.0f, 0.0f, 0.0f, tx,
            0.0f, 1.0f, 0.0f, ty,
            0.0f, 0.0f, 1.0f, tz,
            0.0f, 0.0f, 0.0f, 1.0f });
    }

    public void postScale(float sx, float sy, float sz)
    {
        multiply(new float[] {
            sx, 0.0f, 0.0f, 0.0f,
            0.0f, sy, 0.0f, 0.0f,
            0.0f, 0.0f, sz, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f });
    }

    /** angle in degrees, counterclockwise about the axis, which need not be unit length. */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        if (angle == 0.0f)
        {
            return;
        }
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0.0)
        {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double x = ax / length;
        double y = ay / length;
        double z = az / length;
        double radians = Math.toRadians(angle);
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double t = 1.0 - c;
        multiply(new float[] {
            (float) (t * x * x + c), (float) (t * x * y - s * z), (float) (t * x * z + s * y), 0.0f,
            (float) (t * x * y + s * z), (float) (t * y * y + c), (float) (t * y * z - s * x), 0.0f,
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c), 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f });
    }

    /** Gauss-Jordan elimination with partial pivoting. */
    public void invert()
    {
        double[] a = new double[16];
        double[] inverse = new double[16];
        for (int i = 0; i < 16; i++)
        {
            a[i] = m[i];
            inverse[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int column = 0; column < 4; column++)
        {
            int pivot = column;
            for (int row = column + 1; row < 4; row++)
            {
                if (Math.abs(a[row * 4 + column]) > Math.abs(a[pivot * 4 + column]))
                {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + column] == 0.0)
            {
                throw new ArithmeticException("the matrix cannot be inverted");
            }
            swapRows(a, column, pivot);
            swapRows(inverse, column, pivot);
            double p = a[column * 4 + column];
            for (int j = 0; j < 4; j++)
            {
                a[column * 4 + j] /= p;
                inverse[column * 4 + j] /= p;
            }
            for (int row = 0; row < 4; row++)
            {
                double f = a[row * 4 + column];
                if (row != column && f != 0.0)
                {
                    for (int j = 0; j < 4; j++)
                    {
                        a[row * 4 + j] -= f * a[column * 4 + j];
                        inverse[row * 4 + j] -= f * inverse[column * 4 + j];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++)
        {
            m[i] = (float) inverse[i];
        }
    }

    /** Multiplies each 4-vector (x, y, z, w) of the array by this matrix, in place. */
    public void transform(float[] vectors)
    {
        if (vectors.length % 4 != 0)
        {
            throw new IllegalArgumentException("vectors.length is not a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4)
        {
            transform(vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3], vectors, i);
        }
    }

    /**
     * Writes four floats for each vertex of the array: the raw values, without the vertex
     * buffer's scale and bias, times this matrix. A missing z is 0; a missing w is 1 when w is
     * true, else 0.
     */
    public void transform(VertexArray in, float[] out, boolean w)
    {
        int count = in.vertexCount;
        int components = in.componentCount;
        if (out.length < count * 4)
        {
            throw new IllegalArgumentException("out.length < 4 * vertex count");
        }
        for (int i = 0; i < count; i++)
        {
            float x = in.get(i, 0);
            float y = in.get(i, 1);
            float z = (components > 2) ? in.get(i, 2) : 0.0f;
            float ww = (components > 3) ? in.get(i, 3) : (w ? 1.0f : 0.0f);
            transform(x, y, z, ww, out, i * 4);
        }
    }

    private void transform(float x, float y, float z, float w, float[] out, int offset)
    {
        for (int row = 0; row < 4; row++)
        {
            out[offset + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z
                    + m[row * 4 + 3] * w;
        }
    }

    /** m = m * b */
    private void multiply(float[] b)
    {
        float[] product = new float[16];
        for (int row = 0; row < 4; row++)
        {
            for (int column = 0; column < 4; column++)
            {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++)
                {
                    sum += m[row * 4 + k] * b[k * 4 + column];
                }
                product[row * 4 + column] = sum;
            }
        }
        System.arraycopy(product, 0, m, 0, 16);
    }

    private static void swapRows(double[] a, int r1, int r2)
    {
        for (int j = 0; j < 4; j++)
        {
            double t = a[r1 * 4 + j];
            a[r1 * 4 + j] = a[r2 * 4 + j];
            a[r2 * 4 + j] = t;
        }
    }
}
