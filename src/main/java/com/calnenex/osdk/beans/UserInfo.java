/*
 * Mutable holder of the user's session data. Every field starts as an empty string or zero, and
 * clear() restores exactly that state, which isEmpty() detects through the empty userName.
 */
package com.calnenex.osdk.beans;

/**
 * 用户信息
 */

public class UserInfo {
    /** 用户名 */
    public String userName = "";
    /** 密码 */
    public String password = "";
    /** 登录token */
    public String token = "";
    /** 用户ID */
    public String userId = "";
    /** 用户状态 */
    public String userState = "";
    /** 登录时间 */
    public long loginTime = 0L;

    /**
     * 复制userinfo值到当前对象
     * @param userIn 用户信息
     */
    public void copy(UserInfo userIn){
        // Copies field by field into this instance, so existing references to it see the new
        // values; the String references are shared.
        this.userName = userIn.userName;
        this.password = userIn.password;
        this.token = userIn.token;
        this.userId = userIn.userId;
        this.userState = userIn.userState;
        this.loginTime = userIn.loginTime;
    }

    /**
     * 清除当前用户信息
     */
    public void clear(){
        this.userName = "";
        this.password = "";
        this.token = "";
        this.userId = "";
        this.userState = "";
        this.loginTime = 0L;
    }

    /**
     * 判断用户是否相等 <br/>
     * userName非空且相等
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        if(obj instanceof UserInfo){
            UserInfo another = (UserInfo) obj;
            // Identity is userName alone, and only when the other's name is non-empty, so two
            // cleared users are not equal and differences in token or login time are ignored.
            return another.userName != null
                    && !another.userName.equals("")
                    && another.userName.equals(this.userName);
        }else{
            return false;
        }
    }

    /**
     * 判断用户信息是否为空（未登录或退出登录）<br/>
     * userName为空字符串表示为空
     * @return
     */
    public boolean isEmpty(){
        // Expects userName to be non-null, as the initializer and clear() keep it.
        if(this.userName.equals("")){
            return true;
        }
        return false;
    }
}
