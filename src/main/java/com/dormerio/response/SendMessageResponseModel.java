/*
 * Reply model of three plain strings: result, error and success.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;

public class SendMessageResponseModel {
    @Expose
    public String result;
    @Expose
    public String error;
    @Expose
    public String success;
}
