package net.dalremex.midp.bobby;

public class LevelTable {
    Level[] levels;
    int count;

    public LevelTable(int size){
        levels = new Level[size];
    }
    public void add(Level level){
        // Holds at most size levels; adding one more throws ArrayIndexOutOfBoundsException.
        levels[count++] = level;
    }
    /**
     * The first level added with that id, or null when there is none.
     */
    public Level get(int id){
        for (int n = 0; n < count; n++)
            if (levels[n].levelId == id)
                return levels[n];
        return null;
    }
}
