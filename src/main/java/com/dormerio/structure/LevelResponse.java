/*
 * Holds the verdict on a level submission: status text, operator message, issues found, a custom
 * file and the submission token, along with level, course and category ids. isSuccessful checks
 * the status against the constants below.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "level_response")
public class LevelResponse extends Model {
    @Expose
    @Column(name = "level_id")
    public int level;

    @Expose
    @Column(name = "title")
    public String title;

    @Expose
    @Column(name = "issues")
    public Issue[] issues;

    @Expose
    @Column(name = "status")
    public String status;

    @Expose
    @Column(name = "operator_message")
    public String operator_message;


    @Expose
    @Column(name = "custom_file")
    public String custom_file;

    @Expose
    @Column(name = "submission_token")
    public String submissionToken;

    @Expose
    @Column(name = "not_complete")
    public boolean notComplete;


    @Expose
    @Column(name = "category_id")
    public int categoryId;

    @Expose
    @Column(name = "course_id")
    public int courseId;

    /**
     * Values compared against status; only SUCCESSFUL is tested in this class.
     */
    public static String IN_PROGRESS = "queue";
    public static String SUCCESSFUL = "accepted";
    public static String ERROR = "rejected";
    public static String CHECKING = "checking";

    public LevelResponse() {
        super();
    }

    /**
     * Leaves operator_message, custom_file, notComplete, categoryId and courseId at their
     * defaults.
     */
    public LevelResponse(int levelId, String levelTitle, String status, String submissionToken, Issue[] issues) {
        this.level = levelId;
        this.title = levelTitle;
        this.issues = issues;
        this.status = status;
        this.submissionToken = submissionToken;
    }

    /**
     * True only when status equals "accepted"; a null status throws NullPointerException, since
     * equals is called on it.
     */
    public boolean isSuccessful(){
        return this.status.equals(SUCCESSFUL);
    }

    public Issue[] getIssues(){
        return issues;
    }

    public String getSubmissionStatus(){
        return status;
    }

    public String getSubmissionToken(){
        return submissionToken;
    }

    public int getLevelId(){
        return level;
    }
}
