/*
 * The WebView calls onShowCustomView when a video goes fullscreen and onHideCustomView when it
 * leaves. The two share videoView and videoViewCallback, which the first sets and the second
 * clears.
 */
package so.dian.framework.web

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Plays a page's HTML5 video fullscreen: the custom view goes into [videoViewLayout] while [nonVideoLayout] hides,
 * and back. [ToggledFullscreenCallback] hears each switch.
 */
open class VideoEnabledWebChromeClient(private val nonVideoLayout: View?, private val videoViewLayout: ViewGroup?,
                                       private val loadingView: View?, private val webView: VideoEnabledWebView?) : WebChromeClient() {

    interface ToggledFullscreenCallback {
        fun toggledFullscreen(fullscreen: Boolean)
    }

    private var videoView: View? = null
    private var videoViewCallback: CustomViewCallback? = null
    private var toggledFullscreenCallback: ToggledFullscreenCallback? = null

    fun setOnToggledFullscreen(callback: ToggledFullscreenCallback?) {
        toggledFullscreenCallback = callback
    }

    /** The web screens hand in their activity; nothing here needs it. */
    fun setActivity(activity: Activity?) {
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Without a layout to host the video, the WebView is told at once that the custom view is
        // hidden, so it does not stay in fullscreen mode.
        if (videoViewLayout == null) {
            callback.onCustomViewHidden()
            return
        }
        videoView = view
        videoViewCallback = callback
        nonVideoLayout?.visibility = View.INVISIBLE
        videoViewLayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoViewLayout.visibility = View.VISIBLE
        toggledFullscreenCallback?.toggledFullscreen(true)
    }

    override fun onHideCustomView() {
        // Returns early when no video is shown, so a second hide does nothing.
        val view = videoView ?: return
        videoViewLayout?.visibility = View.INVISIBLE
        videoViewLayout?.removeView(view)
        nonVideoLayout?.visibility = View.VISIBLE
        // Lets the WebView know the custom view is gone before the references are dropped.
        videoViewCallback?.onCustomViewHidden()
        videoView = null
        videoViewCallback = null
        toggledFullscreenCallback?.toggledFullscreen(false)
    }

    override fun getVideoLoadingProgressView(): View? {
        // Shows the given loading view while the video loads; without one, WebChromeClient's
        // default is used.
        if (loadingView != null) {
            loadingView.visibility = View.VISIBLE
            return loadingView
        }
        return super.getVideoLoadingProgressView()
    }
}
