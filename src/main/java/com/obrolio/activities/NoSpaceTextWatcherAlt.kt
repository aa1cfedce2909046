package com.obrolio.activities

import android.text.Editable
import android.text.TextWatcher

/**
 * Strips spaces from the activity's second edit text, clears its third one and drops the
 * pending tag data.
 */
internal class NoSpaceTextWatcherAlt(private val fragment: PreferencesFragment) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    /**
     * Same space stripping as NoSpaceTextWatcher, for example "a b" becomes "ab". Any edit also
     * clears the third field and drops pendingTagData, so a scanned tag no longer applies after
     * typing.
     */
    override fun afterTextChanged(s: Editable) {
        val s1 = s.toString()
        val s2 = Regex(" ").replace(s1, "")
        if (s.toString() != s2) {
            (fragment.activity as PreferencesActivity).secondEditText!!.setText(s2)
            (fragment.activity as PreferencesActivity).secondEditText!!.setSelection(s2.length)
        }
        (fragment.activity as PreferencesActivity).thirdEditText!!.setText("")
        (fragment.activity as PreferencesActivity).pendingTagData = null
    }
}
