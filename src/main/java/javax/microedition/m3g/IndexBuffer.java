/*
 * Abstract read-only view of a native index buffer: both accessors forward the inherited
 * cppReference to static native methods.
 */
package javax.microedition.m3g;

public abstract class
IndexBuffer extends Object3D
{
    IndexBuffer(long cppReference)
    {
        super(cppReference);
    }
// -----------------------------------------------------------------------
    public int
    getIndexCount()
    {
        return getIndexCountN( cppReference );
    }

    private native static int
    getIndexCountN( long cppReference );
// -----------------------------------------------------------------------
    public void
    getIndices( int[] indices )
    {
        // Only null is rejected in Java, and sizing the array is left to getIndicesN.
        if( indices == null )
            throw new NullPointerException( "Null array passed to getIndices" );

        getIndicesN( cppReference, indices );
    }

    private native static void
    getIndicesN( long cppReference, int[] indices );
}
