/*
 * Pairs a category id with a sync revision id as one row of sync_rev_id.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "sync_rev_id")
public class SyncRevId extends Model {

    @Column(name = "category_id")
    public int categoryId;
    @Column(name = "rev_id")
    public int revId;
}
