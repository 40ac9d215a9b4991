package com.solronix.finevu2.ui;

import static org.junit.Assert.assertEquals;

import com.solronix.finevu2.host.Phone;
import com.solronix.finevu2.util.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The home screen, reached from the start by a returning user. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeActivityTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void returningUserGoesStraightToHome() throws Exception {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.setBoolean("agreement_1806", true);
        pref.setString("model", "LX3000");
        pref.setString("SN", "12345678");
        phone = new Phone().start();
        phone.waitMs(1500);
        System.out.println(phone.screen());
        assertEquals(HomeActivity.class, phone.activity().getClass());
    }
}
