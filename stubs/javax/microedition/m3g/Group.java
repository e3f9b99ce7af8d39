/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    final Vector<Node> children = new Vector<Node>();

    public Group()
    {
    }

    public void addChild(Node child)
    {
        if (child == null)
        {
            throw new NullPointerException("child is null");
        }
        if (child instanceof World)
        {
            throw new IllegalArgumentException("child is a World");
        }
        if (child.parent != null)
        {
            throw new IllegalArgumentException("child already has a parent");
        }
        for (Node node = this; node != null; node = node.parent)
        {
            if (node == child)
            {
                throw new IllegalArgumentException("child is this group or one of its ancestors");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    public Node getChild(int index)
    {
        if (index < 0 || index >= children.size())
        {
            throw new IndexOutOfBoundsException("no child " + index);
        }
        return children.elementAt(index);
    }

    public int getChildCount()
    {
        return children.size();
    }

    /**
     * Casts the ray (origin o, direction d, in this group's coordinates) at the triangles of
     * every Mesh below this group whose picking is on, along with that of each node above it up
     * to this group, and keeps the nearest hit. Both faces of a triangle count. The distance is
     * in units of the direction vector: the hit point is o + d * distance. The stand-in gives
     * every node the scope -1, so any scope picks every node.
     */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz,
            RayIntersection ri)
    {
        float[] ray = { ox, oy, oz, dx, dy, dz };
        RayIntersection nearest = new RayIntersection();
        pickBelow(new Transform(), ray, nearest);
        if (nearest.intersected == null)
        {
            return false;
        }
        if (ri != null)
        {
            ri.intersected = nearest.intersected;
            ri.distance = nearest.distance;
        }
        return true;
    }

    /** toPickSpace takes this group's coordinates to those of the group pick was called on. */
    void pickBelow(Transform toPickSpace, float[] ray, RayIntersection nearest)
    {
        Transform composite = new Transform();
        for (int i = 0; i < children.size(); i++)
        {
            Node child = children.elementAt(i);
            if (!child.pickingEnabled)
            {
                continue;
            }
            Transform childToPickSpace = new Transform(toPickSpace);
            child.getCompositeTransform(composite);
            childToPickSpace.postMultiply(composite);
            if (child instanceof Mesh)
            {
                float distance = ((Mesh) child).intersect(childToPickSpace, ray);
                if (distance >= 0.0f
                        && (nearest.intersected == null || distance < nearest.distance))
                {
                    nearest.intersected = child;
                    nearest.distance = distance;
                }
            }
            else if (child instanceof Group)
            {
                ((Group) child).pickBelow(childToPickSpace, ray, nearest);
            }
        }
    }

    Object3D[] references()
    {
        Object3D[] references = new Object3D[children.size()];
        children.copyInto(references);
        return references;
    }

    Object3D copy()
    {
        Group copy = new Group();
        copyGroup(copy);
        return copy;
    }

    void copyGroup(Group copy)
    {
        copyNode(copy);
        for (int i = 0; i < children.size(); i++)
        {
            copy.addChild((Node) children.elementAt(i).duplicate());
        }
    }
}
