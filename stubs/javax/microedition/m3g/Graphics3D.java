// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Binds a target and clears it; a renderer is not rebuilt, so render draws nothing. */
public class Graphics3D {
    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    static Graphics3D instance;
    Graphics target;
    int x, y, width, height;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) throw new IllegalStateException("target already bound");
        this.target = (Graphics) target;
    }

    public void releaseTarget() { target = null; }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    /** Fills the viewport with the background's image (or black) when its colour clear is on. */
    public void clear(Background background) {
        if (background != null && !background.colorClear) return;
        if (background != null && background.image != null) {
            target.drawImage((javax.microedition.lcdui.Image) background.image.image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            target.setColor(0);
            target.fillRect(x, y, width, height);
        }
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void render(World world) {
        clear(world.background);
    }
}
