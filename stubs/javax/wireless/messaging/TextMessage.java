// Stand-in for the JSR-120 interfaces (Wireless Messaging API), which MicroEmulator lacks.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);

    String getPayloadText();
}
