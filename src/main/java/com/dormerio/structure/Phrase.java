/*
 * Stores one phrase text with its own id as a phrase row; Level and Issue both reference this
 * type.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "phrase")
public class Phrase extends Model {
    @Expose
    @Column(name = "the_id")
    public int theId;

    @Expose
    @Column(name = "phrase")
    public String phrase;

    public String getPhrase() {
        return phrase;
    }
}
