/*
 * Creates the device's SQLite schema the first time the database is opened, and writes order
 * headers and order lines into it. onCreate builds seventeen tables on the first
 * getWritableDatabase or getReadableDatabase call; after that the file is reused and onCreate does
 * not run again. InsertPedidoCab and InsertPedidoDet each turn their String arguments into a
 * ContentValues row, open the writable database, insert one row and close the connection. A header
 * and its lines are therefore written in separate calls, each insert in its own transaction, and
 * they are linked only by the CODPRESUPUESTO value the caller passes to both.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AjerureSQLite extends SQLiteOpenHelper {

    /**
     * File name the helper opens in the app's database directory; every AjerureSQLite instance
     * shares this one file.
     */
    private static final String NOMBRE_BD = "AjerureDB";
    /**
     * Schema version recorded in the file. SQLiteOpenHelper calls onCreate only when no file
     * exists yet, and onUpgrade only when this number is greater than the version already stored.
     */
    private static final int VERSION_BD = 1;

    /**
     * No CursorFactory is passed, so queries return the platform's default cursors. Constructing
     * the helper does not open or create the database; that happens on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public AjerureSQLite(Context context) {
        super(context, NOMBRE_BD, null, VERSION_BD);
    }

    /**
     * Runs once, when the database file is first created, inside the transaction the helper opens
     * for it, so a failing CREATE leaves no half-built schema. The bracketed names and sizes
     * follow SQL Server style: SQLite accepts the [..] quoting and ignores lengths such as (20) or
     * (18, 5). It uses the type words only to pick an affinity: varchar and char give TEXT,
     * tinyint gives INTEGER, and numeric and datetime give NUMERIC.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CONFIGURACION: las 21 columnas de los INSERT posicionales de ConfigImpresion, y luego las del serial
        db.execSQL("CREATE TABLE [CONFIGURACION]( [CODCONFIGURACION] [numeric](9, 0) NOT NULL ,[FECGRA] [datetime] ,[NUMSUCURSAL] [varchar](20) ,[PUNTOVENTA] [varchar](20) ,[INICIOFACTURA] [varchar](20) ,[DIRECCIONIP] [varchar](100) ,[DIASLIMPIEZA] [varchar](10) ,[HORASINCROAUTO] [varchar](10) ,[FECHALIMPIEZA] [varchar](20) ,[USUARIO] [varchar](50) ,[PASSUSUARIO] [varchar](50) ,[INSTANCIASQL] [varchar](100) ,[USUARIOSQL] [varchar](50) ,[PASSSQL] [varchar](50) ,[DESEMPRESA] [varchar](100) ,[RUCCONTRIBUYENTE] [varchar](20) ,[TELEFONO] [varchar](50) ,[DIRECCION] [varchar](100) ,[CODIGOSUCURSAL] [varchar](20) ,[ESVENDEDOR] [tinyint] ,[ESCOBRADOR] [tinyint] ,[ACTIVADO_SERIAL] [tinyint] ,[FECACTIVACION] [datetime] ,[IDSERIAL] [varchar](50) )");
        // No table declares a PRIMARY KEY or UNIQUE constraint, so two rows with the same code are
        // both accepted; NOT NULL on the code columns is the only constraint checked.
        db.execSQL("CREATE TABLE [MONEDA]( [CODMONEDA] [numeric](9, 0) NOT NULL ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[NUMMONEDA] [char](5) ,[DESMONEDA] [varchar](30) ,[SIMBOLO] [varchar](5) ,[FECGRA] [datetime] ,[PRIORIDAD] [numeric](9, 0) ,[DECIMALES] [numeric](9, 0) )");
        db.execSQL("CREATE TABLE [EMPRESA]( [CODEMPRESA] [numeric](9, 0) NOT NULL ,[USUGRA] [varchar](30) ,[NOMFANTASIA] [varchar](100) ,[NOMCONTRIBUYENTE] [varchar](100) ,[RUCCONTRIBUYENTE] [varchar](20) ,[DESEMPRESA] [varchar](100) ,[DIRECCION] [varchar](100) ,[TELEFONO] [varchar](50) ,[EMAIL] [varchar](100) ,[NUMREGPATRONAL] [varchar](30) ,[RETENTOR] [tinyint] ,[NOMREPRESENTANTE] [varchar](100) ,[RUCREPRESENTANTE] [varchar](20) ,[FECGRA] [datetime] ,[LOCALIDAD] [varchar](50) ,[NUMREGISTRO] [varchar](30) ,[NROTIMBRADO] [varchar](30) ,[FECHAVALIDEZ] [datetime] ,[DESVALIDEZ] [varchar](50) )");
        db.execSQL("CREATE TABLE [IVA]( [CODIVA] [numeric](9, 0) NOT NULL ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[NUMIVA] [char](5) ,[DESIVA] [varchar](30) ,[PORCENTAJEIVA] [numeric](18, 5) ,[COHEFICIENTE] [numeric](18, 5) ,[PRIORIDAD] [numeric](9, 0) ,[FECGRA] [datetime] ,[CUENTADEBE] [varchar](30) ,[CUENTAHABER] [varchar](30) )");
        db.execSQL("CREATE TABLE [TIPOCOMPROBANTE]( [CODCOMPROBANTE] [numeric](9, 0) NOT NULL ,[CODPLANCUENTA] [numeric](9, 0) ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[NUMTIPOCOMPRO] [char](5) ,[DESCOMPROBANTE] [varchar](50) ,[FECGRA] [datetime] )");
        db.execSQL("CREATE TABLE [VENDEDOR]( [CODVENDEDOR] [numeric](9, 0) NOT NULL ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[NUMVENDEDOR] [char](10) ,[USUARIO] [varchar](30) ,[DESVENDEDOR] [varchar](50) ,[FECGRA] [datetime] ,[ESTADOVENDEDOR] [tinyint] ,[TIENEDESCUENTO] [tinyint] )");
        db.execSQL("CREATE TABLE [TIPOCLIENTE]( [CODTIPOCLIENTE] [numeric](9, 0) NOT NULL ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[NUMTIPOCLIENTE] [char](5) ,[DESTIPOCLIENTE] [varchar](50) ,[FECGRA] [datetime] ,[RUC] [varchar](20) ,[DIRECCION] [varchar](100) ,[TELEFONO] [varchar](50) )");
        db.execSQL("CREATE TABLE [TIPONOTIFICACION]( [CODTIPONOTIFICACION] [numeric](9, 0) NOT NULL ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[NUMTIPONOTIFICACION] [char](5) ,[DESTIPONOTIFICACION] [varchar](50) ,[FECGRA] [datetime] )");
        db.execSQL("CREATE TABLE [PRODUCTOS]( [CODPRODUCTO] [numeric](18, 0) NOT NULL ,[CODIVA] [numeric](9, 0) ,[CODMONEDA] [numeric](9, 0) ,[CODESTADOPRODUCTO] [numeric](9, 0) ,[CODDESCUENTO] [numeric](9, 0) ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[DESPRODUCTO] [varchar](100) ,[CODIGOBARRA] [char](30) ,[COSTOANTERIOR] [numeric](18, 5) ,[CODIGOORIGINAL] [varchar](30) ,[PRODUCTOACTIVO] [tinyint] ,[ULTIMOCOSTO] [numeric](18, 5) ,[PORCENCOMI] [numeric](18, 5) ,[FECGRA] [datetime] ,[COSTOPP] [numeric](18, 5) ,[CANTIDADSTOCK] [numeric](18, 5) )");
        db.execSQL("CREATE TABLE [PRECIO]( [CODTIPOCLIENTE] [numeric](9, 0) ,[CODSUCURSAL] [numeric](9, 0) ,[CODPRIORIDAD] [numeric](9, 0) ,[CODPRODUCTO] [numeric](18, 0) NOT NULL ,[CODMONEDA] [numeric](9, 0) ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[PRECIOVENTA] [numeric](18, 5) ,[CODLISTA] [numeric](9, 0) ,[ESTADO] [tinyint] ,[FECGRA] [datetime] )");
        // GPS_LATITUD and GPS_LONGITUD are text columns, so a value such as "-25.3" is kept
        // exactly as written. FECGRACENSO has NUMERIC affinity, but a date string that is not a
        // well-formed number stays stored as text.
        db.execSQL("CREATE TABLE [CLIENTES]( [CODCLIENTE] [numeric](18, 0) NOT NULL ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[CODZONA] [numeric](9, 0) ,[CODCOBRADOR] [numeric](9, 0) ,[CODVENDEDOR] [numeric](9, 0) ,[CODTIPOCLIENTE] [numeric](9, 0) ,[NUMCLIENTE] [char](20) ,[NOMBRE] [varchar](100) ,[APELLIDO] [varchar](100) ,[NUMCEDULA] [varchar](20) ,[RUC] [varchar](20) ,[DIRECCION] [varchar](100) ,[TELEFONO] [varchar](50) ,[CELULAR] [varchar](50) ,[FAX] [varchar](50) ,[EMAIL] [varchar](100) ,[WEB] [varchar](100) ,[LIMCREDITO] [numeric](18, 5) ,[FECHAINGRESO] [datetime] ,[FECGRA] [datetime] ,[DIASVENCIMIENTO] [numeric](9, 0) ,[CONDICIONVENTA] [numeric](9, 0) ,[DIRENVIO] [varchar](100) ,[CLIENTEEXENTO] [tinyint] ,[CODLISTA] [numeric](9, 0) ,[ESTADOCLIENTE] [tinyint] ,[GPS_LATITUD] [varchar](50) ,[GPS_LONGITUD] [varchar](50) ,[FECGRACENSO] [datetime] ,[CODRUTA] [numeric](9, 0) )");
        // Both codes are NOT NULL, and no uniqueness is declared, so one client can be paired with
        // several sellers and the same pair can appear twice.
        db.execSQL("CREATE TABLE [CLIENTEVENDEDOR]( [CODCLIENTE] [numeric](18, 0) NOT NULL ,[CODVENDEDOR] [numeric](9, 0) NOT NULL ,[CODEMPRESA] [numeric](9, 0) ,[CODUSUARIO] [numeric](9, 0) ,[FECGRA] [datetime] )");
        db.execSQL("CREATE TABLE [BANCO]( [CODBANCO] [numeric](9, 0) NOT NULL ,[DESBANCO] [varchar](50) )");
        db.execSQL("CREATE TABLE [TIPOTARJETA]( [CODTIPOTARJETA] [numeric](9, 0) NOT NULL ,[DESTIPOTARJETA] [varchar](50) )");
        // Unlike every other table here, this one declares no NOT NULL column, so even a row of
        // all NULLs is accepted.
        db.execSQL("CREATE TABLE [NOTIFICACIONPRESUPUESTOVENTA]( [CODNOTIFICACION] [numeric](18, 0) ,[CODTIPONOTIFICACION] [numeric](9, 0) ,[CODVENDEDOR] [numeric](9, 0) ,[CODCLIENTE] [numeric](18, 0) ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[GPS_LATITUD] [varchar](50) ,[GPS_LONGITUD] [varchar](50) ,[FECGRA] [datetime] ,[FECHANOTIFICACION] [datetime] ,[ENVIADO] [tinyint] )");
        // CODPRESUPUESTO lo calcula la app (MAX + 1) y lo cambia por el del servidor al enviar
        db.execSQL("CREATE TABLE [PRESUPUESTOVENTAS]( [CODPRESUPUESTO] [numeric](18, 0) NOT NULL ,[CODMONEDA] [numeric](9, 0) ,[CODCOMPROBANTE] [numeric](9, 0) ,[CODCLIENTE] [numeric](18, 0) ,[CODVENDEDOR] [numeric](9, 0) ,[CODSUCURSAL] [numeric](9, 0) ,[CODUSUARIO] [numeric](9, 0) ,[CODEMPRESA] [numeric](9, 0) ,[NUMPRESUPUESTO] [numeric](18, 0) ,[FECHAPRESUPUESTO] [datetime] ,[PORCENTAJEDESCUENTO] [numeric](18, 5) ,[TOTALEXENTA] [numeric](18, 5) ,[TOTALGRAVADA] [numeric](18, 5) ,[TOTALIVA] [numeric](18, 5) ,[TOTALDESCUENTO] [numeric](18, 5) ,[COTIZACION1] [numeric](18, 5) ,[COTIZACION2] [numeric](18, 5) ,[MODALIDADPAGO] [tinyint] ,[TIPOVENTA] [tinyint] ,[TIPOPRECIO] [tinyint] ,[ESTADO] [tinyint] ,[FECGRA] [datetime] ,[FECHAAUTORI] [datetime] ,[USUAUTORI] [numeric](9, 0) ,[DIRENVIO] [varchar](100) ,[CODLISTA] [numeric](9, 0) ,[GPS_LATITUD] [varchar](50) ,[GPS_LONGITUD] [varchar](50) ,[ENVIADO] [tinyint] ,[FECHAENVIO] [datetime] ,[CANTIDADDETALLE] [numeric](9, 0) )");
        // Lines refer to their header only through CODPRESUPUESTO, with no declared foreign key,
        // so deleting from PRESUPUESTOVENTAS leaves the matching lines here untouched.
        db.execSQL("CREATE TABLE [PRESUPUESTOVENTASDETALLE]( [CODPRODUCTO] [numeric](18, 0) NOT NULL ,[CODPRESUPUESTO] [numeric](18, 0) NOT NULL ,[LINEANUMERO] [numeric](9, 0) ,[CODMONEDA] [numeric](9, 0) ,[CANTIDAD] [numeric](18, 5) ,[PRECIOVENTABRUTO] [numeric](18, 5) ,[PRECIOVENTANETO] [numeric](18, 5) ,[PRECIOVENTALISTA] [numeric](18, 5) ,[COSTOULTIMO] [numeric](18, 5) ,[IVA] [numeric](18, 5) ,[DESCUENTO] [numeric](18, 5) ,[PORCENCOMI] [numeric](18, 5) ,[COSTOPROMEDIO] [numeric](18, 5) )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every value arrives as a String, including amounts and flags. Through column affinity, a
     * numeric-looking string such as "11000" in a NUMERIC column is stored as a number, while text
     * in varchar columns stays as given. A null argument becomes NULL. A null CODPRESUPUESTO
     * breaks NOT NULL: insert catches the error and returns -1, which is not read here, so the
     * header is not stored.
     */
    public void InsertPedidoCab(String CODPRESUPUESTO, String CODMONEDA, String CODCOMPROBANTE, String CODCLIENTE, String CODVENDEDOR, String CODSUCURSAL, String CODUSUARIO, String CODEMPRESA, String NUMPRESUPUESTO, String FECHAPRESUPUESTO, String PORCENTAJEDESCUENTO, String TOTALEXENTA, String TOTALGRAVADA, String TOTALIVA, String TOTALDESCUENTO, String COTIZACION1, String COTIZACION2, String MODALIDADPAGO, String TIPOVENTA, String TIPOPRECIO, String ESTADO, String FECGRA, String FECHAAUTORI, String USUAUTORI, String DIRENVIO, String CODLISTA, String GPS_LATITUD, String GPS_LONGITUD, String ENVIADO, String FECHAENVIO, String CANTIDADDETALLE) {
        ContentValues registro = new ContentValues();
        registro.put("CODPRESUPUESTO", CODPRESUPUESTO);
        registro.put("CODMONEDA", CODMONEDA);
        registro.put("CODCOMPROBANTE", CODCOMPROBANTE);
        registro.put("CODCLIENTE", CODCLIENTE);
        registro.put("CODVENDEDOR", CODVENDEDOR);
        registro.put("CODSUCURSAL", CODSUCURSAL);
        registro.put("CODUSUARIO", CODUSUARIO);
        registro.put("CODEMPRESA", CODEMPRESA);
        registro.put("NUMPRESUPUESTO", NUMPRESUPUESTO);
        registro.put("FECHAPRESUPUESTO", FECHAPRESUPUESTO);
        registro.put("PORCENTAJEDESCUENTO", PORCENTAJEDESCUENTO);
        registro.put("TOTALEXENTA", TOTALEXENTA);
        registro.put("TOTALGRAVADA", TOTALGRAVADA);
        registro.put("TOTALIVA", TOTALIVA);
        registro.put("TOTALDESCUENTO", TOTALDESCUENTO);
        registro.put("COTIZACION1", COTIZACION1);
        registro.put("COTIZACION2", COTIZACION2);
        registro.put("MODALIDADPAGO", MODALIDADPAGO);
        registro.put("TIPOVENTA", TIPOVENTA);
        registro.put("TIPOPRECIO", TIPOPRECIO);
        registro.put("ESTADO", ESTADO);
        registro.put("FECGRA", FECGRA);
        registro.put("FECHAAUTORI", FECHAAUTORI);
        registro.put("USUAUTORI", USUAUTORI);
        registro.put("DIRENVIO", DIRENVIO);
        registro.put("CODLISTA", CODLISTA);
        registro.put("GPS_LATITUD", GPS_LATITUD);
        registro.put("GPS_LONGITUD", GPS_LONGITUD);
        registro.put("ENVIADO", ENVIADO);
        registro.put("FECHAENVIO", FECHAENVIO);
        registro.put("CANTIDADDETALLE", CANTIDADDETALLE);

        // On first use, getWritableDatabase creates the file and runs onCreate, so the table
        // exists before the insert. The connection is closed right after, and the next call
        // reopens it.
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("PRESUPUESTOVENTAS", null, registro);
        db.close();
    }

    /**
     * Writes one order line. CODPRESUPUESTO and LINEANUMERO are stored as given, with no check
     * that the header exists or that the line number is unused. A null CODPRODUCTO or
     * CODPRESUPUESTO makes insert return -1, and the line is not stored.
     */
    public void InsertPedidoDet(String CODPRODUCTO, String CODPRESUPUESTO, String LINEANUMERO, String CODMONEDA, String CANTIDAD, String PRECIOVENTABRUTO, String PRECIOVENTANETO, String PRECIOVENTALISTA, String COSTOULTIMO, String IVA, String DESCUENTO, String PORCENCOMI, String COSTOPROMEDIO) {
        ContentValues registro = new ContentValues();
        registro.put("CODPRODUCTO", CODPRODUCTO);
        registro.put("CODPRESUPUESTO", CODPRESUPUESTO);
        registro.put("LINEANUMERO", LINEANUMERO);
        registro.put("CODMONEDA", CODMONEDA);
        registro.put("CANTIDAD", CANTIDAD);
        registro.put("PRECIOVENTABRUTO", PRECIOVENTABRUTO);
        registro.put("PRECIOVENTANETO", PRECIOVENTANETO);
        registro.put("PRECIOVENTALISTA", PRECIOVENTALISTA);
        registro.put("COSTOULTIMO", COSTOULTIMO);
        registro.put("IVA", IVA);
        registro.put("DESCUENTO", DESCUENTO);
        registro.put("PORCENCOMI", PORCENCOMI);
        registro.put("COSTOPROMEDIO", COSTOPROMEDIO);

        // Each call opens and closes the database, so an order of n lines takes n open and close
        // cycles on top of the header's.
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("PRESUPUESTOVENTASDETALLE", null, registro);
        db.close();
    }
}
