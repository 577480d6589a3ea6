/*
 * A compound share bar. The constructor inflates the button layout, and getComponents sends every
 * button to one click listener that branches on the view id. One branch makes an untargeted share;
 * the others call shareViaPackage with a fixed package name. shareViaPackage checks that the
 * package is installed and enabled, then passes a targeted ACTION_SEND intent from
 * buildShareIntent to the ShareListener; otherwise it shows a two-button dialog. setListener, plus
 * setPath or setMediaUri, must run before any button is pressed, because the click path reads
 * these fields with no null checks.
 */
package com.lorvalor.shareintentview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import app.core.ui.ShareHost;
import app.share.MarketLinkClickListener;
import app.share.NoOpClickListener;

import com.dalrelio.raindrop.R;

import java.io.File;

public class SocialMediaScroll extends RelativeLayout {
    public Uri mediaUri;

    public String mediaPath;
    /**
     * Default MIME type that buildShareIntent sends unchanged when setType is never called.
     */
    public String mediaType ="video/*";

    public interface ShareListener extends ShareHost.ShareHandler {
    }

    /**
     * Every click path calls this listener directly, so setListener must run before the bar can be
     * tapped.
     */
    public ShareListener listener;

    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.socialbut_share) {
                // Passing null leaves the intent without a package, and "NormalShare" is the key
                // reported to the listener for this button.
                listener.onShare("NormalShare", buildShareIntent(null));
            } else if (id == R.id.socialbut_instagram) {
                // Each remaining branch passes a fixed package name; an id with no matching branch
                // does nothing.
                shareViaPackage("com.instagram.android");
            }else if (id == R.id.socialbut_whatsapp) {
                shareViaPackage("com.whatsapp");
            }else if(id == R.id.socialbut_messenger){
                shareViaPackage("com.facebook.orca");
            }else if (id == R.id.socialbut_twitter) {
                shareViaPackage("com.twitter.android");
            }else if (id == R.id.socialbut_youtube) {
                shareViaPackage("com.google.android.youtube");
            }else if(id == R.id.socialbut_viber){
              shareViaPackage("com.viber.voip");
            }else if(id == R.id.socialbut_snapchat){
                shareViaPackage("com.snapchat.android");
            }else  if(id == R.id.socialbut_dropbox){
                shareViaPackage("com.dropbox.android");
            }else  if(id == R.id.socialbut_skype){
                shareViaPackage("com.skype.raider");
            }
        }
    };

    public SocialMediaScroll(Context context, AttributeSet attr) {
        super(context, attr);
        Log.d("SocialMediaScroll", "SocialView Init");
        // Inflating with this view as root attaches the layout as children, so getComponents can
        // only find the buttons after this call.
        inflate(getContext(), R.layout.social_media_scroll, this);

        getComponents();
    }

    public void shareViaPackage(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try
        {
            // Flag 0 asks for no extra metadata; only the enabled state is read from the result.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            app_installed = info.enabled;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A package that is not found is handled like a disabled one: both lead to the dialog
            // below.
            app_installed = false;
        }

        if(app_installed){
            // The package name serves both as the key reported to the listener and as the intent's
            // target.
            listener.onShare(packageName,buildShareIntent(packageName));
        }else{
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
            AlertDialog dialog = alertBuilder.create();
            dialog.setTitle(getResources().getString(R.string.noapp_alert_title));
            // The positive button passes this view and the missing package name to
            // MarketLinkClickListener; the negative one uses NoOpClickListener.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.noapp_alert_download), new MarketLinkClickListener(this,packageName));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new NoOpClickListener(this));
            dialog.show();
        }

    }


    public Intent buildShareIntent(String packageName){
        // A Uri from setMediaUri takes priority over mediaPath. The Uri derived from the path is
        // built on each call, so a later setPath takes effect.
        Uri uri = mediaUri;
        if(uri==null){
            // With neither a Uri nor a path set, new File(null) throws, so one of setMediaUri or
            // setPath is a precondition.
            uri = Uri.fromFile(new File(mediaPath));
        }
        Intent newIntent = new Intent(Intent.ACTION_SEND);
        newIntent.setType(mediaType);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if(packageName!=null){
            // setPackage limits intent resolution to that single package, so a targeted button
            // resolves to one app only.
            newIntent.setPackage(packageName);
        }
        return newIntent;
    }

    public void getComponents(){
        // All buttons share one listener instance, which tells them apart only by view id.
        findViewById(R.id.socialbut_share).setOnClickListener(clickListener);

        findViewById(R.id.socialbut_instagram).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_whatsapp).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_twitter).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_youtube).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_messenger).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_skype).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_viber).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_dropbox).setOnClickListener(clickListener);
        findViewById(R.id.socialbut_snapchat).setOnClickListener(clickListener);


    }

    /**
     * Set the file path of the Media Item. It is used to build the
     * android.content.Intent.EXTRA_STREAM Uri when no media Uri has been set.
     * @param mediaPath path to the Media file.
     */
    public void setPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    /**
     * Set the MIME type passed to android.content.Intent.setType.
     * Image types hide the YouTube button.
     * @param type MIME type (a.k.a. media type) for the data.
     */
    public void setType(String type) {
        // The type is stored before the visibility change, so the next buildShareIntent uses it; a
        // null type throws at contains.
        mediaType = type;
        // Any type containing "image", such as "image/png", hides the YouTube button; any other
        // type shows it again.
        if(type.contains("image")){
            findViewById(R.id.socialbut_youtube).setVisibility(View.GONE);
        }else{
            findViewById(R.id.socialbut_youtube).setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param listener
     * Callback interface to be invoked when Sharebuttons are Clicked.
     */
    public void setListener(ShareListener listener){
        this.listener =listener;
    }
}
