/*
 * Extends Group with a native world that holds a background and an active camera. A null
 * background is sent to native code as handle 0, while a null camera is rejected. The getters
 * return the objects that native code builds.
 */
package javax.microedition.m3g;

public class World extends Group
{
    public World()
    {
        super(createWorld());
    }

    private static native long createWorld();

    World(long nativeHandle)
    {
        super(nativeHandle);
    }

    public void setBackground(Background background)
    {
        setBackgroundN(cppReference, background == null ? 0L : background.cppReference);
    }

    private static native void setBackgroundN(long handle, long backgroundHandle);

    public Background getBackground()
    {
        return getBackgroundN(cppReference);
    }

    private static native Background getBackgroundN(long handle);

    /**
     * Null is rejected with a message before camera.cppReference is read.
     */
    public void setActiveCamera(Camera camera)
    {
        if (camera == null)
        {
            throw new NullPointerException("Null camera set as active.");
        }
        setActiveCameraN(cppReference, camera.cppReference);
    }

    private static native void setActiveCameraN(long handle, long cameraHandle);

    public Camera getActiveCamera()
    {
        return getActiveCameraN(cppReference);
    }

    private static native Camera getActiveCameraN(long handle);
}
