/*
 * Carries one sync payload read with Gson: exam answers, level submission requests, the last
 * revision id, the newest available version, a pre-exam flag and a category id. None of it is
 * persisted by this class.
 */
package com.dormerio.structure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Sync {
    
    /**
     * Read from the JSON key App\UserAnswer, nested as an array of answer arrays.
     */
    @Expose
    @SerializedName("App\\UserAnswer")
    UserAnswer[][] exams;
    @Expose
    @SerializedName("App\\UserRequest")
    UserRequest[] requests;
    
    @Expose
    int last_rev_id;
    
    @Expose
    public int last_available_version;
    
    @Expose
    public String pre_exam_enabled;
    
    @Expose
    public int category_id;


    public UserAnswer[][] getUserAnswers(){
        return exams;
    }

    public UserRequest[] getRequests() {
        return requests;
    }
    
    public int getRevId(){
        return last_rev_id;
    }

    public static class UserAnswer {
        @Expose
        public int exam_id;
        @Expose
        public int answer_id;
    }

    /**
     * Holds one submission's state as it comes in the sync, with the same kinds of fields
     * LevelResponse stores.
     */
    public static class UserRequest {
        @Expose
        public int level_id;
        @Expose
        public String voice;
        @Expose
        public String status;
        @Expose
        public String operator_message;
        @Expose
        public Issue[] issue;
        @Expose
        public String submission_token;
        @Expose
        public String custom_file;        
    }
}
