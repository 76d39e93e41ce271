/*
 * Reply model of result, error and success strings plus an integer rev_id that stays 0 when the
 * reply omits it; the getters return result and error.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;

public class SubmittionResponseModel {

    @Expose
    public String result;

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public int rev_id;

    public String getResult() {
        return result;
    }

    public String getError(){
        return this.error;
    }
}
