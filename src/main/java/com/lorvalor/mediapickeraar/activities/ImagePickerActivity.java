/*
 * Image picker that shows device images in a grid, grouped into folders chosen from a toolbar
 * spinner. `onCreate` loads the images through `MediaSearcher`, groups them with `FolderGrouper`
 * and hands an `ImageListAdapter` to the grid fragment. Selecting an image finishes with
 * `RESULT_OK` and its path, id and size as extras. The up button finishes with `RESULT_CANCELED`.
 * `onDestroy` cancels pending thumbnail loads.
 */
package com.lorvalor.mediapickeraar.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.picker.media.FolderGrouper;
import app.picker.media.MediaFolder;
import app.picker.adapters.ImageListAdapter;
import media.picker.fragment.VideoPickerFragment;
import media.picker.model.ImageItem;
import app.media.MediaSearcher;

import com.dalrelio.raindrop.R;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity {
    private static final String TAG = "ImagePickerActivity";
    public FolderGrouper<ImageItem> folderGroup;
    public ArrayList<MediaFolder<ImageItem>> folders;
    public ImageListAdapter imageAdapter;
    public VideoPickerFragment gridFragment;
    public Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        // Setup the folder group handler.
        getSupportActionBar().setTitle(getResources().getString(R.string.select));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String allFolder=getString(R.string.all);
        folderGroup=new FolderGrouper<>(allFolder);
        // The same list feeds both the grouper and the adapter, so the grid first shows every
        // image.
        List<ImageItem> items=MediaSearcher.listImages(this);
        folderGroup.addItems(items);
        folders=folderGroup.getFolders();

        // Creating image adapter for the grid fragment.
        imageAdapter=new ImageListAdapter(items,this);
        imageAdapter.selectionListener=imageSelectListener;
        // The video grid fragment is reused for images, with its adapter set directly before its
        // view is created. A recreated activity gets the fragment back from the fragment manager.
        FragmentManager fragmentManager = getSupportFragmentManager();
        gridFragment=(VideoPickerFragment) fragmentManager.findFragmentById(R.id.frame_layout);
        if(gridFragment==null){
            gridFragment=new VideoPickerFragment();
            // add the fragment to the layout.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frame_layout,gridFragment);
            fragmentTransaction.commit();
        }
        // Assigned on every `onCreate`, including when the fragment was recovered from the
        // manager, so the grid always uses this activity's adapter.
        gridFragment.adapter=imageAdapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu: ");
        getMenuInflater().inflate(R.menu.mp_toolbar,menu);
        optionsMenu=menu;
        MenuItem item1 = menu.findItem(R.id.mp_toolbar_folderspinner);
        Spinner spinner = (Spinner) item1.getActionView();
        // The spinner position indexes `folders`. The chosen folder's items replace the adapter's
        // list.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                imageAdapter.items=folders.get(index).items;
                imageAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "Nothing slected");
            }
        });
        Log.d(TAG, "updateSpiner: ");
        // Looks up the same spinner menu item again through `optionsMenu`, which was set just
        // above.
        MenuItem item = optionsMenu.findItem(R.id.mp_toolbar_folderspinner);
        Spinner folderSpinner = (Spinner) item.getActionView();
        ArrayList<String> names= folderGroup.getFolderNames();
        // `mp_spinner_item` is used for both the closed spinner and its drop-down rows.
        ArrayAdapter<String> d= new ArrayAdapter<>(this, R.layout.mp_spinner_item,names);
        d.setDropDownViewResource(R.layout.mp_spinner_item);
        folderSpinner.setAdapter(d);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the adapter's outstanding thumbnail loads once the activity is gone.
        imageAdapter.thumbnailLoader.cancelAll();
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id=item.getItemId();
        // The toolbar up button returns `RESULT_CANCELED` with an intent that carries no extras.
        if(id==android.R.id.home){
            // Indicate failure
            Intent intent = new Intent();
            setResult(RESULT_CANCELED,intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The caller reads these extra keys; "id" carries item.id.
     */
    public ImageListAdapter.ImageSelectionListener imageSelectListener = new ImageListAdapter.ImageSelectionListener() {
        @Override
        public void onImageSelected(ImageItem item, Bitmap thumb) {
            // Width and height are passed as extras alongside the path.
            Intent intent = new Intent();
            intent.putExtra("path", item.path);
            intent.putExtra("id", item.id);
            intent.putExtra("width", item.width);
            intent.putExtra("height", item.height);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
