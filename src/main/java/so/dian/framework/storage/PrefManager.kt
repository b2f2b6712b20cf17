/*
 * Wraps one SharedPreferences store with typed getters that fall back to zero-like defaults and
 * setters that each open an editor, write one key and flush it through save(). The store is the
 * one passed in, or else the app's private preferences file named after the package name. Objects
 * are kept as Base64 text of their Java serialization under ordinary string keys, so getString on
 * such a key returns the encoded text and not the object.
 */
package so.dian.framework.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Passing null for pref selects the default file, and passing a store lets the caller pick another
 * file or inject one.
 */
class PrefManager(context: Context, pref: SharedPreferences?) {
    internal var mPref: SharedPreferences

    constructor(context: Context) : this(context, null) {}

    init {
        if (pref == null) {
            mPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        } else {
            mPref = pref
        }
    }

    fun remove(key: String) {
        val editor = mPref.edit()
        editor.remove(key)
        save(editor)
    }

    /**
     * An absent key yields "", so an empty value and a missing one look the same to callers.
     */
    fun getString(key: String): String {
        return mPref.getString(key, "") ?: ""
    }

    fun setString(key: String, value: String) {
        val editor = mPref.edit()
        editor.putString(key, value)
        save(editor)
    }

    /**
     * Returns 0 when the key is absent, and SharedPreferences throws ClassCastException if the key
     * holds a value of another type.
     */
    fun getInt(key: String): Int {
        return mPref.getInt(key, 0)
    }


    fun getInt(key: String, defaultVal: Int): Int {
        return mPref.getInt(key, defaultVal)
    }

    fun setInt(key: String, value: Int) {
        val editor = mPref.edit()
        editor.putInt(key, value)
        save(editor)
    }

    fun getLong(key: String): Long {
        return mPref.getLong(key, 0)
    }


    fun setLong(key: String, value: Long) {
        val editor = mPref.edit()
        editor.putLong(key, value)
        save(editor)
    }


    fun getFloat(key: String): Float {
        return mPref.getFloat(key, 0f)
    }


    fun setFloat(key: String, value: Float) {
        val editor = mPref.edit()
        editor.putFloat(key, value)
        save(editor)
    }


    fun getBoolean(key: String): Boolean {
        return mPref.getBoolean(key, false)
    }


    fun getBoolean(key: String, defaultVal: Boolean): Boolean {
        return mPref.getBoolean(key, defaultVal)
    }

    fun setBoolean(key: String, value: Boolean) {
        val editor = mPref.edit()
        editor.putBoolean(key, value)
        save(editor)
    }

    /**
     * A null value removes the key instead of storing anything. Unlike the setters, this writes
     * synchronously with commit(). It returns false only when serialization throws an IOException,
     * such as NotSerializableException for a value that is not Serializable.
     */
    fun saveObject(key: String, value: Any?): Boolean {
        val editor = mPref.edit()
        if (value == null) {
            editor.remove(key).commit()
        } else {
            val baos = ByteArrayOutputStream()
            try {
                val oos = ObjectOutputStream(baos)
                oos.writeObject(value)
                // Base64.DEFAULT adds line breaks, and getObject decodes with the same flag, so
                // the two flags must stay matched.
                val objectVal = Base64.encode(baos.toByteArray(), Base64.DEFAULT)
                editor.putString(key, String(objectVal))
                editor.commit()
                baos.close()
                oos.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

        }
        return true
    }

    /**
     * Returns null for a missing or empty key and for any exception while reading the object
     * stream, such as a stored class that is no longer on the classpath.
     */
    fun getObject(key: String): Any? {
        val wordBase64 = mPref.getString(key, null)
        if (TextUtils.isEmpty(wordBase64)) {
            return null
        }
        val base64 = Base64.decode(wordBase64!!.toByteArray(), Base64.DEFAULT)
        val bais = ByteArrayInputStream(base64)
        try {
            val ois = ObjectInputStream(bais)
            val result = ois.readObject()
            ois.close()
            bais.close()
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * apply() writes to disk asynchronously and exists only from API 9, so commit() is kept as the
     * blocking fallback for older releases.
     */
    private fun save(editor: SharedPreferences.Editor) {
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply()
        } else {
            editor.commit()
        }
    }
}
