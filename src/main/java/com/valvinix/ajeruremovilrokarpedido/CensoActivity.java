/*
 * Records a client's GPS census. The user types or picks a client number, the client row is loaded
 * from the local SQLite CLIENTES table, and a location listener fills latitude, longitude and a
 * geocoded street address. An empty number opens ClientesActivity for a result, which comes back
 * through onActivityResult and reruns the lookup. Censar then writes the coordinates and a
 * timestamp to the local row and, when Main reports a connection, to the remote CLIENTES table as
 * well. codclix links lookup and save, and location permission requests use code 1000 and restart
 * locationStart once granted.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CensoActivity extends AppCompatActivity  {

    /**
     * Used only in Censar, where ConexionBD() is called and CONEX then decides between saving
     * locally only or remotely as well.
     */
    MainActivity Main = new MainActivity();
    private EditText codcli;
    private TextView user, nomcli, direccion, zona, lat, lon, dir, estado;
    /**
     * Set from CODCLIENTE by ConsultaCliente, or null when the typed number matched no row; Censar
     * refuses to save while it is null.
     */
    public String codclix;
    /**
     * Created lazily by locationStart and reused, so onDestroy can unregister the same listener it
     * registered.
     */
    Localizacion Local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_censo);

        codcli = (EditText) findViewById(R.id.codcli);
        user = (TextView) findViewById(R.id.user);
        nomcli = (TextView) findViewById(R.id.nomcli);
        direccion = (TextView) findViewById(R.id.direccion);
        zona = (TextView) findViewById(R.id.zona);
        lat = (TextView) findViewById(R.id.lat);
        lon = (TextView) findViewById(R.id.lon);
        dir = (TextView) findViewById(R.id.dir);
        estado = (TextView) findViewById(R.id.estado);

        // Expects a "user" string extra; getExtras() returns null when the starting intent carries
        // no extras at all, so the caller must supply one.
        Bundle bundle1 = this.getIntent().getExtras();
        user.setText(bundle1.getString("user"));

        // Enter in the code field runs the lookup; other keys return false so normal typing still
        // reaches the field.
        codcli.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ConsultaCliente();
                    return true;
                } else
                    return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 matches the request made in ConsultaCliente; ClientesActivity, opened with coduso
        // 2, returns the picked number as "datos", which is placed in the field and looked up at
        // once.
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                String result = data.getStringExtra("datos");
                codcli.setText(result);
                ConsultaCliente();
            }
        }
    }

    public void ConsultaCliente() {
        // An empty field means no number was typed, so the client picker opens instead of a query.
        if(codcli.getText().toString().equals("")){
            // ser lanza el modal con la lista de los clientes
            Intent intent = new Intent(CensoActivity.this, ClientesActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent, 1);
        }else {
            AjerureSQLite db = new AjerureSQLite(this.getApplicationContext());
            SQLiteDatabase bd;
            Cursor fila;
            bd = db.getWritableDatabase();

            String buscar = codcli.getText().toString();
            // Only the stored NUMCLIENTE is right-trimmed, so the typed text must equal it exactly
            // with no trailing spaces. The last three columns are the saved latitude, longitude
            // and census date, shown until a new fix arrives.
            fila = bd.rawQuery("select CODCLIENTE, RTRIM(NOMBRE), RTRIM(APELLIDO), RTRIM(DIRECCION), CODZONA, GPS_LATITUD, GPS_LONGITUD, FECGRACENSO from CLIENTES where RTRIM(NUMCLIENTE)=?", new String[]{buscar});
            if (fila.moveToFirst()) {
                codclix = fila.getString(0);
                nomcli.setText(fila.getString(1) + " " + fila.getString(2));
                direccion.setText(fila.getString(3));
                zona.setText(fila.getString(4));
                lat.setText(fila.getString(5));
                lon.setText(fila.getString(6));
                estado.setText(fila.getString(7));
                // The address view starts as the stored address and is replaced by setLocation
                // with the geocoded street once a fix arrives.
                dir.setText(fila.getString(3));

            } else {
                codclix = null;
                // The "..." text is the marker Localizar checks to refuse locating while no client
                // is loaded.
                nomcli.setText("...");
                direccion.setText("...");
                zona.setText("...");
                Toast.makeText(CensoActivity.this, "No existe Cliente con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }

            bd.close();
            fila.close();
        }
    }

    public void Localizar(View v) {
        // Locating proceeds if either fine or coarse permission is granted; only when both are
        // missing is fine permission requested, with code 1000 handled in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        } else {
            if (!nomcli.getText().toString().equals("...")) {
                Toast.makeText(CensoActivity.this, "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                locationStart();
            } else {
                Toast.makeText(this, "Hay parametros vacios !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void locationStart() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // One listener per screen: a repeated request replaces its registration.
        if (Local == null) Local = new Localizacion();
        Local.setMainActivity(this);
        // With GPS off the location settings screen is opened, but registration below still runs
        // for both providers.
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }

        // Checked again because this method is also reached from onRequestPermissionsResult;
        // returning here leaves no listener registered.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }

        // Zero minimum time and distance ask for every update; both providers feed the same
        // listener, so whichever reports last sets the shown coordinates.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates stop with the screen.
        if (Local != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
    }

    /**
     * Only a grant for request 1000 restarts locating; a denial or an empty result does nothing.
     * Unlike Localizar, this path does not check that a client is loaded.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1000: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationStart();
                }
            }
        }
    }
    public void setLocation(Location loc) {
        // A fix at exactly 0.0 latitude or longitude is not geocoded, though the listener has
        // already shown its coordinates.
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Asks for at most one address; its first line replaces the address in dir. A
                // geocoder I/O failure is only shown as a toast and leaves the coordinates in
                // place.
                List<Address> list = geocoder.getFromLocation(
                        loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    Address DirCalle = list.get(0);
                    dir.setText(DirCalle.getAddressLine(0));
                }
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
    public void Censar(final View view){
        if (codclix == null) {
            Toast.makeText(this, "Hay parametros vacios !", Toast.LENGTH_SHORT).show();
            return;
        }
        // The coordinates saved are whatever the lat and lon views display: a new fix, or the
        // stored values loaded with the client.
        String gpslat = lat.getText().toString();
        String gpslon = lon.getText().toString();
        // Day-month-year with 24-hour time, stored as text in FECGRACENSO in both databases.
        String fecha =new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

        AjerureSQLite db = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase bd;
        bd = db.getWritableDatabase();
        // ConexionBD() is called here for its effect on CONEX; a value of 1 picks the branch that
        // also updates the remote table.
        Main.ConexionBD();
        if(Main.CONEX == 1){
            try{
                ContentValues reg = new ContentValues();
                reg.put("GPS_LATITUD", gpslat);
                reg.put("GPS_LONGITUD", gpslon);
                reg.put("FECGRACENSO", fecha);
                // codclix is concatenated straight into the WHERE clause; it is never null here, as
                // Censar returns first when no client is loaded.
                bd.update("CLIENTES", reg,"CODCLIENTE=" + codclix, null);

                // ConexionBD() is called again to get the object whose prepareStatement runs the
                // same update remotely, with CODCLIENTE bound as a parameter. The local update has
                // already run, so a SQLException here leaves the local row changed and the remote
                // one unchanged.
                PreparedStatement ps = Main.ConexionBD().prepareStatement("UPDATE CLIENTES SET GPS_LATITUD=?, GPS_LONGITUD=?, FECGRACENSO=? WHERE CODCLIENTE=?");
                ps.setString(1, gpslat);
                ps.setString(2, gpslon);
                ps.setString(3, fecha);
                ps.setString(4, codclix);
                ps.execute();
                Toast.makeText(this, "CLIENTE CENSADO", Toast.LENGTH_SHORT).show();

            }catch(SQLException e){
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }else{
            // Any CONEX value other than 1 saves only the local row; the message tells the user it
            // is sent later with an order.
            ContentValues reg = new ContentValues();
            reg.put("GPS_LATITUD", gpslat);
            reg.put("GPS_LONGITUD", gpslon);
            reg.put("FECGRACENSO", fecha);
            bd.update("CLIENTES", reg,"CODCLIENTE=" + codclix, null);
            Toast.makeText(this, "CLIENTE CENSADO INTERNAMENTE, SE ACTUALIZARA AL REALIZAR UN PEDIDO !", Toast.LENGTH_SHORT).show();
        }
        // The local database is closed on both branches.
        bd.close();
    }

    /**
     * Inner, non-static class, so it writes the activity's lat and lon views directly;
     * setMainActivity must run before updates arrive, since onLocationChanged calls setLocation
     * through it.
     */
    public class Localizacion implements LocationListener {
        CensoActivity mainActivity;

        public CensoActivity getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(CensoActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // Este metodo se ejecutara cada vez que el GPS recibe nuevas coordenadas
            // debido a la deteccion de un cambio de ubicacion
            lat.setText("" + loc.getLatitude());
            lon.setText("" + loc.getLongitude());
            this.mainActivity.setLocation(loc);
        }
        @Override
        public void onProviderDisabled(String provider) {
            // Este metodo se ejecutara cuando el GPS sea desactivado
            lat.setText("El GPS está desactivado");
        }
        @Override
        public void onProviderEnabled(String provider) {
            // Este metodo se ejecutara cuando el GPS sea activado
            lat.setText("GPS Activado");
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes are only logged; they never touch the views.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }
    }
}
