/*
 * Gives a Fragment a ViewModel of type T, fetched from ViewModelProviders on first access and
 * usable only within this file.
 */
package so.dian.powerblue.ext.framework

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment

private inline fun <reified T : ViewModel> Fragment.lazyViewModel(): Lazy<T> = lazy { ViewModelProviders.of(this).get(T::class.java) }
