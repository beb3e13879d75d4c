/*
 * One stamp on a card, holding only the time it was set, as text. When Gson fills it from JSON
 * that has no date_set field, the field stays null.
 */
package jp.co.melsalor.salonapps.model;

public class Stamp {

    private String date_set;

    public String getDate_set() {
        return date_set;
    }
}
