/*
 * Row of small dots where one dot at a time is highlighted in turn, as a waiting indicator. The
 * dots are built once at construction from the dotCount attribute, which defaults to 5 when
 * inflated from XML. While attached, an Rx interval ticks every 500 ms on the main thread. Each
 * tick repaints every dot grey except the one at tick modulo count. Detaching disposes the
 * interval.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import so.dian.common.utils.ListUtils
import so.dian.powerblue.R

class BeatDotView: LinearLayout {
    private var disposable:Disposable? = null
    private var dotView:MutableList<View>? = null
    /**
     * Stays 0 when built with the context-only constructor, which gives an empty row.
     */
    private var dotCount:Int? = 0
    companion object {
        val DEFALUT_DOT_COUNT = 5
    }


    constructor(context: Context) : super(context){
        init()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        val a = context.obtainStyledAttributes(attrs, R.styleable.BeatDotView)
        dotCount = a.getInteger(R.styleable.BeatDotView_dotCount,DEFALUT_DOT_COUNT)
        a.recycle()
        init()
    }

    private fun init(){
        dotView = ArrayList()
        val margin =resources.getDimension(R.dimen.y6).toInt()
        // Each dot is a square whose side is the y6 dimension; the same size is used as the gap
        // between dots.
        val params= LinearLayout.LayoutParams(margin, margin)
        // For a count of 0 the range 0..-1 is empty, so no dots are added.
        for (i in 0..(dotCount!! - 1)) {
            val view = createDotView()
            if(i != 0){
                params.leftMargin = margin
            }
            dotView!!.add(view)
            addView(view,params)
        }
    }

    private fun createDotView(): View {
        val dotView = View(context)
        dotView.setBackgroundResource(R.drawable.bg_26c541_r3)
        return dotView

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Disposing first prevents a second interval from stacking when the view is attached
        // again.
        disposable ?.let { it.dispose() }
        disposable = Observable.interval(0,500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{
                    val count = dotCount!!
                    // Guards the modulo below against a zero count.
                    if (count == 0) {
                        return@subscribe
                    }
                    // The interval emits 0, 1, 2 and so on. With 5 dots, tick 7 highlights index
                    // 2.
                    val selectIndex = (it % count).toInt()
                    renderDotViewBySelect(selectIndex)
                }
    }

    private fun renderDotViewBySelect(selectIndex:Int) {
        for (i in 0..(dotView!!.size - 1)) {
            // Entries returned as null are skipped rather than painted.
            ListUtils.getByIndex(dotView,i)?.let {view ->
                if(i == selectIndex){
                    view.setBackgroundResource(R.drawable.bg_26c541_r3)
                }else{
                    view.setBackgroundResource(R.drawable.bg_d8d8d8_r3)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposable ?.let { it.dispose() }
    }
}
