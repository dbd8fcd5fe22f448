/*
 * Builds a two-option toggle bar by inflating a layout into itself and keeping its two labels in
 * fields. Clicking either label swaps the pressed and unpressed backgrounds and the white and
 * main-colour text between the two labels, then tells the optional listener which side was tapped.
 * The selection lives only in how the labels look, and the code never sets a starting look.
 * setText fills the labels at any time without changing which side looks selected.
 */
package com.evdara.weight

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.evdara.R

class CurrencyBar : LinearLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // With this bar as the root, View.inflate attaches the layout's children here and returns
        // the bar itself, so view points at this CurrencyBar rather than at an inner child.
        view = View.inflate(context, R.layout.component_currency_bar, this)
        emr = view?.findViewById(R.id.id_currency_bar_emr) as TextView
        rmb = view?.findViewById(R.id.id_currency_bar_rmb) as TextView
        // The styles are swapped before the callback runs. Tapping the label that is already
        // selected applies the same look again and fires the callback again. With no listener set,
        // only the look changes.
        emr?.setOnClickListener {
            emr?.background = ContextCompat.getDrawable(context, R.drawable.bg_currency_bar_emr_pressed)
            emr?.setTextColor(ContextCompat.getColor(context, R.color.white))
            rmb?.background = ContextCompat.getDrawable(context, R.drawable.bg_currency_bar_rmb_unpressed)
            rmb?.setTextColor(ContextCompat.getColor(context, R.color.colorMain))
            listener?.onEurClick()
        }
        rmb?.setOnClickListener {
            emr?.background = ContextCompat.getDrawable(context, R.drawable.bg_currency_bar_emr_unpressed)
            emr?.setTextColor(ContextCompat.getColor(context, R.color.colorMain))
            rmb?.background = ContextCompat.getDrawable(context, R.drawable.bg_currency_bar_rmb_pressed)
            rmb?.setTextColor(ContextCompat.getColor(context, R.color.white))
            listener?.onRmbClick()
        }
    }

    /**
     * These initializers run before the constructor body calls init(), so the null defaults never
     * overwrite the views it looks up.
     */
    var emr: TextView? = null
    var rmb: TextView? = null
    var view: View? = null
    var listener: CurrencyBarListener? = null

    /**
     * left goes to emr and right goes to rmb.
     */
    fun setText(left: String, right: String) {
        emr?.text = left
        rmb?.text = right
    }

    interface CurrencyBarListener {
        fun onEurClick()
        fun onRmbClick()
    }
}
