/*
 * Reply model carrying error and success strings, an integer rev_id and one LevelResponse;
 * getError returns the error field unchanged.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.LevelResponse;

public class LevelResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public int rev_id;

    @Expose
    public LevelResponse result;

    public String getError(){
        return this.error;
    }
}
