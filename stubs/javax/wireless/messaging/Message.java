// Stand-in for the JSR-120 interfaces (Wireless Messaging API), which MicroEmulator lacks.
package javax.wireless.messaging;

public interface Message {
}
