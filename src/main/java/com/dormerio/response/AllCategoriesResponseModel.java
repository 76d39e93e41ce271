/*
 * Reply model with error and success strings and a list of Category objects in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.Category;

import java.util.List;

public class AllCategoriesResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public List<Category> result;
}
