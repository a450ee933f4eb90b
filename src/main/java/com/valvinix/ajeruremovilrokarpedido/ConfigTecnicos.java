/*
 * Shows and edits the technical settings held in the single CONFIGURACION row: server IP, SQL
 * instance, SQL user and password, cleanup interval in days, cleanup date and auto-sync hours.
 * Setup follows the print settings screen: the form is bound, the modify button is shown only for
 * "admin", and stored values are loaded if a row exists. Modificar unlocks the fields. Guardar,
 * after confirmation, updates the row or inserts it when the table is empty. It then passes the
 * four connection values to the MainActivity object held in Main. Cancelar locks the form and
 * reloads it from the table.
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

public class ConfigTecnicos extends Fragment {
    /**
     * Object whose setters receive the server IP, instance, SQL user and password at the end of
     * each Guardar call.
     */
    MainActivity Main = new MainActivity();
    String user;
    /**
     * Declared as TextView but bound to EditText widgets; only getText, setText and setEnabled are
     * used.
     */
    public TextView ipservidor, basedatos, usuariobd, passbd, frecuencia, fecha, frecuenciaSync;
    public Button guardar, modificar, cancelar;
    /**
     * One field per CONFIGURACION column, declared in the order used by the column-less INSERT in
     * Guardar.
     */
    public String CODCONFIGURACION, FECGRA, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, DIRECCIONIP, DIASLIMPIEZA, HORASINCROAUTO, FECHALIMPIEZA, USUARIO, PASSUSUARIO, INSTANCIASQL,
            USUARIOSQL, PASSSQL, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, CODIGOSUCURSAL, ESVENDEDOR, ESCOBRADOR;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_config_tecnicos, container, false);

        ipservidor = (EditText) myView.findViewById(R.id.ipservidor);
        basedatos = (EditText) myView.findViewById(R.id.basedatos);
        usuariobd = (EditText) myView.findViewById(R.id.usuariobd);
        passbd = (EditText) myView.findViewById(R.id.passbd);
        frecuencia = (EditText) myView.findViewById(R.id.frecuencia);
        fecha = (EditText) myView.findViewById(R.id.fecha);
        frecuenciaSync = (EditText) myView.findViewById(R.id.frecuenciaSync);

        guardar = (Button) myView.findViewById(R.id.guardar);
        modificar = (Button) myView.findViewById(R.id.modificar);
        cancelar = (Button) myView.findViewById(R.id.cancelar);

        // The arguments must carry a "user" string, or the equals check throws.
        Bundle parametros = this.getArguments();
        user = parametros.getString("user");
        if (user.equals("admin")) {
            modificar.setVisibility(View.VISIBLE);
        }

        //Apertura de base de datos
        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        final SQLiteDatabase BaseDatos = admin.getWritableDatabase();

        // Existence check only; CargarDatos reads the actual values over its own connection.
        Cursor cFila = BaseDatos.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);
        if (cFila.moveToFirst()) {

            CargarDatos();
        }
        // Saving is confirmed in a dialog that can only be closed with its buttons.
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


        // The listeners do not use this connection; Guardar and CargarDatos open their own.
        cFila.close();
        BaseDatos.close();

        return myView;
    }

    /**
     * Maps cursor columns to fields in SELECT order: instance goes to basedatos, cleanup days to
     * frecuencia, cleanup date to fecha, and sync hours to frecuenciaSync. If no row exists, the
     * fields are left as they are.
     */
    private void CargarDatos() {
        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase BaseDatos = admin.getWritableDatabase();

        Cursor cFila = BaseDatos.rawQuery("SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL, DIASLIMPIEZA, FECHALIMPIEZA, HORASINCROAUTO FROM CONFIGURACION", null);
        if (cFila.moveToFirst()) {
            ipservidor.setText(cFila.getString(0));
            basedatos.setText(cFila.getString(1));
            usuariobd.setText(cFila.getString(2));
            passbd.setText(cFila.getString(3));
            frecuencia.setText(cFila.getString(4));
            fecha.setText(cFila.getString(5));
            frecuenciaSync.setText(cFila.getString(6));
        }
        cFila.close();
        BaseDatos.close();
    }

    public void Guardar() {
        // Same single row, key 1, used by the print settings screen.
        CODCONFIGURACION = "1";
        FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        // Print and user columns are blank and are written only by the INSERT. The UPDATE leaves
        // those columns as stored.
        NUMSUCURSAL = "";
        PUNTOVENTA = "";
        INICIOFACTURA = "";
        DIRECCIONIP = ipservidor.getText().toString();
        DIASLIMPIEZA = frecuencia.getText().toString();
        HORASINCROAUTO = frecuenciaSync.getText().toString();
        FECHALIMPIEZA = fecha.getText().toString();
        USUARIO = "";
        PASSUSUARIO = "";
        INSTANCIASQL = basedatos.getText().toString();
        USUARIOSQL = usuariobd.getText().toString();
        PASSSQL = passbd.getText().toString();
        DESEMPRESA = "";
        RUCCONTRIBUYENTE = "";
        TELEFONO = "";
        DIRECCION = "";
        CODIGOSUCURSAL = "";
        ESVENDEDOR = "";
        ESCOBRADOR = "";

        //Apertura de base de datos
        AjerureSQLite admin = new AjerureSQLite(getActivity().getApplicationContext());
        final SQLiteDatabase BaseDatos = admin.getWritableDatabase();

        Cursor cFila = BaseDatos.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);
        // An existing row is updated in place; an empty table gets a new row.
        if (cFila.moveToFirst()) {

            // Sets FECGRA and the seven technical columns. The array order must follow the SET
            // order, so the sixth placeholder, DIASLIMPIEZA, takes the frecuencia text.
            BaseDatos.execSQL("UPDATE CONFIGURACION SET "
                    + "FECGRA = ?"
                    + ", DIRECCIONIP = ?"
                    + ", INSTANCIASQL = ?"
                    + ", USUARIOSQL = ?"
                    + ", PASSSQL = ?"
                    + ", DIASLIMPIEZA = ?"
                    + ", FECHALIMPIEZA = ?"
                    + ", HORASINCROAUTO = ?"
                    + " WHERE CODCONFIGURACION = " + CODCONFIGURACION,
                    new Object[]{FECGRA, DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL, DIASLIMPIEZA, FECHALIMPIEZA, HORASINCROAUTO});

            Toast.makeText(getActivity(), "Configuracion Actualizada Exitosamente", Toast.LENGTH_LONG).show();
            Cancelar();

        } else {

            // Column-less INSERT: the 21 values fill the table's columns by position.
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

        // Runs after either branch, using the values just read from the form rather than the
        // reloaded ones.
        Main.setIp(DIRECCIONIP);
        Main.setBasedatos(INSTANCIASQL);
        Main.setUsuariobd(USUARIOSQL);
        Main.setPassbd(PASSSQL);

        cFila.close();
        BaseDatos.close();
    }

    /**
     * Enables the seven technical fields and shows save and cancel; reachable only from the
     * admin-only modify button.
     */
    public void Modificar() {

        ipservidor.setEnabled(true);
        basedatos.setEnabled(true);
        usuariobd.setEnabled(true);
        passbd.setEnabled(true);
        fecha.setEnabled(true);
        frecuencia.setEnabled(true);
        frecuenciaSync.setEnabled(true);
        guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
    }

    /**
     * Disables the fields, hides save and cancel, and reloads from the database, discarding any
     * unsaved edits.
     */
    public void Cancelar() {

        ipservidor.setEnabled(false);
        basedatos.setEnabled(false);
        usuariobd.setEnabled(false);
        passbd.setEnabled(false);
        fecha.setEnabled(false);
        frecuencia.setEnabled(false);
        frecuenciaSync.setEnabled(false);

        guardar.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        CargarDatos();
    }


}
