/* Stand-in for the Kiip SDK (a rewards ad service, not rebuilt here): only the members the app calls. */
package me.kiip.sdk;

import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {
    public void showPoptart(Poptart poptart) {
    }
}
