/*
 * Lets the user pick an output height and a quality level for a render, and shows an estimated
 * file size. Before the view is created, other code must fill the device and video sizes, heights,
 * fileDuration and host. onViewCreated builds the option list from them and attaches
 * ResolutionSelectListener, which sets selectedHeight and qualityRange and then calls
 * calculateFileSize, which sets bitrate. The continue button sends selectedHeight, capped at
 * maxHeight, and bitrate to the RenderActivity's engine, then either starts rendering or opens the
 * output settings screen. proUnlocked is shared with the listener to gate heights marked pro.
 */
package app.render.fragment;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsTracker;
import app.analytics.DebugLog;
import app.analytics.callback.BillingManager;
import app.media.util.MediaUtils;
import app.ui.output.ResSpinnerAdapter;
import app.ui.output.ResSpinnerAdapter.Item;

import com.dalrelio.raindrop.R;
import com.dalrelio.raindrop.RenderActivity;
import com.dalrelio.raindrop.RenderActivity.ResolutionHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class ResolutionFragment extends Fragment {
    public int deviceHeight;
    public Spinner qualitySpinner;
    public Button continueButton;
    public int selectedHeight;
    public int videoWidth;
    public int deviceWidth;
    public int videoHeight;
    public ArrayList<Item> options;
    public float[] qualityRange;
    public int maxHeight;
    public boolean proUnlocked = false;
    public View proWarning;
    public RenderHost host;
    public long fileDuration;
    public TextView fileSizeText;
    public int bitrate;
    public SeekBar qualitySeekBar;
    public ArrayList<Integer> heights;

    public interface RenderHost {
    }

    public ResolutionFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_resolution, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        qualitySpinner = view.findViewById(R.id.spinner);
        qualitySeekBar = view.findViewById(R.id.quality_seekbar);
        fileSizeText = view.findViewById(R.id.filesize_text);
        proWarning = view.findViewById(R.id.pro_warning);

        // On a restored fragment the method stops here, so the options, spinner adapter and all
        // listeners below are set up only on a fresh creation.
        if (savedInstanceState != null) {
            return;
        }


        options = new ArrayList<>();

        int deviceLong = Math.max(deviceHeight, deviceWidth);
        int videoLong = Math.max(videoHeight, videoWidth);
        int videoShort = Math.min(videoHeight, videoWidth);

        Log.d("ResolutionFragment", "initSpinner: " + deviceLong + " mmax:" + videoLong + " mmin:" + videoShort);

        //简化计算,超过设备屏幕尺寸的都不予支持
        float rat = (float) deviceLong / videoLong;
        Log.d("ResolutionFragment", "initSpinner: rat" + rat);
        // maxHeight scales the video's short side by the factor that makes its long side match the
        // device's long side, then rounds an odd result up to even. For example, a 1920x1080
        // device and a 1280x720 video give rat 1920 / 1280 = 1.5 and maxHeight 720 * 1.5 = 1080; a
        // product of 721 would become 722.
        maxHeight = (int) (videoShort * rat);
        //2对齐
        if (maxHeight % 2 != 0) {
            maxHeight = maxHeight + 1;
        }

        Log.d("ResolutionFragment", "initSpinner: " + maxHeight);

        // An explicit "(Max)" entry is offered only when the cap is at most 960; larger caps rely
        // on the preset heights below.
        if (maxHeight <= 960) {
            Item item = new Item("(Max)" + maxHeight + "p", maxHeight);
            options.add(item);
        }
        // The original height is offered only if it is at most 720 and below both the device
        // height and the cap; contains skips it when an equal item is already listed.
        if (videoHeight <= 720) {
            if (videoHeight < deviceHeight) {
                if (videoHeight < maxHeight) {
                    Item item = new Item("(Original)" + videoHeight + "p", videoHeight);
                    if (!options.contains(item))
                        options.add(item);
                }
            }
        }
        // The device's own height is listed when it is at most 1080. At 1050 or above it is marked
        // pro, and it is disabled when the cap is under 960 and the device height exceeds it.
        if (deviceHeight <= 1080) {
            Item item = new Item("(Device Max)" + deviceHeight + "p", deviceHeight);
            if (!options.contains(item)) {
                if (deviceHeight >= 1050) {
                    item.showPro = true;
                }
                if (maxHeight < 960 && deviceHeight > maxHeight) {
                    item.enabled = false;
                }
                options.add(item);
            }

        }

        // heights must be non-null here. Each preset height no larger than the device height is
        // added unless already present; it is marked pro above 1050 and disabled above a cap under
        // 960.
        for (int i = 0; i < heights.size(); i++) {
            int h = heights.get(i);
            if (h <= deviceHeight) {
                Item item = new Item(h + "p", h);
                if (!options.contains(item)) {
                    if (h > 1050)
                        item.showPro = true;
                    if (maxHeight < 960 && h > maxHeight) {
                        item.enabled = false;
                    }
                    options.add(item);
                }
            }
        }

        Collections.sort(options);


        for (int i = 0; i < options.size(); i++) {
            Log.d("ResolutionFragment", "onCreateView: " + options.get(i).text + "isSuported:" + options.get(i).enabled + " p:" + options.get(i).showPro);
        }


        // Walks the sorted list from the end and picks the last item that is enabled and not pro;
        // if none qualifies, the spinner stays on index 0.
        int sel = 0;
        for (int i = options.size() - 1; i > -1; i--) {
            Item item = options.get(i);
            if (item.enabled && !item.showPro) {
                sel = i;
                break;
            }
        }


        ResSpinnerAdapter adapter = new ResSpinnerAdapter(getContext(), 0, options);

        qualitySpinner.setAdapter(adapter);

        //默认选择适合当前设备的显示尺寸,短边取最高分辨率,处理扁形宽屏

        qualitySpinner.setSelection(sel);

        // Selecting an item fills qualityRange, which calculateFileSize reads, so the size
        // estimate depends on this listener having run.
        qualitySpinner.setOnItemSelectedListener(new ResolutionSelectListener(this));

        continueButton = view.findViewById(R.id.cont_button);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Caps the chosen height at maxHeight; for example, a selected 1080 with a
                // maxHeight of 720 is sent to the engine as 720.
                int rh = selectedHeight;

                if (rh > maxHeight) {

                    rh = maxHeight;
                }

                // host is cleared in onDetach and must be a RenderActivity.ResolutionHost at this
                // point for the cast and the activity access to work.
                ResolutionHost resolutionHost = (ResolutionHost) host;
                DebugLog.log("RenderActivity", "onContine");
                RenderActivity activity = resolutionHost.activity;
                activity.renderEngine.targetSize = rh;
                activity.renderEngine.surfaceRecorder.bitrate = bitrate;
                // render right away, or show the output settings first
                if (activity.renderOptions.skipOutputSettings) {
                    RenderActivity.startRender(activity);
                } else {
                    DebugLog.log("RenderActivity", "initSettingsLayout");
                    AssetManager assets = activity.getAssets();
                    // The decoded bitmap becomes the settings screen's preview; if the asset
                    // cannot be opened, the stack trace is printed and the screen still opens
                    // without that assignment.
                    try (InputStream in = assets.open("img/suizi.png")) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        activity.outputSettingsFragment.previewBitmap = bitmap;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    activity.outputSettingsFragment.sourceInfo = activity.mediaInfo;
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter_right_to_left,
                            R.anim.exit_right_to_left,
                            R.anim.enter_left_to_right,
                            R.anim.exit_left_to_right);
                    // Replacing this fragment and adding the change to the back stack lets the
                    // back button return here, using the reverse animations given above.
                    transaction.replace(R.id.frame_layout, activity.outputSettingsFragment, "OutputSettingsFragment");
                    transaction.addToBackStack(null);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            }
        });
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Recomputes on every change, including programmatic ones, because fromUser is
                // ignored.
                calculateFileSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        Button btn = view.findViewById(R.id.buy_pro_button);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event and starts the purchase for the product id passed to
                // BillingManager.
                ResolutionHost host = (ResolutionHost) ResolutionFragment.this.host;
                AnalyticsTracker.logEvent(host.activity, "UPGRADE_PRO");
                RenderActivity activity = host.activity;
                DebugLog.log("RenderActivity", "buyPRo");
                BillingManager.purchase(activity, "remove_ads_watermark");
            }
        });
        // Applies an unlock that arrived before the view existed. See refreshRenderButton.
        if (proUnlocked)
            refreshRenderButton();
    }


    /**
     * Maps the seek bar position linearly into qualityRange, a rate treated as megabits per
     * second, which is divided by 8 to get megabytes. For example, a range of 2 to 8 with progress
     * 50 of 100 gives 5, a bitrate of 5 * 1024 * 1024 = 5242880, and, over 60 seconds, a size of 5
     * * 60 / 8 = 37.5, shown as "~ 37.5MB". qualityRange must already be set by
     * ResolutionSelectListener.
     */
    public final void calculateFileSize() {
        int progress = qualitySeekBar.getProgress();
        Log.d("ResolutionFragment", "calculateFileSize: " + progress);
        float max = qualitySeekBar.getMax();
        float pct = progress / max;
        float qualityMb = (qualityRange[1] - qualityRange[0]) * pct + qualityRange[0];


        bitrate = (int) (qualityMb * 1024 * 1024);
        Log.d("ResolutionFragment", "calculateFileSize: quality mbps" + qualityMb);


        float dsec = MediaUtils.usToSeconds(fileDuration);
        float size = qualityMb * dsec / 8;
        // Truncates to one decimal place rather than rounding, so 37.56 becomes 37.5.
        int tenths = (int) (size * 10);
        size = (float) tenths / 10;
        fileSizeText.setText("~ " + size + "MB");


    }

    public void refreshRenderButton() {

        // Records the unlock first, so a call made before the view exists is not lost;
        // onViewCreated calls this again once the views are found. proWarning stays null until
        // then, which is what the early return checks.
        proUnlocked = true;
        if (proWarning == null)
            return;
        continueButton.setEnabled(true);
        proWarning.setVisibility(View.GONE);
        continueButton.setBackground(getActivity().getDrawable(R.drawable.ripple_round_rect));

    }
}
