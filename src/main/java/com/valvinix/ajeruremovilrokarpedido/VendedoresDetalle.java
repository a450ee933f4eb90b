/*
 * Shows one seller's number, name, FECGRA, state and discount flag, looked up by the "numvenE"
 * extra. onCreate assigns every view before ConsultarVendedores runs, since the query writes its
 * columns straight into them as text.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class VendedoresDetalle extends AppCompatActivity {

    private TextView codigo;
    private TextView descripcion;
    private TextView fecgrab;
    private TextView estado;
    private TextView descuento;

    String numvenE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendedores_detalle);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // A missing key gives null, which String.valueOf turns into "null"; no seller matches, so
        // the views keep their layout text.
        numvenE = b.getString("numvenE");

        codigo = (TextView) findViewById(R.id.codigo);
        descripcion = (TextView) findViewById(R.id.descripcion);
        fecgrab = (TextView) findViewById(R.id.fecgra);
        estado = (TextView) findViewById(R.id.estado);
        descuento = (TextView) findViewById(R.id.descuento);

        ConsultarVendedores();


    }


    private void ConsultarVendedores() {

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();


        String[] numvendedor = new String[]{String.valueOf(numvenE)};

        Cursor cursorRAIC;
        // NUMVENDEDOR is trimmed before comparing, so padded stored values still match the trimmed
        // number from the list.
        String consulta = "SELECT RTRIM(NUMVENDEDOR), RTRIM(DESVENDEDOR), FECGRA, ESTADOVENDEDOR, TIENEDESCUENTO " +
                "FROM VENDEDOR WHERE RTRIM(NUMVENDEDOR)=?";


        cursorRAIC = db.rawQuery(consulta, numvendedor);

        // Only the first matching row is shown; with none, the views stay unchanged.
        if (cursorRAIC.moveToFirst()) {

            codigo.setText(cursorRAIC.getString(0));
            descripcion.setText(cursorRAIC.getString(1));
            fecgrab.setText(cursorRAIC.getString(2));
            estado.setText(cursorRAIC.getString(3));
            descuento.setText(cursorRAIC.getString(4));

        }

        cursorRAIC.close();

        db.close();

    }


}
