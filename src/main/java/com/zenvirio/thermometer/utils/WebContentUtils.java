/*
 * Wraps the app's server calls. Each public method builds a fresh DefaultHttpClient, so no
 * connection is reused between calls, and sends either a GET or a JSON POST to the given URL. POST
 * methods wrap their fields in one named root object (User, Family, Member, Device or SignModel)
 * and pass it to doPost, which returns only the first line of the reply. GET methods carry all
 * parameters in the URL and go through doGet, which joins the whole body. Besides a body, callers
 * must handle null for a non-200 status, "timeout", and the empty string left when building or
 * sending failed.
 */
package com.zenvirio.thermometer.utils;

import android.content.Context;
import android.util.Log;

import com.zenvirio.thermometer.entity.AddFamilyMemberMsg;
import com.zenvirio.thermometer.entity.FamilyEntity;
import com.zenvirio.thermometer.entity.MemberEntity;
import com.zenvirio.thermometer.entity.RegisterMessage;
import com.zenvirio.thermometer.entity.UpdateUserDataEntity;
import com.zenvirio.thermometer.entity.UserEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class WebContentUtils {

	Context context;

	public WebContentUtils(Context context) {
		this.context = context;
	}

	/**
	 * Posts {"User":{"userName":..,"pwd":..}} and returns doPost's result.
	 */
	public String webLogin(String url, String userName, String pwd) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("ACCEPT", "application/json");
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json = new JSONObject();
		// Stays empty if JSON building or sending throws, so the caller gets "" rather than null
		// on those failures.
		String content = "";
		try {
			json.put("userName", userName);
			json.put("pwd", pwd);
			JSONObject json2 = new JSONObject();
			json2.put("User", json);

			Log.i("wsq", "url:" + url);

			try {
				content = doPost(client, httpPost, json2);
				Log.i("web", content + "");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Only the login call maps a ClientProtocolException to "timeout"; the other POST
				// methods leave content empty for it.
				content = "timeout";
			} catch (IOException e) {
				// Other I/O failures keep the initial empty string.
				e.printStackTrace();
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return content;
	}

	/**
	 * Posts userId as a JSON number and userToken under a User root; a protocol error yields ""
	 * here, not "timeout".
	 */
	public String loginOut(String url, int userId, String userToken) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("ACCEPT", "application/json");
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json = new JSONObject();
		String content = "";
		try {
			json.put("userId", userId);
			json.put("userToken", userToken);
			JSONObject json2 = new JSONObject();
			json2.put("User", json);
			try {
				content = doPost(client, httpPost, json2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Server keys differ from the getter names: getStatus is sent as "state" and getIsopen as
	 * "opened".
	 */
	public String webRegister(String url, RegisterMessage rMsg) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json = new JSONObject();
		String content = "";
		try {
			json.put("userName", rMsg.getUserName());
			json.put("pwd", rMsg.getPwd());
			json.put("mobil", rMsg.getMobil());
			json.put("state", rMsg.getStatus());
			json.put("userType", rMsg.getUserType());
			json.put("opened", rMsg.getIsopen());
			JSONObject json2 = new JSONObject();
			json2.put("User", json);
			try {
				content = doPost(client, httpPost, json2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return content;
	}

	/**
	 * The creator is nested under a lowercase "user" key inside Family, giving
	 * {"Family":{"user":{"userId":..,"nickName":..},"familyName":..,"info":..,"address":..,"createTime":"yyyyMMdd","createBy":..}}.
	 */
	public String webCreateFamily(String url, FamilyEntity fEntity) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json = new JSONObject();
		String content = "";
		try {
			json.put("userId", fEntity.getUserId());
			json.put("nickName", fEntity.getNickName());

			JSONObject json2 = new JSONObject();
			json2.put("user", json);

			json2.put("familyName", fEntity.getFamilyName());
			json2.put("info", fEntity.getFamilyInfo());
			json2.put("address", fEntity.getFamilyAddress());
			// createTime uses the compact yyyyMMdd pattern in the JVM default zone.
			json2.put("createTime", TimeUtils.getCurTimeYMD2());
			json2.put("createBy", fEntity.getCreateBy());
			JSONObject json3 = new JSONObject();
			json3.put("Family", json2);

			Log.i("web", "\u9352\u6d98\u7f13\u7039\u8dfa\u6db5\u93c3\u5815\u68ff\u6d93\ufffd" + TimeUtils.getCurTimeYMD2());

			try {
				content = doPost(client, httpPost, json3);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return content;
	}

	/**
	 * Unlike the other GET methods, this one also sends JSON Content-type and charset headers,
	 * although the request has no body.
	 */
	public String webMyFamily(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");
		httpGet.addHeader("Content-type", "application/json");
		httpGet.addHeader("charset", "UTF-8");

		return doGet(client, httpGet);
	}

	public String webMyFamilyMember(String url) {

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");

		return doGet(client, httpGet);
	}

	/**
	 * Only familyName and info are sent, under a Member root.
	 */
	public String webAddFamilyMember(String url, AddFamilyMemberMsg mMsg) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		String content = "";
		try {
			JSONObject json = new JSONObject();
			json.put("familyName", mMsg.getFamilyName());
			json.put("info", mMsg.getInfo());
			JSONObject json2 = new JSONObject();
			json2.put("Member", json);
			try {
				content = doPost(client, httpPost, json2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	public String webFamilyData(String url) {

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");

		return doGet(client, httpGet);
	}

	/**
	 * Unlike webCreateFamily, the Family object carries familyId and the lastUpd fields instead of
	 * a nested user, and lastUpdBy takes its value from getCreateBy.
	 */
	public String webUpdateFamilyData(String url, FamilyEntity fEntity) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json2 = new JSONObject();
		String content = "";
		try {
			json2.put("familyId", fEntity.getFamilyId());
			json2.put("familyName", fEntity.getFamilyName());
			json2.put("info", fEntity.getFamilyInfo());
			json2.put("address", fEntity.getFamilyAddress());
			json2.put("lastUpdTime", TimeUtils.getCurTimeYMD2());
			json2.put("lastUpdBy", fEntity.getCreateBy());

			JSONObject json = new JSONObject();
			json.put("Family", json2);

			try {
				content = doPost(client, httpPost, json);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return content;
	}

	public String webAllApply(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");
		return doGet(client, httpGet);
	}

	/**
	 * Approval, like the password change below, is a plain GET with every parameter in the URL;
	 * the result follows doGet's rules.
	 */
	public String webApproveMemberApply(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");
		return doGet(client, httpGet);
	}

	public String webUpdatePwd(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");
		return doGet(client, httpGet);
	}

	/**
	 * Builds {"Member":{"memberId":..,"familyName":..,"user":{"userId":..}}}. json2 is the inner
	 * user object and is attached to json before json3 wraps it.
	 */
	public String webDelMember(String url, MemberEntity mEntity) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		String content = "";
		try {
			JSONObject json = new JSONObject();
			JSONObject json2 = new JSONObject();

			json.put("memberId", mEntity.getMemberId());
			json.put("familyName", mEntity.getFamilyName());

			json2.put("userId", mEntity.getUserId());
			json.put("user", json2);

			JSONObject json3 = new JSONObject();
			json3.put("Member", json);

			try {
				content = doPost(client, httpPost, json3);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	public String webUserData(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");

		return doGet(client, httpGet);
	}

	public String webSendTempToServer(String url, float temp, int userId) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json = new JSONObject();
		String content = "";
		try {
			json.put("userId", userId);
			// dateTime is epoch milliseconds read when the JSON is built; the log line reads the
			// clock again, so its value can differ slightly from the one sent.
			json.put("dateTime", TimeUtils.getCurTimeM());
			json.put("temperature", temp);

			Log.i("web", "温度数据:" + userId + ";" + TimeUtils.getCurTimeM() + ";"
					+ temp);

			JSONObject json2 = new JSONObject();
			json2.put("SignModel", json);

			try {
				content = doPost(client, httpPost, json2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Merges two sources into one User object: userId, userToken, mobil, state, userType and
	 * opened come from userEntity, and the profile fields come from userDataEntity.
	 */
	public String webUpdateUserData(String url, UserEntity userEntity,
			UpdateUserDataEntity userDataEntity) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json = new JSONObject();
		String content = "";
		try {
			json.put("userId", userEntity.getUserId());
			json.put("sex", userDataEntity.getSex());
			json.put("email", userDataEntity.getEmail());

			json.put("userToken", userEntity.getUserToken());
			json.put("mobil", userEntity.getMobil());
			
			json.put("qq", userDataEntity.getQq());
			json.put("birth", userDataEntity.getBirth());
			json.put("age", userDataEntity.getAge());
			json.put("realName", userDataEntity.getRealName());
			json.put("province", userDataEntity.getProvince());
			json.put("city", userDataEntity.getCity());

			json.put("state", userEntity.getState());
			
			json.put("nation", userDataEntity.getNation());

			json.put("userType", userEntity.getUserType());
			
			json.put("address", userDataEntity.getAddress());
			json.put("opened", userEntity.getOpend());
			json.put("race", userDataEntity.getRace());
			json.put("nickName", userDataEntity.getNickName());
			// pic is always sent as this fixed path, whatever the profile holds.
			json.put("pic", "/images/1.jpg");
			json.put("height", userDataEntity.getHeight());
			json.put("lastUpdBy", userEntity.getUserId());
			
			// lastUpdTime uses the yyyyMMddHHmmss pattern in the default zone.
			json.put("lastUpdTime", TimeUtils.getCurTimeYMD3());
			// JSONObject.put replaces an existing key, so each of lastUpdBy and lastUpdTime ends
			// with a single value.
			json.put("lastUpdBy", userEntity.getUserId());
			json.put("lastUpdTime", TimeUtils.getCurTimeYMD3());

			JSONObject json2 = new JSONObject();
			json2.put("User", json);

			try {
				content = doPost(client, httpPost, json2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	public String webUserDataByUserName(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");

		return doGet(client, httpGet);
	}

	public String webAllDevice(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");
		return doGet(client, httpGet);
	}

	/**
	 * Sends only the device name and code under a Device root; the body carries no user id.
	 */
	public String webAddDevice(String url, String deviceName, String deviceCode) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");

		JSONObject json = new JSONObject();
		String content = "";
		try {
			json.put("deviceName", deviceName);
			json.put("deviceCode", deviceCode);

			JSONObject json2 = new JSONObject();
			json2.put("Device", json);

			try {
				content = doPost(client, httpPost, json2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * userId is a String here, so it is serialized as a JSON string, unlike the int userId sent by
	 * loginOut and webSendTempToServer.
	 */
	public String webUpdateClientId(String url, String userId, String userToken, String clientId){
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("charset", "UTF-8");
		
		JSONObject json = new JSONObject();
		String content = "";
		try {
			json.put("userId", userId);
			json.put("clientId", clientId);
			json.put("userToken", userToken);
			
			JSONObject json2 = new JSONObject();
			json2.put("User", json);
			try {
				content = doPost(client, httpPost, json2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return content;
	}
	
	public String webHisData(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");

		return doGet(client, httpGet);
	}
	public String webUpdateMeasureStatu(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("ACCEPT", "application/json");

		return doGet(client, httpGet);
	}
	

	/**
	 * Sends json as a UTF-8 application/json body and keeps any headers already set on httpPost.
	 * It returns the first line of a 200 response, or null for any other status or for an empty
	 * body.
	 */
	public String doPost(DefaultHttpClient httpClient, HttpPost httpPost,
			JSONObject json) throws UnsupportedEncodingException, IOException,
			ClientProtocolException, JSONException {
		String strResult = null;
		try {
			StringEntity stringEntity = new StringEntity(json.toString(),
					"UTF-8");
			stringEntity.setContentType("application/json");
			httpPost.setEntity(stringEntity);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			HttpResponse response = httpClient.execute(httpPost);

			// A non-200 status returns null before the body is read.
			if (response.getStatusLine().getStatusCode() != 200) {
				strResult = null;
				return strResult;
			} else {
				String output;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						(response.getEntity().getContent())));

				// Only the first line of the response body is returned
				if ((output = br.readLine()) != null) {
					Log.i("web", "==" + output);
					strResult = output;
					return strResult;
				}
				// Reached only when a 200 body has no first line; the client is shut down and null
				// is returned.
				httpClient.getConnectionManager().shutdown();
			}
		} catch (ConnectTimeoutException e) {
			// Only connect timeouts are converted. Other IOExceptions propagate, and the public
			// callers catch them and return "".
			strResult = "timeout";
		}
		return strResult;
	}

	/**
	 * Reads every line of a 200 response and concatenates them without separators, so line breaks
	 * in the body are dropped.
	 */
	private String doGet(DefaultHttpClient client, HttpGet httpGet) {

		HttpResponse response;
		StringBuffer result = new StringBuffer();
		try {
			// The timing covers only execute, up to the arrival of the response; reading the body
			// afterwards is not timed. An 8 s reply with status 200 still yields "timeout".
			long t1 = System.currentTimeMillis();
			response = client.execute(httpGet);
			long t2 = System.currentTimeMillis();
			// Treat a request slower than 5 seconds as a timeout
			if ((t2 - t1) > 5 * 1000) {
				return "timeout";
			}

			if (response.getStatusLine().getStatusCode() != 200) {
				// With the check above, callers see null, "timeout" or the joined body.
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent())));

			String output;

			while ((output = br.readLine()) != null) {
				result.append(output);
			}
		} catch (ConnectTimeoutException e) {
			return "timeout";
		} catch (IOException e) {
			// An I/O error during execute or reading falls through and returns whatever was
			// appended so far, possibly the empty string.
			e.getMessage();
		}

		System.out.println("Failed response" + result.toString());
		return result.toString();
	}

	/**
	 * Unlike doGet, this reads and returns the body even for a non-200 status, printing the code
	 * first, and it does no elapsed-time check. Exceptions leave the buffer holding whatever was
	 * read before the failure.
	 */
	private StringBuffer doGet2(DefaultHttpClient client, HttpGet httpGet) {
		HttpResponse response;
		StringBuffer result = new StringBuffer();
		try {
			response = client.execute(httpGet);

			if (response.getStatusLine().getStatusCode() != 200) {
				System.out
						.println("Failed response"
								+ response.getStatusLine().getStatusCode());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent())));

			String output;

			while ((output = br.readLine()) != null) {
				result.append(output);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("Failed response" + result.toString());
		return result;
	}

}
