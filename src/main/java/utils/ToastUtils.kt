package utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import helper.AppPreferences

object ToastUtils {
    fun show(msg: String?) = Toast.makeText(AppPreferences.getContext(), msg, Toast.LENGTH_SHORT).show()

    /** Sets [text] on [textView] with its first [highlight] drawn in [colorRes]. */
    fun setHighlightText(textView: TextView, text: String, highlight: String, colorRes: Int) {
        val span = SpannableString(text)
        val start = text.indexOf(highlight)
        if (start >= 0) {
            val color = ContextCompat.getColor(textView.context, colorRes)
            span.setSpan(ForegroundColorSpan(color), start, start + highlight.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = span
    }
}
