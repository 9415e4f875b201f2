/*
 * Checks the data rules the app relies on, one area per test. These are the DAOs that apply an
 * update only when its stamp is newer, the upload queue and the range queries, the frame header
 * and checksums, and the account, date, visibility, money and encryption helpers of GlobeFunc and
 * MyEncrypt. DAO calls run inside onWorker from AppTestBase, which returns the block's value.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DAO and GlobeFunc rules that the screens and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
    @Test
    public void namesMemosAndRatesChangeOnlyWhenNewer() throws Exception {
        onWorker(() -> {
            DName name = new DName();
            name.id = 10000;
            name.name = "Food";
            name.stamp = 100;
            db().dNameDao().insert(name);
            // A rename with stamp 50 is older than the stored 100 and is ignored, while stamp 200
            // is newer and applies.
            db().dNameDao().updateName(10000, "Older", 50);
            assertEquals("Food", db().dNameDao().getName(10000));
            db().dNameDao().updateName(10000, "Meals", 200);
            assertEquals("Meals", db().dNameDao().getName(10000));
            // An unknown id gives null, not an empty name.
            assertNull(db().dNameDao().getName(10001));

            DMemo memo = new DMemo();
            memo.uid = 7;
            memo.stamp = 100;
            memo.content = "first";
            db().dMemoDao().insert(memo);
            // An equal stamp, 100 against 100, does not replace the memo; only a strictly later
            // stamp, 101, does.
            db().dMemoDao().updateMemo(7, 100, "same time");
            assertEquals("first", db().dMemoDao().getAll().get(0).content);
            db().dMemoDao().updateMemo(7, 101, "later");
            assertEquals("later", db().dMemoDao().getAll().get(0).content);

            DMoney yen = new DMoney();
            yen.id = 90001;
            yen.name = "JPY";
            yen.rate = 0.0091f;
            db().dMoneyDao().insert(yen);
            // The update at stamp 100 replaces the inserted rate. The next one, at stamp 50, is
            // older and ignored, which leaves one rate, 0.5.
            db().dMoneyDao().updateRate(90001, 0.5, 100);
            db().dMoneyDao().updateRate(90001, 0.7, 50);
            assertArrayEquals(new float[]{0.5f}, db().dMoneyDao().getRateArrayOrderByID(), 0f);
            return null;
        });
    }

    @Test
    public void oldestUploadFirstNullWhenNoneAndRangesHalfOpen() throws Exception {
        onWorker(() -> {
            assertNull(db().uploadBufferDao().pickOneItem());
            // The records are inserted newest first, so insert order would give 200, but the queue
            // yields the lowest stamp, 100.
            for (long stamp : new long[]{200, 100}) {
                DUpload upload = new DUpload();
                upload.stamp = stamp;
                upload.content = new byte[]{(byte) stamp};
                db().uploadBufferDao().insert(upload);
            }
            DUpload oldest = db().uploadBufferDao().pickOneItem();
            assertEquals(100, oldest.stamp);
            db().uploadBufferDao().delete(oldest);
            assertEquals(200, db().uploadBufferDao().pickOneItem().stamp);
            // getSum counts the records left, which is one after the delete.
            assertEquals(1, db().uploadBufferDao().getSum());

            for (int id : new int[]{10000, 19999, 20000}) {
                DName name = new DName();
                name.id = id;
                db().dNameDao().insert(name);
            }
            // Position ranges are half-open: 10000 and 19999 fall inside [10000, 20000), and 20000
            // does not.
            assertEquals(2, db().dNameDao().getAllPos(10000, 20000).size());
            DLog log = new DLog();
            log.position = 10000;
            log.thing = 90000;
            log.stamp = 100;
            db().dLogDao().insert(log);
            // The log range is half-open as well: stamp 100 is outside [0, 100) and inside [100,
            // 101).
            assertEquals(0, db().dLogDao().getAll(0, 100).size());
            assertEquals(1, db().dLogDao().getAll(100, 101).size());
            return null;
        });
    }

    @Test
    public void framingChecksumsAndInflateAgreeWithTheProtocol() throws Exception {
        byte[] payload = "record".getBytes();
        byte[] header = new byte[8];
        // makeHeader fills the 8-byte header for the payload, using the given type byte.
        GlobeFunc.makeHeader(header, payload, (byte) 0x95);
        // The header ends with its own CRC-8, so the CRC over all eight bytes comes to zero.
        // Flipping one bit of the length below makes it nonzero.
        assertEquals(0, GlobeFunc.crc8(header, 0, 8));
        assertEquals(0xCC, header[0] & 0xff);
        // Bytes 2 and 3 carry the payload length big-endian, here 6, and bytes 4 and 5 carry the
        // CRC-16 of the payload.
        assertEquals(payload.length, ((header[2] & 0xff) << 8) | (header[3] & 0xff));
        assertEquals(GlobeFunc.crc16(payload, 0, payload.length), ((header[4] & 0xff) << 8) | (header[5] & 0xff));
        header[3] ^= 1;
        assertTrue(GlobeFunc.crc8(header, 0, 8) != 0);
        // The customary check string "123456789" pins down which CRC-16 variant is used.
        assertEquals(0x29B1, GlobeFunc.crc16("123456789".getBytes(), 0, 9));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(new byte[3000]);
        }
        // 500 trailing zero bytes after the deflate stream must not stop it inflating back to the
        // original 3000 bytes.
        byte[] withTail = java.util.Arrays.copyOf(zipped.toByteArray(), zipped.size() + 500);
        assertEquals(3000, GlobeFunc.decompressByteArray(withTail).length);
        // The hex round trip keeps lowercase digits and leading zeros.
        assertEquals("00ff10", GlobeFunc.byteArrayToHexString(GlobeFunc.hexStringToByteArray("00ff10"), 0, 3));
    }

    @Test
    public void accountDateAndVisibilityRules() {
        // The trial account decodes to 36 bytes, while strings that are not accounts give null.
        assertEquals(36, GlobeFunc.checkPassword(GlobeFunc.TRIAL_ACCOUNT).length);
        assertNull(GlobeFunc.checkPassword("0OIl"));
        assertNull(GlobeFunc.checkPassword("abc"));
        // hidedAccount shows only the two ends of the account, with four stars between them.
        assertEquals("114hv2****UBqBex", GlobeFunc.hidedAccount(GlobeFunc.TRIAL_ACCOUNT));
        assertTrue(GlobeFunc.saveAccount(app, OptionsSubscribeLanguageTest.ACCOUNT));
        // Saving returns true only when the stored account changes; a repeat and an invalid string
        // both return false.
        assertFalse(GlobeFunc.saveAccount(app, OptionsSubscribeLanguageTest.ACCOUNT));
        assertFalse(GlobeFunc.saveAccount(app, "bad"));

        // checkDate returns true for a date to refuse. 2024-02-29 exists in a leap year and
        // passes, while 2023-02-29 and a seven-digit string are refused.
        assertFalse(GlobeFunc.checkDate("20240229"));
        assertTrue(GlobeFunc.checkDate("20230229"));
        assertTrue(GlobeFunc.checkDate("2024022"));
        Calendar start = Calendar.getInstance();
        // Noon on 15 June 2024, local time, maps back to midnight on 1 January 2024, which is day
        // 1 of the year.
        start.setTimeInMillis(GlobeFunc.getStartOfYear(GlobeFunc.LocalTimeStr2UTClong("20240615120000")));
        assertEquals(2024, start.get(Calendar.YEAR));
        assertEquals(0, start.get(Calendar.DAY_OF_YEAR) - 1);
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));

        // A null or ordinary name is shown and "#" alone is hidden. Setting unlock_expire_time one
        // second ahead lets a "#" name show.
        assertTrue(GlobeFunc.showIt(null));
        assertTrue(GlobeFunc.showIt("Food"));
        assertFalse(GlobeFunc.showIt("#"));
        GlobeFunc.unlock_expire_time = System.currentTimeMillis() + 1000;
        assertTrue(GlobeFunc.showIt("#hidden"));
        // Amounts are taken in hundredths. 123456 is 1234.56, shown as 1.2K, and -340000000 is
        // -3400000.00, shown as -3.4M.
        assertEquals("1.2K", GlobeFunc.GetAbbrevitedMoney(123456));
        assertEquals("-3.4M", GlobeFunc.GetAbbrevitedMoney(-340000000));

        // Encryption is randomised, so the same text sealed twice differs, yet each copy decrypts
        // with the same account. A fixed ciphertext also decrypts to "lunch".
        String sealed = MyEncrypt.encrypt("memo", GlobeFunc.TRIAL_ACCOUNT);
        assertEquals("memo", MyEncrypt.decrypt(sealed, GlobeFunc.TRIAL_ACCOUNT));
        assertNotEquals(sealed, MyEncrypt.encrypt("memo", GlobeFunc.TRIAL_ACCOUNT));
        assertEquals("lunch", MyEncrypt.decrypt("VyiK+h6ToxPi3yKzEdf+G8c=", GlobeFunc.TRIAL_ACCOUNT));
        // Text that is not ciphertext comes back unchanged.
        assertEquals("plain words", MyEncrypt.decrypt("plain words", GlobeFunc.TRIAL_ACCOUNT));
    }
}
