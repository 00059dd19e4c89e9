package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import device.WebViewEngine;
import gameserver.GameServer;

public class WebApiTest extends AppTestBase {

    /**
     * Returns the latest script given to the web view, or null when the call produced none. It
     * tells the two apart by comparing the size of the recorded list before and after the link.
     */
    private String call(String service, String params) throws Exception {
        int before = WebViewEngine.javascript.size();
        phone.command("link appcontroll://" + service + "?callback=cb" + (params == null ? "" : "&params=" + Uri.encode(params)));
        return WebViewEngine.javascript.size() > before ? WebViewEngine.javascript.get(WebViewEngine.javascript.size() - 1) : null;
    }

    @Test
    public void loadDetailsAnswersThePageWithStorePrices() throws Exception {
        openGameView();
        String script = call("productItem/loadDetails", "{\"itemList\":[\"item_coin_100\",\"item_coin_300\"]}");
        assertTrue(script, script.startsWith("javascript:NativeApi.call(0,\"cb\",[["));
        assertTrue(script, script.contains("{\"productId\":\"item_coin_100\",\"price\":\"$0.99\"}"));
        assertTrue(script, script.contains("{\"productId\":\"item_coin_300\",\"price\":\"$2.99\"}"));
    }

    @Test
    public void locationRegisterSendsDeviceTimeLocaleAndCountry() throws Exception {
        openGameView();
        call("location/register", null);
        GameServer.Request sent = server.requests("/site/api/location").get(0);
        // device_time must use the yyyy-MM-dd HH:mm:ss shape.
        assertTrue(sent.params.get("device_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("en_US", sent.params.get("locale"));
        assertEquals("US", sent.params.get("country_code"));
        assertTrue(sent.params.containsKey("timestamp"));
    }

    @Test
    public void unknownServiceBrokenParamsAndFailuresAnswerTheirCodes() throws Exception {
        openGameView();
        // The answer is 101 for an unknown service, 201 with an empty callback when the params are
        // not JSON, and 1 when the JSON has no itemList.
        assertEquals("javascript:NativeApi.call(101,\"cb\",[]);", call("noSuch/service", null));
        assertEquals("javascript:NativeApi.call(201,'',[]);", call("productItem/loadDetails", "not json"));
        assertEquals("javascript:NativeApi.call(1,\"cb\",[]);", call("productItem/loadDetails", "{}"));
    }
}
