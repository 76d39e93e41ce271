/*
 * Reports a tapped category item by its position and id.
 */
package com.dormerio.callback;

public interface CategoryItemClickListener {
    void onClick(int position,String id);
}
