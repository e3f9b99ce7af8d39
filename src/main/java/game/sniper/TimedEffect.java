/*
 * Counts down a set number of ticks and exposes the remaining fraction as progress, along with
 * owner, type and index tags fixed at construction.
 */
package game.sniper;

public final class TimedEffect {
    private int ownerId;
    private int index;
    private int typeId;
    private int remaining;
    private int duration;
    private float progress;

    public TimedEffect(int owner, int type, int seconds, int idx) {
        this.ownerId = owner;
        this.typeId = type;
        this.index = idx;
        start(seconds);
    }

    public final int getOwnerId() {
        return ownerId;
    }

    public final int getIndex() {
        return index;
    }

    private void start(int newDuration) {
        remaining = newDuration;
        duration = newDuration;
        // Progress starts full, at 1.
        progress = 1.0f;
    }

    public final float getProgress() {
        return progress;
    }

    public final int getTypeId() {
        return typeId;
    }

    /**
     * Each call removes one unit and sets progress to remaining/duration; for duration 4 that
     * gives 0.75, 0.5, 0.25, 0. At zero it returns false and changes nothing, and a negative start
     * never changes and keeps returning true.
     */
    public final boolean tick() {
        if (remaining > 0) {
            remaining--;
            progress = (1.0f * remaining) / (1.0f * duration);
        }
        return remaining != 0;
    }
}
