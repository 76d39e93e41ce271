/*
 * Reply model holding error and success strings and an integer rev_id.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;

public class CancelPendingModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public int rev_id;

}
