package com.valravik.android;

import com.valravik.android.db.PyzeLocalStore;
import com.valravik.android.events.dto.CommonModel;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeIdentity {

  /**
   * Identify and save the identifier for the user. Identifier should be same across all the platforms for the application like web, mobile, server
   * @param uId
   */
  public static void setUserIdentifer(String uId) {
    // The identifier is stored before the post, so it is saved even if the request fails.
    PyzeLocalStore.getInstance().saveToPreferences("~uid", uId);
    // An empty traits object is sent, so only the identity record itself is posted.
    postIdentityDataToserver(new JSONObject());
  }

  /**
   * On log out to reset user identifer.
   */
  public static void resetUserIdentifer() {
    // The key is overwritten with an empty string, not removed, and nothing is sent to the server.
    PyzeLocalStore.getInstance().saveToPreferences("~uid", ""); // Removing user id
  }

  /**
   * Save the user traits with the user who is using the app.
   * @param identityTraits A key value pair of all the identity traits.
   */
  public static void postTraits(HashMap<String, Object> identityTraits) {
    postIdentityDataToserver(new JSONObject(identityTraits));
  }

  private static void postIdentityDataToserver(JSONObject identityJson) {
    CommonModel identity = CommonModel.getInstanceForType(PyzeManager.getContext(), "identity");
    try {
      PyzePost.save(PyzeManager.getContext(), "u", identity.toJson(PyzeManager.getContext()).put("identityTraits", identityJson), new PyzePost.PyzePyzeServiceResponseListener() {

        @Override
        public void handleResponse(PyzeRestAPIResponse response) {
          if(response != null && !response.isFailed()) {
            // The success time, in milliseconds since 1970, is stored only when the response is
            // non-null and not failed.
            PyzeLocalStore.getInstance().saveToPreferences("u-msSince1970", System.currentTimeMillis());
            // A successful response with a status code of 0 or less is accepted but not logged.
            if(response.getStatusCode() > 0) {
              Log.d("Pyze Identity Saved. status code:" + response.getStatusCode());
            }
          } else {
            Log.e("Some problem occured. Please follow the setup instructions.");
          }
        }
      }, false);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
