/*
 * Maps one answer option to the ActiveAndroid table answer and to its Gson fields marked @Expose;
 * Question holds an array of these, setUserChose records the user's pick, and Quiz.checkQuestion
 * combines isCorrect with isUserChosen.
 */
package com.dormerio.structure.quiz;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "answer")
public class Answer extends Model {
    @Column(name = "question_id")
    @Expose
    int questionId;
    /**
     * Filled from the JSON key id, and kept apart from the row id that Model supplies.
     */
    @Column(name = "answer_id")
    @Expose
    @SerializedName("id")
    int answerId;

    @Column(name = "is_correct")
    @Expose
    int is_correct;
    @Column(name = "user_chosen")
    @Expose
    boolean userChosen;
    @Column(name = "answer")
    @Expose
    String answer;

    public Answer() {
    }

    public Answer(String answer) {
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * Only the value 1 counts as correct. The one-argument constructor leaves 0, and 0 or any
     * other number gives false.
     */
    public boolean isCorrect() {
        return is_correct == 1;
    }

    public boolean isUserChosen() {
        return userChosen;
    }

    public void setUserChose(boolean userChosen) {
        this.userChosen = userChosen;
    }

    public int getAnswerId() {
        return answerId;
    }
}
