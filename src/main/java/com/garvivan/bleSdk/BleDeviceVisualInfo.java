/*
 * Adds chip-identifier, charge and firmware-version fields to the device record, using the same
 * marker scheme. The no-argument constructor fills the inherited and new fields with "null"
 * markers, and the boolean constructor fills them with "need" markers. The chip identifier is a
 * 16-byte array in which each byte carries the marker on its own.
 */
package com.garvivan.bleSdk;

public class BleDeviceVisualInfo extends BleDeviceInitInfo
{
    private byte[] bytChipUid;        //设备ID号

    private byte bytProdSwVer;              //软件版本
    private byte bytVoltPercent;            //电压百分比

    private byte bytChgState;               //充电状态

    private byte bytTdkVer;             //TDK版本
    private byte bytAmkVer;             //AMK版本

    /**
     * These constants repeat the parent's values and hide its fields of the same name, so
     * references in this class resolve here; both sets hold equal values.
     */
    public static final byte bytAttributeNull = (byte)0xef;
    public static final byte bytAttributeNeed = (byte)0xee;
    public static final String strAttributeNull = "";
    public static final String strAttributeNeed = "need";

    //默认构造函数
    public BleDeviceVisualInfo()
    {
        super();  //调用父类默认构造函数
        // Sixteen bytes each set to the "null" marker. bytProdSwVer is assigned in neither
        // constructor, so it starts at 0.
        bytChipUid = new byte[]{bytAttributeNull, bytAttributeNull, bytAttributeNull, bytAttributeNull,
                bytAttributeNull, bytAttributeNull, bytAttributeNull, bytAttributeNull,
                bytAttributeNull, bytAttributeNull, bytAttributeNull, bytAttributeNull,
                bytAttributeNull, bytAttributeNull, bytAttributeNull, bytAttributeNull};        //设备ID号

        bytVoltPercent = bytAttributeNull;        //电池剩余电量百分比
        bytChgState = bytAttributeNull;           //设备充电状态
        bytTdkVer = bytAttributeNull;             //TDK版本
        bytAmkVer = bytAttributeNull;             //AMK版本

    }

    //构造函数：根据是否需要标识去实例化
    public BleDeviceVisualInfo(boolean needattr)
    {
        // The parent is always built with true, so even when needattr is false the inherited
        // fields hold "need" markers. This class's own fields then stay at Java defaults: a null
        // chip array and 0 bytes.
        super(true);  //调用父类构造函数

        if(needattr)
        {
            bytChipUid = new byte[]{bytAttributeNeed, bytAttributeNeed, bytAttributeNeed, bytAttributeNeed,
                    bytAttributeNeed, bytAttributeNeed, bytAttributeNeed, bytAttributeNeed,
                    bytAttributeNeed, bytAttributeNeed, bytAttributeNeed, bytAttributeNeed,
                    bytAttributeNeed, bytAttributeNeed, bytAttributeNeed, bytAttributeNeed};        //设备ID号


            bytVoltPercent = bytAttributeNeed;        //电池剩余电量百分比
            bytChgState = bytAttributeNeed;           //设备充电状态
            bytTdkVer = bytAttributeNeed;             //TDK版本
            bytAmkVer = bytAttributeNeed;             //AMK版本
        }
    }

    public byte[] getBytChipUid() {
        return bytChipUid;
    }

    /**
     * The array reference is stored as given, with no length check, so later changes to the
     * caller's array show through getBytChipUid.
     */
    public void setBytChipUid(byte[] bytChipUid) {
        this.bytChipUid = bytChipUid;
    }

    public byte getBytProdSwVer() {
        return bytProdSwVer;
    }

    public void setBytProdSwVer(byte bytProdSwVer) {
        this.bytProdSwVer = bytProdSwVer;
    }

    public byte getBytVoltPercent() {
        return bytVoltPercent;
    }

    public void setBytVoltPercent(byte bytVoltPercent) {
        this.bytVoltPercent = bytVoltPercent;
    }

    public byte getBytChgState() {
        return bytChgState;
    }

    public void setBytChgState(byte bytChgState)
    {
        this.bytChgState = bytChgState;
    }

    public byte getBytTdkVer()
    {
        return bytTdkVer;
    }

    public void setBytTdkVer(byte bytTdkVer)
    {
        this.bytTdkVer = bytTdkVer;
    }

    public byte getBytAmkVer()
    {
        return bytAmkVer;
    }

    public void setBytAmkVer(byte bytAmkVer)
    {
        this.bytAmkVer = bytAmkVer;
    }

}
