/*
 * Handles a click on an edit tab's ok button by popping the host activity's fragment back stack,
 * which returns to the previous entry.
 */
package app.editor.tab;

import android.view.View;

import androidx.fragment.app.FragmentManager;

public class OkButtonListener implements View.OnClickListener {

      public final EditTabFragment tab;
      public OkButtonListener(EditTabFragment tab) {
          this.tab = tab;
      }

      @Override
      public void onClick(View v) {
          FragmentManager manager = tab.getActivity().getSupportFragmentManager();
          manager.popBackStack();
      }
}
