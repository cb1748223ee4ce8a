package palmstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * STAND-IN for the Android system's part in running the app under Robolectric: it plugs in the
 * palm device, starts the launcher activity, brings up each activity the app starts and closes
 * each one that finishes, as the system's activity stack does. Sounds play as short clips, since
 * Robolectric's media player decodes nothing.
 */
public final class AppHost {
    private static final long TIMEOUT_MILLIS = 10_000;
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    private AppHost() {
    }

    /** Starts the app from its launcher, with the palm device attached; returns the screen it opens. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        PalmDevice.attach(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        stack.clear();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return follow();
    }

    /** The activity in front. */
    public static Activity front() {
        return stack.peek().get();
    }

    /**
     * Brings up the next activity the app starts. The one in front goes to the back, or away when
     * it is finishing.
     */
    public static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        idleUntil("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<? extends Activity> current = stack.peek();
        if (current.get().isFinishing()) {
            stack.pop().pause().stop().destroy();
        } else {
            current.pause().stop();
        }
        return start(intent);
    }

    /** Closes the activity in front once it finishes, and brings the one below it back. */
    public static Activity back() {
        idleUntil("the front activity to finish", () -> front().isFinishing());
        stack.pop().pause().stop().destroy();
        return stack.peek().restart().resume().get();
    }

    /** Runs the main looper, as the app's threads post to it, until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil("time to pass", () -> System.currentTimeMillis() >= end);
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> activity =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
            stack.push(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
