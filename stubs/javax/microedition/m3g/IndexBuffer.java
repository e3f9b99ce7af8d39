/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D
{
    /** Three vertex indices a triangle, for pick and render. */
    int[] triangles = new int[0];

    IndexBuffer()
    {
    }
}
