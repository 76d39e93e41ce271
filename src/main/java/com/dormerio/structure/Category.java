/*
 * Holds one course category as both an ActiveAndroid row of the category table and an object whose
 * fields are all marked @Expose for Gson. The category's own id lives in the the_id column, apart
 * from the row id that Model.getId() returns. Counts such as level_count and session_count are
 * kept as strings.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "category")
public class Category extends Model {
    @Expose
    @Column(name = "the_id")
    public int id;
    @Expose
    @Column(name = "title")
    public String title;
    @Expose
    @Column(name = "price")
    public int price;
    @Expose
    @Column(name = "_order")
    public int order;
    @Expose
    @Column(name = "desc")
    public String desc;
    @Expose
    @Column(name = "teacher_id")
    public int teacher_id;
    @Expose
    @Column(name = "teacher_name")
    public String teacher_name;
    @Expose
    @Column(name = "image")
    public String image;
    @Expose
    @Column(name = "episodes")
    public String episodes;
    @Expose
    @Column(name = "audience")
    public String audience;
    @Expose
    public String introduction;
    @Expose
    @Column(name = "related")
    public String related;
    @Expose
    @Column(name = "application")
    public String application;
    @Expose
    @Column(name = "subject")
    public String subject;


    @Expose
    @Column(name = "level_count")
    public String level_count;

    @Expose
    @Column(name = "session_count")
    public String session_count;

}
