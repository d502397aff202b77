/*
 * Shows a portrait, full-screen popup window, 80% of the display in each direction, with five
 * image buttons for calibration, camera, image loading, level meter and cancel. Every button uses
 * the same touch handling: a press darkens it, a release clears the tint and acts, and a cancel
 * only clears the tint. Release starts the chosen screen and finishes the popup, except the camera
 * button, which first passes through the runtime permission check. When permission must be asked
 * for, the popup stays open until onRequestPermissionsResult either re-runs the check or shows a
 * toast and closes.
 */
package vallalin.smart_measure_tools.foradroidapps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class PopupMenuActivity extends Activity{

    // button to switch to calibration mode
    ImageView buttonCalibrate ;
    // button to switch to camera view
    ImageView buttonCamera ;
    // button to switch to image loading view
    ImageView buttonImage ;
    // button to switch to level meter
    ImageView buttonLevel ;
    // button to cancel
    ImageView buttonCancel;

    /**
     * Pixel sizes picked from the screen density in onCreate; they stay 0 until onCreate runs.
     */
    int buttonWidth = 0;
    int buttonHeight = 0;

    /**
     * Only forwards to the superclass; no focus-dependent work is done here.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
    }

    // カメラに対するPermission Code
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面の向きを縦に強制
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // フルスクリーン
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before the findViewById calls below, which return null when no content view is
        // set yet.
        setContentView(R.layout.activity_popup_menu);

        // Each id must exist in activity_popup_menu, otherwise the setOnTouchListener calls below
        // fail on a null view.
        buttonCalibrate =  (ImageView)findViewById(R.id.button_calibrate);
        buttonCamera = (ImageView)findViewById(R.id.button_camera);
        buttonImage = (ImageView)findViewById(R.id.button_image);
        buttonLevel = (ImageView)findViewById(R.id.button_level);
        buttonCancel = (ImageView)findViewById(R.id.button_cancel);

        // ディスプレイ情報の取得
        DisplayMetrics dm = new DisplayMetrics();
        // Full display size in pixels, used only to size the popup window below.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density scale times 160 gives the dpi bucket: 1.5 gives 240 (DENSITY_HIGH, 96 px) and
        // 2.0 gives 320 (DENSITY_XHIGH, 192 px). Any other result, including low density (0.75
        // gives 120) or tvdpi (about 213 after the int cast), falls to the final else and gets 288
        // px.
        int value = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        if(value == DisplayMetrics.DENSITY_MEDIUM) {
            buttonWidth = 64;
            buttonHeight = 64;
        }else if (value == DisplayMetrics.DENSITY_HIGH) {
            buttonWidth = 96;
            buttonHeight = 96;
        }else if(value == DisplayMetrics.DENSITY_XHIGH) {
            buttonWidth = 192;
            buttonHeight = 192;
        }else if(value == DisplayMetrics.DENSITY_XXHIGH) {
            buttonWidth = 288;
            buttonHeight = 288;
        }else{
            buttonWidth = 288;
            buttonHeight = 288;
        }

        // 80%大のサイズ
        getWindow().setLayout((int) (deviceWidth * 0.8), (int) (deviceHeight * 0.8));

        // ボタンが押された時
        buttonCalibrate.setOnTouchListener(new View.OnTouchListener(){
            // Alpha 128 black dims the icon while it is held. No bounds check is made on
            // ACTION_UP, so lifting the finger anywhere after a press on this view still
            // navigates, while ACTION_CANCEL only clears the tint.
            public boolean onTouch(View button, MotionEvent event){

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonCalibrate.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonCalibrate.setColorFilter(Color.argb(0, 0, 0, 0));
                        // The new screen is started before finish(), so the popup leaves the back
                        // stack and Back from calibration skips it.
                        startActivity(new Intent(PopupMenuActivity.this, CalibrateActivity.class));
                        finish();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonCalibrate.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                }
                // 他のリスナー（OnClickListener）を呼ばないようにする
                return true;
            }
        });


        // ボタンが押された時
        buttonCamera.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View button, MotionEvent event){

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonCamera.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonCamera.setColorFilter(Color.argb(0, 0, 0, 0));
                        // This may start the camera screen at once or only ask for the permission.
                        // The popup is finished once the camera screen starts or is refused, so that
                        // the permission result still reaches it.
                        toCameraViewWithPermission();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonCamera.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                }
                // 他のリスナー（OnClickListener）を呼ばないようにする
                return true;
            }
        });

        // ボタンが押された時
        buttonImage.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View button, MotionEvent event){

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonImage.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonImage.setColorFilter(Color.argb(0, 0, 0, 0));
                        // Same pattern as calibration: the image screen replaces the popup.
                        startActivity(new Intent(PopupMenuActivity.this, ImageActivity.class));
                        finish();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonImage.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                }
                // 他のリスナー（OnClickListener）を呼ばないようにする
                return true;
            }
        });


        // ボタンが押された時
        buttonLevel.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View button, MotionEvent event){

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonLevel.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonLevel.setColorFilter(Color.argb(0, 0, 0, 0));
                        // Same pattern: the level meter replaces the popup.
                        startActivity(new Intent(PopupMenuActivity.this, LevelMeterActivity.class));
                        finish();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonLevel.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                }
                // 他のリスナー（OnClickListener）を呼ばないようにする
                return true;
            }
        });


        // ボタンが押された時
        buttonCancel.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View button, MotionEvent event){

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonCancel.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonCancel.setColorFilter(Color.argb(0, 0, 0, 0));
                        // Only closes the popup, returning to whatever activity lay beneath it.
                        finish();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonCancel.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                }
                // 他のリスナー（OnClickListener）を呼ばないようにする
                return true;
            }
        });

    }

    // カメラへのアクセスをPermissionに従い切り替え
    private void toCameraViewWithPermission() {

        // Below Android M, camera permission is granted at install time, so the camera screen
        // opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                // 無事に許可された
                startActivity(new Intent(PopupMenuActivity.this, CameraViewActivity.class));
                finish();
            }else{
                // 許可が必要
                String[] permissionRequest = {Manifest.permission.CAMERA};
                // The popup stays open because the answer arrives later in
                // onRequestPermissionsResult with this request code; finishing here would drop it.
                requestPermissions(permissionRequest,CAMERA_PERMISSION_REQUEST_CODE);
            }
        }else{
            startActivity(new Intent(PopupMenuActivity.this, CameraViewActivity.class));
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any other request code are ignored after the superclass call.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE){
            // 結果が空の場合は許可されなかったものとして扱う
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Re-enters the check instead of starting the camera directly; checkSelfPermission
                // now reports granted, so the camera screen starts and the popup finishes.
                toCameraViewWithPermission();
            }else{
                // The toast is shown before finish() and stays visible after the popup closes; the
                // user returns to the screen below.
                Toast.makeText(PopupMenuActivity.this,"Cannot Open Camera without permission.",Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_popup_menu, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // The settings item is consumed with no action taken.
            return true;
        }

        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
