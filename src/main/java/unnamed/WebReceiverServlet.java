/*
 * Serves the receiver page's files (the app's assets under the folder `name`) under its mount.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebReceiverServlet extends HttpServlet {
    private final String prefix;
    private final String name;

    /** prefix: the mount's path ("/web-receiver/"); name: the assets folder. */
    public WebReceiverServlet(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The raw request URI (no query string) minus the mount prefix is the asset path: with
        // prefix "/web-receiver/", "/web-receiver/js/app.js" gives "js/app.js". A URI outside the
        // prefix, or the bare prefix, serves index.html.
        String file = req.getRequestURI().startsWith(prefix) ? req.getRequestURI().substring(prefix.length()) : "";
        if (file.isEmpty()) file = "index.html";
        // Any path containing ".." answers 404, so the lookup stays inside the `name` assets
        // folder.
        if (file.contains("..")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (InputStream in = AppUtils.getApplication().getAssets().open(name + "/" + file)) {
            String type = URLConnection.guessContentTypeFromName(file);
            // The ".js" fallback applies only when guessContentTypeFromName knows no type for the
            // name.
            resp.setContentType(type != null ? type : file.endsWith(".js") ? "application/javascript" : "application/octet-stream");
            // Headers must be set before the body is copied, since a committed response ignores
            // them.
            ResponseUtils.addDefaultHeaders(resp);
            OutputStream out = resp.getOutputStream();
            StreamUtils.copy(in, out);
        } catch (java.io.FileNotFoundException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
