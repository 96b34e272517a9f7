/*
 * Two touch kinds, each carrying a fixed integer code exposed by getValue.
 */
package app.touch;

public enum TouchType {
    GESTURE(1),
    TOUCH(4);

    public final int value;

    TouchType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
