/*
 * Shows an email-choice screen with a free-text address box and one radio-style row for each
 * distinct, valid-looking account name read from AccountManager, then passes the chosen address to
 * the host activity's callback as either entered or selected. populateViewForOrientation builds
 * the whole view tree: bottom buttons, the address box, and the account list, which sits behind a
 * contacts permission prompt. It runs again on each configuration change, and the list is rebuilt
 * on resume if the accounts changed. mCheckBoxes holds the address box's checkbox first and the
 * detected rows after it, and disableOtherCheckBoxes keeps one of them checked and records its
 * index. Each checkbox and its text view point to each other through view tags, so the click and
 * focus handlers can accept either one.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sec.enterprise.knox.cloudmdm.smdms.core.PermissionManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.AnimationHelper;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.FixCCM;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ExpressApp;
import com.sec.enterprise.knox.express.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Both listener interfaces are served by one handler each, which switches on the id of the view
 * that fired.
 */
public class MyKnoxEmailSelectionFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    private static final String TAG = "MyKNOX:MyKnoxEmailSelectionFragment";

    /**
     * Set in onAttach and cleared in onDetach; the callback paths check it for null before calling
     * into the activity.
     */
    private MyKnoxEnrollmentActivity mActivity = null;
    /**
     * Index 0 is always the address box's checkbox, added by setNewAccountEditText, and indexes 1
     * and up are the detected rows in mEmailAddresses order. The list is cleared before every
     * rebuild so that mCurrentSelectedCheckboxNum keeps pointing at the matching position.
     */
    private ArrayList<CheckBox> mCheckBoxes = new ArrayList<>();
    /**
     * A TreeSet both removes duplicates and sorts the names. It is also used to decide whether a
     * typed address is reported as selected, when it matches a detected account, or as entered.
     */
    private Set<String> mEmailAddresses = new TreeSet<String>();
    /**
     * Text of the address box, or null when the box is empty; because the instance is retained, it
     * survives view rebuilds and is written back into the new box.
     */
    private String mSavedNewAccount = null;

    /**
     * Snapshot taken by displayEmailList, compared against a fresh read in
     * updateEmailListifneeded.
     */
    private Account[] mAccountList = null;
    private CustomEditText mNewAccount;
    private Button mNext;
    private ImageView mNextImage;
    /**
     * Last keyboard state requested through setImeVisibility; onResume reapplies it, and pressing
     * Next resets it to false.
     */
    private boolean mCurrentIMEstatus = false;
    private RelativeLayout mHeaderArea;
    private View dummyHeader1;
    private View dummyHeader2;
    private ColorFilter primarycolorfilter;
    private ColorFilter blackcolorfilter;
    /**
     * Matches the request made from the allow button with its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_ACCOUNT_PERMISSION = 126;
    RelativeLayout permissionContainer;
    private View rootView;
    private View header_BG_View;
    private View header_title_BG;

    private TextView mHeaderText;
    /**
     * Header height minus title height: the distance the header moves up when the keyboard shows
     * in portrait, leaving only the title strip visible. For example, 200 px minus 56 px gives a
     * shift of -144 px.
     */
    private int mMaxUpDistance;
    /**
     * -1 means nothing is selected, 0 means the address box, and 1 or higher means a detected row.
     */
    private int mCurrentSelectedCheckboxNum = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.setIndicatorTransparency(getActivity().getWindow());
        // The fragment instance is kept across activity recreation, so mSavedNewAccount, the
        // selection index and the keyboard state outlive the views.
        setRetainInstance(true);
        FrameLayout mainView = null;

        // The multiply colour 0xFF000000 zeroes every RGB channel, and the add colour then
        // supplies it, so a drawable with this filter is drawn flat in the given colour while
        // keeping its own alpha.
        blackcolorfilter = new LightingColorFilter(0xFF000000, getResources().getColor(R.color.mk_checkbox_unchecked));
        primarycolorfilter = new LightingColorFilter(0xFF000000, getResources().getColor(R.color.mk_primary));

        // An address handed in the arguments fills the new-address box, selected (index 0).
        if (mSavedNewAccount == null && getArguments() != null && getArguments().getString("email") != null) {
            // Runs only while nothing is saved, so text already typed into a retained instance
            // takes priority over the argument when the view is recreated.
            mSavedNewAccount = getArguments().getString("email");
            mCurrentSelectedCheckboxNum = 0;
        }
        if (mActivity != null) {
            // The frame is built only while attached; onConfigurationChanged refills this same
            // container through getView().
            mainView = new FrameLayout(mActivity);
            populateViewForOrientation(inflater, mainView);
        }
        try {
            // Any exception from the patch is printed and ignored, so view creation carries on.
            FixCCM fixCCM = new FixCCM();
            fixCCM.PatchCCM();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Registers a one-shot pre-draw listener, so the entrance animation starts only after the
        // new views have been laid out.
        resetAnimation();
        return mainView;

    }

    /**
     * Wires Previous and Next. Next starts disabled until a detected row is picked or a valid
     * address is typed.
     */
    private void setBottomButton() {
        Button prev = (Button) rootView.findViewById(R.id.mk_bottom_button_previous);
        prev.setOnClickListener(this);
        mNext = (Button) rootView.findViewById(R.id.mk_bottom_button_next);
        mNextImage = (ImageView) rootView.findViewById(R.id.mk_bottom_button_next_image);
        mNext.setOnClickListener(this);
        setBottomNextButton(false);

        boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
        // On tablets, both arrow images and both labels are tinted with one primary-colour filter
        // built the same way as the fields above.
        if (isTablet) {
            int primaryColor = mActivity.getResources().getColor(R.color.mk_primary);
            ImageView prevImage = (ImageView) rootView.findViewById(R.id.mk_bottom_button_previous_image);
            ColorFilter colorfilter = new LightingColorFilter(0xFF000000, primaryColor);
            mNextImage.getDrawable().setColorFilter(colorfilter);
            prevImage.getDrawable().setColorFilter(colorfilter);
            mNext.setTextColor(primaryColor);
            prev.setTextColor(primaryColor);
        }

        // If show button Background on
        if (Settings.System.getInt(mActivity.getContentResolver(),
                "show_button_background", 0) != 0) {

            // When the system setting show_button_background is nonzero (it defaults to 0),
            // separate background views behind the buttons get a ripple drawable and are shown,
            // and the buttons drop their own backgrounds, so only one background is drawn.
            View bottomButtonNextBackground = rootView.findViewById(R.id.mk_bottom_button_next_background);
            View bottomButtonpreviousBackground = rootView.findViewById(R.id.mk_bottom_button_previous_background);
            bottomButtonNextBackground.setBackgroundDrawable(mActivity.getDrawable(R.drawable.ripple_mk_show_background_button));
            bottomButtonpreviousBackground.setBackgroundDrawable(mActivity.getDrawable(R.drawable.ripple_mk_show_background_button));

            bottomButtonNextBackground.setVisibility(View.VISIBLE);
            bottomButtonpreviousBackground.setVisibility(View.VISIBLE);
            mNext.setBackground(null);
            prev.setBackground(null);
        }
    }

    /**
     * Must run after mCheckBoxes has been cleared, because it appends the address box's checkbox
     * and that checkbox has to land at index 0.
     */
    private void setNewAccountEditText() {
        mNewAccount = (CustomEditText) rootView.findViewById(R.id.new_email);
        mNewAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box is stored as null, so later checks treat it as having no address.
                // Every edit re-validates the text and enables or disables Next to match.
                mSavedNewAccount = (s.length() > 0) ? s.toString() : null;
                setBottomNextButton(Utils.isValidEmailAndroid(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mNewAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done with a valid address, the keyboard is hidden and the address is
                // reported: as selected if it matches a detected account, otherwise as entered.
                // Returning true consumes every editor action, including those that are not Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (Utils.isValidEmailAndroid(mSavedNewAccount)) {
                        setImeVisibility(false);
                        if ((mActivity != null) && (mActivity.getMyKnoxUserInterfaceCallback() != null)) {
                            if (!mEmailAddresses.contains(mSavedNewAccount)) {
                                mActivity.getMyKnoxUserInterfaceCallback().onEmailEntered(mSavedNewAccount);
                            } else {
                                mActivity.getMyKnoxUserInterfaceCallback().onEmailSelected(mSavedNewAccount);
                            }
                        }
                    }
                }
                return true;
            }
        });

        // Appended first, giving it index 0.
        CheckBox editCheckBox = (CheckBox) rootView.findViewById(R.id.new_email_checkbox);
        mCheckBoxes.add(editCheckBox);
        Drawable newEmailDrawable = mActivity.getResources().getDrawable(R.drawable.mk_email_new_radio_selector);
        newEmailDrawable.setColorFilter(primarycolorfilter);

        // The tags link both ways, box to checkbox and checkbox to box, so onClick and
        // onFocusChange can step from whichever view fired to its partner.
        mNewAccount.setTag(editCheckBox);
        mNewAccount.setOnClickListener(this);

        //If there is already value in mNewAccount, set it here
        if (mSavedNewAccount != null) {
            // The watcher is added before this setText call, so the restored text goes back
            // through onTextChanged and sets the Next button's state.
            mNewAccount.setText(mSavedNewAccount);
        }

        editCheckBox.setTag(mNewAccount);
        editCheckBox.setOnClickListener(this);
        editCheckBox.setButtonDrawable(newEmailDrawable);
        editCheckBox.setBackground(null);

        mNewAccount.setOnFocusChangeListener(this);
        mNewAccount.setParentFragment(this);

        mHeaderArea = (RelativeLayout) rootView.findViewById(R.id.header_area);
        header_title_BG = rootView.findViewById(R.id.mk_headers_TextView_BG);
        header_BG_View = rootView.findViewById(R.id.mk_headers_imageView);
        dummyHeader1 = rootView.findViewById(R.id.dummy_header1);
        dummyHeader2 = rootView.findViewById(R.id.dummy_header2);
        // Example: a header of 200 px and a title of 56 px give mMaxUpDistance = 144.
        mMaxUpDistance = getActivity().getResources().getDimensionPixelSize(R.dimen.mk_header_height)
                - getActivity().getResources().getDimensionPixelSize(R.dimen.mk_header_title_height);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // The host has to be a MyKnoxEnrollmentActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (MyKnoxEnrollmentActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Restores the keyboard state from before the pause, then rebuilds the account rows only
        // if the accounts changed while the fragment was paused.
        setImeVisibility(mCurrentIMEstatus);
        Utils.handleSoftkeyboardDelayed(mActivity, mCurrentIMEstatus, 100, mNewAccount);
        updateEmailListifneeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        Utils.handleSoftkeyboardDelayed(mActivity, false, 10, mNewAccount);
        Utils.handleSoftkeyboardDelayed(mActivity, false, 100, mNewAccount);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged : + " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        if (mActivity != null) {

            LayoutInflater inflater = LayoutInflater.from(mActivity);
            // Inflates the layout again into the existing root so resources for the new
            // orientation apply; every view field is reassigned to the new views.
            populateViewForOrientation(inflater, (ViewGroup)getView());
        }
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

        // Old children are removed first, because inflating into a non-null parent attaches the
        // layout to it and returns the parent, so rootView ends up as this same group.
        viewGroup.removeAllViewsInLayout();
        rootView = inflater
                .inflate(R.layout.mk_email_selection, viewGroup);

        mHeaderText = (TextView) rootView.findViewById(R.id.mk_headers_TextView);
        int headerImage;
        // Landscape uses the wider header image.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerImage = R.drawable.knox_appbar_img_land_01;
        } else {
            headerImage = R.drawable.knox_appbar_img_01;
        }

        Utils.setHeaderImageAndText(rootView, getResources(), headerImage, R.string.mk_header2);

        setBottomButton();

        // Dropping the old checkboxes before the address box and rows are added again keeps the
        // index layout described at mCheckBoxes.
        mCheckBoxes.clear();
        setNewAccountEditText();
        updateEmailList();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Leads to one of three outcomes: with permission granted, the prompt is hidden and the rows
     * are shown; after a never-ask-again denial, the prompt is hidden and no rows are shown;
     * otherwise the prompt is shown with its allow and deny buttons.
     */
    private void updateEmailList() {
        Log.d(TAG, "Show account list request. checking permissions");
        permissionContainer = (RelativeLayout) rootView.findViewById(R.id.permission_container);
        if (PermissionManager.hasSelfPermission(PermissionManager.PermissionGroup.CONTACTS, mActivity.getApplicationContext())) {
            Log.d(TAG, "Contact permission have already been granted. displaying account details");
            permissionContainer.setVisibility(View.GONE);
            displayEmailList();
        } else if (PermissionManager.hasUserDeniedWithNeverAskAgain(mActivity, mActivity.getApplicationContext(), Manifest.permission.GET_ACCOUNTS)) {
            permissionContainer.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "Contact permission has NOT been granted. show permission reuqest button");
            permissionContainer.setVisibility(View.VISIBLE);
            Button allowPermissionButton = (Button) rootView.findViewById(R.id.allow_permission_button);
            allowPermissionButton.setOnClickListener(this);
            ImageView denyPermissionButton = (ImageView) rootView.findViewById(R.id.deny_permission_button);
            denyPermissionButton.setOnClickListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_ACCOUNT_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Calling this again now takes the granted branch, which hides the prompt and
                    // builds the rows.
                    updateEmailList();

                } else {
                    // After a denial, a false rationale answer from the platform means the user
                    // chose not to be asked again, so the prompt is animated away.
                    boolean showRationale = shouldShowRequestPermissionRationale( Manifest.permission.GET_ACCOUNTS );

                    if (!showRationale) {
                        removePermissionRequestLineAnimation();
                    } else if (Manifest.permission.WRITE_CONTACTS.equals(Manifest.permission.GET_ACCOUNTS)) {
                        // Do something, when user denied any permission
                    }
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * If getAccounts throws, the error is logged and mAccountList keeps its previous value, which
     * is null on the first call. Nothing is shown when there are no accounts.
     */
    private void displayEmailList () {
        LinearLayout rootEmailList = (LinearLayout) rootView.findViewById(R.id.email_detected_list);
        try {
            mAccountList = AccountManager.get(ExpressApp.getInstance()).getAccounts();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
        }
        if (mAccountList != null && mAccountList.length > 0) {
            rootEmailList.setVisibility(View.VISIBLE);

            // Row height comes from a dimension resource
            int paramsHeight = (int) getResources().getDimension(R.dimen.mk_email_selection_email_list_height);
            // One LayoutParams instance with the row-height dimension is reused for every row.
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, paramsHeight);

            // filter duplicate emails
            mEmailAddresses.clear();
            // Names that fail the email check are skipped. Duplicates, such as one address held by
            // two account types, collapse into one entry, and the rows follow alphabetical order
            // rather than AccountManager order. For example, b@x twice and a@x give two rows, a@x
            // then b@x.
            for (Account account : mAccountList) {
                if (Utils.isValidEmailAndroid(account.name)) {
                    mEmailAddresses.add(account.name);
                }
            }

            for (String emailAddress : mEmailAddresses) {
                // Each row is inflated without a parent and attached further down with the shared
                // params.
                RelativeLayout emailContainer = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.mk_email_button, null);

                TextView emailButton = (TextView) emailContainer.findViewById(R.id.detected_email);
                emailButton.setText(emailAddress);

                CheckBox checkBox = (CheckBox) emailContainer.findViewById(R.id.detected_email_checkbox);
                Drawable emailDrawable = mActivity.getResources().getDrawable(R.drawable.btn_radio_off_mtrl);
                emailDrawable.setColorFilter(blackcolorfilter);
                checkBox.setButtonDrawable(emailDrawable);
                // Appended after the address box's checkbox, so the first row gets index 1, the
                // second index 2, and so on.
                mCheckBoxes.add(checkBox);

                emailButton.setTag(checkBox);
                emailButton.setOnClickListener(this);
                checkBox.setTag(emailButton);
                checkBox.setOnClickListener(this);
                // Only the text view gets a focus listener; a tap on the checkbox is handled by
                // onClick.
                emailButton.setOnFocusChangeListener(this);

                rootEmailList.addView(emailContainer, params);
            }
        }
    }

    /**
     * Compares a fresh account read with the snapshot, position by position by name, and a change
     * is detected only when both arrays are non-null. If there is no change, the remembered
     * selection is checked again.
     */
    private void updateEmailListifneeded() {
        Account[] newAccountList = null;
        try {
            newAccountList = AccountManager.get(ExpressApp.getInstance()).getAccounts();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
        }

        boolean isAccountListUpdateNeeded = false;
        if (mAccountList != null && newAccountList != null) {
            if ((mAccountList == null && newAccountList != null) || (mAccountList != null && newAccountList == null)) {
                isAccountListUpdateNeeded = true;
            } else if (mAccountList.length == newAccountList.length) {
                // Comparison is by index, so the same names in a different order also count as a
                // change. For example, [a, b] against [b, a] triggers a rebuild.
                for (int i=0; i<mAccountList.length; i++) {
                    if (!newAccountList[i].name.equals(mAccountList[i].name)) {
                        isAccountListUpdateNeeded = true;
                        break;
                    }
                }
            } else {
                isAccountListUpdateNeeded = true;
            }
        }

        if (isAccountListUpdateNeeded) {
            Log.d(TAG, "Account list changed so update account list");
            // Rebuilds in the same order as populateViewForOrientation: clear, wire the address
            // box back in at index 0, then add the detected rows again.
            mCheckBoxes.clear();
            mEmailAddresses.clear();
            LinearLayout rootEmailList = (LinearLayout) rootView.findViewById(R.id.email_detected_list);
            rootEmailList.removeAllViews();

            setNewAccountEditText();

            updateEmailList();
        } else {
            Log.d(TAG, "Account list not changed so check currently checked checkbox " + mCurrentSelectedCheckboxNum);
            if(mCurrentSelectedCheckboxNum >= 0) {
                // The index refers to the mCheckBoxes layout described at its declaration, so it
                // selects the same logical entry as before the pause.
                mCheckBoxes.get(mCurrentSelectedCheckboxNum).setChecked(true);
            }

            if (mCheckBoxes != null) {
                // The first checked box in list order triggers disableOtherCheckBoxes, which
                // unchecks all the others, so that box's selection and drawables are kept.
                for (CheckBox box : mCheckBoxes) {
                    if (true == box.isChecked()) {
                        disableOtherCheckBoxes(box);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        TextView tv;
        switch (v.getId()) {
            case R.id.mk_bottom_button_previous:
                if (mActivity != null) {
                    mActivity.onBackPressed();
                }
                break;
            case R.id.mk_bottom_button_next:
                mCurrentIMEstatus = false;
                // Every checked box is reported, and normally only one is checked. The text comes
                // from the box's tag and is trimmed; from the address box, an address not among
                // the detected accounts counts as entered, and anything else counts as selected.
                for (CheckBox box : mCheckBoxes) {
                    if ((true == box.isChecked())) {
                        if ((mActivity != null) && (mActivity.getMyKnoxUserInterfaceCallback() != null)) {
                            tv = (TextView) box.getTag();
                            String email = tv.getText().toString().trim();
                            if ((tv instanceof EditText) && (!mEmailAddresses.contains(email))) {
                                mActivity.getMyKnoxUserInterfaceCallback().onEmailEntered(email);
                            } else {
                                mActivity.getMyKnoxUserInterfaceCallback().onEmailSelected(email);
                            }
                        }
                    }
                }
                break;
            case R.id.detected_email:
                // A tap on a row's text moves to its checkbox through the tag and is then handled
                // as a checkbox tap.
                v = (View)v.getTag();
                //fall through
            case R.id.detected_email_checkbox:
                disableOtherCheckBoxes((CheckBox)v);
                setBottomNextButton(true);
                break;
            case R.id.allow_permission_button:
                // Marks GET_ACCOUNTS as requested the first time, unless the user already chose
                // never to be asked, and then always requests the contacts group; the answer
                // arrives in onRequestPermissionsResult.
                if (!PermissionManager.hasUserDeniedWithNeverAskAgain(getActivity(), getActivity().getApplicationContext(), Manifest.permission.GET_ACCOUNTS)){
                    if(!PermissionManager.isPermissionAlreadyRequested(getActivity().getApplicationContext(), Manifest.permission.GET_ACCOUNTS))
                    {
                        PermissionManager.setPermissionRequested(getActivity().getApplicationContext(), Manifest.permission.GET_ACCOUNTS);
                    }
                }
                requestPermissions(PermissionManager.getPermissions(PermissionManager.PermissionGroup.CONTACTS), REQUEST_CODE_ASK_ACCOUNT_PERMISSION);
                break;
            case R.id.deny_permission_button:
                removePermissionRequestLineAnimation();
                break;
            case R.id.new_email:
                // Moves from the address box to its checkbox. Next is then enabled only if the
                // trimmed text is a valid address, and the keyboard is shown.
                v = (View)v.getTag();
                Log.d(TAG, "onClick : new_email");
                //fall through
            case R.id.new_email_checkbox:
                disableOtherCheckBoxes((CheckBox)v);
                EditText et = (EditText)v.getTag();
                setBottomNextButton(Utils.isValidEmailAndroid(et.getText().toString().trim()));
                setImeVisibility(true);
                Log.d(TAG, "onClick : new_email_checkbox");
                break;

        }
    }

    /**
     * Checks only cb, selects and focuses its text, and unchecks, unselects and unfocuses the
     * rest. Checked boxes are tinted with the primary colour and the others black, and the index
     * of cb is recorded.
     */
    private void disableOtherCheckBoxes(CheckBox cb) {
        for (CheckBox box : mCheckBoxes) {
            Drawable emailDrawable = mActivity.getResources().getDrawable(R.drawable.mk_email_radio_selector);
            Boolean isChecked = box.equals(cb);
            TextView tv = (TextView)box.getTag();
            box.setChecked(isChecked);
            tv.setSelected(isChecked);
            if(true == isChecked) {
                // Focusing the text can fire onFocusChange, which calls back in with the same box,
                // so the nested pass leaves the same single box checked.
                tv.requestFocus();
                emailDrawable.setColorFilter(primarycolorfilter);
                mCurrentSelectedCheckboxNum = mCheckBoxes.indexOf(box);
            } else {
                tv.clearFocus();
                emailDrawable.setColorFilter(blackcolorfilter);
            }
            // new_email_cb does not have background image
            if (!mNewAccount.getTag().equals(box)) {
                box.setButtonDrawable(emailDrawable);
            }

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange hasFocus:" + hasFocus);
        switch (v.getId()) {
            case R.id.detected_email:
                v = (View)v.getTag();
                //fall through
            case R.id.detected_email_checkbox:
                if (hasFocus) {
                    disableOtherCheckBoxes((CheckBox)v);
                    setBottomNextButton(true);
                }
                break;
            case R.id.new_email:
                v = (View)v.getTag();
                Log.d(TAG, "onFocusChange : new_email");
                //fall through
            case R.id.new_email_checkbox:
                if (!hasFocus) {
                    setImeVisibility(false);
                } else {
                    disableOtherCheckBoxes((CheckBox)v);
                    EditText et = (EditText)v.getTag();
                    String email = et.getText().toString().trim();
                    setBottomNextButton(Utils.isValidEmailAndroid(email));
                    Log.d(TAG, "onFocusChange : new_email_checkbox");
                    setImeVisibility(true);
                    // The delayed call repeats the request to show the keyboard after 100 ms,
                    // alongside the immediate one made inside setImeVisibility.
                    Utils.handleSoftkeyboardDelayed(mActivity, true, 100, mNewAccount);
                }
                break;
        }
    }

    /**
     * Records the requested state, then shows or hides the keyboard and adjusts the header to
     * match: with the keyboard up in portrait, the header moves up by mMaxUpDistance, the dummy
     * header views swap, and the header backgrounds are hidden; hiding reverses all of this.
     */
    public void setImeVisibility(boolean visible) {
        Log.d(TAG, "setImeVisibility visible:" + visible);
        mCurrentIMEstatus = visible;

        if (visible) {
            mNewAccount.setHint("");
            Utils.handleSoftKeyboard(mActivity, true, mNewAccount);
            // The window change runs 40 ms later through the header's queue, and the getActivity()
            // check skips it if the fragment has detached by then.
            mHeaderArea.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Utils.restoreIndicatorTransparency(getActivity().getWindow());
                    }
                }
            }, 40);

            // Landscape keeps the header in place and changes only the backgrounds.
            if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                mHeaderArea.setTranslationY(-mMaxUpDistance);
                if (dummyHeader1 != null) {
                    dummyHeader1.setVisibility(View.GONE);
                }
                if (dummyHeader2 != null) {
                    dummyHeader2.setVisibility(View.VISIBLE);
                }
            }

            header_BG_View.setVisibility(View.GONE);
            if (header_title_BG != null) {
                header_title_BG.setVisibility(View.GONE);
            }
        } else {
            mNewAccount.setHint(mActivity.getString(R.string.mk_add_account));
            Utils.handleSoftKeyboard(mActivity, false, mNewAccount);
            if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (dummyHeader2 != null) {
                    dummyHeader2.setVisibility(View.GONE);
                }
                if (dummyHeader1 != null) {
                    dummyHeader1.setVisibility(View.VISIBLE);
                }

                mHeaderArea.setTranslationY(0);
            }
            header_BG_View.setVisibility(View.VISIBLE);
            if (header_title_BG != null) {
                header_title_BG.setVisibility(View.VISIBLE);
            }
            mHeaderArea.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Utils.setIndicatorTransparency(getActivity().getWindow());
                    }
                }
            }, 40);
        }
    }

    /**
     * A disabled button draws its label at 40% opacity and its arrow at 28%.
     */
    private void setBottomNextButton(boolean enable) {
        mNext.setEnabled(enable);
        mNextImage.setEnabled(enable);
        if (enable) {
            mNext.setAlpha(1.0f);
            mNextImage.setAlpha(1.0f);
        } else {
            mNext.setAlpha(0.4f);
            mNextImage.setAlpha(0.28f);
        }
    }

    /**
     * Slides the address container up by its own height over 800 ms while the permission prompt
     * fades out. An animation only moves where a view is drawn, so the prompt is set to GONE after
     * the slide ends, letting the layout close the gap under the moved container.
     */
    private void removePermissionRequestLineAnimation() {
        RelativeLayout newEmailContainer = (RelativeLayout) rootView.findViewById(R.id.new_email_container);
        Animation alphaFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_fade_out);

        // RELATIVE_TO_SELF with a final Y value of -1 moves the view up by exactly one of its own
        // heights.
        TranslateAnimation ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,TranslateAnimation.RELATIVE_TO_SELF, 0,TranslateAnimation.RELATIVE_TO_SELF, 0,TranslateAnimation.RELATIVE_TO_SELF,-1);
        ani.setDuration(800);

        ani.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override       public void onAnimationEnd(Animation animation) {
                permissionContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionContainer.setVisibility(View.GONE);
                    }
                }, 10);

            }
        });

        newEmailContainer.startAnimation(ani);
        permissionContainer.startAnimation(alphaFadeOut);
    }
    private void resetAnimation() {
        ViewTreeObserver observer = mHeaderText.getViewTreeObserver();
        // The listener removes itself before starting the animation, so it runs once, on the first
        // draw after layout, and not on every frame.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mHeaderText.getViewTreeObserver().removeOnPreDrawListener(
                        this);
                startInitAnimation();
                return true;
            }
        });
    }

    private void startInitAnimation() {
        ScrollView emailScroll = (ScrollView)rootView.findViewById(R.id.email_scroll);
        // The header and the list start fully transparent, so nothing appears until the helpers
        // fade and slide them in.
        mHeaderArea.setAlpha(0f);
        emailScroll.setAlpha(0f);
        AnimationHelper.animCommonAlphaStart(mHeaderArea, 100, 800);
        AnimationHelper.animTitleFromRight(mHeaderText, 100, 800);
        AnimationHelper.animCommonFromBottom(emailScroll, 100, 800, 60);
        AnimationHelper.animCommonAlphaStart(emailScroll, 100, 800);
    }
}
