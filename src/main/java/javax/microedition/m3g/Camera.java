/*
 * Wraps a native camera node, letting callers set a parallel, perspective or generic projection
 * and read it back. The setters forward straight to native code, and both getProjection overloads
 * return an int result from native code. The class declares GENERIC, PARALLEL and PERSPECTIVE (48
 * to 50) as projection kinds.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	private static native long createCamera();

	public Camera()
	{
		super(createCamera());
	}

	Camera(long cppRef)
	{
		super(cppRef);
	}
	
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	public void setParallel(float fovy, float aspectRatio, float near, float far)
	{
		setParallelN(cppReference, fovy, aspectRatio, near, far);
	}

	private static native void setParallelN(long peer, float fovy, float aspectRatio, float near, float far);

	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		setPerspectiveN(cppReference, fovy, aspectRatio, near, far);
	}

	private static native void setPerspectiveN(long peer, float fovy, float aspectRatio, float near, float far);

	public void setGeneric(Transform aTransform)
	{
		// Unlike getProjection, this method refuses a null transform before any native call.
		if (aTransform == null) throw new NullPointerException("Null transform passed to setGeneric");
		setGenericN(cppReference, aTransform.cppReference);
	}

	private static native void setGenericN(long peer, long transform);

	public int getProjection(Transform aTransform)
	{
		// A null transform is sent as handle 0 instead of throwing.
		return getProjectionN(cppReference, aTransform == null ? 0 : aTransform.cppReference);
	}

	private static native int getProjectionN(long peer, long transform);

	public int getProjection(float[] aParams)
	{
		// A null array is allowed and passed on. A non-null array must hold at least 4 floats, so
		// a length of 3 throws and a length of 4 or more is accepted.
		if (aParams != null && aParams.length < 4)
			throw new IllegalArgumentException("Array is too short to store projection parameters");
			
		return getProjectionN(cppReference, aParams);
	}

	private static native int getProjectionN(long peer, float[] aParams);
}
