/*
 * Resolves a string resource with format arguments in a chosen locale, independent of the app's
 * current locale. On API 17 and later it reads from a context built for that locale. Below that it
 * briefly switches the shared resources to the locale and then restores them.
 */
package com.seltevo.tukuoroclient.Main

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import java.util.Locale

class StringTranslator(private val _context: Context) {
    fun getTranslatedString(locale: Locale, id: Int, vararg args: String): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getTranslatedString17(locale, id, *args)
        } else {
            return getTranslatedString16(locale, id, *args)
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun getTranslatedString16(locale: Locale, id: Int, vararg args: String): String {
        val res = _context.resources
        val conf = res.configuration
        val savedLocale = conf.locale
        // This changes the shared Resources, so any lookup made before the restore below also sees
        // the requested locale.
        conf.locale = locale
        res.updateConfiguration(conf, null) // second arg null means don't change

        val str = res.getString(id, *args)
        conf.locale = savedLocale
        res.updateConfiguration(conf, null)
        return str
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun getTranslatedString17(locale: Locale, id: Int, vararg args: String): String {
        val conf = _context.resources.configuration
        // Works on a copy, so the context's own configuration keeps its locale.
        val conf1 = Configuration(conf)
        conf1.setLocale(locale)
        val localizedContext = _context.createConfigurationContext(conf1)
        return localizedContext.resources.getString(id, *args)
    }
}
