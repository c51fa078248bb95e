/*
 * Runs one session against a live server. Using the app credentials, it adds user alice, then
 * builds a client from her id and secret. That client uploads a UTF-8 text as 问候.txt, and the
 * session prints the user, the upload reply, the file's info and the downloaded text.
 */
import com.alibaba.fastjson.JSON;
import com.ralvalor.framework.commons.fileserver.FdfsUtil;
import com.ralvalor.framework.commons.fileserver.bean.FormFileInfo;
import com.ralvalor.framework.commons.fileserver.bean.Perm;
import com.ralvalor.framework.commons.fileserver.bean.UserInfo;

import java.nio.charset.StandardCharsets;

/**
 * Example: java stubs/FileServer.java 8080 app app-secret, then
 * mvn -q test-compile exec:java -Dexec.args="http://127.0.0.1:8080 app app-secret"
 */
public class Example {

	public static void main(String[] args) throws Exception {
		UserInfo user = FdfsUtil.create(args[0], args[1], args[2], null, null).addUser("alice");
		System.out.println("user: " + JSON.toJSONString(user));
		FdfsUtil client = FdfsUtil.create(args[0], user.getUserId(), user.getUserSecret());
		FormFileInfo uploaded = client.formUpload("你好, file server".getBytes(StandardCharsets.UTF_8), "问候.txt");
		System.out.println("uploaded: " + JSON.toJSONString(uploaded));
		// The PRIVATE value is used because the test expects the two-argument formUpload to store
		// a file that an unsigned link cannot fetch.
		System.out.println("info: " + JSON.toJSONString(client.info(uploaded.getFileid(), Perm.PRIVATE.value())));
		System.out.println("download: "
				+ new String(client.download(uploaded.getFileid(), Perm.PRIVATE.value()), StandardCharsets.UTF_8));
	}
}
