/*
 * Holds one snapshot of a device's state as a LitePal model that can also be serialized: readings
 * and alarm flags kept as strings, a timestamp, a link to the device and two summary texts. Plain
 * getters and setters let LitePal and DeviceStatusUtils.parseState read and write the fields.
 * parseState finds getters by name through reflection, so each field it scans needs a public
 * method named "get" plus the field name with its first letter upper-cased. The Text and Name
 * getters hand raw values to DeviceUtils for display, while the warning flag, allWarning and
 * simpleWarning are filled by parseState.
 */
package com.obmenex.devicemanagement.bean;

import com.obmenex.util.DeviceUtils;

import java.io.Serializable;
import java.util.Date;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class DeviceStatus extends LitePalSupport implements Serializable {
    /**
     * LitePal column constraint: no two stored rows may share this id. It is a boxed Long, so it
     * stays null until set; see getId.
     */
    @Column(unique = true)
    private Long id;
    /**
     * Raw values kept as strings. parseState treats a value of exactly "1" as active, and for the
     * on/off fields it also reads "0" as off, so other text, including null, is passed over.
     * Renaming one of these breaks the reflective getter lookup for its map key.
     */
    private String TE, GS, HWL, LWL, HT, LT, FT, sdkq, zwdkq, co2kq, STO, SO, FO, LO, wdycbj,
            wdspcbj, wdxpcbj, sdspcbj, sdxpcbj, co2spcbj, co2xpcbj, qgzdbj, dwsdbj, hjwdyc, mkbj, qzwdbj, RS, lowTempP, signal1, signal2, lowPress, highPress, sdTE, waterTE, highTempP;
    /**
     * Not listed in either DeviceStatusUtils map, so parseState never scans it; it reaches display
     * only through getNCSText.
     */
    private String NCS;

    public String getTE() {
        return TE;
    }

    /**
     * Display text for TE: the raw value and a fixed label are handed to
     * DeviceUtils.formatWarningLabel. The other ...Text getters follow the same pattern with their
     * own labels.
     */
    public String getTEText() {
        return DeviceUtils.formatWarningLabel(TE, "温度异常");
    }

    public void setTE(String TE) {
        this.TE = TE;
    }

    public String getGS() {
        return GS;
    }

    public String getGSText() {
        return DeviceUtils.formatWarningLabel(GS, "门报警");
    }

    public void setGS(String GS) {
        this.GS = GS;
    }

    public String getHWL() {
        return HWL;
    }

    public String getHWLText() {
        return DeviceUtils.formatWarningLabel(HWL, "高水位报警");
    }

    public void setHWL(String HWL) {
        this.HWL = HWL;
    }

    public String getLWL() {
        return LWL;
    }

    public String getLWLText() {
        return DeviceUtils.formatWarningLabel(LWL, "低水位报警");
    }

    public void setLWL(String LWL) {
        this.LWL = LWL;
    }

    public String getHT() {
        return HT;
    }

    public String getHTText() {
        return DeviceUtils.formatWarningLabel(HT, "超温报警");
    }

    public void setHT(String HT) {
        this.HT = HT;
    }

    public String getLT() {
        return LT;
    }

    public String getLTText() {
        return DeviceUtils.formatWarningLabel(LT, "欠温报警");
    }

    public void setLT(String LT) {
        this.LT = LT;
    }

    public String getFT() {
        return FT;
    }

    public String getFTText() {
        return DeviceUtils.formatWarningLabel(FT, "辅温报警");
    }

    public void setFT(String FT) {
        this.FT = FT;
    }

    /**
     * The on/off fields sdkq through LO are keys of paramsMapData, so parseState reads each
     * through these getters and adds an on or off phrase for it.
     */
    public String getSdkq() {
        return sdkq;
    }

    public void setSdkq(String sdkq) {
        this.sdkq = sdkq;
    }

    public String getZwdkq() {
        return zwdkq;
    }

    public void setZwdkq(String zwdkq) {
        this.zwdkq = zwdkq;
    }

    public String getCo2kq() {
        return co2kq;
    }

    public void setCo2kq(String co2kq) {
        this.co2kq = co2kq;
    }

    public String getSTO() {
        return STO;
    }

    public void setSTO(String STO) {
        this.STO = STO;
    }

    public String getSO() {
        return SO;
    }

    public void setSO(String SO) {
        this.SO = SO;
    }

    public String getFO() {
        return FO;
    }

    public void setFO(String FO) {
        this.FO = FO;
    }

    public String getLO() {
        return LO;
    }

    public void setLO(String LO) {
        this.LO = LO;
    }


    /**
     * The alarm fields wdycbj through qzwdbj are keys of paramsMapStatus; parseState reaches each
     * through its getter here, and a value of "1" marks the status as warning.
     */
    public String getWdycbj() {
        return wdycbj;
    }

    public void setWdycbj(String wdycbj) {
        this.wdycbj = wdycbj;
    }

    public String getWdspcbj() {
        return wdspcbj;
    }

    public void setWdspcbj(String wdspcbj) {
        this.wdspcbj = wdspcbj;
    }

    public String getWdxpcbj() {
        return wdxpcbj;
    }

    public void setWdxpcbj(String wdxpcbj) {
        this.wdxpcbj = wdxpcbj;
    }

    public String getSdspcbj() {
        return sdspcbj;
    }

    public void setSdspcbj(String sdspcbj) {
        this.sdspcbj = sdspcbj;
    }

    public String getSdxpcbj() {
        return sdxpcbj;
    }

    public void setSdxpcbj(String sdxpcbj) {
        this.sdxpcbj = sdxpcbj;
    }

    public String getCo2spcbj() {
        return co2spcbj;
    }

    public void setCo2spcbj(String co2spcbj) {
        this.co2spcbj = co2spcbj;
    }

    public String getCo2xpcbj() {
        return co2xpcbj;
    }

    public void setCo2xpcbj(String co2xpcbj) {
        this.co2xpcbj = co2xpcbj;
    }

    public String getQgzdbj() {
        return qgzdbj;
    }

    public void setQgzdbj(String qgzdbj) {
        this.qgzdbj = qgzdbj;
    }

    public String getDwsdbj() {
        return dwsdbj;
    }

    public void setDwsdbj(String dwsdbj) {
        this.dwsdbj = dwsdbj;
    }

    public String getHjwdyc() {
        return hjwdyc;
    }

    public void setHjwdyc(String hjwdyc) {
        this.hjwdyc = hjwdyc;
    }

    public String getMkbj() {
        return mkbj;
    }

    public void setMkbj(String mkbj) {
        this.mkbj = mkbj;
    }

    public String getQzwdbj() {
        return qzwdbj;
    }

    public void setQzwdbj(String qzwdbj) {
        this.qzwdbj = qzwdbj;
    }

    /**
     * Set to true by parseState when any status-map field equals "1". parseState never sets it
     * back to false, so a reused object keeps an earlier flag.
     */
    private boolean warning;

    /**
     * Getter for the heating field declared further down; heating is a status-map key, so a "1"
     * here counts toward the warning flag.
     */
    public String getHeating() {
        return heating;
    }

    public void setHeating(String heating) {
        this.heating = heating;
    }

    public String getRS() {
        return RS;
    }

    public void setRS(String RS) {
        this.RS = RS;
    }

    /**
     * Plain run-state text for RS. parseState puts the same text at the front of allWarning when
     * isAddState is true, while getRSText renders RS through a different DeviceUtils method.
     */
    public String getRSName() {
        return DeviceUtils.getRunStateText(RS);
    }

    public String getRSText() {
        return DeviceUtils.formatRunStateHtml(RS);
    }

    public String getNCS() {
        return NCS;
    }

    public void setNCS(String NCS) {
        this.NCS = NCS;
    }

    public String getNCSText() {
        return DeviceUtils.formatWarningLabel(NCS, "网络报警");
    }

    /**
     * lowTempP through highTempP are status-map keys, and their getters must keep these exact
     * names because parseState builds "get" plus the capitalised key, e.g. sdTE gives getSdTE and
     * waterTE gives getWaterTE.
     */
    public String getLowTempP() {
        return lowTempP;
    }

    public void setLowTempP(String lowTempP) {
        this.lowTempP = lowTempP;
    }

    public String getSignal1() {
        return signal1;
    }

    public void setSignal1(String signal1) {
        this.signal1 = signal1;
    }

    public String getSignal2() {
        return signal2;
    }

    public void setSignal2(String signal2) {
        this.signal2 = signal2;
    }

    public String getLowPress() {
        return lowPress;
    }

    public void setLowPress(String lowPress) {
        this.lowPress = lowPress;
    }

    public String getHighPress() {
        return highPress;
    }

    public void setHighPress(String highPress) {
        this.highPress = highPress;
    }

    public String getSdTE() {
        return sdTE;
    }

    public void setSdTE(String sdTE) {
        this.sdTE = sdTE;
    }

    public String getWaterTE() {
        return waterTE;
    }

    public void setWaterTE(String waterTE) {
        this.waterTE = waterTE;
    }

    public String getHighTempP() {
        return highTempP;
    }

    public void setHighTempP(String highTempP) {
        this.highTempP = highTempP;
    }

    public String getMwcw() {
        return mwcw;
    }

    public void setMwcw(String mwcw) {
        this.mwcw = mwcw;
    }

    public String getMwyc() {
        return mwyc;
    }

    public void setMwyc(String mwyc) {
        this.mwyc = mwyc;
    }

    public String getNdyc() {
        return ndyc;
    }

    public void setNdyc(String ndyc) {
        this.ndyc = ndyc;
    }

    public String getStir() {
        return stir;
    }

    public void setStir(String stir) {
        this.stir = stir;
    }

    public String getLoop() {
        return loop;
    }

    public void setLoop(String loop) {
        this.loop = loop;
    }

    /**
     * Returns an empty string instead of null, so callers get "" before parseState has run; each
     * parseState call overwrites the value.
     */
    public String getAllWarning() {
        return allWarning != null ? allWarning : "";
    }

    public void setAllWarning(String allWarning) {
        this.allWarning = allWarning;
    }

    public String getCnd() {
        return cnd;
    }

    public void setCnd(String cnd) {
        this.cnd = cnd;
    }

    public String getQnd() {
        return qnd;
    }

    public void setQnd(String qnd) {
        this.qnd = qnd;
    }

    public String getPlzt() {
        return plzt;
    }

    public void setPlzt(String plzt) {
        this.plzt = plzt;
    }

    public String getHszt() {
        return hszt;
    }

    public void setHszt(String hszt) {
        this.hszt = hszt;
    }

    /**
     * Alarm labels only, with underscores turned into spaces; unlike getAllWarning this can return
     * null before parseState runs.
     */
    public String getSimpleWarning() {
        return simpleWarning;
    }

    public void setSimpleWarning(String simpleWarning) {
        this.simpleWarning = simpleWarning;
    }

    /**
     * Fields declared late still follow the reflective getter rule: heating, mwcw, mwyc, ndyc, cnd
     * and qnd are status-map keys, while stir, loop, plzt and hszt are read as on/off values.
     */
    private String heating, stir;
    private String loop;
    private String mwcw;
    private String mwyc;
    private String ndyc;
    private String cnd;
    private String qnd;
    private String plzt;//旁路状态
    private String hszt;//化霜状态
    private String allWarning;//全部状态
    private String simpleWarning;
    /**
     * Time of the status; parseState does not read it.
     */
    private Date UT;

    /**
     * Owning device; parseState does not use it.
     */
    private Device device;


    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public Date getUT() {
        return UT;
    }

    public void setUT(Date UT) {
        this.UT = UT;
    }

    /**
     * Unboxes the Long id, so calling this before id is set throws NullPointerException; setId
     * boxes the primitive back into the field.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
