/*
 * Captures the workout seconds, rest seconds, name and two music strings of one quarotia and cycle
 * through the AdvancedUtils getters, so each value falls back the same way those getters do. The
 * field named count holds the workout seconds.
 */
package advanced.cycle;

/**
 * Values for one quarotia and cycle, read once at construction.
 */
public class QuarotiaSnapshot {
    final int count;
    final int restSeconds;
    final String name;
    final String music;
    final String musicCooldown;

    public QuarotiaSnapshot(int quarotia, int cycle) {
        this.count = AdvancedUtils.getWorkoutSeconds(quarotia, cycle);
        this.restSeconds = AdvancedUtils.getRestSeconds(quarotia, cycle);
        this.name = AdvancedUtils.getQuarotiaName(quarotia, cycle);
        this.music = AdvancedUtils.getStringForIndexes(1470803248656L, quarotia, cycle);
        this.musicCooldown = AdvancedUtils.getStringForIndexes(1470803327789L, quarotia, cycle);
    }
}
