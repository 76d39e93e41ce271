/*
 * Persisted, Gson-exposed quiz question whose answers array carries each answer's correctness and
 * user-choice flags; Quiz reads those flags when scoring, and the helpers here clear or test the
 * choices.
 */
package com.dormerio.structure.quiz;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "question")
public class Question extends Model {
    @Column(name = "the_id")
    @Expose
    int theId;
    @Column(name = "title")
    @Expose
    String title;

    @Column(name = "question")
    @Expose
    String question;
    @Column(name = "answers")
    @Expose
    Answer[] answers;

    public String getQuestion() {
        return question;
    }

    public Question() {
    }

    public Question(String title, Answer[] answers) {
        // The question text stays null when this constructor is used.
        this.title = title;
        this.answers = answers;
    }

    public String getTitle() {
        return title;
    }

    public Answer[] getAnswers() {
        return answers;
    }

    /**
     * Clears the choice on every answer; answers must be non-null, here and in userHasChosen.
     */
    public void resetAllUserChosens() {
        for (Answer answer : answers) {
            answer.setUserChose(false);
        }
    }

    /**
     * Stops at the first chosen answer; an empty array gives false.
     */
    public boolean userHasChosen() {
        boolean chosen = false;
        for (Answer answer : answers) {
            if (answer.isUserChosen()) {
                chosen = true;
                break;
            }
        }
        return chosen;
    }

    public int getTheId() {
        return theId;
    }
}
