package com.torneto.addghost;

import static org.junit.Assert.assertTrue;

import com.torneto.addghost.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Test
    public void launcherOpensMainMenu() throws Exception {
        assertTrue(Driver.launch().isFinishing());
        Driver.next(MainMenuActivity.class);
    }
}
