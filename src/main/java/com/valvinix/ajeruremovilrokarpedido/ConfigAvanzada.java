package com.valvinix.ajeruremovilrokarpedido;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfigAvanzada extends AppCompatActivity {

    CheckBox clientes, productos, vendedores, precios, moneda, empresa, iva, comprobantes, cobradores,
    tipocliente, tiponotificacion, bancos, tarjetas, notificacionpedido, pedido, detalle;
    Button vaciar;
    ArrayAdapter adapter;
    /**
     * Holds one display line per PRESUPUESTOVENTAS row in query order; because the adapter is
     * built on this list, a ListView position is also an index here.
     */
    ArrayList<String> ListaSQlite;
    public String user, coduser, codpresu, numpresu, enviado;
    /**
     * codelim carries the long-pressed position from the dialog into CambiarEstado; pos is reused
     * there as the end index of the budget number.
     */
    public int pos, codelim;
    ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avanzada);

        lista = (ListView) findViewById(R.id.lista);
        vaciar = (Button) findViewById(R.id.vaciar);

        ListaSQlite = new ArrayList<String>();

        // The launching intent must supply the extras "user" and "coduser"; with no extras at all
        // getExtras returns null and the reads below fail.
        Bundle datos = getIntent().getExtras();
        user = datos.getString("user");
        coduser = datos.getString("coduser");

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // TOTAL is computed per row as TOTALGRAVADA plus TOTALIVA minus TOTALDESCUENTO, for
        // example 100 + 10 - 5 gives 105.
        Cursor c = bd.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS", null);
        if (c.moveToFirst()) {
            do {
                // Fields are joined by two spaces, a bar and two spaces; CambiarEstado relies on
                // exactly this layout to cut the budget number back out.
                ListaSQlite.add(c.getString(0) +  "  |  " + c.getString(1) + "  |  " + c.getString(2) + "  |  " + c.getString(3));

            } while (c.moveToNext());
        }

        adapter = new ArrayAdapter(ConfigAvanzada.this, android.R.layout.simple_list_item_1 , ListaSQlite);
        lista.setAdapter(adapter);

        // Only the exact user name "admin" gets long-press toggling; any other user just sees the
        // list and a toast.
        if (user.equals("admin")){
            vaciar.setEnabled(true);
            lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                    // Copied to a final local so the inner dialog listener can still read the
                    // position after onItemLongClick has returned.
                    final int posicion = pos;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigAvanzada.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("¿Cambiar estado?: ");
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stored in the field before the call because CambiarEstado takes no
                            // argument and reads codelim instead.
                            codelim = posicion;
                            CambiarEstado();
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                    // Returning true consumes the long press so it is not also handled as a normal
                    // click.
                    return true;
                }
            });
        }else {
            Toast.makeText(this, "Requiere Permisos de Administrador", Toast.LENGTH_LONG).show();
        }

        // Closed only after the list is filled; the list holds its own strings, so nothing later
        // needs this cursor.
        c.close();
        bd.close();
    }

    public void CambiarEstado(){

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // El numero de presupuesto es el texto antes del primer "  |"
        String item = ListaSQlite.get(codelim);
        // Scans for the first bar. With the line "15  |  1  |  105.0  |  ..." the bar is at index
        // 4, so pos becomes 2 and numpresu is "15", the two spaces excluded. If no bar is found,
        // numpresu keeps its previous value.
        for (int i = 0; i < item.length(); i++){
            if(item.charAt(i) == '|'){
                pos = i-2;
                numpresu = item.substring(0, pos);
                break;
            }
        }

        // Only the first row with this number is read; its CODPRESUPUESTO, not the number, then
        // selects the row to update.
        Cursor c = bd.rawQuery("SELECT CODPRESUPUESTO, ENVIADO FROM PRESUPUESTOVENTAS WHERE NUMPRESUPUESTO = "+numpresu, null);
        if (c.moveToFirst()) {
            codpresu = c.getString(0);
            enviado = c.getString(1);
            // Flips the flag: "1" becomes 0 and any other stored value becomes 1.
            if (enviado.equals("1")){
                bd.execSQL("UPDATE PRESUPUESTOVENTAS SET ENVIADO = 0 WHERE CODPRESUPUESTO = "+codpresu);
                Toast.makeText(this, "El estado cambio a No-Enviado", Toast.LENGTH_SHORT).show();
            }else{
                bd.execSQL("UPDATE PRESUPUESTOVENTAS SET ENVIADO = 1 WHERE CODPRESUPUESTO = "+codpresu);
                Toast.makeText(this, "El estado cambio a Enviado", Toast.LENGTH_SHORT).show();
            }
            // The list is rebuilt from a fresh query rather than edited in place, so the shown
            // flags and row order match the table after the update.
            ListaSQlite.clear();
            lista.setAdapter(null);

            Cursor co = bd.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO, (TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS", null);
            if (co.moveToFirst()) {
                do {
                    ListaSQlite.add(co.getString(0) +  "  |  " + co.getString(1) + "  |  " + co.getString(2) + "  |  " + co.getString(3));
                } while (co.moveToNext());
            }

            adapter = new ArrayAdapter(ConfigAvanzada.this, android.R.layout.simple_list_item_1 , ListaSQlite);
            lista.setAdapter(adapter);
            co.close();
        }

        // Also reached when no row matched, in which case nothing changes and no toast appears.
        c.close();
        bd.close();
    }

    /**
     * Each call inflates a new view and rebinds the checkbox fields to it, so Vaciar reads the
     * boxes of the most recent dialog; they start in whatever state the layout gives them.
     */
    public void crearDialogoVaciar(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialogo_vaciar, null);
        builder.setView(dialogView);

        Button confirmar = (Button) dialogView.findViewById(R.id.confirmar);
        Button todos = (Button) dialogView.findViewById(R.id.todos);
        Button ninguno = (Button) dialogView.findViewById(R.id.ninguno);

        todos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Todos();
            }
        });

        ninguno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Ninguno();
            }
        });

        clientes = (CheckBox) dialogView.findViewById(R.id.clientes);
        productos = (CheckBox) dialogView.findViewById(R.id.productos);
        vendedores = (CheckBox) dialogView.findViewById(R.id.vendedores);
        precios = (CheckBox) dialogView.findViewById(R.id.precios);
        moneda = (CheckBox) dialogView.findViewById(R.id.moneda);
        empresa = (CheckBox) dialogView.findViewById(R.id.empresa);
        iva = (CheckBox) dialogView.findViewById(R.id.iva);
        comprobantes = (CheckBox) dialogView.findViewById(R.id.comprobantes);
        cobradores = (CheckBox) dialogView.findViewById(R.id.cobradores);
        tipocliente = (CheckBox) dialogView.findViewById(R.id.tipocliente);
        tiponotificacion = (CheckBox) dialogView.findViewById(R.id.tiponotificacion);
        bancos = (CheckBox) dialogView.findViewById(R.id.bancos);
        tarjetas = (CheckBox) dialogView.findViewById(R.id.tarjetas);
        notificacionpedido = (CheckBox) dialogView.findViewById(R.id.notificacionpedido);
        detalle = (CheckBox) dialogView.findViewById(R.id.detalle);
        pedido = (CheckBox) dialogView.findViewById(R.id.pedido);

        // Created before the confirm listener is set so that the listener can close this very
        // dialog.
        final AlertDialog dialog = builder.create();

        confirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Confirmar only opens a second dialog; the selection dialog closes at once, while
                // the checkbox fields keep their checked state for Vaciar.
                Confirmar();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Not cancelable, so the user must pick Confirmar or Cancelar; only Confirmar calls Vaciar.
     */
    public void Confirmar(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigAvanzada.this);
        builder.setTitle("Confirmar");
        builder.setMessage("Se eliminaran datos de la BD ¿Está Seguro?");
        builder.setCancelable(false);
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Vaciar();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Each checked box removes all rows of its table in a separate statement; unchecked tables are
     * left untouched, and with nothing checked only the toast appears.
     */
    public void Vaciar(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        if (clientes.isChecked()){
            bd.execSQL("DELETE FROM CLIENTES");
        }
        if (productos.isChecked()){
            bd.execSQL("DELETE FROM PRODUCTOS");
        }
        if (vendedores.isChecked()){
            bd.execSQL("DELETE FROM VENDEDOR");
        }
        if (precios.isChecked()){
            bd.execSQL("DELETE FROM PRECIO");
        }
        if (moneda.isChecked()){
            bd.execSQL("DELETE FROM MONEDA");
        }
        if (empresa.isChecked()){
            bd.execSQL("DELETE FROM EMPRESA");
        }
        if (iva.isChecked()){
            bd.execSQL("DELETE FROM IVA");
        }
        if (comprobantes.isChecked()){
            bd.execSQL("DELETE FROM TIPOCOMPROBANTE");
        }
        if (tipocliente.isChecked()){
            bd.execSQL("DELETE FROM TIPOCLIENTE");
        }
        if (tiponotificacion.isChecked()){
            bd.execSQL("DELETE FROM TIPONOTIFICACION");
        }
        if (bancos.isChecked()){
            bd.execSQL("DELETE FROM BANCO");
        }
        if (tarjetas.isChecked()){
            bd.execSQL("DELETE FROM TIPOTARJETA");
        }
        if (notificacionpedido.isChecked()){
            bd.execSQL("DELETE FROM NOTIFICACIONPRESUPUESTOVENTA");
        }
        if (pedido.isChecked()){
            bd.execSQL("DELETE FROM PRESUPUESTOVENTAS");
        }
        if (detalle.isChecked()){
            bd.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE");
        }

        bd.close();
        Toast.makeText(getApplicationContext(), "VACIADO", Toast.LENGTH_LONG).show();
    }

    /**
     * Changes only the checkbox states; nothing is deleted until Vaciar runs.
     */
    public void Todos(){
        clientes.setChecked(true);
        productos.setChecked(true);
        vendedores.setChecked(true);
        precios.setChecked(true);
        moneda.setChecked(true);
        empresa.setChecked(true);
        iva.setChecked(true);
        comprobantes.setChecked(true);
        cobradores.setChecked(true);
        tipocliente.setChecked(true);
        tiponotificacion.setChecked(true);
        bancos.setChecked(true);
        tarjetas.setChecked(true);
        notificacionpedido.setChecked(true);
        pedido.setChecked(true);
        detalle.setChecked(true);
    }

    /**
     * Clears all sixteen boxes of the current dialog, so a following Vaciar deletes nothing.
     */
    public void Ninguno(){
        clientes.setChecked(false);
        productos.setChecked(false);
        vendedores.setChecked(false);
        precios.setChecked(false);
        moneda.setChecked(false);
        empresa.setChecked(false);
        iva.setChecked(false);
        comprobantes.setChecked(false);
        cobradores.setChecked(false);
        tipocliente.setChecked(false);
        tiponotificacion.setChecked(false);
        bancos.setChecked(false);
        tarjetas.setChecked(false);
        notificacionpedido.setChecked(false);
        pedido.setChecked(false);
        detalle.setChecked(false);
    }
}
