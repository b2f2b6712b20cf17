/*
 * Base contract: register stores a module by its subtype, then calls addRouter.
 */
package so.dian.framework.module

import android.content.Context

interface IModule {


    val context: Context?

    fun init(appContext: Context)

    fun addRouter()
}
