/*
 * Robolectric tests drive the screens as a user would, by dispatching touch events, feeding
 * accelerometer readings through the shadow sensor manager, answering permission requests and
 * pressing dialog buttons. They then check which activity each action starts, what is shown and
 * what state is left behind. The helpers build those inputs: touch and tap send gestures, tilt and
 * tiltSteady turn an angle into gravity components, and openPopup reaches PopupMenuActivity
 * through the real launcher path. Because calibrateValue is static, setUp resets it before every
 * test.
 */
package vallalin.smart_measure_tools.foradroidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/** Jobs 1 to 5 and 7: the start, the popup menu, calibration, the level meter, the camera view and the menus. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private Sensor accelerometer;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        // The static offset outlives each activity, so a value stored by one test would otherwise
        // carry into the next.
        MainActivity.calibrateValue = 0;
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        // Registering an accelerometer gives the screens under test a sensor to listen to and lets
        // the tests push events to their listeners.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    static void touch(View view, int action) {
        // Down time and event time are both 0 and the point is (10,10); dispatchTouchEvent hands
        // the event to the view's touch listener as a real gesture would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // Idling the main looper runs work posted during the gesture, such as a click, before the
        // caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String classOf(Intent intent) {
        // Works only for explicit intents; an implicit one has no component.
        return intent.getComponent().getClassName();
    }

    /** Accelerometer reading of a device tilted by the given angle from level, in m/s². */
    private void tilt(double degrees) {
        // Gravity of 9.8 is split between y and z, so 30.5° gives y≈4.97 and z≈8.44, with x left
        // at 0.
        float[] values = {0f, (float) (9.8 * Math.sin(Math.toRadians(degrees))), (float) (9.8 * Math.cos(Math.toRadians(degrees)))};
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Feeds the same tilt twice, 100 ms apart by the wall clock, past CalibrateActivity's 80 ms gate. */
    private void tiltSteady(double degrees) throws InterruptedException {
        tilt(degrees);
        Thread.sleep(100);
        tilt(degrees);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private PopupMenuActivity openPopup() {
        // The intent comes from the manifest's launcher entry, so the first assert checks that
        // MainActivity is the app's entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), classOf(launch));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        tap(main.findViewById(R.id.button_menu));
        // Robolectric records started activities instead of running them, so the popup is built by
        // hand from the recorded intent.
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupMenuActivity.class.getName(), classOf(popup));
        return Robolectric.buildActivity(PopupMenuActivity.class, popup).setup().get();
    }

    @Test
    public void launcherMenuButtonOpensPopup() {
        // The asserts inside openPopup carry this test.
        assertNotNull(openPopup());
    }

    @Test
    public void popupButtonsOpenTheirScreens() {
        // buttons and screens are parallel arrays: the button at each index must open the screen
        // at the same index.
        int[] buttons = {R.id.button_calibrate, R.id.button_image, R.id.button_level};
        Class<?>[] screens = {CalibrateActivity.class, ImageActivity.class, LevelMeterActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh popup is opened for each button because each press finishes the popup it was
            // made on.
            PopupMenuActivity popup = openPopup();
            tap(popup.findViewById(buttons[i]));
            assertEquals(screens[i].getName(), classOf(shadowOf(popup).getNextStartedActivity()));
            assertTrue(popup.isFinishing());
        }
        PopupMenuActivity popup = openPopup();
        tap(popup.findViewById(R.id.button_cancel));
        // Cancel only finishes the popup and starts nothing.
        assertNull(shadowOf(popup).getNextStartedActivity());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupButtonDimsWhilePressedAndRestoresOnCancel() {
        ImageView button = openPopup().findViewById(R.id.button_level);
        touch(button, MotionEvent.ACTION_DOWN);
        // ImageView.setColorFilter(int) wraps the colour in a SRC_ATOP filter, so the expected
        // value is built the same way.
        assertEquals(new PorterDuffColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
        touch(button, MotionEvent.ACTION_CANCEL);
        // Cancel leaves a fully transparent filter in place rather than no filter.
        assertEquals(new PorterDuffColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
    }

    @Test
    public void popupCameraOpensCameraViewWhenGranted() {
        // With the permission granted beforehand, no permission request comes before the camera
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PopupMenuActivity popup = openPopup();
        tap(popup.findViewById(R.id.button_camera));
        assertEquals(CameraViewActivity.class.getName(), classOf(shadowOf(popup).getNextStartedActivity()));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupCameraAsksAndReportsRefusal() {
        PopupMenuActivity popup = openPopup();
        tap(popup.findViewById(R.id.button_camera));
        Intent ask = shadowOf(popup).getNextStartedActivity();
        // With no grant, the request itself shows up as the next started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // The popup must still be there to receive the permission result.
        assertFalse(popup.isFinishing());
        // One name and one matching denial, delivered as the request's activity result, reach the
        // popup's permission callback.
        shadowOf(popup).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals("Cannot Open Camera without permission.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(popup).getNextStartedActivity());
    }

    @Test
    public void calibrateCompleteStoresTiltOnOk() throws InterruptedException {
        ActivityController<CalibrateActivity> controller = Robolectric.buildActivity(CalibrateActivity.class).setup();
        // A steady tilt of -4.5° is expected to end up stored as 5 once the dialog's negative
        // button is pressed.
        tiltSteady(-4.5);
        tap(controller.get().findViewById(R.id.button_calibrate_me));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("CALIBRATE  Complete!", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper is drained so that anything the button posted runs before the offset is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, MainActivity.calibrateValue);
        controller.destroy();
        // An empty listener list shows that the screen unregistered from the sensor on destroy.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void calibrateFailsWhenTilted() throws InterruptedException {
        CalibrateActivity activity = Robolectric.buildActivity(CalibrateActivity.class).setup().get();
        // A 6.5° tilt is expected to fail, and closing that dialog leaves the offset at its reset
        // value of 0.
        tiltSteady(6.5);
        tap(activity.findViewById(R.id.button_calibrate_me));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("CALIBRATE Fail!"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, MainActivity.calibrateValue);
    }

    @Test
    public void levelMeterShowsTiltLessCalibration() {
        MainActivity.calibrateValue = 4;
        ActivityController<LevelMeterActivity> controller = Robolectric.buildActivity(LevelMeterActivity.class).setup();
        tilt(30.5);
        // The meter truncates the angle to 30 before subtracting the offset of 4.
        assertEquals("26°", ((TextView) controller.get().findViewById(R.id.level_value)).getText().toString());
        controller.destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void cameraViewPreviewsAndReleasesWithTheSurface() {
        CameraViewActivity activity = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        SurfaceHolder holder = preview.getHolder();
        // The test drives the surface life cycle itself by calling every callback registered on
        // the holder, the activity among them.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // camera is package-visible, so the test reads the very instance the activity opened.
        Camera camera = activity.camera;
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        assertEquals(holder, shadow.getPreviewDisplay());
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Destroying the surface must release the camera.
        assertTrue(shadow.isReleased());
    }

    @Test
    public void calibrateAndPopupMenusInflateSettings() {
        Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(CalibrateActivity.class).setup().get().onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
        menu = new RoboMenu(RuntimeEnvironment.getApplication());
        // The popup inflates the settings item but returns false, which keeps the menu from being
        // shown.
        assertFalse(openPopup().onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}
