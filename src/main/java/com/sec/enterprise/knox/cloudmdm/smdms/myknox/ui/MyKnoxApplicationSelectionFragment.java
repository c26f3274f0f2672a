package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;
import com.sec.enterprise.knox.express.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Screen 208: the apps to put into the workspace. The grid comes from MyKnoxApplicationsUtils.
 * Launcher apps of the system image are listed as preloaded (locked and checked); the user picks
 * among the others. Next hands the package names of the picked apps to the manager.
 */
public class MyKnoxApplicationSelectionFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MyKNOX:AppSelection";

    // The picked apps. MyKnoxApplicationsUtils adds and removes entries as cells are toggled.
    public static List<ActivityInfo> mSelectedActivityInfoList = new ArrayList<ActivityInfo>();

    private MyKnoxEnrollmentActivity mActivity;
    // Kept for the fragment's life (the instance is retained), so the grid's entries stay the
    // same objects as those in the selection list.
    private MyKnoxApplicationsUtils mApplicationsUtils;
    private Button mNext;

    public MyKnoxApplicationSelectionFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedActivityInfoList.clear();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MyKnoxEnrollmentActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        FrameLayout mainView = null;
        // As on the sibling screens, the layout goes into a plain FrameLayout so that
        // onConfigurationChanged can rebuild it in place.
        if (mActivity != null) {
            mainView = new FrameLayout(mActivity);
            populateViewForOrientation(inflater, mainView);
        }
        return mainView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mActivity != null && getView() != null) {
            mApplicationsUtils.reLoadLabel();
            populateViewForOrientation(LayoutInflater.from(mActivity), (ViewGroup) getView());
        }
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        View rootView = inflater.inflate(R.layout.mk_application_selection, viewGroup);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Utils.setHeaderImageAndText(rootView, getResources(),
                landscape ? R.drawable.knox_appbar_img_land_01 : R.drawable.knox_appbar_img_01,
                R.string.mk_header_applications);
        setBottomButtons(rootView);

        if (mApplicationsUtils == null) {
            mApplicationsUtils = new MyKnoxApplicationsUtils(mActivity, getApplicationLists());
        }
        ((ViewGroup) rootView.findViewById(R.id.app_grid_container)).addView(mApplicationsUtils.createView(inflater));
    }

    // The same bar as the e-mail screen. Previous cancels the enrollment after a confirmation,
    // since the account has already been enrolled at this point.
    private void setBottomButtons(View rootView) {
        Button prev = (Button) rootView.findViewById(R.id.mk_bottom_button_previous);
        prev.setText(R.string.mk_cancel);
        prev.setOnClickListener(this);
        mNext = (Button) rootView.findViewById(R.id.mk_bottom_button_next);
        mNext.setOnClickListener(this);

        if (getResources().getBoolean(R.bool.isTablet)) {
            int primaryColor = getResources().getColor(R.color.mk_primary);
            ColorFilter colorfilter = new LightingColorFilter(0xFF000000, primaryColor);
            ((ImageView) rootView.findViewById(R.id.mk_bottom_button_next_image)).getDrawable().setColorFilter(colorfilter);
            ((ImageView) rootView.findViewById(R.id.mk_bottom_button_previous_image)).getDrawable().setColorFilter(colorfilter);
            mNext.setTextColor(primaryColor);
            prev.setTextColor(primaryColor);
        }

        if (Settings.System.getInt(mActivity.getContentResolver(), "show_button_background", 0) != 0) {
            View nextBackground = rootView.findViewById(R.id.mk_bottom_button_next_background);
            View prevBackground = rootView.findViewById(R.id.mk_bottom_button_previous_background);
            nextBackground.setBackground(mActivity.getDrawable(R.drawable.ripple_mk_show_background_button));
            prevBackground.setBackground(mActivity.getDrawable(R.drawable.ripple_mk_show_background_button));
            nextBackground.setVisibility(View.VISIBLE);
            prevBackground.setVisibility(View.VISIBLE);
            mNext.setBackground(null);
            prev.setBackground(null);
        }
    }

    // The launcher activities on the phone, this app's own left out. Those of system apps come
    // with the workspace, so they are the preloaded list; the others can be chosen.
    private Bundle getApplicationLists() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<ActivityInfo> selectable = new ArrayList<ActivityInfo>();
        ArrayList<ActivityInfo> preloaded = new ArrayList<ActivityInfo>();
        for (ResolveInfo ri : mActivity.getPackageManager().queryIntentActivities(launcher, 0)) {
            ActivityInfo ai = ri.activityInfo;
            if (ai.packageName.equals(mActivity.getPackageName())) {
                continue;
            }
            if ((ai.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                preloaded.add(ai);
            } else {
                selectable.add(ai);
            }
        }
        Bundle lists = new Bundle();
        lists.putParcelableArrayList("APP_SELECTION_LIST", selectable);
        lists.putParcelableArrayList("APP_PRELOADED_LIST", preloaded);
        return lists;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mk_bottom_button_previous:
                if (mActivity != null) {
                    mActivity.onUserCancelEnrollment(true);
                }
                break;
            case R.id.mk_bottom_button_next:
                // One package per app, even when it has several launcher activities.
                LinkedHashSet<String> packages = new LinkedHashSet<String>();
                for (ActivityInfo ai : mSelectedActivityInfoList) {
                    packages.add(ai.packageName);
                }
                Log.d(TAG, "Applications selected: " + packages.size());
                if (mActivity != null && mActivity.getMyKnoxUserInterfaceCallback() != null) {
                    // Sent once; the next screen replaces this one.
                    mNext.setEnabled(false);
                    mActivity.getMyKnoxUserInterfaceCallback().onApplicationsSelected(new ArrayList<String>(packages));
                }
                break;
            default:
                break;
        }
    }
}
