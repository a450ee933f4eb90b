/*
 * Walks from the main menu's Responsables button to the seller list, checks its count label and
 * rows, narrows them with the search box, then opens the remaining row and checks each field of
 * its detail screen.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.widget.ListView;

import org.junit.Test;

import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.enter;
import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.filas;
import static com.valvinix.ajeruremovilrokarpedido.ClientesTest.texto;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** Job 7: the seller list from the main menu (Responsables) and the seller detail. */
public class VendedoresTest extends Escenario {

    @Test
    public void listaFiltraBuscaYAbreElDetalle() throws Exception {
        instalar();
        datosLocales("/local.sql");
        // Fixes date, state and discount for CODVENDEDOR 1 so that the detail assertion at the end
        // can expect these exact texts.
        db().execSQL("UPDATE VENDEDOR SET FECGRA = '10-01-2024 08:00:00', ESTADOVENDEDOR = 1, TIENEDESCUENTO = 0 WHERE CODVENDEDOR = 1");
        MainActivity main = entrarComoAdmin();
        pulsar(main, R.id.responsa);
        VendedoresActivity v = abrir(main, VendedoresActivity.class);
        ListView lista = (ListView) v.findViewById(R.id.ListViewVendedores);
        assertEquals("VENDEDORES: 2", texto(v, R.id.vendedores));
        assertEquals(asList("10  |  JUAN PEREZ", "20  |  MARIA GOMEZ"), filas(lista, 2));

        // The lowercase "gom" must still match GOMEZ, so the search is expected to ignore case.
        escribir(v, R.id.busven, "gom");
        assertEquals(asList("20  |  MARIA GOMEZ"), filas(lista, 1));
        // "E" occurs in both names, so after Enter both rows are expected back.
        escribir(v, R.id.busven, "E");
        enter(v, R.id.busven);
        assertEquals(asList("10  |  JUAN PEREZ", "20  |  MARIA GOMEZ"), filas(lista, 2));
        escribir(v, R.id.busven, "PER");
        assertEquals(asList("10  |  JUAN PEREZ"), filas(lista, 1));

        // Position 0 of the list filtered by "PER" is JUAN PEREZ, so the detail is expected to
        // show code 10.
        lista.performItemClick(null, 0, 0);
        VendedoresDetalle d = abrir(v, VendedoresDetalle.class);
        assertEquals(asList("10", "JUAN PEREZ", "10-01-2024 08:00:00", "1", "0"),
                asList(texto(d, R.id.codigo), texto(d, R.id.descripcion), texto(d, R.id.fecgra), texto(d, R.id.estado),
                        texto(d, R.id.descuento)));
    }
}
