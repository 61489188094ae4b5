/*
 * Checks the native plugin's methods as the page calls them through the bridge, and the location
 * service they start. Each test launches a fresh activity with fine location granted and GPS on,
 * sends a plugin call through Host, and reads either its data or its error message. The plugin
 * calls only start services: the Intent they started is taken from the shadow application and,
 * where needed, replayed into a service that Robolectric builds. The sharing flow posts to a local
 * HTTPS server that records each request.
 */
package com.elbetec.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ElbetecNativePluginTest {
    /**
     * Server path of the location update. UPDATE is the allowed location target and SIGN_IN the
     * allowed sign-in page; the refusal tests derive their bad URLs from these two by changing the
     * scheme or the domain.
     */
    private static final String PATH = "/api/method/elbetec_mobility.api.mobile_client.update_client_location";
    private static final String UPDATE = "https://app.elbetec.ci" + PATH;
    private static final String SIGN_IN = "https://elbetec.ci/mobility/google-native";

    private MainActivity activity;
    private ShadowApplication application;
    private LocationManager locations;

    /**
     * Runs before each test. Host.launch also resets the service's static state, and the
     * started-activities list is cleared so each test sees only its own launches. The permission
     * grant and enabled GPS give the state in which startLocationShare succeeds.
     */
    @Before
    public void launch() {
        activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        application = shadowOf(Host.app());
        application.clearNextStartedActivities();
        application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Options of startLocationShare as JSON text; the csrf value is fixed to tok and the title and
     * text are left out.
     */
    private static String share(String ride, String url) throws Exception {
        return new JSONObject().put("ride", ride).put("url", url).put("csrf", "tok").put("stopLabel", "Arrêter").toString();
    }

    @Test
    public void canUseFullScreenAsksTheNotificationManagerFromAndroid14() throws Exception {
        // granted must equal what the notification manager itself reports in this environment,
        // while needed is expected to be true.
        JSONObject data = Host.data(activity, "canUseFullScreen", "{}");
        assertTrue(data.getBoolean("needed"));
        assertEquals(activity.getSystemService(NotificationManager.class).canUseFullScreenIntent(),
            data.getBoolean("granted"));
    }

    @Test
    public void openFullScreenSettingsOpensTheAppsFullScreenPage() throws Exception {
        // The settings page is opened for this app only, named by its package in the data URI.
        assertTrue(Host.data(activity, "openFullScreenSettings", "{}").getBoolean("opened"));
        Intent opened = application.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened.getAction());
        assertEquals("package:com.elbetec.mobility", opened.getDataString());
    }

    @Test
    public void openSignInTabOpensOnlyTheAllowlistedPage() throws Exception {
        assertTrue(Host.data(activity, "openSignInTab", "{\"url\":\"" + SIGN_IN + "\"}").getBoolean("opened"));
        Intent opened = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(SIGN_IN, opened.getDataString());

        // Each variant must fail the allowlist: plain http, another top-level domain, and the
        // location endpoint on another host.
        for (String other : new String[] {SIGN_IN.replace("https", "http"), SIGN_IN.replace(".ci", ".co"), UPDATE}) {
            assertEquals("bad_arguments", Host.error(activity, "openSignInTab", "{\"url\":\"" + other + "\"}"));
        }
        // With activity checking on, starting an Intent that no activity resolves fails, so the
        // same allowed URL now gives no_browser instead of opened.
        application.checkActivities(true);
        assertEquals("no_browser", Host.error(activity, "openSignInTab", "{\"url\":\"" + SIGN_IN + "\"}"));
    }

    @Test
    public void startLocationShareStartsTheServiceForTheRide() throws Exception {
        assertTrue(Host.data(activity, "startLocationShare", share("R1", UPDATE)).getBoolean("started"));
        // The plugin only starts the service; the test reads the recorded Intent and its extras
        // instead of running the service.
        Intent started = application.getNextStartedService();
        assertEquals(LocationShareService.class.getName(), started.getComponent().getClassName());
        assertEquals("R1", started.getStringExtra("ride"));
        assertEquals(UPDATE, started.getStringExtra("url"));
        assertEquals("tok", started.getStringExtra("csrf"));
    }

    @Test
    public void startLocationShareRefusesWhatItMayNot() throws Exception {
        for (String url : new String[] {UPDATE.replace("https", "http"), UPDATE.replace(".ci", ".co"), SIGN_IN}) {
            assertEquals("bad_arguments", Host.error(activity, "startLocationShare", share("R1", url)));
        }
        // An empty ride is refused with the same error as a bad URL.
        assertEquals("bad_arguments", Host.error(activity, "startLocationShare", share("", UPDATE)));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("location_off", Host.error(activity, "startLocationShare", share("R1", UPDATE)));
        // GPS is still off here, so getting no_location_permission shows that the permission check
        // wins over location_off.
        application.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("no_location_permission", Host.error(activity, "startLocationShare", share("R1", UPDATE)));
    }

    @Test
    public void theShareSendsEachLocationUntilTheUserStopsIt() throws Exception {
        try (Host.Api api = new Host.Api()) {
            // The cookie is set for the exact URL the service will post to, so CookieManager
            // returns it when the fix is sent.
            CookieManager.getInstance().setCookie(api.url(PATH), "sid=S1");
            // The service is built directly with a start Intent; startCommand(0, 1) calls
            // onStartCommand with no flags and start id 1.
            ServiceController<LocationShareService> service = Robolectric.buildService(LocationShareService.class,
                new Intent(activity, LocationShareService.class).setAction("com.elbetec.mobility.SHARE_START")
                    .putExtra("ride", "R1").putExtra("url", api.url(PATH)).putExtra("csrf", "tok")
                    .putExtra("stopLabel", "Arrêter")).create().startCommand(0, 1);
            // The only action of the foreground notification is the user-stop button, whose label
            // comes from stopLabel.
            Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
            assertEquals("Arrêter", stop.title.toString());

            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(5.25);
            here.setLongitude(-3.5);
            here.setAccuracy(12f);
            // GPS is enabled and fine permission granted, so the service listens on the GPS
            // provider and receives this fix once the main looper is idled.
            shadowOf(locations).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            // The POST runs on its own thread, so the test waits up to ten seconds for the server
            // to record it.
            Host.Api.Request posted = api.requests.poll(10, TimeUnit.SECONDS);
            // Accuracy 12f appears as 12.0 in the body.
            assertEquals("ride=R1&latitude=5.25&longitude=-3.5&accuracy=12.0", posted.body());
            assertEquals("tok", posted.headers().getFirst("X-Frappe-CSRF-Token"));
            assertTrue(posted.headers().getFirst("Cookie").contains("sid=S1"));

            // Replays the Intent saved in the button's PendingIntent, the user-stop action, as
            // start id 2.
            service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            JSONObject status = Host.data(activity, "locationShareStatus", "{}");
            assertFalse(status.getBoolean("running"));
            // The user stop leaves R1 recorded, and a new share for the same ride is then refused
            // with stopped_by_user.
            assertEquals("R1", status.getString("userStoppedRide"));
            assertEquals("stopped_by_user", Host.error(activity, "startLocationShare", share("R1", UPDATE)));
        }
    }

    @Test
    public void statusAndStopFollowTheRunningShare() throws Exception {
        Host.data(activity, "startLocationShare", share("R2", UPDATE));
        // Feeds the Intent the plugin started into a real service, so the status below reflects a
        // running share for R2.
        ServiceController<LocationShareService> service = Robolectric.buildService(LocationShareService.class,
            application.getNextStartedService()).create().startCommand(0, 1);
        JSONObject status = Host.data(activity, "locationShareStatus", "{}");
        assertTrue(status.getBoolean("running"));
        assertEquals("R2", status.getString("ride"));

        assertTrue(Host.data(activity, "stopLocationShare", "{}").getBoolean("stopped"));
        // stopLocationShare also only sends an Intent; delivering it runs stop, after which the
        // status has no ride key because currentRide is null.
        service.withIntent(application.getNextStartedService()).startCommand(0, 2);
        status = Host.data(activity, "locationShareStatus", "{}");
        assertFalse(status.getBoolean("running"));
        assertFalse(status.has("ride"));
    }
}
