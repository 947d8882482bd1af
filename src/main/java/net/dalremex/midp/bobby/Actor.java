package net.dalremex.midp.bobby;

/**
 * What GameCanvas.drawOrder holds: the player and the actors of the current level.
 */
public interface Actor {
    /**
     * The actor's slot in drawOrder.
     */
    int getOwner();
    /**
     * Takes the actor's slot in drawOrder; getOwner must give back the same value.
     */
    void setOwner(int val);
    /**
     * Drawing order: a lower key is drawn first.
     */
    int key();
    /**
     * Sets up a pooled actor from a packed link of its level.
     */
    void decode(int data);
    /**
     * Called each frame while the actor is visible.
     */
    void update(Player player);
}
