/*
 * Holds blending, alpha test, write enable flags, depth test and depth offset settings in a native
 * object. Setters forward their values with the inherited cppReference handle, and getters return
 * the native values. Only setBlending and setAlphaThreshold check their input in Java; the boolean
 * setters and the depth offset setter pass any value through.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	private static native long createCompositingModeN();

	public CompositingMode()
	{
		super(createCompositingModeN());
	}

	/**
	 * Package-private wrapper for an existing native handle, used instead of creating a new native
	 * object.
	 */
	CompositingMode(long cppRef)
	{
		super(cppRef);
	}
	
	/**
	 * The blending constants are consecutive ints from 64 to 68, and setBlending relies on that
	 * for its single range check.
	 */
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	public void setBlending(int aBlending)
	{
		// Only the two ends of the consecutive block are checked, so any value from 64 to 68
		// passes, while 63 or 69 throws. A constant added outside that block would need this test
		// changed.
		if (aBlending < ALPHA || aBlending > REPLACE)
			throw new IllegalArgumentException("Bad blending specifier");
		setBlendingN(cppReference, aBlending);
	}

	private static native void setBlendingN(long peer, int blending);

	public int getBlending()
	{
		return getBlendingN(cppReference);
	}

	private static native int getBlendingN(long peer);

	public void setAlphaThreshold(float aAlphaThreshold)
	{
		// Accepts the closed range 0 to 1, so 0.0 and 1.0 pass and 1.5 or -0.1 throws. A NaN value
		// makes both comparisons false, so it is not rejected here.
		if (aAlphaThreshold < 0.0f || aAlphaThreshold > 1.0f)
			throw new IllegalArgumentException("Bad alpha threshold");
		setAlphaThresholdN(cppReference, aAlphaThreshold);
	}

	private static native void setAlphaThresholdN(long peer, float threshold);

	public float getAlphaThreshold()
	{
		return getAlphaThresholdN(cppReference);
	}

	private static native float getAlphaThresholdN(long peer);

	public void setAlphaWriteEnable(boolean aEnable)
	{
		setAlphaWriteEnableN(cppReference, aEnable);
	}

	private static native void setAlphaWriteEnableN(long peer, boolean enable);

	public boolean isAlphaWriteEnabled()
	{
		return isAlphaWriteEnabledN(cppReference);
	}

	private static native boolean isAlphaWriteEnabledN(long peer);

	public void setColorWriteEnable(boolean aEnable)
	{
		setColorWriteEnableN(cppReference, aEnable);
	}

	private static native void setColorWriteEnableN(long peer, boolean enable);

	public boolean isColorWriteEnabled()
	{
		return isColorWriteEnabledN(cppReference);
	}

	private static native boolean isColorWriteEnabledN(long peer);

	public void setDepthWriteEnable(boolean aEnable)
	{
		setDepthWriteEnableN(cppReference, aEnable);
	}

	private static native void setDepthWriteEnableN(long peer, boolean aEnable);

	public boolean isDepthWriteEnabled()
	{
		return isDepthWriteEnabledN(cppReference);
	}

	private static native boolean isDepthWriteEnabledN(long peer);

	public void setDepthTestEnable(boolean aEnable)
	{
		setDepthTestEnableN(cppReference, aEnable);
	}

	private static native void setDepthTestEnableN(long peer, boolean aEnable);

	public boolean isDepthTestEnabled()
	{
		return isDepthTestEnabledN(cppReference);
	}

	private static native boolean isDepthTestEnabledN(long peer);

	/**
	 * Factor and units are set together in one call and read back by separate getters; neither
	 * value is checked.
	 */
	public void setDepthOffset(float factor, float units)
	{
		setDepthOffsetN(cppReference, factor, units);
	}

	private static native void setDepthOffsetN(long peer, float factor, float units);

	public float getDepthOffsetFactor()
	{
		return getDepthOffsetFactorN(cppReference);
	}

	private static native float getDepthOffsetFactorN(long peer);

	public float getDepthOffsetUnits()
	{
		return getDepthOffsetUnitsN(cppReference);
	}

	private static native float getDepthOffsetUnitsN(long peer);
}
