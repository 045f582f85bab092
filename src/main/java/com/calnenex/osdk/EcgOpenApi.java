/*
 * Holds one shared instance of the ECG SDK entry point, which handles login, registration,
 * uploading, querying and replying to ECG reports, and starting recordings. init must run first:
 * it stores the app credentials, builds the storage root, sets up logging, preferences, database
 * and service helper, restores saved login state and may log in automatically. Each public
 * operation checks its inputs on the calling thread and reports problems straight to the caller's
 * callback, then runs the server call on a new thread. Register, send, query and reply results are
 * posted to the main looper, but login callbacks run on the worker thread. The initOk and
 * checkLoginOk flags and the login info in SdkPreference are shared by all of these paths.
 */
package com.calnenex.osdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.beans.SendErr;
import com.calnenex.osdk.beans.UserInfo;
import com.calnenex.osdk.db.DBApi;
import com.calnenex.osdk.network.service.control.OsdkServiceHelper;
import com.calnenex.osdk.network.service.request.LoginRequest;
import com.calnenex.osdk.network.service.request.QueryEcgRequest;
import com.calnenex.osdk.network.service.request.RegisterRequest;
import com.calnenex.osdk.network.service.request.ReplyEcgRequest;
import com.calnenex.osdk.network.service.request.SendEcgRequest;
import com.calnenex.osdk.network.service.result.BjResultParser;
import com.calnenex.osdk.network.service.result.LoginResult;
import com.calnenex.osdk.network.service.result.QueryEcgResult;
import com.calnenex.osdk.network.service.result.RegisterResult;
import com.calnenex.osdk.network.service.result.ReplyEcgResult;
import com.calnenex.osdk.network.service.result.SendEcgResult;
import com.calnenex.osdk.sdkUtils.EcgSdkHelper;
import com.calnenex.osdk.util.EcgLog;
import com.calnenex.osdk.util.EcgUtil;
import com.calnenex.osdk.util.FileLogUtil;
import com.calnenex.osdk.util.MD5Util;
import com.calnenex.osdk.util.SdkPreference;
import com.calnenex.osdk.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 功能：EcgOpen API 入口 采集 对心电的用户操作都在这里
 * 
 * <b>提供接口</b>
 * <li>登录、注册</li>
 * <li>采集、发送、查询、回复</li>
 *
 */
public class EcgOpenApi {
    
    public static final int SERVER_TYPE = 4;
    /**
     * Passed to both EcgLog.initLog and FileLogUtil.initLog in initOther; as a compile-time
     * constant, changing it needs a rebuild.
     */
    public static final boolean DEBUG_LOG = false;// 是否记录日志
    /**
     * Worker threads in register, send, query and reply post their callbacks through this
     * main-looper handler, so callers receive those results on the UI thread.
     */
    public static final Handler publicStaticHandle = new Handler(Looper.getMainLooper());
	
    /**
     * volatile is required for the double-checked locking in getInstance, so that no thread sees a
     * partly constructed instance.
     */
    private static volatile EcgOpenApi mHelper;   

    private final String TAG = "EcgOpenApi";
    
    private Context appContext;
    private String appId;
    private String appSecret;
    private String appPackageId;		// 包名
    private int appVersionCode;			// 版本号
    private String appVersionName;		// 版本名称
    private String UserOrgName;			// 医疗机构
    private OsdkServiceHelper mServiceHelper;
    
    private SdkPreference mPreference;
    private EcgOpenApiCallback.RecordCallback mRecordCallback;  
    /**
     * compareAndSet on this flag makes init run only once; later init calls with other credentials
     * are ignored.
     */
    private AtomicBoolean initOk = new AtomicBoolean(false); // 是否初始化ok
    /**
     * Set true either by saved credentials at init or by a successful server login, and cleared by
     * failed logins and clearLogin.
     */
    private AtomicBoolean checkLoginOk = new AtomicBoolean(false); // 检查是否登录
    private AtomicBoolean isCallLogin = new AtomicBoolean(false); // 是否已经调用了登录
    /**
     * Stays null until init, so checkSdcardSpace and startRecord depend on init having run.
     */
    private DBApi db  = null;
    
    /**
     * -1 is the sentinel for "no previous RR value", so the first calcRRChangePercent call returns
     * 0.
     */
    private float lastRR = -1; // 上次的rr值
    
    /**
     * Static, so the mode chosen by the last successful startRecord is visible through
     * getRecord_mode without an instance.
     */
    private static EcgOpenApiHelper.RECORD_MODE record_mode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30; // 记录模式
    /**
     * Null until initDir runs during init.
     */
    private static String rootDir = null;	// 心电图存放根目录(路径以/mhealth365/osdk/包名 为结尾)
    
    private EcgOpenApi() {    	
	}
	
	/**
	 * Checks once without the lock for speed and again inside it, so two racing threads cannot
	 * both construct an instance.
	 */
	public static EcgOpenApi getInstance() {
		if (mHelper == null) {
			synchronized (EcgOpenApi.class) {
				if (mHelper == null) {
					mHelper = new EcgOpenApi();
				}
			}
		}
		return mHelper;
	}
	
	/**
	 * 网络是否可以
	 * @return
	 */
	protected boolean isNetworkAvailable() {
		// Before init appContext is null, so this reports no network and every network operation
		// fails with 10008.
		Context context = getAppContext();
		if (context != null) {
			return Connectivities.isConnected(context);
		}
		return false;
	}

	/**
	 * 记录超过365条时，删除最早的记录
	 */
	private void checkSdcardSpace() {
		// Removes the first recordCount minus 365 entries of the ascending list, deleting both the
		// DB row and the local file; for example 370 records delete indices 0 to 4 and leave 365.
		// With 365 or fewer records nothing happens.
		ArrayList<Record> allRecords = db.getAllRecordByAsc();
		int recordCount = allRecords.size();
		int max = 365;
		if (recordCount > max) {
			int delRecordCount = recordCount - max;
			for (int i = 0; i < delRecordCount; i++) {
				Record dr = allRecords.get(i);
				EcgUtil.delRecordOfDB(dr);
				EcgUtil.delRecordOfLocalFile(dr);
			}
		}
	}

	/**
	 * 初始化应用程序参数
	 */
	private void initAppInfo() {
		PackageManager pm = appContext.getPackageManager();
		PackageInfo pi;
		try {
			// If the app's own package is not found, only a stack trace is printed; appVersionCode
			// stays 0 and appVersionName stays null.
			pi = pm.getPackageInfo(appContext.getPackageName(), 0);
			appVersionCode = pi.versionCode;
			appVersionName = pi.versionName;			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	protected static String checkRequiredPermissions(Context context) {
		// Returns null both when every required permission is declared and when the package info
		// cannot be read; otherwise it returns a message naming the first missing permission,
		// checked in the order below.
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return null;
		}
		String[] permissions = packageInfo.requestedPermissions;

		if (null == permissions) {
			return "initOsdk fail: not register Permissions!";
		}

		// The array is copied into a list only so that contains can be used; matching is exact on
		// the permission string.
		ArrayList<String> arrayList = new ArrayList<String>();
		for (String permission : permissions) {
			arrayList.add(permission);
		}
		if (!arrayList.contains(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
			return "initOsdk fail: not register android.permission.ACCESS_NETWORK_STATE";
		} else if (!arrayList.contains(android.Manifest.permission.ACCESS_WIFI_STATE)) {
			return "initOsdk fail: not register android.permission.ACCESS_WIFI_STATE";
		} else if (!arrayList.contains(android.Manifest.permission.INTERNET)) {
			return "initOsdk fail: not register android.permission.INTERNET";
		} else if (!arrayList.contains("android.permission.MOUNT_UNMOUT_FILESYSTEMS")) {
			return "initOsdk fail: not register android.permission.MOUNT_UNMOUT_FILESYSTEMS";
		} else if (!arrayList.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return "initOsdk fail: not register android.permission.WRITE_EXTERNAL_STORAGE";
		}

		return null;
	}
	
	protected void init(Context context, final String appId, final String appSecret) {
		if (initOk.compareAndSet(false, true)) {
			// The application context is kept rather than the caller's, so the long-lived
			// singleton does not hold an Activity.
			appContext = context.getApplicationContext();
			this.appId = appId;
			this.appSecret = appSecret;
			appPackageId = appContext.getPackageName();
			db = DBApi.getInstance();
			mPreference = SdkPreference.getInstance(appContext);
			mServiceHelper = OsdkServiceHelper.getInstance();
			EcgSdkHelper.initSdkHelper(appContext);
			// initOther depends on appContext, appPackageId and mPreference having been set above;
			// initDir builds its path from appPackageId.
			initOther();
		}
	}
    
	private void initOther() {
		// Must run before FileLogUtil.initLog, whose path is built from rootDir; otherwise the
		// path would begin with "null".
		initDir();
		
		EcgLog.initLog(DEBUG_LOG); // 初始化日志
		FileLogUtil.initLog(rootDir + "/file_log", true,DEBUG_LOG);
		initAppInfo();// 初始化本应用的版本信息
		UserInfo userInfo = mPreference.getLoginUserInfo();
		// Saved credentials alone mark the user as logged in, so isLoginOk can be true offline
		// before any server reply.
		if (!emptyString(userInfo.userName) && !emptyString(userInfo.password)) {
			checkLoginOk.set(true);
		}

		RecordUploadTask.getInstance().checkNoUploadRecord();
		
		// Runs last, after the flags and directories are ready.
		autoLogin();// sdk 第一次初始化的时候 自动登录
	}
	
	/**
	 * 是否开启自动登录(true 自动登录 false 不自动登录)
	 */
	private void autoLogin() {
		// Auto-login happens only when the preference is enabled and both saved fields are
		// non-empty.
		if (mPreference.isAutoLogin()) {
			UserInfo u = mPreference.getLoginUserInfo();
			if (!emptyString(u.userName) && !emptyString(u.password)) {
				login(u.userName, u.password);// 自动登录
			}
		}
	}
	/**
	 * 获取登录状态 是否自动登录
	 * @return boolean true：是 false : 否
	 */
	protected boolean isAutoLogin() {
		return mPreference.isAutoLogin();
	}
	
	/**
	 * 设置登录状态 是否自动登录
	 */
	protected void setAutoLogin(boolean enable) {
		mPreference.setAutoLogin(enable);
	}
	
	/**
	 * 获取上下文
	 * @return
	 */
	public Context getAppContext() {
		return appContext;
	}
	
	/**
	 * 判断是否登录
	 */
	protected boolean isLoginOk() {
		return checkLoginOk.get();
	}
	
	private void login(String userName, String password) {
		// The null callback here is replaced inside login by an EcgLoginBroadcast, because
		// isAutoLogin is true.
		login(userName, password, null, true);
	}
	
	protected void loginUser(String userName, String password, EcgOpenApiCallback.LoginCallback callback) {
		login(userName, password, callback, false);
	}
	
	private void login(final String userName, final String password, final EcgOpenApiCallback.LoginCallback callback, boolean isAutoLogin) {
		isCallLogin.set(true);
		// For auto-login the callback argument is ignored and results are delivered through an
		// EcgLoginBroadcast built from appContext.
		final EcgOpenApiCallback.LoginCallback cb = isAutoLogin ? new EcgLoginBroadcast(appContext) : callback;
		// An empty name or password, or a null callback on a manual login, clears the saved login
		// and the flag; the 10002 failure is reported only when a callback exists.
		if (emptyString(userName) || emptyString(password) || cb == null) {
			checkLoginOk.set(false);
			mPreference.clearLoginInfo(); //清除用户信息
			if (cb != null) {
				cb.loginFailed(new LoginErr(10002));
			}
			return;
		}
		// The checks run in order: initialization first, then network. Offline, a manual login
		// fails with 10008, while an auto-login succeeds only if checkLastLoginUser passes and
		// otherwise gets no callback at all.
		if (!initOk.get()) {
			cb.loginFailed(new LoginErr(10001));
		} else if (isNetworkAvailable()) {// 网络可用
			realLogin(userName, password, cb, isAutoLogin);
		} else if (isAutoLogin) {
			if (checkLastLoginUser(userName)) {
				cb.loginOk();
			}
		} else {
			cb.loginFailed(new LoginErr(10008));
		}
	}
	
	/**
	 * 真实登录
	 * @param userName 用户名
	 * @param password 密码
	 */
	private void realLogin(final String userName, final String password, final EcgOpenApiCallback.LoginCallback callback, final boolean isAutoLogin) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LoginRequest parms = new LoginRequest();
				// Only the MD5 of the password is sent; the plain password is what realLogin later
				// passes to setLoginInfo.
				parms.set(userName, MD5Util.getMD5(password), appId, appSecret,appPackageId);
				LoginResult result = new LoginResult(new BjResultParser());
				
				try {
					// Callbacks in this method are invoked directly on this worker thread, not
					// posted to publicStaticHandle.
					mServiceHelper.LogServer(parms, result);
					// HTTP 200 with isOk saves token, user_id and user_state and sets the flag.
					// HTTP 200 with a server error clears the saved login. Any other HTTP code
					// leaves the saved login as it is.
					if (result.httpCode() == 200) {
						if (result.isOk()) {
							checkLoginOk.set(true);
							mPreference.setLoginInfo(userName, password, result.token, result.user_id,
									result.user_state);
							callback.loginOk();
						} else {
							checkLoginOk.set(false);
							mPreference.clearLoginInfo(); // 清除用户信息
							callback.loginFailed(result.getErr());
						}
					} else {
						// A non-200 reply is handled like offline: auto-login falls back to the
						// saved user check, and a manual login reports 10007.
						if (isAutoLogin) { // 自动登录
							if (checkLastLoginUser(userName)) {
								callback.loginOk();
							}
						} else { // 主动登录
							callback.loginFailed(new LoginErr(10007));
						}
					}					
				} catch (Exception e) {
					// Any exception follows the same fallback, but a manual login reports 10008
					// here instead of 10007.
					e.printStackTrace();
					if (isAutoLogin) { // 自动登录
						if (checkLastLoginUser(userName)) { // 用户名相符，调用成功
							callback.loginOk();
						}
					} else { // 主动登录
						callback.loginFailed(new LoginErr(10008));
					}
				}
			}
		}).start();
	}
	
	/**
	 * 判断是否为上一次登录且状态正常的用户
	 */
	private boolean checkLastLoginUser(String userName) {
		UserInfo u = mPreference.getLoginUserInfo();
		// Only the name and a saved userState of "1" are compared, not the password. userName is
		// non-empty here because login rejected empty names earlier.
		if (userName.equals(u.userName) && "1".equals(u.userState)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 清除登录
	 */
	protected void clearLogin() {
		// Preferences are cleared only on a true-to-false transition, so calling this while not
		// logged in does nothing.
		if (checkLoginOk.compareAndSet(true, false)) {
			mPreference.clearLoginInfo();
		}
	}
	
	/**
	 * 注册SDK 子用户
	 * 
	 * @param registerInfo 用户的注册信息（用户名，密码，性别，年龄，手机号，邮箱）
	 * @param callback 结果回调
	 * 
	 */
	protected void registerUser(final RegisterInfo registerInfo, final EcgOpenApiCallback.RegisterCallback callback) {
		// The parameters pass only when checkParams returns exactly 30010; any other value, or a
		// null registerInfo, reports 10002.
		if (registerInfo == null || registerInfo.checkParams() != 30010) {
			if (callback == null) {
				Log.e("registerUser", "RegisterCallback is null");
			} else {
				callback.registerFailed(new RegisterErr(10002));
			}
			return;
		}
		// Initialization is checked before the network, so an uninitialized SDK reports 10001 even
		// when offline.
		if (!initOk.get()) {
			callback.registerFailed(new RegisterErr(10001));
		} else if (!isNetworkAvailable()) {
			callback.registerFailed(new RegisterErr(10008));
		} else {
			realRegisterUser(registerInfo, callback);
		}
	}
	
	/**
	 * 真实的注册
	 * @param registerInfo 注册信息
	 * @param callback 结果回调
	 */
	private void realRegisterUser(final RegisterInfo registerInfo, final EcgOpenApiCallback.RegisterCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This changes the caller's RegisterInfo on the worker thread: a null phone
				// becomes "" and any other value goes through cutPhoneNum.
				registerInfo.phone = registerInfo.phone == null ? "" : StringUtil.cutPhoneNum(registerInfo.phone);
				RegisterResult result = new RegisterResult(new BjResultParser());
				RegisterRequest parms = new RegisterRequest();
				parms.set(appId, appSecret, appPackageId, registerInfo.userName, MD5Util.getMD5(registerInfo.password),
						registerInfo.sex, registerInfo.age + "", registerInfo.phone, registerInfo.email);
				try {
					mServiceHelper.RegisterServer(parms, result);
					// Unlike login, send, query and reply, the HTTP code is not checked; isOk
					// alone decides the result.
					if (result.isOk()) {
						EcgOpenApi.publicStaticHandle.post(new Runnable() {
							@Override
							public void run() {
								callback.registerOk();
							}
						});
					} else {
						EcgOpenApi.publicStaticHandle.post(new Runnable() {
							@Override
							public void run() {
								callback.registerFailed(result.getErr());
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					EcgOpenApi.publicStaticHandle.post(new Runnable() {
						@Override
						public void run() {
							callback.registerFailed(new RegisterErr(10008));
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 判断当前内存中的用户信息是否有效,无效则需要重新登录
	 * @return true:有效，false :无效
	 */
	private boolean isLoginUserValid() {
		UserInfo user = mPreference.getLoginUserInfo();
		if (user != null && "1".equals(user.userState)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 上传心电文件
	 */
	protected void sendEcg(String ecgFile, String deviceId, boolean isUrgent, final String ecgSn, final String ecgName, final String ecgType,final String ecgNote, final EcgOpenApiCallback.SendCallback callback) {
		// With a null callback the call is only logged, since there is nowhere to report a result.
		if (callback == null) {
			Log.e("sendEcg", "SendCallback is null");
			return;
		}
		
		// The network is checked before the arguments, so an offline call with bad arguments
		// reports 10008, not 50001.
		if (!isNetworkAvailable()){
			callback.sendFailed(new SendErr(10008));
			return;
		}
		/* 检查输入参数，若无效，返回错误 */
		if (TextUtils.isEmpty(ecgSn) || TextUtils.isEmpty(ecgName)||TextUtils.isEmpty(ecgType)) {
			callback.sendFailed(new SendErr(50001));
			return;
		}
		/* 检查ecgFile，若无效，返回错误 */
		if (TextUtils.isEmpty(ecgFile) || !new File(ecgFile).exists()) {
			callback.sendFailed(new SendErr(50002));
			return;
		} else {
			FileReader fr;
			BufferedReader br = null;
			try {
				fr = new FileReader(ecgFile);
				br = new BufferedReader(fr);
				// The file must begin with a start time on line one (a long) and a sample rate on
				// line two (an int); every later line counts as one sample. An empty file makes
				// parseLong(null) throw NumberFormatException, which reports 50005.
				String startTime = String.valueOf(Long.parseLong(br.readLine()));
				int sampleRate = Integer.parseInt(br.readLine());
				int max_count = 61 * sampleRate;
				int i = 0;
				while (br.readLine() != null) {
					i++;
					if (i > max_count) {
						break;
					}
				}
				br.close();
				if (i > max_count) {
					callback.sendFailed(new SendErr(50006));
					return;
				}
				final File file = new File(ecgFile);
				// Integer division truncates: 7600 sample lines at 250 Hz give "30".
				final String duration = String.valueOf(i / sampleRate);
				// Line counting and hashing both happen on the calling thread; only the upload
				// runs on the new thread.
				String fileMD5 = MD5Util.getFileMD5String(file);
				if (TextUtils.isEmpty(fileMD5)) {
					callback.sendFailed(new SendErr(50004));
					return;
				}
				final String md5 = fileMD5;

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						SendEcgResult result = new SendEcgResult(new BjResultParser());
						SendEcgRequest parms = new SendEcgRequest();
						parms.file = file;// 配置上传文件
						// The user id is read from preferences when the thread runs; login state
						// is not checked first.
						parms.set(mPreference.getLoginUserId(), startTime, duration, md5, deviceId, isUrgent,ecgSn,ecgName,ecgType,ecgNote);
						try {
							mServiceHelper.sendEcg(parms, result);
							// HTTP 200 with isOk gives status 50011. Server codes 919 and 915
							// still call sendOk, with 50012 and 50013. Any other server error is
							// passed through, a non-200 reply reports 10007 and an exception
							// reports 10008.
							if (result.httpCode() == 200) {
								final Report report = new Report();
								report.setReportId(result.getReportId());
								report.setReplyTime(result.getReplyTime());
								report.setReplyContent(result.getReplyContent());
								if (result.isOk()) {
									report.setReportStatus(50011);
									EcgOpenApi.publicStaticHandle.post(new Runnable() {
										@Override
										public void run() {
											callback.sendOk(report);
										}
									});
								} else if (result.getCode() == 919) {
									report.setReportStatus(50012);
									EcgOpenApi.publicStaticHandle.post(new Runnable() {
										@Override
										public void run() {
											callback.sendOk(report);
										}
									});
								} else if (result.getCode() == 915) {
									report.setReportStatus(50013);
									EcgOpenApi.publicStaticHandle.post(new Runnable() {
										@Override
										public void run() {
											callback.sendOk(report);
										}
									});
								} else {
									EcgOpenApi.publicStaticHandle.post(new Runnable() {
										@Override
										public void run() {
											callback.sendFailed(result.getErr());
										}
									});
								}
							} else {
								EcgOpenApi.publicStaticHandle.post(new Runnable() {
									@Override
									public void run() {
										callback.sendFailed(new SendErr(10007));
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
							EcgOpenApi.publicStaticHandle.post(new Runnable() {
								@Override
								public void run() {
									callback.sendFailed(new SendErr(10008));
								}
							});
						}
					}
				};
				new Thread(runnable).start(); //开启线程
			} catch (FileNotFoundException e) {
				callback.sendFailed(new SendErr(50002));
			} catch (IOException e) {
				callback.sendFailed(new SendErr(50003));
			} catch (NumberFormatException nfe) {
				callback.sendFailed(new SendErr(50005));
			} catch (Exception e) {
				callback.sendFailed(new SendErr(10011));
			} finally {
				// br was already closed on the success path; closing a BufferedReader a second
				// time has no effect.
				if (br != null) {
					try {
						br.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}
	
	protected void queryEcg(final String reportId, final EcgOpenApiCallback.QueryCallback callback) {
		if (callback == null) {
			Log.e("queryEcg", "QueryCallback is null");
			return;
		}
		if (!isNetworkAvailable()){
			callback.queryFailed(new QueryErr(10008));
			return;
		}
		/* 检查输入参数，若无效，返回错误 */
		if (TextUtils.isEmpty(reportId)) {
			callback.queryFailed(new QueryErr(60001));
			return;
		}
		/* 向服务器请求查询心电 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				final QueryEcgRequest parms = new QueryEcgRequest();
				final QueryEcgResult result = new QueryEcgResult(new BjResultParser());
				parms.set(reportId);
				try {
					mServiceHelper.queryEcg(parms, result);
					if (result.httpCode() == 200) {
						if (result.isOk()) {
							Report report = new Report();
							report.setReportId(result.getReportId());
							report.setReplyTime(result.getReplyTime());
							report.setReplyContent(result.getReplyContent());
							// Server statuses 1, 2 and 3 map to 60003, 60004 and 60005; any other
							// value leaves the report status unset by this code.
							switch (result.getReportStatus()) {
								case 1: {
									report.setReportStatus(60003);
									break;
								}
								case 2: {
									report.setReportStatus(60004);
									break;
								}
								case 3: {
									report.setReportStatus(60005);
									break;
								}
							}
							EcgOpenApi.publicStaticHandle.post(new Runnable() {
								@Override
								public void run() {
									callback.queryOk(report);
								}
							});
						} else {
							EcgOpenApi.publicStaticHandle.post(new Runnable() {
								@Override
								public void run() {
									callback.queryFailed(result.getErr());
								}
							});
						}
					} else {
						EcgOpenApi.publicStaticHandle.post(new Runnable() {
							@Override
							public void run() {
								callback.queryFailed(new QueryErr(10007));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					EcgOpenApi.publicStaticHandle.post(new Runnable() {
						@Override
						public void run() {
							callback.queryFailed(new QueryErr(10008));
						}
					});
				}
			}
		}).start();
	}
	
	protected void replyEcg(final String reportId, final String replyContent, final EcgOpenApiCallback.ReplyCallback callback) {
		if (callback == null) {
			Log.e("replyEcg", "ReplyCallback is null");
			return;
		}
		if (!isNetworkAvailable()){
			callback.replyFailed(new ReplyErr(10008));
			return;
		}
		/* 检查输入参数，若无效，返回错误 */
		if (TextUtils.isEmpty(reportId)) {
			callback.replyFailed(new ReplyErr(70001));
			return;
		} else if (TextUtils.isEmpty(replyContent)) {
			callback.replyFailed(new ReplyErr(70002));
			return;
		}
		/* 向服务器请求回复心电 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ReplyEcgRequest parms = new ReplyEcgRequest();
				final ReplyEcgResult result = new ReplyEcgResult(new BjResultParser());
				parms.set(reportId, replyContent);
				try {
					mServiceHelper.replyEcg(parms, result);
					if (result.httpCode() == 200) {
						final Report report = new Report();
						report.setReportId(result.getReportId());
						report.setReplyTime(result.getReplyTime());
						report.setReplyContent(result.getReplyContent());
						// isOk gives 70005; server code 918 still calls replyOk, with status
						// 70006. Other codes go to replyFailed with the server error.
						if (result.isOk()) {
							report.setReportStatus(70005);
							EcgOpenApi.publicStaticHandle.post(new Runnable() {
								@Override
								public void run() {
									callback.replyOk(report);
								}
							});
						} else if (result.getCode() == 918) {
							report.setReportStatus(70006);
							EcgOpenApi.publicStaticHandle.post(new Runnable() {
								@Override
								public void run() {
									callback.replyOk(report);
								}
							});
						} else {
							EcgOpenApi.publicStaticHandle.post(new Runnable() {
								@Override
								public void run() {
									callback.replyFailed(result.getErr());
								}
							});
						}
					} else {
						EcgOpenApi.publicStaticHandle.post(new Runnable() {
							@Override
							public void run() {
								callback.replyFailed(new ReplyErr(10007));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					EcgOpenApi.publicStaticHandle.post(new Runnable() {
						@Override
						public void run() {
							callback.replyFailed(new ReplyErr(10008));
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 开始心电录制
	 * @param recordMode 记录模式
	 */
	protected void startRecord(EcgOpenApiHelper.RECORD_MODE recordMode) {
		// setRecordCallback must be called before this, or the request is only logged and dropped.
		if (this.mRecordCallback == null) {
			Log.e("startRecord", "RecordCallback is null");
			FileLogUtil.error(TAG, "RecordCallback is null");
			return;
		}
		
		// Checks run in order: init, device connected, ECG data flowing, no recording already
		// running; the first that fails is reported synchronously.
		if (!initOk.get()) {
			mRecordCallback.startFailed(new CollectErr(10001));
			return;
		} else if (!EcgSdkHelper.isConnected()) { // 是否open
			mRecordCallback.startFailed(new CollectErr(20003));
			FileLogUtil.error(TAG, "记录失败：没有设备连接!");
			return;
		} else if (!EcgSdkHelper.isEcgDataRunning()) { // 是否ok 通信状态
			mRecordCallback.startFailed(new CollectErr(20004));
			FileLogUtil.error(TAG, "记录失败：心电图数据可能还没有出来!");
			return;
		} else if (EcgSdkHelper.isCollection()) {
			mRecordCallback.startFailed(new CollectErr(20005));
			FileLogUtil.error(TAG, "记录失败：已经存在记录在运行!");
			return; 
		} else {
			// Old records are pruned before the new recording starts. record_mode is stored before
			// EcgSdkHelper.startRecord, so getRecord_mode already returns the new mode while the
			// recording starts.
			checkSdcardSpace();
			record_mode = recordMode;
			EcgSdkHelper.startRecord();
		}	
	}

	protected void setRecordCallback(EcgOpenApiCallback.RecordCallback callback) {
		this.mRecordCallback = callback;
		// The same callback is kept here for start failures and handed to EcgSdkHelper for its own
		// events.
		EcgSdkHelper.setRecordCallback(callback);
	}
	
	public static String getRootDir() {
		return rootDir;
	}
	
	/**
	 * 初始化存储根目录(路径以/mhealth365/osdk/包名 为结尾)
	 */
	private void initDir() {
		// External storage is used when it is mounted, otherwise the app cache directory; either
		// way the path ends in /mhealth365/osdk/<package>.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // SD
			rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			rootDir = appContext.getCacheDir().getAbsolutePath();
		}
		rootDir += "/mhealth365/osdk/" + appPackageId;
		createFileDir(rootDir);
	}
	
	private void createFileDir(String dir) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// The result of mkdirs is ignored; if creation fails, later writes under rootDir are
			// where errors would appear.
			dirFile.mkdirs();
		}
	}
	
	private boolean emptyString(String str) {
		return TextUtils.isEmpty(str);
	}
	
	private boolean deleteFile(File file) {
		// Deletes the contents of a directory depth-first before the directory itself. It returns
		// true whenever the file existed, whatever each delete returned.
		if (file.exists()) { // 判断文件是否存在
			if (file.isFile()) { // 判断是否是文件
				file.delete(); // 删除文件
			} else if (file.isDirectory()) { // 否则如果它是一个目录
				File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
						this.deleteFile(files[i]); // 把每个文件用这个方法进行迭代
					}
				}
			}
			file.delete(); // 删除文件夹
			return true;
		}
		return false;
	}
	
	protected int calcRRChangePercent(int rr) {
		int percent = 0;
		// For example, lastRR 800 and rr 880 give diff 80, 0.1 and 10 percent. If lastRR is 0, the
		// division yields Infinity, which rounds to Integer.MAX_VALUE, or NaN when rr is also 0,
		// which rounds to 0.
		if (lastRR != -1) {
			float diff = rr - lastRR;
			float res = diff / lastRR;//计算结果
			percent = Math.round(res * 100f);
		}
		// Every call stores rr for the next one, so passing -1 resets the sentinel.
		lastRR = rr;
		return percent; 
		
	}
	
	public static EcgOpenApiHelper.RECORD_MODE getRecord_mode() {
		return record_mode;
	}
}
