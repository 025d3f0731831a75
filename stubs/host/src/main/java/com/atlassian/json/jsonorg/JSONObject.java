// Stand-in for the host's bundled org.json: org.json's own JSONObject under the host's package name.
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {
    public JSONObject(String source) {
        super(source);
    }
}
