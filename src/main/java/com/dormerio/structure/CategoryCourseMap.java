/*
 * Links a category id to a course id as one row of category_course_map; the empty constructor is
 * the one ActiveAndroid calls when loading rows.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "category_course_map")
public class CategoryCourseMap extends Model {

    @Column(name = "category_id")
    public int categoryId;

    @Column(name = "course_id")
    public int courseId;

    public CategoryCourseMap() {}

    public CategoryCourseMap(int category_id, int course_id) {
        this.categoryId = category_id;
        this.courseId = course_id;
    }
}
