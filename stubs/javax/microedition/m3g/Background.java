// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class Background extends Object3D {
    Image2D image;
    boolean colorClear = true, depthClear = true;

    public void setImage(Image2D image) { this.image = image; }

    public void setColorClearEnable(boolean enable) { colorClear = enable; }

    public void setDepthClearEnable(boolean enable) { depthClear = enable; }
}
