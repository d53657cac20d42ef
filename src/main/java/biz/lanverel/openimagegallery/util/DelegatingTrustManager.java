/*
 * Checks TLS certificate chains by handing them to the X509 trust managers of the platform's
 * default TrustManagerFactory, which are collected once in the constructor. For server checks it
 * first reorders the chain in place so that each certificate is followed by its issuer. It then
 * cuts off the part that does not link and drops an expired self-signed certificate at the end,
 * and passes the kept prefix to each delegate in turn. getAcceptedIssuers merges the issuer lists
 * of all delegates.
 */
package biz.lanverel.openimagegallery.util;

import biz.lanverel.openimagegallery.cache.RemoteCache;

import com.crashlytics.android.Crashlytics;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DelegatingTrustManager implements X509TrustManager {

    static final String TAG = RemoteCache.class.getSimpleName();
    /**
     * Filled once by the constructor, in the factory's order; if the factory cannot be created,
     * the error is logged and the list stays empty.
     */
    private ArrayList<X509TrustManager> trustManagers = new ArrayList<>();

    protected DelegatingTrustManager()
    {
        try {
            final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted CA
            // certificates.
            original.init((KeyStore) null);
            for(TrustManager tm : original.getTrustManagers()){
                if(tm instanceof X509TrustManager){
                    trustManagers.add((X509TrustManager)tm);
                }
            }
        }catch (NoSuchAlgorithmException | KeyStoreException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Each delegate must accept the chain; the first failure is logged and rethrown, so later
        // delegates are not asked.
        for(X509TrustManager trustManager: trustManagers){
            try{
                trustManager.checkClientTrusted(chain, authType);
            }
            catch (CertificateException e) {
                Crashlytics.logException(e);
                throw e;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A chain of one certificate is used as is; a longer one is reordered in the caller's
        // array and then trimmed.
        int last = chain.length;
        if (last > 1) {
            last = this.sortCertChain(chain);
            last = this.orderCertChain(chain, last);
        }
        // Copies only the kept prefix, so certificates past the cut never reach the delegates.
        X509Certificate[] res = new X509Certificate[last];

        for (int i = 0; i < last; i++) {
            res[i] = chain[i];
        }

        for(X509TrustManager trustManager: trustManagers){
            trustManager.checkServerTrusted(res, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The set keeps one copy of an issuer that several delegates report.
        HashSet<X509Certificate> set = new HashSet();

        for (X509TrustManager trustManager : trustManagers) {
            for (X509Certificate x509Certificate : trustManager.getAcceptedIssuers()) {
                set.add(x509Certificate);
            }
        }

        return set.toArray(new X509Certificate[set.size()]);
    }

    // Moves each certificate's issuer right behind it; returns the length of the linked part of the chain.
    private int sortCertChain(X509Certificate[] chain) {
        // Example: [leaf, root, intermediate], where the leaf's issuer is the intermediate. At i=0
        // the issuer is found at j=2, which is swapped into slot 1, giving [leaf, intermediate,
        // root]. At i=1 it is found at j=2, so there is no swap. At i=2 no later entry is left, so
        // the loop breaks and the method returns 3.
        int i;
        for (i = 0; i < chain.length; ++i) {
            int j;
            for (j = i + 1; (j < chain.length)
                    && !chain[i].getIssuerDN().equals(
                    chain[j].getSubjectDN()); ++j);
            // No matching issuer follows position i, so the linked part ends at i and anything
            // after it is left out.
            if (j >= chain.length)
                break;
            if (j != i + 1) {
                X509Certificate c = chain[j];
                chain[j] = chain[i + 1];
                chain[i + 1] = c;
            }
        }
        return i + 1;
    }

    // Drops an expired self-signed certificate from the end of the chain; returns the remaining length.
    private int orderCertChain(X509Certificate[] chain, int top) {
        // Example: in [leaf, intermediate, root], where the root names itself as issuer and is
        // past its notAfter date, top goes from 3 to 2.
        X509Certificate last = chain[top - 1];
        Date now = new Date();
        if ((last.getSubjectDN().equals(last.getIssuerDN()))
                && (now.after(last.getNotAfter())))
            top = top - 1;
        return top;
    }
}
