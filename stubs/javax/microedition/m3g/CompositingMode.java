// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    int blending;

    public void setBlending(int mode) { blending = mode; }
}
