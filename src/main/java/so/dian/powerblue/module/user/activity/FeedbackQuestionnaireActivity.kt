/*
 * Loads questionnaire options and lets the user select several of them. It then submits their ids
 * as strings, together with a free-text comment, for the device number passed in the intent.
 * Observers on QuestionnaireViewModel keep one mDataList shared with the adapter. Errors hide the
 * progress dialog and show a toast, and a successful submit hides it, shows a success toast and
 * finishes. initViews runs before observerData because both observers use mDlgUtil.
 */
package so.dian.powerblue.module.user.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText

import com.alibaba.fastjson.JSONObject

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.powerblue.R
import so.dian.powerblue.module.user.adapter.QuestionnaireListAdapter
import so.dian.powerblue.module.user.viewmodel.QuestionnaireViewModel
import so.dian.powerblue.vo.FeedbackText

class FeedbackQuestionnaireActivity : ToolbarActivity() {

    companion object {

        private const val TAG = "FeedbackQuestionnaireAc"
        val ROUTE_PATH: String = "feedback_questionnaire"
    }

    private var mDeviceNo: String? = null
    private var viewModel: QuestionnaireViewModel? = null
    private var mDataList: ArrayList<FeedbackText>? = null
    private var mQuestionnaireListAdapter: QuestionnaireListAdapter? = null
    private var mDlgUtil: ProgressDlgUtils? = null
    /**
     * Rebuilt on every tap from the adapter's selections, with each id converted to a string:
     * selected ids 3 and 7 become ["3", "7"].
     */
    private var mIds: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_questionnaire)
        setToolbar(R.id.toolBar)

        val bundle = intent.extras
        // Read from the "deviceNo" extra and passed unchanged to submit.
        mDeviceNo = bundle.getString("deviceNo")


        viewModel = ViewModelProviders.of(this).get(QuestionnaireViewModel::class.java)

        initViews()
        observerData()
        viewModel?.requestQuestionnaireList()
    }

    private fun initViews() {
        mDlgUtil = ProgressDlgUtils(this)
        val btSubmit = findViewById<Button>(R.id.btSubmit)
        btSubmit.setOnClickListener {
            // A fresh list on each tap keeps earlier taps from adding duplicate ids.
            mIds = ArrayList()
            // Before the first list delivery there is no adapter, so nothing is chosen.
            for (i in 0 until (mQuestionnaireListAdapter?.selectedOptions?.size ?: 0)) {
                mIds!!.add(mQuestionnaireListAdapter!!.selectedOptions!!.get(i).id!!.toString())
            }
            submitQuestionnaire()
        }
    }

    private fun observerData() {
        viewModel?.questionnaireListLiveData?.observe(this, object : Observer<List<FeedbackText>> {
            override fun onChanged(t: List<FeedbackText>?) {
                if (mDataList == null) {
                    mDataList = ArrayList()
                }

                if (mQuestionnaireListAdapter == null) {
                    // Created once, wrapping mDataList, so later deliveries only refill that list.
                    mQuestionnaireListAdapter = QuestionnaireListAdapter(this@FeedbackQuestionnaireActivity,
                            mDataList!!)
                    mQuestionnaireListAdapter?.setOnItemClickListener(null)

                    findViewById<RecyclerView>(R.id.rvQuestionnaire).adapter = mQuestionnaireListAdapter
                    findViewById<RecyclerView>(R.id.rvQuestionnaire).layoutManager = LinearLayoutManager(this@FeedbackQuestionnaireActivity,
                            LinearLayoutManager.VERTICAL, false)
                }

                // Cleared and refilled in place; a null delivery leaves the list empty.
                mDataList!!.clear()
                if (t != null) {
                    mDataList!!.addAll(t)
                }

                mQuestionnaireListAdapter!!.notifyDataSetChanged()
            }
        })

        viewModel?.errorLiveData?.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                mDlgUtil!!.hideProgressDialog()
                toast(t!!)
            }
        })

        viewModel?.submitLiveData?.observe(this, object : Observer<JSONObject> {
            override fun onChanged(t: JSONObject?) {
                // A success response of any content, even null, closes the screen after a toast.
                mDlgUtil!!.hideProgressDialog()
                toast("提交成功")
                finish()
            }
        })
    }

    private fun submitQuestionnaire() {
        Log.i(TAG, "onClick: " + mIds!!.toString())

        val content = findViewById<EditText>(R.id.editComment).text.toString()
        if (!mIds.isNullOrEmpty() || !TextUtils.isEmpty(content)) {
            // The dialog stays up until either the submit or the error observer hides it.
            mDlgUtil!!.showProgressDialog("进行中")
            viewModel?.submit(mDeviceNo!!, content, mIds!!)
        }
    }
}
