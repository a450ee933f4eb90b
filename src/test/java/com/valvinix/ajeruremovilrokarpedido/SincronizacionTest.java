/*
 * Exercises the sync screens: the menu opens the box picker, whose button starts Sincronizacion,
 * which runs the chosen tables in an AsyncTask against the server's H2 database and shows
 * per-table counts and a status line. sincronizar presses that button and waits for the task,
 * enServidor runs SQL on the server, and local reads one value from the device database. The other
 * tests cover an unreachable server, a server error, day-month-year dates reaching the server, and
 * the wake lock across the activity lifecycle.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 4: Menu -> Sincronizando -> Sincronizacion, against the SQL Server stand-in. */
public class SincronizacionTest extends Escenario {

    @Test
    public void sincronizaLasTablasElegidasDesdeElMenu() throws Exception {
        instalar();
        conServidor();
        // A stock row of 999 for branch 2 lets the checks below show that only branch 1's stock is
        // copied.
        enServidor("INSERT INTO PRODUCTOSUCURSAL VALUES (2, 1, 999, NULL)");
        MainActivity main = entrarComoAdmin();
        pulsar(main, R.id.sincro);
        Sincronizando elegir = abrir(main, Sincronizando.class);
        pulsar(elegir, R.id.checkBox1); // Clientes (with lists, client-seller, promotions, branches)
        pulsar(elegir, R.id.checkBox2); // Productos

        Sincronizacion sync = sincronizar(elegir);
        Bundle extras = sync.getIntent().getExtras();
        // All sixteen keys travel in the extras; only the two boxes pressed are true.
        for (int i = 1; i <= 16; i++) {
            assertTrue(extras.containsKey("checkBox" + i));
            assertEquals("checkBox" + i, i == 1 || i == 2, extras.getBoolean("checkBox" + i));
        }
        assertEquals("Sincronizacion Exitosa", texto(sync, R.id.error));
        assertEquals("Sincronizacion Exitosa", toast());
        // The first run starts with no local products and inserts 3.
        assertEquals("En dispositivo: 0", texto(sync, R.id.dispro));
        assertEquals("Ingresados: 3", texto(sync, R.id.ingpro));
        assertEquals("Actualizados: 0", texto(sync, R.id.actpro));
        assertEquals("Ingresados: 3", texto(sync, R.id.ingcli));
        assertEquals("Ingresados: 0", texto(sync, R.id.ingtinot));
        // VENDEDOR is not among the chosen tables and stays empty, while CLIENTEVENDEDOR comes
        // with the Clientes box.
        assertEquals("0", local("SELECT COUNT(*) FROM VENDEDOR"));
        assertEquals("4", local("SELECT COUNT(*) FROM CLIENTEVENDEDOR"));
        assertEquals("01/01/2024", local("SELECT FECHA_INICIO FROM PROMOCION"));
        // Product 4 is not brought by the products sync.
        assertEquals("0", local("SELECT COUNT(*) FROM PRODUCTOS WHERE CODPRODUCTO = 4"));
        // the stock of branch 1 (CONFIGURACION.CODIGOSUCURSAL), not the 999 of branch 2
        assertEquals("120", local("SELECT CANTIDADSTOCK FROM PRODUCTOS WHERE CODPRODUCTO = 1"));
        assertEquals("15", local("SELECT CANTIDADSTOCK FROM PRODUCTOS WHERE CODPRODUCTO = 3"));

        // A second run asks only for rows newer than the local FECGRA ('2024-10-01 ...' read as
        // year-day-month is 10 January: a row of 5 March is newer; read as ISO it would not be).
        enServidor("UPDATE PRODUCTOS SET DESPRODUCTO = 'ARROZ 5KG', FECGRA = TIMESTAMP '2024-03-05 09:00:00' WHERE CODPRODUCTO = 2");
        // The same picker is pressed again, so the same two boxes are still checked.
        sync = sincronizar(elegir);
        assertEquals("Sincronizacion Exitosa", texto(sync, R.id.error));
        assertEquals("En dispositivo: 3", texto(sync, R.id.dispro));
        assertEquals("Ingresados: 0", texto(sync, R.id.ingpro));
        // Only the product changed on the server is updated; the 3 clients already on the device
        // see no change.
        assertEquals("Actualizados: 1", texto(sync, R.id.actpro));
        assertEquals("En dispositivo: 3", texto(sync, R.id.discli));
        assertEquals("Actualizados: 0", texto(sync, R.id.actcli));
        assertEquals("En dispositivo: 0", texto(sync, R.id.distitar));
        assertEquals("ARROZ 5KG", local("SELECT DESPRODUCTO FROM PRODUCTOS WHERE CODPRODUCTO = 2"));
    }

    @Test
    public void sinServidorOConErrorMuestraElMensaje() throws Exception {
        instalar();
        // Binding a free loopback port and closing it leaves a port nothing listens on, so the
        // connection is refused.
        ServerSocket cerrado = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        cerrado.close();
        db().execSQL("UPDATE CONFIGURACION SET DIRECCIONIP = ?", new Object[]{"127.0.0.1:" + cerrado.getLocalPort()});
        MainActivity main = entrarComoAdmin();
        pulsar(main, R.id.sincro);
        Sincronizando elegir = abrir(main, Sincronizando.class);
        pulsar(elegir, R.id.checkBox5); // Moneda
        Sincronizacion sync = sincronizar(elegir);
        assertTrue(texto(sync, R.id.error), texto(sync, R.id.error).startsWith("NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR. "));
        // The failed run leaves MONEDA empty.
        assertEquals("0", local("SELECT COUNT(*) FROM MONEDA"));

        // the server answers the batch with an error: its message reaches the screen as it is
        conServidor();
        login();
        enServidor("DROP TABLE MONEDA");
        // Running a query on the dropped table captures the exact error text the screen is
        // expected to repeat.
        String mensajeH2 = null;
        try {
            enServidor("SELECT * FROM MONEDA");
            fail();
        } catch (SQLException e) {
            mensajeH2 = e.getMessage();
        }
        sync = sincronizar(elegir);
        // The server's message reaches the error field and the toast unchanged.
        assertEquals(mensajeH2, texto(sync, R.id.error));
        assertEquals(mensajeH2, toast());
    }

    @Test
    public void lasFechasDiaMesAnioLleganComoTalesAlServidor() throws Exception {
        instalar();
        conServidor();
        login();
        // The local order holds its date and FECGRA as day-month-year text and is unsent, so the
        // history can list it.
        db().execSQL("INSERT INTO PRESUPUESTOVENTAS (CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR,"
                + " CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA,"
                + " ESTADO, FECGRA, ENVIADO) VALUES (5, 1, 18, 1, 1, 1, 1, 1, 5, '13-02-2024', 0, 10000, 1000, 1,"
                + " '13-02-2024 09:30:15', 0)");
        HistorialPedido_Pedido historial = Robolectric.buildActivity(HistorialPedido_Pedido.class).setup().get();
        // The filter date is typed without separators, day first.
        escribir(historial, R.id.fecha, "13022024");
        ((Spinner) historial.findViewById(R.id.filtro)).setSelection(3); // NO ENVIADAS
        ShadowLooper.idleMainLooper();
        // Enviar sends the unsent orders listed for that day.
        historial.Enviar(null);
        assertEquals("PEDIDO ENVIADO !", toast());

        try (Connection c = servidor.h2(); ResultSet r = c.createStatement().executeQuery(
                "SELECT FECHAPRESUPUESTO, FECGRA FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 2")) {
            assertTrue(r.next());
            // The server row, numbered 2, holds the same day and time as the local text, read day
            // first.
            assertEquals(Timestamp.valueOf("2024-02-13 00:00:00"), r.getTimestamp(1));
            assertEquals(Timestamp.valueOf("2024-02-13 09:30:15"), r.getTimestamp(2));
        }
    }

    /** Presses the screen's button (the last view under the boxes) and waits for the sync it starts. */
    private static Sincronizacion sincronizar(Sincronizando elegir) throws InterruptedException {
        // The button is taken as the last child of the boxes' container rather than by an id.
        ViewGroup lista = (ViewGroup) elegir.findViewById(R.id.checkBox16).getParent();
        lista.getChildAt(lista.getChildCount() - 1).performClick();
        Sincronizacion sync = abrir(elegir, Sincronizacion.class);
        // Up to 400 rounds of 50 ms, twenty seconds in all, idling the main looper each time so
        // the task's posted work runs, since here the task is not run inline.
        for (int i = 0; i < 400 && sync.sincronizar.getStatus() != AsyncTask.Status.FINISHED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A task still running after that fails the test instead of reading half-filled counts.
        assertEquals(AsyncTask.Status.FINISHED, sync.sincronizar.getStatus());
        return sync;
    }

    private void enServidor(String sql) throws SQLException {
        try (Connection c = servidor.h2()) {
            c.createStatement().execute(sql);
        }
    }

    private static String texto(Sincronizacion sync, int id) {
        return ((TextView) sync.findViewById(id)).getText().toString();
    }

    /**
     * Each call reads the first column of the first row and closes both the cursor and the
     * database.
     */
    private String local(String sql) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String valor = c.getString(0);
        c.close();
        db.close();
        return valor;
    }

    /** The screen's wake lock is let go in the background and taken again on return. */
    @Test
    public void enSegundoPlanoSueltaElBloqueoDePantalla() {
        instalar();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Sincronizacion.class);
        ActivityController<Sincronizacion> c =
                Robolectric.buildActivity(Sincronizacion.class, i.putExtra("checkBox5", true)).setup();
        // wakelock is read straight from the activity's field.
        PowerManager.WakeLock w = c.get().wakelock;
        assertTrue(w.isHeld());
        // Pausing and stopping release it.
        c.pause().saveInstanceState(new Bundle()).stop();
        assertFalse(w.isHeld());
        // Restarting and resuming take it again.
        c.restart().resume();
        assertTrue(w.isHeld());
        c.pause().stop().destroy();
        // Destroying the screen leaves it released.
        assertFalse(w.isHeld());
    }
}
