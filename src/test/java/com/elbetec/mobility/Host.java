/*
 * Supplies the helpers and shadows shared by the Robolectric tests and the launcher. launch
 * declares an installed WebView, resets the location service's static state and drives
 * MainActivity to resumed. Plugin calls are sent as the page would send them, through the
 * androidBridge JavaScript interface. Answers are found by scanning the scripts that ShadowPage
 * records from evaluateJavascript, idling the main looper between tries. Api starts a local HTTPS
 * server whose TLS context also becomes the default for HttpsURLConnection, so the app's own
 * requests to localhost reach it and are queued for the tests.
 */
package com.elbetec.mobility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/*
 * La part de l'hôte pour les tests et le lanceur : ce que Robolectric n'offre
 * pas à Capacitor (une WebView installée, ServiceWorkerController), le pont
 * tel que le JavaScript de la page l'appelle, et un serveur HTTPS local qui
 * tient lieu de l'API Elbetec.
 */
final class Host {
    /**
     * Source of callback ids; it is static, so ids keep increasing across calls and launches
     * within one JVM.
     */
    private static int callbacks = 0;

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Without a current WebView package, no WebView counts as installed. The three static fields
     * are reset because statics can outlive a previous test, and setup drives the activity through
     * create, start and resume.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        LocationShareService.running = false;
        LocationShareService.currentRide = null;
        LocationShareService.userStoppedRide = null;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    // Chaque ligne de JavaScript que le natif a évaluée dans la WebView.
    static List<String> scripts(MainActivity activity) {
        // The cast holds only while ShadowPage is the active shadow for WebView.
        return ((ShadowPage) Shadow.extract(webView(activity))).scripts;
    }

    // Un message au pont, comme le JavaScript de la page l'envoie ; rend son callbackId.
    static String send(MainActivity activity, String message) throws Exception {
        ((MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge")).postMessage(message);
        // The message must be JSON with a callbackId, or parsing throws.
        return new JSONObject(message).getString("callbackId");
    }

    static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
        // Builds a Capacitor bridge message. The pre-increment makes the first id 1, and options
        // is inserted as raw text, so it must already be valid JSON.
        return send(activity, "{\"type\":\"message\",\"callbackId\":\"" + ++callbacks + "\",\"pluginId\":\""
            + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    // La dernière réponse window.Capacitor.fromNative({...}) portant ce callbackId.
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        // Up to 500 rounds with a 10 ms pause, about five seconds plus idling; each round idles
        // the main looper so posted plugin work can run and answer.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = scripts(activity);
            // Scans from the newest script, so a listener that answered several times yields its
            // latest answer.
            for (int at = scripts.size() - 1; at >= 0; at--) {
                String script = scripts.get(at);
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                // 28 is the length of the prefix window.Capacitor.fromNative( and lastIndexOf
                // drops the closing parenthesis, leaving only the JSON argument.
                JSONObject json = new JSONObject(script.substring(28, script.lastIndexOf(')')));
                if (id.equals(json.optString("callbackId"))) return json;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to callback " + id);
    }

    // Les données d'une réponse réussie d'ElbetecNative, ou le message d'erreur d'un rejet.
    static JSONObject data(MainActivity activity, String method, String options) throws Exception {
        // A rejected call has no data object, so getJSONObject throws; error below expects the
        // opposite shape.
        return answer(activity, post(activity, "ElbetecNative", method, options)).getJSONObject("data");
    }

    static String error(MainActivity activity, String method, String options) throws Exception {
        return answer(activity, post(activity, "ElbetecNative", method, options))
            .getJSONObject("error").getString("message");
    }

    // La notification nid, une fois posée par le fil d'un récepteur.
    static Notification notification(int nid) throws Exception {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Receivers may post from another thread, so this polls up to 500 times every 20 ms
        // instead of idling a looper.
        for (int i = 0; i < 500; i++) {
            Notification notification = shadowOf(manager).getNotification(nid);
            if (notification != null) return notification;
            Thread.sleep(20);
        }
        throw new AssertionError("no notification " + nid);
    }

    /**
     * Stub for ServiceWorkerController.getInstance: there are no service-worker settings, and the
     * client is ignored.
     */
    @Implements(ServiceWorkerController.class)
    public static class ShadowWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        /**
         * Copy-on-write, so the test thread can iterate while scripts are appended.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script before the base shadow handles it, so Host sees every evaluated
            // line in order.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    // L'API Elbetec : un serveur HTTPS sur localhost, sa clé faite par keytool.
    static final class Api implements AutoCloseable {
        record Request(String body, Headers headers) {}

        /**
         * Requests recorded by the server thread; tests poll with a timeout because senders post
         * asynchronously.
         */
        final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
        /**
         * Response code and body the next request gets; volatile because the test thread sets them
         * and the server thread reads them.
         */
        volatile int status = 200;
        volatile String reply = "{}";
        private final HttpsServer server;

        Api() throws Exception {
            char[] secret = "secret".toCharArray();
            // A fresh key pair per server in a new temp directory; waitFor blocks until keytool
            // has written the store.
            Path store = Files.createTempDirectory("api").resolve("key.p12");
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.toString(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost").start().waitFor();
            // The same store serves as key store and trust store, so the self-signed localhost
            // certificate is both presented and trusted.
            KeyStore keys = KeyStore.getInstance(store.toFile(), secret);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, secret);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            // Replaces the JVM-wide default socket factory for HttpsURLConnection, which is how
            // the app's HTTPS posts to localhost succeed; close leaves it in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // Port 0 lets the system pick a free port, and url reads the chosen port back.
            server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // One handler serves every path: it records the body and headers, then answers with
            // the current status and reply.
            server.createContext("/", exchange -> {
                requests.add(new Request(new String(exchange.getRequestBody().readAllBytes(), UTF_8),
                    exchange.getRequestHeaders()));
                byte[] out = reply.getBytes(UTF_8);
                // The exact length is sent before the body is written, so the client reads a
                // complete body.
                exchange.sendResponseHeaders(status, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "https://localhost:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
