package com.renlanor.sound.stubs;

// Démarrage de l'app sous Robolectric, l'hôte Android ici (pas d'appareil), avec les services
// simulés de stubs/ : ouvre MainActivity, puis cherche -Dq=… par son pont comme le ferait la page.
// mvn -q test -Dtest=Start [-Dq=été]

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import com.renlanor.sound.MainActivity;
import java.lang.reflect.Method;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Services.start();
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    System.out.println("MainActivity : " + shadowOf(web).getLastLoadedUrl());
    Object bridge = shadowOf(web).getJavascriptInterface("FlxNative");
    Method api = bridge.getClass().getMethod("api", String.class, String.class);
    api.setAccessible(true);
    String q = System.getProperty("q", "été");
    JSONObject answer = new JSONObject((String) api.invoke(bridge, "/search/tracks", new JSONObject().put("q", q).toString()));
    JSONArray found = answer.optJSONArray("collection");
    System.out.println("FlxNative.api(\"/search/tracks\", q=" + q + ") : " + (found == null ? answer : found.length() + " titre(s)"));
    for (int i = 0; found != null && i < found.length(); i++) {
      JSONObject t = found.getJSONObject(i);
      System.out.println("  " + t.getString("title") + " — " + t.getJSONObject("user").getString("username"));
    }
  }
}
