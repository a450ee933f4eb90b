package com.valvinix.ajeruremovilrokarpedido;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import tdsstub.TdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app as a user does, from LoginActivity. Every test starts behind the
 * licence check: the first start creates the database and shows the serial dialog, then the test
 * writes ACTIVADO_SERIAL = 1 itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {
    protected TdsServer servidor;

    /**
     * First start of the app, then the serial activated by the test; today's sync marked done and
     * the server address pointed at a closed loopback port, so that no test reaches the address a
     * new install names.
     */
    protected void instalar() {
        // bandera is static and outlives a single activity, so it is reset before each first
        // start.
        MainActivity.bandera = 0;
        Robolectric.buildActivity(LoginActivity.class).setup();
        // This updates every row of CONFIGURACION; hoy() must match the form the app stores in
        // FECHASINCRO, or the daily sync would start.
        db().execSQL("UPDATE CONFIGURACION SET ACTIVADO_SERIAL = 1, FECHASINCRO = ?, DIRECCIONIP = ?", new Object[]{hoy(), SIN_SERVIDOR});
        // The login screen built above has already copied the install address into the static
        // field, so that field is overwritten too.
        MainActivity.ip = SIN_SERVIDOR;
    }

    /**
     * Port 1 on the local host, where nothing in these tests listens.
     */
    protected static final String SIN_SERVIDOR = "127.0.0.1:1";

    protected static String hoy() {
        // This is the same dd-MM-yyyy form the app writes into FECHASINCRO, which MainTest
        // compares against.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    protected SQLiteDatabase db() {
        // Each call opens a new helper.
        return new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Runs the statements of a test data file (one statement a line) in the local database. */
    protected void datosLocales(String archivo) throws Exception {
        SQLiteDatabase db = db();
        // archivo is a classpath path, and a leading slash resolves it from the root; a missing
        // file gives a null stream and fails here.
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(archivo), "UTF-8"));
        for (String linea; (linea = in.readLine()) != null; ) {
            // Blank lines are skipped, and so are lines starting with "--" at column 0; a
            // statement cannot span lines.
            if (!linea.trim().isEmpty() && !linea.startsWith("--")) db.execSQL(linea);
        }
        in.close();
    }

    /** Starts the SQL Server stand-in and points the app at it, as the technical settings tab does. */
    protected void conServidor() {
        servidor = new TdsServer(0);
        // The port actually in use is the one start() returns.
        int puerto = servidor.start();
        // This must run before a login screen is created, since LoginActivity reads DIRECCIONIP
        // into MainActivity.ip when it starts.
        db().execSQL("UPDATE CONFIGURACION SET DIRECCIONIP = ?, CODIGOSUCURSAL = 1", new Object[]{"127.0.0.1:" + puerto});
    }

    @After
    public void pararServidor() {
        // The field is null when the test started no server.
        if (servidor != null) servidor.stop();
    }

    protected LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs in as admin/admin from the login screen and opens the main screen it starts. */
    protected MainActivity entrarComoAdmin() {
        LoginActivity login = login();
        escribir(login, R.id.user, "admin");
        escribir(login, R.id.pass, "admin");
        login.Ingresar(null);
        return abrir(login, MainActivity.class);
    }

    protected static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    protected static void pulsar(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next activity that {@code desde} started, checked to be {@code clase}, created with its intent. */
    protected static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next screen
        // started, in order.
        Intent siguiente = siguiente(desde);
        assertEquals(clase.getName(), siguiente.getComponent().getClassName());
        return Robolectric.buildActivity(clase, siguiente).setup().get();
    }

    protected static Intent siguiente(Activity desde) {
        Intent siguiente = shadowOf(desde).getNextStartedActivity();
        assertNotNull("no se abrio ninguna pantalla", siguiente);
        return siguiente;
    }

    protected static String toast() {
        // Idles first so that a toast posted to the main looper has been shown; the result is null
        // if no toast was shown.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }
}
