/*
 * Lets the user pick one of three hotkey choices, last app, shortcut app or off, stored as hotkey
 * setting 0, 1 or 2 in CarlinkPreferences. A choice writes the setting and resyncs the buttons so
 * that only the chosen one is checked. After 200 ms the dialog reports RESULT_OK to its target
 * fragment and dismisses itself. Between onStart and onStop, a preference listener keeps the
 * buttons matching the stored value. Buttons changed by the code carry a tag, so onCheckedChanged
 * ignores those changes.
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

/**
 * Hot key dialog
 */
public class HotkeyDialogFragment extends ImmersiveDialogFragment implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {
    private CarlinkPreferences preferences;
    private View rootView;
    /**
     * Maps each radio button's view id to the button. It is filled in onCreateView and emptied in
     * onDestroyView.
     */
    private HashMap<Integer, RadioButton> radioButtons;

    /**
     * Order matters: clickListener checks buttonIds[0], [1] and [2] for rows 1, 2 and 3.
     */
    private int[] buttonIds = new int[]{
            R.id.dialog_hotkey_last_app_check,
            R.id.dialog_hotkey_shortcut_app_check,
            R.id.dialog_hotkey_off_check
    };

    /**
     * @return a new instance of {@link HotkeyDialogFragment}.
     */
    public static HotkeyDialogFragment newInstance() {
        return new HotkeyDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        preferences = CarlinkPreferences.getInstance();
        radioButtons = new HashMap<Integer, RadioButton>();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are also attached in onCreateView; attaching them here restores them after
        // onStop removed them.
        for (Map.Entry<Integer, RadioButton> e : radioButtons.entrySet()) {
            e.getValue().setOnCheckedChangeListener( this );
        }

        updateHotkeySelection();
        preferences.addListener( this );
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending dismiss, so a choice made just before pausing does not report or
        // dismiss afterwards.
        handler.removeMessages(1);
    }

    @Override
    public void onStop() {
        super.onStop();
        preferences.removeListener( this );

        for (Map.Entry<Integer, RadioButton> e : radioButtons.entrySet()) {
            e.getValue().setOnCheckedChangeListener( null );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView( inflater, container, savedInstanceState );
        setCancelable( true );

        LogUtils.logTrace( "DialogHotkey" );
        rootView = inflater.inflate( R.layout.dialog_hotkey, container );
        rootView.findViewById( R.id.hotkey_layout1 ).setOnClickListener( clickListener );
        rootView.findViewById( R.id.hotkey_layout2 ).setOnClickListener( clickListener );
        rootView.findViewById( R.id.hotkey_layout3 ).setOnClickListener( clickListener );
        for (int i = 0; i < buttonIds.length; i++) {
            RadioButton radioButton = rootView.findViewById( buttonIds[i] );
            radioButton.setOnCheckedChangeListener( this );
            radioButtons.put( buttonIds[i], radioButton );
        }

        LogUtils.logDebugTrace( "DialogHotkey" );
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (radioButtons != null) {
            radioButtons.clear();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row tap checks its button, which reaches onCheckedChanged untagged and is handled
            // as a user choice.
            switch (v.getId()) {
                case R.id.hotkey_layout1:
                    radioButtons.get( buttonIds[0] ).setChecked( true );
                    break;
                case R.id.hotkey_layout2:
                    radioButtons.get( buttonIds[1] ).setChecked( true );
                    break;
                case R.id.hotkey_layout3:
                    radioButtons.get( buttonIds[2] ).setChecked( true );
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A set tag marks a change made by selectRadioButton itself
        if (buttonView.getTag() != null) {
            // Example: with last app checked, the user checks off. Off is untagged, so the setting
            // becomes 2, and selectRadioButton tags and unchecks last app. Its callback lands
            // here, clears the tag and returns.
            buttonView.setTag( null );
            return;
        }

        switch (buttonView.getId()) {
            case R.id.dialog_hotkey_last_app_check:
                preferences.setHotkeySet( 0 );
                selectRadioButton(buttonView.getId());
                break;

            case R.id.dialog_hotkey_shortcut_app_check: {
                preferences.setHotkeySet( 1 );
                selectRadioButton(buttonView.getId());
            }
            break;

            case R.id.dialog_hotkey_off_check: {
                preferences.setHotkeySet( 2 );
                selectRadioButton(buttonView.getId());
            }
            break;
        }

        // Restarting the 200 ms delay makes several quick changes end in a single report and
        // dismiss.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Handler() binds to the looper of the thread that builds the fragment. Message 1 sends
     * RESULT_OK with the target request code and no data to the target fragment, if there is one,
     * then dismisses.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Fragment frag = getTargetFragment();
                if (frag != null) {
                    frag.onActivityResult( getTargetRequestCode(), Activity.RESULT_OK, null );
                }
                dismiss();
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateHotkeySelection();
    }

    private void selectRadioButton(int buttonId) {
        // The map is empty before onCreateView and after onDestroyView, so nothing is selected
        // then.
        if (radioButtons != null && radioButtons.size() > 0) {
            for (Map.Entry<Integer, RadioButton> e : radioButtons.entrySet()) {
                // The Integer key unboxes, so the ids are compared by value.
                boolean newCheckedState = buttonId == e.getKey();
                RadioButton button = e.getValue();
                if (button.isChecked() != newCheckedState) {
                    // The tag is set before setChecked so that onCheckedChanged skips this change.
                    // Buttons already in the right state get no tag.
                    button.setTag( Boolean.valueOf( true ) );
                    button.setChecked( newCheckedState );
                }
            }
        } else {
            LogUtils.logError( "DialogHotkey", "view is not ready!!" );
        }
    }

    private void updateHotkeySelection() {
        if (preferences == null) {
            LogUtils.logError( "DialogHotkey", "preference is not ready!!" );
            return;
        }

        // A stored value outside 0 to 2 leaves the buttons as they are.
        switch (preferences.getHotkeySet()) {
            case 0:
                selectRadioButton( R.id.dialog_hotkey_last_app_check );
                break;
            case 1:
                selectRadioButton( R.id.dialog_hotkey_shortcut_app_check );
                break;
            case 2:
                selectRadioButton( R.id.dialog_hotkey_off_check );
                break;
        }
    }
}
