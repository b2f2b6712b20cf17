package so.dian.framework.module

import kotlin.jvm.JvmStatic

class ModuleManager private constructor(){

    companion object {
        private val instance = ModuleManager()

        @JvmStatic
        fun getInstance(): ModuleManager {
            return instance
        }
    }

    var operatorModule: IOperatorModule? = null

    var powerModule:IPowerModule? = null

    var mainModule: IMainModule? = null

    var commonModule: ICommonModule? = null

    var boxTestModule: IBoxTestModule? = null

    var configWifiModule: IConfigWifiModule? = null

    var webModule: IWebModule? = null

    var payModule: IPayModule? = null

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
