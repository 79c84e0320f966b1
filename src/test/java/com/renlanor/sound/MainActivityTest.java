/*
 * Drives MainActivity under Robolectric the way its web page would, by calling methods of the
 * FlxNative JavaScript bridge, then checks what the activity evaluates back in the WebView. Each
 * test builds a fresh Page, which sets up the activity and finds the WebView. Page.call invokes a
 * bridge method by reflection, Page.idle advances the main looper's clock, and Page.arg parses the
 * last argument of the last evaluated call as JSON. Playback tests register ShadowMediaPlayer
 * media info for each URL before the bridge plays it. Picker tests answer the chooser the bridge
 * started with a content URI backed by a fake cursor and stream.
 */
package com.renlanor.sound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.ViewGroup;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Jobs 1 et 6 à 10 : démarrage, lecture, retour, mur et couverture. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Checks that the WebView fills its parent, has JavaScript and DOM storage on, exposes FlxNative
   * and loads the bundled index.html, and that this asset refers to the bridge and to
   * __flxNativeResult.
   */
  @Test
  public void startLoadsThePageWithTheBridge() throws Exception {
    Page page = new Page();
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.web.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.web.getLayoutParams().height);
    assertTrue(page.web.getSettings().getJavaScriptEnabled());
    assertTrue(page.web.getSettings().getDomStorageEnabled());
    assertNotNull(shadowOf(page.web).getJavascriptInterface("FlxNative"));
    assertEquals("file:///android_asset/web/index.html", shadowOf(page.web).getLastLoadedUrl());
    String html = new String(page.activity.getAssets().open("web/index.html").readAllBytes(), "UTF-8");
    assertTrue(html.contains("__flxNativeResult") && html.contains("FlxNative"));

    // Starting with the renlanor_debug extra set to true must still leave the activity running.
    Intent debug = new Intent(page.activity, MainActivity.class).putExtra("renlanor_debug", true);
    assertFalse(Robolectric.buildActivity(MainActivity.class, debug).setup().get().isFinishing());
  }

  /** Appelle le pont, laisse passer <ms> et rend le dernier état envoyé à __FLX_PLAYER__. */
  private static JSONObject after(Page page, long ms, String method, Object... args) throws Exception {
    // The state read back is the last JavaScript the activity evaluated; with ms at 0 it is
    // whatever the call itself sent.
    page.call(method, args);
    page.idle(ms);
    return new JSONObject(page.arg());
  }

  @Test
  public void playbackAndTransport() throws Exception {
    String track = "https://cf-media.sndcdn.com/a.mp3", shortOne = "https://ccmixter.org/content/b.mp3";
    // Each MediaInfo takes a duration in milliseconds and a preparation delay of 50 ms, so an idle
    // of 100 ms is enough for a track to reach the playing state.
    MediaInfo broken = new MediaInfo(180000, 50);
    // Makes the c.mp3 player fail 500 ms into playback with what 1 and extra -1004, which the
    // bridge must report as "media 1/-1004".
    broken.scheduleErrorAtOffset(500, 1, -1004);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new MediaInfo(180000, 50));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shortOne), new MediaInfo(2000, 50));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://cf-media.sndcdn.com/c.mp3"), broken);
    Page page = new Page();
    // An empty URL must start nothing: after 500 ms no JavaScript at all has been evaluated.
    page.call("play", "", "sc:0");
    page.idle(500);
    assertNull(page.js());

    JSONObject p = after(page, 100, "play", track, "sc:2001");
    assertEquals("playing", p.getString("state"));
    // The 180000 ms of the media info come back in seconds, so 180.0.
    assertEquals(180.0, p.getDouble("duration"), 0.001);
    page.idle(1000);
    // After a further 1000 ms of simulated time, the reported position must be at least 0.8 s.
    assertTrue(new JSONObject(page.arg()).getDouble("position") >= 0.8);
    assertEquals("paused", after(page, 0, "toggle").getString("state"));
    assertEquals("playing", after(page, 0, "toggle").getString("state"));
    // Whatever -5.0 means to the bridge, the position must end up near the start: at most 0.5 s
    // after another 400 ms of playing.
    assertTrue(after(page, 400, "seek", -5.0).getDouble("position") <= 0.5);
    assertEquals("paused", after(page, 0, "pause").getString("state"));
    assertEquals("stopped", after(page, 0, "stop").getString("state"));

    p = after(page, 100, "playRef", shortOne, "cc:1", "https://ccmixter.org/");
    assertEquals("playing", p.getString("state"));
    assertEquals(2.0, p.getDouble("duration"), 0.001);
    // The 2000 ms track ends within 2500 ms of idle, so the last state sent is "ended".
    page.idle(2500);
    assertEquals("ended", new JSONObject(page.arg()).getString("state"));
    // The error is scheduled at 500 ms, within the 1000 ms idled here.
    p = after(page, 1000, "play", "https://cf-media.sndcdn.com/c.mp3", "sc:3");
    assertEquals("error", p.getString("state"));
    assertEquals("media 1/-1004", p.getString("error"));

    after(page, 100, "play", track, "sc:2001");
    AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
    // Sends an audio focus loss to the listener the activity gave in its last focus request, so
    // playback must already have asked for focus; the activity must answer by pausing.
    shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertEquals("paused", new JSONObject(page.arg()).getString("state"));
  }

  @Test
  public void backClosesTheOverlayOrEnds() throws Exception {
    Page page = new Page();
    // With the overlay open, back is handed to the page through __FLX_BACK__() and the activity
    // stays; once the overlay is closed, back finishes the activity.
    page.call("setOverlay", true);
    page.activity.onBackPressed();
    assertTrue(page.js().contains("__FLX_BACK__()"));
    assertFalse(page.activity.isFinishing());
    page.call("setOverlay", false);
    page.activity.onBackPressed();
    assertTrue(page.activity.isFinishing());
  }

  /** Lance le sélecteur par le pont et y répond avec le contenu donné (null : annulé). */
  private static Intent pick(Page page, String method, String name, byte[] content) throws Exception {
    page.call(method);
    // The bridge starts a chooser for a result; the GET_CONTENT intent whose action and type the
    // tests check is carried inside it as EXTRA_INTENT.
    Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = Uri.parse("content://com.example.media/" + name);
    // A null content answers the chooser with RESULT_CANCELED and no data.
    if (content == null) {
      shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
      return get;
    }
    // The cursor puts DISPLAY_NAME at column 0, always moves to a first row and returns the given
    // name for any column, so the activity reads the picked name from it.
    shadowOf(page.activity.getContentResolver()).setCursor(uri, new BaseCursor() {
      @Override
      public int getColumnIndex(String column) {
        return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
      }

      @Override
      public boolean moveToFirst() {
        return true;
      }

      @Override
      public String getString(int column) {
        return name;
      }
    });
    // The registered stream gives the activity the given bytes when it opens the URI.
    shadowOf(page.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
    shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    return get;
  }

  @Test
  public void wallCopiesThePickIntoTheAppFiles() throws Exception {
    Page page = new Page();
    // The image keeps the fixed name wall/wall-image.png whatever the picked name, so a file
    // already there must be overwritten.
    File old = new File(page.activity.getFilesDir(), "wall/wall-image.png");
    old.getParentFile().mkdirs();
    Files.write(old.toPath(), "ancienne image".getBytes());
    Intent get = pick(page, "pickImage", "fond.png", "nouvelle image".getBytes());
    assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
    assertEquals("image/*", get.getType());
    // await polls the looper, so the copy may finish after the pick returns.
    JSONObject wall = new JSONObject(page.await("__FLX_WALL__("));
    assertEquals("image", wall.getString("kind"));
    // The url points at the copy in the app's files directory, not at the content URI.
    assertEquals("file://" + old.getAbsolutePath(), wall.getString("url"));
    assertEquals("fond.png", wall.getString("name"));
    assertEquals("nouvelle image", new String(Files.readAllBytes(old.toPath())));

    // The video keeps the picked extension: mer.webm is stored as wall-video.webm.
    assertEquals("video/*", pick(page, "pickVideo", "mer.webm", "vidéo".getBytes()).getType());
    wall = new JSONObject(page.arg());
    assertEquals("video", wall.getString("kind"));
    assertTrue(wall.getString("url").endsWith("/wall/wall-video.webm"));

    String before = page.js();
    pick(page, "pickImage", "rien.png", null);
    // Same string instance: a cancelled pick evaluates no new JavaScript.
    assertSame(before, page.js());
  }

  /**
   * Allows a difference of up to 59 in each of red, green and blue, so that JPEG compression
   * passes; alpha is not compared.
   */
  private static boolean near(int pixel, int color) {
    return Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60
      && Math.abs(Color.green(pixel) - Color.green(color)) < 60;
  }

  @Test
  public void coverIsTurnedCentredSquareJpegOfAtMost720() throws Exception {
    Page page = new Page();
    // Paysage 2000×1600 : bande verte à gauche, puis rouge, bleu à droite ; EXIF « tourner de 90° ».
    Bitmap landscape = Bitmap.createBitmap(2000, 1600, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(landscape);
    Paint paint = new Paint();
    // Bands as {first x, last x, colour}: green over x 0–200, red over 200–1000, blue over
    // 1000–2000.
    int[][] bands = {{0, 200, Color.GREEN}, {200, 1000, Color.RED}, {1000, 2000, Color.BLUE}};
    for (int[] band : bands) {
      paint.setColor(band[2]);
      canvas.drawRect(band[0], 0, band[1], 1600, paint);
    }
    File file = new File(page.activity.getCacheDir(), "pochette.jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      landscape.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    // The picked bytes are the JPEG with its EXIF orientation set to a 90° turn, so only a bridge
    // that honours the tag gets the band order checked below.
    pick(page, "pickCover", "pochette.jpg", Files.readAllBytes(file.toPath()));
    JSONObject cover = new JSONObject(page.await("__FLX_COVER__("));
    assertEquals("cover", cover.getString("kind"));
    assertEquals("pochette.jpg", cover.getString("name"));
    String url = cover.getString("url");
    assertTrue(url.startsWith("data:image/jpeg;base64,"));
    // The payload starts after the first comma of the data URL.
    byte[] jpg = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
    Bitmap square = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
    // Turned 90°, the 2000×1600 image becomes 1600×2000 with the old left edge at the top. The
    // centred 1600 square then drops 200 rows at each end, which removes green (x 0–200). Red (x
    // 200–1000) becomes rows 0–800 and blue becomes rows 800–1600. Scaled by 720/1600 = 0.45, red
    // covers rows 0–360 and blue rows 360–720.
    assertEquals(720, square.getWidth());
    assertEquals(720, square.getHeight());
    // Tourné : la gauche passe en haut ; recadré au centre : plus de bande verte.
    assertTrue(near(square.getPixel(10, 10), Color.RED));
    assertTrue(near(square.getPixel(700, 10), Color.RED));
    assertTrue(near(square.getPixel(10, 700), Color.BLUE));

    // Bytes that do not decode as an image must end in __FLX_COVER_ERROR__(); the last JavaScript
    // is the message if they do not.
    pick(page, "pickCover", "faux.jpg", "pas une image".getBytes());
    assertTrue(page.js(), page.js().contains("__FLX_COVER_ERROR__()"));
  }
}
