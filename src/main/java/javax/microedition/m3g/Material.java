/*
 * Wraps a native material. The constructor creates it, the color setter and getter check their
 * target bit mask in Java, and shininess is range-checked. Vertex color tracking is forwarded
 * unchecked.
 */
package javax.microedition.m3g;

public class
Material extends Object3D
{
    // constants
    public final static int AMBIENT  = 1024;
    /**
     * The four targets are distinct single bits (1024, 2048, 4096, 8192), so they can be OR-ed
     * together.
     */
    public final static int DIFFUSE  = 2048;
    public final static int EMISSIVE = 4096;
    public final static int SPECULAR = 8192;
// -----------------------------------------------------------------------
    public Material()
    {
        super( createMaterialN() );
    }

    private native static long createMaterialN();
// -----------------------------------------------------------------------
    Material( long cppReference )
    {
        // Package-private: wraps an existing native handle instead of creating a material.
        super( cppReference );
    }
// -----------------------------------------------------------------------
    public void setColor( int target, int argb )
    {
        // The first test rejects any bit outside the four targets and the second rejects zero;
        // AMBIENT | DIFFUSE = 3072 passes, while 0 or 1 throws.
        if( ( ( target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR) ) != 0 ) ||
            ( ( target & ( AMBIENT | DIFFUSE | EMISSIVE | SPECULAR) ) == 0 ) )
        {
            throw new IllegalArgumentException( "Bad target for Material color" );
        }

        setColorN( cppReference, target, argb );
    }

    private native static void setColorN( long cppReference, int target, int argb );
// -----------------------------------------------------------------------
    public int getColor( int target )
    {
        // Reading needs exactly one target, so the combined value 3072 that setColor accepts
        // throws here.
        if( target != AMBIENT  &&
            target != DIFFUSE  &&
            target != EMISSIVE &&
            target != SPECULAR )
        {
            throw new IllegalArgumentException( "Bad target for Material color" );
        }
        
        return getColorN( cppReference, target );
    }
    
    private native static int getColorN( long cppReference, int target );
// -----------------------------------------------------------------------
    public void setShininess( float shininess )
    {
        // The range is inclusive: 0 and 128 pass, and anything outside throws before
        // setShininessN.
        if( shininess < 0.0f || shininess > 128.0f )
            throw new IllegalArgumentException( "Bad shininess value" );
        setShininessN( cppReference, shininess );
    }

    private native static void setShininessN( long cppReference, float shininess );
// -----------------------------------------------------------------------
    public float getShininess()
    {
        return getShininessN( cppReference );
    }

    private native static float getShininessN( long cppReference );
// -----------------------------------------------------------------------
    public void setVertexColorTrackingEnable( boolean enable )
    {
        setVertexColorTrackingEnableN( cppReference, enable );
    }

    private native static void setVertexColorTrackingEnableN( long cppReference, boolean enable );
// -----------------------------------------------------------------------
    public boolean isVertexColorTrackingEnabled()
    {
        return isVertexColorTrackingEnabledN( cppReference );
    }

    private native static boolean isVertexColorTrackingEnabledN( long cppReference );
}
