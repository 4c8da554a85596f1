// Stand-in for the JSR-120 interfaces (Wireless Messaging API), which MicroEmulator lacks.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Unlike the JSR-120 interface, this stub has no receive or listener methods.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
