/*
 * Shows the license agreements that EulaManager supplies, one row and agree box each, plus an
 * "agree to all" box, and enables the agree button only once every mandatory box is checked.
 * onCreateView wraps a FrameLayout, populateViewForOrientation inflates and wires the layout into
 * it, and setUp either starts an asynchronous fetch behind a spinner or builds the rows. When the
 * fetch reports back, the callback stores SUCCESS or FAIL and detaches then reattaches the
 * fragment so onCreateView runs again, and FAIL turns into an error dialog that reports a negative
 * result. Box states are copied into status lists after clicks so a rebuilt layout gets them back.
 * Pressing agree writes each optional box to secure settings and reports a positive result through
 * the activity's callback.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sec.enterprise.knox.cloudmdm.smdms.myknox.EulaManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.AnimationHelper;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.MovementCheck;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.ContainerReceiver;
import com.sec.enterprise.knox.express.ExpressApp;
import com.sec.enterprise.knox.express.R;
import com.sec.enterprise.knox.express.WelcomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own click listener: onClick dispatches on view id for the two bottom buttons
 * and the row containers, and sends the row check boxes and anything else to the default branch.
 */
@SuppressLint({"SetJavaScriptEnabled","InflateParams"})
public class MyKnoxEulaPromptFragment extends Fragment implements
        View.OnClickListener {
	private static final String TAG = "MyKNOX:MyKnoxEulaPromptFragment";

    private LinearLayout eulaContainer;
    private ProgressBar eulaProgressBar;
    // Agreements last returned by EulaManager.getEULA(); setUp treats null or empty as not yet
    // fetched.
    private ArrayList<EulaManager.Eula> eulas;
    // Kept by populateViewForOrientation so setUp can inflate one row per agreement with the same
    // inflater.
    private LayoutInflater inflater;
    // Built fresh on each layout population; the multiplier 0xFF000000 zeroes the drawable's RGB
    // and the added color replaces it, so the box is drawn in the unchecked color.
    private ColorFilter mBlackColorFilter;
    private RelativeLayout mBottomButtonArea;
    private RelativeLayout mHeaderArea;
    private TextView mHeaderText;
    // Same construction as the black filter, but it draws checked boxes in the primary color.
    private ColorFilter mPrimaryColorFilter;
    private ScrollView mScrollArea;
    private TextView securityStatement;

    // Set in onAttach and cleared in onDetach; the click, resume and dialog paths test it for null
    // before they use the activity.
    private MyKnoxEnrollmentActivity mActivity = null;
    private CheckBox acceptAll = null;
    private LinearLayout ll_everythingCheckboxContainer = null;
    private boolean hasUserCheckedAllBoxesPreviously = false; // This records
    // if the user
    // has just
    // checked
    // "I agree
    // to
    // everything"

    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    // Optional boxes keyed by the agreement's systemSettingKey, which is also the secure-setting
    // name written on agree; a repeated key replaces the earlier box in the map.
    private HashMap<String, CheckBox> optionalCheckBoxes = new HashMap<String, CheckBox>();

    // Snapshot of the mandatory boxes' checked states in checkBoxes order, written by
    // saveCheckBoxStatus and applied by restoreCheckBoxStatus only when the count matches.
    private ArrayList<Boolean> checkBoxStatus = new ArrayList<Boolean>();
    // Snapshot of the optional boxes in the map's iteration order, so it is paired with boxes by
    // position, not by key.
    private ArrayList<Boolean> optionalCheckBoxStatus = new ArrayList<Boolean>();

    /**
     * This variable is to store whether the user has checked an optional eula.
     * It is stored because the user can choose to not accept the optional eula.
     */
    private boolean[] restoredOptionalCheckState = null;
    // Enabled and dimmed only through setEulaBottomConfirmAgree.
    private Button mAgreeButton = null;
    private ImageView mAgreeButtonImage = null;
    private Button mDisagreeButton = null;
    // Set by the fetch callback just before the reattach, so the next onCreateView skips the
    // header entry animation once and then resets the flag.
    private boolean mStartAnimationCalled = false;
    // Read from a boolean resource in onCreateView; on tablets the header does not follow
    // scrolling and the bottom buttons get the primary tint.
    private boolean  isTablet = false;

    // START while no fetch result is pending; onResume sets START again, so a FAIL only affects
    // the view rebuilt by the callback's reattach.
    private enum EULA_CHECK_STATE {
    	START,
    	SUCCESS,
    	FAIL
    };
    
    private EULA_CHECK_STATE eulaCheckState = EULA_CHECK_STATE.START;

    // Loading state. shouldEnableAcceptButton reads the spinner's visibility, so the agree button
    // stays disabled while it shows.
    private void hideView()
    {
    	mScrollArea.setVisibility(View.INVISIBLE);
    	ll_everythingCheckboxContainer.setVisibility(View.INVISIBLE);
    	eulaProgressBar.setIndeterminate(true);
    	eulaProgressBar.setVisibility(View.VISIBLE);
    }

    // Reverses hideView and queues the fade-in of the list and the accept-all row for the next
    // draw.
    private void showView()
    {
    	eulaProgressBar.setIndeterminate(false);
    	eulaProgressBar.setVisibility(View.INVISIBLE);
    	ll_everythingCheckboxContainer.setVisibility(View.VISIBLE);
    	mScrollArea.smoothScrollBy(0, 0);
    	resetContenAreaAnimation();
    }    
    
    private String getLocalEulaDescription(String title){
    	if (title == null){
        	return mActivity.getText(R.string.eula_samsung_mdm_description).toString();
    	}
    	if (title.equals("local://KNOXTNC"))
    	{
        	return mActivity.getText(R.string.eula_samsung_knox_description).toString();
    	}
    	else if (title.equals("local://KLM"))
    	{
        	return mActivity.getText(R.string.eula_samsung_klm_description).toString();
    	}
    	else if (title.equals("local://ELM"))
    	{
        	return mActivity.getText(R.string.eula_samsung_elm_description).toString();
    	}
    	else if (title.equals("local://CHINA"))
    	{
    		// The three strings are joined first and then formatted with the app name as the only
    		// argument.
    		return String.format(mActivity.getText(R.string.eula_china_description_1).toString()+
    				" "+mActivity.getText(R.string.eula_china_description_2).toString()+"\n"+
    				mActivity.getText(R.string.eula_china_description_3).toString(),
    				mActivity.getText(R.string.app_name).toString());
    	}	
    	else
    	{
    		return mActivity.getText(R.string.eula_samsung_mdm_description).toString();
    	}
    }
    
    // Both outcomes store the result state and then rebuild the view by detaching and reattaching
    // the fragment, which runs onCreateView again; populateViewForOrientation then shows either
    // the error dialog or the rows.
    private void tryToGetEULA(EulaManager em)
    {
        Log.e(TAG, "tryToGetEULA");
        EulaManager.EULAEvent ev = new EulaManager.EULAEvent()
        {
			@Override
			public void onSuccess() {
				eulaCheckState = EULA_CHECK_STATE.SUCCESS;
				Log.d(TAG, "onSuccess");
				reDrawFragment();
			}

			@Override
			public void onFail() {
				eulaCheckState = EULA_CHECK_STATE.FAIL;
				Log.d(TAG, "onFail");
				reDrawFragment();
			}

			// getActivity() is null once the fragment is detached, and the resulting exception is
			// caught and printed, so a late callback changes nothing on screen.
			private void reDrawFragment() {
				mStartAnimationCalled = true;
				try{
					/* Handles exceptions if the activity is already destroyed */
					Fragment currentFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_container);
					// Reattaches only while a fragment of this class still fills the container; if
					// another screen has replaced it, nothing happens.
					if(currentFragment instanceof MyKnoxEulaPromptFragment) {
						FragmentTransaction fragTransaction = mActivity.getFragmentManager().beginTransaction();
						fragTransaction.detach(currentFragment);
						fragTransaction.attach(currentFragment);
						// commitAllowingStateLoss lets the commit go through even after the
						// activity has saved its state.
						fragTransaction.commitAllowingStateLoss();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
        };
        em.getEULA(ev);
    }
    
    // Returns null while not attached. The layout is built if the process was not killed, the
    // container state is 2, the platform is below M, or READ_PHONE_STATE is not denied; otherwise
    // the app restarts at WelcomeActivity in a new, cleared task and this activity finishes.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View subview = null;
        Log.e(TAG, "onCreateView " + this);

        if (mActivity != null) {

            if (MyKnoxEnrollmentActivity.isProcessNotkilled == true || ContainerReceiver.getCurrentState(ExpressApp.getInstance().getApplicationContext()) == 2 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    getActivity().checkSelfPermission(
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED) {
                Utils.restoreIndicatorTransparency(mActivity.getWindow());
                setRetainInstance(true); // Prevent the fragment from being
                                         // recreated on orientation change
                isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
                
                // A FrameLayout root lets populateViewForOrientation and onConfigurationChanged
                // swap the inner layout without replacing the fragment's root view.
                subview = new FrameLayout(mActivity);
                populateViewForOrientation(inflater, (ViewGroup) subview);
                if(!mStartAnimationCalled){
                    resetAnimation();
                }else{
                    mStartAnimationCalled = false;
                }
            } else {
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                mActivity.finish();
            }
        }
        return subview;
    }

    // With mActivity null, onResume, onConfigurationChanged, the dialog's dismiss listener and the
    // back button do nothing that needs the activity.
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mActivity = null;
    }

    // Rebuilds the inner layout in the existing root returned by getView(), so resources for the
    // new orientation apply while the retained fields, such as the status lists, carry over.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged : + " + newConfig.orientation);

        super.onConfigurationChanged(newConfig);
        if (mActivity != null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            populateViewForOrientation(inflater, (ViewGroup) getView());
        }
    }

    // On FAIL it only shows the error dialog and leaves the current views in place. Otherwise it
    // clears the root, inflates the layout into it, finds and wires the views, then calls setUp.
    // The progress bar and both color filters must exist before setUp, because setUp toggles the
    // spinner and checks boxes whose change listeners apply the filters.
    private void populateViewForOrientation(LayoutInflater inflater,
            ViewGroup viewGroup) {
    	
    	Log.d(TAG, "eulaCheckState : "+eulaCheckState);    	

    	if(eulaCheckState == EULA_CHECK_STATE.FAIL)
    	{
            showEulaFailedBox();    		
    	}
    	else
    	{
	    	viewGroup.removeAllViewsInLayout();
	        View subview = inflater.inflate(R.layout.mk_eulaconfirm, viewGroup);
	        this.inflater = inflater;
	        setupViews(subview); // Setup the views that need to added into each
	                             // view object
	        setupBottomButton(subview);
	        setupAcceptAllButton(subview);
	        setupScrollAnimation(subview);
	        eulaProgressBar = (ProgressBar) subview.findViewById(R.id.eula_progressBar);
	        
	        mPrimaryColorFilter = new LightingColorFilter(0xFF000000,
	                getResources().getColor(R.color.mk_primary));
	        mBlackColorFilter = new LightingColorFilter(0xFF000000,
	                getResources().getColor(R.color.mk_checkbox_unchecked));
	        
	        setUp();
    	}
    }
    
    // With no agreements yet it starts the fetch, shows the spinner and clears the agree button
    // and the accept-all box. Otherwise it rebuilds every row, clearing both box collections first
    // so they match the new rows. If agree was pressed earlier, all boxes are checked and the
    // optional states saved at that moment are put back. Then the latest snapshot, when its count
    // matches, overrides those states before the accept-all box and the agree button are
    // recomputed.
    public void setUp() {
        Log.d(TAG, "setup");

        EulaManager em = EulaManager.getInstance(ExpressApp.getInstance());
        eulas = em.getEULA();

        if (eulas == null || eulas.isEmpty()) {
        	tryToGetEULA(em);
            hideView();
            setEulaBottomConfirmAgree(false);
            acceptAll.setChecked(false);

        }else{
	        showView();
	                	
	        eulaContainer.removeAllViews();
	        // Empty the check boxes
	        checkBoxes.clear();
	        optionalCheckBoxes.clear();
	
	        addViewSegment(inflater, eulaContainer,
	                R.string.section_privacy_policy, eulas);
	        if (hasUserCheckedAllBoxesPreviously == true) {
	            checkAllBoxes(true);
	
	            // Restore the status of optional check boxes
	            if (restoredOptionalCheckState != null) {
	                // Walks the array in map iteration order; it holds one entry per optional box
	                // that existed when agree was pressed.
	                int i = 0;
	                for (CheckBox cb : optionalCheckBoxes.values()) {
	                    cb.setChecked(restoredOptionalCheckState[i++]);
	                }
	            }
	
	            hasUserCheckedAllBoxesPreviously = false;
	        }
	        restoreCheckBoxStatus();
	
	        acceptAll.setChecked(shouldCheckAgreeAllButton());
	        setEulaBottomConfirmAgree(shouldEnableAcceptButton());
    	}
    }

    
    // MovementCheck is set as the movement method so links in the security statement respond to
    // taps.
    private void setupViews(View v) {
        mHeaderText = (TextView) v.findViewById(R.id.mk_headers_TextView);
        securityStatement = (TextView) v.findViewById(R.id.security_statement);
        securityStatement.setMovementMethod(MovementCheck.getInstance());
        securityStatement.setLinksClickable(true);

        eulaContainer = (LinearLayout) v.findViewById(R.id.dynamicEulaContainer);
        ll_everythingCheckboxContainer = (LinearLayout) v
                .findViewById(R.id.everythingCheckboxLinearContainer);
    }

    // The agree button starts disabled until setUp recomputes it. When the system setting
    // "show_button_background" is nonzero, separate ripple background views are shown and the
    // buttons' own backgrounds are removed.
    private void setupBottomButton(View v) {
    	int primaryColor;
        mBottomButtonArea = (RelativeLayout) v.findViewById(R.id.bottom_button_area);
        mAgreeButton = (Button) v.findViewById(R.id.mk_bottom_button_next);
        mAgreeButton.setOnClickListener(this);
        mAgreeButtonImage = (ImageView) v.findViewById(R.id.mk_bottom_button_next_image);

        mAgreeButton.setText(getString(R.string.mk_agree));
        setEulaBottomConfirmAgree(false);

        mDisagreeButton = (Button) v.findViewById(R.id.mk_bottom_button_previous);
        mDisagreeButton.setEnabled(true);
        mDisagreeButton.setOnClickListener(this);
        mDisagreeButton.setText(getString(R.string.mk_cancel));
        
        // The same primary-color filter tints both arrow images, and the text gets the same color.
        if(isTablet){
        	primaryColor= mActivity.getResources().getColor(R.color.mk_primary);
            ImageView disagreeButtonImage = (ImageView) v
                    .findViewById(R.id.mk_bottom_button_previous_image);
            ColorFilter colorfilter = new LightingColorFilter(0xFF000000, primaryColor);
            mAgreeButtonImage.getDrawable().setColorFilter(colorfilter);
            disagreeButtonImage.getDrawable().setColorFilter(colorfilter);
            mAgreeButton.setTextColor(primaryColor);
            mDisagreeButton.setTextColor(primaryColor);
        }
        
        if (Settings.System.getInt(mActivity.getContentResolver(),
                "show_button_background", 0) != 0) {
            View bottomButtonNextBackground = v.findViewById(R.id.mk_bottom_button_next_background);
            View bottomButtonpreviousBackground = v
                    .findViewById(R.id.mk_bottom_button_previous_background);
            bottomButtonNextBackground.setBackground(mActivity
                    .getDrawable(R.drawable.ripple_mk_show_background_button));
            bottomButtonpreviousBackground.setBackground(mActivity
                    .getDrawable(R.drawable.ripple_mk_show_background_button));
            bottomButtonNextBackground.setVisibility(View.VISIBLE);
            bottomButtonpreviousBackground.setVisibility(View.VISIBLE);
            mAgreeButton.setBackground(null);
            mDisagreeButton.setBackground(null);
        }
    }

    // One listener serves the box and its row. A tap on the box has already toggled it, so its new
    // state is read; a tap on the row toggles the box by hand first. Either way every agreement
    // box is set to that state and a snapshot is saved.
    private void setupAcceptAllButton(View v) {
        acceptAll = (CheckBox) v.findViewWithTag("checkall");
        acceptAll.setText(R.string.tnc);
        View.OnClickListener acceptAllListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked;
                if (v instanceof CheckBox) {
                    checked = ((CheckBox) v).isChecked();
                } else {
                    acceptAll.toggle();
                    checked = acceptAll.isChecked();
                }

                checkAllBoxes(checked);
                saveCheckBoxStatus();
            }

        };
        // Only recolors the box; the listener runs for programmatic setChecked calls as well as
        // for taps.
        acceptAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkedButton, boolean checked) {
                changeCheckBoxColorOnChanged(checkedButton, checked);
            }
        });
        ll_everythingCheckboxContainer = (LinearLayout) v
                .findViewById(R.id.everythingCheckboxLinearContainer);
        // The row is found again here and only gets the listener when it exists in the layout.
        if (ll_everythingCheckboxContainer != null) {
            ll_everythingCheckboxContainer.setOnClickListener(acceptAllListener);
        }
        if (acceptAll != null) {
            acceptAll.setOnClickListener(acceptAllListener);
        }
    }

    private void setupScrollAnimation(View v) {
        mScrollArea = (ScrollView) v.findViewById(R.id.scroll_area);
        mHeaderArea = (RelativeLayout) v.findViewById(R.id.header_area);
        ImageView headerImageView = (ImageView) v.findViewById(R.id.mk_headers_imageView);

        /**
         * The maximum scroll range is defined as : (header image height) -
         * (header title height) - (status bar height)
         */
        final int maxUpDistance = mActivity.getResources().getDimensionPixelSize(
                R.dimen.mk_header_height)
                - mActivity.getResources().getDimensionPixelSize(R.dimen.mk_header_title_height)
                - mActivity.getResources().getDimensionPixelSize(R.dimen.mk_status_bar_height);

        // Added on every layout population to the observer of the newly found scroll view.
        mScrollArea.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Header moves at half the scroll speed, clamped to [0, maxUpDistance].
                        // Example: header 300px, title 100px, status bar 24px gives a max of 176.
                        // A scrollY of 200 moves the header up 100px, and the image alpha becomes
                        // 1 - 100/176 ≈ 0.43.
                        int moveUp = mScrollArea.getScrollY() / 2;
                        if (moveUp < 0) {
                            moveUp = 0;
                        } else if (moveUp >= maxUpDistance) {
                            moveUp = maxUpDistance;
                        }

                        if (isTablet == false) {
                            mHeaderArea.setTranslationY(-moveUp);
                            headerImageView
                                    .setAlpha(1.0f - (float) moveUp / (float) maxUpDistance);
                        }
                    }
                });
    }

    // Enables and sets every box, optional ones included. The agree button follows the chosen
    // value directly rather than shouldEnableAcceptButton, so true enables it even when there are
    // no mandatory boxes.
    private void checkAllBoxes(boolean check) {
        for (CheckBox cb : checkBoxes) {
            cb.setEnabled(true);
            cb.setChecked(check);
        }

        for (CheckBox cb : optionalCheckBoxes.values()) {
            cb.setEnabled(true);
            cb.setChecked(check);
        }
        setEulaBottomConfirmAgree(check);
    }

    // Loads the selector drawable, tints it with the primary filter when checked or the unchecked
    // filter otherwise, and installs it as the box's button.
    private void changeCheckBoxColorOnChanged(CompoundButton checkedButton, boolean checked) {
        Drawable agreeBoxDrawable = mActivity.getResources().getDrawable(
                R.drawable.mk_checkbox_selector);
        agreeBoxDrawable.setColorFilter(checked ? mPrimaryColorFilter : mBlackColorFilter);
        checkedButton.setButtonDrawable(agreeBoxDrawable);
    }

    // Inflates one row per agreement in list order. Each row container carries its check box as a
    // tag, so the agreeContainer case in onClick can toggle it. Mandatory boxes are appended to
    // checkBoxes in list order, and optional boxes go into the map under their setting key. The
    // link listener gets the agreement's list index, which the web view activity receives.
    private void addViewSegment(LayoutInflater inflater, LinearLayout eulaContainer,
            int sectionHeaderText, ArrayList<EulaManager.Eula> eulas) {
        LinearLayout oneEula;
        LinearLayout agreeContainer;
        CheckBox theAgreeBox;

        for (int i = 0; i < eulas.size(); i++) {
            // Inflated with no parent; addView at the end of the loop attaches it to the
            // container.
            oneEula = (LinearLayout) inflater.inflate(R.layout.mk_eula_singleeula, null);
            agreeContainer = (LinearLayout) oneEula.findViewById(R.id.agreeContainer);
            theAgreeBox = (CheckBox) oneEula.findViewById(R.id.checkBoxAgree);
            if (agreeContainer != null) {
                agreeContainer.setTag(theAgreeBox);
                agreeContainer.setOnClickListener(this);
            }
            theAgreeBox.setOnClickListener(this);
            theAgreeBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkedButton, boolean checked) {
                    changeCheckBoxColorOnChanged(checkedButton, checked);
                }
            });

            if (eulas.get(i).optional) {
                optionalCheckBoxes.put(eulas.get(i).systemSettingKey, theAgreeBox);
            } else {
                checkBoxes.add(theAgreeBox);
            }

            if (eulas.get(i) != null) {
                EulaLinkClickListener launchWebViewListener = new EulaLinkClickListener(
                		mActivity, i, eulas.get(i).href, eulas.get(i).title, sectionHeaderText,
                        eulas.get(i).content);

                TextView eulaPreviewContents = (TextView) oneEula.findViewById(R.id.eulaSubtitle);
                TextView eulaLearnMoreContents = (TextView) oneEula.findViewById(R.id.eulaLearnmore);
                try {
                    String description = eulas.get(i).body;
                    if (description == null || description.isEmpty()) {
                    	description = getLocalEulaDescription(null);                    	               
                    }
                    // The China description keeps its text as given, including the newline built
                    // by getLocalEulaDescription; every other body is flattened from HTML to one
                    // line.
                    if(eulas.get(i).href.equals("local://CHINA"))
                    {
                    	eulaPreviewContents.setText(description);
                    }
                    else
                    {
	                    // Replace all whitespace with a regular space
	                    String s = Html.fromHtml(description).toString();
	                    // For example, "Terms\n  of\tuse " becomes "Terms of use".
	                    s = s.replaceAll("\\s+", " ").trim();
	                    // Remove the instances of EMM as that will be replaced
	                    // later on
	                    s = s.replaceAll(" EMM", "");
	                    eulaPreviewContents.setText(s);
                    }
                    // Wraps the row's current learn-more text in underline tags and parses it back
                    // as HTML.
                    eulaLearnMoreContents.setText(Html.fromHtml("<u>"
                            + eulaLearnMoreContents.getText() + "</u>"));
                    eulaLearnMoreContents.setOnClickListener(launchWebViewListener);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
                TextView eulaTitle = (TextView) oneEula.findViewById(R.id.eulaTitle);
                String title = eulas.get(i).title;

                if (i != eulas.size() && title != null) {
                    // Each case-insensitive match of the pattern in the title is replaced by the
                    // app_name string.
                    title = title.replaceAll("(?i)KNOX", mActivity.getString(R.string.app_name));
                    eulaTitle.setText(title);
                }
            }
            eulaContainer.addView(oneEula);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.e(TAG, "onAttach");

        super.onAttach(activity);
        // The cast ties this fragment to MyKnoxEnrollmentActivity, whose callback receives the
        // agreement result.
        mActivity = (MyKnoxEnrollmentActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Clears any stored fetch result, so the next layout population builds the rows instead of
        // the dialog.
        eulaCheckState = EULA_CHECK_STATE.START;
        try {
            if (mActivity != null) {
                // Recomputes both controls because the boxes can change while the fragment is
                // away, for example when the web view activity is on top. If the layout was never
                // built, acceptAll is null and the catch below absorbs the exception.
                acceptAll.setChecked(shouldCheckAgreeAllButton());
                setEulaBottomConfirmAgree(shouldEnableAcceptButton());
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        if (securityStatement != null) {
            securityStatement.clearFocus();
        }
    }

    // An empty collection leaves its previous snapshot untouched rather than clearing it.
    private void saveCheckBoxStatus() {
        if (checkBoxes.size() != 0) {
            checkBoxStatus.clear();
            for (CheckBox cb : checkBoxes) {
                checkBoxStatus.add(cb.isChecked());
            }
        }

        if (optionalCheckBoxes.size() != 0) {
            optionalCheckBoxStatus.clear();
            for (CheckBox cb : optionalCheckBoxes.values()) {
                optionalCheckBoxStatus.add(cb.isChecked());
            }
        }

    }

    // Applies a snapshot only when its size equals the current box count; for example, 3 saved
    // states against 2 boxes leaves the boxes as they are.
    private void restoreCheckBoxStatus() {
        if (checkBoxes.size() == checkBoxStatus.size()) {
            for (int i = 0; i < checkBoxes.size(); i++) {
                checkBoxes.get(i).setChecked(checkBoxStatus.get(i));
            }
        }

        if (optionalCheckBoxes.size() == optionalCheckBoxStatus.size()) {
            int i = 0;
            for (CheckBox cb : optionalCheckBoxes.values()) {
                cb.setChecked(optionalCheckBoxStatus.get(i++));
            }
        }
    }

    // False while the spinner is visible. Otherwise true only when every mandatory box is checked,
    // and true when there are none; optional boxes never matter. For example, two mandatory boxes
    // with one checked gives false.
    private boolean shouldEnableAcceptButton() {
        boolean isGood = false;
        if(eulaProgressBar.getVisibility() != View.VISIBLE)
        {
            isGood = true;
	        if (checkBoxes.size() != 0) {
	            for (CheckBox cb : checkBoxes) {
	                isGood = isGood && cb.isChecked();
	            }
	        }
        }
        return isGood;
    }

    // True only when every mandatory and every optional box is checked, and also when there are no
    // boxes at all; it stops early once a mandatory box is unchecked.
    private boolean shouldCheckAgreeAllButton() {
        boolean isGood = true;
        if (checkBoxes.size() != 0) {
            for (CheckBox cb : checkBoxes) {
                isGood = isGood && cb.isChecked();
            }
        }

        if (isGood == false) {
            return false;
        }

        if (optionalCheckBoxes.size() != 0) {
            for (CheckBox cb : optionalCheckBoxes.values()) {
                isGood = isGood && cb.isChecked();
            }
        }
        return isGood;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mk_bottom_button_previous:
            	if( mActivity != null ){
            		mActivity.onBackPressed();
            	}
                break;

            case R.id.mk_bottom_button_next:

                // Checks the rule again instead of relying on the button's enabled state.
                if (shouldEnableAcceptButton()) {
                    hasUserCheckedAllBoxesPreviously = true;

                    // Records every optional box's state for the return visit and writes it to
                    // secure settings, so a box unchecked on a later visit clears its setting.
                    restoredOptionalCheckState = new boolean[optionalCheckBoxes.size()];
                    int i = 0;
                    for (Map.Entry<String, CheckBox> entry : optionalCheckBoxes.entrySet()) {
                        if (entry.getValue().isChecked() == true) {
                            restoredOptionalCheckState[i] = true;
                        }
                        Utils.setSecureSetting(mActivity, entry.getKey(), entry.getValue().isChecked());
                        i++;
                    }

                    try {
                    	// Only this call moves the flow forward; without a callback the click just
                    	// stores the states.
                    	if (mActivity != null && mActivity.getMyKnoxUserInterfaceCallback() != null) {
                            mActivity.getMyKnoxUserInterfaceCallback()
                                    .onEulaResult(true);
                        }
                    } catch (NullPointerException npe) {
                        Log.e(TAG, "NullPointerException to start next screen!" + npe.getMessage());
                        npe.getStackTrace();
                    }
                }
                break;

            // The tag is the row's check box, set in addViewSegment; toggling by hand fires its
            // change listener so it is recolored.
            case R.id.agreeContainer:
                try {
                    CheckBox cb = (CheckBox) v.getTag();
                    cb.toggle();
                } catch (Exception e) {
                    Log.e(TAG, "Agree container caused error!");
                    e.printStackTrace();
                }

                acceptAll.setChecked(shouldCheckAgreeAllButton());
                setEulaBottomConfirmAgree(shouldEnableAcceptButton());

                break;
            default:
            	//This case is used for a mandatory eula checkbox
                acceptAll.setChecked(shouldCheckAgreeAllButton());
                setEulaBottomConfirmAgree(shouldEnableAcceptButton());
                break;
        }

        // Runs after every click, back and agree included, so the snapshot always matches the
        // boxes.
        saveCheckBoxStatus();
    }

    // Opens MyKnoxEulaWebViewActivity for one agreement. Of the constructor's arguments, only the
    // context and the index are kept, and the index is sent under "bundle.eula_index".
    class EulaLinkClickListener implements View.OnClickListener {
        private Context context;
        private int eulaIndex;
        private final String TAG = "MyKNOX:MyCustomOnClick";

        EulaLinkClickListener(Context context, int index, String eulaData, String eulaTitle,
                int eulaSubtitle, String eulaContent) {
            this.context = context;
            this.eulaIndex = index;
        }

        public void setCheckBoxToGuard(CheckBox cb) {
        }

        @Override
        public void onClick(View v) {
            // Recomputes the agree button before the web view activity covers this screen.
            setEulaBottomConfirmAgree(shouldEnableAcceptButton());
            if (this.context == null) {
                Log.e(TAG, "Context is not set, im going to stop it here.");
            }
            Intent intent = new Intent(mActivity, MyKnoxEulaWebViewActivity.class);

            Bundle b = new Bundle();
            b.putInt("bundle.eula_index",
                    eulaIndex);
            intent.putExtras(b);

            mActivity.startActivity(intent);
            Log.i(TAG, "Launching a webview for the eula");
        }
    }

    // Uses the spinner from the last populated layout. The dialog cannot be cancelled, and the OK
    // button has no listener, so it just dismisses. The dismiss listener then reports a negative
    // result if the fragment is still attached.
    private void showEulaFailedBox() {
    	eulaProgressBar.setIndeterminate(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.error_title_general);
        builder.setMessage(R.string.error_msg_network);
        builder.setPositiveButton(R.string.ok_button, null);
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mActivity != null && mActivity.getMyKnoxUserInterfaceCallback() != null) {
                    mActivity.getMyKnoxUserInterfaceCallback()
                            .onEulaResult(false);
                }
            }
        });
        builder.show();
    }

    // Loads the HTML with a null base URL. JavaScript must be enabled so that, after each page
    // load, the javascript: URL can add a style element forcing a black background and white text
    // on every element.
    @SuppressLint("SetJavaScriptEnabled")
    public static void loadHtmlStringToWebview(WebView webView, String html) {
        String mime = "text/html";
        String encoding = "utf-8";
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "WebViewClient loaded NOW AT" + System.currentTimeMillis());
                view.getSettings().setJavaScriptEnabled(true);
                String javascript = 
                        "javascript:var css = '* { background-color: black !important;"
                        + " color: white !important; }',head = document.getElementsByTag"
                        + "Name('head')[0],style = document.createElement('style');styl"
                        + "e.type = 'text/css';if (style.styleSheet){style.styleSheet.c"
                        + "ssText = css;} else {  style.appendChild(document.createText"
                        + "Node(css));}head.appendChild(style);";
                view.loadUrl(javascript);
            }
        });
        webView.loadDataWithBaseURL(null, html, mime, encoding, null);
    }
    
    // The agree text dims to 40% opacity and its arrow image to 28% while disabled; both return to
    // full opacity when enabled.
    private void setEulaBottomConfirmAgree(boolean agree){
    	mAgreeButton.setEnabled(agree);
    	mAgreeButtonImage.setEnabled(agree);
        if (agree){
        	mAgreeButton.setAlpha(1F);
        	mAgreeButtonImage.setAlpha(1f);
        }
        else{
        	mAgreeButton.setAlpha(0.4F);
        	mAgreeButtonImage.setAlpha(0.28f);
        }
    }

    // The one-shot listener removes itself before it runs, so the entry animation starts once,
    // just before the first frame, and the zero alpha set there is in place before anything is
    // visible.
    private void resetAnimation() {
        ViewTreeObserver observer = mHeaderText.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mHeaderText.getViewTreeObserver().removeOnPreDrawListener(this);
                startInitAnimation();
                return true;
            }
        });
    }

    // Same one-shot pattern on the scroll area, queued by showView each time rows are shown.
    private void resetContenAreaAnimation() {
        ViewTreeObserver observer = mScrollArea.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mScrollArea.getViewTreeObserver().removeOnPreDrawListener(this);
                startContentAreaAnimation();
                return true;
            }
        });
    }

    // The header and spinner fade in, the title slides in from the right, and the bottom buttons
    // rise from below, each after 100 ms and lasting 800 ms.
    private void startInitAnimation() {
        final long DURATION = 800;
        final long START_DELAY = 100;

        // set the initial status
        mHeaderArea.setAlpha(0f);
        eulaProgressBar.setAlpha(0f);
        mBottomButtonArea.setAlpha(0f);

        AnimationHelper.animCommonAlphaStart(mHeaderArea, START_DELAY, DURATION);
        AnimationHelper.animCommonAlphaStart(eulaProgressBar, START_DELAY, DURATION);
        AnimationHelper.animTitleFromRight(mHeaderText, START_DELAY, DURATION);
        AnimationHelper.animCommonFromBottom(mBottomButtonArea, START_DELAY, DURATION);
    }

    // The accept-all row and the list both rise 60 units from below while fading in, with the same
    // 100 ms delay and 800 ms duration.
    private void startContentAreaAnimation() {
        final long DURATION = 800;
        final long START_DELAY = 100;

        // set the initial status
        ll_everythingCheckboxContainer.setAlpha(0f);
        mScrollArea.setAlpha(0f);

        AnimationHelper.animCommonFromBottom(ll_everythingCheckboxContainer,
                START_DELAY, DURATION, 60f);
        AnimationHelper.animCommonFromBottom(mScrollArea, START_DELAY, DURATION, 60f);

        AnimationHelper.animCommonAlphaStart(ll_everythingCheckboxContainer, START_DELAY, DURATION);
        AnimationHelper.animCommonAlphaStart(mScrollArea, START_DELAY, DURATION);
    }
}
