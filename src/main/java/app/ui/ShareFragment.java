/*
 * Share screen shown after a render. The caller sets mediaUri or path, and host, before the view
 * is created. onCreateView hands the media to the SocialMediaScroll share buttons, loads a
 * thumbnail with Glide, and wires the buttons to listener classes that reach RenderActivity
 * through host. A rate row opens the app's store listing, and onDetach clears host.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.dalrelio.raindrop.R;
import com.lorvalor.shareintentview.SocialMediaScroll;

import java.io.File;
import java.util.List;

public class ShareFragment extends Fragment {
    public SocialMediaScroll socialScroll;
    public Uri mediaUri;
    public String path;
    public ImageView thumbnailView;
    /**
     * Set by the caller and never saved; listeners cast it to RenderActivity.ShareFragmentHost,
     * and it is null after onDetach.
     */
    public Host host;

    /**
     * Empty marker type; the listeners use it only through that cast.
     */
    public interface Host {
    }
    
    /**
     * The no-argument constructor lets the system recreate the fragment, but the public fields
     * then start null, since none is kept in arguments or saved state.
     */
    public ShareFragment() {
       

    }

    
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_share, container, false);
        socialScroll = view.findViewById(R.id.socialscroll);
        // mediaUri takes precedence; path is used only when mediaUri is null.
        if(mediaUri!=null)
        socialScroll.setMediaUri(mediaUri);
        else
        socialScroll.setPath(path);
        socialScroll.setListener(shareListener);
        thumbnailView =view.findViewById(R.id.thumbnailview);
        thumbnailView.setOnClickListener(new VideoViewClickListener(this));

        // Runs after thumbnailView is found, since the Glide load targets it.
        putThumbnail();

        Button anotherVideo = view.findViewById(R.id.another_but);
        anotherVideo.setOnClickListener(new BackClickListener(this));
        Button setWallpaper = view.findViewById(R.id.make_wallpeper);
        setWallpaper.setOnClickListener(new SetWallpaperClickListener(this));
        view.findViewById(R.id.open_ing_button).setOnClickListener(new OpenClickListener(this));
        view.findViewById(R.id.layout_rate).setOnClickListener(v->{
            Context context = getContext();
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));

            // Ищем андроид маркет на устройстве
            PackageManager manager = context.getPackageManager();
            // An empty list skips the loop and leads to the browser fallback.
            List<ResolveInfo> infos = manager.queryIntentActivities(market, 0);
            boolean market_ok = false;
            for (ResolveInfo info : infos) {
                // Ищем конкретно гугл плей, а не камасутру какую-нибудь
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ComponentName component = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                    // Запускаем маркет
                    market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    market.setComponent(component);
                    context.startActivity(market);
                    market_ok = true;
                    // Only the first matching store activity is launched.
                    break;
                }
            }

            // Если маркет на устройстве не нашелся, то открываем ссылку в браузере
            if (!market_ok)
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        });
        return view;
    }

    /**
     * Loads a Bitmap from mediaUri if set, otherwise from the file at path; with neither, or
     * before the fragment has a context, the thumbnail is left as the layout set it.
     */
    private void putThumbnail() {
        Context context = getContext();
         if(context!=null){
             RequestBuilder<Bitmap> glide =asBitmap(Glide.with(context));
             if(mediaUri!=null) {
                 glide = glide.load(mediaUri);
                 glide.into(thumbnailView);
             }
             else
             if(path!=null&&!path.isEmpty()){
                 glide = glide.load(Uri.fromFile(new File(path)));
                 glide.into(thumbnailView);
             }
        }
        else{
            Log.d("ShareFragment", "putThumbnail: NULL");
        }
    }
     RequestBuilder<Bitmap> asBitmap(RequestManager requestManager){
        return requestManager.asBitmap();
    }
    /**
     * Calls the fragment's startActivity, which works only while the fragment is attached.
     */
    public SocialMediaScroll.ShareListener shareListener = new SocialMediaScroll.ShareListener(){
        @Override
        public void onShare(String shareType, Intent intent) {
            // A default-built VmPolicy has no checks, so file Uris in the share Intent are not
            // flagged; this replaces the whole process's VM policy.
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(vmPolicy);
            if(shareType == "NormalShare")
                startActivity(Intent.createChooser(intent,"Share"));
            else
            startActivity(intent);
        }
    };

   

    @Override
    public void onDetach() {
        super.onDetach();
        // Later reads of host by the button listeners see null.
        host = null;
    }
}
