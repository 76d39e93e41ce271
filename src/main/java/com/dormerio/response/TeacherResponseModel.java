/*
 * Reply model with error and success strings and a single Teacher in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.Teacher;

public class TeacherResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public Teacher result;
}
