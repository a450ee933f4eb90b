/*
 * Screen of sixteen checkboxes that starts the Sincronizacion activity, passing each box's checked
 * state as a boolean extra. onCreate binds the fields to the layout's views and Sincronizar reads
 * them, so Sincronizar works only after onCreate has run. The extras carry the state at the moment
 * of the call, not later changes.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

public class Sincronizando extends AppCompatActivity {

    /**
     * One field per checkbox in activity_sincronizando; field name, view id and extra key all
     * match, from checkBox1 to checkBox16.
     */
    CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, checkBox8,
            checkBox9, checkBox10, checkBox11, checkBox12, checkBox13, checkBox14, checkBox15, checkBox16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizando);

        // Each id must exist in activity_sincronizando. Otherwise findViewById returns null, and
        // the isChecked call on that field in Sincronizar throws NullPointerException.
        checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
        checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
        checkBox3 = (CheckBox) findViewById(R.id.checkBox3);
        checkBox4 = (CheckBox) findViewById(R.id.checkBox4);
        checkBox5 = (CheckBox) findViewById(R.id.checkBox5);
        checkBox6 = (CheckBox) findViewById(R.id.checkBox6);
        checkBox7 = (CheckBox) findViewById(R.id.checkBox7);
        checkBox8 = (CheckBox) findViewById(R.id.checkBox8);
        checkBox9 = (CheckBox) findViewById(R.id.checkBox9);
        checkBox10 = (CheckBox) findViewById(R.id.checkBox10);
        checkBox11 = (CheckBox) findViewById(R.id.checkBox11);
        checkBox12 = (CheckBox) findViewById(R.id.checkBox12);
        checkBox13 = (CheckBox) findViewById(R.id.checkBox13);
        checkBox14 = (CheckBox) findViewById(R.id.checkBox14);
        checkBox15 = (CheckBox) findViewById(R.id.checkBox15);
        checkBox16 = (CheckBox) findViewById(R.id.checkBox16);
    }

    /**
     * The View argument is not read. All sixteen extras are always sent, so the receiving activity
     * can read every key, and an unchecked box arrives as false rather than being absent.
     */
    public void Sincronizar(View view) {
        Intent intent = new Intent(this, Sincronizacion.class);
        intent.putExtra("checkBox1", checkBox1.isChecked());
        intent.putExtra("checkBox2", checkBox2.isChecked());
        intent.putExtra("checkBox3", checkBox3.isChecked());
        intent.putExtra("checkBox4", checkBox4.isChecked());
        intent.putExtra("checkBox5", checkBox5.isChecked());
        intent.putExtra("checkBox6", checkBox6.isChecked());
        intent.putExtra("checkBox7", checkBox7.isChecked());
        intent.putExtra("checkBox8", checkBox8.isChecked());
        intent.putExtra("checkBox9", checkBox9.isChecked());
        intent.putExtra("checkBox10", checkBox10.isChecked());
        intent.putExtra("checkBox11", checkBox11.isChecked());
        intent.putExtra("checkBox12", checkBox12.isChecked());
        intent.putExtra("checkBox13", checkBox13.isChecked());
        intent.putExtra("checkBox14", checkBox14.isChecked());
        intent.putExtra("checkBox15", checkBox15.isChecked());
        intent.putExtra("checkBox16", checkBox16.isChecked());
        startActivity(intent);
    }
}
