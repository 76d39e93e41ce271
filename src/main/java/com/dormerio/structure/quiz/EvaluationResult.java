/*
 * Immutable outcome that Quiz.evaluateQuiz builds: the number of correctly answered questions, the
 * question count, and whether the pass rule for the chosen mode held.
 */
package com.dormerio.structure.quiz;

public class EvaluationResult {

    private int correct;
    private int total;
    private boolean success;

    public EvaluationResult(int correct, int total, boolean success) {
        this.correct = correct;
        this.total = total;
        this.success = success;
    }

    public int getCorrect() {
        return correct;
    }

    public int getTotal() {
        return total;
    }

    public boolean isSuccess() {
        return success;
    }
}
