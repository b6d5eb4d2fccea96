/*
 * Builds the activity with real service binding on, then pumps the main looper and runs each
 * service the screen starts. It stops once ten 100 ms rounds in a row bring no new service. It
 * then walks the visible view tree, printing texts and web page URLs, and draws the decor view
 * into an ARGB bitmap saved as PNG.
 */
package com.mivorio.dev546104.app980555;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (see README): launches the manifest's launcher activity, or the screen that
 * -Dscreen names by its class, prints the texts it shows and saves its window as target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty property selects the launcher intent; otherwise the value names a class
        // relative to the app package, e.g. -Dscreen=X gives <package>.X.
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, context.getPackageName() + "." + screen);
        // The component must be an Activity, or asSubclass throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The host hands each binding a screen makes to the real service the intent names (the
        // player or the cache service), whatever the intent's action.
        System.setProperty("robolectric.bindRealServices", "true");
        List<String> bound = Arrays.asList(AudioService.class.getName(), AudioCacheService.class.getName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The host runs the services the screen starts (an audio screen's playlist manager), until
        // the screen has their answers. Robolectric lists the bindings among them: the bound
        // services run already.
        for (int quiet = 0; quiet < 10; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Bound services are skipped because binding already runs them; building them here
            // would create a second instance.
            if (started != null && !bound.contains(started.getComponent().getClassName())) {
                quiet = 0;
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        print(root);
        // The class's NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        String file = "target/" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    /**
     * Visits depth-first in child order and skips hidden subtrees. A TextView prints only
     * non-empty text, and a WebView prints the last URL it loaded.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
