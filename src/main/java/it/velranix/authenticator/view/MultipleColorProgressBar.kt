/*
 * A progress bar that switches between a normal and a yellow warning drawable, and records which
 * one is showing.
 */
package it.velranix.authenticator.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import it.velranix.authenticator.R

class MultipleColorProgressBar : ProgressBar {
    /**
     * Set only by the two color methods below, so it tells which drawable was applied last.
     */
    var isInWarning: Boolean = false
        private set

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attributeSet: AttributeSet) : super(context, attributeSet)

    fun setWarningProgressBarColor() {
        changeProgressBarColor(R.drawable.otp_progressbar_yellow)
        isInWarning = true
    }

    fun resetProgressColor() {
        changeProgressBarColor(R.drawable.otp_progressbar)
        isInWarning = false
    }

    private fun changeProgressBarColor(drawableResId: Int) {
        // Loads the drawable from resources again on every call and replaces the current progress
        // drawable.
        progressDrawable = ContextCompat.getDrawable(context, drawableResId)
    }
}
