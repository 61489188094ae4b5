package com.elbetec.mobility;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * Envoie la réponse d'une notification de maintenance (check + token) à
 * l'API en HTTPS, puis remplace la notification par un accusé : le texte
 * "done" en cas de succès, sinon une invitation à ouvrir l'application.
 */
public class MaintenanceAnswerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String check = intent.getStringExtra("check");
        final String token = intent.getStringExtra("token");
        final String api = intent.getStringExtra("api");
        final String done = intent.getStringExtra("done");
        // A missing "nid" extra falls back to 0, and that id is both cancelled and reused for the
        // acknowledgement.
        final int nid = intent.getIntExtra("nid", 0);
        final Context appContext = context.getApplicationContext();
        // goAsync() keeps the broadcast alive beyond onReceive; result.finish() at the end of the
        // thread releases it.
        final BroadcastReceiver.PendingResult result = goAsync();
        new Thread(() -> {
            boolean ok = false;
            if (check != null && token != null && api != null) {
                try {
                    if (api.startsWith("https://")) {
                        HttpURLConnection connection =
                            (HttpURLConnection) new URL(api).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(15000);
                        connection.setDoOutput(true);
                        connection.setRequestProperty(
                            "Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestProperty("Accept", "application/json");
                        String body =
                            "check=" + Uri.encode(check) + "&token=" + Uri.encode(token);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                        // Only an exact 200 counts as success, so a 201 or 204 still shows the
                        // failure text; the response body is never read.
                        ok = connection.getResponseCode() == 200;
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    ok = false;
                }
            }
            NotificationManager manager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(nid);
                // On success the "done" extra is shown, or "OK" when that extra is null or empty.
                String text = ok
                    ? (done != null && !done.isEmpty() ? done : "OK")
                    : "Elbetec : ouvrez l'application pour repondre.";
                // A value of 8000 ms removes the success notice after eight seconds; 0 sets no
                // timeout, so the failure notice stays until the user dismisses it.
                NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(appContext, "elbetec_alerts")
                        .setSmallIcon(appContext.getApplicationInfo().icon)
                        .setContentTitle(text)
                        .setAutoCancel(true)
                        .setTimeoutAfter(ok ? 8000 : 0);
                manager.notify(nid, builder.build());
            }
            result.finish();
        }).start();
    }
}
