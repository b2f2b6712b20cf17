/*
 * Shows the detail of one charging order. onCreate reads an order type and order number from the
 * launching intent and asks ChargeDetailViewModel to load the order; observeData then passes each
 * non-null ChargeDetail from its LiveData to initView. initView adds one left/right text row per
 * cost entry and per usage entry, draws the order amount in a colour that depends on whether the
 * current user is a member, and picks a status label and icon from the order status. The type
 * extra is read again inside initView, so both steps depend on the same intent. initTopText and
 * initBottomText only style the rows of the two lists.
 */
package so.dian.powerblue.module.charge.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.javalong.richtext.RichText

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.user.UserManager
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.constant.OrderStatus
import so.dian.powerblue.module.charge.viewmodel.ChargeDetailViewModel
import so.dian.powerblue.vo.ChargeDetail
import so.dian.powerblue.vo.ChargeDetailItem

class ChargeDetailActivity : ToolbarActivity() {

    companion object {
        const val ROUTE_PATH = "charge_detail"
    }

    /**
     * Set in onCreate before observeData and requestOrderDetail use it; reading it earlier throws
     * because it is lateinit.
     */
    lateinit var viewModel: ChargeDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge_detail)
        setToolbar(R.id.toolbar)
        // Must run before observeData, since both the observer and the request go through this
        // instance.
        viewModel = ViewModelProviders.of(this).get(ChargeDetailViewModel::class.java)
        observeData()

        // A missing "type" extra reads as 0, which initView treats like any value other than 1,
        // that is, as a finished order.
        val orderType = intent.getIntExtra("type",0)
        val orderNo = intent.getStringExtra("orderNo")

        // The loaded order does not come back from this call; it arrives through
        // chargeDetailLiveData and reaches initView via the observer.
        viewModel.requestOrderDetail(orderType , orderNo)
    }

    fun observeData() {
        viewModel.chargeDetailLiveData.observe(this , object : Observer<ChargeDetail> {        //当数据请求回来时
            override fun onChanged(it: ChargeDetail?) {
                // Null emissions are skipped, so the screen keeps what it already shows.
                if (it != null) {
                    initView(it)
                }
            }
        })
    }

    /**
     * Rows are appended to llTopDetail and llBottomDetail without removing existing children
     * first, so each call adds another full set.
     */
    fun initView(chargeDetail: ChargeDetail) {
        chargeDetail.cost?.let { item->                                   //费用详情costList
                for (i in 0..item.size-1){
                    //首先用LayoutInflater解析器,去加载控件对应的layout文件
                    val itemTopView = LayoutInflater.from(this).inflate(R.layout.item_text_left_right , null)
                    val tvLeft = itemTopView.findViewById<TextView>(R.id.tvLeft)
                    tvLeft.text = item[i].name
                    val tvRight = itemTopView.findViewById<TextView>(R.id.tvRight)
                    // Only the value is parsed as HTML, so it may carry markup, while the name is
                    // shown as plain text.
                    tvRight.text = Html.fromHtml(item[i].value)

                    val leftTextView = itemTopView.findViewById<TextView>(R.id.tvLeft)
                    // Both sides of a row get the same red flag, so a flagged entry is red on the
                    // left and right.
                    initTopText(leftTextView , item[i].red)

                    val rightTextView = itemTopView.findViewById<TextView>(R.id.tvRight)
                    initTopText(rightTextView , item[i].red)

                    // Each inflated row is attached here, in list order, after the layout's own
                    // children.
                    val llParent = findViewById<LinearLayout>(R.id.llTopDetail)
                    llParent.addView(itemTopView)
                }

        }

        // Usage rows reuse the cost row layout and differ only in the styling applied by
        // initBottomText.
        chargeDetail.usage?.let { item->                                  //使用详情usageList
                for (i in 0..item.size-1){
                    val itemBottomView = LayoutInflater.from(this).inflate(R.layout.item_text_left_right , null)
                    val tvLeft = itemBottomView.findViewById<TextView>(R.id.tvLeft)
                    tvLeft.text = item[i].name
                    val tvRight = itemBottomView.findViewById<TextView>(R.id.tvRight)
                    tvRight.text = Html.fromHtml(item[i].value)

                    val leftTextView = itemBottomView.findViewById<TextView>(R.id.tvLeft)
                    initBottomText(leftTextView , item[i].red)

                    val rightTextView = itemBottomView.findViewById<TextView>(R.id.tvRight)
                    initBottomText(rightTextView , item[i].red)

                    val llParent = findViewById<LinearLayout>(R.id.llBottomDetail)
                    llParent.addView(itemBottomView)
                }
        }
        // For an orderAmount of 12.5 this gives "12.5元" with length 5. The fontSize span then runs
        // from 4 to 5 and covers only the final currency character, while the colour span covers
        // the whole string.
        val strPrice = "${chargeDetail.orderAmount}元"
        //根据用户信息判断是否是会员
        if (UserManager.getInstance().userInfo.isMember) {
            val ivBgMember = findViewById<ImageView>(R.id.ivBgMember)
            ivBgMember.visibility = View.VISIBLE
            val builder = RichText.Builder(this)
                    .foreColor(0 , strPrice.length, Color.parseColor("#FFFFFF"))
                    .fontSize(strPrice.length - 1, strPrice.length ,resources.getDimension(R.dimen.y14).toInt())
                    .text(strPrice)
            val tvPrice = findViewById<TextView>(R.id.tvPrice)
            builder.build(tvPrice)
        } else {
            val ivBgMember = findViewById<ImageView>(R.id.ivBgMember)
            ivBgMember.visibility = View.GONE
            val builder = RichText.Builder(this)
                    .foreColor(0 , strPrice.length, Color.parseColor("#1A1A1A"))
                    .fontSize(strPrice.length - 1, strPrice.length ,resources.getDimension(R.dimen.y14).toInt())
                    .text(strPrice)
            val tvPrice = findViewById<TextView>(R.id.tvPrice)
            builder.build(tvPrice)
        }

        //根据传递过来的type不同,进行显示
        if (intent.getIntExtra("type",0 ) == 1) {   //正在充电的订单
            // A status not listed leaves tvStatus and icStatus as the layout defined them.
            when(chargeDetail.status) {             //Icon Status 根据不同的充电status对应显示不同的状态

                OrderStatus.Pause -> {
                    val tvState = findViewById<TextView>(R.id.tvStatus)
                    tvState.text = "计费暂停"
                    val icStatus = findViewById<IconTextView>(R.id.icStatus)
                    icStatus.setText(R.string.ic_status_pause)
                }
                OrderStatus.Ing -> {
                    val tvState = findViewById<TextView>(R.id.tvStatus)
                    tvState.text = "计费中"
                    val icStatus = findViewById<IconTextView>(R.id.icStatus)
                    icStatus.setText(R.string.ic_status_ing)
                }
                OrderStatus.UnPay -> {
                    val tvState = findViewById<TextView>(R.id.tvStatus)
                    tvState.text = "待支付"
                    val icStatus = findViewById<IconTextView>(R.id.icStatus)
                    icStatus.setText(R.string.ic_status_unpay)
                }

                OrderStatus.Payed -> {
                    val tvState = findViewById<TextView>(R.id.tvStatus)
                    tvState.text = "已支付"
                    val icStatus = findViewById<IconTextView>(R.id.icStatus)
                    icStatus.setText(R.string.ic_status_payed)
                    // Only the paid and refunded states recolour the icon. The other states keep
                    // its existing colour.
                    icStatus.setTextColor(Color.parseColor("#DDBC6F"))
                }

                OrderStatus.Refund -> {
                    val tvState = findViewById<TextView>(R.id.tvStatus)
                    tvState.text = "已退款"
                    val icStatus = findViewById<IconTextView>(R.id.icStatus)
                    icStatus.setText(R.string.ic_status_refund)
                    icStatus.setTextColor(Color.parseColor("#FF5E45"))
                }
            }
        } else {          //已完成的订单
            // For finished orders only statuses 2 (paid) and 3 (refunded) change the display.
            when(chargeDetail.status) {                //Icon Status 根据不同的充电status对应显示不同的状态
                OrderStatus.DesktopPayed -> {
                    val tvState = findViewById<TextView>(R.id.tvStatus)
                    tvState.text = "已支付"
                    val icStatus = findViewById<IconTextView>(R.id.icStatus)
                    icStatus.setText(R.string.ic_status_payed)
                    icStatus.setTextColor(Color.parseColor("#DDBC6F"))
                }
                OrderStatus.DesktopRefund -> {
                    val tvState = findViewById<TextView>(R.id.tvStatus)
                    tvState.text = "已退款"
                    val icStatus = findViewById<IconTextView>(R.id.icStatus)
                    icStatus.setText(R.string.ic_status_refund)
                    icStatus.setTextColor(Color.parseColor("#FF5E45"))
                }
            }
        }
    }

    /**
     * Styles one side of a cost row: y14 size, right-aligned, red when the entry is flagged and
     * dark otherwise.
     */
    fun initTopText(tv : TextView , red : Boolean) {
        // COMPLEX_UNIT_PX is needed because getDimension already returns pixels; the default sp
        // unit would scale the size again.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.y14))
        tv.gravity = Gravity.RIGHT
        if (red) {
            tv.setTextColor(Color.parseColor("#FF5E45"))
        } else {
            tv.setTextColor(Color.parseColor("#1A1A1A"))
        }
    }

    /**
     * Same as initTopText but for usage rows, with the smaller y12 size and a lighter grey for
     * unflagged entries.
     */
    fun initBottomText(tv : TextView , red : Boolean) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.y12))
        tv.gravity = Gravity.RIGHT
        if (red) {
            tv.setTextColor(Color.parseColor("#FF5E45"))
        } else {
            tv.setTextColor(Color.parseColor("#777777"))
        }
    }

}
