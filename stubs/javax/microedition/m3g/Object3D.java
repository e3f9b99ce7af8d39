/*
 * Stand-in for JSR-184 (javax.microedition.m3g), not a renderer: it keeps what the game sets and
 * computes only what the game reads back. See M3G.md.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
    /** Set by the Loader from the file. */
    int userID;

    private Object userObject;

    Object3D()
    {
    }

    public Object getUserObject()
    {
        return userObject;
    }

    public void setUserObject(Object userObject)
    {
        this.userObject = userObject;
    }

    /**
     * Returns this object or the first object reachable from it (children, buffers, appearances
     * and so on) that has the given user ID, or null.
     */
    public Object3D find(int userID)
    {
        if (this.userID == userID)
        {
            return this;
        }
        Object3D[] references = references();
        for (int i = 0; i < references.length; i++)
        {
            if (references[i] != null)
            {
                Object3D found = references[i].find(userID);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A new object of the same class with the same user ID and user object. A Node copy has no
     * parent, a Mesh copy shares its buffers and appearances, and a Group copy holds copies of
     * its children.
     */
    public Object3D duplicate()
    {
        Object3D copy = copy();
        copy.userID = userID;
        copy.userObject = userObject;
        return copy;
    }

    /** The objects this one refers to, for find. */
    Object3D[] references()
    {
        return new Object3D[0];
    }

    /** The class-specific part of duplicate; the stand-in copies Group, World and Mesh. */
    Object3D copy()
    {
        throw new UnsupportedOperationException("the stand-in does not duplicate "
                + getClass().getName());
    }
}
