/*
 * Exposes a single native rendering context to Java: getInstance returns a Graphics3D produced by
 * native code, and each instance method forwards its arguments with that object's cppReference
 * handle. The methods cover binding and releasing a target, viewport and depth range, camera and
 * lights, clearing with an optional Background, and rendering a World, a Node or raw vertex and
 * index buffers. Optional object arguments become handle 0 when null, while required ones are
 * checked for null in Java first. Device properties are gathered once into a shared Hashtable, and
 * that same table is returned on every later call.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

// Singleton class
public class Graphics3D
{
	/**
	 * Runs once when the class is first initialized, so the M3GJNI library is loaded before any
	 * native method of this class runs.
	 */
	static
	{
		// Load M3G natives
		System.loadLibrary("M3GJNI");
	}
	
	/**
	 * Native handle of the rendering context. It is package-private and not final, and the private
	 * constructor sets it.
	 */
	long cppReference;

	/**
	 * Private, so Java callers cannot create instances; an instance is obtained through
	 * getInstanceN.
	 */
	private Graphics3D(long cppRef)
	{
		cppReference = cppRef;
	}

	private static native Graphics3D getInstanceN();

	public static final Graphics3D getInstance()
	{
		return getInstanceN();
	}

	private static native void bindTargetN(long peer, java.lang.Object target);

	/**
	 * This overload sends only the target; the three-argument form also passes a CPU-buffer flag
	 * and an antialiasing value, neither of which is checked here.
	 */
	public void bindTarget(Object target)
	{
		bindTargetN(cppReference, target);
	}

	private static native void bindTargetN(long peer, java.lang.Object target, boolean useCpuBuffer, int antiAliasing);

	public void bindTarget(Object target, boolean useCpuBuffer, int antiAliasing)
	{
		bindTargetN(cppReference, target, useCpuBuffer, antiAliasing);
	}

	private static native void releaseTargetN(long peer);

	public void releaseTarget()
	{
		releaseTargetN(cppReference);
	}

	private static native java.lang.Object getTargetN(long peer);

	public java.lang.Object getTarget()
	{
		return getTargetN(cppReference);
	}

	private static native int getHintsN(long peer);

	public int getHints()
	{
		return getHintsN(cppReference);
	}

	private static native boolean isDepthBufferEnabledN(long peer);

	public boolean isDepthBufferEnabled()
	{
		return isDepthBufferEnabledN(cppReference);
	}

	private static native void setViewportN(long peer, int x, int y, int width, int height);

	public void setViewport(int x, int y, int width, int height)
	{
		setViewportN(cppReference, x, y, width, height);
	}

	private static native int getViewportXN(long peer);

	public int getViewportX()
	{
		return getViewportXN(cppReference);
	}

	private static native int getViewportYN(long peer);

	public int getViewportY()
	{
		return getViewportYN(cppReference);
	}

	private static native int getViewportWidthN(long peer);

	public int getViewportWidth()
	{
		return getViewportWidthN(cppReference);
	}

	private static native int getViewportHeightN(long peer);

	public int getViewportHeight()
	{
		return getViewportHeightN(cppReference);
	}

	private static native void setDepthRangeN(long peer, float near, float far);

	public void setDepthRange(float near, float far)
	{
		setDepthRangeN(cppReference, near, far);
	}

	private static native float getDepthRangeNearN(long peer);

	public float getDepthRangeNear()
	{
		return getDepthRangeNearN(cppReference);
	}

	private static native float getDepthRangeFarN(long peer);

	public float getDepthRangeFar()
	{
		return getDepthRangeFarN(cppReference);
	}

	private static native void clearN(long peer, long background);

	/**
	 * A null background is passed as handle 0 rather than rejected.
	 */
	public void clear(Background background)
	{
		clearN(cppReference, background == null ? 0 : background.cppReference);
	}

	private static native void renderN(long peer, long world);

	public void render(World world)
	{
		if (world == null) throw new NullPointerException("Rendering null world");
		renderN(cppReference, world.cppReference);
	}

	private static native void renderN(long peer, long node, long transform);

	public void render(Node node, Transform transform)
	{
		// Only Sprite3D, Mesh and Group nodes are accepted: the first three branches are empty
		// statements that let those types through, and any other Node subtype, such as a Camera,
		// reaches the final else and throws.
		if (node == null) throw new NullPointerException("Rendering null node");
		if (node instanceof Sprite3D);
		else if (node instanceof Mesh);
		else if (node instanceof Group);
		else throw new IllegalArgumentException("Invalid Node to render");
		renderN(cppReference, node.cppReference, transform == null ? 0 : transform.cppReference);
	}

	private static native void renderN(long peer, long vertexBuffer, long indexBuffer, long appearance, long transform, int scope);

	public void render(
			VertexBuffer vertexBuffer,
			IndexBuffer indexBuffer,
			Appearance appearance,
			Transform transform,
			int scope)
	{
		// Vertices, indices and appearance are required and are checked in that order, so when
		// several are null the message names the first one. Only the transform may be null, in
		// which case handle 0 is sent.
		if (vertexBuffer == null)
			throw new NullPointerException("Null vertices to render");
		if (indexBuffer == null)
			throw new NullPointerException("Null triangles to render");
		if (appearance == null)
			throw new NullPointerException("Null appearance to render");
		renderN(cppReference, vertexBuffer.cppReference, indexBuffer.cppReference, appearance.cppReference, transform == null ? 0 : transform.cppReference, scope);
	}

	private static native void renderN(long peer, long vertexBuffer, long indexBuffer, long appearance, long transform);

	public void render(
			VertexBuffer vertexBuffer,
			IndexBuffer indexBuffer,
			Appearance appearance,
			Transform transform)
	{
		// Same checks as the scoped overload; this form only leaves out the scope argument.
		if (vertexBuffer == null)
			throw new NullPointerException("Null vertices to render");
		if (indexBuffer == null)
			throw new NullPointerException("Null triangles to render");
		if (appearance == null)
			throw new NullPointerException("Null appearance to render");
		renderN(cppReference, vertexBuffer.cppReference, indexBuffer.cppReference, appearance.cppReference, transform == null ? 0 : transform.cppReference);
	}

	private static native void setCameraN(long peer, long camera, long transform);

	public void setCamera(Camera camera, Transform transform)
	{
		// Both the camera and the transform may be null and are then sent as handle 0.
		setCameraN(cppReference, camera == null ? 0 : camera.cppReference, transform == null ? 0 : transform.cppReference);
	}

	private static native Camera getCameraN(long peer, long transform);

	public Camera getCamera(Transform transform)
	{
		return getCameraN(cppReference, transform == null ? 0 : transform.cppReference);
	}

	private static native void setLightN(long peer, int index, long light, long transform);

	public void setLight(int index, Light light, Transform transform)
	{
		// The index is not checked in Java, and a null light is sent as handle 0, unlike addLight,
		// which throws.
		setLightN(cppReference, index, light == null ? 0 : light.cppReference, transform == null ? 0 : transform.cppReference);
	}

	private static native int addLightN(long peer, long light, long transform);

	public int addLight(Light light, Transform transform)
	{
		// The returned int comes straight from native code.
		if (light == null) throw new NullPointerException("Null light added.");
		return addLightN(cppReference, light.cppReference, transform == null ? 0 : transform.cppReference);
	}

	private static native void resetLightsN(long peer);

	public void resetLights()
	{
		resetLightsN(cppReference);
	}

	private static native int getLightCountN(long peer);

	public int getLightCount()
	{
		return getLightCountN(cppReference);
	}

	private static native Light getLightN(long peer, int index, long transform);

	public Light getLight(int aIndex, Transform aTransform)
	{
		return getLightN(cppReference, aIndex, aTransform == null ? 0 : aTransform.cppReference);
	}

	/**
	 * These hint values are distinct bits, so they combine with bitwise OR; for example, ANTIALIAS
	 * | DITHER gives 6. getHints returns its int from native code.
	 */
	public static final int ANTIALIAS = 2;
	public static final int DITHER = 4;
	public static final int TRUE_COLOR = 8;

	/**
	 * Shared properties table, filled lazily; it stays null until the first getProperties call.
	 */
	private static Hashtable props = null;
	private static native void initPropsN();
	/**
	 * Synchronized on the class, so concurrent first callers cannot both create the table. The
	 * table is created before initPropsN runs, and the same Hashtable is then returned to every
	 * later caller, so any change one caller makes to it is seen by all.
	 */
	public static final synchronized Hashtable getProperties()
	{
		if (props == null) {
			props = new Hashtable();
			initPropsN();
		}
		return props;
	}

	/**
	 * The addProp helpers store boxed values into props, so calling one before getProperties has
	 * created the table throws NullPointerException.
	 */
	private static void addProp(String key, int value) { props.put(key, new Integer(value)); }
	private static void addProp(String key, boolean value) { props.put(key, new Boolean(value)); }
	private static void addProp(String key, Object value) { props.put(key, value); }
}
