/*
 * Shows a four-box PIN dialog that behaves like the other PIN fragment, but moves focus with one
 * FocusMover text watcher per box. The watchers link the boxes in a chain: a box that reaches one
 * character passes focus forward, and a box that becomes empty passes focus back shortly
 * afterward. validatePin sets the OK button's enabled state after each edit and copies the box
 * texts into mCurrentPin. onConfigurationChanged reads that snapshot to refill the boxes after the
 * layout is rebuilt for a new orientation. OK sends the joined texts to the enrollment activity's
 * callback, and Cancel dismisses the dialog.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.R;

public class MyKnoxPinG150Fragment extends DialogFragment implements View.OnClickListener{
    private static final String TAG = "MyKNOX:MyKnoxPinG150Fragment";
    private static final int MAX_PIN = 4;
    private Button mOk;
    /**
     * Refilled on every inflation, with index 0 to 3 matching pin1 to pin4.
     */
    private EditText[] mPin = new EditText[MAX_PIN];
    private String mCurrentPin[] = new String[MAX_PIN];
    /**
     * While true, FocusMover does not move focus and validatePin leaves mCurrentPin untouched.
     */
    private boolean isLoadCurrentPin = false;
    private MyKnoxEnrollmentActivity mActivity = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView");
        
        // Keeps mCurrentPin across activity recreation.
        setRetainInstance(true);
        ViewGroup view = null;

        if (mActivity != null) {
            view = new FrameLayout(mActivity);
            populateViewForOrientation(inflater, view);
        }
        
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged newConfig" + newConfig);
        if (mActivity != null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            populateViewForOrientation(inflater, (ViewGroup) getView());
            // Guards the refill so that setting one box neither moves focus nor overwrites the
            // snapshot of boxes not yet restored. Focus itself is not restored here.
            isLoadCurrentPin = true;
            for(int i=0; i<MAX_PIN; i++) {
                mPin[i].setText(mCurrentPin[i]);
            }
            isLoadCurrentPin = false;
        }
    }
    
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        Log.d(TAG, "populateViewForOrientation");
        // Clears the old layout so the newly inflated layout replaces it inside the same root.
        viewGroup.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.mk_pin, viewGroup);
        mOk = (Button) view.findViewById(R.id.ok);
        mOk.setOnClickListener(this);
        mOk.setEnabled(false);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        mPin[0] = (EditText) view.findViewById(R.id.pin1);
        mPin[1] = (EditText) view.findViewById(R.id.pin2);
        mPin[2] = (EditText) view.findViewById(R.id.pin3);
        mPin[3] = (EditText) view.findViewById(R.id.pin4);
        // The chain has no back link from the first box and no forward link from the last. Each
        // box advances at one character.
        mPin[0].addTextChangedListener(new FocusMover(mPin[0], mPin[1], null, 1));
        mPin[1].addTextChangedListener(new FocusMover(mPin[1], mPin[2], mPin[0], 1));
        mPin[2].addTextChangedListener(new FocusMover(mPin[2], mPin[3], mPin[1], 1));
        mPin[3].addTextChangedListener(new FocusMover(mPin[3], null, mPin[2], 1));
        
        // The arguments must supply "email". It is only shown in the label.
        String email = getArguments().getString("email");
        TextView emailView = (TextView) view.findViewById(R.id.email);
        emailView.setText(email);
        
        // Give the buttons a visible background when the "show button background" setting is on
        if(Settings.System.getInt(mActivity.getContentResolver(), "show_button_background", 0) != 0)
        {
            float sideMargin = (getResources().getDimension(R.dimen.mk_page_bottom_button_top_bottom_margin));
            // Truncates the pixel dimension to whole pixels for left and right padding.
            int finalSideMargin = (int)sideMargin;
            
            mOk.setPadding(finalSideMargin, 0, finalSideMargin, 0);
            mOk.setBackgroundDrawable((mActivity.getDrawable(R.drawable.ripple_mk_show_background_button)));
            cancel.setPadding(finalSideMargin, 0, finalSideMargin, 0);
            cancel.setBackgroundDrawable((mActivity.getDrawable(R.drawable.ripple_mk_show_background_button)));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // Throws ClassCastException if the host is not a MyKnoxEnrollmentActivity.
        mActivity = (MyKnoxEnrollmentActivity) activity;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mActivity = null;
    }
    
    @Override
    public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // Does not recheck the length here. It relies on OK being enabled only while
                // validatePin passes.
                if (mActivity != null && mActivity.getMyKnoxUserInterfaceCallback() != null) {
                    Utils.handleSoftKeyboard(mActivity, false, mOk);
                    // Texts are joined untrimmed, in box order.
                    String pin = mPin[0].getText().toString() + mPin[1].getText().toString() + mPin[2].getText().toString()
                            + mPin[3].getText().toString();
                    mActivity.getMyKnoxUserInterfaceCallback().onPinEntered(pin);
                }
                break;

            case R.id.cancel:
                // Closes the dialog without calling onPinEntered.
                Utils.handleSoftKeyboard(mActivity, false, mOk);
                dismiss();
                break;

            default:
                break;
        }
    }
    
    private boolean validatePin() {
        
        String pin = mPin[0].getText().toString() + mPin[1].getText().toString() + mPin[2].getText().toString()
            + mPin[3].getText().toString();
        
        if(!isLoadCurrentPin) {
            for(int i=0; i<MAX_PIN; i++) {
                mCurrentPin[i] = mPin[i].getText().toString();
            }
        }
        
        // True when the untrimmed texts total at least four characters. Otherwise OK stays
        // disabled.
        return ((pin.length() < MAX_PIN)) ? (false) : (true);
    }
    
    /**
     * Moves focus between neighbouring boxes from the length of the current box, not from the
     * change arguments.
     */
    private class FocusMover implements TextWatcher {
        private EditText mCurrent;
        private EditText mNext;
        private EditText mPrev;
        private int mLengthLimit;
        
        public FocusMover(EditText current, EditText next, EditText prev, int lengthLimit) {
            mCurrent = current;
            mNext = next;
            mPrev = prev;
            mLengthLimit = lengthLimit;
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int textlength = mCurrent.length();
            // An empty box hands focus to the previous box after a 100 ms post, unless it is the
            // first box or a restore is running.
            if (textlength == 0) {
                if ((mPrev != null) && !(isLoadCurrentPin)) {
                    mPrev.postDelayed(new Runnable() {
                        public void run() {
                            mPrev.requestFocus();
                        }
                    }, 100);
                }
            } else if (textlength == mLengthLimit) {                
                if ((mNext != null) && !(isLoadCurrentPin)) { 
                    mNext.requestFocus();
                }
            }
        }
        public void afterTextChanged(Editable s) {
            // Fires after every edit, including restores, and so refreshes both the OK state and
            // the snapshot.
            mOk.setEnabled(validatePin());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    }
}
