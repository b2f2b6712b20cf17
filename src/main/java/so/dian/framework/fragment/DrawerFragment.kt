package so.dian.framework.fragment

import android.app.Fragment

/**
 * 抽屉组件
 *
 */
open class DrawerFragment : Fragment() {
}
