/*
 * Shows the one-time tutorial screen that ScenarioManager returns in place of the first setup
 * scenario. The text combines an emphasised string and a normal string, each styled with its own
 * text appearance. The button marks the tutorial as shown and restarts the activity, so the next
 * determination returns the real scenario instead of TUTORIAL.
 */
package com.dornero.uvs.carlink.starter;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;

public class TutorialFragment extends StarterFragment {
    /**
     * Returns a new instance of this fragment
     */
    public static TutorialFragment newInstance(ScenarioManager.ScenarioType id) {
        TutorialFragment f = new TutorialFragment();

        Bundle args = new Bundle();
        args.putInt("LayoutRes", R.layout.starter_tutorial_layout);
        args.putInt("LayoutRootId", R.id.starter_tutorial);
        args.putSerializable("FragmentId", id);
        f.setArguments(args);

        return f;
    }

    /**
     * Covers the whole string with one TextAppearanceSpan, from 0 to its length; an empty string
     * gets a zero-length span.
     */
    static SpannableString buildSpannedText(Context ctx, int strId, int styleId) {
        String str = ctx.getString(strId);
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new TextAppearanceSpan(ctx, styleId), 0, str.length(), 0);

        return ss;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        TextView tvDesc = (TextView) rootView.findViewById(R.id.starter_tutorial_text);

        SpannableStringBuilder ssb = new SpannableStringBuilder()
                .append(buildSpannedText(getContext(), R.string.starter_tutorial_text1_em, R.style.StarterTutorialEm))
                .append(buildSpannedText(getContext(), R.string.starter_tutorial_text1, R.style.StarterTutorialNormal));
        // subSequence over the full length yields a new spanned sequence that keeps both style
        // spans.
        tvDesc.setText(ssb.subSequence(0, ssb.length()));

        Button btn = (Button) rootView.findViewById(R.id.starter_tutorial_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restart activity from beginning

                ScenarioManager.setTutorialShown(true);
                // The flag must be set before the restart; otherwise the recreated screen would be
                // given TUTORIAL again.
                ScenarioManager.restartActivity(getActivity());
            }
        });

        return rootView;
    }


}
