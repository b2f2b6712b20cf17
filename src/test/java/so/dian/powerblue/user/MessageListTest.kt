/*
 * Checks the message list: it loads in pages from 20 to 23 entries, a tapped message is marked
 * read and opens its url, and both kinds of refresh go back to page one. openMessages() reaches
 * the list by tapping the fourth cell of the user screen's grid. It then builds
 * MessageListActivity from the started intent and returns its flContent container. The tests find
 * the RecyclerListView and its inner RecyclerView inside that container with find().
 */
package so.dian.powerblue.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.framework.recyclerview.RecyclerListView
import so.dian.framework.user.UserManager
import so.dian.powerblue.R
import so.dian.powerblue.module.user.activity.MessageListActivity
import so.dian.powerblue.vo.UserMsg
import so.dian.powerblue.waitFor
import standin.StandinServer

/** The message list from the user screen: paged, a tap marks an unread message read and opens its url. */
@RunWith(RobolectricTestRunner::class)
class MessageListTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun View.find(cls: Class<*>): View? {
        // Depth-first search: returns this view if it matches, otherwise the first matching
        // descendant in child order, or null when none matches.
        if (cls.isInstance(this)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(cls)?.let { return it }
        return null
    }

    private fun RecyclerView.row(pos: Int): View {
        // Scrolling first means a row below the first screen, such as position 20, is among those
        // bound by the fixed-size layout that follows.
        scrollToPosition(pos)
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The signed-in user's message list, opened from the user screen's grid: its content view. */
    private fun openMessages(): ViewGroup {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        // Position 3 of rvService opens the messages, the fourth entry in the list the grid test
        // expects.
        openUser().findViewById<RecyclerView>(R.id.rvService).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val screen = Robolectric.buildActivity(MessageListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        return screen.findViewById(R.id.flContent)
    }

    @Test
    fun messagesLoadByPageAndATapReadsAndOpensOne() {
        val content = openMessages()
        @Suppress("UNCHECKED_CAST") val messages = content.find(RecyclerListView::class.java) as RecyclerListView<UserMsg>
        val list = content.find(RecyclerView::class.java) as RecyclerView

        waitFor { messages.dataList.size == 20 }
        // Laying out position 20, one past the 20 loaded messages, is what brings in the next page
        // and raises the total to 23.
        list.row(20)
        waitFor { messages.dataList.size == 23 }
        // The last entry after paging must be MSG0023, so the second page is appended after the
        // first.
        assertEquals("MSG0023", messages.dataList.last().msgId)

        list.row(1).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The tapped message's status in the list data must change to STATUS_READED once the next
        // screen starts.
        assertEquals(UserMsg.STATUS_READED, messages.dataList[1].status)
        // The url for row 1 is the server base plus h5/msg/2.
        assertEquals(StandinServer.baseUrl + "h5/msg/2", shadowOf(app).nextStartedActivity.getStringExtra("url"))
    }

    /** A pull to refresh while the next page loads, and one after the list left its window and came back, each reload page one. */
    @Test
    fun aRefreshDuringPagingOrAfterReattachingReloadsPageOne() {
        val content = openMessages()
        @Suppress("UNCHECKED_CAST") val messages = content.find(RecyclerListView::class.java) as RecyclerListView<UserMsg>
        val list = content.find(RecyclerView::class.java) as RecyclerView
        waitFor { messages.dataList.size == 20 }

        list.row(20)
        // The refresh fires right after the next page was requested, so both loads overlap.
        messages.refreshList!!.onRefresh()
        waitFor { messages.dataList.size == 23 }
        // After the overlap the list must still hold 23 entries with MSG0001 first.
        assertEquals("MSG0001", messages.dataList.first().msgId)

        // Removing the list and re-adding it through attachToParent takes it out of its window and
        // back before the next refresh.
        content.removeView(messages)
        messages.attachToParent(content)
        messages.refreshList!!.onRefresh()
        // This refresh must cut the list back to the 20 entries of page one.
        waitFor { messages.dataList.size == 20 }
    }
}
