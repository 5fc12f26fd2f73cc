/*
 * The mount /file/*: serves the local file named by the rest of the path (/file/<absolute path>),
 * with byte ranges.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getPathInfo();
        if (path == null) {
            ResponseUtils.sendError(res, HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = MediaUtils.getMimeType(StreamUtils.getExtension(path));
        ResponseUtils.serveFile(req, res, new File(path), type != null ? type : "application/octet-stream");
    }
}
