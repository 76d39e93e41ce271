/*
 * Maps one row of the badge_count table to a field name, a count and a category id, persisted
 * through ActiveAndroid's Model.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "badge_count")
public class BadgeCount extends Model {

    @Column(name = "field_name")
    public String field_name;

    @Column(name = "count")
    public int count;

    @Column(name = "category_id")
    public int category_id;
}
