package so.dian.framework.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebChromeClient

/** A BridgeWebView that can play HTML5 video fullscreen through a VideoEnabledWebChromeClient. */
open class VideoEnabledWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BridgeWebView(context, attrs, defStyleAttr) {

    private var videoEnabledWebChromeClient: VideoEnabledWebChromeClient? = null

    fun isVideoFullscreen(): Boolean {
        return videoEnabledWebChromeClient?.isVideoFullscreen() ?: false
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        if (client is VideoEnabledWebChromeClient) {
            videoEnabledWebChromeClient = client
        }
        super.setWebChromeClient(client)
    }
}
