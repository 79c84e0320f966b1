package com.renlanor.sound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.time.Duration;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Côté page : appelle le pont FlxNative comme le WebView, lit ce que l'app évalue en retour. */
final class Page {
  final MainActivity activity;
  final WebView web;

  Page() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("FlxNative");
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  String js() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Attend un appel de l'app à la page contenant <needle> et rend son dernier argument. */
  String await(String needle) throws Exception {
    for (int i = 0; i < 500 && (js() == null || !js().contains(needle)); i++) {
      Thread.sleep(20);
      idle(20);
    }
    assertTrue(js(), js() != null && js().contains(needle));
    return arg();
  }

  /** Dernier argument de window.<fn>(…) dans le dernier JavaScript évalué. */
  String arg() throws Exception {
    String js = js();
    JSONArray a = new JSONArray("[" + js.substring(js.indexOf('(', js.indexOf("&&")) + 1, js.length() - 1) + "]");
    return a.length() == 0 ? "" : a.getString(a.length() - 1);
  }
}
