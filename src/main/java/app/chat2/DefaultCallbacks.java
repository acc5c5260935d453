/*
 * Provides a fetcher that parses the unread-count response, plus release and selection callbacks
 * whose bodies are empty.
 */
package app.chat2;

import org.json.JSONObject;

import app.compat.CompatHelper;
import app.ui.ShareCallback;

public final class DefaultCallbacks implements Fetcher, ReleaseListener,
        ShareCallback {
    public final int type;

    public DefaultCallbacks(int type) {
        this.type = type;
    }

    @Override
    public Object fetch(int responseCode, String responseBody) throws ProtocolException {
        Object body = CompatHelper.readEnvelopeData(responseCode, responseBody, "unread calibration");
        if (!(body instanceof JSONObject)) {
            throw CompatHelper.protocolError("Unread data must be an object");
        }
        JSONObject json = (JSONObject) body;
        return new UnreadCounts(
                CompatHelper.readIntInRange(json, "message", 0, 100),
                CompatHelper.readIntInRange(json, "notice", 0, 100));
    }

    @Override
    public void onReleased() {
    }

    @Override
    public void onSelected(String selection) {
    }


}
