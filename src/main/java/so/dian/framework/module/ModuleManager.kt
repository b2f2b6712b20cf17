/*
 * Holds one slot for each feature module contract. register files a module into the first slot
 * whose interface it implements, replacing any earlier occupant, then calls the module's
 * addRouter. A module that matches none of the listed interfaces is stored nowhere, but its routes
 * are still mapped.
 */
package so.dian.framework.module

import kotlin.jvm.JvmStatic

class ModuleManager private constructor(){

    companion object {
        /**
         * JvmName avoids a clash between this property's generated getter and the explicit
         * getInstance.
         */
        @get:JvmName("instance0") val instance = ModuleManager()

        @JvmStatic
        fun getInstance(): ModuleManager {
            return instance
        }
    }

    var operatorModule: IOperatorModule? = null

    @get:JvmName("powerModule0")
    var powerModule:IPowerModule? = null

    fun getPowerModule(): IPowerModule? {
        return powerModule
    }

    var mainModule: IMainModule? = null

    var commonModule: ICommonModule? = null

    var boxTestModule: IBoxTestModule? = null

    var configWifiModule: IConfigWifiModule? = null

    var webModule: IWebModule? = null

    @get:JvmName("payModule0")
    var payModule: IPayModule? = null

    fun getPayModule(): IPayModule? {
        return payModule
    }

    fun register(module: IModule) {
        when(module) {
            is IMainModule -> mainModule = module
            is ICommonModule -> commonModule = module
            is IConfigWifiModule -> configWifiModule = module
            is IOperatorModule -> operatorModule = module
            is IBoxTestModule -> boxTestModule = module
            is IWebModule -> webModule = module
            is IPowerModule -> powerModule = module
            is IPayModule -> payModule = module
        }
        module.addRouter()
    }

}
