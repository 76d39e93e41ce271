/*
 * Persists one username string as a gcm_username row; the empty constructor lets ActiveAndroid
 * create instances when loading.
 */
package com.dormerio.structure;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "gcm_username")
public class GCMUsername extends Model {
    @Column(name = "username")
    public String username;

    public  GCMUsername(){}

    public GCMUsername(String username){
       this.username = username;
    }
}
