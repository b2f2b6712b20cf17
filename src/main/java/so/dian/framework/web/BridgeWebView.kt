package so.dian.framework.web

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction

import java.io.ByteArrayInputStream

/**
 * A WebView with a JS bridge between the page and native handlers.
 *
 * Protocol (JSON messages):
 * - page -> native: the page calls `WebViewJavascriptBridge.callHandler(name, data, callback)`; the injected script
 *   posts `{"handlerName": name, "data": data, "callbackId": id}` to the JavascriptInterface [JS_INTERFACE]
 *   (`postMessage(json)`). The native handler registered under that name gets `data`; its reply comes back to the
 *   page as `{"responseId": id, "responseData": reply}`.
 * - native -> page: [callHandler] sends `{"handlerName", "data", "callbackId"}` to the page's handler registered with
 *   `WebViewJavascriptBridge.registerHandler(name, fn(data, responseCallback))`; the page's answer comes back as
 *   `{"responseId", "responseData"}` to the CallBackFunction.
 * Native delivers each message to the page by evaluating `WebViewJavascriptBridge._handleMessageFromNative(json)`.
 * [handleMessage] takes one page message; [dispatchToPage] sends one to the page.
 */
open class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : WebView(context, attrs, defStyleAttr) {

    companion object {
        const val JS_INTERFACE = "AndroidJsBridge"

        /** Defines window.WebViewJavascriptBridge in the page (injected when a page has finished loading). */
        const val BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge){return;}" +
                "var handlers={},callbacks={},uid=0;" +
                "function send(msg){window." + JS_INTERFACE + ".postMessage(JSON.stringify(msg));}" +
                "window.WebViewJavascriptBridge={" +
                "registerHandler:function(name,fn){handlers[name]=fn;}," +
                "callHandler:function(name,data,cb){var msg={handlerName:name,data:data};" +
                "if(cb){var id='cb_'+(++uid)+'_'+new Date().getTime();callbacks[id]=cb;msg.callbackId=id;}send(msg);}," +
                "_handleMessageFromNative:function(msg){" +
                "if(msg.responseId){var cb=callbacks[msg.responseId];if(cb){cb(msg.responseData);delete callbacks[msg.responseId];}return;}" +
                "var reply=function(data){if(msg.callbackId){send({responseId:msg.callbackId,responseData:data});}};" +
                "var h=handlers[msg.handlerName];if(h){h(msg.data,reply);}else{reply(null);}}};" +
                "var ev=document.createEvent('Events');ev.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(ev);})();"
    }

    interface WebViewClientListener {
        fun onPageFinished(view: WebView, url: String)

        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean

        /** true blocks the request for this url (the page gets an empty answer). */
        fun shouldInterceptor(view: WebView, url: String): Boolean
    }

    private val handlers = HashMap<String, BridgeHandler>()
    private val responseCallbacks = HashMap<String, CallBackFunction>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var uniqueId = 0L
    private var webViewClientListener: WebViewClientListener? = null

    init {
        init()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun init() {
        settings.javaScriptEnabled = true
        addJavascriptInterface(JsInterface(), JS_INTERFACE)
        webViewClient = BridgeWebViewClient()
    }

    fun setWebViewClientListener(listener: WebViewClientListener?) {
        webViewClientListener = listener
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler?) {
        if (handler == null) {
            handlers.remove(handlerName)
        } else {
            handlers[handlerName] = handler
        }
    }

    /** Calls the page's handler [handlerName] with [data]; its answer goes to [responseCallback]. */
    fun callHandler(handlerName: String, data: String?, responseCallback: CallBackFunction?) {
        val message = JSONObject()
        message["handlerName"] = handlerName
        message["data"] = data
        if (responseCallback != null) {
            val callbackId = "java_cb_" + (++uniqueId) + "_" + System.currentTimeMillis()
            responseCallbacks[callbackId] = responseCallback
            message["callbackId"] = callbackId
        }
        dispatchToPage(message.toJSONString())
    }

    /** Runs a "javascript:" url and gives its result (JSON text) to [returnCallback]; other urls just load. */
    fun loadUrl(url: String, returnCallback: CallBackFunction?) {
        if (url.startsWith("javascript:")) {
            evaluateJavascript(url.substring("javascript:".length)) { value -> returnCallback?.onCallBack(value) }
        } else {
            loadUrl(url)
        }
    }

    /** Sends one message (JSON) to the page's bridge. */
    open fun dispatchToPage(message: String) {
        val script = "javascript:if(window.WebViewJavascriptBridge){WebViewJavascriptBridge._handleMessageFromNative($message);}"
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script.substring("javascript:".length), null)
        } else {
            mainHandler.post { evaluateJavascript(script.substring("javascript:".length), null) }
        }
    }

    /**
     * Handles one message from the page (JSON, see the class comment): a call of a registered handler, whose reply
     * goes back to the page, or the page's answer to a [callHandler]. Runs on the main thread.
     */
    private fun handleMessage(json: String) {
        val message = try {
            JSON.parseObject(json)
        } catch (e: Exception) {
            null
        } ?: return
        val responseId = message.getString("responseId")
        if (responseId != null) {
            responseCallbacks.remove(responseId)?.onCallBack(dataString(message, "responseData"))
            return
        }
        val callbackId = message.getString("callbackId")
        val reply = object : CallBackFunction {
            override fun onCallBack(data: String?) {
                if (callbackId != null) {
                    val response = JSONObject()
                    response["responseId"] = callbackId
                    response["responseData"] = data
                    dispatchToPage(response.toJSONString())
                }
            }
        }
        val handler = handlers[message.getString("handlerName") ?: ""]
        if (handler == null) {
            reply.onCallBack(null)
            return
        }
        handler.handler(dataString(message, "data") ?: "", reply)
    }

    private fun dataString(message: JSONObject, key: String): String? {
        val value = message[key] ?: return null
        return if (value is String) value else JSON.toJSONString(value)
    }

    private inner class JsInterface {
        @JavascriptInterface
        fun postMessage(json: String) {
            mainHandler.post { handleMessage(json) }
        }
    }

    private inner class BridgeWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return webViewClientListener?.shouldOverrideUrlLoading(view, url) ?: false
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return shouldOverrideUrlLoading(view, request.url.toString())
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.evaluateJavascript(BRIDGE_JS, null)
            webViewClientListener?.onPageFinished(view, url)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            if (webViewClientListener?.shouldInterceptor(view, url) == true) {
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            return super.shouldInterceptRequest(view, request)
        }
    }
}
