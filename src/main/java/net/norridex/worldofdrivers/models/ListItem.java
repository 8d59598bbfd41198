/*
 * Holds one comment's fields, converting its rating from text to an int when constructed.
 */
package net.norridex.worldofdrivers.models;

/**
 * Класс для хранения комментариев
 */
public class ListItem {
    public String id;
    public String text;
    public String signature;
    public String time;
    public int rating;
    public boolean canEdit;

    public ListItem(String id, String text, String signature, String time, String rating, boolean canEdit) {
        this.id = id;
        this.text = text;
        this.signature = signature;
        this.time = time;
        try {
            // A null or non-numeric rating, such as "4.5" or "abc", throws NumberFormatException
            // and falls back to 0 instead of failing construction.
            this.rating = Integer.parseInt(rating);
        }
        catch (NumberFormatException e) {
            this.rating = 0;
        }
        this.canEdit = canEdit;

    }
}
