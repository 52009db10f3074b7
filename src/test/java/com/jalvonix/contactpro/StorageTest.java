/*
 * Checks AESCryptography and DatabaseHandler together. Encrypting with an MD5-derived key gives
 * the same text each time and decrypt reverses it, and numbers and emails stored encrypted by
 * TestDevice.storeContact read back as plain text.
 */
package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void encryptIsDeterministicAndDecryptUndoesIt() {
        // The key is the MD5 of a Date.toString() text, as storeContact derives it from the row's
        // created time.
        String key = AESCryptography.getMd5("Tue Mar 05 10:00:00 UTC 2024");
        String sealed = AESCryptography.encrypt(key, "+16505550101");
        assertNotEquals("+16505550101", sealed);
        // The same key and text must give the same output, so equal inputs compare equal.
        assertEquals(sealed, AESCryptography.encrypt(key, "+16505550101"));
        assertEquals("+16505550101", AESCryptography.decrypt(key, sealed));
    }

    @Test
    public void encryptedNumbersAndEmailsReadBackPlain() {
        TestDevice.storeContact("501", "Dana Evans", "", false, new String[]{"+31641600986"}, "dana@example.com");
        DatabaseHandler db = TestDevice.database();
        // Reading decrypts each row with the key rebuilt from its created text.
        assertEquals(Arrays.asList("+31641600986"), db.getContactNumbers("501"));
        assertEquals(Collections.singletonList("dana@example.com"), db.getContactEmails("501"));
    }
}
