package com.example.pdfmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.pdfmaker.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start under Robolectric (not a test: run it with the README's start command).
 * -Dsteps="launch;click:Next;...;back;launch" : "launch" starts the manifest's launcher (a later "launch" is a later
 * start of the app), "click:X" taps the view whose text or id name is X, "back" presses back. After each step it
 * prints the screen's class and texts and saves step-N.png under target/screens. -Dpdfmaker.gallery=DIR puts the images of
 * DIR in the device's gallery; -Dpdfmaker.camera=FILE|DIR names the pictures the device's camera shoots (host.HostCamera). The OCR and translation stand-in servers (stubs/host) run for the whole run.
 * -Dpdfmaker.files=DIR puts the files of DIR in the device's Download folder (its PDFs for the PDF tools' file list).
 * -Dpdfmaker.country=CC is the country the app's first start finds on the device (its SIM), in place of the host's US locale.
 * "type:TEXT" puts TEXT in the focused text field (else the first one shown); "background" sends the app to the
 * background and brings its top screen back. A screen started for a result hands its result to the one below
 * (one started with FLAG_ACTIVITY_FORWARD_RESULT hands it on as the screen that started it would).
 * The app's own server's stand-in (stubs/host/AppServer) runs for the whole run. "hold:X" presses X for 10 seconds.
 * "longclick:X" long-presses like "click:X"; "X@ROW" taps X inside the nearest parent of the text ROW that holds an X
 * (e.g. "click:id/moreView@Folder 1"); "ime" sends the focused text field's keyboard action (search, done).
 * The screen is the top window of the top activity: a dialog or popup shown over it, else the activity.
 * "send:ACTION:ENTRY:FILES" is another app sending files to the app (see send).
 * "drag:X1,Y1,X2,Y2" drags a finger on the screen from (X1,Y1) to (X2,Y2), in pixels of the screenshot; "wait:MS"
 * lets background work (recognition, uploads, timers) run for MS milliseconds, opening the screens it starts. "holddrag:X1,Y1,X2,Y2" is a drag that first holds the finger still
 * for a long press (it picks up an item that long-pressing lifts, as in a reorderable grid).
 * An intent for another app (share, e-mail) is printed with what it carries; its files are copied to screens/shared.
 * A screen gets its intent through a Parcel, as the system hands it on (the sender's extras are not shared objects).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartRun {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** A screen started with FLAG_ACTIVITY_FORWARD_RESULT → the intent of the screen that forwarded its result to it. */
    private final java.util.Map<Activity, Intent> forwarded = new java.util.HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts;

    @Test
    public void run() throws Exception {
        if (System.getProperty("pdfmaker.gallery") != null) {
            Robolectric.setupContentProvider(host.GalleryProvider.class, android.provider.MediaStore.AUTHORITY);
        }
        if (System.getProperty("pdfmaker.files") != null) {
            // the device's own files (PDFs the user has): DIR's files go into its Download folder
            File download = new File(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.DIRECTORY_DOWNLOADS);
            download.mkdirs();
            for (File f : new File(System.getProperty("pdfmaker.files")).listFiles()) {
                java.nio.file.Files.copy(f.toPath(), new File(download, f.getName()).toPath());
            }
        }
        if (System.getProperty("pdfmaker.country") != null) {
            com.example.pdfmaker.utils.RichCountryUtils.getInstance().initRichStatus(app, System.getProperty("pdfmaker.country"));
        }
        host.OcrServer.start();
        host.TranslateServer.start();
        host.ConvertServer.start();
        host.AppServer.start();
        // The user allows what the app asks for (camera, storage).
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String steps = System.getProperty("steps", "launch");
        int n = 0;
        for (String raw : steps.split(";")) {
            String step = raw.trim();
            if (step.isEmpty()) continue;
            if (step.equals("launch")) {
                if (n > 0) {
                    // One host process: close every screen and count the start as PdfApplication does.
                    for (ActivityController<? extends Activity> c : stack) c.pause().stop().destroy();
                    stack.clear();
                    SpUtils.setAppLaunchTimeAdded();
                }
                launch();
            } else if (step.equals("back")) {
                top().onBackPressed();
            } else if (step.startsWith("click:")) {
                click(step.substring(6));
            } else if (step.startsWith("longclick:")) {
                if (!target(step.substring(10)).performLongClick()) throw new IllegalStateException("no long press on " + step);
            } else if (step.startsWith("hold:")) {
                View v = target(step.substring(5));
                long t = android.os.SystemClock.uptimeMillis();
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 0, 0, 0));
            } else if (step.equals("ime")) {
                TextView field = (TextView) root().findFocus();
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
            } else if (step.startsWith("wait:")) {
                // the app's timers see the same time pass as its background threads
                for (long ms = Long.parseLong(step.substring(5)); ms > 0; ms -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    Thread.sleep(100);
                    // a screen started meanwhile opens and gets the rest of the wait
                    if (shadowOf(app).peekNextStartedActivity() != null) settle();
                }
            } else if (step.startsWith("drag:") || step.startsWith("holddrag:")) {
                String[] p = step.substring(step.indexOf(':') + 1).split(",");
                float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]), x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
                long t = android.os.SystemClock.uptimeMillis();
                int[] acts = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
                for (int i = 0; i < 4; i++) {
                    float f = Math.min(1f, i / 2f);
                    android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + i * 20, acts[i], x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0);
                    root().dispatchTouchEvent(e);
                    e.recycle();
                    if (i == 0 && step.startsWith("holddrag:")) {
                        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
                    }
                }
            } else if (step.startsWith("type:")) {
                type(step.substring(5));
            } else if (step.startsWith("send:")) {
                send(step.substring(5).split(":", 3));
            } else if (step.equals("background")) {
                for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop();
                shadowOf(Looper.getMainLooper()).idle();
                stack.get(stack.size() - 1).restart();
            }
            settle();
            show(++n, step);
        }
    }

    private void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        open(main);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && top().isResumed()) stack.get(stack.size() - 1).pause(); // covered by the new screen
            Intent forwarder = (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && !stack.isEmpty() ? top().getIntent() : null;
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            if (forwarder != null) forwarded.put(top(), forwarder);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and background work, opens the screens that were started, closes the finished ones. */
    private void settle() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("   (started outside the app: " + next + ")");
                    outside(next);
                    continue;
                }
                open(delivered(next));
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    Activity done = stack.get(i).get();
                    if (i > 0) {
                        try {
                            shadowOf(stack.get(i - 1).get()).receiveResult(forwarded.getOrDefault(done, done.getIntent()), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                        } catch (NullPointerException notForResult) {
                            // started without asking for a result
                        }
                    }
                    stack.remove(i).pause().stop().destroy();
                    changed = true;
                }
            }
            // resumed once when it comes on top, not again while it stays there (a dialog does not pause it)
            if (!stack.isEmpty() && !top().isResumed()) stack.get(stack.size() - 1).resume();
            if (!changed && round > 2) return;
            Thread.sleep(150);
        }
    }

    /**
     * Another app sends FILES (paths split by ",", handed over as content Uris) with ACTION (VIEW, SEND or SEND_MULTIPLE);
     * the app's entries that take them are printed, and the user picks the one named ENTRY.
     */
    private void send(String[] actionEntryFiles) throws Exception {
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        for (String path : actionEntryFiles[2].split(",")) {
            File copy = new File(app.getCacheDir(), new File(path).getName());
            java.nio.file.Files.copy(new File(path).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            uris.add(androidx.core.content.FileProvider.getUriForFile(app, app.getPackageName() + ".provider", copy));
        }
        Intent intent = new Intent("android.intent.action." + actionEntryFiles[0]).setType(app.getContentResolver().getType(uris.get(0)));
        if (actionEntryFiles[0].equals("VIEW")) intent.setDataAndType(uris.get(0), intent.getType());
        else if (actionEntryFiles[0].equals("SEND")) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(intent, 0)) {
            System.out.println("   entry for " + intent.getType() + ": " + r.activityInfo.name + " (" + r.loadLabel(app.getPackageManager()) + ")");
            if (r.activityInfo.name.endsWith("." + actionEntryFiles[1])) {
                intent.setClassName(app, r.activityInfo.targetActivity != null ? r.activityInfo.targetActivity : r.activityInfo.name);
            }
        }
        open(delivered(intent));
    }

    /** The intent as the system hands it to the new screen: through a Parcel, so its extras are copies, not the sender's objects. */
    private Intent delivered(Intent sent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(app.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Prints what an intent for another app carries (a chooser's inner intent) and copies its files next to the screenshots. */
    private void outside(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) intent = inner;
        String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        System.out.println("   sends: " + intent.getAction() + " " + intent.getType() + (to != null ? " to " + String.join(",", to) : ""));
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        Object stream = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
        if (stream instanceof android.net.Uri) uris.add((android.net.Uri) stream);
        if (stream instanceof List) for (Object u : (List<?>) stream) uris.add((android.net.Uri) u);
        File dir = new File(System.getProperty("pdfmaker.screens", "target/screens"), "shared");
        dir.mkdirs();
        for (android.net.Uri uri : uris) {
            File copy = new File(dir, uri.getLastPathSegment());
            try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
                java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("   file: " + uri + " (" + copy.length() + " bytes, copied to " + copy.getPath() + ")");
            } catch (Exception e) {
                System.out.println("   file: " + uri + " cannot be read: " + e);
            }
        }
    }

    private void type(String text) {
        View focused = root().findFocus();
        EditText field = focused instanceof EditText ? (EditText) focused : firstField(root());
        if (field == null) throw new IllegalStateException("no text field to type in");
        field.setText(text);
    }

    private EditText firstField(View v) {
        if (!onScreen(v)) return null;
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = firstField(((ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private View root() {
        View decor = top().getWindow().getDecorView();
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            if (w == decor) break;
            android.content.Context c = w.getContext();
            while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (c == top() && w.isShown()) return w;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // not a dialog left showing by a screen that has finished
        android.content.Context owner = dialog == null ? null : dialog.getContext();
        while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) owner = ((android.content.ContextWrapper) owner).getBaseContext();
        if (dialog != null && dialog.isShowing() && owner == top()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void click(String target) {
        View v = target(target);
        if (!v.isEnabled()) {
            System.out.println("   (" + target + " is not enabled: the tap does nothing)");
            return;
        }
        if (v.isFocusableInTouchMode()) v.requestFocus(); // a tap focuses a text field
        // the row of a list that holds v
        while (!v.isClickable() && v.getParent() instanceof ViewGroup && !(v.getParent() instanceof android.widget.AbsListView)) v = (View) v.getParent();
        if (!v.isClickable() && v.getParent() instanceof android.widget.AbsListView) {
            // an entry of a list (a spinner's drop-down) is picked through its list
            android.widget.AbsListView list = (android.widget.AbsListView) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        } else {
            v.performClick();
        }
    }

    private View target(String target) {
        String[] at = target.split("@", 2);
        View v = find(root(), at.length > 1 ? at[1] : target);
        if (v == null && root() != top().getWindow().getDecorView()) v = find(top().getWindow().getDecorView(), at.length > 1 ? at[1] : target);
        for (View p = v; at.length > 1 && p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            v = find(p, at[0]);
            if (v != null) break;
        }
        if (v == null) throw new IllegalStateException("nothing to click named " + target);
        return v;
    }

    /** Shown and at least partly inside the window (pages of a pager off to the side are not). */
    private static boolean onScreen(View v) {
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    private View find(View v, String target) {
        if (!onScreen(v)) return null;
        if ((v.getId() >>> 24) != 0) {
            try {
                if (target.equals("id/" + v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException ignored) {
                // a view id that is no resource
            }
        }
        if (v instanceof TextView && target.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
            View clickable = v;
            while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof android.widget.AbsListView)) clickable = (View) clickable.getParent();
            return clickable.isClickable() ? clickable : v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), target);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private void texts(View v, StringBuilder out) {
        if (!onScreen(v)) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    private void show(int n, String step) throws Exception {
        View root = root();
        StringBuilder out = new StringBuilder();
        texts(root, out);
        System.out.println("== step " + n + " (" + step + "): " + top().getClass().getName());
        System.out.println("   texts:" + out);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        File dir = new File(System.getProperty("pdfmaker.screens", "target/screens"));
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, "step-" + n + ".png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   screenshot: " + png.getPath());
    }
}
