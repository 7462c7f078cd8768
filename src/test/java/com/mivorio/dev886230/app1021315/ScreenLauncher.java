package com.mivorio.dev886230.app1021315;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app's screens as Android does, and no more: the MAIN/LAUNCHER activities come from
 * the manifest (through the package manager Robolectric builds from it); each is started from its
 * launcher intent and shown. Prints what the screen shows and saves target/screens/NAME.png.
 * Not a test (the normal run skips it): mvn -q test -Dtest=ScreenLauncher -Dscreen=Audio582365
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void start() throws Exception {
        String wanted = System.getProperty("screen", "");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage("com.mivorio.dev886230.app1021315");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : launchers) {
            String className = info.activityInfo.name;
            String name = className.substring(className.lastIndexOf('.') + 1);
            if (!wanted.isEmpty() && !wanted.equals(name)) continue;
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(className).asSubclass(Activity.class);
            }
            catch (ClassNotFoundException e) {
                System.out.println(name + ": not in the build yet, skipped");
                continue;
            }
            show(name, screen);
        }
    }

    private static <A extends Activity> void show(String name, Class<A> screen) {
        ScreenHarness<A> harness = new ScreenHarness<>(screen);
        try {
            Activity activity = harness.start(ScreenHarness.launchIntent(screen.getName()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            harness.settle();
            // An expandable list comes later, from the PlaylistManager's worker thread
            harness.waitFor("the list", () -> ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null);
            System.out.println("== " + name + ": " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (String row : harness.rows()) System.out.println("  row: " + row);
            System.out.println("  title: " + harness.text(R.id.track_title));
            System.out.println("  " + (harness.visible(R.id.pause) ? "pause" : "play") + " shown, time "
                    + harness.text(R.id.time_current) + " / " + harness.text(R.id.time_total));
            ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
            System.out.println("  shuffle " + (isDimmed(shuffle) ? "off" : "on") + ", repeat "
                    + (shows(repeat, R.drawable.ic_repeat_one_black_24dp) ? "one" : isDimmed(repeat) ? "off" : "all"));
            save(name, activity.getWindow().getDecorView());
        }
        finally {
            harness.finish();
        }
    }

    private static boolean shows(ImageView view, int drawableRes) {
        return view.getDrawable().getConstantState() == view.getResources().getDrawable(drawableRes, null).getConstantState();
    }

    /** Switched-off controls are tinted with the inactive color, which is translucent. */
    private static boolean isDimmed(ImageView view) {
        return view.getColorFilter() instanceof android.graphics.PorterDuffColorFilter
                && (((android.graphics.PorterDuffColorFilter) view.getColorFilter()).getColor() >>> 24) < 0xFF;
    }

    private static void save(String name, View root) {
        File file = new File("target/screens", name + ".png");
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + file);
        }
        catch (Throwable e) {
            System.out.println("  no PNG (" + e + ")");
        }
    }
}
