/*
 * Measures AspectRatioImageView and TintableImageView built from attribute sets, with
 * ShapeDrawables of a chosen intrinsic size. The aspect tests pick which side follows the
 * drawable's ratio and check the measured size. The tint tests check the color filter the view
 * sets as its tint and pressed state change.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Only the intrinsic size matters, so the drawable has no shape.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * aspect names the side or sides that follow the drawable's ratio, and the specs give the room
     * allowed.
     */
    private AspectRatioImageView measure(String aspect, int width, int height, int widthSpec, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(width, height));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

        // Width is exactly 300, so the height follows as 300 × 200 / 400 = 150.
        AspectRatioImageView widthOnly = measure("width", 400, 200, exactly300, atMost300);
        assertEquals(300, widthOnly.getMeasuredWidth());
        assertEquals(150, widthOnly.getMeasuredHeight());

        // Height is exactly 100, so the width follows as 100 × 400 / 200 = 200.
        AspectRatioImageView heightOnly = measure("height", 400, 200, atMost300, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, heightOnly.getMeasuredWidth());

        // Both sides may grow up to 300; a 2:1 drawable fills the width, giving 300 by 150.
        AspectRatioImageView both = measure("width|height", 200, 100, atMost300, atMost300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsRatioParent() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        // The parent's layout width of 200 is what widthRatio scales.
        parent.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        // widthRatio 0.5 of the 200-wide parent caps the view at 100 wide, and the 2:1 ratio gives
        // 50 high, even though 300 is allowed.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width|height")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(200, 100));
        parent.addView(view);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(atMost300, atMost300);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsItsDrawableAndFollowsItsState() {
        // A single color with no mode given is expected to apply as SRC_IN.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColors, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(drawable(10, 10));
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Pressed maps to red and every other state to blue.
        ColorStateList states = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {0xffff0000, 0xff0000ff});
        // The default state picks blue, in the mode passed.
        view.setTint(states, PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A change of state must switch the filter to the pressed color.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null tint removes the filter.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertEquals(null, view.getColorFilter());
    }
}
