package com.valvinix.ajeruremovilrokarpedido;

import android.app.Dialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the licence (serial) dialog of LoginActivity. */
public class LicenciaTest extends Escenario {

    /**
     * Reads ACTIVADO_SERIAL of configuration row 1; the row must exist.
     */
    private int activado() {
        Cursor c = db().rawQuery("SELECT ACTIVADO_SERIAL FROM CONFIGURACION WHERE CODCONFIGURACION = 1", null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        return v;
    }

    private static void aceptar(Dialog dialogo, String serial) {
        ((EditText) dialogo.findViewById(R.id.serial_input)).setText(serial);
        dialogo.findViewById(R.id.buttonaceptar).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void primerInicioPideSerialYElServidorLoRechaza() {
        // First start: the database is created with ACTIVADO_SERIAL = 0 and the dialog is shown
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(0, activado());

        aceptar(dialogo, "");
        // An empty serial is refused without asking the server, and the dialog stays open.
        assertEquals("Ingrese un codigo serial", toast());
        assertTrue(dialogo.isShowing());

        // The back key does not get past the dialog while the serial is not active
        dialogo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialogo.isShowing());

        // Against the stand-in (which holds no serial) a typed serial is refused
        instalar();
        conServidor();
        // instalar activated the serial, so it is cleared again for the next login to show the
        // dialog.
        db().execSQL("UPDATE CONFIGURACION SET ACTIVADO_SERIAL = 0");
        // This new login screen's dialog asks the TdsServer.
        login();
        // The login screen took its address from DIRECCIONIP.
        assertTrue(MainActivity.ip.startsWith("127.0.0.1:"));
        dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        aceptar(dialogo, "ABCD-1234-EFGH");
        assertEquals("El codigo serial no existe", toast());
        assertTrue(dialogo.isShowing());
        // A refused serial leaves ACTIVADO_SERIAL at 0.
        assertEquals(0, activado());
    }

    @Test
    public void conSerialActivadoNoHayDialogo() {
        instalar();
        // instalar's own first start already showed a dialog, so the shown dialogs are counted
        // rather than expected to be none.
        int mostrados = ShadowDialog.getShownDialogs().size();
        login();
        assertEquals(mostrados, ShadowDialog.getShownDialogs().size());
    }
}
