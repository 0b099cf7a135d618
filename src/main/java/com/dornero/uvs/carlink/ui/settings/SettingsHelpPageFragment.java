/*
 * Builds one page of help entries. The page number comes from the saved state or the newInstance
 * arguments, and it selects up to three title/text pairs from two parallel resource tables. Those
 * pairs become SettingsItem objects shown in a vertical RecyclerView. onCreate prepares the items
 * before onCreateView hands them to the adapter. When no bundle is found, the array stays null and
 * the list shows nothing.
 */
package com.dornero.uvs.carlink.ui.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.LogUtils;

public class SettingsHelpPageFragment extends Fragment {
	private static final String TAG = "SettingsContentsHelpPage";
	private static final String KEY_PAGE_NUM = "KEY_PAGE_NUM";

	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;

	/**
	 * Help titles, read together with textResIds by the same index, so both tables must keep the
	 * same length and order.
	 */
	private int[] titleResIds = new int[] {
			R.string.settings_contents_basic_privacy,
			R.string.settings_contents_basic_orientation,
			R.string.settings_contents_basic_auto_brightenss,
			R.string.hotspot_info,
			R.string.settings_contents_basic_low_battery,
			R.string.settings_contents_advanced_quickmenu_on,
			R.string.settings_contents_advanced_quickmenu_location,
			R.string.settings_contents_advanced_hotkey
	};

	private int[] textResIds = new int[] {
			R.string.settings_contents_help_text_privacy,
			R.string.settings_contents_help_text_orientation,
			R.string.settings_contents_help_text_auto_brightness,
			R.string.settings_contents_help_text_hotspot_info,
			R.string.settings_contents_help_text_low_battery,
			R.string.settings_contents_help_text_quickmenu_on,
			R.string.settings_contents_help_text_quickmenu_layout,
			R.string.settings_contents_help_text_hotkey,
	};

	private SettingsItem[] items;

	/**
	 * The page number travels in the arguments bundle, so it is restored when the system
	 * re-creates the fragment.
	 */
	public static SettingsHelpPageFragment newInstance(int pageNum) {
		SettingsHelpPageFragment fragment = new SettingsHelpPageFragment();

		// Bundle arguments for this fragment
		Bundle args = new Bundle();
		args.putInt(KEY_PAGE_NUM, pageNum);
		fragment.setArguments(args);

		return fragment;
	}

	private int pageNum = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved-state bundle holding the page number is preferred; otherwise getArguments() is read.
		if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_PAGE_NUM)) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState == null) {
			LogUtils.logError(TAG, "bundle arguments is null!!");
			return ;
		}

		pageNum = savedInstanceState.getInt(KEY_PAGE_NUM);

		// Each page holds three entries. Page 0 takes entries 0–2 and page 1 takes 3–5. For page 2
		// the end of 9 is clamped to 8, so it shows only entries 6–7. Valid page numbers are 0 to
		// 2 for these eight entries.
		int positionStart = pageNum * 3;
		int positionEnd = positionStart + 3;
		if (positionEnd >= titleResIds.length) {
			positionEnd = titleResIds.length;
		}
		items = new SettingsItem[positionEnd - positionStart];
		for (int i = 0; i < items.length; i++) {
			// An item's position is its index within this page, not its index in the full table.
			items[i] = new SettingsItem(i);
			items[i].setEnabled(true)
					.setTitleRes(titleResIds[positionStart])
					.setTextRes(textResIds[positionStart]);
			++positionStart;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.settings_contents_help_page, container, false);

		recyclerView = (RecyclerView) root.findViewById(R.id.settings_contents_help_page_recyclerview);
		// items is already filled, or null, here because onCreate runs before onCreateView.
		adapter = new HelpPageAdapter(items);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		return root;
	}

	private class HelpPageAdapter extends RecyclerView.Adapter {
		private SettingsItem[] items;

		public HelpPageAdapter(SettingsItem[] items) {
			this.items = items;
		}

		@Override
		public HelpItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.settings_contents_help_item, parent, false);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
			// The top margin is 5.1% of the list height; for example, a 295 px list gives
			// (int)(295 × 0.051) = 15 px.
			lp.topMargin = (int) (recyclerView.getHeight() * 0.051f); // 15/295
			itemView.setLayoutParams(lp);

			return new HelpItemViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			HelpItemViewHolder itemHolder = (HelpItemViewHolder) holder;
			itemHolder.bind(items[position]);
		}

		@Override
		public int getItemCount() {
			// A null array, left when onCreate found no bundle, is reported as an empty list
			// instead of failing.
			if (items == null) {
				LogUtils.logError(TAG, "data is not ready!!");
				return 0;
			}

			return items.length;
		}

	}

	private class HelpItemViewHolder extends RecyclerView.ViewHolder {
		protected TextView titleView;
		protected TextView textView;

		public HelpItemViewHolder(View root) {
			super(root);
			titleView = (TextView) root.findViewById(R.id.settings_contents_help_item_title);
			textView = (TextView) root.findViewById(R.id.settings_contents_help_item_text);
		}

		public void bind(SettingsItem item) {
			titleView.setText(item.getTitleRes());
			// Text sizes are set in dp on every bind, which replaces any size the item layout
			// declares.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textView.setText(item.getTextRes());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}

	}
}
