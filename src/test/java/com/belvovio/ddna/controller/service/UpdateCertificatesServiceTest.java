package com.belvovio.ddna.controller.service;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.LocalServer;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateCertificatesServiceTest {

    private static X509Certificate certificate(int daysLeft) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=test");
        Date now = new Date();
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + daysLeft * 86_400_000L),
                name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** The account's two certificates, renewed. */
    private static final String RENEWED = "{\"result\":[{\"data\":\"%1$s\",\"ckaid\":\"01\",\"label\":\"renewed\"},"
            + "{\"data\":\"%1$s\",\"ckaid\":\"02\",\"label\":\"renewed\"}]}";

    private static LocalServer runJob(RemoteProfile... profiles) throws Exception {
        for (RemoteProfile profile : profiles) PrefUtils.saveProfile(profile);
        LocalServer server = new LocalServer()
                .reply("/signcloud/get_objects", 200, String.format(RENEWED, Base64.getEncoder().encodeToString(certificate(365).getEncoded())))
                .reply("/signcloud/token_info", 200, "{\"result\":{\"qualified\":true,\"webunlock\":true}}");
        try (server) {
            UpdateCertificatesService service = Robolectric.buildService(UpdateCertificatesService.class).create().get();
            service.onStartJob(null);
            LocalServer.await(service);
        }
        return server;
    }

    private static RemoteProfile profile(String name, int... daysLeft) throws Exception {
        RemoteProfile profile = new RemoteProfile("loc:" + name, "pw");
        for (int days : daysLeft) profile.getCertificates().add(new CryptokiCertificate("old", new byte[]{1}, certificate(days)));
        return profile;
    }

    private static String label(int profile) {
        return PrefUtils.loadProfiles().get(profile).getCertificates().get(0).getLabel();
    }

    @Test
    public void renewsOnlyTheProfilesWithACertificateExpiringWithin90Days() throws Exception {
        LocalServer server = runJob(profile("near", 89), profile("far", 91));
        assertEquals(1, server.count("POST /signcloud/get_objects"));
        assertTrue(server.requests.get(0).contains("\"username\":\"near\""));
        assertEquals("renewed", label(0));
        assertEquals("old", label(1));
    }

    @Test
    public void aProfileWithTwoExpiringCertificatesDoesNotStopTheRenewalOfTheNextOne() throws Exception {
        runJob(profile("two", 10, 20), profile("next", 10));
        assertEquals("renewed", label(0));
        assertEquals("renewed", label(1));
    }
}
