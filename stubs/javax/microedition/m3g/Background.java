/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/** Graphics3D.clear fills the target with the colour when colour clearing is on. */
public class Background extends Object3D
{
    int color;
    boolean colorClearEnabled = true;
    private boolean depthClearEnabled = true;

    public Background()
    {
    }

    public void setColor(int argb)
    {
        color = argb;
    }

    public void setColorClearEnable(boolean enable)
    {
        colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClearEnabled = enable;
    }
}
