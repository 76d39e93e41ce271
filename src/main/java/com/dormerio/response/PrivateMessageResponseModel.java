/*
 * Reply model with error and success strings and a list of PrivateMessage objects in result.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.PrivateMessage;

import java.util.List;

public class PrivateMessageResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public List<PrivateMessage> result;
}
