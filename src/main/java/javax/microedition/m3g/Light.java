/*
 * Wraps a native light node: the no-argument constructor creates the native light, and each setter
 * checks its argument in Java before forwarding the inherited cppReference and the value to a
 * static native method. The getters simply return the native result. Mode, spot angle, spot
 * exponent and the attenuation triple are range-checked, while intensity and color pass through
 * unchecked.
 */
package javax.microedition.m3g;

public class
Light extends Node
{
    // constants
    public final static int AMBIENT      = 128;
    /**
     * The four modes are contiguous, 128 for AMBIENT up to 131 for SPOT, which is exactly the
     * numeric range setMode accepts.
     */
    public final static int DIRECTIONAL  = 129;
    public final static int OMNI         = 130;
    public final static int SPOT         = 131;
// -----------------------------------------------------------------------
    public Light()
    {
        super( createLightN() );
    }

    private native static long
    createLightN();
// -----------------------------------------------------------------------
    Light( long cppReference )
    {
        // Package-private: wraps an existing native handle rather than creating a new light.
        super( cppReference );
    }
// -----------------------------------------------------------------------
    public void
    setMode( int mode )
    {
        // Accepts exactly AMBIENT through SPOT; any new mode must stay inside that range or this
        // check must change.
        if( mode < AMBIENT || mode > SPOT )
            throw new IllegalArgumentException( "Invalid Light mode in setMode" );

        setModeN( cppReference, mode );
    }

    private native static void
    setModeN( long cppReference, int mode );
// -----------------------------------------------------------------------
    public int
    getMode()
    {
        return getModeN( cppReference );
    }

    private native static int
    getModeN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setIntensity( float intensity )
    {
        // There is no range check, so negative or very large intensities reach setIntensityN
        // unchanged.
        setIntensityN( cppReference, intensity );
    }

    private native static void
    setIntensityN( long cppReference, float intensity );
// -----------------------------------------------------------------------
    public float
    getIntensity()
    {
        return getIntensityN( cppReference );
    }

    private native static float
    getIntensityN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setColor( int rgb )
    {
        // The packed color int is forwarded whole, and any bits beyond RGB are not masked in Java.
        setColorN( cppReference, rgb );
    }

    private native static void
    setColorN( long cppReference, int rgb );
// -----------------------------------------------------------------------
    public int
    getColor()
    {
        return getColorN( cppReference );
    }

    private native static int
    getColorN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setSpotAngle( float angle )
    {
        // The range is inclusive: 0 and 90 are accepted, while 90.5 or -1 throws
        // IllegalArgumentException.
        if( angle < 0.0f || angle > 90.0f )
            throw new IllegalArgumentException( "Bad spot angle for Light" );

        setSpotAngleN( cppReference, angle );
    }

    private native static void
    setSpotAngleN( long cppReference, float angle );
// -----------------------------------------------------------------------
    public float
    getSpotAngle()
    {
        return getSpotAngleN( cppReference );
    }

    private native static float
    getSpotAngleN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setSpotExponent( float exponent )
    {
        // The range [0, 128] is inclusive, so 128 is accepted and 128.01 throws.
        if( exponent < 0.0f || exponent > 128.0f )
            throw new IllegalArgumentException( "Bad spot exponent for Light" );

            setSpotExponentN( cppReference, exponent );
    }

    private native static void
    setSpotExponentN( long cppReference, float exponent );
// -----------------------------------------------------------------------
    public float
    getSpotExponent()
    {
        return getSpotExponentN( cppReference );
    }

    private native static float
    getSpotExponentN( long cppReference );
// -----------------------------------------------------------------------
    public void
    setAttenuation( float constant, float linear, float quadratic)
    {
        // Negative terms are tested first, so (-1, 0, 0) fails here with the negative-value
        // message even though it also has no positive term.
        if( constant < 0.0f ||
            linear < 0.0f ||
            quadratic < 0.0f )
        {
            throw new IllegalArgumentException(
                "Negative attenuation values are not allowed"
            );
        }
        
        // The only remaining rejection is all three terms being zero; (0, 0, 1) or (1, 0, 0) goes
        // on to setAttenuationN.
        if( constant == 0.0f &&
            linear == 0.0f &&
            quadratic == 0.0f )
        {
            throw new IllegalArgumentException(
                "Some attenuation term must be non-zero" 
            );
        }
        
        setAttenuationN( cppReference, constant, linear, quadratic );
    }

    private native static void
    setAttenuationN( long cppReference, float constant, float linear, float quadratic);
// -----------------------------------------------------------------------
    public float
    getConstantAttenuation()
    {
        // Each attenuation term is read back by its own native call, although the three are set
        // together only through setAttenuation.
        return getConstantAttenuationN( cppReference );
    }

    private native static float
    getConstantAttenuationN( long cppReference );
// -----------------------------------------------------------------------
    public float
    getLinearAttenuation()
    {
        return getLinearAttenuationN( cppReference );
    }

    private native static float
    getLinearAttenuationN( long cppReference );
// -----------------------------------------------------------------------
    public float
    getQuadraticAttenuation()
    {
        return getQuadraticAttenuationN( cppReference );
    }

    private native static float
    getQuadraticAttenuationN( long cppReference );
}
