// Stand-in for androidx.viewbinding.ViewBinding, which no reachable registry serves: only what
// MainActivityBinding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
