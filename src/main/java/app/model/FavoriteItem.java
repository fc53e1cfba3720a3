/*
 * A two-field bean in which synced is an int flag rather than a boolean; a new instance starts at
 * 0, that is unsynced.
 */
package app.model;

/**
 * One favorite food: its id and whether the server has it (synced 1) or not yet (0).
 */
public class FavoriteItem {
    private int id;
    private int synced;

    public int getId() {
        return id;
    }

    public int getSynced() {
        return synced;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }
}
