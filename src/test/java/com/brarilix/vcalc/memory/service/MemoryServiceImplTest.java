/*
 * Checks the memory service without the activity: items come back newest first, deleting by index
 * shifts later ones up, and an index past the end throws while leaving the list as it was.
 */
package com.brarilix.vcalc.memory.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MemoryServiceImplTest {
    @Before
    public void forgetMemoryService() {
        // Clears the static service so this test builds its own for the current application.
        ReflectionHelpers.setStaticField(MemoryModule.class, "memoryService", null);
    }

    @Test
    public void keepsNewestFirstAndRefusesAnIndexOutsideTheList() {
        MemoryService service = MemoryModule.getMemoryService(RuntimeEnvironment.getApplication());
        service.addItem("1");
        service.addItem("2");
        service.addItem("3");
        assertEquals(Arrays.asList("3", "2", "1"), service.getItems());
        service.deleteItem(1);
        assertEquals(Arrays.asList("3", "1"), service.getItems());
        try {
            service.deleteItem(2);
            fail();
        } catch (IndexOutOfBoundsException e) {
            assertEquals(Arrays.asList("3", "1"), service.getItems());
        }
    }
}
