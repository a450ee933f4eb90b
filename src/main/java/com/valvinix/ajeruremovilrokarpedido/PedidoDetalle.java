/*
 * Builds the line items of a sales order (presupuesto) for one client and then saves it. The order
 * can be new, or an existing local order passed in for editing. Client, seller, payment mode,
 * price list and GPS position arrive as Intent extras. Products are looked up by barcode in the
 * local SQLite database, priced, optionally discounted by an active PROMOCION row, and appended to
 * three parallel lists that back the cart ListView. The lookup, the Enter-key pricing, AddCarrito
 * and Borrar share the same fields (PREBRUTO, descacular, totalpedido, conteo), so they must run
 * in that order. Grabar writes the order to SQLite, then passes a T-SQL batch for the server to
 * EnviarVentaService, and a nested LocationListener fills the GPS fields that saving needs.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permission-result callback so that the location permission request made in
 * locationStart can resume in onRequestPermissionsResult.
 */
public class PedidoDetalle extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    Button add;
    /**
     * Tax coefficient read from the IVA table for the current product; ConsultaProducto multiplies
     * the list price by it to get PREBRUTO, and the edit-mode loaders overwrite it from the saved
     * detail rows.
     */
    public String COHEFICIENTE;
    /**
     * pos is one parse cursor shared by every bar-splitting loop in the class. conteo counts cart
     * lines and mirrors the cantidaddet label. codelim is the cart index chosen by long click and
     * read by Borrar, Modificar and ModificarNo. mod is 1 while a line taken out by Modificar
     * waits to be re-added, so that AddCarrito reuses its line number.
     */
    public int pos, contadordetalle, conteo, codelim, mod, modificardetalle;
    /**
     * modificar holds "1" when a saved order is being edited and "0" for a new one; it is parsed
     * with Integer.parseInt in many branches, so the extra must always be present. sqlCabecera and
     * sqlDetalle hold the header and detail parts of the server batch built in Grabar and
     * Grabar_play.
     */
    public String modificar, sqlCabecera, sqlDetalle;
    /**
     * limcredito is the client's credit limit, loaded in onCreate and compared in ValidarVenta.
     * descacular is the unrounded discount amount of the line currently being priced, kept so that
     * a repeated Enter can take it back out before adding the new value.
     */
    public double limcredito,  descacular;
    public String CANTIDADDETALLE, PRECIOVENTALISTA, DESPORCEN, COSTOULTIMO;
    public String CODPRESUPUESTOFINAL, NUMPRESUPUESTOFINAL;
    public String PORCEN_DESC,CANTIDAD_PRO,ESTADO_PRO, TOTAL_LIM_DESC, UTILIZADO_DESC, SALDO_DESC, FECHAINICIO, FECHAFIN, INDEFINIDO;
    public String CODSUCURSAL,CODIGOSUCURSAL, COTIZACION1,ENPROMOCION, CODPROMOCION, CANTIDADSTOCK, PORCENTAJEDESCUENTO, DESCUENTO, DESCUENTODET, COSTOPROMEDIO , FECHAAUTORI, USUAUTORI, DIRENVIO, FECGRA;
    public String IVA, PORCENCOMI, PRECIOVENTABRUTO, PRECIOVENTANETO, LINEANUMERO, GPS_LATITUD, PREBRUTO, PRENETO;
    public String DESPRODUCTO, CODPRODUCTO, CANTIDAD, ESTADO, NUMIVA, FECHAPRESUPUESTO,FECHAENVIO, MODALIDADPAGO;
    public String CODLISTA, TIPOVENTA, TIPOPRECIO, GPS_LONGITUD, TOTALDESCUENTO;
    /**
     * Order totals filled during a save; each save method resets them to zero before its detail
     * loop and adds to them line by line.
     */
    public double TOTALEXENTA, TOTALGRAVADA, TOTALIVA , TOTALDETALLE, TOTALGRAL;
    public String CODPRESUPUESTO, CODMONEDA, CODUSUARIO, COTIZACION2;
    public String CODCOMPROBANTE, CODCLIENTE, CODEMPRESA, CODVENDEDOR, CODRUTA;

    /**
     * enviado is "0" for new orders and comes from the extras when editing. Only the value "0"
     * registers the long-click edit menu on the cart.
     */
    public String NUMPRESUPUESTO, enviado;
    /**
     * totaldescuento is the running discount amount of the whole order, rounded to whole units
     * after each change; the save methods store it as TOTALDESCUENTO in the header.
     */
    public double total, desctotal, totaldescuento;
    /**
     * totalpedido is the sum of the line amounts shown in the cart. AddCarrito raises it, Borrar
     * lowers it, and ValidarVenta compares it with limcredito.
     */
    public double desc, importe, impordesc, totalpedido, totalneto;
    public String nomvenE, nomcliE;

    public String ruta;
    public String codpresu;

    private EditText codprod, canprod;
    /**
     * Several of these TextViews use the literal "..." as an empty marker. The TextWatchers set
     * it, and AddCarrito refuses to add a line while any marker remains.
     */
    public TextView nomprod, precprod, improd, modpag, totalgral, nomven, nomcli, fecped;
    TextView cantidaddet,cred,des, lbldesc, lblimpdes;
    public TextView impdesc;
    ListView carrito;
    public CheckBox descuento1,descuento2;
    ImageButton guardar;
    ArrayAdapter adapter;

    /**
     * Save form of each cart line, as " | "-joined text: line, product code, barcode, short name,
     * quantity, price, IVA, last cost, price, amount, average cost, discount. The save methods cut
     * it apart field by field.
     */
    ArrayList<String> ListaDetalle;
    /**
     * Display form of the same lines: line, barcode, name, quantity, discount, formatted price,
     * amount. Borrar, Modificar and ModificarNo parse values back out of this text.
     */
    ArrayList<String> ListaDetalleMostrar;
    /**
     * Barcodes of the cart lines, used by ConsultaProducto to refuse a product already in the
     * cart. The three lists stay index-aligned: every add appends to all three, and Borrar removes
     * the same index from each.
     */
    ArrayList<String> existeProducto;
    /**
     * Location listener created on first use by locationStart and unregistered in onDestroy.
     */
    Localizacion Local;

    /**
     * Used only for ConexionBD and its CONEX flag, in Grabar_original and Grabar_play.
     */
    MainActivity Main = new MainActivity();

    /**
     * Rounds half up to the given number of decimals by scaling with ten to that power. For
     * example, 1234.5678 with 2 gives round(123456.78) = 123457, then 1234.57. With 0, 2.5 becomes
     * 3.0. A null valor fails on unboxing.
     */
    public static Double FormatearDecimales(final Double valor, final Integer decimales) {
        double parteEntera;
        parteEntera = Math.round(valor * Math.pow(10, decimales));
        return (parteEntera/Math.pow(10, decimales));
    }

    /**
     * Wires the views and reads the order header from the extras. It loads the client's credit
     * limit and, in edit mode, rebuilds the cart from the saved detail rows. Only then does it
     * install the key, text and long-click listeners that drive the rest of the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_detalle);

        add = (Button) findViewById(R.id.btadd);
        guardar = (ImageButton) findViewById(R.id.imageButton5);
        carrito = (ListView) findViewById (R.id.carrito);
        cantidaddet = findViewById(R.id.cantidaddet);
        cred = findViewById(R.id.cred);
        codprod = findViewById(R.id.codprod);
        canprod = findViewById(R.id.canprod);
        nomprod = findViewById(R.id.nomprod);
        precprod = findViewById(R.id.precprod);
        improd = findViewById(R.id.improd);
        modpag = findViewById(R.id.modpag);
        fecped = findViewById(R.id.fecped);
        nomven = findViewById(R.id.nomven);
        nomcli = findViewById(R.id.nomcli);
        totalgral = findViewById(R.id.totalgral);
        des = findViewById(R.id.descuentop);
        impdesc = findViewById(R.id.impdesc);
        lbldesc = findViewById(R.id.textView91);
        lblimpdes = findViewById(R.id.textView25);

        // The discount field accepts digits and a decimal point but no sign.
        des.setKeyListener(DigitsKeyListener.getInstance(false, true));
        // Starts with the discount input hidden and its value "0"; the Enter handler on the
        // quantity field shows it only when a promotion applies.
        ocultarDescuento();

        ListaDetalle = new ArrayList<>();
        ListaDetalleMostrar = new ArrayList<>();
        existeProducto = new ArrayList<>();


        // getExtras is dereferenced directly, and MODALIDADPAGO, modificar and nomcliE are used
        // below without null checks, so the caller must supply all of them.
        Bundle bundle = this.getIntent().getExtras();
        MODALIDADPAGO = bundle.getString("codpag");
        FECHAPRESUPUESTO = bundle.getString("fecped");
        CODCLIENTE = bundle.getString("codcliE");
        CODVENDEDOR = bundle.getString("codvenE");
        CODLISTA = bundle.getString("LISTA");
        GPS_LATITUD = bundle.getString("LAT");
        GPS_LONGITUD = bundle.getString("LON");
        nomvenE = bundle.getString("nomven");
        nomcliE = bundle.getString("nomcli");
        ruta =  bundle.getString("ruta");

        modpag.setText(bundle.getString("modpag"));
        modificar = bundle.getString("modificar");


        fecped.setText(FECHAPRESUPUESTO);
        nomven.setText(nomvenE);
        nomcli.setText(nomcliE.trim());

        // Payment mode "2" shows the credit limit; it is also the only mode that ValidarVenta
        // checks against that limit.
        if(MODALIDADPAGO.equals("2")) {
            cred.setVisibility(View.VISIBLE);
        }

        des.setText("0");

        final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();

        // CODCLIENTE is placed straight into the SQL text, so it must be numeric text. When no
        // client row matches, limcredito stays 0.
        Cursor fila = db.rawQuery("SELECT LIMCREDITO FROM CLIENTES WHERE CODCLIENTE = " + CODCLIENTE, null);
        if(fila.moveToFirst()) {
            limcredito = fila.getDouble(0);

            cred.setText(Double.toString(limcredito));

        }

        // New orders start as not sent, which enables the long-click menu further down.
        enviado = "0";

        //si se recibe para modificar
        if (Integer.parseInt(modificar) == 1) {

            // The running total arrives as a double. It is stored rounded to whole units in
            // TOTALDETALLE and to three decimals in totalpedido, which later additions and
            // deletions adjust.
            TOTALDETALLE = FormatearDecimales(bundle.getDouble("TOTAL"),0);
            codpresu = bundle.getString("codpresu");
            enviado = bundle.getString("enviado");
            // TOTALDESCUENTO must be numeric text, because it is parsed with Double.parseDouble
            // for the discount label just below.
            TOTALDESCUENTO = bundle.getString("descuento");
            cantidaddet.setText(bundle.getString("cantdet"));
            CANTIDADDETALLE = bundle.getString("cantdet");
            // conteo resumes from the saved line count, so new lines are numbered after the
            // existing ones.
            conteo = Integer.parseInt(bundle.getString("cantdet"));
            totalpedido = FormatearDecimales(bundle.getDouble("TOTAL"),3);

            totalgral.setText(ponerPuntos(totalpedido));
            impdesc.setText(ponerPuntos(Double.parseDouble(TOTALDESCUENTO)));
            // Editing controls are turned off when enviado is "1" or "0".
            if(Integer.parseInt(enviado) == 1 || Integer.parseInt(enviado) == 0) {
                add.setEnabled(false);
                guardar.setEnabled(false);
                canprod.setEnabled(false);
                codprod.setEnabled(false);
                des.setEnabled(false);
            }

            final AjerureSQLite admin1 = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase tb = admin1.getWritableDatabase();
            // Loads the saved lines of this order together with product name, barcode and IVA
            // coefficient. The inner joins drop any line whose product or IVA row is not present
            // locally.
            final Cursor fila1 = tb.rawQuery("SELECT RTRIM(PVD.CODPRODUCTO), LINEANUMERO, RTRIM(P.DESPRODUCTO), PVD.CANTIDAD, PVD.PRECIOVENTABRUTO, PVD.PRECIOVENTANETO, PVD.PRECIOVENTALISTA, PVD.IVA, PVD.COSTOULTIMO, IVA.COHEFICIENTE, RTRIM(P.CODIGOBARRA), PVD.DESCUENTO FROM PRESUPUESTOVENTASDETALLE PVD INNER JOIN PRODUCTOS P ON PVD.CODPRODUCTO = P.CODPRODUCTO INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA WHERE CODPRESUPUESTO =  " + codpresu, null);
            while (fila1.moveToNext()) {
                CODPRODUCTO = fila1.getString(0);
                LINEANUMERO = fila1.getString(1);
                DESPRODUCTO = fila1.getString(2);
                CANTIDAD = fila1.getString(3);
                COHEFICIENTE = fila1.getString(9);
                // The gross price is rounded to whole units, so the display, the recomputed amount
                // and the saved price all use the integer value.
                PREBRUTO = Integer.toString((int) Math.round(fila1.getDouble(4)));
                PRENETO = fila1.getString(5);
                PRECIOVENTALISTA = fila1.getString(6);
                NUMIVA = fila1.getString(7);
                COSTOULTIMO = fila1.getString(8);
                // Line discount is quantity × price × DESCUENTO / 100, rounded to whole units. For
                // example, 4 × 1500 × 5 / 100 = 300, leaving 6000 − 300 = 5700 as the displayed
                // amount.
                double DescMontoTemp = FormatearDecimales((Double.parseDouble(CANTIDAD) * Double.parseDouble(PREBRUTO) * fila1.getDouble(11)) / 100 ,0);
                double TotalConDescuento = Double.parseDouble(CANTIDAD) * Double.parseDouble(PREBRUTO) - DescMontoTemp;

                // Display row in the same seven-field layout that AddCarrito builds, so that
                // Borrar and ModificarNo can parse rows from either source.
                ListaDetalleMostrar.add(LINEANUMERO + " | " + fila1.getString(10) + " | " + DESPRODUCTO + " | " + CANTIDAD + " | " + fila1.getString(11) +  " | " + ponerPuntos(Double.parseDouble(PREBRUTO)) + " | " + ponerPuntos(TotalConDescuento));
                // This save row has ten fields, ending with the undiscounted amount and no
                // trailing separator, which is fewer than the rows AddCarrito builds.
                ListaDetalle.add(LINEANUMERO + " | " + CODPRODUCTO  + " | " + fila1.getString(10) + " | " + DESPRODUCTO + " | " + CANTIDAD + " | " + PREBRUTO  + " | " + NUMIVA + " | " + COSTOULTIMO + " | " + (Double.parseDouble(PREBRUTO)) + " | " + String.valueOf(Double.parseDouble(CANTIDAD) * Double.parseDouble(PREBRUTO)));
                // Barcode stored at the same index as the row, for duplicate checks.
                existeProducto.add(fila1.getString(10));
            }

            fila1.close();
            tb.close();

            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
            carrito.setAdapter(adapter);
        }
        else {
            // For new orders the extras carry "..." when no position was captured earlier; only in
            // that case does the activity start its own location updates.
            if(GPS_LATITUD.equals("...") || GPS_LONGITUD.equals("...")) {
                locationStart();
            }
        }

        // Enter in the quantity field prices the current product. It refreshes the promotion data,
        // decides whether to show the discount and validates the discount text. It then computes
        // the line amount and adjusts the order's discount total.
        canprod.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Runs only with a quantity and a looked-up price; "..." in precprod means
                    // that no product has been found yet.
                    if (!canprod.getText().toString().equals("") && !precprod.getText().toString().equals("...")) {
                        // Fills PORCEN_DESC, CANTIDAD_PRO, the dates and the limits for
                        // CODPRODUCTO, or blanks them all when no active promotion exists.
                        consultarPromocion(1);
                        // Promotion and order dates are stored with dashes; they are rewritten
                        // with slashes and parsed as day/month/year.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            // A blank ESTADO_PRO, left by a product without a promotion, fails
                            // this test and hides the discount.
                            if(ESTADO_PRO.equals("0")) {
                                Date Fecha_ped = dateFormat.parse(FECHAPRESUPUESTO.replace("-", "/"));
                                Date FechaInicio = dateFormat.parse(FECHAINICIO.replace("-", "/"));
                                Date FechaFin = dateFormat.parse(FECHAFIN.replace("-", "/"));

                                // For a fixed-term promotion, the order date must fall strictly
                                // between start and end, so a date equal to either end compares as
                                // 0 and gets no discount. The quantity must also reach
                                // CANTIDAD_PRO, and the used amount must still be below the total
                                // limit.
                                if (INDEFINIDO.equals("0")) {
                                    if ((Fecha_ped.compareTo(FechaInicio) > 0) && (Fecha_ped.compareTo(FechaFin) < 0)) {
                                        if(Double.parseDouble(canprod.getText().toString()) >= Double.parseDouble(CANTIDAD_PRO)) {
                                            if(Double.parseDouble(UTILIZADO_DESC) < Double.parseDouble(TOTAL_LIM_DESC)) {
                                                des.setText(PORCEN_DESC);
                                                des.setVisibility(View.VISIBLE);
                                                lbldesc.setVisibility(View.VISIBLE);
                                                impdesc.setVisibility(View.VISIBLE);
                                                lblimpdes.setVisibility(View.VISIBLE);
                                            }
                                            else{
                                                ocultarDescuento();
                                            }
                                        } else {
                                            ocultarDescuento();
                                        }

                                    } else {
                                        ocultarDescuento();
                                    }
                                } else{
                                    // For an open-ended promotion only the start date is checked,
                                    // again strictly after it; the quantity and limit rules are
                                    // the same.
                                    if (Fecha_ped.compareTo(FechaInicio) > 0) {
                                        if(Double.parseDouble(canprod.getText().toString()) >= Double.parseDouble(CANTIDAD_PRO)) {
                                            des.setText(PORCEN_DESC);
                                            if(Double.parseDouble(UTILIZADO_DESC) < Double.parseDouble(TOTAL_LIM_DESC)) {
                                                des.setText(PORCEN_DESC);
                                                des.setVisibility(View.VISIBLE);
                                                lbldesc.setVisibility(View.VISIBLE);
                                                impdesc.setVisibility(View.VISIBLE);
                                                lblimpdes.setVisibility(View.VISIBLE);
                                            }
                                            else{
                                                ocultarDescuento();
                                            }
                                        } else {
                                            ocultarDescuento();
                                        }
                                    } else {
                                        ocultarDescuento();
                                    }
                                }
                            } else{
                                ocultarDescuento();
                            }
                        } catch (ParseException e) {
                            // Unparsable dates or blank numeric promotion fields are only logged;
                            // the discount field keeps its previous value, usually "0" from
                            // ocultarDescuento.
                            Log.e("Fec",e.toString());

                        }  catch (Exception e) {
                            Log.e("Fec",e.toString());

                        }

                        // Integer.parseInt needs a whole-number quantity; text such as "1.5"
                        // throws here, outside the try above.
                        total = Integer.parseInt(canprod.getText().toString()) * Double.parseDouble(PREBRUTO);
                        // An emptied discount field counts as 0.
                        if( des.getText().toString().equals("")){
                            des.setText("0");
                        }
                        // Refuses 100% or more before any total changes.
                        if(Float.parseFloat(des.getText().toString()) >= 100 ){
                            Toast.makeText(PedidoDetalle.this,"El descuento no puede ser mayor o igual al 100%", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        String pcode = des.getText().toString();
                        String decim = "";

                        // Counts the digits after the first comma or dot. For example, "12.345"
                        // leaves "345", three digits, which is refused below.
                        for(int i = 0; i < pcode.length();i++){
                            if(pcode.charAt(i) == ',' || pcode.charAt(i) == '.'){
                                decim = pcode.substring(i+1,pcode.length());
                                break;
                            }
                        }

                        if(decim.length() > 2){
                            Toast.makeText(PedidoDetalle.this,"Solo puede tener 2(dos) decimales", Toast.LENGTH_SHORT).show();
                            canprod.requestFocus();
                            return true;
                        }

                        // Takes this line's previous discount out before adding the new one, so
                        // that pressing Enter again does not count it twice. With quantity 3,
                        // price 2500 and 10%, total is 7500, descacular 750 and net 6750; a second
                        // Enter subtracts 750 and adds 750 again.
                        totaldescuento -= FormatearDecimales(descacular,0);
                        descacular = Integer.parseInt(canprod.getText().toString()) * Double.parseDouble(PREBRUTO) * Float.parseFloat(des.getText().toString().replace(",",".")) / 100.0;
                        // The net amount is rounded to whole units and shown in improd; AddCarrito
                        // later adds it to the order total.
                        totalneto = total - total * Float.parseFloat(des.getText().toString().replace(",",".")) / 100.0;
                        totalneto= FormatearDecimales(totalneto,0);
                        totaldescuento += descacular;
                        totaldescuento= FormatearDecimales(totaldescuento,0);
                        improd.setText(ponerPuntos(totalneto));
                        // The discount label changes only for a nonzero percentage.
                        if(!des.getText().toString().equals("0"))
                            impdesc.setText(ponerPuntos(totaldescuento));
                    }
                    // Focus returns to the code field for the next product, and returning true
                    // consumes the key.
                    codprod.requestFocus();
                    return true;
                }
                // Other keys fall through to the default handling.
                return false;
            }
        });

        // Any edit to the quantity invalidates the computed amount, so the user must press Enter
        // again before AddCarrito accepts the line.
        canprod.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                improd.setText("...");
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Editing the barcode invalidates name, price and amount, so a new lookup is required
        // before adding.
        codprod.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                improd.setText("...");
                nomprod.setText("...");
                precprod.setText("...");
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Enter in the code field runs the product lookup; with an empty field it opens the
        // product picker instead.
        codprod.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    ConsultaProducto();
                    return true;
                }
                return false;
            }
        });

        // The long-click menu exists only when enviado is "0"; orders with any other value get a
        // read-only cart.
        if(Integer.parseInt(enviado) == 0) {
            carrito.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int i, long l) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(PedidoDetalle.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("Seleccione: ");
                    builder.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion is allowed for new orders, or in edit mode when no product
                            // is waiting in the entry fields.
                            codelim = i;
                            if(Integer.parseInt(modificar) == 1 && nomprod.getText().toString().equals("...")  || Integer.parseInt(modificar) == 0){
                                Borrar();
                            }
                            else{
                                Toast.makeText(PedidoDetalle.this, "Modificacion en proceso...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // In edit mode a line is reloaded from the saved detail rows through
                    // Modificar; new orders rebuild it from the display text through ModificarNo.
                    // Both run only when no product is pending, shown by "..." in precprod.
                    if(Integer.parseInt(modificar) == 1) {
                        builder.setNegativeButton("Modificar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(precprod.getText().equals("...")) {
                                    codelim = i;
                                    Modificar();
                                }
                                else{
                                    Toast.makeText(PedidoDetalle.this,"Agregar al carrito primero",Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            }
                        });
                    }
                    else {
                        builder.setNegativeButton("Modificar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(precprod.getText().equals("...")) {
                                    codelim = i;
                                    ModificarNo();
                                }
                            }
                        });
                    }

                    builder.show();
                    return true;
                }
            });
        }

        // Focus goes to the code field when it is empty, which is the usual state on creation.
        if(codprod.getText().toString().equals("")){
            codprod.requestFocus();
        }
        else{
            canprod.requestFocus();
        }

        // The credit-limit cursor and database are closed only after all setup; the listeners open
        // their own connections when they run.
        fila.close();
        db.close();
    }

    /**
     * Result of the product picker started with request code 1. The chosen barcode comes back in
     * the "datos" extra and is looked up at once; a cancelled pick leaves the fields unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            if(resultCode == RESULT_OK){

                String codpro = data.getStringExtra("datos");
                codprod.setText(codpro);
                ConsultaProducto();

            }
        }

    }

    /**
     * Sets CODIGOSUCURSAL to the SUCURSAL code whose trimmed NUMSUCURSAL matches the
     * CODIGOSUCURSAL of configuration row 1. Without a match the field keeps its previous value,
     * which is null before the first successful call.
     */
    public void traerConfiguracion(){
        AjerureSQLite Mantenimiento = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase Base = Mantenimiento.getWritableDatabase();

        Cursor fila = Base.rawQuery("SELECT CODSUCURSAL FROM SUCURSAL WHERE RTRIM(NUMSUCURSAL) = (SELECT CODIGOSUCURSAL FROM CONFIGURACION where CODCONFIGURACION =1)",null);
        if(fila.moveToFirst()){
            CODIGOSUCURSAL = fila.getString(0);
        }
        fila.close();
        Base.close();
    }

    /**
     * With an active promotion (ESTADO 0) for the current product, price list and branch, loads it
     * into the promotion fields and sets ENPROMOCION to "1". With no such row it blanks them, sets
     * ENPROMOCION to "0" and takes this line's discount back out of the discount label.
     */
    public void consultarPromocion(int tipo){
        AjerureSQLite Mantenimiento = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase Base = Mantenimiento.getWritableDatabase();

        // Must run first, because the query below filters on CODIGOSUCURSAL.
        traerConfiguracion();

        // CODPRODUCTO, CODLISTA and CODIGOSUCURSAL are concatenated into the SQL, so they must
        // hold numeric text. Only the first matching row is read.
        Cursor fila = Base.rawQuery("SELECT PORCEN_DESC, TOTAL_LIM_DESC, UTILIZADO_DESC, SALDO_DESC, FECHA_INICIO, FECHA_FIN, INDEFINIDO, ESTADO, CANTIDAD FROM PROMOCION WHERE ESTADO = 0 AND CODPRODUCTO = " + CODPRODUCTO + " AND CODLISTA = " + CODLISTA  + " AND CODSUCURSAL = " + CODIGOSUCURSAL,null);
        if(fila.moveToFirst()){
            PORCEN_DESC = fila.getString(0);
            TOTAL_LIM_DESC = fila.getString(1);
            UTILIZADO_DESC = fila.getString(2);
            SALDO_DESC = fila.getString(3);
            FECHAINICIO = fila.getString(4);
            FECHAFIN = fila.getString(5);
            INDEFINIDO = fila.getString(6);
            ESTADO_PRO = fila.getString(7);
            CANTIDAD_PRO = fila.getString(8);

            ENPROMOCION = "1";
        }else{
            PORCEN_DESC = "";
            TOTAL_LIM_DESC = "";
            UTILIZADO_DESC = "";
            SALDO_DESC = "";
            FECHAINICIO = "";
            FECHAFIN = "";
            INDEFINIDO = "";
            ESTADO_PRO = "";
            CANTIDAD_PRO = "";

            ENPROMOCION = "0";
            // Resets the discount to 0 and subtracts the rounded descacular from the shown
            // discount total. For example, a label of "1.750" with descacular 750 becomes 1000,
            // shown as "1.000". totaldescuento itself is not changed here.
            des.setText("0");
            String monto = impdesc.getText().toString().replace(".","");
            // Dots are the grouping marks added by ponerPuntos and are stripped before parsing; an
            // empty label counts as 0.
            double des1 = Double.parseDouble(!monto.equals("")? monto: "0") - FormatearDecimales(descacular,0);
            impdesc.setText(ponerPuntos(des1));
        }

        fila.close();
        Base.close();
        Mantenimiento.close();
    }

    /**
     * Hides the discount input and its label and resets the value to "0"; the discount amount
     * views keep their state.
     */
    public void ocultarDescuento(){
        des.setVisibility(View.INVISIBLE);
        lbldesc.setVisibility(View.INVISIBLE);
        CODPROMOCION = "0";
        des.setText("0");
    }

    /**
     * Looks up the barcode typed in codprod. An empty field opens ProductosActivity for a result,
     * and a barcode already in the cart is refused. Otherwise product, price, tax and stock are
     * loaded into the fields that AddCarrito reads.
     */
    public void ConsultaProducto(){
        if(codprod.getText().toString().equals("")){
            Intent intent = new Intent(PedidoDetalle.this, ProductosActivity.class);
            // Extras for the picker; their meaning is defined by ProductosActivity.
            intent.putExtra ("coduso", 2);
            intent.putExtra ("stock", 1);
            startActivityForResult(intent, 1);
        }
        else {

            if(ListaDetalleMostrar.size() > 0) {
                boolean acum = false;

                // existeProducto is index-aligned with the cart, so i + 1 is the display position
                // of the duplicate line.
                for (int i = 0; i < existeProducto.size(); i++) {
                    if (codprod.getText().toString().equals(existeProducto.get(i))) {
                        codprod.setText("");
                        Toast.makeText(PedidoDetalle.this, "El producto ya se encuentra cargado en la linea " + (i + 1), Toast.LENGTH_SHORT).show();
                        acum = true;
                        break;
                    }
                }

                if (acum){
                    return;
                }
            }

            final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = admin.getWritableDatabase();
            // Joins product, its price in the current list and its IVA row. The barcode is bound
            // as a parameter, while CODLISTA is concatenated; an absent stock value reads as 0.
            Cursor fila = db.rawQuery("select RTRIM(PRO.DESPRODUCTO), PRO.ULTIMOCOSTO, RTRIM(IVA.PORCENTAJEIVA), PRE.PRECIOVENTA, IVA.COHEFICIENTE, PRO.CODPRODUCTO, PRO.COSTOPP, IFNULL(CANTIDADSTOCK,0) \n" +
                    "from PRODUCTOS PRO, PRECIO PRE, IVA IVA \n" +
                    "where PRE.CODPRODUCTO=PRO.CODPRODUCTO \n" +
                    "AND PRO.CODIVA=IVA.CODIVA AND PRE.CODLISTA = " + CODLISTA + " AND RTRIM(PRO.CODIGOBARRA)=?", new String[]{codprod.getText().toString()});
            if (fila.moveToFirst()) {
                CANTIDADSTOCK = fila.getString(7);
                // The name is shown with the stock appended after " - cant. "; AddCarrito later
                // cuts the name back at the first "-".
                nomprod.setText(fila.getString(0) + " - cant. " + fila.getString(7));
                COSTOULTIMO = fila.getString(1);
                NUMIVA = fila.getString(2);
                COHEFICIENTE = fila.getString(4);
                // Gross price is the list price × COHEFICIENTE, rounded to whole units and kept as
                // integer text. For example, 1000 × 1.1 gives 1100.
                PREBRUTO = Integer.toString((int) Math.round(FormatearDecimales(fila.getDouble(3) * Double.parseDouble(COHEFICIENTE), 0)));
                precprod.setText(ponerPuntos(Double.parseDouble(PREBRUTO)));
                CODPRODUCTO = fila.getString(5);
                COSTOPROMEDIO =  fila.getString(6);

            } else {
                // No match for this barcode in the current list. Clearing the code also makes the
                // TextWatcher reset the other fields to "...".
                codprod.setText("");
                nomprod.setText("...");
                Toast.makeText(PedidoDetalle.this, "No se encuentra producto, verificar precio por tipo", Toast.LENGTH_SHORT).show();

            }
            fila.close();
            db.close();
            // Moves on to the quantity field even when nothing was found.
            canprod.requestFocus();
        }

    }

    /**
     * Adds the priced product to the cart. The entry fields must be filled and priced, and the
     * line count must be below 1000. On success all three lists, the totals and the line counter
     * grow by one, and the entry fields are cleared for the next product.
     */
    public void AddCarrito(View view){
        if(!nomprod.getText().toString().equals("...")  && !canprod.getText().toString().equals("") && !precprod.getText().toString().equals("...") && !improd.getText().toString().equals("..."))  {
            // Refreshes the promotion fields and ENPROMOCION for the product being added.
            consultarPromocion(0);
            if(ENPROMOCION.equals("0") && !des.getText().toString().equals("0")) {
                Toast.makeText(PedidoDetalle.this, "Este producto no tiene descuento por que esta no en una promocion, volver a cargar ", Toast.LENGTH_SHORT).show();
                des.setText("0");
                return;
            }

            // Capacity check on the number of stored lines.
            if (ListaDetalle.size() < 1000) {

                codprod.setEnabled(true);
                conteo = conteo + 1;
                // improd holds the dotted display form, such as "6.750", so the dots are removed
                // and 6750 is added to the order total.
                totalpedido = totalpedido + Double.parseDouble(improd.getText().toString().replace(".", ""));
                totalgral.setText(ponerPuntos(FormatearDecimales(totalpedido, 0)));
                // The label shows the new line count before conteo may be overridden just below.
                cantidaddet.setText(Integer.toString(conteo));
                // A line re-added after Modificar keeps its old number. conteo temporarily takes
                // LINEANUMERO while the rows are built and is reset from the label afterwards.
                if (Integer.parseInt(modificar) == 1 && mod == 1) {
                    conteo = Integer.parseInt(LINEANUMERO);
                }

                String codigo = nomprod.getText().toString();
                // Takes the text before the first "-" of the name, trimmed. nomprod must contain a
                // "-", as ConsultaProducto's " - cant. " suffix provides, or substring throws.
                String codigocorto = codigo.substring(0, codigo.indexOf("-")).trim();
                // Display row: line | barcode | short name | quantity | discount | price | amount.
                ListaDetalleMostrar.add(conteo + " | " + codprod.getText().toString() + " | " + codigocorto + " | " + canprod.getText().toString() + " | " + des.getText() + " | " + ponerPuntos(Double.parseDouble(PREBRUTO)) + " | " + improd.getText().toString());
                // Save row: twelve fields plus a trailing " | ", so that the save loops find a
                // closing bar after the discount field.
                ListaDetalle.add(conteo + " | " + CODPRODUCTO + " | " + codprod.getText().toString() + " | " + codigocorto + " | " + canprod.getText().toString() + " | " + Double.parseDouble(PREBRUTO) + " | " + NUMIVA + " | " + COSTOULTIMO + " | " + (Double.parseDouble(PREBRUTO)) + " | " + improd.getText().toString()  + " | " + COSTOPROMEDIO + " | " + des.getText() + " | ");
                existeProducto.add(codprod.getText().toString());
                // A new adapter is built over the same list each time instead of notifying the
                // existing one.
                adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
                carrito.setAdapter(adapter);
                TOTALDETALLE = TOTALDETALLE + Double.parseDouble(improd.getText().toString().trim().replace(".", ""));
                desctotal += desc;
                codprod.setText("");
                canprod.setText("");
                nomprod.setText("...");
                precprod.setText("...");
                improd.setText("...");
                des.setText("0");
                // Clears the pending discount so that the next line's first Enter subtracts
                // nothing from totaldescuento.
                descacular  = 0;
                ocultarDescuento();
                // Restores conteo to the real line count after a possible LINEANUMERO override.
                conteo = Integer.parseInt(cantidaddet.getText().toString());
                // Ends the Modificar state.
                mod = 0;

                codprod.requestFocus();

                Toast.makeText(PedidoDetalle.this, "Producto agregado al carrito", Toast.LENGTH_SHORT).show();
            } else {
                // At the capacity limit nothing is added; the entry fields are cleared and a
                // non-cancelable dialog is shown.
                AlertDialog.Builder alerta = new AlertDialog.Builder(PedidoDetalle.this);
                alerta.setTitle("Aviso!!");
                alerta.setMessage("Ya tiene 16 detalles agregados");
                alerta.setCancelable(false);
                alerta.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alerta.show();
                codprod.setText("");
                canprod.setText("");
                nomprod.setText("...");
                precprod.setText("...");
                improd.setText("...");
                cantidaddet.setText(Integer.toString(conteo));

            }
        }
        else{
            Toast.makeText(this, "Hay parametros vacios",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the cart line at codelim. It reads amount, price, discount and quantity back from
     * the display text, right to left, and subtracts the amount from the totals and the discount
     * from the label and totaldescuento. It then removes the line from all three lists and
     * renumbers the display rows.
     */
    public void Borrar(){
        String lin = ListaDetalleMostrar.get(codelim);
        // la linea mostrada termina en: cantidad | descuento | precio | importe
        int fin = 0;
        // The last bar marks the amount. For "1 | 789 | RICE | 2 | 10 | 5.000 | 9.000" the text
        // after it is " 9.000", which parses as 9000 once dots are removed, since parseDouble
        // ignores the leading space.
        for(int i=lin.length()-1;i>0;i--){
            if(lin.charAt(i) == '|') {
                totalpedido = totalpedido - Double.parseDouble(lin.substring(i + 1, lin.length()).replace(".", ""));
                totalgral.setText(ponerPuntos(FormatearDecimales(totalpedido, 0)));
                conteo = conteo - 1;
                cantidaddet.setText(Integer.toString(conteo));
                TOTALDETALLE = TOTALDETALLE - Double.parseDouble(lin.substring(i + 1,lin.length()).replace(".",""));
                // fin now points at the space before that bar, and each following scan starts
                // there.
                fin = i - 1;
                break;
            }
        }

        String precio = "";
        for(int i=fin;i>0;i--){
            if(lin.charAt(i) == '|') {
                // i + 2 skips the bar and one space, and fin excludes the trailing space, so the
                // example's price field yields "5.000", then "5000".
                precio = lin.substring(i+2,fin).replace(".","");
                fin = i - 1;
                break;
            }
        }

        String porcentaje = "";

        for(int i=fin;i>0;i--){
            if(lin.charAt(i) == '|') {
                // Discount percentage, with a decimal comma turned into a dot for parsing.
                porcentaje = lin.substring(i+2,fin).replace(",",".");
                fin = i - 1;
                break;
            }
        }

        String cant = "";
        for(int i=fin;i>0;i--){
            if(lin.charAt(i) == '|') {
                cant = lin.substring(i+2,fin);
                break;
            }
        }

        // For the example, 2 × 10 × 5000 / 100 = 1000 is rounded and removed from both the
        // discount label and totaldescuento; a "0" percentage skips this.
        if(!porcentaje.equals("0")) {
            double descLinea = Double.parseDouble(cant) * Float.parseFloat(porcentaje) * Double.parseDouble(precio) / 100.0;

            descLinea = FormatearDecimales(descLinea, 0);

            // The label is parsed after deleting dots, so it must hold digits and grouping dots
            // only.
            double descRestante = Double.parseDouble(impdesc.getText().toString().replace(".", "")) - descLinea;
            totaldescuento -= descLinea;
            impdesc.setText(ponerPuntos(descRestante));
        }

        // The same index is removed from all three lists to keep them aligned.
        ListaDetalleMostrar.remove(codelim);
        ListaDetalle.remove(codelim);
        existeProducto.remove(codelim);
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1,ListaDetalleMostrar);
        carrito.setAdapter(adapter);
        if(Integer.parseInt(modificar) == 0) {
            Toast.makeText(PedidoDetalle.this, "Borrado", Toast.LENGTH_SHORT).show();
        }
        // Renumbers the remaining display rows 1 to n.
        ordenarLinea();
    }

    /**
     * Rewrites the leading number of every display row to its position, keeping everything from
     * the first bar on; for example, "3 | 789 | ..." at index 1 becomes "2 | 789 | ...".
     * ListaDetalle keeps its old numbers, and the save methods number lines by position instead.
     */
    public void ordenarLinea(){

        for (int i = 0; i < ListaDetalleMostrar.size(); i++) {

           String lin = ListaDetalleMostrar.get(i);

            for (int j = 0; j < lin.length();j++){
                if(lin.charAt(j) == '|') {
                    String linea = lin.substring(j,lin.length());
                    // Inserting the new text at i and then removing the shifted old row at i + 1
                    // replaces the row in place.
                    ListaDetalleMostrar.add(i,(i + 1) + " " + linea);
                    ListaDetalleMostrar.remove(i + 1);
                    break;
                }
            }
        }

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
        carrito.setAdapter(adapter);
    }

    /**
     * Save button handler; saving starts only after the user confirms the dialog.
     */
    public void Confirmar(View view) {
        final AlertDialog.Builder alerta = new AlertDialog.Builder(PedidoDetalle.this);
        alerta.setTitle("Confirmar");
        alerta.setMessage("¿Está seguro?");
        alerta.setCancelable(false);
        alerta.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ValidarVenta();
            }
        });

        alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alerta.show();
    }

    /**
     * Checks before saving: the cart must have 1 to 1000 lines, and in edit mode no reloaded line
     * may be waiting in the entry fields. A credit order over limcredito needs a second
     * confirmation. Grabar then runs and the save button is disabled.
     */
    public void ValidarVenta(){
        if(!ListaDetalleMostrar.isEmpty() && ListaDetalleMostrar.size() <= 1000) {
            if(Integer.parseInt(modificar) == 1 && nomprod.getText().toString().equals("...")  || Integer.parseInt(modificar) == 0){
                // For example, totalpedido 1200000 against a limit of 1000000 in mode "2" asks
                // first; other payment modes skip the check.
                if(totalpedido > limcredito && MODALIDADPAGO.equals("2")){
                    AlertDialog.Builder alerta = new AlertDialog.Builder(PedidoDetalle.this);
                    alerta.setTitle("Alerta");
                    alerta.setMessage("Este pedido supera el Limite de Crédito, ¿Desea continuar?");
                    alerta.setCancelable(false);
                    alerta.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Grabar();
                            guardar.setEnabled(false);
                        }
                    });

                    alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alerta.show();
                }
                else{
                    Grabar();
                    guardar.setEnabled(false);
                }
            }
            else{
                Toast.makeText(this, "Modificacion en proceso...", Toast.LENGTH_SHORT).show();
            }

        }
        else{
            Toast.makeText(getApplicationContext(), "Verifique los detalles", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses its path by connection state. With Main.CONEX 0 it writes to SQLite only. Otherwise
     * it takes new codes from the server, writes header and lines to SQLite, inserts them on the
     * server with prepared statements, and marks the local order as sent.
     */
    public void Grabar_original(){
        guardar.setEnabled(false);
        // A position is required: empty text, "0.0" and the "..." marker all lead to the retry
        // dialog instead of a save.
        if(!GPS_LONGITUD.equals("") && !GPS_LATITUD.equals("") && !GPS_LONGITUD.equals("0.0") && !GPS_LATITUD.equals("0.0") && !GPS_LONGITUD.equals("...") && !GPS_LATITUD.equals("...")){
            final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = admin.getWritableDatabase();
            // The order type code comes from the first TIPOCOMPROBANTE whose description contains
            // PEDIDOS; without one nothing is saved.
            final Cursor tipcompro = db.rawQuery("select CODCOMPROBANTE from TIPOCOMPROBANTE where DESCOMPROBANTE LIKE '%PEDIDOS%'",null);
            if (tipcompro.moveToFirst()) {
                CODCOMPROBANTE = tipcompro.getString(0);
                CODMONEDA = "1";
                // Timestamp of this save, also used as the send date.
                FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                FECHAENVIO = FECGRA;
                CODSUCURSAL = "1";
                CODUSUARIO = "1";
                CODEMPRESA = "1";
                PORCENTAJEDESCUENTO = "0";
                TOTALDESCUENTO = String.valueOf(totaldescuento);
                COTIZACION1 = "1";
                COTIZACION2 = "6120";
                TIPOVENTA = "1";
                TIPOPRECIO = "0";
                ESTADO = "1";
                DIRENVIO = "1";

                // Totals restart at zero and build up over the detail loop.
                TOTALEXENTA = 0;
                TOTALGRAVADA = 0;
                TOTALIVA = 0;

                Main.ConexionBD();
                if (Main.CONEX == 0) // sin conexion se guarda solo en SQLite
                {
                    // When editing, the old local lines are deleted and rewritten below under the
                    // same code; the header row stays and gets new totals at the end.
                    if (Integer.parseInt(modificar) == 1) {
                        db.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = " + codpresu);
                        CODPRESUPUESTO = codpresu;
                    } else {
                        // For a new order, the next code and number are the local maximum + 1; for
                        // example, 41 becomes 42. On an empty table the nulls become "0" and then
                        // 1.
                        final Cursor maxCod = db.rawQuery("select max(CODPRESUPUESTO), max(NUMPRESUPUESTO) from PRESUPUESTOVENTAS", null);
                        if (maxCod.moveToFirst()) {
                            CODPRESUPUESTO = maxCod.getString(0);
                            NUMPRESUPUESTO = maxCod.getString(1);
                            if (CODPRESUPUESTO != null) {
                                CODPRESUPUESTO = maxCod.getString(0);
                            } else {
                                CODPRESUPUESTO = "0";
                            }
                            if (NUMPRESUPUESTO != null) {
                                NUMPRESUPUESTO = maxCod.getString(1);
                            } else {
                                NUMPRESUPUESTO = "0";
                            }
                            CODPRESUPUESTO = Integer.toString(Integer.parseInt(CODPRESUPUESTO) + 1);
                            NUMPRESUPUESTO = Integer.toString(Integer.parseInt(NUMPRESUPUESTO) + 1);
                        }
                        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                        CANTIDADDETALLE =   cantidaddet.getText().toString();
                        // The header is inserted with zero totals and corrected by the UPDATE that
                        // follows the lines.
                        base.InsertPedidoCab(CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA), String.valueOf(TOTALIVA), TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO,CODLISTA,  GPS_LATITUD, GPS_LONGITUD,"0",null, CANTIDADDETALLE);
                    }
                    // Splits each save row at its bars: field 1 is the product code, 4 the
                    // quantity, 5 the price, 6 the IVA, 7 the last cost, 10 the average cost and
                    // 11 the discount. Fields keep their surrounding spaces, which parseDouble
                    // ignores, and pos carries the position from loop to loop.
                    for (int i = 0; i < ListaDetalle.size(); i++) {
                        String linea = ListaDetalle.get(i);
                        for (int j = 0; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                CODPRODUCTO = linea.substring(pos, k);
                                pos = k + 1;
                                break;
                            }
                        }
                        for (int l = pos; l < linea.length(); l++) {
                            if (linea.charAt(l) == '|') {
                                pos = l + 1;
                                break;
                            }
                        }
                        for (int m = pos; m < linea.length(); m++) {
                            if (linea.charAt(m) == '|') {
                                pos = m + 1;
                                break;
                            }
                        }
                        for (int n = pos; n < linea.length(); n++) {
                            if (linea.charAt(n) == '|') {
                                CANTIDAD = linea.substring(pos, n);
                                pos = n + 1;
                                break;
                            }
                        }
                        for (int ñ = pos; ñ < linea.length(); ñ++) {
                            if (linea.charAt(ñ) == '|') {
                                PREBRUTO = linea.substring(pos, ñ);
                                pos = ñ + 1;
                                break;
                            }
                        }
                        for (int o = pos; o < linea.length(); o++) {
                            if (linea.charAt(o) == '|') {
                                NUMIVA = linea.substring(pos, o);
                                pos = o + 1;
                                break;
                            }
                        }
                        for (int p = pos; p < linea.length(); p++) {

                            if (linea.charAt(p) == '|') {
                                COSTOULTIMO = linea.substring(pos, p);
                                pos = p + 1;
                                break;
                            }

                        }
                        for (int q = pos; q < linea.length(); q++) {
                            if (linea.charAt(q) == '|') {
                                pos = q + 1;
                                break;
                            }
                        }
                        for (int r = pos; r < linea.length(); r++) {
                            if (linea.charAt(r) == '|') {
                                pos = r + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                COSTOPROMEDIO = linea.substring(pos, k);
                                pos = k + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                DESPORCEN = linea.substring(pos, k).replace(",",".");
                                pos = k + 1;
                                break;
                            }
                        }

                        // This path always divides by 1.1 for the net price, so 1100 becomes 1000
                        // whatever the IVA value.
                        PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);

                        // Only the exact padded text " 0 " counts as exempt; every other IVA value
                        // adds to the taxed total.
                        if(NUMIVA.equals(" 0 ")) {
                            TOTALEXENTA = TOTALEXENTA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                            // Each running total is rounded to three decimals, then to a whole
                            // number, after every line, so rounding applies to the cumulative sum.
                            // For example, 909.09 gives 909, and adding another 909.09 gives 1818.
                            TOTALEXENTA = FormatearDecimales(TOTALEXENTA, 3);
                            TOTALEXENTA = (int) Math.round(TOTALEXENTA);
                        }
                        else{
                            TOTALGRAVADA = TOTALGRAVADA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                            TOTALGRAVADA = FormatearDecimales(TOTALGRAVADA, 3);
                            TOTALGRAVADA = (int) Math.round(TOTALGRAVADA);
                        }

                        // Tax per line is (gross − net) × quantity; for example, (1100 − 1000) × 3
                        // = 300.
                        TOTALIVA = TOTALIVA + ((Double.parseDouble(PREBRUTO) - Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDAD));
                        TOTALIVA = FormatearDecimales(TOTALIVA, 3);
                        TOTALIVA = (int) Math.round(TOTALIVA);

                        // Lines are numbered by their position in the list, not by the number
                        // stored in the row text.
                        LINEANUMERO = String.valueOf(i + 1);
                        PRECIOVENTANETO = PRENETO;
                        PRECIOVENTABRUTO = PREBRUTO;
                        PRECIOVENTALISTA = PRECIOVENTABRUTO;
                        IVA = NUMIVA;
                        DESCUENTO = DESPORCEN;
                        PORCENCOMI = "1"; /// porcentaje de comision por defecto
                        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                        base.InsertPedidoDet(CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO, CODMONEDA, CANTIDAD, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA, COSTOULTIMO, IVA, DESCUENTO, PORCENCOMI, COSTOPROMEDIO);

                    }

                    CANTIDADDETALLE =   cantidaddet.getText().toString();
                    db.execSQL("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=" + TOTALEXENTA + ", TOTALGRAVADA=" + TOTALGRAVADA + ", CANTIDADDETALLE=" + CANTIDADDETALLE + ", TOTALIVA=" + TOTALIVA + " WHERE CODPRESUPUESTO=" + CODPRESUPUESTO);
                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_SHORT).show();
                    finish();

                } else // Si entro se guarda en ambos
                {

                    try {
                        // Server codes: the highest CODPRESUPUESTO, and the highest NUMPRESUPUESTO
                        // for comprobante 17, each plus one.
                        ResultSet rs = Main.ConexionBD().createStatement().executeQuery("select MAX(codpresupuesto) as MAXCOD, (select isnull(MAX(numpresupuesto),0) from PRESUPUESTOVENTAS where CODCOMPROBANTE = 17) as MAXNUM from PRESUPUESTOVENTAS");
                        if (rs.next()) {

                            // Local lines of codpresu are removed before rewriting; in edit mode
                            // the existing header then takes the server codes and is marked sent.
                            db.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = " + codpresu);
                            CODPRESUPUESTO = String.valueOf(Integer.parseInt(rs.getString("MAXCOD"))+1);
                            NUMPRESUPUESTO = String.valueOf(Integer.parseInt(rs.getString("MAXNUM"))+1);
                            FECHAENVIO =  new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

                            AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                            CANTIDADDETALLE =   cantidaddet.getText().toString();
                            if (Integer.parseInt(modificar) != 1) {


                                base.InsertPedidoCab(CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA), String.valueOf(TOTALIVA), TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO,CODLISTA,  GPS_LATITUD, GPS_LONGITUD,"0",null, CANTIDADDETALLE);
                            } else {

                                // The edit-mode header keeps its row but switches to the server
                                // code and number, so the lines written below under CODPRESUPUESTO
                                // belong to it.
                                ContentValues valores = new ContentValues();
                                valores.put("CODPRESUPUESTO", CODPRESUPUESTO);
                                valores.put("NUMPRESUPUESTO", NUMPRESUPUESTO);
                                valores.put("ENVIADO", "1");
                                valores.put("FECHAENVIO", FECHAENVIO);
                                valores.put("CANTIDADDETALLE", CANTIDADDETALLE);
                                db.update("PRESUPUESTOVENTAS", valores, "CODPRESUPUESTO=" + codpresu, null);

                            }
                            for (int i = 0; i < ListaDetalle.size(); i++) {
                                String linea = ListaDetalle.get(i);
                                for (int j = 0; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        pos = j + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        CODPRODUCTO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int l = pos; l < linea.length(); l++) {
                                    if (linea.charAt(l) == '|') {
                                        pos = l + 1;
                                        break;
                                    }
                                }
                                for (int m = pos; m < linea.length(); m++) {
                                    if (linea.charAt(m) == '|') {
                                        pos = m + 1;
                                        break;
                                    }
                                }
                                for (int n = pos; n < linea.length(); n++) {
                                    if (linea.charAt(n) == '|') {
                                        CANTIDAD = linea.substring(pos, n);
                                        pos = n + 1;
                                        break;
                                    }
                                }
                                for (int ñ = pos; ñ < linea.length(); ñ++) {
                                    if (linea.charAt(ñ) == '|') {
                                        PREBRUTO = linea.substring(pos, ñ);
                                        pos = ñ + 1;
                                        break;
                                    }
                                }
                                for (int o = pos; o < linea.length(); o++) {
                                    if (linea.charAt(o) == '|') {
                                        NUMIVA = linea.substring(pos, o);
                                        pos = o + 1;
                                        break;
                                    }
                                }
                                for (int p = pos; p < linea.length(); p++) {
                                    if (linea.charAt(p) == '|') {
                                        COSTOULTIMO = linea.substring(pos, p);
                                        pos = p + 1;
                                        break;
                                    }
                                }
                                for (int q = pos; q < linea.length(); q++) {
                                    if (linea.charAt(q) == '|') {
                                        pos = q + 1;
                                        break;
                                    }
                                }
                                for (int r = pos; r < linea.length(); r++) {
                                    if (linea.charAt(r) == '|') {
                                        pos = r + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        COSTOPROMEDIO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        DESPORCEN = linea.substring(pos, k).replace(",",".");
                                        pos = k + 1;
                                        break;
                                    }
                                }

                                PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);

                                if(NUMIVA.equals(" 0 ")) {
                                    TOTALEXENTA = TOTALEXENTA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                                    TOTALEXENTA = FormatearDecimales(TOTALEXENTA, 3);
                                    TOTALEXENTA = (int) Math.round(TOTALEXENTA);
                                }
                                else{
                                    TOTALGRAVADA = TOTALGRAVADA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                                    TOTALGRAVADA = FormatearDecimales(TOTALGRAVADA, 3);
                                    TOTALGRAVADA = (int) Math.round(TOTALGRAVADA);
                                }

                                TOTALIVA = TOTALIVA + ((Double.parseDouble(PREBRUTO) - Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDAD));
                                TOTALIVA = FormatearDecimales(TOTALIVA, 3);
                                TOTALIVA = (int) Math.round(TOTALIVA);

                                LINEANUMERO = String.valueOf(i + 1);
                                PRECIOVENTANETO = PRENETO;
                                PRECIOVENTABRUTO = PREBRUTO;
                                PRECIOVENTALISTA = PRECIOVENTABRUTO;
                                IVA = NUMIVA;
                                DESCUENTO = DESPORCEN;
                                PORCENCOMI = "1"; /// porcentaje de comision por defecto
                                base.InsertPedidoDet(CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO, CODMONEDA, CANTIDAD, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA, COSTOULTIMO, IVA, DESCUENTO, "1", COSTOPROMEDIO);
                            }

                            db.execSQL("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=" + TOTALEXENTA + ", TOTALGRAVADA=" + TOTALGRAVADA + ", TOTALIVA=" + TOTALIVA + " WHERE CODPRESUPUESTO=" + CODPRESUPUESTO);
                            CANTIDADDETALLE =   cantidaddet.getText().toString();
                            // TOTALGRAL is exempt + taxed + tax − discount, rounded to three
                            // decimals.
                            TOTALGRAL = FormatearDecimales(TOTALEXENTA + TOTALGRAVADA + TOTALIVA - Double.parseDouble(TOTALDESCUENTO),3);

                            // Server header insert with 30 positional parameters; position 25
                            // writes DIRENVIO into DIASVENCIMIENTO, and position 26 writes
                            // CODLISTA into CODRUTA.
                            PreparedStatement ps = Main.ConexionBD().prepareStatement("INSERT into PRESUPUESTOVENTAS (CODPRESUPUESTO,CODMONEDA,CODCOMPROBANTE,CODCLIENTE,CODVENDEDOR,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMPRESUPUESTO,FECHAPRESUPUESTO,PORCENTAJEDESCUENTO,TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2,MODALIDADPAGO,TIPOVENTA,TIPOPRECIO,ESTADO,FECGRA,FECHAAUTORI,USUAUTORI,DIASVENCIMIENTO,CODRUTA,GPS_LATITUD,GPS_LONGITUD,FECHAENVIO,CANTIDADDETALLE) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                            ps.setString(1,CODPRESUPUESTO);
                            ps.setString(2,CODMONEDA);
                            ps.setString(3,CODCOMPROBANTE);
                            ps.setString(4,CODCLIENTE);
                            ps.setString(5,CODVENDEDOR);
                            ps.setString(6,CODSUCURSAL);
                            ps.setString(7,CODUSUARIO);
                            ps.setString(8,CODEMPRESA);
                            ps.setString(9,NUMPRESUPUESTO);
                            ps.setString(10,FECHAPRESUPUESTO);
                            ps.setString(11,PORCENTAJEDESCUENTO);
                            ps.setDouble(12,TOTALEXENTA);
                            ps.setDouble(13,TOTALGRAVADA);
                            ps.setDouble(14,TOTALIVA);
                            ps.setString(15,TOTALDESCUENTO);
                            ps.setString(16,COTIZACION1);
                            ps.setString(17,COTIZACION2);
                            ps.setString(18,MODALIDADPAGO);
                            ps.setString(19,TIPOVENTA);
                            ps.setString(20,TIPOPRECIO);
                            ps.setString(21,ESTADO);
                            ps.setString(22,FECGRA);
                            ps.setString(23,FECHAAUTORI);
                            ps.setString(24,USUAUTORI);
                            ps.setString(25,DIRENVIO);
                            ps.setString(26,CODLISTA);
                            ps.setString(27,GPS_LATITUD);
                            ps.setString(28,GPS_LONGITUD);
                            ps.setString(29,FECHAENVIO);
                            ps.setString(30,CANTIDADDETALLE);
                            ps.execute();

                            // Third pass over the same rows, this time inserting each line on the
                            // server. Here the net price is rounded to whole units, unlike in the
                            // local insert.
                            for (int i = 0; i < ListaDetalle.size(); i++) {
                                String linea = ListaDetalle.get(i);
                                for (int j = 0; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        pos = j + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        CODPRODUCTO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int l = pos; l < linea.length(); l++) {
                                    if (linea.charAt(l) == '|') {
                                        pos = l + 1;
                                        break;
                                    }
                                }
                                for (int m = pos; m < linea.length(); m++) {
                                    if (linea.charAt(m) == '|') {
                                        pos = m + 1;
                                        break;
                                    }
                                }
                                for (int n = pos; n < linea.length(); n++) {
                                    if (linea.charAt(n) == '|') {
                                        CANTIDAD = linea.substring(pos, n);
                                        pos = n + 1;
                                        break;
                                    }
                                }
                                for (int ñ = pos; ñ < linea.length(); ñ++) {
                                    if (linea.charAt(ñ) == '|') {
                                        PREBRUTO = linea.substring(pos, ñ);
                                        pos = ñ + 1;
                                        break;
                                    }
                                }
                                for (int o = pos; o < linea.length(); o++) {
                                    if (linea.charAt(o) == '|') {
                                        NUMIVA = linea.substring(pos, o);
                                        pos = o + 1;
                                        break;
                                    }
                                }
                                for (int p = pos; p < linea.length(); p++) {
                                    if (linea.charAt(p) == '|') {
                                        COSTOULTIMO = linea.substring(pos, p);
                                        pos = p + 1;
                                        break;
                                    }
                                }
                                for (int q = pos; q < linea.length(); q++) {
                                    if (linea.charAt(q) == '|') {
                                        pos = q + 1;
                                        break;
                                    }
                                }
                                for (int r = pos; r < linea.length(); r++) {
                                    if (linea.charAt(r) == '|') {
                                        pos = r + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        COSTOPROMEDIO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        DESPORCEN = linea.substring(pos, k).replace(",",".");
                                        pos = k + 1;
                                        break;
                                    }
                                }

                                PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);

                                LINEANUMERO = String.valueOf(i + 1);
                                PRECIOVENTANETO = String.valueOf(FormatearDecimales(Double.parseDouble(PRENETO), 0));
                                PRECIOVENTABRUTO = PREBRUTO;
                                PRECIOVENTALISTA = PRECIOVENTABRUTO;
                                IVA = NUMIVA;
                                DESCUENTO = DESPORCEN;
                                PORCENCOMI = "1"; /// porcentaje de comision por defecto
                                DESCUENTODET = "0";

                                PreparedStatement pd = Main.ConexionBD().prepareStatement("INSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO,CODPRESUPUESTO,CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI, COSTOPROMEDIO)VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
                                pd.setString(1,CODPRODUCTO);
                                pd.setString(2,CODPRESUPUESTO);
                                pd.setString(3,CODMONEDA);
                                pd.setString(4,CANTIDAD);
                                pd.setString(5,PRECIOVENTABRUTO);
                                pd.setString(6,PRECIOVENTANETO);
                                pd.setString(7,PRECIOVENTALISTA);
                                pd.setString(8,COSTOULTIMO);
                                pd.setString(9,IVA);
                                pd.setString(10,DESCUENTO);
                                pd.setString(11,PORCENCOMI);
                                pd.setString(12,COSTOPROMEDIO);
                                pd.execute();

                                contadordetalle++;
                            }

                            // Server header totals are set after all lines exist there.
                            PreparedStatement ps1 = Main.ConexionBD().prepareStatement("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=?, TOTALGRAVADA=?, TOTALIVA=? WHERE CODPRESUPUESTO=?");
                            ps1.setDouble(1,TOTALEXENTA);
                            ps1.setDouble(2,TOTALGRAVADA);
                            ps1.setDouble(3,TOTALIVA);
                            ps1.setString(4,CODPRESUPUESTO);
                            ps1.execute();

                            // The local order is marked sent only after every server statement
                            // succeeded. An SQLException before this point leaves the local copy
                            // written but not marked.
                            ContentValues valores = new ContentValues();

                            valores.put("ENVIADO", "1");
                            valores.put("FECHAENVIO", FECHAENVIO);
                            db.update("PRESUPUESTOVENTAS", valores, "CODPRESUPUESTO=" + CODPRESUPUESTO, null);

                            Toast.makeText(getApplicationContext(), "PEDIDO GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
                            carrito.setAdapter(null);
                            codpresu = CODPRESUPUESTO;
                            finish();
                        }
                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, "No tiene un tipo de comprobante asignado !", Toast.LENGTH_SHORT).show();
            }
            db.close();
        }
        else{

            final AlertDialog.Builder alerta = new AlertDialog.Builder(PedidoDetalle.this);
            alerta.setTitle("Atención");
            alerta.setMessage("No se encuentra localizacion");
            alerta.setCancelable(false);
            alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    guardar.setEnabled(true);
                    locationStart();
                }
            });
            alerta.show();

        }

    }

    //Metodos para el Play
    public void Grabar_play(){
        // Stores the route extra as CODLISTA and always writes the order to SQLite first. When
        // Main.CONEX is 1, it sends one T-SQL batch directly over the connection and stores the
        // server's order number locally. Any other CONEX value leaves the order for a later send.
        guardar.setEnabled(false);
        if(!GPS_LONGITUD.equals("") && !GPS_LATITUD.equals("") && !GPS_LONGITUD.equals("0.0") && !GPS_LATITUD.equals("0.0") && !GPS_LONGITUD.equals("...") && !GPS_LATITUD.equals("...") ){

            final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = admin.getWritableDatabase();

            final Cursor tipcompro = db.rawQuery("select CODCOMPROBANTE from TIPOCOMPROBANTE where DESCOMPROBANTE LIKE '%PEDIDOS%'",null);
            if(tipcompro.moveToFirst()) {
                CODCOMPROBANTE = tipcompro.getString(0);
                CODMONEDA = "1";
                FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                FECHAENVIO = FECGRA;
                CODSUCURSAL = "1";
                CODUSUARIO = "1";
                CODEMPRESA = "1";
                PORCENTAJEDESCUENTO = "0";
                TOTALDESCUENTO = String.valueOf(totaldescuento);
                COTIZACION1 = "1";
                COTIZACION2 = "6120";
                TIPOVENTA = "1";
                TIPOPRECIO = "0";
                ESTADO = "1";
                DIRENVIO = "0";

                TOTALEXENTA = 0;
                TOTALGRAVADA = 0;
                TOTALIVA = 0;

                // The header's CODLISTA becomes the route extra for this save.
                CODLISTA = ruta;

                // CODEMPRESA was set to "1" just above, so this local write runs on every save.
                if(CODEMPRESA.equals("1")) {
                    if (Integer.parseInt(modificar) == 1) {
                        db.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = " + codpresu);
                        CODPRESUPUESTO = codpresu;
                    } else {
                        final Cursor maxCod = db.rawQuery("select max(CODPRESUPUESTO), max(NUMPRESUPUESTO) from PRESUPUESTOVENTAS", null);
                        if (maxCod.moveToFirst()) {
                            CODPRESUPUESTO = maxCod.getString(0);
                            NUMPRESUPUESTO = maxCod.getString(1);
                            if (CODPRESUPUESTO != null) {
                                CODPRESUPUESTO = maxCod.getString(0);
                            } else {
                                CODPRESUPUESTO = "0";
                            }
                            if (NUMPRESUPUESTO != null) {
                                NUMPRESUPUESTO = maxCod.getString(1);
                            } else {
                                NUMPRESUPUESTO = "0";
                            }
                            CODPRESUPUESTO = Integer.toString(Integer.parseInt(CODPRESUPUESTO) + 1);
                            NUMPRESUPUESTO = Integer.toString(Integer.parseInt(NUMPRESUPUESTO) + 1);
                        }
                        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                        CANTIDADDETALLE =   cantidaddet.getText().toString();
                        base.InsertPedidoCab(CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA), String.valueOf(TOTALIVA), TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO,CODLISTA,  GPS_LATITUD, GPS_LONGITUD,"0",null, CANTIDADDETALLE);
                    }
                    for (int i = 0; i < ListaDetalle.size(); i++) {
                        String linea = ListaDetalle.get(i);
                        for (int j = 0; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                CODPRODUCTO = linea.substring(pos, k);
                                pos = k + 1;
                                break;
                            }
                        }
                        for (int l = pos; l < linea.length(); l++) {
                            if (linea.charAt(l) == '|') {
                                pos = l + 1;
                                break;
                            }
                        }
                        for (int m = pos; m < linea.length(); m++) {
                            if (linea.charAt(m) == '|') {
                                pos = m + 1;
                                break;
                            }
                        }
                        for (int n = pos; n < linea.length(); n++) {
                            if (linea.charAt(n) == '|') {
                                CANTIDAD = linea.substring(pos, n);
                                pos = n + 1;
                                break;
                            }
                        }
                        for (int ñ = pos; ñ < linea.length(); ñ++) {
                            if (linea.charAt(ñ) == '|') {
                                PREBRUTO = linea.substring(pos, ñ);
                                pos = ñ + 1;
                                break;
                            }
                        }
                        for (int o = pos; o < linea.length(); o++) {
                            if (linea.charAt(o) == '|') {
                                NUMIVA = linea.substring(pos, o);
                                pos = o + 1;
                                break;
                            }
                        }
                        for (int p = pos; p < linea.length(); p++) {

                            if (linea.charAt(p) == '|') {
                                COSTOULTIMO = linea.substring(pos, p);
                                pos = p + 1;
                                break;
                            }

                        }
                        for (int q = pos; q < linea.length(); q++) {
                            if (linea.charAt(q) == '|') {
                                pos = q + 1;
                                break;
                            }
                        }
                        for (int r = pos; r < linea.length(); r++) {
                            if (linea.charAt(r) == '|') {
                                pos = r + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                COSTOPROMEDIO = linea.substring(pos, k);
                                pos = k + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                DESPORCEN = linea.substring(pos, k).replace(",",".");
                                pos = k + 1;
                                break;
                            }
                        }

                        // As in Grabar_original, the net price always divides by 1.1.
                        PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);

                        if(NUMIVA.equals(" 0 ")) {
                            TOTALEXENTA = TOTALEXENTA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                            TOTALEXENTA = FormatearDecimales(TOTALEXENTA, 3);
                            TOTALEXENTA = (int) Math.round(TOTALEXENTA);
                        }
                        else{
                            TOTALGRAVADA = TOTALGRAVADA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                            TOTALGRAVADA = FormatearDecimales(TOTALGRAVADA, 3);
                            TOTALGRAVADA = (int) Math.round(TOTALGRAVADA);
                        }

                        TOTALIVA = TOTALIVA + ((Double.parseDouble(PREBRUTO) - Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDAD));
                        TOTALIVA = FormatearDecimales(TOTALIVA, 3);
                        TOTALIVA = (int) Math.round(TOTALIVA);

                        LINEANUMERO = String.valueOf(i + 1);
                        PRECIOVENTANETO = PRENETO;
                        PRECIOVENTABRUTO = PREBRUTO;
                        PRECIOVENTALISTA = PRECIOVENTABRUTO;
                        IVA = NUMIVA;
                        DESCUENTO = DESPORCEN;
                        PORCENCOMI = "1"; /// porcentaje de comision por defecto
                        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                        base.InsertPedidoDet(CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO, CODMONEDA, CANTIDAD, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA, COSTOULTIMO, IVA, DESCUENTO, PORCENCOMI, COSTOPROMEDIO);

                    }

                    CANTIDADDETALLE =   cantidaddet.getText().toString();
                    db.execSQL("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=" + TOTALEXENTA + ", TOTALGRAVADA=" + TOTALGRAVADA + ", CANTIDADDETALLE=" + CANTIDADDETALLE + ", TOTALIVA=" + TOTALIVA + " WHERE CODPRESUPUESTO=" + CODPRESUPUESTO);

                }
                // ConexionBD is called for its effect on CONEX before the flag is checked.
                Main.ConexionBD();
                if (Main.CONEX != 1)
                {
                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_SHORT).show();
                    finish();

                } else // Si entro se guarda en ambos
                {
                    try {
                        // CODUSUARIO is "1" from the setup above, so the batch is always built on
                        // this path.
                        if (CODUSUARIO.equals("1")) {

                            AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                            CANTIDADDETALLE =   cantidaddet.getText().toString();

                            TOTALGRAL = FormatearDecimales(TOTALEXENTA + TOTALGRAVADA + TOTALIVA - Double.parseDouble(TOTALDESCUENTO),3);

                            sqlCabecera = "";
                            sqlDetalle = "";

                            // The batch sets @CODIGO and @NUMERO to the server maximum + 1 inside
                            // the same batch, inserts the header with them, and SELECTs both back.
                            // Text goes through textoSql and numbers through numeroSql, and
                            // DIASVENCIMIENTO and CODRUTA receive DIRENVIO and CODLISTA.
                            sqlCabecera = "DECLARE @CODIGO AS NUMERIC(18), @NUMERO AS NUMERIC(18) "
                                    + "\nBEGIN "
                                    + "\n       SET @CODIGO = (SELECT ISNULL(MAX(CODPRESUPUESTO), 0) + 1 FROM PRESUPUESTOVENTAS) "
                                    + "\n       SET @NUMERO = (SELECT ISNULL(MAX(NUMPRESUPUESTO), 0) + 1 FROM PRESUPUESTOVENTAS) "
                                    + "\nEND "
                                    + "\nINSERT into PRESUPUESTOVENTAS (CODPRESUPUESTO,CODMONEDA,CODCOMPROBANTE,CODCLIENTE,CODVENDEDOR,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMPRESUPUESTO,FECHAPRESUPUESTO,PORCENTAJEDESCUENTO,TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2,MODALIDADPAGO,TIPOVENTA,TIPOPRECIO,ESTADO,FECGRA,FECHAAUTORI,USUAUTORI,DIASVENCIMIENTO,CODRUTA,GPS_LATITUD,GPS_LONGITUD,FECHAENVIO,CANTIDADDETALLE) "
                                    + "values (@CODIGO,"
                                    +  numeroSql(CODMONEDA) + ","
                                    +  numeroSql(CODCOMPROBANTE) + ","
                                    +  numeroSql(CODCLIENTE) + ","
                                    +  numeroSql(CODVENDEDOR)  + ","
                                    +  numeroSql(CODSUCURSAL)  + ","
                                    +  numeroSql(CODUSUARIO)  + ","
                                    +  numeroSql(CODEMPRESA)  + ","
                                    + "@NUMERO,"
                                    + textoSql(FECHAPRESUPUESTO)  + ","
                                    +  numeroSql(PORCENTAJEDESCUENTO)  + ","
                                    +  TOTALEXENTA + ","
                                    +  TOTALGRAVADA  + ","
                                    +  TOTALIVA  + ","
                                    +  numeroSql(TOTALDESCUENTO) + ","
                                    +  numeroSql(COTIZACION1)  + ","
                                    +  numeroSql(COTIZACION2)  + ","
                                    +  numeroSql(MODALIDADPAGO)  + ","
                                    +  numeroSql(TIPOVENTA)  + ","
                                    +  numeroSql(TIPOPRECIO)  + ","
                                    +  numeroSql(ESTADO)  + ","
                                    + textoSql(FECGRA)  + ","
                                    + "NULL,"
                                    + "NULL,"
                                    + textoSql(DIRENVIO)  + ","
                                    +  numeroSql(CODLISTA)  + ","
                                    + textoSql(GPS_LATITUD)  + ","
                                    + textoSql(GPS_LONGITUD)  + ","
                                    + textoSql(FECHAENVIO)  + ","
                                    +  numeroSql(CANTIDADDETALLE) + ") "
                                    + "\nSELECT @CODIGO AS CODPRESU, @NUMERO AS NUMPRESU \n\n";

                            // Appends one INSERT per line using @CODIGO, so the local
                            // CODPRESUPUESTO never reaches the server.
                            int i = 0;
                            while (i < ListaDetalle.size()) {
                                String linea = ListaDetalle.get(i);
                                for (int j = 0; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        pos = j + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        CODPRODUCTO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int l = pos; l < linea.length(); l++) {
                                    if (linea.charAt(l) == '|') {
                                        pos = l + 1;
                                        break;
                                    }
                                }
                                for (int m = pos; m < linea.length(); m++) {
                                    if (linea.charAt(m) == '|') {
                                        pos = m + 1;
                                        break;
                                    }
                                }
                                for (int n = pos; n < linea.length(); n++) {
                                    if (linea.charAt(n) == '|') {
                                        CANTIDAD = linea.substring(pos, n);
                                        pos = n + 1;
                                        break;
                                    }
                                }
                                for (int ñ = pos; ñ < linea.length(); ñ++) {
                                    if (linea.charAt(ñ) == '|') {
                                        PREBRUTO = linea.substring(pos, ñ);
                                        pos = ñ + 1;
                                        break;
                                    }
                                }
                                for (int o = pos; o < linea.length(); o++) {
                                    if (linea.charAt(o) == '|') {
                                        NUMIVA = linea.substring(pos, o);
                                        pos = o + 1;
                                        break;
                                    }
                                }
                                for (int p = pos; p < linea.length(); p++) {
                                    if (linea.charAt(p) == '|') {
                                        COSTOULTIMO = linea.substring(pos, p);
                                        pos = p + 1;
                                        break;
                                    }
                                }
                                for (int q = pos; q < linea.length(); q++) {
                                    if (linea.charAt(q) == '|') {
                                        pos = q + 1;
                                        break;
                                    }
                                }
                                for (int r = pos; r < linea.length(); r++) {
                                    if (linea.charAt(r) == '|') {
                                        pos = r + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        COSTOPROMEDIO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        DESPORCEN = linea.substring(pos, k).replace(",", ".");
                                        pos = k + 1;
                                        break;
                                    }
                                }

                                PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);

                                LINEANUMERO = String.valueOf(i + 1);
                                PRECIOVENTANETO = String.valueOf(FormatearDecimales(Double.parseDouble(PRENETO), 0));
                                PRECIOVENTABRUTO = PREBRUTO;
                                PRECIOVENTALISTA = PRECIOVENTABRUTO;
                                IVA = NUMIVA;
                                DESCUENTO = DESPORCEN;
                                PORCENCOMI = "1"; /// porcentaje de comision por defecto
                                DESCUENTODET = "0";

                                sqlDetalle += "\nINSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO,CODPRESUPUESTO,CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI, COSTOPROMEDIO) " +
                                        "VALUES(" + numeroSql(CODPRODUCTO) + "," + "@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(CANTIDAD) + "," + numeroSql(PRECIOVENTABRUTO) + "," + numeroSql(PRECIOVENTANETO) + "," + numeroSql(PRECIOVENTALISTA) + "," + numeroSql(COSTOULTIMO) + "," + numeroSql(IVA) + "," + numeroSql(DESCUENTO) + "," + numeroSql(PORCENCOMI) + "," + numeroSql(COSTOPROMEDIO) + ")";
                                i++;

                                contadordetalle++;
                            }

                            sqlDetalle += "\n\nUPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=TOTALEXENTA, TOTALGRAVADA=TOTALGRAVADA, TOTALIVA=TOTALIVA WHERE CODPRESUPUESTO=@CODIGO";

                            // The whole batch runs as one statement; the first result row carries
                            // the server code and number.
                            ResultSet rs = Main.ConexionBD().createStatement().executeQuery(sqlCabecera + sqlDetalle);
                            if (rs.next()){
                                CODPRESUPUESTOFINAL = rs.getString("CODPRESU");
                                NUMPRESUPUESTOFINAL = rs.getString("NUMPRESU");
                            }

                            ContentValues valores = new ContentValues();

                            valores.put("ENVIADO", "1");
                            valores.put("FECHAENVIO", FECHAENVIO);
                            // The local row keeps its own CODPRESUPUESTO but takes the server
                            // NUMPRESUPUESTO. An empty result leaves NUMPRESUPUESTOFINAL at its
                            // earlier value, null on the first save.
                            valores.put("NUMPRESUPUESTO", NUMPRESUPUESTOFINAL);
                            db.update("PRESUPUESTOVENTAS", valores, "CODPRESUPUESTO=" + CODPRESUPUESTO, null);

                            Toast.makeText(getApplicationContext(), "PEDIDO GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
                            carrito.setAdapter(null);
                            codpresu = CODPRESUPUESTO;
                            finish();
                        }
                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            }else{
                Toast.makeText(this, "No tiene un tipo de comprobante asignado !", Toast.LENGTH_SHORT).show();
            }
            db.close();
        }
        else{

            final AlertDialog.Builder alerta = new AlertDialog.Builder(PedidoDetalle.this);
            alerta.setTitle("Atención");
            alerta.setMessage("No se encuentra localizacion");
            alerta.setCancelable(false);
            alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    guardar.setEnabled(true);
                    locationStart();

                }
            });
            alerta.show();

        }

    }

    /**
     * Save path used by ValidarVenta. It writes the order to SQLite, builds the server batch,
     * hands it to EnviarVentaService with the local code, and closes the activity. Unlike the
     * other variants, it takes the net price from the IVA rate.
     */
    public void Grabar(){
        // Disabled at once so that a second tap cannot start another save; only the retry dialog
        // enables it again.
        guardar.setEnabled(false);
        if(!GPS_LONGITUD.equals("") && !GPS_LATITUD.equals("") && !GPS_LONGITUD.equals("0.0") && !GPS_LATITUD.equals("0.0") && !GPS_LONGITUD.equals("...") && !GPS_LATITUD.equals("...") ){
            final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = admin.getWritableDatabase();
            final Cursor tipcompro = db.rawQuery("select CODCOMPROBANTE from TIPOCOMPROBANTE where DESCOMPROBANTE LIKE '%PEDIDOS%'",null);
            if(tipcompro.moveToFirst()) {
                CODCOMPROBANTE = tipcompro.getString(0);
                CODMONEDA = "1";
                FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                FECHAENVIO = FECGRA;
                CODSUCURSAL = "1";
                CODUSUARIO = "1";
                CODEMPRESA = "1";
                PORCENTAJEDESCUENTO = "0";
                TOTALDESCUENTO = String.valueOf(totaldescuento);
                COTIZACION1 = "1";
                COTIZACION2 = "4500";
                TIPOVENTA = "1";
                TIPOPRECIO = "0";
                ESTADO = "1";
                // DIRENVIO is null here, and the batch below writes NULL into that column.
                DIRENVIO = null;

                TOTALEXENTA = 0;
                TOTALGRAVADA = 0;
                TOTALIVA = 0;

                // CODEMPRESA was set to "1" above, so the local write always runs.
                if(CODEMPRESA.equals("1")) {
                    if (Integer.parseInt(modificar) == 1) {
                        db.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = " + codpresu);
                        CODPRESUPUESTO = codpresu;
                    } else {
                        final Cursor maxCod = db.rawQuery("select max(CODPRESUPUESTO), max(NUMPRESUPUESTO) from PRESUPUESTOVENTAS", null);
                        if (maxCod.moveToFirst()) {
                            CODPRESUPUESTO = maxCod.getString(0);
                            NUMPRESUPUESTO = maxCod.getString(1);
                            if (CODPRESUPUESTO != null) {
                                CODPRESUPUESTO = maxCod.getString(0);
                            } else {
                                CODPRESUPUESTO = "0";
                            }
                            if (NUMPRESUPUESTO != null) {
                                NUMPRESUPUESTO = maxCod.getString(1);
                            } else {
                                NUMPRESUPUESTO = "0";
                            }
                            CODPRESUPUESTO = Integer.toString(Integer.parseInt(CODPRESUPUESTO) + 1);
                            NUMPRESUPUESTO = Integer.toString(Integer.parseInt(NUMPRESUPUESTO) + 1);
                        }
                        maxCod.close();
                        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                        CANTIDADDETALLE =   cantidaddet.getText().toString();
                        base.InsertPedidoCab(CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA), String.valueOf(TOTALIVA), TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO,CODLISTA,  GPS_LATITUD, GPS_LONGITUD,"0",null, CANTIDADDETALLE);
                    }
                    for (int i = 0; i < ListaDetalle.size(); i++) {
                        String linea = ListaDetalle.get(i);
                        for (int j = 0; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                CODPRODUCTO = linea.substring(pos, k);
                                pos = k + 1;
                                break;
                            }
                        }
                        for (int l = pos; l < linea.length(); l++) {
                            if (linea.charAt(l) == '|') {
                                pos = l + 1;
                                break;
                            }
                        }
                        for (int m = pos; m < linea.length(); m++) {
                            if (linea.charAt(m) == '|') {
                                pos = m + 1;
                                break;
                            }
                        }
                        for (int n = pos; n < linea.length(); n++) {
                            if (linea.charAt(n) == '|') {
                                CANTIDAD = linea.substring(pos, n);
                                pos = n + 1;
                                break;
                            }
                        }
                        for (int ñ = pos; ñ < linea.length(); ñ++) {
                            if (linea.charAt(ñ) == '|') {
                                PREBRUTO = linea.substring(pos, ñ);
                                pos = ñ + 1;
                                break;
                            }
                        }
                        for (int o = pos; o < linea.length(); o++) {
                            if (linea.charAt(o) == '|') {
                                NUMIVA = linea.substring(pos, o);
                                pos = o + 1;
                                break;
                            }
                        }
                        for (int p = pos; p < linea.length(); p++) {

                            if (linea.charAt(p) == '|') {
                                COSTOULTIMO = linea.substring(pos, p);
                                pos = p + 1;
                                break;
                            }

                        }
                        for (int q = pos; q < linea.length(); q++) {
                            if (linea.charAt(q) == '|') {
                                pos = q + 1;
                                break;
                            }
                        }
                        for (int r = pos; r < linea.length(); r++) {
                            if (linea.charAt(r) == '|') {
                                pos = r + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                COSTOPROMEDIO = linea.substring(pos, k);
                                pos = k + 1;
                                break;
                            }
                        }
                        for (int k = pos; k < linea.length(); k++) {
                            if (linea.charAt(k) == '|') {
                                DESPORCEN = linea.substring(pos, k).replace(",",".");
                                pos = k + 1;
                                break;
                            }
                        }

                        // Net price by rate: gross 1100 with " 10 " gives 1000, gross 1050 with "
                        // 5 " gives 1000, and any other rate keeps the gross price.
                        if (NUMIVA.trim().equals("10")){
                            PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);
                        }else{
                            if(NUMIVA.trim().equals("5")){
                                PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.05);
                            }
                            else{
                                PRENETO = PREBRUTO;
                            }
                        }

                        // NUMIVA is trimmed for the rate test above but compared untrimmed here,
                        // so only the padded text " 0 " counts as exempt.
                        if (NUMIVA.equals(" 0 ")) {
                            TOTALEXENTA = TOTALEXENTA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                            TOTALEXENTA = FormatearDecimales(TOTALEXENTA, 3);
                            TOTALEXENTA = (int) Math.round(TOTALEXENTA);
                        } else {
                            TOTALGRAVADA = TOTALGRAVADA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD));
                            TOTALGRAVADA = FormatearDecimales(TOTALGRAVADA, 3);
                            TOTALGRAVADA = (int) Math.round(TOTALGRAVADA);
                        }

                        TOTALIVA = TOTALIVA + ((Double.parseDouble(PREBRUTO) - Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDAD));
                        TOTALIVA = FormatearDecimales(TOTALIVA, 3);
                        TOTALIVA = (int) Math.round(TOTALIVA);

                        LINEANUMERO = String.valueOf(i + 1);
                        PRECIOVENTANETO = PRENETO;
                        PRECIOVENTABRUTO = PREBRUTO;
                        PRECIOVENTALISTA = PRECIOVENTABRUTO;
                        IVA = NUMIVA;
                        DESCUENTO = DESPORCEN;
                        PORCENCOMI = "1"; /// porcentaje de comision por defecto
                        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                        base.InsertPedidoDet(CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO, CODMONEDA, CANTIDAD, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA, COSTOULTIMO, IVA, DESCUENTO, PORCENCOMI, COSTOPROMEDIO);

                    }

                    CANTIDADDETALLE =   cantidaddet.getText().toString();
                    db.execSQL("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=" + TOTALEXENTA + ", TOTALGRAVADA=" + TOTALGRAVADA + ", CANTIDADDETALLE=" + CANTIDADDETALLE + ", TOTALIVA=" + TOTALIVA + " WHERE CODPRESUPUESTO=" + CODPRESUPUESTO);

                }

                // CODUSUARIO was set to "1" above, so this branch runs on every save and the else
                // branch below does not.
                if (CODUSUARIO.equals("1")) {
                    try {
                        if (CODUSUARIO.equals("1")) {

                            AjerureSQLite base = new AjerureSQLite(getApplicationContext());
                            CANTIDADDETALLE =   cantidaddet.getText().toString();

                            TOTALGRAL = FormatearDecimales(TOTALEXENTA + TOTALGRAVADA + TOTALIVA - Double.parseDouble(TOTALDESCUENTO),3);

                            sqlCabecera = "";
                            sqlDetalle = "";

                            // Same batch shape as in Grabar_play, but the header columns are
                            // DIRENVIO and CODLISTA, with NULL for DIRENVIO.
                            sqlCabecera = "DECLARE @CODIGO AS NUMERIC(18), @NUMERO AS NUMERIC(18) "
                                    + "\nBEGIN "
                                    + "\n       SET @CODIGO = (SELECT ISNULL(MAX(CODPRESUPUESTO), 0) + 1 FROM PRESUPUESTOVENTAS) "
                                    + "\n       SET @NUMERO = (SELECT ISNULL(MAX(NUMPRESUPUESTO), 0) + 1 FROM PRESUPUESTOVENTAS) "
                                    + "\nEND "
                                    + "\nINSERT into PRESUPUESTOVENTAS (CODPRESUPUESTO,CODMONEDA,CODCOMPROBANTE,CODCLIENTE,CODVENDEDOR,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMPRESUPUESTO,FECHAPRESUPUESTO,PORCENTAJEDESCUENTO,TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2,MODALIDADPAGO,TIPOVENTA,TIPOPRECIO,ESTADO,FECGRA,FECHAAUTORI,USUAUTORI,DIRENVIO,CODLISTA,GPS_LATITUD,GPS_LONGITUD,FECHAENVIO,CANTIDADDETALLE) "
                                    + "values (@CODIGO,"
                                    +  numeroSql(CODMONEDA) + ","
                                    +  numeroSql(CODCOMPROBANTE) + ","
                                    +  numeroSql(CODCLIENTE) + ","
                                    +  numeroSql(CODVENDEDOR)  + ","
                                    +  numeroSql(CODSUCURSAL)  + ","
                                    +  numeroSql(CODUSUARIO)  + ","
                                    +  numeroSql(CODEMPRESA)  + ","
                                    + "@NUMERO,"
                                    + textoSql(FECHAPRESUPUESTO)  + ","
                                    +  numeroSql(PORCENTAJEDESCUENTO)  + ","
                                    +  TOTALEXENTA + ","
                                    +  TOTALGRAVADA  + ","
                                    +  TOTALIVA  + ","
                                    +  numeroSql(TOTALDESCUENTO) + ","
                                    +  numeroSql(COTIZACION1)  + ","
                                    +  numeroSql(COTIZACION2)  + ","
                                    +  numeroSql(MODALIDADPAGO)  + ","
                                    +  numeroSql(TIPOVENTA)  + ","
                                    +  numeroSql(TIPOPRECIO)  + ","
                                    +  numeroSql(ESTADO)  + ","
                                    + textoSql(FECGRA)  + ","
                                    + "NULL,"
                                    + "NULL,"
                                    + "NULL,"
                                    +  numeroSql(CODLISTA)  + ","
                                    + textoSql(GPS_LATITUD)  + ","
                                    + textoSql(GPS_LONGITUD)  + ","
                                    + textoSql(FECHAENVIO)  + ","
                                    +  numeroSql(CANTIDADDETALLE) + ") "
                                    + "\nSELECT @CODIGO AS CODPRESU, @NUMERO AS NUMPRESU \n\n";

                            int i = 0;
                            while (i < ListaDetalle.size()) {
                                String linea = ListaDetalle.get(i);
                                for (int j = 0; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        pos = j + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        CODPRODUCTO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int l = pos; l < linea.length(); l++) {
                                    if (linea.charAt(l) == '|') {
                                        pos = l + 1;
                                        break;
                                    }
                                }
                                for (int m = pos; m < linea.length(); m++) {
                                    if (linea.charAt(m) == '|') {
                                        pos = m + 1;
                                        break;
                                    }
                                }
                                for (int n = pos; n < linea.length(); n++) {
                                    if (linea.charAt(n) == '|') {
                                        CANTIDAD = linea.substring(pos, n);
                                        pos = n + 1;
                                        break;
                                    }
                                }
                                for (int ñ = pos; ñ < linea.length(); ñ++) {
                                    if (linea.charAt(ñ) == '|') {
                                        PREBRUTO = linea.substring(pos, ñ);
                                        pos = ñ + 1;
                                        break;
                                    }
                                }
                                for (int o = pos; o < linea.length(); o++) {
                                    if (linea.charAt(o) == '|') {
                                        NUMIVA = linea.substring(pos, o);
                                        pos = o + 1;
                                        break;
                                    }
                                }
                                for (int p = pos; p < linea.length(); p++) {
                                    if (linea.charAt(p) == '|') {
                                        COSTOULTIMO = linea.substring(pos, p);
                                        pos = p + 1;
                                        break;
                                    }
                                }
                                for (int q = pos; q < linea.length(); q++) {
                                    if (linea.charAt(q) == '|') {
                                        pos = q + 1;
                                        break;
                                    }
                                }
                                for (int r = pos; r < linea.length(); r++) {
                                    if (linea.charAt(r) == '|') {
                                        pos = r + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        COSTOPROMEDIO = linea.substring(pos, k);
                                        pos = k + 1;
                                        break;
                                    }
                                }
                                for (int k = pos; k < linea.length(); k++) {
                                    if (linea.charAt(k) == '|') {
                                        DESPORCEN = linea.substring(pos, k).replace(",", ".");
                                        pos = k + 1;
                                        break;
                                    }
                                }

                                if (NUMIVA.trim().equals("10")){
                                    PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);
                                }else{
                                    if(NUMIVA.trim().equals("5")){
                                        PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.05);
                                    }
                                    else{
                                        PRENETO = PREBRUTO;
                                    }
                                }

                                LINEANUMERO = String.valueOf(i + 1);
                                // The detail INSERT carries LINEANUMERO as the position and the
                                // net price rounded to whole units; for example, 909.0909 becomes
                                // 909.
                                PRECIOVENTANETO = String.valueOf(FormatearDecimales(Double.parseDouble(PRENETO), 0));
                                PRECIOVENTABRUTO = PREBRUTO;
                                PRECIOVENTALISTA = PRECIOVENTABRUTO;
                                IVA = NUMIVA;
                                DESCUENTO = DESPORCEN;
                                PORCENCOMI = "1"; /// porcentaje de comision por defecto
                                DESCUENTODET = "0";

                                sqlDetalle += "\nINSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO,CODPRESUPUESTO,CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI, LINEANUMERO) " +
                                        "VALUES(" + numeroSql(CODPRODUCTO) + "," + "@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(CANTIDAD) + "," + numeroSql(PRECIOVENTABRUTO) + "," + numeroSql(PRECIOVENTANETO) + "," + numeroSql(PRECIOVENTALISTA) + "," + numeroSql(COSTOULTIMO) + "," + numeroSql(IVA) + "," + numeroSql(DESCUENTO) + "," + numeroSql(PORCENCOMI) + "," + numeroSql(LINEANUMERO) + ")";
                                i++;

                                contadordetalle++;
                            }

                            sqlDetalle += "\n\nUPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=TOTALEXENTA, TOTALGRAVADA=TOTALGRAVADA, TOTALIVA=TOTALIVA WHERE CODPRESUPUESTO=@CODIGO";

                            // Any running instance of the service is stopped, then it is started
                            // with the full batch text and the local order code as extras; what it
                            // does with them is decided by EnviarVentaService.
                            stopService(new Intent(this, EnviarVentaService.class));

                            final Intent intent = new Intent(this, EnviarVentaService.class);
                            intent.putExtra("sqlVenta", sqlCabecera + sqlDetalle);
                            intent.putExtra("codventa", CODPRESUPUESTO);
                            startService(intent);

                            carrito.setAdapter(null);
                            codpresu = CODPRESUPUESTO;
                            finish();
                        }
                    } catch (Exception e) {
                        // Any exception while building the batch or starting the service is shown
                        // as a toast; the local order written above stays in SQLite.
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }else{
                Toast.makeText(this, "No tiene un tipo de comprobante asignado !", Toast.LENGTH_SHORT).show();
            }
            tipcompro.close();
            db.close();
        }
        else{

            // Without a position nothing is written. Reintentar enables the save button again and
            // restarts location updates, and the user must save again once a reading arrives.
            final AlertDialog.Builder alerta = new AlertDialog.Builder(PedidoDetalle.this);
            alerta.setTitle("Atención");
            alerta.setMessage("No se encuentra localizacion");
            alerta.setCancelable(false);
            alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    guardar.setEnabled(true);
                    locationStart();

                }
            });
            alerta.show();

        }

    }

    /**
     * Changes the line at codelim while editing a saved order. It reads the line number from the
     * display text, reloads that detail row from SQLite into the entry fields, and locks the code
     * field. It then deletes the line through Borrar, so that AddCarrito can add it back under the
     * same number.
     */
    public void Modificar(){
        final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();

        String line = ListaDetalleMostrar.get(codelim);
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '|'){
                pos = i + 1 ;
                // pos − 2 ends before the space that precedes the first bar, so "2 | 789 | ..."
                // gives "2".
                LINEANUMERO = line.substring(0,pos - 2);
                break;
            }
        }

        // Finds the saved line by order code and LINEANUMERO. When nothing matches, for example
        // for a line added during this session, the fields stay as they were and nothing is
        // removed.
        final Cursor fila1 = db.rawQuery("SELECT PVD.CODPRODUCTO, LINEANUMERO, RTRIM(P.DESPRODUCTO), PVD.CANTIDAD, PVD.PRECIOVENTABRUTO, PVD.PRECIOVENTANETO, PVD.PRECIOVENTALISTA, PVD.IVA, PVD.COSTOULTIMO, IVA.COHEFICIENTE, P.CODIGOBARRA FROM PRESUPUESTOVENTASDETALLE PVD INNER JOIN PRODUCTOS P ON PVD.CODPRODUCTO = P.CODPRODUCTO INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA WHERE CODPRESUPUESTO =  " + codpresu + " AND LINEANUMERO = " + LINEANUMERO, null);
        if (fila1.moveToNext()) {
            CODPRODUCTO = fila1.getString(0);
            LINEANUMERO = fila1.getString(1);
            DESPRODUCTO = fila1.getString(2);
            CANTIDAD = fila1.getString(3);
            COHEFICIENTE = fila1.getString(9);
            PREBRUTO = Integer.toString((int) Math.round(fila1.getDouble(4)));
            PRENETO = fila1.getString(5);
            PRECIOVENTALISTA = fila1.getString(6);
            NUMIVA = fila1.getString(7);
            COSTOULTIMO = fila1.getString(8);
            nomprod.setText(DESPRODUCTO);
            canprod.setText(CANTIDAD);
            // The price is shown as plain integer text, without grouping dots.
            precprod.setText(PREBRUTO);
            codprod.setText(fila1.getString(10));
            codprod.setEnabled(false);
            // Tells AddCarrito to reuse LINEANUMERO for the re-added line.
            mod = 1;
            Borrar();
        }
        fila1.close();
        db.close();
    }

    /**
     * Changes a line in a new order. It parses barcode, quantity and discount from the display row
     * and removes the line through Borrar. It then repeats the lookup and refills quantity and
     * discount, so the user only has to confirm with Enter and add again.
     */
    public void ModificarNo(){
        final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();
        modificardetalle = 1;
        String descri = "";
        String cant = "";
        String codigo = "";
        String descuento = "";
        String line = ListaDetalleMostrar.get(codelim);
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '|'){
                pos = i + 1 ;
                break;
            }
        }
        // Each field is cut between bars; for quantity and discount, pos + 1 and i − 1 drop the
        // single surrounding spaces, so " 2 " becomes "2".
        for(int i=pos;i< line.length();i++){
            if(line.charAt(i) == '|') {
                codigo = line.substring(pos,i);
                pos = i + 1;
                break;
            }
        }
        for(int i=pos;i< line.length();i++){
            if(line.charAt(i) == '|') {
                descri = line.substring(pos,i);
                pos = i + 1;
                break;
            }
        }
        for(int i=pos;i< line.length();i++){
            if(line.charAt(i) == '|') {
                cant = line.substring(pos + 1,i - 1);
                pos = i + 1;
                break;
            }
        }
        for(int i=pos;i< line.length();i++){
            if(line.charAt(i) == '|') {
                descuento = line.substring(pos + 1,i - 1);
                pos = i + 1;
                break;
            }
        }
        for(int i=pos;i< line.length();i++){
            if(line.charAt(i) == '|') {
                descri = line.substring(pos,i);
                pos = i + 1;
                break;
            }
        }

        // Borrar must run before ConsultaProducto: it removes the barcode from existeProducto, and
        // otherwise the lookup would refuse it as a duplicate.
        Borrar();
        codprod.setText(codigo.trim());
        ConsultaProducto();
        // Setting the quantity resets improd to "...", so the amount must be recomputed with Enter
        // before AddCarrito accepts the line.
        canprod.setText(cant);
        des.setText(descuento);
        canprod.requestFocus();
        canprod.setSelection(0, canprod.length());
        // Shows the keyboard for the selected quantity text.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

    }

    /**
     * Builds a PDF of the given order with CreatePDF and the drawable logo, then offers it through
     * a share chooser and closes the activity. If generation fails it only shows a toast and
     * returns.
     */
    public void imprimir(String codPresupuesto){

        //Impresion en PDF
        final AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        final SQLiteDatabase db = admin.getReadableDatabase();

        Bitmap logo = BitmapFactory.decodeResource(getResources(),R.drawable.logo_taka);

        CreatePDF pdf = new CreatePDF();
        if (!pdf.generarPdf(codPresupuesto, db, logo)) {
            Toast.makeText(this, "No se pudo generar el PDF", Toast.LENGTH_LONG).show();
            admin.close();
            return;
        }

        Toast.makeText(this, "PDF generado", Toast.LENGTH_LONG).show();

        admin.close();

//Compartir PDF digital
        String file = "Presupuesto " + NUMPRESUPUESTO + ".pdf";
        // The shared file is Downloads/MiPdf/"Presupuesto <NUMPRESUPUESTO>.pdf", named after the
        // NUMPRESUPUESTO field rather than the codPresupuesto argument.
        File pdffile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "MiPdf" + File.separator + file);
        // getUriForFile throws IllegalArgumentException unless this authority belongs to a
        // FileProvider configured for a path that contains the file.
        Uri uri = FileProvider.getUriForFile(this, "com.valvinix.ajeruremovilrokarpedido.provider", pdffile);

        Intent compartir = new Intent(Intent.ACTION_SEND);
        compartir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        compartir.setType("application/pdf");
        compartir.putExtra(Intent.EXTRA_SUBJECT, "Presupuesto Norvia");
        compartir.putExtra(Intent.EXTRA_TEXT, "Adjunto Presupuesto.");
        compartir.putExtra(Intent.EXTRA_STREAM, uri);
        // If no app can receive the share, the error is only logged, and the activity still
        // finishes.
        try {
            startActivity(Intent.createChooser(compartir, "Compartir"));
        } catch (Exception e) {
            Log.e("prueba", e.toString());
        }

        finish();
    }
    //fin Impresion en PDF

    public void cancelar(){
        // In edit mode, opens HistorialPedido_Detalle before finishing; otherwise it only
        // finishes.
        if(Integer.parseInt(modificar) == 1) {
            Intent i = new Intent(PedidoDetalle.this, HistorialPedido_Detalle.class);
            startActivity(i);
            finish();
        } else{
            finish();
        }
    }

    /**
     * Starts position updates for the save. It opens location settings when GPS is off and
     * requests fine-location permission when not granted, resuming through
     * onRequestPermissionsResult. Otherwise it registers the Localizacion listener on both the
     * network and GPS providers every 5000 ms, with no distance threshold.
     */
    public void locationStart() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // One listener is reused across calls, so retries register the same object again.
        if (Local == null) Local = new Localizacion();
        Local.setMainActivity(this);
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The settings screen opens, but the method carries on; a provider that stays off simply
        // delivers no readings.
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Request code 1000 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1000);

            return;
        }
        mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, Local);
        mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, Local);

    }

    @Override
    protected void onDestroy() {
        // Removes the listener so that the location manager stops delivering updates to this
        // activity once it is destroyed.
        if (Local != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // On grant, location updates are started again; a denial leaves the GPS fields as they
        // were.
        if(requestCode==1000) {
            if( grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                //ACCION SI LOS PERMISOS SE CONCEDIERON BIEN
                locationStart();

            }
        }
    }
    /* Aqui empieza la Clase Localizacion */
    public class Localizacion implements LocationListener {
        /**
         * Set by locationStart to the owning activity.
         */
        PedidoDetalle mainActivity;

        public PedidoDetalle getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(PedidoDetalle mainActivity) {
            this.mainActivity = mainActivity;
        }

        /**
         * Each new reading is stored as decimal text in the outer activity's GPS fields, which the
         * save methods check and send; later readings overwrite earlier ones.
         */
        @Override
        public void onLocationChanged(Location loc) {
            // Este metodo se ejecuta cada vez que el GPS recibe nuevas coordenadas
            // debido a la deteccion de un cambio de ubicacion

            GPS_LATITUD = "" + loc.getLatitude();
            GPS_LONGITUD = "" + loc.getLongitude();

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es desactivado

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es activado
        }

        /**
         * Only logs provider status changes.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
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


    /**
     * Reverse-geocodes a position to its first address. A latitude or longitude of exactly 0.0
     * skips the lookup, and I/O errors from the geocoder are printed.
     */
    public void setLocation(Location loc) {
//Obtener la direccion de la calle a partir de la latitud y la longitud
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder =
                        new Geocoder(this, Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(
                        loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    Address DirCalle = list.get(0);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In edit mode, back returns to HistorialPedido_Detalle without asking. For a new order it
     * asks for confirmation before the default back handling closes the screen and drops the cart.
     */
    @Override
    public void onBackPressed() {
        // si se esta modificando vuelve atras sin preguntar
        if(Integer.parseInt(modificar) == 1) {
            Intent i = new Intent(PedidoDetalle.this, HistorialPedido_Detalle.class);
            startActivity(i);
            finish();
        }else{
            android.app.AlertDialog.Builder alerta = new android.app.AlertDialog.Builder(PedidoDetalle.this);
            alerta.setTitle("Importante");
            alerta.setMessage("¿ Desea salir del Pedido ?");
            alerta.setCancelable(false);
            alerta.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PedidoDetalle.super.onBackPressed();
                }
            });

            alerta.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alerta.show();
        }

    }

    /**
     * Search button handler; it runs the same lookup as Enter in the code field, opening the
     * picker when the code is empty.
     */
    public void Busqueda(View view){
        ConsultaProducto();
    }

    /**
     * Formats text as a SQL numeric literal. null or the word null gives null; otherwise the
     * trimmed text goes through BigDecimal, so " 10 " gives 10 and "1E3" gives 1000. Non-numeric
     * text throws NumberFormatException.
     */
    private static String numeroSql(String valor) {
        if (valor == null || valor.trim().equalsIgnoreCase("null")) {
            return "null";
        }
        return new BigDecimal(valor.trim()).toPlainString();
    }

    /**
     * Quotes text as a SQL string literal by doubling single quotes, so a'b becomes 'a''b'. A null
     * argument becomes the quoted text 'null'.
     */
    private static String textoSql(String valor) {
        return "'" + String.valueOf(valor).replace("'", "''") + "'";
    }

    /**
     * Formats with grouping and up to two decimals in the default locale, then turns every comma
     * into a dot; with comma grouping, 1234567 gives "1.234.567". Callers read these values back
     * by deleting dots, which restores the original number only for whole values.
     */
    public String ponerPuntos(double valor){
        DecimalFormat formato = new DecimalFormat("###,###.##");
        String nuevoValor = formato.format(valor);
        return nuevoValor.replace(",",".");
    }
}
