/*
 * Reply model of result, error and success strings and an integer rev_id, with no getters.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;

public class SumbitExamModel {
    @Expose
    public String result;
    @Expose
    public String error;
    @Expose
    public String success;
    @Expose
    public int rev_id;
}
