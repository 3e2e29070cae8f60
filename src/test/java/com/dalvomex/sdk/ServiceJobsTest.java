/*
 * Exercises the config, email, cloud function, campaign and crash report requests against the
 * local backend. It reads what the backend stored through the static collections on SdkApi. Each
 * test first starts the backend and the SDK, and tests that need an empty store clear the matching
 * SdkApi collection before calling. Results come through Sdk.call, so each assertion sees the
 * outcome of one request's callback.
 */
package com.dalvomex.sdk;

import static com.dalvomex.sdk.Sdk.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;

import backend.SdkApi;
import com.dalvomex.ConfigCallback;
import com.dalvomex.DalvoMex;
import com.dalvomex.FunctionCallback;
import com.dalvomex.MLCloudConfig;
import com.dalvomex.MLEmail;
import com.dalvomex.SendEmailCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.internal.marketing.Campaign;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    @Before
    public void setUp() throws Exception {
        Sdk.start();
    }

    /**
     * Adapters for the two callback types Sdk has no factory for; both store value and error in
     * the Result.
     */
    private static ConfigCallback config(Sdk.Result r) {
        return new ConfigCallback() { public void done(MLCloudConfig value, MLException e) { r.set(value, e); } };
    }

    private static FunctionCallback<Object> function(Sdk.Result r) {
        return new FunctionCallback<Object>() { public void done(Object value, MLException e) { r.set(value, e); } };
    }

    @Test
    public void fetchesCloudConfigAndNoneIsNotFound() throws Exception {
        SdkApi.configs.clear();
        // With nothing stored, fetching with a null key list reports OBJECT_NOT_FOUND instead of
        // returning an empty config.
        assertEquals(MLException.OBJECT_NOT_FOUND, call(r -> ConfigRequests.fetchConfig(null, config(r))).error.getCode());
        SdkApi.configs.put("welcome", new JsonPrimitive("hello"));
        SdkApi.configs.put("other", new JsonPrimitive(1));
        // Only welcome is asked for, so other comes back null although the backend holds it.
        MLCloudConfig config = (MLCloudConfig) call(r -> ConfigRequests.fetchConfig(Arrays.asList("welcome"), config(r))).value;
        assertEquals("hello", config.get("welcome"));
        assertNull(config.get("other"));
    }

    @Test
    public void sendsEmailAndRefusesOneWithoutTemplateSenderOrRecipients() throws Exception {
        List<String> to = Arrays.asList("b@example.org");
        assertNull(call(r -> EmailRequests.sendEmail(new MLEmail("welcome", "a@example.org", to), new SendEmailCallback() {
            public void done(MLException e) {
                r.set(null, e);
            }
        })).error);
        // The last mail the backend recorded carries the template name that was sent.
        assertEquals("welcome", SdkApi.mails.get(SdkApi.mails.size() - 1).get("template").getAsString());
        // A missing template, a missing sender and an empty recipient list each make sendEmail
        // throw NullPointerException at once, before any callback, so a null callback is passed.
        assertThrows(NullPointerException.class, () -> EmailRequests.sendEmail(new MLEmail(null, "a@example.org", to), null));
        assertThrows(NullPointerException.class, () -> EmailRequests.sendEmail(new MLEmail("welcome", null, to), null));
        assertThrows(NullPointerException.class,
                () -> EmailRequests.sendEmail(new MLEmail("welcome", "a@example.org", Collections.emptyList()), null));
    }

    @Test
    public void callsCloudFunctionsWithParameters() throws Exception {
        Map<String, ?> params = Collections.singletonMap("values", Arrays.asList(1, 2, 3.5));
        // The sum function is expected to answer 6.5 for 1, 2 and 3.5, and the value arrives as a
        // Double.
        assertEquals(6.5, call(r -> FunctionRequests.callFunction("sum", params, function(r))).value);
        // An unknown function name with a null parameter map reports error code 141.
        assertEquals(141, call(r -> FunctionRequests.callFunction("missing", null, function(r))).error.getCode());
    }

    @Test
    public void listsCampaigns() throws Exception {
        SdkApi.campaigns.clear();
        assertEquals(MLException.OBJECT_NOT_FOUND, call(r -> CampaignRequests.listCampaigns(Sdk.got(r))).error.getCode());
        JsonObject campaign = new JsonObject();
        campaign.addProperty("objectId", "c1");
        campaign.addProperty("name", "Spring sale");
        // A null entry ahead of the real campaign is skipped, so the list holds one Campaign, not
        // two.
        SdkApi.campaigns.add(null);
        SdkApi.campaigns.add(campaign);
        List<?> campaigns = (List<?>) call(r -> CampaignRequests.listCampaigns(Sdk.got(r))).value;
        assertEquals(1, campaigns.size());
        assertEquals("Spring sale", ((Campaign) campaigns.get(0)).getName());
    }

    @Test
    public void uploadsRecordedCrashesOnTheNextStart() throws Exception {
        // An exception left uncaught on this thread is written by the SDK into the uncathException
        // preferences as one entry.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        thread.join();
        SharedPreferences reports = RuntimeEnvironment.getApplication().getSharedPreferences("uncathException", 0);
        assertEquals(1, reports.getAll().size());

        int uploaded = SdkApi.crashReports.size();
        // Initializing again uploads the stored report and removes it; the upload finishes
        // asynchronously, so the test polls until the preferences are empty.
        DalvoMex.initialize(RuntimeEnvironment.getApplication(), "app", "key");
        Sdk.waitFor(() -> reports.getAll().isEmpty());
        assertEquals(0, reports.getAll().size());
        // uploaded is the index this test's report takes in crashReports; the stored text is the
        // exception's toString.
        assertEquals("java.lang.IllegalStateException: boom",
                SdkApi.crashReports.get(uploaded).get("crashInfo").getAsString());
    }
}
