/*
 * Starts the app by making sure a local SQLite configuration exists, requiring a serial-code
 * activation, and then logging in either as the configured account or as a seller from the local
 * VENDEDOR table. onCreate first probes for the database file. If it is missing, onCreate seeds
 * the CONFIGURACION row with defaults; otherwise it reads the stored server connection details.
 * Either way those settings end up in the MainActivity instance held in Main. It then loads the
 * activation flag into bandserial, adds any missing tables or column, and shows the serial dialog
 * while the flag is 0. Serial checks query a remote SQL Server through Main.ConexionBD(), while
 * login checks read only the local database.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LoginActivity extends AppCompatActivity {
    private EditText user, pass, codven;
    private TextView nomven;
    /**
     * Activation flag copied from CONFIGURACION.ACTIVADO_SERIAL: 0 keeps the serial dialog up and
     * makes Back send the app away, and 1 is set once a serial is accepted and written back by
     * ConfirmarSERIAL.
     */
    public int bandserial;
    private ImageButton buscar;
    public String usuario, passusuario, coduser;
    /**
     * Set by checkDataBase: true when the AjerureDB file opens read-only, false when opening it
     * fails.
     */
    public boolean siconex;
    /**
     * Created with new rather than launched; in this class it only holds the server connection
     * settings and supplies the remote JDBC connection.
     */
    MainActivity Main = new MainActivity();
    Statement st;
    /**
     * estadoserial and idserial hold the state and id of the last matching server row; idserial is
     * also what ConfirmarSERIAL stores locally.
     */
    private String consulta, estadoserial, idserial;
    public String codigoserial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // checkDataBase is what sets siconex, so it has to run before the branch below reads it.
        checkDataBase();
        // No database file means first run, so the default configuration row is inserted;
        // otherwise the stored connection settings are loaded into Main.
        if(siconex == false){
            insertarSERIALPRUEBA();
        }
        else {
            traerDatosIp();
        }

        // ConsultarSERIAL loads bandserial from the local row. Each of the four calls after it
        // checks before creating, so repeating them on every start changes nothing once the schema
        // is complete.
        ConsultarSERIAL();
        agregarTabla();
        agregarTablaProm();
        agregarConfig();
        agregarLista();

        // Only a device not yet activated sees the serial dialog.
        if(bandserial == 0){
            createLoginDialogo();
        }

        user= (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.pass);
        codven = (EditText) findViewById(R.id.codven);
        nomven = (TextView) findViewById(R.id.nomven);
        buscar = (ImageButton) findViewById(R.id.buscar);

        user.requestFocus();

        // Pressing Enter in the seller code field runs the same lookup as the search button.
        codven.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_ENTER:
                                   ConsultaVendedor();
                                    return true;
                            }
                        }
                        // Other keys and key-up events return false so the EditText still handles
                        // normal typing.
                        return false;
                    }
                }
        );
    }


    /**
     * Request code 1 is the seller picker started by ConsultaVendedor; the chosen code arrives in
     * the "datos" extra and is checked again with a fresh lookup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 1 && resultCode==RESULT_OK) {
            String res =data.getStringExtra("datos");
            codven.setText(res);
            ConsultaVendedor();

        }
    }

    /**
     * Resolves the typed seller code against the local VENDEDOR table. An empty field opens the
     * picker directly. An unknown code clears the field, resets the name label to "...", and also
     * opens the picker, whose result returns through onActivityResult. A match stores the trimmed
     * code in coduser and shows the name. Only the stored side is trimmed, so a stored "V01   "
     * matches typed "V01", but typed "V01 " matches nothing.
     */
    private void ConsultaVendedor(){
        if(codven.getText().toString().equals("")){
            Intent vendedores = new Intent(LoginActivity.this, VendedoresActivity.class);
            // This screen passes coduso 2, while the menu opens the same activity with 1.
            vendedores.putExtra("coduso", 2);
            startActivityForResult(vendedores, 1);
        }
        else {
            AjerureSQLite pedba = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = pedba.getWritableDatabase();
            String cod = codven.getText().toString();
            Cursor consu = db.rawQuery("select RTRIM(NUMVENDEDOR), RTRIM(DESVENDEDOR) from VENDEDOR where RTRIM(NUMVENDEDOR)=?", new String[]{cod});
            if (consu.moveToFirst()) {
                coduser = consu.getString(0);
                nomven.setText(consu.getString(1));
            } else {
                codven.setText("");
                nomven.setText("...");
                Toast.makeText(this, "No existe Vendedor con el codigo ingresado", Toast.LENGTH_SHORT).show();
                Intent vendedores = new Intent(LoginActivity.this, VendedoresActivity.class);
                vendedores.putExtra("coduso", 2);
                startActivityForResult(vendedores, 1);
            }
            consu.close();
            db.close();
        }
    }

    /**
     * Login button handler with two routes. If the user and password equal USUARIO and PASSUSUARIO
     * from the first CONFIGURACION row, MainActivity opens with the typed user name and no
     * coduser. Otherwise a looked-up seller is required, and MainActivity gets "code - name" as
     * user plus coduser. Either success finishes this activity, so Back does not return to login.
     */
    public void Ingresar(View view){
        AjerureSQLite pedba = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = pedba.getWritableDatabase();
        String cod = "SELECT USUARIO, PASSUSUARIO FROM CONFIGURACION";
        Cursor consu = db.rawQuery(cod, null);
        // With no row, usuario and passusuario keep their earlier values (null at first);
        // equals(null) is false, so the seller route is taken.
        if (consu.moveToFirst()) {
            usuario = consu.getString(0);
            passusuario = consu.getString(1);
        }
        if((user.getText().toString()).equals(usuario) && (pass.getText().toString()).equals(passusuario)){
            Intent ingresar = new Intent(LoginActivity.this, MainActivity.class);
            ingresar.putExtra("user", user.getText().toString());
            startActivity(ingresar);
            finish();
        }
        else {
            // ConsultaVendedor sets the name to "..." on a failed lookup, so that text counts as
            // no seller selected.
            if(codven.getText().toString().equals("") || nomven.getText().toString().equals("...")){
                Toast.makeText(this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
            }
            else {
                Intent ingresar = new Intent(LoginActivity.this, MainActivity.class);
                ingresar.putExtra("user", codven.getText().toString()+" - "+nomven.getText().toString());
                ingresar.putExtra("coduser", coduser);
                startActivity(ingresar);
                finish();
            }
        }
        consu.close();
        db.close();
    }

    public void Busqueda(View view){
        ConsultaVendedor();
    }

    /**
     * Builds the activation dialog. An empty entry is rejected, and the constant code in the
     * second check activates at once without a server query. Any other code is looked up in the
     * remote AJERURESERIALES table by comparing it with the trimmed result of dbo.fnLeeClave over
     * NUMSERIAL. No row reports that the serial does not exist, and ESTADO "1" reports it is
     * taken; isnull makes a null ESTADO count as 1. Any other state marks the server row as used,
     * sets bandserial to 1, stores it locally and closes the dialog.
     */
    public void createLoginDialogo() {
        final EditText serial;
        AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
        View myview = this.getLayoutInflater().inflate(R.layout.dialogo_serial, null);
        myBuild.setView(myview);
        Button buttonac = (Button) myview.findViewById(R.id.buttonaceptar);
        serial = (EditText) myview.findViewById(R.id.serial_input);
        final AlertDialog dialog = myBuild.create();

        buttonac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoserial = serial.getText().toString();
                if (codigoserial.equals("")) {
                    Toast.makeText(getApplicationContext(), "Ingrese un codigo serial", Toast.LENGTH_SHORT).show();
                } else if (codigoserial.equals("MASTER_SERIAL_PLACEHOLDER")){
                    bandserial = 1;
                    ConfirmarSERIAL();
                    Toast.makeText(getApplicationContext(), "CODIGO HABILITADO! BIENVENIDO", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    consulta = "SELECT RTRIM(isnull(ESTADO,1)) as ESTADO,CODIGOSERIAL AS CODIGOSERIAL FROM AJERURESERIALES WHERE RTRIM(ISNULL(dbo.fnLeeClave(CONVERT(VARBINARY(8000),NUMSERIAL ,0)),'')) = RTRIM(?)";
                    try {
                        PreparedStatement pstSerial = Main.ConexionBD().prepareStatement(consulta);
                        pstSerial.setString(1, codigoserial);
                        st = pstSerial;
                        ResultSet rs2 = pstSerial.executeQuery();
                        // If several rows match, the values from the last row read are kept.
                        while (rs2.next()) {
                            estadoserial = rs2.getString("ESTADO");
                            idserial = rs2.getString("CODIGOSERIAL");
                        }
                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // A failed query also reaches this check, after its error message has been
                    // shown.
                    if (estadoserial == null) {
                        Toast.makeText(getApplicationContext(), "El codigo serial no existe", Toast.LENGTH_SHORT).show();
                    } else if (estadoserial.equals("1")) {
                        Toast.makeText(getApplicationContext(), "El codigo serial no esta disponible", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            consulta = "UPDATE AJERURESERIALES SET ESTADO = 1, FECACTIVACION = GETDATE() WHERE CODIGOSERIAL =" + idserial;
                            PreparedStatement pst = Main.ConexionBD().prepareStatement(consulta);
                            pst.executeUpdate();
                        } catch (SQLException e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // Activation goes ahead even if the UPDATE threw, because its catch only
                        // shows a toast.
                        bandserial = 1;
                        ConfirmarSERIAL();
                        Toast.makeText(getApplicationContext(), "CODIGO HABILITADO! BIENVENIDO", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            }
        });
        // While not activated, Back on the dialog sends the whole task to the background instead
        // of dismissing it, so the dialog cannot be skipped.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && bandserial == 0) { //Bloqueo de la tecla de Retroceso
                    moveTaskToBack(true);
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Until activation, Back first moves the task to the background; super.onBackPressed still
     * runs afterwards in both cases.
     */
    @Override
    public void onBackPressed() {
        if(bandserial == 0){
            moveTaskToBack(true);
        }
        super.onBackPressed();
    }

    /**
     * Reads ACTIVADO_SERIAL of configuration row 1 into bandserial and returns it. If that row is
     * missing, bandserial keeps its current value, which is 0 for a new activity.
     */
    public int ConsultarSERIAL(){
        AjerureSQLite pedba = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = pedba.getReadableDatabase();
        String cod = "1";
        Cursor consu = db.rawQuery("select ACTIVADO_SERIAL, FECACTIVACION, IDSERIAL from CONFIGURACION where CODCONFIGURACION = "+cod,null);
        if(consu.moveToFirst()){
            bandserial = consu.getInt(0);
        }
        consu.close();
        db.close();
        return bandserial;
    }

    /**
     * Writes bandserial, idserial and an activation value into configuration row 1 with update, so
     * nothing changes if that row was never inserted. On the constant-code path, no server row is
     * read, so idserial holds whatever it had before, possibly null.
     */
    public void ConfirmarSERIAL(){
        ContentValues nuevoregistro = new ContentValues();
        nuevoregistro.put("ACTIVADO_SERIAL", bandserial);
        nuevoregistro.put("IDSERIAL", idserial);
        nuevoregistro.put("FECACTIVACION", "SELECT date('now')");
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();
        String consulta = "CODCONFIGURACION = 1";
        try {
            db.update("CONFIGURACION", nuevoregistro, consulta, null);
        } catch (SQLiteConstraintException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        db.close();
    }


    /**
     * First-run seed: inserts configuration row 1 with activation off, a default server address,
     * instance and database credentials, plus a default login user and password.
     */
    public void insertarSERIALPRUEBA(){
        ContentValues nuevoregistro = new ContentValues();
        nuevoregistro.put("CODCONFIGURACION", 1);
        nuevoregistro.put("ACTIVADO_SERIAL", 0);
        nuevoregistro.put("DIRECCIONIP", "203.0.113.10");
        nuevoregistro.put("INSTANCIASQL", "pedidosdb");
        nuevoregistro.put("USUARIOSQL", "dbuser");
        nuevoregistro.put("PASSSQL", "DB_PASSWORD_PLACEHOLDER");
        nuevoregistro.put("USUARIO", "admin");
        nuevoregistro.put("PASSUSUARIO", "admin");

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();

       try {
            db.insert("CONFIGURACION", null, nuevoregistro);
        } catch (SQLiteConstraintException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        db.close();

        // Main gets the same server values directly, so the serial check can connect without
        // reading them back from the table.
        Main.setIp("203.0.113.10");
        Main.setBasedatos("pedidosdb");
        Main.setUsuariobd("dbuser");
        Main.setPassbd("DB_PASSWORD_PLACEHOLDER");

    }

    /**
     * Loads the server connection settings from the first CONFIGURACION row into Main; with no
     * row, all four are passed as null.
     */
    public void traerDatosIp(){
        AjerureSQLite pedba = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = pedba.getWritableDatabase();
        String cod = "SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL FROM CONFIGURACION";
        String ip = null, instancia = null, usuario = null, pass = null;
        Cursor consu = db.rawQuery(cod, null);
        if (consu.moveToFirst()) {
            ip = consu.getString(0);
            instancia = consu.getString(1);
            usuario = consu.getString(2);
            pass = consu.getString(3);
        }
        consu.close();
        db.close();

        Main.setIp(ip);
        Main.setBasedatos(instancia);
        Main.setUsuariobd(usuario);
        Main.setPassbd(pass);
    }

    /**
     * Probes for the AjerureDB file by opening it read-only; a failure sets siconex to false and
     * is only logged, not shown to the user.
     */
    public void checkDataBase(){
        String dbPath = getDatabasePath("AjerureDB").toString();
        try {
            SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
            siconex = true;
        } catch (SQLiteException e) {
            siconex = false;
            Log.e("Error", "No existe la base de datos " + e.getMessage());
        }
    }


    //METODO QUE AGREGA LA TABLA SUCURSAL AL MOVIL
    public void agregarTabla(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        // sqlite_master lists the tables in the file; a returned row means SUCURSAL already
        // exists, so the CREATE runs only when it is absent.
        String sql="select DISTINCT tbl_name from sqlite_master where tbl_name = 'SUCURSAL'";
        Cursor fila = bd.rawQuery(sql,null);

        if(fila.moveToFirst())
        {
            String nombretabla=fila.getString(0);
        }
        else
        {
            // SQLite does not enforce the declared sizes; the type names only set each column's
            // affinity.
            String nuevatabla="CREATE TABLE [SUCURSAL]( [CODSUCURSAL] [numeric](18, 0) NOT NULL,[NUMSUCURSAL] [char](20) ,[DESSUCURSAL] [varchar](30) ,[FECGRA] [datetime] )";
            bd.execSQL(nuevatabla);
        }
        fila.close();
        admin.close();
        bd.close();
    }

    //METODO QUE AGREGA LA TABLA PROMOCION AL MOVIL
    public void agregarTablaProm(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        // Same check-then-create pattern as agregarTabla, applied to PROMOCION.
        String sql="select DISTINCT tbl_name from sqlite_master where tbl_name = 'PROMOCION'";
        Cursor fila = bd.rawQuery(sql,null);

        if(fila.moveToFirst())
        {
            String nombretabla=fila.getString(0);
        }
        else
        {
            String nuevatabla="CREATE TABLE [PROMOCION]( [CODPROMOCION] [numeric](18, 0) NOT NULL,[NUMPROMOCION] [char](20) ,[CODPRODUCTO] [numeric](18, 0) ,[CODLISTA] [numeric](9,0) ,[PORCEN_DESC] [numeric](18, 5) ,[TOTAL_LIM_DESC] [numeric](18, 5) ,[UTILIZADO_DESC] [numeric](18, 5) ,[SALDO_DESC] [numeric](18, 5) ,[FECHA_INICIO] [datetime] ,[FECHA_FIN] [datetime] ,[INDEFINIDO] [tinyint](9, 0) ,[ESTADO] [tinyint](9,0) ,[CANTIDAD] [numeric](18, 5) ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[FECGRA] [datetime],[CODSUCURSAL] [numeric](9, 0) )";
            bd.execSQL(nuevatabla);
        }
        fila.close();
        admin.close();
        bd.close();
    }

    public void agregarConfig(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        String sql = "";
        // Probes by selecting the column: success leaves the schema alone, and the exception path
        // adds the column once, so later starts take the success path.
        try{
            sql="select FECHASINCRO from CONFIGURACION ";
            Cursor fila = bd.rawQuery(sql,null);
            if(fila.moveToFirst())
            {
                String nombretabla=fila.getString(0);
            }
            fila.close();
        }catch (Exception e){
            // La columna aun no existe en bases antiguas
            String nuevacolumna="ALTER TABLE CONFIGURACION ADD FECHASINCRO DATETIME";
            bd.execSQL(nuevacolumna);
        }

        admin.close();
        bd.close();
    }

    public void agregarLista(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        // Check-then-create for TIPOLISTA, like the other table helpers.
        String sql="select DISTINCT tbl_name from sqlite_master where tbl_name = 'TIPOLISTA'";
        Cursor fila = bd.rawQuery(sql,null);

        if(fila.moveToFirst())
        {
            String nombretabla=fila.getString(0);
        }
        else
        {
            String nuevatabla="CREATE TABLE [TIPOLISTA]([CODLISTA] [numeric] (9,0) NOT NULL,[NUMLISTA] [char](5) ,[DESLISTA] [varchar] (40) ,[CODUSUARIO] [NUMERIC] (9,0) ,[CODEMPRESA] [NUMERIC] (9,0) ,[FECGRA] [datetime]  ,[CODMONEDA] [NUMERIC] (9,0) ,[PORCENTAJE] [NUMERIC] (18,5) ,[REDONDEO] [NUMERIC] (9,5) ,[OBSERVACION] [VARTCHAR] (100) )";
            bd.execSQL(nuevatabla);
        }
        fila.close();
        admin.close();
        bd.close();
    }
}
