/*
 * Decrypts Base64-encoded AES text with a key derived from a password. The password is hashed with
 * the digest algorithm and Base64-encoded without padding. The result is the PBKDF2 password, used
 * with the salt to produce the key. Builder holds every parameter: of fills defaults, and build
 * adds a SecureRandom and an IvParameterSpec. Each decrypt reads them to derive the key and run
 * the cipher.
 */
package app.backup;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {
    /**
     * All settings are read from here on every decrypt call; nothing is cached.
     */
    private final Builder builder;

    private CipherHelper(Builder builder) {
        this.builder = builder;
    }

    /**
     * Returns null when the SecureRandom algorithm is unavailable, so callers must handle a null
     * helper.
     */
    public static CipherHelper createCipher(String password, String salt, byte[] iv) {
        try {
            return Builder.of(password, salt, iv).build();
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Runs PBKDF2 over the salt bytes in the builder's charset for the set iterations and key size
     * in bits. With the defaults that is 65536 rounds and a 128-bit key. The encoded key bytes are
     * labelled with the transformation string.
     */
    private SecretKey deriveKey(char[] password) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        Key secret = SecretKeyFactory.getInstance(builder.getKeyAlgorithm())
                .generateSecret(new PBEKeySpec(password,
                        builder.getSalt().getBytes(builder.getCharset()),
                        builder.getIterations(),
                        builder.getKeySize()));
        return new SecretKeySpec(secret.getEncoded(), builder.getTransformation());
    }

    /**
     * The 20-byte SHA1 digest of text becomes Base64 characters without "=" padding. These
     * characters, not the raw password, feed deriveKey.
     */
    private char[] digestPassword(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(builder.getDigestAlgorithm());
        messageDigest.update(text.getBytes(builder.getCharset()));
        return Base64.encodeToString(messageDigest.digest(), Base64.NO_PADDING)
                .toCharArray();
    }

    /**
     * Null input gives null output. Otherwise the text is Base64-decoded and decrypted in CBC mode
     * with the builder's IV. The plaintext bytes become a String in the platform default charset.
     * A wrong key or damaged data usually ends in BadPaddingException.
     */
    public String decrypt(String base64Ciphertext) throws
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String decrypted;
        if (base64Ciphertext == null) {
            decrypted = null;
        } else {
            byte[] bytes =
                    Base64.decode(base64Ciphertext, builder.getBase64Flags());

            // The key is derived again on every call, including all PBKDF2 iterations.
            SecretKey aesKeySpec = deriveKey(digestPassword(builder.getPassword()));

            Cipher cipher = Cipher.getInstance(builder.getTransformation());
            cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, builder.getIvSpec(), builder.getRandom());
            byte[] plaintextBytes = cipher.doFinal(bytes);
            decrypted = new String(plaintextBytes);
        }
        return decrypted;
    }


    /**
     * Turns every exception from decrypt into a null result.
     */
    public String decryptSafe(String base64Ciphertext) {
        String text;
        try {
            text = decrypt(base64Ciphertext);
        } catch (Exception e ) {
            text = null;
            e.getMessage();
        }
        return text;
    }

    /**
     * A mutable fluent holder: each setter returns this, and the private getters are read only by
     * CipherHelper.
     */
    public static class Builder {

        private int keySize;

        private int iterations;

        private byte[] iv;

        private int base64Flags;

        private String keyAlgorithm;

        private String salt;

        private String password;

        private String digestAlgorithm;

        private String charset;

        private String transformation;

        private SecureRandom random;

        private String randomAlgorithm;

        private IvParameterSpec ivSpec;

        private String getRandomAlgorithm() {
            return randomAlgorithm;
        }

        private SecureRandom getRandom() {
            return random;
        }

        private String getKeyAlgorithm() {
            return keyAlgorithm;
        }

        private String getSalt() {
            return salt;
        }

        private String getPassword() {
            return password;
        }

        private String getDigestAlgorithm() {
            return digestAlgorithm;
        }

        private String getCharset() {
            return charset;
        }

        private String getTransformation() {
            return transformation;
        }

        private IvParameterSpec getIvSpec() {
            return ivSpec;
        }

        private int getKeySize() {
            return keySize;
        }

        private int getIterations() {
            return iterations;
        }

        /**
         * Raw IV bytes; build wraps them in the IvParameterSpec that decrypt uses.
         */
        private byte[] getIv() {
            return iv;
        }

        private int getBase64Flags() {
            return base64Flags;
        }

        /**
         * Fills the defaults used for decryption. Changing any of them means text encrypted with
         * the old values no longer decrypts.
         */
        public static Builder of(String password, String salt, byte[] iv) {
            return new Builder()
                    .setIv(iv)
                    .setPassword(password)
                    .setSalt(salt)
                    .setKeySize(128)
                    .setCharset("UTF8")
                    .setIterations(65536)
                    .setDigestAlgorithm("SHA1")
                    .setBase64Flags(Base64.DEFAULT)
                    .setTransformation("AES/CBC/PKCS5Padding")
                    .setRandomAlgorithm("SHA1PRNG")
                    .setKeyAlgorithm("PBKDF2WithHmacSHA1");

        }

        /**
         * Needs randomAlgorithm and iv set first. It throws NoSuchAlgorithmException if the PRNG
         * is unavailable, and the returned helper shares this builder.
         */
        public CipherHelper build() throws NoSuchAlgorithmException {
            this.setRandom(SecureRandom.getInstance(getRandomAlgorithm()))
                    .setIvSpec(new IvParameterSpec(getIv()));


            return new CipherHelper(this);
        }

        public Builder setTransformation(String transformation) {
            this.transformation = transformation;
            return this;
        }

        public Builder setBase64Flags(int base64Flags) {
            this.base64Flags = base64Flags;
            return this;
        }

        public Builder setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        public Builder setDigestAlgorithm(String digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        public Builder setIterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        public Builder setIv(byte[] iv) {
            this.iv = iv;
            return this;
        }

        public Builder setIvSpec(IvParameterSpec ivSpec) {
            this.ivSpec = ivSpec;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setKeySize(int keySize) {
            this.keySize = keySize;
            return this;
        }

        public Builder setSalt(String salt) {
            this.salt = salt;
            return this;
        }

        public Builder setKeyAlgorithm(String keyAlgorithm) {
            this.keyAlgorithm = keyAlgorithm;
            return this;
        }

        /**
         * The SecureRandom here is passed to Cipher.init on every decrypt.
         */
        public Builder setRandom(SecureRandom random) {
            this.random = random;
            return this;
        }

        public Builder setRandomAlgorithm(String randomAlgorithm) {
            this.randomAlgorithm = randomAlgorithm;
            return this;
        }


    }

}
