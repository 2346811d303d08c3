package com.solvidex.sllibrary.dataBean;

import static org.junit.Assert.*;


import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** DataAnalyse and the DataBean family. */
public class DataAnalyseTest {

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** A request frame is SOF, length, commands; a reply frame becomes one bean per command, in order. */
    @Test
    public void buildsRequestFrameAndParsesReplyIntoBeans() {
        assertArrayEquals(b(0xFF, 6, 6, 1, 1, 7, 1, 0xFF),
                DataAnalyse.getSendData(RuerDataBean.getRuerCMD(true), NoiseDataBean.getReadNoiseCMD()));

        List<DataBean> beans = DataAnalyse.analyseAllCMD(b(0xFF, 11, 6, 1, 1, 7, 1, 5, 8, 3, 10, 11, 15));
        assertEquals(3, beans.size());
        assertTrue(((RuerDataBean) beans.get(0)).isOn());
        assertEquals(5, ((NoiseDataBean) beans.get(1)).getNoiseValue());
        VoiceDataBean v = (VoiceDataBean) beans.get(2);
        assertArrayEquals(new int[]{10, 11, 15}, new int[]{v.getLeftVoice(), v.getRightVoice(), v.getMaxVoice()});
    }

    /** Every static command builder's bytes (off as 0x02 where documented, truncation, EQ/key payloads unframed). */
    @Test
    public void commandBuildersGiveDocumentedBytes() {
        byte[][][] cases = {
                {b(0xFF, 0), DataAnalyse.getSendData()},
                {b(1, 0), DataBean.getResetDefaultCMD()}, {b(2, 0), DataBean.getClearPairCMD()},
                {b(3, 0), DataBean.getFactoryResetCMD()}, {b(4, 1, 0xFF), DataBean.getMusicActionCMD(0x1FF)},
                {b(5, 1, 1), DataBean.getFlashLightCMD(true)}, {b(5, 1, 0), DataBean.getFlashLightCMD(false)},
                {b(6, 1, 2), RuerDataBean.getRuerCMD(false)},
                {b(9, 1, 1), DiyanshiDataBean.getDiyanshiCMD(true)}, {b(9, 1, 2), DiyanshiDataBean.getDiyanshiCMD(false)},
                {b(7, 1, 3), NoiseDataBean.getNoiseCMD((byte) 3)}, {b(0x0C, 1, 2), NoiseDataBean.getNoiseModeCMD((byte) 2)},
                {b(8, 3, 5, 6, 0), VoiceDataBean.getVoiceCMD((byte) 5, (byte) 6)},
                {b(0x0D, 1, 1), TestModeDataBean.getTestModeCMD(true)}, {b(0x0D, 1, 2), TestModeDataBean.getTestModeCMD(false)},
                {b(3, 1, 2), EQDataBean.getSetEqCMD(3, b(1, 2))},
                {b(0x85, 7), KeyFuncDataBean.getSettingFunctionCMD(new HashMap<>(Map.of("-123", 7)))}};
        for (int i = 0; i < cases.length; i++) assertArrayEquals("case " + i, cases[i][0], cases[i][1]);
    }

    /** Null, too short, wrong length byte and payloads over 127 (signed length) give no beans. */
    @Test
    public void framesWithBadLengthAreRejected() {
        assertTrue(DataAnalyse.analyseAllCMD(null).isEmpty());
        assertTrue(DataAnalyse.analyseAllCMD(b(0xFF, 1, 6)).isEmpty());
        assertTrue(DataAnalyse.analyseAllCMD(b(0xFF, 4, 6, 1, 1)).isEmpty());
        byte[] big = new byte[2 + 130];
        Arrays.fill(big, (byte) 6); // commands 06 06 06 ...
        big[1] = (byte) 130;
        assertTrue(DataAnalyse.analyseAllCMD(big).isEmpty());
    }

    /** Unknown ids skipped, zero-length command still gives its bean, truncated last command stops parsing. */
    @Test
    public void unknownIdsSkippedAndTruncatedLastCommandKeepsEarlierOnes() {
        List<DataBean> beans = DataAnalyse.analyseAllCMD(
                b(0xFF, 12, 0x33, 2, 9, 9, 6, 1, 1, 9, 0, 8, 5, 10));
        assertEquals(2, beans.size());
        assertTrue(beans.get(0) instanceof RuerDataBean);
        assertTrue(((RuerDataBean) beans.get(0)).isOn());
        assertTrue(beans.get(1) instanceof DiyanshiDataBean);
    }

    /** Repeated ids (and noise level + noise mode) give one shared bean, listed once and updated in place. */
    @Test
    public void repeatedIdsShareOneBeanUpdatedInPlace() {
        List<DataBean> first = DataAnalyse.analyseAllCMD(b(0xFF, 6, 6, 1, 1, 6, 1, 2));
        assertEquals(1, first.size());
        RuerDataBean ruer = (RuerDataBean) first.get(0);
        assertFalse(ruer.isOn());
        assertSame(ruer, DataAnalyse.analyseAllCMD(b(0xFF, 3, 6, 1, 1)).get(0));
        assertTrue(ruer.isOn());

        List<DataBean> noise = DataAnalyse.analyseAllCMD(b(0xFF, 8, 7, 1, 5, 0x0C, 1, 2, 0x0C, 0));
        assertEquals(1, noise.size());
        NoiseDataBean bean = (NoiseDataBean) noise.get(0);
        assertEquals(5, bean.getNoiseValue());
        assertEquals(2, bean.getMode()); // the empty mode reply keeps the old mode
    }

    /** On only for 0x01, empty/short data keeps state, test mode sign-extended, noise types 0 and 1. */
    @Test
    public void switchAndValueBeansParseTheirPayload() {
        DiyanshiDataBean diyanshi = (DiyanshiDataBean) DataBean.getDataBean(9, b(1));
        assertTrue(diyanshi.isOn());
        assertFalse(diyanshi.setReceiveData(null));
        assertTrue(diyanshi.isOn());
        diyanshi.setReceiveData(b(2));
        assertFalse(diyanshi.isOn());

        assertEquals(-123, ((TestModeDataBean) DataBean.getDataBean(0x0D, b(0x85))).getValue());

        VoiceDataBean voice = new VoiceDataBean(b(1, 2, 3));
        assertFalse(voice.setReceiveData(b(9, 9)));
        assertEquals(3, voice.getMaxVoice());

        NoiseDataBean mode = new NoiseDataBean(1, b(3)), level = new NoiseDataBean(0, b(4));
        assertArrayEquals(new int[]{3, 0, 0, 4}, new int[]{mode.getMode(), mode.getNoiseValue(), level.getMode(), level.getNoiseValue()});
    }

    /** Battery charge bit/level per slot, versions, key/function pairs, EQ; short data keeps old values. */
    @Test
    public void multiValueBeansParseTheirPayload() {
        BatteryDataBean battery = new BatteryDataBean(b(0xD0, 0x14, 0x85)); // left, right, box
        battery.setReceiveData(b(1, 2)); // too short: kept
        StringBuilder slots = new StringBuilder();
        for (int i = -1; i <= 3; i++) slots.append(battery.isChargeing(i)).append(battery.getBatteryValue(i)).append(' ');
        assertEquals("false0 true80 false20 true5 false0 ", slots.toString());

        VersionDataBean version = new VersionDataBean(b(1, 2, 3, 4, 5, 0xFF));
        version.setReceiveData(b(9, 9, 9)); // too short: kept
        assertEquals("1.2.3 4.5.-1", version.getLeftVersion() + " " + version.getRightVersion());
        assertEquals("", new VersionDataBean(null).getRightVersion());

        KeyFuncDataBean keys = new KeyFuncDataBean(b(1, 2, 0x85, 4, 5));
        keys.setReceiveData(b(1, 7));
        assertEquals(7, keys.getFunctionID(1));
        assertEquals(4, keys.getFunctionID(-123));
        assertEquals(0, keys.getFunctionID(5));

        EQDataBean eq = new EQDataBean(b(2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        eq.setReceiveData(b(3, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        assertEquals(2, eq.getEqType());
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), eq.getEqData());
    }
}
