/*
 * Contract stored in ModuleManager's boxTestModule slot once a module implementing it registers.
 */
package so.dian.framework.module

interface IBoxTestModule : IModule{
    fun gotoTestBox(devId: String, type: Int)

    fun gotoException(devId: String)

    fun scanCode()
}
