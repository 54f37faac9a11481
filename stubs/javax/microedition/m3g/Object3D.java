// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    int userID;
    Vector children = new Vector();

    public void setUserID(int userID) { this.userID = userID; }

    /** This object, or the first object below it with the given user ID. */
    public Object3D find(int userID) {
        if (this.userID == userID) return this;
        for (int i = 0; i < children.size(); i++) {
            Object3D o = ((Object3D) children.elementAt(i)).find(userID);
            if (o != null) return o;
        }
        return null;
    }

    /** No animation tracks are kept: nothing changes. */
    public int animate(int time) { return 0; }
}
