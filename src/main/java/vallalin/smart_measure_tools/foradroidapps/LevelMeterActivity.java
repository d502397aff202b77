/*
 * Shows how far the device is tilted from level, minus the calibration offset, as a degree label.
 * onCreate registers an accelerometer listener at the fastest rate and each reading rewrites the
 * label. onDestroy unregisters that same listener, so updates run for the whole life of the
 * activity, not just while it is visible.
 */
package vallalin.smart_measure_tools.foradroidapps;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

public class LevelMeterActivity extends Activity {

    SensorManager sensorManager = null;
    SensorEventListener sensorEventListener;

    TextView levelValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_meter);

        levelValue = (TextView) findViewById(R.id.level_value);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorEventListener = new SensorEventListener() {

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Tilt from level (0 to 90), the angle CalibrateActivity measures from y and z.
                    int angle = (int) Math.toDegrees(Math.atan2(Math.abs(event.values[1]), Math.abs(event.values[2])));
                    // The cast drops the fraction before the offset is subtracted: a 30.5° tilt
                    // (y≈4.97, z≈8.44) gives 30, and an offset of 4 makes the label "26°"; an
                    // offset larger than the angle gives a negative label.
                    levelValue.setText((angle - MainActivity.calibrateValue) + "°");
                }
            }
        };

        sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onDestroy() {
        sensorManager.unregisterListener(sensorEventListener);
        super.onDestroy();
    }
}
