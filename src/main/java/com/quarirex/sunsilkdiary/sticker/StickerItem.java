/*
 * Pairs two int values, thumb and large, both set at construction.
 */
package com.quarirex.sunsilkdiary.sticker;

public class StickerItem {
    public int thumb;
    public int large;

    public StickerItem(int thumb, int large) {
        this.thumb = thumb;
        this.large = large;
    }
}
