/*
 * Started service that sends one order to a remote SQL server through JDBC. On success it marks
 * the local SQLite row as sent and stores the number the server assigned. onStartCommand reads the
 * SQL batch and the local order code from the Intent and starts EnviarTask. The task runs the
 * batch in one transaction off the main thread, shows the outcome in a toast, then stops the
 * service. START_NOT_STICKY means a killed service is not restarted to retry.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class EnviarVentaService extends Service {
    /**
     * Local order code used in the WHERE clause of the local update. It is set on each start
     * command, so a new start overwrites it for any task still running.
     */
    String codventa;
    MainActivity Main;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("servicioVenta: ", "Sevicio Creado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String sqlVenta = intent.getStringExtra("sqlVenta");
        codventa = intent.getStringExtra("codventa");
        enviarVenta(sqlVenta); // the task stops the service when the order is sent or kept

        return START_NOT_STICKY;
    }

    public void enviarVenta(String sql){
        new EnviarTask().execute(sql);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("servicioVenta: ", "Sevicio Terminado");

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    private class EnviarTask extends AsyncTask<String, Void, Void>{

        /**
         * MainActivity is only constructed with new here, to call ConexionBD and read CONEX.
         */
        MainActivity Main= new MainActivity();
        String mensaje;
        private ObjectAnimator anim;
        private ProgressBar miprogress;
        String CODVENTAFINAL = "";
        String NUMVENTAFINAL;


        @Override
        protected Void doInBackground(String... val) {
            Connection cn = Main.ConexionBD();
            try {
                // The batch runs only when CONEX is 1; otherwise the order stays unsent locally
                // and the message says it will be sent later.
                if(Main.CONEX==1){
                    cn.setAutoCommit(false); // the header and its lines are kept together or not at all
                    Statement st = cn.createStatement();
                    // The first result must be a row set with a NUMPRESU column. Without a row,
                    // nothing is committed and the local row is left unchanged.
                    ResultSet rs = st.executeQuery(val[0]);
                    if (rs.next()) {
                        NUMVENTAFINAL = rs.getString("NUMPRESU");
                        while (st.getMoreResults() || st.getUpdateCount() != -1); // the lines come after the number: a failing one throws here
                        // The local row is updated only after the commit, so it is marked as sent
                        // only once the server has kept the whole order.
                        cn.commit();
                        AjerureSQLite conn=new AjerureSQLite(getApplicationContext());
                        SQLiteDatabase db=conn.getWritableDatabase();
                        ContentValues values=new ContentValues();
                        values.put("ENVIADO", "1");
                        values.put("NUMPRESUPUESTO", NUMVENTAFINAL);
                        // The server number replaces NUMPRESUPUESTO, and CreatePDF later uses that
                        // value in the file name and header.
                        db.update("PRESUPUESTOVENTAS",values,"CODPRESUPUESTO="+ codventa,null);
                        db.close();
                        conn.close();
                        mensaje = "Pedido Enviado";
                    }

                }else{
                    mensaje = "Se enviara despues, No se encuentra Conexión";
                }
            } catch (SQLException e) {
                Log.e("venta: ", e.toString());
                // On a SQL error the local row keeps its unsent state, so the order can be sent
                // again later.
                mensaje = "Pedido no enviado, se enviara despues: " + e.getMessage();
            }
            // The connection is closed only on the CONEX == 1 path where it was used.
            if(Main.CONEX==1) MainActivity.cerrar(cn);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("asyntaskPedido: ", "Tarea creada");
            Toast.makeText(getApplicationContext(),"Pedido Guardado, Enviando...",Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute( Void name) {
            super.onPostExecute(name);
            Log.e("asyntaskPedido: ", "tarea terminada");

            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            cancel(true);
            // Stopping here, after the toast, ties the service's life to one send attempt.
            stopSelf();



        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.e("asyntaskPedido: ", "tarea cancelada");

        }
    }

}
