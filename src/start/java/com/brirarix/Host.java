package com.brirarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirarix.stubs.Stubs;

import dalvik.system.CloseGuard;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here: it does what Android and the other apps on a device do for the app, under
 * Robolectric. It brings up the stand-in servers, launches the activity that the manifest's
 * MAIN/LAUNCHER filter names, starts the activities and services the app asks for, and hands back
 * what another app would: a scanned code, a photo, the browser's return, a permission answer.
 * screen() tells what the screen shows; act() takes one action a line. Start runs it from standard
 * input; the tests drive it the same way.
 */
public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** The activities, top first, as Android's task keeps them. */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** What the app last handed to another app, waiting for its answer. */
    Intent handed;
    private final List<String> news = new ArrayList<>();
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    private int toasts = 0, photos = 0, services = 0;

    public Host() {
        Stubs.start();
        Stubs.reset();
        // The app leaves database sessions and cursors open; the screen is easier to read without
        // a report for each.
        CloseGuard.setEnabled(false);
        // A new process: no vehicle download is left over from an earlier run in this JVM.
        try {
            Field task = MainActivity.class.getDeclaredField("__dlvehiclestask");
            task.setAccessible(true);
            task.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A barcode scanner app is installed, as IntentIntegrator looks for one.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        // The device's media provider, which Android asks to scan a file handed to another app
        // (an app targeting an SDK below 30 hands file Uris). This one answers with the file itself.
        ContentProvider media = new ContentProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return out;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    /** Starts the app as the launcher does. */
    public Host launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void start(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (r != null && r.activityInfo.packageName.equals(app.getPackageName()))
                c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        }
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            handed = intent;
            news.add("handed to another app: " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : ""));
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            if (!stack.isEmpty()) stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, moving its clock on, while background work goes on, and does what
     * Android does with the activities and services the app started or finished.
     */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The display: drawing runs the views' animations, such as the drawer's slide.
        if (top() != null) top().getWindow().getDecorView().draw(frame);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) start(started);
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().start().resume();
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(cls, started).create().startCommand(0, ++services);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets the app work until what the screen shows stays the same for a while and no AsyncTask
     * is left running.
     */
    public Host settle() {
        String last = "";
        long end = System.currentTimeMillis() + 20000, quiet = 0;
        while (System.currentTimeMillis() < end) {
            step();
            String now = view();
            if (!now.equals(last)) {
                last = now;
                quiet = System.currentTimeMillis() + 400;
            } else if (System.currentTimeMillis() > quiet && idle()) break;
        }
        return this;
    }

    private static boolean idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Lets the app work until the screen shows the text, for at most 20 seconds. */
    public Host until(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (!view().contains(text) && System.currentTimeMillis() < end) step();
        return settle();
    }

    /** What the screen shows now, with what came up since the last call: toasts, handed intents. */
    public String screen() {
        StringBuilder out = new StringBuilder(view());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (String line : news) out.append(line).append('\n');
        news.clear();
        return out.toString();
    }

    private String view() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            views(top.getWindow().getDecorView(), out, "");
            Menu menu = menu(top);
            if (menu != null && menu.size() > 0) {
                out.append("menu:");
                for (int i = 0; i < menu.size(); i++)
                    if (menu.getItem(i).isVisible()) out.append(" [").append(menu.getItem(i).getTitle()).append(']');
                out.append('\n');
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out, "  ");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            CharSequence sub = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (sub != null) out.append(" (").append(sub).append(')');
            out.append('\n');
        }
        return out.toString();
    }

    private Menu menu(Activity activity) {
        View toolbar = activity.findViewById(R.id.toolbar);
        return toolbar instanceof Toolbar ? ((Toolbar) toolbar).getMenu() : null;
    }

    private void views(View v, StringBuilder out, String indent) {
        if (!v.isShown()) return;
        String id = name(v);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = label(t);
            if (v instanceof Checkable && ((Checkable) v).isChecked()) text = "(checked) " + text;
            if (!text.isEmpty() || id != null)
                out.append(indent).append(id == null ? "" : "[" + id + "] ").append(text.replace("\n", "\\n")).append('\n');
        } else if (v instanceof ImageView && id != null) {
            out.append(indent).append('[').append(id).append("] (image)\n");
        } else if (v instanceof ProgressBar && id != null) {
            out.append(indent).append('[').append(id).append("] (progress)\n");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out, indent);
    }

    /** A field shows its hint while empty; a control with no text shows "". */
    private static String label(TextView t) {
        String text = t.getText().toString();
        if (text.isEmpty() && t.getHint() != null && t instanceof EditText) return "(" + t.getHint() + ")";
        if (text.isEmpty() && t.hasOnClickListeners()) return "\"\"";
        return text;
    }

    private String name(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * One action, as a line: tap TEXT|ID, type ID TEXT, menu TITLE, back, key menu, scan CODE,
     * photo, cancel, grant, deny, open URL, notification, recreate, wait. Returns false for an unknown one.
     */
    public boolean act(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        Activity top = top();
        switch (words[0]) {
            case "tap":
                tap(arg);
                break;
            case "type":
                String[] idtext = arg.split("\\s+", 2);
                EditText field = (EditText) find(idtext[0]);
                if (field == null) throw new IllegalArgumentException("no field " + idtext[0]);
                field.setText(idtext.length > 1 ? idtext[1] : "");
                break;
            case "menu":
                Menu menu = menu(top);
                MenuItem chosen = null;
                for (int i = 0; menu != null && i < menu.size(); i++)
                    if (menu.getItem(i).getTitle().toString().equals(arg)) chosen = menu.getItem(i);
                if (chosen == null) throw new IllegalArgumentException("no menu item " + arg);
                ((MenuBuilder) menu).performItemAction(chosen, 0);
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.cancel();
                else top.onBackPressed();
                break;
            case "key":
                top.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_MENU));
                break;
            case "scan":
                answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
                break;
            case "photo":
                photo();
                break;
            case "cancel":
                answer(Activity.RESULT_CANCELED, null);
                break;
            case "grant":
            case "deny":
                String[] permissions = shadowOf(top).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[permissions.length];
                if (words[0].equals("grant")) shadowOf(app).grantPermissions(permissions);
                else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                top.onRequestPermissionsResult(shadowOf(top).getLastRequestedPermission().requestCode, permissions, results);
                break;
            case "open":
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "notification":
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> all = shadowOf(nm).getAllNotifications();
                // The upload runs off the main looper: wait, as until does, for a notification that opens something.
                for (long end = System.currentTimeMillis() + 20000; (all.isEmpty() || all.get(all.size() - 1).contentIntent == null)
                        && System.currentTimeMillis() < end; all = shadowOf(nm).getAllNotifications()) step();
                start(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent());
                break;
            case "recreate":
                stack.peek().recreate();
                break;
            case "wait":
                break;
            default:
                return false;
        }
        settle();
        return true;
    }

    /** Taps the shown view whose text or id is the given one, in the dialog if one is up. */
    public void tap(String what) {
        View v = find(what);
        if (v == null) throw new IllegalArgumentException("nothing shows " + what);
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    /** The shown view with that text or id; a list is scrolled down to it, as a user would. */
    private View find(String what) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View found = find(root, what);
        for (AbsListView list : lists(root, new ArrayList<AbsListView>())) {
            while (found == null && list.canScrollList(1)) {
                list.scrollListBy(list.getHeight() / 2);
                found = find(root, what);
            }
        }
        return found;
    }

    private List<AbsListView> lists(View v, List<AbsListView> out) {
        if (v instanceof AbsListView && v.isShown()) out.add((AbsListView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private View find(View v, String what) {
        if (!v.isShown()) return null;
        if (what.equals(name(v)) || (v instanceof TextView && label((TextView) v).equals(what))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }

    /** The other app answers what it was handed. */
    private void answer(int result, Intent data) {
        if (handed == null) throw new IllegalStateException("nothing was handed to another app");
        shadowOf(top()).receiveResult(handed, result, data);
        handed = null;
    }

    /** The camera app writes a photo into the file it was handed and reports success. */
    private void photo() {
        Uri output = handed.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(photos++ % 2 == 0 ? java.awt.Color.BLUE : java.awt.Color.RED);
        g.fillRect(0, 0, 640, 480);
        try {
            ImageIO.write(image, "png", new File(output.getPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        answer(Activity.RESULT_OK, null);
    }
}
