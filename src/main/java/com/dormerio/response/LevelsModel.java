/*
 * Reply model with error and success strings and a list of Level objects in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.Level;

import java.util.List;

public class LevelsModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public List<Level> result;
}
