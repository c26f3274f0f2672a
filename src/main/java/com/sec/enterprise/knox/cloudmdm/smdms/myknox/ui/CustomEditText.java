/*
 * Forwards the back key to its owning email-selection fragment, so the fragment's
 * keyboard-visibility state stays in step when the user dismisses the soft keyboard.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A customized EditText to intercept back key events
 */
public class CustomEditText  extends EditText {

    Context context;
    MyKnoxEmailSelectionFragment parentFragment;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

    }

    public void setParentFragment(MyKnoxEmailSelectionFragment fragment){
        this.parentFragment = fragment;
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        // Acting only on ACTION_UP reports each back press once, and the event still goes to
        // super, so normal keyboard dismissal is not blocked.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
            if(parentFragment != null){
                parentFragment.setImeVisibility(false);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
