/*
 * Starts the application context with the run destination set to SAMBA under target/samba and with
 * proxy credentials configured, then uploads one run folder through the service. It checks that
 * the destination folder is replaced rather than merged, that the run's files arrive, and that the
 * upload sets the http.proxyUser property and a default Authenticator that returns the configured
 * login.
 */
package com.dorraro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorraro.commandLine.ApplicationCommandLine;
import com.dorraro.view.SequencerTask;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ApplicationCommandLine.class, properties = {"cgw.run.destination=SAMBA",
        "cgw.run.samba.path=target/samba", "cgw.http.proxyUser=proxyuser", "cgw.http.proxyPassword=proxypass"})
class SambaUploadTest {

    @Autowired
    SequncerService sequncerService;

    @Test
    void sambaDestinationReplacesTheRunFolderAndUploadSetsTheProxyLogin() throws Exception {
        File sambaRun = new File("target/samba/IonRun1");
        sambaRun.mkdirs();
        // This leftover file is written before the upload, so its absence afterwards shows the
        // destination folder was cleared first.
        Files.write(new File(sambaRun, "stale.txt").toPath(), "old".getBytes());
        sequncerService.uploadRunFolder("IonTorrent", null, null, null, UploadJobsTest.RUNS + "IonRun1", null, null,
                new SequencerTask());
        assertFalse(new File(sambaRun, "stale.txt").exists());
        for (String file : new String[] {"IonTorrent", "SampleSheet.csv", "barcodeList.txt", "done.txt",
                "Data/Intensities/BaseCalls/IonXpress_001_R_2026.fastq.gz", "Data/Intensities/BaseCalls/IonXpress_001_R_2026.vcf"}) {
            assertTrue(new File(sambaRun, file).isFile(), file);
        }
        // This asks the JVM-wide default Authenticator for a login; the host, port and scheme
        // passed here are arbitrary.
        PasswordAuthentication login = Authenticator.requestPasswordAuthentication("proxy", null, 8080, "http", "", "basic");
        assertEquals("proxyuser", login.getUserName());
        assertEquals("proxypass", new String(login.getPassword()));
        assertEquals("proxyuser", System.getProperty("http.proxyUser"));
        // Clearing the proxy properties and the default Authenticator keeps this JVM-wide state
        // from reaching other tests in the same JVM.
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
        Authenticator.setDefault(null);
    }
}
