/*
 * Pairs a level id with a board layout type; load() rebuilds the shared board from that type.
 */
package net.dalremex.midp.bobby;

public class Level
{
    int type;
    int levelId;
    static Level current;
    
    public Level(int type, int levelId)
    {
        this.type = type;
        this.levelId = levelId;
    }

    public void load()
    {
        GameCanvas.board.loadLevel(type);
    }
}
