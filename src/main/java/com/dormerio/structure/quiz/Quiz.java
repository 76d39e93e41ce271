/*
 * Persisted, Gson-exposed quiz that holds its questions, plus static scoring: checkQuestion
 * decides one question from its answers' flags, and evaluateQuiz counts the correct questions and
 * applies a pass rule into an EvaluationResult. status starts at PURE and changes only through
 * setStatus; it has no @Column, so it is not stored with the row.
 */
package com.dormerio.structure.quiz;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "quiz")
public class Quiz extends Model {

    /**
     * Values held by status; a new Quiz starts at PURE.
     */
    public static int PURE = 0;
    public static int PASSED = 1;
    public static int FAILED = -1;

    public static String TEXT = "text";
    public static String VOICE = "voice";

    @Column(name = "the_id")
    @Expose
    int id;
    @Column(name = "course_id")
    @Expose
    int courseId;
    @Column(name = "title")
    @Expose
    String title;
    @Column(name = "questions")
    @Expose
    Question[] questions;
    @Column(name = "quiz_type")
    @Expose
    String type;

    int status = PURE;

    public Quiz() {
    }

    public Quiz(int examId, String title, String type, Question[] questions) {
        this.id = examId;
        this.title = title;
        this.type = type;
        this.questions = questions;
    }

    public int getTheId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTheType() {
        return type;
    }

    public int getCourseId() {
        return courseId;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * A question is correct when any answer is both correct and chosen, so also choosing a wrong
     * answer does not cancel it. With no choice the result is false.
     */
    public static boolean checkQuestion(Question question) {
        boolean correct = false;
        Answer[] answers = question.getAnswers();
        for (Answer answer : answers)
            if (answer.isCorrect() && answer.isUserChosen()) {
                correct = true;
                break;
            }
        return correct;
    }

    public static EvaluationResult evaluateQuiz(Quiz quiz , boolean preLevel){
        boolean passed = true;
        int counter = 0;
        Question []questions = quiz.getQuestions();
        for (Question question : questions){
            if (checkQuestion(question)) counter++;
        }
        // preLevel needs every question right. Otherwise strictly more than half must be right, so
        // 3 of 6 (0.5) fails and 4 of 6 passes. With no questions preLevel passes (0 equals 0),
        // while the other rule fails because 0.0/0 is NaN and NaN > 0.5 is false.
        if (preLevel){
            if (counter != questions.length) passed = false;
        }else {
            if (!((double)counter / questions.length > 0.5)) passed = false;
        }
        return new EvaluationResult(counter,questions.length,passed);
    }
}
