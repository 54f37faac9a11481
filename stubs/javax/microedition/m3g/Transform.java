// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class Transform {
    float[] translation = new float[3];
    float[] rotation = new float[4];

    public void setIdentity() {
        translation = new float[3];
        rotation = new float[4];
    }

    public void postTranslate(float tx, float ty, float tz) {
        translation[0] += tx; translation[1] += ty; translation[2] += tz;
    }

    /** Keeps only the last rotation: nothing is rendered from it. */
    public void postRotate(float angle, float ax, float ay, float az) {
        rotation[0] = angle; rotation[1] = ax; rotation[2] = ay; rotation[3] = az;
    }
}
