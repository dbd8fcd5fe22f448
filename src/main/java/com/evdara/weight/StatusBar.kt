/*
 * Builds a two-tab bar by inflating a layout into itself and caching its labels, underlines and
 * count view in public fields. A tap on either side shows that side's underline, hides the other
 * side's underline, and then calls the optional listener. The code never sets a starting
 * underline, so the initial selection comes from the layout. rightCountTv is looked up but not
 * used in this class.
 */
package com.evdara.weight

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.evdara.R

class StatusBar : LinearLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        val view = View.inflate(context, R.layout.component_status_bar, this)
        // inflate returns the root, so baseView is this StatusBar itself and not an inner child.
        baseView = view
        leftLayout = view.findViewById(R.id.id_bar_left_layout)
        rightLayout = view.findViewById(R.id.id_bar_right_layout)
        leftTv = view.findViewById(R.id.id_bar_left_tv)
        rightTv = view.findViewById(R.id.id_bar_right_tv)
        rightCountTv = view.findViewById(R.id.id_bar_right_count_tv)
        leftLine = view.findViewById(R.id.id_bar_left_line)
        rightLine = view.findViewById(R.id.id_bar_right_line)

        // The underline is hidden with GONE, which drops its space. The callback runs after the
        // underlines change and fires again when the tab is already selected.
        leftLayout?.setOnClickListener {
            leftLine?.visibility = VISIBLE
            rightLine?.visibility = GONE
            listener?.onLeftClick()
        }
        rightLayout?.setOnClickListener {
            leftLine?.visibility = GONE
            rightLine?.visibility = VISIBLE
            listener?.onRightClick()
        }
    }

    /**
     * These initializers run before the constructor body calls init(), so the null defaults do not
     * overwrite the views found there.
     */
    var baseView: View? = null
    var leftLayout: View? = null
    var rightLayout: View? = null
    var leftTv: TextView? = null
    var rightTv: TextView? = null
    var leftLine: View? = null
    var rightLine: View? = null
    var rightCountTv: TextView? = null
    var listener: OnStatusClickListener? = null

    /**
     * Only sets the two labels. It leaves the underlines and the count view as they are.
     */
    fun initText(leftText: String, rightText: String) {
        leftTv?.text = leftText
        rightTv?.text = rightText
    }

    interface OnStatusClickListener {
        fun onLeftClick()
        fun onRightClick()
    }
}
