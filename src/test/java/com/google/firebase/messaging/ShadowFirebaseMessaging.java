package com.google.firebase.messaging;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.installations.FirebaseInstallationsApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stands in for Google's messaging service behind FirebaseMessaging, which needs the shop's Firebase project and
 * Google's servers, neither of which can be had here: it keeps the topics the app subscribes to. Use with
 * {@code @Config(shadows = ShadowFirebaseMessaging.class, instrumentedPackages = "com.google.firebase.messaging")}.
 * (In this package because the constructor it replaces takes package types.)
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    public static final List<String> topics = new ArrayList<>();

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstance(FirebaseMessaging.class, new Class<?>[]{FirebaseApp.class, FirebaseInstanceIdInternal.class,
                FirebaseInstallationsApi.class, TransportFactory.class, Subscriber.class, Metadata.class, GmsRpc.class,
                Executor.class, Executor.class}, new Object[9]);
    }

    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, FirebaseInstallationsApi installations,
                                   TransportFactory transport, Subscriber subscriber, Metadata metadata, GmsRpc rpc,
                                   Executor tasks, Executor fileIo) {
    }

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
