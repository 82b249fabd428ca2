/*
 * Stand-in for the Android system around the app, on Robolectric (the Android host here). It does the
 * system's part and no more: it opens each activity the app starts (and closes the ones it finishes,
 * handing results back), starts and stops the services the app starts and stops, grants the
 * permissions the app asks the user for, lets the clock run so that posted work and broadcasts are
 * delivered, and prints each screen that comes up (activity, visible texts, dialogs, toasts).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class AndroidHost {

    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    /** The back stack, top last, with the request code each was started for (-1: none). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Object> answeredPermissionRequests = new HashSet<>();
    private String lastScreen = "";
    private int toastsSeen;

    /** Prints screens to out; null runs silently. */
    public AndroidHost(PrintStream out) {
        this.out = out;
    }

    /** Opens the launcher activity, as the system does when the user taps the app's icon. */
    public Activity launch(Class<? extends Activity> launcher) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, launcher);
        return open(intent, -1);
    }

    /** Opens an activity for an intent, on top of the current one. */
    public Activity open(Intent intent, int requestCode) {
        ActivityController<? extends Activity> below = top();
        if (below != null) below.pause();
        Class<? extends Activity> cls = activityClass(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        requestCodes.put(controller.get(), requestCode);
        controller.create();
        printScreen(); // its first frame, before any work it posted runs
        controller.start().postCreate(null).resume().visible();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> other : new ArrayList<>(stack)) {
                if (other != controller) close(other);
            }
        } else if (below != null && stack.contains(below)) {
            below.stop();
        }
        return controller.get();
    }

    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** The user presses back on the current activity. */
    public void pressBack() {
        current().onBackPressed();
        step();
    }

    /** Lets the clock run for millis, doing the system's part along the way. */
    public void advance(long millis) {
        for (long t = 0; t < millis; t += 50) step();
    }

    /** Runs until condition holds or timeoutMillis of real time have passed; tells which. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public boolean isServiceRunning(Class<? extends Service> cls) {
        return services.containsKey(new ComponentName(app, cls));
    }

    /** One turn of the system: 50 ms of clock, then whatever the app asked of it meanwhile. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        answerPermissionRequests();
        ShadowActivity.IntentForResult started;
        while (current() != null && (started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            if (PERMISSION_DIALOG.equals(started.intent.getAction())) {
                continue; // answered by answerPermissionRequests
            } else if (started.intent.getComponent() == null) {
                // Another app's screen (a chooser, a browser, settings): the system shows it, not this host.
                print("[system] " + started.intent);
            } else {
                open(started.intent, started.requestCode);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) close(controller);
        }
        // The app stops a service before it starts it again (the two lists don't keep their order).
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService(intent.getComponent());
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> e : new HashMap<>(services).entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) stopService(e.getKey());
        }
        shadowOf(Looper.getMainLooper()).idle();
        printScreen();
    }

    /** Ends every activity and service, as the system does when the process goes. */
    public void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) close(stack.get(i));
        for (ComponentName name : new ArrayList<>(services.keySet())) stopService(name);
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity for " + intent, e);
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        boolean wasTop = controller == top();
        stack.remove(controller);
        Activity activity = controller.get();
        controller.pause().stop().destroy();
        ActivityController<? extends Activity> below = top();
        if (wasTop && below != null) {
            int requestCode = requestCodes.remove(activity);
            if (requestCode >= 0) deliverResult(below.get(), requestCode, activity);
            below.start().resume();
        }
    }

    private void deliverResult(Activity to, int requestCode, Activity from) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(to, requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ServiceController<? extends Service> controller = services.get(intent.getComponent());
        if (controller == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                controller = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service for " + intent, e);
            }
            services.put(intent.getComponent(), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(ComponentName name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    /** The user allows every permission the app asks for. */
    private void answerPermissionRequests() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || !answeredPermissionRequests.add(request)) continue;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            print("  (permissions granted: " + String.join(", ", request.requestedPermissions) + ")");
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private void printScreen() {
        Activity activity = current();
        if (activity == null) return;
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                List<String> dialogTexts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
                texts.add("dialog " + dialogTexts);
            }
        }
        String screen = activity.getClass().getSimpleName() + " " + texts;
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            print("[screen] " + screen);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private void print(String line) {
        if (out != null) out.println(line);
    }
}
