/*
 * Wraps a native keyframe animation track. The public constructor creates the native sequence from
 * a component count, a keyframe count and an interpolation type. Every accessor then forwards the
 * inherited cppReference and its arguments to a static native method without Java-side validation,
 * and this class keeps no fields of its own.
 */
package javax.microedition.m3g;

public class
KeyframeSequence extends Object3D
{
    // constants
    public final static int LINEAR   = 176;
    public final static int SLERP    = 177;
    public final static int SPLINE   = 178;
    public final static int SQUAD    = 179;
    public final static int STEP     = 180;
    public final static int CONSTANT = 192;
    public final static int LOOP     = 193;
// -----------------------------------------------------------------------
    public KeyframeSequence( int numComponents, int numKeyframes, int interpolationType )
    {
        // Counts and interpolation type are not range-checked in Java before the native create
        // call.
        super( createKeyframeSequence( numComponents, numKeyframes, interpolationType ) );
    }

    private native static long
    createKeyframeSequence( int numComponents, int numKeyframes, int interpolationType );
// -----------------------------------------------------------------------
    private
    KeyframeSequence( long cppReference )
    {
        // Because it is private, no other Java class can wrap an existing handle as a
        // KeyframeSequence.
        super( cppReference );
    }
// -----------------------------------------------------------------------
    public int
    getComponentCount()
    {
        return getComponentCountN( cppReference );
    }

    private native static int
    getComponentCountN( long cppReference );
// -----------------------------------------------------------------------
    public int
    getKeyframeCount()
    {
        return getKeyframeCountN( cppReference );
    }

    private native static int
    getKeyframeCountN( long cppReference );
// -----------------------------------------------------------------------
    public int
    getInterpolationType()
    {
        return getInterpolationTypeN( cppReference );
    }

    private native static int
    getInterpolationTypeN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setKeyframe( int index, int time, float[] value )
    {
        // The value array is forwarded as is, even when null, and index and time are not
        // range-checked here.
        setKeyframeN( cppReference, index, time, value );
    }

    private native static void
    setKeyframeN( long cppReference, int index, int time, float[] value );
// -----------------------------------------------------------------------
    public int
    getKeyframe( int index, float[] value )
    {
        // The int result and any contents written to value come from getKeyframeN; nothing is
        // checked or computed in Java.
        return getKeyframeN( cppReference, index, value );
    } 

    private native static int
    getKeyframeN( long cppReference, int index, float[] value );
// -----------------------------------------------------------------------
    public void
    setValidRange( int firstIndex, int lastIndex )
    {
        // Both indices go to native code as given; the Java layer does not require firstIndex <=
        // lastIndex.
        setValidRangeN( cppReference, firstIndex, lastIndex );
    }

    private native static void
    setValidRangeN( long cppReference, int firstIndex, int lastIndex );
// -----------------------------------------------------------------------
    public int
    getValidRangeFirst()
    {
        return getValidRangeFirstN( cppReference );
    }

    private native static int
    getValidRangeFirstN( long cppReference );
// -----------------------------------------------------------------------
    public int
    getValidRangeLast()
    {
        return getValidRangeLastN( cppReference );
    }

    private native static int
    getValidRangeLastN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setDuration( int duration )
    {
        // Duration is forwarded without a sign or zero check.
        setDurationN( cppReference, duration );
    }

    private native static void
    setDurationN( long cppReference, int duration );
// -----------------------------------------------------------------------
    public int
    getDuration()
    {
        return getDurationN( cppReference );
    }

    private native static int
    getDurationN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setRepeatMode( int repeatMode )
    {
        // Any int is forwarded, so this layer does not limit repeatMode to the declared constants.
        setRepeatModeN( cppReference, repeatMode );
    }

    private native static void
    setRepeatModeN( long cppReference, int repeatMode );
// -----------------------------------------------------------------------
    public int
    getRepeatMode()
    {
        return getRepeatModeN( cppReference );
    }

    private native static int
    getRepeatModeN( long cppReference );
}
