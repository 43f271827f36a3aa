/*
 * Drives four image buttons found in the given activity as a page indicator: the selected button
 * shows the full-circle drawable and the rest show the empty one. The activity must implement
 * OnButtonClickListener. A user tap updates the images and position, then reports the index to
 * that listener. The public changeButtonState lets the activity sync the indicator after a page
 * change without any event coming back.
 */
package it.velranix.authenticator.utils

import android.app.Activity
import android.widget.ImageButton
import it.velranix.authenticator.R

class ButtonPageSelector (activity : Activity){

    private lateinit var btnFirstPage : ImageButton
    private lateinit var btnSecondPage :ImageButton
    private lateinit var btnThirdPage :ImageButton
    private lateinit var btnFourthPage :ImageButton
    private var fullCircle = 0
    private var emptyCircle = 0
    /**
     * Index of the selected button, 0 to 3 when set by the click handlers; writing it from outside
     * does not update the images.
     */
    var position = 0
    private var listener : OnButtonClickListener? = null

    interface OnButtonClickListener {
        fun onClick(value: Int)
    }

    init {
        initButtons(activity)
    }

    private fun initButtons(activity: Activity) {
        try {
            // The failed cast is rethrown as a ClassCastException, so constructing with an
            // activity that lacks the interface fails at once.
            listener = activity as OnButtonClickListener
        } catch (e  : Exception){
            throw ClassCastException("$activity must implement OnAddOtpEventListener")
        }
        fullCircle = R.drawable.full_circle
        emptyCircle = R.drawable.empty_circle
        // Exceptions while finding or wiring the buttons are printed and swallowed, so
        // construction still completes.
        try {

            btnFirstPage = activity.findViewById(R.id.btn_how_to_use_page_1)
            btnSecondPage = activity.findViewById(R.id.btn_how_to_use_page_2)
            btnThirdPage = activity.findViewById(R.id.btn_how_to_use_page_3)
            btnFourthPage = activity.findViewById(R.id.btn_how_to_use_page_4)

            btnFirstPage.isPressed = true

            btnFirstPage.setOnClickListener {
                changeButtonState(0,true)
            }

            btnSecondPage.setOnClickListener {
                changeButtonState(1,true)
            }

            btnThirdPage.setOnClickListener {
                changeButtonState(2,true)
            }

            btnFourthPage.setOnClickListener {
                changeButtonState(3,true)
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Any value sets position, but only 0 to 3 change the images. The listener is called only when
     * propagateEvent is true; for example, a tap on the third button gives position 2 and
     * onClick(2).
     */
    private fun changeButtonState(newValue : Int,propagateEvent : Boolean){
        position = newValue
        when (newValue) {
            0 -> changeImageButtonsResource(true,false,false,false)
            1 -> changeImageButtonsResource(false,true,false,false)
            2 -> changeImageButtonsResource(false,false,true,false)
            3 -> changeImageButtonsResource(false,false,false,true)
        }
        if(propagateEvent && listener!= null) {
            listener?.onClick(position)
        }
    }

    /**
     * Passes false, so calling this from inside the listener does not fire onClick again.
     */
    fun changeButtonState(newValue: Int){
        changeButtonState(newValue,false)
    }

    /**
     * Each changeButtonState case passes exactly one true flag, so one button shows fullCircle and
     * the other three show emptyCircle.
     */
    private fun changeImageButtonsResource(isActiveFirstButton : Boolean, isActiveSecondButton: Boolean, isActiveThirdButton : Boolean, isActiveFourthButton : Boolean){
        if(isActiveFirstButton) btnFirstPage.setImageResource(fullCircle) else btnFirstPage.setImageResource(emptyCircle)
        if(isActiveSecondButton) btnSecondPage.setImageResource(fullCircle) else btnSecondPage.setImageResource(emptyCircle)
        if(isActiveThirdButton) btnThirdPage.setImageResource(fullCircle) else btnThirdPage.setImageResource(emptyCircle)
        if(isActiveFourthButton) btnFourthPage.setImageResource(fullCircle) else btnFourthPage.setImageResource(emptyCircle)
    }

    companion object {
        val LOG_TAG: String = ButtonPageSelector::class.java.simpleName
    }
}
