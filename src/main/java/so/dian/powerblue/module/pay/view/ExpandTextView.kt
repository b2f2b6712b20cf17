/*
 * Layout that shows a tip line which can be expanded and collapsed. It inflates view_expand_text
 * into itself and then looks up tvTip and icToggle by id on each call. toggle flips between a
 * single-line and a multi-line tip and spins the icon a half turn.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R

class ExpandTextView : RelativeLayout {

    constructor(context: Context?) : super(context){
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?)
            : super(context, attrs){
        init()
    }

    private fun init(){
        // Attaching to this means the layout's tvTip and icToggle must exist, or the lookups below
        // fail.
        LayoutInflater.from(context).inflate(R.layout.view_expand_text,this)
    }

    fun setText(content:String){
        findViewById<TextView>(R.id.tvTip).apply {
            text = content
        }
    }

    /**
     * Starts collapsed; toggle assumes the tip begins single-line.
     */
    private var expanded: Boolean = false
    fun toggle() {
        if(expanded){
            // rotationBy adds 180° on each toggle, so two toggles bring the icon back to its
            // starting angle.
            ViewCompat.animate(findViewById<IconTextView>(R.id.icToggle))
                    .rotationBy(180f)
                    .start()
            findViewById<TextView>(R.id.tvTip).apply {
                setSingleLine(true)
            }
            expanded = false
        }else{


            ViewCompat.animate(findViewById<IconTextView>(R.id.icToggle))
                    .rotationBy(180f)
                    .start()
            findViewById<TextView>(R.id.tvTip).apply {
                setSingleLine(false)
            }
            expanded = true
        }
    }
}
