package es.raltator.t16fling

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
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

    private fun start(languageTag: String = "en", inputType: Int = InputType.TYPE_CLASS_TEXT) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager::class.java)
        shadowOf(manager).setCurrentInputMethodSubtype(
            InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag(languageTag).build())
        ime = Robolectric.setupService(T16Fling::class.java)
        keyboard = ime.onCreateInputView()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        editor = EditText(activity)
        editor.inputType = inputType
        activity.setContentView(editor)
        editor.requestFocus()
        restart()
    }

    /** Binds the editor's input connection to the IME and starts input on it. */
    private fun restart() {
        val info = EditorInfo()
        val connection = editor.onCreateInputConnection(info)
        val method = ime.onCreateInputMethodInterface() as InputMethod
        method.bindInput(InputBinding(connection, null, 0, 0))
        method.startInput(connection, info)
    }

    private fun key(id: Int): Key = keyboard.findViewById(id)

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun touch(key: Key, action: Int, x: Float, y: Float, downTime: Long) {
        key.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
        idle()
    }

    /** Presses a key, holds it for the given time, and releases it; then waits out the double tap. */
    private fun tap(id: Int, holdMillis: Long = 0) {
        val downTime = SystemClock.uptimeMillis()
        touch(key(id), MotionEvent.ACTION_DOWN, 50f, 50f, downTime)
        idle(holdMillis)
        touch(key(id), MotionEvent.ACTION_UP, 50f, 50f, downTime)
        idle(ViewConfiguration.getDoubleTapTimeout() + 10L)
    }

    private fun fling(id: Int, dx: Float, dy: Float) {
        val downTime = SystemClock.uptimeMillis()
        touch(key(id), MotionEvent.ACTION_DOWN, 50f, 50f, downTime)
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
}
