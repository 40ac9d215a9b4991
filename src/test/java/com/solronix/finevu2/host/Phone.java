package com.solronix.finevu2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.kakao.auth.Session;
import com.solronix.finevu2.LoginManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The phone: starts the app as a phone would (the manifest's launcher activity through the
 * Application), with the stand-in hosts running, and acts as the phone's user on typed commands:
 * screen, tap, type, swipe, drag, back, wait, push, shot, qr, video, gps, acc, reopen, quit. Started activities are created, results handed
 * back and finished activities destroyed, as the system would. Tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class Phone {

    /** One started activity and its place in the back stack. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode = -1;
        Entry caller;
    }

    private final List<Entry> mStack = new ArrayList<>();
    private PrintStream mOut = System.out;
    public Hosts hosts;

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in hosts (unless a test started them first) and the launcher activity. */
    public Phone start() {
        trapExit();
        String tag = System.getProperty("locale");
        if (tag != null && !tag.isEmpty()) {
            language(tag);
        }
        sharedStorage();
        if (hosts == null) {
            hosts = Hosts.start(app());
        }
        backCamera();
        newProcess();
        bindableServices();
        launch(mainIntent(), -1, null);
        settle();
        return this;
    }

    /**
     * A start is a new process, but the tests of a run share one: what the app's process held (the
     * sign-in holder with its context, the Kakao session) starts empty again.
     */
    private static void newProcess() {
        try {
            Field f = LoginManager.class.getDeclaredField("mLoginManager");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Session.getCurrentSession().close();
    }

    /** The user closes the app and opens it again; the hosts keep running. */
    public void reopen() {
        Hosts running = hosts;
        hosts = null;
        stop();
        hosts = running;
        bindableServices();
        launch(mainIntent(), -1, null);
        settle();
    }

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    private static Path sStorage;

    /**
     * The phone's shared storage, mounted, with its media store: one folder for the whole run (the
     * app keeps paths from its first start in static fields), emptied at each start.
     */
    private void sharedStorage() {
        try {
            if (sStorage == null) {
                sStorage = Files.createTempDirectory("phone-storage");
            }
            try (Stream<Path> files = Files.walk(sStorage)) {
                files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(sStorage)).forEach(f -> f.toFile().delete());
            }
        } catch (IOException e) {
            throw new IllegalStateException("no shared storage", e);
        }
        ShadowEnvironment.setExternalStorageDirectory(sStorage);
        ShadowEnvironment.setExternalStoragePublicDirectory(sStorage);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create(android.provider.MediaStore.AUTHORITY).get();
    }

    /** The phone's media store: its videos and pictures. */
    public MediaStoreProvider media;

    /** The manifest's services that hand out a binder, made ready for bindService as the system would. */
    @SuppressWarnings("unchecked")
    private void bindableServices() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) {
                return;
            }
            for (ServiceInfo si : info.services) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
                Intent intent = new Intent(app(), cls);
                ServiceController<? extends Service> c = Robolectric.buildService(cls, intent);
                IBinder binder = c.get().onBind(intent);
                if (binder != null) {
                    c.create();
                    mServices.put(si.name, c);
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), binder);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            mOut.println("! " + e);
        }
    }

    /** Runs the services the app started, as the system would. */
    @SuppressWarnings("unchecked")
    private boolean startedServices() {
        boolean any = false;
        Intent si;
        while ((si = shadowOf(app()).getNextStartedService()) != null) {
            any = true;
            if (si.getComponent() == null) {
                continue;
            }
            try {
                String name = si.getComponent().getClassName();
                ServiceController<? extends Service> c = mServices.get(name);
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), si).create();
                    mServices.put(name, c);
                }
                c.withIntent(si).startCommand(0, mServices.size());
            } catch (ClassNotFoundException e) {
                mOut.println("! no service " + si.getComponent());
            }
        }
        return any;
    }

    /** The manifest's launcher activity, as the home screen starts it. */
    private Intent mainIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        String name = found.isEmpty() ? "com.solronix.finevu2.IntroActivity" : found.get(0).activityInfo.name;
        return main.setComponent(new ComponentName(app(), name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void stop() {
        mGlThreads.clear();
        for (int i = mStack.size() - 1; i >= 0; i--) {
            try {
                mStack.get(i).controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        mStack.clear();
        for (ServiceController<? extends Service> c : mServices.values()) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        mServices.clear();
        if (hosts != null) {
            hosts.stop();
        }
        if (mExitTrapped) {
            System.setSecurityManager(mSecurityBefore);
            mExitTrapped = false;
        }
    }

    // ----- the app's process -----

    /** Thrown in place of System.exit on the app's main thread: the app's process ends. */
    static class ProcessEnd extends SecurityException {
        ProcessEnd(int status) {
            super("System.exit(" + status + ")");
        }
    }

    private SecurityManager mSecurityBefore;
    private boolean mExitTrapped;

    /** On a phone System.exit ends the app's process, not the phone: the host traps it. */
    private void trapExit() {
        final Thread main = Thread.currentThread();
        mSecurityBefore = System.getSecurityManager();
        try {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    if (Thread.currentThread() == main) {
                        throw new ProcessEnd(status);
                    }
                }
            });
            mExitTrapped = true;
        } catch (UnsupportedOperationException | SecurityException e) {
            mOut.println("! System.exit is not trapped: " + e);
        }
    }

    /** Runs the main looper's due work; an exit of the app's process ends its activities. */
    private void runLooper(long ms) {
        try {
            if (ms > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t != null && !(t instanceof ProcessEnd)) {
                t = t.getCause();
            }
            if (t == null) {
                throw e;
            }
            mOut.println("> process ended: " + t.getMessage());
            for (int i = mStack.size() - 1; i >= 0; i--) {
                try {
                    mStack.get(i).controller.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                }
            }
            mStack.clear();
        }
    }

    /** The system fires the alarms that start an activity once their time has come. */
    private boolean dueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        boolean any = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean wallClock = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (a.operation != null && shadowOf(a.operation).isActivityIntent() && a.getTriggerAtMs() <= now) {
                alarms.fireAlarm(a);
                any = true;
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode, Entry caller) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (clearTop(cls, intent)) {
                return;
            }
            Entry top = top();
            Entry e = new Entry();
            e.requestCode = requestCode;
            e.caller = caller;
            e.controller = Robolectric.buildActivity(cls, intent);
            mStack.add(e);
            e.controller.create();
            e.activity = e.controller.get();
            if (!e.activity.isFinishing()) {
                e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            if (top != null && top != e && !top.activity.isFinishing()) {
                top.controller.pause().stop();
            }
        } catch (ClassNotFoundException ex) {
            mOut.println("! no activity " + intent.getComponent());
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP: the activities above a running instance finish; with
     * FLAG_ACTIVITY_SINGLE_TOP that instance gets the intent, else it finishes too and a new one
     * starts. True when the intent went to the running instance.
     */
    private boolean clearTop(Class<? extends Activity> cls, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry e = mStack.get(i);
            if (e.activity.getClass() == cls && !e.activity.isFinishing()) {
                for (int j = mStack.size() - 1; j > i; j--) {
                    mStack.get(j).activity.finish();
                }
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    e.controller.newIntent(intent);
                    return true;
                }
                e.activity.finish();
                return false;
            }
        }
        return false;
    }

    public Entry top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    public Activity activity() {
        Entry t = top();
        return t == null ? null : t.activity;
    }

    /** Runs the main looper, then starts what was started and finishes what was finished, until calm. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            runLooper(0);
            boolean changed = dueAlarms();
            for (Entry e : new ArrayList<>(mStack)) {
                ShadowActivity sa = shadowOf(e.activity);
                ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
                if (asked != null && asked != mAnswered) {
                    // the user allows what the app asks for
                    mAnswered = asked;
                    changed = true;
                    shadowOf(app()).grantPermissions(asked.requestedPermissions);
                    int[] granted = new int[asked.requestedPermissions.length];
                    mOut.println("> allowed: " + String.join(", ", asked.requestedPermissions));
                    e.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                }
            }
            // every start lands in one list; those made for a result also in a second one
            List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
            changed |= startedServices();
            if (hosts != null) {
                hosts.followCameraWifi(app());
                hosts.answerBluetooth();
            }
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                changed = true;
                // the newest activity asked: one started just before may have asked at once
                Entry caller = top();
                if (caller != null) {
                    ShadowActivity.IntentForResult r;
                    while ((r = shadowOf(caller.activity).getNextStartedActivityForResult()) != null) {
                        forResult.add(r);
                    }
                }
                int requestCode = -1;
                for (ShadowActivity.IntentForResult r : forResult) {
                    if (r.intent == next || r.intent.filterEquals(next)) {
                        requestCode = r.requestCode;
                        forResult.remove(r);
                        break;
                    }
                }
                handleStart(caller, next, requestCode);
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Entry e = mStack.get(i);
                if (e.activity.isFinishing() || e.activity.isDestroyed()) {
                    changed = true;
                    finish(e);
                }
            }
            shownMessages();
            if (mStack.isEmpty() && mReopen) {
                mReopen = false;
                changed = true;
                launch(mainIntent(), -1, null);
            }
            if (!changed) {
                if (mStartsPhone) {
                    // a frame: each shown GL view gets its surface, each shown window is drawn
                    glSurfaces();
                    drawWindows();
                }
                return;
            }
        }
    }

    private int mToastsPrinted;
    private final Set<Notification> mNotificationsPrinted = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    /** Prints each toast once as it shows, and each new notification with its title and text. */
    private void shownMessages() {
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (; mToastsPrinted < toasts.size(); mToastsPrinted++) {
            Toast t = toasts.get(mToastsPrinted);
            Object text = ReflectionHelpers.getField(shadowOf(t), "text");
            if (text == null && t.getView() != null) {
                StringBuilder sb = new StringBuilder();
                texts(t.getView(), sb);
                text = sb.toString().trim();
            }
            mOut.println("> toast: " + text);
        }
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (mNotificationsPrinted.add(n)) {
                CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
                mOut.println("> notification: " + (title == null ? "" : title + ": ") + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private void handleStart(Entry from, Intent intent, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // answered with the permission request
        }
        if (intent.getComponent() == null) {
            // an outside app: the dialer, the browser, a share sheet, the settings, the store
            mOut.println("> outside: " + intent.getAction() + " " + intent.getDataString());
            lastOutside = intent;
            if (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
                // the user allows changing system settings there, then opens the app again
                shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
                mReopen = true;
            }
            return;
        }
        launch(intent, requestCode, from);
    }

    public Intent lastOutside;
    private ShadowActivity.PermissionsRequest mAnswered;
    private boolean mReopen;

    private void finish(Entry e) {
        boolean wasTop = e == top();
        mStack.remove(e);
        ShadowActivity sa = shadowOf(e.activity);
        try {
            if (!e.activity.isDestroyed()) {
                e.controller.pause().stop().destroy();
            }
        } catch (RuntimeException ex) {
            mOut.println("! " + ex);
        }
        if (e.caller != null && e.requestCode >= 0 && mStack.contains(e.caller)) {
            shadowOf(e.caller.activity).receiveResult(new Intent(e.activity, e.activity.getClass()),
                    sa.getResultCode(), sa.getResultIntent());
        }
        Entry t = top();
        if (wasTop && t != null && !t.activity.isFinishing()) {
            try {
                t.controller.restart().resume().topActivityResumed(true);
            } catch (RuntimeException ex) {
                mOut.println("! " + ex);
            }
        }
    }

    // ----- what the screen shows -----

    /** The shown windows, bottom first: the activity's, then dialogs and popups. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            Activity a = activity();
            for (View v : new ArrayList<>((List<View>) f.get(global))) {
                if (v.isShown() && belongsToTop(v)) {
                    // the activity's own window lies under its dialogs
                    if (a != null && v == a.getWindow().getDecorView()) {
                        roots.add(0, v);
                    } else {
                        roots.add(v);
                    }
                }
            }
        } catch (ReflectiveOperationException ex) {
            Activity a = activity();
            if (a != null) {
                roots.add(a.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private boolean belongsToTop(View root) {
        Activity a = activity();
        if (a == null) {
            return true;
        }
        if (root == a.getWindow().getDecorView()) {
            return true;
        }
        // a dialog of an activity under the top one is hidden with it
        Context owner = root.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        if (owner instanceof Activity && owner != a && ((Activity) owner).isDestroyed()) {
            return false; // the system removes a closed activity's windows
        }
        for (Entry e : mStack) {
            if (e.activity != a && (root == e.activity.getWindow().getDecorView() || owner == e.activity)) {
                return false;
            }
        }
        return true;
    }

    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = activity();
        sb.append("[").append(a == null ? "-" : a.getClass().getSimpleName()).append("]\n");
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            sb.append(i == roots.size() - 1 ? "== top window\n" : "== window\n");
            dump(roots.get(i), sb, 0);
        }
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        boolean worth = id != null || (text != null && !text.isEmpty()) || v instanceof WebView;
        if (worth) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) {
                sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
            }
            if (v instanceof CompoundButton) {
                sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            }
            if (v instanceof WebView) {
                sb.append(" <").append(shadowOf((WebView) v).getLastLoadedUrl()).append('>');
            }
            if (!v.isEnabled()) {
                sb.append(" (disabled)");
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb, worth ? depth + 1 : depth);
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The first shown view, top window first, whose id name or text is the key; lists are scrolled to find it. */
    public View find(String key) {
        View v = findShown(key);
        for (int round = 0; v == null && round < 2; round++) {
            List<View> roots = windows();
            if (roots.isEmpty() || !scrollLists(roots.get(roots.size() - 1), key)) {
                break;
            }
            v = findShown(key);
        }
        return v;
    }

    /** Scrolls the top window's lists, as a user looking for the key would; true if one was scrolled. */
    private boolean scrollLists(View v, String key) {
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item != null && key.equalsIgnoreCase(String.valueOf(item).trim())) {
                    list.setSelection(i);
                    relayout(list);
                    return true;
                }
            }
            return false;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (scrollLists(g.getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void relayout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    private View findShown(String key) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), key, true);
            if (v == null) {
                v = find(roots.get(i), key, false);
            }
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * The view under the root whose id name or text is the key, among those shown on screen: one
     * in sight first, else one that its scrolling parent brings into sight, as a user scrolls to it,
     * else one below the bottom of the screen (the tests' screen is short); never one on a page
     * beside the screen (a tab or pager page that is not shown).
     */
    private View find(View root, String key, boolean byId) {
        List<View> found = new ArrayList<>();
        collect(root, key, byId, found);
        for (View v : found) {
            if (inSight(v)) {
                return v;
            }
        }
        for (View v : found) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            if (inSight(v)) {
                return v;
            }
        }
        for (View v : found) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            if (at[0] < root.getWidth() && at[0] + Math.max(1, v.getWidth()) > 0) {
                return v;
            }
        }
        return null;
    }

    /** Within the screen and its parents' bounds; a view of no size is judged by its parent. */
    private static boolean inSight(View v) {
        while ((v.getWidth() == 0 || v.getHeight() == 0) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v.getGlobalVisibleRect(new Rect());
    }

    private void collect(View v, String key, boolean byId, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (byId ? key.equals(idName(v))
                : v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), key, byId, found);
            }
        }
    }

    // ----- the user's acts -----

    public boolean tap(String key) {
        View v = find(key);
        if (v == null) {
            mOut.println("! not on screen: " + key);
            return false;
        }
        // the touch goes to the innermost clickable view under the finger, as on a phone
        View target = v;
        while (!(target.isClickable() && target.isEnabled()) && target.getParent() instanceof View
                && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        ViewParent p = target.getParent();
        if (p instanceof AdapterView && !target.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) p;
            int pos = list.getPositionForView(target);
            list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
        } else if (target.isClickable() && target.isEnabled()) {
            target.performClick();
        } else if (!touch(v)) {
            mOut.println("> nothing happens: " + key);
        }
        settle();
        return true;
    }

    /** A finger's tap on the middle of the view, for lists that read touches, not clicks; true if taken. */
    private boolean touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        boolean taken = false;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            taken |= v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        return taken;
    }

    /**
     * A finger on the view: put down at fromX, moved to toX and lifted, x as a fraction of the
     * view's width, at half its height. With fromX == toX it is a touch without a move.
     */
    public boolean drag(String key, float fromX, float toX) {
        View v = find(key);
        if (v == null) {
            mOut.println("! not on screen: " + key);
            return false;
        }
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        float x0 = fromX * v.getWidth();
        float x1 = toX * v.getWidth();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
        settle();
        return true;
    }

    public boolean type(String key, String text) {
        View v = find(key);
        if (!(v instanceof EditText)) {
            mOut.println("! no text field: " + key);
            return false;
        }
        ((EditText) v).setText(text);
        settle();
        return true;
    }

    /** Drags a finger across the view, up (the list moves on), down, left or right, as a user takes about 150 ms. */
    public boolean swipe(String key, String direction) {
        View v = find(key);
        if (v == null) {
            mOut.println("! not on screen: " + key);
            return false;
        }
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        float d = Math.max(200, Math.max(v.getWidth(), v.getHeight()) / 2f);
        float dx = direction.equals("left") ? -d : direction.equals("right") ? d : 0;
        float dy = direction.equals("up") ? -d : direction.equals("down") ? d : 0;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                break;
            }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 165, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
        return true;
    }

    public void back() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && belongsToTop(d.getWindow().getDecorView())) {
                shown.add(d);
            }
        }
        if (!shown.isEmpty()) {
            shown.get(shown.size() - 1).onBackPressed();
        } else if (activity() != null) {
            activity().onBackPressed();
        }
        settle();
    }

    /** Lets ms of the phone's time pass, the hosts answering in real time meanwhile. */
    public void waitMs(long ms) {
        long step = 50;
        for (long done = 0; done < ms; done += step) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                return;
            }
            runLooper(step);
            settle();
        }
    }

    /** Waits until the key is on screen, at most ms. */
    public boolean waitFor(String key, long ms) {
        for (long done = 0; done < ms; done += 50) {
            if (find(key) != null) {
                return true;
            }
            waitMs(50);
        }
        return find(key) != null;
    }

    public void push(Map<String, String> data) {
        hosts.push(app(), data);
        settle();
    }

    // ----- the phone's GL threads -----

    /**
     * Whether this is the start's phone, which draws its shown windows as time passes and runs GL
     * threads; the tests draw (shot) and make the renderer's calls themselves, at the moments they check.
     */
    private boolean mStartsPhone;
    /** The GL views whose GL threads run: from when first shown until the phone stops. */
    private final Set<GLSurfaceView> mGlThreads = ConcurrentHashMap.newKeySet();

    /** Each shown GLSurfaceView with a size gets its GL thread, as once the phone made its surface. */
    private void glSurfaces() {
        List<GLSurfaceView> shown = new ArrayList<>();
        for (View root : windows()) {
            glViews(root, shown);
        }
        for (final GLSurfaceView view : shown) {
            if (mGlThreads.add(view)) {
                Thread t = new Thread(() -> glThread(view), "GLThread");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    private static void glViews(View v, List<GLSurfaceView> found) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof GLSurfaceView && v.getWidth() > 0 && v.getHeight() > 0) {
            found.add((GLSurfaceView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                glViews(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    /**
     * The renderer's calls on the GL thread: the surface is made with the view's size, then frames
     * are drawn, continuously or on each request, until the view leaves its window. (The view's
     * own GL thread runs the queued events; it waits for a surface that Robolectric never makes.)
     */
    private void glThread(GLSurfaceView view) {
        try {
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
            Object lock = ReflectionHelpers.getStaticField(GLSurfaceView.class, "sGLThreadManager");
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            while (mGlThreads.contains(view) && view.isAttachedToWindow()) {
                Object thread = ReflectionHelpers.getField(view, "mGLThread");
                boolean draw;
                synchronized (lock) {
                    draw = view.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY
                            || ReflectionHelpers.<Boolean>getField(thread, "mRequestRender");
                    ReflectionHelpers.setField(thread, "mRequestRender", false);
                }
                if (draw) {
                    renderer.onDrawFrame(null);
                }
                Thread.sleep(33);
            }
        } catch (InterruptedException ignored) {
        } finally {
            mGlThreads.remove(view);
        }
    }

    // ----- the phone's position and language -----

    /** The phone's own position, as its GPS reports it. */
    public void gps(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setAccuracy(5);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    /** The phone's language and region, e.g. ko or ko-KR (a language alone takes its likely region). */
    private static void language(String tag) {
        android.icu.util.ULocale likely = android.icu.util.ULocale.addLikelySubtags(android.icu.util.ULocale.forLanguageTag(tag));
        Locale locale = new Locale(likely.getLanguage(), likely.getCountry());
        Locale.setDefault(locale);
        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
    }

    // ----- the phone's camera -----

    /** One camera, on the back, its sensor turned 90 degrees as phone cameras are. */
    private static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Holds a QR code with this text before the camera for about a second: the camera the top screen opened sends preview frames of it. */
    public boolean showQr(String text) throws WriterException {
        Camera camera = openedCamera();
        if (camera == null) {
            mOut.println("! no camera open");
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        int side = Math.min(w, h) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21: a luminance plane, then interleaved colour samples (grey here)
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, 0, w * h, (byte) 0xff);
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
        int left = (w - side) / 2, top = (h - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * w + left + x] = 0;
                }
            }
        }
        // held before the camera for about a second, a frame each 100 ms, until the screen closes it
        for (int held = 0; held < 10 && camera != null; held++) {
            shadowOf(camera).invokePreviewCallback(frame);
            waitMs(100);
            camera = openedCamera();
        }
        return true;
    }

    private Camera openedCamera() {
        Activity a = activity();
        for (Class<?> c = a == null ? null : a.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == Camera.class) {
                    try {
                        f.setAccessible(true);
                        Camera camera = (Camera) f.get(a);
                        if (camera != null) {
                            return camera;
                        }
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
        return null;
    }

    private Bitmap mFrame;

    /**
     * Draws each shown window, as a phone does each frame: views that move in their draw (a
     * pager's page, a scroller) go on.
     */
    private void drawWindows() {
        for (View v : windows()) {
            if (v.getWidth() > 0 && v.getHeight() > 0) {
                if (mFrame == null || mFrame.getWidth() != v.getWidth() || mFrame.getHeight() != v.getHeight()) {
                    mFrame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                }
                v.draw(new Canvas(mFrame));
            }
        }
    }

    public void shot(String file) throws java.io.IOException {
        List<View> roots = windows();
        if (roots.isEmpty()) {
            return;
        }
        View v = roots.get(roots.size() - 1);
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs one typed command; false on quit. */
    public boolean command(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        String[] words = line.trim().split("\\s+");
        switch (w[0]) {
            case "":
            case "#":
                return true;
            case "screen":
                mOut.print(screen());
                return true;
            case "tap":
                tap(line.trim().substring(4).trim());
                return true;
            case "type":
                type(w[1], w.length > 2 ? w[2] : "");
                return true;
            case "back":
                back();
                return true;
            case "swipe":
                swipe(w[1], w.length > 2 ? w[2] : "up");
                return true;
            case "wait":
                waitMs(Long.parseLong(w[1]));
                return true;
            case "push": {
                Map<String, String> data = new HashMap<>();
                for (String kv : line.trim().substring(4).trim().split("\\s+")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        data.put(kv.substring(0, eq), kv.substring(eq + 1));
                    }
                }
                push(data);
                return true;
            }
            case "shot":
                shot(w[1]);
                return true;
            case "qr":
                showQr(line.trim().substring(2).trim());
                return true;
            case "video":
                media.recordVideo(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), 30);
                settle();
                return true;
            case "drag":
                drag(words[1], Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                return true;
            case "gps":
                gps(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                return true;
            case "reopen":
                reopen();
                return true;
            case "acc":
                if (!hosts.ignition(w.length > 1 && w[1].equals("on"))) {
                    mOut.println("> the ignition is already " + (w.length > 1 ? w[1] : "off"));
                }
                settle();
                return true;
            case "quit":
                return false;
            default:
                mOut.println("! commands: screen, tap <id|text>, type <id> <text>, swipe <id> [up|down|left|right], drag <id> <from> <to>, back, wait <ms>, push k=v..., shot <file.png>, qr <text>, video <name> <width> <height> <seconds>, gps <lat> <lon>, acc on|off, reopen, quit");
                return true;
        }
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("commands");
        BufferedReader in = new BufferedReader(file == null || file.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(file));
        PhoneGeocoder.knowsSeedPlaces();
        mStartsPhone = true;
        start();
        mOut.print(screen());
        try {
            String line;
            while ((line = in.readLine()) != null) {
                mOut.println("$ " + line);
                if (!command(line)) {
                    break;
                }
            }
        } finally {
            stop();
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("commands", args[0]);
        }
        Result r = new JUnitCore().run(Phone.class);
        r.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
