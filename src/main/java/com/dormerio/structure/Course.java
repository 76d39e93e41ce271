/*
 * Describes one course as a persisted, Gson-mapped record: its ids, the exam tied to it, a title,
 * a cover image, an HTML file and a list of videos. The getters hand back the stored fields
 * unchanged.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "course")
public class Course extends Model {
    @Expose
    @Column(name = "course_id")
    public int course_id;
    @Expose
    @Column(name = "the_id")
    public int id;
    @Expose
    @Column(name = "exam_id")
    public int exam_id;
    @Expose
    @Column(name = "title")
    public String title;
    @Expose
    @Column(name = "mobile_image")
    public String mobile_image;

    @Expose
    @Column(name = "video_array")
    public String[] videos_array;

    @Expose
    @Column(name = "html_file")
    public String html_file;


    public void setVideos_array(String[] videos_array) {
        this.videos_array = videos_array;
    }

    public Course() {
        super();
    }

    /**
     * Sets only the id and exam id; course_id, title and media fields keep their defaults until
     * assigned.
     */
    public Course(int id, int exam_id) {
        super();
        this.id = id;
        this.exam_id = exam_id;
    }

    public int getExamId(){
        return exam_id;
    }
    
    /**
     * Returns the course id stored in the_id, not the database row id from Model.getId().
     */
    public int getTheId(){
        return id;
    }

    public String getHtmlFileAddress() {
        return html_file;
    }

    public String getCoverImage() {
        return mobile_image;
    }

    public String[] getVideoArray() {
        return videos_array;
    }
}
