/*
 * Holds a BLE device's identity and Bluetooth settings as plain fields, each carrying either a
 * real value or one of two marker pairs: "null" (byte 0xef, empty string) or "need" (byte 0xee,
 * "need"). The constructors choose which markers fill the fields, so one object can serve as a
 * blank record or as a list of wanted attributes. Afterwards, the getters and setters read or
 * overwrite the fields with no checks.
 */
package com.garvivan.bleSdk;

public class BleDeviceInitInfo
{
    private String strProdModel;        //产品型号
    private byte bytProdHwVer;          //硬件版本

    private String strProdPn;           //产品修订号
    private String strProdSn;           //产品序列号

    private byte bytSysFlag;            //系统标识

    private String strBtAuth;           //蓝牙盐
    private String strBtName;           //蓝牙名
    private String strBtPin;            //蓝牙配对码
    private String strBtAddr;           //蓝牙地址

    /**
     * The byte markers differ from each other, so comparing a byte field against these constants
     * tells an empty slot from a requested one; string fields should be compared with equals.
     */
    public static final byte bytAttributeNull = (byte)0xef;
    public static final byte bytAttributeNeed = (byte)0xee;
    public static final String strAttributeNull = "";
    public static final String strAttributeNeed = "need";

    //默认构造函数
    public BleDeviceInitInfo()
    {
        strProdModel = strAttributeNull;        //产品型号
        strProdPn = strAttributeNull;           //产品修订号
        strProdSn = strAttributeNull;           //产品序列号
        strBtAuth = strAttributeNull;           //蓝牙盐
        strBtName = strAttributeNull;           //蓝牙名
        strBtPin = strAttributeNull;            //蓝牙配对码
        strBtAddr = strAttributeNull;           //蓝牙地址

        bytProdHwVer = bytAttributeNull;        //硬件版本
        bytSysFlag = bytAttributeNull;          //系统标识
    }

    //构造函数：根据是否需要标识去实例化
    public BleDeviceInitInfo(boolean needattr)
    {
        if(needattr)
        {
            strProdModel = strAttributeNeed;        //产品型号
            bytProdHwVer = bytAttributeNeed;        //硬件版本

            strProdPn = strAttributeNeed;           //产品修订号
            strProdSn = strAttributeNeed;           //产品序列号

            bytSysFlag = bytAttributeNeed;          //系统标识

            strBtAuth = strAttributeNeed;           //蓝牙盐
            strBtName = strAttributeNeed;           //蓝牙名
            strBtPin = strAttributeNeed;            //蓝牙配对码
            strBtAddr = strAttributeNeed;           //蓝牙地址
        }
    }

    /**
     * These accessors pass values straight through, so a setter can replace a marker with any
     * value, including null for string fields.
     */
    public String getStrProdModel() {
        return strProdModel;
    }

    public void setStrProdModel(String strProdModel) {
        this.strProdModel = strProdModel;
    }

    public byte getBytProdHwVer() {
        return bytProdHwVer;
    }

    public void setBytProdHwVer(byte bytProdHwVer) {
        this.bytProdHwVer = bytProdHwVer;
    }

    public String getStrProdPn() {
        return strProdPn;
    }

    public void setStrProdPn(String strProdPn) {
        this.strProdPn = strProdPn;
    }

    public String getStrProdSn() {
        return strProdSn;
    }

    public void setStrProdSn(String strProdSn) {
        this.strProdSn = strProdSn;
    }

    public byte getBytSysFlag() {
        return bytSysFlag;
    }

    public void setBytSysFlag(byte bytSysFlag) {
        this.bytSysFlag = bytSysFlag;
    }

    public String getStrBtAuth() {
        return strBtAuth;
    }

    public void setStrBtAuth(String strBtAuth) {
        this.strBtAuth = strBtAuth;
    }

    public String getStrBtName() {
        return strBtName;
    }

    public void setStrBtName(String strBtName) {
        this.strBtName = strBtName;
    }

    public String getStrBtPin() {
        return strBtPin;
    }

    public void setStrBtPin(String strBtPin) {
        this.strBtPin = strBtPin;
    }

    public String getStrBtAddr() {
        return strBtAddr;
    }

    public void setStrBtAddr(String strBtAddr) {
        this.strBtAddr = strBtAddr;
    }

}
