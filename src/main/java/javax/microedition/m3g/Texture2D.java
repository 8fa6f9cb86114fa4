package javax.microedition.m3g;

public class Texture2D extends Transformable {

    /**
     * The blending functions use the consecutive values 224 to 228, and setBlending depends on
     * that for its range check.
     */
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    public Texture2D(Image2D image) {
        // The static helper checks the image before super(...) receives the native handle.
        super(createTexture2D(image));
    }

    /**
     * Public constructor that wraps an existing native handle without any checks.
     */
    public Texture2D(long theRef) {
        super(theRef);
    }

    private static long createTexture2D(Image2D image) {
        if ( image==null ) {
            throw new NullPointerException("Null image to Texture2D");
        }
        return createTexture2DN(image.cppReference);
    }
    
    private static native long createTexture2DN(long image);

    public void setImage(Image2D image) {
        // A texture always needs an image, so null is rejected here just as it is at construction.
        if ( image == null ) {
            throw new NullPointerException(
                    "Setting image to null for Texture2D");
        }
        setImageN(cppReference, image.cppReference);
    }

    private static native void setImageN(long theRef, long image);

    public Image2D getImage() {
        return getImageN(cppReference);
    }

    private static native Image2D getImageN(long theRef);

    public void setFiltering(int level, int image) {
        // The level filter accepts any of the three FILTER constants. The image filter accepts
        // only LINEAR or NEAREST, so FILTER_BASE_LEVEL (208) is rejected for it.
        if ( level != FILTER_BASE_LEVEL && level != FILTER_LINEAR
                && level != FILTER_NEAREST ) {
        	throw new IllegalArgumentException(
        			"Bad level filter for Texture2D");
        }
        else if ( image != FILTER_LINEAR && image != FILTER_NEAREST ) {
            throw new IllegalArgumentException(
            			"Bad image filter for Texture2D");
        }
        setFilteringN(cppReference, level, image);
    }

    private static native void setFilteringN(long theRef, int level, int image);

    public int getLevelFilter() {
        return getLevelFilterN(cppReference);
    }

    private static native int getLevelFilterN(long theRef);

    public int getImageFilter() {
        return getImageFilterN(cppReference);
    }

    private static native int getImageFilterN(long theRef);

    public void setWrapping(int wrapS, int wrapT) {
        // Both axes must be 240 or 241. If either one is invalid, the whole call fails and nothing
        // is set.
        if ( (wrapS != WRAP_CLAMP && wrapS != WRAP_REPEAT) ||
                (wrapT != WRAP_CLAMP && wrapT != WRAP_REPEAT) ) {
            throw new IllegalArgumentException(
                    "Bad wrapping mode for Texture2D");
        }
        setWrappingN(cppReference, wrapS, wrapT);
    }

    private static native void setWrappingN(long theRef, int wrapS, int wrapT);

    public int getWrappingS() {
        return getWrappingSN(cppReference);
    }

    private static native int getWrappingSN(long theRef);

    public int getWrappingT() {
        return getWrappingTN(cppReference);
    }

    private static native int getWrappingTN(long theRef);

    public void setBlending(int func) {
        // Uses a range check instead of listing each value. For example, 226 (FUNC_DECAL) passes,
        // while 229 is above FUNC_REPLACE and throws.
        if ( func < FUNC_ADD || func > FUNC_REPLACE ) {
            throw new IllegalArgumentException("Band blending function");
        }
        setBlendingN(cppReference, func);
    }

    private static native void setBlendingN(long theRef, int func);

    public int getBlending() {
        return getBlendingN(cppReference);
    }

    private static native int getBlendingN(long theRef);

    public void setBlendColor(int color) {
        // Any int is accepted as the color and sent to native code unchanged.
        setBlendColorN(cppReference, color);
    }

    private static native void setBlendColorN(long theRef, int color);

    public int getBlendColor() {
        return getBlendColorN(cppReference);
    }

    private static native int getBlendColorN(long theRef);
}
