package main.java.com.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.zywx.wbpalmstar.engine.EBrowserView;

/**
 * The start: does the engine's part, with Robolectric standing in for the device.
 * mvn -B test -Dtest=Example -Dcalls='[["method","param", ...], ...]'
 * sets external storage to target/sdcard, creates the plug-in on an activity with an EBrowserView,
 * calls each method with the rest of its entry as the String[], and prints the callbacks that the
 * page got and each activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static Activity activity;
    static final List<String> callbacks = new ArrayList<>();

    static UexAnDemo start() {
        activity = Robolectric.setupActivity(Activity.class);
        callbacks.clear();
        EBrowserView view = new EBrowserView(activity) {
            @Override
            public void loadUrl(String url) { // what the page gets
                callbacks.add(url);
                super.loadUrl(url);
            }
        };
        return new UexAnDemo(activity, view);
    }

    /** Calls the method as the engine does, then waits for the threads that it started. */
    static void call(UexAnDemo plugin, String method, String... parm) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        UexAnDemo.class.getMethod(method, String[].class).invoke(plugin, (Object) parm);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
        System.out.println("external storage: " + Environment.getExternalStorageDirectory());
        UexAnDemo plugin = start();
        for (String[] entry : new Gson().fromJson(System.getProperty("calls", "[]"), String[][].class)) {
            String toast = plugin.showToast;
            try {
                call(plugin, entry[0], Arrays.copyOfRange(entry, 1, entry.length));
            } catch (InvocationTargetException e) {
                System.out.println(entry[0] + ": threw " + e.getCause());
            }
            System.out.println(entry[0] + ": callbacks " + callbacks);
            callbacks.clear();
            if (!Objects.equals(toast, plugin.showToast)) {
                System.out.println("  showToast = \"" + plugin.showToast + "\"");
            }
            for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
                print("  started ", intent);
            }
        }
    }

    private static void print(String prefix, Intent intent) {
        System.out.println(prefix + "action=" + intent.getAction() + " type=" + intent.getType()
                + " component=" + intent.getComponent() + " data=" + intent.getData() + " extras=" + intent.getExtras());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            print("    chooser of: ", inner);
        }
    }
}
