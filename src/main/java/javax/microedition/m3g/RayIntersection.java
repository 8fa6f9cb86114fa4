package javax.microedition.m3g;

public class RayIntersection {
    
    static {
        // Needed because this class does not inherit Object3D's static initializer.
        System.loadLibrary("M3GJNI");
    }

    long cppReference;
    public RayIntersection() {
        // Every instance gets a fresh native object, and finalize is responsible for destroying
        // it.
        this.cppReference = createRayIntersectionN();
    }

    private static native long createRayIntersectionN();

    public Node getIntersected() {
        return getIntersectedN(cppReference);
    }

    private static native Node getIntersectedN(long theRef);

    public void getRay(float[] ray) {
        // The array must be non-null with at least 6 entries, which the native call fills. Longer
        // arrays are accepted.
        if ( ray == null ) {
            throw new NullPointerException("Null array provided to receive ray");
        }
        else if ( ray.length < 6 ) {
            throw new IllegalArgumentException("Bad array length in getRay");
        }
        getRayN(cppReference, ray);
    }

    private static native void getRayN(long theRef, float[] ray);

    public float getDistance() {
        return getDistanceN(cppReference);
    }

    private static native float getDistanceN(long theRef);

    public int getSubmeshIndex() {
        return getSubmeshIndexN(cppReference);
    }

    private static native int getSubmeshIndexN(long theRef);

    public float getTextureS(int index) {
        // The index is not range-checked here and goes to native code as given.
        return getTextureSN(cppReference, index);
    }

    private static native float getTextureSN(long theRef, int index);

    public float getTextureT(int index) {
        return getTextureTN(cppReference, index);
    }

    private static native float getTextureTN(long theRef, int index);

    public float getNormalX() {
        return getNormalXN(cppReference);
    }

    private static native float getNormalXN(long theRef);

    public float getNormalY() {
        return getNormalYN(cppReference);
    }

    private static native float getNormalYN(long theRef);

    public float getNormalZ() {
        return getNormalZN(cppReference);
    }

    private static native float getNormalZN(long theRef);

    private static native void destroyRayIntersectionN(long theRef);

    protected void finalize() {
      // Frees the native object created in the constructor.
      destroyRayIntersectionN(cppReference);
    }
}
