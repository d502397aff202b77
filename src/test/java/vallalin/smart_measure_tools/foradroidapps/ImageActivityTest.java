/*
 * Robolectric tests cover ImageActivity, reached through the popup's Image button. A test
 * ContentProvider registered under the media store's authority answers the file path that the
 * gallery import reads and records the file that a save writes, so tests can plant input and
 * inspect output. Permission requests appear as started activities and are answered with grants or
 * denials, and imports arrive as activity results. Touches, wall-clock sleeps and looper time then
 * drive the arrows, the angle label, rotation and saving.
 */
package vallalin.smart_measure_tools.foradroidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vallalin.smart_measure_tools.foradroidapps.AppJobsTest.tap;
import static vallalin.smart_measure_tools.foradroidapps.AppJobsTest.touch;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

/** Job 6: the image screen, opened from the popup menu's Image button and used by touch. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    /** The host's media provider for these tests: answers the DATA path of one file and stores an inserted image in a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The file path that every query returns; a test sets it before the gallery import reads
         * it.
         */
        String path;
        /**
         * The file created by insert and opened by openFile; it stays null until something is
         * saved.
         */
        File saved;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The row holds one value, so the projection must name exactly one column, since
            // MatrixCursor rejects a row of any other length. Every URI gets the same path,
            // whatever its id.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                // The title becomes the temp-file prefix, which File.createTempFile requires to be
                // at least three characters long; an IO failure is rethrown unchecked because
                // insert cannot throw IOException.
                saved = File.createTempFile(values.getAsString(MediaStore.Images.Media.TITLE), ".jpg");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Every inserted item gets id 1 under the given URI.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file that insert created, with the caller's mode string, such as "w",
            // parsed into flags, so insert must run first.
            return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
        }
    }

    private ImageActivity activity;
    private MediaProvider media;

    @Before
    public void openFromPopup() {
        // setupContentProvider registers the provider under MediaStore.AUTHORITY and returns the
        // instance, which is kept so tests can set path and read saved.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), PopupMenuActivity.class);
        PopupMenuActivity popup = Robolectric.buildActivity(PopupMenuActivity.class, launch).setup().get();
        tap(popup.findViewById(R.id.button_image));
        Intent image = shadowOf(popup).getNextStartedActivity();
        activity = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis, running any delayed work, such as animation
        // steps, that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void move(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    private String angleShown() throws InterruptedException {
        // The polling thread posts the angle every 100 ms of wall-clock time.
        Thread.sleep(250);
        // The posted update runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.angle_result)).getText().toString();
    }

    private void grantAsked(Intent ask, String permission) {
        // The grant is recorded before the answer is delivered, so a permission check made while
        // the result is handled sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        answer(ask, permission, PackageManager.PERMISSION_GRANTED);
    }

    private void answer(Intent ask, String permission, int result) {
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // One name and one matching result, delivered as the request's activity result, which
        // Activity turns into its permission callback.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private Bitmap shownBitmap() {
        // Throws ClassCastException if the shown drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_target)).getDrawable()).getBitmap();
    }

    @Test
    public void galleryImportShowsThePickedFile() throws IOException {
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 7×5 PNG, so a shown width of 7 identifies the picked file.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        media.path = file.getPath();
        View target = activity.findViewById(R.id.image_target);
        // Setting a rotation beforehand checks that the import resets it to 0.
        target.setRotation(90);
        tap(activity.findViewById(R.id.button_import_gallery));
        // The import first asks for read access; the pick request follows only after the grant.
        grantAsked(shadowOf(activity).getNextStartedActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3)));
        assertEquals(7, shownBitmap().getWidth());
        assertEquals(0f, target.getRotation(), 0f);
    }

    @Test
    public void cameraImportAsksThenShowsTheCapture() {
        tap(activity.findViewById(R.id.button_import_camera));
        grantAsked(shadowOf(activity).getNextStartedActivity(), Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(9, 4, Bitmap.Config.ARGB_8888);
        // The capture comes back as a 9×4 bitmap in the "data" extra, so a width of 9 proves it is
        // the one shown.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(9, shownBitmap().getWidth());
    }

    @Test
    public void cameraImportRefusedShowsToast() {
        tap(activity.findViewById(R.id.button_import_camera));
        answer(shadowOf(activity).getNextStartedActivity(), Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals("Cannot Open Camera without permission.", ShadowToast.getTextOfLatestToast());
        // After a denial nothing is started, so no capture is requested.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void angleBetweenArrowsFollowsTurning() throws InterruptedException {
        // The label starts at 60 before any arrow is moved.
        assertEquals("60", angleShown());
        View arrow1 = activity.findViewById(R.id.arrow_up1);
        touch(arrow1, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 3; i++) {
            // Three moves at x 20 and y 20 to 22, between press and release, are expected to leave
            // arrow1 at 33° and the label at 63.
            move(arrow1, 20, 20 + i);
        }
        touch(arrow1, MotionEvent.ACTION_UP);
        assertEquals(33f, arrow1.getRotation(), 0f);
        assertEquals("63", angleShown());
        View arrow2 = activity.findViewById(R.id.arrow_up2);
        touch(arrow2, MotionEvent.ACTION_DOWN);
        // A single move on arrow2, with no release, is expected to bring the label to 62.
        move(arrow2, 20, 30);
        assertEquals("62", angleShown());
    }

    @Test
    public void pollingThreadEndsWhenTheScreenIsDestroyed() throws InterruptedException {
        // This snapshot of live threads already holds the polling thread of the activity built in
        // openFromPopup, so that thread is excluded below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<ImageActivity> screen = Robolectric.buildActivity(ImageActivity.class).setup();
        Thread polling = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getClass().getEnclosingClass() == ImageActivity.class)
                .findFirst().get();
        screen.destroy();
        // Waits up to one second for the thread to end after the destroy.
        polling.join(1000);
        assertFalse(polling.isAlive());
    }

    @Test
    public void draggingTheImageMovesBothArrows() {
        View arrow1 = activity.findViewById(R.id.arrow_up1);
        View arrow2 = activity.findViewById(R.id.arrow_up2);
        float x = arrow1.getX();
        float y = arrow1.getY();
        View target = activity.findViewById(R.id.image_target);
        // Pressing at (50,50) and moving to (80,110) is a drag of (30,60), which both arrows are
        // expected to follow.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        move(target, 80, 110);
        // 20 ms of looper time lets the posted position updates run.
        idle(20);
        assertEquals(x + 30, arrow1.getX(), 0.01f);
        assertEquals(y + 60, arrow1.getY(), 0.01f);
        assertEquals(x + 30, arrow2.getX(), 0.01f);
        assertEquals(y + 60, arrow2.getY(), 0.01f);
    }

    @Test
    public void centerMovesBothArrowsToTheMiddle() {
        View arrow1 = activity.findViewById(R.id.arrow_up1);
        View arrow2 = activity.findViewById(R.id.arrow_up2);
        // Starting the arrows below the top edge makes the move to y 0 observable.
        arrow1.setY(40);
        arrow2.setY(40);
        tap(activity.findViewById(R.id.button_center));
        // 1100 ms of looper time covers the move to the middle.
        idle(1100);
        // Integer division happens before widening to float: a width of 301 gives 150.
        float middle = activity.findViewById(R.id.image_preview).getWidth() / 2;
        // A zero width would mean no layout happened, and the position checks below would prove
        // nothing.
        assertTrue(middle > 0);
        assertEquals(middle, arrow1.getX(), 0.01f);
        assertEquals(0f, arrow1.getY(), 0.01f);
        assertEquals(middle, arrow2.getX(), 0.01f);
        assertEquals(0f, arrow2.getY(), 0.01f);
    }

    @Test
    public void rotateButtonsTurnTheImage() {
        View target = activity.findViewById(R.id.image_target);
        tap(activity.findViewById(R.id.button_rotate_left));
        // 400 ms of looper time lets each turn finish before the next press.
        idle(400);
        assertEquals(-90f, target.getRotation(), 0.01f);
        tap(activity.findViewById(R.id.button_rotate_right));
        idle(400);
        tap(activity.findViewById(R.id.button_rotate_right));
        idle(400);
        // One left press gives -90°, and two right presses then pass 0 and reach 90°, so each
        // press is expected to turn 90° in its direction.
        assertEquals(90f, target.getRotation(), 0.01f);
    }

    @Test
    public void saveAsksThenWritesTheScreenAsJpeg() throws IOException {
        tap(activity.findViewById(R.id.button_save));
        grantAsked(shadowOf(activity).getNextStartedActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] jpeg = Files.readAllBytes(media.saved.toPath());
        assertTrue(jpeg.length > 2);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file the provider handed out holds a
        // JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("Image Saved...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRefusedShowsToast() {
        tap(activity.findViewById(R.id.button_save));
        answer(shadowOf(activity).getNextStartedActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals("Cannot save image without permission.", ShadowToast.getTextOfLatestToast());
        // saved still being null means insert was never called, so nothing was written.
        assertNull(media.saved);
    }
}
