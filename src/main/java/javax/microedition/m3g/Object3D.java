/*
 * Wraps a handle to a native scene object so Java calls reach native code. The constructor stores
 * the handle in cppReference and registers this Java object with the native side. Each public
 * method passes cppReference and its arguments to a static native method whose name ends in N.
 * Related objects such as animation tracks are passed by their own cppReference. When the object
 * is finalized, the handle goes to destroyObject3DN.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    
    // Load the JNI runtime library
    static {
        // Runs once when the class is first initialized, so the library is loaded before any
        // native method of this class or its subclasses can run.
        System.loadLibrary("M3GJNI");
    }
    
    private native void setBackReference(long cppRef);
    
    /**
     * Native handle given by the constructor. It is package-private so that other classes in this
     * package can pass it to their own native calls.
     */
    long cppReference;

    Object3D(long theRef) {
        this.cppReference = theRef;
        // Instance native method, so the native side receives this object along with the handle;
        // the field is assigned first.
        setBackReference(theRef);
    }

    public final int animate(int worldTime) {
        return animateN(cppReference, worldTime);
    }

    private static native int animateN(long theRef, int worldTime);

    public final Object3D duplicate() {
        return duplicateN(cppReference);
    }

    private static native Object3D duplicateN( long theRef );

    public Object3D find(int userID) {
        return findN(cppReference, userID);
    }

    private static native Object3D findN(long theRef, int userID);

    public int getReferences(Object3D[] references) {
        return getReferencesN(cppReference, references);
    }

    private static native int getReferencesN(long theRef, Object3D[] references);

    public void setUserID(int userID) {
        setUserIDN(cppReference, userID);
    }

    private static native void setUserIDN(long theRef, int userID);

    public int getUserID() {
        return getUserIDN(cppReference);
    }

    private static native int getUserIDN(long theRef);

    public void setUserObject(Object userObject) {
        setUserObjectN(cppReference, userObject);
    }

    private static native void setUserObjectN(long theRef, Object userObject);

    public Object getUserObject() {
        return getUserObjectN(cppReference);
    }

    private static native Object getUserObjectN(long theRef);

    public void addAnimationTrack(AnimationTrack track) {
        // Reads track.cppReference directly, so a null track fails in Java with
        // NullPointerException before any native call.
        addAnimationTrackN(cppReference, track.cppReference);
    }

    private static native void addAnimationTrackN(long theRef, long track);

    public AnimationTrack getAnimationTrack(int index) {
        return getAnimationTrackN(cppReference, index);
    }

    private static native AnimationTrack getAnimationTrackN(long theRef,
            int index);

    public void removeAnimationTrack(AnimationTrack track) {
        // Unlike addAnimationTrack, a null track is ignored here and no native call is made.
        if (track != null)
            removeAnimationTrackN(cppReference, track.cppReference);
    }

    private static native void removeAnimationTrackN(long theRef, long track);

    public int getAnimationTrackCount() {
        return getAnimationTrackCountN(cppReference);
    }

    private static native int getAnimationTrackCountN(long theRef);

    private static native void destroyObject3DN(long theRef);

    protected void finalize() {
        // Releases the native object when the Java object is collected; the handle is not cleared
        // afterwards.
        destroyObject3DN(cppReference);
    }
}
