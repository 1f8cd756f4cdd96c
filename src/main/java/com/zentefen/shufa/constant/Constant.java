/*
 * Holds shared preference keys and a flag; WelcomeActivity stores protocol consent as an int under
 * the first key.
 */
package com.zentefen.shufa.constant;

public class Constant {

    public static String User_Agree_Protocol_Status ="User_Agree_Protocol";
    public static String User_Login_Status ="User_Login_Status";
    public static String User_Vip_Type_Status = "User_Login_Status";
    /**绑定微信*/
    public static int isBindWx=0;
    // 自动起名次数
    public static String AUTO_NAME_COUNT = "auto_name_count";
}
