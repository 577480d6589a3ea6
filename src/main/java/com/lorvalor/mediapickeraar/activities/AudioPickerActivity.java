/*
 * Audio picker that lists music tracks from MediaStore, newest first, in a vertical animated list,
 * with a folder spinner in the toolbar. `onCreate` queries the tracks, wraps each in a
 * `VideoItem`, groups them with `FolderGrouper` and gives the full list to `AudioListAdapter`. It
 * also creates a `MediaPlayer` that starts playing as soon as it is prepared.
 * `onCreateOptionsMenu` fills the spinner with folder names; picking position i shows
 * `folders.get(i)`, so names and folders are taken to share one order. `onDestroy` stops and
 * releases the player.
 */
package com.lorvalor.mediapickeraar.activities;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.picker.media.FolderGrouper;
import app.picker.media.MediaFolder;
import app.picker.adapters.AudioListAdapter;
import media.picker.model.VideoItem;

import com.dalrelio.raindrop.R;

import java.util.ArrayList;

public class AudioPickerActivity extends AppCompatActivity implements AudioListAdapter.AudioPickerHost {
    private static final String TAG = "AudioPickerActivity";
    // Constants
    public static final int defaultFolderIndex=0;
    // Views
    public RecyclerView recyclerView;

    // Variables
    public AudioListAdapter adapter;
    public ArrayList<MediaFolder<VideoItem>> folders;
    public FolderGrouper<VideoItem> folderGroup;
    public MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);
        recyclerView=findViewById(R.id.act_audiopicker_rcyclerview);
        // Get files
        ArrayList<VideoItem> items = new ArrayList<>();
        // `IS_MUSIC` is projected but never read from the cursor. The selection below filters on
        // it instead.
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.DURATION
        };
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Keeps only rows whose `IS_MUSIC` is nonzero and sorts by `DATE_ADDED` descending.
        // `query` can return null, which the check below covers by leaving `items` empty.
        Cursor c = getContentResolver().query(uri, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.DATE_ADDED+" DESC");
        if (c != null) {
            // `moveToFirst` is false for an empty result, so the loop is skipped and the list
            // starts empty.
            if (c.moveToFirst()) {
                do {
                    VideoItem item = new VideoItem();
                    // VideoItem fields are reused as they stand: id holds the row _ID and
                    // title holds the track title.
                    item.id=c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
                    Log.d("FileSearcher", "searchAudio: "+item.id);
                    item.title=c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    item.path=c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // MediaStore reports `DURATION` in milliseconds; it is read here as an int.
                    item.duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    items.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
        folderGroup=new FolderGrouper<>(getString(R.string.all));
        folderGroup.addItems(items);
        folders= folderGroup.getFolders();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        LayoutAnimationController animationController=AnimationUtils.loadLayoutAnimation(recyclerView.getContext(),R.anim.mp_layout_falldown);
        recyclerView.setLayoutAnimation(animationController);

        // The adapter starts with the full track list. It is replaced only when the spinner
        // reports a selection.
        adapter=new AudioListAdapter(items,this);
        adapter.host=this;
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The prepared listener starts playback as soon as preparation completes, so other code
        // only sets a source and prepares the player. Completion is only logged.
        mediaPlayer=new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "Complete");
            }
        });
        // Makes the fall-down layout animation play on the list's next layout pass.
        recyclerView.scheduleLayoutAnimation();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mp_toolbar,menu);
        MenuItem item = menu.findItem(R.id.mp_toolbar_folderspinner);
        Spinner spinner = (Spinner) item.getActionView();
        ArrayList<String> names= folderGroup.getFolderNames();
        ArrayAdapter<String> d= new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);
        d.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(d);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "Refresh list");
                // Position i of the spinner selects `folders.get(i)`. Its items replace the
                // adapter's list, and the list is then redrawn and re-animated.
                adapter.items=folders.get(i).items;
                adapter.notifyDataSetChanged();
                recyclerView.scheduleLayoutAnimation();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "Nothing slected");
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the player, releases it and clears the field, so the `MediaPlayer` cannot be used
        // after the activity is destroyed.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer=null;
    }
}
