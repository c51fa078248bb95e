/*
 * Client for an HTTP file server: it builds request URLs, signs the protected ones, sends requests
 * through HttpUtils and maps JSON replies to bean types with fastjson. Each signed URL carries a
 * ts that is a deadline on the server's clock. getTs makes it from the local clock plus
 * serverTimediff, which the constructor measures once through time(). The public operations
 * (upload, chunk upload, download, info, delete, renewal, user creation) each pick the matching
 * URL builder. They share one failure rule: any status other than 200 has its body parsed as
 * ErrorMessage and rethrown as ErrorMsgException with that code and message.
 */
package com.ralvalor.framework.commons.fileserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.framework.commons.fileserver.bean.ErrorMessage;
import com.ralvalor.framework.commons.fileserver.bean.FileInfo;
import com.ralvalor.framework.commons.fileserver.bean.FormFileInfo;
import com.ralvalor.framework.commons.fileserver.bean.Perm;
import com.ralvalor.framework.commons.fileserver.bean.TrunkFileInfo;
import com.ralvalor.framework.commons.fileserver.bean.UserInfo;
import com.ralvalor.framework.commons.fileserver.exception.ErrorMsgException;
import com.ralvalor.framework.commons.fileserver.util.EncryptUtil;
import com.ralvalor.framework.commons.utils.http.HttpUtils;
import com.ralvalor.framework.commons.utils.http.ResponseWrap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;

/**
 * Holds one server's base url and two credential pairs: appId/appSecret are read only by
 * getAddUserUrl, and userId/userSecret by every other signed URL. Instances come from the static
 * create methods, since the constructors are private.
 */
public class FdfsUtil {

	/**
	 * Every builder appends "/..." to this value, so a trailing slash here would double the
	 * separator.
	 */
	private String url;
	private String appId;
	private String appSecret;
	private String userId;
	private String userSecret;
	/**
	 * Offset of this instance's server clock from the local clock in milliseconds, added to every
	 * ts.
	 */
	public long serverTimediff = 0;

	private FdfsUtil() {
	}

	/**
	 * The fields must be assigned before time() runs, because time() reads url. The offset is
	 * taken once, so later clock drift stays uncorrected unless serverTimediff is reassigned. If
	 * /time answers with a status other than 200, time() returns the local clock and the offset
	 * ends near zero.
	 */
	private FdfsUtil(String url, String appId, String appSecret, String userId,
			String userSecret) {
		this.url = url;
		this.appId = appId;
		this.appSecret = appSecret;
		this.userId = userId;
		this.userSecret = userSecret;
		serverTimediff = time() - System.currentTimeMillis();
	}

	public static FdfsUtil create(String url, String appId, String appSecret,
			String userId, String userSecret) {
		return new FdfsUtil(url, appId, appSecret, userId, userSecret);
	}

	/**
	 * Leaves appId and appSecret null, so getAddUserUrl and addUser on such an instance throw
	 * ErrorMsgException with code 0.
	 */
	public static FdfsUtil create(String url, String userId, String userSecret) {
		return create(url, null, null, userId, userSecret);
	}
	
	public String getTimeUrl(){
		return String.format("%s/time", url);
	}

	public String getAddUserUrl(String name) throws ErrorMsgException {
		if (null == appId || null == appSecret) {
			throw new ErrorMsgException(0, "初始化失败,【appId】或【appSecret】为空");
		}
		// Validity is fixed at one minute here, whatever the caller needs.
		long ts = getTs(1);
		try {
			// The signed text uses the raw name, while the query carries the UTF-8 URL-encoded
			// form. For example, name "a b", ts 5000 and appId "x" sign "a b5000x" but send
			// name=a+b.
			String sign = EncryptUtil.hamcSHA1(name + ts + appId, appSecret);
			return String.format("%s/addUser?name=%s&ts=%s&appid=%s&sign=%s",
					url, URLEncoder.encode(name, "UTF-8"), ts, appId, sign);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	/**
	 * Upload, trunkform, trunkupload and renewal all sign the same text, userId followed by ts,
	 * with userSecret; only the path differs.
	 */
	public String getUploadUrl(int timeout) throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			String sign = EncryptUtil.hamcSHA1(userId + ts, userSecret);
			return String.format(
					"%s/upload?userid=%s&ts=%s&sign=%s", url, userId, ts, sign);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	public String getTrunkformUrl(int timeout) throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			String sign = EncryptUtil.hamcSHA1(userId + ts, userSecret);
			return String.format(
					"%s/trunkform?userid=%s&ts=%s&sign=%s", url, userId, ts, sign);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	public String getTrunkuploadUrl(int timeout) throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			String sign = EncryptUtil.hamcSHA1(userId + ts, userSecret);
			return String.format(
					"%s/trunkupload?userid=%s&ts=%s&sign=%s", url, userId, ts,
					sign);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	/**
	 * Unsigned form, used by info when the file's perm is not private.
	 */
	public String getInfoUrl(String fileid) {
		return String.format("%s/info/%s", url, fileid);
	}

	public String getInfoUrl(String fileid, int timeout)
			throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			// The signed text includes the "/info/" prefix, unlike getDownloadUrl, which signs the
			// bare fileid followed by ts.
			String sign = EncryptUtil.hamcSHA1("/info/" + fileid + ts,
					userSecret);
			return String.format("%s/info/%s?sign=%s&ts=%s", url, fileid, sign,
					ts);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	public String getDownloadUrl(String fileid) {
		return String.format("%s/%s", url, fileid);
	}

	public String getDownloadUrl(String fileid, int timeout)
			throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			String sign = EncryptUtil.hamcSHA1(fileid + ts, userSecret);
			return String.format("%s/%s?sign=%s&ts=%s", url, fileid, sign, ts);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	public String getThumbnailUrl(String fileid, int width, int height) {
		// The size is put into the file name as fileid_WIDTHxHEIGHT.jpg; for example, fileid "abc"
		// with 100 and 80 gives url/abc_100x80.jpg.
		return String.format("%s/%s_%sx%s.jpg", url, fileid, width, height);
	}

	public String getThumbnailUrl(String fileid, int timeout, int width,
			int height) throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			// Signs the whole derived name followed by ts, e.g. "abc_100x80.jpg5000" for ts 5000,
			// so the signature is tied to the exact size.
			String sign = EncryptUtil.hamcSHA1(
					String.format("%s_%sx%s.jpg%s", fileid, width, height, ts),
					userSecret);
			return String.format("%s/%s_%sx%s.jpg?sign=%s&ts=%s", url, fileid,
					width, height, sign, ts);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	public String getVideoCaptureUrl(String fileid, int second, int width) {
		// Caps second at 9, while values below zero pass through unchanged. The thumbnail pattern
		// _AxB.jpg is reused, with second in the first slot and width in the second.
		if(second > 9) {
			second = 9;
		}
		return String.format("%s/%s_%sx%s.jpg", url, fileid, second, width);
	}

	public String getVideoCaptureUrl(String fileid, int timeout, int second,
			int width) throws ErrorMsgException {
		// The cap is applied before signing, so the signed text and the URL carry the same clamped
		// second.
		if(second > 9) {
			second = 9;
		}
		long ts = getTs(timeout);
		try {
			String sign = EncryptUtil.hamcSHA1(
					String.format("%s_%sx%s.jpg%s", fileid, second, width, ts),
					userSecret);
			return String.format("%s/%s_%sx%s.jpg?sign=%s&ts=%s", url, fileid,
					second, width, sign, ts);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	public String getDeleteUrl(String fileid, int timeout)
			throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			// The signed text includes the "/delete/" prefix; delete sends this URL by GET.
			String sign = EncryptUtil.hamcSHA1("/delete/" + fileid + ts,
					userSecret);
			return String.format("%s/delete/%s?sign=%s&ts=%s", url, fileid,
					sign, ts);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	public String getRenewalUrl(int timeout) throws ErrorMsgException {
		long ts = getTs(timeout);
		try {
			String sign = EncryptUtil.hamcSHA1(userId + ts, userSecret);
			return String.format("%s/renewal?userid=%s&ts=%s&sign=%s",
					url, userId, ts, sign);
		} catch (Exception e) {
			throw new ErrorMsgException(1, "获取接口地址出错", e);
		}
	}

	/**
	 * 获取服务器当前时间戳
	 */
	public long time() {
		// A status other than 200 falls back to the local clock instead of throwing. A 200 body
		// must be a JSON object with a timestamp field on the same millisecond scale as
		// currentTimeMillis, because the constructor subtracts one from the other.
		ResponseWrap response = HttpUtils.get(getTimeUrl()).execute();

		if (response.getStatusCode() == 200) {
			JSONObject jo = JSON.parseObject(response.getString());

			return jo.getLong("timestamp");
		} else {
			return System.currentTimeMillis();
		}
	}

	public UserInfo addUser(String name) throws ErrorMsgException {
		// The URL is valid for one minute; a 200 body maps to UserInfo.
		ResponseWrap response = HttpUtils.get(getAddUserUrl(name)).execute();

		if (response.getStatusCode() == 200) {
			return JSON.parseObject(response.getString(), UserInfo.class);
		} else {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);

			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	public FormFileInfo formUpload(byte[] file, String filename)
			throws ErrorMsgException {
		// Defaults to private permission with expires 0.
		return formUpload(file, filename, Perm.PRIVATE.value());
	}

	public FormFileInfo formUpload(byte[] file, String filename, int perm)
			throws ErrorMsgException {
		return formUpload(file, filename, perm, 0);
	}

	public FormFileInfo formUpload(byte[] file, String filename, int perm,
			long expires) throws ErrorMsgException {
				
		// The upload URL is valid for ten minutes, longer than the one minute the other operations
		// use. The file goes as multipart part "file" under its filename, next to the text fields
		// expires and perm.
		ResponseWrap response = HttpUtils
				.post(getUploadUrl(10))
				.addHeader(HTTP.CONTENT_TYPE,
						ContentType.MULTIPART_FORM_DATA.getMimeType())
				.newForm()
				.addParamter("file", file, ContentType.APPLICATION_OCTET_STREAM,
						filename)
				.addParamter("expires", String.valueOf(expires))
				.addParamter("perm", String.valueOf(perm)).execute();

		if (response.getStatusCode() == 200) {
			// A 200 body is a JSON array and only its first element is returned; an empty array
			// makes get(0) throw IndexOutOfBoundsException.
			List<FormFileInfo> formFileInfos = JSON.parseArray(response.getString(), FormFileInfo.class);
			return formFileInfos.get(0);
		} else {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);

			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	public TrunkFileInfo trunkupload(byte[] trunkContent, String fileId,
			String filename, int perm, long filesize) throws ErrorMsgException {
		// Delegates with expires 0.
		return trunkupload(trunkContent, fileId, filename, perm, filesize, 0);
	}

	public TrunkFileInfo trunkupload(byte[] trunkContent, String fileId,
			String filename, int perm, long filesize, long expires)
			throws ErrorMsgException {
		ResponseWrap response = null;
		try {
			// Metadata travels in request headers and the chunk is the raw body; filename is
			// URL-encoded as UTF-8 so non-ASCII names fit in a header. The URL is valid for one
			// minute.
			response = HttpUtils
					.post(getTrunkuploadUrl(1))
					.addHeader(HTTP.CONTENT_TYPE,
							ContentType.APPLICATION_OCTET_STREAM.getMimeType())
					.addHeader("fileid", fileId)
					.addHeader("filename",
							URLEncoder.encode(filename, "UTF-8"))
					.addHeader("perm", String.valueOf(perm))
					.addHeader("filesize", String.valueOf(filesize))
					.addHeader("expires", String.valueOf(expires))
					.addBytes(trunkContent).execute();
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this branch is reached only if encoding by that name
			// fails; it maps to code 0.
			throw new ErrorMsgException(0, "系内部错误", e);
		}

		if (response.getStatusCode() == 200) {
			return JSON.parseObject(
					response.getString(),
					TrunkFileInfo.class);
		} else {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);

			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	public byte[] download(String fileId, int perm) throws ErrorMsgException {
		String downloadUrl = null;
		// Private files need a signed URL valid for one minute; any other perm value gets the
		// plain url/fileid form.
		if (perm == Perm.PRIVATE.value()) {
			downloadUrl = getDownloadUrl(fileId, 1);
		} else {
			downloadUrl = getDownloadUrl(fileId);
		}

		ResponseWrap response = HttpUtils.get(downloadUrl).execute();

		if (response.getStatusCode() == 200) {
			return response.getBytes();
		} else {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);

			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	public FileInfo info(String fileId, int perm) throws ErrorMsgException {
		String infoUrl;
		if (perm == Perm.PRIVATE.value()) {
			// Chooses the signed or plain info URL by the same perm rule as download.
			infoUrl = getInfoUrl(fileId, 1);
		} else {
			infoUrl = getInfoUrl(fileId);
		}

		ResponseWrap response = HttpUtils.get(infoUrl).execute();

		if (response.getStatusCode() == 200) {
			return JSON.parseObject(response.getString(), FileInfo.class);
		} else {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);

			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	public void delete(String fileId) throws ErrorMsgException {
		// Deletion always uses the signed /delete/ URL with one minute of validity, whatever the
		// file's perm, and returns nothing on success.
		ResponseWrap response = HttpUtils.get(getDeleteUrl(fileId, 1)).execute();
		
		if (response.getStatusCode() != 200) {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);

			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	public List<String> renewal(List<String> fileIds, long expireTime)
			throws ErrorMsgException {
		// Each id becomes an object with fileid and the shared expireTime; an empty list still
		// posts an empty JSON array.
		JSONArray renewalIds = new JSONArray();
		for (String fileid : fileIds) {
			renewalIds.add(new JSONObject().fluentPut("fileid", fileid)
					.fluentPut("expireTime", expireTime));
		}

		ResponseWrap response = HttpUtils.post(getRenewalUrl(1))
				.addJson(renewalIds).execute();

		if (response.getStatusCode() == 200) {
			// A 200 body of exactly {} after trimming yields null rather than an empty list; any
			// other 200 body must be a JSON array of strings.
			if (response.getString().trim().equals("{}")) {
				return null;
			}
			return JSON.parseArray(response.getString(), String.class);
		} else {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);
			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	private TrunkFileInfo trunkupload(String trunkuploadUrl, String fileId,
			String filename, int perm, long expires, int fileSize, byte[] trunk)
			throws UnsupportedEncodingException, ErrorMsgException {
		ResponseWrap response = HttpUtils
				.post(trunkuploadUrl)
				.addHeader(HTTP.CONTENT_TYPE,
						ContentType.APPLICATION_OCTET_STREAM.getMimeType())
				.addHeader("fileid", fileId)
				.addHeader("filename", URLEncoder.encode(filename, "UTF-8"))
				.addHeader("perm", String.valueOf(perm))
				.addHeader("expires", String.valueOf(expires))
				.addHeader("filesize", String.valueOf(fileSize))
				.addBytes(trunk).execute();

		if (response.getStatusCode() == 200) {
			return JSON.parseObject(response.getString(), TrunkFileInfo.class);
		} else {
			ErrorMessage errorMessage = JSON.parseObject(response.getString(),
					ErrorMessage.class);

			throw new ErrorMsgException(errorMessage.getErrorCode(),
					errorMessage.getMessage());
		}
	}

	private long getTs(int minutes) {
		// Gives a deadline in milliseconds on the server clock. For example, local 1000,
		// serverTimediff 200 and minutes 10 give 1000+200+600000 = 601200. minutes*60*1000 is
		// evaluated as int, so it overflows beyond 35791 minutes.
		return System.currentTimeMillis() + serverTimediff + minutes * 60 * 1000;
	}

}
