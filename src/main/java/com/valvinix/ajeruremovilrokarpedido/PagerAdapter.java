/*
 * Supplies the fragments for a tabbed pager. Tabs are registered with addFragment, which stamps
 * each fragment with the user under the "user" argument; the pager then reads fragments and titles
 * back by position.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    int numTabs;
    String user;
    private final List<Fragment> fragmentos = new ArrayList<>();
    private final List<String> titulos = new ArrayList<>();

    public PagerAdapter(FragmentManager fm, int numTabs, String user) {
        super(fm);
        this.numTabs = numTabs;
        this.user = user;
    }

    public void addFragment(Fragment fragment, String titulo) {
        Bundle parametros = new Bundle();
        parametros.putString("user", user);
        fragment.setArguments(parametros);
        fragmentos.add(fragment);
        titulos.add(titulo);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentos.get(position);
    }

    @Override
    public int getCount() {
        // The count is the constructor's numTabs, not the list size. addFragment must therefore be
        // called numTabs times before the pager asks for pages, or getItem and getPageTitle throw
        // IndexOutOfBoundsException.
        return numTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos.get(position);
    }
}
