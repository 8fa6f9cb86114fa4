package javax.microedition.m3g;

/**
 * Binds a KeyframeSequence to one animatable property of the object it is added to; the
 * AnimationController set here decides when and how strongly the track applies.
 */
public class AnimationTrack extends Object3D
{
    /**
     * The property constants run without gaps from 256 to 276; 277 is the first value refused.
     */
    public static final int ALPHA = 256;
    public static final int AMBIENT_COLOR = 257;
    public static final int COLOR = 258;
    public static final int CROP = 259;
    public static final int DENSITY = 260;
    public static final int DIFFUSE_COLOR = 261;
    public static final int EMISSIVE_COLOR = 262;
    public static final int FAR_DISTANCE = 263;
    public static final int FIELD_OF_VIEW = 264;
    public static final int INTENSITY = 265;
    public static final int MORPH_WEIGHTS = 266;
    public static final int NEAR_DISTANCE = 267;
    public static final int ORIENTATION = 268;
    public static final int PICKABILITY = 269;
    public static final int SCALE = 270;
    public static final int SHININESS = 271;
    public static final int SPECULAR_COLOR = 272;
    public static final int SPOT_ANGLE = 273;
    public static final int SPOT_EXPONENT = 274;
    public static final int TRANSLATION = 275;
    public static final int VISIBILITY = 276;

    /**
     * A null sequence is sent as handle 0; native code refuses it and a property out of range.
     */
    public AnimationTrack(KeyframeSequence sequence, int property)
    {
        super(createAnimationTrackN(sequence == null ? 0 : sequence.cppReference, property));
    }

    private static native long createAnimationTrackN(long sequence, int property);

    /**
     * Wraps a native object that already exists, by its handle, without creating a new one.
     */
    AnimationTrack(long cppReference)
    {
        super(cppReference);
    }

    public void setController(AnimationController controller)
    {
        // A null controller is passed as handle 0.
        setControllerN(cppReference, controller == null ? 0 : controller.cppReference);
    }

    private static native void setControllerN(long cppReference, long controller);
}
