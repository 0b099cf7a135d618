/*
 * Shows a notification banner inside a given ConstraintLayout and hides it again after three
 * seconds. The constructor fills in the icon, title and text, and picks one of two layouts from
 * the privacy-mode setting. It then creates the hide handler on the calling thread's looper and
 * marks the view ready. show() makes the root visible and queues a delayed hide message. A
 * touch-down restarts that delay, and a touch outside hides the banner at once.
 */
package com.dornero.uvs.core.overlay.presentation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.AppSettings;
import com.dornero.uvs.core.notification.NotificationInfo;

public class AutoHideView implements View.OnClickListener, View.OnTouchListener {

	private boolean ready = false;
	private boolean compact = false;
	private ConstraintLayout root;
	private ConstraintLayout container;
	private ImageView icon;
	private TextView title;
	private TextView contents;
	private Guideline guideline;

	public AutoHideView(ConstraintLayout root, NotificationInfo ni) {
		// Privacy mode picks the compact layout, which shows a fixed privacy string instead of the
		// notification's title and text.
		compact = AppSettings.getInstance().isPrivacyMode();

		this.root = root;
		container = this.root.findViewById(R.id.presentation_message);
		icon = this.root.findViewById(R.id.image_msg_icon);
		icon.setImageDrawable(CarlinkManager.getInstance().getAppIcon(ni.getPackageName()));
		title = this.root.findViewById(R.id.tv_msg_title);
		contents = this.root.findViewById(R.id.tv_msg_contents);
		guideline = this.root.findViewById(R.id.guideline_icon_top);

		if (compact == false) {
			this.root.setMaxHeight(140);
			container.setMaxHeight(120);
			title.setText(ni.getTitle());
			contents.setVisibility(View.VISIBLE);
			contents.setText(ni.getContents());

			// In the full layout, the guideline sits at a third of the container height and the
			// title is pinned 10 px below the container top.
			ConstraintSet cs = new ConstraintSet();
			cs.clone(container);
			cs.setGuidelinePercent(guideline.getId(), 0.33f);
			cs.connect(title.getId(),
				ConstraintSet.TOP, ConstraintSet.PARENT_ID,
				ConstraintSet.TOP, 10);
			cs.applyTo(container);
		}
		else {
			this.root.setMaxHeight(100);
			container.setMaxHeight(80);
			title.setText(R.string.notification_privacy_msg);
			contents.setVisibility(View.GONE);

			//TopMargin 변경
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)title.getLayoutParams();
			// The compact layout drops the title's top margin and ties the title's top to the
			// guideline, which sits at a quarter of the height.
			lp.topMargin = 0;
			title.setLayoutParams(lp);

			ConstraintSet cs = new ConstraintSet();
			cs.clone(container);
			cs.setGuidelinePercent(guideline.getId(), 0.25f);
			cs.connect(title.getId(),
				ConstraintSet.TOP, guideline.getId(),
				ConstraintSet.TOP);

			cs.applyTo(container);
		}

		// Looper.myLooper() gives the current thread's looper, so the constructor must run on a
		// looper thread, and hide messages are handled there.
		hideHandler = new HideHandler(Looper.myLooper());
		ready = true;
	}

	public void show() {
		if (ready == false) {
			return;
		}

		makeVisible();
	}

	private android.os.Handler hideHandler;
	private static final int HIDE_CODE_HIDE = 0;

	private void makeVisible() {
		root.setVisibility(View.VISIBLE);
		scheduleHide();
	}

	private void hide() {
		cancelHide();
		root.setVisibility(View.INVISIBLE);
	}

	private void cancelHide() {
		hideHandler.removeMessages(HIDE_CODE_HIDE);
	}

	private void scheduleHide() {
		if (ready == false) {
			return;
		}

		// Removing the pending message first restarts the 3000 ms countdown instead of stacking
		// hides. For example, a touch-down 2.5 s after show pushes the hide to 5.5 s.
		hideHandler.removeMessages(HIDE_CODE_HIDE);
		hideHandler.sendEmptyMessageDelayed(HIDE_CODE_HIDE, 3000);
	}

	public class HideHandler extends Handler {
		public HideHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HIDE_CODE_HIDE:
					hide();
					break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (ready == false) {
			return false;
		}

		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				scheduleHide();
				break;

			case MotionEvent.ACTION_UP:
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_OUTSIDE:
				hide();
				break;

			case MotionEvent.ACTION_CANCEL:
				break;

			default:
				break;
		}

		// Returning false leaves the event unconsumed, so other handlers still receive it.
		return false;
	}


	@Override
	public void onClick(View v) {
		if (ready == false) {
			return;
		}

	}
}
