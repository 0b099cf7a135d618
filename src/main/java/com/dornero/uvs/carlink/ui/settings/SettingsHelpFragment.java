/*
 * Shows a three-page swipeable help screen. On creation it reports a screen view to the analytics
 * tracker. The view setup fills a pager with one page fragment per page and links a circle
 * indicator to that pager. In a right-to-left locale the page order is mirrored, so swiping
 * follows the reading direction.
 */
package com.dornero.uvs.carlink.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.view.ViewPagerEx;
import com.dornero.uvs.carlink.view.pageindicator.CirclePageIndicator;

import java.util.Locale;

public class SettingsHelpFragment extends Fragment {
	private static final String TAG = "SettingsContentsHelp";
	private ViewPagerEx viewPager;

	private ImageView dots[] = new ImageView[3];
	private CirclePageIndicator pageIndicator = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.getInstance().trackScreen(String.format("%s-%s", "setting", TAG));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.settings_contents_help, container, false);

		viewPager = (ViewPagerEx) root.findViewById(R.id.settings_contents_help_viewpager);
		// The adapter is given the child fragment manager, so the page fragments are nested under
		// this fragment rather than the activity.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// In a right-to-left locale the index is 3 - 1 - position, so pager position 0
				// shows page 2 and position 2 shows page 0.
				return SettingsHelpPageFragment.newInstance(isRtl() ? getCount() - 1 - position : position);
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		pageIndicator = (CirclePageIndicator) root.findViewById(R.id.pageindicator_help);
		pageIndicator.setViewPager(viewPager);
		return root;
	}

	private boolean isRtl(){
		// The direction comes from the default locale, not from the view's resolved layout
		// direction.
		int direction = androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
		return (direction == View.LAYOUT_DIRECTION_RTL)? true: false;
	}

}
