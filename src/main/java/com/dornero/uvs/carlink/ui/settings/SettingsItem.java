/*
 * Holds the data for one settings row. Each setter returns the item, so an item can be built in
 * one chained expression, and the view holders read it through the getters. Integer resource
 * fields use -1 to mean unset, and click behaviour is kept as OR-ed bit flags.
 */
package com.dornero.uvs.carlink.ui.settings;

public class SettingsItem {

	/**
	 * Resource ids default to -1, which the binding code tests with >= 0 or > 0 to tell an unset
	 * id from a set one.
	 */
	private int position = -1;
	private boolean enabled = false;
	private int iconRes = -1;
	private int titleRes = -1;
	private int textRes = -1;
	private String text = null;
	private String stateText = null;
	private int stateTextRes = -1;
	private boolean hasSwitch = false;

	public static final int FLAG_LAYOUT_CLICK = 0x0008;

	/**
	 * for View.OnClickListener
	 */
	public static final int FLAG_TEXT_CLICK = 0x0001;
	public static final int FLAG_STATETEXT_CLICK = 0x0002;
	public static final int FLAG_SWITCH_CLICK = 0x0004;
	private int flags = 0;

	private int checkedState = 0;

	private String url = null;

	public static final int STYLE_UNDERLINE = 0x0001;
	private int styleFlags = 0;

	private int extraFlags = 0;


	public SettingsItem(int pos) {
		position = pos;
	}
	public SettingsItem setEnabled(boolean enable) { enabled = enable; return this; }
	public SettingsItem setIconRes(int res) { iconRes = res; return this; }
	public SettingsItem setTitleRes(int res) { titleRes = res; return this; }
	public SettingsItem setTextRes(int res) { textRes = res; return this; }
	public SettingsItem setText(String t) { text = t; return this; }
	public SettingsItem setStateTextRes(int res) { stateTextRes = res; return this; }
	public SettingsItem setHasSwitch(boolean isChecked) {	hasSwitch = isChecked;	return this;	}
	/**
	 * Flags only accumulate; this class offers no way to clear a flag once it is added.
	 */
	public SettingsItem addFlags(int flg) { flags |= flg; return this; }
	/**
	 * Maps true to 1 and false to 0; isChecked treats only exactly 1 as checked.
	 */
	public SettingsItem setChecked(boolean isChecked) {	setCheckedState(isChecked ? 1 : 0);	return this;	}
	public SettingsItem setCheckedState(int cs) {
		checkedState = cs;
		return this;
	}
	public SettingsItem setUrl(String u) { url = u; return this; }

	public int getPosition() { return position; }
	public boolean isEnabled() { return enabled; }
	public int getIconRes() { return iconRes; }
	public int getTitleRes() { return titleRes; }
	public int getTextRes() { return textRes; }
	public String getText() { return text; }
	public int getStateTextRes() { return stateTextRes; }
	public String getStateText() { return stateText; }
	public boolean hasSwitch() { return hasSwitch; }
	/**
	 * Returns true when any bit of mask is set. With flags 0x9 (text and layout click),
	 * hasFlag(0x2) gives 0, so false, while hasFlag(0x3) gives 1, so true.
	 */
	public boolean hasFlag(int mask) { return (mask & flags) > 0; }
	public boolean hasStyle(int mask) { return (mask & styleFlags) > 0; }
	public int getCheckedState() { return checkedState; }
	public boolean isChecked() { return checkedState == 1; }
	public String getUrl() { return url; }
}
