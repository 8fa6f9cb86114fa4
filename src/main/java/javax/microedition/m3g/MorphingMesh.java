/*
 * Extends the mesh wrapper with morph targets: one base vertex buffer plus one or more target
 * vertex buffers, combined with either a single submesh or arrays of submeshes and appearances.
 * Each public constructor checks its arguments and converts them to cppReference handles in a
 * static helper that runs inside super(...). The helper passes them to an overloaded native create
 * call, and the resulting handle reaches Mesh through its package-private long constructor. The
 * weight setter and getter check only for a null array before forwarding.
 */
package javax.microedition.m3g;

public class
MorphingMesh extends Mesh
{
    public
    MorphingMesh( 
        VertexBuffer base, 
        VertexBuffer[] targets,
        IndexBuffer submesh,
        Appearance appearance)
    {
        super( createMorphingMesh( base, targets, submesh, appearance ) );
    }

    /**
     * base, targets and submesh share one null check and one message; only appearance may be null,
     * and it is sent as 0.
     */
    private static long
    createMorphingMesh( VertexBuffer base, VertexBuffer[] targets, IndexBuffer submesh, Appearance appearance )
    {
        if( base == null ||
            targets == null ||
            submesh == null )
        {
            throw new NullPointerException( 
                "Null parameter passed to MorphingMesh constructor" 
            );
        }

        // A non-null but empty targets array is rejected separately with IllegalArgumentException.
        if( targets.length == 0 )
        {
            throw new IllegalArgumentException( 
                "Empty targets array for MorphingMesh constructor" 
            );
        }

        long[] refTargets = new long[ targets.length ];
        // Builds a parallel handle array, and a null entry at any index aborts with
        // NullPointerException before anything reaches native code.
        for( int x = 0; x < targets.length; x++ )
        {
            if( targets[x] == null )
            {
                throw new NullPointerException( 
                    "Null target for MorphingMesh constructor" 
                );
            }

            refTargets[x] = targets[x].cppReference;
        }

        return createMorphingMeshN(
            base.cppReference,
            refTargets,
            submesh.cppReference,
            appearance != null ? appearance.cppReference : 0
        );
    }

    private native static long
    createMorphingMeshN(
        long base,
        long[] targets,
        long submesh,
        long appearance
    );
// -----------------------------------------------------------------------
    MorphingMesh( long cppReference )
    {
        // Package-private: wraps an existing native handle through the matching Mesh constructor.
        super( cppReference );
    }
// -----------------------------------------------------------------------
    public
    MorphingMesh( VertexBuffer base, VertexBuffer[] targets, IndexBuffer[] submeshes, Appearance[] appearances )
    {
        super( createMorphingMesh( base, targets, submeshes, appearances ) );
    }

    /**
     * Checks run in a fixed order: base, submeshes, appearances, then targets. A call with both
     * submeshes and targets null therefore reports the null submesh array, not the targets.
     */
    private static long
    createMorphingMesh( VertexBuffer base, VertexBuffer[] targets, IndexBuffer[] submeshes, Appearance[] appearances )
    {
        if( base == null )
            throw new NullPointerException( "Null vertex buffer for Mesh" );
        if( submeshes == null )
            throw new NullPointerException( "Null submesh array for Mesh" );
        if( submeshes.length == 0 )
            throw new IllegalArgumentException( "Empty submesh array for Mesh" );

        long[] refSubmeshes = new long[ submeshes.length ];
        for( int x = 0; x < submeshes.length; x++ )
        {
            if( submeshes[x] == null )
                throw new NullPointerException( "Null submesh in array for Mesh" );
            refSubmeshes[x] = submeshes[x].cppReference;
        }

        long[] refAppearances = null;
        if( appearances != null )
        {
            // As in Mesh, a longer appearances array is cut to the submesh count, a shorter one
            // throws, and a null array stays null.
            if( appearances.length < submeshes.length )
                throw new IllegalArgumentException( "Appearance array too small to match submesh array for Mesh" );

            refAppearances = new long[ submeshes.length ];
            for( int x = 0; x < submeshes.length; x++ )
                refAppearances[x] = appearances[x] == null ? 0 : appearances[x].cppReference;
        }

        // Targets follow the same rules as in the single-submesh constructor: the array must be
        // non-null and non-empty, with no null entries.
        if( targets == null )
            throw new NullPointerException( "Null target array to MorphingMesh constructor" );
        if( targets.length == 0 )
            throw new IllegalArgumentException( "Empty targets array for MorphingMesh constructor" );

        long[] refTargets = new long[ targets.length ];
        for( int x = 0; x < targets.length; x++ )
        {
            if( targets[x] == null )
                throw new NullPointerException( "Null target for MorphingMesh constructor" );
            refTargets[x] = targets[x].cppReference;
        }

        return createMorphingMeshN( base.cppReference, refTargets, refSubmeshes, refAppearances );
    }

    private native static long
    createMorphingMeshN( long base, long[] targets, long[] submeshes, long[] appearances );
// -----------------------------------------------------------------------
    public VertexBuffer
    getMorphTarget( int index )
    {
        // Returns the VertexBuffer produced by native code for the given index, with no range
        // check in Java.
        return getMorphTargetN( cppReference, index );
    }

    private native static VertexBuffer
    getMorphTargetN( long cppReference, int index );
// -----------------------------------------------------------------------
    public int
    getMorphTargetCount()
    {
        return getMorphTargetCountN( cppReference );
    }

    private native static int
    getMorphTargetCountN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setWeights( float[] weights )
    {
        // Only null is rejected, so weights of any length and value reach setWeightsN.
        if( weights == null )
            throw new NullPointerException( "Null weights array in setWeights" );

        setWeightsN( cppReference, weights );
    }

    private native static void
    setWeightsN( long cppReference, float[] weights );
// -----------------------------------------------------------------------
    public void
    getWeights( float[] weights )
    {
        // The caller supplies the destination array, and only null is rejected before getWeightsN.
        if( weights == null )
            throw new NullPointerException( "Null weights array in getWeights" );

        getWeightsN( cppReference, weights );
    }

    private native static void
    getWeightsN( long cppReference, float[] weights );    
}
