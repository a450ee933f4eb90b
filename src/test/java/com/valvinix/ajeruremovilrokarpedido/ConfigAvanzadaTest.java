/*
 * Robolectric tests of ConfigAvanzada, which lists stored orders, flips their sent flag and
 * empties chosen local tables. An admin opens it from the drawer, toggles flags by long-press with
 * a Yes/No dialog, and empties tables through a checkbox dialog followed by a confirmation.
 * Another user gets a permission toast and a list that cannot be changed. Each test starts from
 * the two orders set up in preparar.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: ConfigAvanzada, the order list, the sent flag and emptying local tables. */
public class ConfigAvanzadaTest extends Escenario {

    @Before
    public void preparar() throws Exception {
        instalar();
        datosLocales("/local.sql");
        // Order 5 is unsent and gets one detail line below; order 123 is already sent and has no
        // lines.
        db().execSQL("INSERT INTO PRESUPUESTOVENTAS (CODPRESUPUESTO, NUMPRESUPUESTO, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, FECGRA, ENVIADO) VALUES (1, 5, 10000, 1000, 0, '01-02-2024 10:00:00', 0)");
        db().execSQL("INSERT INTO PRESUPUESTOVENTAS (CODPRESUPUESTO, NUMPRESUPUESTO, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, FECGRA, ENVIADO) VALUES (2, 123, 20000, 2000, 0, '02-02-2024 10:00:00', 1)");
        db().execSQL("INSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO) VALUES (1, 1, 1)");
    }

    private int filas(String tabla) {
        // The table name is concatenated into the SQL; callers pass only fixed names.
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + tabla, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static void responder(int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String fila(ListView lista, int i) {
        return (String) lista.getItemAtPosition(i);
    }

    @Test
    public void adminCambiaEstadoYVacia() {
        MainActivity main = entrarComoAdmin();
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_admin, 0);
        ConfigAvanzada avanzada = abrir(main, ConfigAvanzada.class);
        ListView lista = (ListView) avanzada.findViewById(R.id.lista);
        // Rows read "number  |  sent flag  |  total". The total is 10000 + 1000 = 11000 for order
        // 5 and 20000 + 2000 = 22000 for order 123, both with a zero discount.
        assertEquals(2, lista.getCount());
        assertTrue(fila(lista, 0).startsWith("5  |  0  |  11000"));
        assertTrue(fila(lista, 1).startsWith("123  |  1  |  22000"));

        // Long-press, "Si": each order's flag flips, the list is rebuilt
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El estado cambio a No-Enviado", toast());
        assertTrue(fila(lista, 1).startsWith("123  |  0  |"));
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El estado cambio a Enviado", toast());
        assertTrue(fila(lista, 0).startsWith("5  |  1  |"));
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(fila(lista, 0).startsWith("5  |  1  |"));

        // Vaciar: the checked tables, only after the confirmation
        pulsar(avanzada, R.id.vaciar);
        AlertDialog seleccion = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) seleccion.findViewById(R.id.clientes)).setChecked(true);
        ((CheckBox) seleccion.findViewById(R.id.pedido)).setChecked(true);
        // Confirming closes the checkbox dialog and opens a second one asking for confirmation;
        // answering No must leave all 3 clients in place.
        seleccion.findViewById(R.id.confirmar).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(seleccion.isShowing());
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, filas("CLIENTES"));

        pulsar(avanzada, R.id.vaciar);
        // performClick checks each box here, which shows every new dialog starts with its boxes
        // unchecked.
        ShadowDialog.getLatestDialog().findViewById(R.id.clientes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pedido).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmar).performClick();
        ShadowLooper.idleMainLooper();
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("VACIADO", toast());
        assertEquals(0, filas("CLIENTES"));
        assertEquals(0, filas("PRESUPUESTOVENTAS"));
        // Emptying orders clears PRESUPUESTOVENTAS but keeps its one detail line. PRODUCTOS keeps
        // its 3 rows because its box was not checked.
        assertEquals(1, filas("PRESUPUESTOVENTASDETALLE"));
        assertEquals(3, filas("PRODUCTOS"));

        // "Todos" empties every table of the list
        pulsar(avanzada, R.id.vaciar);
        ShadowDialog.getLatestDialog().findViewById(R.id.todos).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmar).performClick();
        ShadowLooper.idleMainLooper();
        responder(DialogInterface.BUTTON_POSITIVE);
        for (String t : new String[]{"PRODUCTOS", "VENDEDOR", "PRECIO", "MONEDA", "EMPRESA", "IVA", "TIPOCOMPROBANTE",
                "TIPOCLIENTE", "TIPONOTIFICACION", "PRESUPUESTOVENTASDETALLE"}) {
            assertEquals(t, 0, filas(t));
        }
        assertEquals(1, filas("CONFIGURACION"));
    }

    @Test
    public void otroUsuarioSoloVeLaLista() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigAvanzada.class);
        intent.putExtra("user", "10 - JUAN PEREZ");
        intent.putExtra("coduser", "10");
        ConfigAvanzada avanzada = Robolectric.buildActivity(ConfigAvanzada.class, intent).setup().get();
        // For a user other than admin the screen warns, still lists both orders, registers no
        // long-click listener and disables Vaciar.
        assertEquals("Requiere Permisos de Administrador", toast());
        ListView lista = (ListView) avanzada.findViewById(R.id.lista);
        assertEquals(2, lista.getCount());
        assertNull(lista.getOnItemLongClickListener());
        assertFalse(avanzada.findViewById(R.id.vaciar).isEnabled());
    }
}
