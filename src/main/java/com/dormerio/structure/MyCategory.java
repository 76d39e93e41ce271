/*
 * Keeps one category's progress figures as a my_category row: total and passed level counts, quiz
 * count and sent voice count, alongside its id, title and image.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "my_category")
public class MyCategory extends Model {
    @Expose
    @Column(name = "the_id")
    public int id;
    @Expose
    @Column(name = "title")
    public String title;
    @Expose
    @Column(name = "image")
    public String image;
    @Expose
    @Column(name = "total_level_count")
    public int total_level_count;
    @Expose
    @Column(name = "passed_levels")
    public int passed_levels;
    @Expose
    @Column(name = "quizes")
    public int quizes;
    @Expose
    @Column(name = "sent_voice")
    public int sent_voice;
}
