// Stand-in for the Yahoo Mobile SDK socket factory provider (not served): supplies none, so HTTPS
// connections keep the platform's default socket factory.
package unnamed;

import javax.net.ssl.SSLSocketFactory;

public abstract class SslSocketFactoryProvider extends SSLSocketFactory {
    public static SslSocketFactoryProvider getSocketFactory() {
        return null;
    }
}
