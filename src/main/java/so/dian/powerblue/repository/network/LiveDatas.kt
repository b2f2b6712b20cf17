package so.dian.powerblue.repository.network

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.util.SparseArray

object LiveDatas {

    /** Emits the latest values by trigger index once every trigger has produced a value. */
    fun merge(vararg triggers: LiveData<*>): LiveData<SparseArray<*>> {
        val data = MediatorLiveData<Any?>()
        val triggerSize = triggers.size
        val array = SparseArray<Any?>()
        triggers.forEachIndexed { index, trigger ->
            data.addSource(trigger) {
                array.put(index, it)
                if (array.size() == triggerSize) {
                    data.value = array
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        return data as LiveData<SparseArray<*>>
    }
}
