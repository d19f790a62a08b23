/*
 * Builds and runs HTTP calls to the institution's API. When the context starts, two @Bean methods
 * run: one installs delegating certificate and hostname checks for every HttpsURLConnection, and
 * the other exposes a RestTemplate whose Apache client can go through an authenticating proxy.
 * executeRestCall and getResponseString form a separate HttpURLConnection path: the first sends a
 * request and returns the connection, and the second reads its body. getReqUrl and getReqHeaders
 * build the request URL and the X-Auth headers.
 */
package com.dorraro.service;

import com.microsoft.alm.secret.Credential;
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore;
import com.dorraro.utility.CgwFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class RestCallerService {

    private static final Logger LOGGER = Logger.getLogger(RestCallerService.class);

    /**
     * These two properties have no default, so the context fails to start if either is missing.
     * institution is both substituted into the URL and sent as a header.
     */
    @Value("${cgw.run.institution}")
    String institution;

    @Value("${cgw.api.url}")
    String apiUrl;

    /**
     * The proxy properties default to the empty string, not null, so the StringUtils.isEmpty
     * checks below treat an unset property as absent.
     */
    @Value("${cgw.http.proxyHost:}")
    String proxyHost;

    @Value("${cgw.http.proxyPort:}")
    String proxyPort;

    @Value("${cgw.http.proxyUser:}")
    String proxyUser;

    @Value("${cgw.http.proxyPassword:}")
    String proxyPassword;

    /**
     * Despite its name, this bean keeps certificate and hostname checks on by delegating them to
     * the JVM defaults. Because it is a bean, Spring runs it while the context starts. The Boolean
     * it returns has no other use here.
     */
    @Bean
    public Boolean disableSSLValidation() throws Exception {
        // Create a trust manager that validates certificate chains against the default trust store
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        TrustManager[] trustManagers = new TrustManager[]{
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return defaultTrustManager.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                        defaultTrustManager.checkClientTrusted(certs, authType);
                    }

                    @Override
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                        defaultTrustManager.checkServerTrusted(certs, authType);
                    }
                }
        };

        // Install the validating trust manager
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, null);
        // This sets a static default, so it applies to every HttpsURLConnection opened afterwards
        // in any thread, including those opened by executeRestCall.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        // Create a host name verifier that checks the name against the server certificate
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return new DefaultHostnameVerifier().verify(hostname, session);
            }
        };

        // Install the checking host verifier
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        return true;
    }

    /**
     * Looks up proxy credentials in order. First it uses the proxyUser and proxyPassword
     * properties when both are set. Otherwise, on Windows, it reads the credential store entry
     * whose target is "host:port", for example "proxy1:8080" for host proxy1 and port 8080. Null
     * means nothing was found, and buildRequestFactory then sets up no proxy.
     */
    public UsernamePasswordCredentials buildUsernamePasswordCredentials() {
        if (!StringUtils.isEmpty(proxyUser) && !StringUtils.isEmpty(proxyPassword)) {
            return new UsernamePasswordCredentials(proxyUser, proxyPassword);
        } else if (CgwFileUtils.isWindows() && !StringUtils.isEmpty(proxyHost) && !StringUtils.isEmpty(proxyPort)) {
            CredManagerBackedCredentialStore store =
                    new CredManagerBackedCredentialStore();
            Credential cred = store.get(proxyHost + ":" + proxyPort);
            if (cred != null && !StringUtils.isEmpty(cred.Username) && !StringUtils.isEmpty(cred.Password)) {
                // Non-printable characters, such as a trailing control character, are stripped
                // from the stored password before it is used.
                return new UsernamePasswordCredentials(cred.Username, cred.Password.replaceAll("\\P{Print}", ""));
            }
        }
        return null;
    }

    /**
     * Builds the Apache client behind the RestTemplate. useSystemProperties lets JVM network and
     * SSL system properties apply. The explicit proxy and its credentials are added only when the
     * host, the port and the credentials are all present.
     */
    private HttpComponentsClientHttpRequestFactory
    buildRequestFactory() {

        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();

        clientBuilder.useSystemProperties();
        clientBuilder.setSSLHostnameVerifier(new DefaultHostnameVerifier());

        if (!StringUtils.isEmpty(proxyPort) && !StringUtils.isEmpty(proxyHost)) {
            // A non-numeric proxyPort throws NumberFormatException here, which makes creation of
            // the restTemplate bean fail.
            int proxyPortNum = Integer.parseInt(proxyPort);
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            UsernamePasswordCredentials usernamePasswordCredentials = buildUsernamePasswordCredentials();

            if (usernamePasswordCredentials != null) {
                // The credentials are scoped to the proxy host and port, so they are offered to
                // the proxy and not to target servers.
                credsProvider.setCredentials(
                        new AuthScope(proxyHost, proxyPortNum),
                        usernamePasswordCredentials);
                clientBuilder.setProxy(new HttpHost(proxyHost, proxyPortNum));
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
                clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }

        }
        CloseableHttpClient client = clientBuilder.build();
        factory.setHttpClient(client);
        return factory;
    }

    @Bean
    public RestTemplate restTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(buildRequestFactory());
        return restTemplate;
    }

    /**
     * Uses a raw HttpURLConnection, which relies on the defaults set by disableSSLValidation
     * rather than on the RestTemplate's client. Every entry of requestHeader becomes a request
     * header, so the map must not be null. On 200 the connection comes back still open for
     * getResponseString. On 400, or on any other status with an error body, that body is thrown in
     * a RuntimeException. Any other status comes back disconnected.
     */
    public HttpURLConnection executeRestCall(String requestType, String completeUrl, HashMap<String, String> requestHeader, JSONObject requestData) throws IOException {

        String responseJson = "";
        LOGGER.debug("Trying to hit URL: " + completeUrl);

        try {

            URL url = new URL(completeUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod(requestType);
            for (String key : requestHeader.keySet()) {
                conn.setRequestProperty(key, requestHeader.get(key));
            }

            // The body is written only when the Content-Type entry is exactly "application/json".
            // If data is sent but that entry is missing, get returns null and the equals call
            // throws NullPointerException, so callers sending data must set the header.
            if (requestData != null && requestHeader.get("Content-Type").equals("application/json")) {
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                osw.write(requestData.toJSONString());
                osw.flush();
                osw.close();
            }

            // getResponseCode sends the request if it has not been sent yet and caches the status,
            // so the repeated calls below do not resend it.
            if (conn.getResponseCode() == HttpStatus.BAD_REQUEST.value() && conn.getErrorStream() != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
                String error = "";
                while ((error = br.readLine()) != null) {
                    // Error lines are joined with no separator, so a body with the lines "a" and
                    // "b" appears as "ab" in the exception message.
                    responseJson += error;
                }
                LOGGER.debug("ERROR : 400 : BAD REQUEST");
                throw new RuntimeException("Bad request : " + responseJson);
            } else if ((conn.getResponseCode() != HttpStatus.OK.value()) && conn.getErrorStream() != null) {

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        (conn.getErrorStream())));
                String error = "";
                while ((error = br.readLine()) != null) {
                    responseJson += error;
                }
                LOGGER.debug("ERROR :" + conn.getResponseCode() + ":" + conn.getResponseMessage());
                throw new RuntimeException("Failed : HTTP error code : " + responseJson);
            }

            if (conn.getResponseCode() == HttpStatus.OK.value()) {
                return conn;
            }
            conn.disconnect();
            return conn;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads the whole success body and appends "\n" after every line, so the lines "a" and "b"
     * give "a\nb\n" and an empty body gives "". getInputStream throws IOException for error
     * statuses, so this suits connections that executeRestCall returned for 200.
     */
    public String getResponseString(HttpURLConnection conn) throws IOException {

        BufferedReader cbr = new BufferedReader(new InputStreamReader((conn.getInputStream())));
        StringBuilder respSB = new StringBuilder();
        String respLine;
        while ((respLine = cbr.readLine()) != null) {
            respSB.append(respLine + "\n");
        }
        cbr.close();
        return respSB.toString();
    }

    public String getReqUrl(String urlPath) {
        String url = apiUrl.replace("@INSTITUTION_NAME@", institution) + urlPath;
        LOGGER.info("API Url is : " + url);
        return url;
    }

    /**
     * A null or empty username, password or institution is left out rather than sent blank.
     * additionalHeaders are put last, so a key such as X-Auth-Key there replaces the one built
     * from password. Each header carries exactly one value.
     */
    public HttpHeaders getReqHeaders(String username, String password, HashMap<String, String> additionalHeaders) {
        HttpHeaders headers = new HttpHeaders();
        if (!StringUtils.isEmpty(username)) {
            headers.put("X-Auth-Email", Arrays.asList(username));
        }
        if (!StringUtils.isEmpty(password)) {
            headers.put("X-Auth-Key", Arrays.asList(password));
        }
        if (!StringUtils.isEmpty(institution)) {
            headers.put("X-Auth-Institution", Arrays.asList(institution));
        }
        if (additionalHeaders != null) {
            for (String key : additionalHeaders.keySet()) {
                headers.put(key, Arrays.asList(additionalHeaders.get(key)));
            }
        }
        return headers;
    }
}
