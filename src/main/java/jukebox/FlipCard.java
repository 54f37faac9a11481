/*
 * Draws a textured two-triangle card with M3G, choosing a front or back appearance from its
 * rotation angle. linkSharedState must run before the constructor, which configures the shared
 * static backdrop. setAppearances must come before setAngle or render, because the appearance
 * slots start out null. setAngle stores the yaw, and render rebuilds the transform each frame from
 * the position and that yaw.
 */
package jukebox;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class FlipCard {
    float posX = 0;
    float posY = 0;
    float posZ = 0;
    boolean enabled = true;
    boolean visible = true;
    VertexBuffer vertexBuffer;
    Appearance appearance;
    Transform transform;
    int angle;
    int yaw;
    VertexArray positions;
    VertexArray texCoords;
    /**
     * These are the corners of a 98 by 126 quad centred on the origin, in strip order: top-left,
     * top-right, bottom-left, bottom-right.
     */
    static short[] positionData = {
        -49, 63, 0,
        49, 63, 0,
        -49, -63, 0,
        49, -63, 0
    };
    /**
     * Scaled by 0.0078125 (1/128), 98 maps to 0.765625 and 127 to 0.9921875, so only that part of
     * the texture is sampled.
     */
    static short[] texCoordData = {
        0, 0,
        98, 0,
        0, 127,
        98, 127
    };
    float[] zeroOffset = {0, 0, 0};
    TriangleStripArray stripArray;
    /**
     * A single strip of four vertices, which forms two triangles.
     */
    static int[] stripLengths = {4};
    static GameScreen engine;
    Appearance[] appearances = new Appearance[2];
    static Background backdrop;

    final void render(Graphics3D graphics3D) {
        if (!visible) {
            return;
        }
        // The transform is reset, then translated, then rotated, so the card turns about its own
        // centre at its position.
        transform.setIdentity();
        transform.postTranslate(posX, posY, posZ);
        transform.postRotate(yaw, 0, 1, 0);
        graphics3D.render(vertexBuffer, stripArray, appearance, transform);
    }

    final void setAppearances(Appearance[] appearances) {
        this.appearances = appearances;
        appearance = this.appearances[0];
        transform.setIdentity();
    }

    final void setPosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    // Between 90 and 270 degrees the back side is shown, turned to face the viewer.
    final void setAngle(int angle) {
        // The angle wraps only once, so inputs from -360 to 719 end in 0 to 359; for example, -30
        // becomes 330.
        this.angle = angle;
        if (this.angle >= 360) {
            this.angle -= 360;
        }
        if (this.angle < 0) {
            this.angle += 360;
        }
        if (this.angle >= 90 && this.angle < 270) {
            appearance = appearances[1];
            // For example, an angle of 120 gives a yaw of 300.
            yaw = this.angle + 180;
        } else {
            appearance = appearances[0];
            yaw = this.angle;
        }
    }

    static void linkSharedState() {
        engine = GameScreen.instance;
        backdrop = GameScreen.background;
    }

    FlipCard() {
        transform = new Transform();
        backdrop.setDepthClearEnable(true);
        backdrop.setColorClearEnable(true);
        // Four vertices with three components each, stored as 2-byte shorts.
        positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, positionData);
        texCoords = new VertexArray(4, 2, 2);
        texCoords.set(0, 4, texCoordData);
        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positions, 1.0F, zeroOffset);
        vertexBuffer.setTexCoords(0, texCoords, 0.0078125F, zeroOffset);
        stripArray = new TriangleStripArray(0, stripLengths);
    }
}
