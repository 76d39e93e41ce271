/*
 * Carries login, signup and password-recovery input from UserPagerAdapter to its handler.
 */
package com.dormerio.callback;

public interface OnSumbitPressed {
    void onLoginSubmitPressed(String username, String password);
    void onSignupSubmitPressed(String firstName,String lastName,String username, String password,String gender);
    void onForgotPasswordPressed(String username);
}
