/*
 * Shows a history of sale-budget notifications stored in the local SQLite table
 * NOTIFICACIONPRESUPUESTOVENTA, filtered by a typed date and by sent status. A TextWatcher masks
 * the date field into dd-mm-yyyy form, and a spinner chooses which query fills the ListView. Each
 * query method opens the database through AjerureSQLite, turns every row into one display string,
 * swaps in a new adapter, then closes the cursor and the database. Editing the date puts the
 * spinner back on its placeholder, so the list is only queried again once the user picks a filter
 * again.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;

public class HistorialPedido_Notificacion extends AppCompatActivity {

    private EditText fecha;
    private Spinner filtro;
    ListView ListViewNoEnviadas;
    /**
     * Rebuilt from scratch by every query method, so rows never pile up across filter changes.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    /**
     * Text of the spinner item chosen last; it is what the switch dispatches on.
     */
    String Opcion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido_notificacion);

        TextWatcher tw = new TextWatcher() {

            // Last text this watcher wrote into the field. Comparing against it stops the watcher
            // from reacting to its own setText call.
            private String current = "";
            // Placeholder that fills the positions the user has not typed yet.
            private String ddmmyyyy = "DDMMYYYY";
            // Reused only to find how many days the typed month and year have.
            private Calendar cal = Calendar.getInstance();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the date returns the spinner to the placeholder entry, which runs no
                // query.
                filtro.setSelection(0);
                if (!s.toString().equals(current)) {
                    // Keeps only the digits, so the dashes the mask inserted are not counted as
                    // input.
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                    // The cursor goes after the typed digits plus one position for each dash
                    // already passed. For example, 4 digits "1203" gives sel 4 + 2 = 6, just after
                    // "12-03-".
                    int cl = clean.length();
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Corrige el eliminar
                    if (clean.equals(cleanC)) sel--;

                    // An incomplete date is padded from the placeholder, so "120" becomes
                    // "120MYYYY" and then shows as "12-0M-YYYY".
                    if (clean.length() < 8) {
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {
                        //Limita mes, año y día a valores válidos
                        int dia = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        int year = Integer.parseInt(clean.substring(4, 8));

                        // Month is clamped to 1..12 and year to 1900..2100 before the day is
                        // checked.
                        if (mon < 1) mon = 1;
                        else if (mon > 12) mon = 12;
                        // The day is set to 1 before the month changes, so a calendar left on the
                        // 31st cannot roll over into the next month.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon - 1);
                        if (year < 1900) year = 1900;
                        else if (year > 2100) year = 2100;
                        cal.set(Calendar.YEAR, year);

                        // The day is capped at that month's length. For example, "31022023" gives
                        // February 2023 with 28 days, so the day becomes 28.
                        dia = (dia > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : dia;
                        // Only the first eight digits are read, so any further digits are dropped
                        // and the result is always eight digits.
                        clean = String.format("%02d%02d%02d", dia, mon, year);
                    }

                    // Adds the dashes, giving the ten-character dd-mm-yyyy text that the queries
                    // compare against.
                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    fecha.setText(current);
                    // The cursor is kept within 0 and the text length.
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        fecha = (EditText) findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);



        ListViewNoEnviadas = (ListView) findViewById(R.id.lista);

        filtro = (Spinner) findViewById(R.id.filtro);

        // The first entry is a placeholder with no case in the switch, so selecting it leaves the
        // list as it is.
        String[] opciones = new String[]{"   OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS", "INICIO - FIN"};

        ArrayAdapter adaptador = new ArrayAdapter(this, android.R.layout.simple_spinner_item, opciones);
        filtro.setAdapter(adaptador);


        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Opcion = filtro.getSelectedItem().toString();


                     // Each case rebuilds the list; only "INICIO - FIN" ignores the date field.
                     switch(Opcion){
                         case "TODAS":
                             Todas();
                             break;

                         case "ENVIADAS":
                             Enviadas();
                              break;

                         case "NO ENVIADAS":
                             NoEnviadas();
                             break;

                         case "INICIO - FIN":
                             InicioFin();
                             break;
                     }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    private void Todas(){

        // Lists every notification whose date equals the field text; Enviadas and NoEnviadas
        // repeat this pattern and only add a condition on ENVIADO.
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();

        String Fecha = fecha.getText().toString();

        // This is an exact string match, so a date still holding placeholder letters matches no
        // rows.
        Cursor curBean = BaseDeDatos.rawQuery("SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM " +
                "NOTIFICACIONPRESUPUESTOVENTA WHERE FECHANOTIFICACION = ?", new String[]{Fecha});
        if (curBean.moveToFirst()) {
            do{
                // Each row shows notification, client, seller and the first ten characters of the
                // date, separated by " | ".
                ListaSQlite.add(curBean.getString(0) + "  |  " + curBean.getString(1)+
                        "  |  " + curBean.getString(2) + "  |  " + curBean.getString(3).substring(0, 10));
            }while(curBean.moveToNext());
        }
        // A new adapter is set on each call instead of changing the old one.
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        // The cursor and database are closed after the list is built, because the strings have
        // already been copied out.
        curBean.close();
        BaseDeDatos.close();
    }

    private void Enviadas(){

        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();
        String Fecha = fecha.getText().toString();

        // Same as Todas, but only rows with ENVIADO = 1.
        Cursor curBean = BaseDeDatos.rawQuery("SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM " +
                "NOTIFICACIONPRESUPUESTOVENTA WHERE ENVIADO = 1 AND FECHANOTIFICACION = ?", new String[]{Fecha});
        if (curBean.moveToFirst()) {
            do{
                ListaSQlite.add(curBean.getString(0) + "  |  " + curBean.getString(1)+
                        "  |  " + curBean.getString(2) + "  |  " + curBean.getString(3).substring(0, 10));
            }while(curBean.moveToNext());
        }
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        curBean.close();
        BaseDeDatos.close();
    }

    private void NoEnviadas(){

        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();

        String Fecha = fecha.getText().toString();

        // Same as Todas, but only rows with ENVIADO = 0.
        Cursor curBean = BaseDeDatos.rawQuery("SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM " +
                "NOTIFICACIONPRESUPUESTOVENTA WHERE ENVIADO = 0 AND FECHANOTIFICACION = ?", new String[]{Fecha});
        if (curBean.moveToFirst()) {
            do{
                ListaSQlite.add(curBean.getString(0) + "  |  " + curBean.getString(1)+
                        "  |  " + curBean.getString(2) + "  |  " + curBean.getString(3).substring(0, 10));
            }while(curBean.moveToNext());
        }
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        curBean.close();
        BaseDeDatos.close();
    }

    private void InicioFin(){

        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();

        // No WHERE clause, so every notification is listed whatever the date field holds.
        Cursor curBean = BaseDeDatos.rawQuery("SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM " +
                "NOTIFICACIONPRESUPUESTOVENTA",null);
        if (curBean.moveToFirst()) {
            do{
                ListaSQlite.add(curBean.getString(0) + "  |  " + curBean.getString(1)+
                        "  |  " + curBean.getString(2) + "  |  " + curBean.getString(3).substring(0, 10));
            }while(curBean.moveToNext());
        }
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        curBean.close();
        BaseDeDatos.close();
    }

}
