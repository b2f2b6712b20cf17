/*
 * Contract held in ModuleManager's mainModule slot; register checks for it first.
 */
package so.dian.framework.module

interface IMainModule: IModule {

    fun gotoHome()

    fun openWeb(url: String)

    fun makeCall(phoneNum: String)
}
