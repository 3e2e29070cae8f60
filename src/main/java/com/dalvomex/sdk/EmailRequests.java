/*
 * Checks that an MLEmail has a template name, a sender and at least one recipient. It then builds
 * the request that sends the email's own JSON to mails/sendByProvider with method 1, and
 * VerifyTask reports the outcome to the callback.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLEmail;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SendEmailCallback;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

public class EmailRequests {

    public static FileOperation sendEmail(MLEmail email, SendEmailCallback callback) {
        Validator.assertNotNull(email.getTemplateName(), "Email TemplateName");
        Validator.assertNotNull(email.getFrom(), "Email From");
        // An empty recipient list is reported as a NullPointerException, in line with the null
        // checks above; a null list fails on the isEmpty call itself.
        if (email.getTos().isEmpty()) {
            throw new NullPointerException("Email To can not be empty.");
        }

        // Create the request
        String url = String.format("%s/mails/sendByProvider", DalvoMex.apiUrl);
        JSONObject encoded = email.toJson();
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.defaultHeaders())
                .build();

        return FileOperation.create(request, new VerifyTask(callback));
    }

}
