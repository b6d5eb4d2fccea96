/*
 * Tints an ImageView's drawable from a color state list read from the tintColors attribute or set
 * through setTint. The chosen color depends on the view's drawable state and is applied as a color
 * filter with tintMode. drawableStateChanged applies the filter again when the list is stateful,
 * so the tint follows states such as pressed or selected.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint; applyTint and drawableStateChanged both do nothing while this is null.
     */
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color, so opaque pixels take the tint
     * color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // The state list picks the color for the current drawable state, with 0 (fully
            // transparent) when no entry matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Reads tintColors and prefers a resource reference over an inline color list. A null
     * context or a missing resource leaves tintList null, so no filter is applied.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(
                    context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id of 0 means the attribute holds no reference, so the inline value
                // is read instead.
                int resourceId = styledAttributes.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                this.tintList = (resourceId != 0)
                    ? AppCompatResources.getColorStateList(context, resourceId)
                    : styledAttributes.getColorStateList(R.styleable.TintableImageView_tintColors);
                styledAttributes.recycle();
                applyTint();
                return;
            }
            catch (Resources.NotFoundException e) {
                return;
            }
        }
    }

    /**
     * Passing a null list removes any color filter, while a non-null list applies its color at
     * once.
     */
    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode tintMode) {
        tintList = colorStateList;
        this.tintMode = tintMode;
        if (tintList != null) {
            // Calls the superclass directly so the filter is set without using any subclass
            // override of setColorFilter.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list with one color for every state needs no update when the state changes.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
