/*
 * Bundles the type, set, cycle and advanced flag into one value that can be passed as a slot
 * address. Only the type can change after construction.
 */
package app.screens2;

/**
 * The four values that pick one phase slot in QuarotiaDatabase: the phase type, the set, the
 * cycle, and whether the advanced (per-set) values are meant. The type is not final, so one
 * instance can be pointed at each phase row in turn.
 */
public class RowSelection {

    public int type;
    public final int set;
    public final int cycle;
    public final boolean advanced;

    public RowSelection(int type, int set, int cycle, boolean advanced) {
        this.type = type;
        this.set = set;
        this.cycle = cycle;
        this.advanced = advanced;
    }
}
