/*
 * Pairs an int id with an int icon value, both set at construction.
 */
package com.quarirex.sunsilkdiary.sticker;

public class StickerGroupItem {
    public int id;
    public int icon;

    public StickerGroupItem(int id, int icon) {
        this.id = id;
        this.icon = icon;
    }
}
