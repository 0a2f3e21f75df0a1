/*
 * Models a threaded comment and turns a flat list of comments into display order. buildHierarchy
 * links each comment to its parent by parentId, keeps only the top-level ones, sorts every level
 * by id via compareTo, then walks the tree depth first. Each reply therefore follows its parent
 * and comes before that parent's later siblings.
 */
package com.cynevo.android.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Comment implements Comparable<Comment> {
    public int id;
    public int parentId;
    public int generation;
    public boolean current;
    public boolean read;
    public int userId;
    public String title;
    public String body;
    public String createdOn;
    public String username;
    public Comment parent;
    public ArrayList<Comment> children;

    {
        children = new ArrayList<>();
    }

    @Override
    public int compareTo(Comment comment) {
        // Orders by ascending id, which gives the sibling order that buildHierarchy produces.
        return id - comment.id;
    }

    /**
     * Counts the comments whose read flag is false; an empty list gives 0.
     */
    public static int getNumUnread(List<Comment> l) {
        int count = 0;
        for (Comment c : l) {
            if (!c.read) {
                count++;
            }
        }
        return count;
    }

    /**
     * Changes the input list in place, leaving only top-level comments in it. A comment with a
     * positive parentId that is not in the list gets generation 1 but is still removed, so it and
     * its replies are absent from the result. Example: ids 3 (parent 0), 5 (parent 3) and 4
     * (parent 3) come out as 3, 4, 5.
     */
    public static ArrayList<Comment> buildHierarchy(ArrayList<Comment> list) {
        for (Comment c : list) {
            if (c.parentId > 0) {
                Comment x = byIdFromList(list, c.parentId);

                if (x != null) {
                    x.children.add(c);
                    c.parent = x;
                    c.generation = c.parent.generation + 1;
                } else {
                    c.generation = 1;
                }
            } else {
                c.generation = 1;
            }
        }

        // Remove nodes with parents (plus sort nodes without parents)
        Iterator<Comment> iter = list.iterator();
        while (iter.hasNext()) {
            if (iter.next().parentId > 0) {
                iter.remove();
            }
        }
        recursiveSort(list);

        ArrayList<Comment> flatList = new ArrayList<>();
        for (Comment c : list) {
            depthFirstAdd(c, flatList);
        }
        return flatList;
    }

    private static void recursiveSort(ArrayList<Comment> list) {
        Collections.sort(list);
        for (Comment c : list) {
            if (c.children.size() > 0) {
                recursiveSort(c.children);
            }
        }
    }

    private static void depthFirstAdd(Comment src, ArrayList<Comment> target) {
        target.add(src);
        for (Comment c : src.children) {
            depthFirstAdd(c, target);
        }
    }

    private static Comment byIdFromList(ArrayList<Comment> list, int id) {
        for (Comment c : list) {
            if (c.id == id) {
                return c;
            }
        }

        return null;
    }
}
