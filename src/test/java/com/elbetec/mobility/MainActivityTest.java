/*
 * Checks how MainActivity loads the site, turns shared text into a link for the page, and handles
 * internal links from Intents. Each test launches through Host, then inspects the WebView's last
 * loaded URL, the bridge's launch URI and the scripts recorded by Host's WebView shadow.
 */
package com.elbetec.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Script the activity evaluates to reconnect the page's socket instead of reloading.
     */
    private static final String NUDGE = "window.dispatchEvent(new CustomEvent('elbetec:socket_connect'));";

    /**
     * A null subject or text leaves that extra out, so each combination can be tested.
     */
    private static Intent share(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static Intent link(String value) {
        return new Intent().putExtra("elbetec_url", value);
    }

    @Test
    public void startLoadsTheSiteWithTheBridgeAndItsPlugins() throws Exception {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = Host.webView(activity);
        // Expected: the start page, unscaled text, the App plugin registered, and no share running
        // after the reset in Host.launch.
        assertEquals("https://elbetec.ci/mobility", shadowOf(webView).getLastLoadedUrl());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertNotNull(activity.getBridge().getPlugin("App"));
        assertFalse(Host.data(activity, "locationShareStatus", "{}").getBoolean("running"));
    }

    @Test
    public void aSharedTextBecomesAPartageLinkForThePage() throws Exception {
        ActivityController<MainActivity> launched = Host.launch(share("Objet", "Texte"));
        // Subject and text are joined by a newline, encoded as %0A; with text alone, no separator
        // appears.
        assertEquals("elbetec://partage?texte=Objet%0ATexte",
            launched.get().getBridge().getIntentUri().toString());

        // La page écoute appUrlOpen : elle reçoit le partage du lancement, puis celui d'un nouvel Intent.
        String listener = Host.post(launched.get(), "App", "addListener", "{\"eventName\":\"appUrlOpen\"}");
        // Host.answer returns the newest answer for the listener id, so after newIntent the same
        // id yields the second share.
        assertEquals("elbetec://partage?texte=Objet%0ATexte",
            Host.answer(launched.get(), listener).getJSONObject("data").getString("url"));
        launched.newIntent(share(null, "Seul"));
        assertEquals("elbetec://partage?texte=Seul",
            Host.answer(launched.get(), listener).getJSONObject("data").getString("url"));

        // Empty text with no subject still launches as ACTION_SEND but produces no launch URI.
        MainActivity empty = Host.launch(share(null, "")).get();
        assertEquals(Intent.ACTION_SEND, empty.getIntent().getAction());
        assertNull(empty.getBridge().getIntentUri());
    }

    @Test
    public void anInternalLinkLoadsOrNudgesThePage() throws Exception {
        ActivityController<MainActivity> launched = Host.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = launched.get();
        WebView webView = Host.webView(activity);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A notification is posted under the id derived from room R1, so the test can see the link
        // cancel it.
        int call = CallLink.notificationId("R1");
        manager.notify(call, new Notification());

        Intent intent = link("/mobility/client/ride?room=R1");
        launched.newIntent(intent);
        assertEquals("https://elbetec.ci/mobility/client/ride?room=R1", shadowOf(webView).getLastLoadedUrl());
        // The link extra is consumed from the Intent, and the call notification for the room in
        // the link is removed.
        assertFalse(intent.hasExtra("elbetec_url"));
        assertNull(shadowOf(manager).getNotification(call));

        // Déjà sur une page client : le socket est relancé, rien n'est rechargé.
        activity.onNewIntent(link("/mobility/account"));
        assertEquals(NUDGE, Host.scripts(activity).get(Host.scripts(activity).size() - 1));
        // While paused, the nudge is held back; resume evaluates it once, as the next recorded
        // script.
        launched.pause();
        int before = Host.scripts(activity).size();
        activity.onNewIntent(link("/mobility/account"));
        assertEquals(before, Host.scripts(activity).size());
        launched.resume();
        assertEquals(NUDGE, Host.scripts(activity).get(before));

        before = Host.scripts(activity).size();
        // An absolute URL, a protocol-relative path and a backslash path are all refused: no
        // script runs and the last loaded page stays the same.
        launched.newIntent(link("https://evil.example/x"));
        launched.newIntent(link("//evil.example/x"));
        launched.newIntent(link("/\\evil.example/x"));
        assertEquals(before, Host.scripts(activity).size());
        assertEquals("https://elbetec.ci/mobility/client/ride?room=R1", shadowOf(webView).getLastLoadedUrl());
    }
}
