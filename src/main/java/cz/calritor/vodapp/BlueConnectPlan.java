/*
 * Opens a connection through a caller-supplied opener, trying secure mode first and insecure mode
 * second. A cancellation check can stop the attempt before either try.
 */
package cz.calritor.vodapp;

import java.io.IOException;
import java.io.InterruptedIOException;

final class BlueConnectPlan {

    interface Opener<T> {
        T open(boolean secure) throws IOException;
    }

    interface Cancellation {
        boolean stopped();
    }

    static <T> T connect(Opener<T> opener, Cancellation cancellation) throws IOException {
        if (cancellation.stopped()) throw new InterruptedIOException();
        // Try a secure connection first and fall back to an insecure one unless cancelled.
        try {
            return opener.open(true);
        } catch (IOException secureFailure) {
            // When cancelled, the secure failure itself is rethrown; an insecure failure
            // propagates unchanged.
            if (cancellation.stopped()) throw secureFailure;
            return opener.open(false);
        }
    }

    private BlueConnectPlan() {}
}
