/*
 * Saves an order through PedidoDetalle using PedidoEscenario's helpers. CreatePDF then writes it
 * to Downloads/MiPdf as "Presupuesto <code>.pdf", and iText extracts page 1's text to check the
 * customer, the lines, the total and the total in words. cantidadConLetra is also tested on its
 * own. The last test checks that generarPdf returns false, without throwing, when external storage
 * is not mounted.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 14: the PDF of a saved order. */
public class CreatePDFTest extends PedidoEscenario {

    @Test
    public void pdfDeUnPedidoGrabado() throws Exception {
        preparar(false);
        PedidoDetalle d = abrirDetalle("100");
        agregar(d, "7840001000011", "2");
        agregar(d, "7840001000028", "100");
        grabar(d);

        // generarPdf writes only when storage reports mounted; sinAlmacenamientoNoHayPdf shows it
        // returns false otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap logo = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.logo_taka);
        // "1" is the code of the order just saved and becomes part of the file name checked below.
        new CreatePDF().generarPdf("1", db(), logo);

        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiPdf/Presupuesto 1.pdf");
        assertTrue(pdf.exists());
        PdfReader lector = new PdfReader(pdf.getPath());
        String texto = PdfTextExtractor.getTextFromPage(lector, 1);
        // Closing the reader releases the file before the assertions run.
        lector.close();
        assertTrue(texto, texto.contains("BENITEZ CARLOS"));
        assertTrue(texto, texto.contains("1234567-8"));
        assertTrue(texto, texto.contains("7840001000011 GASEOSA COLA 2L")); // the code on one line
        assertTrue(texto, texto.contains("ARROZ 1KG"));
        assertTrue(texto, texto.contains("22.000"));   // 2 x 11.000
        assertTrue(texto, texto.contains("630.000"));  // 100 x 6.300, before the promotion
        // The two line amounts add up to 652.000, so the printed total of 589.000 is not simply
        // their sum.
        assertTrue(texto, texto.contains("Total: 589.000"));
        // 589000 is spelled with each word capitalized.
        assertTrue(texto, texto.contains("Quinientos Ochenta y Nueve Mil"));
    }

    @Test
    public void cantidadConLetra() {
        // Every result ends with a space. One million is "Un Millon" and more are "Millones"; 21
        // is "VeintiUn"; 100 is "Cien" but 101 is "Ciento Un". For "0.5" the fraction is dropped
        // and the result is "Cero ".
        assertEquals("Un Millon ", CreatePDF.cantidadConLetra("1000000"));
        assertEquals("Dos Millones Quince Mil ", CreatePDF.cantidadConLetra("2015000"));
        assertEquals("VeintiUn ", CreatePDF.cantidadConLetra("21"));
        assertEquals("Cien ", CreatePDF.cantidadConLetra("100"));
        assertEquals("Ciento Un ", CreatePDF.cantidadConLetra("101"));
        assertEquals("Cero ", CreatePDF.cantidadConLetra("0.5"));
    }

    /** Without external storage no file can be written: no crash, and no success reported. */
    @Test
    public void sinAlmacenamientoNoHayPdf() throws Exception {
        preparar(false);
        PedidoDetalle d = abrirDetalle("100");
        agregar(d, "7840001000011", "2");
        grabar(d);
        // With storage unmounted, generarPdf has nowhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(new CreatePDF().generarPdf("1", db(), BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.logo_taka)));
    }
}
