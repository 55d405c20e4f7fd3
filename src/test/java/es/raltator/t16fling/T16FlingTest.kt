/*
 * Robolectric tests drive the T16Fling input method from start to end. Each test first calls
 * start, which picks the subtype language, creates the service and its input view, and focuses an
 * EditText in a real activity. restart then binds that editor's input connection, so key presses
 * type into it. The helpers send synthetic MotionEvents to Key views found by id and advance the
 * paused main looper so delayed callbacks run. Tests then check the editor text and which key
 * variants are visible; start must run first because it fills every lateinit field.
 */
package es.raltator.t16fling

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import android.widget.EditText
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** Runs the keyboard as its host does: the service, its input view and a real editor. */
@RunWith(RobolectricTestRunner::class)
class T16FlingTest {
    private lateinit var ime: T16Fling
    private lateinit var keyboard: View
    private lateinit var editor: EditText

    /**
     * The subtype is set on the shadow manager before setupService and onCreateInputView, so the
     * input view is built for that language.
     */
    private fun start(languageTag: String = "en") {
        val manager = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager::class.java)
        shadowOf(manager).setCurrentInputMethodSubtype(
            InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag(languageTag).build())
        ime = Robolectric.setupService(T16Fling::class.java)
        keyboard = ime.onCreateInputView()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        editor = EditText(activity)
        editor.inputType = InputType.TYPE_CLASS_TEXT
        activity.setContentView(editor)
        editor.requestFocus()
        restart()
    }

    /** Binds the editor's input connection to the IME and starts input on it. */
    private fun restart() {
        val info = EditorInfo()
        // onCreateInputConnection fills info with the editor's current inputType, and startInput
        // hands it to the service; the enter and shift tests depend on this after changing
        // inputType.
        val connection = editor.onCreateInputConnection(info)
        val method = ime.onCreateInputMethodInterface() as InputMethod
        method.bindInput(InputBinding(connection, null, 0, 0))
        method.startInput(connection, info)
    }

    private fun key(id: Int): Key = keyboard.findViewById(id)

    /**
     * With 0 only tasks already due run; a positive value moves the looper clock forward so
     * delayed repeat and long press tasks fire.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun touch(key: Key, action: Int, x: Float, y: Float, downTime: Long) {
        // Every event of one gesture shares downTime, while eventTime is the current uptime, so
        // timings follow the idled clock.
        key.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
        idle()
    }

    /** Presses a key, holds it for the given time, and releases it; then waits out the double tap. */
    private fun tap(id: Int, holdMillis: Long = 0) {
        val downTime = SystemClock.uptimeMillis()
        touch(key(id), MotionEvent.ACTION_DOWN, 50f, 50f, downTime)
        idle(holdMillis)
        touch(key(id), MotionEvent.ACTION_UP, 50f, 50f, downTime)
        // The extra 10 ms puts the clock past the timeout rather than on it, so the next press
        // starts a separate gesture.
        idle(ViewConfiguration.getDoubleTapTimeout() + 10L)
    }

    private fun fling(id: Int, dx: Float, dy: Float) {
        val downTime = SystemClock.uptimeMillis()
        touch(key(id), MotionEvent.ACTION_DOWN, 50f, 50f, downTime)
        // Two moves 10 ms apart at half and full offset, e.g. dx 100 gives x 100 then 150, and the
        // up lands at 150, giving the key a direction and speed.
        for (step in 1..2) {
            idle(10)
            touch(key(id), MotionEvent.ACTION_MOVE, 50f + dx * step / 2, 50f + dy * step / 2, downTime)
        }
        touch(key(id), MotionEvent.ACTION_UP, 50f + dx, 50f + dy, downTime)
        idle(ViewConfiguration.getDoubleTapTimeout() + 10L)
    }

    private fun typed() = editor.text.toString()

    @Test
    fun startsWithTheSubtypeLayoutAndTypesThroughIt() {
        start("es")
        assertEquals(R.id.keyboard, keyboard.id)
        fling(R.id.key33, 100f, 0f)
        assertEquals("ñ", typed())
    }

    @Test
    fun tapTypesTheTapCharacterAndReleasesTheKey() {
        start()
        // In the English layout these ids give h, e, l, l, o.
        for (id in intArrayOf(R.id.key32, R.id.key12, R.id.key33, R.id.key33, R.id.key22)) tap(id)
        assertEquals("hello", typed())
        assertFalse(key(R.id.key22).isPressed)
    }

    @Test
    fun flingTypesTheCharacterOfItsDirection() {
        start()
        // key12 flung left, up and right gives q, w and r; key34 flung down gives 5.
        fling(R.id.key12, -100f, 0f)
        fling(R.id.key12, 0f, -100f)
        fling(R.id.key12, 100f, 0f)
        fling(R.id.key34, 0f, 100f)
        assertEquals("qwr5", typed())
        // key12 has no down character.
        fling(R.id.key12, 0f, 100f)
        assertEquals("qwr5", typed())
    }

    @Test
    fun delDeletesSelectionFirstAndRepeatsWhileHeld() {
        start()
        editor.setText("hello world")
        editor.setSelection(11)
        tap(R.id.key14)
        assertEquals("hello worl", typed())
        editor.setSelection(5, 10)
        tap(R.id.key14)
        assertEquals("hell", typed())
        editor.setText("abcdefghijklmnopqrstuvwxyz")
        editor.setSelection(26)
        // Held for 350 ms: the DEL on press, then one after 200 ms.
        tap(R.id.key14, 350)
        assertEquals("abcdefghijklmnopqrstuvwx", typed())
        // Held for 1000 ms: the long press at 400 ms speeds the repeat up to one each 100 ms.
        tap(R.id.key14, 1000)
        val left = typed()
        // The text started at 24 characters, so at least 8 deletes, leaving at most 16, show the
        // faster repeat.
        assertTrue(left.length <= 24 - 8)
        // A further idle second with no change shows the repeat stopped on release.
        idle(1000)
        assertEquals(left, typed())
        // A press ended by a cancel instead of a release stops the repeat too.
        val downTime = SystemClock.uptimeMillis()
        touch(key(R.id.key14), MotionEvent.ACTION_DOWN, 50f, 50f, downTime)
        touch(key(R.id.key14), MotionEvent.ACTION_CANCEL, 50f, 50f, downTime)
        idle(1000)
        // The press deletes one character at once, and the cancel comes before the first repeat at
        // 200 ms, so only one character goes.
        assertEquals(left.dropLast(1), typed())
    }

    @Test
    fun enterKeyFollowsTheFieldAndSendsANewLine() {
        start()
        assertEquals(View.VISIBLE, key(R.id.key44).visibility)
        assertEquals(View.GONE, key(R.id.key44multi).visibility)
        editor.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        restart()
        assertEquals(View.GONE, key(R.id.key44).visibility)
        assertEquals(View.VISIBLE, key(R.id.key44multi).visibility)
        tap(R.id.key21)
        tap(R.id.key44multi)
        fling(R.id.key44multi, 0f, -100f)
        // The tap on key21 types a, then both the enter tap and the upward enter fling add a
        // newline.
        assertEquals("a\n\n", typed())
    }

    @Test
    fun shiftTogglesAndCapsLockHolds() {
        start()
        tap(R.id.key24)
        assertEquals(View.VISIBLE, key(R.id.key24shifted).visibility)
        assertEquals(View.VISIBLE, key(R.id.key21uc).visibility)
        tap(R.id.key21uc)
        assertEquals("A", typed())
        assertEquals(View.VISIBLE, key(R.id.key21).visibility)
        // An upward fling on shift turns caps lock on, so two more taps still give upper case.
        fling(R.id.key24, 0f, -100f)
        assertEquals(View.VISIBLE, key(R.id.key24capslocked).visibility)
        tap(R.id.key21uc)
        tap(R.id.key21uc)
        assertEquals("AAA", typed())
        // Shift during caps lock gives lower case.
        tap(R.id.key24capslocked)
        assertEquals(View.VISIBLE, key(R.id.key24shiftedcapslocked).visibility)
        assertEquals(View.VISIBLE, key(R.id.key21).visibility)
        // A downward fling here leaves both shift and caps lock, back to lower case.
        fling(R.id.key24shiftedcapslocked, 0f, 100f)
        assertEquals(View.VISIBLE, key(R.id.key24).visibility)
        assertEquals(View.VISIBLE, key(R.id.key21).visibility)
    }

    @Test
    fun shiftFollowsTheCapsModeOfTheCursorAndTheField() {
        start()
        tap(R.id.key32)
        // Flung down, key11 types a period; tapped, it types a space, giving sentence start caps.
        fling(R.id.key11, 0f, 100f)
        tap(R.id.key11)
        assertEquals("h. ", typed())
        assertEquals(View.VISIBLE, key(R.id.key32uc).visibility)
        tap(R.id.key32uc)
        assertEquals("h. H", typed())
        // Caps lock is on here, so the check below shows that restart cleared it.
        fling(R.id.key24, 0f, -100f)
        // A new field clears caps lock and takes shift from its initial caps mode.
        editor.setText("")
        editor.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        restart()
        // With the text empty, the sentence caps flag shifts the first letter.
        assertEquals(View.VISIBLE, key(R.id.key24shifted).visibility)
    }

    @Test
    fun longPressShowsTheExtraCharactersAndClickTypesOne() {
        start("es")
        tap(R.id.key43, 1000)
        // Robolectric records the newest PopupWindow shown in the application.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        ((popup.contentView as ViewGroup).getChildAt(0) as TextView).performClick()
        assertEquals("á", typed())
        assertFalse(popup.isShowing)
    }
}
