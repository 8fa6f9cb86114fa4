/*
 * Builds a small M3G scene with a camera, two lights, a four-triangle pyramid and a background. It
 * then turns the pyramid through its orientation track with World.animate and renders the world
 * into a 256×256 AWT image saved as PNG. Vertex bytes built in the loop go through array() into a
 * VertexBuffer, then into a Mesh in the World. animate runs before render so the turned pose is
 * what gets drawn, and the image is written only after releaseTarget ends the binding.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.m3g.*;

/** Renders a lit, colored pyramid, turned by one animation step, into the PNG file named by args[0]. */
public class RenderExample {
    public static void main(String[] args) throws Exception {
        World world = new World();
        Camera camera = new Camera();
        // Aspect 1 matches the square 256×256 target image.
        camera.setPerspective(45, 1, 1, 100);
        camera.setTranslation(0, 1, 5);
        // Minus 10° about X tilts the view down toward the pyramid at the origin.
        camera.setOrientation(-10, 1, 0, 0);
        world.addChild(camera);
        world.setActiveCamera(camera);

        Light light = new Light();
        light.setOrientation(-50, 1, 2, 0);
        world.addChild(light);
        Light ambient = new Light();
        ambient.setMode(Light.AMBIENT);
        ambient.setIntensity(0.3f);
        world.addChild(ambient);

        // Four sides of a pyramid, each its own triangle with a flat normal and a vertex color
        byte[] apex = {0, 1, 0}, base = {-1, -1, 1, 1, -1, 1, 1, -1, -1, -1, -1, -1};
        byte[] positions = new byte[36], normals = new byte[36], colors = new byte[36];
        int[] rgb = {0xE04040, 0x40E040, 0x4040E0, 0xE0E040};
        for (int side = 0; side < 4; side++) {
            // a and b are offsets of this side's two base corners in base; the modulo closes the
            // ring, so side 3 uses the corners at 9 and 0.
            int a = 3 * side, b = 3 * ((side + 1) % 4);
            byte[][] corners = {{base[a], base[a + 1], base[a + 2]}, {base[b], base[b + 1], base[b + 2]}, apex};
            for (int v = 0; v < 3; v++)
                for (int k = 0; k < 3; k++) {
                    positions[9 * side + 3 * v + k] = corners[v][k];
                    // Shifts of 16, 8 and 0 pick red, green and blue; the cast keeps the low byte,
                    // so 0xE0 becomes -32.
                    colors[9 * side + 3 * v + k] = (byte) (rgb[side] >> (16 - 8 * k));
                    // x and z are 100 times the mean of the two base corners and y is 50, so side
                    // 0 with corners (-1,-1,1) and (1,-1,1) gets (0, 50, 100), outward and up.
                    normals[9 * side + 3 * v + k] = (byte) (k == 1 ? 50 : 100 * (base[a + k] + base[b + k]) / 2);
                }
        }
        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(array(positions), 1, null);
        vertices.setNormals(array(normals));
        vertices.setColors(array(colors));
        Material material = new Material();
        material.setVertexColorTrackingEnable(true);
        Appearance appearance = new Appearance();
        appearance.setMaterial(material);
        // Four strips of three vertices from index 0, each a separate triangle over vertices 0–2,
        // 3–5, 6–8 and 9–11.
        Mesh pyramid = new Mesh(vertices, new TriangleStripArray(0, new int[] {3, 3, 3, 3}), appearance);
        world.addChild(pyramid);

        Background background = new Background();
        background.setColor(0xFF203040);
        world.setBackground(background);

        // A turn about Y over one second; world.animate samples it at 250 ms
        KeyframeSequence turn = new KeyframeSequence(4, 2, KeyframeSequence.SLERP);
        turn.setKeyframe(0, 0, new float[] {0, 0, 0, 1});
        turn.setKeyframe(1, 1000, new float[] {0, 0.7071f, 0, 0.7071f});
        turn.setDuration(1000);
        AnimationTrack track = new AnimationTrack(turn, AnimationTrack.ORIENTATION);
        track.setController(new AnimationController());
        pyramid.addAnimationTrack(track);
        // A fresh controller maps world time to sequence time one to one, so 250 ms is a quarter
        // of the slerp: 22.5° about Y.
        world.animate(250);

        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        Graphics3D g3d = Graphics3D.getInstance();
        g3d.bindTarget(g);
        g3d.render(world);
        g3d.releaseTarget();
        ImageIO.write(image, "png", new File(args[0]));
    }

    static VertexArray array(byte[] values) {
        // Vertex count is length / 3, with one byte per component, so 36 bytes give 12 vertices.
        VertexArray a = new VertexArray(values.length / 3, 3, 1);
        a.set(0, values.length / 3, values);
        return a;
    }
}
