// Stand-in for androidx.databinding:viewbinding (not served by the registry), which PermissionX needs.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
