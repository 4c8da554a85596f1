// A billing stand-in for the operator: MicroEmulator's Connector opens "sms://<number>" through
// org.microemu.cldc.<scheme>.Connection. It answers unpaid: every send fails with an IOException,
// unless a test's own call to acceptNext() arms it to accept exactly one message, which it records.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static boolean armed;
    public static volatile String lastNumber;
    public static volatile String lastText;

    private String address;

    // Tests only: accept the next message (one), forget the last one.
    public static synchronized void acceptNext() {
        armed = true;
        lastNumber = null;
        lastText = null;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        synchronized (Connection.class) {
            if (!armed || address == null) {
                throw new IOException("unpaid");
            }
            armed = false;
            lastNumber = address.substring(address.indexOf("://") + 3);
            lastText = ((TextMessage) msg).getPayloadText();
        }
    }

    public void close() {
        address = null;
    }

    private static final class Text implements TextMessage {

        private String text;

        public void setPayloadText(String data) {
            text = data;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
