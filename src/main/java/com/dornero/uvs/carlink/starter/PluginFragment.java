/*
 * Shows one install, uninstall or update step for the app's packages and passes the button tap to
 * the hosting StarterActivity. The factory stores the layout, root id and scenario id as
 * arguments, onCreate works out the expiry flag once, and onCreateView picks the texts, logo and
 * button icon from fragmentId. On a tap, handleScenario maps the same scenario to a package index
 * (0, 1 or 2) and calls installPackage, uninstallPackage or openStoreFor on the activity. The
 * expiry flag decides between the store and the installer for index 1.
 */
package com.dornero.uvs.carlink.starter;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PluginFragment extends StarterFragment {
    String cachedText = null;

    /**
     * Computed once in onCreate; both the INSTALL_UVS_SERVICE texts and the click path for package
     * 1 read it, so screen and action agree for the fragment's life.
     */
    boolean expired = false;

    /**
     * Returns a new instance of this fragment
     */
    public static PluginFragment newInstance(ScenarioManager.ScenarioType id) {
        PluginFragment f = new PluginFragment();

        Bundle args = new Bundle();
        args.putInt("LayoutRes", R.layout.starter_plugin_layout);
        args.putInt("LayoutRootId", R.id.starter_plugin);
        args.putSerializable("FragmentId", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        expired = isExpired();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TextView text1 = (TextView) rootView.findViewById(R.id.plugin_text1);
        TextView text2 = (TextView) rootView.findViewById(R.id.plugin_text2);
        TextView text3 = (TextView) rootView.findViewById(R.id.plugin_text3);
        TextView text4 = (TextView) rootView.findViewById(R.id.plugin_text4);

        View btnLayout = rootView.findViewById(R.id.plugin1_btn_layout);
        TextView btnText = (TextView) rootView.findViewById(R.id.plugin1_btn_text);
        ImageView logo = (ImageView) rootView.findViewById(R.id.plugin_logo);

        // Texts 3 and 4 start hidden; only the INSTALL_UVS_SERVICE branch with expired set shows
        // them again.
        text3.setVisibility(View.GONE);
        text4.setVisibility(View.GONE);

        // The final else catches every other id, including UPDATE_UVS_PROXY, and gives it the
        // plugin-2 button text, logo and update icon.
        if (fragmentId == ScenarioManager.ScenarioType.INSTALL_UVS_SERVICE) {
            text1.setText(R.string.starter_plugin_install_text1);
            text2.setVisibility(View.VISIBLE);
            text2.setText(R.string.starter_plugin_install_text2);
            btnText.setText(R.string.dlg_app_btn_plugin1_string);
            logo.setImageResource(R.drawable.tuto_plugin_01_install);
            setButtonIcon(btnText, R.drawable.tuto_icon_install);

            // When expired, text2 switches to its alternate string and two extra lines appear; a
            // tap then opens the store instead of installing.
            if (expired) {
                text2.setText(R.string.starter_plugin_install_text2_1);
                text3.setVisibility(View.VISIBLE);
                text4.setVisibility(View.VISIBLE);
            }
        } else if (fragmentId == ScenarioManager.ScenarioType.INSTALL_UVS_PROXY) {
            text1.setText(R.string.starter_plugin_install_text1);
            text2.setVisibility(View.VISIBLE);
            text2.setText(R.string.starter_plugin_install_text2);
            btnText.setText(R.string.dlg_app_btn_plugin2_string);
            logo.setImageResource(R.drawable.tuto_plugin_02_install);
            setButtonIcon(btnText, R.drawable.tuto_icon_install);
        } else if (fragmentId == ScenarioManager.ScenarioType.UNINSTALL_UVS_SERVICE) {
            text1.setText(R.string.starter_plugin_uninstall_text1);
            text2.setVisibility(View.GONE);
            btnText.setText(R.string.dlg_app_btn_plugin1_string);
            logo.setImageResource(R.drawable.tuto_plugin_01_del);
            setButtonIcon(btnText, R.drawable.tuto_icon_del);
        } else if (fragmentId == ScenarioManager.ScenarioType.UNINSTALL_UVS_PROXY) {
            text1.setText(R.string.starter_plugin_uninstall_text1);
            text2.setVisibility(View.GONE);
            btnText.setText(R.string.dlg_app_btn_plugin2_string);
            logo.setImageResource(R.drawable.tuto_plugin_02_del);
            setButtonIcon(btnText, R.drawable.tuto_icon_del);
        } else if (fragmentId == ScenarioManager.ScenarioType.UPDATE_UVS_APP) {
            // Joins the three strings with single spaces, while the two update branches below
            // concatenate them without separators.
            text1.setText(String.format("%s %s %s", getString(R.string.starter_app_string), getString(R.string.new_version), getString(R.string.need_update)));
            text2.setVisibility(View.GONE);
            btnText.setText(R.string.dlg_app_btn_app_string);
            logo.setImageResource(R.drawable.tuto_plugin_01_app_update);
            setButtonIcon(btnText, R.drawable.tuto_icon_update);
        } else if (fragmentId == ScenarioManager.ScenarioType.UPDATE_UVS_SERVICE) {
            text1.setText(getString(R.string.plugin) + getString(R.string.new_version) + getString(R.string.need_update));
            text2.setVisibility(View.GONE);
            btnText.setText(R.string.dlg_app_btn_plugin1_string);
            logo.setImageResource(R.drawable.tuto_plugin_01_update);
            setButtonIcon(btnText, R.drawable.tuto_icon_update);
        } else {
            text1.setText(getString(R.string.plugin) + getString(R.string.new_version) + getString(R.string.need_update));
            text2.setVisibility(View.GONE);
            btnText.setText(R.string.dlg_app_btn_plugin2_string);
            logo.setImageResource(R.drawable.tuto_plugin_02_update);
            setButtonIcon(btnText, R.drawable.tuto_icon_update);
        }

        // The listener reads fragmentId at tap time and passes it to handleScenario.
        btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleScenario(fragmentId);
            }
        });

        return rootView;
    }

    private void handleScenario(ScenarioManager.ScenarioType id) {
        // getActivity() is null once the fragment is detached, so a late tap is only logged. The
        // cast assumes the host is a StarterActivity.
        StarterActivity owner = (StarterActivity) getActivity();
        if (owner == null) {
            LogUtils.logDebug("PlugInFragment", "owner activity is null");
            return;
        }

        // Index 0 is the app, 1 the service and 2 the proxy, matching the PackageEntry indices
        // that ScenarioManager checks. Updates reuse installPackage, and only the service path
        // looks at expired.
        switch (id) {
            case INSTALL_UVS_SERVICE:
            case UPDATE_UVS_SERVICE:
                if (expired) {
                    owner.openStoreFor(1);
                } else {
                    owner.installPackage(1);
                }
                break;
            case UNINSTALL_UVS_SERVICE:
                owner.uninstallPackage(1);
                break;
            case INSTALL_UVS_PROXY:
            case UPDATE_UVS_PROXY:
                owner.installPackage(2);
                break;
            case UNINSTALL_UVS_PROXY:
                owner.uninstallPackage(2);
                break;
            case UPDATE_UVS_APP:
                owner.installPackage(0);
                break;
            default:
                break;
        }
    }

    // True once the fixed cut-off date has passed, or when it cannot be parsed.
    public boolean isExpired() {
        Date currentDate;
        Date expirationDate;

        currentDate = new Date(System.currentTimeMillis());


        // Parsing uses the device's default time zone, so the cut-off is local midnight at the
        // start of that day, and after() is true from the next millisecond onward.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            expirationDate = sdf.parse("2023-04-27");
        } catch (ParseException e) {
            e.printStackTrace();
            expirationDate = null;
        }
        // A parse failure counts as expired, which sends service installs and updates to the
        // store.
        if (expirationDate == null) {
            return true;
        }

        return currentDate.after(expirationDate);
    }

    private void setButtonIcon(TextView btnText, int iconId) {
        // getDimension returns pixels as a float and the cast truncates, e.g. 12.75 becomes 12.
        // getActivity() must be non-null, which holds while onCreateView runs.
        int paddingIcon = (int) getActivity().getResources().getDimension(R.dimen.starter_plugin_btn_paddingIcon);

        // Layout direction exists from API 17. In right-to-left configurations the icon goes on
        // the left; otherwise, and on older releases, it goes on the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                btnText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            } else {
                btnText.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
            }
        } else {
            btnText.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
        }

        // Sets the gap between icon and text, whichever side the icon is on.
        btnText.setCompoundDrawablePadding(paddingIcon);
    }
}
