package standin;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Host stand-in: Robolectric installs Conscrypt as the first security provider, and the JDK's own
 * TLS classes then fail to initialise (Conscrypt's EC parameters reject the binary curves they
 * list). Surefire runs this listener before any Robolectric sandbox exists, so the JDK's TLS
 * classes are initialised once with the JDK's providers; HTTPS calls work afterwards.
 */
public class HostTls extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        SSLContext.getDefault().createSSLEngine().getSSLParameters();
    }
}
