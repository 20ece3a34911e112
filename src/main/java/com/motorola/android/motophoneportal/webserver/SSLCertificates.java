package com.motorola.android.motophoneportal.webserver;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.motorola.android.motophoneportal.utility.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/*
 * This class fills two keystores, one for the server and one for the root
 * certificate authority. The server certificate is signed by the root
 * certificate.
 */
public class SSLCertificates {

   static final String TAG = "SSLCertificates";

   static final String PROVIDER = "BC";
   static final String KEY_ALGORITHM = "RSA";
   static final String SIGNATURE_ALGORITHM = "SHA1WithRSAEncryption";

   static final String TYPE_BKS = "BKS"; // BouncyCastle KeyStore.
   static final String TYPE_PKCS12 = "PKCS12";

   final static String ROOT_CRT_ALIAS = "Motorola SSL CA";
   final static String SERVER_CRT_ALIAS = "MotoPhonePortal";

   final static int INCLUDE_CA_CERTIFICATE = 1;
   final static int INCLUDE_SIGNED_KEY = 2;

   static X509V1CertificateGenerator v1CertGen = new X509V1CertificateGenerator();
   static X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
   static String mCA_DN = "C=US, O=Motorola Inc, OU=Mobile Devices, CN=Motorola SSL CA";
   static PrivateKey mCAPrivKey = null;


   /**
    * This generates a self-signed root certificate for the CA.
    */
   public static Certificate createRootCertificate(PublicKey pubKey,
      PrivateKey privKey, BigInteger serialNumber, int goodForDaysPast,
      int goodForDaysFuture) throws Exception {
      v1CertGen.reset();
      v1CertGen.setSerialNumber(serialNumber);
      v1CertGen.setIssuerDN(new X509Principal(mCA_DN));
      v1CertGen.setNotBefore(new Date(System.currentTimeMillis()
         - ((long) goodForDaysPast * 24 * 3600 * 1000)));
      v1CertGen.setNotAfter(new Date(System.currentTimeMillis()
         + ((long) goodForDaysFuture * 24 * 3600 * 1000)));
      v1CertGen.setSubjectDN(new X509Principal(mCA_DN));
      v1CertGen.setPublicKey(pubKey);
      v1CertGen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);

      X509Certificate cert = v1CertGen.generateX509Certificate(privKey);

      // Check if the certificate is within its valid range.
      // Will throw an exception if not valid.
      cert.checkValidity(new Date());

      // Verify that this certificate was signed using the private key that
      // corresponds to
      // the specified public key. Throws an exception if the verification
      // fails.
      cert.verify(pubKey);

      return cert;
   }



   /**
    * This generates a server certificate signed by the root certificate.
    */
   public static Certificate createCert(PublicKey pubKey, PrivateKey caPrivKey,
      BigInteger serialNumber, X509Certificate caCert, InetAddress addr,
      int goodForDaysPast, int goodForDaysFuture) throws Exception {

      StringBuilder b = new StringBuilder();
      b.append("C=US, O=Motorola Inc, OU=Mobile Devices, CN=");
      b.append(addr.getHostAddress());
      String serverCN = b.toString();

      // The subject CN carries the server IP address.
      v3CertGen.reset();
      v3CertGen.setSerialNumber(serialNumber);
      v3CertGen.setIssuerDN(new X509Principal(mCA_DN));
      v3CertGen.setNotBefore(new Date(System.currentTimeMillis()
         - ((long) goodForDaysPast * 24 * 3600 * 1000)));
      v3CertGen.setNotAfter(new Date(System.currentTimeMillis()
         + ((long) goodForDaysFuture * 24 * 3600 * 1000)));
      v3CertGen.setSubjectDN(new X509Principal(serverCN));
      v3CertGen.setPublicKey(pubKey);
      v3CertGen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
      v3CertGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(java.security.MessageDigest.getInstance("SHA-1").digest(
         SubjectPublicKeyInfo.getInstance(pubKey.getEncoded()).getPublicKeyData().getBytes())));
      v3CertGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert.getPublicKey()));
      X509Certificate cert = v3CertGen.generateX509Certificate(caPrivKey);

      cert.checkValidity(new Date());

      // Verify that this certificate was signed using the private key that
      // corresponds to the specified public key. Throws an exception if the
      // verification fails.
      cert.verify(caCert.getPublicKey());

      return cert;
   }



   /**
    * This functions creates a server keystore.
    */
   static void createServerKeystore(KeyStore keystore, InetAddress addr,
      char[] keystorePassword, char[] certificatePassword, int goodForDaysPast,
      int goodForDaysFuture, Certificate rootCA) throws Exception {

      KeyPair serverKey = null;
      // Uniquely identify MPP running on this device using the imei and device
      // IP address
      TelephonyManager tm = (TelephonyManager) Server.mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
      BigInteger serialNumber = BigInteger.valueOf(Long.valueOf(tm.getDeviceId())
         + Math.abs(addr.hashCode()));

      try {
         // Generate the Server keypair and private key for the CA.
         KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
         keyGen.initialize(2048);
         serverKey = keyGen.generateKeyPair();

         if (mCAPrivKey == null) {
            generateCAPrivateKey();
         }
      } catch (Exception e) {
         Log.e(TAG, "Failed to create SSL keys");
      }

      // Create & Load our server keyStore
      keystore.load(null, keystorePassword);

      Certificate chain[] = new Certificate[2];
      chain[1] = rootCA;
      // Generate our server certificate that is signed by the CA
      chain[0] = createCert(serverKey.getPublic(), mCAPrivKey, serialNumber,
         (X509Certificate) rootCA, addr, goodForDaysPast, goodForDaysFuture);

      // Add the server private key and certificate entry to our keystore.
      keystore.setKeyEntry(SERVER_CRT_ALIAS, serverKey.getPrivate(),
         certificatePassword, chain);
   }



   /**
    * This functions creates the CA root certificate.
    */
   static void createRootKeystore(KeyStore keystore, char[] keystorePassword,
      int goodForDaysPast, int goodForDaysFuture) throws Exception {

      // The CA always uses the same fixed public/private key
      BigInteger rootSSLPublicModulus = new BigInteger(
         "b259d2d6e627a768c94be36164c2d9fc79d97aab9253140e5bf17751197731d6f7540d2509e7b9ffee0a70a6e26d56e92d2edd7f85aba85600b69089f35f6bdbf3c298e05842535d9f064e6b0391cb7d306e0a2d20c4dfb4e7b49a9640bdea26c10ad69c3f05007ce2513cee44cfe01998e62b6c3637d3fc0391079b26ee36d5",
         16);
      BigInteger rootSSLPublicExp = new BigInteger("11", 16);
      RSAPublicKeySpec caPubKeySpec = new RSAPublicKeySpec(rootSSLPublicModulus, rootSSLPublicExp);
      PublicKey caPubKey = null;
      BigInteger serialNumber = BigInteger.valueOf(0x2);

      try {
         KeyFactory fact = KeyFactory.getInstance(KEY_ALGORITHM, PROVIDER);
         caPubKey = fact.generatePublic(caPubKeySpec);

         if (mCAPrivKey == null) {
            generateCAPrivateKey();
         }
      } catch (Exception e) {
         Log.e(TAG, "Failed to create SSL keys");
      }

      // Create & Load the keyStore
      keystore.load(null, keystorePassword);

      // Generate a root certificate for the CA.
      Certificate caCert = createRootCertificate(caPubKey, mCAPrivKey,
         serialNumber, goodForDaysPast, goodForDaysFuture);

      // Add this CA to our certificate key store.
      keystore.setCertificateEntry(ROOT_CRT_ALIAS, caCert);
   }



   /**
    * This function builds the certificate authority private key from fixed
    * RSA CRT parameters and stores it in mCAPrivKey.
    */
   private static void generateCAPrivateKey() {
      BigInteger rootSSLPrivateModulus = new BigInteger(
         "b259d2d6e627a768c94be36164c2d9fc79d97aab9253140e5bf17751197731d6f7540d2509e7b9ffee0a70a6e26d56e92d2edd7f85aba85600b69089f35f6bdbf3c298e05842535d9f064e6b0391cb7d306e0a2d20c4dfb4e7b49a9640bdea26c10ad69c3f05007ce2513cee44cfe01998e62b6c3637d3fc0391079b26ee36d5",
         16);
      BigInteger rootSSLPublicExp = new BigInteger("11", 16);
      BigInteger rootSSLPrivateExp = new BigInteger(
         "92e08f83cc9920746989ca5034dcb384a094fb9c5a6288fcc4304424ab8f56388f72652d8fafc65a4b9020896f2cde297080f2a540e7b7ce5af0b3446e1258d1dd7f245cf54124b4c6e17da21b90a0ebd22605e6f45c9f136d7a13eaac1c0f7487de8bd6d924972408ebb58af71e76fd7b012a8d0e165f3ae2e5077a8648e619",
         16);

      BigInteger rootSSLPrivatePrime1 = new BigInteger(
         "f75e80839b9b9379f1cf1128f321639757dba514642c206bbbd99f9a4846208b3e93fbbe5e0527cc59b1d4b929d9555853004c7c8b30ee6a213c3d1bb7415d03",
         16);
      BigInteger rootSSLPrivatePrime2 = new BigInteger(
         "b892d9ebdbfc37e397256dd8a5d3123534d1f03726284743ddc6be3a709edb696fc40c7d902ed804c6eee730eee3d5b20bf6bd8d87a296813c87d3b3cc9d7947",
         16);

      BigInteger rootSSLPrivateExp1 = new BigInteger(
         "1d1a2d3ca8e52068b3094d501c9a842fec37f54db16e9a67070a8b3f53cc03d4257ad252a1a640eadd603724d7bf3737914b544ae332eedf4f34436cac25ceb5",
         16);
      BigInteger rootSSLPrivateExp2 = new BigInteger(
         "6c929e4e81672fef49d9c825163fec97c4b7ba7acb26c0824638ac22605d7201c94625770984f78a56e6e25904fe7db407099cad9b14588841b94f5ab498dded",
         16);
      BigInteger rootSSLPrivateCoef = new BigInteger(
         "dae7651ee69ad1d081ec5e7188ae126f6004ff39556bde90e0b870962fa7b926d070686d8244fe5a9aa709a95686a104614834b0ada4b10f53197a5cb4c97339",
         16);

      RSAPrivateCrtKeySpec caPrivKeySpec = new RSAPrivateCrtKeySpec(rootSSLPrivateModulus,
         rootSSLPublicExp, rootSSLPrivateExp, rootSSLPrivatePrime1, rootSSLPrivatePrime2,
         rootSSLPrivateExp1, rootSSLPrivateExp2, rootSSLPrivateCoef);

      try {
         KeyFactory fact = KeyFactory.getInstance(KEY_ALGORITHM, PROVIDER);
         mCAPrivKey = fact.generatePrivate(caPrivKeySpec);
      } catch (Exception e) {
         Log.e(TAG, "Failed to create SSL Private key");
      }
   }
}
