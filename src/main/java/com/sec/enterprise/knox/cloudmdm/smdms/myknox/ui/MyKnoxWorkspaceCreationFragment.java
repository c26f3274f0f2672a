/*
 * Shows a workspace-creation screen with three dots that pulse once a second until a container
 * check succeeds, and asks for location permission through a RuntimePermissionDialog. onAttach
 * stores the enrollment activity, and onCreateView wraps a FrameLayout and passes it to
 * populateViewForOrientation. That method inflates the layout, starts the dot animation and shows
 * the permission dialog, and a configuration change repeats the same steps on the existing view. A
 * java.util.Timer thread posts each tick to a Handler, so dot updates and the container check run
 * on the thread that started the animation. mTimer and mTask are created together and cleared
 * together by clearTimerTask.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sec.enterprise.knox.express.R;
import com.sec.enterprise.knox.cloudmdm.smdms.core.PermissionManager;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MyKnoxWorkspaceCreationFragment extends Fragment {
    private static final String TAG = "MyKNOX:MyKnoxWorkspaceCreationFragment";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so the two values
     * must stay equal.
     */
    private static final int REQUEST_CODE_ASK_LOCATION_PERMISSION = 127;
    private RuntimePermissionDialog mAlertDialog = null;
    Timer mTimer = null;
    TimerTask mTask = null;
    /**
     * Index of the bright dot, 0 to 2. It starts at 2, so the first tick dims dot 2 and brightens
     * dot (2+1)%3 = 0.
     */
    int dotPoint = 2;
    View rootView;
    /**
     * Set in onAttach and nulled in onDetach, which is why each callback checks it before use.
     */
    private MyKnoxEnrollmentActivity mActivity = null;
    /**
     * Application context used by the container check on every tick. It is set only when
     * onCreateView runs with an attached activity.
     */
    Context mContext = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, with its timer fields and dialog, across activity recreation rather
        // than building a new fragment.
        setRetainInstance(true);
        View view = null;
        // When no activity is attached, no view is built and null is returned.
        if (mActivity != null) {
            view = new FrameLayout(mActivity);
            populateViewForOrientation(inflater, (ViewGroup) view);
            mContext = mActivity.getApplicationContext();
        }
        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        mActivity = (MyKnoxEnrollmentActivity) activity;
    }

    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mActivity = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void showLocationPermissionDialog() {
        // No dialog is shown once the location group is already granted.
        if (PermissionManager.hasSelfPermission(PermissionManager.PermissionGroup.LOCATION, getActivity().getApplicationContext())) {
            Log.d(TAG, "Location permission have already been granted. skip to show Dialog");
            return;
        }
        // Dismisses any earlier dialog so that at most one is tracked in mAlertDialog.
        if (this.mAlertDialog != null) {
            this.mAlertDialog.dismiss();
            this.mAlertDialog = null;
        }
        // After a "never ask again" denial the system prompt cannot appear, so a centered dialog
        // lists the fine-location permission and its OK button opens this app's settings page.
        if (PermissionManager.hasUserDeniedWithNeverAskAgain(getActivity(), getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(TAG, "Location permission have denied with NetverAskAgain. show Samsung Dialog");
            this.mAlertDialog = new RuntimePermissionDialog(getActivity(), R.string.permission_location_denied, RuntimePermissionDialog.PermissionDialogType.CENTERTYPE, new ArrayList<>(Arrays.asList(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})), new View.OnClickListener() {
                public void onClick(View v) {
                    if (MyKnoxWorkspaceCreationFragment.this.mActivity != null) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The "package" scheme URI names this app, so the settings screen opens on
                        // its details.
                        intent.setData(Uri.fromParts("package", MyKnoxWorkspaceCreationFragment.this.mActivity.getPackageName(), null));
                        MyKnoxWorkspaceCreationFragment.this.mActivity.startActivity(intent);
                        if (MyKnoxWorkspaceCreationFragment.this.mAlertDialog != null) {
                            MyKnoxWorkspaceCreationFragment.this.mAlertDialog.dismiss();
                            MyKnoxWorkspaceCreationFragment.this.mAlertDialog = null;
                        }
                    }
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    if (MyKnoxWorkspaceCreationFragment.this.mAlertDialog != null) {
                        MyKnoxWorkspaceCreationFragment.this.mAlertDialog.dismiss();
                        MyKnoxWorkspaceCreationFragment.this.mAlertDialog = null;
                    }
                }
            });
            // Not cancelable, so only the two buttons close the dialog, and each one also clears
            // mAlertDialog.
            this.mAlertDialog.setCancelable(false);
            this.mAlertDialog.show();
            return;
        }
        Log.d(TAG, "Location permission has NOT been granted. show permission reuqest button");
        // Otherwise a bottom dialog explains the request. OK triggers the system prompt and cancel
        // only resumes the animation.
        this.mAlertDialog = new RuntimePermissionDialog(getActivity(), R.string.permission_location_request, RuntimePermissionDialog.PermissionDialogType.BOTTOMTYPE, null, new View.OnClickListener() {
            public void onClick(View v) {
                if (MyKnoxWorkspaceCreationFragment.this.mAlertDialog != null) {
                    MyKnoxWorkspaceCreationFragment.this.mAlertDialog.dismiss();
                    MyKnoxWorkspaceCreationFragment.this.mAlertDialog = null;
                }
                // Records the permission as requested only when it was not denied permanently and
                // not yet recorded. The system request below is made in every case.
                if (!(PermissionManager.hasUserDeniedWithNeverAskAgain(MyKnoxWorkspaceCreationFragment.this.getActivity(), MyKnoxWorkspaceCreationFragment.this.getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) || PermissionManager.isPermissionAlreadyRequested(MyKnoxWorkspaceCreationFragment.this.getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
                    PermissionManager.setPermissionRequested(MyKnoxWorkspaceCreationFragment.this.getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                }
                // The result returns through onRequestPermissionsResult with code 127.
                MyKnoxWorkspaceCreationFragment.this.requestPermissions(PermissionManager.getPermissions(PermissionManager.PermissionGroup.LOCATION), MyKnoxWorkspaceCreationFragment.REQUEST_CODE_ASK_LOCATION_PERMISSION);
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                if (MyKnoxWorkspaceCreationFragment.this.mAlertDialog != null) {
                    MyKnoxWorkspaceCreationFragment.this.mAlertDialog.dismiss();
                    MyKnoxWorkspaceCreationFragment.this.mAlertDialog = null;
                }
                MyKnoxWorkspaceCreationFragment.this.startDotAnimation();
            }
        });
        this.mAlertDialog.setCancelable(false);
        this.mAlertDialog.show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_LOCATION_PERMISSION /*127*/:
                // The animation restarts whatever grantResults contains. No grant check happens
                // here.
                startDotAnimation();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        // Restarts ticking on each resume, because startDotAnimation first clears any running
        // timer.
        startDotAnimation();
    }

    public void onDestroy() {
        Log.d(TAG, "stop dotdotdots timer getting cleared");
        // Stops the timer thread so no more ticks are posted once the fragment is destroyed.
        clearTimerTask();
        super.onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "Config : + " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        if (this.mActivity != null) {
            // Reuses the FrameLayout from onCreateView and rebuilds its content for the new
            // orientation, which also re-runs the permission dialog check.
            populateViewForOrientation(LayoutInflater.from(this.mActivity), (ViewGroup) getView());
        }
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Removes the previous inflation so that findViewById in startDotAnimation finds only the
        // new dots.
        viewGroup.removeAllViewsInLayout();
        // With a non-null root, inflate attaches the layout and returns that root, so rootView is
        // the FrameLayout itself.
        this.rootView = inflater.inflate(com.sec.enterprise.knox.express.R.layout.mk_workspace_creation, viewGroup);
        startDotAnimation();
        showLocationPermissionDialog();
    }

    void startDotAnimation() {
        // Requires rootView to be inflated already. The dots are looked up again on each call, so
        // after a rotation the new views are used.
        final ImageView[] dotdotdots = new ImageView[]{(ImageView) this.rootView.findViewById(com.sec.enterprise.knox.express.R.id.carousel_slider_dot1), (ImageView) this.rootView.findViewById(com.sec.enterprise.knox.express.R.id.carousel_slider_dot2), (ImageView) this.rootView.findViewById(com.sec.enterprise.knox.express.R.id.carousel_slider_dot3)};
        // Clearing first makes a restart replace the running timer instead of adding a second one.
        clearTimerTask();
        final Handler timerHandler = new Handler();
        final Runnable tickRunnable = new Runnable() {
            public void run() {
                // Only the current dot is null-checked before the alpha is moved to the next
                // index.
                if (dotdotdots[MyKnoxWorkspaceCreationFragment.this.dotPoint] != null) {
                    dotdotdots[MyKnoxWorkspaceCreationFragment.this.dotPoint].setAlpha(0.4f);
                    MyKnoxWorkspaceCreationFragment.this.dotPoint = (MyKnoxWorkspaceCreationFragment.this.dotPoint + 1) % 3;
                    dotdotdots[MyKnoxWorkspaceCreationFragment.this.dotPoint].setAlpha(1.0f);
                }
                // Any return value other than -1 stops the ticks and sends the whole task to the
                // background.
                if (Utils.isMyKnoxContainerCreated(MyKnoxWorkspaceCreationFragment.this.mContext) != -1) {
                    Log.d(MyKnoxWorkspaceCreationFragment.TAG, "found MyKNOX container so stop dotdotdot thread and move activity to stack");
                    MyKnoxWorkspaceCreationFragment.this.clearTimerTask();
                    if (MyKnoxWorkspaceCreationFragment.this.mActivity != null) {
                        MyKnoxWorkspaceCreationFragment.this.mActivity.moveTaskToBack(true);
                    }
                }
            }
        };
        if (this.mTask == null && this.mTimer == null) {
            this.mTask = new TimerTask() {
                public void run() {
                    timerHandler.post(tickRunnable);
                }
            };
            this.mTimer = new Timer();
            // A delay of 0 and a period of 1000 ms give the first tick at once and then one every
            // second.
            this.mTimer.schedule(this.mTask, 0, 1000);
        }
        Log.d(TAG, "start dotdotdots timer running");
    }

    void clearTimerTask() {
        // Both fields are cancelled and nulled, so repeated calls do nothing and the next
        // startDotAnimation can schedule anew.
        if (this.mTask != null) {
            this.mTask.cancel();
            this.mTask = null;
        }
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
    }
}
