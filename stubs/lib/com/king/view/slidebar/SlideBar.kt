// Stand-in for com.king.view.slidebar.SlideBar: a vertical A-Z and # index bar that reports
// the letter under the finger.
package com.king.view.slidebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SlideBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnTouchLetterChangeListenner {
        fun onTouchLetterChange(isTouch: Boolean, letter: String)
    }

    private val letters = ('A'..'Z').map { it.toString() } + "#"
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var listener: OnTouchLetterChangeListenner? = null
    private var touched = -1

    fun setOnTouchLetterChangeListenner(listener: OnTouchLetterChangeListenner?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (20 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cell = height.toFloat() / letters.size
        paint.textSize = minOf(cell * 0.8f, width.toFloat())
        letters.forEachIndexed { i, letter ->
            paint.color = if (i == touched) Color.parseColor("#2F80ED") else Color.GRAY
            canvas.drawText(letter, width / 2f, cell * (i + 1) - (cell - paint.textSize) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (height == 0) return false
        val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> if (index != touched) {
                touched = index
                invalidate()
                listener?.onTouchLetterChange(true, letters[index])
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val letter = letters[if (touched >= 0) touched else index]
                touched = -1
                invalidate()
                listener?.onTouchLetterChange(false, letter)
            }
        }
        return true
    }
}
