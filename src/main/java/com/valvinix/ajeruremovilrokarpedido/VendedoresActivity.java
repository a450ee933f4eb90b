/*
 * Lists sellers from the local VENDEDOR table, lets the user narrow the list by typing or by
 * pressing Enter, and turns a tapped row into a seller number. onCreate reads "coduso", fills
 * ListaSQlite through ConsultarVendedores and shows it through mCustomAdapter. Enter runs
 * FiltrarVendedores, which queries again with a LIKE pattern and swaps in an ArrayAdapter; the
 * text watcher filters whichever adapter is current. PasarDatos then opens VendedoresDetalle or
 * returns the number to the caller.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class VendedoresActivity extends AppCompatActivity {

    ListView ListViewVendedores;
    TextView vendedores;
    EditText busven;

    /**
     * Rows of the form "number  |  name"; each query assigns a new list instead of clearing this
     * one.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;

    private CustomAdapter mCustomAdapter;
    /**
     * 1 opens the seller's detail screen on a tap; any other value, including 0 from a missing
     * extra, returns the number to the caller.
     */
    int coduso;
    String numvenE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendedores);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        coduso = b.getInt("coduso");

        ListViewVendedores = (ListView) findViewById(R.id.ListViewVendedores);
        busven = (EditText) findViewById(R.id.busven);
        vendedores = (TextView) findViewById(R.id.vendedores);

        // Must run before the adapter is built, since it creates ListaSQlite and sets the seller
        // count label.
        ConsultarVendedores();

        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewVendedores.setAdapter(mCustomAdapter);


        busven.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ((Filterable) ListViewVendedores.getAdapter()).getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        busven.requestFocus();
        busven.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent event) {
                // Checking ACTION_DOWN keeps one Enter press to one query; returning true consumes
                // the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                    // Replaces the adapter with a plain ArrayAdapter, which typing then filters.
                    FiltrarVendedores();
                    return true;
                }
                return false;
            }
        });

        ListViewVendedores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String item = (String) ListViewVendedores.getItemAtPosition(position);

                // the seller number is the text before the first '|'
                int pri = item.indexOf('|');

                numvenE = item.substring(0, pri).replace(" ", "");

                PasarDatos();
            }
        });

    }

    private void PasarDatos() {


        if (coduso == 1) {

            Intent MiIntent = new Intent(this, VendedoresDetalle.class);
            MiIntent.putExtra("numvenE", numvenE);
            // Started without a request code, so the detail screen hands nothing back.
            startActivity(MiIntent);
        } else {

            // Returns the seller number under "datos" and closes this screen.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos", numvenE);
            setResult(RESULT_OK, returnIntent);
            finish();
        }


    }

    private void ConsultarVendedores() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        Cursor cursorRAIC;

        String consulta = "SELECT RTRIM(NUMVENDEDOR), RTRIM(DESVENDEDOR) FROM VENDEDOR";

        cursorRAIC = db.rawQuery(consulta, null);

        if (cursorRAIC.moveToFirst()) {
            do {

                ListaSQlite.add(cursorRAIC.getString(0) + "  |  " + cursorRAIC.getString(1));

            } while (cursorRAIC.moveToNext());
        }

        cursorRAIC.close();
        
        
        // COUNT skips null CODVENDEDOR values, so the label may differ from the listed rows.
        cursorRAIC = db.rawQuery("SELECT COUNT(CODVENDEDOR) FROM VENDEDOR", null);
        if (cursorRAIC.moveToFirst()) {
            vendedores.setText("VENDEDORES: " + cursorRAIC.getString(0));
        }
        cursorRAIC.close();

        db.close();


    }


    private void FiltrarVendedores() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        Cursor cursorRAIC;

        String vendedor = busven.getText().toString();

        // The same pattern is bound to both parameters; SQLite's LIKE ignores ASCII case, and a
        // typed '%' or '_' acts as a wildcard.
        String consulta = "SELECT RTRIM(NUMVENDEDOR), RTRIM(DESVENDEDOR) FROM VENDEDOR WHERE DESVENDEDOR LIKE ?" + " OR NUMVENDEDOR LIKE ?";
        String patron = "%" + vendedor + "%";

        cursorRAIC = db.rawQuery(consulta, new String[]{patron, patron});

        if (cursorRAIC.moveToFirst()) {
            do {

                ListaSQlite.add(cursorRAIC.getString(0) + "  |  " + cursorRAIC.getString(1));

            } while (cursorRAIC.moveToNext());
        }

        // Replaces mCustomAdapter with a system single-line row layout.
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewVendedores.setAdapter(adapter);

        cursorRAIC.close();

        db.close();

    }


}
