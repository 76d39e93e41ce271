/*
 * Records a finished quiz as a finished_quiz row, with sent and pre-level flags, the related
 * course and category ids and a date string.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.dormerio.structure.quiz.Quiz;

@Table(name = "finished_quiz")
public class FinishedQuiz extends Model {

    @Column(name = "quiz")
    Quiz quiz;

    @Column(name = "is_sent")
    public boolean isSent;


    @Column(name = "is_pre_level")
    public boolean isPreLevel;


    @Column(name = "correspond_id")
    public int correspondId;

    @Column(name = "course_id")
    public int courseId;

    @Column(name = "category_id")
    public int categoryId;

    @Column(name = "date")
    String date;

    public FinishedQuiz() {
    }

    /**
     * Saves a new Quiz copied from the given one's id, title, type and questions; the FinishedQuiz
     * itself is not saved here and needs its own save().
     */
    public FinishedQuiz(Quiz quiz, boolean isPreLevel) {
        this.quiz = new Quiz(quiz.getTheId(), quiz.getTitle(), quiz.getTheType(), quiz.getQuestions());
        this.isPreLevel = isPreLevel;
        this.quiz.save();
    }

    public Quiz getQuiz() {
        return quiz;
    }

    public boolean isPrelevel() {
        return isPreLevel;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
