/*
 * Seeds the local database with local.sql, notices and orders stored in the argument order
 * PedidoDetalle uses. It also seeds the server's database through servidor.h2(), then walks
 * HistorialPedido's three lists: orders, order lines and notices. Each list filters by the date
 * typed in R.id.fecha and the option chosen in R.id.filtro, and elegir returns the first word (the
 * number) of each row shown. Sending an unsent order is checked on both sides: on the server, the
 * new number, header and lines; locally, ENVIADO and the number taken from the server. Other tests
 * cover the authorization date and user travelling with a sent order, Verificar on an order with
 * no customer and no payment mode, and verPdf starting a view intent.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** Job 10: order history — orders by date and filter, sending the unsent ones, lines, notices. */
public class HistorialTest extends Escenario {

    @Test
    public void pedidosDetallesYNotificaciones() throws Exception {
        instalar();
        datosLocales("/local.sql");
        String hoy = hoy();
        // One notice dated today and one on another day, so the date filter and "INICIO - FIN"
        // list different rows.
        notificacion("1", hoy);
        notificacion("2", "02-01-2024");
        conServidor();
        Connection h2 = servidor.h2();
        // Raising the server's latest number to 8 means the order sent below must come back as
        // number 9.
        h2.createStatement().execute("UPDATE PRESUPUESTOVENTAS SET NUMPRESUPUESTO = 8 WHERE CODPRESUPUESTO = 1");
        MainActivity main = entrarComoAdmin();
        // stored as PedidoDetalle stores them, after the main screen's timer looked for unsent ones: order 1
        // sent today (server number 5), order 2 kept offline today, order 3 offline another day; the server
        // has reached number 8 meanwhile
        pedido("1", "5", hoy, "1", new String[]{"1", "3"});
        // Order 2 has two lines: product 1 times 2 and product 2 times 1.
        pedido("2", "6", hoy, "0", new String[]{"1", "2"}, new String[]{"2", "1"});
        pedido("3", "7", "02-01-2024", "0", new String[]{"3", "1"});
        pulsar(main, R.id.historial);
        HistorialPedido h = abrir(main, HistorialPedido.class);

        pulsar(h, R.id.pedidos);
        HistorialPedido_Pedido p = abrir(h, HistorialPedido_Pedido.class);
        // Typed as ddMMyyyy digits; the next assertion shows the field reformats it to dd-MM-yyyy.
        escribir(p, R.id.fecha, hoy.replace("-", ""));
        assertEquals(hoy, ClientesTest.texto(p, R.id.fecha));
        // Only today's orders (numbers 5 and 6) are listed; order 3 is from another day.
        assertEquals(asList("5", "6"), elegir(p, "TODAS"));
        assertEquals(asList("6"), elegir(p, "NO ENVIADAS"));
        // With the unsent filter chosen, the Enviar button is shown.
        assertEquals(View.VISIBLE, p.findViewById(R.id.enviar).getVisibility());
        pulsar(p, R.id.enviar);
        assertEquals("PEDIDO ENVIADO !", toast());
        ResultSet cab = h2.createStatement().executeQuery("SELECT CODPRESUPUESTO, CODCLIENTE, TOTALGRAVADA, "
                + "FORMATDATETIME(FECHAPRESUPUESTO, 'dd-MM-yyyy') FROM PRESUPUESTOVENTAS WHERE NUMPRESUPUESTO = 9");
        cab.next();
        // The server gives the header code 2, after the seed's order, and keeps customer 1,
        // TOTALGRAVADA 20000 and today's date from the pedido arguments.
        assertEquals(asList(2, 1, 20000, hoy), asList(cab.getInt(1), cab.getInt(2), cab.getInt(3), cab.getString(4)));
        ResultSet lineas = h2.createStatement().executeQuery("SELECT CODPRODUCTO, CANTIDAD FROM PRESUPUESTOVENTASDETALLE "
                + "WHERE CODPRESUPUESTO = 2 ORDER BY LINEANUMERO");
        List<String> filas = new ArrayList<>();
        while (lineas.next()) filas.add(lineas.getInt(1) + "x" + lineas.getInt(2));
        // Lines arrive in LINEANUMERO order as product x quantity, matching order 2's two lines.
        assertEquals(asList("1x2", "2x1"), filas);
        h2.close();
        // Locally, order 2 is now marked sent and renumbered 9. Order 3 is not sent because it is
        // from another day.
        assertEquals(asList("1|5", "1|9", "0|7"), local("SELECT ENVIADO || '|' || NUMPRESUPUESTO FROM PRESUPUESTOVENTAS ORDER BY CODPRESUPUESTO"));

        pulsar(h, R.id.detalles);
        HistorialPedido_Detalle d = abrir(h, HistorialPedido_Detalle.class);
        escribir(d, R.id.fecha, hoy);
        // One row per order of the day; the sent order is listed under its new number 9.
        assertEquals(asList("5", "9"), elegir(d, "TODAS"));
        ListView lista = (ListView) d.findViewById(R.id.lista);
        // A long press on row 1 (order 2) shows a dialog, and its negative button starts
        // PedidoDetalle to verify the order.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent verificar = siguiente(d);
        assertEquals(PedidoDetalle.class.getName(), verificar.getComponent().getClassName());
        // codpresu is the local order code. The customer name and payment mode come from
        // local.sql's data.
        assertEquals(asList("1", "2", "CARLOS BENITEZ", "CONTADO"), asList(verificar.getStringExtra("modificar"),
                verificar.getStringExtra("codpresu"), verificar.getStringExtra("nomcli"), verificar.getStringExtra("modpag")));

        // an unsent order opened with Verificar: a line taken out of the view lowers its total
        escribir(d, R.id.fecha, "02-01-2024");
        assertEquals(asList("7"), elegir(d, "TODAS"));
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        PedidoDetalle v = abrir(d, PedidoDetalle.class);
        assertEquals("22.000", ClientesTest.texto(v, R.id.totalgral));
        ListView carrito = (ListView) v.findViewById(R.id.carrito);
        // A long press on the cart's first row and the positive button take that line out of the
        // open order.
        carrito.getOnItemLongClickListener().onItemLongClick(carrito, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(asList("11.000", "0"), asList(ClientesTest.texto(v, R.id.totalgral), ClientesTest.texto(v, R.id.cantidaddet)));

        pulsar(h, R.id.notificacion);
        HistorialPedido_Notificacion n = abrir(h, HistorialPedido_Notificacion.class);
        escribir(n, R.id.fecha, hoy);
        // Notices filter on FECHANOTIFICACION. Notice 1 is sent, so it appears under "TODAS" and
        // "ENVIADAS" and not under "NO ENVIADAS"; "INICIO - FIN" lists both whatever date is
        // typed.
        assertEquals(asList("1"), elegir(n, "TODAS"));
        assertEquals(asList("1"), elegir(n, "ENVIADAS"));
        assertEquals(Collections.<String>emptyList(), elegir(n, "NO ENVIADAS"));
        assertEquals(asList("1", "2"), elegir(n, "INICIO - FIN"));
    }

    /** Header with 31 values as PedidoDetalle passes them, and one line per {product, quantity}. */
    private static void pedido(String cod, String num, String fecha, String enviado, String[]... lineas) {
        // fecha is both the order date and FECGRA at 10:00:00. The send time 10:05:00 is stored
        // only when enviado is "1", and the last argument is the line count.
        AjerureSQLite a = new AjerureSQLite(RuntimeEnvironment.getApplication());
        a.InsertPedidoCab(cod, "1", "18", "1", "1", "1", "1", "1", num, fecha, "0", "0", "20000", "2000", "0", "1", "6120",
                "1", "1", "0", "1", fecha + " 10:00:00", null, null, "1", "1", "-25.28", "-57.63", enviado,
                enviado.equals("1") ? fecha + " 10:05:00" : null, String.valueOf(lineas.length));
        // Line numbers start at 1 in the order the lines are given, each at the unit price 11000.
        for (int i = 0; i < lineas.length; i++) {
            a.InsertPedidoDet(lineas[i][0], cod, String.valueOf(i + 1), "1", lineas[i][1], "11000", "10000", "10000",
                    "7500", "10", "0", "1", "7200");
        }
    }

    /** A notice as PedidoActivity leaves it once the server took it (FECHANOTIFICACION is the sending day). */
    private void notificacion(String cod, String fecha) {
        // The notice is stored already sent, with FECGRA at 11:00:00 on the same day.
        db().execSQL("INSERT INTO NOTIFICACIONPRESUPUESTOVENTA (CODNOTIFICACION, CODTIPONOTIFICACION, CODVENDEDOR, CODCLIENTE,"
                + " CODUSUARIO, CODEMPRESA, GPS_LATITUD, GPS_LONGITUD, FECGRA, FECHANOTIFICACION, ENVIADO)"
                + " VALUES (?, 1, 1, 2, 1, 1, '-25.28', '-57.63', ?, ?, 1)", new Object[]{cod, fecha + " 11:00:00", fecha});
    }

    /**
     * Returns the first column of every row as a string, or an empty list when no row matches.
     */
    private List<String> local(String sql) {
        List<String> r = new ArrayList<>();
        android.database.Cursor c = db().rawQuery(sql, null);
        while (c.moveToNext()) r.add(c.getString(0));
        c.close();
        return r;
    }

    /** Chooses the filter and gives the first column (the number) of each row listed. */
    private static List<String> elegir(Activity a, String opcion) {
        Spinner filtro = (Spinner) a.findViewById(R.id.filtro);
        // The option is matched by its text. If nothing matches, the selection is left as it was
        // and the list keeps its earlier filter.
        for (int i = 0; i < filtro.getCount(); i++) {
            if (opcion.equals(filtro.getItemAtPosition(i))) filtro.setSelection(i);
        }
        // Idling lets the spinner's selection listener reload the list before it is read.
        ShadowLooper.idleMainLooper();
        ListView lista = (ListView) a.findViewById(R.id.lista);
        List<String> numeros = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Rows are strings whose first space-separated word is the order or notice number.
            numeros.add(((String) lista.getAdapter().getItem(i)).split(" ")[0]);
        }
        return numeros;
    }

    /** Enviar sends an unsent order with its authorization date and user. */
    @Test
    public void enviarLlevaLaAutorizacion() throws Exception {
        instalar();
        conServidor();
        MainActivity main = entrarComoAdmin();
        // The only order in this test: code 4, number 4, unsent, dated 13-02-2024.
        pedido("4", "4", "13-02-2024", "0", new String[]{"1", "2"});
        // With one order stored, this update sets the authorization on that order alone.
        db().execSQL("UPDATE PRESUPUESTOVENTAS SET FECHAAUTORI = '13-02-2024 09:40:00', USUAUTORI = 3");
        pulsar(main, R.id.historial);
        HistorialPedido h = abrir(main, HistorialPedido.class);
        pulsar(h, R.id.pedidos);
        HistorialPedido_Pedido p = abrir(h, HistorialPedido_Pedido.class);
        escribir(p, R.id.fecha, "13022024");
        assertEquals(asList("4"), elegir(p, "NO ENVIADAS"));
        pulsar(p, R.id.enviar);
        assertEquals("PEDIDO ENVIADO !", toast());
        Connection h2 = servidor.h2();
        // On the server the order takes code 2, after the seed's order.
        ResultSet cab = h2.createStatement().executeQuery("SELECT FECHAAUTORI, USUAUTORI FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 2");
        cab.next();
        // The Timestamp text form shows the authorization time kept to the second, together with
        // the user code 3.
        assertEquals("2024-02-13 09:40:00.0 3", cab.getTimestamp(1) + " " + cab.getString(2));
        h2.close();
    }

    @Test
    public void verificarSinClienteNiModoYVerPdf() throws Exception {
        instalar();
        datosLocales("/local.sql");
        pedido("1", "5", hoy(), "0", new String[]{"1", "1"});
        // With no customers and a null payment mode, Verificar must still start.
        db().execSQL("DELETE FROM CLIENTES");
        db().execSQL("UPDATE PRESUPUESTOVENTAS SET MODALIDADPAGO = NULL");
        HistorialPedido_Detalle d = Robolectric.buildActivity(HistorialPedido_Detalle.class).setup().get();
        escribir(d, R.id.fecha, hoy());
        assertEquals(asList("5"), elegir(d, "TODAS"));
        // a new date empties the list shown, and the list view learns it
        escribir(d, R.id.fecha, "0");
        ListView lista = (ListView) d.findViewById(R.id.lista);
        lista.layout(0, 0, 100, 100);
        escribir(d, R.id.fecha, hoy());
        assertEquals(asList("5"), elegir(d, "TODAS"));
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent verificar = siguiente(d);
        // With the payment mode null, the intent carries "CREDITO".
        assertEquals(asList("1", "CREDITO"), asList(verificar.getStringExtra("codpresu"), verificar.getStringExtra("modpag")));

        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // one storage, as on a device
        // A file in the folder CreatePDF writes to is created so verPdf has a PDF to open.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiPdf/Presupuesto 27.pdf");
        pdf.getParentFile().mkdirs();
        pdf.createNewFile();
        HistorialPedido h = Robolectric.buildActivity(HistorialPedido.class).setup().get();
        h.verPdf(h);
        // verPdf starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, siguiente(h).getAction());
    }
}
