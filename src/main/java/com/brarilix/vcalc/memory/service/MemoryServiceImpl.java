/*
 * Keeps an ordered list of strings in private shared preferences as a single JSON array string,
 * with the newest item at index 0. No list is cached between calls. Each public call reloads the
 * whole list, changes it in memory and writes it back with commit.
 */
package com.brarilix.vcalc.memory.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class MemoryServiceImpl implements MemoryService {
    private static final String ITEMS_KEY = "Items";

    private final Context context;

    MemoryServiceImpl(@NonNull Context context) {
        this.context = context;
    }

    @Override
    @NonNull
    public List<String> getItems() {
        return loadItems();
    }

    @Override
    public void addItem(@NonNull String item) {
        List<String> items = loadItems();
        items.add(0, item);
        saveItems(items);
    }

    @Override
    public void deleteItem(int index) {
        List<String> items = loadItems();
        // ArrayList.remove throws IndexOutOfBoundsException for an index outside the stored list;
        // nothing here checks it first.
        items.remove(index);
        saveItems(items);
    }

    @NonNull
    private List<String> loadItems() {
        try {
            List<String> items = new ArrayList<>();
            String itemsJsonString = prefs().getString(ITEMS_KEY, "");
            JSONArray itemsJson = new JSONArray(itemsJsonString);
            for (int i = 0; i < itemsJson.length(); i++) {
                items.add(itemsJson.getString(i));
            }

            return items;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    private void saveItems(@NonNull List<String> items) {
        JSONArray jsonArray = new JSONArray();
        for (String item : items) {
            jsonArray.put(item);
        }
        String itemsJsonString = jsonArray.toString();

        // commit writes synchronously, so the next loadItems call in addItem or deleteItem sees
        // this change.
        prefs().edit()
                .putString(ITEMS_KEY, itemsJsonString)
                .commit();
    }

    @NonNull
    private SharedPreferences prefs() {
        // The preferences file is named after this class's fully qualified name, so renaming or
        // moving the class points to a different file.
        return context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }
}
