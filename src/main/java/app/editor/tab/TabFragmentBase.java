/*
 * Empty Fragment base that EditTabFragment extends.
 */
package app.editor.tab;

import androidx.fragment.app.Fragment;

public class TabFragmentBase extends Fragment {
}
