// Stand-in for the 360 account SDK's com.qihoo360.accounts.api.auth.p.model.CsAuthServer (SDK not
// served by any registry): one client app as reported to the auth server (AccountBinder fills
// sig, id, pkg and ver, then sends toJson of the list through CSAuth.authServer).
package com.qihoo360.accounts.api.auth.p.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class CsAuthServer {
    public String sig;
    public int id;
    public String pkg;
    public String ver;

    /**
     * A JSON array with one {sig,id,pkg,ver} object per item; unset strings are left out.
     */
    public static String toJson(List<CsAuthServer> items) {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (CsAuthServer item : items) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("sig", item.sig);
                    obj.put("id", item.id);
                    obj.put("pkg", item.pkg);
                    obj.put("ver", item.ver);
                } catch (JSONException e) {
                }
                array.put(obj);
            }
        }
        return array.toString();
    }
}
