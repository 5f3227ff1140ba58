/*
 * Holds an optional base URL read from JSON; it stays null when the key is absent or when the
 * no-argument constructor is used.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class UrlConfig {

    public String baseUrl = null;

    public UrlConfig(){}
    public UrlConfig(JSONObject json){
        try{
            this.baseUrl = json.optString("baseUrl", null);
        }catch(Exception e){
            DebugHelper.logException(e);
        }
    }
}
