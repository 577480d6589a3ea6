/*
 * Reacts to a height picked in ResolutionFragment's spinner. It stores the item's rank as
 * selectedHeight and enables or blocks the continue button based on the item's pro mark and
 * proUnlocked. It then looks up that height's bitrate bounds in RenderConfig.presets and has the
 * fragment recompute the file size estimate. Heights above 1050 also log a FULLHD analytics event.
 */
package app.render.fragment;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.analytics.AnalyticsTracker;
import app.muxer.RenderConfig;
import app.ui.output.ResSpinnerAdapter.Item;

import com.dalrelio.raindrop.R;
import com.dalrelio.raindrop.RenderActivity;

public class ResolutionSelectListener implements AdapterView.OnItemSelectedListener {

    private final ResolutionFragment resolutionFragment;

    public ResolutionSelectListener(ResolutionFragment fragment) {
        resolutionFragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Item item = (Item) resolutionFragment.qualitySpinner.getItemAtPosition(position);

        Log.d("ResolutionFragment", "onItemSelected: " + item.text + " r:" + item.rank + " isS:" + item.enabled);
        resolutionFragment.selectedHeight = item.rank;
        // Pro items stay blocked, with the warning shown and a gray background, until proUnlocked
        // is true.
        if (item.showPro && !resolutionFragment.proUnlocked) {
            resolutionFragment.proWarning.setVisibility(View.VISIBLE);
            resolutionFragment.continueButton.setEnabled(false);

            resolutionFragment.continueButton.setBackground(resolutionFragment.getActivity().getDrawable(R.drawable.gray_round_rect));
        } else {
            resolutionFragment.continueButton.setEnabled(true);
            resolutionFragment.proWarning.setVisibility(View.GONE);
            resolutionFragment.continueButton.setBackground(resolutionFragment.getActivity().getDrawable(R.drawable.ripple_round_rect));
        }

        int rank = item.rank;

        resolutionFragment.qualityRange = new float[2];
        float[][] presets = RenderConfig.presets;

        // The first row is the default; each row whose threshold is at most the rank then
        // overwrites the bounds, so the last matching row in array order wins. For example, with
        // thresholds 480 and 720, rank 720 takes the second row's bounds and rank 360 keeps the
        // first row's.
        resolutionFragment.qualityRange[0] = presets[0][1];
        resolutionFragment.qualityRange[1] = presets[0][2];
        for (float[] range : presets) {
            if (rank >= range[0]) {
                resolutionFragment.qualityRange[0] = range[1];
                resolutionFragment.qualityRange[1] = range[2];
            }
        }

        Log.d("ResolutionFragment", "quality range Selected:" + resolutionFragment.qualityRange[0] + " " + resolutionFragment.qualityRange[1]);
        resolutionFragment.calculateFileSize();
        int sh = resolutionFragment.selectedHeight;
        ResolutionFragment.RenderHost host = resolutionFragment.host;
        if (sh > 1050) {
            RenderActivity activity = ((RenderActivity.ResolutionHost) host).activity;
            AnalyticsTracker.logEvent(activity, "FULLHD");

        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
