// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int PERSPECTIVE = 49;
    float[] params = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        params[0] = fovy; params[1] = aspectRatio; params[2] = near; params[3] = far;
    }

    public int getProjection(float[] params) {
        if (params != null) System.arraycopy(this.params, 0, params, 0, 4);
        return PERSPECTIVE;
    }
}
