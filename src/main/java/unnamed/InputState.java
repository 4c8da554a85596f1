package unnamed;

// Key state of a battle, cleared when a battle starts.
public final class InputState {
    public static boolean keyPressed;
    public static boolean keyHeld;
    public static Object lastEvent;

    private InputState() {
    }

    public static void reset() {
        keyPressed = false;
        keyHeld = false;
        lastEvent = null;
    }
}
