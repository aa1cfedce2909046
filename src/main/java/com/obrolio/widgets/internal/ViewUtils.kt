package com.obrolio.widgets.internal

import android.view.View
import android.view.ViewGroup

/**
 * Enables and disables widget views, with their children, for GnWidgetUIChanges.
 */
class ViewUtils {
    companion object {
        /** Alpha a disabled widget is drawn with. */
        private const val DISABLED_ALPHA = 0.5f

        fun enableWidget(view: View?) {
            if (view == null) return
            setEnabledDeep(view, true)
            view.alpha = 1f
        }

        fun disableWidget(view: View?) {
            if (view == null) return
            setEnabledDeep(view, false)
            view.alpha = DISABLED_ALPHA
        }

        fun isWidgetDisabled(view: View?): Boolean = view != null && !view.isEnabled

        private fun setEnabledDeep(view: View, enabled: Boolean) {
            view.isEnabled = enabled
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    setEnabledDeep(view.getChildAt(i), enabled)
                }
            }
        }
    }
}
