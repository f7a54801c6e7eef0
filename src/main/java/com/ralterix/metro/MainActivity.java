/*
 * Runs a location gate at launch and passes it every permission answer; the gate decides the
 * region and, once the user is welcomed, calls loadAppContent, which replaces the screen with one
 * centred text view.
 */
package com.ralterix.metro;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The launcher activity. It starts the location gate, hands it the permission answer, and shows
 * the app's content once the gate lets the user in.
 */
public class MainActivity extends Activity {

    private LocationGate gate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gate = new LocationGate(this);
        gate.start();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        // The gate itself ignores answers whose request code is not its own.
        gate.onRequestPermissionsResult(req, perms, grants);
    }

    public void loadAppContent() {
        TextView content = new TextView(this);
        content.setText("HJRT App");
        content.setGravity(Gravity.CENTER);
        setContentView(content);
    }
}
