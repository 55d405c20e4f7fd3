package es.raltator.t16fling

import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

/**
 * Input method service for T16 keyboard, which allows entering characters choosing a key using
 * a tap or a fling.
 */
class T16Fling: InputMethodService() {
    /** Indicates if caps lock is on. */
    private var capsLocked = false
    /** Indicates if shift is on (latched). */
    private var shifted = false
    /** Indicates if the current input is multiline or not. */
    private var multiline = false
    /** IME manager to get the input subtype in use. */
    private var inputMethodManager: InputMethodManager? = null
    /** Keyboard constraint layout. */
    private var keyboard: ConstraintLayout? = null
    /** ID for the ENTER key. */
    private val ENTER_KEY = 44
    /** ID for the SHIFT key. */
    private val SHIFT_KEY = 24
    /** IDs for character keys used to change their caps. */
    private val CHAR_KEYS = intArrayOf(12, 13, 21, 22, 23, 31, 32, 33)
    /** The current language tag (e.g., "en" for English, "es" for spanish). */
    private var languageTag = "en"

    /**
     * Latch shift, and update the shift key.
     * @param value true for latching shift, false for unlatching it, null for deciding it from
     * the cursor caps mode (unlatched while caps lock is on).
     */
    fun setShift(value: Boolean? = null) {
        // An explicit value is applied directly. A null value is resolved to true or false and
        // passed back in, so the recursion is at most one level deep.
        if (value != null) {
            shifted = value
            updateShiftKey()
            updateCharKeys()
        } else if (!capsLocked) {
            // getCursorCapsMode returns a non-zero value when the editor would capitalize at the
            // caret, for example at the start of a sentence.
            if (currentInputConnection.getCursorCapsMode(TextUtils.CAP_MODE_WORDS or TextUtils.CAP_MODE_SENTENCES) > 0)
                setShift(true)
            else
                setShift(false)
        } else {
            // While caps lock is on, shift stays cleared. Otherwise capsLocked xor shifted would
            // switch the character keys back to lowercase.
            setShift(false)
        }
    }

    /**
     * Toggle shift, and update the shift key.
     */
    fun toggleShift() {
        setShift(!shifted)
    }

    /**
     * Set caps lock, and update the shift key.
     * @param value true for locking caps, false for unlocking them.
     */
    fun setCapsLock(value: Boolean) {
        capsLocked = value
        // Shift is cleared so that the character keys show uppercase exactly while caps lock is
        // on.
        shifted = false
        updateShiftKey()
        updateCharKeys()
    }

    /**
     * Update enter key representation, depending on the multiline flag.
     */
    private fun updateEnterKey() {
        // The views are looked up by name, "key44" and "key44multi". Exactly one of them is
        // visible at a time.
        val singlelineEnterKeyId = resources.getIdentifier("key$ENTER_KEY", "id", packageName)
        val multilineEnterKeyId = resources.getIdentifier("key${ENTER_KEY}multi", "id", packageName)
        if (multiline) {
            keyboard?.findViewById<Key>(singlelineEnterKeyId)?.visibility = View.GONE
            keyboard?.findViewById<Key>(multilineEnterKeyId)?.visibility = View.VISIBLE
        } else {
            keyboard?.findViewById<Key>(singlelineEnterKeyId)?.visibility = View.VISIBLE
            keyboard?.findViewById<Key>(multilineEnterKeyId)?.visibility = View.GONE
        }
    }

    /**
     * Update shift key representation, depending on the shifted and capsLocked flags.
     * Uppercase variants for character keys are managed elsewhere.
     */
    private fun updateShiftKey() {
        val shiftKeyId = resources.getIdentifier("key$SHIFT_KEY", "id", packageName)
        val shiftedKeyId = resources.getIdentifier("key${SHIFT_KEY}shifted", "id", packageName)
        val capslockedKeyId = resources.getIdentifier("key${SHIFT_KEY}capslocked",
            "id", packageName)
        val shiftedCapslockedKeyId = resources.getIdentifier("key${SHIFT_KEY}shiftedcapslocked",
            "id", packageName)
        // All four variants are hidden first, and the four branches below cover every flag pair,
        // so exactly one shift key ends up visible.
        keyboard?.findViewById<Key>(shiftKeyId)?.visibility = View.GONE
        keyboard?.findViewById<Key>(shiftedKeyId)?.visibility = View.GONE
        keyboard?.findViewById<Key>(capslockedKeyId)?.visibility = View.GONE
        keyboard?.findViewById<Key>(shiftedCapslockedKeyId)?.visibility = View.GONE
        if (!shifted && !capsLocked) {
            keyboard?.findViewById<Key>(shiftKeyId)?.visibility = View.VISIBLE
        } else if (shifted && !capsLocked) {
            keyboard?.findViewById<Key>(shiftedKeyId)?.visibility = View.VISIBLE
        } else if (!shifted && capsLocked) {
            keyboard?.findViewById<Key>(capslockedKeyId)?.visibility = View.VISIBLE
        } else if (shifted && capsLocked) {
            keyboard?.findViewById<Key>(shiftedCapslockedKeyId)?.visibility = View.VISIBLE
        }
    }

    /**
     * Update character keys representation, depending on the capsLocked and shifted flags.
     * Keys showing uppercase characters must have "key<n>uc" as id, where "key<n>" is the id of
     * the lowercase key, and n must be included in the CHAR_KEYS array.
     */
    private fun updateCharKeys() {
        for (key in CHAR_KEYS) {
            val ucKeyId = resources.getIdentifier("key${key}uc", "id", packageName)
            // Keys without a "key<n>uc" variant are left alone.
            if (ucKeyId > 0) {
                val keyId = resources.getIdentifier("key${key}", "id", packageName)
                // With xor, shift during caps lock gives lowercase. For example, capsLocked = true
                // and shifted = false shows uppercase, while both true shows lowercase.
                if (capsLocked xor shifted) {
                    // Show uppercase characters
                    keyboard?.findViewById<Key>(ucKeyId)?.visibility = View.VISIBLE
                    keyboard?.findViewById<Key>(keyId)?.visibility = View.GONE
                } else {
                    // Show lowercase characters
                    keyboard?.findViewById<Key>(ucKeyId)?.visibility = View.GONE
                    keyboard?.findViewById<Key>(keyId)?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Creates the view for the keyboard, adapting it to the subtype in use, and defining the
     * hosting IME for every key on it.
     * @return View to use as keyboard.
     */
    override fun onCreateInputView(): View {
        // The subtype picks the layout "input_<tag>", for example "es" gives input_es. Without a
        // subtype, "en" is used.
        languageTag = inputMethodManager?.currentInputMethodSubtype?.languageTag ?: "en"
        val keyboardLayoutId = resources.getIdentifier("input_${languageTag}",
            "layout", packageName)
        val inputView = layoutInflater.inflate(keyboardLayoutId, null)
        keyboard = inputView.findViewById<ConstraintLayout>(R.id.keyboard)
        // Only direct children of the keyboard layout get the IME. A Key nested deeper keeps a
        // null ime, and all its actions do nothing.
        for (child in keyboard?.children ?: emptySequence()) {
            if (child is Key) {
                child.setIME(this)
            }
        }
        return inputView
    }

    /**
     * This method is called for every editable field on each app, and it is used for updating
     * (and hence managing) some flags used here:
     * - capsLocked is always cleared;
     * - shifted is set or cleared according to the initial caps mode provided in EditorInfo;
     * - multiline is set following EditorInfo definitions.
     * It also updates the enter key, which is done through the updateEnterKey method.
     * @param info Editor info for the current input field.
     * @param restarting indicates if input is being restarted on the same field.
     */
    override fun onStartInput(info: EditorInfo?, restarting: Boolean) {
        super.onStartInput(info, restarting)
        // Caps lock never carries over between fields; shift is then set from the field's initial
        // caps mode.
        capsLocked = false
        shifted = false
        if ((info?.initialCapsMode ?: 0) > 0)
            // This may run before onCreateInputView. keyboard is then null, and the view updates
            // change nothing.
            setShift(true)
        else
            setShift(false)
        multiline = false
        // Only the multi-line flag of the input type decides which enter key is shown.
        if ((info?.inputType ?: 0).and(InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0)
            multiline = true
        updateEnterKey()
    }
}
