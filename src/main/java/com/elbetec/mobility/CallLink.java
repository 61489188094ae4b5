package com.elbetec.mobility;

import android.net.Uri;

/*
 * Liens internes portés par l'extra elbetec_url, et l'appel qu'ils nomment.
 */
final class CallLink {
    private CallLink() {}

    // Un chemin du site ("/..." mais pas "//..." ni "/\...") ; tout le reste pourrait quitter le site.
    static String internalPath(String value) {
        if (value == null || !value.startsWith("/") || value.startsWith("//") || value.startsWith("/\\")) return null;
        return value;
    }

    // La salle d'appel du lien : son paramètre "room", null s'il manque ou est vide.
    static String roomOf(String path) {
        String room = Uri.parse(path).getQueryParameter("room");
        return room == null || room.isEmpty() ? null : room;
    }

    // Identifiant stable de la notification d'appel de la salle.
    static int notificationId(String room) {
        return room.hashCode();
    }
}
