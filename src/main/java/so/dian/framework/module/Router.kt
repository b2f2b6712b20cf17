/*
 * Keeps one shared Router with a table from slash-trimmed paths to Activity classes, and turns
 * paths into explicit Intents. open and openExternal start from the shared context, which must be
 * set first. openFormResult starts from the given activity and asks for a result.
 */
package so.dian.framework.module

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import kotlin.jvm.JvmStatic

import so.dian.common.utils.UrlUtils

/**
 * Opens the app's screens by route. A route is mapped to an Activity.
 * A query ("path?a=1&b=2") goes into the extras. An unmapped route throws ActivityNotFoundException.
 */
class Router private constructor() {

    companion object {
        private val router = Router()

        @JvmStatic
        fun sharedRouter(): Router {
            return router
        }
    }

    /**
     * When this is not an Activity, starts add FLAG_ACTIVITY_NEW_TASK, which Android requires
     * outside an Activity.
     */
    var context: Context? = null

    /**
     * Keys have no leading or trailing slashes, so "/web/" and "web" map to one entry; mapping a
     * path again replaces the class.
     */
    private val routes = LinkedHashMap<String, Class<out Activity>>()

    fun map(path: String, cls: Class<out Activity>) {
        routes[trim(path)] = cls
    }

    fun open(path: String) {
        open(path, null)
    }

    fun open(path: String, extras: Bundle?) {
        val ctx = context ?: throw IllegalStateException("Router.context is not set")
        val intent = intentFor(ctx, path, extras)
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    fun openFormResult(path: String, requestCode: Int, activity: Activity) {
        openFormResult(path, null, requestCode, activity)
    }

    fun openFormResult(path: String, extras: Bundle?, requestCode: Int, activity: Activity) {
        activity.startActivityForResult(intentFor(activity, path, extras), requestCode)
    }

    fun openExternal(url: String) {
        val ctx = context ?: throw IllegalStateException("Router.context is not set")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    /** The Intent that [open] starts for [path], or ActivityNotFoundException when no route matches. */
    fun intentFor(context: Context, path: String, extras: Bundle?): Intent {
        // The route is looked up with the query removed by UrlUtils and the slashes trimmed.
        val route = trim(UrlUtils.parseUrlPath(path))
        val cls = routes[route] ?: throw ActivityNotFoundException("No route for " + path)
        val intent = Intent(context, cls)
        // The query is parsed only when "?" is present. Explicit extras are added afterwards, so
        // on equal keys they override the query values.
        if (path.contains("?")) {
            intent.putExtras(UrlUtils.parseUrlParams(path))
        }
        if (extras != null) {
            intent.putExtras(extras)
        }
        return intent
    }

    private fun trim(path: String): String {
        // Strips every leading and trailing slash, e.g. "//web/" becomes "web", but keeps the
        // inner ones.
        return path.trim('/')
    }
}
