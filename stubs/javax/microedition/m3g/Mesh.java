// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class Mesh extends Node {
    VertexBuffer vertexBuffer;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        vertexBuffer = vertices;
    }

    public VertexBuffer getVertexBuffer() { return vertexBuffer; }
}
