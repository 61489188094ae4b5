package com.elbetec.mobility;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private boolean resumed = false;
    private boolean nudgeOnResume = false;
    private boolean restoring = false;
    private static final String NUDGE_JS = "window.dispatchEvent(new CustomEvent('elbetec:socket_connect'));";

    // Extra de l'Intent portant le chemin interne à ouvrir.
    private static final String EXTRA_URL = "elbetec_url";

    // Un partage de texte (ACTION_SEND) devient un lien elbetec://partage
    // portant l'objet et le texte.
    private Intent convertirPartage(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return intent;
        String texte = intent.getStringExtra(Intent.EXTRA_TEXT);
        String objet = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if ((texte == null || texte.isEmpty()) && (objet == null || objet.isEmpty())) return intent;
        StringBuilder joint = new StringBuilder();
        if (objet != null && !objet.isEmpty()) joint.append(objet).append("\n");
        if (texte != null) joint.append(texte);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("elbetec://partage?texte=" + Uri.encode(joint.toString())));
        return intent;
    }

    private void openLink(Intent intent) {
        if (intent == null) return;
        String path = CallLink.internalPath(intent.getStringExtra(EXTRA_URL));
        // Returning here leaves the extra in place, so the same intent can still open the link
        // once the bridge is ready.
        if (path == null || getBridge() == null || getBridge().getWebView() == null) return;
        // Retirer l'extra pour ne pas rouvrir le même lien une seconde fois.
        intent.removeExtra(EXTRA_URL);
        String room = CallLink.roomOf(path);
        if (room != null) {
            // Lien d'appel : clore l'appel dans le registre et retirer sa notification.
            CallLedger.shared().end(room, SystemClock.elapsedRealtime());
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CallLink.notificationId(room));
        }
        // Déjà sur une page client/chauffeur : relancer le socket plutôt que
        // recharger la page ; sinon charger le chemin demandé.
        WebView webview = getBridge().getWebView();
        Uri server = Uri.parse(getBridge().getAppUrl());
        // Only the scheme and authority of the app URL are kept; the requested path is appended to
        // that origin.
        String origin = server.getScheme() + "://" + server.getAuthority();
        String courant = webview.getUrl();
        boolean dansChat = courant != null
            && (courant.startsWith(origin + "/mobility/client/") || courant.startsWith(origin + "/mobility/driver/"));
        if (!dansChat) {
            webview.loadUrl(origin + path);
        } else if (resumed) {
            webview.evaluateJavascript(NUDGE_JS, null);
        } else {
            // While paused, the nudge waits for onResume, which runs it once and clears the flag.
            nudgeOnResume = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // restoring is true only while super.onCreate runs during a state restore; onNewIntent
        // checks it.
        restoring = savedInstanceState != null;
        // Converted before super.onCreate so the launch intent is already a VIEW link when the
        // superclass handles it.
        convertirPartage(getIntent());
        // Plugins must be registered before super.onCreate creates the bridge.
        registerPlugin(ElbetecNativePlugin.class);
        super.onCreate(savedInstanceState);
        restoring = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        intent = convertirPartage(intent);
        setIntent(intent);
        super.onNewIntent(intent);
        // Pas d'ouverture de lien pendant une restauration d'état.
        if (!restoring) openLink(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Nudge différé, demandé par openLink pendant que l'activité était en pause.
        if (nudgeOnResume && getBridge() != null && getBridge().getWebView() != null) {
            nudgeOnResume = false;
            getBridge().getWebView().evaluateJavascript(NUDGE_JS, null);
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so links arriving from now on set nudgeOnResume instead of
        // running the script.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppForeground.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppForeground.onStart();
        // Ignorer l'échelle de police système dans la WebView.
        try {
            getBridge().getWebView().getSettings().setTextZoom(100);
        } catch (Exception ignored) {
            // Sans impact si la WebView n'est pas encore prête.
        }
    }
}
