package standin;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Host stand-in, run by surefire before any Robolectric sandbox exists. Robolectric installs
 * Conscrypt as the first security provider, and the JDK's own TLS classes then fail to initialise
 * (Conscrypt's EC parameters reject the binary curves they list), so they are initialised here
 * once with the JDK's providers. Then the game-server stand-in starts, so every test meets the
 * same servers whatever the order.
 */
public class HostSetup extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        SSLContext.getDefault().createSSLEngine().getSSLParameters();
        GameServers.start();
    }
}
