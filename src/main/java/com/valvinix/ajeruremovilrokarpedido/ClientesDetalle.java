/*
 * Shows the details of one client whose number arrives as the "numcliE" extra, sent by
 * ClientesActivity when it is opened with coduso 1. onCreate binds the views first and then runs a
 * single local SQLite lookup that fills them.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class ClientesDetalle extends AppCompatActivity {
    private TextView codigo;
    private TextView nombre;
    private TextView cedula;
    private TextView ruc;
    private TextView direccion;
    private TextView telefono;
    private TextView tipolista;
    String numcliE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes_detalle);

        Bundle bundle1 = this.getIntent().getExtras();
        numcliE = bundle1.getString("numcliE");

        codigo = (TextView) findViewById(R.id.codigo);
        nombre = (TextView) findViewById(R.id.nombre);
        cedula = (TextView) findViewById(R.id.cedula);
        ruc = (TextView) findViewById(R.id.ruc);
        direccion = (TextView) findViewById(R.id.direccion);
        telefono = (TextView) findViewById(R.id.telefono);
        tipolista = (TextView) findViewById(R.id.tipolista);

        ConsultarClientes();
    }
    private void ConsultarClientes() {
        AjerureSQLite db = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase bd;
        Cursor fila;
        bd = db.getWritableDatabase();

        // Matches on the right-trimmed stored number; String.valueOf turns a missing extra into
        // the text "null". NUMCEDULA, RUC and CODLISTA are read untrimmed.
        fila = bd.rawQuery("SELECT RTRIM(NUMCLIENTE), RTRIM(NOMBRE), RTRIM(APELLIDO), NUMCEDULA, RUC, RTRIM(DIRECCION), RTRIM(TELEFONO), CODLISTA FROM CLIENTES WHERE RTRIM(NUMCLIENTE)=?", new String[]{String.valueOf(numcliE)});

        // With no matching row, the views are left unchanged.
        if (fila.moveToFirst()) {
            codigo.setText(fila.getString(0));
            nombre.setText(fila.getString(1) + " " + fila.getString(2));
            cedula.setText(fila.getString(3));
            ruc.setText(fila.getString(4));
            direccion.setText(fila.getString(5));
            telefono.setText(fila.getString(6));
            tipolista.setText(fila.getString(7));
        }
        bd.close();
        fila.close();
    }

}
