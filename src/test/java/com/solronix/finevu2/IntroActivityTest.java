package com.solronix.finevu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.ui.PermissionNotiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The first-run steps of the intro, from the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IntroActivityTest {
    private Phone phone;

    @Before
    public void start() {
        phone = new Phone().start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void newUserGetsSplashThenPermissionNotice() throws Exception {
        assertEquals(IntroActivity.class, phone.activity().getClass());
        assertNotNull(phone.find("layout_splash"));
        phone.waitMs(1500);
        assertEquals(PermissionNotiActivity.class, phone.activity().getClass());
        assertTrue(phone.tap("btnConfirm"));
        assertEquals(IntroActivity.class, phone.activity().getClass());
        assertNotNull(phone.find("layout_agree"));
    }
}
