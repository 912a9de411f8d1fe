package com.pax.mpos.proto.baifutong.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaiFuTongTest {

    @Test
    public void errorTextsAreRegisteredByTheConstructor() throws Exception {
        BaiFuTong bft = new BaiFuTong(RuntimeEnvironment.getApplication(), null);

        assertFalse(bft.connect());
        try {
            bft.send(new byte[] {1}, 1000);
            fail("send without a link");
        } catch (BaiFuTongException e) {
            assertEquals(-100, e.getExceptionCode());
            assertEquals("连接失败", e.getMessage());
        }
    }
}
