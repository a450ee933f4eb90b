/*
 * Fragment that only inflates the fragment_politica layout without attaching it to the container,
 * leaving the attach to the fragment manager.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Politica extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_politica, container, false);
    }
}
