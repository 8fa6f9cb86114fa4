/*
 * Base for scene graph nodes: every public method forwards the inherited cppReference, plus the
 * handles of any other nodes or transforms involved, to a static native method. Java-side checks
 * cover the alpha factor range, null arguments to getTransformTo and the alignment rules. A null
 * reference node is encoded as handle 0 in align and setAlignment, and the rendering, picking and
 * scope settings are forwarded as given.
 */
package javax.microedition.m3g;

/**
 * The alignment targets NONE to Z_AXIS are contiguous from 144 to 148, and setAlignment checks
 * against that range.
 */
public abstract class
Node extends Transformable
{
    // constants
    public final static int NONE    = 144;
    /**
     * The values 144 to 148 serve as alignment targets, and Y_AXIS and Z_AXIS also select the axis
     * in the alignment getters.
     */
    public final static int ORIGIN  = 145;
    public final static int X_AXIS  = 146;
    public final static int Y_AXIS  = 147;
    public final static int Z_AXIS  = 148;
// -----------------------------------------------------------------------
    Node( long cppReference )
    {
        // Package-private, so nodes come only from subclasses in this package that supply a native
        // handle.
        super( cppReference );
    }
// -----------------------------------------------------------------------
    public void
    setRenderingEnable( boolean enable )
    {
        setRenderingEnableN( cppReference, enable );
    }

    private native static void
    setRenderingEnableN( long cppReference, boolean enable );
// -----------------------------------------------------------------------
    public void setPickingEnable( boolean enable )
    {
        setPickingEnableN( cppReference, enable );
    }

    private native static void
    setPickingEnableN( long cppReference, boolean enable );
// -----------------------------------------------------------------------
    public void
    setScope( int scope )
    {
        // The scope int is forwarded without masking or a range check.
        setScopeN( cppReference, scope );
    }

    private native static void
    setScopeN( long cppReference, int scope );
// -----------------------------------------------------------------------
    public void
    setAlphaFactor( float alpha )
    {
        // The range [0, 1] is inclusive: 0 and 1 pass, while -0.1 or 1.01 throws before
        // setAlphaFactorN.
        if( alpha < 0.0f || alpha > 1.0 )
                    throw new IllegalArgumentException( "Invalid aplha factor" );
        
        setAlphaFactorN( cppReference, alpha );
    }

    private native static void
    setAlphaFactorN( long cppReference, float alpha );
// -----------------------------------------------------------------------
    public boolean
    isRenderingEnabled()
    {
        return isRenderingEnabledN( cppReference );
    }

    private native static boolean
    isRenderingEnabledN( long cppReference );

// -----------------------------------------------------------------------
    public boolean
    isPickingEnabled()
    {
        return isPickingEnabledN( cppReference );
    }

    private native static boolean
    isPickingEnabledN( long cppReference );
// -----------------------------------------------------------------------
    public int
    getScope()
    {
        return getScopeN( cppReference );
    }

    private native static int
    getScopeN( long cppReference );
// -----------------------------------------------------------------------
    public float
    getAlphaFactor()
    {
        return getAlphaFactorN( cppReference );
    }

    private native static float
    getAlphaFactorN( long cppReference );
// -----------------------------------------------------------------------
    public Node
    getParent()
    {
        // The parent Node comes back from native code, and no Java-side field tracks it.
        return getParentN( cppReference );
    }

    private native static Node
    getParentN( long cppReference );
// -----------------------------------------------------------------------
    public boolean
    getTransformTo( Node target, Transform transform )
    {
        // Both arguments must be non-null; the target and the transform are passed as handles, and
        // the boolean result comes from getTransformToN.
        if( target == null )
            throw new NullPointerException( "Null target passet to getTransformTo" );
        if( transform == null )
            throw new NullPointerException( "Null transform passet to getTransformTo" );

        return getTransformToN( cppReference, target.cppReference, transform.cppReference );
    }

    private native static boolean
    getTransformToN( long cppReference, long target, long transform );
// -----------------------------------------------------------------------
    public final void
    align( Node reference )
    {
        // A null reference is sent as handle 0 rather than rejected.
        if( reference == null )
            alignN( cppReference, 0 );
        else
            alignN( cppReference, reference.cppReference );
    }

    private native static void
    alignN( long cppReference, long reference );
// -----------------------------------------------------------------------
    public void
    setAlignment(
        Node zRef,
        int zAxis,
        Node yRef,
        int yAxis )
    {
        // Each axis target must lie in 144..148; for example, 149 or 143 throws before the other
        // rules are tested.
        if( zAxis < NONE || zAxis > Z_AXIS ||
            yAxis < NONE || yAxis > Z_AXIS )
        {
            throw new IllegalArgumentException( "Alignment target not found" );            
        }

        // Aligning both axes to the same node and the same target is rejected unless that target
        // is NONE; two nulls with the same axis also count as the same reference.
        if( zRef == yRef && zAxis == yAxis && zAxis != NONE )
            throw new IllegalArgumentException( "Unable to align z and y axes to the same target" );

        // Only identity with this node is tested, so any other node, related or not, passes to
        // native code.
        if( zRef == this || yRef == this )
            throw new IllegalArgumentException( "Unable to align object to itself" );
        
        // Null references are encoded as handle 0 for both axes.
        setAlignmentN(
            cppReference,
            zRef == null ? 0 : zRef.cppReference, zAxis,
            yRef == null ? 0 : yRef.cppReference, yAxis
        );
    }

    private native static void
    setAlignmentN(
        long cppReference,
        long zRef,
        int zAxis,
        long yRef,
        int yAxis
    );
// -----------------------------------------------------------------------
    public int
    getAlignmentTarget( int axis )
    {
        // Only Y_AXIS (147) and Z_AXIS (148) select an axis; X_AXIS (146), NONE or ORIGIN throws.
        if( axis != Y_AXIS && axis != Z_AXIS )
            throw new IllegalArgumentException( "Invalid axis to have an alignment" );

        return getAlignmentTargetN( cppReference, axis );
    }

    private native static int
    getAlignmentTargetN( long cppReference, int axis );
// -----------------------------------------------------------------------
    public Node
    getAlignmentReference( int axis )
    {
        // Applies the same axis check as getAlignmentTarget and returns the Node produced by
        // native code.
        if( axis != Y_AXIS && axis != Z_AXIS )
            throw new IllegalArgumentException( "Invalid axis to have an alignment" );

        return getAlignmentReferenceN( cppReference, axis );
    }

    private native static Node
    getAlignmentReferenceN( long cppReference, int axis );
}
