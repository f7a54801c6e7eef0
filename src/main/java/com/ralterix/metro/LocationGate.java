/*
 * Decides whether the app may open, based on where the device is, and walks the user through it
 * with blocking dialogs. start checks or requests fine-location permission, and the permission
 * result feeds back in through onRequestPermissionsResult. Once permission is in place,
 * obtainLocation takes a cached fix or waits up to ten seconds for a live one. determineAndGate
 * then judges the position off the main thread, by reverse geocoding first and a coordinate box
 * second. Back on the main thread it either records the pass and shows the welcome dialog that
 * loads content, or shows a dialog whose button finishes the activity.
 */
package com.ralterix.metro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class LocationGate {

    /**
     * Request code that ties onRequestPermissionsResult back to the request made in requestFine,
     * and results carrying any other code are ignored.
     */
    private static final int REQ_LOCATION = 1001;

    private static final String PREFS = "hjrt_location_gate";
    private static final String KEY_REGION_OK = "region_ok";

    private final MainActivity act;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Held in fields so that stopLocationUpdates can unregister the listener from either the
     * first-fix path or the timeout path.
     */
    private LocationManager lm;
    private LocationListener locListener;
    /**
     * Ten seconds, used as the longest wait for a live fix before the timeout dialog appears.
     */
    private static final long LOC_TIMEOUT_MS = 10000L;

    private interface LocationCallback {
        void onResult(Location loc);
    }

    public LocationGate(MainActivity act) {
        this.act = act;
        this.lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        // Below API 23 permissions are granted at install and checkSelfPermission does not exist,
        // so the region check runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            runRegionCheck();
            return;
        }
        if (hasFine()) {
            runRegionCheck();
        } else {
            requestFine();
        }
    }

    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        if (req != REQ_LOCATION) return;
        // Only grants[0] is read, and it matches ACCESS_FINE_LOCATION because that is the first
        // entry in the requested array. A null or empty result counts as denied.
        if (grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            runRegionCheck();
        } else {
            showDeniedDialog();
        }
    }

    private boolean hasFine() {
        return act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestFine() {
        act.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        }, REQ_LOCATION);
    }

    private void runRegionCheck() {
        obtainLocation(new LocationCallback() {
            @Override
            public void onResult(Location loc) {
                determineAndGate(loc);
            }
        });
    }

    private void obtainLocation(final LocationCallback callback) {
        Location last = null;
        // Each lookup swallows failures such as a SecurityException or a missing provider, so
        // either provider can fail without stopping the fallback to the network provider.
        try { last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
        if (last == null) {
            try { last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
        }
        if (last != null) {
            callback.onResult(last);
            return;
        }

        // No cached fix: wait for the first update, giving up after the timeout.
        final boolean[] done = new boolean[]{false};
        // The one-element array is a mutable flag shared with the timeout runnable. Both run on
        // the main looper, so whichever fires first sets it and the other does nothing.
        locListener = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                if (done[0]) return;
                done[0] = true;
                stopLocationUpdates();
                // Clears every pending message on the main handler, including the delayed timeout
                // runnable, so a first fix cancels the timeout.
                main.removeCallbacksAndMessages(null);
                callback.onResult(loc);
            }
            @Override public void onStatusChanged(String p, int s, Bundle b) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };

        // Set if at least one provider accepted the listener. If both requests throw, there is
        // nothing to wait for, so the timeout dialog shows at once.
        boolean started = false;
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener, Looper.getMainLooper());
            started = true;
        } catch (Exception ignored) {}
        try {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener, Looper.getMainLooper());
            started = true;
        } catch (Exception ignored) {}

        if (!started) {
            showLocationTimeoutDialog();
            return;
        }

        // Armed only after registration succeeds. If no fix arrives within LOC_TIMEOUT_MS, it
        // unregisters the listener and offers retry or exit.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (!done[0]) {
                    done[0] = true;
                    stopLocationUpdates();
                    // A dialog on a finished activity crashes, so none shows once the user has left.
                    if (act.isFinishing() || act.isDestroyed()) return;
                    showLocationTimeoutDialog();
                }
            }
        }, LOC_TIMEOUT_MS);
    }

    private void stopLocationUpdates() {
        // Nulling the field after removal makes repeated calls harmless, for example when a fix
        // and the timeout race.
        if (locListener != null) {
            try { lm.removeUpdates(locListener); } catch (Exception ignored) {}
            locListener = null;
        }
    }

    private void determineAndGate(Location loc) {
        // A null fix is treated like a timeout, so the user gets the same retry or exit choice.
        if (loc == null) {
            showLocationTimeoutDialog();
            return;
        }
        final double lat = loc.getLatitude();
        final double lon = loc.getLongitude();

        // Geocoder.getFromLocation may block on network I/O, so the check runs on a worker thread
        // and only the UI outcome is posted back to the main handler.
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean allow = isMainlandChina(lat, lon);
                main.post(new Runnable() {
                    @Override public void run() {
                        // The check can finish after the user has left, and a dialog on a finished
                        // activity would crash, so nothing is shown then.
                        if (act.isFinishing() || act.isDestroyed()) return;
                        if (allow) {
                            markRegionOk();
                            showWelcomeDialog();
                        } else {
                            showUnsupportedDialog();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A definite answer from the geocoder wins. Only a null result, meaning no address or an
     * exception, falls back to the coordinate box.
     */
    private boolean isMainlandChina(double lat, double lon) {
        Boolean byGeo = reverseGeocodeMainland(lat, lon);
        if (byGeo != null) return byGeo;
        return inMainlandBoundingBox(lat, lon);
    }

    /**
     * Returns a tri-state Boolean: false when the address rules the point out, true when nothing
     * in it does, and null when the geocoder gives no usable answer.
     */
    private Boolean reverseGeocodeMainland(double lat, double lon) {
        try {
            Geocoder geocoder = new Geocoder(act, Locale.CHINA);
            List<Address> addrs = geocoder.getFromLocation(lat, lon, 1);
            if (addrs == null || addrs.isEmpty()) return null;
            Address a = addrs.get(0);
            String country = a.getCountryCode();
            // A missing country code does not reject the point, and the check moves on to the
            // admin area. A non-CN code rejects it regardless of case or surrounding spaces.
            if (country != null && !"CN".equalsIgnoreCase(country.trim())) return false;
            String admin = a.getAdminArea();
            // The admin area is matched in both Chinese and English, since the geocoder may answer
            // in either even when Locale.CHINA is requested.
            if (admin != null && (admin.contains("香港") || admin.contains("澳门") || admin.contains("台湾")
                    || admin.contains("Hong Kong") || admin.contains("Macau") || admin.contains("Taiwan"))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return null;
        }
    }

    // Coarse fallback: outer box around the mainland minus a few excluded areas.
    private static boolean inMainlandBoundingBox(double lat, double lon) {
        // Checks the outer box first, then the exclusions in turn. For example, lat 39.9 and lon
        // 116.4 is inside the outer box and in none of the excluded boxes, so it returns true. Lat
        // 22.3 and lon 114.2 falls in the box on the line after next and returns false.
        if (lat < 18.0 || lat > 53.5 || lon < 73.5 || lon > 135.1) return false;
        if (inBox(lat, lon, 21.85, 25.3, 119.5, 122.0)) return false;
        if (inBox(lat, lon, 22.25, 22.45, 114.05, 114.35)) return false;
        if (inBox(lat, lon, 22.13, 22.20, 113.53, 113.58)) return false;
        // Korea up to 40.0 N: further north, China lies across the Yalu and Tumen rivers.
        if (inBox(lat, lon, 34.0, 40.0, 124.6, 130.8)) return false;
        if (inBox(lat, lon, 31.0, 41.5, 129.5, 135.5)) return false;
        return true;
    }

    private static boolean inBox(double lat, double lon,
                                 double minLat, double maxLat, double minLon, double maxLon) {
        // The bounds are inclusive on all four edges, so a point exactly on an excluded box's edge
        // counts as excluded.
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }

    private void markRegionOk() {
        try {
            // apply() writes asynchronously and a failed write is ignored, so the welcome flow
            // goes on even if the flag is never saved.
            act.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_REGION_OK, true).apply();
        } catch (Exception ignored) {}
    }

    private boolean isRegionOk() {
        try {
            // Any failure to read preferences reads as false, meaning the region has not been
            // confirmed.
            return act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_REGION_OK, false);
        } catch (Exception e) {
            return false;
        }
    }

    private void showWelcomeDialog() {
        // Not cancelable, so the only way forward is the button, which hands control to the
        // activity to load its content.
        new AlertDialog.Builder(act)
                .setTitle("欢迎使用 HJRT App")
                .setMessage("你所在的地区可以使用我们的App 欢迎使用")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        act.loadAppContent();
                    }
                })
                .show();
    }

    private void showUnsupportedDialog() {
        // Not cancelable, so dismissing the dialog always ends the activity.
        new AlertDialog.Builder(act)
                .setTitle("地区限制")
                .setMessage("我们当前不支持你所在的地区 请等待后续更新")
                .setCancelable(false)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        act.finish();
                    }
                })
                .show();
    }

    private void showDeniedDialog() {
        new AlertDialog.Builder(act)
                .setTitle("需要位置权限")
                .setMessage("本App需要使用位置信息权限才能使用。请在系统设置中开启定位权限后重试。")
                .setCancelable(false)
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        act.finish();
                    }
                })
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .show();
    }

    private void showLocationTimeoutDialog() {
        new AlertDialog.Builder(act)
                .setTitle("无法获取定位")
                .setMessage("未能获取到您的位置，请确认已开启定位（GPS/网络）后重试。")
                .setCancelable(false)
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        act.finish();
                    }
                })
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Retry restarts the whole flow from start, so permission is checked again
                        // as well as location.
                        start();
                    }
                })
                .show();
    }

    private void openAppSettings() {
        try {
            Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + act.getPackageName()));
            act.startActivity(it);
            // The activity finishes whether the settings screen opens or the intent fails, so this
            // gate never stays waiting behind the settings screen.
            act.finish();
        } catch (Exception e) {
            act.finish();
        }
    }
}
