package com.elbetec.mobility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/*
 * Envoie la réponse oui/non d'une notification de recherche (course +
 * token) à l'API en HTTPS, puis remplace la notification par le texte
 * renvoyé par le serveur ; en cas d'échec, la notification invite à ouvrir
 * l'application.
 */
public class SearchPromptAnswerReceiver extends BroadcastReceiver {
    // Taille maximale lue de la réponse du serveur.
    private static final int MAX_REPLY_BYTES = 16384;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String ride = intent.getStringExtra("ride");
        final String token = intent.getStringExtra("token");
        final String api = intent.getStringExtra("api");
        final String answer = intent.getStringExtra("answer");
        // Defaults to 0 when "nid" is absent; the same id cancels the prompt, posts the
        // replacement and serves as the PendingIntent request code.
        final int nid = intent.getIntExtra("nid", 0);
        final Context appContext = context.getApplicationContext();
        final BroadcastReceiver.PendingResult result = goAsync();
        new Thread(() -> {
            String reply = null;
            if (ride != null && token != null && api != null) {
                try {
                    if (api.startsWith("https://")
                        && ("yes".equals(answer) || "no".equals(answer))) {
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
                            "ride=" + Uri.encode(ride)
                            + "&token=" + Uri.encode(token)
                            + "&answer=" + Uri.encode(answer);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                        // On a non-200 status the reply stays null; the body is read only for a
                        // 200.
                        if (connection.getResponseCode() == 200) {
                            reply = readText(connection.getInputStream());
                        }
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    reply = null;
                }
            }
            // An empty string also counts as failure, for example when the JSON has a message
            // object but no text in it.
            boolean ok = reply != null && !reply.isEmpty();
            NotificationManager manager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(nid);
                NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(appContext, "elbetec_alerts")
                        .setSmallIcon(appContext.getApplicationInfo().icon)
                        .setContentTitle(
                            ok ? reply : "Elbetec : ouvrez l'application pour repondre.")
                        .setAutoCancel(true)
                        .setTimeoutAfter(ok ? 8000 : 0);
                if (!ok) {
                    Intent openApp = new Intent(appContext, MainActivity.class);
                    // NEW_TASK is required to start an activity from a non-activity context;
                    // SINGLE_TOP reuses a MainActivity already on top, which then receives
                    // onNewIntent.
                    openApp.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent with
                    // the same request code; FLAG_IMMUTABLE keeps the wrapped intent fixed.
                    builder.setContentIntent(PendingIntent.getActivity(
                        appContext, nid, openApp,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                manager.notify(nid, builder.build());
            }
            result.finish();
        }).start();
    }

    /**
     * Reads the reply in 2048-byte chunks and parses it as a JSON object. It returns message.text,
     * "" when message has no text, or null when message is absent or not an object. Malformed or
     * cut-off JSON throws, and onReceive turns that into the failure notice.
     */
    private static String readText(InputStream source) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        int read;
        // The size check runs after each read, so a chunk is dropped once 16384 bytes are held;
        // with full chunks that happens after eight of them (8 × 2048 = 16384). A read of 0 bytes
        // also ends the loop.
        while ((read = source.read(chunk)) > 0 && buffer.size() < MAX_REPLY_BYTES) {
            buffer.write(chunk, 0, read);
        }
        JSONObject json = new JSONObject(
            new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        JSONObject message = json.optJSONObject("message");
        return message == null ? null : message.optString("text", "");
    }
}
