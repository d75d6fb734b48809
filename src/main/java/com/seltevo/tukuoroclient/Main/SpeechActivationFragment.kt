/*
 * Runs a voice command loop for the recipes its host activity supplies. A tap on the button checks
 * the record-audio permission and speaks a prompt. Once that prompt finishes, listening starts,
 * and the recognized phrases are sent with every recipe name to a remote parsing service. The
 * recipe whose name comes back is run by the host, and the outcome is both alerted and spoken. The
 * isSpeechPrompt flag, set by ask and cleared by speak, tells the shared text-to-speech completion
 * callback whether to start listening or to hide the hint. onAttach must run before onResume,
 * because setup uses the executor, hint displayer and permission checker cast from the host.
 */
package com.seltevo.tukuoroclient.Main

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.seltevo.common.TukuLogger
import com.seltevo.tukuoroclient.R
import com.seltevo.tukuoroclient.Recipe
import com.seltevo.tukuoroclient.ResultListener
import com.seltevo.tukuoroclient.SpeechToText.SpeechToText
import com.seltevo.tukuoroclient.SpeechToText.SpeechToTextFactory
import com.seltevo.tukuoroclient.TextToSpeech.TextToSpeech
import com.seltevo.tukuoroclient.TextToSpeech.TextToSpeechFactory
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyFactory
import com.seltevo.tukuoroclient.settings.Registry
import com.seltevo.tukuoroclient.settings.SettingsAccess
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils
import java.util.Arrays
import java.util.Random

class SpeechActivationFragment : Fragment() {
    private val _logger = TukuLogger(this)
    private var _speechToText: SpeechToText? = null
    private var _textToSpeech: TextToSpeech? = null
    private lateinit var _speechButton: ImageButton
    /**
     * Lazy because a Fragment's context and activity are null until it is attached, so building
     * these at construction would get null.
     */
    private val _stringTranslator by lazy { StringTranslator(context) }
    private lateinit var _recipeExecutor: RecipeExecutor
    private lateinit var _ttsHintDisplayer: TtsHintDisplayer
    private lateinit var _permissionChecker: PermissionChecker
    /**
     * True only from ask until that utterance completes or fails; speechComplete reads it to
     * choose between listening and hiding the hint.
     */
    private var isSpeechPrompt: Boolean = false
    private val _random = Random()
    private val _utils by lazy { ActivityInstanceUtils(activity) }
    private val _settings by lazy { SettingsAccess(context) }
    private val _registry by lazy { Registry(context) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_speech_activation, container, false)
        _speechButton = view.findViewById(R.id.button_start) as ImageButton

        return view
    }

    /**
     * Engines are rebuilt on each resume and read _settings.sttLanguage then, so a language chosen
     * while the fragment was paused is used.
     */
    override fun onResume() {
        super.onResume()
        setupVoiceButton()
    }

    override fun onDestroy() {
        // Each resume releases the engines it replaces; the last ones are released here.
        _speechToText?.destroy()
        _textToSpeech?.destroy()
        super.onDestroy()
    }

    private fun setupVoiceButton() {
        _logger.info("setting up stt...")

        // Releases the engines from the previous resume before they are replaced.
        _speechToText?.destroy()
        _textToSpeech?.destroy()

        try {
            _speechToText = SpeechToTextFactory(activity).GetSpeechToText(
                    _settings.sttLanguage,
                    object : SpeechToText.Listener {
                        override fun OnVoiceRecognitionResults(speechRecognitionResults: Array<CharSequence>?) {
                            showTtsHint(R.string.processing_in_tuku_server)
                            _logger.info("stt results: " + Arrays.toString(speechRecognitionResults))
                            // A null result throws out of the listener, so neither the server call
                            // nor onRecognitionError is reached.
                            if (speechRecognitionResults == null)
                                throw Exception("No speech recognition results")

                            // All recognition alternatives are sent, and the recipe names are the
                            // allowed answers; the reply is matched back by name below.
                            processVoiceInputOnServer(
                                    userInput = speechRecognitionResults.map { it.toString() },
                                    possibleValues = recipes.map { it.name },
                                    onSuccess = { serverResult ->
                                        val recipe = findRecipeByName(serverResult)

                                        if (recipe == null) {
                                            // Reached when the server returns null or a name that
                                            // no current recipe has.
                                            onRecognitionError()
                                        } else {
                                            showTtsHint(R.string.executing_recipe, recipe.name)
                                            // speak clears isSpeechPrompt, so when the result
                                            // phrase finishes, speechComplete hides the hint
                                            // instead of listening again.
                                            _recipeExecutor.executeRecipe(recipe) { success ->
                                                _ttsHintDisplayer.hideTtsHint()
                                                val resultString = _stringTranslator.getTranslatedString(
                                                        _settings.sttLanguage,
                                                        if (success) R.string.recipe_executed else R.string.recipe_failed,
                                                        recipe.name)
                                                _utils.Alert(resultString)
                                                speak(resultString)
                                            }
                                        }
                                    },
                                    onError = { error ->
                                        _logger.error(error, "failed to parse speech on tuku server")
                                        onRecognitionError()
                                    })
                        }

                        override fun OnVoiceRecognitionError(error: SpeechToText.Errors?) {
                            _logger.error("failed to recognize speech: " + error)
                            onRecognitionError()
                        }
                    },
                    object : SpeechToTextFactory.EngineReadyListener {
                        override fun engineReady() {
                            _logger.info("stt engine ready")
                        }
                    })
        } catch (e: Exception) {
            _logger.error(e, "stt init error")
            // The engine destroyed above must not be started again.
            _speechToText = null
            _utils.Alert(R.string.stt_setup_error)
        }

        // Completion and error both go to speechComplete on the UI thread, so a prompt that fails
        // to play still starts listening.
        _textToSpeech = TextToSpeechFactory(activity).GetTextToSpeech(_settings.sttLanguage, object : TextToSpeech.UtterListener {
            override fun onTtsComplete(utteranceId: Int) {
                activity.runOnUiThread {
                    speechComplete()
                }

            }

            override fun onTtsError(utteranceId: Int, error: TextToSpeech.UtteranceError?) {
                _logger.error("tts error: " + error)
                activity.runOnUiThread {
                    speechComplete()
                }
            }
        })

        // An init error only raises an alert; _textToSpeech stays assigned, and speak and ask
        // still call utter on it.
        _textToSpeech!!.init(object : TextToSpeech.ActivityListener {
            override fun onInitComplete(textToSpeech: TextToSpeech?) {
                _logger.info("tts engine ready")
            }

            override fun onInitError(textToSpeech: TextToSpeech?, error: TextToSpeech.InitError?) {
                _utils.Alert(R.string.tts_setup_error)
            }
        })

        _speechButton.setOnClickListener {
            _logger.info("starting stt...")

            // The prompt is spoken only after permission is granted, and listening starts from
            // speechComplete once that prompt has ended.
            _permissionChecker.callWithPermissionCheck(Manifest.permission.RECORD_AUDIO) {
                showTtsHint(R.string.recipe_prompt)
                ask(R.string.recipe_prompt)
            }
        }
    }

    /**
     * A new proxy is built on each call, using the address from settings and the installation id
     * from the registry. The result and error are forwarded unchanged to the given callbacks.
     */
    fun processVoiceInputOnServer(userInput: List<String>,
                                  possibleValues: List<String>,
                                  onSuccess: (serverResult: String?) -> Unit,
                                  onError: (error: Exception?) -> Unit) {
        val proxyFactory = TukuServiceProxyFactory()
        val proxy = proxyFactory.GetProxy(context, _settings.speechServiceAddress)
        val userInputArr = userInput.toTypedArray()
        val possibleValuesArr = possibleValues.toTypedArray()
        val installationId = _registry.getOrCreateInstallationId()
        proxy.parseImmediateSingle(userInputArr, possibleValuesArr, installationId, object : ResultListener<String> {
            override fun onResult(result: String?) {
                onSuccess(result)
            }

            override fun onError(error: Exception?) {
                onError(error)
            }
        })
    }

    fun onRecognitionError() {
        // nextInt(2) yields 0 or 1, picking one of the two error phrases with equal chance.
        val errorPhraseId = intArrayOf(R.string.speech_recognition_error_1, R.string.speech_recognition_error_2)[_random.nextInt(2)]
        speak(errorPhraseId)
    }

    private fun speak(phrase: Int) {
        speak(_stringTranslator.getTranslatedString(_settings.sttLanguage, phrase))
    }

    /**
     * Every utterance uses id 0, so the listeners cannot tell utterances apart; isSpeechPrompt
     * carries that distinction instead.
     */
    private fun speak(phrase: String) {
        isSpeechPrompt = false
        _textToSpeech!!.utter(activity, 0, phrase, _settings.sttLanguage)
    }

    private fun ask(phrase: Int) {
        isSpeechPrompt = true
        _textToSpeech!!.utter(activity, 0, _stringTranslator.getTranslatedString(_settings.sttLanguage, phrase), _settings.sttLanguage)
    }

    /**
     * The flag is reset before listening starts, so a later utterance's completion does not start
     * recognition a second time.
     */
    private fun speechComplete() {
        if (isSpeechPrompt) {
            isSpeechPrompt = false
            // Null when setting up recognition failed; that was already alerted.
            _speechToText?.Start()
        } else {
            _ttsHintDisplayer.hideTtsHint()
        }
    }

    /**
     * params fill the translated string's placeholders, for example the recipe name for
     * executing_recipe.
     */
    private fun showTtsHint(phrase: Int, vararg params: String) {
        _ttsHintDisplayer.showTtsHint(_stringTranslator.getTranslatedString(_settings.sttLanguage, phrase, *params))
    }

    /**
     * Exact, case-sensitive comparison; if two recipes share a name, the first in the host's list
     * wins.
     */
    private fun findRecipeByName(name: String?): Recipe? {
        if (name == null)
            return null

        return recipes.firstOrNull { it.name == name }
    }

    /**
     * Fetched from the host on each access, so the names sent to the server and the later lookup
     * are separate reads.
     */
    private val recipes: ArrayList<Recipe>
        get() = _recipeExecutor.getRecipes()

    /**
     * Stops listening and speaking on whichever engines exist; either may be null before the first
     * resume, and speech-to-text is also null after a failed setup.
     */
    fun cancel() {
        _speechToText?.cancel()
        _textToSpeech?.cancel()
    }

    // The hosting activity provides recipe execution, hint display and permission checks
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each cast throws ClassCastException if the host does not implement that interface,
        // failing at attach rather than later.
        _recipeExecutor = context as RecipeExecutor
        _ttsHintDisplayer = context as TtsHintDisplayer
        _permissionChecker = context as PermissionChecker
    }

    companion object {
        /**
         * Takes no arguments and sets no bundle, so the fragment's state comes entirely from its
         * host and the settings.
         */
        internal fun newInstance(): SpeechActivationFragment {
            return SpeechActivationFragment()
        }
    }
}
