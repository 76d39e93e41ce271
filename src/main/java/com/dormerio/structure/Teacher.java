/*
 * Holds a teacher's id, image, name, description and other-courses text for Gson; not persisted.
 */
package com.dormerio.structure;

import com.google.gson.annotations.Expose;

public class Teacher {
    @Expose
    public int id;
    @Expose
    public String image;
    @Expose
    public String name;
    @Expose
    public String description;

    @Expose
    public String other_courses;
}
