/*
 * Order-history menu screen. Three click handlers open the orders, details and notifications
 * screens. verPdf opens a generated quote PDF from Downloads/MiPdf in an external viewer, passing
 * a FileProvider content URI with read permission granted.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class HistorialPedido extends AppCompatActivity {
    TextView textView;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido);
        textView = (TextView) findViewById(R.id.textView41);
    }

    /**
     * Public methods taking only a View match the signature that android:onClick layout handlers
     * need.
     */
    public void Pedidos(View view) {
        startActivity(new Intent(this, HistorialPedido_Pedido.class));
    }

    public void Detalles(View view) {
        startActivity(new Intent(this, HistorialPedido_Detalle.class));
    }

    public void Notificacion(View view) {
        startActivity(new Intent(this, HistorialPedido_Notificacion.class));
    }

    /**
     * Opens the fixed file "Presupuesto 27.pdf" in the folder where CreatePDF.getRuta writes,
     * launching from the given Activity.
     */
    public void verPdf(Activity a){
        File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "MiPdf" + File.separator + "Presupuesto 27.pdf");//File path
        if (pdfFile.exists()) //Checking if the file exists or not
        {
            // The authority string must match the provider declared for the app, or getUriForFile
            // throws.
            Uri path = FileProvider.getUriForFile(a,"com.valvinix.ajeruremovilrokarpedido.provider",pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            // Without this flag the viewer app could not read the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                a.startActivity(intent); //Staring a new activity to show the file
            }
            catch (ActivityNotFoundException e)
            {
                try {
                    // With no PDF viewer installed, this tries the store listing for a reader; if
                    // no store app exists either, that failure is swallowed and only the toast
                    // below is shown.
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market:details?id=com.adobe.reader"))); //If user don't have pdf reader application
                } catch (ActivityNotFoundException e2) {
                }
                Toast.makeText(a.getApplicationContext(),"No cuentas con una aplicacion para ver el PDF",Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(a.getApplicationContext(),"No se encontro el archivo",Toast.LENGTH_LONG).show();
        }
    }
}
