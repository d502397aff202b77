/*
 * Shows a picture under two arrow images and reads out the angle between the arrows. The picture
 * comes from a gallery pick or a camera capture, both returned through onActivityResult, and the
 * save button writes a JPEG snapshot of screenLayout to the media store. Dragging the picture
 * moves both arrows together, and dragging one arrow turns it. The static arrow1_rotate and
 * arrow2_rotate fields hold the turn, shared by the touch listeners, the layout listener and a
 * polling thread that redraws the angle ten times a second. On API 23 and later, camera, save and
 * gallery actions first check a runtime permission, and onRequestPermissionsResult resumes the
 * action once it is granted.
 */
package vallalin.smart_measure_tools.foradroidapps;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class ImageActivity extends Activity {
    /**
     * The picture the arrows lie on. Dragging it moves the arrows, and the rotate buttons turn it
     * in 90 degree steps.
     */
    ImageView image_target;
    ImageView arrow1;
    ImageView arrow2;
    ImageView buttonCenter;
    ImageView buttonImport;
    ImageView buttonImportGallery;
    ImageView buttonImportCamera;
    ImageView buttonSave;
    ImageView buttonRotateLeft;
    ImageView buttonRotateRight;
    /**
     * Shows the angle in whole degrees, written only from the UI thread by the polling thread's
     * posted task.
     */
    TextView angleResult;

    /**
     * Size of the image_preview frame, refreshed on each layout pass. It is 0 until the first
     * pass, so centering before then puts the arrows at x 0.
     */
    int frameWidth;
    int frameHeight;
    /**
     * Distance above an arrow's bottom edge of the point it turns around, set in onGlobalLayout
     * from the arrow's measured height.
     */
    float pivotOffset;

    /**
     * dX and dY are the offset from the touch point to arrow1 while the picture is dragged.
     * start_x1, start_y1, start_x2 and start_y2 hold each arrow's last raw touch position, and
     * dx1, dy1, dx2 and dy2 its last movement.
     */
    float dX, dY, dx1, dy1, dx2, dy2, start_x1, start_y1, start_x2, start_y2;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to tell a gallery pick
     * from a camera capture.
     */
    private static int LOAD_IMAGE_COMPLETE = 100;
    private static int CAMERA_COMPLETE = 101;

    /**
     * Permission request codes must differ from each other so onRequestPermissionsResult can tell
     * the camera, save and gallery requests apart.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 800;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 801;
    public static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 802;

    /**
     * The view that saveImage captures, so the saved JPEG holds the picture with the arrows drawn
     * on it.
     */
    LinearLayout screenLayout;

    Handler mHandler = new Handler();

    // The polling thread that onCreate starts and onDestroy interrupts.
    Thread pollingThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window features must be set before setContentView, or the title request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);

        final FrameLayout frame_layout = (FrameLayout) findViewById(R.id.image_preview);
        ViewTreeObserver observer= frame_layout.getViewTreeObserver();
        // Runs on every layout pass, after onCreate has assigned the arrows, so pivots follow the
        // arrows' real measured size.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frameHeight = frame_layout.getHeight();
                frameWidth = frame_layout.getWidth();
                // A fixed proportion of 22 to 581 of the arrow's height. For a measured height of
                // 1162 pixels the offset is 44.
                pivotOffset = 22f*(float) arrow1.getMeasuredHeight()/581f;
                // Reapplies the stored turns, so each layout pass draws the arrows at the angles
                // held in the static fields.
                arrow1.setRotation(arrow1_rotate);
                arrow2.setRotation(arrow2_rotate);
                // Pivot at the horizontal center and pivotOffset above the bottom, so turning
                // swings the arrow around a point near its base.
                arrow1.setPivotX(arrow1.getWidth()/2);
                arrow1.setPivotY(arrow1.getHeight() - pivotOffset);
                arrow2.setPivotX(arrow2.getWidth()/2);
                arrow2.setPivotY(arrow2.getHeight() - pivotOffset);
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int display_height = displayMetrics.heightPixels;
        int display_width = displayMetrics.widthPixels;

        // Each new screen starts the arrows at plus and minus 30 degrees, so the first reading is
        // 60.
        arrow1_rotate = 30;
        arrow2_rotate = -30;
        angleResult = (TextView) findViewById(R.id.angle_result);
        float arrows_scale = .64f;

        arrow1 = (ImageView) findViewById(R.id.arrow_up1);
        arrow1.setScaleX(arrows_scale);
        arrow1.setScaleY(arrows_scale);

        arrow2 = (ImageView) findViewById(R.id.arrow_up2);
        arrow2.setScaleX(arrows_scale);
        arrow2.setScaleY(arrows_scale);

        screenLayout = (LinearLayout) findViewById(R.id.screenLayout);



        // Polls every 100 ms and posts the angle update to the UI thread, since views may only be
        // touched there. The loop ends when this thread is interrupted, which onDestroy does.
        pollingThread = new Thread() {

            @Override
            public void run() {
                try {
                    // Sleeping throws InterruptedException once onDestroy interrupts the thread,
                    // which leaves the loop through the empty catch.
                    while (!isInterrupted()) {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Java's remainder keeps the sign, so each value lies between -359
                                // and 359. For 30 and -30 this gives 30 and -30, and a difference
                                // of 60.
                                int angle_arrow1 = arrow1_rotate%360;
                                int angle_arrow2 = arrow2_rotate%360;
                                int result;
                                if(angle_arrow1 >= angle_arrow2)
                                    result = angle_arrow1 - angle_arrow2;
                                else
                                    result = angle_arrow2 - angle_arrow1;
                                // Takes the smaller of the two angles between the arrows. A
                                // difference of 230 becomes 130.
                                if(result > 180)
                                    result = 360 - result;
                                 // The raw difference can reach 718, and 360 minus it can be
                                 // negative. A difference of 500 gives -140, which abs turns into
                                 // 140.
                                 result = Math.abs(result);
                                angleResult.setText(Integer.toString(result));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        pollingThread.start();


        image_target = (ImageView) findViewById(R.id.image_target);
        // Returning true from each listener keeps the MOVE, UP and CANCEL events of the gesture
        // coming to it after DOWN.
        image_target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Tints both arrows red for the length of the drag. A filter with alpha 0
                        // on UP or CANCEL removes the tint.
                        arrow1.setColorFilter(Color.argb(200, 255, 0, 0));
                        arrow2.setColorFilter(Color.argb(200, 255, 0, 0));
                        // Raw screen coordinates keep the offset steady while the views move. For
                        // an arrow at x 100 touched at raw x 250, dX is -150.
                        dX = arrow1.getX ()- event.getRawX();
                        dY = arrow1.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Touch position plus the stored offset. With dX -150, a finger at raw x
                        // 300 puts arrow1 at x 150.
                        float nX = event.getRawX() + dX;
                        float nY = event.getRawY() + dY;
                        Log.d("Position: getX,getY", nX + "," + nY);
                        // A zero-length animation places the arrow at once on every move event.
                        arrow1.animate()
                                .x(nX)
                                .y(nY)
                                .setDuration(0)
                                .start();
                        // Arrow2 takes arrow1's position, so after a drag both arrows stand at the
                        // same spot, with their bases together.
                        arrow2.animate()
                                .x(nX)
                                .y(nY)
                                .setDuration(0)
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                        arrow1.setColorFilter(Color.argb(0, 0, 0, 0));
                        arrow2.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        arrow1.setColorFilter(Color.argb(0, 0, 0, 0));
                        arrow2.setColorFilter(Color.argb(0, 0, 0, 0));
                        default:
                        break;
                }
                return true;
            }
        });
        // Dragging arrow1 turns it instead of moving it.
        arrow1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        arrow1.setColorFilter(Color.argb(200, 255, 0, 0));
                        // These offsets are replaced on the first MOVE by the per-event change in
                        // position.
                        dx1 = arrow1.getX ()- event.getRawX();
                        dy1 = arrow1.getY() - event.getRawY();
                        Log.d("arrow1:", "ACTION_DOWN");
                        start_x1 = event.getRawX();
                        start_y1 = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Set again before each turn so the pivot stays near the base if the
                        // arrow's size has changed since the last layout pass.
                        arrow1.setPivotX(arrow1.getWidth()/2);
                        arrow1.setPivotY(arrow1.getHeight() - pivotOffset);
                        Log.d("arrow1:", "ACTION_MOVE Raw: " + event.getRawX() + "," + event.getRawY());
                        float end_x1 = event.getRawX();
                        float end_y1 = event.getRawY();
                        // Records the movement since the last event, then moves the start point so
                        // the next event measures only its own step.
                        dx1 = end_x1 - start_x1;
                        dy1 = end_y1 - start_y1;
                        start_x1 = end_x1;
                        start_y1 = end_y1;


                        // Adds one degree per move event, whatever way the finger goes. Twenty
                        // move events turn the arrow by 20 degrees. The polling thread picks up
                        // the new value within 100 ms.
                        arrow1_rotate++;
                        arrow1.setRotation(arrow1_rotate);

                        break;
                    case MotionEvent.ACTION_UP:
                        arrow1.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        arrow1.setColorFilter(Color.argb(0, 0, 0, 0));
                        Log.d("arrow1:", "ACTION_CANCEL");
                        default:
                        break;
                }
                return true;
            }
        });
        // Same turning gesture as arrow1, but it changes arrow2 and arrow2_rotate.
        arrow2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        arrow2.setColorFilter(Color.argb(200, 255, 0, 0));
                        dx2 = arrow2.getX ()- event.getRawX();
                        dy2 = arrow2.getY() - event.getRawY();
                        Log.d("arrow1:", "ACTION_DOWN");
                        start_x2 = event.getRawX();
                        start_y2 = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        arrow2.setPivotX(arrow2.getWidth()/2);
                        arrow2.setPivotY(arrow2.getHeight() - pivotOffset);
                        Log.d("arrow2:", "ACTION_MOVE Raw: " + event.getX() + "," + event.getY());
                        Log.d("Buttom:"," " + arrow2.getX()/2 + "," +  arrow2.getY() );

                        float end_x2 = event.getRawX();
                        float end_y2 = event.getRawY();
                        dx2 = end_x2 - start_x2;
                        dy2 = end_y2 - start_y2;
                        start_x2 = end_x2;
                        start_y2 = end_y2;



                        arrow2_rotate++;
                        arrow2.setRotation(arrow2_rotate);


                        break;
                    case MotionEvent.ACTION_UP:
                        arrow2.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        arrow2.setColorFilter(Color.argb(0, 0, 0, 0));
                        Log.d("arrow1:", "ACTION_CANCEL");
                        default:
                        break;
                }
                return true;
            }
        });
        // Like every button here, it darkens with a half-transparent black filter on DOWN, clears
        // it on UP or CANCEL, and acts only on UP, so a cancelled touch does nothing.
        buttonImportGallery = (ImageView) findViewById(R.id.button_import_gallery);
        buttonImportGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonImportGallery.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonImportGallery.setColorFilter(Color.argb(0, 0, 0, 0));
                        // The picked image is decoded from its file path, which needs the storage
                        // read permission from API 23. Without it, the pick starts once it is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                            break;
                        }
                        // Opens the media store's image list. The choice comes back to
                        // onActivityResult under LOAD_IMAGE_COMPLETE.
                        Intent i = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, LOAD_IMAGE_COMPLETE);

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonImportGallery.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        buttonImportCamera = (ImageView) findViewById(R.id.button_import_camera);
        buttonImportCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonImportCamera.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonImportCamera.setColorFilter(Color.argb(0, 0, 0, 0));
                        // Checks or requests the camera permission before opening the camera.
                        toCameraViewWithPermission();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonImportCamera.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        buttonSave = (ImageView) findViewById(R.id.button_save);
        buttonSave.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonSave.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonSave.setColorFilter(Color.argb(0, 0, 0, 0));
                        // Checks or requests the storage write permission before writing the
                        // snapshot.
                        saveImageWithPermission();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonSave.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        buttonCenter = (ImageView) findViewById(R.id.button_center);
        buttonCenter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonCenter.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonCenter.setColorFilter(Color.argb(0, 0, 0, 0));
                        // Moves each arrow's left edge to the middle of the frame and its top to
                        // the frame's top over one second. Both arrows get the same target.
                        arrow1.animate()
                                .x(frameWidth/2)
                                .y(0)
                                .setDuration(1000)
                                .start();
                        arrow2.animate()
                                .x(frameWidth/2)
                                .y(0)
                                .setDuration(1000)
                                .start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonCenter.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        buttonRotateLeft = (ImageView) findViewById(R.id.button_rotate_left);
        buttonRotateLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonRotateLeft.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonRotateLeft.setColorFilter(Color.argb(0, 0, 0, 0));
                        // Turns the picture by 90 degrees from its current rotation over 300 ms.
                        // onActivityResult sets it back to 0 for each new picture.
                        image_target.animate()
                                .rotationBy(-90)
                                .setDuration(300)
                                .start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonRotateLeft.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        buttonRotateRight = (ImageView) findViewById(R.id.button_rotate_right);
        buttonRotateRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonRotateRight.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonRotateRight.setColorFilter(Color.argb(0, 0, 0, 0));
                        image_target.animate()
                                .rotationBy(90)
                                .setDuration(300)
                                .start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonRotateRight.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }


    /**
     * Static, so the value lives as long as the class does. onCreate sets both fields again each
     * time the screen is built.
     */
    public static int arrow1_rotate = 0;
    public static int arrow2_rotate = 0;

    @Override
    protected void onDestroy() {
        // Ends the polling thread, which would otherwise run on and hold this screen.
        pollingThread.interrupt();
        super.onDestroy();
    }

    /**
     * Below API 23 the camera permission is given at install, so the capture starts without a
     * check.
     */
    private void toCameraViewWithPermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no output location given, the camera app sends back a small bitmap under
                // the "data" extra, which onActivityResult reads.
                startActivityForResult(i, CAMERA_COMPLETE);
            } else {

                String permissionRequest[] = {Manifest.permission.CAMERA};
                // The answer arrives in onRequestPermissionsResult, which calls this method again
                // to launch the camera.
                requestPermissions(permissionRequest, CAMERA_PERMISSION_REQUEST_CODE);
            }
        }else{
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(i, CAMERA_COMPLETE);
        }
    }

    /**
     * Same shape as toCameraViewWithPermission: save at once if allowed or below API 23, else ask
     * and let onRequestPermissionsResult retry.
     */
    private void saveImageWithPermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                saveImage();
            }else{
                String permissionRequest[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissionRequest, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }

        }else{
            saveImage();
        }
    }

    /**
     * Each code resumes its own action only if the first entry was granted. An empty result, as
     * when the dialog is dismissed, counts as a denial and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == CAMERA_PERMISSION_REQUEST_CODE){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Goes back through the check rather than straight to the capture, which then
                // finds the permission granted.
                toCameraViewWithPermission();
            }else{
                Toast.makeText(this, "Cannot Open Camera without permission.", Toast.LENGTH_LONG).show();
            }
        }else{
            if(requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE){
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    saveImageWithPermission();
                }else{
                    Toast.makeText(this, "Cannot save image without permission.", Toast.LENGTH_LONG).show();
                }
            }else if(requestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE){
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Starts the same pick the gallery button makes.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), LOAD_IMAGE_COMPLETE);
                }else{
                    Toast.makeText(this, "Cannot import image without permission.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A null intent, as from a cancelled pick or capture, changes nothing. Any result code other
     * than RESULT_OK is ignored as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null) {
            if (requestCode == LOAD_IMAGE_COMPLETE && resultCode == RESULT_OK) {
                // A new picture starts upright, whatever turns the rotate buttons gave the one
                // before.
                image_target.setRotation(0);
                Uri uriPath = data.getData();

                // Asks for the image's file path column, since decodeFile needs a path rather than
                // a content URI.
                String[] arrFilePath = {MediaStore.Images.Media.DATA};

                // With no cursor, row or path, strPath stays null and decodeFile returns null.
                Cursor cursor = getContentResolver().query(uriPath, arrFilePath, null, null, null);
                String strPath = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(arrFilePath[0]);

                    // The path is read only if there is a first row and the column exists.
                    if (cursor.moveToFirst() && columnIndex >= 0)
                        strPath = cursor.getString(columnIndex);

                    cursor.close();
                }

                image_target.setImageBitmap(BitmapFactory.decodeFile(strPath));
                // The black background fills the parts of the view the picture does not cover.
                image_target.setBackgroundColor(Color.BLACK);
            } else if (requestCode == CAMERA_COMPLETE && resultCode == RESULT_OK) {
                image_target.setRotation(0);
                // Reads the bitmap the camera app put in the "data" extra.
                Bitmap bmp = (Bitmap) data.getExtras().get("data");
                image_target.setImageBitmap(bmp);
                image_target.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * Captures screenLayout as drawn, picture and arrows together, and stores it as a JPEG in the
     * external image collection.
     */
    public void saveImage() {
        // The drawing cache holds the layout's current pixels. Copying it with createBitmap keeps
        // the image after the cache is turned off and freed.
        screenLayout.setDrawingCacheEnabled(true);
        Bitmap screenBitmap = Bitmap.createBitmap(screenLayout.getDrawingCache());
        screenLayout.setDrawingCacheEnabled(false);
        // The current time in milliseconds makes each title different from the ones saved before.
        String fileName = "AngleMeterPRO_" + System.currentTimeMillis();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, fileName);
        // Inserts a new media store row and gets back a URI to write the image bytes to.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        try {
            OutputStream outputStream = getContentResolver().openOutputStream(uri);
            // Quality 100 gives the largest, least lossy JPEG. The result is only logged, and the
            // stream is then closed.
            boolean success = screenBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            Log.e("PictureCallback", "picture successfully compressed at:" + uri + success);
            outputStream.close();
            Toast.makeText(this, "Image Saved...", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "Save Image Error!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
