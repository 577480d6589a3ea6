/*
 * Lets the user pick media from two pager tabs, one built from MediaSearcher.listVideos and one
 * from MediaSearcher.listImages, each also grouped by FolderGrouper so that a toolbar spinner can
 * switch a tab's adapter to a single folder. Taps on either list end in onItemClickHandler. In
 * single mode it returns a MediaRecord in the "item" extra and finishes. With the "multiple" extra
 * set, it instead appends a tile to selectedList, and the complete button returns that list under
 * "result". A long press on a video opens previewDialog and turns intercept off on the video
 * panel's list, and the next tap or a cancel closes the dialog and turns intercept back on.
 */
package com.lorvalor.mediapickeraar.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.media.MediaSearcher;
import app.picker.media.FolderGrouper;
import app.picker.media.MediaFolder;
import app.picker.media.MediaRecord;
import app.picker.adapters.ImageListAdapter;
import app.picker.adapters.VideoListAdapter;
import media.picker.fragment.VideoPickerFragment;
import media.picker.model.AudioItem;
import media.picker.model.ImageItem;
import media.picker.model.MediaItem;
import media.picker.selected.RemoveClickListener;
import app.picker.tabs.TabSelectedListener;
import app.media.picker.thumbnails.ThumbnailRequest;

import com.google.android.material.tabs.TabLayout;
import com.dalrelio.raindrop.R;
import com.lorvalor.mediapickeraar.views.SelectedVideoList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own VideoActionListener: onCreate sets videoAdapter.listener to this, so
 * video taps and long presses arrive at onVideoSelected and onVideoLongClick below.
 */
public class MediaPickerActivity extends AppCompatActivity
        implements VideoListAdapter.VideoActionListener {


    /**
     * Stays null until onCreateOptionsMenu runs, and updateSpinner returns early while it is null.
     */
    public Menu toolbarMenu;

    /**
     * Read from the "multiple" extra in onCreate, defaulting to false. It decides whether a tap
     * adds a tile to selectedList or finishes the activity with one item.
     */
    public boolean multipleSelect = false;

    /**
     * One dialog is reused for every preview, and each long press sets its content view again.
     */
    public Dialog previewDialog;
    public MediaPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Both panels are VideoPickerFragment instances. MediaPagerAdapter shows videoPanel at page 0
     * and imagePanel at page 1.
     */
    public VideoPickerFragment videoPanel;
    public VideoPickerFragment imagePanel;

    /**
     * Tab 0 is the video tab, whose folder names fill the spinner when the menu is first made.
     */
    public static final int defaultTab = 0;
    public FolderGrouper<AudioItem> videoFolders;
    public FolderGrouper<ImageItem> imageFolders;
    /**
     * Spinner positions come from getFolderNames but are used as indexes into this list, so the
     * two must stay in the same order.
     */
    public ArrayList<MediaFolder<AudioItem>> videoFolderLists;
    public ArrayList<MediaFolder<ImageItem>> imageFolderLists ;

    public VideoListAdapter videoAdapter;
    public ImageListAdapter imageAdapter;

    /**
     * Each tab remembers the folder it last showed, starting at 0, so updateSpinner can restore it
     * when the spinner is refilled.
     */
    public int videoSpinnerPosition = 0;
    public int imageSpinnerPosition = 0;

    public SelectedVideoList selectedList;

    /**
     * Image taps go to the same onItemClickHandler that video taps reach through onVideoSelected.
     */
    public ImageListAdapter.ImageSelectionListener imageClickListener = new ImageListAdapter.ImageSelectionListener() {

        @Override
        public void onImageSelected(ImageItem image, Bitmap bitmap) {
            onItemClickHandler(image,bitmap);
        }
    };

    /**
     * bitmap may be null, in which case the tile's thumbnail is requested through
     * selectedList.thumbnailLoader instead of being set directly.
     */
    public void onItemClickHandler(MediaItem item, Bitmap bitmap){
        // No check is made for an item that is already selected, so tapping the same item again
        // adds a second tile.
        if (multipleSelect) {
            Log.d("MediaPickerActivity", "onItemClickHandler: " + item.id);
            // Inflated with no parent, because its layout params are given when it is added to the
            // container below.
            View view = LayoutInflater.from(selectedList.getContext()).inflate(R.layout.layout_selected_video_item, null);
            ImageView thumbnail = view.findViewById(R.id.thumbnail);
            if (bitmap == null) {
                // No cached thumbnail yet, let the list's loader fetch it
                ThumbnailRequest request = new ThumbnailRequest();
                request.id = item.id;
                request.imageView = thumbnail;
                // Uses the same type codes as the single-pick MediaRecord: 0 for AudioItem and 1
                // for anything else.
                request.mediaType = !(item instanceof AudioItem) ? 1 : 0;
                selectedList.thumbnailLoader.load(request);
            } else {
                thumbnail.setImageBitmap(bitmap);
            }
            TextView title = view.findViewById(R.id.title);
            if (item instanceof AudioItem) {
                // item.duration is treated as milliseconds, and integer division drops the
                // remainder. For example, 3,725,000 ms gives 3725 s, then hours 1, minutes 3725/60
                // % 60 = 2 and seconds 5, shown as "01:02:05".
                int seconds = item.duration / 1000;
                int hours = seconds / 3600;
                int minutes = seconds / 60 % 60;
                int remainingSeconds = seconds % 60;
                title.setText(String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds));
            } else {
                // Any item that is not an AudioItem is cast to ImageItem, and its title becomes,
                // for example, "1920x1080".
                ImageItem image = (ImageItem) item;
                title.setText(image.width + "x" + image.height);
            }
            ImageView deleteButton = view.findViewById(R.id.item_delete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new RemoveClickListener(selectedList));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) selectedList.itemWidth, (int) selectedList.itemHeight);
            selectedList.container.addView(view, params);
            // Tiles are laid out by absolute x, not by the container's layout. items.size() is
            // read before the add below, so it is the new tile's index: the third tile, index 2,
            // goes to x = 2 * itemWidth.
            view.setX(selectedList.items.size() * selectedList.itemWidth);
            // Tags the tile with that same index, stored under the selected-list id as its key.
            view.setTag(R.id.videopicker_selectedlist, selectedList.items.size());
            SelectedVideoList.SelectedItem selected = selectedList.new SelectedItem(item, view);
            selectedList.items.add(selected);
            // The container grows to fit every tile plus 5 dp. For example, with itemWidth 100 px,
            // 3 items and a density of 2, the width is 300 + 10 = 310 px.
            int padding = (int) SelectedVideoList.dpToPx(5.0F, selectedList.getContext());
            selectedList.container.getLayoutParams().width =
                    (int) (selectedList.itemWidth * selectedList.items.size() + padding);
            selectedList.container.requestLayout();
            view.setOnLongClickListener(selectedList.longClickListener);
            view.setOnTouchListener(selectedList.touchListener);
            selectedList.pendingScrollToEnd = true;
        } else {
            // The new MediaRecord passed as the "item" extra holds the id, a type of 0 for
            // AudioItem or 1 otherwise, and the path.
            Intent intent = new Intent();
            // Type 0 for AudioItem and 1 otherwise, sent with id and path. The activity
            // finishes immediately, so there is no way to pick a second item.
            intent.putExtra("item", new MediaRecord(item.id,
                    (item instanceof AudioItem ? 0 : 1), item.path ));
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * what 0 fills the spinner with video folder names, and any other value uses image folder
     * names. A fresh ArrayAdapter is built each time, then the saved position is selected again.
     * Because the item-selected listener only reloads when the position differs from the saved
     * one, restoring it does not reload the list.
     */
    public final void updateSpinner(int what){
        // Before the menu exists there is no spinner to fill. onCreateOptionsMenu calls this
        // itself once it has stored the menu.
        if(toolbarMenu == null) return;
        Log.d("MediaPickerActivity", "updateSpiner: ");
        MenuItem m = toolbarMenu.findItem(R.id.mp_toolbar_folderspinner);
        View v = m.getActionView();
        Spinner s = (Spinner) v;
        ArrayAdapter<String> adapter;
        if( what == 0){ //video
            Log.d("MediaPickerActivity", "updateSpiner: video");
            ArrayList<String> folderNames = videoFolders.getFolderNames();
            adapter = new ArrayAdapter<>(this, R.layout.mp_spinner_item, folderNames);
            adapter.setDropDownViewResource(R.layout.mp_spinner_item);
            s.setAdapter(adapter);
            s.setSelection(videoSpinnerPosition);
        }
        else{
            Log.d("MediaPickerActivity", "updateSpiner: image");
            ArrayList<String> folderNames = imageFolders.getFolderNames();
            adapter = new ArrayAdapter<>(this, R.layout.mp_spinner_item, folderNames);
            adapter.setDropDownViewResource(R.layout.mp_spinner_item);
            s.setAdapter(adapter);
            s.setSelection(imageSpinnerPosition);
        }
    }

    /**
     * Long press opens a looping-free preview that starts playing once prepared, vibrates for 50
     * ms and calls setIntercept(false) on the video panel's list. Closing the preview, by a tap, the
     * back key or a touch outside it, turns intercept back on.
     */
    @Override
    public void onVideoLongClick(AudioItem video) {

        // Initiate dialog
        previewDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.tranparent_gray)));
        // Content is set before show(), and the dialog's views are looked up only after that.
        previewDialog.setContentView(R.layout.mp_dialog_videopreview);
        previewDialog.show();
        TextView filepath = previewDialog.findViewById(R.id.mp_videopv_text);
        TextView resolution = previewDialog.findViewById(R.id.mp_videopv_resolution);
        TextView mime = previewDialog.findViewById(R.id.mp_videopv_mime);
        filepath.setText(video.path);
        resolution.setText(video.resolution);
        mime.setText(video.mimeType);
        final VideoView videoView = previewDialog.findViewById(R.id.mp_videopv_videoView);
        videoView.setVideoPath(video.path);
        // Playback waits until the VideoView has prepared the file.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        // Vibrate
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26. Older devices use the long-duration vibrate call.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(50,VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }

        videoPanel.recyclerView.setIntercept(false);
    }

    @Override
    public void onVideoSelected(AudioItem video,Bitmap bitmap) {

        // While a preview is open, a tap only closes it and selects nothing. cancel() also runs
        // the cancel listener set in onCreate, which sets intercept to true as well.
        if (previewDialog.isShowing()) {

            previewDialog.cancel();
            videoPanel.recyclerView.setIntercept(true);
            return;
        }

        onItemClickHandler(video,bitmap);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);

        Intent intent = getIntent();
        // Read before the selection strip is set up below, which is hidden when this is false.
        multipleSelect = intent.getBooleanExtra("multiple",false);

        getSupportActionBar().setTitle(getResources().getString(R.string.select));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String allFolder = getString(R.string.all);
        videoFolders = new FolderGrouper<>(allFolder);
        imageFolders = new FolderGrouper<>(allFolder);


        // VIDEO
        Log.i("MediaPickerActivity", "Video Picker Activity");

        List<AudioItem> videoList = MediaSearcher.listVideos(this);
        // The adapter below starts with the full list while the spinner position starts at 0, and
        // the grouper's folders are kept for later spinner changes.
        videoFolders.addItems(videoList);
        videoFolderLists = videoFolders.getFolders();

        videoAdapter = new VideoListAdapter(videoList, this);
        videoAdapter.listener = this;
        // A recreated activity gets its panels back from the fragment manager, under the tags the
        // pager adapter gave them; their views are made after onCreate, with the new adapters.
        videoPanel = (VideoPickerFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.itempicker_pager + ":0");
        if (videoPanel == null) videoPanel = new VideoPickerFragment();
        // The adapter is handed over before the pager creates the fragment's view, and this also
        // happens again for a fragment restored by tag.
        videoPanel.adapter = videoAdapter;


        //IMAGE
        Log.i("MediaPickerActivity", "Video Picker Activity");

        List<ImageItem> imageList = MediaSearcher.listImages(this);
        imageFolders.addItems(imageList);
        imageFolderLists = imageFolders.getFolders();

        imageAdapter = new ImageListAdapter(imageList, this);
        imageAdapter.selectionListener = imageClickListener;
        // Page 1 of the same pager holds the image panel.
        imagePanel = (VideoPickerFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.itempicker_pager + ":1");
        if (imagePanel == null) imagePanel = new VideoPickerFragment();
        imagePanel.adapter = imageAdapter;


        // Initiate dialog
        previewDialog = new Dialog(this, R.style.mpVideoPreviewDialog);
        // The lambda reads videoPanel.recyclerView when the dialog is cancelled, not when the
        // listener is set, so it needs the panel's view to exist by then.
        previewDialog.setOnCancelListener(dialog -> videoPanel.recyclerView.setIntercept(true));


        // SELECTED VIDEO LIST

        selectedList = findViewById(R.id.videopicker_selectedlist);
        ImageView completeButton = findViewById(R.id.videopicker_completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection finishes with RESULT_CANCELED and no data. Otherwise the list
                // goes under "result" as a Serializable extra.
                List<MediaRecord> result = selectedList.getList();
                if (result.isEmpty())
                    MediaPickerActivity.this.setResult(RESULT_CANCELED);
                else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("result", (Serializable) result);
                    intent.putExtras(bundle);
                    MediaPickerActivity.this.setResult(RESULT_OK, intent);
                }
                MediaPickerActivity.this.finish();
            }
        });

        // In single mode the strip and button are hidden, since each tap finishes the activity at
        // once.
        if (!multipleSelect) {
            selectedList.setVisibility(View.GONE);
            completeButton.setVisibility(View.GONE);
        }


        Toast.makeText(this, getString(R.string.tap_preview), Toast.LENGTH_LONG).show();
        // PAGER
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.itempicker_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.itempicker_tablayout);

        // Swiping the pager moves the selected tab through TabLayoutOnPageChangeListener, and tab
        // selections are handed to TabSelectedListener.
        TabSelectedListener tabSelectedListener = new TabSelectedListener(this);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        TabLayout.TabLayoutOnPageChangeListener pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(pageChangeListener);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("MediaPickerActivity", "onCreateOptionsMenu: ");
        getMenuInflater().inflate(R.menu.mp_toolbar, menu);
        // Kept so updateSpinner can find the spinner later.
        toolbarMenu = menu;
        MenuItem m = menu.findItem(R.id.mp_toolbar_folderspinner);
        View v = m.getActionView();
        Spinner s = (Spinner) v;
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("MediaPickerActivity", "onItemSelected: "+position+" tab:"+tabLayout.getSelectedTabPosition() );
                // The selected tab decides which adapter the spinner drives. For example, picking
                // position 2 on tab 1 sets imageAdapter.items to imageFolderLists.get(2).items and
                // saves 2. Picking the already saved position does nothing.
                int tab = tabLayout.getSelectedTabPosition();
                if(tab == 0 && videoSpinnerPosition!= position) {
                    // Replaces the adapter's list reference and redraws the whole list.
                    videoAdapter.items = videoFolderLists.get(position).items;
                    videoAdapter.notifyDataSetChanged();
                    videoSpinnerPosition = position;
                }
                if(tab ==1 && imageSpinnerPosition != position) {
                    imageAdapter.items = imageFolderLists.get(position).items;
                    imageAdapter.notifyDataSetChanged();
                    imageSpinnerPosition = position;
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("MediaPickerActivity", "Nothing slected");
            }
        });
        // Fills the spinner for the video tab, the first page shown.
        updateSpinner(defaultTab);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the thumbnail loaders of both adapters and of the selection strip.
        imageAdapter.thumbnailLoader.stop();
        videoAdapter.thumbnailLoader.stop();
        selectedList.thumbnailLoader.stop();
        previewDialog.dismiss();

        // holderCount is static, so it outlives this activity. It is reset so the next instance
        // starts counting from 0.
        VideoListAdapter.holderCount = 0;


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow cancels with an empty intent.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the pager the panels built in onCreate. FragmentPagerAdapter tags the fragments it
     * adds as "android:switcher:<pager id>:<position>", and onCreate uses those tags to find them
     * again.
     */
    public class MediaPagerAdapter extends FragmentPagerAdapter {

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 returns the image panel, and there are always two pages.
            return position == 0 ? videoPanel : imagePanel;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
