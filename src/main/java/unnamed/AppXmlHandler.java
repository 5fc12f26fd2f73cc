/*
 * Reads a Roku's app list (<apps><app id="12">Name</app>...</apps>, also <active-app>) into app
 * descriptions; an app without id (the home screen) keeps a null id.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Each app element becomes one entry, in document order. getApps hands out the live list, which is
 * complete only once parsing has ended.
 */
public class AppXmlHandler extends DefaultHandler {
    private final List<DialLaunchParams> apps = new ArrayList<>();
    private StringBuilder text;
    private DialLaunchParams current;

    public List<DialLaunchParams> getApps() {
        return apps;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Matching is on qName. A fresh builder drops any text that was read outside an app
        // element.
        if ("app".equals(qName)) {
            current = new DialLaunchParams();
            current.setId(attributes.getValue("id"));
            text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one name over several calls, so the pieces are appended. Text outside an
        // app is dropped because text is null there.
        if (text != null) text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("app".equals(qName) && current != null) {
            // Trimmed, so "  My App\n" gives "My App".
            current.setName(text.toString().trim());
            apps.add(current);
            // Both are cleared so that text after the closing tag cannot join the next name.
            current = null;
            text = null;
        }
    }
}
