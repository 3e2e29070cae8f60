/*
 * Robolectric tests of the CMCC gateway auth helper, run without a carrier network, so each
 * request ends in a failure that the shared Recorder queues. They check the failure JSON
 * (vendorName cm_zyhl, carrier code and message) and the monitoring record written under the
 * MonitorManager log tag. They also check how the token callback maps carrier result codes, the
 * raw pre-login result and the timeout task. A last test checks that a mix of CMCC and CUCC calls
 * gives exactly five answers and no more.
 */
package com.mobile.auth.gatewayauth.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mobile.auth.gatewayauth.Recorder;
import com.mobile.auth.gatewayauth.cucc.CuccAuthHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CmccAuthHelperTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty Recorder
     * and no results carry over.
     */
    private final Recorder recorder = new Recorder();
    private CmccAuthHelper helper;

    @Before
    public void setUp() {
        // Each test gets a new helper bound to the application context, with the Recorder as its
        // token listener.
        helper = CmccAuthHelper.a(RuntimeEnvironment.getApplication(), recorder, "app", "secret", 1);
    }

    @Test
    public void tokenRequestFailsWithCarrierCodeAndIsMonitored() throws Exception {
        // With no carrier network the token request fails with carrier code 200027 and the message
        // checked below.
        helper.a("token");
        JSONObject ret = new JSONObject(recorder.next());
        assertEquals("cm_zyhl", ret.getString("vendorName"));
        assertEquals("200027", ret.getString("code"));
        assertEquals("no carrier network", ret.getString("msg"));

        // The last line logged under MonitorManager is taken as this request's monitoring record.
        // It holds the end time, a non-negative whole duration in ms, a false success flag, and
        // the carrier failure as a nested JSON string under failRet.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("MonitorManager");
        JSONObject record = new JSONObject(reports.get(reports.size() - 1).msg);
        assertNotNull(record.getString("endTime"));
        assertTrue(Long.parseLong(record.getString("wholeMS")) >= 0);
        assertFalse(record.getBoolean("success"));
        assertEquals("200027", new JSONObject(record.getString("failRet")).getString("resultCode"));
    }

    @Test
    public void carrierCodesAreMapped() throws Exception {
        // Results are fed straight into the callback to check the code mapping. Carrier 200020
        // comes out as -72931 and 200060 as -72932, whatever the description says.
        CmccTokenCallback callback = new CmccTokenCallback(helper);
        callback.onGetTokenComplete(0, new JSONObject(Map.of("resultCode", "200020", "resultDesc", "a")));
        assertEquals("-72931", new JSONObject(recorder.next()).getString("code"));
        callback.onGetTokenComplete(0, new JSONObject(Map.of("resultCode", "200060", "resultDesc", "b")));
        assertEquals("-72932", new JSONObject(recorder.next()).getString("code"));
    }

    @Test
    public void preLoginFailsWithRawResult() throws Exception {
        // The pre-login path answers through PreLoginResultListener, which the Recorder stores as
        // the vendor, a space, then the raw carrier JSON. Splitting with limit 2 keeps the JSON
        // whole even if it contains spaces.
        helper.a("token", 3000, recorder);
        String[] result = recorder.next().split(" ", 2);
        assertEquals("CMCC", result[0]);
        assertEquals("200027", new JSONObject(result[1]).getString("resultCode"));
    }

    @Test
    public void timeoutTaskFailsListener() throws Exception {
        // Running the timeout task directly fails the token listener with 200023 under the CMCC
        // vendor name.
        CmccAuthHelper.postTimeoutTask(helper);
        JSONObject ret = new JSONObject(recorder.next());
        assertEquals("200023", ret.getString("code"));
        assertEquals("cm_zyhl", ret.getString("vendorName"));
    }

    @Test
    public void everyPublicCallRunsAndEachRequestAnswersOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AgreementView view = new AgreementView(context);
        view.c();
        assertSame(view.b(), view.a().getParent());
        // The CUCC helper shares the same Recorder, so answers from both carriers land in one
        // queue.
        CuccAuthHelper cucc = CuccAuthHelper.a(context, recorder, "app", "secret", 1);
        helper.b();
        helper.c();
        helper.e();
        helper.a(context);
        helper.g();
        helper.b("13800000000");
        cucc.b("13800000000");
        cucc.c("13800000000");
        cucc.c();
        // The calls above must give five answers: three from CMCC and two from CUCC. Sorting the
        // vendor names makes the check independent of the order in which callbacks arrive.
        String[] vendors = new String[5];
        for (int i = 0; i < vendors.length; i++) {
            vendors[i] = new JSONObject(recorder.next()).getString("vendorName");
        }
        Arrays.sort(vendors);
        assertEquals("[cm_zyhl, cm_zyhl, cm_zyhl, cu_xw, cu_xw]", Arrays.toString(vendors));
        // noMore waits 1.5 s, past the one-second CMCC timeout, so a late second answer to a
        // request that was already answered fails the test.
        recorder.noMore();
    }
}
