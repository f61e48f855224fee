/*
 * Drives the app through its screens in a single JVM. The two servers start first, and the backend
 * URL is set as the system property ctt.backend.url before any activity exists. Then the launcher
 * screen, the login screen it starts, the main selection and one chosen flow screen are each
 * opened, settled and shown in that order. Each step returns early when its input is missing, so
 * the run ends at the last screen it reaches, and the finally block stops both servers either way.
 */
package ch.cern.trackandtrace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.datacapture.scanner.BarcodeScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.BackendServer;
import stubs.QualiacServer;

/**
 * The app's start on its host here, Robolectric (mvn -Pstart test; not part of the tests): starts
 * the stand-in servers from stubs/, points the app at them, launches the manifest's launcher
 * activity as Android does and follows the screens it opens. Each screen that comes up is written
 * to target/screens/ as a PNG and its visible texts are printed.
 *
 * Optional: -Dstart.user and -Dstart.password log in on the Login screen, -Dstart.flow names the
 * main-selection row to open next, -Dstart.scan holds comma-separated barcodes held in front of
 * that screen's camera (the scanner stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * Output folder, relative to the working directory. mkdirs creates it before the first screen
     * is written.
     */
    private final File screens = new File("target/screens");
    /**
     * Count of screens written so far. show increments it first, so the names start at 01.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        QualiacServer qualiac = new QualiacServer(new File("stubs/java/stubs/qualiac-data.json"));
        qualiac.start(0);
        BackendServer backend = new BackendServer(new File("stubs/java/stubs/backend-data.json"), qualiac.url());
        backend.start(0);
        System.setProperty("ctt.backend.url", backend.url());
        screens.mkdirs();
        try {
            String app = RuntimeEnvironment.getApplication().getPackageName();
            // Resolving action MAIN with category LAUNCHER inside this package picks the first
            // screen from the manifest, not from a fixed class.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app);
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            // resolveActivity only reports the activity, so setClassName makes the intent explicit
            // for open to load the class by name.
            launch.setClassName(app, launcher.activityInfo.name);
            ActivityController<? extends Activity> mainScreen = open(launch);
            Activity main = mainScreen.get();

            // The launcher screen has to start the login screen itself. If no activity was
            // started, the run stops after this first screen.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next == null) {
                return;
            }
            // Pausing main does what Android does when another activity comes to the front, so
            // main's onResume runs again later.
            mainScreen.pause();
            Activity login = open(next).get();
            String user = System.getProperty("start.user");
            if (user == null) {
                return;
            }
            ((TextView) login.findViewById(R.id.input_username)).setText(user);
            TextView password = login.findViewById(R.id.login_password_input);
            password.setText(System.getProperty("start.password", ""));
            // Presses the keyboard's Done action on the password field. settle then lets the work
            // this starts finish.
            password.onEditorAction(EditorInfo.IME_ACTION_DONE);
            settle();
            show(login);
            // Only a login screen that is finishing leads on. Otherwise the run ends with the
            // screenshot just taken.
            if (!login.isFinishing()) {
                return;
            }

            // The login's result code is handed to main by hand, since nothing here delivers it
            // automatically. main then resumes as it would after login returns.
            shadowOf(main).receiveResult(next, shadowOf(login).getResultCode(), null);
            mainScreen.resume();
            settle();
            show(main);
            String flow = System.getProperty("start.flow");
            if (flow == null) {
                return;
            }
            ListView rows = main.findViewById(R.id.activity_list);
            // Each row is built fresh with getView and its name compared with start.flow. Every
            // matching row is clicked, and a name that matches no row clicks nothing.
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                if (flow.contentEquals(((TextView) row.findViewById(R.id.activity_name)).getText())) {
                    row.performClick();
                }
            }
            mainScreen.pause();
            // The activity the click started becomes the flow screen.
            Activity screen = open(shadowOf(main).getNextStartedActivity()).get();
            // With start.scan unset, the split yields one empty entry, which isEmpty skips. Empty
            // entries between commas are skipped too, so "a,,b" scans only a and b.
            for (String barcode : System.getProperty("start.scan", "").split(",")) {
                if (!barcode.isEmpty()) {
                    ViewGroup pane = screen.findViewById(R.id.camera_preview_container);
                    System.out.println("scan " + barcode + ": "
                            + (((BarcodeScannerView) pane.getChildAt(0)).scan(barcode) ? "decoded" : "not decoded"));
                    settle();
                    show(screen);
                }
            }
        } finally {
            backend.stop();
            qualiac.stop();
        }
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out
        // before show draws it.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        settle();
        show(screen.get());
        return screen;
    }

    /**
     * Lets the app's background work finish and runs what it posts back; a task may start the
     * next one from the main thread.
     */
    private static void settle() {
        // Three rounds also finish work that was posted by an earlier round. Anything chained
        // deeper stays pending.
        for (int round = 0; round < 3; round++) {
            AppTestCase.finishTasks();
        }
    }

    /**
     * Writes the screen (and a dialog over it) as a PNG and prints its visible texts.
     */
    private void show(Activity activity) throws Exception {
        shown++;
        // A zero-padded index plus the class name, so the third screen, of a class named
        // MainActivity, becomes 03-MainActivity.
        String name = String.format("%02d-%s", shown, activity.getClass().getSimpleName());
        System.out.println("=== screen " + name + ": " + activity.getTitle());
        write(activity.getWindow().getDecorView(), name);
        // getLatestDialog returns the last dialog created anywhere, so it is written only while it
        // is still showing. A dismissed dialog from an earlier screen is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog over it");
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private void write(View root, String name) throws Exception {
        printTexts(root);
        // A view that has not been measured reports size 0, which Bitmap.createBitmap rejects, so
        // the bitmap is at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    -> " + png.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees print
        // nothing and are not walked.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint. Otherwise the transformation is applied, so a
            // password field prints its masked dots and not the typed text.
            CharSequence shownText = text.getText().length() == 0 ? text.getHint()
                    : text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shownText != null && shownText.length() > 0) {
                System.out.println("    " + shownText);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
