/*
 * Lists locally stored sales budgets from SQLite, filtered by a date typed into a masked field and
 * by a spinner option, and uploads the unsent ones for that date to a remote database over JDBC.
 * The date watcher rewrites input as dd-MM-yyyy, resets the spinner to its first entry and hides
 * the send button, so after a date change a filter must be picked again. Each filter method
 * rebuilds ListaSQlite and the list adapter. Only NoEnviadas shows the send button, and Enviar
 * reads the same date, uploads each matching header with its lines, then marks it as sent locally.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HistorialPedido_Pedido extends AppCompatActivity {

    private EditText fecha;
    private Spinner filtro;
    public String user;
    String Opcion;
    Button enviar;
    ListView ListViewNoEnviadas;
    ArrayAdapter adapter;
    /**
     * Rows shown in the list, one "a | b | c | d" string per record. Each filter rebuilds it and
     * Enviar clears it, and Enviar tests it for emptiness, so it reflects whichever filter ran
     * last.
     */
    ArrayList<String> ListaSQlite;
    /**
     * Per-row scratch values for Enviar: the header fields are filled from one local header, and
     * the detail fields are overwritten for each of its lines before being copied into the
     * parameter list.
     */
    public String CODPRESUPUESTO, CODPRESUPUESTOFINAL, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, NUMPRESUPUESTOFINAL, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO,
            TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO, LINEANUMERO,
            CANTIDAD, PORCENCOMI, IVA, DESCUENTO, COSTOULTIMO, PRECIOVENTABRUTO, PRECIOVENTALISTA, PRECIOVENTANETO, CANTIDADDETALLE, GPS_LATITUD, GPS_LONGITUD, CODPRODUCTO, CODLISTA, FECHAENVIO;
    /**
     * Read with getDouble, so they are bound as numbers rather than text.
     */
    public double TOTALGRAVADA, TOTALEXENTA, TOTALIVA;
    /**
     * SQL for one upload. Both are reset to empty at the start of each header because the detail
     * text is built up with +=.
     */
    public String sqlCabecera, sqlDetalle;
    /**
     * Supplies the JDBC connection through ConexionBD() and the CONEX flag that Enviar checks
     * right after it.
     */
    MainActivity Main = new MainActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido_pedido);

        //AQUI COMIENZA EL CODIGO DONDE DAMOS FORMATO A LA FECHA Y FILTRAMOS POR ESTA MISMA.
        fecha = (EditText) findViewById(R.id.fecha);
        // The watcher uses filtro and enviar, which are assigned further down, so both must be set
        // before the first text change.
        fecha.addTextChangedListener(new TextWatcher() {
            // Last text the watcher wrote; comparing against it stops the setText call below from
            // reformatting its own output again.
            private String current = "";
            // Pads missing digits: with four digits typed, substring(4) appends "YYYY".
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 0 is the placeholder entry, which matches no case in the selection switch,
                // so the list is not refreshed until the user picks a filter again.
                filtro.setSelection(0);
                enviar.setVisibility(View.INVISIBLE);
                if (!s.toString().equals(current)) {
                    // Keeps only digits: the character class drops everything that is not a digit
                    // or a dot, and the alternative drops dots.
                    String clean = s.toString().replaceAll("[^\\d.]|\\.","");
                    String cleanC = current.replaceAll("[^\\d.]|\\.","");

                    // The cursor goes after the last digit plus one place for each dash already
                    // passed. With 4 digits the loop runs for i = 2 and 4, giving 6, just after
                    // the second dash in "12-03-YYYY".
                    int cl = clean.length();
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a dash
                    if (clean.equals(cleanC)) sel--;

                    // With fewer than eight digits, the mask letters fill the rest so the three
                    // substrings below always exist.
                    if (clean.length() < 8){
                        clean = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day  = Integer.parseInt(clean.substring(0,2));
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int year = Integer.parseInt(clean.substring(4,8));

                        mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                        // The calendar is set to day 1 before the month so that changing the month
                        // cannot roll over from a day the new month lacks. Month is clamped to
                        // 1..12 and year to 1900..2100.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon-1);
                        year = (year<1900)?1900:(year>2100)?2100:year;
                        cal.set(Calendar.YEAR, year);

                        // The day is capped at that month's length for that year, e.g. day 31 with
                        // month 02 in a leap year becomes 29. Digits past the eighth are dropped
                        // because only positions 0 to 8 are read.
                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                        clean = String.format("%02d%02d%02d",day, mon, year);
                    }

                    // Produces the dd-MM-yyyy text that the filter queries compare, as a plain
                    // string, with FECHAPRESUPUESTO.
                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    sel = sel < 0 ? 0 : sel;
                    // current must be set before setText, because setText calls this listener
                    // again at once, and the equality check above is what ends that second call.
                    current = clean;
                    fecha.setText(current);
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //AQUI REFERENCIAMOS LAS VARIABLES.
        enviar = (Button) findViewById(R.id.enviar);
        ListViewNoEnviadas = (ListView) findViewById(R.id.lista);
        filtro = (Spinner) findViewById(R.id.filtro);

        //CREACION DE UN OBJETO TIPO ADAPTADOR
        String[] lisOpciones = {"   OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS", "INICIO - FIN", "NO GUARDADAS"};
        ArrayAdapter<String> miadaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lisOpciones);
        filtro.setAdapter(miadaptador);

        //AQUI FILTRAREMOS DE ACUERDO AL ELEMENTO SELECCIONADO DE FORMA QUE SE MUESTREN LOS PRESUPUESTOS DE ACUERDO A LA NECESIDAD
        filtro.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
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
                   case "NO GUARDADAS":
                       NoGuardadas();
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Lists every budget whose FECHAPRESUPUESTO equals the field text, sent or not, with the
     * budget date in the fourth column.
     */
    private void Todas(){
        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<String>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String FEC = fecha.getText().toString();
        // TOTAL is computed per row as taxed amount plus tax minus discount, e.g. 1000 + 100 - 50
        // = 1050.
        Cursor datos = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO, (TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECHAPRESUPUESTO FROM PRESUPUESTOVENTAS WHERE FECHAPRESUPUESTO = ?", new String[]{FEC});
        // Because of the break, the outer while runs at most once, so it acts as an if. With no
        // rows the list stays empty, and the adapter below still replaces the previous one.
        while (datos.moveToFirst()) {
            do {
                ListaSQlite.add(datos.getString(0) + "  |  " + datos.getString(1) + "  |  " + datos.getString(2) + "  |  " + datos.getString(3));
            } while (datos.moveToNext());
            break;
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        datos.close();
        db.close();
    }//Listar todas las ventas por fecha

    /**
     * Same as Todas, but only rows with ENVIADO = 1, and FECGRA in the fourth column.
     */
    private void Enviadas() {
        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<String>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String FEC = fecha.getText().toString();
        Cursor datos = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS WHERE ENVIADO = 1 AND FECHAPRESUPUESTO = ?", new String[]{FEC});
        while (datos.moveToFirst()) {
            do {
                ListaSQlite.add(datos.getString(0) + "  |  " + datos.getString(1) + "  |  " + datos.getString(2) + "  |  " + datos.getString(3));
            } while (datos.moveToNext());
            break;
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        datos.close();
        db.close();
    }//Listar todas las ventas enviadas por fecha

    /**
     * Unsent rows for the date. This filter shows the send button only when at least one row
     * exists; otherwise the button keeps whatever visibility it had.
     */
    private void NoEnviadas() {
        ListaSQlite = new ArrayList<String>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String FEC = fecha.getText().toString();
        Cursor datos = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS WHERE ENVIADO = 0 AND FECHAPRESUPUESTO = ?", new String[]{FEC});
        while (datos.moveToFirst()) {
            enviar.setVisibility(View.VISIBLE);
            do {
                ListaSQlite.add(datos.getString(0) + "  |  " + datos.getString(1) + "  |  " + datos.getString(2) + "  |  " + datos.getString(3));
            } while (datos.moveToNext());
            break;
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        datos.close();
        db.close();
    }//Listar todas las ventas no enviadas por fecha

    /**
     * Ignores the date field and lists every local budget.
     */
    private void InicioFin() {
        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<String>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        Cursor datos = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS", null);
        while (datos.moveToFirst()) {
            do {
                ListaSQlite.add(datos.getString(0) + "  |  " + datos.getString(1) + "  |  " + datos.getString(2) + "  |  " + datos.getString(3));
            } while (datos.moveToNext());
            break;
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        datos.close();
        db.close();
    } //Listar todas las ventas inicio fin

    /**
     * Reads the NOTIFICACIONPRESUPUESTOVENTA table with no filter and leaves the send button's
     * visibility unchanged.
     */
    private void NoGuardadas() {
        ListaSQlite = new ArrayList<String>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        Cursor datos = db.rawQuery("SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONPRESUPUESTOVENTA", null);
        while (datos.moveToFirst()) {
            do {
                // substring(0,10) needs at least ten characters in FECHANOTIFICACION; a shorter or
                // null value throws here.
                ListaSQlite.add(datos.getString(0) + "  |  " + datos.getString(1) + "  |  " + datos.getString(2) + "  |  " + datos.getString(3).substring(0,10));
            } while (datos.moveToNext());
            break;
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        datos.close();
        db.close();
    }//Metodo para listar todas las ventas sin guardar aun

    /**
     * Uploads the unsent budgets for the field's date one at a time, each in its own transaction
     * on a new connection.
     */
    public void Enviar(View view) {
        // The check uses whatever the last filter put in the list, while the query below reselects
        // unsent rows for the current date on its own.
        if (ListaSQlite.isEmpty()) {
            Toast.makeText(this, "No hay pedidos pendientes", Toast.LENGTH_SHORT).show();
        } else {
            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
            String FEC = fecha.getText().toString();
            Cursor lista = db.rawQuery("select CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO, CODLISTA, GPS_LATITUD, GPS_LONGITUD, FECHAENVIO, CANTIDADDETALLE from PRESUPUESTOVENTAS where ENVIADO = 0 AND FECHAPRESUPUESTO = ?", new String[]{FEC});
            // One connection per header. If CONEX is not 1 after ConexionBD, that header is
            // skipped with a message and the loop goes on to the next one.
            while (lista.moveToNext()) {
                Connection cn = Main.ConexionBD();
                if(Main.CONEX==1){
                    sqlCabecera = "";
                    sqlDetalle = "";
                    CODPRESUPUESTO = lista.getString(0);
                    CODMONEDA = lista.getString(1);
                    CODCOMPROBANTE = lista.getString(2);
                    CODCLIENTE = lista.getString(3);
                    CODVENDEDOR = lista.getString(4);
                    CODSUCURSAL = lista.getString(5);
                    CODUSUARIO = lista.getString(6);
                    CODEMPRESA = lista.getString(7);
                    NUMPRESUPUESTO = lista.getString(8);
                    FECHAPRESUPUESTO = lista.getString(9);
                    PORCENTAJEDESCUENTO = lista.getString(10);
                    TOTALEXENTA = lista.getDouble(11);
                    TOTALGRAVADA = lista.getDouble(12);
                    TOTALIVA = lista.getDouble(13);
                    TOTALDESCUENTO = lista.getString(14);
                    COTIZACION1 = lista.getString(15);
                    COTIZACION2 = lista.getString(16);
                    MODALIDADPAGO = lista.getString(17);
                    TIPOVENTA = lista.getString(18);
                    TIPOPRECIO = lista.getString(19);
                    ESTADO = lista.getString(20);
                    FECGRA = lista.getString(21);
                    FECHAAUTORI = lista.getString(22);
                    USUAUTORI = lista.getString(23);
                    // Index 24 (DIRENVIO) is not read, because the insert sends NULL in that
                    // column. Index 28 is also not read, because FECHAENVIO is set to the device's
                    // current time below.
                    CODLISTA = lista.getString(25);
                    GPS_LATITUD = lista.getString(26);
                    GPS_LONGITUD = lista.getString(27);
                    FECHAENVIO = new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss").format(new Date());
                    CANTIDADDETALLE = lista.getString(29);
                    try {
                        cn.setAutoCommit(false); // the header and its lines are kept together or not at all
                        List<Object> parametros = new ArrayList<Object>();
                        // Server-side batch: the new code and the new number are each MAX + 1
                        // among rows with CODCOMPROBANTE 18, the header uses them in place of the
                        // local values, and the final SELECT returns the number. The header has 27
                        // placeholders, with DIRENVIO as a literal NULL.
                        sqlCabecera += "DECLARE @CODIGO AS NUMERIC(18) DECLARE @NUMERO AS NUMERIC(18) "+
                                "\nBEGIN " +
                                "\n       SET @CODIGO = (SELECT ISNULL(MAX(CODPRESUPUESTO), 0) + 1 FROM PRESUPUESTOVENTAS WHERE CODCOMPROBANTE = 18) " +
                                "\n       SET @NUMERO = (SELECT ISNULL(MAX(NUMPRESUPUESTO), 0) + 1 FROM PRESUPUESTOVENTAS WHERE CODCOMPROBANTE = 18) " +
                                "\nEND " +
                                "\nINSERT into PRESUPUESTOVENTAS (CODPRESUPUESTO,CODMONEDA,CODCOMPROBANTE,CODCLIENTE,CODVENDEDOR,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMPRESUPUESTO,FECHAPRESUPUESTO,PORCENTAJEDESCUENTO,TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2,MODALIDADPAGO,TIPOVENTA,TIPOPRECIO,ESTADO,FECGRA,FECHAAUTORI,USUAUTORI,DIRENVIO,CODLISTA,GPS_LATITUD,GPS_LONGITUD,FECHAENVIO,CANTIDADDETALLE) values ( " +
                                "@CODIGO,?,?,?,?,?,?,?, @NUMERO, " +
                                "?,?,?,?," +
                                "?,?,?,?,?," +
                                "?,?,?,?," +
                                "?,?,NULL,?,?,?,?,?) " +
                                "\n SELECT @NUMERO AS NUMVENTA";
                        // The order must match the placeholders from left to right. addAll stores
                        // the current references, so reassigning CODMONEDA for each line later
                        // does not change the header value already in the list.
                        Collections.addAll(parametros, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA,
                                FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, TOTALEXENTA, TOTALGRAVADA,
                                TOTALIVA, TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO,
                                TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA,
                                FECHAAUTORI, USUAUTORI, CODLISTA, GPS_LATITUD, GPS_LONGITUD, FECHAENVIO, CANTIDADDETALLE);

                        // Lines are found by the local CODPRESUPUESTO. On the server each line
                        // gets @CODIGO instead, which links it to the header inserted in the same
                        // batch.
                        Cursor cur = db.rawQuery("select CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO,CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI from PRESUPUESTOVENTASDETALLE where CODPRESUPUESTO = ?", new String[]{CODPRESUPUESTO});
                        while (cur.moveToNext()) {
                            CODPRODUCTO = cur.getString(0);
                            LINEANUMERO = cur.getString(2);
                            CODMONEDA = cur.getString(3);
                            CANTIDAD = cur.getString(4);
                            PRECIOVENTABRUTO = cur.getString(5);
                            PRECIOVENTANETO = cur.getString(6);
                            PRECIOVENTALISTA = cur.getString(7);
                            COSTOULTIMO = cur.getString(8);
                            IVA = cur.getString(9);
                            DESCUENTO = cur.getString(10);
                            PORCENCOMI = cur.getString(11);
                            // Each line adds 11 placeholders, so a header with 3 lines binds 27 +
                            // 33 = 60 parameters.
                            sqlDetalle += "\n\nINSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO,CODPRESUPUESTO,CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI, LINEANUMERO)VALUES(" +
                                    "?, @CODIGO,?,?," +
                                    "?,?,?,?" +
                                    ",?,?,?,?)";
                            Collections.addAll(parametros, CODPRODUCTO, CODMONEDA, CANTIDAD,
                                    PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA, COSTOULTIMO,
                                    IVA, DESCUENTO, PORCENCOMI, LINEANUMERO);
                        }
                        cur.close();
                        // The header and all its lines go out as one statement, so parameter
                        // indexes run on without a break across them.
                        PreparedStatement Sentencia = cn.prepareStatement(sqlCabecera + sqlDetalle);
                        asignarParametros(Sentencia, parametros);
                        // The first result set is the NUMVENTA row from the SELECT that follows
                        // the header insert.
                        ResultSet Registro = Sentencia.executeQuery();
                        while (Registro.next()) {
                            // Only the first row is handled; the break below leaves the loop after
                            // the commit.
                            NUMPRESUPUESTOFINAL = Registro.getString("NUMVENTA");
                            while (Sentencia.getMoreResults() || Sentencia.getUpdateCount() != -1); // the lines come after the number: a failing one throws here
                            cn.commit();
                            //ACTUALIZA PEDIDOS
                            ContentValues dato = new ContentValues();
                            // The local row takes the server-assigned number and is flagged as
                            // sent, so later queries with ENVIADO = 0 no longer select it.
                            dato.put("NUMPRESUPUESTO", NUMPRESUPUESTOFINAL);
                            dato.put("ENVIADO", "1");
                            dato.put("FECHAENVIO", FECHAENVIO);
                            db.update("PRESUPUESTOVENTAS", dato, "CODPRESUPUESTO=?", new String[]{CODPRESUPUESTO});
                            Toast.makeText(getApplicationContext(), "PEDIDO ENVIADO !", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Runs after every header, whether or not a number came back, and empties
                        // the list on screen.
                        enviar.setVisibility(View.INVISIBLE);
                        ListaSQlite.clear();
                        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListaSQlite);
                        ListViewNoEnviadas.setAdapter(adapter);
                        Registro.close();
                        Sentencia.close();
                    } catch (SQLException fe) {
                        // An SQLException before the commit leaves this header unsent locally, so
                        // the next send picks it up again.
                        Toast.makeText(getApplicationContext(), fe.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    MainActivity.cerrar(cn); // statement and result set with it; what was not committed is rolled back
                }else{ Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR PEDIDO, NO SE ENCUENTRA CONEXIÓN!", Toast.LENGTH_SHORT).show();}
            }
            lista.close();
            db.close();
        }
    }

    /**
     * Binds values to positions 1..n in list order. A null is sent as a VARCHAR null, and strings
     * and boxed doubles go through setObject.
     */
    private static void asignarParametros(PreparedStatement sentencia, List<Object> valores) throws SQLException {
        for (int i = 0; i < valores.size(); i++) {
            Object valor = valores.get(i);
            if (valor == null) {
                sentencia.setNull(i + 1, Types.VARCHAR);
            } else {
                sentencia.setObject(i + 1, valor);
            }
        }
    }
}
