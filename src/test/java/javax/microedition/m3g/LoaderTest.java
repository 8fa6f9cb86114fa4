/*
 * Builds M3G byte streams by hand and checks that Loader rebuilds the object graph from bytes at
 * an offset, from a file path and from a file URI. It also loads a PNG as an Image2D and throws
 * IOException on damaged input. Fields go into the shared little-endian buffer w through b, i, f
 * and s. record backpatches each object's length, drain takes the bytes and resets w, and section
 * wraps them with optional zlib compression and an Adler-32 checksum. world joins the identifier,
 * a plain header section and a compressed object section.
 */
package javax.microedition.m3g;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {
    private static final byte[] ID = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10};
    /**
     * Shared by every helper; one drain can hold at most 1024 bytes.
     */
    private final ByteBuffer w = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

    private void b(int... v) { for (int x : v) w.put((byte) x); }
    private void i(int... v) { for (int x : v) w.putInt(x); }
    private void f(float... v) { for (float x : v) w.putFloat(x); }
    private void s(int... v) { for (int x : v) w.putShort((short) x); }

    /** An object record: type, length, then the fields that the runnable writes. */
    private void record(int type, Runnable fields) {
        b(type);
        int at = w.position();
        i(0);
        fields.run();
        // The backpatched length counts only the bytes after the length field, for example 9 for
        // nine field bytes.
        w.putInt(at, w.position() - at - 4);
    }

    /** Object3D with a user ID and no tracks or parameters, identity Transformable, default Node. */
    private void node(int userID) {
        i(userID, 0, 0);
        b(0, 0, 1, 1, 255);
        i(-1);
        b(0);
    }

    private byte[] drain() {
        // Copy, then clear, so the next record starts at position 0.
        byte[] r = Arrays.copyOf(w.array(), w.position());
        w.clear();
        return r;
    }

    private static byte[] section(boolean zip, byte[] objects) {
        byte[] data = objects;
        if (zip) {
            Deflater d = new Deflater();
            d.setInput(objects);
            d.finish();
            byte[] buffer = new byte[objects.length + 64];
            // Deflater writes zlib format by default; the 64 spare bytes leave room for small
            // inputs that grow, and copyOf trims to the deflated count.
            data = Arrays.copyOf(buffer, d.deflate(buffer));
        }
        ByteBuffer s = ByteBuffer.allocate(data.length + 13).order(ByteOrder.LITTLE_ENDIAN);
        // The section is a compression flag, the total length (data plus 13 bytes for the flag,
        // two lengths and the checksum), the uncompressed length, then the data.
        s.put((byte) (zip ? 1 : 0)).putInt(data.length + 13).putInt(objects.length).put(data);
        Adler32 a = new Adler32();
        // The checksum covers every byte before it, 9 + data.length of them.
        a.update(s.array(), 0, data.length + 9);
        return s.putInt((int) a.getValue()).array();
    }

    /** A World (2: Camera, 6: Mesh) with the header in a plain section and the rest zlib-compressed. */
    private byte[] world() {
        record(0, () -> { b(1, 0, 0); i(0, 0); b(0); });
        byte[] header = section(false, drain());
        record(5, () -> { node(10); b(Camera.PERSPECTIVE); f(60, 1.5f, 1, 100); });
        // Three vertices: after the first, (1,2,3), each component adds its delta to the previous
        // vertex, giving 4,5,6 and then 4−11, 5+3, 6+3 = -7,8,9.
        record(20, () -> { i(20, 0, 0); b(2, 3, 1); s(3, 1, 2, 3, 3, 3, 3, -11, 3, 3); }); // delta-encoded
        record(21, () -> { i(30, 0, 0); b(255, 255, 255, 255); i(3); f(0, 0, 0, 1); i(0, 0, 0); });
        record(11, () -> { i(40, 0, 0); b(1, 0); i(1, 3); });
        // References count records from 1 with the header first, so 4 is the vertex buffer and 5
        // the index buffer.
        record(14, () -> { node(50); i(4, 1, 5, 0); });
        // Children 2 (Camera) and 6 (Mesh), with 2 repeated where the test expects the active
        // camera.
        record(22, () -> { node(60); i(2, 2, 6, 2, 0); });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ID);
        out.writeBytes(header);
        out.writeBytes(section(true, drain()));
        return out.toByteArray();
    }

    private static World onlyWorld(Object3D[] roots) {
        assertEquals(1, roots.length);
        return assertInstanceOf(World.class, roots[0]);
    }

    @Test
    void loadsM3GFromBytesAndFilesAndPNGImages(@TempDir Path dir) throws IOException {
        byte[] data = world(), padded = new byte[data.length + 3];
        System.arraycopy(data, 0, padded, 3, data.length);
        // Three junk bytes come before the data; offset 3 makes parsing start at the identifier.
        World world = onlyWorld(Loader.load(padded, 3));
        assertEquals(60, world.getUserID());
        Camera camera = world.getActiveCamera();
        assertSame(world.getChild(0), camera);
        assertEquals(10, camera.getUserID());
        float[] params = new float[4];
        assertEquals(Camera.PERSPECTIVE, camera.getProjection(params));
        assertArrayEquals(new float[] {60, 1.5f, 1, 100}, params);
        Mesh mesh = assertInstanceOf(Mesh.class, world.getChild(1));
        assertEquals(50, mesh.getUserID());
        assertSame(world, mesh.getParent());
        VertexBuffer vertices = mesh.getVertexBuffer();
        assertEquals(30, vertices.getUserID());
        VertexArray positions = vertices.getPositions(null);
        assertEquals(20, positions.getUserID());
        short[] values = new short[9];
        positions.get(0, 3, values);
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, -7, 8, 9}, values);
        assertEquals(40, mesh.getIndexBuffer(0).getUserID());
        assertEquals(3, mesh.getIndexBuffer(0).getIndexCount());

        Path file = Files.write(dir.resolve("world.m3g"), data);
        assertEquals(60, onlyWorld(Loader.load(file.toString())).getUserID());
        // The same file also loads from its URI string.
        assertEquals(60, onlyWorld(Loader.load(file.toUri().toString())).getUserID());

        Path png = dir.resolve("image.png");
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        Object3D[] image = Loader.load(png.toString());
        assertEquals(1, image.length);
        Image2D i = assertInstanceOf(Image2D.class, image[0]);
        assertEquals(5, i.getWidth());
        assertEquals(3, i.getHeight());
        // An ARGB PNG becomes an RGBA image.
        assertEquals(Image2D.RGBA, i.getFormat());
    }

    @Test
    void rejectsCorruptData() {
        byte[] data = world();
        byte[] checksum = data.clone(), identifier = data.clone();
        // Flips one bit of the compressed section's checksum.
        checksum[data.length - 1] ^= 1;
        identifier[1] = 'X';
        // The third case is the stream cut 5 bytes short.
        for (byte[] bad : new byte[][] {checksum, identifier, Arrays.copyOf(data, data.length - 5)})
            assertThrows(IOException.class, () -> Loader.load(bad, 0));
    }
}
