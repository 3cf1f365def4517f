/*
 * Checks that three custom views turn their XML attributes into what they draw or animate:
 * SquareProgressView's arc position, stroke and colour, ShimmerImageView's sweep and fade timing,
 * and AnimatedTextView's text and colour swaps with their listener events. Each test builds an
 * AttributeSet and lays the view out, either by hand or through the 400 by 400 parent. It then
 * draws into ArcCanvas, which records every arc, or steps the paused frame clock with advance to
 * read the animation part way through. setUp must run first, because all tests share the paused
 * clock and the activity.
 */
package com.valsalor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class StyledViewsDrawTest {
    private Activity activity;
    private FrameLayout parent;

    /** Keeps the arcs a view draws. */
    private static class ArcCanvas extends Canvas {
        /**
         * Each entry holds left, top, right, bottom, start angle and sweep, so tests read them as
         * arc[0] to arc[5].
         */
        final List<float[]> arcs = new ArrayList<>();
        final List<Paint> paints = new ArrayList<>();

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            arcs.add(new float[]{oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle});
            // The Paint is copied, so a later change to the view's Paint cannot alter the recorded
            // colour or width.
            paints.add(new Paint(paint));
        }
    }

    @Before
    public void setUp() {
        // Frames run only as the clock is moved on, so animations can be looked at half way.
        ShadowChoreographer.setPaused(true);
        // The activity is fully set up so the views get a real context and window. The parent is
        // fixed at 400 by 400 so the shimmer sweep can be checked in parent widths.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent, new FrameLayout.LayoutParams(400, 400));
    }

    /**
     * Moves the clock in 10 ms steps so a frame can fire at each step; a count that is not a
     * multiple of 10 rounds up, e.g. 15 runs two steps (20 ms), and 0 runs none.
     */
    private static void advance(int millis) {
        for (int i = 0; i < millis; i += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * The width is always exact, while the height spec is passed through so each test decides
     * whether the view may choose its own height; the view is then placed at the origin at its
     * measured size.
     */
    private void layOut(View view, int width, int heightSpec) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void squareProgressViewDrawsItsStyledArc() {
        // The strings are read as XML values would be, so "10px" becomes a dimension and "#ff0000"
        // a colour.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.spv_progress, "50")
                .addAttribute(R.attr.squareType, "width")
                .addAttribute(R.attr.spv_strokeColor, "#ff0000")
                .addAttribute(R.attr.spv_strokeWidth, "10px")
                .addAttribute(R.attr.spv_useDefaultProgressColors, "false")
                .build();
        SquareProgressView view = new SquareProgressView(activity, attrs);
        // Square from the width: the height spec is not used.
        layOut(view, 200, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The view took 200 from the width even though the height spec left it free.
        assertEquals(200, view.getMeasuredHeight());

        ArcCanvas canvas = new ArcCanvas();
        view.draw(canvas);
        // At 50 % the view makes exactly one arc call per draw.
        assertEquals(1, canvas.arcs.size());
        float[] arc = canvas.arcs.get(0);
        // Inset by half the stroke; 50 % sweeps half the circle from 92 degrees.
        assertEquals(5f, arc[0], 0f);
        // The bottom is the 200 px height less half the 10 px stroke: 200 - 5 = 195.
        assertEquals(195f, arc[3], 0f);
        assertEquals(92f, arc[4], 0f);
        // A small tolerance is allowed because the sweep is computed in float.
        assertEquals(180f, arc[5], 0.01f);
        assertEquals(Color.RED, canvas.paints.get(0).getColor());
        assertEquals(10f, canvas.paints.get(0).getStrokeWidth(), 0f);
    }

    @Test
    public void squareProgressViewTakesItsColourFromTheProgressByDefault() {
        // Neither a stroke colour nor spv_useDefaultProgressColors is given here, so the colour
        // comes from the view itself at progress 80.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.spv_progress, "80")
                .addAttribute(R.attr.spv_strokeWidthPercent, "10")
                .build();
        SquareProgressView view = new SquareProgressView(activity, attrs);
        // The height is exact at 100, so the stroke percent is taken from that height, not from
        // the 300 px width.
        layOut(view, 300, View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        ArcCanvas canvas = new ArcCanvas();
        view.draw(canvas);
        assertEquals(Color.parseColor("#65ba69"), canvas.paints.get(0).getColor());
        // 10 % of the 100 px height.
        assertEquals(10f, canvas.paints.get(0).getStrokeWidth(), 0f);
    }

    @Test
    public void shimmerSweepsAcrossItsParentAtTheStyledDuration() {
        // The sweep lasts 2000 ms.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.shimmerDuration, "2000").build();
        ShimmerImageView view = new ShimmerImageView(activity, attrs);
        // A drawable is present even though no image attribute was given.
        assertNotNull(view.getDrawable());
        // The view is small (40 px), but its sweep is measured against the 400 px parent laid out
        // below.
        parent.addView(view, new FrameLayout.LayoutParams(40, 40));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 400);

        view.startShimmer();
        advance(500);
        // A quarter of the 2 s sweep from -1 to 1 parent widths: -0.5 * 400.
        assertEquals(-200f, view.getTranslationX(), 12f);
        // The fade waits 2000 / 2.5 ms, then runs 2000 / 3.5 ms up.
        assertEquals(1f, view.getAlpha(), 0f);
        // At 1000 ms the fade, which waits 800 ms, has run 200 of its roughly 571 ms; the wide
        // range keeps the check independent of the exact curve.
        advance(500);
        assertTrue(view.getAlpha() > 0.2f && view.getAlpha() < 0.5f);
    }

    @Test
    public void animatedTextSwapsItsTextAndColourAndTellsItsListeners() {
        // These are the standard TextView attributes, so the view reads text and colour like a
        // plain TextView.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Old")
                .addAttribute(android.R.attr.textColor, "#00ff00")
                .build();
        AnimatedTextView view = new AnimatedTextView(activity, attrs);
        parent.addView(view);
        assertEquals(Color.GREEN, view.getCurrentTextColor());
        List<String> events = new ArrayList<>();
        // The listener records the order of callbacks, which the test checks as a whole list.
        view.addAnimationListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                events.add("start");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                events.add("repeat");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                events.add("end");
            }
        });

        view.setTextAnimated("New");
        // At 200 ms the old text is still shown, so the swap happens later in the animation.
        advance(200);
        assertEquals("Old", view.getText().toString());
        advance(500);
        assertEquals("New", view.getText().toString());
        assertEquals(1f, view.getAlpha(), 0f);
        // Exactly one repeat between start and end means the animation ran two passes.
        assertEquals(List.of("start", "repeat", "end"), events);

        view.setTextColorAnimated(Color.BLUE);
        // 400 ms is enough for the colour change to finish on blue.
        advance(400);
        assertEquals(Color.BLUE, view.getCurrentTextColor());
    }
}
