/*
 * Wraps a native group node that holds child nodes, with methods to add, remove, count and fetch
 * children and to pick along a ray. Java-side checks cover only null arguments and two kinds of
 * invalid child before the handle is forwarded.
 */
package javax.microedition.m3g;

public class Group extends Node
{
	private static native long createGroupN();

	public Group()
	{
		super(createGroupN());
	}

	Group(long cppRef)
	{
		super(cppRef);
	}
	
	public void addChild(Node child)
	{
		if (child == null) throw new NullPointerException("Null pointer passed to addChild");
		// Only direct self-parenting and World children are refused here; for example, passing
		// this throws, while any other case goes on to the native call.
		if (child == this) throw new IllegalArgumentException("Cannot make an object its own child");
		if (child instanceof World) throw new IllegalArgumentException("Cannot make a World a child");
		addChildN(cppReference, child.cppReference);
	}

	private static native void addChildN(long peer, long child);

	public void removeChild(Node child)
	{
		// A null child is silently ignored, unlike addChild, which throws.
		if (child == null) return;
		removeChildN(cppReference, child.cppReference);
	}

	private static native void removeChildN(long peer, long child);

	public int getChildCount()
	{
		return getChildCountN(cppReference);
	}

	private static native int getChildCountN(long peer);

	public Node getChild(int index)
	{
		return getChildN(cppReference, index);
	}

	private static native Node getChildN(long peer, int index);

	public boolean pick(
			int scope, 
			float ox, float oy, float oz,
			float dx, float dy, float dz, 
			RayIntersection ri)
	{
		// Picks along an explicit ray with origin (ox, oy, oz) and direction (dx, dy, dz); a null
		// RayIntersection is sent as handle 0.
		return pickN(cppReference, scope, ox, oy, oz, dx, dy, dz, ri == null ? 0 : ri.cppReference);
	}

	private static native boolean pickN(
			long peer, 
			int scope, 
			float ox, float oy, float oz,
			float dx, float dy, float dz,
			long ri);

	public boolean pick(int scope, float x, float y, Camera camera, RayIntersection ri)
	{
		// This point-based pick requires a camera, while ri may still be null and is then sent as
		// handle 0.
		if (camera == null) throw new NullPointerException("Null camera passed to pick.");
		return pickN(cppReference, scope, x, y, camera.cppReference, ri == null ? 0 : ri.cppReference);
	}

	private native static boolean pickN(
			long peer, 
			int scope, 
			float x, float y,
			long camera, 
			long ri);
}
