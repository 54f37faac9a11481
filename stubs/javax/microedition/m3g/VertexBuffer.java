// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    VertexArray[] texCoords = new VertexArray[2];
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) { this.positions = positions; }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public void setDefaultColor(int argb) { defaultColor = argb; }
}
