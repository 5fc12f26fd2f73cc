/*
 * What Glide is given to load an image of a cast media.
 */
package unnamed;

public class ImageModels {
    /** The image's address, or with proxied, its address through the local server's proxy. */
    public static Object create(String url, boolean proxied) {
        return proxied ? ProxyServlet.buildUrl(url, null, false, null) : url;
    }
}
