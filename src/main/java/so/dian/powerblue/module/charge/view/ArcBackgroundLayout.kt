/*
 * Paints a white filled circle behind a RelativeLayout's children. The circle is centred
 * horizontally, and both its radius and its centre height equal the y565 dimension, so its top
 * touches the view's top edge.
 */
package so.dian.powerblue.module.charge.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.RelativeLayout

import so.dian.powerblue.R

class ArcBackgroundLayout : RelativeLayout {

    private lateinit var p:Paint
    private lateinit var path:Path

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init(){
        path = Path()
        p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL
        p.color = Color.WHITE
    }

    override fun dispatchDraw(canvas: Canvas?) {
        val rx = resources.getDimension(R.dimen.y565)
        path.reset()
        path.addCircle(measuredWidth/2f, rx, rx, Path.Direction.CW)
        canvas?.drawPath(path, p)
        // Called after the circle is drawn so the children appear on top of it.
        super.dispatchDraw(canvas)
    }
}
