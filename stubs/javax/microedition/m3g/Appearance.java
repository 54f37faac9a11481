// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    PolygonMode polygonMode;
    CompositingMode compositingMode;
    Texture2D[] textures = new Texture2D[2];

    public void setPolygonMode(PolygonMode mode) { polygonMode = mode; }

    public PolygonMode getPolygonMode() { return polygonMode; }

    public void setCompositingMode(CompositingMode mode) { compositingMode = mode; }

    public void setTexture(int index, Texture2D texture) { textures[index] = texture; }

    public Texture2D getTexture(int index) { return textures[index]; }
}
