/*
 * Checks the product list reached from the admin menu, its text filter and the detail screen with
 * the price of each list, then the product picker as the order screen opens it. Both tests work on
 * the rows loaded from local.sql, the first with extra prices inserted for product 1.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.enter;
import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.filas;
import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.texto;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the product list from the main menu and the product detail with its prices per list. */
public class ProductosTest extends Escenario {

    @Test
    public void listaFiltraBuscaYMuestraPreciosPorLista() throws Exception {
        instalar();
        datosLocales("/local.sql");
        SQLiteDatabase db = db();
        // Each pair is a list and its price for product 1, adding lists 3, 4 and 10 to those
        // local.sql gives it.
        for (int[] p : new int[][]{{3, 8000}, {4, 7000}, {10, 5000}}) {
            db.execSQL("INSERT INTO PRECIO (CODTIPOCLIENTE, CODSUCURSAL, CODPRODUCTO, CODMONEDA, PRECIOVENTA, CODLISTA, ESTADO)"
                    + " VALUES (1, 1, 1, 1, ?, ?, 0)", new Object[]{p[1], p[0]});
        }
        MainActivity main = entrarComoAdmin();
        pulsar(main, R.id.productos);
        ProductosActivity p = abrir(main, ProductosActivity.class);
        ListView lista = (ListView) p.findViewById(R.id.ListViewProductos);
        assertEquals("PRODUCTOS: 3", texto(p, R.id.productos));
        assertEquals(asList("7840001000011  |  GASEOSA COLA 2L", "7840001000028  |  ARROZ 1KG",
                "7840001000035  |  LIBRO ESCOLAR"), filas(lista, 3));

        // The list filters as text is typed, with no Enter, and matches inside the description
        // regardless of case.
        escribir(p, R.id.buspro, "rroz");
        assertEquals(asList("7840001000028  |  ARROZ 1KG"), filas(lista, 1));
        escribir(p, R.id.buspro, "0035");
        // A fragment of the barcode matches as well.
        enter(p, R.id.buspro);
        assertEquals(asList("7840001000035  |  LIBRO ESCOLAR"), filas(lista, 1));
        escribir(p, R.id.buspro, "S");
        enter(p, R.id.buspro);
        // "S" keeps the rows whose description contains it, here the soft drink and the book.
        assertEquals(asList("7840001000011  |  GASEOSA COLA 2L", "7840001000035  |  LIBRO ESCOLAR"), filas(lista, 2));
        escribir(p, R.id.buspro, "GAS");
        assertEquals(asList("7840001000011  |  GASEOSA COLA 2L"), filas(lista, 1));

        // With the filter on, position 0 is the soft drink.
        lista.performItemClick(null, 0, 0);
        ProductosDetalle d = abrir(p, ProductosDetalle.class);
        assertEquals(asList("7840001000011", "GASEOSA COLA 2L", "IVA AL 10 % coef: 1.1", "120"),
                asList(texto(d, R.id.codigo), texto(d, R.id.descripcion), texto(d, R.id.iva), texto(d, R.id.cantidadstock)));
        // price of each list with the tax: list N in the field "Lista N"
        assertEquals(asList("11.000", "9.900", "8.800", "7700", "", "5500"),
                asList(texto(d, R.id.precio1), texto(d, R.id.precio2), texto(d, R.id.precio3), texto(d, R.id.precio4),
                        texto(d, R.id.precio5), texto(d, R.id.precio10)));
    }

    /** The picker PedidoDetalle opens (coduso 2, stock 1) shows the stock and returns the barcode. */
    @Test
    public void selectorConStockDevuelveElCodigo() throws Exception {
        instalar();
        datosLocales("/local.sql");
        // These are the extras the order detail screen sends; with stock 1 each row ends with its
        // quantity in stock.
        Intent pedido = new Intent().putExtra("coduso", 2).putExtra("stock", 1);
        ProductosActivity p = Robolectric.buildActivity(ProductosActivity.class, pedido).setup().get();
        ListView lista = (ListView) p.findViewById(R.id.ListViewProductos);
        assertEquals(asList("7840001000011  |  GASEOSA COLA 2L | Cant. 120", "7840001000028  |  ARROZ 1KG | Cant. 80",
                "7840001000035  |  LIBRO ESCOLAR | Cant. 15"), filas(lista, 3));
        // Position 1 with id 0 still returns the rice barcode, so the picker goes by position and
        // hands it back in "datos" with RESULT_OK.
        lista.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("7840001000028", shadowOf(p).getResultIntent().getStringExtra("datos"));
    }
}
