/*
 * Lists clients from the local SQLite database for browsing or picking. The "coduso" extra decides
 * what a tap does: 1 opens ClientesDetalle for that client, while any other value returns the
 * client number to the caller as "datos" and closes. When a "numven" extra is present, the list,
 * the count and the search are limited to clients linked to that vendor through CLIENTEVENDEDOR.
 * Typing filters the current adapter in memory, while Enter runs a SQL search that replaces the
 * adapter.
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

public class ClientesActivity extends AppCompatActivity {

    ListView ListViewClientes;
    TextView clientes;
    EditText buscli;
    ArrayAdapter adapter;
    ArrayList<String> ListaSQlite;
    String numcliE;
    /**
     * Read with getInt, so a missing extra gives 0 and takes the returning branch of PasarDatos.
     */
    int coduso;
    /**
     * Null when the caller passed no "numven"; this selects the unrestricted queries everywhere.
     */
    String NUMVENDEDOR;
    private CustomAdapter mCustomAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes);
        Bundle bundle1 = this.getIntent().getExtras();
        coduso = bundle1.getInt("coduso");
        NUMVENDEDOR = bundle1.getString("numven");
        ListViewClientes = (ListView)findViewById(R.id.ListViewClientes);
        buscli = (EditText) findViewById(R.id.buspro);
        clientes = (TextView) findViewById(R.id.clientes);
        // Must run before the adapter is built, since it fills ListaSQlite.
        ConsultarClientes();

        mCustomAdapter =  new CustomAdapter(this, ListaSQlite);
        ListViewClientes.setAdapter(mCustomAdapter);

        buscli.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            // Filters whatever adapter the list holds at that moment, so after an Enter search it
            // narrows the SQL result instead of the full list.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((Filterable) ListViewClientes.getAdapter()).getFilter().filter(s);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        buscli.requestFocus();

        buscli.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    FiltrarClientes();
                    return true;
                } else
                    return false;
            }
        });

        ListViewClientes.setOnItemClickListener(new AdapterView.OnItemClickListener(){ public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows begin with the client number followed by "|"; the text before the first "|",
            // with spaces removed, is the number, e.g. "0123  |  X Y  |  9" gives "0123".
            String selected = (String) ListViewClientes.getItemAtPosition(position);
            int pos = selected.indexOf("|");
            numcliE = selected.substring(0, pos).replace(" ", "");
            PasarDatos();

            }
        });
    }

    private void PasarDatos() {
        if(coduso == 1){// se usa para pasar el codigo seleccionado al detalle del cliente
            Intent activity2Intent = new Intent(this, ClientesDetalle.class);
            activity2Intent.putExtra("numcliE", numcliE);
            startActivity(activity2Intent);
        }else{// se usa para devolver al formulario original con el numero de cliente seleccionado
            Intent intent = new Intent();
            intent.putExtra("datos", numcliE);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void ConsultarClientes() {
        ListaSQlite = new ArrayList<>();
        AjerureSQLite db = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase bd;
        Cursor fila;
        bd = db.getWritableDatabase();
        // The vendor is matched on its trimmed number; the subquery yields its CODVENDEDOR, and
        // only clients joined to it in CLIENTEVENDEDOR are listed.
        if (NUMVENDEDOR == null){
            fila = bd.rawQuery("SELECT RTRIM(C.NUMCLIENTE), RTRIM(C.NOMBRE), RTRIM(C.APELLIDO), RTRIM(C.NUMCEDULA) FROM CLIENTES C ", null);
        }else {
            fila = bd.rawQuery("SELECT RTRIM(C.NUMCLIENTE), RTRIM(C.NOMBRE), RTRIM(C.APELLIDO), RTRIM(C.NUMCEDULA) FROM CLIENTES C " +
                    "INNER JOIN CLIENTEVENDEDOR CV ON C.CODCLIENTE = CV.CODCLIENTE WHERE CV.CODVENDEDOR = (SELECT CODVENDEDOR FROM VENDEDOR" +
                    " WHERE RTRIM(NUMVENDEDOR) = ?)", new String[]{NUMVENDEDOR.trim()});
        }

        if (fila.moveToFirst()) {
            do{
                // Each row holds number, name and surname, then NUMCEDULA, separated by "  |  ",
                // the layout the click handler parses.
                ListaSQlite.add(fila.getString(0) +"  |  "+ fila.getString(1) + " " + fila.getString(2)+"  |  "+fila.getString(3));
            } while (fila.moveToNext());
        }
        fila.close();
        // For a vendor, the count is of its CLIENTEVENDEDOR links rather than of the joined rows
        // listed above.
        if (NUMVENDEDOR == null){
            fila = bd.rawQuery("SELECT COUNT(CODCLIENTE) FROM CLIENTES",null);
        }else {
            fila = bd.rawQuery("SELECT COUNT(CODCLIENTE) FROM CLIENTEVENDEDOR WHERE CODVENDEDOR = (SELECT CODVENDEDOR FROM VENDEDOR" +
                    " WHERE RTRIM(NUMVENDEDOR) = ?)", new String[]{NUMVENDEDOR.trim()});
        }
        if(fila.moveToFirst()){
            clientes.setText("CLIENTES: "+fila.getString(0));
        }
        fila.close();
        bd.close();
    }

    /**
     * The term is matched anywhere in the name, surname or number; an empty term matches every
     * client listed. The plain ArrayAdapter replaces the filterable custom adapter.
     */
    private void FiltrarClientes() {
        ListaSQlite = new ArrayList<>();
        AjerureSQLite db = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase bd;
        Cursor fila;
        bd = db.getWritableDatabase();

        String buscar = buscli.getText().toString();
        // The typed text is wrapped in % wildcards and bound once per column, e.g. "12" becomes
        // "%12%".
        String patron = "%" + buscar + "%";
        // Like the full list, the search keeps to the vendor's clients when "numven" is given.
        if (NUMVENDEDOR == null){
            fila = bd.rawQuery("SELECT RTRIM(NUMCLIENTE), RTRIM(NOMBRE), RTRIM(APELLIDO) FROM CLIENTES WHERE NOMBRE LIKE ?" +
                    " OR APELLIDO LIKE ?" + " OR NUMCLIENTE LIKE ?", new String[]{patron, patron, patron});
        }else {
            fila = bd.rawQuery("SELECT RTRIM(C.NUMCLIENTE), RTRIM(C.NOMBRE), RTRIM(C.APELLIDO) FROM CLIENTES C " +
                    "INNER JOIN CLIENTEVENDEDOR CV ON C.CODCLIENTE = CV.CODCLIENTE WHERE CV.CODVENDEDOR = (SELECT CODVENDEDOR FROM VENDEDOR" +
                    " WHERE RTRIM(NUMVENDEDOR) = ?) AND (C.NOMBRE LIKE ? OR C.APELLIDO LIKE ? OR C.NUMCLIENTE LIKE ?)",
                    new String[]{NUMVENDEDOR.trim(), patron, patron, patron});
        }
        if (fila.moveToFirst()) {
            do {
                // Search rows drop NUMCEDULA but keep the leading number and "|" that the click
                // handler relies on.
                ListaSQlite.add(fila.getString(0) +"  |  "+ fila.getString(1) +" "+ fila.getString(2));
            }while(fila.moveToNext());
        }
        adapter = new ArrayAdapter<>(ClientesActivity.this,
                android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewClientes.setAdapter(adapter);
        fila.close();
        bd.close();
    }
    /**
     * Only delegates, so leaving this way sets no result and CensoActivity's onActivityResult,
     * which needs RESULT_OK, ignores it.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }
}
