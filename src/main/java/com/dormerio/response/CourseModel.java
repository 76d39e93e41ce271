/*
 * Reply model with error and success strings and a list of Course objects in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.Course;

import java.util.List;

public class CourseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public List<Course> result;
}
