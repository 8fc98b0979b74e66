/*
 * Pairs a list of likes with a count that is stored separately, not computed from the list.
 */
package com.quarirex.sunsilkdiary.model;

import java.util.ArrayList;
import java.util.List;

public class FeedLike {
    public List<LikeItem> data = new ArrayList<LikeItem>();
    public int count;

    @Override
    public String toString() {
        return "FeedLike{" +
                "data=" + data +
                ", count=" + count +
                '}';
    }
}
