/*
 * Shows render progress: it inflates frag_progress, keeps its progress bar and status text in
 * public fields for other code to update, and wires the cancel button. A short tap only shows a
 * toast hint. A long press goes through LongPressCancelListener, which casts listener to
 * RenderActivity.ProgressHost and stops the engine's recording, so listener must be set to such a
 * host before the button is long-pressed.
 */
package app.render.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.analytics.DebugLog;

import com.dalrelio.raindrop.R;

public class ProgressFragment extends Fragment {
    public ProgressListener listener;
    public int counter = 0;
    public TextView statusText;
    public ProgressBar progressBar;


    public interface ProgressListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logTrace("ProgressFrag", "progressFrag OC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_progress, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ProgressFrag", "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("ProgressFrag", "onDestroyView: ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("ProgressFrag", "onDetach: ");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logTrace("ProgressFrag", "progressFrag onActivityCreated");

        // These fields stay null until the view exists, so code that updates progress must wait
        // until onViewCreated has run.
        progressBar = view.findViewById(R.id.progressbar);
        statusText = view.findViewById(R.id.textview);


        Button btn = view.findViewById(R.id.cancel_button);


        btn.setOnLongClickListener(new LongPressCancelListener(this));
        // A tap never cancels; the toast only points the user to the long press.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), getString(R.string.longpress_cancel), Toast.LENGTH_SHORT).show();
            }
        });

    }


}
