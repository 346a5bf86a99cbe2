// Stand-in for androidx.viewbinding.ViewBindings, which no reachable registry serves: only what
// MainActivityBinding calls.
package androidx.viewbinding;

import android.view.View;

public class ViewBindings {
    /** The view with this id below rootView, or null. */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        // This also matches rootView itself, unlike the library, which searches only rootView's
        // children.
        return rootView.findViewById(id);
    }
}
