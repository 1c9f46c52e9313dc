/*
 * Helpers for driving the app under Robolectric as its host: waiting for the replacement server's
 * answers to come back on the main looper, and following the activities the app starts.
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import java.util.function.BooleanSupplier;

public class Host {

    /**
     * The phone the app runs on: Bluetooth (and BLE) on, SD card mounted, and the system starting the app's
     * content providers and binding its services as Android does (Robolectric does neither itself).
     */
    public static void phone() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        try {
            PackageInfo components = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
            for (ProviderInfo info : components.providers) {
                app.getContentResolver().acquireContentProviderClient(info.authority).close();
            }
            for (ServiceInfo info : components.services) {
                Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
                Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent)
                        .create().get();
                Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        intent.getComponent(), service.onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle(150); // the provider binds the sync service a moment after it starts
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds
     * (answers come from other threads).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            step();
        }
    }

    /** Runs the main looper for a while, for work that ends without a visible sign. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        sleep(10);
    }

    /** Follows the activities started from the given one, up to the last still open. */
    public static Activity currentActivity(Activity activity) {
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent() != null
                        ? next.getComponent().getClassName()
                        : activity.getPackageManager().resolveActivity(next, 0).activityInfo.name)
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return activity;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
