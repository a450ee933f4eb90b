/*
 * Shows and edits the company and print settings (company name, tax ID, phone, address, branch,
 * point of sale, first invoice number) kept in the single CONFIGURACION row. onCreateView binds
 * the form, shows the modify button only to the "admin" user and fills the form from the table if
 * a row exists. Modificar unlocks the fields and shows save and cancel. Guardar, after a
 * confirmation dialog, updates the row or inserts it if the table is empty. Both outcomes end in
 * Cancelar, which locks the form again and reloads it from the database, so the screen always
 * shows what was stored.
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
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigImpresion extends Fragment {

    /**
     * Login name read from the fragment arguments; only the value "admin" unlocks editing.
     */
    String user;
    /**
     * One field per CONFIGURACION column, declared in the order of Guardar's column-less INSERT,
     * whose 21 positional values must follow the table's column order.
     */
    public String CODCONFIGURACION, FECGRA, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, DIRECCIONIP, DIASLIMPIEZA, HORASINCROAUTO, FECHALIMPIEZA, USUARIO, PASSUSUARIO,
            INSTANCIASQL, USUARIOSQL, PASSSQL, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, CODIGOSUCURSAL, ESVENDEDOR, ESCOBRADOR;

    /**
     * Form fields; Modificar enables them and Cancelar disables them again.
     */
    public TextView empresa, ruc, telefono, direccion, codsucursal, codpuntoventa, iniciofactura;
    public Button guardar, modificar, cancelar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_config_impresion, container, false);

        empresa = (TextView) myView.findViewById(R.id.empresa);
        ruc = (TextView) myView.findViewById(R.id.ruc);
        telefono = (TextView) myView.findViewById(R.id.telefono);
        direccion = (TextView) myView.findViewById(R.id.direccion);
        codsucursal = (TextView) myView.findViewById(R.id.codsucursal);
        codpuntoventa = (TextView) myView.findViewById(R.id.codpuntoventa);
        iniciofactura = (TextView) myView.findViewById(R.id.iniciofactura);

        guardar = (Button) myView.findViewById(R.id.guardar);
        modificar = (Button) myView.findViewById(R.id.modificar);
        cancelar = (Button) myView.findViewById(R.id.cancelar);

        // The caller must put a "user" string in the arguments; without one, the equals check
        // below throws.
        Bundle parametros = this.getArguments();
        user = parametros.getString("user");
        // Any other user gets no modify button here, so the form stays read-only for them.
        if (user.equals("admin")) {
            modificar.setVisibility(View.VISIBLE);
        }

        //Apertura de base de datos
        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        final SQLiteDatabase BaseDatos = admin.getWritableDatabase();

        // This only tests whether any configuration row exists; CargarDatos opens its own
        // connection to read the values.
        Cursor cFila = BaseDatos.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);
        if (cFila.moveToFirst()) {
            CargarDatos();
        }
        // Saving needs confirmation; the dialog cannot be dismissed by back or an outside tap,
        // only by its two buttons.
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Confirmar");
                builder.setMessage("¿Desea guardar esta configuracion?");
                builder.setCancelable(false);
                builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int buttonId) {
                        Guardar();
                    }
                });
                builder.setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();

            }

        });

        modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Modificar();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Cancelar();
            }
        });

        // Closing here is safe for the listeners because Guardar and CargarDatos each open their
        // own connection.
        BaseDatos.close();
        cFila.close();
        return myView;
    }

    //Carga de configuracion anterior guardada
    private void CargarDatos() {
        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase BaseDatos = admin.getWritableDatabase();

        Cursor cFila = BaseDatos.rawQuery("SELECT DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA FROM CONFIGURACION", null);
        if (cFila.moveToFirst()) {
            empresa.setText(cFila.getString(0));
            ruc.setText(cFila.getString(1));
            telefono.setText(cFila.getString(2));
            direccion.setText(cFila.getString(3));
            codsucursal.setText(cFila.getString(4));
            codpuntoventa.setText(cFila.getString(5));
            iniciofactura.setText(cFila.getString(6));

        }
        cFila.close();
        BaseDatos.close();
    }

    //Guardar Configuracion en la base de datos
    public void Guardar() {

        // The configuration lives in one row keyed 1, and the UPDATE below matches only that key.
        CODCONFIGURACION = "1";
        // Save timestamp as day-month-year with 24-hour time, formatted in the device's default
        // locale and time zone.
        FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        NUMSUCURSAL = codsucursal.getText().toString();
        PUNTOVENTA = codpuntoventa.getText().toString();
        INICIOFACTURA = iniciofactura.getText().toString();
        // Technical and user columns are blank. Only the INSERT branch writes them, so an UPDATE
        // keeps whatever the technical settings screen stored.
        DIRECCIONIP = "";
        DIASLIMPIEZA = "";
        HORASINCROAUTO = "";
        FECHALIMPIEZA = "";
        USUARIO = "";
        PASSUSUARIO = "";
        INSTANCIASQL = "";
        USUARIOSQL = "";
        PASSSQL = "";
        DESEMPRESA = empresa.getText().toString();
        RUCCONTRIBUYENTE = ruc.getText().toString();
        TELEFONO = telefono.getText().toString();
        DIRECCION = direccion.getText().toString();
        CODIGOSUCURSAL = "";
        ESVENDEDOR = "";
        ESCOBRADOR = "";

        //Apertura de base de datos
        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        final SQLiteDatabase BaseDatos = admin.getWritableDatabase();

        Cursor cFila = BaseDatos.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);
        // If any row exists, the UPDATE path is taken; otherwise a new row is created.
        if (cFila.moveToFirst()) {

            // Writes only FECGRA and the seven print columns. The placeholders are bound in the
            // array order, which must match the SET order.
            BaseDatos.execSQL("UPDATE CONFIGURACION SET "
                    + "FECGRA = ?"
                    + ", DESEMPRESA = ?"
                    + ", RUCCONTRIBUYENTE = ?"
                    + ", TELEFONO = ?"
                    + ", DIRECCION = ?"
                    + ", NUMSUCURSAL = ?"
                    + ", PUNTOVENTA = ?"
                    + ", INICIOFACTURA = ?"
                    + "  WHERE CODCONFIGURACION = " + CODCONFIGURACION,
                    new Object[]{FECGRA, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA});

            Toast.makeText(getActivity(), "Configuracion Actualizada Exitosamente", Toast.LENGTH_LONG).show();
            // Locks the form and reloads it, so the user sees the stored values.
            Cancelar();

        } else {

            // The INSERT names no columns, so the 21 placeholders and 21 values must follow the
            // table's column order. For example, the third value, NUMSUCURSAL, lands in the
            // table's third column.
            BaseDatos.execSQL("INSERT INTO CONFIGURACION" +
                    " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{CODCONFIGURACION,
                            FECGRA,
                            NUMSUCURSAL,
                            PUNTOVENTA,
                            INICIOFACTURA,
                            DIRECCIONIP,
                            DIASLIMPIEZA,
                            HORASINCROAUTO,
                            FECHALIMPIEZA,
                            USUARIO,
                            PASSUSUARIO,
                            INSTANCIASQL,
                            USUARIOSQL,
                            PASSSQL,
                            DESEMPRESA,
                            RUCCONTRIBUYENTE,
                            TELEFONO,
                            DIRECCION,
                            CODIGOSUCURSAL,
                            ESVENDEDOR,
                            ESCOBRADOR});

            Toast.makeText(getActivity(), "Configuracion Guardada Exitosamente", Toast.LENGTH_LONG).show();
            Cancelar();
        }

        cFila.close();
        BaseDatos.close();
    }

    /**
     * Edit mode: enables every field and shows save and cancel. It is reachable only through the
     * admin-only modify button.
     */
    public void Modificar() {
        empresa.setEnabled(true);
        ruc.setEnabled(true);
        telefono.setEnabled(true);
        direccion.setEnabled(true);
        codsucursal.setEnabled(true);
        codpuntoventa.setEnabled(true);
        iniciofactura.setEnabled(true);
        guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves edit mode and discards unsaved edits by reloading the form from the database. Guardar
     * also calls it after each save.
     */
    public void Cancelar() {
        empresa.setEnabled(false);
        ruc.setEnabled(false);
        telefono.setEnabled(false);
        direccion.setEnabled(false);
        codsucursal.setEnabled(false);
        codpuntoventa.setEnabled(false);
        iniciofactura.setEnabled(false);
        guardar.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        CargarDatos();
    }

}
