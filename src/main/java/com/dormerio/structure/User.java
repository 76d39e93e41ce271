/*
 * Holds a user's first and last name for Gson mapping.
 */
package com.dormerio.structure;

import com.google.gson.annotations.Expose;

public class User{
    @Expose
    public String first_name;
    @Expose
    public String last_name;
}
