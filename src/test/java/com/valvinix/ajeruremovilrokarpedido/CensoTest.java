/*
 * Robolectric tests of the client census screen: a client is picked by code or through the client
 * list, a simulated GPS fix is taken, and the census is saved. With the server reachable, the
 * coordinates and today's date reach both the local CLIENTES table and the server's. With an
 * unreachable address they are saved only on the device, under a different toast. A third test
 * checks that repeated Localizar presses keep a single GPS listener and that destroying the screen
 * removes it.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Connection;
import java.sql.ResultSet;

import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.enter;
import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.texto;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: census of a client's position, from the drawer's Censo entry. */
public class CensoTest extends Escenario {

    @Test
    public void censaConElSelectorYElServidor() throws Exception {
        instalar();
        datosLocales("/local.sql");
        conServidor();
        CensoActivity censo = abrirCenso();
        escribir(censo, R.id.codcli, "");
        enter(censo, R.id.codcli);
        // An empty code followed by Enter makes the screen start the client list as a selector;
        // siguiente returns that started intent so the list can be built from it.
        Intent selector = siguiente(censo);
        ClientesActivity clientes = Robolectric.buildActivity(ClientesActivity.class, selector).setup().get();
        ((ListView) clientes.findViewById(R.id.ListViewClientes)).performItemClick(null, 0, 0);
        assertTrue(clientes.isFinishing());
        shadowOf(censo).receiveResult(selector, shadowOf(clientes).getResultCode(), shadowOf(clientes).getResultIntent());
        // The screen shows the client's visible number 100 while its database row is CODCLIENTE 1,
        // which is why the checks below read local(1) and CODCLIENTE = 1.
        assertEquals(asList("100", "CARLOS BENITEZ", "CALLE UNO 100"),
                asList(texto(censo, R.id.codcli), texto(censo, R.id.nomcli), texto(censo, R.id.direccion)));

        localizar(censo);
        pulsar(censo, R.id.censar);
        assertEquals("CLIENTE CENSADO", toast());
        // Expects "-25.3|-57.6|" followed by today's date, joined the same way local builds it
        // from the stored row.
        assertEquals("-25.3|-57.6|" + hoy(), local(1));
        Connection h2 = servidor.h2();
        // Same concatenation on the server side. FORMATDATETIME reduces the stored timestamp to
        // dd-MM-yyyy so it can be compared with the same hoy() string.
        ResultSet r = h2.createStatement().executeQuery("SELECT GPS_LATITUD || '|' || GPS_LONGITUD || '|' || "
                + "FORMATDATETIME(FECGRACENSO, 'dd-MM-yyyy') FROM CLIENTES WHERE CODCLIENTE = 1");
        r.next();
        assertEquals("-25.3|-57.6|" + hoy(), r.getString(1));
        h2.close();
    }

    @Test
    public void sinServidorCensaSoloEnElDispositivo() throws Exception {
        instalar();
        datosLocales("/local.sql");
        db().execSQL("UPDATE CONFIGURACION SET DIRECCIONIP = '127.0.0.1:1'"); // nothing listens there
        CensoActivity censo = abrirCenso();
        escribir(censo, R.id.codcli, "999");
        enter(censo, R.id.codcli);
        assertEquals("No existe Cliente con el codigo ingresado", toast());
        // Localizar with no client loaded is refused with the empty-parameters toast.
        pulsar(censo, R.id.localizar);
        assertEquals("Hay parametros vacios !", toast());

        escribir(censo, R.id.codcli, "200");
        enter(censo, R.id.codcli);
        assertEquals("LUCIA ROJAS", texto(censo, R.id.nomcli));
        localizar(censo);
        pulsar(censo, R.id.censar);
        assertEquals("CLIENTE CENSADO INTERNAMENTE, SE ACTUALIZARA AL REALIZAR UN PEDIDO !", toast());
        // Client 200 is CODCLIENTE 2 locally; its row gets the coordinates and date even though
        // nothing reached the server.
        assertEquals("-25.3|-57.6|" + hoy(), local(2));
    }

    /** Logs in as admin and opens Censo from the drawer, with the location permission granted. */
    private CensoActivity abrirCenso() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = entrarComoAdmin();
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_geo, 0);
        return abrir(main, CensoActivity.class);
    }

    /** Localizar, then a GPS fix at -25.3, -57.6. */
    private static void localizar(Activity censo) {
        LocationManager lm = (LocationManager) censo.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before Localizar is pressed. The fix is then pushed through
        // the shadow LocationManager, and idleMainLooper runs the listener callback so the lat and
        // lon fields are filled before the assertion.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pulsar(censo, R.id.localizar);
        assertEquals("Obteniendo Ubicación", toast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-25.3);
        fix.setLongitude(-57.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(asList("-25.3", "-57.6"), asList(texto(censo, R.id.lat), texto(censo, R.id.lon)));
    }

    private String local(int codcliente) {
        // SUBSTR keeps the first 10 characters of FECGRACENSO, which is the date part when the
        // stored text starts with a dd-MM-yyyy date, so the result matches hoy() without the time.
        // With no matching row, getString throws and the test fails.
        Cursor c = db().rawQuery("SELECT GPS_LATITUD || '|' || GPS_LONGITUD || '|' || SUBSTR(FECGRACENSO, 1, 10) FROM CLIENTES"
                + " WHERE CODCLIENTE = ?", new String[]{String.valueOf(codcliente)});
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    @Test
    public void unSoloOyenteDelGpsHastaSalir() throws Exception {
        instalar();
        datosLocales("/local.sql");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The activity is built straight from an intent with a user extra, skipping login and the
        // drawer. The controller is kept so the test can drive pause, stop and destroy at the end.
        ActivityController<CensoActivity> pantalla = Robolectric.buildActivity(CensoActivity.class, new Intent().putExtra("user", "admin")).setup();
        escribir(pantalla.get(), R.id.codcli, "200");
        enter(pantalla.get(), R.id.codcli);
        localizar(pantalla.get());
        localizar(pantalla.get());
        LocationManager lm = (LocationManager) pantalla.get().getSystemService(Context.LOCATION_SERVICE);
        // Two Localizar presses must leave exactly one GPS listener registered, and destroy must
        // then bring the count to zero.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        pantalla.pause().stop().destroy();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }
}
