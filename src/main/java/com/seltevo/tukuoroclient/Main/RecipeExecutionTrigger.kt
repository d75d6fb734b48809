/*
 * Two values, Speech and List, with no fields or methods.
 */
package com.seltevo.tukuoroclient.Main

enum class RecipeExecutionTrigger {
    Speech,
    List
}
