/*
 * The mount /otf/*: the device's font files by name (/otf/<file name>), with CORS, so that a
 * receiver page in a TV's browser can draw subtitles in the font chosen.
 */
package unnamed;

import android.graphics.fonts.Font;
import android.graphics.fonts.SystemFonts;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OtfServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String name = req.getPathInfo() == null ? "" : new File(req.getPathInfo()).getName();
        for (Font font : SystemFonts.getAvailableFonts()) {
            File file = font.getFile();
            if (file != null && file.getName().equals(name)) {
                ResponseUtils.serveFile(req, res, file, "font/" + StreamUtils.getExtension(name));
                return;
            }
        }
        ResponseUtils.sendError(res, HttpServletResponse.SC_NOT_FOUND);
    }
}
