// Stand-in for the device's Android Keystore (the "AndroidKeyStore" security provider that Android
// installs in every app process): RSA keys are made in software and kept in memory for the process.
// This device has no StrongBox and no secure lock screen. Installed by AndroidKeyStoreInstaller.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /** The device's key entries by alias. */
  private final Map<String, KeyStore.PrivateKeyEntry> entries = new HashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Android Keystore stand-in (software keys)");
    putService(new Service(this, "KeyStore", NAME, SoftwareKeyStore.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new SoftwareKeyStore();
      }
    });
    putService(new Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGenerator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new RsaKeyPairGenerator();
      }
    });
  }

  /** Generates a key pair as a KeyGenParameterSpec asks and keeps it under the spec's alias. */
  final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("No StrongBox on this device");
      if (spec.isUserAuthenticationRequired()) {
        throw new IllegalStateException("Secure lock screen must be enabled to create keys requiring user authentication");
      }
      try {
        KeyPairGenerator software = KeyPairGenerator.getInstance("RSA");
        AlgorithmParameterSpec rsa = spec.getAlgorithmParameterSpec();
        if (rsa instanceof RSAKeyGenParameterSpec) {
          software.initialize(rsa);
        } else {
          software.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        }
        // Unlike Android's keystore, the private key is an ordinary software key: its encoded
        // bytes can be read. The spec's purposes, digests and paddings are not enforced when the
        // key is used.
        KeyPair pair = software.generateKeyPair();
        synchronized (entries) {
          entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(
              pair.getPrivate(), new Certificate[] {new PublicKeyCertificate(pair.getPublic())}));
        }
        return pair;
      } catch (java.security.GeneralSecurityException e) {
        throw new java.security.ProviderException(e);
      }
    }
  }

  /** The keystore view of the entries; like Android's, it needs no password to read an entry. */
  final class SoftwareKeyStore extends KeyStoreSpi {
    /**
     * Any stream and password are ignored here, whereas Android's keystore accepts only a null
     * stream.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public boolean engineContainsAlias(String alias) {
      synchronized (entries) {
        return entries.containsKey(alias);
      }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
      synchronized (entries) {
        return entries.get(alias);
      }
    }

    @Override
    public void engineDeleteEntry(String alias) {
      synchronized (entries) {
        entries.remove(alias);
      }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
      return entry == null ? null : entry.getPrivateKey();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
      return entry == null ? null : entry.getCertificateChain();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
      return entry == null ? null : entry.getCertificate();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Enumeration<String> engineAliases() {
      synchronized (entries) {
        return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
      }
    }

    @Override
    public int engineSize() {
      synchronized (entries) {
        return entries.size();
      }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Android's keystore returns each entry's creation date, which this stub cannot give.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // Android's keystore can import keys through setEntry. This stub holds only generated pairs.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  /** The certificate that the keystore keeps beside a private key: it carries the public key. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }

    @Override
    public byte[] getEncoded() {
      // Android's keystore keeps a self-signed X.509 certificate that encodes and verifies. This
      // one carries only the public key.
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
      return "Certificate for " + publicKey;
    }
  }
}
