/*
 * Launcher, not a test: starts the app as a phone does, under Robolectric with the host's part
 * from stubs/ (TestEzTokenApplication presents CleanPhone and KeyStoreStandIn; the gateway setting
 * points at GatewayStandIn on 127.0.0.1): Application -> SplashActivity -> HomeActivity. It prints
 * the home screen's visible texts and draws its window to target/home.png.
 * Run: mvn -B -q test -Dtest=StartApp   (surefire gives it the host's Android-like PATH)
 */
package standin.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.activity.HomeActivity;
import com.telrinia.ooredoo.android.eztoken.activity.SplashActivity;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.gateway.GatewayStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GatewayStandIn gateway = GatewayStandIn.start(0);
        try {
            AppData.getInstance(RuntimeEnvironment.getApplication()).setGatewayURL(gateway.url());

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
            if (!AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null))
                throw new IllegalStateException("the splash screen did not open home: " + AppRun.texts(splash));
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity())
                    .setup().windowFocusChanged(true).get();
            AppRun.until(() -> home.findViewById(com.telrinia.ooredoo.android.eztoken.R.id.account_list) != null);
            AppRun.settle(1000);

            System.out.println("Screen " + home.getClass().getSimpleName() + ": " + AppRun.texts(home));
            View window = home.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window drawn to " + png.getAbsolutePath());
        } finally {
            gateway.stop();
        }
    }
}
