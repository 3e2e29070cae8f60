/*
 * Robolectric tests of the CUCC gateway auth helper without a carrier network. A token request
 * fails through the shared Recorder under vendor name cu_xw, and a pre-login fails as CUCC
 * followed by the raw carrier JSON. Both report result code 1.
 */
package com.mobile.auth.gatewayauth.cucc;

import static org.junit.Assert.assertEquals;

import com.mobile.auth.gatewayauth.Recorder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CuccAuthHelperTest {
    private final Recorder recorder = new Recorder();
    private CuccAuthHelper helper;

    @Before
    public void setUp() {
        helper = CuccAuthHelper.a(RuntimeEnvironment.getApplication(), recorder, "app", "secret", 1);
    }

    @Test
    public void tokenRequestFailsWithCarrierCode() throws Exception {
        // CUCC reports the missing network as code 1, where CMCC gives 200027, but with the same
        // message.
        helper.a("token");
        JSONObject ret = new JSONObject(recorder.next());
        assertEquals("cu_xw", ret.getString("vendorName"));
        assertEquals("1", ret.getString("code"));
        assertEquals("no carrier network", ret.getString("msg"));
    }

    @Test
    public void preLoginFailsWithRawResult() throws Exception {
        helper.a("token", 3000, recorder);
        String[] result = recorder.next().split(" ", 2);
        assertEquals("CUCC", result[0]);
        assertEquals("1", new JSONObject(result[1]).getString("resultCode"));
    }
}
