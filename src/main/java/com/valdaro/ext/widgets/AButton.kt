/*
 * A plain Button subclass whose companion builds a rounded gradient background with a press
 * ripple.
 */
package com.valdaro.ext.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.widget.Button

open class AButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Button(context, attrs) {

    companion object {
        /**
         * A rounded left-to-right gradient from [start] to [end] that ripples in [diyRip] when pressed.
         */
        fun createRoundedGradientRipple(start: Int, end: Int, diyRip: Int, diyRadius: Float): Drawable {
            // The gradient runs left to right, and the radius rounds all four corners.
            val shape = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(start, end))
                .apply { cornerRadius = diyRadius }
            // With no mask, the ripple is drawn only over the gradient's rounded shape.
            return RippleDrawable(ColorStateList.valueOf(diyRip), shape, null)
        }
    }
}
