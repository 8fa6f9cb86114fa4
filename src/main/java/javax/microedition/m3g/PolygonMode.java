package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    /**
     * The mode constants are passed to native code unchanged, and the getters return whatever int
     * the native side reports.
     */
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;
    
    public PolygonMode() {
        // The native call builds the object, and its handle becomes the constructor argument to
        // Object3D.
        super(createPolygonModeN());
    }
    
    /**
     * Package-private wrapper for a handle that already exists, with no new native object created.
     */
    PolygonMode( long theRef ) {
        super( theRef );
    }
    
    private static native long createPolygonModeN();
    
    public void setCulling(int mode) {
        // Exactly three values pass. For example, 163 falls between CULL_FRONT (161) and
        // SHADE_FLAT (164) and is rejected.
        if (mode!=CULL_BACK && mode!=CULL_FRONT && mode!=CULL_NONE) {
            throw new IllegalArgumentException("Bad culling mode");
        }
        setCullingN(cppReference, mode);
    }
    
    private static native void setCullingN(long theRef, int mode);
    
    public int getCulling() {
        return getCullingN(cppReference);
    }
    
    private static native int getCullingN(long theRef);
    
    public void setWinding(int mode) {
        // Only 168 or 169 pass; any other int throws before the native call.
        if (mode!=WINDING_CW && mode!=WINDING_CCW) {
            throw new IllegalArgumentException("Bad winding mode");
        }
        setWindingN(cppReference, mode);
    }
    
    private static native void setWindingN(long theRef, int mode);
    
    public int getWinding() {
        return getWindingN(cppReference);
    }
    
    private static native int getWindingN(long theRef);
    
    public void setShading(int mode) {
        // Only 164 or 165 pass. The value 166, which follows SHADE_SMOOTH, is rejected.
        if (mode!=SHADE_FLAT && mode!=SHADE_SMOOTH) {
            throw new IllegalArgumentException("Bad shading mode");
        }
        setShadingN(cppReference, mode);
    }
    
    private static native void setShadingN(long theRef, int mode);
    
    public int getShading() {
        return getShadingN(cppReference);
    }
    
    private static native int getShadingN(long theRef);
    
    public void setTwoSidedLightingEnable(boolean enable) {
        // Takes any boolean, so there is nothing to validate before the native call.
        setTwoSidedLightingEnableN(cppReference, enable);
    }
    
    private static native void setTwoSidedLightingEnableN(long theRef,
            boolean enable);
    
    public boolean isTwoSidedLightingEnabled() {
        return isTwoSidedLightingEnabledN(cppReference);
    }
    
    private static native boolean isTwoSidedLightingEnabledN(long theRef);
    
    public void setLocalCameraLightingEnable(boolean enable) {
        setLocalCameraLightingEnableN(cppReference, enable);
    }
    
    private static native void setLocalCameraLightingEnableN(long theRef,
            boolean enable);
    
    public boolean isLocalCameraLightingEnabled() {
        return isLocalCameraLightingEnabledN(cppReference);
    }
    
    private static native boolean isLocalCameraLightingEnabledN(long theRef);
    
    public void setPerspectiveCorrectionEnable(boolean enable) {
        setPerspectiveCorrectionEnableN(cppReference, enable);
    }
    
    private static native void setPerspectiveCorrectionEnableN(long theRef,
            boolean enable); 
    
    public boolean isPerspectiveCorrectionEnabled() {
        return isPerspectiveCorrectionEnabledN(cppReference);
    }
    
    private static native boolean isPerspectiveCorrectionEnabledN(long theRef);
    
}
