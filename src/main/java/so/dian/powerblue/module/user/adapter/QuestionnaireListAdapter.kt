/*
 * Binds each FeedbackText to a checkbox row in item_questionnaire, ticking it when the inherited
 * selectedOptions contains it. It matches ExceptionListAdapter except for the layout and the true
 * flag passed to CommonCheckAdapter.
 */
package so.dian.powerblue.module.user.adapter

import android.content.Context
import android.widget.CheckBox

import com.zhy.adapter.recyclerview.base.ViewHolder

import so.dian.powerblue.R
import so.dian.powerblue.module.common.adapter.CommonCheckAdapter
import so.dian.powerblue.vo.FeedbackText

class QuestionnaireListAdapter(context: Context, list: ArrayList<FeedbackText>) : CommonCheckAdapter<FeedbackText>(context, R.layout.item_questionnaire, list, true) {
    override fun convert(holder: ViewHolder?, feedbackText: FeedbackText?, position: Int) {
        if (feedbackText != null) {
            holder?.itemView?.findViewById<CheckBox>(R.id.checkbox)?.text = feedbackText.text
            // Reset on every bind so a recycled row never keeps the previous item's tick.
            holder?.itemView?.findViewById<CheckBox>(R.id.checkbox)?.isChecked = selectedOptions?.contains(feedbackText)!!
        }
    }
}
