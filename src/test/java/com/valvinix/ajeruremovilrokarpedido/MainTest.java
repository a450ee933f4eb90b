/*
 * Runs MainActivity after an admin login and checks four things. Its buttons and drawer items
 * either start screens or swap a fragment into content_frame. A FECHASINCRO that is not today
 * makes it start Sincronizacion with every checkBox extra set. A sync fills VENDEDOR and CLIENTES
 * from the server. A timer sends unsent orders with their lines, and the local order stays unsent
 * when the lines fail. The tests reset MainActivity.bandera to 0 before logging in again, as
 * instalar does. menu fires a drawer item by id, abre optionally clicks a button and then checks
 * the next started activity, and consulta reads one value.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Connection;
import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: MainActivity, its Menu fragment, the drawer and the daily sync. */
public class MainTest extends Escenario {

    private static void menu(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void abre(MainActivity main, int boton, Class<?> clase) {
        // Passing 0 skips the click, for items already fired through menu.
        if (boton != 0) pulsar(main, boton);
        // siguiente takes the next started intent off the queue, so each check uses up exactly one
        // start.
        assertEquals(clase.getName(), siguiente(main).getComponent().getClassName());
    }

    private String consulta(String sql) {
        Cursor c = db().rawQuery(sql, null);
        c.moveToFirst();
        // Reads the first column of the first row. A query with no rows makes getString fail.
        String v = c.getString(0);
        c.close();
        return v;
    }

    @Test
    public void menuYCajonAbrenSusPantallas() {
        instalar();
        MainActivity main = entrarComoAdmin();
        // The label has two spaces after the colon.
        assertEquals("Usuario:  admin", ((TextView) main.findViewById(R.id.user)).getText().toString());
        // instalar set FECHASINCRO to today, so no sync screen is started.
        assertNull("ya sincronizado hoy", shadowOf(main).getNextStartedActivity());

        abre(main, R.id.pedidos, PedidoActivity.class);
        pulsar(main, R.id.clientes);
        Intent clientes = siguiente(main);
        assertEquals(ClientesActivity.class.getName(), clientes.getComponent().getClassName());
        // Clientes is opened with coduso 1; LoginTest's seller picker uses 2.
        assertEquals(1, clientes.getIntExtra("coduso", 0));
        abre(main, R.id.productos, ProductosActivity.class);
        abre(main, R.id.sincro, Sincronizando.class);
        abre(main, R.id.responsa, VendedoresActivity.class);
        abre(main, R.id.historial, HistorialPedido.class);

        menu(main, R.id.menu_geo);
        abre(main, 0, CensoActivity.class);
        menu(main, R.id.menu_ajuste);
        // menu_ajuste starts the settings screen with the user extra.
        assertEquals("admin", siguiente(main).getStringExtra("user"));
        menu(main, R.id.menu_admin);
        abre(main, 0, ConfigAvanzada.class);

        menu(main, R.id.menu_manual);
        // These drawer items replace the fragment in content_frame instead of starting an
        // activity.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Manual);
        menu(main, R.id.menu_politica);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Politica);
        menu(main, R.id.menu_acerca);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Acercade);
    }

    @Test
    public void primeraPantallaDelDiaSincronizaDelServidor() throws Exception {
        instalar();
        // A null sync date makes the main screen start a sync.
        db().execSQL("UPDATE CONFIGURACION SET FECHASINCRO = NULL");
        conServidor();
        MainActivity main = entrarComoAdmin();
        // Today's date is already stored at this point, before the sync itself runs.
        assertEquals(hoy(), consulta("SELECT FECHASINCRO FROM CONFIGURACION"));

        Intent sincro = siguiente(main);
        assertEquals(Sincronizacion.class.getName(), sincro.getComponent().getClassName());
        // All 16 checkbox extras, checkBox1 to checkBox16, are true, so every table is synced.
        for (int i = 1; i <= 16; i++) {
            assertTrue("checkBox" + i, sincro.getBooleanExtra("checkBox" + i, false));
        }

        assertTrue(MainActivity.ip.startsWith("127.0.0.1:"));
        Sincronizacion s = Robolectric.buildActivity(Sincronizacion.class, sincro).setup().get();
        // Polls at most 600 times, 100 ms apart, about 60 s. The sleep gives the background work
        // time, and idling runs what it posts to the main thread.
        for (int i = 0; i < 600 && s.sincronizar.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(AsyncTask.Status.FINISHED, s.sincronizar.getStatus());
        assertEquals("Sincronizacion Exitosa", s.error.getText().toString());
        // Two sellers and three customers come from the server's data.
        assertEquals("2", consulta("SELECT COUNT(*) FROM VENDEDOR"));
        assertEquals("JUAN PEREZ", consulta("SELECT DESVENDEDOR FROM VENDEDOR WHERE CODVENDEDOR = 1"));
        assertEquals("3", consulta("SELECT COUNT(*) FROM CLIENTES"));

        // A second main screen the same day does not sync again
        MainActivity.bandera = 0;
        assertNull(shadowOf(entrarComoAdmin()).getNextStartedActivity());
    }

    /** The timer sends an unsent order and its lines together, with its authorization; a failing line leaves no header. */
    @Test
    public void elTimerEnviaCabeceraYLineasJuntas() throws Exception {
        instalar();
        conServidor();
        // Local order 5 is unsent and has an authorization date and user.
        db().execSQL("INSERT INTO PRESUPUESTOVENTAS (CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL,"
                + " CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, ESTADO, FECGRA,"
                + " FECHAAUTORI, USUAUTORI, ENVIADO) VALUES (5, 1, 18, 1, 1, 1, 1, 1, 5, '13-02-2024', 0, 10000, 1000, 1,"
                + " '13-02-2024 09:30:15', '13-02-2024 09:40:00', 3, 0)");
        db().execSQL("INSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO, CODMONEDA, CANTIDAD) VALUES (1, 5, 1, 1, 2)");
        Connection h2 = servidor.h2();
        h2.createStatement().execute("ALTER TABLE PRESUPUESTOVENTASDETALLE RENAME TO PVD"); // the lines cannot be stored
        entrarComoAdmin();
        ShadowLooper.idleMainLooper();
        ResultSet rs = h2.createStatement().executeQuery("SELECT COUNT(*) FROM PRESUPUESTOVENTAS");
        rs.next();
        assertEquals(1, rs.getInt(1)); // the seed's order only
        // The local order stays unsent, so the next main screen tries it again.
        assertEquals("0", consulta("SELECT ENVIADO FROM PRESUPUESTOVENTAS"));

        // Renaming the table back lets the next attempt store the lines.
        h2.createStatement().execute("ALTER TABLE PVD RENAME TO PRESUPUESTOVENTASDETALLE");
        MainActivity.bandera = 0;
        entrarComoAdmin();
        ShadowLooper.idleMainLooper();
        rs = h2.createStatement().executeQuery("SELECT FECHAAUTORI, USUAUTORI, (SELECT COUNT(*) FROM PRESUPUESTOVENTASDETALLE"
                + " WHERE CODPRESUPUESTO = 2) FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 2");
        assertTrue(rs.next());
        // The server stores the order under code 2 with its authorization time, user 3 and one
        // line.
        assertEquals("2024-02-13 09:40:00.0 3 1", rs.getTimestamp(1) + " " + rs.getString(2) + " " + rs.getInt(3));
        // After the send succeeds, the local order is marked sent.
        assertEquals("1", consulta("SELECT ENVIADO FROM PRESUPUESTOVENTAS"));
        h2.close();
    }
}
