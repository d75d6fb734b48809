/*
 * Hosts a two-page swipe view, a speech page and a recipe list page, and serves the recipe, TTS
 * hint and permission interfaces those pages call. While resumed, a daemon Timer drives
 * refreshRecipes at resume and then every 60 seconds. A successful fetch through
 * ConradConnectLogic clears the cached _recipes, so the next getRecipes reads the registry again,
 * and then asks the list fragment to redraw. Permission requests are numbered by a counter, and
 * the callback stored under that number runs on the UI thread only if every result is granted. A
 * logout receiver from LogonManager is registered in onCreate and unregistered from
 * LocalBroadcastManager in onDestroy.
 */
package com.seltevo.tukuoroclient.Main

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast

import com.seltevo.common.TukuLogger
import com.seltevo.tukuoroclient.ConradConnectLogic
import com.seltevo.tukuoroclient.LogonManager
import com.seltevo.tukuoroclient.R
import com.seltevo.tukuoroclient.Recipe
import com.seltevo.tukuoroclient.settings.Registry
import com.seltevo.tukuoroclient.settings.SettingsAccess
import com.seltevo.tukuoroclient.settings.SettingsActivity
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils

import java.util.Timer
import java.util.TimerTask

class MainSwipeActivity : AppCompatActivity(), RecipeExecutor, TtsHintDisplayer, PermissionChecker {
    companion object {
        /**
         * Builds an explicit intent for this activity with no extras or flags.
         */
        @JvmStatic
        fun getLoginSuccessfulIntent(context: Context): Intent {
            return Intent(context, MainSwipeActivity::class.java)
        }
    }

    /**
     * The single hint dialog on screen, or null; showTtsHint reuses it to change its text, and
     * hideTtsHint dismisses and clears it.
     */
    private var _currentTtsHint : ProgressDialog? = null

    /**
     * Stays null until a getRecipes call reads it from the registry, then that list is returned
     * until a refresh stores a new one.
     */
    private var _recipes : ArrayList<Recipe>? = null

    private val _conradConnectLogic = ConradConnectLogic(this)
    private val _stringTranslator = StringTranslator(this)
    private val _settings = SettingsAccess(this)
    private val _utils = ActivityInstanceUtils(this)
    private val _registry = Registry(this)
    private val _logger = TukuLogger(this)
    /**
     * Both fragment fields are set in setupDisplay and repointed by instantiateItem after a
     * recreation, so they are set before onResume or any hint callback uses them.
     */
    private lateinit var _recipesListFragment : RecipesListFragment
    private lateinit var _speechActivationFragment : SpeechActivationFragment

    /**
     * Created anew in each onResume and cancelled in onPause, so at most one refresh task is
     * scheduled at a time.
     */
    private var mUpdateRecipesTask: TimerTask? = null
    private var mUpdateRecipesTimer: Timer? = null
    private var mLogoutReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so onDestroy can unregister the same receiver instance.
        mLogoutReceiver = LogonManager.registerFinishOnLogout(this)
        setupDisplay()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutReceiver!!)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        mUpdateRecipesTask = object : TimerTask() {
            override fun run() {
                _logger.info("refreshing recipes...")
                this@MainSwipeActivity.refreshRecipes()
            }
        }
        // 60000 ms means the first timed run comes one minute after resume and then one each
        // minute; the direct refreshRecipes call below covers the moment of resume.
        val recipesUpdateIntervalMs: Long = 60000
        val startIn: Long = 60000

        // Timer(true) uses a daemon thread, so it does not keep the process alive; the TimerTask
        // therefore calls refreshRecipes on that thread, not on the UI thread.
        val timerForAutoRefresh = Timer(true)
        mUpdateRecipesTimer = timerForAutoRefresh
        timerForAutoRefresh.schedule(mUpdateRecipesTask,
                startIn,
                recipesUpdateIntervalMs
        )

        refreshRecipes()
    }

    override fun onPause() {
        super.onPause()
        // Stops the periodic refresh and its timer thread while paused; onResume schedules a new
        // task on a new timer.
        mUpdateRecipesTask?.cancel()
        mUpdateRecipesTimer?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun refreshRecipes() {
        _conradConnectLogic.getRecipes(object : ConradConnectLogic.GetRecipesListener {
            override fun onGotRecipes() {
                // Clears the cache rather than filling it, so getRecipes rereads the registry on
                // the list's next request.
                _recipes = null
                _recipesListFragment.refreshRecipesDisplay()
            }
            override fun onError(error: Exception) {
                _logger.error(error, "failed to refresh recipes")
            }
        })
    }

    private fun setupDisplay() {
        // Local pairing of a page fragment with its tab title.
        data class FragmentDetails(val fragment : Fragment, val name : String)

        setContentView(R.layout.activity_main_swipe)
        _speechActivationFragment = SpeechActivationFragment()
        _recipesListFragment = RecipesListFragment()
        // Page order is index 0 speech and index 1 list; getItem, getCount and getPageTitle all
        // index into this array.
        val frags = arrayOf(
                FragmentDetails(
                        _speechActivationFragment,
                        getTranslatedString(R.string.tab_title_speech)
                ),

                FragmentDetails(
                        _recipesListFragment,
                        getTranslatedString(R.string.tab_title_list))
        )

        val fragAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment{
                return frags[position].fragment
            }

            override fun getCount(): Int {
                return frags.size
            }

            override fun getPageTitle(position: Int): String {
                return frags[position].name
            }

            // After a recreation the pager reuses the fragments that were restored, not the new
            // ones above, so the fields are pointed at the fragments it shows.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val fragment = super.instantiateItem(container, position)
                when (fragment) {
                    is SpeechActivationFragment -> _speechActivationFragment = fragment
                    is RecipesListFragment -> _recipesListFragment = fragment
                }
                return fragment
            }
        }

        val pager = findViewById(R.id.pager) as ViewPager
        pager.adapter = fragAdapter
    }

    /**
     * Reads the registry only while the cache is null, so repeated calls between refreshes return
     * the same list instance.
     */
    override fun getRecipes(): ArrayList<Recipe> {
        if (_recipes == null) {
            _recipes = _registry.conradConnectRecipes.read()
        }
        return _recipes!!
    }

    /**
     * Only the recipe id is sent, and the id and error text from the listener are dropped, so
     * callers learn only true or false.
     */
    override fun executeRecipe(recipe: Recipe, callback: (success: Boolean) -> Unit) {
        _conradConnectLogic.executeRecipe(
                recipe.id,
                object : ConradConnectLogic.ExecuteRecipeListener {
                    override fun onSuccess(id: String?) {
                        callback(true)
                    }

                    override fun onError(errorDesc: String?) {
                        callback(false)
                    }
                })
    }

    override fun showTtsHint(text: String) {
        // The first call creates an endless, cancelable progress dialog; later calls made while it
        // is showing only replace its message. Cancelling it stops the speech fragment and clears
        // the field through hideTtsHint.
        if (_currentTtsHint == null) {
            _currentTtsHint = _utils.buildProgress()
                    .cancelable { _ ->
                        // self-cancel when dialog canceled

                        _speechActivationFragment.cancel()

                        hideTtsHint()
                    }
                    .setEndless().setMessage(text).Show()
        } else {
            _currentTtsHint!!.setMessage(text)
        }
    }

    override fun hideTtsHint() {
        if (_currentTtsHint != null) {
            _currentTtsHint!!.dismiss()
            _currentTtsHint = null;
        }
    }

    /**
     * Maps request codes to pending callbacks; each entry is removed when its result arrives.
     */
    private val mPermissionCallbacks: MutableMap<Int, () -> Unit> = mutableMapOf()
    /**
     * Incremented before each request, so codes start at 1 and each pending request gets a
     * distinct code.
     */
    private var permissionRequestCount = 0

    override fun callWithPermissionCheck(permission : String, function : () -> Unit) {

            // Below API 23, permissions are granted at install time, so the function runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val hasPermission =
                        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

                // The rationale check returns true only after an earlier denial, and the toast is
                // shown whether or not the permission is now held.
                if (shouldShowRequestPermissionRationale(permission)) {
                    Toast.makeText(this, "This app needs the $permission permission", Toast.LENGTH_SHORT).show()
                }

                if (hasPermission) {
                    function()
                } else {
                    permissionRequestCount++

                    // store ongoing requests and their callback to invoke it
                    // when the callback for the request with the requestCode
                    // is the one we expect
                    mPermissionCallbacks[permissionRequestCount] = function

                    _logger.info("requesting permission $permission")

                    requestPermissions(
                            arrayOf(permission), permissionRequestCount)

                }
            } else {
                function()
            }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // Looks up and removes the callback for this code; an unknown code leaves callback null,
        // so the later call does nothing.
        val callback = mPermissionCallbacks[requestCode]
        if (callback != null) {
            mPermissionCallbacks.remove(requestCode)
        }

        // If request is cancelled, the result arrays are empty.
        var allGood = grantResults.isNotEmpty()
        // Example: results [GRANTED, DENIED] set allGood to false at the second entry; an empty
        // array keeps it false.
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGood = false;
                break
            }
        }

        // A denial or a cancellation is only logged; the callback was already removed, so it never
        // runs for this request.
        if (!allGood) {
            _logger.warning("permissions not granted")
        } else {
            runOnUiThread(
                { callback?.let{ it() } }
            )
        }
    }

    /**
     * Resolves a string resource in the language returned by _settings.getSttLanguage() rather
     * than the default resources.
     */
    private fun getTranslatedString(id: Int): String {
        return _stringTranslator.getTranslatedString(_settings.getSttLanguage(), id)
    }
}
