/*
 * Exposes one permission name as a compile-time string constant, nested by category.
 */
package com.sytenia.pokemongo.ares;

public final class Manifest {

    public static final class permission
            {
        public static final String contentProviderPermission = "com.sytenia.pokemongo.ares.bgcore.util.contentProviderPermission";
    }
}
