/*
 * An empty subclass of the Firebase instance-ID service that adds no behavior.
 */
package com.dornero.uvs.carlink.api;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class UVSFirebaseInstanceIDService extends FirebaseInstanceIdService {

}
