/*
 * Shows a live camera preview: onCreate makes the activity its SurfaceView's callback,
 * surfaceCreated opens the camera, binds it to the surface and starts previewing, and
 * surfaceDestroyed undoes this. The camera field is set only between those two callbacks.
 */
package vallalin.smart_measure_tools.foradroidapps;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraViewActivity extends Activity implements SurfaceHolder.Callback {

    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);

        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() opens the first back-facing camera.
        camera = Camera.open();
        try {
            // The display must be attached before startPreview; a failure here is only logged, and
            // the preview is started anyway.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("CameraViewActivity", "setPreviewDisplay", e);
        }
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing once the surface is gone frees the camera for other users, and clearing the
        // field marks that none is held.
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
