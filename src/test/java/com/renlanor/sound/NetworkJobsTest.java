/*
 * Exercises the bridge's network methods (SoundCloud API calls and resolution, ccMixter queries
 * and Openverse searches) against the local Services replacement. Services is restarted before
 * each test, which also draws a new client_id, and is stopped once after the class. Asynchronous
 * methods take a callback id and answer later through a JavaScript call that contains that id
 * quoted; synchronous ones return the JSON string directly. Both report refusals and failures as
 * an object with an __error field.
 */
package com.renlanor.sound;

import static org.junit.Assert.*;

import com.renlanor.sound.stubs.Services;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 à 5 : recherche, flux, ccMixter et Openverse, par le pont, contre stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

  // Démarré dans le bac à sable de chaque test, où le TLS est celui de l'app (Conscrypt).
  @Before
  public void services() throws Exception {
    Services.start();
  }

  @AfterClass
  public static void end() throws Exception {
    Services.stop();
  }

  private static JSONObject result(Page page, String cbId) throws Exception {
    // The quoted id is the needle, so only the answer to this callback matches.
    return new JSONObject(page.await("\"" + cbId + "\""));
  }

  @Test
  public void soundcloudSearchFindsClientIdAndRefreshesIt() throws Exception {
    Page page = new Page();
    // The service compares text case-insensitively, so the query "ÉTÉ" still finds "Été sur la
    // côte".
    page.call("apiAsync", "/search/tracks", "{\"q\":\"ÉTÉ\",\"limit\":5}", "s1");
    JSONArray found = result(page, "s1").getJSONArray("collection");
    assertEquals(1, found.length());
    assertEquals("Été sur la côte", found.getJSONObject(0).getString("title"));

    // The restart invalidates the client_id the app found before, so this search only succeeds if
    // the app, refused with 401, fetches the new id and tries again.
    Services.start(); // nouveau client_id : l'ancien est refusé (401)
    page.call("apiAsync", "/search/tracks", "{\"q\":\"ÉTÉ\",\"limit\":5}", "s2");
    found = result(page, "s2").getJSONArray("collection");
    assertEquals("Été sur la côte", found.getJSONObject(0).getString("title"));

    // /me is rejected by the app itself as "chemin refusé".
    page.call("apiAsync", "/me", "{}", "s3");
    assertEquals("chemin refusé", result(page, "s3").getString("__error"));
    assertTrue(new JSONObject((String) page.call("api", "/tracks/9999", "")).getString("__error").contains("HTTP 404"));

    // With soundcloud.com answering 403, looking for a client_id must end in an error naming that
    // page instead of retrying forever.
    Services.start(); // l'accueil lui-même refusé : une erreur, sans boucle sans fin
    Services.refused.add("soundcloud.com");
    page.call("apiAsync", "/search/tracks", "{\"q\":\"été\"}", "s4");
    assertTrue(result(page, "s4").getString("__error").startsWith("HTTP 403 <- https://soundcloud.com/"));
  }

  @Test
  public void resolveGivesStreamsPreviewAndEncrypted() throws Exception {
    Page page = new Page();
    // The ids 2001 to 2003 are catalogue entries: both streams, a preview, and an encrypted track
    // without usable URLs.
    page.call("resolveAsync", "2001", "r1");
    JSONObject both = result(page, "r1");
    assertTrue(both.getString("progressive").endsWith(".mp3"));
    assertTrue(both.getString("hls").endsWith(".m3u8"));
    assertFalse(both.getBoolean("preview"));
    assertTrue(new JSONObject((String) page.call("resolve", "2002")).getBoolean("preview"));
    JSONObject encrypted = new JSONObject((String) page.call("resolve", "2003"));
    assertTrue(encrypted.getBoolean("encrypted"));
    assertTrue(encrypted.isNull("progressive") && encrypted.isNull("hls"));
  }

  @Test
  public void ccmixterOnlyOnItsDomains() throws Exception {
    Page page = new Page();
    // limit=10 still gives 2 uploads, as only two match "aurore".
    page.call("httpAsync", "https://ccmixter.org/api/query?f=json&search=aurore&limit=10", "c1");
    JSONArray uploads = new JSONArray(page.await("\"c1\""));
    assertEquals(2, uploads.length());
    assertTrue(uploads.getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("download_url").endsWith(".mp3"));
    // A look-alike host and the plain http scheme are both refused with "domaine refusé".
    page.call("httpAsync", "https://ccmixter.org.example/api/query?f=json", "c2");
    assertEquals("domaine refusé", result(page, "c2").getString("__error"));
    assertEquals("domaine refusé", new JSONObject((String) page.call("http", "http://ccmixter.org/api/query")).getString("__error"));
  }

  @Test
  public void openverseOnlyUnderItsApi() throws Exception {
    Page page = new Page();
    // result_count counts every match (2), while page_size=1 caps results at one.
    page.call("openverseAsync", "https://api.openverse.org/v1/audio/?q=camille&page_size=1", "o1");
    JSONObject found = result(page, "o1");
    assertEquals(2, found.getInt("result_count"));
    assertEquals(1, found.getJSONArray("results").length());
    page.call("openverseAsync", "https://api.openverse.org.example/v1/audio/?q=x", "o2");
    assertEquals("domaine refusé", result(page, "o2").getString("__error"));
  }
}
