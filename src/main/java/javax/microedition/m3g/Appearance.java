/*
 * Holds an appearance's rendering attributes in a native object and exposes them through Java
 * getters and setters. Each component setter (fog, polygon mode, compositing mode, texture,
 * material) sends the component's native handle, or 0 when given null, so null goes through as
 * handle 0 instead of throwing. The matching getters return whatever object the native call
 * produces. Only setLayer checks its argument in Java.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private static native long createAppearance();
	public Appearance()
	{
		super(createAppearance());
	}

	/**
	 * This constructor is public, unlike the package-private handle constructors of the sibling
	 * classes, so any caller can wrap an existing native handle.
	 */
	public Appearance(long peer)
	{
		super(peer);
	}

	public void setLayer(int layer)
	{
		// Accepts the 127 values from -63 to 63 inclusive; for example, 63 passes, while 64 or -64
		// throws before anything reaches native code.
		if (layer < -63 || layer > 63)
			throw new IndexOutOfBoundsException("Layer for appearance not in range [-63, 63]");
		setLayerN(cppReference, layer);
	}

	private static native void setLayerN(long peer, int layer);

	public int getLayer()
	{
		return getLayerN(cppReference);
	}

	private static native int getLayerN(long peer);

	public void setFog(Fog fog)
	{
		setFogN(cppReference, fog == null ? 0 : fog.cppReference);
	}

	private static native void setFogN(long peer, long fog);

	public Fog getFog()
	{
		return getFogN(cppReference);
	}

	private static native Fog getFogN(long peer);

	public void setPolygonMode(PolygonMode aPolygonMode)
	{
		setPolygonModeN(cppReference, aPolygonMode == null ? 0 : aPolygonMode.cppReference);
	}

	private static native void setPolygonModeN(long peer, long polygonMode);

	public PolygonMode getPolygonMode()
	{
		return getPolygonModeN(cppReference);
	}

	private static native PolygonMode getPolygonModeN(long peer);

	public void setCompositingMode(CompositingMode aCompositingMode)
	{
		setCompositingModeN(cppReference, aCompositingMode == null ? 0 : aCompositingMode.cppReference);
	}

	private static native void setCompositingModeN(long peer, long compositingMode);

	public CompositingMode getCompositingMode()
	{
		return getCompositingModeN(cppReference);
	}

	private static native CompositingMode getCompositingModeN(long peer);

	/**
	 * The index is not range-checked here; it goes to the native call unchanged, along with the
	 * texture handle or 0.
	 */
	public void setTexture(int aIndex, Texture2D aTexture)
	{
		setTextureN(cppReference, aIndex, aTexture == null ? 0 : aTexture.cppReference);
	}

	private static native void setTextureN(long peer, int index, long texture);

	public Texture2D getTexture(int aIndex)
	{
		return getTextureN(cppReference, aIndex);
	}

	private static native Texture2D getTextureN(long peer, int index);

	public void setMaterial(Material aMaterial)
	{
		setMaterialN(cppReference, aMaterial == null ? 0 : aMaterial.cppReference);
	}

	private static native void setMaterialN(long peer, long material);

	public Material getMaterial()
	{
		return getMaterialN(cppReference);
	}

	private static native Material getMaterialN(long peer);
}
