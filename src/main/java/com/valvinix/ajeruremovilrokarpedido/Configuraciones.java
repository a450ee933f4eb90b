/*
 * Hosts the settings screens as swipeable tabs. It reads the login name and user code from the
 * launching intent. A PagerAdapter, given the fragment manager, the layout's tab count and the
 * login name, receives the print, technical and account fragments with their titles. The TabLayout
 * is then tied to the ViewPager so that tabs and pages follow each other.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class Configuraciones extends AppCompatActivity {

    String user,coduser;
    ViewPager viewPager;
    PagerAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuraciones);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);


        // The launching intent must carry extras; "user" and "coduser" are read from them.
        Bundle parametros = getIntent().getExtras();
        user = parametros.getString("user");
        coduser = parametros.getString("coduser");

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The tab count is taken from the layout's tabs before setupWithViewPager rebuilds them
        // from the adapter.
        adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(),user);

        viewPager.setAdapter(adapter);

        ConfigImpresion config = new ConfigImpresion();
        ConfigTecnicos configtecnico = new ConfigTecnicos();
        ConfigCuenta cuenta = new ConfigCuenta();

        adapter.addFragment(config,"Impresion");
        adapter.addFragment(configtecnico,"Tecnicos");
        adapter.addFragment(cuenta,"Cuentas");
        adapter.notifyDataSetChanged();

        // Rebuilds the tabs from the adapter's pages after all three fragments have been added.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }


                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
}
