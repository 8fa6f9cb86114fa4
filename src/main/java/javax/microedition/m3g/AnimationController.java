/*
 * Wraps a native animation controller. Each public method passes its arguments, together with the
 * inherited cppReference handle, to a private static native method with the same name plus an N
 * suffix, and returns that result unchanged. No argument is checked on the Java side, so any range
 * or consistency rule for the active interval, speed, position or weight is left to native code.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {

    private static native long createAnimationControllerN();

    public AnimationController()
    {
        super(createAnimationControllerN());
    }

    /**
     * Wraps a native handle that already exists instead of creating a new controller; it is
     * private, so only code inside this class can call it.
     */
    private AnimationController(long peer)
    {
        super(peer);
    }

    public void setActiveInterval(int aStart, int aEnd)
    {
        setActiveIntervalN(cppReference, aStart, aEnd);
    }

    private static native void setActiveIntervalN(long peer, int aStart, int aEnd);

    public int getActiveIntervalStart()
    {
        return getActiveIntervalStartN(cppReference);
    }

    private static native int getActiveIntervalStartN(long peer);

    public int getActiveIntervalEnd()
    {
        return getActiveIntervalEndN(cppReference);
    }

    private static native int getActiveIntervalEndN(long peer);

    public void setSpeed(float aSpeed, int aReferenceWorldTime)
    {
        setSpeedN(cppReference, aSpeed, aReferenceWorldTime);
    }

    private static native void setSpeedN(long peer, float aSpeed, int aReferenceWorldTime);

    public float getSpeed()
    {
        return getSpeedN(cppReference);
    }

    private static native float getSpeedN(long peer);

    /**
     * Like setSpeed, this passes a reference world time along with its value; getRefWorldTime
     * reads a world time back from the same native object.
     */
    public void setPosition(float aSequenceTime, int aReferenceWorldTime)
    {
        setPositionN(cppReference, aSequenceTime, aReferenceWorldTime);
    }

    private static native void setPositionN(long peer, float aSequenceTime, int aReferenceWorldTime);

    public float getPosition(int aWorldTime)
    {
        return getPositionN(cppReference, aWorldTime);
    }

    private static native float getPositionN(long peer, int aWorldTime);

    public int getRefWorldTime()
    {
        return getRefWorldTimeN(cppReference);
    }

    private static native int getRefWorldTimeN(long peer);

    public void setWeight(float aWeight)
    {
        setWeightN(cppReference, aWeight);
    }

    private static native void setWeightN(long peer, float aWeight);

    public float getWeight()
    {
        return getWeightN(cppReference);
    }

    private static native float getWeightN(long peer);
}
