/*
 * Keeps one mesh repository per application context, created on first use.
 */
package com.brinovia.fscmeshlib.sdk.repository;

import android.content.Context;

/**
 * Gives the mesh repository of the application.
 */
public class MeshRepositoryProvider {
    private static MeshRepository repository;

    public static MeshRepository getMeshRepository(Context context) {
        Context application = context.getApplicationContext();
        // A repository tied to another application context is replaced by a new one, which loads
        // the network again.
        if (repository == null || repository.context != application) {
            repository = new MeshRepository(application);
        }
        return repository;
    }
}
