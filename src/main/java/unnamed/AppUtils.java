/*
 * The app's static helpers: the Application instance, storage, and the one place where errors,
 * log lines and analytics events are reported (to the log; no analytics service is rebuilt).
 */
package unnamed;

import android.util.Log;
import android.webkit.WebSettings;

import com.garvelin.cast.webvideo.WebVideoCasterApplication;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static WebVideoCasterApplication application;
    private static int port;

    public static WebVideoCasterApplication getApplication() {
        return application;
    }

    public static void setApplication(WebVideoCasterApplication app) {
        application = app;
    }

    public static File getStorageDir() {
        return application.getFilesDir();
    }

    public static void reportException(Throwable error) {
        Log.w(TAG, "Reported", error);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logEvent(String name) {
        logEvent(name, null, null);
    }

    public static void logEvent(String name, String label, String value) {
        Log.i(TAG, "Event " + name + " " + label + " " + value);
    }

    /** The local server's port; 0 lets the system pick one, which startServer then records. */
    public static void setPort(int value) {
        port = value;
    }

    public static int getPort() {
        return port;
    }

    /** Starts the local server with the servlets and filters under their path specs, on the port set. */
    public static Server startServer(HashMap<String, ServletHolder> servlets, HashMap<String, FilterHolder> filters) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        for (Map.Entry<String, ServletHolder> entry : servlets.entrySet()) {
            context.addServlet(entry.getValue(), entry.getKey());
        }
        for (Map.Entry<String, FilterHolder> entry : filters.entrySet()) {
            context.addFilter(entry.getValue(), entry.getKey(), EnumSet.of(DispatcherType.REQUEST));
        }
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        log("Local server started on port " + port);
        return server;
    }

    public static String getDefaultUserAgent() {
        return WebSettings.getDefaultUserAgent(application);
    }

    /** The app's ad settings. */
    public static AdPreferences prefs() {
        return new AdPreferences(application);
    }

    /** This install's id (a random UUID kept in the app's preferences), told to receivers. */
    public static synchronized String uuid() {
        android.content.SharedPreferences prefs = application.getSharedPreferences("app", android.content.Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).apply();
        }
        return id;
    }

    public static org.json.JSONObject emptyJson() {
        return new org.json.JSONObject();
    }

    /** An event with its parameters (the bundle's keys and values). */
    public static void logEvent(String name, android.os.Bundle bundle) {
        Log.i(TAG, "Event " + name + " " + bundle);
    }
}
