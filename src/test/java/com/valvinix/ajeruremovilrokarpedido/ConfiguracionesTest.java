/*
 * Drives the Configuraciones screen under Robolectric and checks what each of its three tabs
 * writes to CONFIGURACION row 1. The tests either log in as admin and open the screen from the
 * drawer, or build it directly with a seller's intent extras. pestanas shows every page first so
 * each tab fragment has its view fields. After that, each edit follows the same order: clic on
 * Modificar enables the fields, the new values are typed, and guardar confirms the dialog. fila
 * reads the saved columns back. Every test calls instalar first, which creates the database and
 * stores SIN_SERVIDOR as the server address.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tdsstub.TdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 12: Configuraciones, its three tabs through PagerAdapter, saving CONFIGURACION row 1. */
public class ConfiguracionesTest extends Escenario {

    /**
     * performClick runs the click listener right away. Idling the main looper then runs anything
     * the listener posted, so the caller's next assertion sees the result.
     */
    private static void clic(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses Guardar and answers "Confirmar" in the dialog it shows. */
    private static void guardar(View guardar) {
        // The click shows a confirmation dialog, and the next line takes it as the latest dialog
        // shown, so no other dialog may open in between.
        clic(guardar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, such as the database write and
        // re-disabling the fields, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * columnas is pasted into the SQL, so it must be a comma list of column names. Values come
     * back in that order, each read with getString, so a number column such as ESVENDEDOR 1 comes
     * back as "1".
     */
    private String[] fila(String columnas) {
        Cursor c = db().rawQuery("SELECT " + columnas + " FROM CONFIGURACION WHERE CODCONFIGURACION = 1", null);
        c.moveToFirst();
        String[] v = new String[c.getColumnCount()];
        for (int i = 0; i < v.length; i++) v[i] = c.getString(i);
        c.close();
        return v;
    }

    /** Shows every page once so that each tab fragment has its view. */
    private static PagerAdapter pestanas(Configuraciones conf) {
        ViewPager pager = (ViewPager) conf.findViewById(R.id.pager);
        // Selects pages 2, 1 and 0 in turn and idles after each, so the pager creates every
        // fragment's view and finishes on the first tab.
        for (int i = 2; i >= 0; i--) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
        }
        // The tests read view fields on the objects getItem returns, so they rely on getItem
        // giving back the fragments the pager shows.
        return (PagerAdapter) pager.getAdapter();
    }

    @Test
    public void adminGuardaLasPestanasYLaDireccionSirveParaConectar() throws Exception {
        instalar();
        MainActivity main = entrarComoAdmin();
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_ajuste, 0);
        // abrir checks that the menu_ajuste action started Configuraciones and builds it with that
        // intent, which carries the logged-in user.
        Configuraciones conf = abrir(main, Configuraciones.class);

        TabLayout tabs = (TabLayout) conf.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Impresion", tabs.getTabAt(0).getText().toString());
        assertEquals("Tecnicos", tabs.getTabAt(1).getText().toString());
        assertEquals("Cuentas", tabs.getTabAt(2).getText().toString());
        PagerAdapter adapter = pestanas(conf);

        ConfigImpresion impresion = (ConfigImpresion) adapter.getItem(0);
        // For admin the Modificar button is visible. soloAdminPuedeModificar checks that a seller
        // does not see it.
        assertEquals(View.VISIBLE, impresion.modificar.getVisibility());
        // Until Modificar is clicked the fields are disabled, so text typed before this would not
        // reach the save.
        clic(impresion.modificar);
        assertTrue(impresion.empresa.isEnabled());
        impresion.empresa.setText("COMERCIAL NUEVA");
        impresion.ruc.setText("80011111-2");
        guardar(impresion.guardar);
        // After the confirmed save the tab is read-only again and Guardar is hidden.
        assertFalse(impresion.empresa.isEnabled());
        assertEquals(View.GONE, impresion.guardar.getVisibility());

        // The technical tab points the app at the stand-in; ConexionBD then reaches it
        servidor = new TdsServer(0);
        int puerto = servidor.start();
        ConfigTecnicos tecnicos = (ConfigTecnicos) adapter.getItem(1);
        // Before any edit, the tab shows the address instalar stored.
        assertEquals(SIN_SERVIDOR, tecnicos.ipservidor.getText().toString());
        clic(tecnicos.modificar);
        tecnicos.ipservidor.setText("127.0.0.1:" + puerto);
        guardar(tecnicos.guardar);
        // Saving also updates the static MainActivity.ip, which ConexionBD uses to reach the
        // server started above.
        assertEquals("127.0.0.1:" + puerto, MainActivity.ip);
        assertNotNull(main.ConexionBD());
        // CONEX at 1 after ConexionBD returns a connection shows the saved address reached the
        // server.
        assertEquals(1, main.CONEX);

        ConfigCuenta cuenta = (ConfigCuenta) adapter.getItem(2);
        // The account tab shows the logged-in user's code.
        assertEquals("admin", cuenta.codigo.getText().toString());
        clic(cuenta.modificar);
        cuenta.codsucursal.setText("7");
        guardar(cuenta.guardar);

        // Each tab updated only its own columns of row 1
        String[] f = fila("DESEMPRESA, RUCCONTRIBUYENTE, DIRECCIONIP, INSTANCIASQL, USUARIO, PASSUSUARIO, CODIGOSUCURSAL, ESVENDEDOR");
        // Columns that no tab edited (INSTANCIASQL, USUARIO, PASSUSUARIO, ESVENDEDOR) keep the
        // values the install wrote.
        assertEquals("COMERCIAL NUEVA", f[0]);
        assertEquals("80011111-2", f[1]);
        assertEquals("127.0.0.1:" + puerto, f[2]);
        assertEquals("pedidosdb", f[3]);
        assertEquals("admin", f[4]);
        assertEquals("admin", f[5]);
        assertEquals("7", f[6]);
        assertEquals("1", f[7]);
    }

    @Test
    public void soloAdminPuedeModificar() {
        instalar();
        // The intent is built without a login, with the extras a seller login passes: user as
        // "number - name" and coduser as the number.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Configuraciones.class);
        intent.putExtra("user", "10 - JUAN PEREZ");
        intent.putExtra("coduser", "10");
        PagerAdapter adapter = pestanas(Robolectric.buildActivity(Configuraciones.class, intent).setup().get());
        assertEquals(View.GONE, ((ConfigImpresion) adapter.getItem(0)).modificar.getVisibility());
        assertEquals(View.GONE, ((ConfigTecnicos) adapter.getItem(1)).modificar.getVisibility());
        assertEquals(View.GONE, ((ConfigCuenta) adapter.getItem(2)).modificar.getVisibility());
        // Besides the hidden buttons, the server address field stays disabled for a seller.
        assertFalse(((ConfigTecnicos) adapter.getItem(1)).ipservidor.isEnabled());
    }

    @Test
    public void adminCambiaUsuarioYContrasena() {
        instalar();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Configuraciones.class);
        // Only the user extra is set, with no coduser, as after an admin login.
        intent.putExtra("user", "admin");
        ConfigCuenta cuenta = (ConfigCuenta) pestanas(Robolectric.buildActivity(Configuraciones.class, intent).setup().get()).getItem(2);
        clic(cuenta.modificar);
        assertTrue(cuenta.usuario.isEnabled() && cuenta.contraseña.isEnabled());
        cuenta.usuario.setText("jefe");
        cuenta.contraseña.setText("clave");
        guardar(cuenta.guardar);
        String[] f = fila("USUARIO, PASSUSUARIO");
        // Joining both values into one string makes a failure show the user and the password
        // together.
        assertEquals("jefe|clave", f[0] + "|" + f[1]);
    }
}
