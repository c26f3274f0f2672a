/*
 * Dialog that asks for the password of the account whose email is shown, built from the "email"
 * and "mdmUrl" arguments. OK is enabled only while the trimmed input is non-empty. OK passes the
 * trimmed password to the host activity's interface callback without closing the dialog, while
 * Cancel hides the keyboard and dismisses. The host must be a MyKnoxEnrollmentActivity: onAttach
 * casts it and stores it, and onDetach clears it, so every use checks for null. The instance is
 * retained across configuration changes.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.MovementCheck;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.R;

public class MyKnoxPasswordFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "MyKNOX:" + MyKnoxPasswordFragment.class.getSimpleName();
    private MyKnoxEnrollmentActivity mActivity;
    private EditText mPassword;
    private Button mOk;

    public MyKnoxPasswordFragment() {
        super();
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the fragment object, and its fields, through a
        // configuration change.
        setRetainInstance(true);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.mk_password, null, false);
        this.mPassword = (EditText)view.findViewById(R.id.password);
        this.mOk = (Button)view.findViewById(R.id.ok);
        this.mOk.setOnClickListener(this);
        this.mOk.setEnabled(false);
        Button cancel = (Button)view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        Bundle bundle = getArguments();
        // The arguments must contain both "email" and "mdmUrl"; the dialog reads them without any
        // check.
        String email = bundle.getString("email");
        String mdmUrl = bundle.getString("mdmUrl");
        Uri uri = Uri.parse(mdmUrl);
        // Keeps only the scheme and host of mdmUrl, dropping port, path and query, then appends
        // "/my?username=" and the URL-encoded email.
        String url = uri.getScheme() + "://" + uri.getHost() + "/my?username=" + Uri.encode(email);
        String text = getString(R.string.qs_forgot_password, new Object[]{ url });
        String linkText = getString(R.string.qs_forgot_password_text);
        // Swaps the literal "Forgot password?" in the formatted string for the localized link
        // text, so the HTML anchor shows that text.
        text = text.replace("Forgot password?", linkText);
        TextView forgotPassword = (TextView)view.findViewById(R.id.forgot_password);
        forgotPassword.setText(Html.fromHtml(text));
        forgotPassword.setMovementMethod(MovementCheck.getInstance());
        forgotPassword.setLinksClickable(true);
        TextView emailView = (TextView)view.findViewById(R.id.email);
        emailView.setText(email);
        mPassword.requestFocus();

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming keeps OK disabled for whitespace-only input: "  " gives length 0, while
                // " a" gives 1.
                if(mPassword.getText().toString().trim().length() >= 1) {
                    mOk.setEnabled(true);
                }
                else {
                    mOk.setEnabled(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Utils.handleSoftkeyboardDelayed(mActivity, true, 300, mPassword);

        // onAttach runs before onCreateDialog, so mActivity is already set when the builder uses
        // it.
        return new android.app.AlertDialog.Builder(mActivity).setView(view).create();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                Utils.handleSoftKeyboard(mActivity, false, v);
                // mActivity is null after onDetach, and the callback may be null too; in either
                // case the tap only hides the keyboard. The dialog stays open either way.
                if (mActivity != null && mActivity.getMyKnoxUserInterfaceCallback() != null) {
                    mActivity.getMyKnoxUserInterfaceCallback().onPasswordEntered(mPassword.getText().toString().trim());
                }
                break;

            case R.id.cancel:
                Utils.handleSoftKeyboard(mActivity, false, v);
                dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is any other activity type.
        mActivity = (MyKnoxEnrollmentActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not hold the activity after detaching.
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
