package com.dornero.uvs.carlink.ui.settings;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.dornero.uvs.carlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A settings row: its PercentRelativeLayout (stubs) gives the texts their share of the row's width. */
@RunWith(RobolectricTestRunner.class)
public class SettingsItemPercentLayoutTest {

    @Test
    public void aStateRowGivesTitleAndStateTheirPercentOfTheWidth() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light);
        FrameLayout parent = new FrameLayout(context);
        View root = LayoutInflater.from(context).inflate(R.layout.settings_contents_item, parent, false);
        SettingsItemViewHolder holder = new SettingsItemViewHolder(root);

        holder.bind(new SettingsItem(0).setTitleRes(android.R.string.ok).setStateTextRes(android.R.string.cancel));
        root.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 200);

        assertEquals(View.VISIBLE, holder.stateLayout.getVisibility());
        assertEquals(600, holder.stateTitle.getWidth());
        assertEquals(350, holder.stateText.getWidth());
        assertEquals(1000, holder.stateText.getRight());
    }
}
