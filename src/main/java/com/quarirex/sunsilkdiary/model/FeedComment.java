/*
 * Pairs a list of comments with a count that is stored separately, not computed from the list.
 */
package com.quarirex.sunsilkdiary.model;

import java.util.ArrayList;
import java.util.List;

public class FeedComment {
    public List<CommentItem> data = new ArrayList<CommentItem>();
    public int count;

    @Override
    public String toString() {
        return "FeedComment{" +
                "data=" + data +
                ", count=" + count +
                '}';
    }
}
