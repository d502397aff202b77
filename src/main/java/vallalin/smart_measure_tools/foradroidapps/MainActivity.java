/*
 * Shows the start screen and wires its menu image as a press button: pressing dims it, releasing
 * clears the dim and opens PopupMenuActivity, and a cancelled gesture clears the dim without
 * opening anything. It also holds the calibration offset that other screens read and write.
 */
package vallalin.smart_measure_tools.foradroidapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MainActivity extends Activity {

    // Calibration offset in degrees, stored by CalibrateActivity and subtracted by LevelMeterActivity.
    public static int calibrateValue = 0;

    // button to open the popup menu
    ImageView buttonMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        buttonMenu = (ImageView) findViewById(R.id.button_menu);
        buttonMenu.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View button, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Half-transparent black laid over the image shows the press.
                        buttonMenu.setColorFilter(Color.argb(128, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonMenu.setColorFilter(Color.argb(0, 0, 0, 0));
                        startActivity(new Intent(MainActivity.this, PopupMenuActivity.class));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        buttonMenu.setColorFilter(Color.argb(0, 0, 0, 0));
                        break;
                }
                // Returning true consumes every event, ACTION_DOWN included, which keeps the later
                // UP or CANCEL of the same gesture coming to this listener.
                return true;
            }
        });
    }
}
