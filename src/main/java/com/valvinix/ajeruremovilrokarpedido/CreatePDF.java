/*
 * Builds an A4 PDF quote from the local SQLite database and saves it in a MiPdf folder under the
 * public Downloads directory. generarPdf first reads the quote header into the instance fields and
 * the product lines into ListaDetalle. It then writes the logo, the header paragraphs, a
 * seven-column table and the totals. crearFichero and getRuta supply the output file, ponerPuntos
 * formats amounts with dots, and cantidadConLetra with triTexto spells the total in Spanish words.
 * onCreate only asks for external-storage write permission, which the file writes need.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CreatePDF extends AppCompatActivity {

    private static final String NOMBRE_DIRECTORIO = "MiPdf";
    private static final String ETIQUETA_ERROR = "ERROR";
    /**
     * Header values set by generarPdf from the first row of the header query and then printed into
     * the document.
     */
    public String ruc;
    public String nropresupuesto, nombre_document;
    public String nombre, fecha,vendedor, total , totaliva , condicion , nom  , pre , prod , obs ,modalidad , iva5 , iva10;
    /**
     * Flat list holding seven strings per product line, in table-column order: code, description,
     * quantity, price, then the amount in exactly one of the exempt, 5% or 10% columns, with a
     * blank in the other two. PdfPTable fills cells left to right and wraps every seven cells, so
     * the count must stay a multiple of seven.
     */
    ArrayList<String> ListaDetalle;
    /**
     * Incremented once for each detail row read in generarPdf.
     */
    int cont;
    /**
     * Checkbox marks for the payment line: both start as a single space, and generarPdf sets one
     * of them to "X".
     */
    public String cre = " ";
    public String con = " ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission answer arrives asynchronously, so the permission may still be missing
        // when the first PDF is written.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        }
    }

    /**
     * Returns true once the document has been written, and false when file creation or iText
     * fails; the message is logged under ERROR. codPresupuesto is pasted into both queries, so it
     * must be a bare numeric key. Logo must be a usable bitmap because it is compressed to PNG.
     */
    public boolean generarPdf(String codPresupuesto, SQLiteDatabase db, Bitmap Logo) {

        // Obteniedo datos generales
        Cursor c = db.rawQuery("SELECT P.FECHAPRESUPUESTO, RTRIM(C.APELLIDO) , RTRIM(C.NOMBRE), RTRIM(C.RUC), RTRIM(V.DESVENDEDOR), P.MODALIDADPAGO, RTRIM(P.NUMPRESUPUESTO), (P.TOTALIVA + P.TOTALGRAVADA - P.TOTALDESCUENTO), P.TOTALIVA, P.MODALIDADPAGO, IFNULL((SELECT ROUND(SUM(CANTIDAD * PRECIOVENTABRUTO) - ((SUM(CANTIDAD * PRECIOVENTABRUTO))/ 1.05),0)  FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = MAX(P.CODPRESUPUESTO) AND IVA = 5),0) , IFNULL((SELECT ROUND(SUM(CANTIDAD * PRECIOVENTABRUTO) - ((SUM(CANTIDAD * PRECIOVENTABRUTO))/ 1.1),0) FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = MAX(P.CODPRESUPUESTO) AND IVA = 10),0) FROM PRESUPUESTOVENTAS P JOIN CLIENTES C ON P.CODCLIENTE = C.CODCLIENTE JOIN VENDEDOR V ON P.CODVENDEDOR = V.CODVENDEDOR WHERE P.CODPRESUPUESTO = " + codPresupuesto , null);
        // Column 7 is IVA + taxed base − discount. Columns 10 and 11 are the tax contained in the
        // gross line totals: sum − sum/1.05 for 5% lines and sum − sum/1.1 for 10% lines, rounded
        // to whole units, or 0 when there are no such lines. For example, 5% lines summing 10500
        // give 10500 − 10000 = 500.
        if (c.moveToFirst()) {
            fecha = c.getString(0);
            nombre = c.getString(1) + " " + c.getString(2);
            ruc = c.getString(3);
            vendedor = c.getString(4);
            condicion = c.getString(5);
            nropresupuesto = c.getString(6);
            total = c.getString(7);
            totaliva = c.getString(8);
            modalidad = c.getString(9);
            iva5 = ponerPuntos(Double.parseDouble(c.getString(10)));
            // A zero tax leaves its slot in the tax summary blank instead of printing "0".
            if(iva5.equals("0")){
                iva5 = "";
            }
            iva10 = ponerPuntos(Double.parseDouble(c.getString(11)));
            if(iva10.equals("0")){
                iva10 = "";
            }

        }
        c.close();

        // Obteniendo datos detalle
        ListaDetalle = new ArrayList<>();
        // One row per product line, with the product's barcode and description taken from
        // PRODUCTOS.
        Cursor cd = db.rawQuery("SELECT RTRIM(P.CODIGOBARRA), RTRIM(P.DESPRODUCTO), PD.CANTIDAD, PD.PRECIOVENTABRUTO, PD.IVA FROM PRESUPUESTOVENTAS PV JOIN PRESUPUESTOVENTASDETALLE PD ON PV.CODPRESUPUESTO = PD.CODPRESUPUESTO JOIN PRODUCTOS P ON PD.CODPRODUCTO = P.CODPRODUCTO WHERE PV.CODPRESUPUESTO = " + codPresupuesto , null);
        while (cd.moveToNext()) {
            cont++;
            ListaDetalle.add(cd.getString(0));
            ListaDetalle.add(cd.getString(1));
            ListaDetalle.add(cd.getString(2));
            ListaDetalle.add(ponerPuntos(Double.parseDouble(cd.getString(3))));
            // Line amount is quantity × gross price, e.g. 3 × 2500 = 7500, shown as "7.500".
            String importe = ponerPuntos(cd.getDouble(2) * cd.getDouble(3));
            String iva = cd.getString(4);
            // IVA "0" goes to the exempt column, "5" to the 5% column, and any other value to the
            // 10% column.
            if (iva.equals("0")){
                ListaDetalle.add(importe);
                ListaDetalle.add(" ");
                ListaDetalle.add(" ");
            }else{
                if (iva.equals("5")){
                    ListaDetalle.add(" ");
                    ListaDetalle.add(importe);
                    ListaDetalle.add(" ");
                }else{
                    ListaDetalle.add(" ");
                    ListaDetalle.add(" ");
                    ListaDetalle.add(importe);
                }


            }
        }
        cd.close();

        // Escribiendo el documento
        if (modalidad.equals("2")) {
            // modalidad "2" marks credit; any other value marks cash.
            cre = "X";
        } else {
            con = "X";
        }
        // The file name comes from the quote number, e.g. "Presupuesto 27.pdf". A file with the
        // same name is overwritten, because FileOutputStream truncates it.
        nombre_document = "Presupuesto " + nropresupuesto + ".pdf";
        Document documento = new Document(PageSize.A4);
        try {
            File f = crearFichero(nombre_document);
            // The writer must be bound to the document before open(), or nothing is written to the
            // file.
            PdfWriter.getInstance(documento, new FileOutputStream(f.getAbsolutePath()));
            documento.open();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Logo.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image imagen = Image.getInstance(stream.toByteArray());
            // Fits the logo inside 120 × 60 points while keeping its aspect ratio.
            imagen.scaleToFit(120, 60);
            documento.add(imagen);

            Font negrita = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
            Font normal = new Font(Font.FontFamily.HELVETICA, 9);
            documento.add(new Paragraph("PRESUPUESTO Nro: " + nropresupuesto + "      Fecha: " + fecha, negrita));
            documento.add(new Paragraph("Cliente: " + nombre + "      RUC: " + ruc, normal));
            documento.add(new Paragraph("Vendedor: " + vendedor, normal));
            documento.add(new Paragraph("Contado: [" + con + "]   Credito: [" + cre + "]", normal));
            documento.add(new Paragraph(" "));

            // Relative widths for the seven columns; the count must match the seven headers and
            // the seven entries per line in ListaDetalle.
            PdfPTable tabla = new PdfPTable(new float[]{3, 5, 1.5f, 2, 2, 2, 2});
            tabla.setWidthPercentage(100);
            for (String titulo : new String[]{"Codigo", "Descripcion", "Cant.", "Precio", "Exentas", "5%", "10%"}) {
                tabla.addCell(new Phrase(titulo, negrita));
            }
            for (String celda : ListaDetalle) {
                tabla.addCell(new Phrase(celda, normal));
            }
            documento.add(tabla);

            documento.add(new Paragraph("Total: " + ponerPuntos(Double.parseDouble(total)), negrita));
            documento.add(new Paragraph("Liquidacion del IVA   5%: " + iva5 + "   10%: " + iva10 + "   Total IVA: " + ponerPuntos(Double.parseDouble(totaliva)), normal));
            // The raw total string goes to cantidadConLetra, which parses it with BigDecimal; the
            // line above parses it as a double only for display.
            documento.add(new Paragraph("Son: " + cantidadConLetra(total), normal));
            return true;
        } catch (DocumentException | IOException e) {
            Log.e(ETIQUETA_ERROR, e.getMessage());
            return false;
        } finally {
            // Runs on both paths: on success it finishes and flushes the PDF, after the return
            // value has already been chosen.
            documento.close();
        }
    }


    /**
     * Places the file in the folder from getRuta and throws IOException when that folder is
     * unusable. The result of createNewFile is ignored, so an existing file is simply reused.
     */
    public static File crearFichero(String nombreFichero) throws IOException {

        File ruta = getRuta();
        File fichero = null;

        if (ruta != null) {
            fichero = new File(ruta, nombreFichero);
        } else {
            throw new IOException("No se puede usar la carpeta " + NOMBRE_DIRECTORIO);
        }

        fichero.createNewFile();

        return fichero;

    }

    /**
     * Returns Downloads/MiPdf when external storage is mounted and the folder exists or can be
     * created. Otherwise it returns null. mkdirs also returns false for a folder that already
     * exists, so exists() separates that case from a real failure.
     */
    public static File getRuta() {

        File ruta = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            ruta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), NOMBRE_DIRECTORIO);

            if (!ruta.mkdirs()) {
                if (!ruta.exists()) {
                    return null;
                }
            }

        }

        return ruta;

    }

    /**
     * Splits the integer part into three-digit groups: units, thousands, millions and thousands of
     * millions. Decimals are truncated by ROUND_DOWN and never spelled. For example, 1250300 gives
     * m=1, c=250, t=300, producing "Un Millon Doscientos Cincuenta Mil Trescientos " with a
     * trailing space.
     */
    public static String cantidadConLetra(String numero) {
        StringBuilder cNumeroLetras = new StringBuilder();
        BigDecimal bTempSaldo = new BigDecimal(numero);
        bTempSaldo = bTempSaldo.setScale(2, BigDecimal.ROUND_DOWN);
        BigInteger bInteiro = bTempSaldo.toBigInteger();
        int tGrupo = (int) (bInteiro.longValue() % 1000);
        int cGrupo = (int) ((bInteiro.longValue() / 1000) % 1000);
        int mGrupo = (int) ((bInteiro.longValue() / 1000000) % 1000);
        int bGrupo = (int) ((bInteiro.longValue() / 1000000000) % 1000);

        // Zero is the only input that yields "Cero ".
        if (bInteiro.longValue() == 0) {
            cNumeroLetras.append("Cero ");
            return cNumeroLetras.toString();
        }

        // Values of a thousand million or more are written as "<n> Mil" followed by "Millones",
        // e.g. 2000000000 gives "Dos Mil Millones ".
        if (bGrupo > 0) {
            cNumeroLetras.append(triTexto(bGrupo).toString() + "Mil ");
        }

        if (mGrupo > 0) {
            cNumeroLetras.append(triTexto(mGrupo).toString());
        }

        // The singular form is used only for exactly one million with no higher group.
        if (bGrupo == 0 && mGrupo == 1) {
            cNumeroLetras.append("Millon ");
        } else if (bGrupo > 0 || mGrupo > 0) {
            cNumeroLetras.append("Millones ");
        }

        if (cGrupo > 0) {
            cNumeroLetras.append(triTexto(cGrupo).toString() + "Mil ");
        }

        if (tGrupo > 0) {
            cNumeroLetras.append(triTexto(tGrupo).toString());
        }
        return cNumeroLetras.toString();

    }

    /**
     * Spells 0 to 999 as words, each followed by a space; 0 gives an empty builder. It returns
     * early for standalone words: Cien, Diez to Quince, and Veinte. 16–19 and 21–29 join a prefix
     * to the unit word, e.g. 27 gives "Veinti" + "Siete ".
     */
    private static StringBuilder triTexto(int Numero) {
        StringBuilder Resultado = new StringBuilder();
        int Centenas = Numero / 100;
        int Decenas = (Numero % 100) / 10;
        int Unidades = (Numero % 10);
        switch (Centenas) {
            case 1:
                if (Decenas == 0 && Unidades == 0) {
                    Resultado.append("Cien ");
                    return Resultado;
                } else {
                    Resultado.append("Ciento ");
                }
                break;
            case 2:
                Resultado.append("Doscientos ");
                break;
            case 3:
                Resultado.append("Trescientos ");
                break;
            case 4:
                Resultado.append("Cuatrocientos ");
                break;
            case 5:
                Resultado.append("Quinientos ");
                break;
            case 6:
                Resultado.append("Seiscientos ");
                break;
            case 7:
                Resultado.append("Setecientos ");
                break;
            case 8:
                Resultado.append("Ochocientos ");
                break;
            case 9:
                Resultado.append("Novecientos ");
                break;
        }
        switch (Decenas) {
            case 1:
                if (Unidades == 0) {
                    Resultado.append("Diez ");
                    return Resultado;
                } else if (Unidades == 1) {
                    Resultado.append("Once ");
                    return Resultado;
                } else if (Unidades == 2) {
                    Resultado.append("Doce ");
                    return Resultado;
                } else if (Unidades == 3) {
                    Resultado.append("Trece ");
                    return Resultado;
                } else if (Unidades == 4) {
                    Resultado.append("Catorce ");
                    return Resultado;
                } else if (Unidades == 5) {
                    Resultado.append("Quince ");
                    return Resultado;
                } else {
                    Resultado.append("Dieci");
                }
                break;
            case 2:
                if (Unidades == 0) {
                    Resultado.append("Veinte ");
                    return Resultado;
                } else {
                    Resultado.append("Veinti");
                }
                break;
            case 3:
                Resultado.append("Treinta ");
                break;
            case 4:
                Resultado.append("Cuarenta ");
                break;
            case 5:
                Resultado.append("Cincuenta ");
                break;
            case 6:
                Resultado.append("Sesenta ");
                break;
            case 7:
                Resultado.append("Setenta ");
                break;
            case 8:
                Resultado.append("Ochenta ");
                break;
            case 9:
                Resultado.append("Noventa ");
                break;
        }
        // "y" is added only from 31 upward, e.g. 45 gives "Cuarenta y Cinco ".
        if (Decenas > 2 && Unidades > 0) {
            Resultado.append("y ");
        }
        switch (Unidades) {
            case 1:
                Resultado.append("Un ");
                break;
            case 2:
                Resultado.append("Dos ");
                break;
            case 3:
                Resultado.append("Tres ");
                break;
            case 4:
                Resultado.append("Cuatro ");
                break;
            case 5:
                Resultado.append("Cinco ");
                break;
            case 6:
                Resultado.append("Seis ");
                break;
            case 7:
                Resultado.append("Siete ");
                break;
            case 8:
                Resultado.append("Ocho ");
                break;
            case 9:
                Resultado.append("Nueve ");
                break;
        }
        return Resultado;

    }

    /**
     * Formats with up to two decimals and no trailing zeros, using the default locale's symbols,
     * then turns every comma into a dot. For example, with comma grouping 1234567 gives
     * "1,234,567" and then "1.234.567". Zero gives "0", which generarPdf checks for.
     */
    public String ponerPuntos(double valor){

        String numero = new DecimalFormat("###,###.##").format(valor);

        numero = numero.replace(",",".");
        return numero;

    }


}
