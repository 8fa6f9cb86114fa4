/*
 * Wraps a native fog object that holds a mode, linear near and far distances, an exponential
 * density and a color, and forwards every call with the inherited cppReference handle.
 */
package javax.microedition.m3g;

public class Fog extends Object3D
{
	private static native long createFogN();

	public Fog()
	{
		super(createFogN());
	}

	Fog(long cppRef)
	{
		super(cppRef);
	}
	
	/**
	 * These are the two fog modes, and the only values setMode accepts.
	 */
	public static final int EXPONENTIAL = 80;
	public static final int LINEAR = 81;

	public void setMode(int aMode)
	{
		// 82, or any other int besides 80 and 81, throws before the native call.
		if (aMode != LINEAR && aMode != EXPONENTIAL)
			throw new IllegalArgumentException("Bad Fog mode value");
		setModeN(cppReference, aMode);
	}

	private static native void setModeN(long peer, int aMode);

	public int getMode()
	{
		return getModeN(cppReference);
	}

	private static native int getModeN(long peer);
	
	/**
	 * Near and far are passed together, with no check on their order or sign; each is read back
	 * through its own getter.
	 */
	public void setLinear(float aNear, float aFar)
	{
		setLinearN(cppReference, aNear, aFar);
	}

	private static native void setLinearN(long peer, float near, float far);

	public float getNearDistance()
	{
		return getNearDistanceN(cppReference);
	}

	private static native float getNearDistanceN(long peer);

	public float getFarDistance()
	{
		return getFarDistanceN(cppReference);
	}

	private static native float getFarDistanceN(long peer);

	/**
	 * Density is forwarded unchecked, so a negative value reaches native code.
	 */
	public void setDensity(float aDensity)
	{
		setDensityN(cppReference, aDensity);
	}

	private static native void setDensityN(long peer, float density);

	public float getDensity()
	{
		return getDensityN(cppReference);
	}

	private static native float getDensityN(long peer);

	public void setColor(int aColor)
	{
		setColorN(cppReference, aColor);
	}

	private static native void setColorN(long peer, int color);

	public int getColor()
	{
		return getColorN(cppReference);
	}

	private static native int getColorN(long peer);
}
