// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = new float[3];

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx; translation[1] = ty; translation[2] = tz;
    }

    public void getTranslation(float[] xyz) { System.arraycopy(translation, 0, xyz, 0, 3); }
}
