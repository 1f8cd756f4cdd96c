/*
 * Runs the app's launch path under Robolectric on a 360×640dp xxhdpi screen. It starts the account
 * service and the config server, installs WechatApp into the application, and sets up
 * WelcomeActivity. It then taps agree if that button is visible, waits for the activity
 * WelcomeActivity starts, and builds it from that same intent. Each activity shown is drawn into a
 * bitmap and written as a PNG named after its class.
 */
package com.zentefen.shufa.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.zentefen.shufa.Await;
import com.zentefen.shufa.R;
import com.zentefen.shufa.activities.WelcomeActivity;
import com.zentefen.shufa.stubs.AccountService;
import com.zentefen.shufa.stubs.AppConfigServer;
import com.zentefen.shufa.stubs.WechatApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: Robolectric, the app's host here, starts the app as a phone would, with
 * the stand-ins from stubs/ behind it, and each screen it shows is saved to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both servers stay up until the second activity has been shown; the account service is
        // held only so try-with-resources closes it. A missing remote_h5_url property reaches the
        // config server as an empty string.
        try (AccountService ignored = AccountService.start();
             AppConfigServer config = AppConfigServer.start(System.getProperty("remote_h5_url", ""))) {
            WechatApp.install(app);
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            show(welcome);
            View agree = welcome.findViewById(R.id.btn_agree);
            // With the button hidden no click happens, but the wait below still needs
            // WelcomeActivity to start some activity.
            if (agree.isShown()) agree.performClick();
            // Await.until idles the main looper every few milliseconds and fails after 15 seconds
            // without a started intent.
            Await.until(() -> shadowOf(welcome).peekNextStartedActivity() != null);
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // Building from the intent itself keeps its extras, such as remote_h5_url, so the next
            // activity sees what WelcomeActivity sent.
            show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get());
        }
    }

    private static void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so at xxhdpi (3×) 360×640dp gives a 1080×1920 pixel
        // bitmap; a zero width or height would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on the first run; the result is ignored because the folder may
        // already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // Only layouts containing wv_bz report a last loaded URL; other activities print just
        // their name and file.
        WebView web = activity.findViewById(R.id.wv_bz);
        System.out.println("Showing " + activity.getClass().getSimpleName()
                + (web == null ? "" : ", its WebView loaded " + shadowOf(web).getLastLoadedUrl()) + "; screen: " + file);
    }
}
