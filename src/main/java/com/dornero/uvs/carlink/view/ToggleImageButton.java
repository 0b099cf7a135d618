/*
 * An image button that keeps a checked flag and flips it on each click. When checked, it adds
 * state_checked to its drawable state so state-based drawables can show it, and it reports the
 * state to accessibility services and to one optional listener.
 */
package com.dornero.uvs.carlink.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.StyleAttrs;

public class ToggleImageButton extends AppCompatImageButton implements Checkable {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(ToggleImageButton view, boolean isChecked);
	}

	private boolean            checked;

	/**
	 * Callback when the checked state of a compound button changes.
	 */
	private OnCheckedChangeListener checkedChangeListener;

	/**
	 * Extra drawable state merged in by onCreateDrawableState while checked.
	 */
	private static final int[] CHECKED_STATE_SET = {
			R.attr.state_checked
	};

	public ToggleImageButton(Context context) {
		this(context, null);
	}

	public ToggleImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setClickable(true);

		// Accessibility services are told that the button is checkable and what its current state
		// is.
		ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				event.setChecked(ToggleImageButton.this.isChecked());
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setCheckable(true);
				info.setChecked(ToggleImageButton.this.isChecked());
			}
		});

		TypedArray a =
				context.obtainStyledAttributes(attrs, StyleAttrs.StyleableAttrs.ToggleImageButton, defStyleAttr, 0);

		// The initial state comes from the first attribute of the styleable array and defaults to
		// false. Because the field starts false, a true value makes setChecked refresh the
		// drawable state, and no listener is set yet to be called.
		boolean checked = a.getBoolean(0, false);
		setChecked(checked);
		this.checked = checked;

		a.recycle();
	}

	/**
	 * Register a callback to be invoked when the checked state of this button
	 * changes.
	 *
	 * @param listener the callback to call on checked state change
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value does nothing, so the listener fires only on real changes.
		if (this.checked != checked) {
			this.checked = checked;

			refreshDrawableState();

			if (checkedChangeListener != null) {
				checkedChangeListener.onCheckedChanged(this, this.checked);
			}
		}
	}

	@Override
	public boolean performClick() {
		// Toggling happens before the base click handling, so click listeners already see the new
		// state.
		toggle();
		return super.performClick();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		if (checked) {
			// Asks the base class for extra slots sized to CHECKED_STATE_SET, then merges the
			// checked state into them.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.length);
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			return drawableState;

		} else {
			return super.onCreateDrawableState(extraSpace);
		}
	}
}
