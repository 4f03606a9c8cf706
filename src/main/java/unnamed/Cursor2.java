package unnamed;

// Held in a static field of GameCanvas; nothing uses its members.
public class Cursor2 {
    public Cursor2() {
    }
}
