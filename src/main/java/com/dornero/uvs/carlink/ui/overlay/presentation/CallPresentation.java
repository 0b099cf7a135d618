/*
 * Call-screen presentation. onViewCreated binds the title, contact and phone texts and the accept
 * and end buttons, and stores the preferences singleton. A click on accept calls the inherited
 * notifyPrevious, and a click on end calls notifyNext. updateCallState uses views bound in
 * onViewCreated, so it must run after them. While a call is busy it shows the elapsed time and
 * hides accept. While ringing it shows "Incoming call" with accept visible. An idle call leaves
 * the views unchanged.
 */
package com.dornero.uvs.carlink.ui.overlay.presentation;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.callscreen.CallScreenInfo;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;

public class CallPresentation extends DisplayPresentation {


    private Button acceptButton;
    private Button endButton;
    private TextView titleText;
    private TextView contactText;
    private TextView phoneText;
    private CarlinkPreferences preferences;

    /**
     * Shared by both buttons; the view id selects the action, and any other id does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.accept_call_btn:
                    notifyPrevious();
                    break;
                case R.id.end_call_btn:
                    notifyNext();
                    break;
            }
        }
    };
    public CallPresentation(Context context, Display display, String mainLabel, int density) {
        super(context, display, mainLabel, density);
    }

    @Override
    public void onInputEvent(RemoteKey key) {

    }

    @Override
    protected void onViewCreated(View view) {
        currentKey = 2;
        titleText = view.findViewById(R.id.call_info_title);
        contactText = view.findViewById(R.id.contact_string);
        phoneText = view.findViewById(R.id.phone_string);

        acceptButton = view.findViewById(R.id.accept_call_btn);
        acceptButton.setOnClickListener(clickListener);
        endButton = view.findViewById(R.id.end_call_btn);
        endButton.setOnClickListener(clickListener);

        preferences = CarlinkPreferences.getInstance();
    }

    @Override
    protected void onVisibilityChanged(boolean isForegroundActivity) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onDismiss() {

    }


    @Override
    protected void onHide() {

    }


    /**
     * A call that is neither busy nor ringing, and not idle, also leaves the views untouched.
     */
    public void updateCallState(CallScreenInfo callInfo) {
        if (!callInfo.isIdle()) {
            if (callInfo.isBusy()) {
                // Call time is treated as milliseconds: 3725000 gives hours 1, minutes 62 % 60 = 2
                // and seconds 3725 % 60 = 5, shown as "01:02:05". Hours do not wrap, so calls of
                // 100 hours or more print three digits.
                long hours = callInfo.getCallTime() / (1000 * 60 * 60);    // 시
                long minutes = (callInfo.getCallTime() / (1000 * 60)) % 60;    // 분
                long seconds = (callInfo.getCallTime() / 1000) % 60;    // 초

                String callState = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                titleText.setText(callState);
                acceptButton.setVisibility(View.GONE);
            } else if (callInfo.isRinging()) {
                titleText.setText("Incoming call");
                acceptButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
