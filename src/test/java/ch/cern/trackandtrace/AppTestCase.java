package ch.cern.trackandtrace;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.BackendRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.LoginResponseViewModelEntity;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.LoginViewModelEntity;

import com.belritra.datacapture.scanner.BarcodeScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.BackendServer;
import stubs.QualiacServer;

/**
 * Runs each test against fresh stand-in servers with the data in stubs/, the app pointed at them
 * through the "ctt.backend.url" setting, and helpers that drive the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String USER = "alice.martin";
    protected static final String PASSWORD = "Parcel-Alice-1";
    protected static final String EMAIL = "alice.martin@example.org";

    protected QualiacServer qualiac;
    protected BackendServer backend;

    @Before
    public void startStandIns() {
        qualiac = new QualiacServer(new File("stubs/java/stubs/qualiac-data.json"));
        qualiac.start(0);
        backend = new BackendServer(new File("stubs/java/stubs/backend-data.json"), qualiac.url());
        backend.start(0);
        System.setProperty("ctt.backend.url", backend.url());
    }

    @After
    public void stopStandIns() {
        System.clearProperty("ctt.backend.url");
        backend.stop();
        qualiac.stop();
    }

    protected static PreferenceManager prefs() {
        return ((Application) RuntimeEnvironment.getApplication()).getPreferenceManager();
    }

    /**
     * Logs in at the backend stand-in through the app's own client and keeps the session as
     * LoginActivity does.
     */
    protected static void logIn(String user, String password) throws Exception {
        LoginViewModelEntity dto = new LoginViewModelEntity();
        dto.setUsername(user);
        dto.setPassword(password);
        LoginResponseViewModelEntity session = new BackendRestBaseClient(prefs()).getApi().login(dto);
        prefs().setJwtToken(session.getSessionToken());
        prefs().setUsername(user);
        prefs().setEmail(session.getEmail());
        prefs().setFullName(session.getName());
    }

    /**
     * Opens the launcher activity as Android does, logged in as USER, and waits for its rows.
     */
    protected static ActivityController<MainSelectionActivity> openMainSelection() throws Exception {
        logIn(USER, PASSWORD);
        ActivityController<MainSelectionActivity> main =
                Robolectric.buildActivity(MainSelectionActivity.class).setup();
        waitUntil("the flows are listed", () -> rowCount(main.get()) > 0);
        return main;
    }

    protected static int rowCount(MainSelectionActivity main) {
        ListView list = main.findViewById(R.id.activity_list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Taps the row with the given title and returns the intent it started.
     */
    protected static Intent tapRow(MainSelectionActivity main, String title) {
        ListView list = main.findViewById(R.id.activity_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.activity_name);
            if (title.contentEquals(name.getText())) {
                row.performClick();
                Intent started = shadowOf(main).getNextStartedActivity();
                assertNotNull("row " + title + " opened nothing", started);
                return started;
            }
        }
        fail("no row " + title);
        return null;
    }

    /**
     * Opens the flow of the given main-selection row as Android would, from the intent it started.
     */
    protected static <T extends Activity> ActivityController<T> openFlow(String title, Class<T> type) throws Exception {
        ActivityController<MainSelectionActivity> main = openMainSelection();
        Intent intent = tapRow(main.get(), title);
        assertTrue(type.getName().equals(intent.getComponent().getClassName()));
        main.pause().stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds; background tasks run on their own threads.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the background tasks started so far have run (they run one after another), then
     * runs what they posted back to the main thread.
     */
    protected static void finishTasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitUntil("the background tasks finish", () -> done.getCount() == 0);
        idle();
    }

    /**
     * The dialog shown last, once it is showing.
     */
    protected static AlertDialog dialog() {
        waitUntil("a dialog shows", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses a button of the dialog shown last (AlertDialog.BUTTON_POSITIVE, ...).
     */
    protected static void press(int button) {
        AlertDialog dialog = dialog();
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Holds a barcode in front of the screen's camera (the scanner stand-in).
     */
    protected static boolean scan(Activity activity, String barcode) {
        ViewGroup pane = activity.findViewById(R.id.camera_preview_container);
        boolean decoded = ((BarcodeScannerView) pane.getChildAt(0)).scan(barcode);
        idle();
        return decoded;
    }

    /**
     * The barcodes of the screen's scanned-barcode list, in the order shown.
     */
    protected static List<String> listedBarcodes(Activity activity) {
        ListView list = activity.findViewById(R.id.scanned_barcode_list);
        List<String> barcodes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            barcodes.add((String) list.getAdapter().getItem(i));
        }
        return barcodes;
    }

    /**
     * The first view of the given type in the tree below root (root included), or null.
     */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Draws a stroke across the pad with the finger.
     */
    protected static void sign(View pad) {
        long down = SystemClock.uptimeMillis();
        float w = pad.getWidth();
        float h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, w * 0.4f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.6f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, w * 0.9f, h * 0.4f, 0));
    }

    /**
     * Types text into a field and presses the keyboard's Done key.
     */
    protected static void type(TextView field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Takes a photo through the device camera: a camera app is made available, the button is
     * tapped, a small JPEG in the given colour is written to the EXTRA_OUTPUT uri the screen asked
     * for, and the camera answers RESULT_OK.
     */
    protected static void takePhoto(Activity activity, View cameraButton, int color) throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (capture.resolveActivity(activity.getPackageManager()) == null) {
            ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
            ShadowPackageManager packages = shadowOf(activity.getPackageManager());
            packages.addActivityIfNotPresent(camera);
            IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(camera, filter);
        }
        // FileProvider keeps the roots it resolved in a static cache, but each test has its own
        // files directory: a root left by an earlier test would refuse this test's photo file.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        cameraButton.performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no camera was started", started);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull("the camera got no EXTRA_OUTPUT", output);
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle();
    }
}
