/*
 * Lets the user choose the quick menu location with four radio buttons, each of which can also be
 * checked by tapping its surrounding layout. A user check stores a location number through
 * CarlinkPreferences and unchecks the other buttons. 200 ms later it reports RESULT_OK to the
 * target fragment and dismisses the dialog. Between onStart and onStop it listens to preference
 * changes and re-checks the button that matches the stored value. Buttons changed by code get a
 * tag first, so onCheckedChanged ignores those callbacks instead of storing the preference again.
 */
package com.dornero.uvs.carlink.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class QuickMenuLocationDialog extends ImmersiveDialogFragment implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

    private View rootView;
    /**
     * Maps each check view id to its RadioButton; filled in onCreateView and cleared in
     * onDestroyView.
     */
    private HashMap<Integer, RadioButton> radioButtons;
    /**
     * clickListener picks entries by index, so layout1 maps to top, layout2 to bottom, layout3 to
     * left and layout4 to right.
     */
    private int[] locationCheckIds = { R.id.dialog_quickmenu_location_top_check, R.id.dialog_quickmenu_location_bottom_check,
            R.id.dialog_quickmenu_location_left_check, R.id.dialog_quickmenu_location_right_check };
    private CarlinkPreferences preferences;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.quickmenu_layout1:
                    // Goes through onCheckedChanged as if the button itself were tapped; a button
                    // that is already checked fires no callback.
                    radioButtons.get(locationCheckIds[0]).setChecked(true);
                    break;
                case R.id.quickmenu_layout2:
                    radioButtons.get(locationCheckIds[1]).setChecked(true);
                    break;
                case R.id.quickmenu_layout3:
                    radioButtons.get(locationCheckIds[2]).setChecked(true);
                    break;
                case R.id.quickmenu_layout4:
                    radioButtons.get(locationCheckIds[3]).setChecked(true);
                    break;
            }
        }
    };

    /**
     * Message 1 is the delayed close: it notifies the target fragment, if one is set, and then
     * dismisses.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Fragment target = getTargetFragment();
                    if (target != null) {
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                    QuickMenuLocationDialog.this.dismiss();
                    break;
                }
            }
        }
    };

    public static QuickMenuLocationDialog newInstance() {
        return new QuickMenuLocationDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = CarlinkPreferences.getInstance();
        // Empty until onCreateView fills it, so onStart and onStop find no buttons to wire before
        // that.
        radioButtons = new HashMap<>();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check listeners are attached again here because onStop() removes them.
        for (Map.Entry<Integer, RadioButton> radioButton : radioButtons.entrySet()) {
            radioButton.getValue().setOnCheckedChangeListener(this);
        }
        // Brings the checks in line with the stored value, which may have changed while stopped.
        syncCheckedLocation();
        preferences.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending close so that it cannot dismiss the dialog or notify the target while
        // paused.
        handler.removeMessages(1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart(): stops preference updates and detaches the check listeners.
        preferences.removeListener(this);
        for (Map.Entry<Integer, RadioButton> radioButton : radioButtons.entrySet()) {
            radioButton.getValue().setOnCheckedChangeListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Undoes the parent's setCancelable(false).
        setCancelable(true);

        LogUtils.logTrace("DialogQuickMenuLocation");
        rootView = inflater.inflate(R.layout.dialog_quickmenu_location, container);

        rootView.findViewById(R.id.quickmenu_layout1).setOnClickListener(clickListener);
        rootView.findViewById(R.id.quickmenu_layout2).setOnClickListener(clickListener);
        rootView.findViewById(R.id.quickmenu_layout3).setOnClickListener(clickListener);
        rootView.findViewById(R.id.quickmenu_layout4).setOnClickListener(clickListener);

        // initialize radioButtons
        for (int i = 0; i < locationCheckIds.length; i++) {
            RadioButton radioButton = (RadioButton) rootView.findViewById(locationCheckIds[i]);
            radioButton.setOnCheckedChangeListener(this);
            radioButtons.put(locationCheckIds[i], radioButton);
        }

        LogUtils.logDebugTrace("DialogQuickMenuLocation");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (radioButtons != null) {
            radioButtons.clear();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag marks a change made by selectLocation. It is cleared and the callback ends here,
        // so syncing never stores a value or schedules a close.
        if (buttonView.getTag() != null) {
            buttonView.setTag(null);
            return;
        }

        // location values: 0 left, 1 top, 2 right, 3 bottom
        switch (buttonView.getId()) {
            case R.id.dialog_quickmenu_location_bottom_check:
                preferences.setQuickMenuLocation(3);
                // Unchecks the other three buttons, tagging each one so their callbacks return
                // early.
                selectLocation(buttonView.getId());
                break;
            case R.id.dialog_quickmenu_location_left_check:
                preferences.setQuickMenuLocation(0);
                selectLocation(buttonView.getId());
                break;
            case R.id.dialog_quickmenu_location_right_check:
                preferences.setQuickMenuLocation(2);
                selectLocation(buttonView.getId());
                break;
            case R.id.dialog_quickmenu_location_top_check:
                preferences.setQuickMenuLocation(1);
                selectLocation(buttonView.getId());
                break;
        }

        // Restarts the 200 ms timer. Example: tapping left stores 0, and a tap on top within 200
        // ms stores 1 and pushes the close back another 200 ms.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 200);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Resyncs on any key; when the location is unchanged and the checks already match it, no
        // button is toggled.
        syncCheckedLocation();
    }

    private void selectLocation(int targetLocationId) {
        // The map is empty before the views are created and after onDestroyView() clears it.
        if (radioButtons == null || radioButtons.size() <= 0) {
            LogUtils.logError("DialogQuickMenuLocation", "view is not ready!!");
            return;
        }

        for (Map.Entry<Integer, RadioButton> radioButton : radioButtons.entrySet()) {
            // True only for the target entry; an id not in the map leaves every button unchecked.
            boolean nextCheckState = targetLocationId == radioButton.getKey() ? true : false;
            RadioButton button = radioButton.getValue();
            // Unchanged buttons are skipped because setChecked with the same state fires no
            // callback. That would leave the tag set and swallow the next real change.
            if (button.isChecked() != nextCheckState) {
                button.setTag(true); // if button state is changed, set tag to ignore above onCheckedChanged method
                button.setChecked(nextCheckState);
            }
        }
    }

    private void syncCheckedLocation() {
        // preferences is still null until onCreate(Bundle) has run.
        if (preferences == null) {
            LogUtils.logError("DialogQuickMenuLocation", "preference is not ready!!");
            return;
        }

        // Example: a stored 2 checks the right button. Values outside 0 to 3 match no case and
        // leave the checks as they are.
        switch (preferences.getQuickMenuLocation()) {
            case 1:
                selectLocation(R.id.dialog_quickmenu_location_top_check);
                break;
            case 3:
                selectLocation(R.id.dialog_quickmenu_location_bottom_check);
                break;
            case 0:
                selectLocation(R.id.dialog_quickmenu_location_left_check);
                break;
            case 2:
                selectLocation(R.id.dialog_quickmenu_location_right_check);
                break;
        }
    }
}
