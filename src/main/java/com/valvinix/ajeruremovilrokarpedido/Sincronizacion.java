/*
 * Downloads table data from a remote database into the device's SQLite store and shows three
 * figures for each table: rows already on the device, rows inserted and rows updated. The activity
 * reads sixteen boolean extras, binds the result labels and starts the inner AsyncTask. That task
 * does all network and SQLite work in doInBackground and copies its counter fields into the labels
 * from onProgressUpdate, onPostExecute or onCancelled. For each selected table it reads the newest
 * local FECGRA, asks the server for rows whose FECGRA is greater than a literal built from that
 * value (or for every row when the table is empty), and upserts each returned row by its key.
 * Back, destroy and state saving cancel the task and release the wake lock.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Activity that starts one Sincronizar run each time it is created. onCreate starts the run, and
 * back, destroy and state saving all call cancel(true). Under AsyncTask rules that interrupts the
 * worker thread and makes the framework call onCancelled instead of onPostExecute. The label and
 * flag fields are assigned once in onCreate, and no other shown code reassigns them.
 */
public class Sincronizacion extends AppCompatActivity {

    /**
     * The task instance started in onCreate. An AsyncTask can be executed only once, so a new
     * download needs a new instance. The lifecycle methods below cancel this same object.
     */
    Sincronizar sincronizar;
    protected PowerManager.WakeLock wakelock;
    /**
     * Made visible by onPreExecute and hidden again by onPostExecute or onCancelled.
     */
    ProgressBar progressBar1;

    /**
     * Result labels, three per table. The dis* label shows the table's row count on the device
     * before the download, ing* the rows inserted and act* the rows updated. error receives the
     * final status text. All of them are passed to the task, which writes them only from its
     * UI-thread callbacks.
     */
    public TextView dismo, ingmo, actmo, disemp, ingemp, actemp, disiva, ingiva, activa, distico, ingtico, actico, discob, ingcob,
            actcob, disven, ingven, actven, discli, ingcli, actcli, disticli, ingticli, acticli, distinot, ingtinot, actinot, disban,
            ingban, actban, distitar, ingtitar, actitar, dispro, ingpro, actpro, dispre, ingpre, actpre, error, disprosuc, ingprosuc, actprosuc,
            distra, ingtra, acttra, disnot, ingnot, actnot;

    /**
     * Table selection copied from the launching intent. Each flag is passed to the task
     * constructor in this order, and the task tests it with == true before running that table's
     * block.
     */
    public boolean clientes, productos, vendedores, precios, moneda, empresa, IVA, comprobantes, cobradores, tipos_cliente, tipos_notificacion,
            bancos, tarjetas, stock, tranferencia, notificacion_pedido;

    /**
     * Builds the screen, takes the wake lock, binds every label, reads the selection and starts
     * the download straight away. The layout must contain every id looked up here. The intent must
     * carry an extras bundle, because getExtras() is dereferenced without a check. A missing
     * checkBox key reads as false, so that table is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizacion);

        // A screen-dim wake lock keeps the device awake while a long load runs. It is released on
        // back, on destroy and when state is saved, and taken again on resume; it is not reference
        // counted, so one release lets it go however often it was acquired.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");
        wakelock.setReferenceCounted(false);
        wakelock.acquire();

        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        /*Barra de Datos luego de la sincronizacion*/

        dismo = (TextView) findViewById(R.id.dismo);
        // Each table's labels are bound in the same dis, ing, act order that the task constructor
        // expects. Two swapped views here would put one counter under another heading without any
        // error.
        ingmo = (TextView) findViewById(R.id.ingmo);
        actmo = (TextView) findViewById(R.id.actmo);

        disemp = (TextView) findViewById(R.id.disemp);
        ingemp = (TextView) findViewById(R.id.ingemp);
        actemp = (TextView) findViewById(R.id.actemp);

        disiva = (TextView) findViewById(R.id.disiva);
        ingiva = (TextView) findViewById(R.id.ingiva);
        activa = (TextView) findViewById(R.id.activa);

        distico = (TextView) findViewById(R.id.distico);
        ingtico = (TextView) findViewById(R.id.ingtico);
        actico = (TextView) findViewById(R.id.actico);

        discob = (TextView) findViewById(R.id.discob);
        ingcob = (TextView) findViewById(R.id.ingcob);
        actcob = (TextView) findViewById(R.id.actcob);

        disven = (TextView) findViewById(R.id.disven);
        ingven = (TextView) findViewById(R.id.ingven);
        actven = (TextView) findViewById(R.id.actven);

        discli = (TextView) findViewById(R.id.discli);
        ingcli = (TextView) findViewById(R.id.ingcli);
        actcli = (TextView) findViewById(R.id.actcli);

        disticli = (TextView) findViewById(R.id.disticli);
        ingticli = (TextView) findViewById(R.id.ingticli);
        acticli = (TextView) findViewById(R.id.acticli);

        distinot = (TextView) findViewById(R.id.distinot);
        ingtinot = (TextView) findViewById(R.id.ingtinot);
        actinot = (TextView) findViewById(R.id.actinot);

        disban = (TextView) findViewById(R.id.disban);
        ingban = (TextView) findViewById(R.id.ingban);
        actban = (TextView) findViewById(R.id.actban);

        distitar = (TextView) findViewById(R.id.distitar);
        ingtitar = (TextView) findViewById(R.id.ingtitar);
        actitar = (TextView) findViewById(R.id.actitar);

        dispro = (TextView) findViewById(R.id.dispro);
        ingpro = (TextView) findViewById(R.id.ingpro);
        actpro = (TextView) findViewById(R.id.actpro);

        dispre = (TextView) findViewById(R.id.dispre);
        ingpre = (TextView) findViewById(R.id.ingpre);
        actpre = (TextView) findViewById(R.id.actpre);

        disprosuc = (TextView) findViewById(R.id.disprosuc);
        ingprosuc = (TextView) findViewById(R.id.ingprosuc);
        actprosuc = (TextView) findViewById(R.id.actprosuc);

        distra = (TextView) findViewById(R.id.distra);
        ingtra = (TextView) findViewById(R.id.ingtra);
        acttra = (TextView) findViewById(R.id.acttra);

        disnot = (TextView) findViewById(R.id.disnot);
        ingnot = (TextView) findViewById(R.id.ingnot);
        actnot = (TextView) findViewById(R.id.actnot);

        // onPostExecute sets this label's text to the final message and makes it visible;
        // onCancelled leaves it untouched.
        error = (TextView) findViewById(R.id.error);

        // The extras map checkBox1 through checkBox16 to tables by position only. The screen that
        // starts this activity must use the same numbering, because the keys carry no table name.
        Bundle bundle = this.getIntent().getExtras();
        clientes = bundle.getBoolean("checkBox1");
        productos = bundle.getBoolean("checkBox2");
        vendedores = bundle.getBoolean("checkBox3");
        precios = bundle.getBoolean("checkBox4");
        moneda = bundle.getBoolean("checkBox5");
        empresa = bundle.getBoolean("checkBox6");
        IVA = bundle.getBoolean("checkBox7");
        comprobantes = bundle.getBoolean("checkBox8");
        cobradores = bundle.getBoolean("checkBox9");
        tipos_cliente = bundle.getBoolean("checkBox10");
        tipos_notificacion = bundle.getBoolean("checkBox11");
        bancos = bundle.getBoolean("checkBox12");
        tarjetas = bundle.getBoolean("checkBox13");
        stock = bundle.getBoolean("checkBox14");
        tranferencia = bundle.getBoolean("checkBox15");
        notificacion_pedido = bundle.getBoolean("checkBox16");

        // The task receives the views directly and writes to them from its UI-thread callbacks.
        sincronizar = new Sincronizar(this, clientes, productos, vendedores, precios, moneda, empresa, IVA, comprobantes,
                cobradores, tipos_cliente, tipos_notificacion, bancos, tarjetas, stock, tranferencia, notificacion_pedido,
                dismo, ingmo, actmo, disemp, ingemp, actemp, disiva, ingiva, activa, distico, ingtico, actico, discob, ingcob, actcob,
                disven, ingven, actven, discli, ingcli, actcli, disticli, ingticli, acticli, distinot, ingtinot, actinot, disban, ingban, actban,
                distitar, ingtitar, actitar, dispro, ingpro, actpro, dispre, ingpre, actpre, disprosuc, ingprosuc, actprosuc, distra,
                ingtra, acttra, disnot, ingnot, actnot, error, progressBar1);

        // Starts the task on AsyncTask's executor. onPreExecute runs on this thread before execute
        // returns, so the progress bar is already visible when onCreate ends.
        sincronizar.execute();
    }

    /**
     * Returns the CODIGOSUCURSAL value of the CONFIGURACION row whose CODCONFIGURACION is 1, or an
     * empty string when that row is missing. It opens and closes its own readable database on
     * every call. The task calls it from the worker thread while it builds the stock query.
     */
    public String TraerSucursal() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getReadableDatabase();
        String res = "";
        Cursor fila = db.rawQuery(
                "select CODIGOSUCURSAL  from CONFIGURACION where CODCONFIGURACION = 1", null);
        if (fila.moveToFirst())
            res = fila.getString(0);
        fila.close();
        db.close();
        return res;
    }


    /**
     * Releases the lock and stops the task when the activity is torn down. Cancelling a task that
     * has already finished has no effect on it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        wakelock.release();
        sincronizar.cancel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start the lock is acquired twice;
        // as it is not reference counted, that still takes a single release.
        wakelock.acquire();
    }

    /**
     * Saving state, for example before a configuration change, also cancels the download and
     * releases the lock, so an interrupted run is never resumed. When the activity is recreated,
     * onCreate builds and starts a fresh task from the first table.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        wakelock.release();
        sincronizar.cancel(true);
    }

    /**
     * Back cancels the running download and then finishes the activity. super.onBackPressed by
     * default already finishes it, and the explicit finish() call repeats that request.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        wakelock.release();
        sincronizar.cancel(true);
        this.finish();
    }

    /**
     * Download task. It is an inner class, so calls such as getApplicationContext() resolve to the
     * enclosing activity. doInBackground fills the *cont counter fields; the UI-thread callbacks
     * only read them and copy them into the labels.
     */
    public class Sincronizar extends AsyncTask<Void, Void, Void> {
        /**
         * Remote SELECT text. Each table block rebuilds it from that table's newest local FECGRA
         * just before it is executed.
         */
        String Consulta;
        /**
         * ano, mes, dia and hora hold the pieces of the last parsed local timestamp, and every
         * table block overwrites them. mensaje is the status text that onPostExecute shows.
         */
        String mes, ano, dia, hora, mensaje;
        Context context;
        Boolean clientes, productos, vendedores, precios, moneda, empresa, IVA, comprobantes, cobradores, tipos_cliente,
                tipos_notificacion, bancos, tarjetas, stock, tranferencia, notificacion_pedido;
        /**
         * pos is the scan position shared by a block's three timestamp loops and is not reset
         * between blocks. ingconteo and actconteo count inserts and updates for the table in
         * progress and are zeroed before each remote query. ingmocont receives the MONEDA insert
         * total.
         */
        int pos, ingmocont, ingconteo, actconteo;

        /**
         * MainActivity instance created only to reach ConexionBD and the CONEX and mensaje fields.
         * It is built with new rather than launched, so it has no window or lifecycle of its own.
         */
        MainActivity Main = new MainActivity();

        /**
         * Per-table totals read by the UI callbacks: dis*cont is the local row count before the
         * download, ing*cont the rows inserted and act*cont the rows updated. As int fields they
         * start at 0, so a table that is not selected shows 0 in all three of its labels.
         * disconteo is scratch space for the local count.
         */
        int disconteo, dismocont, ingempcont, actempcont, disempcont, discobcont, actcobcont, ingcobcont, disclicont, actclicont, ingclicont, disticlicont, acticlicont, ingticlicont, distinotcont, actinotcont, ingtinotcont,
                disbancont, actbancont, ingbancont, disivacont, activacont, ingivacont, disprecont, ingprecont, actprecont, acticocont,
                disticocont, ingticocont, distitarcont, actitarcont, ingtitarcont, actmocont, disprocont, ingprocont, actprocont, disvencont, ingvencont, actvencont;

        /**
         * The same label objects as the activity's fields, kept here so that the callbacks can
         * write them.
         */
        TextView dismo, ingmo, actmo, disemp, ingemp, actemp, disiva, ingiva, activa, distico, ingtico, actico, discob, ingcob, actcob,
                disven, ingven, actven, discli, ingcli, actcli, disticli, ingticli, acticli, distinot, ingtinot, actinot, disban, ingban,
                actban, distitar, ingtitar, actitar, dispro, ingpro, actpro, dispre, ingpre, actpre, disprosuc, ingprosuc, actprosuc,
                distra, ingtra, acttra, disnot, ingnot, actnot, error;
        ProgressBar progressBar1;


        /**
         * Only stores its arguments. The argument order must match the call in onCreate exactly:
         * every flag is a Boolean and every label a TextView, so an argument in the wrong place
         * still compiles.
         */
        public Sincronizar(Context context, Boolean clientes, Boolean productos, Boolean vendedores, Boolean precios, Boolean moneda,
                           Boolean empresa, Boolean IVA, Boolean comprobantes, Boolean cobradores, Boolean tipos_cliente,
                           Boolean tipos_notificacion, Boolean bancos, Boolean tarjetas, Boolean stock, Boolean tranferencia,
                           Boolean notificacion_pedido, TextView dismo, TextView ingmo, TextView actmo, TextView disemp, TextView ingemp,
                           TextView actemp, TextView disiva, TextView ingiva, TextView activa, TextView distico, TextView ingtico,
                           TextView actico, TextView discob, TextView ingcob, TextView actcob, TextView disven, TextView ingven, TextView actven,
                           TextView discli, TextView ingcli, TextView actcli, TextView disticli, TextView ingticli, TextView acticli,
                           TextView distinot, TextView ingtinot, TextView actinot, TextView disban, TextView ingban, TextView actban,
                           TextView distitar, TextView ingtitar, TextView actitar, TextView dispro, TextView ingpro, TextView actpro,
                           TextView dispre, TextView ingpre, TextView actpre, TextView disprosuc, TextView ingprosuc, TextView actprosuc,
                           TextView distra, TextView ingtra, TextView acttra, TextView disnot, TextView ingnot,
                           TextView actnot, TextView error, ProgressBar progressBar1) {

            this.context = context;
            this.clientes = clientes;
            this.productos = productos;
            this.vendedores = vendedores;
            this.precios = precios;
            this.moneda = moneda;
            this.empresa = empresa;
            this.IVA = IVA;
            this.comprobantes = comprobantes;
            this.cobradores = cobradores;
            this.tipos_cliente = tipos_cliente;
            this.tipos_notificacion = tipos_notificacion;
            this.bancos = bancos;
            this.tarjetas = tarjetas;
            this.stock = stock;
            this.tranferencia = tranferencia;
            this.notificacion_pedido = notificacion_pedido;

            this.dismo = dismo;
            this.ingmo = ingmo;
            this.actmo = actmo;

            this.disemp = disemp;
            this.ingemp = ingemp;
            this.actemp = actemp;

            this.disiva = disiva;
            this.ingiva = ingiva;
            this.activa = activa;

            this.distico = distico;
            this.ingtico = ingtico;
            this.actico = actico;

            this.discob = discob;
            this.ingcob = ingcob;
            this.actcob = actcob;

            this.disven = disven;
            this.ingven = ingven;
            this.actven = actven;

            this.discli = discli;
            this.ingcli = ingcli;
            this.actcli = actcli;

            this.disticli = disticli;
            this.ingticli = ingticli;
            this.acticli = acticli;

            this.distinot = distinot;
            this.ingtinot = ingtinot;
            this.actinot = actinot;

            this.disban = disban;
            this.ingban = ingban;
            this.actban = actban;

            this.distitar = distitar;
            this.ingtitar = ingtitar;
            this.actitar = actitar;

            this.dispro = dispro;
            this.ingpro = ingpro;
            this.actpro = actpro;

            this.dispre = dispre;
            this.ingpre = ingpre;
            this.actpre = actpre;

            this.disprosuc = disprosuc;
            this.ingprosuc = ingprosuc;
            this.actprosuc = actprosuc;

            this.distra = distra;
            this.ingtra = ingtra;
            this.acttra = acttra;

            this.disnot = disnot;
            this.ingnot = ingnot;
            this.actnot = actnot;

            this.error = error;
            this.progressBar1 = progressBar1;
        }

        /**
         * Runs on the UI thread before doInBackground starts and shows the spinner.
         */
        @Override
        protected void onPreExecute() {
            progressBar1.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread only when the task ends without being cancelled. It hides the
         * spinner and writes each group's final totals into its three labels. It then shows
         * mensaje both in the error label and as a short toast, whether that text reports success,
         * an SQL error or a failed connection.
         */
        @Override
        protected void onPostExecute(Void result) {
            progressBar1.setVisibility(View.GONE);

            dismo.setText("En dispositivo: " + String.valueOf(dismocont + ""));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont + ""));
            actmo.setText("Actualizados: " + String.valueOf(actmocont + ""));

            disven.setText("En dispositivo: " + String.valueOf(disvencont + ""));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont + ""));
            actven.setText("Actualizados: " + String.valueOf(actvencont + ""));

            disemp.setText("En dispositivo: " + String.valueOf(disempcont + ""));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont + ""));
            actemp.setText("Actualizados: " + String.valueOf(actempcont + ""));

            disiva.setText("En dispositivo: " + String.valueOf(disivacont + ""));
            ingiva.setText("Ingresados: " + String.valueOf(ingivacont + ""));
            activa.setText("Actualizados: " + String.valueOf(activacont + ""));

            distico.setText("En dispositivo: " + String.valueOf(disticocont + ""));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont + ""));
            actico.setText("Actualizados: " + String.valueOf(acticocont + ""));

            discob.setText("En dispositivo: " + String.valueOf(discobcont + ""));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont + ""));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont + ""));

            discli.setText("En dispositivo: " + String.valueOf(disclicont + ""));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont + ""));
            actcli.setText("Actualizados: " + String.valueOf(actclicont + ""));

            disticli.setText("En dispositivo: " + String.valueOf(disticlicont + ""));
            ingticli.setText("Ingresados: " + String.valueOf(ingticlicont + ""));
            acticli.setText("Actualizados: " + String.valueOf(acticlicont + ""));

            distinot.setText("En dispositivo: " + String.valueOf(distinotcont + ""));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont + ""));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont + ""));

            disban.setText("En dispositivo: " + String.valueOf(disbancont + ""));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont + ""));
            actban.setText("Actualizados: " + String.valueOf(actbancont + ""));

            distitar.setText("En dispositivo: " + String.valueOf(distitarcont + ""));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont + ""));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont + ""));

            dispro.setText("En dispositivo: " + String.valueOf(disprocont + ""));
            ingpro.setText("Ingresados: " + String.valueOf(ingprocont + ""));
            actpro.setText("Actualizados: " + String.valueOf(actprocont + ""));

            dispre.setText("En dispositivo: " + String.valueOf(disprecont + ""));
            ingpre.setText("Ingresados: " + String.valueOf(ingprecont + ""));
            actpre.setText("Actualizados: " + String.valueOf(actprecont + ""));

            // On every path that reaches onPostExecute, doInBackground has set mensaje to the
            // success text, the SQLException message or the no-connection text.
            error.setText(mensaje);
            error.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
        }

        /**
         * Triggered by publishProgress. The Void values carry nothing, so each call rereads every
         * counter field and rewrites every label group. Tables the run has not yet reached still
         * show 0.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            dismo.setText("En dispositivo: " + String.valueOf(dismocont + ""));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont + ""));
            actmo.setText("Actualizados: " + String.valueOf(actmocont + ""));

            disven.setText("En dispositivo: " + String.valueOf(disvencont + ""));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont + ""));
            actven.setText("Actualizados: " + String.valueOf(actvencont + ""));

            disemp.setText("En dispositivo: " + String.valueOf(disempcont + ""));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont + ""));
            actemp.setText("Actualizados: " + String.valueOf(actempcont + ""));

            disiva.setText("En dispositivo: " + String.valueOf(disivacont + ""));
            ingiva.setText("Ingresados: " + String.valueOf(ingivacont + ""));
            activa.setText("Actualizados: " + String.valueOf(activacont + ""));

            distico.setText("En dispositivo: " + String.valueOf(disticocont + ""));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont + ""));
            actico.setText("Actualizados: " + String.valueOf(acticocont + ""));

            discob.setText("En dispositivo: " + String.valueOf(discobcont + ""));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont + ""));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont + ""));

            discli.setText("En dispositivo: " + String.valueOf(disclicont + ""));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont + ""));
            actcli.setText("Actualizados: " + String.valueOf(actclicont + ""));

            disticli.setText("En dispositivo: " + String.valueOf(disticlicont + ""));
            ingticli.setText("Ingresados: " + String.valueOf(ingticlicont + ""));
            acticli.setText("Actualizados: " + String.valueOf(acticlicont + ""));

            distinot.setText("En dispositivo: " + String.valueOf(distinotcont + ""));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont + ""));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont + ""));

            disban.setText("En dispositivo: " + String.valueOf(disbancont + ""));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont + ""));
            actban.setText("Actualizados: " + String.valueOf(actbancont + ""));

            distitar.setText("En dispositivo: " + String.valueOf(distitarcont + ""));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont + ""));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont + ""));

            dispro.setText("En dispositivo: " + String.valueOf(disprocont + ""));
            ingpro.setText("Ingresados: " + String.valueOf(ingprocont + ""));
            actpro.setText("Actualizados: " + String.valueOf(actprocont + ""));

            dispre.setText("En dispositivo: " + String.valueOf(disprecont + ""));
            ingpre.setText("Ingresados: " + String.valueOf(ingprecont + ""));
            actpre.setText("Actualizados: " + String.valueOf(actprecont + ""));
        }

        /**
         * Called instead of onPostExecute after cancel(true). It hides the spinner and shows the
         * totals reached when processing stopped. mensaje and the error label are left as they
         * were.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar1.setVisibility(View.GONE);

            dismo.setText("En dispositivo: " + String.valueOf(dismocont + ""));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont + ""));
            actmo.setText("Actualizados: " + String.valueOf(actmocont + ""));

            disven.setText("En dispositivo: " + String.valueOf(disvencont + ""));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont + ""));
            actven.setText("Actualizados: " + String.valueOf(actvencont + ""));

            disemp.setText("En dispositivo: " + String.valueOf(disempcont + ""));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont + ""));
            actemp.setText("Actualizados: " + String.valueOf(actempcont + ""));

            disiva.setText("En dispositivo: " + String.valueOf(disivacont + ""));
            ingiva.setText("Ingresados: " + String.valueOf(ingivacont + ""));
            activa.setText("Actualizados: " + String.valueOf(activacont + ""));

            distico.setText("En dispositivo: " + String.valueOf(disticocont + ""));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont + ""));
            actico.setText("Actualizados: " + String.valueOf(acticocont + ""));

            discob.setText("En dispositivo: " + String.valueOf(discobcont + ""));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont + ""));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont + ""));

            discli.setText("En dispositivo: " + String.valueOf(disclicont + ""));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont + ""));
            actcli.setText("Actualizados: " + String.valueOf(actclicont + ""));

            disticli.setText("En dispositivo: " + String.valueOf(disticlicont + ""));
            ingticli.setText("Ingresados: " + String.valueOf(ingticlicont + ""));
            acticli.setText("Actualizados: " + String.valueOf(acticlicont + ""));

            distinot.setText("En dispositivo: " + String.valueOf(distinotcont + ""));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont + ""));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont + ""));

            disban.setText("En dispositivo: " + String.valueOf(disbancont + ""));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont + ""));
            actban.setText("Actualizados: " + String.valueOf(actbancont + ""));

            distitar.setText("En dispositivo: " + String.valueOf(distitarcont + ""));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont + ""));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont + ""));

            dispro.setText("En dispositivo: " + String.valueOf(disprocont + ""));
            ingpro.setText("Ingresados: " + String.valueOf(ingprocont + ""));
            actpro.setText("Actualizados: " + String.valueOf(actprocont + ""));

            dispre.setText("En dispositivo: " + String.valueOf(disprecont + ""));
            ingpre.setText("Ingresados: " + String.valueOf(ingprecont + ""));
            actpre.setText("Actualizados: " + String.valueOf(actprecont + ""));
        }

        /**
         * Does all remote and local work on the worker thread. After connecting, it handles the
         * selected tables in a fixed order: MONEDA, EMPRESA, IVA, TIPOCOMPROBANTE, VENDEDOR,
         * TIPOCLIENTE, TIPONOTIFICACION, PRODUCTOS, PRECIO, CLIENTES, TIPOLISTA, then the stock
         * pass into PRODUCTOS, then CLIENTEVENDEDOR, PROMOCION and SUCURSAL. Each block counts
         * local rows, finds the newest local FECGRA, builds the remote query and upserts every
         * returned row. An SQLException stops all remaining blocks and becomes mensaje. Rows
         * already written stay written, since no local transaction spans the blocks.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The result of this call is discarded. Main.CONEX is checked right after it, and
            // ConexionBD is called again inside the try to obtain the Connection that the
            // statements use.
            Main.ConexionBD();
            if (Main.CONEX == 1) {
                // One writable handle serves every local read and write in the run; all lookups,
                // updates and inserts go through dbsql.
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase dbsql = admin.getWritableDatabase();
                Statement Transaccion;
                try {
                    // A single Statement runs every remote query. Each executeQuery on a JDBC
                    // Statement closes its previous ResultSet, so a block must finish reading its
                    // rows before the next query runs, which the sequential blocks here do.
                    Connection con = Main.ConexionBD();
                    Transaccion = con.createStatement();
                    ResultSet resultado = null;
                    // Reset before each block so that a count which is not read cannot carry over
                    // the previous table's value.
                    disconteo = 0;

                    /*Carga informacion*/
                    if (moneda == true) {
                        // MONEDA block. The ContentValues object is created once and reused for
                        // every returned row. Each row puts the same keys, so each put replaces
                        // the previous row's value and no column from an earlier row survives.
                        ContentValues monedaConsulta = new ContentValues();
                        // Local row count before downloading; it becomes the "En dispositivo"
                        // figure for MONEDA.
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODMONEDA) from MONEDA", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        dismocont = disconteo;
                        cursor.close();
                        // An aggregate without GROUP BY always returns exactly one row, which
                        // holds NULL when the table is empty. moveToFirst therefore succeeds, and
                        // the null test below chooses between the incremental and the full
                        // download.
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from MONEDA", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                // Splits the local timestamp at its first '-'. With text shaped
                                // like YYYY-MM-DD hh:mm:ss the dash is at index 4, so ano takes
                                // characters 0 to 3. The i++ before break leaves pos at 5, the
                                // first character after the dash.
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                // Continues from pos to the second '-'. In the example it is at
                                // index 7, so mes takes characters 5 to 6 and pos moves to 8. If
                                // no dash is found, the loop ends without touching mes or pos, and
                                // the values left by the previous block remain.
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;

                                    }
                                }
                                // Finds the space between date and time. At index 10 in the
                                // example, dia takes characters 8 to 9 and pos moves to 11.
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                // Everything after the space becomes hora, such as hh:mm:ss plus
                                // any fraction the stored text holds. It is copied as text and
                                // never parsed.
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                // Reassembles the parts in the order ano, dia, mes, hora, so
                                // YYYY-MM-DD hh:mm:ss becomes YYYY-DD-MM hh:mm:ss. The server is
                                // asked only for rows whose FECGRA compares greater than that
                                // literal.
                                Consulta = "SELECT * FROM MONEDA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                // An empty local table downloads every remote row.
                                Consulta = "SELECT * FROM MONEDA";
                            }
                        }
                        cursor.close();
                        // Runs on the shared Statement. A network or SQL failure throws
                        // SQLException here, and every later block is skipped.
                        resultado = Transaccion.executeQuery(Consulta);
                        // Reset for each table so that the insert and update totals belong only to
                        // this table.
                        ingconteo = 0;
                        actconteo = 0;
                        // Upsert loop. For each remote row the values are copied as strings, the
                        // local table is searched by CODMONEDA, and the row is updated if found or
                        // inserted otherwise. A code the server returns twice is inserted once and
                        // then updated, so it counts once in each total.
                        while (resultado.next()) {
                            monedaConsulta.put("CODMONEDA", resultado.getString("CODMONEDA"));
                            monedaConsulta.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            monedaConsulta.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            monedaConsulta.put("NUMMONEDA", resultado.getString("NUMMONEDA"));
                            monedaConsulta.put("DESMONEDA", resultado.getString("DESMONEDA"));
                            monedaConsulta.put("SIMBOLO", resultado.getString("SIMBOLO"));
                            monedaConsulta.put("FECGRA", resultado.getString("FECGRA"));
                            monedaConsulta.put("PRIORIDAD", resultado.getString("PRIORIDAD"));
                            monedaConsulta.put("DECIMALES", resultado.getString("DECIMALES"));
                            // The code is bound as a ? argument, so the lookup text is the same
                            // for every row.
                            cursor = dbsql.rawQuery("select * from MONEDA where CODMONEDA=?", new String[]{resultado.getString("CODMONEDA")});

                            // Only the existence of a local row matters; its contents are not
                            // compared, so an unchanged row still counts as updated.
                            if (cursor.moveToFirst()) {
                                dbsql.update("MONEDA", monedaConsulta, "CODMONEDA=?", new String[]{resultado.getString("CODMONEDA")});
                                actconteo++;
                            } else {
                                dbsql.insert("MONEDA", null, monedaConsulta);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        // Copies the finished totals into the fields that the UI callbacks read.
                        // publishProgress then posts a single label refresh for the whole table.
                        ingmocont = ingconteo;
                        actmocont = actconteo;
                        publishProgress();
                    }

                    disconteo = 0;
                    if (empresa == true) {
                        // EMPRESA block, keyed by CODEMPRESA, with nineteen columns copied as
                        // text. The steps are the same as in the MONEDA block.
                        ContentValues insertar_consulta = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODEMPRESA) from EMPRESA", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        disempcont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from EMPRESA", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM EMPRESA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM EMPRESA";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            insertar_consulta.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            insertar_consulta.put("USUGRA", resultado.getString("USUGRA"));
                            insertar_consulta.put("NOMFANTASIA", resultado.getString("NOMFANTASIA"));
                            insertar_consulta.put("NOMCONTRIBUYENTE", resultado.getString("NOMCONTRIBUYENTE"));
                            insertar_consulta.put("RUCCONTRIBUYENTE", resultado.getString("RUCCONTRIBUYENTE"));
                            insertar_consulta.put("DESEMPRESA", resultado.getString("DESEMPRESA"));
                            insertar_consulta.put("DIRECCION", resultado.getString("DIRECCION"));
                            insertar_consulta.put("TELEFONO", resultado.getString("TELEFONO"));
                            insertar_consulta.put("EMAIL", resultado.getString("EMAIL"));
                            insertar_consulta.put("NUMREGPATRONAL", resultado.getString("NUMREGPATRONAL"));
                            insertar_consulta.put("RETENTOR", resultado.getString("RETENTOR"));
                            insertar_consulta.put("NOMREPRESENTANTE", resultado.getString("NOMREPRESENTANTE"));
                            insertar_consulta.put("RUCREPRESENTANTE", resultado.getString("RUCREPRESENTANTE"));
                            insertar_consulta.put("FECGRA", resultado.getString("FECGRA"));
                            insertar_consulta.put("LOCALIDAD", resultado.getString("LOCALIDAD"));
                            insertar_consulta.put("NUMREGISTRO", resultado.getString("NUMREGISTRO"));
                            insertar_consulta.put("NROTIMBRADO", resultado.getString("NROTIMBRADO"));
                            insertar_consulta.put("FECHAVALIDEZ", resultado.getString("FECHAVALIDEZ"));
                            insertar_consulta.put("DESVALIDEZ", resultado.getString("DESVALIDEZ"));
                            cursor = dbsql.rawQuery("select * from EMPRESA where CODEMPRESA=?", new String[]{resultado.getString("CODEMPRESA")});

                            if (cursor.moveToFirst()) {
                                dbsql.update("EMPRESA", insertar_consulta, "CODEMPRESA=?", new String[]{resultado.getString("CODEMPRESA")});
                                actconteo++;
                            } else {
                                dbsql.insert("EMPRESA", null, insertar_consulta);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        // No publishProgress follows these totals. They reach the labels with the
                        // next table's refresh or in onPostExecute.
                        ingempcont = ingconteo;
                        actempcont = actconteo;
                    }

                    disconteo = 0;
                    if (IVA == true) {
                        // IVA block. Eleven columns, including PORCENTAJEIVA and COHEFICIENTE, are
                        // copied as text and upserted by CODIVA.
                        ContentValues IVACONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODIVA) from IVA", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        disivacont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from IVA", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM IVA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM IVA";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            IVACONSULTA.put("CODIVA", resultado.getString("CODIVA"));
                            IVACONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            IVACONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            IVACONSULTA.put("NUMIVA", resultado.getString("NUMIVA"));
                            IVACONSULTA.put("DESIVA", resultado.getString("DESIVA"));
                            IVACONSULTA.put("PORCENTAJEIVA", resultado.getString("PORCENTAJEIVA"));
                            IVACONSULTA.put("COHEFICIENTE", resultado.getString("COHEFICIENTE"));
                            IVACONSULTA.put("PRIORIDAD", resultado.getString("PRIORIDAD"));
                            IVACONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            IVACONSULTA.put("CUENTADEBE", resultado.getString("CUENTADEBE"));
                            IVACONSULTA.put("CUENTAHABER", resultado.getString("CUENTAHABER"));
                            cursor = dbsql.rawQuery("select * from IVA where CODIVA=?", new String[]{resultado.getString("CODIVA")});

                            if (cursor.moveToFirst()) {
                                dbsql.update("IVA", IVACONSULTA, "CODIVA=?", new String[]{resultado.getString("CODIVA")});
                                actconteo++;
                            } else {
                                dbsql.insert("IVA", null, IVACONSULTA);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        ingivacont = ingconteo;
                        activacont = actconteo;
                        publishProgress();
                    }

                    disconteo = 0;
                    if (comprobantes == true) {
                        // TIPOCOMPROBANTE block, keyed by CODCOMPROBANTE, with seven columns
                        // copied, CODPLANCUENTA among them.
                        ContentValues COMPROBANTESCONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODCOMPROBANTE) from TIPOCOMPROBANTE", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        disticocont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from TIPOCOMPROBANTE", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            COMPROBANTESCONSULTA.put("CODCOMPROBANTE", resultado.getString("CODCOMPROBANTE"));
                            COMPROBANTESCONSULTA.put("CODPLANCUENTA", resultado.getString("CODPLANCUENTA"));
                            COMPROBANTESCONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            COMPROBANTESCONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            COMPROBANTESCONSULTA.put("NUMTIPOCOMPRO", resultado.getString("NUMTIPOCOMPRO"));
                            COMPROBANTESCONSULTA.put("DESCOMPROBANTE", resultado.getString("DESCOMPROBANTE"));
                            COMPROBANTESCONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            cursor = dbsql.rawQuery("select * from TIPOCOMPROBANTE where CODCOMPROBANTE=?", new String[]{resultado.getString("CODCOMPROBANTE")});

                            if (cursor.moveToFirst()) {
                                dbsql.update("TIPOCOMPROBANTE", COMPROBANTESCONSULTA, "CODCOMPROBANTE=?", new String[]{resultado.getString("CODCOMPROBANTE")});
                                actconteo++;
                            } else {
                                dbsql.insert("TIPOCOMPROBANTE", null, COMPROBANTESCONSULTA);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        ingticocont = ingconteo;
                        acticocont = actconteo;
                        publishProgress();
                    }

                    disconteo = 0;
                    if (vendedores == true) {
                        // VENDEDOR block, keyed by CODVENDEDOR, with seven columns copied.
                        ContentValues VENDEDORCONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODVENDEDOR) from VENDEDOR", null);

                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        disvencont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from VENDEDOR", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                // The spaces around > are the only difference from the other
                                // blocks' queries and do not change the SQL.
                                Consulta = "SELECT * FROM VENDEDOR WHERE FECGRA > '" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM VENDEDOR";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            VENDEDORCONSULTA.put("CODVENDEDOR", resultado.getString("CODVENDEDOR"));
                            VENDEDORCONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            VENDEDORCONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            VENDEDORCONSULTA.put("NUMVENDEDOR", resultado.getString("NUMVENDEDOR"));
                            VENDEDORCONSULTA.put("USUARIO", resultado.getString("USUARIO"));
                            VENDEDORCONSULTA.put("DESVENDEDOR", resultado.getString("DESVENDEDOR"));
                            VENDEDORCONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            cursor = dbsql.rawQuery("select * from VENDEDOR where CODVENDEDOR=?", new String[]{resultado.getString("CODVENDEDOR")});

                            if (cursor.moveToFirst()) {
                                dbsql.update("VENDEDOR", VENDEDORCONSULTA, "CODVENDEDOR=?", new String[]{resultado.getString("CODVENDEDOR")});
                                actconteo++;
                            } else {
                                dbsql.insert("VENDEDOR", null, VENDEDORCONSULTA);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        ingvencont = ingconteo;
                        actvencont = actconteo;
                        publishProgress();
                    }

                    disconteo = 0;
                    if (tipos_cliente == true) {
                        // TIPOCLIENTE block, keyed by CODTIPOCLIENTE, with nine columns copied,
                        // including RUC, DIRECCION and TELEFONO.
                        ContentValues TIPOCLICONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODTIPOCLIENTE) from TIPOCLIENTE", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        disticlicont = disconteo;
                        cursor.close();

                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from TIPOCLIENTE", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM TIPOCLIENTE WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOCLIENTE";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            TIPOCLICONSULTA.put("CODTIPOCLIENTE", resultado.getString("CODTIPOCLIENTE"));
                            TIPOCLICONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            TIPOCLICONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            TIPOCLICONSULTA.put("NUMTIPOCLIENTE", resultado.getString("NUMTIPOCLIENTE"));
                            TIPOCLICONSULTA.put("DESTIPOCLIENTE", resultado.getString("DESTIPOCLIENTE"));
                            TIPOCLICONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            TIPOCLICONSULTA.put("RUC", resultado.getString("RUC"));
                            TIPOCLICONSULTA.put("DIRECCION", resultado.getString("DIRECCION"));
                            TIPOCLICONSULTA.put("TELEFONO", resultado.getString("TELEFONO"));
                            cursor = dbsql.rawQuery("select * from TIPOCLIENTE where CODTIPOCLIENTE=?", new String[]{resultado.getString("CODTIPOCLIENTE")});

                            if (cursor.moveToFirst()) {
                                dbsql.update("TIPOCLIENTE", TIPOCLICONSULTA, "CODTIPOCLIENTE=?", new String[]{resultado.getString("CODTIPOCLIENTE")});
                                actconteo++;
                            } else {
                                dbsql.insert("TIPOCLIENTE", null, TIPOCLICONSULTA);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        ingticlicont = ingconteo;
                        acticlicont = actconteo;
                        publishProgress();
                    }

                    disconteo = 0;
                    if (tipos_notificacion == true) {
                        // TIPONOTIFICACION block, keyed by CODTIPONOTIFICACION, with six columns
                        // copied.
                        ContentValues TIPONOTIFICACONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODTIPONOTIFICACION) from TIPONOTIFICACION", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        distinotcont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from TIPONOTIFICACION", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM TIPONOTIFICACION WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPONOTIFICACION";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            TIPONOTIFICACONSULTA.put("CODTIPONOTIFICACION", resultado.getString("CODTIPONOTIFICACION"));
                            TIPONOTIFICACONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            TIPONOTIFICACONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            TIPONOTIFICACONSULTA.put("NUMTIPONOTIFICACION", resultado.getString("NUMTIPONOTIFICACION"));
                            TIPONOTIFICACONSULTA.put("DESTIPONOTIFICACION", resultado.getString("DESTIPONOTIFICACION"));
                            TIPONOTIFICACONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            cursor = dbsql.rawQuery("select * from TIPONOTIFICACION where CODTIPONOTIFICACION=?", new String[]{resultado.getString("CODTIPONOTIFICACION")});

                            if (cursor.moveToFirst()) {
                                dbsql.update("TIPONOTIFICACION", TIPONOTIFICACONSULTA, "CODTIPONOTIFICACION=?", new String[]{resultado.getString("CODTIPONOTIFICACION")});
                                actconteo++;
                            } else {
                                dbsql.insert("TIPONOTIFICACION", null, TIPONOTIFICACONSULTA);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        ingtinotcont = ingconteo;
                        actinotcont = actconteo;
                        publishProgress();
                    }

                    disconteo = 0;
                    if (productos == true) {
                        // PRODUCTOS block. Unlike the earlier blocks, it checks for cancellation
                        // on every row and publishes its totals after each row, so the labels
                        // climb while a long product list downloads.
                        ContentValues PRODUCTOCONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODPRODUCTO) from PRODUCTOS", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        disprocont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from PRODUCTOS", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                // Both the incremental and the full query request only rows with
                                // PRODUCTOACTIVO = 1. A product that is inactive on the server is
                                // therefore neither updated nor removed on the device.
                                Consulta = "SELECT * FROM PRODUCTOS WHERE PRODUCTOACTIVO = 1 AND FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM PRODUCTOS WHERE PRODUCTOACTIVO = 1";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            // cancel(true) in the activity sets this flag. Only the PRODUCTOS,
                            // PRECIO, CLIENTES and stock loops test it. break leaves only this
                            // loop, so the following blocks still run their queries and stop their
                            // own loops at their first check.
                            if (isCancelled())
                                break;
                            PRODUCTOCONSULTA.put("CODPRODUCTO", resultado.getString("CODPRODUCTO"));
                            PRODUCTOCONSULTA.put("CODIVA", resultado.getString("CODIVA"));
                            PRODUCTOCONSULTA.put("CODMONEDA", resultado.getString("CODMONEDA"));
                            PRODUCTOCONSULTA.put("CODESTADOPRODUCTO", resultado.getString("CODESTADOPRODUCTO"));
                            PRODUCTOCONSULTA.put("CODDESCUENTO", resultado.getString("CODDESCUENTO"));
                            PRODUCTOCONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            PRODUCTOCONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            PRODUCTOCONSULTA.put("DESPRODUCTO", resultado.getString("DESPRODUCTO"));
                            PRODUCTOCONSULTA.put("CODIGOBARRA", resultado.getString("CODIGOBARRA"));
                            PRODUCTOCONSULTA.put("COSTOANTERIOR", resultado.getString("COSTOANTERIOR"));
                            PRODUCTOCONSULTA.put("CODIGOORIGINAL", resultado.getString("CODIGOORIGINAL"));
                            PRODUCTOCONSULTA.put("PRODUCTOACTIVO", resultado.getString("PRODUCTOACTIVO"));
                            PRODUCTOCONSULTA.put("ULTIMOCOSTO", resultado.getString("ULTIMOCOSTO"));
                            PRODUCTOCONSULTA.put("PORCENCOMI", resultado.getString("PORCENCOMI"));
                            PRODUCTOCONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            PRODUCTOCONSULTA.put("COSTOPP", resultado.getString("COSTOPP"));

                            // CANTIDADSTOCK is not among the columns copied above. The stock pass
                            // that follows the CLIENTES-related blocks sets it.
                            cursor = dbsql.rawQuery("select * from PRODUCTOS where CODPRODUCTO=?", new String[]{resultado.getString("CODPRODUCTO")});

                            if (cursor.moveToFirst()) {
                                dbsql.update("PRODUCTOS", PRODUCTOCONSULTA, "CODPRODUCTO=?", new String[]{resultado.getString("CODPRODUCTO")});
                                actconteo++;
                            } else {
                                dbsql.insert("PRODUCTOS", null, PRODUCTOCONSULTA);
                                ingconteo++;
                            }
                            cursor.close();

                            // The totals are copied and published inside the loop, once per row,
                            // rather than once after it.
                            ingprocont = ingconteo;
                            actprocont = actconteo;
                            publishProgress();
                        }
                    }

                    disconteo = 0;
                    if (precios == true) {
                        // PRECIO block, with cancellation checks and per-row label refreshes like
                        // PRODUCTOS.
                        ContentValues PRECIOSCONSULTA = new ContentValues();
                        // COUNT of a column counts the rows where it is not null. The single
                        // result row is read through a moveToNext loop, which has the same effect
                        // as the moveToFirst test used elsewhere.
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODTIPOCLIENTE) from PRECIO", null);
                        while (cursor.moveToNext()) {
                            disconteo = cursor.getInt(0);
                        }
                        disprecont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from PRECIO", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM PRECIO WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM PRECIO";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            if (isCancelled())
                                break;
                            PRECIOSCONSULTA.put("CODTIPOCLIENTE", resultado.getString("CODTIPOCLIENTE"));
                            PRECIOSCONSULTA.put("CODSUCURSAL", resultado.getString("CODSUCURSAL"));
                            PRECIOSCONSULTA.put("CODPRIORIDAD", resultado.getString("CODPRIORIDAD"));
                            PRECIOSCONSULTA.put("CODPRODUCTO", resultado.getString("CODPRODUCTO"));
                            PRECIOSCONSULTA.put("CODMONEDA", resultado.getString("CODMONEDA"));
                            PRECIOSCONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            PRECIOSCONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            PRECIOSCONSULTA.put("PRECIOVENTA", resultado.getString("PRECIOVENTA"));
                            PRECIOSCONSULTA.put("CODLISTA", resultado.getString("CODLISTA"));
                            PRECIOSCONSULTA.put("ESTADO", resultado.getString("ESTADO"));
                            PRECIOSCONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            // A price row is looked up by eight columns: CODTIPOCLIENTE,
                            // CODSUCURSAL, CODPRIORIDAD, CODPRODUCTO, CODMONEDA, CODUSUARIO,
                            // CODEMPRESA and CODLISTA. PRECIOVENTA, ESTADO and FECGRA are the only
                            // copied columns outside that key.
                            String[] precioClave = new String[]{resultado.getString("CODTIPOCLIENTE"), resultado.getString("CODSUCURSAL"),
                                    resultado.getString("CODPRIORIDAD"), resultado.getString("CODPRODUCTO"), resultado.getString("CODMONEDA"),
                                    resultado.getString("CODUSUARIO"), resultado.getString("CODEMPRESA"), resultado.getString("CODLISTA")};
                            // The placeholders match the array's order one for one. Adding or
                            // reordering a key column means changing both together.
                            String precioWhere = "CODTIPOCLIENTE=? AND CODSUCURSAL=? AND CODPRIORIDAD=? AND CODPRODUCTO=? AND CODMONEDA=?" +
                                    " AND CODUSUARIO=? AND CODEMPRESA=? AND CODLISTA=?";
                            // The same where text and key array serve both the lookup and the
                            // update, so both select the same rows. If several local rows share
                            // the key, the update changes all of them.
                            cursor = dbsql.rawQuery("select * from PRECIO where " + precioWhere, precioClave);

                            if (cursor.moveToFirst()) {
                                dbsql.update("PRECIO", PRECIOSCONSULTA, precioWhere, precioClave);
                                actconteo++;
                            } else {
                                dbsql.insert("PRECIO", null, PRECIOSCONSULTA);
                                ingconteo++;
                            }
                            cursor.close();
                            ingprecont = ingconteo;
                            actprecont = actconteo;
                            publishProgress();
                        }
                    }

                    disconteo = 0;
                    if (clientes == true) {
                        // CLIENTES block, keyed by CODCLIENTE, with per-row cancellation checks
                        // and label refreshes.
                        ContentValues CLIENTESCONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODCLIENTE) from CLIENTES", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        disclicont = disconteo;
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from CLIENTES", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                // Both the incremental and the full query request only clients
                                // with ESTADOCLIENTE = 0.
                                Consulta = "SELECT * FROM CLIENTES WHERE ESTADOCLIENTE = 0 AND FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM CLIENTES WHERE ESTADOCLIENTE = 0";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            if (isCancelled())
                                break;
                            CLIENTESCONSULTA.put("CODCLIENTE", resultado.getString("CODCLIENTE"));
                            CLIENTESCONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            CLIENTESCONSULTA.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            CLIENTESCONSULTA.put("CODZONA", resultado.getString("CODZONA"));
                            CLIENTESCONSULTA.put("CODCOBRADOR", resultado.getString("CODCOBRADOR"));
                            CLIENTESCONSULTA.put("CODVENDEDOR", resultado.getString("CODVENDEDOR"));
                            CLIENTESCONSULTA.put("CODTIPOCLIENTE", resultado.getString("CODTIPOCLIENTE"));
                            CLIENTESCONSULTA.put("NUMCLIENTE", resultado.getString("NUMCLIENTE"));
                            CLIENTESCONSULTA.put("NOMBRE", resultado.getString("NOMBRE"));
                            CLIENTESCONSULTA.put("APELLIDO", resultado.getString("APELLIDO"));
                            CLIENTESCONSULTA.put("NUMCEDULA", resultado.getString("NUMCEDULA"));
                            CLIENTESCONSULTA.put("RUC", resultado.getString("RUC"));
                            CLIENTESCONSULTA.put("DIRECCION", resultado.getString("DIRECCION"));
                            CLIENTESCONSULTA.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            CLIENTESCONSULTA.put("TELEFONO", resultado.getString("TELEFONO"));
                            CLIENTESCONSULTA.put("CELULAR", resultado.getString("CELULAR"));
                            CLIENTESCONSULTA.put("FAX", resultado.getString("FAX"));
                            CLIENTESCONSULTA.put("EMAIL", resultado.getString("EMAIL"));
                            CLIENTESCONSULTA.put("WEB", resultado.getString("WEB"));
                            CLIENTESCONSULTA.put("LIMCREDITO", resultado.getString("LIMCREDITO"));
                            CLIENTESCONSULTA.put("FECHAINGRESO", resultado.getString("FECHAINGRESO"));
                            CLIENTESCONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            CLIENTESCONSULTA.put("DIASVENCIMIENTO", resultado.getString("DIASVENCIMIENTO"));
                            CLIENTESCONSULTA.put("CONDICIONVENTA", resultado.getString("CONDICIONVENTA"));
                            CLIENTESCONSULTA.put("DIRENVIO", resultado.getString("DIRENVIO"));
                            CLIENTESCONSULTA.put("CLIENTEEXENTO", resultado.getString("CLIENTEEXENTO"));
                            CLIENTESCONSULTA.put("CODLISTA", resultado.getString("CODLISTA"));
                            CLIENTESCONSULTA.put("ESTADOCLIENTE", resultado.getString("ESTADOCLIENTE"));
                            CLIENTESCONSULTA.put("GPS_LATITUD", resultado.getString("GPS_LATITUD"));
                            CLIENTESCONSULTA.put("GPS_LONGITUD", resultado.getString("GPS_LONGITUD"));
                            CLIENTESCONSULTA.put("FECGRACENSO", resultado.getString("FECGRACENSO"));
                            cursor = dbsql.rawQuery("select * from CLIENTES where CODCLIENTE=?", new String[]{resultado.getString("CODCLIENTE")});
                            if (cursor.moveToFirst()) {
                                dbsql.update("CLIENTES", CLIENTESCONSULTA, "CODCLIENTE=?", new String[]{resultado.getString("CODCLIENTE")});
                                actconteo++;
                            } else {
                                dbsql.insert("CLIENTES", null, CLIENTESCONSULTA);
                                ingconteo++;
                            }
                            // Logs the running insert count at error level under tag C, once for
                            // every client row.
                            Log.e("C", "Clientes: " + String.valueOf(ingconteo));
                            cursor.close();
                            ingclicont = ingconteo;
                            actclicont = actconteo;
                            publishProgress();
                        }
                    }

                    // TIPOLISTA
                    disconteo = 0;
                    // TIPOLISTA block, run under the clientes flag rather than a flag of its own.
                    // No label belongs to TIPOLISTA, and the counts computed here are not copied
                    // to any total field.
                    if (clientes == true) {
                        ContentValues TIPOLISTACONSULT = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODLISTA) from TIPOLISTA", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from TIPOLISTA", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM TIPOLISTA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOLISTA";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            TIPOLISTACONSULT.put("CODLISTA", resultado.getString("CODLISTA"));
                            TIPOLISTACONSULT.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            TIPOLISTACONSULT.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            TIPOLISTACONSULT.put("NUMLISTA", resultado.getString("NUMLISTA"));
                            TIPOLISTACONSULT.put("DESLISTA", resultado.getString("DESLISTA"));
                            TIPOLISTACONSULT.put("FECGRA", resultado.getString("FECGRA"));
                            // Keyed by CODLISTA, the same column that the CLIENTES and PRECIO rows
                            // carry.
                            cursor = dbsql.rawQuery("select * from TIPOLISTA where CODLISTA=?", new String[]{resultado.getString("CODLISTA")});
                            if (cursor.moveToFirst()) {
                                dbsql.update("TIPOLISTA", TIPOLISTACONSULT, "CODLISTA=?", new String[]{resultado.getString("CODLISTA")});
                                actconteo++;
                            } else {
                                dbsql.insert("TIPOLISTA", null, TIPOLISTACONSULT);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        disconteo = 0;
                    }

                    // Stock pass. It runs whatever the selection flags are, and it runs after
                    // PRODUCTOS, so products inserted earlier in this run already exist locally to
                    // receive their stock.
                    ContentValues stockConsulta = new ContentValues();
                    // Asks for the quantity of each product in the branch returned by
                    // TraerSucursal, limited to rows whose CANTIDAD is at least 0. The branch code
                    // is concatenated unquoted into the text, so it has to be a bare number.
                    // Products whose remote quantity is negative are not returned and keep their
                    // previous local stock.
                    resultado = Transaccion.executeQuery("select (CANTIDAD) as CANTIDAD, CODPRODUCTO from PRODUCTOSUCURSAL\n" +
                            "where CANTIDAD >= 0 AND CODSUCURSAL = " + TraerSucursal());
                    // Posts one label refresh before the stock loop; the loop itself posts none.
                    publishProgress();

                    // Cancellation is checked on every stock row.
                    while (resultado.next()) {
                        if (isCancelled())
                            break;
                        // stockConsulta holds only CANTIDADSTOCK, so the update below changes that
                        // single column of the matching product.
                        stockConsulta.put("CANTIDADSTOCK", resultado.getString("CANTIDAD"));
                        Cursor cursor = dbsql.rawQuery("select * from PRODUCTOS where CODPRODUCTO = ?", new String[]{resultado.getString("CODPRODUCTO")});
                        // Stock is written only to products that already exist locally. A quantity
                        // for a product that is not on the device is dropped, never inserted.
                        if (cursor.moveToFirst()) {
                            dbsql.update("PRODUCTOS", stockConsulta, "CODPRODUCTO = ?", new String[]{resultado.getString("CODPRODUCTO")});
                        }

                        cursor.close();
                    }

                    //ClientesVendedor
                    if (clientes == true) {
                        // CLIENTEVENDEDOR block, run under the clientes flag. A link row is
                        // identified by the pair CODCLIENTE and CODVENDEDOR, so one CODCLIENTE can
                        // appear with several CODVENDEDOR values.
                        ContentValues clientevendedorConsulta = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODCLIENTE) from CLIENTEVENDEDOR", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        cursor.close();

                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from CLIENTEVENDEDOR", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM CLIENTEVENDEDOR WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM CLIENTEVENDEDOR";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            clientevendedorConsulta.put("CODCLIENTE", resultado.getString("CODCLIENTE"));
                            clientevendedorConsulta.put("CODVENDEDOR", resultado.getString("CODVENDEDOR"));
                            clientevendedorConsulta.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            clientevendedorConsulta.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            clientevendedorConsulta.put("FECGRA", resultado.getString("FECGRA"));

                            // The two-element key array is bound to both placeholders in order,
                            // for the lookup and again for the update.
                            String[] clienteVendedorClave = new String[]{resultado.getString("CODCLIENTE"), resultado.getString("CODVENDEDOR")};
                            cursor = dbsql.rawQuery("select * from CLIENTEVENDEDOR where CODCLIENTE=? AND CODVENDEDOR = ?", clienteVendedorClave);
                            if (cursor.moveToFirst()) {
                                dbsql.update("CLIENTEVENDEDOR", clientevendedorConsulta, "CODCLIENTE=? AND CODVENDEDOR = ?", clienteVendedorClave);
                                actconteo++;
                            } else {
                                dbsql.insert("CLIENTEVENDEDOR", null, clientevendedorConsulta);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        disconteo = 0;
                    }

                    //promocion
                    if (clientes == true) {
                        // PROMOCION block, run under the clientes flag.
                        ContentValues promocionConsulta = new ContentValues();
                        // SQLite table names ignore case, so this empties PROMOCION. The count
                        // below is then always 0 and max(FECGRA) is NULL, which selects the full
                        // remote query. Every promotion is downloaded and inserted again, and
                        // promotions removed on the server disappear from the device.
                        dbsql.execSQL("delete from promocion");
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODPROMOCION) from PROMOCION", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from PROMOCION", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                // The columns are listed explicitly. FECHA_INICIO and FECHA_FIN
                                // are converted on the server to text of at most ten characters
                                // with CONVERT, and they are stored on the device in that form.
                                Consulta = "SELECT CODPROMOCION, NUMPROMOCION, CODPRODUCTO, CODLISTA, PORCEN_DESC, TOTAL_LIM_DESC, UTILIZADO_DESC, SALDO_DESC,\n" +
                                        "CONVERT(VARCHAR(10),FECHA_INICIO, 103) AS FECHA_INICIO, CONVERT(VARCHAR(10),FECHA_FIN, 103) AS FECHA_FIN, \n" +
                                        "INDEFINIDO, ESTADO, CANTIDAD, FECGRA, CODSUCURSAL FROM PROMOCION WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT CODPROMOCION, NUMPROMOCION, CODPRODUCTO, CODLISTA, PORCEN_DESC, TOTAL_LIM_DESC, UTILIZADO_DESC, SALDO_DESC,\n" +
                                        "CONVERT(VARCHAR(10),FECHA_INICIO, 103) AS FECHA_INICIO, CONVERT(VARCHAR(10),FECHA_FIN, 103) AS FECHA_FIN, \n" +
                                        "INDEFINIDO, ESTADO, CANTIDAD, FECGRA, CODSUCURSAL FROM PROMOCION";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {
                            promocionConsulta.put("CODPROMOCION", resultado.getString("CODPROMOCION"));
                            promocionConsulta.put("NUMPROMOCION", resultado.getString("NUMPROMOCION"));
                            promocionConsulta.put("CODPRODUCTO", resultado.getString("CODPRODUCTO"));
                            promocionConsulta.put("CODLISTA", resultado.getString("CODLISTA"));
                            promocionConsulta.put("PORCEN_DESC", resultado.getString("PORCEN_DESC"));
                            promocionConsulta.put("TOTAL_LIM_DESC", resultado.getString("TOTAL_LIM_DESC"));
                            promocionConsulta.put("UTILIZADO_DESC", resultado.getString("UTILIZADO_DESC"));
                            promocionConsulta.put("SALDO_DESC", resultado.getString("SALDO_DESC"));
                            promocionConsulta.put("FECHA_INICIO", resultado.getString("FECHA_INICIO"));
                            promocionConsulta.put("FECHA_FIN", resultado.getString("FECHA_FIN"));
                            promocionConsulta.put("INDEFINIDO", resultado.getString("INDEFINIDO"));
                            promocionConsulta.put("ESTADO", resultado.getString("ESTADO"));
                            promocionConsulta.put("CANTIDAD", resultado.getString("CANTIDAD"));
                            promocionConsulta.put("FECGRA", resultado.getString("FECGRA"));
                            promocionConsulta.put("CODSUCURSAL", resultado.getString("CODSUCURSAL"));

                            // Keyed by CODPROMOCION. Because of the delete above, the lookup finds
                            // a row only when the server returns the same code twice.
                            cursor = dbsql.rawQuery("select * from PROMOCION where CODPROMOCION=?", new String[]{resultado.getString("CODPROMOCION")});
                            if (cursor.moveToFirst()) {
                                dbsql.update("PROMOCION", promocionConsulta, "CODPROMOCION =?", new String[]{resultado.getString("CODPROMOCION")});
                                actconteo++;
                            } else {
                                dbsql.insert("PROMOCION", null, promocionConsulta);
                                ingconteo++;
                            }
                            cursor.close();
                        }
                        disconteo = 0;
                    }


                    //sucursal
                    if (clientes == true) {
                        // SUCURSAL block, run under the clientes flag and keyed by CODSUCURSAL,
                        // with four columns copied.
                        ContentValues SUCURSALCONSULTA = new ContentValues();
                        Cursor cursor = dbsql.rawQuery("select COUNT(CODSUCURSAL) from SUCURSAL", null);
                        if (cursor.moveToFirst()) {
                            disconteo = cursor.getInt(0);
                        }
                        // Inserted and updated rows are not counted in this block.
                        cursor.close();
                        cursor = dbsql.rawQuery("select max(FECGRA) as ultimo from SUCURSAL", null);
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(0) != null) {
                                for (int i = 0; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        ano = cursor.getString(0).substring(0, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == '-') {
                                        mes = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cursor.getString(0).length(); i++) {
                                    if (cursor.getString(0).charAt(i) == ' ') {
                                        dia = cursor.getString(0).substring(pos, i);
                                        i++;
                                        pos = i;
                                        break;
                                    }
                                }
                                hora = cursor.getString(0).substring(pos, cursor.getString(0).length());
                                Consulta = "SELECT * FROM SUCURSAL WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM SUCURSAL";
                            }
                        }
                        cursor.close();
                        resultado = Transaccion.executeQuery(Consulta);
                        // The same copy-then-upsert loop as the other tables, with no cancellation
                        // check, so it reads the whole result.
                        while (resultado.next()) {
                            SUCURSALCONSULTA.put("CODSUCURSAL", resultado.getString("CODSUCURSAL"));
                            SUCURSALCONSULTA.put("NUMSUCURSAL", resultado.getString("NUMSUCURSAL"));
                            SUCURSALCONSULTA.put("DESSUCURSAL", resultado.getString("DESSUCURSAL"));
                            SUCURSALCONSULTA.put("FECGRA", resultado.getString("FECGRA"));
                            cursor = dbsql.rawQuery("select * from SUCURSAL where CODSUCURSAL=?", new String[]{resultado.getString("CODSUCURSAL")});
                            if (cursor.moveToFirst()) {
                                dbsql.update("SUCURSAL", SUCURSALCONSULTA, "CODSUCURSAL=?", new String[]{resultado.getString("CODSUCURSAL")});
                            } else {
                                dbsql.insert("SUCURSAL", null, SUCURSALCONSULTA);
                            }
                            cursor.close();

                        }
                    }
                    // Reached when every block and the stock pass finish without an SQLException.
                    // That includes runs whose loops stopped early after cancellation, but
                    // onPostExecute does not run for those.
                    mensaje = "Sincronizacion Exitosa";
                } catch (SQLException s) {
                    // The driver's message becomes the status text. Only java.sql.SQLException is
                    // caught here; android.database.SQLException is a separate unchecked type.
                    mensaje = s.getMessage();
                }

            } else {
                // Reached when CONEX is not 1. Main.mensaje is appended to the fixed prefix, and
                // no local database is opened on this path.
                mensaje = "NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR. " + Main.mensaje;
            }

            // The Void result carries nothing; results reach the UI through the task's fields.
            return null;
        }
    }
}
