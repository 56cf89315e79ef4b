/*
 * Keys live only in the static KEYS map for the life of the test process, while the device
 * keystore keeps them in its own storage across app runs.
 */
package phone;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's AndroidKeyStore, a device part that these machines lack: a JCA provider with what
 * MobileClockPlugin calls. Its RSA generator makes a real key pair of the spec's size under the spec's alias, kept for
 * the life of the process as the device keeps it; its KeyStore reads them back.
 */
public final class AndroidKeyStore extends Provider {
  static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();
  public AndroidKeyStore() { super("AndroidKeyStore", "1.0", "phone keystore stand-in"); put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyPairGenerator.RSA", Generator.class.getName()); }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;
    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    /**
     * Only the spec's alias and size are used, and the private key is an ordinary exportable one;
     * the device applies the spec's purposes and digests and keeps private keys unexportable.
     */
    @Override public KeyPair generateKeyPair() { try { KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign"); rsa.initialize(spec.getKeySize()); KeyPair pair = rsa.generateKeyPair(); KEYS.put(spec.getKeystoreAlias(), pair); return pair; } catch (GeneralSecurityException e) { throw new ProviderException(e); } }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivate() : null; }
    @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = KEYS.get(alias); return pair == null ? null : new Certificate("X.509") {
      @Override public PublicKey getPublicKey() { return pair.getPublic(); }
      @Override public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
      @Override public void verify(PublicKey key) {} @Override public void verify(PublicKey key, String sigProvider) {}
      @Override public String toString() { return "phone key " + alias; } }; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return KEYS.containsKey(alias) ? new Certificate[] {engineGetCertificate(alias)} : null; }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
