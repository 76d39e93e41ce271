/*
 * Declares HTTP endpoints for Retrofit to implement. Every method returns a Call<ResponseBody>,
 * which leaves parsing the raw body to the caller. Form posts send their @Field values as
 * URL-encoded body fields, @Path values fill the braces in the path, @Query values are appended to
 * the URL, and authenticated calls pass the Authorization header value exactly as given. The paths
 * start with a slash, so Retrofit resolves them from the host root of the base URL.
 */
package com.dormerio.util;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RequestInterface {
    /**
     * Fetches messages for a username and an application package.
     */
    @FormUrlEncoded
    @POST("/get_messages")
    Call<ResponseBody> getMessages(@Field("username") String username,
                                   @Field("package_name") String package_name);

    /**
     * Registers the device under the given registration token, together with its name, IMEI,
     * package, app version and username.
     */
    @FormUrlEncoded
    @POST("/add_device")
    Call<ResponseBody> sendFCMToken(@Field("name") String name,
                                    @Field("imei") String imei,
                                    @Field("registration_token") String registration_token,
                                    @Field("application_package") String application_package,
                                    @Field("version") String version,
                                    @Field("username") String username);


    /**
     * Submits quiz data with a revision id and a course id; sendExamPreviousUsers posts to the v1
     * path with the same fields except course_id.
     */
    @FormUrlEncoded
    @POST("/api/v2/quiz/submit")
    Call<ResponseBody> sendExam(@Header("Authorization") String token,
                                @Field("data") String data,
                                @Field("rev_id") String rev_id,
                                @Field("course_id") int course_id);

    @FormUrlEncoded
    @POST("/api/v1/quiz/submit")
    Call<ResponseBody> sendExamPreviousUsers(@Header("Authorization") String token,
                                @Field("data") String data,
                                @Field("rev_id") String rev_id);




    @GET("/api/v2/category")
    Call<ResponseBody> getAllCategories();

    /**
     * Login sends the phone number and password together with a category id and a course id.
     */
    @FormUrlEncoded
    @POST("/api/v2/auth/login")
    Call<ResponseBody> login(@Field("phone_number") String phoneNumber,
                             @Field("password") String password,
                             @Field("cat_id") int catId,
                             @Field("course_id") int courseId);


    /**
     * Registration sends the profile fields as strings, along with the same category and course
     * ids as login.
     */
    @FormUrlEncoded
    @POST("/api/v2/auth/register")
    Call<ResponseBody> signup(@Field("first_name") String firstName,
                              @Field("last_name") String lastName,
                              @Field("phone_number") String phoneNumber,
                              @Field("password") String password,
                              @Field("gender") String gender,
                              @Field("sync_able") String sync_able,
                              @Field("cat_id") int cat_id,
                              @Field("course_id") int course_id);

    /**
     * Password reset needs only the phone number.
     */
    @FormUrlEncoded
    @POST("/api/v2/password/reset")
    Call<ResponseBody> forgotPAssword(@Field("phone_number") String phoneNumber);

    /**
     * Changes profile details for the user the token identifies; the password and its confirmation
     * are both sent.
     */
    @FormUrlEncoded
    @POST("/api/v2/auth/change-profile-info")
    Call<ResponseBody> updateProfile(@Header("Authorization") String token,
                                     @Field("first_name") String firstName,
                                     @Field("last_name") String lastName,
                                     @Field("email") String email,
                                     @Field("password") String password,
                                     @Field("confirm_password") String confirmPassword);

    /**
     * Sends a contact form with no Authorization header.
     */
    @FormUrlEncoded
    @POST("/api/v2/requestForm/submit")
    Call<ResponseBody> sendContactMessage(@Field("name") String name,
                                          @Field("last_name") String lastName,
                                          @Field("email") String email,
                                          @Field("phone_number") String phoneNumber,
                                          @Field("description") String description);

    /**
     * The four category calls share the id path segment and differ only in what they fetch: the
     * category itself, its courses, its teacher or its levels.
     */
    @GET("/api/v2/category/{id}")
    Call<ResponseBody> getCategory(@Path("id") int id);

    @GET("/api/v2/category/{id}/course")
    Call<ResponseBody> getCourseOfCategory(@Path("id")int id);

    @GET("/api/v2/category/{id}/teacher")
    Call<ResponseBody> getTeacher(@Path("id") int id);

    @GET("/api/v2/category/{id}/level")
    Call<ResponseBody> getLevels(@Path("id")int id);

    @GET("/api/v2/user/activity")
    Call<ResponseBody> getMyCategories(@Header("Authorization") String token);


    @GET("/api/v2/course/{id}/lesson")
    Call<ResponseBody> getCourses(@Path("id")int id);


    /**
     * Unlike the other id lookups, the quiz id is passed as a string.
     */
    @GET("/api/v2/exam/{id}")
    Call<ResponseBody> getQuiz(@Path("id") String id);


    @GET("/api/v2/privateMessage")
    Call<ResponseBody> getPrivateMessages(@Header("Authorization") String token,
                                          @Query("package_name") String packageName);

    /**
     * Fetches an assessment result by the submission token, sent as a query parameter.
     */
    @GET("/api/v2/assessment/result")
    Call<ResponseBody> getLevelResponse(@Header("Authorization") String token , @Query("submission_token") String submissionToken);

    /**
     * Posts with only the Authorization header and no form fields.
     */
    @POST("/api/v2/assessment/refresh")
    Call<ResponseBody> cancelPending(@Header("Authorization")String token);

    /**
     * All four numbers go out as query parameters; as ints they can never be left out.
     */
    @GET("/api/v2/sync")
    Call<ResponseBody> sync(@Header("Authorization") String token, @Query("rev_id") int revId , @Query("cat_id") int cat_id , @Query("course_id") int course_id, @Query("version") int version);

}
