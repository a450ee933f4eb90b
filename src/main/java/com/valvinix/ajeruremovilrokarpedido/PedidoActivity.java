/*
 * Runs an order-header screen: the user enters a seller number and a client number, each is looked
 * up in the local SQLite database, and the matching names and client details are shown. While the
 * screen is open, a location listener writes each new fix into the latitude and longitude views.
 * The name views hold "..." whenever their number has not been resolved, because any edit of a
 * number field resets them, and saving is refused while either still shows it. Saving warns when a
 * credit sale is chosen for a client without credit, then asks whether the order was taken. Yes
 * opens PedidoDetalle with the header values; no records a non-order notification locally, and
 * also on the remote database when Main reports a connection.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PedidoActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Exactly one of these decides the payment mode sent to PedidoDetalle; when contado is not
     * checked the order is sent as credit.
     */
    private RadioButton contado, credito;
    private EditText codven, codcli;
    /**
     * In nomven and nomcli the text "..." marks an unresolved lookup; GuardarCabecera and
     * ConsultaVendedor test for it.
     */
    private TextView nomven, nomcli, dir, lat, lon, user, fecped,tipo,ruc,direccion,telefono;
    /**
     * Filled by the two lookups and read later when the detail screen is opened or a notification
     * row is written, so they describe the last successful lookup.
     */
    public String codvenE, codcliE, CODCLIENTE, CODRUTA, CODLISTA, CODVENDEDOR, FECHANOTIFICACION;
    public String  FECGRA;
    public String CODNOTIFICACION,CODTIPONOTIFICACION,CODEMPRESA,CODUSUARIO, GPS_LATITUD,GPS_LONGITUD;
    /**
     * Used first as the row count that sizes the reason list, then reset and reused as the fill
     * index.
     */
    int conteo;
    /**
     * Created on the first locationStart call and kept, so later calls and onDestroy work on the
     * same listener.
     */
    Localizacion Local;


    /**
     * Built with new rather than started as an activity; only its ConexionBD() method and its
     * CONEX value are used here.
     */
    MainActivity Main = new MainActivity();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);

        contado = (RadioButton) findViewById(R.id.contado);
        credito=(RadioButton)findViewById(R.id.credito);
        codven=(EditText)findViewById(R.id.codven);
        codcli=(EditText)findViewById(R.id.codcli);
        dir=(TextView)findViewById(R.id.dir);
        user=(TextView)findViewById(R.id.user);
        lat=(TextView)findViewById(R.id.lat);
        lon=(TextView)findViewById(R.id.lon);
        fecped=(TextView)findViewById(R.id.fecped);
        nomven=(TextView)findViewById(R.id.nomven);
        nomcli=(TextView)findViewById(R.id.nomcli);
        tipo=(TextView)findViewById(R.id.tipo);
        ruc=(TextView)findViewById(R.id.ruc);
        direccion=(TextView)findViewById(R.id.direccion);
        telefono=(TextView)findViewById(R.id.telefono);

        // Assumes the launching Intent carries extras; getExtras() returns null when it has none.
        Bundle bundle =this.getIntent().getExtras();//Recibimos el Bundle del Intent

        // Only when both the user code and name arrive is the seller filled in from the user code
        // and looked up at once.
        if (bundle.getString("coduser")!=null && bundle.getString("user")!=null ) {

            user.setText(bundle.getString("user"));
            CODVENDEDOR = bundle.getString("coduser");
            codven.setText(CODVENDEDOR);
            ConsultaVendedor();

        }
        // Day-month-year with two-digit day and month, the same pattern later stored in
        // FECHANOTIFICACION.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date();
        final String FECHA= dateFormat.format(date);

        // Starts location updates as soon as the screen opens; this may open location settings or
        // ask for permission first.
        locationStart();

        fecped.setText(FECHA);

        // Puts the cursor on the seller field when no seller was preset, otherwise on the client
        // field.
        if(codven.getText().toString().equals("")){
            codven.requestFocus();

        }else{
            codcli.requestFocus();
        }
        //Muestra el teclado al abrir el Activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        // Enter on key down runs the seller lookup and consumes the event; the key-up event and
        // every other key return false and keep their default handling.
        codven.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)&&(i == KeyEvent.KEYCODE_ENTER)) {
                    ConsultaVendedor();
                    return true;
                }
                return false;
            }
        });

        // Same Enter handling for the client number, running ConsultaCliente.
        codcli.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)&&(i == KeyEvent.KEYCODE_ENTER)) {
                    ConsultaCliente();
                    return true;
                }
                return false;
            }
        });

        // Any change to the client number resets the client name to "...", so a number edited
        // after its lookup cannot be saved until it is looked up again.
        TextWatcher cliWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Also fires when a lookup clears the field or a picker result is written into it.
                nomcli.setText("...");

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        codcli.addTextChangedListener(cliWatcher);

        // Same reset for the seller name whenever the seller number changes.
        TextWatcher venWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                nomven.setText("...");        }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        codven.addTextChangedListener(venWatcher);

    }



    /**
     * Request code 1 comes back from the seller picker and 2 from the client picker; both return
     * the chosen number in the "datos" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1){
            if(resultCode== Activity.RESULT_OK){
                String result = data.getStringExtra("datos");
                // The number is written before the lookup, so the watcher's "..." reset happens
                // first and the lookup then sets the real name.
                codven.setText(result);
                ConsultaVendedor();
            }
        }

        if (requestCode == 2){
            if(resultCode== Activity.RESULT_OK){
                String result = data.getStringExtra("datos");
                codcli.setText(result);
                ConsultaCliente();
            }
        }//fin del activity result
    }

    /**
     * An empty seller field opens VendedoresActivity as a picker (result code 1); otherwise the
     * typed number is looked up locally.
     */
    public void ConsultaVendedor(){
        if(codven.getText().toString().equals("")){
            Intent i= new Intent(this,VendedoresActivity.class);
            i.putExtra("coduso",2);
            startActivityForResult(i, 1);

        }else{
            // Each lookup opens its own helper and database and closes both before returning.
            final SQLiteDatabase db= new AjerureSQLite(getApplicationContext()).getWritableDatabase();

            String numven= codven.getText().toString();

            // Only the stored number is right-trimmed; the typed text is compared unchanged, so
            // trailing spaces typed by the user make the lookup fail.
            Cursor fila =db.rawQuery("select CODVENDEDOR, NUMVENDEDOR, RTRIM(DESVENDEDOR) from VENDEDOR where RTRIM(NUMVENDEDOR)=?", new String[]{numven});
            if(fila.moveToFirst()){
                // The seller's internal code goes to both fields: codvenE is sent to the detail
                // screen, CODVENDEDOR to the notification rows.
                codvenE=CODVENDEDOR=fila.getString(0);
                nomven.setText(fila.getString(2));

                //OBTENIENDO LAS COORDENADAS DEL GPS//
                if( (!nomven.getText().toString().equals("...")) && ( !nomcli.getText().toString().equals("...")) &&(!codcli.getText().toString().equals("")) && (!codven.getText().toString().equals("")) ){

                    Toast.makeText(this, "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                    locationStart();
                }
            }else{
                // A failed lookup clears the number, which also resets the name through the
                // watcher.
                codven.setText("");
                nomven.setText("...");
                Toast.makeText(this, "No existe Vendedor con el codigo ingresado", Toast.LENGTH_SHORT).show();

            }
            fila.close();
            db.close();
        }

    }

    /**
     * An empty client field opens ClientesActivity (result code 2) and passes the trimmed seller
     * number as numven.
     */
    public void ConsultaCliente(){
        if(codcli.getText().toString().equals("")){
            Intent i= new Intent(this,ClientesActivity.class);
            i.putExtra("coduso",2);
            i.putExtra("numven",codven.getText().toString().trim());
            startActivityForResult(i, 2);

        }else{
            final SQLiteDatabase db= new AjerureSQLite(getApplicationContext()).getWritableDatabase();

            String numcli= codcli.getText().toString();

            // Columns: 0 first name, 1 last name, 2 client type, 3 RUC, 4 address, 5 phone, 6 list
            // code, 7 client code, 8 route, 9 list description ('' when the list has none). The
            // join with TIPOCLIENTE means a client whose type code has no match is reported as not
            // found.
            Cursor fila =db.rawQuery("select RTRIM(CLI.NOMBRE), RTRIM(CLI.APELLIDO), RTRIM(TIP.DESTIPOCLIENTE), CLI.RUC, RTRIM(CLI.DIRECCION), RTRIM(CLI.TELEFONO), CLI.CODLISTA, CLI.CODCLIENTE, CLI.CODRUTA, (SELECT IFNULL(DESLISTA,'') FROM TIPOLISTA WHERE CODLISTA = CLI.CODLISTA)  from CLIENTES CLI, TIPOCLIENTE TIP where CLI.CODTIPOCLIENTE=TIP.CODTIPOCLIENTE AND RTRIM(CLI.NUMCLIENTE)=?", new String[]{numcli});
            if(fila.moveToFirst()){
                nomcli.setText(fila.getString(0)+" "+fila.getString(1));
                // The tipo view gets column 9, the price-list description.
                tipo.setText(fila.getString(9));
                ruc.setText(fila.getString(3));
                direccion.setText(fila.getString(4));
                telefono.setText(fila.getString(5));
                CODLISTA=fila.getString(6);
                // The internal client code feeds both the detail screen (codcliE) and the
                // notification rows (CODCLIENTE).
                codcliE=CODCLIENTE=fila.getString(7);
                CODRUTA=fila.getString(8);

            }else{
                codcli.setText("");
                nomcli.setText("...");
                Toast.makeText(this, "No existe Cliente con el codigo ingresado", Toast.LENGTH_SHORT).show();

            }
            fila.close();
            db.close();
        }
    }

    /**
     * Bound to a view click. Both numbers are required and must be looked up; it then asks whether
     * the order was taken and branches to the detail screen or to a notification.
     */
    public void GuardarCabecera(View v){

        // Both numbers must be filled and both names resolved, that is, not showing "...".
        if((!codcli.getText().toString().equals(""))&&(!codven.getText().toString().equals(""))&&(!nomcli.getText().toString().equals("..."))&&(!nomven.getText().toString().equals("...")) ) {

            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

            String numcli = codcli.getText().toString();
            // Like the lookup above, this matches on RTRIM(NUMCLIENTE).
            Cursor fila = db.rawQuery("SELECT LIMCREDITO FROM CLIENTES WHERE RTRIM(NUMCLIENTE) = ?", new String[]{numcli});

            if (fila.moveToFirst()) {

                double limcredito = fila.getDouble(0);
                // A limit of zero or less with credit chosen only shows a warning; the dialog
                // below still opens and credit can still be sent.
                if (limcredito <= 0 && credito.isChecked()) {
                    Toast.makeText(this, "Este cliente no tiene crédito disponible", Toast.LENGTH_LONG).show();

                }
            }



            // The dialog is asynchronous: show() returns at once and each button runs its listener
            // later.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_menu_help);
            builder.setMessage("Pudo realizar el pedido ?");
            builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Carries the header to the detail screen; LAT and LON are whatever text the
                    // coordinate views hold at the moment of the click.
                    Intent I = new Intent(PedidoActivity.this, PedidoDetalle.class);

                    I.putExtra("codvenE", codvenE);
                    I.putExtra("codcliE", codcliE);
                    I.putExtra("nomven", nomven.getText().toString());
                    I.putExtra("nomcli", nomcli.getText().toString());
                    I.putExtra("fecped", fecped.getText().toString());
                    I.putExtra("LISTA", CODLISTA);
                    I.putExtra("ruta", CODRUTA);
                    I.putExtra("LAT", lat.getText().toString());
                    I.putExtra("LON", lon.getText().toString());


                    // Contado maps to mode CONTADO with code "1"; any other state maps to CREDITO
                    // with code "2".
                    if (contado.isChecked()) {
                        I.putExtra("modpag", "CONTADO");
                        I.putExtra("codpag", "1");
                    } else {
                        I.putExtra("modpag", "CREDITO");
                        I.putExtra("codpag", "2");
                    }
                    // "0" marks a new order rather than an edit of an existing one.
                    I.putExtra("modificar", "0");
                    startActivity(I);
                    // The header screen is closed, so going back from the detail screen does not
                    // return here.
                    finish();

                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A "no" answer records the reason instead of opening the detail screen.
                    NotificacionPedido();
                }
            });  // FIN DE LA ACCION DEL NO


            builder.show();


            // Closing here is fine because the button listeners use neither this cursor nor this
            // database.
            fila.close();
            db.close();
        }else{
            Toast.makeText(this,"Hay parametros vacios",Toast.LENGTH_SHORT).show();
        }
    }//FIN DE GUARDAR CABECERA

    /**
     * Lists the notification reasons, and the chosen one becomes a notification row for the
     * current seller and client. With Main reporting a connection, the row is also inserted
     * remotely and then marked sent; without one, it is kept locally with ENVIADO "0".
     */
    private void NotificacionPedido() {
        conteo=0;
        final SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        Cursor cTipos = db.rawQuery("SELECT count(CODTIPONOTIFICACION) FROM TIPONOTIFICACION",null);
        cTipos.moveToFirst();
        // The array is sized from a count query and filled from a second query over the same
        // table.
        final CharSequence[] items = new CharSequence[conteo=cTipos.getInt(0)];
        conteo=0;
        Cursor cLista =  db.rawQuery("select RTRIM(NUMTIPONOTIFICACION), RTRIM(DESTIPONOTIFICACION) from TIPONOTIFICACION",null);
        while (cLista.moveToNext()){
            // Each entry is "NUMBER | DESCRIPTION", which the click handler splits again.
            items[conteo]= cLista.getString(0)+" | "+cLista.getString(1);
            conteo=conteo+1;
        }
        cTipos.close();
        cLista.close();
        db.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccione el motivo:").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Takes the text before the first '|' minus the single space in front of it: for
                // "03 | VISITA" the bar is at index 3 and subSequence(0, 2) gives "03".
                for(int j=0;j<items[which].length();j++){
                    if(items[which].charAt(j)=='|'){
                        CODTIPONOTIFICACION= (String) items[which].subSequence(0, j-1);
                        break;
                    }
                }

                final SQLiteDatabase db= new AjerureSQLite(getApplicationContext()).getWritableDatabase();

                ContentValues registro = new ContentValues(); //PARA ENCABEZADO
                // User and company codes are fixed at "1" for every notification.
                CODUSUARIO="1";
                CODEMPRESA="1";
                GPS_LATITUD=lat.getText().toString();
                GPS_LONGITUD=lon.getText().toString();

                // FECGRA records date and time; FECHANOTIFICACION below keeps only the date.
                DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                Date date = new Date();
                FECGRA= dateFormat.format(date);

                // Converts the chosen reason number into its internal code; with no matching row
                // the number itself is kept and stored.
                Cursor fila=db.rawQuery("SELECT CODTIPONOTIFICACION FROM TIPONOTIFICACION WHERE RTRIM(NUMTIPONOTIFICACION) = '"+CODTIPONOTIFICACION+"'",null);
                if(fila.moveToFirst()){
                    CODTIPONOTIFICACION=fila.getString(0);
                }
                fila.close();



                // Called once so that CONEX is set before the check; the query and the insert each
                // use the Connection returned by a further call.
                Main.ConexionBD();
                if(Main.CONEX==1) {

                    try {
                        Connection cn=Main.ConexionBD();
                        Statement stmt = cn.createStatement();
                        ResultSet rs = stmt.executeQuery(

                                "select max(CODNOTIFICACION) as MAXCOD from NOTIFICACIONPRESUPUESTOVENTA"



                        );

                        if(rs.next()){
                            // The new key is the server maximum plus one (1 on an empty table,
                            // whose NULL maximum getInt reads as 0).
                            CODNOTIFICACION= String.valueOf(rs.getInt("MAXCOD")+1);


                            registro.put("CODNOTIFICACION", CODNOTIFICACION);

                            registro.put("CODTIPONOTIFICACION", CODTIPONOTIFICACION);
                            registro.put("CODVENDEDOR", CODVENDEDOR);
                            registro.put("CODCLIENTE", CODCLIENTE);
                            registro.put("CODUSUARIO", CODUSUARIO);
                            registro.put("CODEMPRESA", CODEMPRESA);
                            registro.put("GPS_LATITUD", GPS_LATITUD);
                            registro.put("GPS_LONGITUD", GPS_LONGITUD);

                            registro.put("FECGRA", FECGRA);

                            registro.put("ENVIADO", "0");

                            // The local copy is written first with ENVIADO "0", so if the remote
                            // insert throws, the row stays unsent. insert returns the new rowid,
                            // or -1 when it fails.
                            long nuevo = db.insert("NOTIFICACIONPRESUPUESTOVENTA", null, registro);



                            //ENVIA INMEDIATAMENTE Y DE MANERA SIMULTANEA

                            DateFormat dateFormatNotificacion = new SimpleDateFormat("dd-MM-yyyy");
                            Date dateNotificacion = new Date();
                            FECHANOTIFICACION = dateFormatNotificacion.format(dateNotificacion);


                            // The remote insert has no ENVIADO column; the sent state is tracked
                            // only in the local table.
                            PreparedStatement pstmtNOTIFICACION = Main.ConexionBD().prepareStatement("INSERT INTO NOTIFICACIONPRESUPUESTOVENTA (CODNOTIFICACION,CODTIPONOTIFICACION,CODVENDEDOR,CODCLIENTE,CODUSUARIO,CODEMPRESA,GPS_LATITUD,GPS_LONGITUD,FECGRA,FECHANOTIFICACION) VALUES (?,?,?,?,?,?,?,?,?,?)");


                            pstmtNOTIFICACION.setString(1, CODNOTIFICACION);
                            pstmtNOTIFICACION.setString(2, CODTIPONOTIFICACION);
                            pstmtNOTIFICACION.setString(3, CODVENDEDOR);
                            pstmtNOTIFICACION.setString(4, CODCLIENTE);
                            pstmtNOTIFICACION.setString(5, CODUSUARIO);
                            pstmtNOTIFICACION.setString(6, CODEMPRESA);
                            pstmtNOTIFICACION.setString(7, GPS_LATITUD);
                            pstmtNOTIFICACION.setString(8, GPS_LONGITUD);
                            pstmtNOTIFICACION.setString(9, FECGRA);
                            pstmtNOTIFICACION.setString(10, FECHANOTIFICACION);
                            pstmtNOTIFICACION.execute();


                            //REGISTRA ENCABEZADO COMO ENVIADO
                            ContentValues registroEnviado = new ContentValues();
                            registroEnviado.put("ENVIADO", "1");
                            registroEnviado.put("FECHANOTIFICACION", FECHANOTIFICACION);
                            // The local row is marked sent only after execute returns. It is found by
                            // its rowid: a notice kept offline may hold the same key and is still unsent.
                            db.update("NOTIFICACIONPRESUPUESTOVENTA", registroEnviado, "rowid=?", new String[]{String.valueOf(nuevo)});

                            Toast.makeText(getApplicationContext(), "GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
                        }

                    } catch (SQLException e) {
                        // Any SQL error is shown as a toast; a local row already inserted stays
                        // unsent.
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }else{


                    // Offline, the key is the local maximum plus one (1 on an empty table).
                    Cursor fila3=db.rawQuery("select max(CODNOTIFICACION) as ultimo from NOTIFICACIONPRESUPUESTOVENTA",null);
                    // The local maximum also counts rows saved while online, since those keep the
                    // server's key.
                    if(fila3.moveToFirst()) {

                        CODNOTIFICACION= String.valueOf(fila3.getInt(0)+1);
                    }


                    registro.put("CODNOTIFICACION", CODNOTIFICACION);

                    registro.put("CODTIPONOTIFICACION", CODTIPONOTIFICACION);
                    registro.put("CODVENDEDOR", CODVENDEDOR);
                    registro.put("CODCLIENTE", CODCLIENTE);
                    registro.put("CODUSUARIO", CODUSUARIO);
                    registro.put("CODEMPRESA", CODEMPRESA);
                    registro.put("GPS_LATITUD", GPS_LATITUD);
                    registro.put("GPS_LONGITUD", GPS_LONGITUD);

                    registro.put("FECGRA", FECGRA);

                    registro.put("ENVIADO", "0");
                    // Offline rows get their notification date at insert time; online rows get it
                    // only in the update after a successful send.
                    registro.put("FECHANOTIFICACION", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));

                    db.insert("NOTIFICACIONPRESUPUESTOVENTA", null, registro);
                    Toast.makeText(getApplicationContext(), "GUARDADO INTERNAMENTE, SE ENVIARA DESPUES !", Toast.LENGTH_SHORT).show();
                    fila3.close();
                }

                // Closes the database in both branches; fila3 is closed only in the offline
                // branch, where it is opened.
                db.close();

            }
        });
        builder.create().show();

    }


    /**
     * Click handler for the search view: with an empty client field it opens the picker, otherwise
     * it looks up the typed number.
     */
    public void Busqueda(View v){

        ConsultaCliente();
    }





    //============================GPS============================////////////////

    public void locationStart() {

        LocationManager mlocManager =  (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // One listener for the screen: registering it again replaces its earlier request.
        if (Local == null) Local = new Localizacion();
        Local.setMainActivity(this);


        // With GPS off, the system location settings are opened but registration below still goes
        // ahead.
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        // Without fine-location permission it asks with request code 1000 and stops;
        // onRequestPermissionsResult calls this method again once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
            return;
        }

        // Both network and GPS fixes go to the same listener with no minimum time or distance, so
        // each fix from either provider overwrites the coordinate views.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);

    }


    /**
     * Reverse-geocodes a fix and writes the first line of the first address into dir; a fix with
     * latitude or longitude exactly 0.0 is skipped.
     */
    public void setLocation(Location loc) {
        //Obtener la direccion de la calle a partir de la latitud y la longitud
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(
                        loc.getLatitude(), loc.getLongitude(), 1);
                // An empty result leaves the previous address text unchanged; an IOException only
                // prints its stack trace.
                if (!list.isEmpty()) {
                    Address DirCalle = list.get(0);
                    dir.setText(DirCalle.getAddressLine(0));

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Local is still null when locationStart never ran; otherwise the listener is unregistered
        // so it stops updating views of a destroyed screen.
        if (Local != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of request 1000 restarts location; a denial does nothing, and location
        // stays off until locationStart runs again.
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Si el usuario acepto el permiso
            locationStart();
            return;
        }
    }




    //CLASE MANEJADORA DE EVENTOS PARA CAPTURAR LA LATITUD Y LONGITUD
    public class Localizacion implements LocationListener {
        /**
         * Set by locationStart but not read inside this class; as an inner class it writes
         * straight into the outer screen's views.
         */
        PedidoActivity mainActivity;

        public PedidoActivity getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(PedidoActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        /**
         * Each fix replaces the text of both views, so the values read when saving are those of
         * the last fix received.
         */
        @Override
        public void onLocationChanged(Location loc) {
            // Este metodo se ejecuta cada vez que el GPS recibe nuevas coordenadas
            // debido a la deteccion de un cambio de ubicacion
            lat.setText("" + loc.getLatitude());
            lon.setText("" + loc.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es desactivado
        }
        @Override
        public void onProviderEnabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es activado
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            // Provider status changes are only logged; they do not affect the views or the saved
            // coordinates.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;

            }
        }


    }

}
