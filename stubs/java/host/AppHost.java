/*
 * Stand-in for the Android device: starts the app's launcher activity (LoginActivity) in
 * Robolectric, the Android host here, beside the SQL Server stand-in (tdsstub.TdsServer on
 * 127.0.0.1:14330), and saves the first screen, with the dialog it shows, as a PNG.
 * Run it as the README says: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valvinix.ajeruremovilrokarpedido.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import tdsstub.TdsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        TdsServer server = new TdsServer(14330);
        server.start();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
            ShadowLooper.idleMainLooper();
            View screen = login.getWindow().getDecorView();
            Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(png);
            screen.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View top = dialog.getWindow().getDecorView();
                // Centred by hand; the dim Android draws behind a dialog is not drawn.
                canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            File out = new File(System.getProperty("screen", "target/first-screen.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                png.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("First screen saved to " + out);
        } finally {
            server.stop();
        }
    }
}
