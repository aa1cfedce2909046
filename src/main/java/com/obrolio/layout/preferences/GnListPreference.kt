/*
 * List preference that, on each bind, runs the standard binding and then labels the row view with
 * the preference key as its content description.
 */
package com.obrolio.layout.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

class GnListPreference(context: Context, attributeSet: AttributeSet) : ListPreference(context, attributeSet) {

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        val view = holder?.itemView
        view?.contentDescription = key
    }
}
