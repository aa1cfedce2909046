/*
 * Works like NoSpaceTextWatcher but on secondEditText, and also discards pendingTagData, so typing
 * replaces a scanned tag value.
 */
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
    override fun afterTextChanged(s: Editable) {
        val stripped = Regex(" ").replace(s.toString(), "")
        // Only text that contains spaces is rewritten; for example, "x y z" becomes "xyz" with the
        // cursor at 3.
        if (s.toString() != stripped) {
            (fragment.activity as PreferencesActivity).secondEditText!!.setText(stripped)
            (fragment.activity as PreferencesActivity).secondEditText!!.setSelection(stripped.length)
        }
        (fragment.activity as PreferencesActivity).thirdEditText!!.setText("")
        (fragment.activity as PreferencesActivity).pendingTagData = null
    }
}
