/*
 * Describes table columns for building SQLite create statements and holds the column-name strings
 * that the data layer uses as keys in ContentValues and in query text. A Column is built from a
 * name and a Type, tuned through chained setters, and getCreateString turns it into one column
 * definition. The string constants are plain names shared across tables, and several tables reuse
 * the same string, such as userId, orderId or amount.
 */
package com.calnenex.osdk.db;

public class Column {

    /**
     * Name of the row id column; DBApi reads it with getInt and turns it into the string id of
     * records and items, and updateRecord and removeRecord match rows on it.
     */
    public static final String ID = "_id";

    private String name;
    private Type type;
    /**
     * A new column is nullable and not a key, so a bare Column adds no constraint text to its
     * definition.
     */
    private boolean nullable = true;
    private boolean primaryKey = false;

    public Column(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Joins the name, the SQL type word and any constraints with single spaces; for example new
     * Column("age", Type.INTEGER).setNullable(false).setPrimaryKey(true) gives "age integer not
     * null primary key", while both flags left at their defaults give only "age integer".
     */
    public String getCreateString() {
        String createString = name + " " + type.typeStrng;
        if (!nullable) {
            createString += " not null";
        }
        if (primaryKey) {
            createString += " primary key";
        }
        return createString;
    }

    public String getName() {
        return name;
    }


    /**
     * Returns this so calls can chain while a column list is built; the flag only matters when
     * getCreateString runs afterwards.
     */
    public Column setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public Column setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    /**
     * The enum constant names differ from the SQL words (STRING is written as text, FLOAT as
     * real), so getCreateString must use typeStrng rather than name().
     */
    public static enum Type {
        INTEGER("integer"),
        STRING("text"),
        FLOAT("real"),
        LONG("long");

        private String typeStrng;

        Type(String typeStrng) {
            this.typeStrng = typeStrng;
        }
    }

    /**
     * Column names of the ecgRecord table, used by DBApi as ContentValues keys and cursor lookups;
     * DBApi's raw SQL also spells userId, createRecordTime and dataFileStatus literally, so
     * changing these strings would not change those queries.
     */
    public static final String RECORD_uid = "userId";
    public static final String RECORD_DEVICE_ID = "deviceId";
    public static final String RECORD_createRecordTime = "createRecordTime";
    public static final String RECORD_duration = "duration";
    public static final String RECORD_size = "size";
    public static final String RECORD_sendTime = "sendTime";
    public static final String RECORD_sendRepaly = "sendRepaly";
    public static final String RECORD_fileUniqueId = "fileUniqueId";
    public static final String RECORD_averageHeartRate = "averageHeartRate";
    public static final String RECORD_normalRange = "normalRange";
    public static final String RECORD_suspectedRisk = "suspectedRisk";
    public static final String RECORD_uploadTime = "uploadTime";
    public static final String RECORD_dataUrl = "dataUrl";
    public static final String RECORD_dataFileStatus = "dataFileStatus";
    public static final String RECORD_md5 = "md5";
    public static final String RECORD_serverFileId = "serverFileId";
    public static final String RECORD_diagnoseId = "diagnoseId";
    public static final String RECORD_isFromServer = "isFromServer";

    /**
     * Columns of the ecgRecordItem table; recordId holds the _id of the owning ecgRecord row as a
     * string, which is how getRecordItem and removeRecord find a record's items.
     */
    public static final String RecordItem_recordId = "recordId";
    public static final String RecordItem_fileName = "fileName";
    public static final String RecordItem_fileTime = "fileTime";
    public static final String RecordItem_fileNum = "fileNum";

    /**
     * Patient names; Patient_uid maps to patientId, not to the userId used by the record table.
     */
    public static final String Patient_uid = "patientId";
    public static final String Patient_name = "name";
    public static final String Patient_phone = "phone";
    public static final String Patient_email = "email";
    public static final String Patient_cid = "cid";
    public static final String Patient_age = "age";
    public static final String Patient_avatarAddress = "avatarAddress";
    public static final String Patient_sex = "sex";
    public static final String Patient_address = "address";
    public static final String Patient_orgName = "orgName";

    /**
     * Billing, deposit and consult names repeat strings such as orderId, userId, billingId and
     * amount, so equal column names appear in several tables and the constants with the same value
     * are interchangeable.
     */
    public static final String ECGBillingInfo_billingId = "billingId";
    public static final String ECGBillingInfo_orderId = "orderId";
    public static final String ECGBillingInfo_userId = "userId";
    public static final String ECGBillingInfo_operatorId = "operatorId";
    public static final String ECGBillingInfo_transactionTime = "transactionTime";
    public static final String ECGBillingInfo_transactionMsg = "transactionMsg";
    public static final String ECGBillingInfo_amount = "amount";
    public static final String ECGBillingInfo_balance = "balance";
    public static final String ECGBillingInfo_transactionCert = "transactionCert";

    public static final String ECGDepositInfo_orderId = "orderId";
    public static final String ECGDepositInfo_operatorId = "operatorId";
    public static final String ECGDepositInfo_userId = "userId";
    public static final String ECGDepositInfo_transactionTime = "transactionTime";
    public static final String ECGDepositInfo_loginIp = "loginIp";
    public static final String ECGDepositInfo_amount = "amount";
    public static final String ECGDepositInfo_transactionOrg = "transactionOrg";
    public static final String ECGDepositInfo_transactionMsg = "transactionMsg";
    public static final String ECGDepositInfo_billingAccountId = "billingAccountId";
    public static final String ECGDepositInfo_billingId = "billingId";
    public static final String ECGDepositInfo_balance = "balance";

    public static final String ECGConsultInfo_billingId = "billingId";
    public static final String ECGConsultInfo_consultId = "consultId";
    public static final String ECGConsultInfo_userId = "userId";
    public static final String ECGConsultInfo_diagnosisRecordId = "diagnosisRecordId";
    public static final String ECGConsultInfo_userName = "userName";
    public static final String ECGConsultInfo_doctorId = "doctorId";
    public static final String ECGConsultInfo_doctorAssistId = "doctorAssistId";
    public static final String ECGConsultInfo_diagnosisCost = "diagnosisCost";
    public static final String ECGConsultInfo_conditionDescription = "conditionDescription";
    public static final String ECGConsultInfo_doctorReply = "doctorReply";
    public static final String ECGConsultInfo_terminationReason = "terminationReason";
    public static final String ECGConsultInfo_doctorName = "doctorName";
    public static final String ECGConsultInfo_dataFileId = "dataFileId";
    public static final String ECGConsultInfo_startTime = "startTime";
    public static final String ECGConsultInfo_dendTime = "dendTime";
    public static final String ECGConsultInfo_diagnosisStatus = "diagnosisStatus";
    public static final String ECGConsultInfo_comFileName = "comFileName";

    /**
     * Pharmacy user names reuse patientId, name, age, sex, phone and avatarAddress, the same
     * strings as the patient constants.
     */
    public static final String ECGPharmacyUser_patientId = "patientId";
    public static final String ECGPharmacyUser_name = "name";
    public static final String ECGPharmacyUser_orgId = "orgId";
    public static final String ECGPharmacyUser_isService = "isService";
    public static final String ECGPharmacyUser_age = "age";
    public static final String ECGPharmacyUser_sex = "sex";
    //头像地址
    public static final String ECGPharmacyUser_avatarAddress = "avatarAddress";
    public static final String ECGPharmacyUser_measureNumber = "measureNumber";
    //存储时间
    public static final String ECGPharmacyUser_lastTime = "lastTime";
    //其他身体状态
    public static final String ECGPharmacyUser_otherInfo = "otherInfo";
    //电话
    public static final String ECGPharmacyUser_phone = "phone";
    //糖尿病
    public static final String ECGPharmacyUser_diabetes = "diabetes";
    //高血压
    public static final String ECGPharmacyUser_highBloodPressure = "highBloodPressure";
    //心脏病
    public static final String ECGPharmacyUser_heartDisease = "heartDisease";
}
