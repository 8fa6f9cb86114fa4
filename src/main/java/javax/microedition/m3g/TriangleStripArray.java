/*
 * Creates a triangle-strip index buffer in native code and hands the returned handle to the
 * IndexBuffer constructor. Each public constructor runs a static helper that checks its arrays,
 * then calls a native factory. One form takes a single starting index and the other takes an
 * explicit index array. A package-private constructor wraps a handle that already exists.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        super(createTriangleStripArray(firstIndex, stripLengths));
    }

    TriangleStripArray(long nativeHandle)
    {
        super(nativeHandle);
    }

    /**
     * The check runs in a static helper because a constructor can run no statements before calling
     * super.
     */
    private static long createTriangleStripArray(int firstIndex, int[] stripLengths)
    {
        // A null array throws NullPointerException and an empty one throws
        // IllegalArgumentException; the strip length values themselves are not checked here.
        if (stripLengths == null)
        {
            throw new NullPointerException("Null striplengths to TriangleStripArray constructor");
        }
        else if (stripLengths.length == 0)
        {
            throw new IllegalArgumentException("Empty striplengths to TriangleStripArray constructor");
        }
        return createTriangleStripArrayN(firstIndex, stripLengths);
    }

    private static native long createTriangleStripArrayN(int firstIndex, int[] stripLengths);

    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        super(createTriangleStripArray(indices, stripLengths));
    }

    /**
     * If either array is null this throws NullPointerException, even when stripLengths is also
     * empty; IllegalArgumentException is thrown only for an empty stripLengths when both arrays
     * are present.
     */
    public static long createTriangleStripArray(int[] indices, int[] stripLengths)
    {
        if (indices != null && stripLengths != null)
        {
            if (stripLengths.length == 0)
            {
                throw new IllegalArgumentException("Empty striplengths to TriangleStripArray constructor");
            }
            return createTriangleStripArrayN(indices, stripLengths);
        }
        else
        {
            throw new NullPointerException("Null array parameter to TriangleStripArray constructor");
        }
    }

    public static native long createTriangleStripArrayN(int[] indices, int[] stripLengths);
}
