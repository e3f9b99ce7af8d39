/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/**
 * Looks down its own -Z axis, Y up. A new camera has the GENERIC projection, the identity.
 */
public class Camera extends Node
{
    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera()
    {
    }

    /** fovy in degrees, vertical; aspectRatio is width / height. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f
                || far <= 0.0f)
        {
            throw new IllegalArgumentException("bad perspective parameters");
        }
        projectionType = PERSPECTIVE;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /**
     * Fills the matrix that takes camera coordinates to clip coordinates and returns the
     * projection type. For PERSPECTIVE, with h = tan(fovy / 2) and w = aspectRatio * h:
     * rows (1/w 0 0 0) (0 1/h 0 0) (0 0 -(near+far)/(far-near) -2*near*far/(far-near)) (0 0 -1 0).
     */
    public int getProjection(Transform transform)
    {
        if (transform != null)
        {
            transform.setIdentity();
            if (projectionType == PERSPECTIVE)
            {
                if (near == far)
                {
                    throw new ArithmeticException("near equals far");
                }
                float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
                float w = aspectRatio * h;
                float d = far - near;
                float[] m = transform.m;
                m[0] = 1.0f / w;
                m[5] = 1.0f / h;
                m[10] = -(near + far) / d;
                m[11] = -2.0f * near * far / d;
                m[14] = -1.0f;
                m[15] = 0.0f;
            }
        }
        return projectionType;
    }
}
