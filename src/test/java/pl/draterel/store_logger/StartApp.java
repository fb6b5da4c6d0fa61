/*
 * Starts local SMTP and upload servers on ports the system picks, and writes their real ports into
 * the saved settings. Only then does it build StartActivity, so the app starts with those values.
 * A simulated sensor then advertises, and the laid-out decor view is walked for visible text and
 * drawn into a bitmap. The servers are closed in reverse order, even when a step fails.
 */
package pl.draterel.store_logger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pl.draterel.store_logger.activities.StartActivity;
import standin.LbxServer;
import standin.BleSensor;
import unnamed.SettingsManager;

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): runs the app as Android does, under Robolectric (the
 * manifest's Application, then the launcher StartActivity), with the stand-ins running (LBX server, SMTP server,
 * one BLE sensor) and the settings pointing at them; prints the texts on the screen and saves it to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back below with
        // getSmtp().getPort().
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The upload server also binds port 0, and try-with-resources closes it before the finally
        // block stops SMTP.
        try (LbxServer lbx = new LbxServer(0, 0x81, 0x82, 0x85)) {
            SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
            settings.ipLbx = "127.0.0.1";
            settings.portLbx = String.valueOf(lbx.socket.getLocalPort());
            settings.emailServer = "127.0.0.1";
            settings.emailPort = String.valueOf(smtp.getSmtp().getPort());
            // The settings are saved before the activity is built, because the app reads them when
            // it starts.
            settings.save();
            BleSensor sensor = new BleSensor("LB-512", 1, "C0:00:00:00:00:01", "LB-512 1");
            sensor.temperature = 21.5f;
            sensor.humidity = 45f;

            // setup() runs create, start and resume, so the views are measured at the configured
            // size: 360×640 dp at xhdpi's factor of 2, which is 720×1280 px.
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            sensor.advertise();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Under GraphicsMode NATIVE, drawing produces real pixels rather than a blank bitmap.
            root.draw(new Canvas(bitmap));
            // into the build folder (target/), next to test-classes
            File png = new File(new File(StartApp.class.getClassLoader().getResource("robolectric.properties").toURI())
                    .getParentFile().getParentFile(), "start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        } finally {
            smtp.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order and prints each TextView that has text and is
     * shown; isShown also requires every ancestor to be visible.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
