package com.valvinix.ajeruremovilrokarpedido;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the order tests (PedidoTest, PedidoDetalleTest, CreatePDFTest): the order path as a seller walks it. */
public abstract class PedidoEscenario extends Escenario {

    /** Behind the licence; local rows; the promotion completed as a sync leaves it; GPS on and allowed. */
    protected void preparar(boolean conServidor) throws Exception {
        instalar();
        datosLocales("/local.sql");
        // Sets the promotion to the state a sync leaves it in: 100 units reach it, and 500.000 of
        // balance covers the 63.000 to 69.300 discounts of the tests.
        db().execSQL("UPDATE PROMOCION SET TOTAL_LIM_DESC = 500000, UTILIZADO_DESC = 0, SALDO_DESC = 500000, FECHA_FIN = '31/12/2030', INDEFINIDO = 0, CANTIDAD = 100");
        if (conServidor) conServidor();
        else db().execSQL("UPDATE CONFIGURACION SET DIRECCIONIP = '127.0.0.1:1', CODIGOSUCURSAL = 1"); // nothing listens: offline
        // Granted up front so the screens can ask for updates without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are on, so requesting updates from either one does not fail.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Seller 10 logs in by number + Enter, then the Menu's Pedidos button. */
    protected PedidoActivity abrirPedido() {
        LoginActivity login = login();
        escribir(login, R.id.codven, "10");
        enter(login, R.id.codven);
        login.Ingresar(null);
        MainActivity main = abrir(login, MainActivity.class);
        pulsar(main, R.id.pedidos);
        return abrir(main, PedidoActivity.class);
    }

    protected static void gps(Activity a, double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // Gives the fix the current time.
        loc.setTime(System.currentTimeMillis());
        // Hands the fix to the listeners that are registered now; the idle that follows runs what
        // they post.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        ShadowLooper.idleMainLooper();
    }

    /** Header for client {@code numcli} (cash), "Pudo realizar el pedido ?" SI, and the detail screen it opens. */
    protected PedidoDetalle abrirDetalle(String numcli) {
        PedidoActivity p = abrirPedido();
        // The position must be there before the header is saved, because it travels to the detail
        // screen as LAT and LON.
        gps(p, -25.3, -57.6);
        escribir(p, R.id.codcli, numcli);
        enter(p, R.id.codcli);
        p.GuardarCabecera(null);
        // SI opens the detail screen; NO leads to the reason list instead.
        boton(AlertDialog.BUTTON_POSITIVE);
        return abrir(p, PedidoDetalle.class);
    }

    /** Product by barcode, quantity + Enter, Agregar. */
    protected static void agregar(PedidoDetalle d, String codigoBarra, String cantidad) {
        escribir(d, R.id.codprod, codigoBarra);
        enter(d, R.id.codprod);
        cantidad(d, cantidad);
    }

    protected static void cantidad(PedidoDetalle d, String cantidad) {
        escribir(d, R.id.canprod, cantidad);
        // Enter on the quantity works out the line before Agregar adds it.
        enter(d, R.id.canprod);
        d.AddCarrito(null);
        ShadowLooper.idleMainLooper();
    }

    /** Confirmar, then Guardar in its dialog. */
    protected static void grabar(PedidoDetalle d) {
        d.Confirmar(null);
        boton(AlertDialog.BUTTON_POSITIVE);
    }

    protected static void enter(Activity a, int id) {
        // Only the key-down event is sent, and the assertions that follow rely on the screens
        // acting on it.
        a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialogo() {
        // Idles first, so a dialog posted by the last step exists before the latest one is looked
        // up.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails with a ClassCastException if the latest dialog is not a support AlertDialog.
        return (AlertDialog) d;
    }

    protected static void boton(int cual) {
        dialogo().getButton(cual).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks row {@code i} of the latest dialog's list. */
    protected static void opcion(int i) {
        ListView lv = dialogo().getListView();
        lv.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the picker {@code desde} started, picks the row holding {@code texto} and hands its result back. */
    protected static void elegir(Activity desde, Class<? extends Activity> clase, int lista, String texto) {
        Intent pedido = siguiente(desde);
        assertEquals(clase.getName(), pedido.getComponent().getClassName());
        // The picker is built from the intent the screen started, so it sees the same extras.
        Activity picker = Robolectric.buildActivity(clase, pedido).setup().get();
        ListView lv = (ListView) picker.findViewById(lista);
        for (int i = 0; i < lv.getCount(); i++) {
            // Clicks the first row containing the text; if no row matches, nothing is clicked.
            if (String.valueOf(lv.getItemAtPosition(i)).contains(texto)) {
                lv.performItemClick(null, i, i);
                break;
            }
        }
        // Delivers the picker's result to the caller with the request that started it.
        shadowOf(desde).receiveResult(pedido, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
