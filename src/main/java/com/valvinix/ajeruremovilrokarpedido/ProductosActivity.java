/*
 * Lists products from the local SQLite PRODUCTOS table, lets the user narrow the list by typing or
 * by pressing Enter, and turns a tapped row into a barcode. onCreate reads the "coduso" and
 * "stock" extras, fills ListaSQlite through ConsultarProductos and shows it through
 * mCustomAdapter. Enter runs FiltrarProductos, which queries again with a LIKE pattern and
 * replaces the list's adapter; the text watcher filters whichever adapter is current at the time.
 * A tapped row's barcode goes into codbarraE, and PasarDatos either opens ProductosDetalle or
 * returns the barcode to the caller, depending on coduso.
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

public class ProductosActivity extends AppCompatActivity {

    ListView ListViewProductos;
    TextView productos;
    EditText buspro;


    /**
     * Row strings of the form "barcode  |  description", with " | Cant. n" added when stock is 1;
     * each query assigns a new list rather than clearing this one.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;

    private CustomAdapter mCustomAdapter;

    /**
     * 1 makes a tapped product open ProductosDetalle; any other value returns the barcode to the
     * caller as the activity result.
     */
    int coduso;
    String codbarraE;


    /**
     * 1 adds the stock quantity to each row of the initial list; FiltrarProductos never shows it.
     */
    int stock;




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        // getExtras() is null when the starting Intent has no extras, so callers must pass them;
        // getInt yields 0 for a missing key, which selects the return path and hides stock.
        Bundle extras = getIntent().getExtras();
        coduso = extras.getInt("coduso");
        stock = extras.getInt("stock");

        ListViewProductos = (ListView) findViewById(R.id.ListViewProductos);
        buspro = (EditText) findViewById(R.id.buspro);
        productos = (TextView) findViewById(R.id.productos);

        // Must run before the adapter is built, since it creates ListaSQlite and sets the product
        // count label.
        ConsultarProductos();

        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewProductos.setAdapter(mCustomAdapter);



        buspro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ((Filterable) ListViewProductos.getAdapter()).getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        buspro.requestFocus();
        buspro.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent event) {
                // Only the key-down event runs the query, so one Enter press queries once even
                // though the key-up event also arrives here; returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                    // Swaps in a plain ArrayAdapter, which the text watcher then filters.
                    FiltrarProductos();
                    return true;
                }
                return false;
            }
        });
        ListViewProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) ListViewProductos.getItemAtPosition(position);

                // the barcode is the text before the first '|'
                int pri = item.indexOf('|');

                codbarraE = item.substring(0, pri).replace(" ", "");

                PasarDatos();
            }
        });

    }

    private void PasarDatos() {

        if (coduso == 1) {

            Intent MiIntent = new Intent(this, ProductosDetalle.class);
            MiIntent.putExtra("codbarraE", codbarraE);
            // The product list stays open underneath, so leaving the detail screen comes back to
            // it.
            startActivityForResult(MiIntent, 1);

        } else {
            // Hands the barcode back under "datos" and closes, for a caller that started this
            // screen for a result.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos", codbarraE);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

    }


    private void ConsultarProductos() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        Cursor cursorRai;

        // IFNULL turns a missing stock into 0 so the suffix never reads "null"; RTRIM drops
        // trailing padding from code and description.
        String consulta = "SELECT RTRIM(CODIGOBARRA), RTRIM(DESPRODUCTO), IFNULL(CANTIDADSTOCK,0) FROM PRODUCTOS ";

        cursorRai = db.rawQuery(consulta, null);

        if (cursorRai.moveToFirst()) {
            do {

                // Example with stock 1: code "12", description "PAN" and quantity 3 give "12  |
                // PAN | Cant. 3".
                if(stock == 1){
                    ListaSQlite.add(cursorRai.getString(0) + "  |  " + cursorRai.getString(1) + " | Cant. " + cursorRai.getString(2));
                } else {
                    ListaSQlite.add(cursorRai.getString(0) + "  |  " + cursorRai.getString(1));
                }

            } while (cursorRai.moveToNext());
        }

        cursorRai.close();


        // COUNT skips null CODPRODUCTO values, so the label can differ from the number of listed
        // rows.
        cursorRai = db.rawQuery("SELECT COUNT(CODPRODUCTO) FROM PRODUCTOS", null);
        if (cursorRai.moveToFirst()) {
            productos.setText("PRODUCTOS: " + cursorRai.getString(0));
        }
        cursorRai.close();

        db.close();

    }


    private void FiltrarProductos() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        Cursor cursorRai;

        String producto = buspro.getText().toString();

        // The same pattern is bound to both parameters, so the typed text may match anywhere in
        // the description or the barcode; SQLite's LIKE ignores ASCII letter case, and a typed '%'
        // or '_' acts as a wildcard.
        String consulta = "SELECT RTRIM(CODIGOBARRA), RTRIM(DESPRODUCTO) FROM PRODUCTOS WHERE DESPRODUCTO LIKE ?" + " OR CODIGOBARRA LIKE ?";
        // Example: typing "ar" gives "%ar%".
        String patron = "%" + producto + "%";

        cursorRai = db.rawQuery(consulta, new String[]{patron, patron});

        if (cursorRai.moveToFirst()) {
            do {

                ListaSQlite.add(cursorRai.getString(0) + "  |  " + cursorRai.getString(1));

            } while (cursorRai.moveToNext());
        }

        // Replaces mCustomAdapter on the list with a system single-line row layout; these rows
        // never carry stock.
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewProductos.setAdapter(adapter);

        cursorRai.close();

        db.close();

    }


}
