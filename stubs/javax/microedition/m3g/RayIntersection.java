/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

/** Filled by Group.pick. */
public class RayIntersection
{
    Node intersected;
    float distance;

    public RayIntersection()
    {
    }

    /** The Mesh hit, or null. */
    public Node getIntersected()
    {
        return intersected;
    }

    /** In units of the pick direction: the hit point is origin + direction * distance. */
    public float getDistance()
    {
        return distance;
    }
}
