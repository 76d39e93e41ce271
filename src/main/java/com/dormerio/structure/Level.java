/*
 * Models one learning level: id, title, cover image, video and audio addresses, its exam, a
 * fallback course, its category and a list of phrases. getContent flattens the phrases into
 * display text.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.dormerio.util.Util;

@Table(name = "level")
public class Level extends Model {
    @Expose
    @Column(name = "the_id")
    public int id;

    @Expose
    @Column(name = "mobile_image")
    public String mobile_image;

    @Expose
    @Column(name = "title")
    public String title;

    @Expose
    @Column(name = "exam_id")
    public int exam_id;

    @Expose
    @Column(name = "phrases")
    public Phrase[] phrases;

    @Expose
    @Column(name = "failover_course_id")
    public int failover_course_id;

    @Expose
    @Column(name = "category_id")
    public int category_id;

    @Expose
    @Column(name = "video")
    public String video;

    @Expose
    @Column(name = "voice")
    public String voice;

    @Expose
    @Column(name = "pre_exam_enabled")
    public int pre_exam_enabled;

    public Level(){

    }

    /**
     * Fills phrases with a single Phrase holding "test", so getContent has an array to walk; the
     * other fields keep their defaults.
     */
    public Level(int id, String title) {
        this.title = title;
        this.id = id;

        phrases = new Phrase[1];
        phrases[0] = new Phrase();
        phrases[0].phrase = "test";
    }

    public int getTheId() {
        return id;
    }

    /**
     * Converts each phrase's HTML to text through Util and adds a newline after each, so two
     * phrases give two lines; an empty array gives "" and a null array throws NullPointerException
     * in the loop.
     */
    public String getContent() {
        String result = "";
        for (Phrase phrase: phrases) {
            String temp = Util.convertHtmlToString(phrase.getPhrase()).toString();
            temp += "\n";
            result += temp;
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public int getExamId() {
        return exam_id;
    }

    /**
     * Returns failover_course_id, the only course id this class keeps.
     */
    public int getCourseId(){
        return failover_course_id;
    }

    public String getCoverImage(){
        return mobile_image;
    }

    public String getVideoUrl(){
        return video;
    }

    public String getAudioUrl(){
        return voice;
    }

}
