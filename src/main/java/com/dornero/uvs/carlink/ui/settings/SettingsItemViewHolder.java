/*
 * Binds a SettingsItem into a row that holds three alternative layouts (default, state and switch)
 * and shows one of them. bind chooses the layout, and each bind method fills in its texts. When
 * the matching flag is set, a bind method tags a view with the item and registers this holder as
 * that view's listener. Clicks and switch changes read the item back from the tag and pass it to
 * onItemClick or onItemCheckedChanged. Those two methods do nothing here, so a subclass that
 * overrides them decides the response.
 */
package com.dornero.uvs.carlink.ui.settings;

import android.graphics.Paint;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.LogUtils;

public class SettingsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	protected View rootView;

	protected PercentRelativeLayout defLayout;
	protected PercentRelativeLayout stateLayout;
	protected PercentRelativeLayout switchLayout;
	protected TextView defTitle;
	protected TextView defText;
	protected TextView stateTitle;
	protected TextView stateText;
	protected TextView switchTitle;
	protected SwitchCompat switchWidget;

	public SettingsItemViewHolder(View root) {
		super(root);
		// All child views are looked up once here and reused each time the holder is rebound.
		rootView = root;
		defLayout = (PercentRelativeLayout) root.findViewById(R.id.settings_contents_item_def_layout);
		stateLayout = (PercentRelativeLayout) root.findViewById(R.id.settings_contents_item_state_layout);
		switchLayout = (PercentRelativeLayout) root.findViewById(R.id.settings_contents_item_switch_layout);

		defTitle = (TextView) root.findViewById(R.id.settings_contents_item_def_title);
		defText = (TextView) root.findViewById(R.id.settings_contents_item_def_text);
		stateTitle = (TextView) root.findViewById(R.id.settings_contents_item_state_title);
		stateText = (TextView) root.findViewById(R.id.settings_contents_item_state_text);
		switchTitle = (TextView) root.findViewById(R.id.settings_contents_item_switch_title);
		switchWidget = (SwitchCompat) root.findViewById(R.id.settings_contents_item_switch_widget);
	}

	public void bind(SettingsItem itemData) {
		boolean isState = false;

		// State text wins over a switch: an item with a state text resource or string shows the
		// state layout even if hasSwitch is set. The default layout is used only when neither
		// applies.
		if (itemData.getStateTextRes() > 0 || itemData.getStateText() != null) {
			isState = true;
		}

		if (isState) {
			bindState(itemData);

		} else if (itemData.hasSwitch()) {
			bindSwitchItem(itemData);

		} else {
			bindDefault(itemData);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag was set to the item at bind time, so one listener serves every row and still
		// knows which item was clicked.
		SettingsItem item = (SettingsItem) v.getTag();
		onItemClick(v, item);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		SettingsItem item = (SettingsItem) v.getTag();
		onItemCheckedChanged(v, isChecked, item);
	}

	private float alphaValue = 1.0f;

	public void showLayout(PercentRelativeLayout target, SettingsItem itemData) {
		// All three layouts are hidden first because holders are reused: a row last bound as a
		// switch must not keep its switch layout visible when rebound as default.
		defLayout.setVisibility(View.GONE);
		switchLayout.setVisibility(View.GONE);
		stateLayout.setVisibility(View.GONE);
		target.setVisibility(View.VISIBLE);

		// Disabled items stay visible but fade to 20% opacity.
		if (itemData.isEnabled()) {
			alphaValue = 1f;
		} else {
			alphaValue = 0.2f;
		}
		target.setAlpha(alphaValue);
	}

	public void bindTextClick(TextView view, SettingsItem item) {
		// The listener is removed for disabled items, so a reused view stops reacting to clicks.
		if (item.isEnabled()) {
			view.setOnClickListener(this);
		} else {
			view.setOnClickListener(null);
		}
	}

	public void bindViewClick(View view, SettingsItem item) {
		if (item.isEnabled()) {
			view.setOnClickListener(this);
		} else {
			view.setOnClickListener(null);
		}
	}

	public void bindSwitch(SwitchCompat view, SettingsItem item) {
		if (item.isEnabled()) {
			// Disabling the widget stops the user from toggling it, and clearing the listener
			// keeps programmatic changes from being reported.
			view.setEnabled(true);
			view.setOnCheckedChangeListener(this);
		} else {
			view.setEnabled(false);
			view.setOnCheckedChangeListener(null);
		}
	}

	private void bindDefault(SettingsItem itemData) {
		showLayout(defLayout, itemData);

		if (itemData.getTitleRes() >= 0) {
			defTitle.setText(itemData.getTitleRes());

			if (itemData.hasFlag(SettingsItem.FLAG_TEXT_CLICK)) {
				defTitle.setTag(itemData);
				bindTextClick(defTitle, itemData);
			}
			if (itemData.hasStyle(SettingsItem.STYLE_UNDERLINE)) {
				// OR-ing keeps the paint flags already on the view and adds underlining.
				defTitle.setPaintFlags(defTitle.getPaintFlags()
						| Paint.UNDERLINE_TEXT_FLAG);
			}

		} else {
			LogUtils.logError("SettingsListViewHolder",
					"state title is null!! (0x%X)", itemData.getTitleRes());
		}

		String text = null;
		// A text resource takes priority; the raw string is used only when no resource id is set.
		if (itemData.getTextRes() >= 0) {
			text = rootView.getResources().getString(itemData.getTextRes());
		} else {
			text = itemData.getText();
		}

		if (text != null) {
			defText.setText(text);

			if (itemData.hasFlag(SettingsItem.FLAG_SWITCH_CLICK)) {
				defText.setTag(itemData);
				bindTextClick(defText, itemData);
			}

		}

		if (itemData.hasFlag(SettingsItem.FLAG_LAYOUT_CLICK)) {
			rootView.setTag(itemData);
			bindViewClick(rootView, itemData);

		}
	}

	private void bindSwitchItem(SettingsItem itemData) {
		showLayout(switchLayout, itemData);

		if (itemData.getTitleRes() >= 0) {
			switchTitle.setText(itemData.getTitleRes());

			if (itemData.hasFlag(SettingsItem.FLAG_TEXT_CLICK)) {
				switchTitle.setTag(itemData);
				bindTextClick(switchTitle, itemData);
			}
		} else {
			LogUtils.logError("SettingsListViewHolder", "switch title is null!! (0x%X)", itemData.getTitleRes());
		}

		if (itemData.hasSwitch()) {
			// The tag is set before setChecked, so any listener still attached from an earlier
			// bind that fires now reads this item.
			switchWidget.setTag(itemData);
			switchWidget.setChecked(itemData.isChecked());
			bindSwitch(switchWidget, itemData);
		}

		if (itemData.hasFlag(SettingsItem.FLAG_LAYOUT_CLICK)) {
			rootView.setTag(itemData);
			bindViewClick(rootView, itemData);
		}
	}

	private void bindState(SettingsItem itemData) {
		showLayout(stateLayout, itemData);

		if (itemData.getTitleRes() >= 0) {
			stateTitle.setText(itemData.getTitleRes());

			if (itemData.hasFlag(SettingsItem.FLAG_TEXT_CLICK)) {
				stateTitle.setTag(itemData);
				bindTextClick(stateTitle, itemData);

			}
		} else {
			LogUtils.logError("SettingsListViewHolder", "state title is null!! (0x%X)", itemData.getTitleRes());
		}

		String text = null;
		if (itemData.getStateTextRes() >= 0) {
			text = rootView.getResources().getString(itemData.getStateTextRes());
		} else {
			text = itemData.getStateText();
		}

		if (text != null) {
			if (itemData.isEnabled()) {
				stateText.setVisibility(View.VISIBLE);
				stateText.setText(text);
			} else {
				// INVISIBLE, unlike GONE, keeps the text's space, so the row keeps its layout
				// while disabled.
				stateText.setVisibility(View.INVISIBLE);
			}

			if (itemData.hasFlag(SettingsItem.FLAG_STATETEXT_CLICK)) {
				stateText.setTag(itemData);
				bindTextClick(stateText, itemData);
			}
		} else {
			LogUtils.logError("SettingsListViewHolder", "state text is null!! (0x%X)", itemData.getTextRes());
		}

		if (itemData.hasFlag(SettingsItem.FLAG_LAYOUT_CLICK)) {
			rootView.setTag(itemData);
			bindViewClick(rootView, itemData);
		}
	}

	/**
	 * Empty hooks: a subclass overrides them to act on the clicked or toggled item.
	 */
	public void onItemClick(View v, SettingsItem itemData) { }
	public void onItemCheckedChanged(CompoundButton v, boolean isChecked, SettingsItem itemData) { }
}
