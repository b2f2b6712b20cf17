/*
 * Holds a shared pool of two background threads and a main-looper Handler that is created on first
 * use.
 */
package so.dian.powerblue.repository.network

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExecutorExt {
    val IOExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
}
