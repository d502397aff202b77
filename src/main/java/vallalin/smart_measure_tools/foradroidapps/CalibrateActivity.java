/*
 * Lets the user record a tilt offset from the accelerometer. The sensor listener turns readings
 * into an angle folded into 0 to 90 degrees and stores it in angleSet at most about every 80 ms.
 * The calibrate button reads angleSet and, only when its magnitude is under 6, copies it into
 * angleChecked and shows the success dialog, whose OK button writes it to
 * MainActivity.calibrateValue; otherwise a failure dialog asks for a horizontal surface. The
 * listener is registered in onCreate and unregistered in onDestroy.
 */
package vallalin.smart_measure_tools.foradroidapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class CalibrateActivity extends Activity {

    SensorManager sensorManager = null;
    SensorEventListener sensorEventListener;

    ImageView buttonCalibrate;

    AlertDialog alertCalibrateComplete = null;
    AlertDialog alertCalibrateFail = null;

    /**
     * Latest angle written by the sensor listener; it stays 0 until a sample has passed the range
     * checks.
     */
    int angleSet;
    // The tilt that passed the level check when the button was pressed.
    int angleChecked;

    /**
     * Start time of the current 80 ms sampling window; 0 means no window is open.
     */
    long lastTimeMillisec = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_calibrate);

        //Dialog Show when Calibrate Finish & Success
        alertCalibrateComplete = new AlertDialog.Builder(CalibrateActivity.this).create();
        alertCalibrateComplete.setMessage("CALIBRATE  Complete!");
        alertCalibrateComplete.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This stores the tilt that was checked when the dialog opened, even if the device
                // has moved since.
                MainActivity.calibrateValue = angleChecked;
                Log.d("calibrateValue: ", "" + angleChecked);
            }
        });

        //Dialog Show when Calibrate Finish & Fail
        alertCalibrateFail = new AlertDialog.Builder(CalibrateActivity.this).create();
        alertCalibrateFail.setMessage("CALIBRATE Fail!\n\nensure push your device on horizontal plane.");
        alertCalibrateFail.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Calibrate", "Button Clicked!");
            }
        });

        buttonCalibrate = (ImageView) findViewById(R.id.button_calibrate_me);
        buttonCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only near-level readings are accepted: angleSet 4 succeeds, while 6 or more
                // fails.
                if (Math.abs(angleSet)<6) {
                    angleChecked = angleSet;
                    alertCalibrateComplete.show();
                } else {
                    alertCalibrateFail.show();
                }
            }
        });

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorEventListener = new SensorEventListener(){

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                    // Dividing by 9.8 expresses each axis in units of g, so the x checks further
                    // down are in g as well.
                    float x = event.values[0]/9.8f;
                    float y = event.values[1]/9.8f;
                    float z = event.values[2]/9.8f;

                    //Calculate value of angle in X and Z (+-90)
                    if (x == 0) x = 0.01f;
                    if (y == 0) y = 0.01f;
                    if (z == 0) z = 0.01f;
                    double anglexz = Math.atan(y / x);
                    // atan returns -pi/2 to pi/2, so the tilt from the y/z ratio lies between -90
                    // and 90 degrees.
                    double anglezy = Math.atan(y / z);

                    //Calibrate timer
                    if (lastTimeMillisec == 0) {
                        lastTimeMillisec = System.currentTimeMillis();
                    }

                    //convert rad to deg   [180º - 0º]
                    if (System.currentTimeMillis()-lastTimeMillisec >= 80) {
                        // Resetting to 0 makes the next event open a fresh window.
                        lastTimeMillisec = 0;
                        // Shifting by 180 gives 90 to 270, and the cast truncates. For example,
                        // y/z = 0.577 gives 30.0 degrees, so angle is 210; the second branch turns
                        // that into 30. y/z = -0.577 gives 150, which the first branch folds to
                        // 180 - 150 = 30.
                        int angle = (int) (180 + radToDeg(anglezy));
                        Log.d("Angle ay: ", "" + y);

                        // Both branches only update angleSet while the x reading is under 9 g in
                        // magnitude.
                        if (angle >= 0 && angle <= 180 && Math.abs(x) < 9) {
                            if (angle > 90) {
                                angle = (180-angle);
                                if (angle < 0) angle = 0;
                            }
                            angleSet = angle;
                        }
                        else if (angle > 180 && Math.abs(x) < 9) {
                            angle -= 180;
                            angle = Math.abs(angle);
                            angleSet = angle;
                        }
                    }
                }
            }

        };

        // The fastest rate delivers events as often as the hardware allows; the timer above limits
        // how often the angle is recomputed.
        sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Converts the atan result from radians to degrees for the angle calculation.
     */
    public double radToDeg(double angle){
        return (angle * 180) / Math.PI;
    }

    /**
     * Converts a whole-number degree value back to radians.
     */
    public double degToRad(int angle){
        return (angle * Math.PI) / 180;
    }

    @Override
    protected void onDestroy() {
        Log.d("CalibrateActivity", "onDestroy");
        // Unregistering stops sensor events from reaching the listener after the activity is gone.
        sensorManager.unregisterListener(sensorEventListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calibrate, menu);
        // Returning false here means Android does not display the inflated menu.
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
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
