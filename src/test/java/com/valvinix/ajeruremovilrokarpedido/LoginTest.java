/*
 * Covers LoginActivity.Ingresar with admin credentials and with a seller number, looked up by
 * pressing Enter or the search button. It also covers the seller picker started for a result.
 * preparar runs before each test so the sellers in local.sql (10 JUAN PEREZ, 20 MARIA GOMEZ)
 * exist. A seller login passes user as "number - name" and coduser as the number. The last test
 * runs the picker and hands its result back to the login screen with receiveResult, so the whole
 * round trip is checked.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: LoginActivity.Ingresar and the seller lookup. */
public class LoginTest extends Escenario {

    @Before
    public void preparar() throws Exception {
        instalar();
        datosLocales("/local.sql");
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The picker the login screen opened for a result, checked to be VendedoresActivity with coduso 2. */
    private static Intent selector(LoginActivity login) {
        ShadowActivity.IntentForResult abierto = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(VendedoresActivity.class.getName(), abierto.intent.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so a missing extra fails the check.
        assertEquals(2, abierto.intent.getIntExtra("coduso", 0));
        assertEquals(1, abierto.requestCode);
        return abierto.intent;
    }

    @Test
    public void adminAbreMainActivity() {
        MainActivity main = entrarComoAdmin();
        assertEquals("admin", main.user);
        // An admin login passes no coduser extra.
        assertNull(main.coduser);
    }

    @Test
    public void vendedorPorNumeroYEnter() {
        LoginActivity login = login();
        escribir(login, R.id.codven, "10");
        // Enter on the number field looks up the seller and fills the name.
        login.findViewById(R.id.codven).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("JUAN PEREZ", texto(login, R.id.nomven));

        login.Ingresar(null);
        Intent ingresar = siguiente(login);
        assertEquals(MainActivity.class.getName(), ingresar.getComponent().getClassName());
        assertEquals("10 - JUAN PEREZ", ingresar.getStringExtra("user"));
        assertEquals("10", ingresar.getStringExtra("coduser"));
        // The login screen finishes after starting the main screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void numeroDesconocidoYCamposVacios() {
        LoginActivity login = login();
        login.Ingresar(null);
        assertEquals("Hay parametros vacios", toast());
        assertFalse(login.isFinishing());

        // admin with a wrong password and no seller is not let in either
        escribir(login, R.id.user, "admin");
        escribir(login, R.id.pass, "otra");
        // A wrong admin password with no seller number gives the same empty-fields message and
        // does not leave the screen.
        login.Ingresar(null);
        assertEquals("Hay parametros vacios", toast());
        assertFalse(login.isFinishing());

        escribir(login, R.id.codven, "99");
        pulsar(login, R.id.buscar);
        assertEquals("No existe Vendedor con el codigo ingresado", toast());
        // An unknown number clears the number field, resets the name to "...", and then opens the
        // picker, which selector checks.
        assertEquals("", texto(login, R.id.codven));
        assertEquals("...", texto(login, R.id.nomven));
        selector(login);
    }

    @Test
    public void numeroVacioAbreElSelectorYTomaSuResultado() {
        LoginActivity login = login();
        pulsar(login, R.id.buscar);
        Intent pedido = selector(login);

        // The picker, as the seller picks the second row, hands the number back under "datos"
        VendedoresActivity picker = Robolectric.buildActivity(VendedoresActivity.class, pedido).setup().get();
        ListView lista = (ListView) picker.findViewById(R.id.ListViewVendedores);
        // fila stays -1 if no row starts with "20", and the later assertions would then fail.
        int fila = -1;
        for (int i = 0; i < lista.getCount(); i++) {
            if (((String) lista.getItemAtPosition(i)).startsWith("20")) fila = i;
        }
        lista.performItemClick(null, fila, fila);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent datos = shadowOf(picker).getResultIntent();
        assertEquals("20", datos.getStringExtra("datos"));

        // Passing the original request intent lets the login screen receive the result under
        // request code 1.
        shadowOf(login).receiveResult(pedido, Activity.RESULT_OK, datos);
        assertEquals("20", texto(login, R.id.codven));
        assertEquals("MARIA GOMEZ", texto(login, R.id.nomven));
        login.Ingresar(null);
        assertEquals("20 - MARIA GOMEZ", siguiente(login).getStringExtra("user"));
    }
}
