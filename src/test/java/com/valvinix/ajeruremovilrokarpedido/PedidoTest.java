/*
 * Covers the order header screen: finding a client by code or picker, showing the position, and
 * the answer to "Pudo realizar el pedido ?". SI opens the detail screen with the header's values
 * as string extras; NO asks for a reason and stores a notice in NOTIFICACIONPRESUPUESTOVENTA, sent
 * at once when the server answers and kept with ENVIADO 0 otherwise. The tests go offline or
 * online through preparar's flag, conServidor or the static MainActivity.ip. The last test checks
 * that the location listener is let go when the screen is destroyed.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the order header (PedidoActivity). */
public class PedidoTest extends PedidoEscenario {

    @Test
    public void cabeceraDelPedidoAbreElDetalle() throws Exception {
        preparar(false);
        PedidoActivity p = abrirPedido();
        assertEquals("JUAN PEREZ", texto(p, R.id.nomven));
        gps(p, -25.3, -57.6);
        // gps feeds a fix through the location manager, and the screen writes its latitude and
        // longitude as text.
        assertEquals("-25.3", texto(p, R.id.lat));
        assertEquals("-57.6", texto(p, R.id.lon));

        escribir(p, R.id.codcli, "999");
        enter(p, R.id.codcli);
        // An unknown code only gives this toast; the following Enter with 100 fills every client
        // field.
        assertEquals("No existe Cliente con el codigo ingresado", toast());
        escribir(p, R.id.codcli, "100");
        enter(p, R.id.codcli);
        assertEquals("CARLOS BENITEZ", texto(p, R.id.nomcli));
        assertEquals("LISTA MINORISTA", texto(p, R.id.tipo));
        assertEquals("1234567-8", texto(p, R.id.ruc));
        assertEquals("CALLE UNO 100", texto(p, R.id.direccion));
        assertEquals("0981 111111", texto(p, R.id.telefono));

        p.GuardarCabecera(null);
        boton(AlertDialog.BUTTON_POSITIVE);
        // siguiente returns the intent the header started; every value travels as a string, codes
        // included.
        Intent detalle = siguiente(p);
        assertEquals(PedidoDetalle.class.getName(), detalle.getComponent().getClassName());
        Bundle e = detalle.getExtras();
        // The seller logged in as 10 yet codvenE is 1, and client 100 arrives as codcliE 1, so the
        // extras carry codes other than the numbers typed.
        assertEquals("1", e.getString("codvenE"));
        assertEquals("1", e.getString("codcliE"));
        assertEquals("JUAN PEREZ", e.getString("nomven"));
        assertEquals("CARLOS BENITEZ", e.getString("nomcli"));
        // hoy() gives today's date in the screen's format, so the order is dated the day it is
        // taken.
        assertEquals(hoy(), e.getString("fecped"));
        assertEquals("1", e.getString("LISTA"));
        assertEquals("-25.3", e.getString("LAT"));
        assertEquals("-57.6", e.getString("LON"));
        assertEquals("CONTADO", e.getString("modpag"));
        assertEquals("1", e.getString("codpag"));
        assertEquals("0", e.getString("modificar"));
    }

    /** Client picker, credit with no limit warns, NO -> reason -> notice kept unsent offline, sent by the next main screen. */
    @Test
    public void sinPedidoYSinServidorElAvisoQuedaGuardadoYSeEnviaDespues() throws Exception {
        preparar(false);
        PedidoActivity p = abrirPedido();
        p.Busqueda(null);
        elegir(p, ClientesActivity.class, R.id.ListViewClientes, "ROJAS");
        assertEquals("LUCIA ROJAS", texto(p, R.id.nomcli));
        ((RadioButton) p.findViewById(R.id.credito)).setChecked(true);

        p.GuardarCabecera(null);
        // With credit chosen and no limit the warning comes before the question dialog, whose
        // negative button means no order was taken.
        assertEquals("Este cliente no tiene cr\u00e9dito disponible", toast());
        boton(AlertDialog.BUTTON_NEGATIVE);
        // Picks the second reason of the list the NO answer opens; its code 2 is the
        // CODTIPONOTIFICACION stored below.
        opcion(1); // "2 | SIN DINERO"
        assertEquals("GUARDADO INTERNAMENTE, SE ENVIARA DESPUES !", toast());

        // kept with today's date, so the history lists it by date among the unsent ones
        Cursor c = db().rawQuery("SELECT CODNOTIFICACION, CODTIPONOTIFICACION, CODVENDEDOR, CODCLIENTE, ENVIADO, FECHANOTIFICACION FROM NOTIFICACIONPRESUPUESTOVENTA", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Local notice 1, reason 2, seller 1, client 2, unsent, dated today.
        assertEquals("1 2 1 2 0 " + hoy(), c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5));
        c.close();

        // with the server back, the main screen's timer sends it
        conServidor();
        // MainActivity.bandera is static and outlives the earlier main screen, so it is set back
        // to 0 before the login opens a new one.
        MainActivity.bandera = 0;
        abrirPedido();
        // The server already holds notice 1, so the one sent becomes 2.
        ResultSet rs = servidor.h2().createStatement().executeQuery(
                "SELECT CODTIPONOTIFICACION, CODVENDEDOR, CODCLIENTE FROM NOTIFICACIONPRESUPUESTOVENTA WHERE CODNOTIFICACION = 2");
        assertTrue(rs.next());
        assertEquals("2 1 2", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        c = db().rawQuery("SELECT ENVIADO FROM NOTIFICACIONPRESUPUESTOVENTA", null);
        assertTrue(c.moveToFirst());
        // After the send the local row is flagged ENVIADO 1.
        assertEquals("1", c.getString(0));
        c.close();
    }

    @Test
    public void sinPedidoConServidorElAvisoSeEnviaEnElActo() throws Exception {
        preparar(true);
        PedidoActivity p = abrirPedido();
        gps(p, -25.3, -57.6);
        escribir(p, R.id.codcli, "100");
        enter(p, R.id.codcli);
        p.GuardarCabecera(null);
        boton(AlertDialog.BUTTON_NEGATIVE);
        // The first reason, code 1, with the server up: the notice goes out straight away.
        opcion(0); // "1 | LOCAL CERRADO"
        assertEquals("GUARDADO Y ENVIADO !", toast());

        ResultSet rs = servidor.h2().createStatement().executeQuery(
                "SELECT CODTIPONOTIFICACION, CODVENDEDOR, CODCLIENTE, GPS_LATITUD FROM NOTIFICACIONPRESUPUESTOVENTA WHERE CODNOTIFICACION = 2");
        assertTrue(rs.next());
        assertEquals("1 1 1 -25.3", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4));

        Cursor c = db().rawQuery("SELECT CODNOTIFICACION, ENVIADO FROM NOTIFICACIONPRESUPUESTOVENTA", null);
        assertTrue(c.moveToFirst());
        // The local row takes the server's number 2 and is marked sent.
        assertEquals("2 1", c.getString(0) + " " + c.getString(1));
        c.close();
    }

    /** A client number edited without Enter is not saved under the old client; the first notice on an empty server table is number 1, and a kept one with that local key stays unsent. */
    @Test
    public void clienteSinBuscarNoSeGuardaYElPrimerAvisoEsUno() throws Exception {
        preparar(true);
        // Emptying the server's table makes its next number 1, the same as the local key of the
        // offline notice below.
        servidor.h2().createStatement().execute("DELETE FROM NOTIFICACIONPRESUPUESTOVENTA");
        PedidoActivity p = abrirPedido();
        escribir(p, R.id.codcli, "100");
        enter(p, R.id.codcli);
        String ip = MainActivity.ip;
        // Pointing the static ip nowhere keeps this first notice local; the original is restored
        // right after so the later notice reaches the server.
        MainActivity.ip = SIN_SERVIDOR; // kept offline with local key 1
        p.GuardarCabecera(null);
        boton(AlertDialog.BUTTON_NEGATIVE);
        opcion(0);
        MainActivity.ip = ip;
        escribir(p, R.id.codcli, "200");
        // Without Enter the new code is not looked up, so saving stops with the empty-fields toast
        // instead of using client 100's data.
        p.GuardarCabecera(null);
        assertEquals("Hay parametros vacios", toast());
        enter(p, R.id.codcli);
        p.GuardarCabecera(null);
        boton(AlertDialog.BUTTON_NEGATIVE);
        opcion(0);
        assertEquals("GUARDADO Y ENVIADO !", toast());
        ResultSet rs = servidor.h2().createStatement().executeQuery("SELECT CODNOTIFICACION, CODCLIENTE FROM NOTIFICACIONPRESUPUESTOVENTA");
        assertTrue(rs.next());
        // The server numbers from its own empty table, giving 1, and holds client 2, the one
        // looked up after Enter.
        assertEquals("1 2", rs.getInt(1) + " " + rs.getInt(2));
        Cursor c = db().rawQuery("SELECT CODNOTIFICACION, ENVIADO FROM NOTIFICACIONPRESUPUESTOVENTA WHERE CODCLIENTE = 1", null);
        assertTrue(c.moveToFirst());
        // The offline notice for client 1 keeps key 1 and stays unsent although a server row
        // numbered 1 now exists.
        assertEquals("1 0", c.getString(0) + " " + c.getString(1));
        c.close();
    }

    /** Each seller lookup restarts the location on the same listener, which is removed when the screen is destroyed. */
    @Test
    public void laUbicacionSeDejaDeEscucharAlCerrar() throws Exception {
        preparar(false);
        // Building the screen directly with coduser and user extras skips the login steps.
        ActivityController<PedidoActivity> c = Robolectric.buildActivity(PedidoActivity.class, new Intent().putExtra("coduser", "10").putExtra("user", "JPEREZ")).setup();
        escribir(c.get(), R.id.codcli, "100");
        enter(c.get(), R.id.codcli);
        // Enter on the seller field runs the seller lookup, which restarts location updates.
        enter(c.get(), R.id.codven);
        LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
        // One GPS listener after two lookups shows the same listener is registered again rather
        // than a new one added.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        c.destroy();
        // After destroy no provider has any listener left.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }
}
