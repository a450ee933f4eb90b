/*
 * Lists the sales budgets stored in the local SQLite database (table PRESUPUESTOVENTAS), filtered
 * by a typed date and by a spinner choice, and opens a chosen budget in PedidoDetalle. A text
 * watcher masks the date field as DD-MM-YYYY. Every edit resets the spinner and empties the list,
 * so a filter must be picked again after the date changes. Each spinner choice runs one query
 * method, which builds a fresh row list and adapter. A long press stores the row's index in
 * codelim; Modificar and Borrar read that index, parse the budget number back out of the row text
 * and look up its CODPRESUPUESTO.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class HistorialPedido_Detalle extends AppCompatActivity {
    /**
     * Its masked text is compared as plain text against FECHAPRESUPUESTO by the three
     * date-filtered queries, so the stored dates must use the same DD-MM-YYYY form to match.
     */
    private EditText fecha;
    ListView ListViewNoEnviadas;
    /**
     * Each entry reads "number  |  second column  |  total  |  date". Borrar and Modificar parse
     * the number from the text before the first bar, so that layout must be kept.
     */
    ArrayList<String> ListaSQlite;
    /**
     * Replaced every time a query runs. The watcher checks for null because the date can be typed
     * before any filter has been chosen.
     */
    ArrayAdapter adapter;
    private Spinner filtro;
    String Opcion;
    /**
     * Set by Borrar and Modificar from the selected row, and kept as fields between calls.
     */
    String numpresu, codpresu;
    String enviado;
    String MODALIDADPAGO, FECHAPRESUPUESTO, CODCLIENTE, CODVENDEDOR, CODLISTA, GPS_LATITUD, GPS_LONGITUD, nomvenE,
            nomcliE, cantdet, DESCUENTO;
    public Double TOTAL;
    /**
     * Index into ListaSQlite of the long-pressed row, read later by Modificar and Borrar.
     */
    public int codelim;
    /**
     * Cut point in the row text: two characters before the first bar, so the two padding spaces
     * are dropped.
     */
    public int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido_detalle);

        // Formats the typed digits as DD-MM-YYYY while the user writes
        TextWatcher tw = new TextWatcher() {
            // The last text this watcher wrote. Comparing against it skips the re-entrant call
            // that fecha.setText makes below, which would otherwise loop.
            private String current = "";
            // Fills the positions not yet typed. For example, five digits get "YYY" appended.
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 0 is the "   OPCIONES" header, which no switch case handles, so no query
                // runs until the user picks a filter again.
                filtro.setSelection(0);
                // Clearing works through the adapter because each query builds its adapter on the
                // same list object it stores in ListaSQlite.
                ListaSQlite.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                if (!s.toString().equals(current)) {
                    // Keeps digits only, so separators never count. "12-03-2" becomes "12032".
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                    // Cursor position in the masked text: one step per digit, plus one for each
                    // separator already passed. The loop adds one when 2 digits are reached and
                    // one at 4. With 5 digits, sel is 7, just after "12-03-2".
                    int cl = clean.length();
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a separator
                    if (clean.equals(cleanC)) sel--;

                    // Partial input is padded and shown as a template. "12032" becomes "12032YYY",
                    // then "12-03-2YYY".
                    if (clean.length() < 8) {
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        int year = Integer.parseInt(clean.substring(4, 8));

                        // Only complete 8-digit input is corrected. The month is clamped to 1..12,
                        // the year to 1900..2100, and the day is capped at that month's last day.
                        if (mon < 1) {
                            mon = 1;
                        } else if (mon > 12) {
                            mon = 12;
                        }
                        // The day is set to 1 first, so that only the month and year decide
                        // getActualMaximum below.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon - 1);
                        if (year < 1900) {
                            year = 1900;
                        } else if (year > 2100) {
                            year = 2100;
                        }
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                        // %02d never truncates, so the year keeps its four digits. "31022023"
                        // gives day 28 (February 2023), producing "28022023" and then
                        // "28-02-2023".
                        clean = String.format("%02d%02d%02d", day, mon, year);
                    }

                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    // The delete adjustment above can push sel below zero.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    // This fires onTextChanged again, but then the text equals current and nothing
                    // is done.
                    fecha.setText(current);
                    // The masked text is always ten characters, so the cursor is capped there.
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
        };
        fecha = (EditText) findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);
        ListViewNoEnviadas = (ListView) findViewById(R.id.lista);
        ListaSQlite = new ArrayList<String>();
        filtro = (Spinner) findViewById(R.id.filtro);
        // The switch below matches these labels by their exact text, so a change here must also be
        // made in the case labels.
        String[] datos = new String[]{"   OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS", "INICIO - FIN"};
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, datos);
        filtro.setAdapter(adaptador);
        filtro.setSelection(0);

        // Returns true so the long press is consumed and no normal click follows.
        ListViewNoEnviadas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder AccesoAlerta = new AlertDialog.Builder(HistorialPedido_Detalle.this);
                AccesoAlerta.setIcon(android.R.drawable.ic_dialog_alert);
                AccesoAlerta.setMessage("Seleccione: ");
                AccesoAlerta.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        codelim = position;
                    }
                });
                // Records the row and opens it. Modificar reads codelim, so the order of these two
                // lines matters.
                AccesoAlerta.setNegativeButton("Verificar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        codelim = position;
                        Modificar();
                    }
                });

                AccesoAlerta.show();
                return true;
            }
        });

        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Any selection without a case, such as the header, leaves the current list as it
                // is.
                Opcion = filtro.getSelectedItem().toString();
                switch (Opcion) {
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
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Lists every budget whose FECHAPRESUPUESTO equals the typed date. The total shown is
     * TOTALGRAVADA + TOTALIVA - TOTALDESCUENTO. The fourth column must be non-null and at least
     * ten characters long, or substring throws.
     */
    private void Todas() {
        // A new list is built for each query. The adapter is rebuilt on it below, so the list and
        // the adapter stay paired.
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite admin = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase base = admin.getWritableDatabase();
        String Fecha = fecha.getText().toString();
        Cursor ap = base.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO, (TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECHAPRESUPUESTO FROM PRESUPUESTOVENTAS WHERE FECHAPRESUPUESTO = ?", new String[]{Fecha});
        // On an empty result moveToFirst is false, and the view shows an empty list.
        if (ap.moveToFirst()) {
            do {
                ListaSQlite.add(ap.getString(0) + "  |  " + ap.getString(1) + "  |  " + ap.getString(2) + "  |  " + ap.getString(3).substring(0, 10));
            } while (ap.moveToNext());
        }

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        ap.close();
        base.close();
    }

    /**
     * Same as Todas, but restricted to ENVIADO = 1. The fourth column is FECGRA, cut to its first
     * ten characters.
     */
    private void Enviadas() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite admin = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase base = admin.getWritableDatabase();
        String Fecha = fecha.getText().toString();
        Cursor ap = base.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS WHERE ENVIADO = 1 AND FECHAPRESUPUESTO = ?", new String[]{Fecha});
        if (ap.moveToFirst()) {
            do {
                ListaSQlite.add(ap.getString(0) + "  |  " + ap.getString(1) + "  |  " + ap.getString(2) + "  |  " + ap.getString(3).substring(0, 10));
            } while (ap.moveToNext());
        }

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        ap.close();
        base.close();

    }

    /**
     * Same as Enviadas, but restricted to ENVIADO = 0.
     */
    private void NoEnviadas() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite admin = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase base = admin.getWritableDatabase();
        String Fecha = fecha.getText().toString();
        Cursor ap = base.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS WHERE ENVIADO = 0 AND FECHAPRESUPUESTO = ?", new String[]{Fecha});
        if (ap.moveToFirst()) {
            do {
                ListaSQlite.add(ap.getString(0) + "  |  " + ap.getString(1) + "  |  " + ap.getString(2) + "  |  " + ap.getString(3).substring(0, 10));
            } while (ap.moveToNext());
        }

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        ap.close();
        base.close();

    }

    /**
     * Ignores the date and lists every budget. The second column is CANTIDADDETALLE instead of
     * ENVIADO.
     */
    private void InicioFin() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite admin = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase base = admin.getWritableDatabase();
        Cursor ap = base.rawQuery("SELECT NUMPRESUPUESTO, CANTIDADDETALLE,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS", null);
        if (ap.moveToFirst()) {
            do {
                ListaSQlite.add(ap.getString(0) + "  |  " + ap.getString(1) + "  |  " + ap.getString(2) + "  |  " + ap.getString(3).substring(0, 10));
            } while (ap.moveToNext());
        }

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        ap.close();
        base.close();

    }

    /**
     * Takes the budget number from the row at codelim. For "105  |  0  |  ...", the first bar is
     * at index 5, pos is 3, and numpresu is "105". It then deletes that budget's detail rows
     * before its header row.
     */
    public void Borrar() {
        String elemento = ListaSQlite.get(codelim);
        for (int i = 0; i < elemento.length(); i++) {
            if (elemento.charAt(i) == '|') {
                pos = i - 2;
                numpresu = elemento.substring(0, pos);
                break;
            }
        }
        AjerureSQLite admin = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase base = admin.getWritableDatabase();
        // The number is placed into the SQL text as is, not as a bound argument.
        Cursor a = base.rawQuery("SELECT CODPRESUPUESTO FROM PRESUPUESTOVENTAS WHERE NUMPRESUPUESTO = " + numpresu, null);
        if (a.moveToFirst()) {
            codpresu = a.getString(0);
            // Detail rows are removed first, while CODPRESUPUESTO is still known from the header
            // row.
            base.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = " + codpresu);
            base.execSQL("DELETE FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = " + codpresu);
        }
        // The entry leaves the list even when no matching budget was found in the database.
        ListaSQlite.remove(codelim);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        Toast.makeText(this, "Borrado", Toast.LENGTH_SHORT).show();
        a.close();
        base.close();

    }

    /**
     * Reads the header of the budget in the row at codelim, with customer and seller names, and
     * starts PedidoDetalle with those values as extras. It then ends this activity.
     */
    public void Modificar() {
        AjerureSQLite admin = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase base = admin.getWritableDatabase();
        String elemento = ListaSQlite.get(codelim);
        for (int i = 0; i < elemento.length(); i++) {
            if (elemento.charAt(i) == '|') {
                pos = i - 2;
                numpresu = elemento.substring(0, pos);
                break;
            }
        }
        // If no row matches, codpresu and enviado keep whatever values they held before.
        Cursor a = base.rawQuery("SELECT CODPRESUPUESTO, ENVIADO FROM PRESUPUESTOVENTAS WHERE NUMPRESUPUESTO = " + numpresu, null);
        if (a.moveToFirst()) {
            codpresu = a.getString(0);
            enviado = a.getString(1);
        }

        // Reads the row found above by its code and joins the customer and seller tables; a
        // budget whose customer or seller has no matching row is still found, with null names.
        Cursor b = base.rawQuery("SELECT PV.MODALIDADPAGO, PV.FECHAPRESUPUESTO, PV.CODCLIENTE, PV.CODVENDEDOR, PV.CODLISTA, PV.GPS_LATITUD, PV.GPS_LONGITUD, CL.NOMBRE, CL.APELLIDO, VEN.DESVENDEDOR , PV.TOTALGRAVADA, PV.TOTALEXENTA, PV.TOTALIVA, PV.TOTALDESCUENTO, PV.CANTIDADDETALLE FROM PRESUPUESTOVENTAS AS PV LEFT JOIN CLIENTES AS CL ON PV.CODCLIENTE = CL.CODCLIENTE LEFT JOIN VENDEDOR AS VEN ON PV.CODVENDEDOR = VEN.CODVENDEDOR WHERE PV.CODPRESUPUESTO = " + codpresu, null);
        if (b.moveToFirst()) {
            MODALIDADPAGO = b.getString(0);
            FECHAPRESUPUESTO = b.getString(1);
            CODCLIENTE = b.getString(2);
            CODVENDEDOR = b.getString(3);
            CODLISTA = b.getString(4);
            GPS_LATITUD = b.getString(5);
            GPS_LONGITUD = b.getString(6);
            // String concatenation turns a null name part into the text "null".
            nomcliE = b.getString(7) + " " + b.getString(8);
            nomvenE = b.getString(9);
            cantdet = b.getString(14);
            DESCUENTO = b.getString(13);
        }

        // Unlike the list, this total also includes TOTALEXENTA. For example, 100 + 15 + 20 - 5
        // gives 130.
        TOTAL = b.getDouble(10) + b.getDouble(11) + b.getDouble(12) - b.getDouble(13);
        Intent ped = new Intent(this, PedidoDetalle.class);

        ped.putExtra("fecped", FECHAPRESUPUESTO);
        ped.putExtra("codcliE", CODCLIENTE);
        ped.putExtra("codvenE", CODVENDEDOR);
        ped.putExtra("LISTA", CODLISTA);
        ped.putExtra("LAT", GPS_LATITUD);
        ped.putExtra("LON", GPS_LONGITUD);
        ped.putExtra("nomven", nomvenE);
        ped.putExtra("nomcli", nomcliE);
        ped.putExtra("TOTAL", TOTAL);
        ped.putExtra("enviado", enviado);
        ped.putExtra("cantdet", cantdet);
        ped.putExtra("descuento", DESCUENTO);
        // Only a payment mode of 1 counts as cash. Any other mode, empty or null included, is sent
        // as credit.
        if ("1".equals(MODALIDADPAGO)) {
            ped.putExtra("modpag", "CONTADO");
            ped.putExtra("codpag", "1");
        } else {
            ped.putExtra("modpag", "CREDITO");
            ped.putExtra("codpag", "2");
        }
        // Sent with the budget code, so the started activity gets both the edit flag and the row
        // identity.
        ped.putExtra("modificar", "1");
        ped.putExtra("codpresu", codpresu);
        startActivityForResult(ped, 1);

        b.close();
        a.close();
        base.close();
        // Ends this activity once PedidoDetalle has been started, so going back does not return to
        // this list.
        finish();

    }
}
