/*
 * Builds a native vertex buffer and attaches vertex arrays to it by handle: positions, texture
 * coordinates per index, normals and colors, plus a packed default color. Each setter passes an
 * array's cppReference, or 0 for null, along with any scale and bias. Getters return the
 * VertexArray objects that native code produces. Java checks only the lengths of the bias and
 * scale/bias arrays for positions.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    public VertexBuffer()
    {
        super(createVertexBufferN());
    }

    /**
     * Unlike the other classes here, this handle-wrapping constructor is public.
     */
    public VertexBuffer(long nativeHandle)
    {
        super(nativeHandle);
    }

    private static native long createVertexBufferN();

    public int getVertexCount()
    {
        return getVertexCountN(cppReference);
    }

    private static native int getVertexCountN(long handle);

    /**
     * The length check applies only when both positions and bias are non-null. For example, bias
     * {1, 2} with a positions array throws, while a null bias or a null positions array skips the
     * check.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        if (positions != null && bias != null && bias.length < 3)
        {
            throw new IllegalArgumentException("Bias length too short");
        }
        // A null array is passed to native code as handle 0
        setPositionsN(cppReference, positions == null ? 0L : positions.cppReference, scale, bias);
    }

    private static native void setPositionsN(long handle, long positionsHandle, float scale, float[] bias);

    /**
     * Index, scale and bias go to native code with no checks in Java, unlike setPositions.
     */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        setTexCoordsN(cppReference, index, texCoords == null ? 0L : texCoords.cppReference, scale, bias);
    }

    private static native void setTexCoordsN(long handle, int index, long texCoordsHandle, float scale, float[] bias);

    public void setNormals(VertexArray normals)
    {
        setNormalsN(cppReference, normals == null ? 0L : normals.cppReference);
    }

    private static native void setNormalsN(long handle, long normalsHandle);

    public void setColors(VertexArray colors)
    {
        setColorsN(cppReference, colors == null ? 0L : colors.cppReference);
    }

    private static native void setColorsN(long handle, long colorsHandle);

    /**
     * A non-null scaleBias needs at least four slots, so a length of 3 throws; null skips the
     * check and is passed through as is.
     */
    public VertexArray getPositions(float[] scaleBias)
    {
        if (scaleBias != null && scaleBias.length < 4)
        {
            throw new IllegalArgumentException("Scale/Bias array too short");
        }
        return getPositionsN(cppReference, scaleBias);
    }

    private static native VertexArray getPositionsN(long handle, float[] scaleBias);

    /**
     * No length check on scaleBias here, unlike getPositions.
     */
    public VertexArray getTexCoords(int index, float[] scaleBias)
    {
        return getTexCoordsN(cppReference, index, scaleBias);
    }

    public static native VertexArray getTexCoordsN(long handle, int index, float[] scaleBias);

    public VertexArray getNormals()
    {
        return getNormalsN(cppReference);
    }

    private static native VertexArray getNormalsN(long handle);

    public VertexArray getColors()
    {
        return getColorsN(cppReference);
    }

    private static native VertexArray getColorsN(long handle);

    /**
     * The packed ARGB int is passed unchanged.
     */
    public void setDefaultColor(int argb)
    {
        setDefaultColorN(cppReference, argb);
    }

    private static native void setDefaultColorN(long handle, int argb);

    public int getDefaultColor()
    {
        return getDefaultColorN(cppReference);
    }

    private static native int getDefaultColorN(long handle);
}
