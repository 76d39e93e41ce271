/*
 * Plain in-memory tally of total and passed lessons for one id; it is not an ActiveAndroid model.
 */
package com.dormerio.structure;

public class CategoryStatus {
    public int id;
    public int totalLessons;
    public int passedLessons;

    public CategoryStatus() {}

    public CategoryStatus(int id, int totalLessons, int passedLessons) {
        this.id = id;
        this.totalLessons = totalLessons;
        this.passedLessons = passedLessons;
    }
}
