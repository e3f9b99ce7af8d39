/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/**
 * Translation T, orientation R, scale S and a general matrix M; the composite is T * R * S * M.
 */
public abstract class Transformable extends Object3D
{
    float tx;
    float ty;
    float tz;
    final Transform orientation = new Transform();
    float sx = 1.0f;
    float sy = 1.0f;
    float sz = 1.0f;
    final Transform matrix = new Transform();

    Transformable()
    {
    }

    public void setTranslation(float tx, float ty, float tz)
    {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az)
    {
        Transform rotation = new Transform();
        rotation.postRotate(angle, ax, ay, az);
        orientation.set(rotation);
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
        orientation.postRotate(angle, ax, ay, az);
    }

    /** Multiplies the current scale. */
    public void scale(float sx, float sy, float sz)
    {
        this.sx *= sx;
        this.sy *= sy;
        this.sz *= sz;
    }

    public void getScale(float[] xyz)
    {
        if (xyz.length < 3)
        {
            throw new IllegalArgumentException("xyz.length < 3");
        }
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    /** null sets the identity. */
    public void setTransform(Transform transform)
    {
        if (transform == null)
        {
            matrix.setIdentity();
        }
        else
        {
            matrix.set(transform);
        }
    }

    public void getTransform(Transform transform)
    {
        transform.set(matrix);
    }

    public void getCompositeTransform(Transform transform)
    {
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postMultiply(orientation);
        transform.postScale(sx, sy, sz);
        transform.postMultiply(matrix);
    }

    void copyTransformable(Transformable copy)
    {
        copy.setTranslation(tx, ty, tz);
        copy.orientation.set(orientation);
        copy.sx = sx;
        copy.sy = sy;
        copy.sz = sz;
        copy.matrix.set(matrix);
    }
}
