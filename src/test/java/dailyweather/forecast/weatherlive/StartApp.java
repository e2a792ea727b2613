/*
 * Walks the first launch under Robolectric with native graphics, one screen at a time. Each
 * activity is built from the Intent its predecessor queued, then show prints its visible text and
 * renders it to a PNG. The order matters: the settings screen starts MainActivity only after Done
 * is clicked, and home is shown only once its temperature text has arrived from the StubServer.
 */
package dailyweather.forecast.weatherlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import weatherstub.StubServer;

/**
 * The start example (README): does the launcher's part under Robolectric with the stand-in
 * server. It launches SplashActivity, lets its timer run, follows each started activity
 * (Activity_Setting, Done, MainActivity), prints what each screen shows and saves a PNG of it
 * under target/screens. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestServer.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show("splash", splash);
            // Advances the paused main looper clock by 2.1 s so the splash's delayed step runs and
            // queues the next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity setting = Robolectric.buildActivity(Activity_Setting.class, next).setup().get();
            show("settings", setting);
            setting.findViewById(R.id.tvDone).performClick();

            next = shadowOf(setting).getNextStartedActivity();
            MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Waits up to 15 s until the home temperature on the visible pager page is non-empty,
            // because the forecast arrives asynchronously.
            TestServer.idleUntil(() -> TestServer.shownText(home, R.id.tv_home_temperature).length() > 0);
            show("home", home);
        } finally {
            server.stop();
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        // Runs pending main looper work so that the printed text and the picture include posted
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(decor);
        // An exact 480 by 800 pixel measure and layout matches the bitmap drawn below; NATIVE
        // graphics mode makes the draw produce real pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with their whole subtree, so only text a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print as well; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
