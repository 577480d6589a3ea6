package media.picker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.picker.media.DividerItemDecoration;

import com.dalrelio.raindrop.R;
import com.lorvalor.mediapickeraar.MyRecyclerView;

/**
 * Fragment that shows the picker's items in a
 * {@link com.lorvalor.mediapickeraar.MyRecyclerView} grid.
 */
public class VideoPickerFragment extends Fragment {
	
	/**
	 * RecyclerView instance showing the items.
	 */
	public MyRecyclerView recyclerView;
	
	// Adapter instance to display videos in RecyclerView
	public RecyclerView.Adapter adapter;
	
	/**
	 * Attaches fragment's context
	 * @param context Fragment's attaching context
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Create & Return fragment's layout
	 * @param inflater an Inflater
	 * @param container Parent Layout
	 * @param savedInstanceState Bundle contains fragment's saves variables
	 * @return Inflated view for fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_item_recycler, container, false);
		
		// Find recyclerview to bind data
		recyclerView = view.findViewById(R.id.videopicker_recyclerview);
		
		// Use a grid arrangement with 3 columns
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
		
		// Add spacings between each item in recyclerview
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
		
		// Bind adapter to recyclerview
		recyclerView.setAdapter(adapter);
		
		// The adapter field is read only once, in setAdapter above, so it must be set before the
		// view is created; assigning it later does not reach the grid. The view is inflated
		// without attaching it, and the framework adds it to the container.
		return view;
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
