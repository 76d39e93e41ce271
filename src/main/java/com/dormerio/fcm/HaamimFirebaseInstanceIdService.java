/*
 * On a Firebase token refresh, clears the stored GCM users first, then hands the FCM token to
 * NetworkManager.sendFCMToken.
 */
package com.dormerio.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dormerio.util.DBManager;
import com.dormerio.util.NetworkManager;

public class HaamimFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        DBManager.removeGCMUsers();
        NetworkManager.sendFCMToken(this);
    }
}
