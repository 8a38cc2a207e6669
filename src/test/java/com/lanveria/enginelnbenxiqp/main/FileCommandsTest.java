/*
 * Sends numbered commands from Lua through luaCall with JSON arguments, lets the worker threads
 * download, unzip, upload or install against a LocalServer rule, and reads each answer back as a
 * LuaEventCall line. Answers take the form name.CallResult=0 plus a result on success, and
 * name.CallResult=1 on failure. Several tests also check through /proc/self/fd that written files
 * are not left open. The APK update runs by hand the DownloadService that Game starts, with the
 * server gated so the progress notification can be seen mid-download.
 */
package com.lanveria.enginelnbenxiqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.file.FileUtil;
import com.lanveria.app.file.ZipUtil;
import com.lanveria.downloader.service.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Downloads, zip update, APK update and install, uploads and sound preload, started from Lua. */
public class FileCommandsTest extends GameTestCase {

	/**
	 * The rule's files map, base URL, uploads map and gate are used below to serve downloads,
	 * record uploads and hold back the APK download.
	 */
	@Rule
	public final LocalServer server = new LocalServer();
	private File dir;

	@Before
	public void setDir() {
		// Every test writes under the game's private files directory.
		dir = game.getFilesDir();
	}

	/** What reaches Lua under event, waiting for the worker threads; null when nothing came. */
	private static String await(String event) throws InterruptedException {
		// Stripping the fixed prefix leaves the event's own keys: for gotA this gives
		// "gotA.CallResult=0, gotA.gotA_result=success}", where the trailing brace closes the map.
		String prefix = "call_lua event_call {LuaEventCall.LuaEventCall=" + event + ",";
		List<String> found = awaitLua(prefix);
		return found.isEmpty() ? null : found.get(0).substring(prefix.length()).trim();
	}

	@Test
	public void downloadsSaveTheFileAndAnswerLua() throws Exception {
		server.files.put("/a.txt", "hello".getBytes("UTF-8"));
		File saved = new File(dir, "a.txt");
		// 1218 takes loadUrl, savePath and callLuaEvent, and answers under the event name it was
		// given.
		luaCall("1218", "{\"loadUrl\":\"" + server.base + "/a.txt\",\"savePath\":\"" + saved + "\",\"callLuaEvent\":\"gotA\"}");
		assertEquals("gotA.CallResult=0, gotA.gotA_result=success}", await("gotA"));
		assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// The downloaded file must be closed by the time the answer is sent.
		assertFalse(heldOpen(saved));
		// 1219 reads httpUrl, savePath, timeout; a missing file answers the failure
		luaCall("1219", "{\"httpUrl\":\"" + server.base + "/none.xml\",\"savePath\":\"" + new File(dir, "b.xml")
				+ "\",\"timeout\":5000,\"callLuaEvent\":\"gotB\"}");
		assertEquals("gotB.CallResult=1}", await("gotB"));
	}

	/**
	 * Arguments alternate entry name and text, so an odd count throws
	 * ArrayIndexOutOfBoundsException at the missing text.
	 */
	private byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * 1220 downloads the zip into update/ and answers under getUpdate.
	 */
	private void update(String zipName) {
		luaCall("1220", "{\"httpUrl\":\"" + server.base + "/" + zipName + "\",\"savePath\":\"" + new File(dir, "update/" + zipName)
				+ "\",\"timeout\":5000}");
	}

	@Test
	public void zipUpdateIsUnpackedNextToTheZip() throws Exception {
		new File(dir, "update").mkdirs();
		server.files.put("/u.zip", zip("scripts/main.lua", "print(1)"));
		update("u.zip");
		assertEquals("getUpdate.CallResult=0, getUpdate.getUpdate_result=success}", await("getUpdate"));
		// Entries are unpacked relative to the zip's folder, so scripts/main.lua lands in
		// update/scripts.
		assertEquals("print(1)", new String(Files.readAllBytes(new File(dir, "update/scripts/main.lua").toPath()), "UTF-8"));
		assertFalse(heldOpen(new File(dir, "update/u.zip")));
	}

	/** Whether this process still holds the file open (Linux lists each open file under /proc/self/fd). */
	private static boolean heldOpen(File file) throws IOException {
		// Each entry under /proc/self/fd links to an open file, so its canonical path equals the
		// canonical path of that file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void copiedFileIsClosed() throws Exception {
		File from = new File(dir, "from.txt");
		File to = new File(dir, "to.txt");
		Files.write(from.toPath(), "hi".getBytes("UTF-8"));
		FileUtil.copyFile(from.getPath(), to.getPath());
		assertEquals("hi", new String(Files.readAllBytes(to.toPath()), "UTF-8"));
		assertFalse(heldOpen(to));
	}

	@Test
	public void olderUpdateFilesGoWhenAFolderIsMissing() throws Exception {
		File image = new File(dir, "update/images/a.png");
		image.getParentFile().mkdirs();
		image.createNewFile();
		// When the update folder lacks some of its folders, deleteOlderFiles removes what earlier
		// updates left behind, here the image.
		new ZipUtil().deleteOlderFiles();
		assertFalse(image.exists());
	}

	@Test
	public void zipEntryEscapingTheFolderIsRefused() throws Exception {
		new File(dir, "update").mkdirs();
		// An entry named ../evil.lua would land outside update/, so the update must fail with
		// CallResult=1 and write nothing in the parent folder.
		server.files.put("/bad.zip", zip("../evil.lua", "x"));
		update("bad.zip");
		assertEquals("getUpdate.CallResult=1}", await("getUpdate"));
		assertFalse(new File(dir, "evil.lua").exists());
	}

	@Test
	public void apkUpdateIsDownloadedWithNotificationsAndAnswersLua() throws Exception {
		Properties config = new Properties();
		// The properties file from the Android test setup names the built resource APK.
		config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
		// the app's resource package, built by aapt with its manifest, is a real APK archive
		server.files.put("/game.apk", Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath()));
		// With the gate closed the download stalls, so the progress notification posted under id
		// R.layout.dfqp_main can be seen; the loop below waits up to 500 × 20 ms = 10 s for it.
		server.gate = new CountDownLatch(1);
		String apk = startApkUpdate("game.apk");
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 500 && shadowOf(nm).getNotification(R.layout.dfqp_main) == null; i++) {
			Thread.sleep(20);
		}
		assertNotNull("progress notification", shadowOf(nm).getNotification(R.layout.dfqp_main));
		server.gate.countDown();
		String answer = await("updateAPK");
		// A success answer embeds the APK details as JSON, followed by version_status.status=3.
		assertTrue(answer, answer.startsWith("updateAPK.CallResult=0,") && answer.endsWith(", version_status.status=3}"));
		// The JSON runs from the first '{' to the last '}' before the answer's own closing brace.
		JSONObject info = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}', answer.length() - 2) + 1));
		assertEquals(apk, info.getString("apk_path"));
		assertEquals("com.lanveria.enginelnbenxiqp.main", info.getString("package_name"));
		assertEquals("1", info.getString("package_version_code"));
		assertEquals("1.0", info.getString("package_version_name"));
		SharedPreferences sp = game.getSharedPreferences("usrInfo", Context.MODE_PRIVATE);
		// The path and package are also saved in the usrInfo preferences.
		assertEquals(apk, sp.getString("downloadApkPath", null));
		assertEquals("com.lanveria.enginelnbenxiqp.main", sp.getString("downloadApkPackageName", null));
		// Only the finished notification, id 1, remains, and its content intent opens the
		// downloaded file.
		assertEquals(1, shadowOf(nm).size());
		Intent install = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(Uri.fromFile(new File(apk)), install.getData());
	}

	@Test
	public void failedApkDownloadAnswersTheFailure() throws Exception {
		startApkUpdate("none.apk");
		assertEquals("updateAPK.CallResult=1}", await("updateAPK"));
	}

	/** Lua asks for the APK update; the service Game starts is run as Android would. */
	private String startApkUpdate(String name) {
		// The APK goes into the app's external apk folder, and the returned path is where the file
		// should end up.
		File saveDir = game.getExternalFilesDir("apk");
		luaCall(HandlerManager.kUpdateAPK, "{\"download_path\":\"" + server.base + "/" + name + "\",\"save_path\":\"" + saveDir + "\"}");
		// Other services that Game started are skipped; DownloadService is then built and given
		// one start command with id 1, as the system would.
		Intent started = shadowOf(game).getNextStartedService();
		while (!started.getComponent().getClassName().equals(DownloadService.class.getName())) {
			started = shadowOf(game).getNextStartedService();
		}
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		return new File(saveDir, name).getAbsolutePath();
	}

	@Test
	public void installIntentIsStartedForADownloadedApk() throws Exception {
		File apk = new File(dir, "new.apk");
		apk.createNewFile();
		// 1208 takes a bare path and 1240 takes JSON with newApkPath; both must start the same
		// package-install view intent.
		luaCall("1208", apk.getPath());
		Intent first = shadowOf(game).getNextStartedActivity();
		luaCall("1240", "{\"newApkPath\":\"" + apk + "\"}");
		Intent second = shadowOf(game).getNextStartedActivity();
		for (Intent i : new Intent[] { first, second }) {
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(Uri.fromFile(apk), i.getData());
			assertEquals("application/vnd.android.package-archive", i.getType());
		}
	}

	@Test
	public void dumpAndLogFilesAreUploaded() throws Exception {
		File dump = new File(dir, "crash.dmp");
		FileOutputStream out = new FileOutputStream(dump);
		out.write("dump-bytes".getBytes("UTF-8"));
		out.close();
		// 1224 uploads to /dump and 1248 to /log, each as a multipart body carrying the file's
		// name and contents.
		luaCall("1224", "{\"url\":\"" + server.base + "/dump\",\"path\":\"" + dump + "\"}");
		luaCall("1248", "{\"url\":\"" + server.base + "/log\",\"path\":\"" + dump + "\"}");
		// Waits up to 10 s for both uploads, then checks each body and that exactly those two
		// paths arrived.
		for (int i = 0; i < 500 && server.uploads.size() < 2; i++) {
			Thread.sleep(20);
		}
		for (String up : server.uploads.values()) {
			assertTrue(up, up.matches("(?s).*filename=\"crash.dmp\".*\r\n\r\ndump-bytes\r\n.*"));
		}
		assertEquals("[/dump, /log]", new TreeSet<String>(server.uploads.keySet()).toString());
	}

	@Test
	public void soundsArePreloaded() throws Exception {
		File sound = new File(dir, "click.ogg");
		sound.createNewFile();
		// kPreloadSound takes a JSON array of paths and answers under preloadSound.
		luaCall(HandlerManager.kPreloadSound, "[\"" + sound + "\"]");
		assertEquals("preloadSound.CallResult=0, preloadSound.preloadSound_result=success}", await("preloadSound"));
	}
}
