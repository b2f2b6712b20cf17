/*
 * An abstract ToolbarActivity subclass that adds no members or behaviour of its own.
 */
package so.dian.powerblue.module.charge.activity

import so.dian.framework.activity.ToolbarActivity

abstract class CommitSuccessActivity : ToolbarActivity()
