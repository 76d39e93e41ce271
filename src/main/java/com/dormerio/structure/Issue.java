/*
 * Represents one issue in a submission, with its own id, a linked Phrase row, a video reference
 * and a title, persisted and Gson-mapped.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "issue")
public class Issue extends Model {
    @Expose
    @Column(name = "the_id")
    public int theId;

    @Expose
    @Column(name = "phrase")
    public Phrase phrase;

    @Expose
    @Column(name = "video")
    public String video;

    @Expose
    @Column(name = "title")
    public String title;

    /**
     * Takes the text as the title; theId, phrase and video stay unset.
     */
    public Issue(String content) {
        this.title = content;
    }

    public String getTitle() {
        return title;
    }

    public String getVideo() {
        return video;
    }

    public Phrase getPhrase() {
        return phrase;
    }
}
