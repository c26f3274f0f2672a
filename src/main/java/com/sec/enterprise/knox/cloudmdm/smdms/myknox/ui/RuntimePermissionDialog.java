/*
 * Builds a permission dialog with no title bar from one layout that holds a title area, a body
 * text, a permission list and two buttons. The constructor wires the caller's listeners and then
 * configures one of two presentations. CENTERTYPE formats the body with the bold app name and
 * lists the missing permissions, each row resolved through PackageManager to its group label and
 * icon. BOTTOMTYPE hides the list, shows the title, relabels the buttons, may stack them
 * vertically, and pins the window to the bottom with a transparent background. A non-zero
 * "show_button_background" system setting adds padding and a ripple background to both buttons.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.enterprise.knox.express.R;

import java.util.ArrayList;

public class RuntimePermissionDialog extends Dialog {
    /**
     * String resource id for the body. It is stored before the type-specific setup reads it.
     */
    private int mBodyText;
    private Button mButtonNegative;
    private Button mButtonPositive;
    private Context mContext;
    private TextView mPermissionBody;
    private View mPermissionBodyTopSpace;
    private LinearLayout mPermissionButtonArea;
    private LinearLayout mPermissionTitle;
    private ListView mPermissionList;

    class PermissionListAdapter extends ArrayAdapter<String> {
        private Context mContext;
        private final LayoutInflater mInflater;
        private final int mResource;

        public PermissionListAdapter(Context context, int resource, ArrayList<String> permissions) {
            super(context, resource, permissions);
            this.mContext = context;
            this.mResource = resource;
            this.mInflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            PackageManager pm;
            // Inflates a row only when no recycled view is offered. Otherwise the old row is
            // rebound.
            if (convertView == null) {
                convertView = this.mInflater.inflate(this.mResource, null);
            }
            String title = null;
            Drawable icon = null;
            String permission = getItem(position);
            TextView text = (TextView) convertView.findViewById(R.id.permission_text);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.permission_icon);
            try {
                pm = this.mContext.getPackageManager();
                // With no PackageManager, null is returned instead of a row.
                if (pm == null) {
                    return null;
                }
                // Resolves in two steps: the permission name gives its PermissionInfo, and that
                // info's group gives the PermissionGroupInfo whose label and icon are shown.
                PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
                PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
                title = this.mContext.getResources().getString(pgi.labelRes);
                // A group without an icon leaves icon null, so setImageDrawable clears any image
                // left in a recycled row.
                if (pgi.icon != 0) {
                    icon = pgi.loadIcon(pm);
                    icon.setTint(Color.GRAY);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            text.setText(title);
            text.setTag(Integer.valueOf(position));
            iconView.setImageDrawable(icon);
            convertView.setTag(Integer.valueOf(position));
            // Disabled so that rows only display and do not react as list items.
            convertView.setEnabled(false);
            return convertView;
        }
    }

    public enum PermissionDialogType {
        CENTERTYPE,
        BOTTOMTYPE
    }

    public RuntimePermissionDialog(Context context, int bodyText, PermissionDialogType dialogType, ArrayList<String> missingPermissions, View.OnClickListener okButtonListener, View.OnClickListener cancelButtonListener) {
        super(context);
        this.mContext = context;
        // FEATURE_NO_TITLE must be requested before setContentView() or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.runtime_permission_dialog_layout);
        this.mPermissionBodyTopSpace = findViewById(R.id.permission_body_top_space);
        this.mPermissionTitle = (LinearLayout) findViewById(R.id.permission_title);
        this.mPermissionBody = (TextView) findViewById(R.id.permission_body);
        this.mPermissionList = (ListView) findViewById(R.id.permission_list);
        this.mPermissionButtonArea = (LinearLayout) findViewById(R.id.permission_buttonArea);
        this.mButtonPositive = (Button) findViewById(R.id.ok);
        // Listeners are attached as given. The dialog never dismisses itself, so callers must call
        // dismiss.
        this.mButtonPositive.setOnClickListener(okButtonListener);
        this.mButtonNegative = (Button) findViewById(R.id.cancel);
        this.mButtonNegative.setOnClickListener(cancelButtonListener);
        this.mBodyText = bodyText;
        switch (dialogType) {
            case BOTTOMTYPE:
                bottomTypeDialog();
                break;
            case CENTERTYPE:
                centerTypeDialog(missingPermissions, cancelButtonListener);
                break;
        }
        // An unset setting reads as 0, so the default buttons are kept.
        if (Settings.System.getInt(this.mContext.getContentResolver(), "show_button_background", 0) != 0) {
            float padding = this.mContext.getResources().getDimension(R.dimen.mk_page_bottom_button_top_bottom_margin);
            // The dimension is truncated to whole pixels and applied only to left and right
            // padding.
            this.mButtonPositive.setPadding((int) padding, 0, (int) padding, 0);
            this.mButtonPositive.setBackgroundDrawable(this.mContext.getDrawable(R.drawable.ripple_mk_show_background_button));
            this.mButtonNegative.setPadding((int) padding, 0, (int) padding, 0);
            this.mButtonNegative.setBackgroundDrawable(this.mContext.getDrawable(R.drawable.ripple_mk_show_background_button));
        }
    }

    private void centerTypeDialog(ArrayList<String> missingPermissions, View.OnClickListener cancelButtonListener) {
        this.mPermissionBodyTopSpace.setVisibility(View.VISIBLE);
        this.mPermissionList.setVisibility(View.VISIBLE);
        this.mPermissionTitle.setVisibility(View.GONE);
        // The body string is used as a format whose argument is the app name wrapped in b tags,
        // and it is then parsed as HTML so the name renders bold.
        this.mPermissionBody.setText(Html.fromHtml(String.format(this.mContext.getResources().getString(this.mBodyText), new Object[]{"<b>" + this.mContext.getResources().getString(R.string.app_name) + "</b>"})));
        // Each entry of missingPermissions becomes one row, rendered by PermissionListAdapter.
        this.mPermissionList.setAdapter(new PermissionListAdapter(this.mContext, R.layout.permission_list_item, missingPermissions));
    }

    private void bottomTypeDialog() {
        this.mPermissionBodyTopSpace.setVisibility(View.GONE);
        this.mPermissionList.setVisibility(View.GONE);
        this.mPermissionTitle.setVisibility(View.VISIBLE);
        // Set as plain text, with no format or HTML step, unlike the centered type.
        this.mPermissionBody.setText(this.mContext.getResources().getString(this.mBodyText));
        this.mButtonPositive.setText(R.string.try_it_button);
        this.mButtonNegative.setText(R.string.no_thanks_button);
        // Stays 0 unless button backgrounds are on, in which case it becomes the dimension in
        // pixels and pushes the stacking test below toward vertical.
        int buttonShapeValue = 0;
        if (Settings.System.getInt(this.mContext.getContentResolver(), "show_button_background", 0) != 0) {
            buttonShapeValue = this.mContext.getResources().getDimensionPixelSize(R.dimen.mk_page_bottom_button_top_bottom_margin);
        }
        WindowManager wm = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
        // Stacks the buttons vertically, aligned to the end, when label
        // lengths plus buttonShapeValue exceed 40. Example: labels of 12 and 15 chars give 27 and
        // stay side by side; with button backgrounds on, the pixel size is added.
        if (wm != null && (this.mButtonPositive.getText().length() + this.mButtonNegative.getText().length()) + buttonShapeValue > 40) {
            this.mPermissionButtonArea.setOrientation(LinearLayout.VERTICAL);
            this.mPermissionButtonArea.setGravity(Gravity.END);
            LinearLayout.LayoutParams pLayout = (LinearLayout.LayoutParams) this.mButtonNegative.getLayoutParams();
            // Stacked buttons need no end margin between them, so the negative button's is
            // removed.
            pLayout.setMarginEnd(0);
            this.mButtonNegative.setLayoutParams(pLayout);
        }
        // Moves the window to the bottom of the screen with a transparent background, so only the
        // layout's own drawing is visible.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setAttributes(wlp);
    }
}
