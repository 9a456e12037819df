package b;

import android.content.Context;

/**
 * Gives the mesh repository of the application.
 */
public class d_2 {
    private static c_2 repository;

    public static c_2 a(Context context) {
        Context application = context.getApplicationContext();
        if (repository == null || repository.context != application) {
            repository = new c_2(application);
        }
        return repository;
    }
}
