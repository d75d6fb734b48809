/*
 * Interface through which callers show or hide a spoken-hint text.
 */
package com.seltevo.tukuoroclient.Main

interface TtsHintDisplayer {
    fun showTtsHint(text: String)
    fun hideTtsHint()
}
