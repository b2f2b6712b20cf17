package so.dian.framework.web

import android.content.Context
import android.util.AttributeSet

/** The web screens' BridgeWebView (layouts name it); their VideoEnabledWebChromeClient plays video fullscreen. */
open class VideoEnabledWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BridgeWebView(context, attrs, defStyleAttr)
