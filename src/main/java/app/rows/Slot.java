/*
 * Mutable holder pairing a text, a boolean flag and a typed value with an integer index, which is
 * 0 when the shorter constructor is used. The fields are public, so callers read and change them
 * directly as well as through getValue and swap.
 */
package app.rows;

import app.ui2.ErrorLogger;

public class Slot<T> {
    public String text;
    public boolean flag;
    public int index;
    public T value;

    public Slot(String text, boolean flag, T value) {
        this(text, flag, value, 0);
    }

    public Slot(String text, boolean flag, T value, int index) {
        this.text = text;
        this.flag = flag;
        this.value = value;
        this.index = index;
    }

    public T getValue() {
        return value;
    }

    /**
     * Exchanges the contents of the two slots; each keeps its index, which matches its position.
     */
    public final void swap(app.rows.Slot<T> slot2) {
        try {
            // This slot's fields are copied to locals before being overwritten, so slot2 receives
            // the original values.
            String text2 = text;
            boolean checked2 = flag;
            T value2 = value;


            text = slot2.text;
            flag = slot2.flag;
            value = slot2.value;


            slot2.text = text2;
            slot2.flag = checked2;
            slot2.value = value2;

        } catch (Exception e){ErrorLogger.log(e);}
    }
}
