/*
 * Stand-in for androidx.fragment:fragment, which only Google's Maven repository serves:
 * the platform's android.app.Fragment plus requireActivity().
 */
package androidx.fragment.app;

import android.app.Activity;

public class Fragment extends android.app.Fragment {

    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }
}
