/*
 * A video-only picker: videos from MediaSearcher.listVideos fill a three-column grid, and a
 * toolbar spinner switches the adapter to one folder built by FolderGrouper. A tap returns a
 * MediaRecord in the "item" extra and finishes, while with the "multiple" extra set a tap does
 * nothing. A long press opens previewDialog playing the video and turns intercept off on
 * recyclerView. The next tap, or cancelling the dialog, closes it and turns intercept back on.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;

import androidx.appcompat.app.AppCompatActivity;

import app.media.MediaSearcher;
import app.picker.media.DividerItemDecoration;
import app.picker.media.FolderGrouper;
import app.picker.media.MediaFolder;
import app.picker.media.MediaRecord;
import app.picker.adapters.VideoListAdapter;
import media.picker.model.AudioItem;
import media.picker.model.MediaItem;

import com.dalrelio.raindrop.R;
import com.lorvalor.mediapickeraar.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class VideoPickerActivity extends AppCompatActivity {

    /**
     * Set in onCreateOptionsMenu, which also uses it right away to fill the spinner.
     */
    public Menu toolbarMenu;
    public VideoListAdapter videoAdapter;

    /**
     * Read from the "multiple" extra in onCreate. When true, taps return nothing.
     */
    public boolean multipleSelect = false;
    /**
     * Intercept is turned off while a preview is open and back on when it is closed.
     */
    public MyRecyclerView recyclerView;
    public Dialog previewDialog;
    public FolderGrouper<AudioItem> videoFolders;
    /**
     * Spinner positions from getFolderNames are used as indexes into this list, so the two must
     * keep the same order.
     */
    public ArrayList<MediaFolder<AudioItem>> videoFolderLists ;
    /**
     * Starts at 0, the position the spinner first shows, so the first selection event does not
     * reload the list.
     */
    public int spinnerPosition = 0;


    /**
     * This anonymous listener, not the activity, is set as videoAdapter.listener in onCreate.
     */
    public VideoListAdapter.VideoActionListener itemListener = new VideoListAdapter.VideoActionListener(){

        @Override
        public void onVideoLongClick(AudioItem video) {

            // Initiate dialog
            previewDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.tranparent_gray)));
            // The content view is set again for each preview, and the dialog is shown before its
            // views are looked up.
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
            // Playback starts only once the file is prepared.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });

            // Vibrate
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // API 26 and later use VibrationEffect, and older devices use the long-duration call.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50,VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(50);
            }

            // previewDialog's cancel listener turns this back on when the preview closes.
            recyclerView.setIntercept(false);
        }

        @Override
        public void onVideoSelected(AudioItem video, Bitmap bitmap) {

            // A tap while the preview is open only closes it. cancel() also runs the cancel
            // listener, which sets intercept to true too.
            if (previewDialog.isShowing()) {

                previewDialog.cancel();
                recyclerView.setIntercept(true);
                return;
            }

            onItemClickHandler(video);
        }

    };


    /**
     * In multiple mode a tap returns at once, because this activity keeps no selection list.
     */
    public void onItemClickHandler(MediaItem item) {
        if (multipleSelect) {
            return;
        } else {
            Intent intent = new Intent();
            // The type is 0 for AudioItem and 1 for any other item.
            intent.putExtra("item", new MediaRecord(item.id,
                    (item instanceof AudioItem ? 0 : 1), item.path ));
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_picker);

        Intent intent = getIntent();
        multipleSelect = intent.getBooleanExtra("multiple",false);

        getSupportActionBar().setTitle(getResources().getString(R.string.select));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String allFolder = getString(R.string.all);
        videoFolders = new FolderGrouper<>(allFolder);


        List<AudioItem> videoList = MediaSearcher.listVideos(this);
        videoFolders.addItems(videoList);
        videoFolderLists = videoFolders.getFolders();

        videoAdapter = new VideoListAdapter(videoList, this);
        videoAdapter.listener = itemListener;


        // Initiate dialog
        previewDialog = new Dialog(this, R.style.mpVideoPreviewDialog);
        // The lambda reads recyclerView when it runs. It is assigned just below, before any dialog
        // can be cancelled.
        previewDialog.setOnCancelListener(dialog -> recyclerView.setIntercept(true));

        recyclerView = findViewById(R.id.recyclerview);
        // The grid has three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setAdapter(videoAdapter);



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("VideoPickerActivity", "onCreateOptionsMenu: ");
        getMenuInflater().inflate(R.menu.mp_toolbar, menu);
        toolbarMenu = menu;
        MenuItem m = menu.findItem(R.id.mp_toolbar_folderspinner);
        View v = m.getActionView();
        Spinner s = (Spinner) v;
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-selecting the current folder does nothing. Otherwise the adapter's items are
                // replaced with that folder's items and the list is redrawn.
                if(spinnerPosition!= position) {
                    videoAdapter.items = videoFolderLists.get(position).items;
                    videoAdapter.notifyDataSetChanged();
                    spinnerPosition = position;
                }


            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("VideoPickerActivity", "Nothing slected");
            }
        });


        // Fills the spinner here directly. Without a setSelection call it shows its first entry,
        // the same 0 that spinnerPosition starts at.
        Log.d("VideoPickerActivity", "updateSpiner: ");
        MenuItem mi = toolbarMenu.findItem(R.id.mp_toolbar_folderspinner);
        View vi = mi.getActionView();
        Spinner si = (Spinner) vi;
        ArrayAdapter<String> adapter;
        ArrayList<String> folderNames = videoFolders.getFolderNames();
        adapter = new ArrayAdapter<>(this, R.layout.mp_spinner_item, folderNames);
        adapter.setDropDownViewResource(R.layout.mp_spinner_item);
        si.setAdapter(adapter);

        return super.onCreateOptionsMenu(menu);
    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with RESULT_CANCELED and an empty intent.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the preview so the dialog is not left attached to the destroyed activity.
        previewDialog.dismiss();
    }

}
