// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_LINEAR = 209;
    public static final int FUNC_DECAL = 226;
    Image2D image;
    int levelFilter, imageFilter, blending;

    public Texture2D(Image2D image) { this.image = image; }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setBlending(int func) { blending = func; }
}
