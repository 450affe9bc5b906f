/*
 * Tints an ImageView by applying a color filter chosen from a ColorStateList for the current
 * drawable state. The list is read from the TintableImageView styleable at construction and can be
 * replaced through setTint. If the list is stateful, the tint is applied again whenever the
 * drawable state changes.
 */
package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

//class that replaces the android:tint property of an ImageView
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Default blend mode; attributes never change it, only setTint does.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to color 0 when no state in the list matches.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            this.setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if(context != null) {
                TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A color resource reference is resolved through AppCompatResources, otherwise the
                // attribute is read as an inline color; an absent attribute gives a null list and
                // no tint.
                int resourceId = arr.getResourceId(0, 0);
                
                if (resourceId != 0){
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
                }else{
                    tintList = arr.getColorStateList(0);
                }
                
                arr.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list clears any existing filter instead of applying one.
        if (tintList != null) {
            final int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);

            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can change color with state, so other lists skip the extra
        // filtering.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}
