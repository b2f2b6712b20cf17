/*
 * LiveData helpers for merging several sources, single-shot observers, forwarding one value to
 * another LiveData, and map/switchMap wrappers. Some of them run work on the shared IO pool and
 * hand the result to the main thread through postValue.
 */
package so.dian.powerblue.repository.network

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.Transformations
import android.os.Looper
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
                // Nothing is emitted until every index holds a value. For example, with three
                // triggers, each must fire once; after that, every change re-emits the same
                // SparseArray instance.
                if (array.size() == triggerSize) {
                    data.value = array
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        return data as LiveData<SparseArray<*>>
    }
}

// 让LiveData观察一次之后就移除自己
internal inline fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, crossinline block: (T?) -> Unit) {
	observe(owner, object : Observer<T> {
		override fun onChanged(t: T?) {
			block(t)
			// The observer is removed after the block runs, so exactly one change is delivered,
			// even a null one.
			removeObserver(this)
		}
	})
}

internal inline fun <T : Any> LiveData<T>.observeForeverOnce(crossinline block: (T?) -> Unit) {
	observeForever(object : Observer<T> {
		override fun onChanged(t: T?) {
			block(t)
			removeObserver(this)
		}
	})
}

internal inline infix fun <T : Any> LiveData<T>.pipe(other: MutableLiveData<T>) {
	if (other === this) {
		throw IllegalArgumentException("不能自己监听自己")
	}
	observeForever(object : Observer<T> {
		override fun onChanged(t: T?) {
			val isMainThread = Looper.getMainLooper().thread == Thread.currentThread()
			if (isMainThread) {
				other.value = t
			} else {
				other.postValue(value)
			}
			// Only the first change is forwarded; the observer then removes itself.
			removeObserver(this)
		}
	})
}

internal inline fun <O, N> LiveData<O>.map(crossinline block: (O) -> N): LiveData<N> {
	return Transformations.map(this) { block(it) }
}

internal inline fun <O, N> LiveData<O>.switchMap(crossinline block: (O) -> LiveData<N>): LiveData<N> {
	return Transformations.switchMap(this) { block(it) }
}

internal fun <O, N> LiveData<O>.mapOnIO(block: (O) -> N): LiveData<N> {
	// Each upstream change starts a new pool task. Because switchMap stops listening to the
	// previous result, a slower earlier task cannot overwrite a newer result.
	return switchMap { input ->
		val liveData = MutableLiveData<N>()
		ExecutorExt.IOExecutor.execute {
			liveData.postValue(block(input))
		}
		liveData
	}
}

internal fun <T> executeOnIOAsLiveData(block: () -> T): LiveData<T> {
	val result = MutableLiveData<T>()
	ExecutorExt.IOExecutor.execute {
		// The returned LiveData stays empty until the block finishes on the pool.
		result.postValue(block())
	}
	return result
}
