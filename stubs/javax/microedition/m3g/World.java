// Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: only the members the MIDlet calls.
package javax.microedition.m3g;

public class World extends Group {
    Background background;

    public void setBackground(Background background) {
        this.background = background;
        children.addElement(background);
    }
}
