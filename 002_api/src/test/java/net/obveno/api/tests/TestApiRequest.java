/*
 * Checks that a request builds its URL and parameter string from the configured location, path and
 * method, with parameters in name order and the generated nonce read back from the request itself.
 */
package net.obveno.api.tests;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class TestApiRequest extends TestCase {

    /**
     * Anonymous subclass of the request type, since the test needs a plain POST request without a
     * dedicated class.
     */
    private VZApiRequest<VZCommonResponse> apiRequest1;
    private ApiRequestHttpsGet apiRequest2;

    private static final String TEST_CONSUMER_KEY = "efwiaegfojergeogoegbbmdosb";
    private static final String TEST_API_LOCATION = "http://www.apilocation.com/api/v1";

    /**
     * Test the url creation with a POST-Request with a CommonSerialization and
     * a HTTPS-GET-Request with a GET Parameter (NOT SENDING)
     *
     * @throws UnsupportedEncodingException
     */
    public void testGetUrl() throws UnsupportedEncodingException {

        // POST: with a CommonSerialization



        apiRequest1 = new VZApiRequest<VZCommonResponse>("POST", "Api/Mobile/V1/Auth", "Request", new VZCommonSerializer()) {};
        apiRequest1.setApiLocation(TEST_API_LOCATION);
        apiRequest1.setConsumerKey(TEST_CONSUMER_KEY);

        // The scheme is prefixed to the configured location, then path and method follow.
        String expectedUrl = "http://" + TEST_API_LOCATION + "/Api/Mobile/V1/Auth/Request";
        assertEquals(expectedUrl, apiRequest1.getUrl());
        // The POST parameters go in the body, not the URL, and the nonce is read via getNonce
        // because the request generates it.
        String expectedPostParameters = "consumer_key=" + TEST_CONSUMER_KEY + "&nonce=" + apiRequest1.getNonce();
        assertEquals(expectedPostParameters, apiRequest1.getPostParameters());
        // HTTPS with a GET Parameter

        apiRequest2 = new ApiRequestHttpsGet();
        // For GET the parameters are appended to the URL, and the expected order consumer_key,
        // limit, nonce follows the names alphabetically.
        expectedUrl = "https://" + TEST_API_LOCATION + "/Api/Mobile/V1/Messages/InboxList?consumer_key="+TEST_CONSUMER_KEY+"&limit=10&nonce="+apiRequest2.getNonce();
        assertEquals(expectedUrl, apiRequest2.getUrl());

    }

    // private inner class
    private class ApiRequestHttpsGet extends VZApiRequest<VZCommonResponse> {
        public ApiRequestHttpsGet() {
            // The extra true argument selects HTTPS, which the test expects as the https scheme in
            // the URL.
            super("GET", "Api/Mobile/V1/Messages", "InboxList",
                    new VZCommonSerializer(), true);
            setParameter("limit", "10");
            setApiLocation(TEST_API_LOCATION);
            setConsumerKey(TEST_CONSUMER_KEY);

        }
    }

}
