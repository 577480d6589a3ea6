/*
 * Builds the output-settings screen: a start button that launches rendering through RenderActivity
 * and, when isPro is false, a purchase area with a remove-ads button, an ad button and a preview
 * image. The public flags and previewBitmap are read once, inside onCreateView, so whoever creates
 * the fragment sets them first, and later changes do not reach the views. Both click handlers
 * reach the activity by casting host to RenderActivity.OutputHost.
 */
package app.ui.output;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.analytics.DebugLog;
import app.analytics.callback.BillingManager;

import com.dalrelio.raindrop.R;
import com.dalrelio.raindrop.RenderActivity;
import com.lorvalor.media.objects.MediaObjectBase;

import java.util.Objects;

public class OutputSettingsFragment extends Fragment {
    /**
     * Declared as Host but used as RenderActivity.OutputHost, so it must hold one before any
     * click: a null host throws NullPointerException and any other Host type throws
     * ClassCastException.
     */
    public Host host;
    public boolean isPro = false;
    public View removeAdView;
    public Button watchAdButton;
    public TextView buyText;
    public View buyAppContainer;
    public boolean watchAdReady = false;
    public boolean adUnavailable = false;
    public boolean adsSupported = false;
    public ImageView previewImage;
    public Bitmap previewBitmap;
    public MediaObjectBase sourceInfo;

    public interface Host {

    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_output_settings, container, false);
        Button startButton = view.findViewById(R.id.start_button);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenderActivity.startRender(((RenderActivity.OutputHost)host).activity);
            }
        });
        buyAppContainer = view.findViewById(R.id.buy_app_container);
        buyText = view.findViewById(R.id.buy_text);
        removeAdView = view.findViewById(R.id.remove_ad);
        watchAdButton = view.findViewById(R.id.watch_ad);
        previewImage = view.findViewById(R.id.suizi_prew);
        if ( !isPro ) {
            removeAdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RenderActivity activity = ((RenderActivity.OutputHost)host).activity;
                    // Throws NullPointerException when the host holds no activity, before anything
                    // reaches BillingManager.
                    Objects.requireNonNull(activity);
                    DebugLog.log("RenderActivity", "buyPRo");
                    BillingManager.purchase(activity, "remove_ads_watermark");
                }
            });
            // The three ad states are applied in order and the last match wins: the loading text,
            // then the watch text and click handler when ready, then the unavailable text. With
            // watchAdReady and adUnavailable both true, the button reads ad_anavailable but still
            // carries the WatchAdClickListener.
            if ( adsSupported ){
                if (watchAdButton != null) {
                    watchAdButton.setVisibility(View.VISIBLE);
                    watchAdButton.setText(getString(R.string.ad_loading));
                    buyText.setText(getString(R.string.buy_text));
                }
                adsSupported = true;
                if ( watchAdReady ){
                    if (watchAdButton != null) {
                        watchAdButton.setVisibility(View.VISIBLE);
                        watchAdButton.setBackground(getContext().getDrawable(R.drawable.ripple_round_rect));
                        watchAdButton.setText(getString(R.string.watch_ad));
                        buyText.setText(getString(R.string.buy_text));
                        watchAdButton.setOnClickListener(new WatchAdClickListener(this));
                    }
                    watchAdReady = true;
                }
                if ( adUnavailable ){
                    adUnavailable = true;
                    if ( watchAdButton != null){
                        watchAdButton.setText(getString(R.string.ad_anavailable));
                    }
                }
            }
            else {
                watchAdButton.setVisibility(View.GONE);
                buyText.setText(getString(R.string.buy_text_wo));
            }
            previewImage.setImageBitmap(previewBitmap);
        }
        else{
            // Pro users see only the start button, since the whole purchase container is hidden.
            buyAppContainer.setVisibility(View.GONE);
        }
        return view;
    }



}
