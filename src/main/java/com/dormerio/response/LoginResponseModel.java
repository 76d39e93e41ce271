/*
 * Reply model holding result, error and success strings and a User object; getResult and getError
 * return their fields unchanged.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.User;

public class LoginResponseModel {

    @Expose
    public String result;

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public User user;

    public String getResult() {
        return result;
    }

    public String getError(){
        return this.error;
    }
}
