package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    
    /**
     * Package-private, so only classes in this package can subclass it, and they supply the native
     * handle.
     */
    Transformable(long theRef) {
        super(theRef);
    }

    /**
     * A zero angle sets the identity orientation, whatever the axis, so a zero axis is not reported
     * in that case.
     */
    public void setOrientation(float angle,
                                    float axisX,
                                    float axisY,
                                    float axisZ) {
        // check the corner cases
        if (angle == 0.0f) {
            // A zero angle sends the axis (0,0,1) in place of the caller's axis, so native code
            // never receives a zero-length axis.
            setOrientationN(cppReference, 0.0f, 0.0f, 0.0f, 1.0f);
            return;
        }

        if (axisX == 0.0f && axisY == 0.0f && axisZ == 0.0f) {
            throw new IllegalArgumentException(
                    "Rotation axis may not be zero-length");
        }

        setOrientationN(cppReference, angle, axisX, axisY, axisZ);
    }

    private static native void setOrientationN(long theRef,
                                               float angle,
                                               float axisX,
                                               float axisY,
                                               float axisZ);

    /**
     * Unlike setOrientation, a zero angle here makes no native call at all.
     */
    public void preRotate(float angle,
                               float axisX,
                               float axisY,
                               float axisZ) {
        // check the corner cases
        if (angle == 0.0f)
            return;

        // This check is reached only when the angle is non-zero.
        if (axisX == 0.0f && axisY == 0.0f && axisZ == 0.0f) {
            throw new IllegalArgumentException(
                    "Rotation axis may not be zero-length");
        }

        preRotateN(cppReference, angle, axisX, axisY, axisZ);
    }

    private static native void preRotateN(long theRef,
                                          float angle,
                                          float axisX,
                                          float axisY,
                                          float axisZ);

    /**
     * Same corner-case order as preRotate: a zero angle returns first, then a zero axis throws.
     */
    public void postRotate(float angle,
                                float axisX,
                                float axisY,
                                float axisZ) {
        // check the corner cases
        if (angle == 0.0f)
            return;

        if (axisX == 0.0f && axisY == 0.0f && axisZ == 0.0f) {
            throw new IllegalArgumentException(
                    "Rotation axis may not be zero-length");
        }

        postRotateN(cppReference, angle, axisX, axisY, axisZ);
    }

    private static native void postRotateN(long theRef,
                                           float angle,
                                           float axisX,
                                           float axisY,
                                           float axisZ);

    public void getOrientation(float[] angleAxis) {
        // Needs four floats, which native code fills with the angle and axis.
        if ( angleAxis == null ) {
            throw new NullPointerException(
                    "Null array passed to getOrientation");
        }
        if ( angleAxis.length < 4 ) {
            throw new IllegalArgumentException(
                    "Return array too short in getOrientation");
        }
        getOrientationN(cppReference,angleAxis);
    }

    private static native void getOrientationN(long theRef,float[] angleAxis);

    public void setScale(float sx, float sy, float sz) {
        // Scale factors are passed unchecked, and zero or negative values are not rejected here.
        setScaleN(cppReference, sx, sy, sz);
    }

    private static native void setScaleN(long theRef, float sx, float sy,
                                         float sz);

    public void scale(float sx, float sy, float sz) {
        scaleN(cppReference, sx, sy, sz);
    }

    private static native void scaleN(long theRef, float sx, float sy, float sz);

    public void getScale(float[] scale) {
        if ( scale == null ) {
            throw new NullPointerException("Null array passed to getScale");
        }
        // Needs three floats, one for each axis.
        if ( scale.length < 3 ) {
            throw new IllegalArgumentException(
                    "Return array too short in getScale");
        }
        getScaleN(cppReference,scale);
    }

    private static native void getScaleN(long theRef, float[] scale);

    public void setTranslation(float tx, float ty, float tz) {
        // Passes the translation unchecked, as setScale does.
        setTranslationN(cppReference,tx, ty, tz);
    }

    private static native void setTranslationN(long theRef, float tx, float ty,
                                               float tz);

    public void translate(float tx, float ty, float tz) {
        translateN(cppReference, tx, ty, tz);
    }

    private static native void translateN(long theRef, float tx, float ty,
                                          float tz);

    public void getTranslation(float[] translation) {
        if ( translation == null ) {
            throw new NullPointerException(
                    "Null array passed to getTranslation");
        }
        // Needs three floats, one for each axis.
        if ( translation.length < 3 ) {
            throw new IllegalArgumentException(
                    "Return array too short in getTranslation");
        }
        getTranslationN(cppReference, translation);
    }

    private static native void getTranslationN(long theRef, float[] translation);

    public void setTransform(Transform transform) {
        // The given transform's handle is passed as the source matrix.
        if ( transform == null ) {
            throw new NullPointerException("Null transform passed to setTransform");
        }
        setTransformN(cppReference, transform.cppReference);
    }

    private static native void setTransformN(long theRef,
                                             long transform);

    public void getTransform(Transform transform) {
        if ( transform == null ) {
            // Native code writes into the native matrix behind the given transform.
            throw new NullPointerException("Null transform passed to getTransform");
        }
        getTransformN(cppReference,transform.cppReference);
    }

    private static native void getTransformN(long theRef,
                                             long transform);

    public void getCompositeTransform(Transform transform) {
        // Native code writes the result into the caller's transform, so that object must already
        // exist.
        if ( transform == null ) {
            throw new NullPointerException(
                    "Null transform passed to getCompositeTransform");
        }
        getCompositeTransformN(cppReference, transform.cppReference);
    }

    private static native void getCompositeTransformN(long theRef,
                                                      long transform);
}
