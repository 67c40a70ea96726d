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
 * DIR in the device's gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartRun {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts;

    @Test
    public void run() throws Exception {
        if (System.getProperty("pdfmaker.gallery") != null) {
            Robolectric.setupContentProvider(host.GalleryProvider.class, android.provider.MediaStore.AUTHORITY);
        }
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
            stack.add(Robolectric.buildActivity(cls, intent).setup());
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
                    continue;
                }
                open(next);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).pause().stop().destroy();
                    changed = true;
                }
            }
            if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
            if (!changed && round > 2) return;
            Thread.sleep(150);
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void click(String target) {
        View v = find(root(), target);
        if (v == null && root() != top().getWindow().getDecorView()) v = find(top().getWindow().getDecorView(), target);
        if (v == null) throw new IllegalStateException("nothing to click named " + target);
        v.performClick();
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
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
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
