/*
 * Shows the preloaded app entries from a Bundle in a grid of icons and labels with no selection.
 * createView inflates the layout and stores the activity and arguments. onResume then reads the
 * preloaded list and attaches a new adapter, so createView must run first or onResume meets null
 * fields. The adapter looks up icons through the shared drawable cache and falls back to a default
 * drawable.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.aasaservice.R;

import java.util.List;

public class MyKnoxPreloadedFragment {

	private static final String TAG = "MyKNOX:MyKnoxPreloadedFragment";
	View view;
	Activity activity;
	Bundle arguments;

	public View createView(LayoutInflater inflater, Activity activity, Bundle arguments) {
		Log.d(TAG, "onCreateView");
		view = inflater.inflate(R.layout.abc_action_mode_bar, null);
		this.arguments = arguments;
		this.activity = activity;
		return view;
	}

	/**
	 * A new adapter is attached on every resume, so the grid is rebuilt from whatever list the
	 * Bundle holds at that point.
	 */
	public void onResume() {

		@SuppressWarnings("unchecked")
		List<ActivityInfo> activityInfoList = (List<ActivityInfo>) arguments.get("APP_PRELOADED_LIST");
		GridView gridview = (GridView) view.findViewById(com.sec.enterprise.knox.express.R.id.gridview);

		gridview.setAdapter(new PreloadedImageAdapter(activity.getApplicationContext(), activityInfoList));
	}

	public static class PreloadedImageAdapter extends BaseAdapter {
		Context mContext;
		List<ActivityInfo> mActivityInfoList;
		MyKnoxDrawableCache mDrawableCache;

		public PreloadedImageAdapter(Context c, List<ActivityInfo> list) {
			mContext = c;
			mActivityInfoList = list;
			mDrawableCache = MyKnoxDrawableCache.getInstance();
		}

		public int getCount() {
			// A null list yields zero cells, and getView then skips binding.
			return mActivityInfoList == null ? 0 : mActivityInfoList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a grid cell for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			// Recycled cells are reused through the ViewHolder tag, and a cell is inflated only
			// when none is supplied.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.abc_action_menu_layout, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) view.findViewById(com.sec.enterprise.knox.express.R.id.grid_item_image);
				viewHolder.textTitle = (TextView) view.findViewById(com.sec.enterprise.knox.express.R.id.grid_item_label);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			if (null != mActivityInfoList) {

				// A null icon from the cache is replaced with the default drawable. The label is
				// loaded through the PackageManager on every bind.
				Drawable icon = mDrawableCache.getDrawable(mContext.getPackageManager(), mActivityInfoList.get(position));
				if (null == icon) {
					icon = mContext.getResources().getDrawable(R.drawable.abc_btn_radio_to_on_mtrl_015);
				}
				viewHolder.imageView.setImageDrawable(icon);
				viewHolder.textTitle.setText(mActivityInfoList.get(position).loadLabel(mContext.getPackageManager()));
			}
			return view;
		}

		private static class ViewHolder {
			public ImageView imageView;
			public TextView textTitle;
		}
	}
}
