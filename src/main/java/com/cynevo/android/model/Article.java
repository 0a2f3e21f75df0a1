/*
 * Abstract base for the article kinds in this package, such as Entry and FanPost, holding shared
 * ids, counts, text, links, publication string and comment flags.
 */
package com.cynevo.android.model;

public abstract class Article {
    public int id;
    public int communityId;
    public int numComments;
    public String title;
    public String type;
    public String authorName;
    public String body;
    public String summary;
    public String blurb;
    public String url;
    public String publishedOn;
    public String communityName;
    public boolean hasPhoto;
    public boolean commentsClosed;
}
