/*
 * Lists the recipes held by the host activity in a ListView and runs one when it is tapped.
 * onAttach casts the host context to RecipeExecutor and TtsHintDisplayer, so the host must
 * implement both, and Android calls onAttach before onCreateView. The adapter reads the list from
 * the executor on every call rather than keeping a copy. A tap shows a translated hint, executes
 * the recipe, and in the callback hides the hint and alerts success or failure in the STT
 * language.
 */
package com.seltevo.tukuoroclient.Main

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.seltevo.tukuoroclient.R
import com.seltevo.tukuoroclient.Recipe
import com.seltevo.tukuoroclient.settings.SettingsAccess
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils

class RecipesListFragment : Fragment() {
    internal lateinit var _recipeExecutor: RecipeExecutor
    private lateinit var _recipeList: ListView
    internal lateinit var _ttsHintDisplayer: TtsHintDisplayer
    /**
     * Lazy, because context and activity are only available once the fragment is attached.
     */
    internal val _stringTranslator by lazy { StringTranslator(context) }
    internal val _utils by lazy { ActivityInstanceUtils(activity) }
    internal val _settings by lazy { SettingsAccess(context) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_recipes_list, container, false)
        _recipeList = rootView.findViewById(R.id.recipe_list) as ListView

        populateRecipeList()

        return rootView
    }

    private fun populateRecipeList() {
        val adapter = object : android.widget.BaseAdapter() {
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup?): android.view.View {
                val row: android.view.View

                val recipe = getItem(position) as Recipe

                // Reuses the recycled row when the ListView supplies one, and inflates a new row
                // only otherwise.
                if (convertView == null) {
                    row = activity.layoutInflater.inflate(R.layout.recipe_list_row, null)!!
                } else {
                    row = convertView
                }

                val recipeTextView = row.findViewById(R.id.text1) as TextView

                recipeTextView.text = recipe.name
                // The row's tag carries the recipe id, while the click handler works from the list
                // index.
                recipeTextView.tag = recipe.id

                return row
            }

            override fun getItem(position: Int): Any {
                return getRecipes().get(position)
            }

            override fun getItemId(position: Int): Long {
                // The item id is the position itself, so a tap on position 3 arrives with id 3.
                return position.toLong()
            }

            override fun getCount(): Int {
                return getRecipes().size
            }
        }

        _recipeList.setAdapter(adapter)

        _recipeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Because getItemId returns the position, id indexes the same list that getItem
                // reads.
                val recipe = getRecipes().get(id.toInt())
                showTtsHint(R.string.executing_recipe, recipe.name)
                // The callback reports whether the recipe ran, and it picks the success or failure
                // message.
                _recipeExecutor.executeRecipe(recipe, { executed ->
                    _ttsHintDisplayer.hideTtsHint()
                    _utils.Alert(_stringTranslator.getTranslatedString(_settings.getSttLanguage(), if (executed) R.string.recipe_executed else R.string.recipe_failed, recipe.name))
                })
            }
        })
    }

    fun refreshRecipesDisplay() {
        // Installs a new adapter, which makes the list reread the executor's recipes.
        populateRecipeList()
    }

    internal fun showTtsHint(text: Int, vararg args: String) {
        _ttsHintDisplayer.showTtsHint(_stringTranslator.getTranslatedString(_settings.getSttLanguage(), text, *args))
    }

    internal fun getRecipes(): ArrayList<Recipe> {
        return _recipeExecutor.getRecipes()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement these interfaces.
        _recipeExecutor = context as RecipeExecutor
        _ttsHintDisplayer = context as TtsHintDisplayer
    }

    companion object {
        fun newInstance(): RecipesListFragment {
            return RecipesListFragment()
        }
    }
}
