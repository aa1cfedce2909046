/*
 * After each edit, the watcher rewrites PreferencesActivity.firstEditText without spaces and
 * clears thirdEditText, so any masked tag shown there is removed.
 */
package com.obrolio.activities

import android.text.Editable
import android.text.TextWatcher

/**
 * Strips spaces from the activity's first edit text and clears its third one.
 */
internal class NoSpaceTextWatcher(private val fragment: PreferencesFragment) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        val stripped = Regex(" ").replace(s.toString(), "")
        // setText runs only when spaces were found; for example, "a b" becomes "ab" with the
        // cursor at 2.
        if (s.toString() != stripped) {
            (fragment.activity as PreferencesActivity).firstEditText!!.setText(stripped)
            (fragment.activity as PreferencesActivity).firstEditText!!.setSelection(stripped.length)
        }
        (fragment.activity as PreferencesActivity).thirdEditText!!.setText("")
    }
}
