// Stand-in for Launcher3 (the launcher host, not served): a text field that reports the back key
// and can open the keyboard.
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class ExtendedEditText extends AppCompatEditText {
    protected BackHandler backHandler;

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr == 0 ? android.R.attr.editTextStyle : defStyleAttr);
    }

    public void setBackHandler(BackHandler handler) {
        backHandler = handler;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && backHandler != null && backHandler.handleBack()) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /** Focuses the field and opens the keyboard for it. */
    public boolean showKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public interface BackHandler {
        boolean handleBack();
    }
}
