/*
 * A DialogFragment whose onCreate only delegates to the support-library parent, adding no
 * behaviour of its own.
 */
package com.quavavo.health.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

public class BottomDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


}
