/*
 * Binds the spell_keyboard layout to a KeyboardView and edits the EditText directly from key
 * events, not through an input method. The constructor loads the keyboard and registers this
 * object as the view's action listener, so onKey is the one path by which key presses reach the
 * text. The enabled flag gates that path and the view together. Only onKey does any work; the
 * other listener callbacks are empty.
 */
package com.pelvivia.xy.main.common;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.pelvivia.xy.main.R;

/**
 * The on-screen keyboard of the spelling question. Letter and space keys type into the field,
 * shift switches between lower and upper case and delete removes the character before the cursor.
 * The sound key (-6, Keyboard.KEYCODE_ALT) and the check key (-3, Keyboard.KEYCODE_CANCEL) are
 * handed to the OnKeyListener.
 */
public class SpellKeyboardHelper implements KeyboardView.OnKeyboardActionListener {

    public interface OnKeyListener {
        void onKey(int primaryCode);
    }

    private final KeyboardView keyboardView;
    private final EditText editText;
    private final Keyboard keyboard;
    private OnKeyListener onKeyListener;
    /**
     * Checked first in onKey, so a disabled helper drops key events even if the view still
     * delivers them.
     */
    private boolean enabled = true;

    /**
     * word is the spelling the question asks for; the check itself is the caller's.
     */
    public SpellKeyboardHelper(KeyboardView keyboardView, EditText editText, String word) {
        this.keyboardView = keyboardView;
        this.editText = editText;
        keyboard = new Keyboard(editText.getContext(), R.xml.spell_keyboard);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        keyboardView.setEnabled(enabled);
    }

    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }

    public void showKeyboard() {
        keyboardView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (!enabled) {
            return;
        }
        Editable text = editText.getText();
        // Selection indexes are -1 when the field has no selection; clamping them to 0 keeps the
        // edits below in range.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                // A selected range is removed as a whole, whichever way it was dragged. With only
                // a cursor, the character before it goes, and at position 0 nothing happens.
                if (start != end) {
                    text.delete(Math.min(start, end), Math.max(start, end));
                } else if (start > 0) {
                    text.delete(start - 1, start);
                }
                break;
            case Keyboard.KEYCODE_SHIFT:
                keyboard.setShifted(!keyboard.isShifted());
                // Redraws the keys so that the new shift state shows.
                keyboardView.invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_ALT:
            case Keyboard.KEYCODE_CANCEL:
                if (onKeyListener != null) {
                    onKeyListener.onKey(primaryCode);
                }
                break;
            default:
                // Any other code is taken as a character code; with shift on, 97 becomes 'A'.
                // Shift stays on until it is pressed again. The character replaces the selection,
                // or is inserted at the cursor when start equals end.
                char c = (char) primaryCode;
                if (keyboard.isShifted()) {
                    c = Character.toUpperCase(c);
                }
                text.replace(Math.min(start, end), Math.max(start, end), String.valueOf(c));
                break;
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
