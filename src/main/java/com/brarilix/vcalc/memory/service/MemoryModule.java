/*
 * Lazily creates one shared MemoryService on the first request and returns that same instance
 * afterwards. The method is synchronized so that concurrent first calls create only one instance,
 * and that instance is built on the application context.
 */
package com.brarilix.vcalc.memory.service;

import android.content.Context;
import android.support.annotation.NonNull;

public final class MemoryModule {
    private static MemoryService memoryService;

    @NonNull
    public static synchronized MemoryService getMemoryService(@NonNull Context context) {
        if (memoryService == null) {
            memoryService = new MemoryServiceImpl(context.getApplicationContext());
        }

        return memoryService;
    }
}
