package stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see HealthServer): the records it keeps while it runs, in the
 * shape of seed.json, which Gson reads straight into them.
 */
final class Model {
    private Model() {
    }

    /** The whole seed file. */
    static final class Seed {
        long tokenExpiresIn = 7200;
        long refreshExpiresIn = 30L * 24 * 3600;
        long captchaExpiresIn = 300;
        List<Account> accounts = new ArrayList<>();
        Version version;
        List<Item> items = new ArrayList<>();
        List<Patient> patients = new ArrayList<>();
        List<Case> cases = new ArrayList<>();
        List<Notice> notices = new ArrayList<>();
        List<SdkApp> sdkApps = new ArrayList<>();
        List<SdkUser> sdkUsers = new ArrayList<>();
        /** Web pages the app shows (WebActivity) by file name. */
        Map<String, String> pages = new HashMap<>();
    }

    /** A doctor who logs in to the app. The seed holds the plain password; the app sends its MD5. */
    static final class Account {
        int userId;
        String username;
        String mobile;
        String password;
        /** Set by a password change: the app sends only the MD5. */
        String passwordMd5;
        int userType;
        String userName;
        String companyName;
        String headName = "";
        String headPath = "";
        String signatureName;
        String signaturePath;
        /** 0: the password must be changed at the next login (sysUserPwdFlag). */
        int isUpdate;
    }

    /** The published app version (appType "1": the Android app) and its apk in the file store. */
    static final class Version {
        String appType;
        String appVersion;
        int isForce;
        String file;
    }

    /** A test item (cure item) with the device it needs and its stock of tests. */
    static final class Item {
        int id;
        String name;
        String itemCode;
        String deviceCode;
        String deviceName;
        String oem;
        int stockNum;
        int usedStockNum;
    }

    static final class Patient {
        int id;
        String patientName;
        /** 1 male, 2 female. */
        int sex;
        String birthday;
        String mobile;
        String cardNum;
        int provinceId;
        String provinceName;
        int cityId;
        String cityName;
        int areaId;
        String areaName;
        String detailInfo;
        String signImageName;
        String signImagePath;
    }

    /**
     * An outpatient case (patientCaseHistory). It is a draft while no patient is linked, pending
     * until its inspections are set (finishInspect, or createCase which sets one), done after.
     */
    static final class Case {
        int id;
        int patientId;
        String caseTitle;
        int height;
        int weight;
        String pastHistory;
        String createTime;
        boolean finished;
        List<Inspection> inspections = new ArrayList<>();
    }

    /**
     * One test of a case (caseInspectHistory). state 0 to be tested, 1 tested (ECG received) and
     * waiting for diagnosis, 2 diagnosed (report PDF), 3 invalid.
     */
    static final class Inspection {
        int id;
        int cureItemId;
        int state;
        /** inspectFinish was called: the test used one of the item's stock. */
        boolean measured;
        String createTime;
        String testTime;
        String remark;
        List<EcgFile> files = new ArrayList<>();
        JsonObject ecgInfo;
        Diagnosis diagnosis;
        String reportPath;
    }

    static final class EcgFile {
        int fileType;
        String fileName;
        String filePath;
    }

    static final class Diagnosis {
        String result;
        String doctorName;
        String hospitalName;
        String time;
    }

    /** A push notice; title, content and extras are filled when it is made. */
    static final class Notice {
        long noticeId;
        int inspectionId;
        /** WAIT_CHECK or ALREADY_DIAGNOSIS. */
        String historyState;
        boolean read;
        String title;
        String content;
        String userId;
        JsonObject extras;
    }

    /** An app registered with the SDK cloud (app_id, app_secret, package name). */
    static final class SdkApp {
        String appId;
        String appSecret;
        String packageName;
    }

    /** An SDK sub-user. The seed holds the plain password; the SDK sends its MD5. */
    static final class SdkUser {
        String userId;
        String userName;
        String password;
        String passwordMd5;
        String sex;
        String age;
        String phone;
        String email;
    }
}
