/*
 * Tracks one audio recording saved at a file path: the level and category it belongs to, whether
 * it was sent, its submission token, a date, a duration in seconds and a deactive flag.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "recorded")
public class Recorded extends Model {
    @Column(name = "path")
    String path;

    @Column(name = "sent")
    boolean sent;

    @Column(name = "level_id")
    int levelId;

    @Column(name = "date")
    String date;

    @Column(name = "deactive")
    boolean deactive;

    @Column(name = "duration")
    int duration;

    @Column(name = "category_id")
    public int category_id;

    @Column(name = "submission_token")
    public String submissionToken;

    public Recorded(int levelId, String voicePath) {
        this.levelId = levelId;
        this.path = voicePath;
    }

    public Recorded(){}

    public void setSent(boolean sent){
        this.sent = sent;
    }

    public void setSubmissionToken(String token){
        this.submissionToken = token;
    }

    public void setDate(String date){
        this.date = date;
    }

    public void setDuration(int sec){
        this.duration = sec;
    }

    public boolean isSent(){
        return sent;
    }

    public String getPath() {
        return path;
    }

    public String getSubmissionToken() { return  submissionToken; }

    /**
     * Returns the text after the last slash, so "/rec/a.m4a" gives "a.m4a"; with no slash
     * lastIndexOf gives -1, the start becomes 0 and the whole path comes back.
     */
    public String getName(){
        int index = path.lastIndexOf("/") + 1;
        return path.substring(index);
    }

    public int getLevelId() { return levelId; }

    /**
     * Appends the row id from getId() to a fixed label; before save() that id is null, so the
     * label ends in "null".
     */
    public String getShowName(){
        return "صدای " + this.getId();
    }

    public int getDuration(){
        return duration;
    }

    public String getDate(){
        return date;
    }
}
