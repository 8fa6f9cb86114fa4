package javax.microedition.m3g;

public class Transform {
    
    static {
        // Needed because this class does not inherit Object3D's static initializer.
        System.loadLibrary("M3GJNI");
    }

    long cppReference;

    public Transform() { 
    	// Each instance owns a separate native matrix, which finalize later frees.
    	this.cppReference = createTransformN();
    }

    private static native long createTransformN();

    public Transform(Transform transform) {
        if ( transform == null ) {
            throw new NullPointerException("Null transform to constructor");
        }
        // The copy constructor uses the overload of createTransformN that takes the source handle.
        this.cppReference = createTransformN(transform.cppReference);
    }

    private static native long createTransformN(long transform);

    public void setIdentity() {
        setIdentityN(cppReference);
    }

    private static native void setIdentityN(long theRef);

    public void set(Transform transform) {
        // This method has no explicit null check, so a null argument throws NullPointerException
        // when its field is read.
        setN(cppReference, transform.cppReference);
    }

    private static native void setN(long theRef, long transform);

    public void set(float[] matrix) {
        // At least 16 floats are required for the 4x4 matrix. Longer arrays are accepted.
        if ( matrix == null ) {
            throw new NullPointerException("Null array to set function");
        }
        else if ( matrix.length < 16 ) {
            throw new IllegalArgumentException("Arry too short in transform");
        }
        setN(cppReference, matrix);
    }

    private static native void setN(long theRef, float[] matrix);

    public void get(float[] matrix) {
        // The output array needs room for 16 floats, which the native call fills.
        if ( matrix == null ) {
            throw new NullPointerException("Null array to get function");
        }
        else if ( matrix.length < 16 ) {
            throw new IllegalArgumentException("Arry too short in transform");
        }
        getN(cppReference, matrix);
    }

    private static native void getN(long theRef, float[] matrix);

    public void invert() {
        invertN(cppReference);
        }

    private static native void invertN(long theRef);

    public void transpose() {
        transposeN(cppReference);
        }
            
    private static native void transposeN(long theRef);

    public void postMultiply(Transform transform) {
        // The argument's handle is passed as the matrix that multiplies on the right.
        if ( transform == null ) {
            throw new NullPointerException("Null transform to postMultiply");
        }
        postMultiplyN(cppReference, transform.cppReference);
    }

    private static native void postMultiplyN(long theRef,
            long transformRef);

    public void postScale(float sx, float sy, float sz) {
        postScaleN(cppReference, sx, sy, sz);
    }
    
    private static native void postScaleN(long theRef, float sx, float sy,
            float sz);

    public void postRotate(float angle, float axisX, float axisY, float axisZ) {
        // A zero angle returns before the axis check, so a zero angle with a zero axis makes no
        // native call and throws nothing.
        if ( angle==0.0f ) return;
        if ( axisX==0.0f && axisY==0.0f && axisZ==0.0f ) {
            throw new IllegalArgumentException(
                    "Rotating about undefined axis");
        }
        postRotateN(cppReference, angle, axisX, axisY, axisZ);
    }

    private static native void postRotateN(long theRef,float angle,
            float axisX, float axisY, float axisZ);

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        // Only the all-zero quaternion is rejected, and the other values go to native code as
        // given.
        if (qx == 0.0f && qy == 0.0f && qz == 0.0f && qw == 0.0f) {
            throw new IllegalArgumentException("Bad quaternion");
        }
        postRotateQuatN(cppReference, qx, qy, qz, qw);
    }

    private static native void postRotateQuatN(long theRef, float qx, float qy,
            float qz, float qw);

    public void postTranslate(float tx, float ty, float tz) {
        postTranslateN(cppReference, tx, ty, tz);
    }

    private static native void postTranslateN(long theRef, float tx, float ty,
                                              float tz);

    public void transform(VertexArray in, float[] out, boolean project) {
        if ( in == null ) {
            throw new NullPointerException("Null VertexArray");
        }
        else if ( out == null ) {
            throw new NullPointerException("Null output array");
        }
        // Only the two nulls are checked here, and the output array length is left to native code.
        transformN(cppReference, in.cppReference, out, project);
    }

    private static native void transformN(long theRef, long in, float[] out,
            boolean project);

    public void transform(float[] vector) {
        if ( vector == null ) {
            throw new NullPointerException("Null array to transform");
        }
        else if ( (vector.length % 4) != 0 ) {
            throw new IllegalArgumentException(
                    "Array length not a multiple of four");
        }
        transformN(cppReference, vector);
    }

    private static native void transformN(long theRef, float[] vector);

    protected void finalize() {
        // Frees the native matrix created by either constructor.
        destroyTransformN(cppReference);
    }

    private static native void destroyTransformN(long theRef);
}
