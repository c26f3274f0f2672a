/*
 * Builds the application-picker grid. The constructor merges the preloaded and selectable
 * ActivityInfo lists from a bundle, sorts them by label, and fills icon and title lists in that
 * same order. createView then inflates the grid and binds an adapter that reads those three lists
 * by position. Selection state lives in the static
 * MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList: item clicks add to it or remove
 * from it, and getView reads it back to draw each checkbox. Preloaded entries, and one fixed
 * package when Utils.isChina is true, are drawn checked and dimmed and ignore clicks. The
 * constructor must run before createView, and clear releases the adapter, the icon list and the
 * shared icon cache.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.enterprise.knox.express.R;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyKnoxApplicationsUtils {

    Context mContext;
    Activity activity;
    boolean isTablet = false;
    boolean mIsAutoSelected = false;

    /**
     * These filters are static, so each new instance replaces the filters used by every instance.
     */
    private static ColorFilter blackcolorfilter;
    private static ColorFilter primarycolorfilter;

    /**
     * Read only inside the constructor before it is emptied; its entries are auto-selected from
     * there and merged into mTotalActivityInfoList.
     */
    List<ActivityInfo> mSelectableActivityInfoList;
    /**
     * Sorted by label, and index i here matches index i in mIconList, mTitleList and grid position
     * i, so these three lists must be changed together.
     */
    List<ActivityInfo> mTotalActivityInfoList;
    List<ActivityInfo> mPreloadedActivityInfoList;

    List<Drawable> mIconList;
    List<CharSequence> mTitleList;

    PackageManager mPM;

    private ApplicationSelectionImageAdapter mAdapter = null;

    MyKnoxDrawableCache mDrawableCache;

    private static final String TAG = "MyKnoxApplicationsUtils";

    View view;

    TextView mSelectedApps;

    MyKnoxApplicationsUtils(Activity activity, Bundle saInstance) {
        this.activity = activity;
        mContext = activity.getApplicationContext();

        mPM = mContext.getPackageManager();

        isTablet = mContext.getResources().getBoolean(R.bool.isTablet);

        mDrawableCache = MyKnoxDrawableCache.getInstance(mContext);

        //color filters for unchecked and checked cells
        this.blackcolorfilter = new LightingColorFilter(Color.BLACK, mContext.getResources().getColor(R.color.mk_app_cell_unchecked));
        // LightingColorFilter multiplies each RGB channel by the first color and adds the second;
        // multiplying by black zeroes the channels, so every drawn pixel takes the resource color
        // flat while keeping its own alpha.
        this.primarycolorfilter = new LightingColorFilter(Color.BLACK, mContext.getResources().getColor(R.color.mk_primary));

        //app lists from the arguments
        mSelectableActivityInfoList = (List) saInstance.get("APP_SELECTION_LIST");
        mPreloadedActivityInfoList = (List) saInstance.get("APP_PRELOADED_LIST");

        mTotalActivityInfoList = new ArrayList<ActivityInfo>();
        // Preloaded entries go in first, but the sort below reorders the merged list, so grid
        // position depends only on labels.
        mTotalActivityInfoList.addAll(mPreloadedActivityInfoList);
        mTotalActivityInfoList.addAll(mSelectableActivityInfoList);

        mIconList = new ArrayList<Drawable>();
        mTitleList = new ArrayList<CharSequence>();

        // Sorting before any icon or title is added is what keeps mIconList and mTitleList aligned
        // with this list by index.
        Collections.sort(mTotalActivityInfoList, new LabelAscCompare(mContext));

        // This loop reads mSelectableActivityInfoList, so it must run before that list is cleared
        // below. Entries whose package matches one of the six names are added to the shared
        // selected list.
        if(!mIsAutoSelected && Utils.isChina(activity.getApplicationContext())){
            final String[] listPkgsToExcludeInChina = {
                    "com.baidu.appsearch",
                    "com.qihoo.appstore",
                    "com.tencent.android.qqdownloader",
                    "com.tencent.mm",
                    "com.tencent.mobileqq",  // QQ
                    "com.taobao.taobao",  // taobao
            };

            for (ActivityInfo info: mSelectableActivityInfoList) {
                if(info.packageName != null
                        && (info.packageName.equals(listPkgsToExcludeInChina[0])
                        || info.packageName.equals(listPkgsToExcludeInChina[1])
                        || info.packageName.equals(listPkgsToExcludeInChina[2])
                        || info.packageName.equals(listPkgsToExcludeInChina[3])
                        || info.packageName.equals(listPkgsToExcludeInChina[4])
                        || info.packageName.equals(listPkgsToExcludeInChina[5]) )
                        ){
                    MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.add(info);
                }
            }
            mIsAutoSelected = true;
        }

        // From here on mSelectableActivityInfoList is empty; the grid and the click handling read
        // only mTotalActivityInfoList and mPreloadedActivityInfoList.
        mSelectableActivityInfoList.clear();

        // Each entry gets exactly one icon and one title, in sorted order. A null from the cache
        // (no cache, or an OutOfMemoryError inside it) and a Resources.NotFoundException both fall
        // back to the launcher drawable.
        for (ActivityInfo info : mTotalActivityInfoList) {
            try {
                Drawable icon = mDrawableCache.getDrawable(mPM, info);
                if (icon == null) {
                    mIconList.add(mContext.getResources().getDrawable(com.sec.enterprise.knox.express.R.drawable.ic_launcher));
                } else {
                    mIconList.add(icon);
                }
            } catch (Resources.NotFoundException e) {
                Log.e(TAG,"Package:" + info.packageName + " has no Icon so we show default Android boy");
                mIconList.add(mContext.getResources().getDrawable(com.sec.enterprise.knox.express.R.drawable.ic_launcher));
            }
            mTitleList.add(info.loadLabel(mPM));

        } // init load
    }

    /**
     * Rebuilds only the titles, in the same sorted order, so they still line up with positions;
     * icons stay as loaded. The adapter is not notified here, so cells already bound keep their
     * old text until they are bound again.
     */
    public void reLoadLabel(){
        mTitleList.clear();
        for (ActivityInfo info : mTotalActivityInfoList) {
            mTitleList.add(info.loadLabel(mPM));
        }
    }

    @SuppressLint("InflateParams")
    public View createView(LayoutInflater inflater) {

        view = inflater.inflate(com.sec.enterprise.knox.express.R.layout.mk_app_grid, null);

        final ExpandableHeightGridView gridview = (ExpandableHeightGridView)view.findViewById(com.sec.enterprise.knox.express.R.id.gridview);
        gridview.setExpanded(true);

        // On tablets the usable width is the display width minus both content-box margins and both
        // side grid margins. Example: a 1600 px display with a content-box margin of 24 and a side
        // margin of 16 gives 1600 - (48 + 32) = 1520; with a divide value of 200 that is 7.6,
        // truncated to 7 columns.
        if(isTablet) {

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point displayPoint = new Point();

            display.getSize(displayPoint);

            float contextBoxMargin = mContext.getResources().getDimension(R.dimen.mk_contentbox_margin);
            float totalMargin = contextBoxMargin*2 + mContext.getResources().getDimension(R.dimen.mk_app_grid_side_margin)*2;

            float calculatedWidth = (displayPoint.x - totalMargin );

            // The column count is set only when a content-box margin exists; otherwise the
            // layout's own column setting stays, while the expanded width below is still applied.
            if(contextBoxMargin > 0) {
                float divideValue = mContext.getResources().getDimension(com.sec.enterprise.knox.express.R.dimen.mk_app_grid_divide_land);
                float setNumColumn = calculatedWidth/divideValue;
                Log.d(TAG,"Landscape mode setNumColumns to " + setNumColumn);

                gridview.setNumColumns((int)setNumColumn);
            }

            gridview.setExpandedWidth((int)calculatedWidth);

            gridview.setStretchMode(GridView.STRETCH_SPACING);
        }

        // The adapter is kept across createView calls and is rebuilt only after clear() has set it
        // to null.
        if(mAdapter == null){
            mAdapter =  new ApplicationSelectionImageAdapter();
        }

        gridview.setAdapter(mAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                final CheckBox appCheckBox = (CheckBox) v.findViewById(com.sec.enterprise.knox.express.R.id.checkBoxSelect);

                // This locked test must match the one in getView; locked cells are drawn checked,
                // and clicks on them change nothing.
                if (mPreloadedActivityInfoList.contains(mTotalActivityInfoList.get(position))
                        || (Utils.isChina(mContext) && "com.tencent.mm".equals(mTotalActivityInfoList.get(position).packageName))
                        ) {
                    return;
                }

                // The checkbox is restyled directly instead of rebinding the grid; getView later
                // derives the same state from the list, so both agree.
                if (!MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.contains(mTotalActivityInfoList.get(position))) {
                    MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.add(mTotalActivityInfoList.get(position));
                    enableCellCheckBox(appCheckBox, true);
                } else {
                    MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.remove(mTotalActivityInfoList.get(position));
                    enableCellCheckBox(appCheckBox, false);
                }
            }
        });

        gridview.setFocusable(false);

        return view;

    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    /**
     * Orders by loaded label, not by package name. String.compareTo is
     * case-sensitive, so uppercase labels sort before lowercase ones.
     */
    static class LabelAscCompare implements Comparator<ActivityInfo> {
        Context mContext;
        public LabelAscCompare(Context c) {
            mContext = c;
        }
        public int compare(ActivityInfo lhs, ActivityInfo rhs) {
            // Labels are loaded again for every comparison, so the sort costs two label loads per
            // comparison rather than one per entry.
            String lhsLabel = lhs.loadLabel((mContext.getPackageManager())).toString();
            String rhsLabel = rhs.loadLabel((mContext.getPackageManager())).toString();

            return lhsLabel.compareTo(rhsLabel);
        }
    }

    /**
     * getItem returns null and getItemId returns 0 for every row, so the click listener indexes
     * mTotalActivityInfoList by position instead.
     */
    private class ApplicationSelectionImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTotalActivityInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        private class ViewHolder {
            public ImageView imageView;
            public TextView textTitle;
            public CheckBox appCheckBox;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;

            // For a new cell only: inflate against the parent so layout params exist, add the
            // tablet extra height once, and cache the child views in a ViewHolder tag. Recycled
            // cells reuse both the height and the holder.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(com.sec.enterprise.knox.express.R.layout.mk_app_cell, viewGroup, false);

                if (isTablet) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height += mContext.getResources().getDimension(R.dimen.mk_app_cell_tablet_extra_height);
                }

                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(com.sec.enterprise.knox.express.R.id.grid_item_image);
                viewHolder.textTitle = (TextView) view.findViewById(com.sec.enterprise.knox.express.R.id.grid_item_label);
                viewHolder.appCheckBox = (CheckBox) view.findViewById(com.sec.enterprise.knox.express.R.id.checkBoxSelect);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }
            // Icon and title are set on every call, because a recycled view still shows the
            // previous row's content.
            viewHolder.imageView.setImageDrawable(mIconList.get(i));
            viewHolder.textTitle.setText(mTitleList.get(i));

            /* mark as 'checked' if it's in pre-loaded Application list */
            if (mPreloadedActivityInfoList.contains(mTotalActivityInfoList.get(i))
                    || (Utils.isChina(mContext) && "com.tencent.mm".equals(mTotalActivityInfoList.get(i).packageName))
                    ) {
                // A locked cell is dimmed to 40% opacity and shown checked with the primary tint,
                // whatever the selected list holds.
                view.setClickable(false);
                view.setAlpha(0.4f);
                viewHolder.appCheckBox.setChecked(true);
                Drawable checkboxDrawable = mContext.getResources().getDrawable(com.sec.enterprise.knox.express.R.drawable.mk_checkbox_selector);
                checkboxDrawable.setColorFilter(primarycolorfilter);
                viewHolder.appCheckBox.setButtonDrawable(checkboxDrawable);
            } else {
                if (MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.contains(mTotalActivityInfoList.get(i))) {
                    enableCellCheckBox(viewHolder.appCheckBox,true); //from mSelectedActivityInfoList (list)
                } else {
                    enableCellCheckBox(viewHolder.appCheckBox,false); //from mSelectedActivityInfoList (list)
                }
            }
            return view;
        }
    }

    /**
     * Loads the selector drawable on each call and tints it. Checked uses the primary filter at
     * full opacity; unchecked uses the unchecked-cell filter at 65% opacity.
     */
    private void enableCellCheckBox(CheckBox appCheckBox, boolean bChecked) {
        Drawable checkboxDrawable = mContext.getResources().getDrawable(com.sec.enterprise.knox.express.R.drawable.mk_checkbox_selector);

        appCheckBox.setChecked(bChecked);
        if(bChecked) {
            checkboxDrawable.setColorFilter(primarycolorfilter);
            appCheckBox.setButtonDrawable(checkboxDrawable);
            appCheckBox.setAlpha(1.0f);
        }else{
            checkboxDrawable.setColorFilter(blackcolorfilter);
            appCheckBox.setButtonDrawable(checkboxDrawable);
            appCheckBox.setAlpha(0.65f);
        }
    }

    /**
     * Drops the adapter so the next createView builds a new one, and drops the icon list. It also
     * evicts every entry from the shared singleton cache, which empties it for all callers of
     * getInstance; only this object's reference to the cache is set to null.
     */
    public void clear(){
        mAdapter = null;
        mIconList.clear();
        mIconList=null;
        mDrawableCache.evict();
        mDrawableCache = null;
    }
}
