/*
 * Shows a dialog with four one-character PIN boxes and an email label, and passes the joined PIN
 * to the enrollment activity's callback. Listeners attached in processPinControl move focus
 * between boxes, clear a box on delete, and keep the OK button enabled only while validatePin
 * passes. validatePin also copies the box texts into mCurrentPin, and currentFocus records the
 * focused box. Both fields outlive a layout rebuild, so onConfigurationChanged and onResume can
 * restore the digits and the focus after the view is re-inflated.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.R;

import java.util.ArrayList;

public class MyKnoxPinFragment extends DialogFragment implements View.OnClickListener{
    private static final String TAG = "MyKNOX:MyKnoxPinFragment";
    private static final int MAX_PIN = 4;
    private Button mOk;
    /**
     * Rebuilt on every inflation in box order pin1..pin4, so list index equals box position.
     */
    private ArrayList<EditText> mPinbox = new ArrayList<EditText>();
    /**
     * Snapshot of each box's raw text, refreshed by validatePin and used to refill new boxes after
     * re-inflation.
     */
    private String mCurrentPin[] = new String[MAX_PIN];
    /**
     * Index of the last box to gain focus, restored by onResume and onConfigurationChanged.
     */
    private int currentFocus = 0;
    /**
     * True only while restored text is written back, so text listeners neither advance focus nor
     * overwrite the snapshot.
     */
    private boolean isLoadCurrentPin = false;
    private MyKnoxEnrollmentActivity mActivity = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView");
        
        // Retaining the instance keeps mCurrentPin and currentFocus alive when the activity is
        // recreated.
        setRetainInstance(true);
        ViewGroup view = null;

        // With no attached activity no view is built and null is returned.
        if (mActivity != null) {
            view = new FrameLayout(mActivity);
            populateViewForOrientation(inflater, view);
        }
        
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        if (mActivity != null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            // The existing root is refilled with a fresh mk_pin layout, so the new boxes start
            // empty.
            populateViewForOrientation(inflater, (ViewGroup) getView());
            // Without this flag, setting box 0 would fire afterTextChanged, and validatePin would
            // copy the still-empty boxes 1 to 3 into mCurrentPin and erase them before they are
            // restored.
            isLoadCurrentPin = true;
            for(int i=0; i<MAX_PIN; i++) {
                mPinbox.get(i).setText(mCurrentPin[i]);
            }
            Log.d(TAG, "currentFocus : " + currentFocus + "onConfigurationChanged");
            mPinbox.get(currentFocus).selectAll();
            mPinbox.get(currentFocus).requestFocus();
            isLoadCurrentPin = false;
        }
    }
    
    private void processPinControl() {
        for(int position = 0; position < mPinbox.size(); position ++) {
            final int boxIndex = position;
            mPinbox.get(position).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any other editor action is still consumed, because true is returned.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        processPin();
                    }
                    return true;
                }
            });
            
            mPinbox.get(position).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts on key release only. It clears this box and steps back one box, but box
                    // 0 keeps focus.
                    if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        mPinbox.get(boxIndex).setText("");
                        if(boxIndex > 0) {
                            mPinbox.get(boxIndex-1).requestFocus();
                        }
                    }
                    // Returning false leaves the delete key unconsumed, so the normal edit still
                    // happens.
                    return false;
                }
            });
            mPinbox.get(position).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        Log.d(TAG, "onFocusChange/position : " + boxIndex + " old : " + currentFocus);
                        // Selecting all makes the next keystroke replace the digit already in the
                        // box.
                        currentFocus = boxIndex;
                        mPinbox.get(boxIndex).selectAll();
                    }
                }
            });
            
            mPinbox.get(position).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if(!mPinbox.get(boxIndex).getText().toString().isEmpty() && !isLoadCurrentPin) {
                        // Advances to the next box. For example, box 1 moves to 2 and box 3, the
                        // last, keeps focus on itself.
                        int nextFocus = (boxIndex + 1 < MAX_PIN )? boxIndex + 1 : (boxIndex + 1 == MAX_PIN)? boxIndex : 0;
                        mPinbox.get(nextFocus).selectAll();
                        mPinbox.get(nextFocus).requestFocus();
                    }
                    // Runs even during a restore, so OK is re-enabled when the restored digits
                    // fill all four boxes.
                    mOk.setEnabled(validatePin());
                }
            });            
        }
    }

    @SuppressLint("NewApi")
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        Log.d(TAG, "populateViewForOrientation");
        // Drops the previous layout's views before the new layout is inflated into the same root.
        viewGroup.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.mk_pin, viewGroup);
        mOk = (Button) view.findViewById(R.id.ok);
        mOk.setOnClickListener(this);
        // Starts disabled. Only afterTextChanged enables it.
        mOk.setEnabled(false);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        mPinbox.clear();
        mPinbox.add((EditText) view.findViewById(R.id.pin1));
        mPinbox.add((EditText) view.findViewById(R.id.pin2));
        mPinbox.add((EditText) view.findViewById(R.id.pin3));
        mPinbox.add((EditText) view.findViewById(R.id.pin4));
        // Listeners must be attached after mPinbox is refilled, because each one looks up its box
        // by index.
        processPinControl();
        // The fragment arguments must carry an "email" string. It only fills the label.
        String email = getArguments().getString("email");
        TextView emailView = (TextView) view.findViewById(R.id.email);
        emailView.setText(email);
        
        // Give the buttons a visible background when the "show button background" setting is on
        if(Settings.System.getInt(mActivity.getContentResolver(), "show_button_background", 0) != 0)
        {
            // getDimension returns pixels as a float. The cast truncates it, so 12.75 becomes 12.
            float sideMargin = (getResources().getDimension(R.dimen.mk_page_bottom_button_top_bottom_margin));
            int finalSideMargin = (int)sideMargin;
            
            mOk.setPadding(finalSideMargin, 0, finalSideMargin, 0);
            mOk.setBackgroundDrawable((mActivity.getDrawable(R.drawable.ripple_mk_show_background_button)));
            cancel.setPadding(finalSideMargin, 0, finalSideMargin, 0);
            cancel.setBackgroundDrawable((mActivity.getDrawable(R.drawable.ripple_mk_show_background_button)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume / currentFocus : " + currentFocus);
        // Assumes the boxes were built in onCreateView, which requires an attached activity.
        mPinbox.get(currentFocus).selectAll();
        mPinbox.get(currentFocus).requestFocus();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // The host must be a MyKnoxEnrollmentActivity, or this cast throws ClassCastException.
        mActivity = (MyKnoxEnrollmentActivity) activity;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Cleared so that later clicks and editor actions skip the callback.
        mActivity = null;
    }
    
    @Override
    public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored / currentFocus : " + currentFocus);
    }
    
    private void processPin() {
        // Sends nothing unless all four boxes are filled and an activity and callback are
        // available.
        if (validatePin() && mActivity != null && mActivity.getMyKnoxUserInterfaceCallback() != null) {
            Utils.handleSoftKeyboard(mActivity, false, mOk);
            String pin = "";
            for(int i=0; i<MAX_PIN; i++){
                // Trimmed texts are joined in box order, for example "1","2","3","4" gives "1234".
                pin += mPinbox.get(i).getText().toString().trim();
            }
            mActivity.getMyKnoxUserInterfaceCallback().onPinEntered(pin);
        }
    }
    
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.ok:
            processPin();
            break;

        case R.id.cancel:
            // Cancel hides the keyboard and dismisses the dialog without calling the callback.
            Utils.handleSoftKeyboard(mActivity, false, mOk);
            dismiss();
            break;

        default:
            break;
        }
    }
    
    private boolean validatePin() {
        String pin = "";
        for(int i=0; i<MAX_PIN; i++){
            pin += mPinbox.get(i).getText().toString().trim();
        }
        
        // Each text change passes through here, which keeps the snapshot current except during a
        // restore.
        if(!isLoadCurrentPin) {
            for(int i=0; i<MAX_PIN; i++) {
                mCurrentPin[i] = mPinbox.get(i).getText().toString();
            }
        }
        
        // True once the trimmed texts total at least four characters. For example, "1","","3","4"
        // gives "134" and false.
        return ((pin.length() < MAX_PIN)) ? (false) : (true);
    }
}
