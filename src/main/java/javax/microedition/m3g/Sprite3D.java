package javax.microedition.m3g;

public class Sprite3D extends Node {

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        super(createSprite3D(scaled, image, appearance));
    }

    /**
     * Public constructor that wraps an existing native handle without any checks.
     */
    public Sprite3D(long theRef) {
        super(theRef);
    }

    private static long createSprite3D(boolean scaled, Image2D image, Appearance appearance) {
        // The image is required, and a null appearance is sent as handle 0.
        if(image == null)
            throw new NullPointerException("Null image to Sprite3D constructor");
        return createSprite3DN(scaled, image.cppReference, (appearance != null)
                               ? appearance.cppReference : 0);
    }

    private static native long createSprite3DN(boolean scaled, long image,
                                               long appearance);

    public boolean isScaled() {
        return isScaledN(cppReference);
    }

    private static native boolean isScaledN(long theRef);

    public void setAppearance(Appearance appearance) {
        // Setting a null appearance is allowed and is sent as 0, whereas setImage below rejects
        // null.
        setAppearanceN(cppReference, (appearance != null)
                       ? appearance.cppReference : 0);
    }

    private static native void setAppearanceN(long theRef, long appearance);

    public Appearance getAppearance() {
        return getAppearanceN(cppReference);
    }

    private static native Appearance getAppearanceN(long theRef);

    public void setImage(Image2D image) {
        if(image == null)
            throw new NullPointerException("Null image provided to Sprite3D.setImage");
        // The image handle is read only after the null check, so a null image never reaches native
        // code.
        setImageN(cppReference, image.cppReference);
    }

    private static native void setImageN(long theRef, long image);

    public Image2D getImage() {
        return getImageN(cppReference);
    }

    private static native Image2D getImageN(long theRef);

    public void setCrop(int cropX, int cropY, int width, int height) {
        // The crop origin and size are not validated here and go to native code as given.
        setCropN(cppReference, cropX, cropY, width, height);
    }

    private static native void setCropN(long theRef, int cropX, int cropY,
                                        int width, int height);

    public int getCropX() {
        return getCropXN(cppReference);
    }

    private static native int getCropXN(long theRef);

    public int getCropY() {
        return getCropYN(cppReference);
    }

    private static native int getCropYN(long theRef);

    public int getCropWidth() {
        return getCropWidthN(cppReference);
    }

    private static native int getCropWidthN(long theRef);

    public int getCropHeight() {
        return getCropHeightN(cppReference);
    }

    private static native int getCropHeightN(long theRef);
}
