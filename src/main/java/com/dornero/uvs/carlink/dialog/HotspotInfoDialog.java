/*
 * Cancelable immersive dialog showing the hotspot SSID and password. onCreate takes a snapshot
 * from HotspotStateManager, onCreateView writes it into two text views, and each view is turned
 * into a marquee after a delay.
 */
package com.dornero.uvs.carlink.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotStateManager;

public class HotspotInfoDialog extends ImmersiveDialogFragment {

    private View rootView;

    HotspotInfo hotspotInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once, so later hotspot changes are not shown while the dialog exists.
        hotspotInfo = HotspotStateManager.getInstance().getState();
        Log.w("Hotspot", "current hotspot info:" + hotspotInfo);
    }

    public static HotspotInfoDialog newInstance() {
        return new HotspotInfoDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Undoes the parent's setCancelable(false), so back press closes this dialog.
        setCancelable(true);
        rootView = inflater.inflate(R.layout.dialog_hotspot_info, container);

        TextView tvSSID = (TextView) rootView.findViewById(R.id.dialog_hotspot_info_ssid_val);
        tvSSID.setText(hotspotInfo.getSsid());
        enableMarquee(tvSSID);

        TextView tvPW = (TextView) rootView.findViewById(R.id.dialog_hotspot_info_pw_val);
        tvPW.setText(hotspotInfo.getPassword());
        enableMarquee(tvPW);

        return rootView;
    }

    private void enableMarquee(TextView tv) {
        tv.setSingleLine(true);

        // Handler() uses the current thread's looper. After 2000 ms the view is selected, which a
        // marquee needs in order to scroll, and -1 repeats the scroll without end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tv.setSelected(true);
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tv.setMarqueeRepeatLimit(-1);
            }
        }, 2000);
    }
}
