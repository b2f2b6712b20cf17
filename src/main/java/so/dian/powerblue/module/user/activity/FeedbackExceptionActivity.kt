/*
 * Shows the fault options fetched for a device type and lets the user pick one. Once Bluetooth
 * permissions are granted, it submits the phone number, comment, device number and chosen option
 * id through ExceptionViewModel. Results come back through LiveData observers. The option list
 * refills the one mDataList that backs the adapter, and errors hide the progress dialog and show a
 * toast. A submit response either triggers a command-based close of the device or hands off to the
 * power module and finishes, and a finish flag also closes the screen. On destroy, any BLE
 * connection is closed.
 */
package so.dian.powerblue.module.user.activity

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText

import com.alibaba.fastjson.JSONObject
import com.tbruyelle.rxpermissions2.RxPermissions

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.home.timer.GlobalTimer
import so.dian.powerblue.module.user.adapter.ExceptionListAdapter
import so.dian.powerblue.module.user.viewmodel.ExceptionViewModel
import so.dian.powerblue.vo.FeedbackText

class FeedbackExceptionActivity : ToolbarActivity() {

    companion object {

        private const val TAG = "FeedbackExceptionAc"
        val ROUTE_PATH: String = "feedback_exception"
    }

    /**
     * Read from the "deviceNo" intent extra; submit() sends nothing while it is null.
     */
    private var mDeviceNo: String? = null
    /**
     * Read from the "deviceType" extra; it chooses which option list is requested and how a
     * successful submit is followed up.
     */
    private var mDeviceType: Int = 0
    private var viewModel: ExceptionViewModel? = null
    /**
     * The same instance is handed to the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private var mDataList: ArrayList<FeedbackText>? = null
    private var mErrorListAdapter: ExceptionListAdapter? = null
    private var handler: Handler? = null
    private var mDlgUtil: ProgressDlgUtils? = null
    /**
     * Id of the selected option; each tap on submit recomputes it.
     */
    private var mId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_exception)
        setToolbar(R.id.toolBar)

        // Scoped to this activity through ViewModelProviders, so the view model outlives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(ExceptionViewModel::class.java)
        val bundle = intent.extras
        handler = Handler()
        mDeviceNo = bundle.getString("deviceNo")
        mDeviceType = bundle.getInt("deviceType")
        // initViews must run before observerData because the error observer dereferences mDlgUtil;
        // observers are registered before the request so the response is delivered to them.
        initViews()
        observerData()
        viewModel?.requestExceptionList(mDeviceType)
        // Stops the shared GlobalTimer on creation; nothing in this class restarts it.
        GlobalTimer.getInstance().stop()
    }

    private fun initViews() {
        mDlgUtil = ProgressDlgUtils(activity)
        val btSubmit = findViewById<Button>(R.id.btSubmit)
        btSubmit.setOnClickListener {
            // If no list has arrived yet, the tap does nothing; with no selection, mId ends up
            // null and submit() sends nothing.
            mId = 0
            if (mDataList == null) {
                return@setOnClickListener
            }
            mId = mErrorListAdapter?.selectOption?.id

            submitException()
        }
    }

    private fun observerData() {
        viewModel?.exceptionListLiveData?.observe(this, object : Observer<List<FeedbackText>> {
            override fun onChanged(t: List<FeedbackText>?) {
                if (mDataList == null) {
                    mDataList = ArrayList()
                }

                if (mErrorListAdapter == null) {
                    // Built only on the first delivery, wrapping mDataList.
                    mErrorListAdapter = ExceptionListAdapter(activity, mDataList!!)
                    mErrorListAdapter?.setOnItemClickListener(null)

                    findViewById<RecyclerView>(R.id.rvError).adapter = mErrorListAdapter
                    findViewById<RecyclerView>(R.id.rvError).layoutManager = LinearLayoutManager(this@FeedbackExceptionActivity,
                            LinearLayoutManager.VERTICAL, false)
                }

                // A null delivery leaves the list empty; the adapter is then told to redraw
                // everything.
                mDataList!!.clear()
                if (t != null) {
                    mDataList!!.addAll(t)
                }

                mErrorListAdapter!!.notifyDataSetChanged()
            }
        })

        viewModel?.errorLiveData?.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                // Hides the dialog shown by submit() so a failed request does not leave it
                // spinning.
                mDlgUtil!!.hideProgressDialog()
                toast(t!!)
            }
        })

        viewModel?.submitLiveData?.observe(this, object : Observer<JSONObject> {
            override fun onChanged(t: JSONObject?) {
                // 设备类型 16、19 需要通过指令关闭设备
                if (mDeviceType == 16 || mDeviceType == 19) {
                    // If the response is null or lacks cmd or mac, nothing further happens here
                    // and the progress dialog stays shown.
                    val cmdType = t?.getIntValue("cmdType")
                    val cmd = t?.getString("cmd")
                    val mac = t?.getString("mac")
                    if (cmdType == null || cmd == null || mac == null) {
                        return
                    }
                    viewModel?.closeDeviceByCmd(mDeviceNo!!, mac, cmd, cmdType)
                } else {
                    val powerModule = ModuleManager.getInstance().getPowerModule()
                    // Other device types hand off to the power module with argument 2 and close
                    // this screen.
                    powerModule?.gotoReturnCommit(2)
                    setResult(RESULT_OK)
                    finish()
                }
            }
        })

        viewModel?.finishFlagLiveData?.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                // Only true closes the screen; false leaves it open.
                if (t!!) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        })
    }

    private fun submitException() {

        // RxPermissions emits a single boolean that is true only when both Bluetooth permissions
        // are granted; on denial nothing is submitted and no message appears.
        val rxPermission = RxPermissions(this)
        rxPermission
                .request(Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN)
                .subscribe { granted ->
                    if (granted!!) {
                        submit()
                    }
                }

    }

    private fun submit() {
        // Phone and comment are sent as typed and may be empty; only the device number and option
        // id are required.
        if (mDeviceNo != null && mId != null) {
            mDlgUtil!!.showProgressDialog("进行中")
            viewModel?.submit(findViewById<EditText>(R.id.etPhone).text.toString(), findViewById<EditText>(R.id.editComment).text.toString(), mDeviceNo!!, mId!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the dialog if the screen is destroyed while a submission is still in progress.
        mDlgUtil!!.hideProgressDialog()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 蓝牙 BLE 接口需要 API 18 及以上
            BluetoothManager.getInstance().closeConnectAndRemoveListener()
        }
    }
}
