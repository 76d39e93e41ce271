/*
 * Persists one message with its id, title, text, optional image, video and link, and a date
 * string, as a Gson-mapped private_message row.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "private_message")
public class PrivateMessage extends Model {
    @Expose
    @Column(name = "the_id")
    public int theID;
    @Expose
    @Column(name = "message")
    public String message;
    @Expose
    @Column(name = "image")
    public String image;
    @Expose
    @Column(name = "video")
    public String video;
    @Expose
    @Column(name = "link")
    public String link;
    @Expose
    @Column(name = "date")
    public String date;
    @Expose
    @Column(name = "title")
    public String title;
}
