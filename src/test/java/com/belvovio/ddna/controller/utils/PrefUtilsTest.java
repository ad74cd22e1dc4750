/*
 * Checks the profile, bookmark, history and find-me defaults that PrefUtils keeps, and the
 * encrypted storage of touch-login data. The last test reads the preferences directly and finds
 * the AES key in the Android key store, so it can decrypt the stored value itself. The two parts
 * of that value are an IV and a ciphertext, and the test uses them exactly as PrefUtils must have
 * written them.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.model.configuration.Melody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {
    private final Bit4Application app = (Bit4Application) RuntimeEnvironment.getApplication();
    /**
     * The same preferences file PrefUtils writes, opened directly so the stored form can be
     * inspected.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Constants.DDNA_PREFERENCES, Context.MODE_PRIVATE);

    @Test
    public void profilesAreSavedReloadedWithoutDuplicatesAndRemoved() {
        // No profile is current before any is saved.
        assertNull(PrefUtils.getCurrentProfile());
        PrefUtils.saveProfile(new RemoteProfile("alice", "pw1"));
        RemoteProfile bob = new RemoteProfile("bob", "pw2");
        bob.setCurrent(true);
        PrefUtils.saveProfile(bob);

        Profile reloaded = PrefUtils.loadProfiles().get(0);
        reloaded.setPin("1234");
        // Saving a reloaded profile replaces the stored entry instead of adding a third one, so
        // there are still two and the new PIN is kept.
        PrefUtils.saveProfile(reloaded);
        List<Profile> profiles = PrefUtils.loadProfiles();
        assertEquals(2, profiles.size());
        assertEquals("1234", profiles.get(0).getPin());
        assertEquals("bob", PrefUtils.getCurrentProfile().getName());

        PrefUtils.removeProfile(bob);
        // Removing the current profile makes the remaining one current.
        assertEquals("alice", PrefUtils.getCurrentProfile().getName());
        assertTrue(PrefUtils.hasProfiles());
    }

    @Test
    public void bookmarksAndHistoryAreAddedAndRemoved() {
        PrefUtils.saveBookmark("Site", "https://example.org", "icon");
        List<Bookmark> bookmarks = PrefUtils.loadBookmarks();
        assertEquals("https://example.org", bookmarks.get(0).getUrl());
        bookmarks.remove(0);
        // saveBookmarks overwrites the whole stored list, so saving the emptied list removes the
        // bookmark.
        PrefUtils.saveBookmarks(bookmarks);
        assertTrue(PrefUtils.loadBookmarks().isEmpty());

        PrefUtils.saveHistoryElement(new HistoryElement(Constants.Type.PDF, "a.pdf", new Date(1000)));
        PrefUtils.saveHistoryElement(new HistoryElement(Constants.Type.SSLAUTH, null, new Date(2000)));
        List<HistoryElement> history = PrefUtils.loadHistory();
        // The element with the later date, which was also saved last, comes first.
        assertEquals(Constants.Type.SSLAUTH, history.get(0).getType());
        PrefUtils.removeHistoryElement(history.get(1));
        // Removing the second element leaves a list equal to one holding only the first.
        assertEquals(List.of(history.get(0)), PrefUtils.loadHistory());
    }

    @Test
    public void findMeRingsTheRingMelodyByDefault() {
        assertEquals(Melody.MELODY.RING, PrefUtils.getFindMeMelody().getMelodyId());
        assertTrue(PrefUtils.getFindMeMelody().getNotes().length > 0);
    }

    @Test
    public void touchLoginDataIsStoredEncryptedAndReadsBack() throws Exception {
        PrefUtils.storeEncrypted(Profile.PROFILE_LAST_PIN, "1234", app);
        // Stored as two Base64 parts joined by a colon: the IV first, then the ciphertext.
        String[] stored = prefs.getString(Profile.PROFILE_LAST_PIN, "").split(":");
        assertEquals(2, stored.length);
        assertFalse(prefs.getString(Profile.PROFILE_LAST_PIN, "").contains("1234"));

        // the key lives in the (stand-in) Android key store under PrefUtils' alias, never in the preferences
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is read under the alias ddna_prefs as a secret-key entry.
        SecretKey key = ((KeyStore.SecretKeyEntry) keyStore.getEntry("ddna_prefs", null)).getSecretKey();
        assertFalse(prefs.contains("ddna_prefs"));
        // Neither the alias nor the key's Base64 form appears anywhere in the preferences.
        assertFalse(prefs.getAll().toString().contains(Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit GCM tag, with the IV decoded from the first part; decryption fails if the tag
        // does not match.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(stored[0], Base64.NO_WRAP)));
        assertEquals("1234", new String(cipher.doFinal(Base64.decode(stored[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }
}
