/*
 * Lists recipes and runs one, reporting success through a Boolean callback.
 */
package com.seltevo.tukuoroclient.Main

import com.seltevo.tukuoroclient.Recipe

interface RecipeExecutor {
    fun getRecipes(): ArrayList<Recipe>
    fun executeRecipe(recipe: Recipe, callback: (success: Boolean) -> Unit)

}
