package com.dornero.uvs;

import javax.inject.Inject;
import javax.inject.Named;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric's test environment with the manifest's content providers created before
 * Application.onCreate, as Android creates them; Robolectric leaves that off by default. So
 * FirebaseInitProvider starts the default FirebaseApp that the app's Crashlytics and Messaging
 * calls use. Robolectric finds {@link Spec} through
 * META-INF/services/org.robolectric.internal.AndroidSandbox$TestEnvironmentSpec.
 */
public class ManifestProvidersEnvironment extends AndroidTestEnvironment {
    @Inject
    public ManifestProvidersEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
            ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
        super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        setInstallContentProviders(true);
    }

    public static class Spec extends AndroidSandbox.TestEnvironmentSpec {
        public Spec() {
            super(ManifestProvidersEnvironment.class);
        }
    }
}
