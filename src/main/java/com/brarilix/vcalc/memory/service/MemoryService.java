package com.brarilix.vcalc.memory.service;

import android.support.annotation.NonNull;

import java.util.List;

public interface MemoryService {

    @NonNull
    List<String> getItems();

    /**
     * Adds a new item to the memory. This item will be stored as the first one.
     *
     * @param item Item to add to memory.
     */
    void addItem(@NonNull String item);

    /**
     * Removes the item at index; index 0 is the most recently added item.
     */
    void deleteItem(int index);
}
