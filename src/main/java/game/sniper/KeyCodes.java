package game.sniper;

/**
 * Key masks that no single key code produces.
 */
public final class KeyCodes
{
    // KeyInput.keyMasks[19]: no key code maps to it.
    public static final int unlockAll = 0x40000;
}
