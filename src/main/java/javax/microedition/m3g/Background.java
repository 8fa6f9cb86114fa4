/*
 * Keeps a background's clear flags, color, image, image tiling modes and crop rectangle in a
 * native object, and forwards each call with the inherited cppReference handle. setImage maps null
 * to handle 0. Only setImageMode and setCrop validate their arguments before the native call, and
 * every getter returns the native value as it is.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
	private static native long createBackgroundN();

	public Background()
	{
		super(createBackgroundN());
	}

	/**
	 * Package-private, so code in this package can wrap a handle that already exists instead of
	 * allocating a new native background.
	 */
	Background(long cppRef)
	{
		super(cppRef);
	}

	public void setColorClearEnable(boolean aEnable)
	{
		setColorClearEnableN(cppReference, aEnable);
	}

	private static native void setColorClearEnableN(long peer, boolean aEnable);

	public boolean isColorClearEnabled()
	{
		return isColorClearEnabledN(cppReference);
	}

	private static native boolean isColorClearEnabledN(long peer);

	public void setDepthClearEnable(boolean aEnable)
	{
		setDepthClearEnableN(cppReference, aEnable);
	}

	private static native void setDepthClearEnableN(long peer, boolean aEnable);

	public boolean isDepthClearEnabled()
	{
		return isDepthClearEnabledN(cppReference);
	}

	private static native boolean isDepthClearEnabledN(long peer);

	/**
	 * The color is a packed 32-bit int and is passed through unchanged, with no check.
	 */
	public void setColor(int aARGBColor)
	{
		setColorN(cppReference, aARGBColor);
	}

	private static native void setColorN(long peer, int color);

	public int getColor()
	{
		return getColorN(cppReference);
	}

	private static native int getColorN(long peer);

	public void setImage(Image2D aImage)
	{
		setImageN(cppReference, aImage == null ? 0 : aImage.cppReference);
	}

	private static native void setImageN(long peer, long image);

	public Image2D getImage()
	{
		return getImageN(cppReference);
	}

	private static native Image2D getImageN(long peer);
	
	/**
	 * These are the two accepted tiling modes; setImageMode rejects any other int for either axis.
	 */
	public static final int BORDER = 32;
	public static final int REPEAT = 33;

	public void setImageMode(int modeX, int modeY)
	{
		// Each axis is tested on its own, so mixed modes are allowed: (BORDER, REPEAT), which is
		// (32, 33), passes, while (32, 0) throws because modeY matches neither constant.
		if ((modeX != BORDER && modeX != REPEAT) || 
		    (modeY != BORDER && modeY != REPEAT))
			throw new IllegalArgumentException("Bad image mode set for background");
		setImageModeN(cppReference, modeX, modeY);
	}

	private static native void setImageModeN(long peer, int modex, int modey);

	public int getImageModeX()
	{
		return getImageModeXN(cppReference);
	}

	private static native int getImageModeXN(long peer);

	public int getImageModeY()
	{
		return getImageModeYN(cppReference);
	}

	private static native int getImageModeYN(long peer);

	public void setCrop(int cropX, int cropY, int width, int height)
	{
		// Only the size is checked: a width of 0 is accepted and -1 throws, while cropX and cropY
		// may be negative because they are not tested.
		if (width < 0 || height < 0) throw new IllegalArgumentException("Negative width or height");
		setCropN(cppReference, cropX, cropY, width, height);
	}

	private static native void setCropN(long peer, int cropX, int cropY, int width, int height);

	public int getCropX()
	{
		return getCropXN(cppReference);
	}

	private static native int getCropXN(long peer);

	public int getCropY()
	{
		return getCropYN(cppReference);
	}

	private static native int getCropYN(long peer);

	public int getCropWidth()
	{
		return getCropWidthN(cppReference);
	}

	private static native int getCropWidthN(long peer);

	public int getCropHeightw()
	{
		return getCropHeightN(cppReference);
	}

	private static native int getCropHeightN(long peer);
}
