/*
 * Runs a foreground service that forwards each location fix to a server while a ride is shared.
 * onStartCommand dispatches on the Intent action. A start posts the ongoing notification, stores
 * the target URL, CSRF token and ride, and registers this object as location listener once. Either
 * stop action unregisters it and ends the service. Each fix becomes a form body that a new thread
 * posts with the WebView's cookies for that URL, while static fields hold the share state outside
 * any service instance.
 */
package com.elbetec.mobility;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * Partage de la position pendant une course, au premier plan : chaque
 * nouvelle position est envoyée en HTTPS à l'URL de la course, avec le jeton
 * CSRF et la session de la WebView. Le bouton de la notification arrête le
 * partage et retient la course arrêtée par l'utilisateur.
 */
public class LocationShareService extends Service implements LocationListener {
    /**
     * These are the actions onStartCommand recognises; an Intent with any other action, or a null
     * Intent, changes nothing.
     */
    private static final String ACTION_START = "com.elbetec.mobility.SHARE_START";
    private static final String ACTION_STOP = "com.elbetec.mobility.SHARE_STOP";
    // Arrêt demandé par l'utilisateur depuis la notification.
    private static final String ACTION_USER_STOP = "com.elbetec.mobility.SHARE_USER_STOP";
    private static final String CHANNEL = "elbetec_location";
    private static final int NOTIFICATION_ID = 7301;

    /**
     * Share state lives in static volatile fields so it can be read without a service instance and
     * across threads. running and currentRide are set by start and cleared by stop;
     * userStoppedRide is written only by the user-stop action and is not cleared here.
     */
    static volatile boolean running = false;
    static volatile String currentRide = null;
    static volatile String userStoppedRide = null;

    /**
     * Target and token of the current share, written on the main thread by start and read when a
     * fix arrives; a later start replaces them for the following fixes.
     */
    private volatile String url;
    private volatile String csrf;
    /**
     * Set when updates are registered and nulled by stop; start registers a listener only while it
     * is null.
     */
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent gives a null action, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            start(intent);
        } else if (ACTION_USER_STOP.equals(action)) {
            // The ride is copied before stop because stop clears currentRide; with ride R1
            // running, userStoppedRide becomes R1.
            userStoppedRide = currentRide;
            stop();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start is sent.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel does not fail, so this runs on each start; channels
            // exist only from API 26.
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Elbetec", NotificationManager.IMPORTANCE_LOW));
        }
        // The button sends ACTION_USER_STOP back to this service. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across starts, and FLAG_IMMUTABLE keeps its
        // Intent fixed.
        Intent userStop = new Intent(this, LocationShareService.class).setAction(ACTION_USER_STOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setOngoing(true)
            .addAction(0, intent.getStringExtra("stopLabel"), PendingIntent.getService(
                this, 0, userStop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The notification goes up before the extras are read; the location type matches the
        // updates requested below.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, builder.build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        url = intent.getStringExtra("url");
        csrf = intent.getStringExtra("csrf");
        // A repeated start with another ride changes url, csrf and currentRide but not the
        // registered listener, so the next fix is posted with the new values.
        currentRide = intent.getStringExtra("ride");
        if (locationManager == null) {
            // GPS avec la permission fine et le GPS allumé, sinon le réseau.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean fine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Fine permission alone is not enough: GPS is used only when its provider is also
            // enabled; otherwise the network provider is asked.
            String provider = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // At most one update every 5000 ms, with no minimum distance, delivered on the main
            // looper, so onLocationChanged runs on the main thread.
            locationManager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
        }
        running = true;
    }

    private void stop() {
        if (locationManager != null) locationManager.removeUpdates(this);
        locationManager = null;
        running = false;
        currentRide = null;
        // running and currentRide are cleared before the notification is removed and the service
        // stops itself, so readers already see the share as ended.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        // url and csrf are copied into finals, so the background request keeps this fix's values
        // even if a later start or stop changes the fields.
        final String target = url;
        final String token = csrf;
        // The WebView's cookies for the target URL carry the session; null means none are stored
        // for it, and no Cookie header is sent.
        final String cookie = CookieManager.getInstance().getCookie(target);
        // Worked example: ride R1 at 5.25, -3.5 with accuracy 12f gives
        // ride=R1&latitude=5.25&longitude=-3.5&accuracy=12.0. Only the ride is percent-encoded;
        // the numbers use Java's default decimal text.
        final String body = "ride=" + Uri.encode(currentRide)
            + "&latitude=" + location.getLatitude()
            + "&longitude=" + location.getLongitude()
            + "&accuracy=" + location.getAccuracy();
        // One thread per fix keeps network work off the main thread; the requests are not ordered
        // against each other.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Frappe-CSRF-Token", token);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status code sends the request and waits for the reply; the code
                // itself is not checked.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                // Envoi perdu : le partage continue à la position suivante.
            }
        }).start();
    }

    // Requis par LocationListener avant Android 11.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Also clears running when the service is destroyed without passing through stop, removing the
     * listener if one is still registered.
     */
    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; binding yields no interface.
        return null;
    }
}
