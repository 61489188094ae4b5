/*
 * Checks two notification-answer receivers against the local HTTPS server. Each posts its form
 * data, then replaces the notification with a title taken from the reply, or with an invitation to
 * open the app when it cannot answer.
 */
package com.elbetec.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String INVITATION = "Elbetec : ouvrez l'application pour repondre.";

    // Le bouton de la notification nid : une diffusion vers le récepteur.
    private static String answer(Class<?> receiver, int nid, String... extras) throws Exception {
        // Extras come as key and value pairs, so an odd count fails. The broadcast names the
        // receiver, and the title of the resulting notification is returned.
        Intent intent = new Intent(Host.app(), receiver).putExtra("nid", nid);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Host.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Host.notification(nid).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void maintenanceAnswerPostsCheckAndTokenThenAcknowledges() throws Exception {
        try (Host.Api api = new Host.Api()) {
            // Each call uses its own notification id, so Host.notification cannot find an earlier
            // one; token T 1 is sent as T%201.
            assertEquals("Merci", answer(MaintenanceAnswerReceiver.class, 11,
                "check", "C1", "token", "T 1", "api", api.url("/maintenance"), "done", "Merci"));
            assertEquals("check=C1&token=T%201", api.requests.poll(10, TimeUnit.SECONDS).body());
            // A server error gives the invitation instead of the done text.
            api.status = 500;
            assertEquals(INVITATION, answer(MaintenanceAnswerReceiver.class, 12,
                "check", "C1", "token", "T1", "api", api.url("/maintenance"), "done", "Merci"));
        }
    }

    @Test
    public void searchPromptAnswerShowsTheServersMessageOrInvitesToOpenTheApp() throws Exception {
        try (Host.Api api = new Host.Api()) {
            // The title is the text field inside message in the JSON reply.
            api.reply = "{\"message\":{\"text\":\"Course confirmée\"}}";
            assertEquals("Course confirmée", answer(SearchPromptAnswerReceiver.class, 21,
                "ride", "R1", "token", "T1", "api", api.url("/search"), "answer", "yes"));
            assertEquals("ride=R1&token=T1&answer=yes", api.requests.poll(10, TimeUnit.SECONDS).body());

            // The answer maybe is not sent at all: no request is queued, and the notification's
            // tap opens MainActivity.
            assertEquals(INVITATION, answer(SearchPromptAnswerReceiver.class, 22,
                "ride", "R1", "token", "T1", "api", api.url("/search"), "answer", "maybe"));
            assertNull(api.requests.poll());
            assertEquals(MainActivity.class.getName(),
                shadowOf(Host.notification(22).contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
