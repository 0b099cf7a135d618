/*
 * Builds the three info rows in onCreate, so onCreate must run before onCreateView hands the array
 * to InfoAdapter. Each row is drawn by SettingsItemViewHolder.bind, which picks the default layout
 * here because no row has state text or a switch. A tap reaches the inherited onClick, which reads
 * the row from the view tag and calls the onItemClick override below, opening the row's URL with
 * ACTION_VIEW. The version row fills the version name string with packageInfo.versionName.
 */
package com.dornero.uvs.carlink.ui.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.LogUtils;

/**
 * Info list with three fixed rows: app version, FAQ link and license link.
 */
public class SettingsInfoFragment extends Fragment {
	private static final String TAG = "SettingsContentsInfo";
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;

	private SettingsItem[] items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Null when the package lookup fails; see getAppPackageInfo.
		PackageInfo packageInfo = getAppPackageInfo();

		// Each row's index in the array is also its position.
		items = new SettingsItem[3];
		items[0] = new SettingsItem(0);
		items[0].setEnabled(true)
				.setTitleRes(R.string.settings_contents_info_version)
				.setText(String.format(getString(R.string.settings_contents_info_version_name), packageInfo.versionName));

		// FLAG_LAYOUT_CLICK makes bindDefault tag the root view and attach the holder as its
		// listener, so a tap anywhere on the row opens the FAQ URL.
		items[1] = new SettingsItem(1);
		items[1].setEnabled(true)
				.setTitleRes(R.string.settings_contents_info_faq)
				.addFlags(SettingsItem.FLAG_LAYOUT_CLICK)
				.setUrl(getString(R.string.settings_contents_info_faq_url));

		// In the default layout, FLAG_TEXT_CLICK hooks the title and FLAG_LAYOUT_CLICK the root.
		// FLAG_SWITCH_CLICK hooks the description only when text is present, which this row lacks,
		// and FLAG_STATETEXT_CLICK is read only by bindState.
		items[2] = new SettingsItem(2);
		items[2].setEnabled(true)
				.setTitleRes(R.string.settings_contents_info_license)
				.addFlags(SettingsItem.FLAG_LAYOUT_CLICK
						+ SettingsItem.FLAG_TEXT_CLICK
						+ SettingsItem.FLAG_STATETEXT_CLICK
						+ SettingsItem.FLAG_SWITCH_CLICK)
				.setUrl(getString(R.string.settings_contents_info_license_url));

		// Tracked as "setting-SettingsContentsInfo".
		AnalyticsTracker.getInstance().trackScreen(String.format("%s-%s", "setting", TAG));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.settings_contents, container, false);
		recyclerView = (RecyclerView) root.findViewById(R.id.settings_contents_recyclerview);
		// The adapter keeps the array built in onCreate.
		adapter = new InfoAdapter(items);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		return root;
	}

	private class InfoAdapter extends RecyclerView.Adapter {
		private SettingsItem[] items;

		public InfoAdapter(SettingsItem[] items) {
			this.items = items;
		}

		@Override
		public InfoItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.settings_contents_item, parent, false);

			// Item height scaled to the list height
			ViewGroup.LayoutParams lp = itemView.getLayoutParams();
			// Row height is 16.89% of the list height, e.g. 600 px gives (int)101.34 = 101 px.
			lp.height = (int) (recyclerView.getHeight() * 0.1689f);
			itemView.setLayoutParams(lp);

			return new InfoItemViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			InfoItemViewHolder itemHolder = (InfoItemViewHolder) holder;
			// Position equals the array index, since rows are built as 0, 1, 2.
			itemHolder.bind(items[position]);
		}

		@Override
		public int getItemCount() {
			if (items == null) {
				LogUtils.logError(TAG, "data is not ready!!");
				return 0;
			}

			return items.length;
		}

	}

	/**
	 * Binding comes from the base class; only the click hook is overridden.
	 */
	private class InfoItemViewHolder extends SettingsItemViewHolder {
		public InfoItemViewHolder(View root) {
			super(root);
		}

		@Override
		public void onItemClick(View v, SettingsItem itemData) {
			if (itemData == null) {
				LogUtils.logError(TAG, "itemData is null!!");
				return ;
			}

			String url = itemData.getUrl();
			// Rows without a URL ignore the tap.
			if (url != null) {
				// The URL comes from a string resource.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				SettingsInfoFragment.this.startActivity(intent);
			}
		}
	}

	/**
	 * Returns null when the package manager cannot find this package; the exception is only
	 * logged.
	 */
	private PackageInfo getAppPackageInfo() {
		PackageInfo info = null;
		try {
			// Flags 0 asks for the basic package info, which includes versionName.
			info = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no such package name exist.");
		}
		return info;
	}
}
