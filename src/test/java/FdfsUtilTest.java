/*
 * Runs FdfsUtil end to end against the in-memory server from stubs, which starts once on a free
 * port for the whole class. Setup uses the app credentials to add user alice and builds the shared
 * client from her id and secret. As a result, every test acts as alice and all tests share one
 * file store. Failures are checked through assertFails, using the code on ErrorMsgException.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvalor.framework.commons.fileserver.FdfsUtil;
import com.ralvalor.framework.commons.fileserver.bean.FileInfo;
import com.ralvalor.framework.commons.fileserver.bean.FormFileInfo;
import com.ralvalor.framework.commons.fileserver.bean.Perm;
import com.ralvalor.framework.commons.fileserver.bean.TrunkFileInfo;
import com.ralvalor.framework.commons.fileserver.bean.UserInfo;
import com.ralvalor.framework.commons.fileserver.exception.ErrorMsgException;
import com.ralvalor.framework.commons.fileserver.util.EncryptUtil;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of FdfsUtil against the stand-in file server in stubs/.
 */
public class FdfsUtilTest {

	/**
	 * Six three-byte characters plus two newlines make 20 bytes for only 8 characters, so the size
	 * and offset checks count bytes.
	 */
	private static final byte[] CONTENT = "第一行\n第二行\n".getBytes(StandardCharsets.UTF_8);

	private static HttpServer server;
	private static String url;
	private static UserInfo user;
	private static FdfsUtil client;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back from the server's
		// address.
		server = FileServer.start(0, "app", "app-secret");
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		user = FdfsUtil.create(url, "app", "app-secret", null, null).addUser("alice");
		client = FdfsUtil.create(url, user.getUserId(), user.getUserSecret());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Passes only when job throws ErrorMsgException with exactly this code; a normal return
	 * reaches fail, and its AssertionError is not caught here.
	 */
	private static void assertFails(int errorCode, Job job) {
		try {
			job.run();
			fail("expected ErrorMsgException " + errorCode);
		} catch (ErrorMsgException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	/**
	 * Unlike Runnable, this lets a lambda throw the checked ErrorMsgException.
	 */
	interface Job {
		void run() throws ErrorMsgException;
	}

	@Test
	public void addUser() throws Exception {
		assertNotNull(user.getUserId());
		assertNotNull(user.getUserSecret());
		// A client holding user credentials cannot add users, and the test expects error code 0.
		assertFails(0, () -> client.addUser("bob"));
		// A name with a space, a non-ASCII letter and reserved query characters is signed as given.
		assertNotNull(FdfsUtil.create(url, "app", "app-secret", null, null).addUser("Zoë Li & 李+1").getUserId());
	}

	@Test
	public void formUploadInfoAndDownload() throws Exception {
		// Each Perm value is used for upload, info and download alike, and info must report that
		// same value back.
		for (Perm perm : Perm.values()) {
			FormFileInfo uploaded = client.formUpload(CONTENT, "报告.txt", perm.value());
			assertEquals("报告.txt", uploaded.getFilename());
			FileInfo info = client.info(uploaded.getFileid(), perm.value());
			assertEquals("报告.txt", info.getFilename());
			assertEquals(CONTENT.length, info.getFilesize());
			assertEquals(perm.value(), info.getPerm());
			assertArrayEquals(CONTENT, client.download(uploaded.getFileid(), perm.value()));
		}
		// A PRIVATE file is not served through the unsigned link.
		String fileid = client.formUpload(CONTENT, "报告.txt").getFileid();
		assertFails(403, () -> client.download(fileid, Perm.PUBLIC.value()));
	}

	@Test
	public void trunkupload() throws Exception {
		// The first 5 of the 20 bytes stop inside the second character, so the chunks must be
		// joined as raw bytes; a null fileid opens a new upload.
		TrunkFileInfo first = client.trunkupload(
				Arrays.copyOf(CONTENT, 5), null, "分块 报告.txt", Perm.PRIVATE.value(), CONTENT.length);
		assertEquals(5, first.getOffset());
		// Sends bytes 5 to 20 with the first call's id, which brings the offset to 20.
		TrunkFileInfo second = client.trunkupload(
				Arrays.copyOfRange(CONTENT, 5, CONTENT.length), first.getFileid(),
				"分块 报告.txt", Perm.PRIVATE.value(), CONTENT.length);
		assertEquals(first.getFileid(), second.getFileid());
		assertEquals(CONTENT.length, second.getOffset());
		assertArrayEquals(CONTENT, client.download(first.getFileid(), Perm.PRIVATE.value()));
		assertEquals("分块 报告.txt", client.info(first.getFileid(), Perm.PRIVATE.value()).getFilename());
	}

	@Test
	public void renewal() throws Exception {
		String fileid = client.formUpload(CONTENT, "a.txt").getFileid();
		long expireTime = System.currentTimeMillis() + 3600000;
		assertEquals(Collections.singletonList(fileid),
				client.renewal(Collections.singletonList(fileid), expireTime));
		assertEquals(expireTime, client.info(fileid, Perm.PRIVATE.value()).getExpireTime());
		// An unknown id renews nothing, and the result is then null rather than an empty list.
		assertNull(client.renewal(Collections.singletonList("unknown"), expireTime));
	}

	@Test
	public void delete() throws Exception {
		String fileid = client.formUpload(CONTENT, "a.txt").getFileid();
		client.delete(fileid);
		assertFails(404, () -> client.download(fileid, Perm.PRIVATE.value()));
	}

	@Test
	public void signedThumbnailAndVideoCaptureLinks() throws Exception {
		// RFC 2202's HMAC-SHA1 example, in lower-case hex.
		assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
				EncryptUtil.hamcSHA1("The quick brown fox jumps over the lazy dog", "key"));
		assertSigned("f1_100x80.jpg", client.getThumbnailUrl("f1", 1, 100, 80));
		assertSigned("f1_9x320.jpg", client.getVideoCaptureUrl("f1", 1, 12, 320));
		assertEquals(url + "/f1_9x320.jpg", client.getVideoCaptureUrl("f1", 12, 320));
	}

	/**
	 * Reads ts from the end of the link and requires it to lie in the future. It then rebuilds the
	 * whole link, where sign is HMAC-SHA1 of path followed by ts, keyed with alice's secret. For
	 * example, with path f1_100x80.jpg and ts 123, the signed data is f1_100x80.jpg123.
	 */
	private static void assertSigned(String path, String link) throws Exception {
		// Adding 4 skips the characters of &ts=, so ts must be the link's last parameter.
		String ts = link.substring(link.indexOf("&ts=") + 4);
		assertTrue(Long.parseLong(ts) > System.currentTimeMillis());
		assertEquals(url + "/" + path + "?sign=" + EncryptUtil.hamcSHA1(path + ts, user.getUserSecret())
				+ "&ts=" + ts, link);
	}
}
