/*
 * Shows recharge options from RechargeViewModel in a two-column grid and lets the user pick one
 * option and one pay channel (Alipay or WeChat). On confirmation it asks the view model to create
 * an order. LiveData observers then drive the screen: they refresh the list, show errors, hand the
 * order response to the Alipay or WeChat SDK, and close the activity on payment success. A
 * progress dialog is shown before each request and hidden by the error, order and success
 * observers. observeData runs before initView, which still works because LiveData delivers values
 * only once the activity is started, after the lateinit adapter and mDlgUtil have been set.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.module.pay.adapter.RechargeAdapter
import so.dian.powerblue.module.pay.viewmodel.RechargeViewModel

class RechargeActivity : ToolbarActivity(), View.OnClickListener {
    lateinit var rechargeViewModel: RechargeViewModel
    lateinit var adapter : RechargeAdapter
    lateinit var mDlgUtil : ProgressDlgUtils

    /**
     * Scans the adapter list and returns the rechargeCode of the first selected item, or null when
     * nothing has been tapped yet.
     */
    private val selectRechargeCode: String?
        get() {
            val size = adapter.datas.size
            for (i in 0 until size) {
                val type = adapter.datas[i]
                if (type.select) {
                    return type.rechargeCode
                }
            }
            return null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        setToolbar(R.id.webActionbar)

        rechargeViewModel = ViewModelProviders.of(this).get(RechargeViewModel::class.java)
        // An order already handed to a payment app before a recreation is not opened again.
        if (savedInstanceState != null) rechargeViewModel.orderRespLiveData.value = null
        observeData()

        initView()
    }

    private fun observeData(){
        // Replaces the whole list with the loaded recharge types; the !! calls require both the
        // response and its rechargeTypes to be non-null.
        rechargeViewModel.chargeInfoLiveData.observe(this, Observer{
            adapter.datas.clear()
            adapter.datas.addAll(it!!.rechargeTypes!!)
            adapter.notifyDataSetChanged()
        })

        rechargeViewModel.errorLiveData.observe(this, Observer {
            mDlgUtil.hideProgressDialog()
            // Falls back to a fixed message when the posted error is null.
            toast(it ?: "createOrder failed")
        })

        rechargeViewModel.orderRespLiveData.observe(this, Observer {
            mDlgUtil.hideProgressDialog()
            // The pay channel is read from paywayLiveData when the order arrives, not when it was
            // requested; any other payway value launches nothing.
            it?.let{ it ->
                if(rechargeViewModel.paywayLiveData.value == PayConstant.PAY_TYPE_ALI_PAY_APP) {
                    mDlgUtil.showProgressDialog("正在打开支付宝")
                    AliPayUtil(this).pay(this, it.alipayUrl!!)
                }else if(rechargeViewModel.paywayLiveData.value == PayConstant.PAY_TYPE_WE_CHAT_APP){
                    mDlgUtil.showProgressDialog("正在打开微信")
                    WxManager.getInstance().pay(it.payMap!!)
                }
            }
        })

        rechargeViewModel.paySuccessLiveData.observe(this, Observer {
            // A null value counts as failure like false; that branch hides the dialog, toasts and
            // leaves the activity open.
            if (it != null && it){
                mDlgUtil.hideProgressDialog()
                finish()
            }else{
                mDlgUtil.hideProgressDialog()
                toast("支付失败")
            }
        })

        rechargeViewModel.paywayLiveData.observe(this, Observer {
            // Any value other than Alipay, including null, marks WeChat as chosen, so exactly one
            // of the two icons always looks selected.
            if(it != null && it == PayConstant.PAY_TYPE_ALI_PAY_APP){
                selectPayway(findViewById<IconTextView>(R.id.icAliCheck))
                unSelectPayway(findViewById<IconTextView>(R.id.icWechatCheck))
            }else{
                selectPayway(findViewById<IconTextView>(R.id.icWechatCheck))
                unSelectPayway(findViewById<IconTextView>(R.id.icAliCheck))
            }
        })
    }

    private fun initView() {
        mDlgUtil = ProgressDlgUtils(this)
        findViewById<TextView>(R.id.tvRecharge).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llAlipay).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llWechat).setOnClickListener(this)

        findViewById<IconTextView>(R.id.iconInfo).setOnClickListener (this)

        // Starts empty; the chargeInfoLiveData observer fills it once recharge() returns.
        adapter = RechargeAdapter(this, ArrayList())
        findViewById<RecyclerView>(R.id.rvList)!!.adapter = adapter
        findViewById<RecyclerView>(R.id.rvList)!!.layoutManager = GridLayoutManager(this, 2)
        adapter.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                selectItem(position)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean {
                return false
            }
        })

        //do request
        rechargeViewModel.recharge()
    }

    /**
     * Sets select on the tapped row only and clears every other row. For example, tapping position
     * 1 in a 4-item list leaves select true at index 1 and false at 0, 2 and 3. This keeps
     * selectRechargeCode unambiguous.
     */
    private fun selectItem(position: Int) {
        val size = adapter.datas.size
        for (i in 0 until size) {
            adapter.datas[i].select = i == position
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Swaps the icon-font glyph and colour to show the checked state; unSelectPayway reverses
     * both.
     */
    private fun selectPayway(tv: TextView) {
        tv.setText(resources.getString(R.string.icon_checkbox_active))
        tv.setTextColor(Color.parseColor("#26C541"))
    }

    private fun unSelectPayway(tv: TextView) {
        tv.setText(resources.getString(R.string.icon_radio))
        tv.setTextColor(Color.parseColor("#DCDCDC"))
    }

    /**
     * Tapping a pay-channel row only writes paywayLiveData; the icons update through its observer,
     * not here.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.tvRecharge) {
            val checkBox = findViewById<CheckBox>(R.id.checkbox)
            if (!checkBox.isChecked) {
                toast("请同意《充值说明》")
                return
            }
        } else if (id == R.id.iconInfo){
            ModuleManager.getInstance().powerModule!!.openToolWeb(PowerConstant.WEB_BASE_URL + "common/pay", "充值说明", true)
        } else if (id == R.id.tvUserProtocol){
            ModuleManager.getInstance().powerModule!!.gotoUserAgreement()
        }else if (id == R.id.llAlipay){
            rechargeViewModel.paywayLiveData.value = PayConstant.PAY_TYPE_ALI_PAY_APP
        }else if (id == R.id.llWechat){
            rechargeViewModel.paywayLiveData.value =  PayConstant.PAY_TYPE_WE_CHAT_APP
        }else if (id == R.id.btnRecharge){
            payOk()
        }
    }

    /**
     * Requires the agreement checkbox and an amount tapped through selectItem before showing the
     * dialog.
     */
    private fun payOk() {
        val checkBox = findViewById<CheckBox>(R.id.checkbox)
        if (!checkBox.isChecked) {
            toast(R.string.alert_uncheck_pay_protocol)
            return
        }
        val rechargeCode = selectRechargeCode ?: return toast("请选择充值金额")

        mDlgUtil.showProgressDialog("进行中")

        rechargeViewModel.doRecharge(rechargeCode)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides any open progress dialog so it is not left attached to a destroyed window.
        mDlgUtil.hideProgressDialog()
    }

    companion object {
        const val ROUTE_PATH = "recharge"
    }
}
