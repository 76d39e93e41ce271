/*
 * Reply model with error and success strings and a single Category in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.Category;

public class CategoryResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public Category result;
}
