/*
 * Wraps a native vertex array reached through the cppReference handle inherited from Object3D. The
 * constructor creates the native array, the set overloads copy byte or short component data into
 * it, the get overloads copy data out, and the count and type getters query it. Every call after
 * construction goes through that handle.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    /**
     * The three sizes go straight to the native factory with no checks in Java.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        super(createVertexArrayN(numVertices, numComponents, componentSize));
    }

    private static native long createVertexArrayN(int numVertices, int numComponents, int componentSize);

    VertexArray(long handle)
    {
        super(handle);
    }

    /**
     * The checks run in order: null array, then negative count, then negative first vertex, so a
     * null array with bad indices reports NullPointerException. Upper bounds are not checked here,
     * neither firstVertex plus numVertices against the vertex count nor the length of values. For
     * example, firstVertex 0 with numVertices 0 passes every check.
     */
    public void set(int firstVertex, int numVertices, short[] values)
    {
        if (values == null)
        {
            throw new NullPointerException("Null values to VertexArray");
        }
        else if (numVertices < 0)
        {
            throw new IllegalArgumentException("Vertex count is less than zero");
        }
        else if (firstVertex < 0)
        {
            throw new IllegalArgumentException("First vertex index less than zero");
        }
        setN(cppReference, firstVertex, numVertices, values);
    }

    private static native void setN(long handle, int firstVertex, int numVertices, short[] values);

    /**
     * Same checks as the short overload; the static type of values picks which native setN runs.
     */
    public void set(int firstVertex, int numVertices, byte[] values)
    {
        if (values == null)
        {
            throw new NullPointerException("Null values to VertexArray");
        }
        else if (numVertices < 0)
        {
            throw new IllegalArgumentException("Vertex count is less than zero");
        }
        else if (firstVertex < 0)
        {
            throw new IllegalArgumentException("First vertex index less than zero");
        }
        setN(cppReference, firstVertex, numVertices, values);
    }

    private static native void setN(long handle, int firstVertex, int numVertices, byte[] values);

    public int getVertexCount()
    {
        return getVertexCountN(cppReference);
    }

    private static native int getVertexCountN(long handle);

    public int getComponentCount()
    {
        return getComponentCountN(cppReference);
    }

    private static native int getComponentCountN(long handle);

    public int getComponentType()
    {
        return getComponentTypeN(cppReference);
    }

    private static native int getComponentTypeN(long handle);

    /**
     * Only null is checked; a negative firstVertex or numVertices reaches native getN unchanged,
     * unlike in set.
     */
    public void get(int firstVertex, int numVertices, byte[] values)
    {
        if (values == null)
        {
            throw new NullPointerException("Null values array to get");
        }
        getN(cppReference, firstVertex, numVertices, values);
    }

    private static native void getN(long handle, int firstVertex, int numVertices, byte[] values);

    /**
     * Same single null check as the byte overload.
     */
    public void get(int firstVertex, int numVertices, short[] values)
    {
        if (values == null)
        {
            throw new NullPointerException("Null values array to get");
        }
        getN(cppReference, firstVertex, numVertices, values);
    }

    private static native void getN(long handle, int firstVertex, int numVertices, short[] values);
}
