package cn.bmob.minisdk;

import android.content.Context;

import cn.bmob.minisdk.api.RemoteApi;
import cn.bmob.minisdk.listener.LoginListener;
import cn.bmob.minisdk.listener.SaveListener;
import cn.bmob.minisdk.listener.UpdateListener;
import cn.bmob.minisdk.listener.XListener;
import cn.bmob.minisdk.requestmanager.BmobRequest;
import cn.bmob.minisdk.util.JsonMapper;
import cn.bmob.minisdk.util.SessionStore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A row of the "_User" table. The logged-in user is kept in SessionStore under "user" (without the
 * password) with its "sessionToken".
 */
public class CmobUser extends CmobObject {
	private static final long serialVersionUID = 1L;
	private static final String USER_CLASS = "CMOB_USER_CLASS";

	private String username;
	private String password;
	private String mobilePhoneNumber;
	private Boolean mobilePhoneNumberVerified;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public Boolean getMobilePhoneNumberVerified() {
		return mobilePhoneNumberVerified;
	}

	public void setMobilePhoneNumberVerified(Boolean mobilePhoneNumberVerified) {
		this.mobilePhoneNumberVerified = mobilePhoneNumberVerified;
	}

	/**
	 * The logged-in user as cls, or null. cls is remembered as the app's user class for
	 * loginByAccount.
	 */
	public static <T> T getCurrentUser(Context context, Class<T> cls) {
		SessionStore store = new SessionStore(context);
		if (!cls.getName().equals(store.getString(USER_CLASS, null))) {
			store.put(USER_CLASS, cls.getName());
		}
		String json = store.getString("user", "");
		if (json == null || json.isEmpty()) {
			return null;
		}
		return JsonMapper.fromJson(json, cls);
	}

	/**
	 * Logs in by user name or phone number. The user arrives as the listener's type argument when it
	 * has one, else as the user class last named to getCurrentUser or signed up.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void loginByAccount(Context context, String account, String password, LoginListener listener) {
		Class<?> cls = null;
		Type type = listener.getClass().getGenericSuperclass();
		if (type instanceof ParameterizedType
				&& ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
			cls = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
		} else {
			try {
				cls = Class.forName(new SessionStore(context).getString(USER_CLASS, CmobUser.class.getName()));
			} catch (ClassNotFoundException e) {
				cls = CmobUser.class;
			}
		}
		new RemoteApi().loginByUsername(context, account, password, cls, listener);
	}

	public static void logOut(Context context) {
		new SessionStore(context).remove("user", "sessionToken");
	}

	public static void requestUpdatePwd(Context context, String objectId, String oldPassword, String newPassword,
			UpdateListener listener) {
		new RemoteApi().updatePassword(context, objectId, oldPassword, newPassword, listener);
	}

	/**
	 * Creates the user and logs it in: objectId and createdAt are set, and it becomes the current user.
	 */
	public void signUp(final Context context, final SaveListener listener) {
		send(context, BmobRequest.SIGNUP, null, new XListener() {
			@Override
			public void onSuccess(JsonElement result) {
				JsonObject user = result.getAsJsonObject();
				user.remove("password");
				SessionStore store = new SessionStore(context);
				store.put("user", user.toString());
				store.put("sessionToken", user.get("sessionToken").getAsString());
				store.put(USER_CLASS, CmobUser.this.getClass().getName());
				setServerFields(user);
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}
}
