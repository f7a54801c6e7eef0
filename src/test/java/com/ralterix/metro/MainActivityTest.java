/*
 * Drives MainActivity under Robolectric through each path of the location gate: permission request
 * and denial, cached and live fixes, the 10-second fix timeout, provider failure, and the region
 * verdict from geocoder or coordinates. Every test first sets grants, cached fixes and the
 * geocoder answer, then launches through the package's launch intent. It then waits in shown() for
 * the gate's non-cancelable dialog, because the verdict arrives from a worker thread. The static
 * geocoder answer is shared by all tests and reset in setUp to an empty list, so by default no
 * address is found and the coordinates alone decide.
 */
package com.ralterix.metro;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceGeocoder.class)
public class MainActivityTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Dialog titles the gate shows; the tests tell outcomes apart only by these titles.
     */
    private static final String WELCOME = "欢迎使用 HJRT App";
    private static final String REFUSED = "地区限制";
    private static final String DENIED = "需要位置权限";
    private static final String NO_FIX = "无法获取定位";

    /**
     * Test-only stand-in for the device's geocoding service: answers the address list a test sets,
     * or throws when it is null.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so a value set before launch reaches the Geocoder the gate uses; null makes
         * every lookup throw, which the gate must treat like an empty result.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            if (answer == null) throw new IOException("geocoding service unavailable");
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        DeviceGeocoder.answer = new ArrayList<>();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void launcherStartsGateThroughWelcomeToContent() throws Exception {
        // Granting only FINE is enough to skip the permission request, and a cached GPS fix inside
        // the accepted area lets the check finish without live updates.
        shadowOf(app).grantPermissions(FINE);
        locations.setLastKnownLocation(GPS_PROVIDER, fix(39.9, 116.4));
        MainActivity act = launch();

        AlertDialog welcome = shown();
        assertEquals(WELCOME, shadowOf(welcome).getTitle());
        press(welcome, BUTTON_POSITIVE);
        ViewGroup content = act.findViewById(android.R.id.content);
        assertEquals("HJRT App", ((TextView) content.getChildAt(0)).getText().toString());
        // Acceptance is remembered under region_ok in this preferences file; the refusal test
        // checks that the key is never written.
        assertTrue(app.getSharedPreferences("hjrt_location_gate", Context.MODE_PRIVATE)
                .getBoolean("region_ok", false));
    }

    @Test
    public void asksForPermissionAndRunsCheckOnceGranted() throws Exception {
        locations.setLastKnownLocation(GPS_PROVIDER, fix(39.9, 116.4));
        MainActivity act = launch();
        // With no grant the gate asks for both permissions under request code 1001 and shows
        // nothing yet.
        PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE}, asked.requestedPermissions);
        assertEquals(1001, asked.requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An answer carrying another request code is ignored, even though it denies.
        act.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(FINE, COARSE);
        act.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(WELCOME, shadowOf(shown()).getTitle());
    }

    @Test
    public void deniedDialogExitsOrOpensSettings() throws Exception {
        MainActivity act = launch();
        // A single denied entry is enough for the denied dialog even when the other permission is
        // granted.
        act.onRequestPermissionsResult(1001, new String[]{FINE, COARSE}, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        AlertDialog denied = shown();
        assertEquals(DENIED, shadowOf(denied).getTitle());
        press(denied, BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());

        act = launch();
        // Empty arrays also count as denial.
        act.onRequestPermissionsResult(1001, new String[0], new int[0]);
        denied = shown();
        assertEquals(DENIED, shadowOf(denied).getTitle());
        // The positive button opens this app's details page in system settings and still finishes
        // the activity.
        press(denied, BUTTON_POSITIVE);
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ralterix.metro", settings.getDataString());
        assertTrue(act.isFinishing());
    }

    @Test
    public void liveFixTimesOutThenRetryWins() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        // With no cached fix the gate registers one listener with each provider and arms a
        // 10-second timeout.
        launch();
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
        // At 9.5 s nothing has shown; the further 0.5 s reaches the 10 s limit, when the no-fix
        // dialog appears and both listeners are removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog timeout = shown();
        assertEquals(NO_FIX, shadowOf(timeout).getTitle());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // Retry registers the listeners again and restarts the wait.
        press(timeout, BUTTON_POSITIVE);
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
        locations.simulateLocation(fix(39.9, 116.4));
        AlertDialog welcome = shown();
        assertEquals(WELCOME, shadowOf(welcome).getTitle());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // Duration.ZERO here means nothing is left queued on the main looper, so the first fix
        // cancelled the timeout; idling past 10 s then confirms no late dialog replaces the
        // welcome.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingBeforeTheVerdictShowsNoDialog() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        // finish() before any verdict must remove the listeners and cancel the timeout, so idling
        // past 10 s shows nothing.
        launch().finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        launch().finish();
        // A fix arriving after finish starts the check on a worker thread; about 500 ms of idling
        // gives its result time to post, and still no dialog may appear.
        locations.simulateLocation(fix(39.9, 116.4));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A device with neither provider, where every request for updates is refused. */
    @Implements(LocationManager.class)
    public static class NoProviders extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long time, float distance,
                                              LocationListener listener, Looper looper) {
            throw new IllegalArgumentException("provider doesn't exist: " + provider);
        }
    }

    @Test
    @Config(shadows = NoProviders.class)
    public void noProviderShowsTimeoutAtOnceAndExitFinishes() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        MainActivity act = launch();
        // With every registration failing, the gate shows the no-fix dialog at once instead of
        // waiting 10 s.
        AlertDialog timeout = shown();
        assertEquals(NO_FIX, shadowOf(timeout).getTitle());
        press(timeout, BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());
    }

    @Test
    public void foreignCountryIsRefusedAndNotStored() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(39.9, 116.4));
        // The cached fix lies inside the accepted area, but a JP country code from the geocoder
        // still refuses, and the refusal's positive button closes the app.
        DeviceGeocoder.answer = Collections.singletonList(address("JP", "東京都"));
        MainActivity act = launch();
        AlertDialog refused = shown();
        assertEquals(REFUSED, shadowOf(refused).getTitle());
        press(refused, BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
        assertFalse(app.getSharedPreferences("hjrt_location_gate", Context.MODE_PRIVATE).contains("region_ok"));
    }

    @Test
    public void geocoderAnswerWinsOverTheBox() throws Exception {
        // CN with any of these admin areas is refused even at Beijing coordinates.
        for (String admin : new String[]{"香港特别行政区", "澳门特别行政区", "台湾省", "Hong Kong", "Macau", "Taiwan"}) {
            DeviceGeocoder.answer = Collections.singletonList(address("CN", admin));
            assertEquals(admin, REFUSED, verdict(39.9, 116.4));
        }
        // (60, 100) is outside the box, so the welcome can only come from the mainland admin area;
        // a null country code does not block it, and "cn " shows the code is compared ignoring
        // case and surrounding spaces.
        DeviceGeocoder.answer = Collections.singletonList(address(null, "北京市"));
        assertEquals(WELCOME, verdict(60, 100));
        DeviceGeocoder.answer = Collections.singletonList(address("cn ", "北京市"));
        assertEquals(WELCOME, verdict(60, 100));
    }

    @Test
    public void boundingBoxDecidesWithoutAnAddress() throws Exception {
        // Taiwan, Hong Kong, Macau, Korea, Japan, outside the outer box, and Taiwan's two corners.
        double[][] refused = {{23.7, 121.0}, {22.3, 114.2}, {22.16, 113.55}, {37.5, 127.0}, {34.7, 135.0},
                {60, 100}, {21.85, 119.5}, {25.3, 122.0}};
        // An empty list and a thrown IOException both mean no address, and must give the same box
        // verdicts.
        for (List<Address> answer : Arrays.asList(new ArrayList<Address>(), null)) {
            DeviceGeocoder.answer = answer;
            // Beijing, and Tonghua by the Korean border.
            for (double[] p : new double[][]{{39.9, 116.4}, {41.7, 126.0}}) {
                // The coordinates form the assertion message, so a failure names the point that
                // failed.
                assertEquals(p[0] + "," + p[1], WELCOME, verdict(p[0], p[1]));
            }
            for (double[] p : refused) {
                assertEquals(p[0] + "," + p[1], REFUSED, verdict(p[0], p[1]));
            }
        }
    }

    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already started the gate when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Launches with a cached fix and returns the title of the dialog that the region check shows. */
    private String verdict(double lat, double lon) throws Exception {
        shadowOf(app).grantPermissions(FINE);
        locations.setLastKnownLocation(GPS_PROVIDER, fix(lat, lon));
        launch();
        AlertDialog d = shown();
        // Dismissing lets the next verdict call's shown() wait for a fresh dialog rather than
        // return this one, which would otherwise still be the latest showing.
        d.dismiss();
        return shadowOf(d).getTitle().toString();
    }

    /** The verdict comes from a worker thread, so the main looper is idled until a dialog shows. */
    private AlertDialog shown() throws InterruptedException {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Up to 500 rounds of 10 ms, about 5 s, each running whatever the worker has posted to the
        // main looper.
        for (int i = 0; i < 500 && (d == null || !d.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(d != null && d.isShowing());
        // Every gate dialog must be non-cancelable, so back or an outside tap can't skip the
        // verdict.
        assertFalse(shadowOf(d).isCancelable());
        return d;
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs whatever the click posted, such as finishing or the retry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double lat, double lon) {
        // The provider name is always GPS, even for a fix cached under the network provider.
        Location loc = new Location(GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    private static Address address(String country, String admin) {
        Address a = new Address(Locale.CHINA);
        a.setCountryCode(country);
        a.setAdminArea(admin);
        return a;
    }
}
