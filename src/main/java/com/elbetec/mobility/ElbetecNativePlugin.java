/*
 * Answers calls from the web layer through Capacitor, and each method resolves or rejects its
 * PluginCall with a small JSON object. Two methods report on and open the full-screen-intent
 * permission page, choosing by OS level. openSignInTab checks a URL against a fixed host and path
 * rule before launching it outside the WebView. The location-share methods validate their input,
 * then drive LocationShareService through action intents, and they read its static fields running,
 * currentRide and userStoppedRide for status and stop decisions.
 */
package com.elbetec.mobility;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native bridge for the WebView wrapper.
 *
 * Exposes to JS:
 *  - {@code canUseFullScreen} / {@code openFullScreenSettings}: whether the app
 *    may use a full-screen notification intent, and the settings screen to
 *    grant it.
 *  - {@code openSignInTab}: opens the allowlisted sign-in URL in a Custom Tabs
 *    sheet, falling back to an external browser.
 *  - {@code startLocationShare} / {@code stopLocationShare} /
 *    {@code locationShareStatus}: control of {@link LocationShareService}.
 */
@CapacitorPlugin(name = "ElbetecNative")
public class ElbetecNativePlugin extends Plugin {

    /** {@code {granted, needed}} for the full-screen intent gate. */
    @PluginMethod
    public void canUseFullScreen(PluginCall call) {
        // These defaults are the answer below API 34, where no check applies: granted is true and
        // needed is false.
        JSObject out = new JSObject();
        boolean granted = true;
        boolean needed = false;
        try {
            // On API 34 and later, canUseFullScreenIntent decides the result, and a missing
            // NotificationManager yields granted false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                needed = true;
                NotificationManager nm =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                granted = nm != null && nm.canUseFullScreenIntent();
            }
        } catch (Exception e) {
            granted = true; // a failed probe reports as granted
        }
        out.put("granted", granted);
        out.put("needed", needed);
        call.resolve(out);
    }

    /** Open the system page where the full-screen-intent permission is granted. */
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        JSObject out = new JSObject();
        boolean opened = true;
        try {
            Intent intent;
            // On API 34 and later this opens the page for this one permission, addressed by a
            // package URI; older systems open the app's notification settings, keyed by the
            // EXTRA_APP_PACKAGE extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, so the flag covers either kind of context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            // Best effort: fall back to generic app details.
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception e2) {
                // opened is false only when both the primary launch and the app-details fallback
                // throw.
                opened = false;
            }
        }
        out.put("opened", opened);
        call.resolve(out);
    }

    // -------- native location share ---------------------------------

    /** Only the client-location update endpoint on the Elbetec hosts is accepted. */
    private static boolean allowedUrl(String url) {
        // The scheme must be exactly https, and the host must be elbetec.ci or elbetec.com or end
        // in a dot plus one of them, so evil-elbetec.com fails. The path must match exactly, and
        // Uri.getPath excludes any query string, so a query is still allowed.
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            return "https".equals(u.getScheme()) && host != null
                && (host.equals("elbetec.ci") || host.endsWith(".elbetec.ci")
                    || host.equals("elbetec.com") || host.endsWith(".elbetec.com"))
                && "/api/method/elbetec_mobility.api.mobile_client.update_client_location"
                    .equals(u.getPath());
        } catch (Exception e) {
            // A URL that cannot be parsed counts as not allowed.
            return false;
        }
    }

    /**
     * Open the allowlisted native sign-in URL in a Custom Tabs sheet,
     * or in an external browser if no Custom Tabs browser is available.
     */
    @PluginMethod
    public void openSignInTab(PluginCall call) {
        // getString returns null when the key is absent, and that case is rejected as
        // bad_arguments.
        String url = call.getString("url");
        if (url == null || !allowedSignInUrl(url)) {
            call.reject("bad_arguments");
            return;
        }
        try {
            CustomTabsIntent cti = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build();
            // With a null package list, getPackageName returns a browser package that supports
            // Custom Tabs, or null if there is none. Null is turned into an exception so that the
            // browser fallback below runs.
            String pkg = CustomTabsClient.getPackageName(getContext(), null);
            if (pkg == null) throw new IllegalStateException("no custom tabs browser");
            cti.intent.setPackage(pkg);
            cti.launchUrl(getActivity(), Uri.parse(url));
        } catch (Exception e) {
            // Fallback: external browser picker (still not the WebView).
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // The selector restricts resolution to apps that handle a plain https view intent,
                // so the URL goes to a browser and not to another app that claims the host.
                i.setSelector(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")));
                getActivity().startActivity(i);
            } catch (Exception e2) {
                call.reject("no_browser");
                return;
            }
        }
        // The call resolves with opened true whenever either launch returned without throwing.
        JSObject out = new JSObject();
        out.put("opened", true);
        call.resolve(out);
    }

    /**
     * Uses the same scheme and host rule as allowedUrl, but accepts only the
     * /mobility/google-native path.
     */
    private static boolean allowedSignInUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            return "https".equals(u.getScheme()) && host != null
                && (host.equals("elbetec.ci") || host.endsWith(".elbetec.ci")
                    || host.equals("elbetec.com") || host.endsWith(".elbetec.com"))
                && "/mobility/google-native".equals(u.getPath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks run in a fixed order: arguments, permission, enabled provider, then the user-stopped
     * ride. Each failure rejects with its own code and returns, so the service starts only when
     * every check passes.
     */
    @PluginMethod
    public void startLocationShare(PluginCall call) {
        String ride = call.getString("ride");
        String url = call.getString("url");
        if (ride == null || ride.isEmpty() || url == null || !allowedUrl(url)) {
            call.reject("bad_arguments");
            return;
        }
        Context ctx = getContext();
        // Either fine or coarse location permission is required.
        boolean fine = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            call.reject("no_location_permission");
            return;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS counts only when fine permission is held; otherwise the network provider must be
            // on. For example, coarse permission only, with GPS on and network off, gives
            // location_off.
            boolean gpsOn = fine && lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsOn && !(lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                call.reject("location_off");
                return;
            }
        } catch (Exception e) {
            // An exception while asking about providers is reported the same way as providers
            // being switched off.
            call.reject("location_off");
            return;
        }
        // A ride that the user stopped through the service stays refused. A different ride id is
        // not affected.
        if (ride.equals(LocationShareService.userStoppedRide)) {
            call.reject("stopped_by_user");
            return;
        }
        // Optional fields have defaults: csrf and text become empty, title becomes "Elbetec" and
        // stopLabel becomes "Stop". The service reads them back under these same extra keys.
        Intent svc = new Intent(ctx, LocationShareService.class)
            .setAction("com.elbetec.mobility.SHARE_START")
            .putExtra("ride", ride)
            .putExtra("url", url)
            .putExtra("csrf", call.getString("csrf", ""))
            .putExtra("title", call.getString("title", "Elbetec"))
            .putExtra("text", call.getString("text", ""))
            .putExtra("stopLabel", call.getString("stopLabel", "Stop"));
        try {
            // Any exception from starting the foreground service is reported as start_refused.
            ContextCompat.startForegroundService(ctx, svc);
        } catch (Exception e) {
            call.reject("start_refused");
            return;
        }
        JSObject out = new JSObject();
        out.put("started", true);
        call.resolve(out);
    }

    @PluginMethod
    public void stopLocationShare(PluginCall call) {
        // The stop intent is sent only while the service reports running. The call resolves
        // stopped true in every case, including when startService throws.
        if (LocationShareService.running) {
            Intent svc = new Intent(getContext(), LocationShareService.class)
                .setAction("com.elbetec.mobility.SHARE_STOP");
            try {
                getContext().startService(svc);
            } catch (Exception ignore) { }
        }
        JSObject out = new JSObject();
        out.put("stopped", true);
        call.resolve(out);
    }

    /** {running, ride, userStoppedRide} from the tracker service. */
    @PluginMethod
    public void locationShareStatus(PluginCall call) {
        JSObject out = new JSObject();
        // The values come straight from the service's static fields as they stand at the moment of
        // the call.
        out.put("running", LocationShareService.running);
        out.put("ride", LocationShareService.currentRide);
        out.put("userStoppedRide", LocationShareService.userStoppedRide);
        call.resolve(out);
    }
}
