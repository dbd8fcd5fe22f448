/*
 * Wraps a Toolbar around a custom nav layout with left, centre-title and right parts. It caches
 * each child view in a public nullable field. Every setter changes a single aspect of a part: its
 * text, colour, icon, visibility or click handler. The setters can be called in any order. Only
 * setLeftInfo, setLeftOnClickListener, setRightText, setRightIcon and setRightLayoutVisibility
 * make a whole side layout visible, so which sides show depends on which of these were called on
 * top of the XML defaults.
 */
package com.evdara.weight

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evdara.R

class NavBar : Toolbar {

    /**
     * findViewById returns null for an id missing from the layout, and every setter uses safe
     * calls. A missing view is therefore skipped without an error.
     */
    var baseView: View? = null
    var leftLayout: View? = null
    var rightLayout: View? = null
    var leftIv: ImageView? = null
    var leftTv: TextView? = null
    var rightIv: ImageView? = null
    var rightTv: TextView? = null
    var titleTv: TextView? = null
    var leftEmpty: View? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // Inflating with this toolbar as the root adds the nav layout as its child, so the views
        // below are searched inside this toolbar.
        val nav = View.inflate(context, R.layout.component_nav, this)
        baseView = nav.findViewById(R.id.id_nav_base_layout)
        leftLayout = nav.findViewById(R.id.id_nav_left_layout)
        rightLayout = nav.findViewById(R.id.id_nav_right_layout)
        leftIv = nav.findViewById(R.id.id_nav_left_iv)
        leftTv = nav.findViewById(R.id.id_nav_left_tv)
        rightIv = nav.findViewById(R.id.id_nav_right_iv)
        rightTv = nav.findViewById(R.id.id_nav_right_tv)
        titleTv = nav.findViewById(R.id.id_nav_center_title_tv)
        leftEmpty=nav.findViewById(R.id.id_nav_left_empty)
    }

    fun setBaseBackgroundColor(color: Int) {
        baseView?.setBackgroundColor(color)
    }

    fun setTitle(text: String) {
        titleTv?.text = text
    }

    fun setTitleColor(color: Int) {
        titleTv?.setTextColor(color)
    }

    fun setTitleGone() {
        titleTv?.visibility = View.GONE
    }

    fun setLeftInfo(text: String) {
        leftLayout?.visibility = View.VISIBLE
        leftTv?.text = text
    }

    fun setLeftTextColor(color: Int) {
        leftTv?.setTextColor(color)
    }

    /**
     * Unlike setRightOnClickListener, this also makes the left layout visible. The listener gets
     * the tapped layout view.
     */
    fun setLeftOnClickListener(listener: (View) -> Unit) {
        leftLayout?.visibility = View.VISIBLE
        leftLayout?.setOnClickListener { listener(it) }
    }

    /**
     * The drawable is set as the ImageView's background, not its image. Passing null only makes
     * the icon visible and keeps whatever background it already has.
     */
    fun setLeftIcon(drawable: Drawable? = null) {
        leftIv?.visibility = View.VISIBLE
        drawable?.let { leftIv?.background = drawable }
    }

    /**
     * leftEmpty is made INVISIBLE rather than GONE, so it still takes up its space in the layout.
     */
    fun setLeftIconGone() {
        leftIv?.visibility=View.GONE
        leftEmpty?.visibility=View.INVISIBLE
    }

    /**
     * The right layout and its text view are both shown, because either one being hidden would
     * keep the text off screen.
     */
    fun setRightText(text: String) {
        rightLayout?.visibility = View.VISIBLE
        rightTv?.visibility = View.VISIBLE
        rightTv?.text = text
    }

    fun setRightTextColor(color: Int) {
        rightTv?.setTextColor(color)
    }

    fun setRightIcon(drawable: Drawable? = null) {
        rightLayout?.visibility = View.VISIBLE
        rightIv?.visibility = View.VISIBLE
        drawable?.let { rightIv?.background = drawable }
    }

    /**
     * Visibility is not changed here, so the handler only receives taps once the right layout is
     * shown by another call.
     */
    fun setRightOnClickListener(listener: (View) -> Unit) {
        rightLayout?.setOnClickListener { listener(it) }
    }

    fun setRightLayoutGone() {
        rightLayout?.visibility = View.GONE
    }
    fun setRightLayoutVisibility() {
        rightLayout?.visibility = View.VISIBLE
    }

    /**
     * Returns an empty string when the right text view is missing or holds no text.
     */
    fun rightText(): String {
        return rightTv?.text?.toString()?:""
    }
}
