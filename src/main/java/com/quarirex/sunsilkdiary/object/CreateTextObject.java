/*
 * Holds a text message with a color string, a float size and an SSK.TextFont value. It offers a
 * getter and setter for each field and a labeled toString.
 */
package com.quarirex.sunsilkdiary.object;

import com.quarirex.sunsilkdiary.util.SSK;

public class CreateTextObject {
    String message;
    String color;
    float size;
    SSK.TextFont font;

    /**
     * size arrives as an Integer and is widened to float, so 12 is stored as 12.0. A null size
     * throws NullPointerException on unboxing.
     */
    public CreateTextObject(String message, String color, Integer size, SSK.TextFont font) {
        this.message = message;
        this.color = color;
        this.size = size;
        this.font = font;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    /**
     * Unboxes the same way as the constructor: only whole numbers can be set, and null throws.
     */
    public void setSize(Integer size) {
        this.size = size;
    }

    public SSK.TextFont getFont() {
        return font;
    }

    public void setFont(SSK.TextFont font) {
        this.font = font;
    }

    @Override
    public String toString() {
        return "CreateTextObject{" +
                "message='" + message + '\'' +
                ", color='" + color + '\'' +
                ", size=" + size +
                ", font=" + font +
                '}';
    }
}
