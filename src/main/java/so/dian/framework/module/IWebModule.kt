/*
 * Contract kept in ModuleManager's webModule slot; it adds only openWeb.
 */
package so.dian.framework.module

interface IWebModule: IModule {
    fun openWeb(url: String)
}
