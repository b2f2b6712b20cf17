/*
 * Keeps one shared stack of open activities, ordered oldest at the bottom and the current one at
 * the top, and offers lookups and bulk finishes over it. Callers push with addActivity and take
 * entries out with remove; none of the finishing methods change the stack themselves, they only
 * call finish() while walking it from the top down. Each push is also recorded in a companion list
 * of weak references that is pruned and logged on every add. A single instance is created lazily
 * through the companion and reused for all calls.
 */
package so.dian.framework

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Stack

/**
 * activity栈管理
 */
class AppManager private constructor() {
    val activities = Stack<Activity>()//保存打开过的activity,当前使用的为顶部的activity

    /**
     * Top of the stack, or null when the stack is empty.
     */
    val currentActivity: Activity?
        get() = if (activities.size > 0) {
            activities.peek()
        } else null

    /**
     * Second entry from the top, the one below the current activity; null when fewer than two are
     * held.
     */
    val preActivity: Activity?
        get() {
            var activity: Activity? = null
            if (activities.size >= 2) {
                activity = activities[activities.size - 2]
            }
            return activity
        }

    /**
     * Derived from the top activity, so it is null whenever the stack is empty.
     */
    val applicationContext: Context?
        get() = if (currentActivity != null) currentActivity!!.applicationContext else null

    /*
     * 添加Activity到堆栈
     */
    fun addActivity(activity: Activity) {
        // Push makes the new activity the current one; it stays in the stack until remove is
        // called with it.
        activities.push(activity)
        recordActivity(activity)
    }

    /*
     * 遍历activity栈并finish
     */
    fun exit() {
        // Every activity is finished in stack order, bottom first; System.exit sits in finally so
        // the process ends even if a finish() call throws.
        try {
            for (activity in activities) {
                activity.finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            System.exit(0)
        }
    }

    /**
     * Removes by equality; a null argument or an activity not in the stack leaves the stack
     * unchanged.
     */
    fun remove(baseActivity: Activity?) {
        if (baseActivity != null) {
            activities.remove(baseActivity)
        }
    }

    /**
     * Drops weak references whose activity has been collected, appends one for the new activity,
     * then logs each one still alive; this list is only written and logged here, it is never read
     * for stack lookups.
     */
    private fun recordActivity(activity: Activity) {
        val list = ArrayList<WeakReference<*>>()
        for (weakActivity in arrayList) {
            if (weakActivity.get() == null) {
                list.add(weakActivity)
            }
        }
        if (list.size > 0) {
            arrayList.removeAll(list)
        }
        // 持有引用
        val weak = WeakReference(activity)
        arrayList.add(weak)
        Log.i(TAG, "当前所有Activity：")
        for (weakActivity in arrayList) {
            if (weakActivity.get() != null) {
                Log.i(TAG, weakActivity.get().toString())
            }
        }
    }

    /**
     * 结束Activity直到distActivity
     *
     */
    fun popToActivity(distActivity: Activity) {
        // Walks from the top down, finishing each activity until distActivity is reached by
        // identity; distActivity itself stays open, and if it is not in the stack every activity
        // gets finished.
        var i = activities.size - 1
        while (i >= 0) {
            val activity = activities[i]
            if (activity === distActivity) {
                break
            }
            activity.finish()
            i--
        }
    }

    /**
     * 结束Activity直到distActivity
     *
     */
    fun popToActivity(className: Class<*>) {
        // Looks up the most recent instance of the class or a subclass and pops to it by identity;
        // if none exists nothing is finished.
        val currentActivity = AppManager.instance.getActivityByClass(className)
        if (currentActivity != null) {
            AppManager.instance.popToActivity(currentActivity)
        }
    }

    /**
     * @param distActivity 第一个要出栈的Activity的类名
     */
    fun popToActivity(distActivity: String) {
        // Same walk as the identity version but matches the exact runtime class name; unlike the
        // Class overload, an unmatched name finishes every activity in the stack.
        var i = activities.size - 1
        while (i >= 0) {
            val activity = activities[i]
            if (activity.javaClass.name == distActivity) {
                break
            }
            activity.finish()
            i--
        }
    }

    /**
     * 获取往前第pre个Activity，不存在则返回空
     *
     * @param pre
     */
    fun getPreActivity(pre: Int): Activity? {
        // pre counts down from the top: with three activities, pre 0 gives the top, pre 2 the
        // bottom, pre 3 gives null because size 3 is less than 4.
        var activity: Activity? = null
        if (activities.size >= pre + 1) {
            activity = activities[activities.size - 1 - pre]
        }
        return activity
    }

    /**
     * 根据Class获取最后1个Activity，不存在则返回空
     *
     * @param activityClass
     */
    fun getActivityByClass(activityClass: Class<*>?): Activity? {
        if (activityClass == null) {
            return null
        }
        // Searching from the top returns the most recent match; isInstance lets subclasses of
        // activityClass match too.
        var i = activities.size - 1
        while (i >= 0) {
            val activity = activities[i]
            if (activityClass.isInstance(activity)) {
                return activity
            }
            i--
        }
        return null
    }

    // 结束指定数目的Activity，如果栈内的Activity小于该数量，忽略结束
    fun finishActivity(count: Int) {
        try {
            // A count larger than the stack size finishes nothing at all rather than finishing
            // what exists.
            if (activities.size < count) {

            } else {
                // The top count entries are collected first and finished afterwards, top first;
                // with four activities and count 2, positions 3 and 2 are finished.
                val list = ArrayList<Activity?>()
                for (i in 0 until count) {
                    val position = activities.size - 1 - i
                    if (activities.size > position) {
                        list.add(activities[position])
                    } else {
                        return
                    }
                }
                for (activity in list) {
                    Log.e(TAG, "finishActivity $activity")
                    activity!!.finish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 根据Class结束Activity
     *
     * @param cls
     */
    fun finishActivityUtil(cls: Class<*>) {
        // Matches exact class equality only, so a subclass does not stop the walk; the matching
        // activity is kept and all above it are finished.
        var i = activities.size - 1
        while (i >= 0) {
            val activity = activities[i]
            if (activity.javaClass == cls) {
                break
            }
            activity.finish()
            i--
        }
    }

    /**
     * 根据Activity结束
     *
     * @param a
     */
    fun finishActivityUtil(a: Activity) {
        var i = activities.size - 1
        while (i >= 0) {
            val activity = activities[i]
            // Uses equals rather than the identity check that popToActivity uses.
            if (activity == a) {
                break
            }
            activity.finish()
            i--
        }
    }

    /**
     * 获取栈中位于该Class的Activity之上的那个Activity，不存在则返回空
     *
     * @param cls
     */
    fun getActivityUtil(cls: Class<*>): Activity? {
        // Returns the entry directly above the most recent match: with bottom-to-top A, B, C and
        // cls B, C is returned; if the match is the top itself, null is returned.
        var activity: Activity? = null
        var i = activities.size - 1
        while (i >= 0) {
            val current = activities[i]
            if (current.javaClass == cls) {
                return activity
            }
            i--
            activity = current
        }
        return null
    }

    /**
     * 从右向左根据结束Activity，目前传入的是Activity的全类名
     */
    fun finishActivityUtil(clsName: String): Activity? {
        Log.e("MapTopView", "finishActivityUtil ")
        // Matching is by suffix of the full class name, so a short suffix may match other classes;
        // the match is returned unfinished, and if nothing matches every activity is finished and
        // null returned.
        var i = activities.size - 1
        while (i >= 0) {
            val activity = activities[i]
            val name = activity.javaClass.name
            if (name.endsWith(clsName)) {
                return activity
            }
            activity.finish()
            i--
        }
        return null
    }

    /**
     * 获取栈中位于类名以clsName结尾的Activity之上的那个Activity，不存在则返回空
     */
    fun getActivityUtil(clsName: String): Activity? {
        // Same as the Class overload but matches by name suffix; with A, B, C and a suffix
        // matching B, C is returned.
        var activity: Activity? = null
        var i = activities.size - 1
        while (i >= 0) {
            val current = activities[i]
            val name = current.javaClass.name
            if (name.endsWith(clsName)) {
                return activity
            }
            i--
            activity = current
        }
        return null
    }

    // 结束所有的Activity
    fun finishAllActivity() {
        // Passing the full size means every entry is collected and finished, top first.
        finishActivity(activities.size)
    }

    /*
     * 获取AppManager实例,单例模式
     */
    companion object {
        /**
         * Backing field for the lazily created single instance.
         */
        private var appManager: AppManager? = null

        private var TAG = "AppManager"

        /**
         * Companion-level, so the weak-reference record is shared rather than held per instance.
         */
        private val arrayList = ArrayList<WeakReference<*>>()

        @JvmStatic
        @get:JvmName("sharedInstance")
        val instance: AppManager
            get() {
                if (appManager == null) {
                    appManager = AppManager()
                }
                return appManager!!
            }

        @JvmStatic
        fun getInstance(): AppManager {
            return instance
        }

        val isMainThread: Boolean
            get() {
                // Compares thread ids, so it is true only when called on the thread owned by the
                // main Looper.
                val mainLooper = Looper.getMainLooper()
                return mainLooper.thread.id == Thread.currentThread().id
            }
    }
}
