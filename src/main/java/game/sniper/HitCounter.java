/*
 * Tracks remaining hits in six slots, filled from a type code when built; consumeHit takes one
 * from a slot and reports whether any remain in it.
 */
package game.sniper;

public final class HitCounter {

    private int ownerId;
    private int[] hitCounts;

    public HitCounter(int owner, int type) {
        this.ownerId = owner;
        // Always six slots; an unknown type leaves them all at zero.
        hitCounts = new int[6];
        configure(type);
    }

    public final int getOwnerId() {
        return ownerId;
    }

    /**
     * Types 51 and 53 give the same counts.
     */
    private void configure(int type) {
        switch (type) {
            default:
                return;

            case 50:
                fillCounts(1, 1, 1, 1);
                break;

            case 51:
                fillCounts(1, 1, 2, 2);
                break;

            case 52:
                fillCounts(1, 2, 2, 2);
                break;

            case 53:
                fillCounts(1, 1, 2, 2);
                break;

            case 54:
                fillCounts(4, 4, 4, 4);
                break;
        }
    }

    /**
     * Slot 0 gets first, slot 1 second, slots 2–3 middlePair and slots 4–5 lastPair; for example
     * (1, 2, 2, 2) gives {1, 2, 2, 2, 2, 2}.
     */
    private void fillCounts(int first, int second, int middlePair, int lastPair) {
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    hitCounts[i] = first;
                    break;
                case 1:
                    hitCounts[i] = second;
                    break;
                case 2:
                case 3:
                    hitCounts[i] = middlePair;
                    break;
                case 4:
                case 5:
                    hitCounts[i] = lastPair;
                    break;
            }
        }
    }

    public final boolean consumeHit(int index) {
        // Indexes of 6 or more return false, and a negative index throws.
        if (index >= hitCounts.length) {
            return false;
        }
        // A slot never goes below zero. Example: a slot of 2 returns true and then false, and
        // every call after that keeps returning false.
        if (hitCounts[index] > 0) {
            hitCounts[index]--;
        }
        return hitCounts[index] > 0;
    }
}
