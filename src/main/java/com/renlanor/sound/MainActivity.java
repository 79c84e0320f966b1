/*
 * Hosts a full-screen web page from the app's assets and gives it a native bridge for network
 * access, audio playback and media picking. The page calls Bridge methods registered as FlxNative.
 * Network calls go through http or httpRestricted, either directly on the bridge thread or on
 * netPool with the result posted back through window.__flxNativeResult. Playback uses one
 * MediaPlayer at a time, which is created, driven and released on the main-thread Handler, and its
 * state is pushed to the page through window.__FLX_PLAYER__. Picked media return through
 * onActivityResult, either as files copied under the app's files directory or, for covers, as an
 * inline JPEG data URL.
 */
package com.renlanor.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

  /**
   * Base URL for every apiJson and resolveJson request; client_id is always appended as a query
   * parameter.
   */
  private static final String API = "https://api-v2.soundcloud.com";
  /**
   * Fixed browser-style User-Agent sent by http and httpRestricted, and on playback requests that
   * carry a Referer.
   */
  private static final String UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36";
  /**
   * Whitelist for apiJson paths; the whole path must match, so "/tracks/42" and "/users/7/tracks"
   * pass while "/users/abc", "/tracks/42/comments" or any path with a query string is rejected
   * before a request is made.
   */
  private static final Pattern PATH_OK = Pattern.compile(
    "^/(search/(tracks|users|playlists)|tracks/\\d+|users/\\d+(/tracks)?|playlists/\\d+)$"
  );

  /**
   * Main-thread handler; MediaPlayer work, player callbacks and progress ticks all go through it,
   * so player state changes on that thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Runs the *Async bridge tasks, up to eight at once; shut down in onDestroy.
   */
  private final ExecutorService netPool = Executors.newFixedThreadPool(8);

  private WebView web;
  private MediaPlayer player;
  private AudioManager audioManager;
  private AudioFocusRequest focusRequest;
  /**
   * Scraped key and its fetch time in ms; clientId() reuses the key for six hours, and
   * refreshClientId replaces both.
   */
  private String clientId;
  private long clientIdAt;
  /**
   * Set by the page through setOverlay; decides whether Back is handed to the page.
   */
  private boolean overlayOpen;
  /**
   * Filled in onPrepared; prepared is true only between onPrepared and completion, error or
   * release, and every control checks it before touching player.
   */
  private int durationMs;
  private boolean prepared;
  /**
   * Playback volume in 0..1, applied to each new player and updated by Bridge.volume.
   */
  private float volume = 0.8f;
  /**
   * Lets abandonFocus do nothing when focus was never requested since the last abandon.
   */
  private boolean focusRequested;

  /**
   * Request codes for startActivityForResult, matched again in onActivityResult; REQ_COVER takes
   * the inline data URL path instead of a file copy.
   */
  private static final int REQ_IMAGE = 41, REQ_VIDEO = 42, REQ_COVER = 43;

  /**
   * Pushes the position to the page every 400 ms while a prepared player exists; the early return
   * does not repost, so the loop ends by itself after release, completion or error.
   */
  private final Runnable progressTick = new Runnable() {
    @Override
    public void run() {
      if (player == null || !prepared) return;
      try {
        pushPlayer(playing() ? "playing" : "paused", player.getCurrentPosition(), durationMs);
      } catch (Exception ignored) {
      }
      // Reposting after a swallowed exception keeps the loop alive.
      ui.postDelayed(this, 400);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Starts from the current music stream level as a fraction, e.g. level 7 of 15 gives about
    // 0.47; Math.max avoids dividing by zero.
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
      / (float) Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

    // Remote WebView debugging is turned on only when the launching intent carries this extra set
    // to true.
    if (getIntent().getBooleanExtra("renlanor_debug", false)) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    web = new WebView(this);
    web.setBackgroundColor(Color.BLACK);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Lets page media start without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // Rendu à l'échelle native, pas d'agrandissement « mode bureau ».
    s.setLoadWithOverviewMode(false);
    s.setUseWideViewPort(false);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setTextZoom(100);
    // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
    // another app.
    web.setWebViewClient(new WebViewClient());
    // Keeps the renderer important even while the app is not visible; any Throwable, such as on a
    // device without this call, is swallowed.
    try {
      web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    } catch (Throwable ignored) {
    }

    // Exposes the @JavascriptInterface methods of Bridge to the page as window.FlxNative.
    web.addJavascriptInterface(new Bridge(), "FlxNative");
    root.addView(web, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ));
    setContentView(root);

    hideSystemBars();
    // The page loads last, after the bridge is registered, so its scripts can see FlxNative from
    // the start.
    web.loadUrl("file:///android_asset/web/index.html");
  }

  /**
   * On API 30 and above, hides the status and navigation bars through the insets controller, and a
   * swipe shows them briefly; older versions set the immersive sticky flags on the decor view
   * instead.
   */
  private void hideSystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow()
        .getDecorView()
        .setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }
  }

  @Override
  public void onBackPressed() {
    // While the page reports an open overlay, Back calls window.__FLX_BACK__ if it is defined, and
    // the activity stays open.
    if (overlayOpen) {
      web.evaluateJavascript("window.__FLX_BACK__ && window.__FLX_BACK__()", null);
      return;
    }
    super.onBackPressed();
  }

  // ---------- réseau ----------

  private String http(String url, boolean retried) throws Exception {
    // Plain GET that returns the body as UTF-8 text. On a first 401 or 403 it refreshes the key
    // and retries once with the client_id value in the URL replaced, e.g. "?q=a&client_id=OLD&x=1"
    // becomes "?q=a&client_id=NEW&x=1"; retried=true prevents a second refresh.
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestProperty("User-Agent", UA);
    c.setRequestProperty("Accept", "application/json, text/javascript, */*");
    c.setConnectTimeout(15000);
    c.setReadTimeout(25000);
    c.setInstanceFollowRedirects(true);
    int code = c.getResponseCode();
    if ((code == 401 || code == 403) && !retried) {
      c.disconnect();
      refreshClientId();
      // refreshClientId calls http with retried=true, so a 401 while scraping cannot start another
      // refresh.
      return http(url.replaceFirst("client_id=[^&]*", "client_id=" + clientId), true);
    }
    // For codes of 400 and above the error stream is read so its text can go into the exception,
    // cut to 120 chars; a null stream throws with only the code and URL.
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    if (in == null) {
      throw new Exception("HTTP " + code + " <- " + url);
    }
    StringBuilder sb = new StringBuilder();
    InputStreamReader r = new InputStreamReader(in, "UTF-8");
    char[] buf = new char[8192];
    int n;
    while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
    in.close();
    c.disconnect();
    if (code >= 400) {
      throw new Exception("HTTP " + code + " <- " + url + " :: " + sb.substring(0, Math.min(120, sb.length())));
    }
    return sb.toString();
  }

  /** GET restreint à Openverse. */
  private String httpOpenverse(String url) throws Exception {
    // The prefix includes scheme, host and trailing slash, so only HTTPS URLs on that exact host
    // get through.
    return httpRestricted(url, "https://api.openverse.org/");
  }

  /** GET restreint à un préfixe d'origine donné. */
  private String httpRestricted(String url, String prefix) throws Exception {
    if (!url.startsWith(prefix)) throw new Exception("domaine refusé");
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestProperty("User-Agent", UA);
    c.setRequestProperty("Accept", "application/json, text/html");
    c.setConnectTimeout(15000);
    c.setReadTimeout(25000);
    c.setInstanceFollowRedirects(true);
    // Unlike http there is no key retry, and the exception carries only the status code, not the
    // error body.
    int code = c.getResponseCode();
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    if (in == null) throw new Exception("HTTP " + code);
    StringBuilder sb = new StringBuilder();
    InputStreamReader r = new InputStreamReader(in, "UTF-8");
    char[] buf = new char[8192];
    int n;
    while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
    in.close();
    c.disconnect();
    if (code >= 400) throw new Exception("HTTP " + code);
    return sb.toString();
  }

  /**
   * Returns the cached key if it is less than six hours old (21,600,000 ms), otherwise scrapes a
   * new one; both methods lock the activity, so concurrent pool tasks wait for a single refresh.
   */
  private synchronized String clientId() throws Exception {
    if (clientId != null && System.currentTimeMillis() - clientIdAt < 6 * 3600 * 1000L) {
      return clientId;
    }
    refreshClientId();
    return clientId;
  }

  private synchronized void refreshClientId() throws Exception {
    // Loads the home page, then fetches up to 40 matching script URLs in page order and keeps the
    // first client_id of 20 or more letters and digits in either quoted form. A script that fails
    // is skipped; if none yields a key it throws and the old key stays.
    String html = http("https://soundcloud.com/", true);
    Matcher m = Pattern.compile("src=\"(https://a-v2\\.sndcdn\\.com/assets/[^\"]+\\.js)\"").matcher(html);
    int count = 0;
    while (m.find() && count < 40) {
      count++;
      try {
        String script = http(m.group(1), true);
        Matcher cm = Pattern.compile("client_id:\"([A-Za-z0-9]{20,})\"|client_id=\"([A-Za-z0-9]{20,})\"")
          .matcher(script);
        if (cm.find()) {
          // Only one branch of the alternation matched, so the other group is null.
          clientId = cm.group(1) != null ? cm.group(1) : cm.group(2);
          clientIdAt = System.currentTimeMillis();
          return;
        }
      } catch (Exception ignored) {
      }
    }
    throw new Exception("client_id introuvable");
  }

  /**
   * Joins the keys into a URL-encoded query and skips values whose string form is empty or "null",
   * so {"q":"a b","limit":10,"x":null} gives q=a+b&limit=10 in the object's key order.
   */
  private String buildQuery(JSONObject params) throws Exception {
    StringBuilder q = new StringBuilder();
    Iterator<String> keys = params.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      String value = String.valueOf(params.get(key));
      if (!value.isEmpty() && !"null".equals(value)) {
        q.append(q.length() == 0 ? "" : "&")
          .append(URLEncoder.encode(key, "UTF-8"))
          .append("=")
          .append(URLEncoder.encode(value, "UTF-8"));
      }
    }
    return q.toString();
  }

  private String apiJson(String path, String paramsJson) throws Exception {
    // A null or empty params string means no parameters. "/search/tracks" with {"q":"x"} becomes
    // API + "/search/tracks?q=x&client_id=K", and without params API +
    // "/search/tracks?client_id=K".
    if (!PATH_OK.matcher(path).matches()) throw new Exception("chemin refusé");
    JSONObject params = paramsJson == null || paramsJson.isEmpty()
      ? new JSONObject()
      : new JSONObject(paramsJson);
    String q = buildQuery(params);
    String url =
      API + path + (q.isEmpty() ? "" : "?" + q) + (q.isEmpty() ? "?" : "&") + "client_id=" + clientId();
    // retried=false allows one key refresh on 401 or 403.
    return http(url, false);
  }

  private String resolveJson(long trackId) throws Exception {
    // Builds {"id","preview","hls","progressive","errors","cid"}: preview is true when policy is
    // SNIP, and each stream slot stays JSON null until it is resolved. A track without media or
    // transcodings returns early with both slots null.
    JSONObject track = new JSONObject(http(API + "/tracks/" + trackId + "?client_id=" + clientId(), false));
    JSONObject media = track.optJSONObject("media");
    JSONObject out = new JSONObject();
    out.put("id", trackId);
    out.put("preview", "SNIP".equals(track.optString("policy")));
    out.put("hls", JSONObject.NULL);
    out.put("progressive", JSONObject.NULL);
    JSONArray errs = new JSONArray();
    out.put("errors", errs);
    out.put("cid", clientId());
    if (media == null) return out.toString();
    JSONArray transcodings = media.optJSONArray("transcodings");
    if (transcodings == null) return out.toString();
    String trackAuth = track.optString("track_authorization", "");
    boolean canStream = false;
    // The first transcoding of each protocol fills its slot by fetching its URL with the key and
    // track authorization and reading "url" from the reply; later entries of the same protocol are
    // skipped. A failure only adds its message to errors.
    for (int i = 0; i < transcodings.length(); i++) {
      JSONObject t = transcodings.getJSONObject(i);
      JSONObject fmt = t.optJSONObject("format");
      String protocol = fmt == null ? "" : fmt.optString("protocol");
      if (!("hls".equals(protocol) || "progressive".equals(protocol))) continue;
      String key = "hls".equals(protocol) ? "hls" : "progressive";
      if (out.isNull(key)) {
        String turl = t.optString("url", "");
        if (!turl.isEmpty()) {
          try {
            String resolved = http(turl + "?client_id=" + clientId() + "&track_authorization=" + URLEncoder.encode(trackAuth, "UTF-8"), false);
            String stream = new JSONObject(resolved).optString("url", "");
            if (!stream.isEmpty()) out.put(key, stream);
          } catch (Exception e) {
            errs.put(e.getMessage() == null ? "?" : e.getMessage());
          }
        }
      }
      // Set for any hls or progressive entry, even one whose URL failed to resolve.
      canStream = true;
    }
    // "encrypted" is added only when transcodings exist and none of them uses hls or progressive.
    if (!canStream && transcodings.length() > 0) out.put("encrypted", true);
    return out.toString();
  }

  // ---------- audio ----------

  private void pushPlayer(String state, int positionMs, int totalMs, String error) {
    // Builds the JSON by hand. Milliseconds become seconds, e.g. 83500 gives 83.5, and double
    // quotes are removed from error.
    String json =
      "{\"state\":\"" + state + "\"" +
      ",\"position\":" + (positionMs / 1000.0) +
      ",\"duration\":" + (totalMs / 1000.0) +
      (error != null ? ",\"error\":\"" + error.replace("\"", "") + "\"" : "") +
      "}";
    // The JSON is passed to the page as a quoted JS string for it to parse, and nothing runs if
    // __FLX_PLAYER__ is undefined.
    web.evaluateJavascript("window.__FLX_PLAYER__&&window.__FLX_PLAYER__(" + JSONObject.quote(json) + ")", null);
  }

  private void pushPlayer(String state, int positionMs, int totalMs) {
    pushPlayer(state, positionMs, totalMs, null);
  }

  private boolean playing() {
    // False while the player is preparing and after completion, error or release.
    return player != null && prepared && player.isPlaying();
  }

  private void startPlayback(final String url, final String referer) {
    // Runs on the main thread: it releases any current player, then prepares url asynchronously,
    // and playback starts in onPrepared. A non-empty referer opens the source with Referer and
    // User-Agent headers; otherwise url is used as given.
    ui.post(new Runnable() {
    @Override
    public void run() {
      releasePlayer();
      MediaPlayer mp = null;
      try {
        mp = new MediaPlayer();
        mp.setAudioAttributes(
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        );
        // Avec Referer : source ouverte avec des en-têtes HTTP explicites.
        if (referer != null && !referer.isEmpty()) {
          Map<String, String> headers = new HashMap<>();
          headers.put("Referer", referer);
          headers.put("User-Agent", UA);
          mp.setDataSource(MainActivity.this, Uri.parse(url), headers);
        } else {
          mp.setDataSource(url);
        }
        mp.setVolume(volume, volume);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          // Rappel déclenché quand le flux est prêt à jouer.
          @Override
          public void onPrepared(MediaPlayer p) {
            // prepared is set before start so progressTick and the controls accept the player.
            // Focus is requested, position 0 is reported, and the tick loop restarts;
            // removeCallbacks comes first so only one loop runs.
            prepared = true;
            durationMs = p.getDuration();
            p.start();
            requestFocus();
            pushPlayer("playing", 0, durationMs);
            ui.removeCallbacks(progressTick);
            ui.post(progressTick);
          }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          // Rappel quand la lecture est arrivée à sa fin.
          @Override
          public void onCompletion(MediaPlayer p) {
            // Clearing prepared ends the tick loop; reporting position equal to duration marks the
            // end.
            prepared = false;
            pushPlayer("ended", durationMs, durationMs);
          }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          // Rappel en cas d'erreur de lecture.
          @Override
          public boolean onError(MediaPlayer p, int what, int extra) {
            prepared = false;
            pushPlayer("error", 0, durationMs, "media " + what + "/" + extra);
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            return true;
          }
        });
        // player is set before prepareAsync so releasePlayer or stop can reach it while it
        // prepares.
        player = mp;
        prepared = false;
        mp.prepareAsync();
      } catch (Exception e) {
        // A player that was never stored is released here; a stored one is left to releasePlayer.
        if (mp != null && mp != player) mp.release();
        pushPlayer("error", 0, 0, e.getMessage() == null ? "play" : e.getMessage());
      }
    }
  });
  }

  private void releasePlayer() {
    // Stops the tick loop, then stops and releases the player with each failure ignored, and
    // resets prepared and duration; it also works when no player exists.
    ui.removeCallbacks(progressTick);
    if (player != null) {
      try {
        player.stop();
      } catch (Exception ignored) {
      }
      try {
        player.release();
      } catch (Exception ignored) {
      }
      player = null;
    }
    prepared = false;
    durationMs = 0;
  }

  private void requestFocus() {
    // One focus request is built on first use and reused; each call asks for full focus again
    // without checking the result. A permanent or transient loss pauses a playing player and
    // reports its position, and regaining focus does not resume.
    if (focusRequest == null) {
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        )
        .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
        // Perte du focus audio → mise en pause.
        @Override
        public void onAudioFocusChange(int focus) {
          if (focus == AudioManager.AUDIOFOCUS_LOSS || focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (playing()) {
              player.pause();
              pushPlayer("paused", player.getCurrentPosition(), durationMs);
            }
          }
        }
      })
        .build();
    }
    audioManager.requestAudioFocus(focusRequest);
    focusRequested = true;
  }

  private void abandonFocus() {
    // Returns at once unless requestFocus has run since the last abandon.
    if (!focusRequested) return;
    if (focusRequest != null) {
      audioManager.abandonAudioFocusRequest(focusRequest);
    } else {
      audioManager.abandonAudioFocus(null);
    }
    focusRequested = false;
  }

  // ---------- médias du mur ----------
  private void pickMedia(String type, int requestCode) {
    // Opens a system chooser for openable content of the given MIME type, titled by request code;
    // if the chooser cannot start, the page gets the matching error callback at once.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType(type);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    String title = requestCode == REQ_VIDEO ? "Choisir une vidéo"
      : requestCode == REQ_COVER ? "Choisir une couverture" : "Choisir une image";
    try {
      startActivityForResult(Intent.createChooser(intent, title), requestCode);
    } catch (Exception e) {
      if (requestCode == REQ_COVER) pushCoverError();
      else pushWallError();
    }
  }

  private void pushWallError() {
    // Calls the page's wall error hook if it is defined.
    web.evaluateJavascript("window.__FLX_WALL_ERROR__&&window.__FLX_WALL_ERROR__()", null);
  }

  private void pushCoverError() {
    // Calls the page's cover error hook if it is defined.
    web.evaluateJavascript("window.__FLX_COVER_ERROR__&&window.__FLX_COVER_ERROR__()", null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks and results without a URI return with no page callback; unknown request
    // codes are ignored as well.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    boolean cover = requestCode == REQ_COVER;
    if (!cover && requestCode != REQ_IMAGE && requestCode != REQ_VIDEO) return;
    Uri src = data.getData();
    try {
      // displayName falls back to "wall".
      String name = displayName(src);
      if (cover) {
        // Recadrage carré + redimensionnement, transmis inline.
        JSONObject p = new JSONObject();
        p.put("kind", "cover");
        // Any decode failure goes to the catch and then to the cover error callback.
        p.put("url", coverDataUrl(src));
        p.put("name", name);
        web.evaluateJavascript(
          "window.__FLX_COVER__&&window.__FLX_COVER__(" + JSONObject.quote(p.toString()) + ")", null
        );
        return;
      }
      // The extension is the text after the last dot of the display name, e.g. "clip.mov" gives
      // "mov"; a name without a dot gets mp4 for video and jpg for images.
      String ext = name.contains(".")
        ? name.substring(name.lastIndexOf('.') + 1)
        : (requestCode == REQ_VIDEO ? "mp4" : "jpg");
      // Un ancien fichier du même nom est supprimé avant la copie.
      File dir = new File(getFilesDir(), "wall");
      if (!dir.exists()) dir.mkdirs();
      // Each kind has one fixed base name, so a new pick replaces the previous file that has the
      // same extension.
      File dest = new File(dir, (requestCode == REQ_VIDEO ? "wall-video." : "wall-image.") + ext);
      if (dest.exists()) dest.delete();
      // Copies in 64 KB blocks; a null stream from the resolver throws inside the try and reaches
      // the error callback.
      try (InputStream in = getContentResolver().openInputStream(src);
        FileOutputStream out = new FileOutputStream(dest)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
      JSONObject payload = new JSONObject();
      payload.put("kind", requestCode == REQ_VIDEO ? "video" : "image");
      payload.put("url", "file://" + dest.getAbsolutePath());
      payload.put("name", name);
      web.evaluateJavascript(
        "window.__FLX_WALL__&&window.__FLX_WALL__(" + JSONObject.quote(payload.toString()) + ")", null
      );
    } catch (Exception e) {
      // Any failure is logged under RENLANOR and reported through the cover or wall error hook.
      Log.e("RENLANOR", cover ? "cover" : "wall", e);
      if (cover) pushCoverError();
      else pushWallError();
    }
  }

  /** Décode, recadre au centre en carré et redimensionne (côté max 720 px). */
  private String coverDataUrl(Uri src) throws Exception {
    // The whole source is read into memory because the bounds pass, the decode and the EXIF reader
    // each need the bytes.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (InputStream in = getContentResolver().openInputStream(src)) {
      if (in == null) throw new Exception("flux introuvable");
      byte[] chunk = new byte[65536];
      int n;
      while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
    }
    byte[] raw = buf.toByteArray();
    // Décodage borné en mémoire (évite out-of-memory sur grosse photo).
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
    int side = Math.max(bounds.outWidth, bounds.outHeight);
    int sample = 1;
    while (side / (sample * 2) >= 720) sample *= 2;
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = sample;
    Bitmap img = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
    if (img == null) throw new Exception("image illisible");
    // Orientation EXIF appliquée avant le recadrage.
    Bitmap oriented = img;
    try {
      // Orientation comes from the original bytes. Rotations and single-axis flips are applied,
      // other EXIF values are left as they are, and any EXIF error keeps the image as decoded.
      int ori = new ExifInterface(new ByteArrayInputStream(raw)).getAttributeInt(
        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
      );
      Matrix m = new Matrix();
      if (ori == ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90);
      else if (ori == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
      else if (ori == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);
      else if (ori == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) m.postScale(-1, 1);
      else if (ori == ExifInterface.ORIENTATION_FLIP_VERTICAL) m.postScale(1, -1);
      if (!m.isIdentity()) {
        oriented = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true);
      }
    } catch (Exception ignored) {
    }
    int w = oriented.getWidth(), h = oriented.getHeight();
    // Center square crop: 1000x750 gives crop 750 at x=125, y=0, which is then scaled to 720x720;
    // a crop under 720 keeps its size.
    int crop = Math.min(w, h);
    Bitmap sq = Bitmap.createBitmap(oriented, (w - crop) / 2, (h - crop) / 2, crop, crop);
    Bitmap fin = sq;
    int target = Math.min(720, crop);
    if (target != crop) fin = Bitmap.createScaledBitmap(sq, target, target, true);
    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
    // JPEG at quality 84, base64-encoded without line breaks into a data URL.
    fin.compress(Bitmap.CompressFormat.JPEG, 84, jpg);
    String url = "data:image/jpeg;base64," + Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP);
    // Intermediates are recycled only when they are distinct objects, because createBitmap can
    // return its source unchanged; img goes last, after the URL is built.
    if (fin != sq) fin.recycle();
    if (sq != oriented) sq.recycle();
    if (oriented != img) oriented.recycle();
    img.recycle();
    return url;
  }

  private String displayName(Uri src) {
    // Reads DISPLAY_NAME from the first row; if the query fails, returns no cursor or lacks the
    // column, "wall" is kept.
    String name = "wall";
    try {
      Cursor c = getContentResolver().query(src, null, null, null, null);
      if (c != null) {
        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (c.moveToFirst() && idx >= 0) name = c.getString(idx);
        c.close();
      }
    } catch (Exception ignored) {
    }
    return name;
  }

  @Override
  protected void onDestroy() {
    // Releases the player and focus, interrupts pool tasks, then destroys the WebView before
    // super.
    releasePlayer();
    abandonFocus();
    netPool.shutdownNow();
    if (web != null) web.destroy();
    super.onDestroy();
  }

  private interface NetTask {
    /**
     * Work unit for asyncJson: returns JSON text or throws, and a throw becomes an __error
     * payload.
     */
    String run() throws Exception;
  }

  /** Interface JS exposée à la page. Les variantes *Async s'exécutent sur netPool
   *  puis rappellent la page via __flxNativeResult(cbId, json).
   */
  private final class Bridge {
    /** Lance une tâche sur le pool et rend la main au WebView sous la forme
     *  __flxNativeResult(cbId, json). En cas d'exception, renvoie {"__error":...}. */
    private void asyncJson(final String cbId, final NetTask task) {
      // The result is posted with web.post because evaluateJavascript must run on the UI thread;
      // cbId and payload both go in as quoted JS strings, and a null cbId becomes an empty string.
      netPool.execute(new Runnable() {
        @Override
        public void run() {
          String payload;
          try {
            payload = task.run();
          } catch (Exception e) {
            payload = errorJson(e, "api");
          }
          final String out = payload;
          web.post(new Runnable() {
            @Override
            public void run() {
              String js =
                "window.__flxNativeResult&&window.__flxNativeResult(" +
                JSONObject.quote(cbId == null ? "" : cbId) +
                "," +
                JSONObject.quote(out) +
                ")";
              web.evaluateJavascript(js, null);
            }
          });
        }
      });
    }

    private String errorJson(Exception e, String fallback) {
      // Uses the exception message or the fallback, and builds the JSON by hand if JSONObject
      // fails.
      try {
        return new JSONObject()
          .put("__error", e.getMessage() == null ? fallback : e.getMessage())
          .toString();
      } catch (Exception ignored) {
        return "{\"__error\":\"" + fallback + "\"}";
      }
    }

    // --- Asynchrones : rappel via window.__flxNativeResult(cbId, json) ---
    @JavascriptInterface
    public void apiAsync(final String path, final String paramsJson, final String cbId) {
      // Validation, the query and the key refresh all happen on the pool thread.
      asyncJson(cbId, new NetTask() {
        public String run() throws Exception { return apiJson(path, paramsJson); }
      });
    }

    @JavascriptInterface
    public void httpAsync(final String url, final String cbId) {
      // Limité aux domaines ccMixter.
      asyncJson(cbId, new NetTask() {
        public String run() throws Exception {
          URL u = new URL(url);
          String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
          boolean ok = h.equals("ccmixter.org") || h.equals("www.ccmixter.org");
          if (!ok) throw new Exception("domaine refusé");
          return httpRestricted(url, "https://" + h + "/");
        }
      });
    }

    @JavascriptInterface
    public void openverseAsync(final String url, final String cbId) {
      asyncJson(cbId, new NetTask() {
        // Only URLs under the Openverse API prefix get through.
        public String run() throws Exception { return httpOpenverse(url); }
      });
    }

    @JavascriptInterface
    public void resolveAsync(final String trackId, final String cbId) {
      asyncJson(cbId, new NetTask() {
        // A non-numeric id throws NumberFormatException inside the task and comes back as __error.
        public String run() throws Exception { return resolveJson(Long.parseLong(trackId)); }
      });
    }

    // --- Synchrones ---
    @JavascriptInterface
    public String api(final String path, final String paramsJson) {
      // The synchronous variants block the calling script until the request ends and return the
      // body or {"__error":...}, with "api" as the default message.
      try {
        return apiJson(path, paramsJson);
      } catch (Exception e) {
        try {
          return new JSONObject().put("__error", e.getMessage() == null ? "api" : e.getMessage()).toString();
        } catch (Exception ignored) {
          return "{\"__error\":\"api\"}";
        }
      }
    }

    @JavascriptInterface
    public String openverse(String url) {
      try {
        // Same prefix rule as openverseAsync, with "openverse" as the default message.
        return httpOpenverse(url);
      } catch (Exception e) {
        try {
          return new JSONObject().put("__error", e.getMessage() == null ? "openverse" : e.getMessage()).toString();
        } catch (Exception ignored) {
          return "{\"__error\":\"openverse\"}";
        }
      }
    }

    @JavascriptInterface
    public String http(String url) {
      try {
        // Same host and https prefix rules as httpAsync, with "http" as the default message.
        URL u = new URL(url);
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        boolean ok = h.equals("ccmixter.org") || h.equals("www.ccmixter.org");
        if (!ok) throw new Exception("domaine refusé");
        return httpRestricted(url, "https://" + h + "/");
      } catch (Exception e) {
        try { return new JSONObject().put("__error", e.getMessage() == null ? "http" : e.getMessage()).toString(); }
        catch (Exception ignored) { return "{\"__error\":\"http\"}"; }
      }
    }

    @JavascriptInterface
    public String resolve(final String trackId) {
      try {
        // Same result as resolveAsync, returned directly; a bad id or any network error yields
        // {"__error":...}.
        return resolveJson(Long.parseLong(trackId));
      } catch (Exception e) {
        try {
          return new JSONObject().put("__error", e.getMessage() == null ? "resolve" : e.getMessage()).toString();
        } catch (Exception ignored) {
          return "{\"__error\":\"resolve\"}";
        }
      }
    }

    @JavascriptInterface
    public void play(final String url, final String flxKey) {
      // A null or empty URL is ignored with no callback; the source is opened without extra
      // headers.
      if (url == null || url.isEmpty()) return;
      startPlayback(url, null);
    }

    @JavascriptInterface
    public void playRef(final String url, final String flxKey, final String referer) {
      if (url == null || url.isEmpty()) return;
      // A non-empty referer makes startPlayback send Referer and User-Agent headers.
      startPlayback(url, referer);
    }

    @JavascriptInterface
    public void toggle() {
      ui.post(new Runnable() {
        @Override
        public void run() {
          // Ignored until onPrepared has run; resuming requests focus again because a pause after
          // a focus loss leaves it unheld.
          if (player == null || !prepared) return;
          if (player.isPlaying()) {
            player.pause();
            pushPlayer("paused", player.getCurrentPosition(), durationMs);
          } else {
            player.start();
            requestFocus();
            pushPlayer("playing", player.getCurrentPosition(), durationMs);
          }
        }
      });
    }

    @JavascriptInterface
    public void pause() {
      ui.post(new Runnable() {
        @Override
        public void run() {
          // Pauses only a prepared player that is playing; otherwise nothing is reported.
          if (player != null && prepared && player.isPlaying()) {
            player.pause();
            pushPlayer("paused", player.getCurrentPosition(), durationMs);
          }
        }
      });
    }

    @JavascriptInterface
    public void seek(final double seconds) {
      ui.post(new Runnable() {
        @Override
        public void run() {
          if (player != null && prepared) {
            // A negative value is clamped to 0, and seconds become ms, e.g. 12.5 gives 12500.
            int ms = (int) (Math.max(0, seconds) * 1000);
            player.seekTo(ms);
            pushPlayer(player.isPlaying() ? "playing" : "paused", player.getCurrentPosition(), durationMs);
          }
        }
      });
    }

    @JavascriptInterface
    public void volume(final double value) {
      // Clamped to [0,1] and stored at once so the next player starts at this level; the current
      // player is updated on the main thread.
      final float v = (float) Math.max(0, Math.min(1, value));
      volume = v;
      ui.post(new Runnable() {
        @Override
        public void run() {
          if (player != null) player.setVolume(v, v);
        }
      });
    }

    @JavascriptInterface
    public void stop() {
      ui.post(new Runnable() {
        @Override
        public void run() {
          // Releases the player, drops focus, then reports stopped with zero position and
          // duration.
          releasePlayer();
          abandonFocus();
          pushPlayer("stopped", 0, 0);
        }
      });
    }

    @JavascriptInterface
    public void setOverlay(boolean open) {
      // Read by onBackPressed to choose between the page's back hook and the default Back.
      overlayOpen = open;
    }

    @JavascriptInterface
    public void pickImage() {
      // Result arrives in onActivityResult as a copied wall image.
      pickMedia("image/*", REQ_IMAGE);
    }

    @JavascriptInterface
    public void pickVideo() {
      // Result arrives in onActivityResult as a copied wall video.
      pickMedia("video/*", REQ_VIDEO);
    }

    @JavascriptInterface
    public void pickCover() {
      // Result arrives in onActivityResult as a square JPEG data URL.
      pickMedia("image/*", REQ_COVER);
    }
  }
}
