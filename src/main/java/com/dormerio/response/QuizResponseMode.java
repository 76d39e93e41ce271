/*
 * Reply model with error and success strings and a single Quiz in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.quiz.Quiz;

public class QuizResponseMode {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public Quiz result;
}
