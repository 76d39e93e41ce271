/*
 * Central list of string keys and int codes that other code shares, so a value stored under a key
 * is read back elsewhere with the same literal. The int codes come in small groups with distinct
 * values, such as INTRO_INSTRUCTOR 0 and INTRO_LESSON 1 placed after INTRO_MODE.
 */
package com.dormerio.util;

public class BundleData {

    public static final String LEVEL_ID = "level_id";

    public static final String QUIZ_ID = "quiz_id";

    public static final String COURSE_ID = "course_id";
    public static final String SESSION_ID = "session_id";

    public static final String FINISHED_QUIZ_ID = "finished_quiz_id";

    public static final String SUCCESS = "success";
    public static final String SUBMISSION_TOKEN = "submission_token";

    /**
     * Three distinct codes, 0, 1 and 2; no two codes in one group may share a value.
     */
    public static final int LEVEL_RESPONSE_PAGE = 0;
    public static final int LEVEL_RESPONSE_LIST = 1;
    public static final int LEVEL_NOTIFICATION = 2;

    public static final int FORCE_FOR_CATEGORY_FETCH = 34354;
    public static final int FORCE_FOR_UPLOAD = 21;
    public static final int FORCE_FOR_EXAM =  23;

    public static final String INTRO_MODE = "intro_mode";
    public static final int INTRO_INSTRUCTOR = 0;
    public static final int INTRO_LESSON = 1;


    public static final String mode = "mode";
    public static final int PRE_LEVEL = 0;
    public static final int POST_COURSE =  1;
    public static final int REVIEW = 2;

    public static final String EXIT = "exit";

    public static final String URL = "url";
    public static final int WEB_VIEW = 0;
    public static final int STREAM = 1;

    public static final String LINK = "link";
    public static final String URL_ARRAY = "url_array";
}
