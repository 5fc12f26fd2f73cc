/*
 * The mount /cors/*: fetches the address given in the "url" parameter and answers it with CORS
 * headers, so that a receiver page in a TV's browser can read resources of other sites.
 */
package unnamed;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Request;
import okhttp3.Response;

public class CorsServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String method = req.getMethod();
        // These headers are set before the method checks, so the OPTIONS answer and error answers
        // carry them too.
        ResponseUtils.addDefaultHeaders(res);
        String requestedHeaders = req.getHeader("Access-Control-Request-Headers");
        if (requestedHeaders != null) {
            // Echoing a preflight's requested headers lets the page send whatever headers it asked
            // for.
            res.setHeader("Access-Control-Allow-Headers", requestedHeaders);
        }
        // A preflight gets 200 with an empty body and is never forwarded.
        if ("OPTIONS".equals(method)) {
            res.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            ResponseUtils.sendMethodNotAllowed(res, method);
            return;
        }
        String url = req.getParameter("url");
        if (url == null || !url.startsWith("http")) {
            ResponseUtils.sendError(res, HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // The same method goes upstream, so a HEAD request fetches no body. The client adds the
        // WebView's cookies for the address.
        Request request = new Request.Builder().url(url).method(method, null).build();
        try (Response response = CookieUtils.createClient().newCall(request).execute()) {
            // Only the upstream status and Content-Type are passed on; other upstream headers are
            // not.
            res.setStatus(response.code());
            String type = response.header("Content-Type");
            if (type != null) {
                res.setContentType(type);
            }
            if ("GET".equals(method)) {
                // The upstream response stays open while its body is copied, and
                // try-with-resources closes it afterwards.
                StreamUtils.copy(response.body().byteStream(), res.getOutputStream());
            }
        } catch (IOException e) {
            AppUtils.log("Unable to fetch " + url + ": " + e);
            // A failed fetch becomes 503 rather than an upstream status.
            ResponseUtils.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }
    }
}
