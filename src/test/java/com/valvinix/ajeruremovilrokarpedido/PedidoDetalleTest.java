/*
 * Drives the order detail screen as a seller does: lines entered by barcode or picker, totals
 * recomputed as lines are added, edited by long press or removed, the order saved to the local
 * PRESUPUESTOVENTAS tables and then handed to the send service. Each test builds a header through
 * the shared scenario steps and saves with grabar before it calls enviar, because enviar reads the
 * service intent the screen started while saving. Results are checked on screen, in the local
 * database through fila, and in the server database when one is running.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: order lines, totals, saving and sending (PedidoDetalle -> EnviarVentaService). */
public class PedidoDetalleTest extends PedidoEscenario {

    /** Runs the service from the intent the screen handed the host; the send task runs on this thread. */
    private static void enviar(PedidoDetalle d) {
        // getNextStartedService takes the oldest intent the activity started and gives null when
        // there is none, so this must follow grabar or the next line fails.
        Intent servicio = shadowOf(d).getNextStartedService();
        assertEquals(EnviarVentaService.class.getName(), servicio.getComponent().getClassName());
        // Running the AsyncTask executor inline makes the send task finish inside startCommand, so
        // the toast and ENVIADO are settled before the test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(EnviarVentaService.class, servicio).create().startCommand(0, 1);
        // Idling the main looper runs whatever the task posted back, such as the toast the tests
        // read next.
        ShadowLooper.idleMainLooper();
    }

    /** Long press on line {@code i}, then Eliminar (positive) or Modificar (negative). */
    private static void lineaLarga(PedidoDetalle d, int i, int boton) {
        ListView carrito = (ListView) d.findViewById(R.id.carrito);
        // The listener is called directly with a null view and the position doubling as id, so the
        // row's view never has to be laid out.
        carrito.getOnItemLongClickListener().onItemLongClick(carrito, null, i, i);
        boton(boton);
    }

    @Test
    public void lineasTotalesYGrabarSinServidor() throws Exception {
        preparar(false);
        PedidoDetalle d = abrirDetalle("100");
        assertEquals("CARLOS BENITEZ", texto(d, R.id.nomcli));
        assertEquals("CONTADO", texto(d, R.id.modpag));

        // by barcode: list 1 price 10.000 x IVA 10 % coefficient 1.1
        escribir(d, R.id.codprod, "7840001000011");
        enter(d, R.id.codprod);
        assertEquals("11.000", texto(d, R.id.precprod));
        cantidad(d, "2");
        // Two units at 11.000 make the 22.000 total once AddCarrito adds the line.
        assertEquals("22.000", texto(d, R.id.totalgral));

        escribir(d, R.id.codprod, "7840001000011");
        enter(d, R.id.codprod);
        // The same barcode a second time is refused with a toast naming the line that already
        // holds it, so the cart keeps a single line for it.
        assertEquals("El producto ya se encuentra cargado en la linea 1", toast());

        // by picker: 6.000 x 1.05 = 6.300; 100 units reach the 10 % promotion
        d.Busqueda(null);
        // Busqueda starts the product picker, and elegir hands back the row holding ARROZ as the
        // result the screen reads.
        elegir(d, ProductosActivity.class, R.id.ListViewProductos, "ARROZ");
        assertEquals("6.300", texto(d, R.id.precprod));
        escribir(d, R.id.canprod, "100");
        enter(d, R.id.canprod);
        assertEquals("10", texto(d, R.id.descuentop));
        // 100 x 6.300 = 630.000, less the 10 % discount of 63.000, leaves the 567.000 line amount.
        assertEquals("567.000", texto(d, R.id.improd));
        assertEquals("63.000", texto(d, R.id.impdesc));
        enter(d, R.id.canprod); // a second Enter counts the line's discount once
        assertEquals("63.000", texto(d, R.id.impdesc));
        d.AddCarrito(null);
        // 22.000 + 567.000 = 589.000: the cart total adds each line net of its discount.
        assertEquals("589.000", texto(d, R.id.totalgral));
        assertEquals("2", texto(d, R.id.cantidaddet));

        // edit the rice line: back in the entry fields, then 110 units
        lineaLarga(d, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("7840001000028", texto(d, R.id.codprod));
        assertEquals("100", texto(d, R.id.canprod));
        assertEquals("22.000", texto(d, R.id.totalgral));
        cantidad(d, "110");
        // 110 x 6.300 = 693.000, discount 69.300, net 623.700, plus 22.000 gives 645.700.
        assertEquals("645.700", texto(d, R.id.totalgral));
        assertEquals("69.300", texto(d, R.id.impdesc));

        // remove the soft drink line, add it back with 3
        lineaLarga(d, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("623.700", texto(d, R.id.totalgral));
        assertEquals("1", texto(d, R.id.cantidaddet));
        agregar(d, "7840001000011", "3");
        // 3 x 11.000 = 33.000 added to 623.700 gives 656.700.
        assertEquals("656.700", texto(d, R.id.totalgral));

        grabar(d);
        Cursor c = db().rawQuery("SELECT CODPRESUPUESTO, NUMPRESUPUESTO, CODCLIENTE, CODVENDEDOR, MODALIDADPAGO, CANTIDADDETALLE, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, GPS_LATITUD, ENVIADO FROM PRESUPUESTOVENTAS", null);
        // Saving writes one header; fila prints its columns in the selected order: code, number,
        // client, seller, payment, line count, gravada, IVA, discount, latitude, ENVIADO.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // gravada 110 x 6.000 + 3 x 10.000, IVA 110 x 300 + 3 x 1.000
        assertEquals("1 1 1 1 1 2 690000 36000 69300 -25.3 0", fila(c));
        c.close();
        c = db().rawQuery("SELECT LINEANUMERO, CODPRODUCTO, CANTIDAD, PRECIOVENTABRUTO, IVA, DESCUENTO FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = 1 ORDER BY LINEANUMERO", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // After the removal the rice line is numbered 1 and the re-added soft drink 2; prices are
        // stored with tax, while IVA holds the rate and DESCUENTO the percentage.
        assertEquals("1 2 110 6300 5 10", fila(c));
        c.moveToNext();
        assertEquals("2 1 3 11000 10 0", fila(c));
        c.close();
        // Saving also closes the screen.
        assertTrue(d.isFinishing());

        enviar(d);
        // preparar(false) points the address at a loopback port nothing listens on, so the send is
        // put off and ENVIADO stays 0.
        assertEquals("Se enviara despues, No se encuentra Conexi\u00f3n", toast());
        c = db().rawQuery("SELECT ENVIADO FROM PRESUPUESTOVENTAS", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void conServidorElPedidoSeEnviaYTomaSuNumero() throws Exception {
        preparar(true);
        PedidoDetalle d = abrirDetalle("100");
        agregar(d, "7840001000011", "2");
        agregar(d, "7840001000028", "100");
        grabar(d);
        enviar(d);
        assertEquals("Pedido Enviado", toast());

        // the seed holds order 1: the server gives 2
        ResultSet rs = servidor.h2().createStatement().executeQuery(
                "SELECT NUMPRESUPUESTO, CODCLIENTE, CODVENDEDOR, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, CANTIDADDETALLE FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 2");
        assertTrue(rs.next());
        // gravada 2 x 10.000 + 100 x 6.000 = 620.000, IVA 2 x 1.000 + 100 x 300 = 32.000, discount
        // 63.000 on the rice.
        assertEquals("2 1 1 620000 32000 63000 2", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5) + " " + rs.getInt(6) + " " + rs.getInt(7));
        rs = servidor.h2().createStatement().executeQuery(
                "SELECT LINEANUMERO, CODPRODUCTO, CANTIDAD, PRECIOVENTABRUTO, DESCUENTO FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = 2 ORDER BY LINEANUMERO");
        assertTrue(rs.next());
        assertEquals("1 1 2 11000 0", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
        assertTrue(rs.next());
        assertEquals("2 2 100 6300 10", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));

        Cursor c = db().rawQuery("SELECT CODPRESUPUESTO, NUMPRESUPUESTO, ENVIADO FROM PRESUPUESTOVENTAS", null);
        c.moveToFirst();
        // The local header keeps code 1 but takes the server's number 2 and is marked sent.
        assertEquals("1 2 1", fila(c));
        c.close();
    }

    private static String fila(Cursor c) {
        StringBuilder s = new StringBuilder();
        // getString gives each column as text whatever its stored type, so numbers and the
        // latitude compare as plain strings.
        for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? " " : "").append(c.getString(i));
        return s.toString();
    }

    /** A server error is told to the seller, and leaves neither a header on the server nor the order marked sent. */
    @Test
    public void unErrorDelServidorSeAvisaYNoDejaCabecera() throws Exception {
        preparar(true);
        PedidoDetalle d = abrirDetalle("100");
        agregar(d, "7840001000011", "2");
        grabar(d);
        // Renaming the server's detail table makes the detail insert fail after the header is
        // written, the case under test.
        servidor.h2().createStatement().execute("ALTER TABLE PRESUPUESTOVENTASDETALLE RENAME TO PVD");
        enviar(d);
        assertTrue(String.valueOf(toast()), String.valueOf(toast()).startsWith("Pedido no enviado, se enviara despues: "));
        ResultSet rs = servidor.h2().createStatement().executeQuery("SELECT COUNT(*) FROM PRESUPUESTOVENTAS");
        rs.next();
        // Only the seed order remains, so the header written during the failed send does not stay.
        assertEquals(1, rs.getInt(1));
        Cursor c = db().rawQuery("SELECT ENVIADO FROM PRESUPUESTOVENTAS", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    /** With no position yet the order is not saved; after Reintentar a fix lets it save. */
    @Test
    public void sinUbicacionNoSeGrabaHastaTenerla() throws Exception {
        preparar(false);
        PedidoActivity p = abrirPedido();
        escribir(p, R.id.codcli, "100");
        enter(p, R.id.codcli);
        // No gps call came before this, so the header carries no position.
        p.GuardarCabecera(null);
        boton(AlertDialog.BUTTON_POSITIVE);
        PedidoDetalle d = abrir(p, PedidoDetalle.class);
        agregar(d, "7840001000011", "2");
        grabar(d);
        // A count of zero shows Guardar saved nothing without a location.
        assertEquals(0, db().rawQuery("SELECT * FROM PRESUPUESTOVENTAS", null).getCount());
        boton(AlertDialog.BUTTON_POSITIVE); // Reintentar
        // A fix now arrives, and the retried save stores its latitude.
        gps(d, -25.3, -57.6);
        grabar(d);
        Cursor f = db().rawQuery("SELECT GPS_LATITUD FROM PRESUPUESTOVENTAS", null);
        assertTrue(f.moveToFirst());
        assertEquals("-25.3", f.getString(0));
        f.close();
    }
}
