/*
 * Shows the user's messages as a paged, refreshable list inside the screen's content frame, using
 * an anonymous RecyclerListView that supplies the request parameters, item type, adapter and empty
 * view. Tapping an unread message first marks it read on the server, then updates the row and
 * opens its link. Tapping a read message opens its link at once. On creation the list starts
 * loading, and a separate request marks every message read on the server without changing the
 * local rows.
 */
package so.dian.powerblue.module.user.activity

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper
import com.zhy.adapter.recyclerview.CommonAdapter

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.recyclerview.DefaultEmptyView
import so.dian.framework.recyclerview.RecyclerListView
import so.dian.powerblue.R
import so.dian.powerblue.api.ServerApi
import so.dian.powerblue.module.user.adapter.MessageAdapter
import so.dian.powerblue.vo.UserMsg

class MessageListActivity : ToolbarActivity() {

    companion object {
        const val ROUTE_PATH = "message_list"
    }


    /**
     * Created in onCreate and handed to the list through getEmptyView, so its text shows when no
     * messages load.
     */
    private var mEmptyView: DefaultEmptyView? = null
    private var messageListView: RecyclerListView<UserMsg>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_list)
        setToolbar(R.id.toolBar)
        mEmptyView = DefaultEmptyView(this)
        mEmptyView?.setText("暂无消息")
        messageListView = object: RecyclerListView<UserMsg>(this) {
            override fun getRequestParams(): JSONObject {
                val params = JSONObject()
                // Asks for the page after currentPage, so a currentPage of 0 requests page 1.
                params["page"] = currentPage + 1
                return params
            }

            override fun getRequestUrl(): String {
                return "1.0/user/msgList"
            }

            override fun getRequestClass(): Class<UserMsg> {
                return UserMsg::class.java
            }

            override fun needLastDivider(): Boolean {
                return false
            }

            override fun getEmptyView(): View? {
                return mEmptyView
            }

            override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
                // The position indexes dataList directly.
                val userMsg = dataList[position]
                if (userMsg.status == UserMsg.STATUS_UNREAD) {
                    // 阅读消息

                    val serverApi = RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                    // msgId must be non-null or the call throws. The status and link change only
                    // after the server responds with success. The error handler is empty, so a
                    // failed call leaves the row unread and opens nothing.
                    serverApi.readMsg(userMsg.msgId!!)
                            .subscribe({
                                userMsg.status = UserMsg.STATUS_READED
                                // Redraws all rows so the new read state shows.
                                notifyDataSetChanged()
                                if (!TextUtils.isEmpty(userMsg.url)) {
                                    val powerModule = ModuleManager.getInstance().powerModule
                                    powerModule?.openUrl(userMsg.url!!)
                                }
                            }) {

                            }
                } else {
                    // Read messages skip the server call. A null or empty url opens nothing, and
                    // so does a missing power module.
                    if (!TextUtils.isEmpty(userMsg.url)) {
                        val powerModule = ModuleManager.getInstance().powerModule
                        powerModule?.openUrl(userMsg.url!!)
                    }
                }
            }

            override fun newAdapter(dataList: List<UserMsg>): CommonAdapter<UserMsg> {
                return MessageAdapter(context, dataList);
            }
        }

        // Places the list in the flContent frame, then starts the first load.
        messageListView?.attachToParent(findViewById<ViewGroup>(R.id.flContent))
        messageListView!!.beginRefreshing()

        // 一键已阅所有消息
        readAllMsg()
    }

    /**
     * Both results are ignored, and rows already loaded keep their unread status, so tapping them
     * still calls readMsg.
     */
    private fun readAllMsg() {
        val serverApi = RetrofitHelper.getInstance().getApi(ServerApi::class.java)
        serverApi.readAllMsg()
                .subscribe({

                }) {

                }
    }

}
