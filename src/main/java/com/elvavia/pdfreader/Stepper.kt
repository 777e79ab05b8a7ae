/*
 * Provides a compound view with minus and plus buttons that moves an integer size one step at a
 * time within minValue..maxValue and reports each change to sizeListener. The size setter only
 * enables or disables the two buttons for the new value. The click handlers do the range check,
 * assign size and then call the listener. release clears both click handlers and the listener.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

class Stepper @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(
        context,
        attrs,
        defStyleAttr
){

    var sizeListener:((Int)->Unit)? = null

    /**
     * Assigning size directly doesn't call sizeListener and doesn't clamp; for example, size = 20
     * with maxValue 20 disables plus. The default 12 equals minValue.
     */
    var size = 12
        set(value) {
            this.findViewById<AppCompatButton>(R.id.a_minus)?.let { minus ->
                val enabled =value > this.minValue
                minus.isEnabled = enabled

            }
            this.findViewById<AppCompatButton>(R.id.a_plus)?.let { plus ->
                val enabled =value < this.maxValue
                plus.isEnabled = enabled

            }
            field = value
        }

    /**
     * Changing a bound doesn't refresh the buttons until size is next assigned.
     */
    var maxValue = 20
    var minValue = 12

    init {
        inflate(context, R.layout.stepper, this.rootView as ViewGroup)

        this.isInEditMode

        this.findViewById<AppCompatButton>(R.id.a_minus)?.let {
            it.setOnClickListener(null)
        }
        // The layout must contain a_minus and a_plus, since these calls don't guard against a
        // missing view.
        this.findViewById<AppCompatButton>(R.id.a_minus).setOnClickListener{
            Stepper.onMinusClick(this, it)
        }

        this.findViewById<AppCompatButton>(R.id.a_plus)?.let {
            it.setOnClickListener(null)
        }
        this.findViewById<AppCompatButton>(R.id.a_plus).setOnClickListener{
            Stepper.onPlusClick(this, it)
        }
    }

    companion object {
        /**
         * With size 13 and minValue 12, size becomes 12, the listener gets 12 and the setter
         * disables minus. At 12 the size stays unchanged and only minus is disabled.
         */
        fun onMinusClick(s:Stepper, it:View) {
            val value = s.size - 1
            if(value>= s.minValue) {
                s.size = value
                s.sizeListener?.invoke(s.size)
                s.findViewById<AppCompatButton>(R.id.a_plus)?.let { button ->
                    button.isEnabled = true
                }
            }
            else {
                s.findViewById<AppCompatButton>(R.id.a_minus)?.let { button ->
                    button.isEnabled = false
                }
            }
        }

        /**
         * Mirrors onMinusClick: with size 19 and maxValue 20, size becomes 20, the listener gets
         * 20 and plus is disabled.
         */
        fun onPlusClick(s:Stepper, it:View) {
            val value = s.size + 1
            if(value<= s.maxValue){
                s.size = value
                s.sizeListener?.invoke(s.size)
                s.findViewById<AppCompatButton>(R.id.a_minus)?.let { button ->
                    button.isEnabled = true
                }

            }
            else {
                s.findViewById<AppCompatButton>(R.id.a_plus)?.let { button ->
                    button.isEnabled = false
                }
            }
        }
    }

    /**
     * Replaces any previous listener.
     */
    fun numericStepperListener(f:(Int)->Unit) {
        this.sizeListener = f
    }


    fun release(){
        this.findViewById<AppCompatButton>(R.id.a_minus)?.let {
            it.setOnClickListener(null)
        }
        this.findViewById<AppCompatButton>(R.id.a_plus)?.let {
            it.setOnClickListener(null)
        }
        this.sizeListener = null

    }
}
