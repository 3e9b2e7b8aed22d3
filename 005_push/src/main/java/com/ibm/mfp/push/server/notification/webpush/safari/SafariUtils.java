/*
 * Builds a detached PKCS#7 (CMS) signature with BouncyCastle classes that are reached only by
 * reflection through a class loader from BouncyCastleReflectionUtil. initClasses resolves those
 * classes and methods once and caches them in static fields. getPkcs7Signature calls initClasses
 * first whenever areClassesLoaded is false, and no cached handle may be used before that lookup
 * succeeds. It then opens the PKCS#12 blob, picks a key alias and a certificate alias, and drives
 * the signer, digest and signer-info builders. Finally it adds the key's chain and the
 * intermediate certificate to the generator and returns the encoded signed data.
 */
package com.ibm.mfp.push.server.notification.webpush.safari;

import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.webpush.library.BouncyCastleReflectionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SafariUtils {

    /**
     * Name shared by the two builders' build methods that take arguments
     * (JcaContentSignerBuilder.build(PrivateKey) and
     * JcaSignerInfoGeneratorBuilder.build(ContentSigner, X509Certificate)); the no-argument digest
     * build is looked up with a literal.
     */
    private static final String METHOD_NAME_BUILD = "build";
    /**
     * Every BouncyCastle class is resolved through this loader, including the provider registered
     * inside getPkcs7Signature. Classes therefore come from this loader rather than the
     * application class path.
     */
    private static URLClassLoader urlClassLoader;
    /**
     * This field and the Class and Method handles below stay null until initClasses completes, and
     * getPkcs7Signature reads them without further checks.
     */
    private static Class<?> jcaCertStoreClass ;
    private static Class<?> jcaContentSignerBuilderClass ;
    private static Class<?> cmsSignedDataGeneratorClass ;
    private static Method setProviderJcaContentMethod;
    private static Method buildJcaContentMethod;
    private static Class<?> jcaDigestCalculatorProviderBuilderClass;
    private static Method setProviderjcaDigestMethod;
    private static Method buildJcaDigestMethod;
    private static Class<?> jcaSignerInfoGeneratorBuilderClass ;
    private static Class<?> digestCalProviderClass ;
    private static Class<?> contentSignerClass ;
    private static Method buildJcaSignerMethod;
    private static Class<?> certStoreClass;
    private static Method addCertificateMethod ;
    private static Class<?> cmsProcessableByteArrayClass;
    private static Class<?> cmsTypedDataClass;
    private static Method generateMethod;
    private static Class<?> cmsSignedDataClass;
    private static Method getEncodedMethod;
    /**
     * These two exception types are used only to decide whether an InvocationTargetException is
     * logged before it is rethrown.
     */
    private static Class<?> cmsExceptionClass;
    private static Class<?> operatorCreationExceptionClass		;
    private static Class<?> signerInfoGeneratorClass;
    private static Method addSignerInfoGeneratorMethod;

    private static final PushWorksLogger LOG = new PushWorksLogger(SafariUtils.class,
            BaseLogger.MessagesBundles.CORE);


    /**
     * Set to true only as the last step of a successful lookup. A failure partway leaves it false,
     * so the next signing call repeats the whole lookup.
     */
    private static boolean areClassesLoaded = false;
    /**
     * Resolves every class and method handle in one pass. It returns false, after logging, on the
     * first exception of any kind, and true once all lookups succeed.
     */
    private static boolean initClasses() {
        String sourceMethod = "initClasses";

        try{
            urlClassLoader = BouncyCastleReflectionUtil.getBcUrlClassLoader();

            Thread.sleep(2 * 1000);

            // The initialize argument is true, so each class is loaded and initialized by
            // urlClassLoader.
            jcaCertStoreClass = Class.forName("org.bouncycastle.cert.jcajce.JcaCertStore", true, urlClassLoader );

            jcaContentSignerBuilderClass = Class.forName("org.bouncycastle.operator.jcajce.JcaContentSignerBuilder", true, urlClassLoader );
            // setProvider returns the builder, and getPkcs7Signature reassigns its result before
            // calling build.
            setProviderJcaContentMethod = jcaContentSignerBuilderClass.getMethod("setProvider", String.class );
            buildJcaContentMethod = jcaContentSignerBuilderClass.getMethod(METHOD_NAME_BUILD, PrivateKey.class );

            cmsSignedDataGeneratorClass = Class.forName("org.bouncycastle.cms.CMSSignedDataGenerator", true, urlClassLoader );
            jcaDigestCalculatorProviderBuilderClass = Class.forName("org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder", true, urlClassLoader );
            setProviderjcaDigestMethod = jcaDigestCalculatorProviderBuilderClass.getMethod("setProvider", String.class );
            buildJcaDigestMethod = jcaDigestCalculatorProviderBuilderClass.getMethod("build" );
            jcaSignerInfoGeneratorBuilderClass = Class.forName("org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder", true, urlClassLoader );
            digestCalProviderClass = Class.forName("org.bouncycastle.operator.DigestCalculatorProvider", true, urlClassLoader );
            contentSignerClass = Class.forName("org.bouncycastle.operator.ContentSigner", true, urlClassLoader );
            buildJcaSignerMethod = jcaSignerInfoGeneratorBuilderClass.getMethod(METHOD_NAME_BUILD, contentSignerClass, X509Certificate.class );
            certStoreClass = Class.forName("org.bouncycastle.util.Store", true, urlClassLoader );
            // addCertificates and addSignerInfoGenerator are looked up on the generator's
            // superclass. Invoking them later on a CMSSignedDataGenerator instance works because
            // that class inherits them.
            addCertificateMethod = cmsSignedDataGeneratorClass.getSuperclass().getMethod("addCertificates", certStoreClass );

            signerInfoGeneratorClass = Class.forName("org.bouncycastle.cms.SignerInfoGenerator", true, urlClassLoader );
            addSignerInfoGeneratorMethod = cmsSignedDataGeneratorClass.getSuperclass().getMethod("addSignerInfoGenerator",signerInfoGeneratorClass );


            cmsTypedDataClass  = Class.forName("org.bouncycastle.cms.CMSTypedData", true, urlClassLoader );
            // generate takes the typed content plus an encapsulate flag. The call below passes
            // false, so the content is left out and the signature is detached.
            generateMethod = cmsSignedDataGeneratorClass.getMethod("generate", cmsTypedDataClass, boolean.class );
            cmsProcessableByteArrayClass =	Class.forName("org.bouncycastle.cms.CMSProcessableByteArray", true, urlClassLoader );
            cmsSignedDataClass = Class.forName("org.bouncycastle.cms.CMSSignedData", true, urlClassLoader );
            getEncodedMethod = cmsSignedDataClass.getMethod("getEncoded" );

            cmsExceptionClass = Class.forName("org.bouncycastle.cms.CMSException", true, urlClassLoader );
            operatorCreationExceptionClass = Class.forName("org.bouncycastle.operator.OperatorCreationException", true, urlClassLoader );

            areClassesLoaded = true;
        } catch (Exception e) {
            LOG.error(e, sourceMethod, "Failed to load classes...");
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Generates a detached PKCS#7 signature over the given content,
     * using the key and certificate chain from the push certificate.
     * @param p12CertInBytes the blob of push certificate.
     * @param password password for the push certificate.
     * @param contentToSign the data to be signed.
     * @param intermediateCert the Apple intermediate certificate.
     * @return the encoded signature, or null if the classes could not be loaded or no key entry was found.
     * @throws PushWorksException
     */
    public static byte[] getPkcs7Signature(byte[] p12CertInBytes, String password, byte[] contentToSign, InputStream intermediateCert) {
        final String sourceMethod = "getPkcs7Signature";
        // Lazy one-time initialization. If loading fails, the caller gets null instead of an
        // exception.
        if(!areClassesLoaded) {
            boolean result = initClasses();
            if(!result)
            {
                LOG.debug(sourceMethod, "Failed to load classes...");
                return null;
            }
        }

        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            LOG.debug(sourceMethod, "The key store provider is " + keystore.getProvider().getName());
            // The same password unlocks both the store and, further down, the private key.
            keystore.load(new ByteArrayInputStream(p12CertInBytes), password.toCharArray());


            Enumeration<String> e = keystore.aliases();
            String certalias = null;
            String keyalias = null;
            // The loop keeps the latest key alias and the latest certificate alias, and stops as
            // soon as both are known. For example, aliases "k" (key entry) then "c" (certificate
            // entry) give keyalias "k" and certalias "c", then the loop breaks.
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                if (keystore.isKeyEntry(alias)) {
                    keyalias = alias;
                }
                else if (keystore.isCertificateEntry(alias)) {
                    certalias = alias;
                }
                if (certalias!=null && keyalias!=null) break;
            }
            // When the store has no certificate entry and the provider is SunJSSE, the key alias
            // is reused. The signer certificate then comes from the key entry itself.
            if( certalias==null && "SunJSSE".equals(keystore.getProvider().getName()) ) {
                certalias = keyalias;
            }


            Certificate cert = null;
            List<Certificate> certlist;
            Key privateKey;
            // This constructor is reused twice: once for the key's chain and once for the
            // intermediate certificate.
            Constructor<?> jcaCertStore = jcaCertStoreClass.getConstructor(Collection.class);

            if (certalias != null) cert = keystore.getCertificate(certalias);
            // Without a key entry, all signing is skipped and the method falls through to return
            // null.
            if (keyalias != null) {
                Certificate[] certchain = keystore.getCertificateChain(keyalias);
                certlist = Arrays.asList(certchain);
                LOG.debug(sourceMethod, "Certificate list - " + certlist);
                privateKey = keystore.getKey(keyalias, password.toCharArray());

                // Registers the BouncyCastle provider loaded through urlClassLoader, so the "BC"
                // provider name passed to both builders resolves. Security.addProvider has no
                // effect if a provider with that name is already installed.
                Security.addProvider(  (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider", true, urlClassLoader        ).newInstance());

                Constructor<?> jcaContentSignerBuilder = jcaContentSignerBuilderClass.getConstructor(String.class);
                // Signature algorithm is RSA over SHA-1.
                Object contentSignerBuilder = jcaContentSignerBuilder.newInstance("SHA1withRSA");

                contentSignerBuilder = setProviderJcaContentMethod.invoke(contentSignerBuilder, "BC");
                Object signer = buildJcaContentMethod.invoke(contentSignerBuilder, (PrivateKey) privateKey);


                Constructor<?> cmsSignedDataGenerator = cmsSignedDataGeneratorClass.getConstructor();
                Object generator = cmsSignedDataGenerator.newInstance();

                Constructor<?> jcaDigestCalculatorProviderBuilder = jcaDigestCalculatorProviderBuilderClass.getConstructor();
                Object jcaDigestCalProvBuilder = jcaDigestCalculatorProviderBuilder.newInstance();
                jcaDigestCalProvBuilder = setProviderjcaDigestMethod.invoke(jcaDigestCalProvBuilder, "BC");
                Object digestCalculatorProvider = buildJcaDigestMethod.invoke(jcaDigestCalProvBuilder);


                Constructor<?> jcaSignerInfoGeneratorBuilder = jcaSignerInfoGeneratorBuilderClass.getConstructor(digestCalProviderClass);
                Object jcaSignerGen = jcaSignerInfoGeneratorBuilder.newInstance(digestCalculatorProvider);
                // The signer info ties the content signer to the signer certificate; digests come
                // from the BC digest calculator provider.
                Object signerInfoGenerator = buildJcaSignerMethod.invoke(jcaSignerGen, signer, (X509Certificate) cert);


                Object certstore = jcaCertStore.newInstance(certlist);


                // The generator receives the signer first, then the key's chain, then the
                // intermediate certificate as a separate store.
                addSignerInfoGeneratorMethod.invoke(generator, signerInfoGenerator);

                addCertificateMethod.invoke(generator, certstore);

                // Append Apple Intermediate Certificate
                LOG.debug(sourceMethod, "Adding the intermidiate certificate");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The intermediate certificate is parsed from the supplied stream as one X.509
                // certificate.
                X509Certificate appleCert = (X509Certificate)cf.generateCertificate(intermediateCert);
                Object jcaCertStoreApple = jcaCertStore.newInstance(Collections.singleton(appleCert));
                addCertificateMethod.invoke(generator, jcaCertStoreApple);

                Constructor<?> cmsProcessableByteArray = cmsProcessableByteArrayClass.getConstructor(byte[].class);
                Object cmsdata = cmsProcessableByteArray.newInstance(contentToSign);

                // With encapsulate set to false, the result carries only signatures and
                // certificates, not contentToSign itself.
                Object signeddata = generateMethod.invoke(generator, cmsdata, false);

                // getEncoded serializes the signed-data structure to bytes.
                return (byte [])getEncodedMethod.invoke(signeddata);
            }
        } catch (KeyStoreException | IOException | CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException ex) {
            LOG.error(ex, sourceMethod, "logger.safariSignatureError");
            throw new PushWorksException(sourceMethod, ex);
        } catch (InvocationTargetException e) {
            // Reflective calls wrap BouncyCastle failures. CMS and operator-creation causes are
            // logged before wrapping, and other causes are wrapped without a log entry.
            if( (cmsExceptionClass.isInstance(e.getCause())) || operatorCreationExceptionClass.isInstance(e.getCause())) {
                LOG.error(e, sourceMethod, "logger.safariSignatureError");
                throw new PushWorksException(sourceMethod, e);
            }
            throw new PushWorksException(sourceMethod, e);
        } catch (IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            throw new PushWorksException(sourceMethod, e);
        }
        // Reached only when the store held no key entry.
        return null;
    }

}
