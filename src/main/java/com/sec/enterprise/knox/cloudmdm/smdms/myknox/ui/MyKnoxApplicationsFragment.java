/*
 * Shows an app-selection grid built from two ActivityInfo lists in the arguments: preloaded apps,
 * which are always shown checked and cannot be toggled, and selectable apps. The constructor
 * merges the two lists, sorts them by label and builds icon and title lists in the same order, so
 * all three can be read by the same grid position. createView puts the adapter on the grid and
 * toggles entries in the static MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList on
 * tap. The adapter reads that same list when drawing each cell, so tap handling and rendering
 * share one selection state.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

import com.samsung.aasaservice.R;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyKnoxApplicationsFragment {

	private static final String TAG = "MyKNOX:MyKnoxApplicationsFragment";
	View view;
	Activity activity;
	/**
	 * Both filters are static and are rebuilt by every constructor call, so each instance uses the
	 * colours loaded by the latest one.
	 */
	private static ColorFilter blackcolorfilter;
	private static ColorFilter primarycolorfilter;
	PackageManager mPM;
	TextView mSelectedApps;
	boolean isTablet = false;
	boolean mIsAutoSelected = false;
	MyKnoxDrawableCache drawableCache;
	Context mContext;
	List<ActivityInfo> mTotalActivityInfoList;
	List<ActivityInfo> mPreloadedActivityInfoList;
	List<ActivityInfo> mSelectableActivityInfoList;
	List<Drawable> mIconList;
	List<CharSequence> mTitleList;
	private ApplicationSelectionImageAdapter mAdapter = null;

	/**
	 * Sorts by the label the package manager returns for each activity, using String.compareTo, so
	 * the order is case-sensitive.
	 */
	static class LabelAscCompare implements Comparator<ActivityInfo> {
		Context mContext;

		public LabelAscCompare(Context context) {
			mContext = context;
		}

		public int compare(ActivityInfo info1, ActivityInfo info2) {
			String lhsLabel = info1.loadLabel(mContext.getPackageManager()).toString();
			String rhsLabel = info2.loadLabel(mContext.getPackageManager()).toString();
			return lhsLabel.compareTo(rhsLabel);
		}
	}

	/**
	 * Reads the two lists from the arguments without null checks, so both keys must be present
	 * with List values.
	 */
	@SuppressWarnings("unchecked")
	MyKnoxApplicationsFragment(Activity activity, Bundle arguments) {
		this.activity = activity;
		this.mContext = this.activity.getApplicationContext();
		mPM = mContext.getPackageManager();

		isTablet = mContext.getResources().getBoolean(R.integer.abc_max_action_buttons);

		drawableCache = MyKnoxDrawableCache.getInstance();

		blackcolorfilter = new LightingColorFilter(0xFF000000, this.activity.getApplicationContext().getResources().getColor(R.color.primary_text_default_material_light));
		primarycolorfilter = new LightingColorFilter(0xFF000000, this.activity.getApplicationContext().getResources().getColor(R.color.dim_foreground_disabled_material_dark));

		mSelectableActivityInfoList = (List<ActivityInfo>) arguments.get("APP_SELECTION_LIST");
		mPreloadedActivityInfoList = (List<ActivityInfo>) arguments.get("APP_PRELOADED_LIST");
		mTotalActivityInfoList = new ArrayList<ActivityInfo>();
		mTotalActivityInfoList.addAll(mPreloadedActivityInfoList);
		mTotalActivityInfoList.addAll(mSelectableActivityInfoList);

		mIconList = new ArrayList<Drawable>();
		mTitleList = new ArrayList<CharSequence>();

		// The sort has to run before the icon and title lists are filled, because those lists are
		// matched to mTotalActivityInfoList by index.
		Collections.sort(mTotalActivityInfoList, new LabelAscCompare(mContext));
		// This is an instance field that is false when it is declared, so this branch runs on each
		// construction when Utils.isChina is true. It then preselects any selectable entry whose
		// package matches one of three fixed names.
		if (!mIsAutoSelected) {
			if (Utils.isChina(activity.getApplicationContext())) {
				for (ActivityInfo info : mSelectableActivityInfoList) {
					if ("com.baidu.appsearch".equals(info.packageName)) {
						MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.add(info);
					} else if ("com.qihoo.appstore".equals(info.packageName)) {
						MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.add(info);
					} else if ("com.tencent.android.qqdownloader".equals(info.packageName)) {
						MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.add(info);
					}

				}
				mIsAutoSelected = true;
			}
		}
		// Empties the list read from the arguments. Its entries are still in
		// mTotalActivityInfoList, and the auto-selection above has already read them.
		mSelectableActivityInfoList.clear();
		for (ActivityInfo info : mTotalActivityInfoList) {

			// Adds exactly one icon and one title per entry, so the three lists stay the same
			// length.
			try {
				Drawable icon = drawableCache.getDrawable(mPM, info);
				// When the cache returns null, the default drawable is used, the same as when a
				// resource lookup fails.
				if (null == icon) {
					mIconList.add(mContext.getResources().getDrawable(R.drawable.abc_btn_radio_to_on_mtrl_015));
				} else {
					mIconList.add(icon);
				}
			} catch (Resources.NotFoundException e) { // Some packages have no
				// icon, so the default one is shown.
				Log.e(TAG, "Package:" + info.packageName + " has no Icon so we show default Android boy");

				mIconList.add(mContext.getResources().getDrawable(R.drawable.abc_btn_radio_to_on_mtrl_015));
			}
			mTitleList.add(info.loadLabel(mPM));
		}
	}

	@SuppressLint("InflateParams") public View createView(LayoutInflater inflater) {
		view = inflater.inflate(R.layout.abc_action_mode_bar, null);

		ExpandableHeightGridView gridview = (ExpandableHeightGridView) view.findViewById(com.sec.enterprise.knox.express.R.id.gridview);
		gridview.setExpanded(true);
		// On tablets the grid width is the display width minus two insets and two extra margins.
		// For example, 1600 − (2·32 + 2·16) = 1504.
		if (isTablet) {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point displayPoint = new Point();
			display.getSize(displayPoint);
			float contextBoxMargin = mContext.getResources().getDimension(R.dimen.abc_control_inset_material);
			float totalMargin = (contextBoxMargin * 2) + (mContext.getResources().getDimension(R.dimen.disabled_alpha_material_dark) * 2);
			float calculatedWidth = displayPoint.x - totalMargin;

			// The column count is set only when the inset is positive. It is the width divided by
			// a per-column dimension and cast down, so 1504 / 200 = 7.52 gives 7 columns.
			if (contextBoxMargin > 0) { // landscape
				float divideValue = mContext.getResources().getDimension(com.sec.enterprise.knox.express.R.dimen.mk_app_grid_divide_land);
				float setNumColumn = calculatedWidth / divideValue;
				Log.d(TAG, "Landscape mode setNumColumns to " + setNumColumn);
				gridview.setNumColumns((int) setNumColumn);
			}
			gridview.setExpandedWidth((int) calculatedWidth);
			gridview.setStretchMode(GridView.STRETCH_SPACING);
		}
		// Keeps an existing adapter when the view is recreated. clear() sets it to null so the
		// next call builds a new one.
		if (mAdapter == null) {
			mAdapter = new ApplicationSelectionImageAdapter();
		}

		gridview.setAdapter(mAdapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
				CheckBox appCheckBox = (CheckBox) v.findViewById(com.sec.enterprise.knox.express.R.id.checkBoxSelect);

				// Taps on preloaded entries do nothing. Any other entry is added to the shared
				// selection list if it is absent and removed if it is present, and its checkbox is
				// redrawn to match.
				if (!mPreloadedActivityInfoList.contains(mTotalActivityInfoList.get(position))) {
					if (!MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.contains(mTotalActivityInfoList.get(position))) {
						MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.add(mTotalActivityInfoList.get(position));
						enableCellCheckBox(appCheckBox, true);
					} else {
						MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.remove(mTotalActivityInfoList.get(position));
						enableCellCheckBox(appCheckBox, false);
					}
				}
			}
		});

		return view;
	}

	public void onResume() {
		Log.d(TAG, "onResume");

	}

	/**
	 * Loads a new checkbox drawable on every call, so setting the colour filter does not change a
	 * drawable used by another cell. Selected cells use the primary filter at full opacity;
	 * unselected cells use the black filter at 0.65 alpha.
	 */
	private void enableCellCheckBox(CheckBox appCheckBox, boolean enable) {
		Drawable checkboxDrawable = mContext.getResources().getDrawable(R.drawable.abc_ic_menu_share_mtrl_alpha);
		appCheckBox.setChecked(enable);
		if (enable) { // enable cell		
			checkboxDrawable.setColorFilter(primarycolorfilter);
			appCheckBox.setButtonDrawable(checkboxDrawable);		
			appCheckBox.setAlpha(1f);			
		} else {   // disable cell	
			checkboxDrawable.setColorFilter(blackcolorfilter);
			appCheckBox.setButtonDrawable(checkboxDrawable);
			appCheckBox.setAlpha(0.65f);		
		}
	}

	public void clear() {
		mAdapter = null;
	}

	/**
	 * Only getCount and getView carry data. The grid and the click handler work with the position,
	 * not with getItem or getItemId.
	 */
	private class ApplicationSelectionImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTotalActivityInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// create a grid cell for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			ViewHolder viewHolder;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.abc_action_menu_layout, parent, false);
				// The taller tablet height is applied only when a cell is first inflated. Recycled
				// cells already have it, so it is never added twice.
				if (isTablet) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					layoutParams.height += mContext.getResources().getDimension(com.sec.enterprise.knox.express.R.dimen.mk_app_grid_gridview_horizontalSpacing);
				}
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) view.findViewById(com.sec.enterprise.knox.express.R.id.grid_item_image);
				viewHolder.textTitle = (TextView) view.findViewById(com.sec.enterprise.knox.express.R.id.grid_item_label);
				viewHolder.appCheckBox = (CheckBox) view.findViewById(com.sec.enterprise.knox.express.R.id.checkBoxSelect);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.imageView.setImageDrawable(mIconList.get(position));
			viewHolder.textTitle.setText(mTitleList.get(position));

			// Preloaded cells are made non-clickable, faded to 0.4 alpha and drawn checked with
			// the primary filter. The other cells get their state from the shared selection list
			// each time they are bound, so recycled views show the current selection.
			if (mPreloadedActivityInfoList.contains(mTotalActivityInfoList.get(position))) { // disable cell									
				view.setClickable(false);
				view.setAlpha(0.4f);
				viewHolder.appCheckBox.setChecked(true);
				Drawable checkboxDrawable = mContext.getResources().getDrawable(R.drawable.abc_ic_menu_share_mtrl_alpha);
				checkboxDrawable.setColorFilter(primarycolorfilter);
				viewHolder.appCheckBox.setButtonDrawable(checkboxDrawable);
			} else {
				if (MyKnoxApplicationSelectionFragment.mSelectedActivityInfoList.contains(mTotalActivityInfoList.get(position))) { // enable cell
					
					enableCellCheckBox(viewHolder.appCheckBox, true);
				} else {  // disable cell	
				
					enableCellCheckBox(viewHolder.appCheckBox, false);
				}
			}
			return view;
		}

		private class ViewHolder {
			public ImageView imageView;
			public TextView textTitle;
			public CheckBox appCheckBox;
		}
	}
}
