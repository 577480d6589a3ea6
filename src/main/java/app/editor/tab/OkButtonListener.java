package app.editor.tab;

import android.view.View;

import b.m.b.b0;

public class OkButtonListener implements View.OnClickListener {

      /**
       * The tab whose manager each click reaches; fixed at construction.
       */
      public final EditTabFragment tab;
      public OkButtonListener(EditTabFragment tab) {
          this.tab = tab;
      }

      /**
       * The manager is looked up from the tab on every click, not cached.
       */
      @Override
      public void onClick(View v) {
          b0 manager = tab.f().w();
          manager.A(manager.new m(null, -1, 0), false);
      }
}
