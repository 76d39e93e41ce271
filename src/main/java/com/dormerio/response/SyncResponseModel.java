/*
 * Reply model with error and success strings and one Sync in result; getResult and getError return
 * those fields unchanged.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.Sync;

public class SyncResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    public Sync getResult() {
        return result;
    }

    @Expose
    public Sync result;

    public String getError(){
        return this.error;
    }
}
