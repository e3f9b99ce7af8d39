/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Draws flat: each triangle in one colour, with no lighting, texturing or depth buffer, in the
 * order of the scene graph. The viewport is the target's clip rectangle at bindTarget.
 */
public class Graphics3D
{
    private static final int GREY = 0x808080;

    private static Graphics3D instance;

    private Graphics target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D()
    {
    }

    public static synchronized Graphics3D getInstance()
    {
        if (instance == null)
        {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** The stand-in draws only to an lcdui Graphics. */
    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        if (target == null)
        {
            throw new NullPointerException("target is null");
        }
        if (this.target != null)
        {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof Graphics))
        {
            throw new IllegalArgumentException("the target is not an lcdui Graphics");
        }
        Graphics g = (Graphics) target;
        this.target = g;
        viewportX = g.getClipX();
        viewportY = g.getClipY();
        viewportWidth = g.getClipWidth();
        viewportHeight = g.getClipHeight();
    }

    /** Does nothing when no target is bound. */
    public void releaseTarget()
    {
        target = null;
    }

    /** Fills the viewport with the background colour (black for null). */
    public void clear(Background background)
    {
        checkTarget();
        if (background != null && !background.colorClearEnabled)
        {
            return;
        }
        int saved = target.getColor();
        target.setColor((background == null) ? 0 : background.color & 0x00FFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(saved);
    }

    /**
     * Clears with the world's background, then draws every Mesh whose rendering is on (along
     * with that of each node above it) through the world's active camera. Each submesh with an
     * appearance is filled in the average colour of its texture 0 image, grey without one.
     */
    public void render(World world)
    {
        checkTarget();
        Camera camera = world.activeCamera;
        if (camera == null)
        {
            throw new IllegalStateException("the world has no active camera");
        }
        Transform view = camera.transformTo(world);
        if (view == null)
        {
            throw new IllegalStateException("the active camera is not in the world");
        }
        view.invert();
        Transform worldToClip = new Transform();
        camera.getProjection(worldToClip);
        worldToClip.postMultiply(view);

        clear(world.background);
        int saved = target.getColor();
        drawChildren(world, worldToClip);
        target.setColor(saved);
    }

    private void checkTarget()
    {
        if (target == null)
        {
            throw new IllegalStateException("no target is bound");
        }
    }

    private void drawChildren(Group group, Transform groupToClip)
    {
        Transform composite = new Transform();
        for (int i = 0; i < group.children.size(); i++)
        {
            Node child = group.children.elementAt(i);
            if (!child.renderingEnabled)
            {
                continue;
            }
            Transform childToClip = new Transform(groupToClip);
            child.getCompositeTransform(composite);
            childToClip.postMultiply(composite);
            if (child instanceof Mesh)
            {
                drawMesh((Mesh) child, childToClip);
            }
            else if (child instanceof Group)
            {
                drawChildren((Group) child, childToClip);
            }
        }
    }

    private void drawMesh(Mesh mesh, Transform meshToClip)
    {
        float[] clip = mesh.positionsIn(meshToClip);
        if (clip == null)
        {
            return;
        }
        for (int s = 0; s < mesh.indexBuffers.length; s++)
        {
            Appearance appearance = mesh.appearances[s];
            if (appearance == null)
            {
                continue;
            }
            Texture2D texture = appearance.textures[0];
            int color = (texture == null) ? -1 : texture.getImage().flatColor();
            target.setColor((color == -1) ? GREY : color);
            int[] triangles = mesh.indexBuffers[s].triangles;
            for (int i = 0; i < triangles.length; i += 3)
            {
                drawTriangle(clip, triangles[i] * 4, triangles[i + 1] * 4, triangles[i + 2] * 4);
            }
        }
    }

    /**
     * Clips the triangle (clip coordinates) to the near plane z >= -w, then fills it (a
     * triangle or a quad) in viewport pixels. The target's clip rectangle does the rest.
     */
    private void drawTriangle(float[] clip, int a, int b, int c)
    {
        int[] corners = { a, b, c };
        int[] x = new int[4];
        int[] y = new int[4];
        int count = 0;
        for (int i = 0; i < 3; i++)
        {
            int p = corners[i];
            int q = corners[(i + 1) % 3];
            float dp = clip[p + 2] + clip[p + 3];
            float dq = clip[q + 2] + clip[q + 3];
            if (dp >= 0.0f)
            {
                toScreen(clip[p], clip[p + 1], clip[p + 3], x, y, count++);
            }
            if ((dp >= 0.0f) != (dq >= 0.0f))
            {
                float t = dp / (dp - dq);
                toScreen(clip[p] + t * (clip[q] - clip[p]),
                        clip[p + 1] + t * (clip[q + 1] - clip[p + 1]),
                        clip[p + 3] + t * (clip[q + 3] - clip[p + 3]), x, y, count++);
            }
        }
        for (int i = 2; i < count; i++)
        {
            target.fillTriangle(x[0], y[0], x[i - 1], y[i - 1], x[i], y[i]);
        }
    }

    private void toScreen(float cx, float cy, float cw, int[] x, int[] y, int index)
    {
        if (cw <= 0.0f)
        {
            cw = 1e-6f;
        }
        x[index] = Math.round(viewportX + (cx / cw + 1.0f) * 0.5f * viewportWidth);
        y[index] = Math.round(viewportY + (1.0f - cy / cw) * 0.5f * viewportHeight);
    }
}
