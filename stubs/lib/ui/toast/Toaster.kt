// Replacement for the outside library lib.ui.toast, which no registry serves: only the member
// the app calls, showing a plain Android toast.
package lib.ui.toast

import android.content.Context
import android.widget.Toast

object Toaster {

    /**
     * A toast of the text for Toast.LENGTH_SHORT or Toast.LENGTH_LONG. The flag is not used here.
     */
    fun make(context: Context, text: CharSequence, duration: Int, flag: Boolean): Toast =
        Toast.makeText(context, text, duration)
}
