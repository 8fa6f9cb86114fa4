/*
 * Drives the animation layer end to end: KeyframeSequence interpolation and repeat modes,
 * AnimationTrack validation, AnimationController timing and weights, and animate writing results
 * into nodes and components. sequence turns a flat list of times and values into a keyframe
 * sequence. track binds that sequence to a target with a fresh controller and returns the
 * controller. sample reads one translation at a given time. Results are read back through ordinary
 * getters, so each assertion shows what animate wrote.
 */
package javax.microedition.m3g;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AnimationTest {
    static final float E = 1e-4f;

    /** A sequence with keyframes at the given times, each followed by its components. */
    static KeyframeSequence sequence(int interpolation, int components, float... timesAndValues) {
        // Each keyframe takes components + 1 floats, so 16 floats with 3 components give 4
        // keyframes; a trailing partial keyframe is dropped.
        int n = timesAndValues.length / (components + 1);
        KeyframeSequence s = new KeyframeSequence(components, n, interpolation);
        for (int i = 0; i < n; i++) {
            int at = i * (components + 1);
            s.setKeyframe(i, (int) timesAndValues[at], java.util.Arrays.copyOfRange(timesAndValues, at + 1, at + 1 + components));
        }
        // Duration is the last keyframe's time but at least 1, because setDuration(0) is refused;
        // a single keyframe at 0 gets 1.
        s.setDuration(Math.max(1, (int) timesAndValues[(n - 1) * (components + 1)]));
        return s;
    }

    static AnimationController track(Object3D target, KeyframeSequence s, int property) {
        AnimationTrack t = new AnimationTrack(s, property);
        AnimationController c = new AnimationController();
        t.setController(c);
        target.addAnimationTrack(t);
        return c;
    }

    /**
     * A new Group on each call keeps tracks from earlier samples from blending in.
     */
    static float[] sample(KeyframeSequence s, int time) {
        Group g = new Group();
        track(g, s, AnimationTrack.TRANSLATION);
        g.animate(time);
        float[] t = new float[3];
        g.getTranslation(t);
        return t;
    }

    @Test
    void animateScene() {
        World world = new World();
        Group node = new Group();
        world.addChild(node);
        // x runs linearly from 0 to 10 over 100 ms.
        track(node, sequence(KeyframeSequence.LINEAR, 3, 0, 0, 0, 0, 100, 10, 0, 0), AnimationTrack.TRANSLATION);
        float h = (float) Math.sqrt(.5);
        track(node, sequence(KeyframeSequence.SLERP, 4, 0, 0, 0, 0, 1, 100, 0, 0, h, h), AnimationTrack.ORIENTATION);
        KeyframeSequence loop = sequence(KeyframeSequence.LINEAR, 1, 0, 1, 100, 3);
        loop.setRepeatMode(KeyframeSequence.LOOP);
        // Two SCALE tracks blend by weight: .25 for the looping 1-to-3 ramp and .75 for the step
        // that holds 2.
        track(node, loop, AnimationTrack.SCALE).setWeight(.25f);
        track(node, sequence(KeyframeSequence.STEP, 1, 0, 2), AnimationTrack.SCALE).setWeight(.75f);
        assertEquals(0, world.animate(150));
        float[] v = new float[4];
        node.getTranslation(v);
        assertArrayEquals(new float[] {10, 0, 0}, java.util.Arrays.copyOf(v, 3), E); // constant after the end
        world.animate(50);
        node.getTranslation(v);
        // animate takes an absolute world time, not a step, so going from 150 back to 50 gives the
        // halfway value.
        assertArrayEquals(new float[] {5, 0, 0}, java.util.Arrays.copyOf(v, 3), E);
        node.getOrientation(v);
        // Orientation reads back as angle then axis: half of the 90° slerp about Z.
        assertArrayEquals(new float[] {45, 0, 0, 1}, v, E);
        world.animate(250); // the loop wraps to 50: 0.25 x 2 + 0.75 x 2
        node.getScale(v);
        assertArrayEquals(new float[] {2, 2, 2}, java.util.Arrays.copyOf(v, 3), E);
    }

    @Test
    void interpolationTypes() {
        float[] keys = {0, 0, 0, 0, 10, 10, 0, 0, 20, 20, 0, 0, 30, 30, 0, 0};
        assertEquals(15, sample(sequence(KeyframeSequence.LINEAR, 3, keys), 15)[0], E);
        // STEP holds the earlier keyframe until the next one, so 19 still gives 10.
        assertEquals(10, sample(sequence(KeyframeSequence.STEP, 3, keys), 19)[0], E);
        KeyframeSequence spline = sequence(KeyframeSequence.SPLINE, 3, keys);
        assertEquals(15, sample(spline, 15)[0], E); // inner keyframes: a straight line stays straight
        assertEquals(10 / 2f - 10 / 8f, sample(spline, 5)[0], E); // Hermite at s = 0.5: tangent 0 at the first keyframe, 10 at the second
        // Restricting the range to keyframes 1 and 2 (times 10 and 20) clamps earlier times to 10
        // and later ones to 20.
        spline.setValidRange(1, 2);
        assertEquals(10, sample(spline, 0)[0], E);
        assertEquals(20, sample(spline, 25)[0], E);
        float h = (float) Math.sqrt(.5);
        // The keyframes turn a further 90° about Z every 10 ms: identity, 90°, 180°, then w = -h.
        // The checks expect 90°, 135° and 180° at 10, 15 and 20.
        KeyframeSequence squad = sequence(KeyframeSequence.SQUAD, 4, 0, 0, 0, 0, 1, 10, 0, 0, h, h, 20, 0, 0, 1, 0, 30, 0, 0, h, -h);
        Group g = new Group();
        track(g, squad, AnimationTrack.ORIENTATION);
        float[] angleAxis = new float[4];
        for (int[] at : new int[][] {{10, 90}, {15, 135}, {20, 180}}) {
            g.animate(at[0]);
            g.getOrientation(angleAxis);
            assertEquals(at[1], angleAxis[0], .01f);
            // The absolute value accepts the axis as either +Z or -Z.
            assertEquals(1, Math.abs(angleAxis[3]), E);
        }
    }

    @Test
    void controllerTiming() {
        AnimationController c = new AnimationController();
        c.setPosition(10, 100);
        c.setSpeed(2, 200);
        // Position 10 at world time 100 with speed 1 gives 110 at 200. Speed 2 starts at 200, so
        // 210 gives 110 + 2 × 10 = 130.
        assertEquals(110, c.getPosition(200), E);
        assertEquals(130, c.getPosition(210), E);
        // setSpeed made 200 the reference world time.
        assertEquals(200, c.getRefWorldTime());
        Group g = new Group();
        AnimationController active = track(g, sequence(KeyframeSequence.LINEAR, 3, 0, 0, 0, 0, 100, 100, 0, 0), AnimationTrack.TRANSLATION);
        active.setActiveInterval(1000, 2000);
        // Before the 1000–2000 interval the track applies nothing, and the return equals 1000 -
        // 500, the time until the interval opens.
        assertEquals(500, g.animate(500));
        float[] t = new float[3];
        g.getTranslation(t);
        assertEquals(0, t[0]);
        active.setPosition(0, 1000);
        active.setSpeed(0.5f, 1000);
        g.animate(1100);
        g.getTranslation(t);
        // Speed .5 from position 0 at 1000 gives sequence time 50 at 1100, halfway through the
        // 0-to-100 ramp.
        assertEquals(50, t[0], E);
        assertEquals(Integer.MAX_VALUE, g.animate(2000));
        active.setSpeed(0, 1500);
        // With speed 0 from 1500, the return is 500, the time left until the interval closes at
        // 2000.
        assertEquals(500, g.animate(1500));
        assertThrows(IllegalArgumentException.class, () -> c.setActiveInterval(2, 1));
        assertThrows(IllegalArgumentException.class, () -> c.setWeight(-1));
    }

    @Test
    void refusals() {
        KeyframeSequence one = new KeyframeSequence(1, 2, KeyframeSequence.LINEAR);
        // A null sequence reaches native code as handle 0 and comes back as NullPointerException.
        assertThrows(NullPointerException.class, () -> new AnimationTrack(null, AnimationTrack.ALPHA));
        // 277 is one past VISIBILITY.
        assertThrows(IllegalArgumentException.class, () -> new AnimationTrack(one, 277));
        // TRANSLATION needs three components but this sequence has one, so the constructor refuses
        // it.
        assertThrows(IllegalArgumentException.class, () -> new AnimationTrack(one, AnimationTrack.TRANSLATION));
        // SLERP needs four components.
        assertThrows(IllegalArgumentException.class, () -> new KeyframeSequence(3, 2, KeyframeSequence.SLERP));
        assertThrows(IllegalArgumentException.class, () -> new KeyframeSequence(1, 0, KeyframeSequence.LINEAR));
        // Only indices 0 and 1 exist.
        assertThrows(IndexOutOfBoundsException.class, () -> one.setKeyframe(2, 0, new float[1]));
        assertThrows(IllegalArgumentException.class, () -> one.setKeyframe(0, -1, new float[1]));
        assertThrows(IndexOutOfBoundsException.class, () -> one.setValidRange(0, 2));
        assertThrows(IllegalArgumentException.class, () -> one.setDuration(0));
        // LINEAR is an interpolation constant, not a repeat mode.
        assertThrows(IllegalArgumentException.class, () -> one.setRepeatMode(KeyframeSequence.LINEAR));
        Group g = new Group();
        AnimationTrack fov = new AnimationTrack(one, AnimationTrack.FIELD_OF_VIEW);
        // Construction accepts FIELD_OF_VIEW; the Group refuses it when it is added.
        assertThrows(IllegalArgumentException.class, () -> g.addAnimationTrack(fov));
        AnimationTrack scale = new AnimationTrack(one, AnimationTrack.SCALE);
        g.addAnimationTrack(scale);
        assertThrows(IllegalArgumentException.class, () -> g.addAnimationTrack(scale));
        AnimationTrack scale3 = new AnimationTrack(new KeyframeSequence(3, 1, KeyframeSequence.STEP), AnimationTrack.SCALE);
        // The constructor accepts a three-component SCALE sequence, but adding it fails while g
        // holds the one-component SCALE track.
        assertThrows(IllegalStateException.class, () -> g.addAnimationTrack(scale3));
        assertSame(scale, g.getAnimationTrack(0));
        g.removeAnimationTrack(scale);
        assertEquals(0, g.getAnimationTrackCount());
    }

    @Test
    void everyPropertyReachesItsObject() {
        Material m = new Material();
        Light l = new Light();
        Camera c = new Camera();
        c.setPerspective(60, 1, 1, 10);
        Fog f = new Fog();
        Background b = new Background();
        Sprite3D s = new Sprite3D(false, new Image2D(Image2D.RGB, 8, 8), null);
        Texture2D t = new Texture2D(new Image2D(Image2D.RGB, 8, 8));
        VertexBuffer vb = new VertexBuffer();
        // Each row gives a target, a property and the value of one STEP keyframe at 0, so every
        // animated property is constant.
        Object[][] cases = {
            {m, AnimationTrack.ALPHA, new float[] {.5f}}, {m, AnimationTrack.AMBIENT_COLOR, new float[] {1, 0, 0}},
            {m, AnimationTrack.DIFFUSE_COLOR, new float[] {0, 1, 0}}, {m, AnimationTrack.EMISSIVE_COLOR, new float[] {0, 0, 1}},
            {m, AnimationTrack.SPECULAR_COLOR, new float[] {1, 1, 0}}, {m, AnimationTrack.SHININESS, new float[] {64}},
            {l, AnimationTrack.COLOR, new float[] {0, 1, 1}}, {l, AnimationTrack.INTENSITY, new float[] {3}},
            {l, AnimationTrack.SPOT_ANGLE, new float[] {30}}, {l, AnimationTrack.SPOT_EXPONENT, new float[] {2}},
            {l, AnimationTrack.PICKABILITY, new float[] {0}}, {l, AnimationTrack.VISIBILITY, new float[] {0}},
            {c, AnimationTrack.FIELD_OF_VIEW, new float[] {90}}, {c, AnimationTrack.NEAR_DISTANCE, new float[] {2}},
            {c, AnimationTrack.FAR_DISTANCE, new float[] {20}}, {f, AnimationTrack.COLOR, new float[] {1, 0, 1}},
            {f, AnimationTrack.DENSITY, new float[] {.5f}}, {f, AnimationTrack.NEAR_DISTANCE, new float[] {3}},
            {f, AnimationTrack.FAR_DISTANCE, new float[] {30}}, {b, AnimationTrack.ALPHA, new float[] {1}},
            {b, AnimationTrack.COLOR, new float[] {0, 0, 1}}, {b, AnimationTrack.CROP, new float[] {1, 2, 3, 4}},
            {s, AnimationTrack.CROP, new float[] {5, 6}}, {s, AnimationTrack.ALPHA, new float[] {.25f}},
            {t, AnimationTrack.COLOR, new float[] {1, 0, 0}}, {vb, AnimationTrack.COLOR, new float[] {0, 1, 0}},
            {vb, AnimationTrack.ALPHA, new float[] {0}},
        };
        for (Object[] k : cases) {
            float[] v = (float[]) k[2];
            KeyframeSequence seq = new KeyframeSequence(v.length, 1, KeyframeSequence.STEP);
            seq.setKeyframe(0, 0, v);
            track((Object3D) k[0], seq, (Integer) k[1]);
        }
        // Each object is animated directly at time 0, outside any scene graph.
        for (Object3D o : new Object3D[] {m, l, c, f, b, s, t, vb}) o.animate(0);
        // ALPHA .5 lands in the top byte of the diffuse color as 0x80, beside the green 0xFF.
        assertEquals(0x8000FF00, m.getColor(Material.DIFFUSE));
        assertArrayEquals(new int[] {0xFF0000, 0xFF, 0xFFFF00}, new int[] {m.getColor(Material.AMBIENT), m.getColor(Material.EMISSIVE), m.getColor(Material.SPECULAR)});
        assertEquals(64, m.getShininess());
        // Light color (0, 1, 1) reads back as 0x00FFFF.
        assertArrayEquals(new float[] {0xFFFF, 3, 30, 2}, new float[] {l.getColor(), l.getIntensity(), l.getSpotAngle(), l.getSpotExponent()});
        // PICKABILITY and VISIBILITY of 0 switch both flags off.
        assertFalse(l.isPickingEnabled() || l.isRenderingEnabled());
        float[] p = new float[4];
        c.getProjection(p);
        // Aspect 1 keeps its setPerspective value; the other three values come from the tracks.
        assertArrayEquals(new float[] {90, 1, 2, 20}, p);
        assertArrayEquals(new float[] {0xFF00FF, .5f, 3, 30}, new float[] {f.getColor(), f.getDensity(), f.getNearDistance(), f.getFarDistance()});
        // Background ALPHA 1 fills the top byte: 0xFF0000FF.
        assertEquals(0xFF0000FF, b.getColor());
        // The sprite's two-component CROP sets only x and y; its width stays the image's 8.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 8}, new int[] {b.getCropX(), b.getCropY(), b.getCropWidth(), b.getCropHeightw(), s.getCropX(), s.getCropY(), s.getCropWidth()});
        assertEquals(.25f, s.getAlphaFactor());
        assertEquals(0xFF0000, t.getBlendColor());
        // ALPHA 0 clears the top byte of the green default color.
        assertEquals(0x0000FF00, vb.getDefaultColor());
    }
}
