/*
 * Checks three PublicUtil helpers. encrptToMD5 must give 32 lowercase hex digits of the MD5 hash.
 * isChinaPhoneLegal must accept exactly 11 digits with allowed prefixes. getAgeByBirth must count
 * only whole years up to today.
 */
package com.quavavo.health.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class PublicUtilTest {

    @Test
    public void passwordIsSentAsLowerCaseHexMd5() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", PublicUtil.encrptToMD5("123456"));
        // Non-ASCII passwords are hashed from their UTF-8 bytes.
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", PublicUtil.encrptToMD5("中文"));
    }

    @Test
    public void onlyElevenDigitMainlandMobileNumbersPass() {
        assertTrue(PublicUtil.isChinaPhoneLegal("13812345678"));
        assertTrue(PublicUtil.isChinaPhoneLegal("19912345678"));
        // The length is right, but a second digit of 2 is refused, while 138 and 199 pass.
        assertFalse(PublicUtil.isChinaPhoneLegal("12812345678"));
        assertFalse(PublicUtil.isChinaPhoneLegal("1381234567"));
        assertFalse(PublicUtil.isChinaPhoneLegal("138123456789"));
        assertFalse(PublicUtil.isChinaPhoneLegal("1381234567a"));
        assertFalse(PublicUtil.isChinaPhoneLegal(""));
    }

    @Test
    public void ageCountsAYearOnlyOnceTheBirthdayIsReached() {
        Calendar birth = Calendar.getInstance();
        // Birth dates are computed from the current date, so the test holds whenever it runs:
        // exactly 30 years ago gives 30.
        birth.add(Calendar.YEAR, -30);
        assertEquals(30, PublicUtil.getAgeByBirth(birth.getTime()));
        birth.add(Calendar.DAY_OF_MONTH, 1);
        // Moving the birthday one day later means it has not yet arrived this year, which gives
        // 29.
        assertEquals(29, PublicUtil.getAgeByBirth(birth.getTime()));
        birth.add(Calendar.DAY_OF_MONTH, -2);
        // Two days back from that puts the birthday at yesterday, which gives 30 again.
        assertEquals(30, PublicUtil.getAgeByBirth(birth.getTime()));
    }
}
