package es.raltator.t16fling

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.children

import kotlin.math.abs

/**
 * A single key in the keyboard, able to react to tap and fling gestures. It may provide up to
 * four secondary characters in addition to the main tap character, one for each fling direction.
 * When a key has an extra keys layout and is long pressed, an extra popup is shown hovering
 * above the keyboard, so as to allow selecting a character by tapping on it; a long press
 * may also trigger some special functions.
 * @param context Context from which to receive some parameters and stuff.
 * @param attrs Attributes declared for the key in the XML layouts.
 */
class Key(context: Context, attrs: AttributeSet): AppCompatImageView(context, attrs) {
    /** The IME that uses the keyboard this key belongs to. */
    private var ime: T16Fling? = null
    /** Resource id corresponding to the extra keys layout for this key (if it has one). */
    private val extraKeysId: Int = resources.getIdentifier("${tag}extra", "layout", context.packageName)
    /** Popup showing the extra keys. */
    private val popup = PopupWindow(context)
    /** Buffer used to take key location. */
    private val location = intArrayOf(0, 0)
    /** Main tap character for the key. */
    private val tapChar: String
    /** Fling characters, one for each direction. */
    private val downChar: String
    private val leftChar: String
    private val rightChar: String
    private val upChar: String
    /** Special function for the key. */
    private val special: String
    /** Delay between character autorepeats. */
    var delDelay = 200L
    /** DEL timer handler. This timer is used for implementing autorepeat. */
    val delTimerHandler: Handler = Handler(Looper.getMainLooper())
    /** DEL action, used for implementing autorepeat. */
    val delTimerRunnable: Runnable = object: Runnable {
        override fun run() {
            // Each run deletes one character and then reschedules itself. The repeat continues
            // until onTouchEvent removes the callback on ACTION_UP or ACTION_CANCEL. delDelay is
            // read on every reschedule, so a change made by onLongPress applies from the next
            // repeat.
            ime?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            ime?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            delTimerHandler.postDelayed(this, delDelay)
        }
    }

    /**
     * This listener takes care of gestures, providing specific implementations of their handlers.
     * - When a key is a DEL key:
     *   - a tap results in the deletion of character/text just before the caret;
     *   - a long press results in consecutive character deletions;
     *   - if there is selected text, this is deleted prior any of the above;
     *   - shift is set after the key press.
     * - When a key is an ENTER key:
     *   - a tap results in an enter key event;
     *   - a fling does the same.
     * - When a key is a SHIFT key:
     *   - a tap toggles shift;
     *   - a fling up sets caps lock;
     *   - a fling down unsets caps lock.
     * - In any other case, that is, when a key is not a DEL, not an ENTER and not a SHIFT key:
     *   - a tap commits the main tap character;
     *   - a fling (left, up, right, down) commits one of the fling characters;
     *   - after committing a character, regular shift handling takes place.
     */
    private val gestureListener: GestureDetector.SimpleOnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true is required so the detector keeps tracking this gesture; otherwise
            // the later tap, fling and long-press callbacks are never reached.
            override fun onDown(e: MotionEvent): Boolean {
                isPressed = true
                if (special == "del") {
                    // This resets the delay on every press, because a previous long press lowered
                    // it to 100 ms.
                    delDelay = 200
                    val selected = ime?.currentInputConnection?.getSelectedText(0) ?: ""
                    if (selected.isNotEmpty()) {
                        // Committing empty text replaces the selection. The repeat below still
                        // starts right away, so its first DEL is sent on touch down.
                        ime?.currentInputConnection?.commitText("", 1)
                    }
                    delTimerHandler.post(delTimerRunnable)
                }
                return true
            }

            // For DEL, the release is left to onTouchEvent's ACTION_UP branch, which stops the
            // delete autorepeat.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                when (special) {
                    "del" -> {
                        ime?.setShift()
                        return false
                    }
                    "enter" -> enter()
                    "shift" -> ime?.toggleShift()
                    else -> {
                        if (tapChar.isNotEmpty()) {
                            ime?.currentInputConnection?.commitText(tapChar, 1)
                            ime?.setShift()
                        }
                    }
                }
                // The shift key is left out so its toggle is not overwritten by the cursor caps
                // mode.
                if (special != "shift") {
                    ime?.setShift()
                }
                return true
            }

            // The direction comes from the displacement between the two events, not from the
            // velocity.
            override fun onFling(e1: MotionEvent, e2: MotionEvent,
                                 velocityX: Float, velocityY: Float): Boolean {
                val dx = e2.x - e1.x
                val dy = e2.y - e1.y
                // The dominant axis wins, and screen y grows downward, so a negative dy means up.
                // For example, dx = -30 and dy = 10 gives "left". When |dx| equals |dy| the
                // direction is empty.
                val direction = if (abs(dx) > abs(dy) && dx < 0) {
                    "left"
                } else if (abs(dx) < abs(dy) && dy < 0) {
                    "up"
                } else if (abs(dx) > abs(dy) && dx > 0) {
                    "right"
                } else if (abs(dx) < abs(dy) && dy > 0) {
                    "down"
                } else {
                    ""
                }
                when (special) {
                    "del" -> {
                        ime?.setShift()
                        // As in onSingleTapUp, onTouchEvent's ACTION_UP branch then stops the
                        // autorepeat.
                        return false
                    }
                    "enter" -> enter()
                    "shift" -> when (direction) {
                        "up" -> ime?.setCapsLock(true)
                        "down" -> ime?.setCapsLock(false)
                    }
                    else -> {
                        // A direction without a fling character yields an empty string. Nothing is
                        // then committed, but shift is still recomputed below.
                        val flingChar = if (direction == "left" && leftChar.isNotEmpty()) {
                            leftChar
                        } else if (direction == "up" && upChar.isNotEmpty()) {
                            upChar
                        } else if (direction == "right" && rightChar.isNotEmpty()) {
                            rightChar
                        } else if (direction == "down" && downChar.isNotEmpty()) {
                            downChar
                        } else {
                            ""
                        }
                        if (flingChar.isNotEmpty()) {
                            ime?.currentInputConnection?.commitText(flingChar, 1)
                        }
                    }
                }
                if (special != "shift") {
                    ime?.setShift()
                }
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                if (special == "del") {
                    // A long press on DEL only speeds up the repeat that onDown already started.
                    delDelay = 100
                } else {
                    // The popup is placed at the key's top-left corner within the window.
                    getLocationInWindow(location)
                    popup.showAtLocation(this@Key, Gravity.NO_GRAVITY, location[0], location[1])
                }
            }
        }

    /** Gesture detector, the brain behind the scene. */
    private val detector: GestureDetector

    /**
     * Property initializers above run before this block. gestureListener reads the characters only
     * when events arrive, so assigning them here is in time.
     */
    init {
        // Get the desired attributes
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.Key)
        try {
            // A missing attribute becomes an empty string, which the handlers treat as "no
            // character".
            downChar = attributes.getString(R.styleable.Key_downChar) ?: ""
            leftChar = attributes.getString(R.styleable.Key_leftChar) ?: ""
            rightChar = attributes.getString(R.styleable.Key_rightChar) ?: ""
            special = attributes.getString(R.styleable.Key_special) ?: ""
            tapChar = attributes.getString(R.styleable.Key_tapChar) ?: ""
            upChar = attributes.getString(R.styleable.Key_upChar) ?: ""
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            attributes.recycle()
        }
        // Initialize the extra key popup if needed
        if (extraKeysId > 0) {
            val popupLayout = LayoutInflater.from(context).inflate(extraKeysId, null) as ViewGroup
            popup.contentView = popupLayout
            // This empty background and popup.setOutsideTouchable(true) below are needed for the
            // popup to be dismissed when the user touches outside it
            popup.setBackgroundDrawable(BitmapDrawable(resources, "@android:color/transparent"))

            popup.isOutsideTouchable = true
            // Only direct TextView children of the popup layout become selectable.
            for (extraKey in popupLayout.children.filterIsInstance(TextView::class.java)) {
                extraKey.setOnClickListener {
                    // Unlike tap and fling, choosing an extra character does not update shift.
                    ime?.currentInputConnection?.commitText(extraKey.text, 1)
                    popup.dismiss()
                }
            }
        }
        // Create the gesture detector
        detector = GestureDetector(context, gestureListener)
    }

    /**
     * Set keyboard's IME, so we can run input connection functions.
     * @param ime Instance running the IME.
     */
    fun setIME(ime: T16Fling) {
        this.ime = ime
    }

    /**
     * Send enter key events to the input connection (the keyboard's editor), for newlines in
     * multiline fields.
     */
    private fun enter() {
        ime?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_ENTER))
        ime?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * Capture and handle touch events, passing them to the gesture detector for processing, and
     * handling the untouch event.
     * @param event Touch event to handle.
     * @return true if the touch was processed, false otherwise.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The ACTION_UP/ACTION_CANCEL branch is the only place here that stops autorepeat and
        // clears the pressed state, so it is taken even when the detector consumes the event.
        return if (detector.onTouchEvent(event) && event.action != MotionEvent.ACTION_UP) {
            true
        } else {
            when (event.action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    delTimerHandler.removeCallbacks(delTimerRunnable)
                    isPressed = false
                    true
                }
                else -> false
            }
        }
    }
}
