/*
 * Pairs a palette color value with its name.
 */
package app.paint;

public class ColorEntry {
    public int color;
    public String name;

    public ColorEntry(String property, int color) {
        this.name = property;
        this.color = color;
    }
}
