/*
 * Holds one queued message: its id, display text and requested duration.
 */
package app.log

internal data class ToastData(val textId: CharSequence, val text: CharSequence, val duration: Int) {
    override fun toString(): String {
        return "GnToastData(textId=$textId, text=$text, duration=$duration)"
    }
}
