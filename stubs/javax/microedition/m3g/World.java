/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

public class World extends Group
{
    Camera activeCamera;
    Background background;

    public World()
    {
    }

    /** Graphics3D.render views the world through this camera, which must be below the world. */
    public void setActiveCamera(Camera camera)
    {
        if (camera == null)
        {
            throw new NullPointerException("camera is null");
        }
        activeCamera = camera;
    }

    /** Graphics3D.render clears with it; null clears to black. */
    public void setBackground(Background background)
    {
        this.background = background;
    }

    Object3D[] references()
    {
        Object3D[] children = super.references();
        Object3D[] references = new Object3D[children.length + 2];
        System.arraycopy(children, 0, references, 0, children.length);
        references[children.length] = activeCamera;
        references[children.length + 1] = background;
        return references;
    }

    /** The copy keeps the background; its active camera is unset. */
    Object3D copy()
    {
        World copy = new World();
        copyGroup(copy);
        copy.background = background;
        return copy;
    }
}
