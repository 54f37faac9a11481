// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

import java.io.InputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * Reads a scene from the MIDlet's resources in a plain text form (not the binary M3G format): one object a line,
 * "<class> <userID> [texture]", class one of World, Background, Camera, Mesh, Appearance. The first line's object is
 * returned first; the World holds every object after it.
 */
public class Loader {
    public static Object3D[] load(String name) throws java.io.IOException {
        InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        if (in == null) throw new java.io.IOException("no resource " + name);
        StringBuffer text = new StringBuffer();
        for (int c; (c = in.read()) != -1; ) text.append((char) c);
        in.close();
        Vector objects = new Vector();
        World world = null;
        int start = 0;
        String s = text.toString();
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) end = s.length();
            String line = s.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0) continue;
            int sp = line.indexOf(' ');
            String kind = line.substring(0, sp);
            String rest = line.substring(sp + 1).trim();
            boolean textured = rest.endsWith("texture");
            int id = Integer.parseInt(textured ? rest.substring(0, rest.indexOf(' ')) : rest);
            Object3D o;
            if (kind.equals("World")) o = world = new World();
            else if (kind.equals("Background")) o = new Background();
            else if (kind.equals("Camera")) o = new Camera();
            else if (kind.equals("Mesh")) o = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {4}), null);
            else if (kind.equals("Appearance")) {
                Appearance a = new Appearance();
                a.setPolygonMode(new PolygonMode());
                if (textured) a.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, null)));
                o = a;
            } else throw new java.io.IOException("unknown object " + kind);
            o.setUserID(id);
            if (world != null && o != world) {
                if (o instanceof Background) world.setBackground((Background) o);
                else world.children.addElement(o);
            }
            objects.addElement(o);
        }
        Object3D[] result = new Object3D[objects.size()];
        objects.copyInto(result);
        return result;
    }
}
