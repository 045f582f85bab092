/*
 * Holds registration input and validates it in checkParams, which returns a RegisterErr code: the
 * code of the first failing field, or REGISTER_ERR_NO when all pass. Phone and email are optional,
 * while userName, password, sex and age must be valid.
 */
package com.calnenex.osdk.beans;

import com.calnenex.osdk.util.StringUtil;

/**
 * 注册信息
 */

public class RegisterInfo {
    private static final boolean debug = false;

    /** 男 */
    public static final String MALE = "1";
    /** 女 */
    public static final String FAMALE = "2";

    /**
     * 用户名
     */
    public String userName;
    /**
     * 用户密码
     */
    public String password;
    /**
     * 年龄
     */
    public int age = 0;
    /**
     * 性别<br/>
     * {@link #MALE 男 }<br/>
     * {@link #FAMALE 女 }
     */
    public String sex = MALE;
    /**
     * 用户手机号码
     */
    public String phone;
    /**
     * 用户email地址
     */
    public String email;

    /**
     * 检查数据格式
     * @return 数据错误类型
     */
    public int checkParams(){
        // userName 32个字之内
        if(StringUtil.isEmptyString(userName) || StringUtil.isOverMaxByteNum(userName, 32, false)){
            return RegisterErr.REGISTER_ERR_USER_NAME;
        }
        // password 32个字之内
        if(StringUtil.isEmptyString(password) || StringUtil.isOverMaxByteNum(password, 32, false)){
            return RegisterErr.REGISTER_ERR_PASSWORD;
        }
        // sex
        if(!MALE.equals(sex) && !FAMALE.equals(sex)){
            // The checks run in a fixed order and stop at the first failure, so sex "3" with age
            // 200 reports REGISTER_ERR_SEX, never REGISTER_ERR_AGE.
            return RegisterErr.REGISTER_ERR_SEX;
        }
        // age
        if(age < 0 || age > 120){
            // Both bounds are inclusive, so 0 and 120 pass, and the default age of 0 is valid.
            return RegisterErr.REGISTER_ERR_AGE;
        }
        // phone
        if(!StringUtil.isEmptyString(phone) && !StringUtil.isChinaMobileNum(phone)){
            // An empty phone skips the format check entirely; email below follows the same rule.
            return RegisterErr.REGISTER_ERR_PHONE;
        }
        // email 32个字之内
        if(!StringUtil.isEmptyString(email) && (StringUtil.isOverMaxByteNum(email, 32, false) || !StringUtil.isEmail(email))){
            return RegisterErr.REGISTER_ERR_EMAIL;
        }
        // no error
        return RegisterErr.REGISTER_ERR_NO;
    }
}
