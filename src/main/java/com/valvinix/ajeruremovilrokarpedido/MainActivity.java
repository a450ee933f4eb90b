/*
 * Runs the app's main screen after login: a navigation drawer that opens other activities or swaps
 * fragments into content_frame, plus a repeating upload of locally stored sales quotes and
 * notifications to a SQL Server database over jTDS. onCreate reads the user extras, places the
 * Menu fragment while bandera is 0, wires the drawer, then runs the daily sync check and starts
 * the countdown timer. Each timer tick reads unsent rows from the local SQLite database through
 * AjerureSQLite, opens a server connection with ConexionBD for each row, inserts it under a fresh
 * server-side code and marks the local row as sent. Connection settings live in static fields
 * shared by every instance and must be filled before a tick connects, while the public fields hold
 * the row currently being copied and are overwritten on each pass.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Scratch copy of one PRESUPUESTOVENTAS header while it is uploaded; each tick refills these
     * from the cursor, and the notification pass reuses CODVENDEDOR, CODCLIENTE, CODUSUARIO,
     * CODEMPRESA, the GPS pair and FECGRA, so after a tick they hold whichever row was processed
     * last. MAXLOCAL and MAXSERVER receive the newest census timestamps from the local and server
     * CLIENTES tables.
     */
    public String CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA,
                   NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, TOTALDESCUENTO,
                   COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA,
                   FECHAAUTORI, USUAUTORI, DIRENVIO, CODLISTA, GPS_LATITUD, GPS_LONGITUD, FECHAENVIO, CODPRESUPUESTOFINAL,
                   NUMPRESUPUESTOFINAL, CODNOTIFICACION, CODTIPONOTIFICACION, CODNOTIFICACIONANTERIOR, FECHANOTIFICACION,
                   MAXLOCAL, MAXSERVER;

    /**
     * Scratch copy of one PRESUPUESTOVENTASDETALLE line; the line loop also overwrites the header
     * field CODMONEDA, so the header insert must bind CODMONEDA before that loop starts, as it
     * does now.
     */
    public String CODPRODUCTO, LINEANUMERO, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA,
                   COSTOULTIMO, IVA, DESCUENTO, PORCENCOMI, CANTIDAD;
    public String CANTIDADDETALLE;
    /**
     * Holds "Conexión Establecida" after each ConexionBD call, replaced by the exception message
     * when the connection attempt throws.
     */
    public String mensaje;
    /**
     * Set to 0 at the start of every ConexionBD call and to 1 only once getConnection returns;
     * callers test this flag rather than the returned Connection, which is null whenever the flag
     * stays 0.
     */
    public int CONEX;
    /**
     * Header totals are doubles because they are read with getDouble and bound with setDouble,
     * while the other amounts travel as strings.
     */
    public double TOTALEXENTA;
    public double TOTALGRAVADA;
    public double TOTALIVA;

    //VARIABLES CONTADORES
    private CountDownTimer countDownTimer;
    /**
     * Countdown length passed to each new CountDownTimer; with the 100000 ms interval used in
     * StartTimer, a timer ticks roughly every 100 seconds before it finishes.
     */
    private long timeLeftInMiliseconds=600000; //10 minutos

    /**
     * Static so it outlives this instance: 0 means the Menu fragment still has to be placed in
     * content_frame, 1 means it already was; onBackPressed sets it back to 0.
     */
    public static int bandera=0;
    //variables del login
    public String user, coduser;
    /**
     * Server connection settings shared by all instances; ConexionBD builds its URL from them, so
     * TraerDatosConfiguracion or the setters must have filled them before a tick connects.
     */
    public static String ip,basedatos,usuariobd,passbd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //para el usuario y el codigo
        Bundle bundleReceptor = getIntent().getExtras();
        // The launching Intent must carry extras; getExtras returns null otherwise and this
        // getString call would throw.
        user = bundleReceptor.getString("user");
        coduser = bundleReceptor.getString("coduser");

        Bundle bundleEnvio=new Bundle();//creamos para enviar los datos del usuario
        bundleEnvio.putString("user",user);
        bundleEnvio.putString("coduser",coduser);

        // Menu is placed only while bandera is 0; the flag then stays 1 until onBackPressed clears
        // it, so later onCreate calls skip this replace.
        if(bandera==0){
            Menu objFragment = new Menu();
            objFragment.setArguments(bundleEnvio);//aqui tambien enviamos el usuario
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,objFragment).commit();
            bandera=1;
        }

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.navview);
        // All four drawer callbacks are empty, so this listener changes no behavior.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
        @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
        @Override public void onDrawerOpened(View drawerView) {}
        @Override public void onDrawerClosed(View drawerView) {}

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    });

    // Three items start other activities and leave the drawer open; the other three build a
    // fragment and hand it to cambiarFragmento, which also closes the drawer. An id not listed
    // leaves fragmentTransaction false and does nothing, and returning true marks the item as the
    // selected one.
    navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {

            boolean fragmentTransaction = false;
            Fragment fragment = null;

            switch (menuItem.getItemId()){

                case R.id.menu_geo:
                    // Started with startActivityForResult and request code 0, carrying only the
                    // user name, while the two settings screens also receive coduser.
                    Intent GeoCalles = new Intent(getApplicationContext(), CensoActivity.class);
                    GeoCalles.putExtra("user", user);
                    startActivityForResult(GeoCalles, 0);
                    break;

                case R.id.menu_ajuste:
                    Intent configuraciones = new Intent(getApplicationContext(), Configuraciones.class);
                    configuraciones.putExtra("user", user);
                    configuraciones.putExtra("coduser", coduser);
                    startActivity(configuraciones);
                    break;

                case R.id.menu_admin:
                    Intent configAvanzada = new Intent(getApplicationContext(), ConfigAvanzada.class);
                    configAvanzada.putExtra("user", user);
                    configAvanzada.putExtra("coduser", coduser);
                    startActivity(configAvanzada);
                    break;

                case R.id.menu_manual:
                    fragment = new Manual();
                    fragmentTransaction = true;
                    break;

                case R.id.menu_politica:
                    fragment = new Politica();
                    fragmentTransaction = true;
                    break;

                case R.id.menu_acerca:
                    fragment = new Acercade();
                    fragmentTransaction = true;
                    break;
            }
            // Only the fragment cases set this flag, and each of them also sets fragment, so the
            // replace never receives null from this switch.
            if (fragmentTransaction){
                cambiarFragmento(fragment, menuItem);
                drawerLayout.closeDrawers();
            }
        return true;
        }
    });

    // The daily sync check runs before the timer is created; it may start Sincronizacion right
    // away, independent of the first tick.
    sincronizacionDiaria();
    StartTimer();
    }

    public Connection ConexionBD(){

        CONEX = 0;
        mensaje = "Conexión Establecida";

        String instanciasql=ip;
        String baseDeDatos=basedatos;
        String usuario=usuariobd;
        String clave=passbd;
        Connection conn=null;
        try{

            // The thread policy is set to permit all so the blocking network connect can run on
            // the calling thread, which for timer ticks is the thread the timer was created on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loading the jTDS driver class registers it with DriverManager, so the jdbc:jtds URL
            // below can be resolved.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:"+"sqlserver://"+instanciasql+";"+"databaseName="+baseDeDatos+";user="+usuario+";password="+clave+";");
            CONEX=1;

        }catch(Exception e){
            // Any failure, from loading the driver to logging in, lands here, so CONEX stays 0 and
            // conn stays null.
            mensaje=e.getMessage();
        }
        return conn;
    }

    /**
     * Replaces whatever sits in content_frame and adds the transaction to the back stack, so Back
     * returns to the previous fragment; the item is then checked to mark it in the drawer.
     */
    private void cambiarFragmento(Fragment fragmento, MenuItem menuItem){

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragmento).addToBackStack(null).commit();
        menuItem.setChecked(true);
    }

    /**
     * Loads the server settings from the first CONFIGURACION row into the static fields by
     * position, storing the second column INSTANCIASQL as basedatos; if the table has no rows the
     * fields keep their previous values.
     */
    public void TraerDatosConfiguracion(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor filaconfig = bd.rawQuery(
                "SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL FROM CONFIGURACION",null);
        if(filaconfig.moveToFirst()){
            ip = filaconfig.getString(0);
            basedatos=filaconfig.getString(1);
            usuariobd=filaconfig.getString(2);
            passbd=filaconfig.getString(3);
        }
        filaconfig.close();
        bd.close();
    }
    //metodos para el boton de volver
    @Override
    public void onBackPressed(){
        // After the normal back handling, bandera returns to 0 so the next onCreate places the
        // Menu fragment again.
        super.onBackPressed();
        bandera=0;
    }

    //MÉTODOS PARA CONTAR LOS 10 MINUTOS DEL TIMER!...-----------------------------------------------------------
    private void StartTimer(){

        // All upload work happens in onTick, so every tick repeats the full pass over unsent
        // quotes, unsent notifications and the census timestamps; onFinish then builds a new
        // timer, which keeps the cycle going.
        countDownTimer = new CountDownTimer(timeLeftInMiliseconds,100000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // A new helper and writable database for every tick; the database is closed at the
                // end of onTick, after all three passes.
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase bd = admin.getWritableDatabase();
                // Only rows with ENVIADO = 0 are selected, so rows marked sent by an earlier tick
                // are skipped and rows whose upload failed are tried again on the next tick.
                // Column 28, FECHAENVIO, is fetched but replaced by the current time below.
                Cursor lista = bd.rawQuery("select CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, "
                        + "CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, "
                        + "TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, "
                        + "TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO, "
                        + "CODLISTA, GPS_LATITUD, GPS_LONGITUD, FECHAENVIO, CANTIDADDETALLE from PRESUPUESTOVENTAS where ENVIADO = 0", null);
                while (lista.moveToNext()) {

                    // Each row gets its own connection; when connecting fails CONEX stays 0, the
                    // row stays unsent and the loop moves on to the next row.
                    Connection cn = ConexionBD();
                        if(CONEX == 1){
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
                            DIRENVIO = lista.getString(24);
                            CODLISTA = lista.getString(25);
                            GPS_LATITUD = lista.getString(26);
                            GPS_LONGITUD = lista.getString(27);

                            // Send time, formatted as day-month-year followed by hours, minutes
                            // and seconds on a 24-hour clock.
                            FECHAENVIO = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

                            CANTIDADDETALLE = lista.getString(29);

                                try {
                                    cn.setAutoCommit(false); // header and lines reach the server together or not at all
                                    Statement STPRO = cn.createStatement();
                                    // One round trip returns the highest quote code overall and
                                    // the highest quote number among rows with CODCOMPROBANTE 18;
                                    // isnull turns an empty result into 0.
                                    ResultSet rsPRO = STPRO.executeQuery("select isnull(MAX(codpresupuesto),0) as MAXCOD, (select isnull(MAX(numpresupuesto),0) from PRESUPUESTOVENTAS where CODCOMPROBANTE = 18) as MAXNUM from PRESUPUESTOVENTAS");
                                    if (rsPRO.next()) {
                                        // The new server values are max + 1: with MAXCOD 120 and
                                        // MAXNUM 45 the quote is inserted as code 121 and number
                                        // 46, and an empty server table gives 1 and 1.
                                        CODPRESUPUESTOFINAL = String.valueOf(Integer.parseInt(rsPRO.getString("MAXCOD")) + 1);
                                        NUMPRESUPUESTOFINAL = String.valueOf(Integer.parseInt(rsPRO.getString("MAXNUM")) + 1);

                                        // Thirty placeholders bound in the listed column order;
                                        // parameters 1 and 9 take the new server code and number
                                        // in place of the local ones.
                                        PreparedStatement st = cn.prepareStatement("INSERT into PRESUPUESTOVENTAS (CODPRESUPUESTO,CODMONEDA,CODCOMPROBANTE,CODCLIENTE,CODVENDEDOR," +
                                                "CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMPRESUPUESTO,FECHAPRESUPUESTO,PORCENTAJEDESCUENTO," +
                                                "TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2," +
                                                "MODALIDADPAGO,TIPOVENTA,TIPOPRECIO,ESTADO,FECGRA,FECHAAUTORI," +
                                                "USUAUTORI,DIRENVIO,CODLISTA,GPS_LATITUD,GPS_LONGITUD,FECHAENVIO,CANTIDADDETALLE)" +
                                                " values (?,?,?,?,?,?,?,?,?,?,?" +
                                                ",?,?,?,?,?,?,?,?,?,?" +
                                                ",?,?,?,?,?,?,?,?,?)");

                                        st.setString(1, CODPRESUPUESTOFINAL);
                                        st.setString(2, CODMONEDA);
                                        st.setString(3, CODCOMPROBANTE);
                                        st.setString(4, CODCLIENTE);
                                        st.setString(5, CODVENDEDOR);
                                        st.setString(6, CODSUCURSAL);
                                        st.setString(7, CODUSUARIO);
                                        st.setString(8, CODEMPRESA);
                                        st.setString(9, NUMPRESUPUESTOFINAL );
                                        st.setString(10, FECHAPRESUPUESTO);
                                        st.setString(11, PORCENTAJEDESCUENTO);
                                        st.setDouble(12, TOTALEXENTA);
                                        st.setDouble(13, TOTALGRAVADA);
                                        st.setDouble(14, TOTALIVA);
                                        st.setString(15, TOTALDESCUENTO);
                                        st.setString(16, COTIZACION1);
                                        st.setString(17, COTIZACION2);
                                        st.setString(18, MODALIDADPAGO);
                                        st.setString(19, TIPOVENTA);
                                        st.setString(20, TIPOPRECIO);
                                        st.setString(21, ESTADO);
                                        st.setString(22, FECGRA);
                                        st.setString(23, FECHAAUTORI);
                                        st.setString(24, USUAUTORI );
                                        st.setString(25, DIRENVIO);
                                        st.setString(26, CODLISTA);
                                        st.setString(27, GPS_LATITUD);
                                        st.setString(28, GPS_LONGITUD);
                                        st.setString(29, FECHAENVIO);
                                        st.setString(30, CANTIDADDETALLE);

                                        st.execute();

                                        // Lines are looked up by the local code, which the local
                                        // rows still carry at this point, and each one is inserted
                                        // under the new server code.
                                        Cursor listadetalle = bd.rawQuery("select CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO," +
                                                "CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO," +
                                                "IVA,DESCUENTO,PORCENCOMI from PRESUPUESTOVENTASDETALLE where CODPRESUPUESTO = "+CODPRESUPUESTO+"",null);
                                        while (listadetalle.moveToNext()){

                                            CODPRODUCTO = listadetalle.getString(0);
                                            LINEANUMERO = listadetalle.getString(2);
                                            CODMONEDA = listadetalle.getString(3);
                                            CANTIDAD = listadetalle.getString(4);
                                            PRECIOVENTABRUTO = listadetalle.getString(5);
                                            PRECIOVENTANETO = listadetalle.getString(6);
                                            PRECIOVENTALISTA = listadetalle.getString(7);
                                            COSTOULTIMO = listadetalle.getString(8);
                                            IVA = listadetalle.getString(9);
                                            DESCUENTO = listadetalle.getString(10);
                                            PORCENCOMI = listadetalle.getString(11);

                                            PreparedStatement stLad = cn.prepareStatement("INSERT INTO PRESUPUESTOVENTASDETALLE " +
                                                    "(CODPRODUCTO,CODPRESUPUESTO,LINEANUMERO,CODMONEDA,CANTIDAD," +
                                                    "PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO," +
                                                    "IVA,DESCUENTO,PORCENCOMI)" +
                                                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

                                            stLad.setString(1, CODPRODUCTO);
                                            stLad.setString(2, CODPRESUPUESTOFINAL);
                                            stLad.setString(3, LINEANUMERO);
                                            stLad.setString(4, CODMONEDA);
                                            stLad.setString(5, CANTIDAD);
                                            stLad.setString(6, PRECIOVENTABRUTO);
                                            stLad.setString(7, PRECIOVENTANETO);
                                            stLad.setString(8, PRECIOVENTALISTA);
                                            stLad.setString(9, COSTOULTIMO);
                                            stLad.setString(10, IVA);
                                            stLad.setString(11, DESCUENTO);
                                            stLad.setString(12, PORCENCOMI);

                                            stLad.execute();
                                        }
                                        listadetalle.close();
                                        // The commit follows the last line insert, and the local
                                        // rows are rewritten only after it returns, so an
                                        // exception anywhere earlier leaves them at ENVIADO = 0
                                        // for the next tick.
                                        cn.commit();

                                        // The local header takes the server code and number, is
                                        // flagged as sent and gets its send time, matched by its
                                        // old local code; e.g. local code 7 becomes 121.
                                        ContentValues registroPresupuesto = new ContentValues();
                                        registroPresupuesto.put("CODPRESUPUESTO", CODPRESUPUESTOFINAL);
                                        registroPresupuesto.put("NUMPRESUPUESTO", NUMPRESUPUESTOFINAL);
                                        registroPresupuesto.put("ENVIADO", "1");
                                        registroPresupuesto.put("FECHAENVIO", FECHAENVIO);
                                        bd.update("PRESUPUESTOVENTAS", registroPresupuesto, "CODPRESUPUESTO = "+CODPRESUPUESTO+"", null);

                                        // Local lines move to the same server code so they stay
                                        // linked to the renumbered header; the match must use the
                                        // old code in CODPRESUPUESTO, not CODPRESUPUESTOFINAL.
                                        ContentValues registroPresuDetalle = new ContentValues();
                                        registroPresuDetalle.put("CODPRESUPUESTO", CODPRESUPUESTOFINAL);
                                        bd.update("PRESUPUESTOVENTASDETALLE", registroPresuDetalle, "CODPRESUPUESTO = "+CODPRESUPUESTO+"", null);

                                    }
                                    // Shown whenever the try body completes without an
                                    // SQLException.
                                    Toast.makeText(getApplicationContext(), "PEDIDO ENVIADO !", Toast.LENGTH_SHORT).show();

                                } catch (SQLException e) {
                                    // Shows the server's error text; the local row keeps ENVIADO =
                                    // 0.
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                cerrar(cn); // an uncommitted header is rolled back
                }
            }
            lista.close();

        //RECORRER CADA REGISTRO DE ENOTIFICACION AL CLIENTE
                Cursor ListaNotificacion = bd.rawQuery("select * from NOTIFICACIONPRESUPUESTOVENTA where ENVIADO = 0",null);
                // Second pass over unsent notifications, read by position: columns 0 to 7 are the
                // local code, type, seller, client, user, company and the GPS pair.
                while (ListaNotificacion.moveToNext()){

                    // One connection per row again; auto-commit is left on here, so the insert
                    // below is committed as soon as it executes.
                    Connection cn = ConexionBD();
                    if(CONEX == 1){

                        CODNOTIFICACIONANTERIOR = ListaNotificacion.getString(0);
                        CODTIPONOTIFICACION = ListaNotificacion.getString(1);
                        CODVENDEDOR = ListaNotificacion.getString(2);
                        CODCLIENTE = ListaNotificacion.getString(3);
                        CODUSUARIO = ListaNotificacion.getString(4);
                        CODEMPRESA = ListaNotificacion.getString(5);
                        GPS_LATITUD = ListaNotificacion.getString(6);
                        GPS_LONGITUD = ListaNotificacion.getString(7);
                        // FECGRA keeps the full date and time, while FECHANOTIFICACION keeps only
                        // the day.
                        FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                        FECHANOTIFICACION = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

                        try {
                            Statement STNOTIFICACION = cn.createStatement();
                            ResultSet rsNOTIFICACION = STNOTIFICACION.executeQuery("select isnull(max(CODNOTIFICACION),0) as MAXCOD from NOTIFICACIONPRESUPUESTOVENTA");
                            if (rsNOTIFICACION.next()){

                                // The server code is max + 1 over the whole table, e.g. MAXCOD 30
                                // gives 31, or 1 when the table is empty; the local code is kept
                                // only to find the local row afterwards.
                                CODNOTIFICACION = String.valueOf(Integer.parseInt(rsNOTIFICACION.getString("MAXCOD")) + 1);

                                PreparedStatement st = cn.prepareStatement("INSERT INTO NOTIFICACIONPRESUPUESTOVENTA (CODNOTIFICACION,CODTIPONOTIFICACION,CODVENDEDOR,CODCLIENTE,CODUSUARIO,CODEMPRESA,GPS_LATITUD,GPS_LONGITUD,FECGRA,FECHANOTIFICACION)" +
                                        " VALUES (?,?,?,?,?,?,?,?,?,?)");

                                st.setString(1, CODNOTIFICACION);
                                st.setString(2, CODTIPONOTIFICACION);
                                st.setString(3, CODVENDEDOR);
                                st.setString(4, CODCLIENTE);
                                st.setString(5, CODUSUARIO) ;
                                st.setString(6, CODEMPRESA);
                                st.setString(7, GPS_LATITUD);
                                st.setString(8, GPS_LONGITUD);
                                st.setString(9, FECGRA);
                                st.setString(10, FECHANOTIFICACION);

                                st.execute();

                                // Marks the local row sent by its local code; unlike quotes, a
                                // local notification keeps its own code.
                                ContentValues registrofechanotificacion = new ContentValues();
                                registrofechanotificacion.put("ENVIADO", "1");
                                registrofechanotificacion.put("FECHANOTIFICACION", FECHANOTIFICACION);
                                bd.update("NOTIFICACIONPRESUPUESTOVENTA", registrofechanotificacion, "CODNOTIFICACION="+CODNOTIFICACIONANTERIOR, null);

                                Toast.makeText(getApplicationContext(), "GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
                            }

                        } catch (SQLException e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // With auto-commit on there is nothing pending, so cerrar only closes the
                        // connection.
                        cerrar(cn);
                    }
                }
                ListaNotificacion.close();

                // Third pass, starting with the newest local census timestamp; an aggregate max
                // always yields one row, holding null when there are no values, so the block runs
                // even for an empty table.
                Cursor CONTCENSOLOCAL = bd.rawQuery("select max(FECGRACENSO) from CLIENTES", null);
                        if (CONTCENSOLOCAL.moveToFirst()){

                            MAXLOCAL = CONTCENSOLOCAL.getString(0);

                            // Connects only to read the server's newest census timestamp into
                            // MAXSERVER; this pass writes nothing to either database.
                            Connection cn = ConexionBD();
                            if(CONEX == 1){
                                try {
                                    Statement STCENSOSERVER = cn.createStatement();
                                    ResultSet rsCENSOSERVERv = STCENSOSERVER.executeQuery("select max(FECGRACENSO) as MAXDATE from CLIENTES");
                                    if(rsCENSOSERVERv.next()){

                                        MAXSERVER = rsCENSOSERVERv.getString("MAXDATE");

                                    }

                                } catch (SQLException e) {
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                cerrar(cn);
                            }
                        }
                        CONTCENSOLOCAL.close();
                        // Closes the database used by all three passes of this tick.
                        bd.close();

            }

            @Override
            public void onFinish() {
                // A fresh CountDownTimer is started each time one finishes, so the tick cycle has
                // no end inside this class.
                timeLeftInMiliseconds = 600000; //esto reiniciaría el temporizador del tiempo
                StartTimer();
            }
        }.start();
    }//-----------------------------------------------------------------------------------------------------

    /** Closes a server connection; what it did not commit is rolled back first. */
    static void cerrar(Connection cn) {
        // Every call site sits inside a CONEX == 1 check, so cn is never null here; exceptions
        // from rollback or close are swallowed, so closing never stops the tick.
        try {
            if (!cn.getAutoCommit()) cn.rollback();
            cn.close();
        } catch (SQLException e) {
            // the connection is gone already
        }
    }

    /**
     * These setters write the static settings through this, so a value set on one instance is seen
     * by every instance and by ConexionBD.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setBasedatos(String basedatos) {
        this.basedatos = basedatos;
    }

    public void setUsuariobd(String usuariobd) {
        this.usuariobd = usuariobd;
    }

    public void setPassbd(String passbd) {
        this.passbd = passbd;
    }

    /**
     * Compares the stored FECHASINCRO with today's date in day-month-year form; IFNULL turns a
     * missing value into an empty string so equals can be called on it. When they differ, today's
     * date is saved first and Sincronizacion is then started with sixteen true checkBox extras, so
     * later calls on the same day do nothing. A CONFIGURACION table with no rows skips the whole
     * check.
     */
    public void sincronizacionDiaria(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String FechaHoy = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        Cursor cFecha = bd.rawQuery("SELECT IFNULL(FECHASINCRO,'') FROM CONFIGURACION",null);
        if(cFecha.moveToFirst()) {
            if(cFecha.getString(0).equals("") || !cFecha.getString(0).equals(FechaHoy)){
                // Writing the date before starting the activity is what stops a second launch on
                // the same day, even if onCreate runs again.
                bd.execSQL("UPDATE CONFIGURACION SET FECHASINCRO = '"+ FechaHoy + "'");
                Intent intent = new Intent(getApplicationContext(), Sincronizacion.class);
                intent.putExtra("checkBox1", true);
                intent.putExtra("checkBox2", true);
                intent.putExtra("checkBox3", true);
                intent.putExtra("checkBox4", true);
                intent.putExtra("checkBox5", true);
                intent.putExtra("checkBox6", true);
                intent.putExtra("checkBox7", true);
                intent.putExtra("checkBox8", true);
                intent.putExtra("checkBox9", true);
                intent.putExtra("checkBox10", true);
                intent.putExtra("checkBox11", true);
                intent.putExtra("checkBox12", true);
                intent.putExtra("checkBox13", true);
                intent.putExtra("checkBox14", true);
                intent.putExtra("checkBox15", true);
                intent.putExtra("checkBox16", true);
                startActivity(intent);
            }
        }
        cFecha.close();
        bd.close();
    }
}
