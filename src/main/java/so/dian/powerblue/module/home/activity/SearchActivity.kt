/*
 * Lets the user pick a location on a Tencent map. The screen starts from coordinates passed in the
 * intent, asks SearchViewModel for nearby places, and lists them. A toolbar SearchView fetches
 * keyword suggestions into a second list. Tapping a row in either list tells the view model which
 * entry to use, and its poiLiveData then moves the map camera. The confirm menu item returns the
 * current point as "lat" and "lng" extras with RESULT_OK, and the map view receives every
 * lifecycle callback from the activity.
 */
package so.dian.powerblue.module.home.activity

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

import kotlinx.android.synthetic.main.activity_search.*

import org.jetbrains.anko.bundleOf

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.recyclerview.DividerItemDecoration
import so.dian.powerblue.R
import so.dian.powerblue.module.home.adapter.PoiInfoAdapter
import so.dian.powerblue.module.home.viewmodel.SearchViewModel
import com.tencent.tencentmap.mapsdk.maps.model.LatLng

class SearchActivity : ToolbarActivity() {
    companion object {
        val ROUTE_PATH = "search"
    }

    lateinit var dlgUtils:ProgressDlgUtils
    lateinit var viewModel: SearchViewModel
    /**
     * Built on the first non-null emission of searchPoiInfosLiveData and reused afterwards, with
     * its data list refilled in place.
     */
    var mAdapter: PoiInfoAdapter?=null
    var mKeywordAdapter: PoiInfoAdapter?=null
    /**
     * Assigned in onCreateOptionsMenu, and the keyword row click handler reads it, so that handler
     * depends on the menu already existing.
     */
    lateinit var  mSearchView:SearchView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setToolbar(R.id.toolbar)


        // The observers are registered before dlgUtils is assigned a few lines below. LiveData
        // only delivers to a started lifecycle, so no callback can touch dlgUtils before it
        // exists.
        viewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        observeData()
        initView()
        initMap()


        dlgUtils = ProgressDlgUtils(this)
        dlgUtils.showProgressDialog("请稍后...")
        // Fallback coordinates are used when the caller passes no "lat" or "lng" extra. The
        // resulting point seeds both the selected position and the nearby search.
        val lat = intent.getDoubleExtra("lat",39.908491)
        val lng = intent.getDoubleExtra("lng",116.374328)
        val latLng = LatLng(lat,lng)
        viewModel.setPoi(latLng)
        viewModel.getSearchPlaces(latLng)

    }

    /**
     * The map only displays the chosen point, so zoom controls, the scale view, and scroll and
     * zoom gestures are all off, and the camera moves only through poiLiveData.
     */
    private fun initMap() {
        tencentMap.map.uiSettings.setZoomControlsEnabled(false)
        tencentMap.map.uiSettings.setScaleViewEnabled(false)
        tencentMap.map.uiSettings.setScrollGesturesEnabled(false)
        tencentMap.map.uiSettings.setZoomGesturesEnabled(false)
    }

    private fun initView() {
        rvKeywordSeach.layoutManager = LinearLayoutManager(this)
        rvKeywordSeach.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))

        rvSeach.layoutManager = LinearLayoutManager(this)
        rvSeach.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider))
    }

    private fun observeData() {
        // Errors only dismiss the progress dialog, and both lists keep whatever they already
        // showed.
        viewModel.errorLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
        })
        viewModel.searchPoiInfosLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
            // If the first emission is null, no adapter is built and the list gets a null adapter,
            // so this branch runs again on the next emission.
            if(mAdapter == null){
                if(it != null){
                    mAdapter = PoiInfoAdapter(applicationContext,it)
                    mAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener{
                        override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                            // The view model records the tapped index, and the whole list is then
                            // redrawn.
                            viewModel.setPoiWithPosition(position)
                            mAdapter?.notifyDataSetChanged()
                        }
                        override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
                            return false
                        }
                    })
                }
                rvSeach.adapter = mAdapter
            }else{
                // Replaces the adapter's contents in place, so a null emission leaves the list
                // empty rather than keeping stale rows.
                mAdapter!!.datas.clear()

                if(it != null){
                    mAdapter!!.datas.addAll(it)
                }

                mAdapter!!.notifyDataSetChanged()
            }

        })

        viewModel.keywordPoiInfosLiveData.observe(this, Observer {
            dlgUtils.hideProgressDialog()
            if(mKeywordAdapter == null){
                if(it != null){
                    mKeywordAdapter = PoiInfoAdapter(applicationContext,it)
                    mKeywordAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener{
                        override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                            viewModel.setKeywordPoiPosition(position)
                            mKeywordAdapter?.notifyDataSetChanged()
                            // On a SearchView, the first setIconified(true) clears a non-empty
                            // query and the second collapses the view. Collapsing fires the close
                            // listener below, which hides the keyword list.
                            mSearchView.isIconified = true
                            mSearchView.isIconified = true
                        }
                        override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
                            return false
                        }
                    })
                }
                rvKeywordSeach.adapter = mKeywordAdapter
            }else{
                mKeywordAdapter!!.datas.clear()

                if(it != null){
                    mKeywordAdapter!!.datas.addAll(it)
                }

                mKeywordAdapter!!.notifyDataSetChanged()
            }

        })


        viewModel.poiLiveData.observe(this, Observer {

            // Zoom 16 is applied on every change, so each selection both recenters and rezooms the
            // map.
            tencentMap.map.moveCamera(CameraUpdateFactory.newLatLngZoom(it,16f))

        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search,menu)


        mSearchView = menu?.findItem(R.id.action_search)?.actionView as SearchView

        mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Only a submitted query triggers a suggestion lookup, because text changes are
                // ignored. Returning false leaves the SearchView's default handling in place.
                viewModel.getSuggestPlaces(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {

                return false
            }

        })

        // Expanding the search removes the back arrow and shows the keyword list, and closing
        // restores both.
        mSearchView.setOnSearchClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                mToolbar!!.navigationIcon = null
                rvKeywordSeach.visibility = View.VISIBLE
            }
        })
        mSearchView.setOnCloseListener(object : SearchView.OnCloseListener{
            override fun onClose(): Boolean {
                mToolbar!!.setNavigationIcon(R.mipmap.black_back )
                rvKeywordSeach.visibility = View.GONE
                return false
            }
        })
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
       when(item?.itemId){
           R.id.action_ok ->{
               // When no point has been set, RESULT_OK is still returned but without extras, so
               // the caller must handle missing "lat" and "lng".
               val data = viewModel.poiLiveData.value
               val intent = Intent()
               if(data!=null){
                   intent.putExtras(bundleOf("lat" to data.latitude,"lng" to data.longitude))
               }
               setResult(Activity.RESULT_OK,intent)
               finish()
           }
       }
        // Every item, including the confirm item after finish(), is also passed to the superclass.
        return super.onOptionsItemSelected(item)
    }
    /**
     * The map view gets each activity lifecycle callback forwarded, pairing start with stop,
     * resume with pause, and ending with destroy.
     */
    override fun onResume() {
        super.onResume()
        tencentMap.onResume()
    }

    override fun onStart() {
        super.onStart()
        tencentMap.onStart()

    }

    override fun onStop() {
        super.onStop()
        tencentMap.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        tencentMap.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        tencentMap.onRestart()
    }

    override fun onPause() {
        super.onPause()
        tencentMap.onPause()
    }
}
