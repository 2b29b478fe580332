/*
 * Sets a view's background from a drawable resource through ResourcesCompat; a null theme loads
 * the drawable without theme attributes.
 */
package com.evrarel.graphics.drawables

import android.content.res.Resources
import android.support.annotation.DrawableRes
import android.support.v4.content.res.ResourcesCompat
import android.view.View

object LollipopDrawablesCompat {
    /**
     * Sets the view's background to the drawable resource, resolved with the given theme (or none).
     */
    fun setBackground(view: View, @DrawableRes drawableRes: Int, theme: Resources.Theme?) {
        view.background = ResourcesCompat.getDrawable(view.resources, drawableRes, theme)
    }
}
