/*
 * Shows the activities that can handle an intent and starts the one the user picks. The caller
 * passes the candidate ResolveInfo list and the intent. setTitle and setIcon only store values,
 * which onCreate applies, so they take effect only if called before the dialog is first shown.
 * onCreate dismisses at once for an empty list, launches the only candidate directly for a list of
 * one, and otherwise builds the header and list. The inner adapter uses the dialog's
 * PackageManager and ResourceUtils, which onCreate sets before attaching it.
 */
package com.prisavo.player.chooser;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.tools.res.ResourceUtils;

import java.util.List;

public class ResolveDialog extends Dialog {
	private final String TAG = "ResolveDialog";
	private final boolean DEBUG = false;
	private Context mContext = null;
	private PackageManager mPm;
	private List<ResolveInfo> mSearchResolveInfos = null;
	private Intent mStartIntent = null;
	private CharSequence mTitle = null;
	/**
	 * Minus one means no custom icon: onCreate uses this id only when it is above zero and
	 * otherwise falls back to the common_module_ic_menu_more drawable.
	 */
	private int            mIconId = -1;

	private TextView mClearDefaultHint;

	private ImageView title_left_IV = null;
	private TextView  title_TV      = null;
	private View      rootView      = null;

	private ResourceUtils resourceUtils = null;

	private ResolveDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	public ResolveDialog(Context context,  List<ResolveInfo> infos, Intent intent) {
		// requestWindowFeature has to run before any content view is set, so it is called here
		// rather than in onCreate.
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
		mSearchResolveInfos = infos;
		mStartIntent = intent;
	}
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
	}
	@Override
	public void setTitle(int title_id) {
		mTitle = mContext.getString(title_id);
	}
	public void setIcon(int icon_id) {
		mIconId = icon_id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		resourceUtils = ResourceUtils.getResourceUtils(getContext(), "common_module/");

		// With no candidates the decor view is hidden and the dialog dismissed before
		// super.onCreate, so no layout is ever built.
		if (mSearchResolveInfos.size() <= 0) {
			Log.w(TAG, "No activity can resolve the intent ");
			getWindow().getDecorView().setVisibility(View.GONE);
			dismiss();
			return;
		} else if (mSearchResolveInfos.size() == 1) {
			// Only one candidate: start it directly without showing the chooser
			dismiss();
			getWindow().getDecorView().setVisibility(View.GONE);
			ResolveInfo ri = mSearchResolveInfos.get(0);
			// Both launch paths set the action to the chosen package name and point the intent at
			// that exact activity before starting it.
			mStartIntent.setAction(ri.activityInfo.packageName);
			mStartIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			ActivityIntentUtil.startActivity(mContext, mStartIntent);
			return ;
		}

		// Reached only with two or more candidates.
		super.onCreate(savedInstanceState);
		try {
			rootView = resourceUtils.extractView("resolve_dialog_layout", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(rootView);
		mPm = mContext.getPackageManager();

		// Views in the extracted layout are found by tag strings, not by resource ids.
		title_left_IV = (ImageView) rootView.findViewWithTag("left_icon");
		title_TV      = (TextView)  rootView.findViewWithTag("title_tv");

		// A null or zero-length title falls back to the "open_with" string from ResourceUtils.
		if (mTitle != null && mTitle.length() > 0) {
			title_TV.setText(mTitle);
		} else {
			title_TV.setText(resourceUtils.getString("open_with"));
		}

		if (mIconId > 0) {
			title_left_IV.setImageResource(mIconId);
		} else {
			try {
				title_left_IV.setImageDrawable(resourceUtils.getDrawable("common_module_ic_menu_more"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		ListView list = (ListView) rootView.findViewWithTag("resolve_LV");
		list.setBackgroundResource(android.R.drawable.screen_background_light);
	    list.setAdapter(new ResolveListAdapter(mContext, mSearchResolveInfos));
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes mSearchResolveInfos directly, since the adapter wraps
				// this same list in the same order.
				ResolveInfo ri = mSearchResolveInfos.get(position );
				mStartIntent.setAction(ri.activityInfo.packageName);
				mStartIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				ActivityIntentUtil.startActivity(mContext, mStartIntent);
				dismiss();
			}
	    });
	}

	@Override
	public void show() {
		super.show();
		// Covers the same zero and one cases as onCreate: with one candidate, onCreate has already
		// started it, and this dismisses the dialog again right after it is shown.
		if (mSearchResolveInfos.size() <= 1) {
			dismiss();
		}
	}

	private final class ResolveListAdapter extends BaseAdapter {
		List<ResolveInfo> mResolveList = null;
		private final LayoutInflater mInflater;

		public ResolveListAdapter(Context context, List<ResolveInfo> list) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mResolveList = list;
		}

		public int getCount() {
			// A null list yields zero rows instead of failing.
			return mResolveList != null ? mResolveList.size() : 0;
		}

		public ResolveInfo getItem(int position) {
			return mResolveList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is rebound as is; a new row is extracted only when the list offers
			// none.
			if (convertView == null) {
				try {
					convertView = resourceUtils.extractView("resolve_list_item", null);
				} catch (Exception e) {
					e.printStackTrace();
					convertView = null;
				}
			}
			bindView(convertView, mResolveList.get(position));

			return convertView;
		}

		private final void bindView(View view, ResolveInfo info) {
			final TextView text = (TextView)  view.findViewWithTag("common_module_player_default_text");
			final ImageView icon = (ImageView) view.findViewWithTag("common_module_player_default_icon");

			// Label and icon come from mPm, which onCreate assigns before creating this adapter.
			text.setText(info.activityInfo.loadLabel(mPm).toString());
			icon.setImageDrawable(info.loadIcon(mPm));
		}
	}

}
