/*
 * Loads one product by barcode with two queries on one connection: the first fills the header
 * fields and codproducto, the second reads every price row for that barcode and routes each to a
 * price field by its list code. onCreate must look up all views before ConsultarProductos runs,
 * because the query method writes straight into them. Each displayed price is the stored sale
 * price times the tax coefficient, rounded to a whole number.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Shows one product's code, description, tax, stock and the prices for price lists 1 to 10, found
 * by the barcode passed as "codbarraE".
 */
public class ProductosDetalle extends AppCompatActivity {

    private TextView codigo;
    private TextView descripcion;
    private TextView iva;
    private TextView unidad;
    private TextView cantidadstock;
    private TextView proveedor;


    private TextView precio1;
    private TextView precio2;
    private TextView precio3;
    private TextView precio4;
    private TextView precio5;
    private TextView precio6;
    private TextView precio7;
    private TextView precio8;
    private TextView precio9;
    private TextView precio10;


    String codbarraE;
    String codproducto;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos_detalle);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // A missing key gives null, which String.valueOf later turns into the text "null"; that
        // matches no barcode, so the fields keep their layout text.
        codbarraE = b.getString("codbarraE");


        codigo = (TextView) findViewById(R.id.codigo);
        descripcion = (TextView) findViewById(R.id.descripcion);
        iva = (TextView) findViewById(R.id.iva);
        unidad = (TextView) findViewById(R.id.unidad);
        cantidadstock = (TextView) findViewById(R.id.cantidadstock);
        proveedor = (TextView) findViewById(R.id.proveedor);


        precio1 = (TextView) findViewById(R.id.precio1);
        precio2 = (TextView) findViewById(R.id.precio2);
        precio3 = (TextView) findViewById(R.id.precio3);
        precio4 = (TextView) findViewById(R.id.precio4);
        precio5 = (TextView) findViewById(R.id.precio5);
        precio6 = (TextView) findViewById(R.id.precio6);
        precio7 = (TextView) findViewById(R.id.precio7);
        precio8 = (TextView) findViewById(R.id.precio8);
        precio9 = (TextView) findViewById(R.id.precio9);
        precio10 = (TextView) findViewById(R.id.precio10);


        ConsultarProductos();


    }


    private void ConsultarProductos() {

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();


        // The barcode is bound as a parameter rather than spliced into the SQL text.
        String[] codbarra = new String[]{String.valueOf(codbarraE)};

        Cursor cursorRAIC;
        // Barcodes are compared after RTRIM, so stored values padded with trailing spaces still
        // match the trimmed barcode taken from the list.
        String consulta = "select RTRIM(PRO.CODIGOBARRA), RTRIM(PRO.DESPRODUCTO), IVA.NUMIVA, IVA.COHEFICIENTE, " +
                "IFNULL(RTRIM(PRO.CANTIDADSTOCK),0), RTRIM(PRO.CODPRODUCTO) from PRODUCTOS PRO, IVA IVA , PRECIO PRE WHERE PRO.CODIVA=IVA.CODIVA AND " +
                "RTRIM(PRO.CODIGOBARRA)=?";


        cursorRAIC = db.rawQuery(consulta, codbarra);

        // Only the first returned row is read; with no match the header views keep their layout
        // text, codproducto stays null and the price query still runs.
        if (cursorRAIC.moveToFirst()) {
            codigo.setText(cursorRAIC.getString(0));
            descripcion.setText(cursorRAIC.getString(1));
            // Example: NUMIVA " 5" and COHEFICIENTE "1.05" give "IVA AL 5 % coef: 1.05".
            iva.setText("IVA AL " + cursorRAIC.getString(2).replace(" ", "") + " % coef: " + cursorRAIC.getString(3));
            // Fixed text, not read from the database.
            proveedor.setText("GENERAL");
            cantidadstock.setText(cursorRAIC.getString(4));

            codproducto = cursorRAIC.getString(5);


        }

        cursorRAIC.close();


        // Example: a sale price of 100 with a coefficient of 1.21 yields 121.0, paired with its
        // list code.
        String consultaPrecios = "select  PRE.PRECIOVENTA * IVA.COHEFICIENTE, PRE.CODLISTA\n" +
                "from PRODUCTOS PRO, PRECIO PRE, IVA IVA \n" +
                "where PRE.CODPRODUCTO = PRO.CODPRODUCTO \n" +
                "AND PRO.CODIVA = IVA.CODIVA AND RTRIM(PRO.CODIGOBARRA) = ?";



        Cursor cursorRai;
        cursorRai = db.rawQuery(consultaPrecios, codbarra);

        // From the cursor's start position, moveToNext visits every row, the first included; with
        // no rows the loop body never runs. If two rows share a list code, the later one wins.
        while (cursorRai.moveToNext()) {

            // The list code is compared as text, so a stored "02" or 2.0 matches no field. List N
            // fills precioN, from list 1 to list 10.
            if (cursorRai.getString(1).equals("1")) {
                // Lists 1 to 3 are grouped with dots via ponerPuntos; the others are plain
                // integers.
                precio1.setText(ponerPuntos(Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("2")) {
                precio2.setText(ponerPuntos(Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("3")) {
                precio3.setText(ponerPuntos(Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("4")) {
                // Math.round gives a long, cast to int for Integer.toString; 1234.6 shows as
                // "1235", with no grouping.
                precio4.setText(Integer.toString((int) Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("5")) {
                precio5.setText(Integer.toString((int) Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("6")) {
                precio6.setText(Integer.toString((int) Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("7")) {
                precio7.setText(Integer.toString((int) Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("8")) {
                precio8.setText(Integer.toString((int) Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("9")) {
                precio9.setText(Integer.toString((int) Math.round(cursorRai.getDouble(0))));
            }
            if (cursorRai.getString(1).equals("10")) {
                precio10.setText(Integer.toString((int) Math.round(cursorRai.getDouble(0))));
            }

        }

        cursorRai.close();

        db.close();

    }


    /**
     * DecimalFormat uses the default locale's separators, and the replace makes every comma a dot.
     * Example: where grouping is ',', 1234567 formats as "1,234,567" and becomes "1.234.567";
     * where grouping is already '.', nothing changes. Callers pass rounded whole values, so no
     * decimals appear.
     */
    public String ponerPuntos(double valor) {


        DecimalFormat formato = new DecimalFormat("###,###.##");
        String numero = formato.format(valor);
        numero = numero.replace(",", ".");

        return numero;
    }
}
