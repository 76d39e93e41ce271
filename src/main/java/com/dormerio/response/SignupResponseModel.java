/*
 * Reply model of three strings, result, error and success, with getters that return result and
 * error unchanged.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;

public class SignupResponseModel {

    @Expose
    public String result;

    @Expose
    public String error;

    @Expose
    public String success;


    public String getResult() {
        return result;
    }

    public String getError(){
        return this.error;
    }
}
