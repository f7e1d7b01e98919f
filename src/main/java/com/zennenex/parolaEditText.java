/*
 * EditText that hides the soft keyboard when back is pressed while the keyboard is up,
 * intercepting the key before the input method handles it.
 */
package com.zennenex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class parolaEditText extends EditText {
    Context context;
    public parolaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning false in both branches lets the back event continue through normal dispatch
        // after the keyboard is hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
            return false;
        }
        return false;
    }
}
