package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A public message from the server, cached by its server id in "the_id". The date is set locally
 * when the item is stored.
 */
@Table(name = "news")
public class News extends Model {
    /**
     * ActiveAndroid's Model already keeps its own row id, so the server's id is stored under a
     * separate column name.
     */
    @Expose
    @Column(name = "the_id")
    public int id;

    @Expose
    @Column(name = "title")
    public String title;

    @Expose
    @Column(name = "body")
    public String body;

    @Expose
    @Column(name = "image")
    public String image;

    @Expose
    @Column(name = "link")
    public String link;

    @Expose
    @Column(name = "video_link")
    public String video_link;

    /**
     * Exposed, so a date in the server's JSON is read too; storing the item sets it again.
     */
    @Expose
    @Column(name = "date")
    public String date;

    /**
     * Set only for messages made in the app, e.g. "finished_levels"; server news leave it null.
     */
    @Column(name = "kind")
    public String kind;

    /**
     * ActiveAndroid builds each row it loads through this no-argument constructor.
     */
    public News() {

    }

    public News(String kind, String title, String body, String date) {
        this.kind = kind;
        this.title = title;
        this.body = body;
        this.date = date;
    }

    /**
     * Named apart from Model's getId, which returns the local row id, not the server's.
     */
    public int getTheId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImage() {
        return image;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
