/*
 * Reply model with error and success strings and a list of MyCategory objects in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.MyCategory;

import java.util.List;

public class MyCategoriesResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public List<MyCategory> result;
}
