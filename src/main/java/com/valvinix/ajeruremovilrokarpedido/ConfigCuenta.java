/*
 * Shows and edits the account settings stored in the CONFIGURACION table. onCreateView binds the
 * fields, shows modificar only for the user "admin", and fills the fields from the table when a
 * row exists. Modificar unlocks the editable fields and shows guardar and cancelar; guardar asks
 * for confirmation, and Guardar then updates the existing row or inserts a new one. Cancelar runs
 * after every save as well as from its button: it locks the fields, hides both buttons and reloads
 * stored values, dropping unsaved edits.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigCuenta extends Fragment {

    public TextView usuario;
    public TextView contraseña;
    public TextView codigo;
    public TextView codsucursal;
    public Button guardar;
    public Button modificar;
    public Button cancelar;
    String user;

    /**
     * Values written by Guardar in the table's column order; only USUARIO, PASSUSUARIO and
     * CODIGOSUCURSAL come from the screen, FECGRA is the current time and the rest are fixed.
     */
    public String CODCONFIGURACION, FECGRA, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, DIRECCIONIP,
            DIASLIMPIEZA, HORASINCROAUTO, FECHALIMPIEZA, USUARIO, PASSUSUARIO, INSTANCIASQL, USUARIOSQL,
            PASSSQL, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, CODIGOSUCURSAL, ESVENDEDOR, ESCOBRADOR;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vista = inflater.inflate(R.layout.fragment_config_cuenta, container, false);

        usuario = (EditText) vista.findViewById(R.id.usuario);
        contraseña = (EditText) vista.findViewById(R.id.contraseña);
        codigo = (EditText) vista.findViewById(R.id.codigo);
        codsucursal = (EditText) vista.findViewById(R.id.codsucursal);
        guardar = (Button) vista.findViewById(R.id.guardar);
        modificar = (Button) vista.findViewById(R.id.modificar);
        cancelar = (Button) vista.findViewById(R.id.cancelar);

        // The fragment must be created with arguments holding "user"; otherwise these reads fail.
        Bundle datos = getArguments();
        user = datos.getString("user");
        if (user.equals("admin")){
            modificar.setVisibility(View.VISIBLE);
        }

        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // Used only as an existence check; CargarDatos opens its own connection and runs its own
        // query.
        Cursor c = bd.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);
        if (c.moveToFirst()) {
            CargarDatos();
        }

        // Nothing is written unless the confirmation dialog's positive button is pressed.
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Confirmar");
                builder.setMessage("¿Desea guardar esta configuracion?");
                builder.setCancelable(false);
                builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Guardar();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Modificar();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cancelar();
            }
        });

        bd.close();
        c.close();

        return vista;
    }

    private void CargarDatos() {

        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        Cursor c = bd.rawQuery("SELECT USUARIO, PASSUSUARIO, ESVENDEDOR, CODIGOSUCURSAL FROM CONFIGURACION", null);

        // Only the first row is read; with no row the fields keep their current text.
        if (c.moveToFirst()) {
            usuario.setText(c.getString(0));
            contraseña.setText(c.getString(1));
            codigo.setText(user);
            codsucursal.setText(c.getString(3));
        }

        c.close();
        bd.close();
    }

    public void Guardar(){
        // INICIALIZA LAS VARIABLES
        CODCONFIGURACION= "1";
        // Save timestamp as day-month-year with 24-hour time, in the device's default locale and
        // time zone.
        FECGRA= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        NUMSUCURSAL= "";
        PUNTOVENTA= "";
        INICIOFACTURA= "";
        DIRECCIONIP= "";
        DIASLIMPIEZA= "";
        HORASINCROAUTO= "";
        FECHALIMPIEZA= "";
        USUARIO= usuario.getText().toString();
        PASSUSUARIO= contraseña.getText().toString();
        INSTANCIASQL= "";
        USUARIOSQL= "";
        PASSSQL= "";
        DESEMPRESA= "";
        RUCCONTRIBUYENTE= "";
        TELEFONO= "";
        DIRECCION= "";
        CODIGOSUCURSAL= codsucursal.getText().toString();
        // Every save marks the account as seller, whatever value was stored before.
        ESVENDEDOR= "1";
        ESCOBRADOR= "";

        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        Cursor c = bd.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);
        if (c.moveToFirst()) {
            // An existing row is updated in only five columns, so every other column keeps its
            // stored value; the row is selected by code 1.
            bd.execSQL("UPDATE CONFIGURACION SET FECGRA = ?, USUARIO = ?, PASSUSUARIO = ?, ESVENDEDOR = ?, CODIGOSUCURSAL = ? WHERE CODCONFIGURACION = "+CODCONFIGURACION,
                    new Object[]{FECGRA, USUARIO, PASSUSUARIO, ESVENDEDOR, CODIGOSUCURSAL});
            Toast.makeText(getActivity(), "Configuracion Actualizada Exitosamente", Toast.LENGTH_LONG).show();
            Cancelar();
        }else{
            // The 21 placeholders are bound by position, so the array's order and count must match
            // the table's columns exactly.
            bd.execSQL("INSERT INTO CONFIGURACION VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{CODCONFIGURACION, FECGRA, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, DIRECCIONIP,
                            DIASLIMPIEZA, HORASINCROAUTO, FECHALIMPIEZA, USUARIO, PASSUSUARIO, INSTANCIASQL,
                            USUARIOSQL, PASSSQL, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION,
                            CODIGOSUCURSAL, ESVENDEDOR, ESCOBRADOR});
            Toast.makeText(getActivity(), "Configuracion Guardada Exitosamente", Toast.LENGTH_LONG).show();
            Cancelar();
        }
        c.close();
        bd.close();
    }

    public void Modificar(){

        // Modificar enables the fields that Guardar saves; codigo only shows the logged-in user.
        usuario.setEnabled(true);
        contraseña.setEnabled(true);
        codsucursal.setEnabled(true);
        guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
    }

    /**
     * Reloading at the end restores what is stored, so edits typed but not saved are lost; after
     * Guardar it shows the values just written.
     */
    public void Cancelar(){

        usuario.setEnabled(false);
        contraseña.setEnabled(false);
        codigo.setEnabled(false);
        codsucursal.setEnabled(false);
        guardar.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        CargarDatos();
    }
}
