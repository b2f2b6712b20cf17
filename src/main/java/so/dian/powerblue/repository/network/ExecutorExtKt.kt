/*
 * Runs work on the shared two-thread pool, or on the main thread, running it inline when the
 * caller is already there.
 */
@file:JvmName("ExecutorExtKt")

package so.dian.powerblue.repository.network

import android.os.Looper

fun executeOnIO(block: () -> Unit) {
    ExecutorExt.IOExecutor.execute(block)
}

fun postToMainThread(block: () -> Unit) {
    val mainLooper = Looper.getMainLooper()
    if (mainLooper.thread === Thread.currentThread()) {
        block()
    } else ExecutorExt.mainHandler.post(block)
}
