/*
 * Robolectric tests of the client list and its detail screen, for an admin who sees every client
 * and for seller 10, who sees only his own. The static helpers texto, enter and filas are also
 * imported by other tests: they read a TextView, press Enter, and wait for the list's background
 * filter to settle. Rows read "code  |  name  |  cedula" on the initial load and "code  |  name"
 * after an Enter search.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** Job 5: the client list from the main menu and the client detail. */
public class ClientesTest extends Escenario {

    @Test
    public void listaFiltraBuscaYAbreElDetalle() throws Exception {
        instalar();
        datosLocales("/local.sql");
        // NUMCEDULA is filled from the first 7 characters of RUC, e.g. RUC "3456789-0" gives
        // cedula "3456789", so the third column of each row is predictable.
        db().execSQL("UPDATE CLIENTES SET NUMCEDULA = SUBSTR(RUC, 1, 7)");
        MainActivity main = entrarComoAdmin();
        pulsar(main, R.id.clientes);
        ClientesActivity c = abrir(main, ClientesActivity.class);
        ListView lista = (ListView) c.findViewById(R.id.ListViewClientes);
        assertEquals("CLIENTES: 3", texto(c, R.id.clientes));
        assertEquals(asList("100  |  CARLOS BENITEZ  |  1234567", "200  |  LUCIA ROJAS  |  2345678",
                "300  |  PEDRO ACOSTA  |  3456789"), filas(lista, 3));

        // The in-memory filter ignores case: "rOJ" keeps only client 200's row.
        escribir(c, R.id.buspro, "rOJ");
        assertEquals(asList("200  |  LUCIA ROJAS  |  2345678"), filas(lista, 1));

        // Enter searches the database (rows without the cedula); typing then narrows what is shown
        escribir(c, R.id.buspro, "A");
        enter(c, R.id.buspro);
        assertEquals(asList("100  |  CARLOS BENITEZ", "200  |  LUCIA ROJAS", "300  |  PEDRO ACOSTA"), filas(lista, 3));
        escribir(c, R.id.buspro, "ACO");
        assertEquals(asList("300  |  PEDRO ACOSTA"), filas(lista, 1));

        // Position 0 of the narrowed list is client 300, the only row left, so the detail shows
        // that client.
        lista.performItemClick(null, 0, 0);
        ClientesDetalle d = abrir(c, ClientesDetalle.class);
        assertEquals(asList("300", "PEDRO ACOSTA", "3456789", "3456789-0", "CALLE TRES 300", "0983 333333", "1"),
                asList(texto(d, R.id.codigo), texto(d, R.id.nombre), texto(d, R.id.cedula), texto(d, R.id.ruc),
                        texto(d, R.id.direccion), texto(d, R.id.telefono), texto(d, R.id.tipolista)));
    }

    @Test
    public void unVendedorVeSoloSusClientes() throws Exception {
        instalar();
        datosLocales("/local.sql");
        LoginActivity login = login();
        escribir(login, R.id.codven, "10");
        pulsar(login, R.id.buscar);
        // Ingresar is called with a null View, so it does not read its argument.
        login.Ingresar(null);
        MainActivity main = abrir(login, MainActivity.class);
        pulsar(main, R.id.clientes);
        ClientesActivity c = abrir(main, ClientesActivity.class);
        assertEquals("CLIENTES: 2", texto(c, R.id.clientes));
        List<String> filas = filas((ListView) c.findViewById(R.id.ListViewClientes), 2);
        assertEquals(2, filas.size());
        // substring cuts each row after the name: 22 is a 3-digit code plus the 5 separator
        // characters plus a 14-character name, so the check holds whether or not a cedula follows;
        // 19 works the same way with an 11-character name.
        assertEquals("100  |  CARLOS BENITEZ", filas.get(0).substring(0, 22));
        assertEquals("200  |  LUCIA ROJAS", filas.get(1).substring(0, 19));
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void enter(Activity a, int id) {
        // Only ACTION_DOWN is sent, and the listener reacts to it; idleMainLooper then runs
        // whatever the listener posted to the main thread.
        a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /** The rows the list shows, once it shows {@code n} (the in-memory filter runs on its own thread). */
    static List<String> filas(ListView lista, int n) throws InterruptedException {
        // Polls for up to 2000 ms, idling the main looper every 10 ms so filter results are
        // published. If the count never reaches n, it returns the rows shown at timeout and the
        // caller's assertion reports them.
        long fin = System.currentTimeMillis() + 2000;
        do {
            ShadowLooper.idleMainLooper();
            if (lista.getAdapter().getCount() == n) break;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < fin);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) filas.add((String) lista.getAdapter().getItem(i));
        return filas;
    }

    @Test
    public void unVendedorBuscaSoloEntreSusClientes() throws Exception {
        instalar();
        datosLocales("/local.sql");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientesActivity.class);
        // Built straight from an intent with coduso 1 and numven "10", skipping login; the Enter
        // search must still return only seller 10's two clients.
        intent.putExtra("coduso", 1);
        intent.putExtra("numven", "10");
        ClientesActivity c = Robolectric.buildActivity(ClientesActivity.class, intent).setup().get();
        escribir(c, R.id.buspro, "A");
        enter(c, R.id.buspro);
        assertEquals(asList("100  |  CARLOS BENITEZ", "200  |  LUCIA ROJAS"), filas((ListView) c.findViewById(R.id.ListViewClientes), 2));
    }
}
