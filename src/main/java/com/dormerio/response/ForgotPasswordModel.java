/*
 * Reply model of three strings, result, error and success, mapped by Gson.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;

public class ForgotPasswordModel {

    @Expose
    public String result;
    @Expose
    public String error;
    @Expose
    public String success;

}
