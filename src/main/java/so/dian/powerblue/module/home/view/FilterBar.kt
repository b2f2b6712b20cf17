/*
 * Builds a filter bar: a row of tab headers, one per FilterInfo, each of which opens its own panel
 * inside rlFilterFeature. fillDateToPop is the entry point. Its first call builds the headers with
 * initTopView and the panels with initPopWindow, and later calls refill the existing adapters in
 * place. Header clicks go through onClick to collapseMenu and toggleIndex, which share
 * selectIndex, the open tab or -1. Picking an item closes the panel through clickItem and reports
 * the tab index, parent item and child item to OnFilterSelectListener.
 */
package so.dian.powerblue.module.home.view

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import kotlinx.android.synthetic.main.view_filter_bar.view.*
import so.dian.framework.recyclerview.DividerItemDecoration
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R
import so.dian.powerblue.module.home.adapter.FilterAdapter
import so.dian.powerblue.vo.FilterInfo
import so.dian.powerblue.vo.FilterItem

/**
 * 顶部筛选条
 */
class FilterBar : FrameLayout, View.OnClickListener {

    /**
     * Colors for the open and closed states of a header's label and icon; initTopView writes the
     * same closed hex value directly.
     */
    private val selectColor = Color.parseColor("#26C541")
    private val unSelectColor = Color.parseColor("#909090")
    /**
     * Parallel arrays indexed by tab position, sized to the FilterInfo count on the first fill and
     * null before that.
     */
    private var popView: Array<View?>? = null
    protected var llItem: Array<LinearLayout?>? = null
    protected var tvName: Array<TextView?>? = null
    protected var icToggle: Array<IconTextView?>? = null
    /**
     * Position of the tab whose panel is showing, or -1 when none is open; clickItem and
     * toggleIndex read and reset it.
     */
    private var selectIndex = -1
    private var onFilterSelectListener: OnFilterSelectListener? = null
                private set

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    /**
     * Inflates view_filter_bar into this FrameLayout, which supplies llFilterTop and
     * rlFilterFeature; headers are added only once data arrives.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_filter_bar, this)
    }

    override fun onClick(view: View) {

        // The header's child position equals its index in tvName, icToggle and popView, because
        // initTopView adds one header per FilterInfo in order.
        val index = llFilterTop.indexOfChild(view)
        // Every other header is reset first so at most one shows as open. For example, with tab 1
        // open and tab 2 clicked, tab 1 loses its selected color and tab 2 is toggled open.
        for (i in 0 until llFilterTop.childCount) {
            if (i != index) {
                collapseMenu(i, tvName!![i]!!, icToggle!![i]!!)
            }
        }
        toggleIndex(index, tvName!![index]!!, icToggle!![index]!!)
    }

    /**
     * The label is recolored only for the currently open tab, while the icon always returns to the
     * expand glyph; selectIndex is left unchanged.
     */
    private fun collapseMenu(index: Int, tv: TextView, ic: IconTextView) {
        if (index == selectIndex) {
            tv.setTextColor(unSelectColor)
        }
        ic.setTextColor(unSelectColor)
        ic.text = getResources().getString(R.string.ic_common_expand)
    }

    private fun toggleIndex(index: Int, tv: TextView, ic: IconTextView) {
        // Cleared first because the container holds one panel at a time, and a view cannot be
        // added while it still has a parent.
        rlFilterFeature.removeAllViews()
        // Clicking the already open tab closes it; clicking any other tab swaps its panel in.
        if (selectIndex == index) {
            rlFilterFeature.visibility = View.GONE
        } else {
            rlFilterFeature.visibility = View.VISIBLE
            rlFilterFeature.addView(popView!![index])
        }
        if ( selectIndex == index) {
            selectIndex = -1
            tv.setTextColor(unSelectColor)
            ic.setTextColor(unSelectColor)
            ic.text = getResources().getString(R.string.ic_common_expand)
        } else {
            selectIndex = index
            tv.setTextColor(selectColor)
            ic.setTextColor(selectColor)
            ic.text = getResources().getString(R.string.ic_common_collapse)
        }
    }

    private fun hideAllPopWindow() {
        rlFilterFeature.removeAllViews()
        rlFilterFeature.visibility = View.GONE
    }

    /**
     * Two-column mode needs at least one value and isHasSubTabs set; a null or empty values list
     * means a single list.
     */
    private fun checkFilterIsTwo(info: FilterInfo?): Boolean {
        if (info != null && info.values != null && info.values!!.size > 0) {
            return info.isHasSubTabs
        }
        return false
    }

    var isFilledData = false
                private set
    /**
     * Builds on the first call, or while popView is still null, and refreshes on later calls. A
     * null or empty first call leaves popView null, so the next call builds again.
     */
    fun fillDateToPop(filterInfos: List<FilterInfo>?) {

        if ( !isFilledData || popView == null ) {
            isFilledData = true
            if ( filterInfos != null && filterInfos.size > 0 ) {

                popView = arrayOfNulls(filterInfos.size)
                // initTopView must run before initPopWindow, which writes header names into
                // tvName.
                initTopView(filterInfos)
                for ( i in 0 until filterInfos.size ) {
                    if ( popView!![i] == null ) {
                        initPopWindow(i, filterInfos.get(i))
                    }
                }
            }
        } else if ( filterInfos != null ) {

            // A refresh covers only min(new size, existing panels); tabs are never added or
            // removed here, so 3 panels and 5 new infos refresh only 3.
            for (i in 0 until minOf(filterInfos.size, popView!!.size) ) {

                // Reuses the adapters created in initPopWindow and mutates their lists in place,
                // which relies on those lists being the ArrayLists built there.
                val leftAdapter: FilterAdapter = (popView!![i]!!.findViewById(R.id.rvLeft) as RecyclerView).adapter as FilterAdapter
                val rightRvItem = (popView!![i]!!.findViewById(R.id.rvRight) as RecyclerView)

                val leftDataList = leftAdapter.dataList as ArrayList<FilterItem>
                leftDataList.clear()
                leftDataList.addAll(filterInfos[i].values!!)
                leftAdapter.notifyDataSetChanged()


                // Only two-column tabs have a right adapter. The right list is refilled from the
                // subTabs of the left item flagged isSelected, and stays empty when no item is
                // flagged.
                if ( rightRvItem.adapter != null) {
                    val rightAdapter: FilterAdapter = rightRvItem.adapter as FilterAdapter
                    val rightDataList = rightAdapter.dataList as ArrayList<FilterItem>
                    rightDataList.clear()
                    if ( filterInfos[i].isHasSubTabs) {
                        val rightFilter: FilterItem? = getSelectedFilterItem(filterInfos[i])
                        if ( rightFilter != null && rightFilter.subTabs != null ) {
                            rightDataList.addAll(rightFilter.subTabs!!)
                        }
                    }
                    rightAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Returns the first value whose isSelected is true, or null for a null info or when no value
     * matches.
     */
    private fun getSelectedFilterItem(info: FilterInfo?): FilterItem? {
        if ( info == null ) {
            return null
        }
        for ( item: FilterItem in info.values!! ) {
            if (item.isSelected == true) {
                return item
            }
        }
        return null
    }

    /**
     * Rebuilds the header row from scratch. Each header is a weight-1 LinearLayout, so all headers
     * share the width equally, and clicks go to onClick. Labels are filled later by initPopWindow.
     */
    private fun initTopView(filterInfos: List<FilterInfo>?) {

        if ( filterInfos == null || filterInfos.size == 0 ) {
            return
        }
        llFilterTop.removeAllViews()
        llItem = arrayOfNulls<LinearLayout>(filterInfos.size)
        icToggle = arrayOfNulls<IconTextView>(filterInfos.size)
        tvName = arrayOfNulls<TextView>(filterInfos.size)
        for ( i in 0 until filterInfos.size ) {
            llItem!![i] = LinearLayout(context)
            llItem!![i]!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
            llItem!![i]!!.gravity = Gravity.CENTER
            tvName!![i] = TextView(context)
            icToggle!![i] = IconTextView(context)
            tvName!![i]!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.y14))
            tvName!![i]!!.setTextColor(Color.parseColor("#909090"))

            icToggle!![i]!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.y10))
            icToggle!![i]!!.text = getResources().getString(R.string.ic_common_expand)
            icToggle!![i]!!.setTextColor(Color.parseColor("#909090"))
            icToggle!![i]!!.setPadding(getResources().getDimension(R.dimen.y5).toInt(), 0, 0 , 0)

            llItem!![i]!!.addView(tvName!![i])
            llItem!![i]!!.addView(icToggle!![i])
            llItem!![i]!!.setOnClickListener(this)

            llFilterTop.addView(llItem!![i])

        }
    }

    private fun initPopWindow(index: Int, info: FilterInfo) {

        val leftDataList: MutableList<FilterItem> = ArrayList()
        val rightDataList: MutableList<FilterItem> = ArrayList()

        // Not attached here; toggleIndex adds the panel to rlFilterFeature only when its tab
        // opens.
        popView!![index] = LayoutInflater.from(context).inflate(R.layout.pop_filter, rlFilterFeature, false)
        // Tapping the panel's root area closes this tab.
        popView!![index]!!.findViewById<View>(R.id.ll_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickItem(index)
            }

        })

        val leftRvItem = popView!![index]!!.findViewById(R.id.rvLeft) as RecyclerView
        leftRvItem.setLayoutManager(LinearLayoutManager(context))

        val rightRvItem = popView!![index]!!.findViewById(R.id.rvRight) as RecyclerView
        rightRvItem.setLayoutManager(LinearLayoutManager(context))

        val llContainer = popView!![index]!!.findViewById(R.id.llContainer) as LinearLayout

        // A single list gets a white background and a hidden right column; the left list holds all
        // values.
        if ( !checkFilterIsTwo(info)) {

            rightRvItem.visibility = View.GONE
            llContainer.setBackgroundColor(Color.parseColor("#ffffff"))

            if ( info.values != null ) {
                leftDataList.addAll(info.values!!)
            }


        } else {

            llContainer.setBackgroundColor(Color.parseColor("#f5f5f5"))
            rightRvItem.visibility = View.VISIBLE

            //初始化左列表
            if ( info.values != null ) {
                leftDataList.addAll(info.values!!)
            }
            //初始化右列表
            if ( info.values!![0].subTabs != null && info.values!![0].subTabs!!.size > 0) {
                rightDataList.addAll(info.values!![0].subTabs!!)
            }
        }

        // 0: single list, 1: left list of two, 2: right list of two
        val topAdapter = FilterAdapter(getContext(), leftDataList, if (checkFilterIsTwo(info)) 1 else 0)
        // Adapter mode is 1 for the left column of two and 0 for a single list.
        leftRvItem.adapter = topAdapter


        if ( checkFilterIsTwo(info)) {
            val bottomAdapter = FilterAdapter(getContext(), rightDataList, 2)
            rightRvItem.adapter = bottomAdapter
            rightRvItem.addItemDecoration(DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))

            // A left item without subTabs closes the panel and is reported with no child. An item
            // with subTabs keeps the panel open, and either way the right list is replaced with
            // that item's subTabs.
            topAdapter.setOnFilterClickListener(object : FilterAdapter.OnFilterClickListener{
                override fun onItemClick(filterItem: FilterItem) {

                    if ( filterItem.subTabs == null || filterItem.subTabs!!.size == 0 ) {
                        // selectIndex is this tab while its panel is visible, so this closes it.
                        clickItem(selectIndex)
                        if ( onFilterSelectListener != null ) {
                            onFilterSelectListener!!.onSelectFilter(index, filterItem, null)
                        }
                    }

                    rightDataList.clear()
                    if ( filterItem.subTabs != null ) {
                        rightDataList.addAll(filterItem.subTabs!!)
                    }
                    bottomAdapter.notifyDataSetChanged()

                }

            })

            // A right pick always closes the panel. Its parent is found by scanning the left list
            // and may be null.
            bottomAdapter.setOnFilterClickListener(object : FilterAdapter.OnFilterClickListener{
                override fun onItemClick(filterItem: FilterItem) {
                    clickItem(selectIndex)
                    if ( onFilterSelectListener != null ) {
                        var parentItem: FilterItem? = getParentItem(leftDataList, filterItem)
                        onFilterSelectListener!!.onSelectFilter(index, parentItem, filterItem)
                    }

                }

            })

        } else {

            // Single-list tabs get the divider on the left list, and every pick closes the panel.
            leftRvItem.addItemDecoration(DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
            topAdapter.setOnFilterClickListener(object : FilterAdapter.OnFilterClickListener{
                override fun onItemClick(filterItem: FilterItem) {
                    clickItem(selectIndex)
                    if ( onFilterSelectListener != null ) {
                        onFilterSelectListener!!.onSelectFilter(index, filterItem, null)
                    }
                }

            })

        }

        // Sets the header label; this relies on tvName having been filled by initTopView.
        tvName!![index]!!.text = info.name
    }

    /**
     * Returns the first left item whose subTabs contains the child by equals, or null when no item
     * does.
     */
    private fun getParentItem(leftDataList: MutableList<FilterItem>, child: FilterItem): FilterItem? {

        for ( item in leftDataList ) {
            if ( item.subTabs != null && item.subTabs!!.contains(child)) {
                return item
            }
        }
        return null
    }

    private fun clickItem(index: Int) {

        // A negative index means nothing is open, so the call does nothing.
        if ( index < 0 ) {
            return
        }

        // Resets the header, empties the panel container, then marks no tab open.
        collapseMenu(index, tvName!![index]!!, icToggle!![index]!!)
        hideAllPopWindow()
        selectIndex = -1
    }

    /**
     * Closes whichever panel is open; does nothing when none is open.
     */
    fun collapseFilter() {
        clickItem(selectIndex)
    }

    fun setOnFilterSelectListener(onFilterSelectListener: OnFilterSelectListener) {
        this.onFilterSelectListener = onFilterSelectListener
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The listener is dropped on detach and must be set again through
        // setOnFilterSelectListener after reattaching.
        if ( onFilterSelectListener != null ) {
            onFilterSelectListener = null
        }
    }

    /**
     * index is the tab position. For single-list picks and left leaves, parentItem is the clicked
     * item and filterItem is null; for subtab picks, filterItem is the subtab.
     */
    interface OnFilterSelectListener {
        fun onSelectFilter(index: Int, parentItem: FilterItem?, filterItem: FilterItem?)
    }
}
