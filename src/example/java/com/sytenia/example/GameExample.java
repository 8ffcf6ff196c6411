/*
 * Drives the game's Android plug-ins under Robolectric the way the Unity game would. play() builds
 * and resumes UnityMainActivity, then calls each plug-in section by section while Robolectric
 * shadows play the device's side: camera app, location fix, activity result and a loopback
 * WebSocket peer. part() opens each section and first prints what the previous one produced, using
 * the messages and logs counters to skip output already shown. Asynchronous results are awaited
 * with waitFor, which keeps idling the main looper for at most 10 s. onWorker runs blocking calls
 * on a separate thread while that looper keeps turning.
 */
package com.sytenia.example;

import static android.Manifest.permission.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;

import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncProgressRequest.WidgetType;
import com.calrarix.holoholo.libholoholo.appwidget.HomeWidgetHelper;
import com.calrarix.holoholo.libholoholo.beluga.BelugaBleService;
import com.calrarix.holoholo.libholoholo.calendarevent.CalendarEventItem;
import com.calrarix.holoholo.libholoholo.nativeandroidcameraapp.AndroidCameraAppFragment;
import com.calrarix.holoholo.libholoholo.unity.UnityMainActivity;
import com.google.android.gms.location.*;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.sytenia.background.awareness.*;
import com.sytenia.nia.contextservice.*;
import com.sytenia.nia.iodine.iap.*;
import com.sytenia.nia.location.*;
import com.sytenia.nia.network.WebsocketController;
import com.sytenia.stubs.AndroidKeyStoreProvider;
import com.sytenia.stubs.playservices.*;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Not a test: plays the Unity game's part. Launches UnityMainActivity, calls each plug-in once as
 * the game does and prints what comes back. Run with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
  /**
   * Counts of Unity messages and log items that part() has already printed; each part() call
   * prints only entries past these counts.
   */
  private int messages, logs;

  @Test
  public void play() throws Exception {
    AndroidKeyStoreProvider.install();
    Application app = RuntimeEnvironment.getApplication();
    // Granting fine plus background location means PermissionsManager.locationStatus gives
    // GRANTED_ALWAYS, and granting activity recognition gives activityStatus GRANTED_ALWAYS.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
        ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT);
    part("UnityMainActivity");
    // setup() drives create, start and resume, so components initialized in onCreate see ON_START
    // and ON_RESUME before any plug-in is called.
    UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();

    part("CalendarEventItem");
    // getDeclaredMethod with setAccessible reaches the method whatever its access modifier.
    Method addEvent = CalendarEventItem.class.getDeclaredMethod("AddEventItem", String.class, long.class, long.class);
    addEvent.setAccessible(true);
    long now = System.currentTimeMillis();
    // The event ends one hour after it starts: 3600_000 ms is 60 × 60 × 1000.
    say("AddEventItem -> " + addEvent.invoke(CalendarEventItem.getInstance(activity), "Raid Hour", now, now + 3600_000));

    part("AndroidCameraAppFragment");
    ResolveInfo camera = new ResolveInfo();  // the device has a camera app
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.android.camera";
    // With this ResolveInfo registered, resolving ACTION_IMAGE_CAPTURE finds an activity.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    AndroidCameraAppFragment fragment = new AndroidCameraAppFragment();
    Bundle args = new Bundle();
    args.putString("gameObjectName", "PoiCamera");
    args.putString("callbackName", "OnPhoto");
    fragment.setArguments(args);
    activity.getFragmentManager().beginTransaction().add(fragment, "camera").commit();
    // commit() is asynchronous; idling the looper attaches the fragment so it can start its
    // capture intent before it is peeked.
    idle();
    Intent capture = shadowOf(activity).peekNextStartedActivity();
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();  // the camera app takes the photo
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    // The JPEG goes to the EXTRA_OUTPUT URI the fragment put in its capture intent, as a camera
    // app would write it.
    try (OutputStream out = app.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      out.write(jpeg.toByteArray());
    }
    // No data intent is returned, so the fragment can only find the photo through the URI it
    // supplied.
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    idle();

    List<String[]> sent = UnityPlayer.sentMessages();
    // The third field of the last Unity message is used as the photo's file path; the Exif and
    // icon steps below read that file.
    String photo = sent.get(sent.size() - 1)[2];
    ExifInterface exif = new ExifInterface(photo);  // the phone was held sideways
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");  // ORIENTATION_ROTATE_90
    exif.saveAttributes();
    // Each helper class is loaded by name and its static method is invoked with a null receiver,
    // both on the same rotated photo.
    for (String helper : new String[] {"com.calrarix.holoholo.libholoholo.nativeandroidcameraapp.ImageIconHelper",
        "com.calrarix.geoclient.imagepicker.ImageIconHelper"}) {
      part(helper);
      Method icon = Class.forName(helper).getDeclaredMethod("createImageIcon", String.class, String.class, String.class);
      icon.setAccessible(true);
      icon.invoke(null, "PoiCamera", "OnIcon", photo);
    }

    part("HomeWidgetHelper");
    // Widget type 1 is the one EggsWidget records, matching the EGG_INCUBATORS request.
    HomeWidgetHelper.setProgressRequest(activity, WidgetType.EGG_INCUBATORS);
    HomeWidgetHelper.recordWidgetRefreshTime(activity, 1);
    say("refresh time " + HomeWidgetHelper.getWidgetRefreshTime(activity, 1) + " s, active " + HomeWidgetHelper.isWidgetActive(activity, 1));

    part("BelugaBleService");
    BelugaBleService beluga = BelugaBleService.getInstance(activity);
    // Any exception is printed rather than rethrown, so the run goes on, and disconnectFromSwitch
    // runs either way.
    try {
      beluga.connectToSwitch("Trainer", 3);
      say("advertising to the switch");
    } catch (Exception e) {
      say("connectToSwitch: " + e);
    }
    beluga.disconnectFromSwitch();

    part("NianticBillingManager");
    IapHelper.addProduct(new ProductVo("coins_100", "100 coins", "A pouch of coins", 0.99, "$0.99", "USD"));
    // A copy-on-write list, because callbacks may add names on another thread while waitFor reads
    // the list.
    List<String> calls = new CopyOnWriteArrayList<>();
    // A dynamic proxy implements every CSharpCallbacks method: it prints the method name with its
    // arguments, records the name in calls and returns null.
    NianticBillingManager billing = new NianticBillingManager(activity, (NianticBillingManager.CSharpCallbacks) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {NianticBillingManager.CSharpCallbacks.class}, (p, m, a) -> {
          List<Object> shown = new ArrayList<>(a == null ? List.of() : Arrays.asList(a));
          // List arguments are printed as "itemId priceMicros" entries, each element being read as
          // PurchasableItemDetails.
          shown.replaceAll(o -> o instanceof List ? ((List<?>) o).stream()
              .map(i -> ((PurchasableItemDetails) i).getItemId() + " " + ((PurchasableItemDetails) i).getPriceMicros()).toList() : o);
          // The first argument is used as an index into PurchaseResult.values(); for example, 0
          // appends the first constant's name.
          if (m.getName().equals("PurchaseResultCallback")) shown.add(PurchaseResult.values()[(Integer) a[0]]);
          calls.add(m.getName());
          say(m.getName() + shown);
          return null;
        }));
    billing.initialize();
    billing.getPurchasableItems(new String[] {"coins_100"});
    billing.purchaseVendorItem("coins_100", "player-1");
    waitFor(() -> calls.contains("PurchaseResultCallback"));

    part("FusedLocationProvider");
    FusedLocationProvider fused = new FusedLocationProvider(activity);
    List<Location> fixes = new CopyOnWriteArrayList<>();
    fused.setListener(new NianticLocationProvider.ProviderListener() {
      public void onProviderLocation(Location location) { say("location " + location); fixes.add(location); }
      public void onProviderStatus(ServiceStatus status) { say("status " + status); }
    });
    idle();  // the activity is resumed, so the provider is brought up to it
    Location fix = new Location("fused");  // the device gets a fix
    fix.setLatitude(51.5007);
    fix.setLongitude(-0.1246);
    ShadowFusedLocationProviderClient.setLocation(fix);
    // Continues once the listener has received at least one fix, or after 10 s.
    waitFor(() -> !fixes.isEmpty());

    part("WebsocketController");
    // Port 0 takes any free port and backlog 1 accepts the single connection; the socket is bound
    // to loopback only.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread peer = new Thread(() -> serve(server));
      peer.start();
      WebsocketController socket = new WebsocketController(activity, 1L);
      socket.initInsecure("ws://127.0.0.1:" + server.getLocalPort() + "/");
      socket.tryConnect();
      // nativeLog scans every log line since the run began, not only those of this section.
      waitFor(() -> nativeLog("nativeOnDidOpen"));
      socket.sendData(ByteBuffer.wrap("hello".getBytes()));
      // The peer echoes the frame and then sends a close frame, so a close is expected next; join
      // waits at most 5 s for the peer thread.
      waitFor(() -> nativeLog("nativeOnDidClose"));
      peer.join(5000);
    }

    part("LocationManager");
    // The worker thread lets the call block while waitFor keeps idling the main looper, so work it
    // posts there can still finish.
    onWorker(() -> {
      LocationManager locations = new LocationManager(activity);
      say("addGeofence -> " + locations.addGeofence("gym-1", 51.5007, -0.1246, 40.0, 0L, true, true));
      say("currentLocation -> " + Arrays.toString(locations.currentLocation()));
    });

    part("ActivityMonitor");
    ActivityMonitor monitor = new ActivityMonitor(activity);
    onWorker(() -> monitor.start(7L));
    // Waits until monitor.start has registered for activity updates, so the result sent next has a
    // receiver.
    waitFor(() -> !ShadowActivityRecognitionClient.getActivityUpdates().isEmpty());
    // A WALKING activity with confidence 80.
    ShadowActivityRecognitionClient.sendActivityResult(new ActivityRecognitionResult(  // the device sees walking
        new DetectedActivity(DetectedActivity.WALKING, 80), now, SystemClock.elapsedRealtime()));
    waitFor(() -> nativeLog("updateActivities"));
    onWorker(monitor::stop);
    // A null title flushes the last section's output without opening a new one.
    part(null);
  }

  /** A one-shot WebSocket peer: handshake, echo one binary frame, close with 1000. */
  private static void serve(ServerSocket server) {
    try (Socket s = server.accept()) {
      s.setSoTimeout(5000);
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      String key = "";
      // Reads header lines up to the blank line that ends the request; 18 is the length of
      // "sec-websocket-key:".
      for (String line; !(line = in.readLine()).isEmpty(); ) {
        if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
      }
      // The handshake answer is the Base64 SHA-1 of the client key followed by the fixed WebSocket
      // GUID.
      byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
      out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
          + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes());
      // Skips the FIN and opcode byte of the client frame.
      in.readUnsignedByte();
      // The low 7 bits of the second byte hold the payload length, which covers lengths up to 125;
      // "hello" is 5. Client frames carry a 4-byte mask next.
      byte[] mask = new byte[4], data = new byte[in.readUnsignedByte() & 0x7f];
      in.readFully(mask);
      in.readFully(data);
      // Unmasks by XOR with the mask byte at i mod 4.
      for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
      say("server got \"" + new String(data) + "\", echoes it and closes");
      // 0x82 is FIN plus the binary opcode; server frames go unmasked, so the length byte has no
      // mask bit.
      out.write(new byte[] {(byte) 0x82, (byte) data.length});
      out.write(data);
      // 0x88 is FIN plus close; the 2-byte payload 0x03E8 is status 1000.
      out.write(new byte[] {(byte) 0x88, 2, 0x03, (byte) 0xe8});
      // Reads until the client closes its end or the 5 s timeout throws, so the socket is not
      // closed under the client.
      while (in.read() != -1) { }
    } catch (Exception e) {
      say("server: " + e);
    }
  }

  /** Prints the Unity messages, native log lines and started activities since the last part, then the next title. */
  private void part(String next) {
    List<String[]> sent = UnityPlayer.sentMessages();
    sent.subList(messages, sent.size()).forEach(m -> say("UnitySendMessage(" + String.join(", ", m) + ")"));
    messages = sent.size();
    List<ShadowLog.LogItem> all = ShadowLog.getLogs();
    // Only the two native library tags are shown; other log lines are counted as seen but not
    // printed.
    all.subList(logs, all.size()).stream().filter(l -> l.tag.equals("adventuresync") || l.tag.equals("SyteNiaPlugin"))
        .forEach(l -> say(l.tag + ": " + l.msg));
    logs = all.size();
    // Drains every activity started since the last call, printing each as its URI.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      say("started " + i.toUri(0));
    }
    if (next != null) System.out.println("== " + next);
  }

  private static boolean nativeLog(String text) {
    return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(text));
  }

  private static void onWorker(Runnable call) throws InterruptedException {
    Thread worker = new Thread(call, "game");
    worker.start();
    // Returns when the worker ends or after waitFor's 10 s bound, whichever comes first; a worker
    // that is still running keeps going.
    waitFor(() -> !worker.isAlive());
  }

  /** Runs the main looper until done, for at most 10 s. */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls at most 500 times, 20 ms apart, which is about 10 s; when time runs out it returns
    // without an error.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      idle();
      Thread.sleep(20);
    }
    // One last idle runs whatever was posted as the condition became true.
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void say(String line) {
    System.out.println("  " + line);
  }
}
