package com.elbetec.mobility;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/*
 * Le lanceur (hors de la suite de tests) : démarre MainActivity comme Android,
 * Robolectric tenant lieu de l'appareil, puis montre ce que l'app a fait.
 *   mvn -q test -Dtest=Launcher [-Dshare=TEXTE] [-Dlink=CHEMIN] [-Dbridge=MESSAGE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // Un téléphone dont l'utilisateur a permis la localisation, GPS allumé.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Host.app().getSystemService(LocationManager.class))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String share = System.getProperty("share");
        ActivityController<MainActivity> launched = Host.launch(share == null ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share));
        MainActivity activity = launched.get();
        if (System.getProperty("link") != null) {
            launched.newIntent(new Intent().putExtra("elbetec_url", System.getProperty("link")));
        }
        if (System.getProperty("bridge") != null) {
            Host.answer(activity, Host.send(activity, System.getProperty("bridge")));
        }
        System.out.println("WebView: " + Host.webView(activity).getUrl());
        System.out.println("launch URI: " + activity.getBridge().getIntentUri());
        for (String script : Host.scripts(activity)) System.out.println("JavaScript: " + script);
    }
}
