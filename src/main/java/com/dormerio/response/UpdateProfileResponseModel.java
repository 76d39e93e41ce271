/*
 * Reply model of three plain strings, result, error and success, mapped by Gson.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;

public class UpdateProfileResponseModel {

    @Expose
    public String result;

    @Expose
    public String error;

    @Expose
    public String success;

}
