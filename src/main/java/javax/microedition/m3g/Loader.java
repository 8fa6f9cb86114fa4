/*
 * Static entry point that turns a URI, or a byte array plus an offset, into an array of Object3D
 * by delegating to native loaders.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class
Loader
{
    /**
     * Loader is not an Object3D, so it loads the library itself when it is first initialised.
     */
    static
    {
        System.loadLibrary( "M3GJNI" );
    }
// -----------------------------------------------------------------------
    private
    Loader() 
    {
    }
// -----------------------------------------------------------------------
    public static Object3D[]
    load( String uri ) throws IOException
    {
        // Both overloads pass their arguments straight through, including null or out-of-range
        // values, and let any IOException from native code reach the caller.
        return loadN( uri );
    }

    private native static Object3D[]
    loadN( String uri ) throws IOException;
// -----------------------------------------------------------------------
    public static Object3D[]
    load( byte[] data, int offset ) throws IOException
    {
        return loadN( data, offset );
    }

    private native static Object3D[]
    loadN( byte[] data, int offset ) throws IOException;
}
