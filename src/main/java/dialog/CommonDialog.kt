package dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.melnovio.speed_library.R

/** A dialog with a title, a message, and cancel and confirm buttons. */
class CommonDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_common)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { cancel() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { dismiss() }
    }

    fun setSingleButton() {
        findViewById<View>(R.id.tv_cancel).visibility = View.GONE
    }

    fun setTitleText(text: String) {
        findViewById<TextView>(R.id.tv_title).text = text
    }

    fun setMessageText(text: String) {
        findViewById<TextView>(R.id.tv_message).text = text
    }

    fun setConfirmText(text: String) {
        findViewById<TextView>(R.id.tv_confirm).text = text
    }

    fun setOnConfirmClickListener(listener: (View) -> Unit) {
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(listener)
    }
}
