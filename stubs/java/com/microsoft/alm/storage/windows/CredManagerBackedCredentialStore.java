/*
 * Stand-in for the Windows Credential Manager store of com.microsoft.alm:auth-secure-storage,
 * which is not served and needs Windows. Credentials are kept in a properties file named by the
 * system property "credentialStore.file": the line "<key>=<username>:<password>" stores one.
 */
package com.microsoft.alm.storage.windows;

import com.microsoft.alm.secret.Credential;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CredManagerBackedCredentialStore {

    private final Properties credentials = new Properties();

    public CredManagerBackedCredentialStore() {
        String file = System.getProperty("credentialStore.file");
        if (file == null) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            credentials.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read credential store " + file, e);
        }
    }

    public Credential get(String key) {
        String value = credentials.getProperty(key);
        if (value == null || value.indexOf(':') < 0) {
            return null;
        }
        int separator = value.indexOf(':');
        return new Credential(value.substring(0, separator), value.substring(separator + 1));
    }
}
