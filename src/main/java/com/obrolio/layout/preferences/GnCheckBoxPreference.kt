/*
 * Checkbox preference that, each time its row is bound, runs the standard binding and then sets
 * the row view's content description to the preference key.
 */
package com.obrolio.layout.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder

class GnCheckBoxPreference(context: Context, attributeSet: AttributeSet) : CheckBoxPreference(context, attributeSet) {

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        val view = holder?.itemView
        view?.contentDescription = key
    }
}
