/*
 * Shows an about screen: a fragment whose view is inflated from the acercade layout without being
 * attached to the container.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Acercade extends Fragment  {
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.acercade, container, false);
    }

}
